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
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Set;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import java.nio.charset.Charset;
import java.util.Locale;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import com.csvreader.CsvReader;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpublicationDetail;
import com.mitevan.epim.shared.publish.AMQPPublishRPCClientCallout;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.CustomCalloutQueueConfig;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.google.gson.Gson;
import java.sql.Types;
import java.util.Calendar;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.webservice.EnableTreeNode;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import java.util.Arrays;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.github.benmanes.caffeine.cache.Cache;
import java.nio.charset.UnsupportedCharsetException;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Comparator;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.hibernate.collection.internal.PersistentSet;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.math.BigInteger;
import java.util.TreeMap;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.extensions.PropertyValueObject;
import java.io.StringWriter;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONObject;
import org.json.XML;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import java.util.Vector;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import java.util.Map;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import com.mitevan.epim.shared.model.extensions.SearchOption;

public class PubUtil
{
    private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
    
  /**
   * These facades are shared by all PubUtil instances and are obtained once, when the class loads.
   */
  private static ProfileFacade pf_ = ProfileFacade.getInstance();

    /**
     * Both facades are static, so every PubUtil instance shares the same two instances, created
     * when the class loads.
     */
    private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

  /**
   * This is one facade shared by all instances. Each query method calls it to set optimizer
   * options on its connection before preparing the statement.
   */
  private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();

    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();

    private static PubFacade pubf_ = PubFacade.getInstance();

    private static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
    
    private static PropertyFacade propf_ = PropertyFacade.getInstance();

    private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();

    private static AdminFacade adminf_ = AdminFacade.getInstance();
    
    protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();

    /**
     * One shared manager serves all instances of the class.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    
    private static JobsFacade jobsFacade = JobsFacade.getInstance();

    
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    /**
     * The message catalog lookups below fall back to defaultOutputEncoding. It is read once at
     * class load from "default.encoding", and is "US-ASCII" when that key is unset.
     */
    protected static EPIMLogger logger = PubUtil.logManager.getLogger("com.mitevan.epim.io");
	/**
	 * Fetched once when the class loads; the date and timestamp settings are still read on each
	 * call to initExcel2007FormatRulesObj.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();
   /**
    * This is public and non-final, so it can be changed at runtime. It is passed to both
    * linked-child lookups in getAccessoryItemMap.
    */
   public static int MAX_ITEM_NUM_TO_FETCH = 1000;
    public static int ORACLE_VARCHAR_MAX = 4000;
    /**
     * These are public and not final, so reassigning them changes which CSV column names are read
     * for key values.
     */
    public static String PK_PREFIX = "PKey_";
	// Suffix appended to the primary key column names in the CSV file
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

	/**
	 * Return image data for changedItems
	 * 
	 * @param repLinkrelInfoObj
	 * @param node
	 * @param itemInfo
	 * @param jobSettingObj
	 * @param publicationDeatilItemIdSet
	 * @param bsession
	 * @throws Exception
	 */
	private void getImageDataList(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node, PubItemInfoObj itemInfo, PublishJobSettingObj jobSettingObj,HashSet<Long> publicationDeatilItemIdSet, Bsession bsession)
			throws Exception {	
		
		// Any missing input means the item simply gets no image data, with no error.
		if(repLinkrelInfoObj == null || jobSettingObj.getDamInfo() == null || itemInfo == null || itemInfo.getLinkedItemList() == null  )
			return;
		// Without a repository name in the DAM link and at least one join attribute, no link row
		// can be matched.
		if(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink()== null || repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink().trim().length() == 0  
				||	repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink() == null || repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink().size() == 0){
			return;
		}
		// only retrieve parent one image data: only one linkedItem
		CustomRepositoryItem item =  itemInfo.getLinkedItemList().get(0);

		if(item == null)	return;
		
		
		// A DAM_MASTER item is itself the asset, so its own values are read and no query is run.
		// DAM_LINK items get no image data from this method.
		if("DAM_MASTER".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
		{
			this.getImageDataListForDamMaster(repLinkrelInfoObj, itemInfo, jobSettingObj.getPublication(),
						jobSettingObj.getDamInfo(), jobSettingObj.getPubSpecObj(), publicationDeatilItemIdSet, bsession);
			return;
		}
		else if("DAM_LINK".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
			return;
		
		List<String> paramList = new ArrayList<String>(); 
		paramList.add(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink());
		// keyStr and paramList grow in the same loop so each "?" stays paired with its value. For
		// example, with join attributes SKU (id 42) and VENDOR (id 7), where only F_42 has the
		// value "A1", keyStr is "SKU=?" and the parameters are [repoName, "A1"].
		String keyStr = "";
		String pValue = null;
		HashMap<String, BformatAttr> joinHash = repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink();
		Iterator<String>  iter = joinHash.keySet().iterator();
		while(iter.hasNext()){
			String damLinkPKFName = iter.next();
			BformatAttr fmtAttr = joinHash.get(damLinkPKFName);
			String fName = "F_" + fmtAttr.getFormatAttrId();
			pValue = this.getFmtAttrValue(null, item, fmtAttr,  fName);
			// Join attributes with an empty value on the item add no condition, so the match uses
			// only the attributes that are filled.
			if(pValue != null && pValue.length() != 0){
				if(keyStr.length() != 0)
					keyStr += " and ";
				keyStr += damLinkPKFName + "=?";
				paramList.add( pValue);
			}
		}
		// paramList always holds the repository name, so keyStr is what decides. With no key
		// values the query would match every link row of the repository.
		if(keyStr.length() == 0 || paramList.size() == 0){
			return;
		}
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		String queryStr = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			PubDamInfo damInfo = jobSettingObj.getDamInfo();
			
			// Columns are aliased to their own names so the result set can read them back by those
			// names. The two ITEM_ID columns need distinct aliases to be told apart.
			queryStr = "SELECT dLink."+ damInfo.getDamLinkAttrFNameContext() + " as "+  damInfo.getDamLinkAttrFNameContext()						
			+ ",dLink."+ damInfo.getDamLinkAttrFNamePriority() + " as "+ damInfo.getDamLinkAttrFNamePriority()
			+ ",dLink." + damInfo.getDamLinkAttrFNameCaption() + " as "+ damInfo.getDamLinkAttrFNameCaption()
			+ ",dMaster." + damInfo.getDamMasterAttrFilePath() + " as "+ damInfo.getDamMasterAttrFilePath()
			+ ",dLink."	+ "ITEM_ID" + " as "+ "linkItemId"
			+ ",dMaster." + "ITEM_ID" + " as "+ "masterItemId"
			;
			// Extra attributes are not aliased and are read back by their bare names, so they must
			// not clash with each other or with the aliased columns.
			if(damInfo.getDamLinkPubAttrFNameList()!=null)
				for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
					queryStr += ",dLink."	+ attrName;
				}
			if(damInfo.getDamMasterPubAttrFNameList()!=null)
				for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
					queryStr += ",dMaster."	+ attrName;
				}
			
			// The repository-name "?" comes before keyStr, matching paramList, which starts with
			// the repository name.
			queryStr	+= " FROM "	+ damInfo.getDamLinkSnapShotTableName() + " dLink, "	+ damInfo.getDamMasterSnapShotTableName() + " dMaster "
					+ "WHERE dLink." + damInfo.getLinkToMasterJoinAttrFNameInLink()	+ "=dMaster."+ damInfo.getLinkToMasterJoinAttrFNameInMaster()	
					+ " and " + damInfo.getDamLinkAttrFNameRepoName() 	+ "=? and "+ keyStr	
					+ " and " +	damInfo.getDamLinkAttrFNameContext() +" is not null"
					+ " order by dLink." + damInfo.getDamLinkAttrFNamePriority();					
			
			prepSt = conn.prepareStatement(queryStr);
			int i = 1;
			// JDBC parameters are 1-based, hence the i - 1.
			for (i = 1; i <= paramList.size(); i++) {
				prepSt.setString(i, paramList.get(i - 1));
			}
			rs = prepSt.executeQuery();
			while (rs.next()) {
				PubImageObj imageObj = new PubImageObj();
				imageObj.setContext(rs.getString(damInfo.getDamLinkAttrFNameContext()));						
				imageObj.setPriority(rs.getString(damInfo.getDamLinkAttrFNamePriority()));
				imageObj.setCaption(rs.getString(damInfo.getDamLinkAttrFNameCaption()));
				imageObj.setFileName(rs.getString(damInfo.getDamMasterAttrFilePath()));						
				// getLong returns 0 for SQL NULL, so a missing ITEM_ID becomes 0, not null.
				imageObj.setDamLinkItemId(new Long(rs.getLong("linkItemId")));
				imageObj.setDamMasterItemId(new Long(rs.getLong("masterItemId")));
				if(damInfo.getDamLinkPubAttrFNameList()!=null){
					HashMap<String, String> addtionalDamLinkAttrMap = new HashMap<String, String>();
					for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
						addtionalDamLinkAttrMap.put(attrName, rs.getString(attrName));
					}
					imageObj.setAddtionalDamLinkAttr(addtionalDamLinkAttrMap);
				}
				if(damInfo.getDamMasterPubAttrFNameList()!=null){
					HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
					for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
						addtionalDamMasterAttrMap.put(attrName, rs.getString(attrName));
					}
					imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
				}
				// Context is never null here because the query excludes rows with a null context.
				List<PubImageObj> imageList = itemInfo.getImageInfo().get(imageObj.getContext());
				if( imageList == null){
					imageList = new ArrayList<PubImageObj>();
					itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
				}
				imageList.add(imageObj);
			}
			
		} catch (Exception ex) {
			// The query text is appended so the failing SQL shows in the message.
			throw new Exception(ex.getMessage() + " " + queryStr);
		}finally{
			if(rs != null) rs.close();
			if(prepSt != null) prepSt.close();
			// Errors while closing the connection are ignored so they cannot replace an exception
			// already thrown.
			try{
				if(customConnection != null) customConnection.closeIfLocal();
			}catch(Exception e){
				
			}	
		}
	}

	// Set image information from the DAM link and DAM master snapshot tables
			private void getImageDataList(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node, PubItemInfoObj itemInfo, Bpublication publication, PubDamInfo damInfo, PubSpecObj pubSpecObj, HashSet<Long> publicationDeatilItemIdSet,  Bsession bsession) throws Exception {
				
				// This overload takes the publication and DAM info directly. Unlike the other one,
				// it has no DAM_LINK early return, so DAM_LINK items go on to the query.
				if(repLinkrelInfoObj == null  || damInfo == null || itemInfo == null || itemInfo.getLinkedItemList() == null  )
					return;
				if(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink()== null  || repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink().trim().length() == 0  || 
						repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink() == null || repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink().size() == 0){
					return;
				}
				// only retrieve parent one image data: only one linkedItem
				CustomRepositoryItem item =  itemInfo.getLinkedItemList().get(0);

				if(item == null)	return;
				
				
				if("DAM_MASTER".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
				{
					this.getImageDataListForDamMaster(repLinkrelInfoObj, itemInfo, publication, damInfo, pubSpecObj, publicationDeatilItemIdSet, bsession);
					return;
				}
				
				List<String> paramList = new ArrayList<String>(); 
				paramList.add(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink());
				String keyStr = "";
				String pValue = null;
				HashMap<String, BformatAttr> joinHash = repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink();
				Iterator<String>  iter = joinHash.keySet().iterator();
				while(iter.hasNext()){
					String damLinkPKFName = iter.next();
					BformatAttr fmtAttr = joinHash.get(damLinkPKFName);
					String fName = "F_" + fmtAttr.getFormatAttrId();
					pValue = this.getFmtAttrValue(null, item, fmtAttr,  fName);
					if(pValue != null && pValue.length() != 0){
						if(keyStr.length() != 0)
							keyStr += " and ";
						keyStr += damLinkPKFName + "=?";
						paramList.add( pValue);
					}
				}
				// paramList always holds the repository name, so only an empty keyStr stops the
				// query.
				if(keyStr.length() == 0 || paramList.size() == 0){
					return;
				}
				PreparedStatement prepSt = null;
				ResultSet rs = null;
				String queryStr = null;
				CustomDbConnection customConnection = null;
				try {
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
					queryStr = "SELECT dLink."+ damInfo.getDamLinkAttrFNameContext() + " as "+  damInfo.getDamLinkAttrFNameContext()						
					+ ",dLink."+ damInfo.getDamLinkAttrFNamePriority() + " as "+ damInfo.getDamLinkAttrFNamePriority()
					+ ",dLink." + damInfo.getDamLinkAttrFNameCaption() + " as "+ damInfo.getDamLinkAttrFNameCaption()
					+ ",dMaster." + damInfo.getDamMasterAttrFilePath() + " as "+ damInfo.getDamMasterAttrFilePath()
					+ ",dLink."	+ "ITEM_ID" + " as "+ "linkItemId"
					+ ",dMaster." + "ITEM_ID" + " as "+ "masterItemId"
					;
					if(damInfo.getDamLinkPubAttrFNameList()!=null)
						for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
							queryStr += ",dLink."	+ attrName;
						}
					if(damInfo.getDamMasterPubAttrFNameList()!=null)
						for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
							queryStr += ",dMaster."	+ attrName;
						}
					
					// The repository-name "?" is bound first, then the key values in the order
					// keyStr was built.
					queryStr	+= " FROM "	+ damInfo.getDamLinkSnapShotTableName() + " dLink, "	+ damInfo.getDamMasterSnapShotTableName() + " dMaster "
							+ "WHERE dLink." + damInfo.getLinkToMasterJoinAttrFNameInLink()	+ "=dMaster."+ damInfo.getLinkToMasterJoinAttrFNameInMaster()	
							+ " and " + damInfo.getDamLinkAttrFNameRepoName() 	+ "=? and "+ keyStr	
							+ " and " +	damInfo.getDamLinkAttrFNameContext() +" is not null"
							+ " order by dLink." + damInfo.getDamLinkAttrFNamePriority();					
					
					prepSt = conn.prepareStatement(queryStr);
					int i = 1;
					for (i = 1; i <= paramList.size(); i++) {
						prepSt.setString(i, paramList.get(i - 1));
					}
					rs = prepSt.executeQuery();
					while (rs.next()) {
						PubImageObj imageObj = new PubImageObj();
						imageObj.setContext(rs.getString(damInfo.getDamLinkAttrFNameContext()));						
						imageObj.setPriority(rs.getString(damInfo.getDamLinkAttrFNamePriority()));
						imageObj.setCaption(rs.getString(damInfo.getDamLinkAttrFNameCaption()));
						imageObj.setFileName(rs.getString(damInfo.getDamMasterAttrFilePath()));						
						imageObj.setDamLinkItemId(new Long(rs.getLong("linkItemId")));
						imageObj.setDamMasterItemId(new Long(rs.getLong("masterItemId")));
						if(damInfo.getDamLinkPubAttrFNameList()!=null){
							HashMap<String, String> addtionalDamLinkAttrMap = new HashMap<String, String>();
							for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
								addtionalDamLinkAttrMap.put(attrName, rs.getString(attrName));
							}
							imageObj.setAddtionalDamLinkAttr(addtionalDamLinkAttrMap);
						}
						if(damInfo.getDamMasterPubAttrFNameList()!=null){
							HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
							for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
								addtionalDamMasterAttrMap.put(attrName, rs.getString(attrName));
							}
							imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
						}
						List<PubImageObj> imageList = itemInfo.getImageInfo().get(imageObj.getContext());
						if( imageList == null){
							imageList = new ArrayList<PubImageObj>();
							itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
						}
						imageList.add(imageObj);
					}
					
				} catch (Exception ex) {
					throw new Exception(ex.getMessage() + " " + queryStr);
				}finally{
					if(rs != null) rs.close();
					if(prepSt != null) prepSt.close();
					try{
						if(customConnection != null) customConnection.closeIfLocal();
					}catch(Exception e){
						
					}	
				}
			}

	// Set Image information for dammaster repository
	private void getImageDataListForDamMaster(PubRepLinkrelInfoObj repLinkrelInfoObj, PubItemInfoObj itemInfo, Bpublication publication, PubDamInfo damInfo, PubSpecObj pubSpecObj, HashSet<Long> publicationDeatilItemIdSet,  Bsession bsession) throws Exception{
			// only retrieve parent one image data: only one linkedItem
			CustomRepositoryItem item =  itemInfo.getLinkedItemList().get(0);

			if(item == null)	return;
		
			// The context is never set on this object, so master images are filed under whatever
			// context a new PubImageObj holds.
			PubImageObj imageObj = new PubImageObj();
			imageObj.setDamMasterItemId(item.getItemId());					
			CustomFormatAttrValue value = item.getItemMap().get(damInfo.getDamMasterAttrFilePath());
			// With no file path value on the item, no image is added.
			if(value == null)	return;
			imageObj.setFileName(value.getValue());					
			if(damInfo.getDamMasterPubAttrFNameList()!=null){
				HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
				for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
					CustomFormatAttrValue valueMaster = item.getItemMap().get(attrName);
					// Attributes missing from the item are left out of the map rather than stored
					// as null, unlike the query path, where a NULL column is stored as null.
					if (valueMaster != null){
						addtionalDamMasterAttrMap.put(attrName, valueMaster.getValue());
					}
				}
				imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
			}
			List<PubImageObj> imageList = itemInfo.getImageInfo().get(imageObj.getContext());
			if( imageList == null){
				imageList = new ArrayList<PubImageObj>();
				itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
			}
			imageList.add(imageObj);
	
	}

	public void copyImageFile(PubSpecObj pubSpecObj, String imageInputFilePath, 
			String imageOutputFilePath, 
			String imageType,
			String fileName, 
			String fullPathDirToZip,
			HashSet<String> outputImageSet, 
			HashSet<String> outputImagePathSet) throws Exception{
		
		logger.fine( "copyImageFile: imageInputFilePath=" + imageInputFilePath);
		logger.fine( "copyImageFile: fileName=" + fileName);
		logger.fine( "copyImageFile: imageOutputFilePath=" + imageOutputFilePath);
		//if not publish image, return
		if(pubSpecObj == null || pubSpecObj.isZipImage() == false){
			return;
		}
	
		//if file name is empty, return
		if(fileName == null || fileName.trim().length() == 0){
			return;
		}
		
		String sourceFileName = fileName;
		//input path
		if(imageInputFilePath != null){
			if(!imageInputFilePath.endsWith("\\") && !imageInputFilePath.endsWith("/")){
				if(s3Client == null)
					imageInputFilePath += "\\";
				else
					imageInputFilePath += "/";
			}
			
			sourceFileName = imageInputFilePath + sourceFileName;
		}
		
		String outputFileName = fileName;
		//output path
		if(imageOutputFilePath != null){
			if(!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")){
				imageOutputFilePath += "\\";
			}
			
			outputFileName = imageOutputFilePath + outputFileName;
		}
		
		logger.log(Level.INFO, "Copy ImageFile from " + sourceFileName + " to " + outputFileName);
		
		String saveOutputFileName = outputFileName;
		
		//if this is already copied, return
		if(outputImageSet != null && outputImageSet.contains(outputFileName)){
			return;
		}
		
		if(outputImageSet == null){
			outputImageSet = new HashSet<String>();
		}
		
		String outputImagePath = imageOutputFilePath;
		
		if(outputImagePath == null){
			outputImagePath = "";
		}
		
		int dirDelimiter = fileName.lastIndexOf("\\");
		//get delimiter for unix
		if(dirDelimiter < 0){
			dirDelimiter = fileName.lastIndexOf("/");
		}
		
		if(dirDelimiter > 0){
			outputImagePath = outputImagePath + fileName.substring(0, dirDelimiter); 
		}
		
		//create output directory structure if needed
		if(outputImagePathSet != null && !outputImagePathSet.contains(outputImagePath)){
			if(outputImagePath == null || outputImagePath.length() == 0){
				//do not create
			}else{
				File fullPathDir = new File(fullPathDirToZip + outputImagePath);
				fullPathDir.mkdirs();
			}
		}
		
		outputFileName = fullPathDirToZip + outputFileName; 

		FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    S3ObjectInputStream objectContent = null;
	    S3Object object = null;
		
		try {
			if(s3Client == null){
				logger.fine( "copyImageFile: s3Client is null copy from folder");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				logger.fine( "copyImageFile: outputFileName = " + outputFileName);
				File inFile = new File(sourceFileName);
				File outFile = new File(outputFileName);
				
				fis = new FileInputStream(inFile);
				source = fis.getChannel();
		        if (!outFile.exists()) {
		            outFile.createNewFile();
		        }
		        
		        fos = new FileOutputStream(outFile);
		        destination = fos.getChannel();
		        destination.transferFrom(source, 0, source.size());
		        logger.fine( "copyImageFile: file copied to " + outFile);
			}else{
				logger.fine( "copyImageFile: s3Client download from s3");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				logger.fine( "copyImageFile: outputFileName = " + outputFileName);
				//replace \ with /
				sourceFileName = StringUtils.replace(sourceFileName, "\\", "/");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				GetObjectRequest request = new GetObjectRequest(AWSBucketName, sourceFileName);
				object = s3Client.getObject(request);
				objectContent = object.getObjectContent();
				fos = new FileOutputStream(outputFileName);
				IOUtils.copy(objectContent, fos);
				logger.fine( "copyImageFile: s3Client downloaded to " + outputFileName);
			}
			
	        logger.fine( "copyImageFile: done saveOutputFileName " + saveOutputFileName);
	        outputImageSet.add(saveOutputFileName);
		} catch (FileNotFoundException e) {
			throw new Exception("Error: File " + sourceFileName + " not found.");
		} catch (IOException ie) {
			throw new Exception("Error: Error copy file " + sourceFileName + " to " + outputFileName + ": " + ie.getMessage());
		} catch (Exception e){
			throw new Exception("Error: Error copy file " + sourceFileName + " to " + outputFileName + ": " + e.getMessage());
		} finally {
	        if(source != null){
				try{
					source.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(destination != null){
				try{
					destination.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(fos != null){
				try{
					fos.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(fis != null){
				try{
					fis.close();
				}catch(Exception sEx){
					
				}
			}	
	        
	        if (objectContent != null){
	        	try {
	        		objectContent.close();
				}catch(Exception sEx){
					
				}
	        }
	        
	        if (object != null) {
	        	try {
	        		object.close();
	        	}catch(Exception sEx){
					
				}
	        }
		}
		
	}

	// back to the repository of accessoryLink
	public BlinkRelationship getReverseAccessoryLink(BlinkRelationship accessoryLink, 
			List<BlinkRelationship> relationshipList, Bsession bsession)
			throws CatalogException {
		
		if(accessoryLink == null || accessoryLink.getBmasterRepository() == null)
			return null;
		
		//parent list should not be null
		if(relationshipList == null || relationshipList.size() == 0)
			return null;
		
		// first find out matching parent node in the parent list
		// then call RLF.getLinkRelationship() to check whether its child repository is the accessory's repository
		BmasterRepository accChildRepo = getChildRepo(accessoryLink);
		
		if(accChildRepo == null)
			return null;
		
		Iterator<BlinkRelationship> iter2 = relationshipList.iterator();
		while(iter2.hasNext()) {
			BlinkRelationship link = iter2.next();
			
			if((link.getBmasterRepository().getRepositoryId()).intValue() == (accChildRepo.getRepositoryId()).intValue()) {
				link = rlf_.getLinkRelationship(link.getLinkRelationshipId(), true, bsession);
				
				BmasterRepository childRepo = getChildRepo(link);
				if(childRepo != null && (childRepo.getRepositoryId()).intValue() == (accessoryLink.getBmasterRepository().getRepositoryId()).intValue()) {
					return link;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the repository of the first child repository of the link, or null if there is none.
	 */
	public BmasterRepository getChildRepo( BlinkRelationship linkRelationship ) {
		if(linkRelationship == null || linkRelationship.getBlinkChildRepositories().size() == 0) {
			return null;
		}
		Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();
		BlinkChildRepository linkChildRepository = iter.next();
		return linkChildRepository.getBmasterRepository();
	}

	private void setXmlAttrFNameHash(List<BpubXmlAttr> attrList, PubRepLinkrelNode node, BpubContext pubContext)
	{
		LinkedHashMap<Long, BpubXmlAttr> pubXmlAttrHash = new LinkedHashMap<Long, BpubXmlAttr>();
		HashMap<Long, String> attrFNameHash = new HashMap<Long, String>();
		HashMap<BassocGroup, ArrayList<BpubXmlAttr>> assocHash = new HashMap<BassocGroup, ArrayList<BpubXmlAttr>>();
		node.setPubXmlAttrHash(pubXmlAttrHash);
		node.setPubXmlAttrFNameHash(attrFNameHash);
		node.setAssocAttrHash(assocHash);
		
		Set<Long> dispAttrIdSet = new HashSet<Long>();
		node.setDispAttrIdSet(dispAttrIdSet);
		
		if(attrList == null || attrList.size() == 0){
			return;
		}
		
		BpubCmRepLinkrel pubCmRepLinkrel = node.getPubCmRepLinkrel();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() == null){
				continue;
			}
			if(xmlAttr.getBpubCmRepLinkrel() == null || xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()) 
			{
				if(pubContext.getTypeCode().intValue() == 1 ||
						pubContext.getTypeCode().intValue() == 23 ||
						pubContext.getTypeCode().intValue() == 22 ||
						pubContext.getTypeCode().intValue() == 11 ||
						pubContext.getTypeCode().intValue() == 12 ||
						pubContext.getTypeCode().intValue() == 13) 
					{					
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					if (fmtAttr != null) {
						if (fmtAttr.getBassocGroup() != null && fmtAttr.getBassocGroup().getAssocGroupId() != null) {
							ArrayList<BpubXmlAttr> xmlAttrHash = assocHash.get(fmtAttr.getBassocGroup());
							if( xmlAttrHash == null)
							{
								xmlAttrHash = new ArrayList<BpubXmlAttr>();
								assocHash.put(fmtAttr.getBassocGroup() , xmlAttrHash );
							}
							
							dispAttrIdSet.add(xmlAttr.getBformatAttr().getFormatAttrId());
							xmlAttrHash.add(xmlAttr);
							continue;
						}
					}
				}
				
				if(xmlAttr.getBformatAttr() != null){
					attrFNameHash.put(xmlAttr.getPubXmlAttrId(), "F_" + xmlAttr.getBformatAttr().getFormatAttrId());
					dispAttrIdSet.add(xmlAttr.getBformatAttr().getFormatAttrId());
				}
				else if(xmlAttr.getItemStateColumn() != null) {
					dispAttrIdSet.add(xmlAttr.getItemStateColumn());
				}
								
				pubXmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
			}
		}
	}

	private HashMap<String, ArrayList<BpubXmlAttr>> getXmlAttrImageHash(List<BpubXmlAttr> attrList, PubRepLinkrelNode node)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		BpubCmRepLinkrel pubCmRepLinkrel = node.getPubCmRepLinkrel();
		HashMap<String, ArrayList<BpubXmlAttr> > imageHash = new HashMap<String, ArrayList<BpubXmlAttr> >();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() == null){
				if(xmlAttr.getBpubCmRepLinkrel() != null)
				{
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue())
					{
						ArrayList<BpubXmlAttr> xmlAttrList = imageHash.get(xmlAttr.getImageContextName());
						if( xmlAttrList == null)
						{
							xmlAttrList = new  ArrayList<BpubXmlAttr>();
							imageHash.put(xmlAttr.getImageContextName(), xmlAttrList);
						}
						xmlAttrList.add(xmlAttr);
					}
				}else if(node.isRootNodeInd())
				{
					ArrayList<BpubXmlAttr> xmlAttrList = imageHash.get(xmlAttr.getImageContextName());
					if( xmlAttrList == null)
					{
						xmlAttrList = new  ArrayList<BpubXmlAttr>();
						imageHash.put(xmlAttr.getImageContextName(), xmlAttrList);
					}
					xmlAttrList.add(xmlAttr);
					
				}
			}
		}
		
		return imageHash;
	}

	/**
	 * get the bformatAttr list as long as it is associated with this node
	 * @param attrList
	 * @return
	 */
	private HashMap<Long, BformatAttr> getXmlAttrFormatAttrSet(List<BpubXmlAttr> attrList, BpubCmRepLinkrel pubCmRepLinkrel, boolean isRootNode)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		
		HashMap<Long, BformatAttr> attrSet = new HashMap<Long, BformatAttr>();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			
			if(xmlAttr.getBpubCmRepLinkrel() != null && xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId() != null){
				if(!isRootNode &&  pubCmRepLinkrel != null){
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()){
						if(xmlAttr.getBformatAttr() != null){
							attrSet.put(xmlAttr.getBformatAttr().getFormatAttrId(), xmlAttr.getBformatAttr());
						}
					}
				}
			}else if(isRootNode){
				if(xmlAttr.getBformatAttr() != null){
					attrSet.put(xmlAttr.getBformatAttr().getFormatAttrId(), xmlAttr.getBformatAttr());
				}
			}
		}
		
		return attrSet;
	}

	/**
	 * get the other then bformatAttr list as long as it is associated with this node
	 * @param attrList
	 * @return
	 */
	private Set<Long> getXmlAttrItemStateSet(List<BpubXmlAttr> attrList, BpubCmRepLinkrel pubCmRepLinkrel, boolean isRootNode)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		
		Set<Long> attrSet = new HashSet<Long>();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			
			if(xmlAttr.getBpubCmRepLinkrel() != null && xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId() != null){
				if(!isRootNode &&  pubCmRepLinkrel != null){
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()){
						if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() != null){
							attrSet.add(xmlAttr.getItemStateColumn());
						}
					}
				}
			}else if(isRootNode){
				if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() != null){
					attrSet.add(xmlAttr.getItemStateColumn());
				}
			}
		}
		
		return attrSet;
	}

	// create output table
	private void initOutputTable(PubSpecObj pubSpecObj, String publishTableName, List<String> outputColumnList) throws Exception{
		if(!pubSpecObj.isJob()) {
			return;
		}
		
		String type = "ora.";
		String varcharSize = null;
		PreparedStatement stmt = null;
		boolean isSQLServer = env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0;
		boolean replaceSpaceInColumnName = false;
		String replaceColumnNameStr = env.getConfig("publish.replace.column.name");
		if("true".equalsIgnoreCase(replaceColumnNameStr) || "yes".equalsIgnoreCase(replaceColumnNameStr)){
			replaceSpaceInColumnName = true;
		}
		String columnNamePrefix = env.getConfig("publish.table.column.name.prefix");
		
		CustomDbConnection customConnection = null;
		Connection conn = null;
		
		try {
			try {
				customConnection = new CustomDbConnection();
				conn = customConnection.getConnection();
			
				if(DataAccessHelper.isPostgreSQL){
					PreparedStatement st = conn.prepareStatement("DROP TABLE IF EXISTS " + getValidColumnName(publishTableName));
					st.execute();
					st.close();
				}else {
					PreparedStatement st = conn.prepareStatement("DROP TABLE " + DataAccessHelper.addBracketsOrQuotes(getValidColumnName(publishTableName)));
					st.execute();
					st.close();
				}
				
				conn.commit();
			} catch (Exception e) {
				//ignore failures, e.g. when the table did not exist
			}
			
			if(columnNamePrefix == null){
				columnNamePrefix = "";
			}
			
			String sql = null;
			try {
				if(isSQLServer) {
					type = "mssql.";
					varcharSize = "MAX";
				}else {
					varcharSize = String.valueOf(ORACLE_VARCHAR_MAX);
				}
				
				String dataType = env.getConfigProperty("plt.map." + type + "VARCHAR");
				//Long number is 19 in length
				String colSql = "Record_Num BIGINT";
					
				Iterator<String> colIter = outputColumnList.iterator();
				while(colIter.hasNext()) {
					String col = colIter.next();
					if(replaceSpaceInColumnName){
						col = getValidColumnName(columnNamePrefix + col);
					}else {
						col = getValidColumnName(col);
					}
					if(colSql == null) {
						colSql = "[" + col + "] " + dataType + " (" + varcharSize + ") NULL";
					} else {
						colSql += ",[" + col + "] " + dataType + " (" + varcharSize + ") NULL";
					}
				}
				
				sql = "CREATE TABLE [" + getValidColumnName(publishTableName) + "] (" + colSql + ")";
				logger.log(Level.FINE, "Creating output table: " + sql);
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
				
				conn.commit();
				
				if(DataAccessHelper.isSQLServer) {
					try {
						String sq = "sp_tableoption '[" + getValidColumnName(publishTableName) + "]', 'large value types out of row','ON'";
						stmt = conn.prepareStatement(sq);
						stmt.execute();
						stmt.close();
						conn.commit();
					} catch (Exception e) {
						//do nothing
					}
				}
				
			} catch (Exception ex) {
				throw new Exception("Error creating output table: " + ex.getMessage() + ": " + sql);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			
			try {
				if(customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				
			}
		}
	}

	public String getValidColumnName(String colName) {
		String retVal = null;
		
		if(colName == null) {
			return null;
		}
		
		String [] subName = colName.split("]");
		for(int i=0; i<subName.length; i++) {
			if(i == 0) {
				retVal = subName[i];
			}else {
				retVal += "]]" + subName[i];
			}
		}
		
		if(colName.endsWith("]")) {
			retVal += "]]";
		}
		
		return retVal;
	}

  /**
   * Always copies the names, headers and buffer onto pubOutput. Files and tables are created only
   * for jobs, and the same pubOutput is returned.
   */
  public PubOutput initFileAndTable(PubOutput pubOutput,List<String> outputColumnHeaderList,
             PublishJobSettingObj jobSettingObj,
             String fullPathDirToZip,
             String publishFileName,
             String publishTableName,
             StringBuffer outputBuf,
             PrintWriter logFileWriter,Bsession bsession)
      throws Exception {
        //Initialize filename and table
    pubOutput.setTableName(publishTableName);
    pubOutput.setFileName(publishFileName);
    pubOutput.setOutputColumnHeaderList(outputColumnHeaderList);
    pubOutput.setOutputBuf(outputBuf);
    pubOutput.setPublishFileName(publishFileName);
    pubOutput.setFullPathDirToZip(fullPathDirToZip);

    PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
    BpubContext pubContext = jobSettingObj.getPubContext();

    if (pubSpecObj.isJob()){
      // An empty or null header list is only logged; creation still goes ahead with no columns.
      if (outputColumnHeaderList == null || outputColumnHeaderList.size() == 0){
        writeLog(logFileWriter, "The number of output column is 0 in file " + publishFileName + ".  Check your publication/export template.");
      }
      if (pubContext.getCustomCalloutClass() == null){
              writeLog(logFileWriter, "No callout");
        //init output file
        if (pubSpecObj.isOutputToFile()){
          writeLog(logFileWriter, "Create CSV file " + publishFileName);
          initOutputFile(pubOutput,pubSpecObj,pubContext,fullPathDirToZip, publishFileName, outputColumnHeaderList, logFileWriter, jobSettingObj.getPublication(),bsession);
        }
        //init output table
        if (pubSpecObj.isOutputToTable()){
          initOutputTable(pubSpecObj, publishTableName, outputColumnHeaderList);
        }
      }
      //has callout.  Create output table when necessary
      else {
        writeLog(logFileWriter, "Callout defined: " + pubContext.getCustomCalloutClass());
        initOutputTable(pubSpecObj, publishTableName, outputColumnHeaderList);
      }

    }
    return pubOutput;
  }

  public void removeTable(PubSpecObj pubSpecObj,BpubContext pubContext, String publishTableName)
      throws Exception{
    PreparedStatement st = null;
    // Drops only when output to table is off and a callout exists, which is the one case where
    // initFileAndTable made a table that was not asked for.
    if (!pubSpecObj.isOutputToTable()){
      if (pubContext.getCustomCalloutClass() != null){
        CustomDbConnection customConnection = null;
        try {

          customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();

          // PostgreSQL tolerates a missing table. The bracket-quoted form has no IF EXISTS, so a
          // missing table raises an error that is rethrown below.
          if (DataAccessHelper.isPostgreSQL){
            st = conn.prepareStatement("DROP TABLE IF EXISTS " + getValidColumnName(publishTableName));
            st.execute();
            st.close();
          }
          else {
            st = conn.prepareStatement("DROP TABLE " + DataAccessHelper.addBracketsOrQuotes(getValidColumnName(publishTableName)));
            st.execute();
            st.close();
          }
          conn.commit();

        } catch (Exception ex) {
          // Only the cause's text is kept in the new exception, not its stack trace.
          throw new Exception("Error remove output table:" + ex);
        }
        finally {
          if (st != null){st.close();}
          // Errors from closing are swallowed so they cannot replace an exception already being
          // thrown.
          try { if (customConnection != null){customConnection.closeIfLocal();}} catch (Exception e){}
        }
      }
    }
  }

      public void initOutputFile(PubOutput pubOutput,PubSpecObj pubSpecObj, BpubContext pubContext, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                               PrintWriter logFileWriter, Bpublication publication,Bsession bsession) throws Exception {
    pubOutput.setPublishFileName(publishFileName);
    pubOutput.setFullPathDirToZip(fullPathDirToZip);
         //get output as xls, xlsx or csv documents from here
    if (pubContext == null){
      return;
    }
    else if (pubContext.getTypeCode().intValue() == 4){
      initXlsFile(pubOutput,pubSpecObj, fullPathDirToZip, publishFileName, outputColumnList, logFileWriter, publication,bsession);
    }
   else if (pubContext.getTypeCode().intValue() == 5){
     initXlsxFile(pubOutput,pubSpecObj, fullPathDirToZip, publishFileName, outputColumnList, logFileWriter, publication,bsession);
   }
   else{
      initCsvFile(pubOutput,pubSpecObj,pubContext,fullPathDirToZip,publishFileName,outputColumnList, logFileWriter, publication,bsession);
    }
  }

  private CsvWriter initCsvFile(PubOutput pubOutput,PubSpecObj pubSpecObj, BpubContext pubContext, String fullPathDirToZip, String publishFileName, List<String> outputColumnList, PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    // This is plain concatenation, so the directory must end with a separator. For example "/out/"
    // + "items" gives "/out/items.csv".
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".csv";
    try {
      writeLog(logFileWriter, "Creating output file " + publishFileFullPath);
      if (publication != null){
        publication.setFilePath(publishFileFullPath);
      }
      // The encoding is the job's own value, else "publish.output.encoding", mapped through
      // FileUtility. If the mapped name is blank or Charset rejects it, the default encoding is
      // used.
      String userEncoding = pubSpecObj.getOutputEncoding();
      if (userEncoding == null || userEncoding.length() == 0){
         userEncoding = env.getConfig("publish.output.encoding");
      }
      String outputEncoding = FileUtility.getOutputEncoding(userEncoding);
      Charset charset = null;
      if (outputEncoding!= null && outputEncoding.trim().length() != 0){
        //check if outputEncoding is supported or not
        try {
          charset = Charset.forName(outputEncoding);
          if (userEncoding.equalsIgnoreCase(outputEncoding) ){
            writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
          }
          else{
            // When the mapping changed the name, both are logged, e.g. "UTF-8 (utf8)".
            writeLog(logFileWriter, "Output file is in " + outputEncoding + " (" + userEncoding + ") encoding");
          }
        }
        catch (Exception e){
          writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",bsession),defaultOutputEncoding));
        }
      }
      if (charset == null){
        outputEncoding = PubUtil.defaultOutputEncoding;
        charset = Charset.forName(outputEncoding);
        writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
      }
      // The delimiter is always a comma. Only the first character of a non-empty context qualifier
      // replaces the double quote.
      char delimiter = ',';
      char qualifier = '\"';
      if (pubContext != null && pubContext.getQualifier() != null &&  pubContext.getQualifier().length() != 0){
        qualifier = pubContext.getQualifier().charAt(0);
      }
      CsvWriter csvWriter = new CsvWriter(publishFileFullPath,delimiter,charset);
      csvWriter.setDelimiter(delimiter);
      csvWriter.setTextQualifier(qualifier);       
      // The header row is written at once, so the list must be non-null here; a null list ends up
      // as the wrapped exception below.
      String [] outputArray = new String[outputColumnList.size()];
      outputColumnList.toArray(outputArray);
      csvWriter.writeRecord(outputArray);
      // pubOutput may be null when the caller only wants the returned writer.
      if (pubOutput != null){
         pubOutput.setCsvWriter(csvWriter);
 

         pubOutput.setFileNameFullPath(publishFileFullPath);
       }
      return csvWriter;
    }
    catch (Exception ex){
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }

  private WritableWorkbook initXlsFile(PubOutput pubOutput,PubSpecObj pubSpecObj, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                                       PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    // Unlike CSV and xlsx, an empty header list yields no file and a null writer.
    if (outputColumnList == null || outputColumnList.size() == 0){
      return null;
    }
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".xls";
    //check # of column to see if valid for xls
    if (outputColumnList.size() > 256){
      throw new Exception(env.getMessageByLocale("catalog.publish.file.create",bsession) + " " + publishFileFullPath + ":" + env.getMessageByLocale("catalog.publish.file.xls.column.limit",bsession));
    }
    try {
      writeLog(logFileWriter, "Creating output file " + publishFileFullPath);
      if (publication != null){
        publication.setFilePath(publishFileFullPath);
      }
      String userEncoding = pubSpecObj.getOutputEncoding();
      if (userEncoding == null || userEncoding.length() == 0){
         userEncoding = env.getConfig("publish.output.encoding");
      }
      String outputEncoding = FileUtility.getOutputEncoding(userEncoding);
      WritableWorkbook excelExportWriter = null;

      WorkbookSettings ws = new WorkbookSettings();
      ws.setLocale(new Locale("en","EN"));
      ws.setEncoding(outputEncoding);
      excelExportWriter = Workbook.createWorkbook(new File(publishFileFullPath), ws);
      excelExportWriter.createSheet("Sheet1", 0);
      WritableSheet curSheet = excelExportWriter.getSheet(0);
      int row = 0;
      int col = 0;


            WritableFont Arial10ptBold = new WritableFont(WritableFont.ARIAL, 10,
                WritableFont.BOLD);
            WritableCellFormat Arial10BoldFormat = new WritableCellFormat(Arial10ptBold);

      Iterator<String> iter = outputColumnList.iterator();
      String header = null;
      while (iter.hasNext()){
        header = iter.next();
        // Headers go in row 0, one bold Arial 10 cell per column, starting at column 0.
        curSheet.addCell(new Label(col++, row, header, Arial10BoldFormat));
      }
      if (pubOutput != null){
         pubOutput.setXlsWriter(excelExportWriter);
         pubOutput.setFileNameFullPath(publishFileFullPath);
       }
      return excelExportWriter;
    }
    catch (Exception ex){
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }

  private SXSSFWorkbook initXlsxFile(PubOutput pubOutput,PubSpecObj pubSpecObj, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                                       PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".xlsx";
    try {
      // This streaming workbook keeps only a window of recent rows in memory; rows flushed to disk
      // can no longer be changed.
      SXSSFWorkbook excel2007ExportWriter = new SXSSFWorkbook();
      excel2007ExportWriter.createSheet("Sheet_0");
      int col = 0;
      Sheet curSheet = excel2007ExportWriter.getSheetAt(0); 
      Row curRow = curSheet.createRow(0);
      Cell curCell = null;
      // Formatted headers are used only when the indicator is 1 and the publication type is 5. In
      // that case they come from pubOutput's custom column order rather than outputColumnList, so
      // pubOutput must be non-null.
      if (pubSpecObj.getXlsxWithFormatInd() == 1L && publication!= null && publication.getType() != null && publication.getType().longValue() == 5){

        PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = new PubExcel2007FormatRulesObj();
        pubOutput.setPubExcel2007FormatRulesObj(pubExcel2007FormatRulesObj);
        initExcel2007FormatRulesObj(excel2007ExportWriter,pubOutput.getPubExcel2007FormatRulesObj(""));     
        ArrayList<CustomPubXmlAttr> columnAttrList = pubOutput.getCustomOutputColumnOrder();
        CustomPubXmlAttr customPubXmlAttr = null;
        BpubXmlAttr pubXmlAttr = null;
        BformatAttr fmtAttr = null;
        // This starts at -1 so the first increment places the first header in column 0.
        int colPos = -1;
        for (int i=0;i < columnAttrList.size(); i++){
          customPubXmlAttr = columnAttrList.get(i);
          pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
          fmtAttr = null;
          if (pubXmlAttr != null){
            fmtAttr = pubXmlAttr.getBformatAttr();
          }
          colPos++;
          curCell = curRow.createCell(colPos);
          curCell.setCellValue(customPubXmlAttr.getHeader());
          // Key attributes (type indicator 1) and translated columns get the plain bold style.
          // Untranslated columns whose null indicator is 1 get the required style.
          if (fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId().intValue() > 0){
            if (pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd().intValue() == 1) {
               curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
            }
            else if (customPubXmlAttr.getLanguage() == null) {
              if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1L) {
                //required
                curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormatRequired);
              }
              else{
                //optional
                curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
              }
            }
            else {
              //translation
              curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
            }
          }
          else{
            //set default header style for Excel
            curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
          }
        }
      }
      else{

        Iterator<String> iter = outputColumnList.iterator();
        String header = null;
        while (iter.hasNext()){
         header = iter.next();
        curRow.createCell(col++).setCellValue(header);
       }
      }
      if (pubOutput != null){
        pubOutput.setXlsxWriter(excel2007ExportWriter);
        pubOutput.setFileNameFullPath(publishFileFullPath);
      }

      return excel2007ExportWriter;
    }
    catch (Exception ex){
      // Only the xlsx path logs the cause before wrapping it.
      logger.severe(ex);
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }

  /**
   * Returns the first mapping's repository that is non-null, in the collection's iteration order,
   * or null when none has one.
   */
  public BmasterRepository getRootRepo(BpubContext pubContext){
			BmasterRepository rootRepository = null;
			Iterator<BpubContextMapRep> iter = null;
			BpubContextMapRep pubContextMapRep = null;
      iter = pubContext.getBpubContextMapReps().iterator();
			while (iter.hasNext()){
				pubContextMapRep = iter.next();
				if (pubContextMapRep.getBmasterRepository() != null){
					rootRepository = pubContextMapRep.getBmasterRepository();
					break;
				}
			}
    return rootRepository;
  }

public PubRepLinkrelNode setupPubRepLinkrelNode(BpubContext pubContext,Bsession bsession)
      throws Exception {
    return setupPubRepLinkrelNode(pubContext, null,null, null, null, null, true,null,bsession, null);

  }

	/**
	 * Returns null when the context has no map reps; otherwise returns the root node with its
	 * child chain, parent, extended and accessory link nodes attached. Saved sets are gathered
	 * before that check, so they are loaded even when null is returned.
	 */
	public PubRepLinkrelNode setupPubRepLinkrelNode(BpubContext pubContext, MasterDetailObject rootRepositoryObj,
			PubSpecObj pubSpecObj, List<String> outputImageOrder, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Long userRepoTypeInd, boolean addNodeToParent, PubDamInfo damInfo, Bsession bsession, 
			PrintWriter logFileWriter) throws Exception {
		
		HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
		if (pubSpecObj != null) {
			setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
		}
		
		if (pubContext.getBpubContextMapReps() == null || pubContext.getBpubContextMapReps().size() == 0) {
			return null;
		}
		
		// Get the context map to the repositories that will be used for the root node
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		// Only the first context map rep seeds the root node; any further map reps are not read
		// here.
		BpubContextMapRep pubContextMapRep = iter.next();
		if (rootRepositoryObj == null) {
			// When the caller gives no root object, the root repository is the one of that first
			// map rep.
			rootRepositoryObj = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bsession);
		}
		
		BmasterRepository rootRepo = rootRepositoryObj.getMasterRepository();
		
		// update the link relationships in pubContextMapRep with those data from server
		if (pubContextMapRep.getBpubCmRepLinkrels() != null) {
			Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
			while(linkIter.hasNext()) {
				BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
				BlinkRelationship linkRelationship;
				// Each linkrel's relationship is replaced by the copy loaded with the session. The
				// subtype codes and repository ids tested below come from these copies.
				linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
				pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
			}
		}
		
		HashSet<BpubCmRepLinkrel> extendedLinkRelList = new HashSet<BpubCmRepLinkrel>();
		HashSet<BpubCmRepLinkrel> accessoryLinkRelList = new HashSet<BpubCmRepLinkrel>();
											
		List<BlinkRelationship> relationshipList = rlf_.getLinkRelationshipList(false, bsession);
		Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
		
		BpubCmRepLinkrel mainCmRepLinkrel  = new BpubCmRepLinkrel();
		mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
		mainCmRepLinkrel.setImageMaxCount(pubContextMapRep.getImageMaxCount());
		// A null, empty or whitespace-only short name becomes "this", so the root always has a
		// name for the image order.
		if (pubContextMapRep.getShortName() == null || pubContextMapRep.getShortName().trim().length() == 0) {
			mainCmRepLinkrel.setShortName("this");
		} else {
			mainCmRepLinkrel.setShortName(pubContextMapRep.getShortName());
		}
		// This root linkrel is built here rather than loaded, and it gets the id -1.
		mainCmRepLinkrel.setPubCmRepLinkrelId(new Long(-1));
		mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
		mainCmRepLinkrel.setSplitFileInd(pubContextMapRep.getSplitFileInd());
		mainCmRepLinkrel.setDynAssocId(pubContextMapRep.getDynAssocId());
		mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
		mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep.getDynControlAttrList());
		mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());
		// One token map is shared by every node created for this tree, including nodes built in
		// the helper methods.
		HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
		
		// Set up the root BpubCmRepLinkrel
		PubRepLinkrelNode rootNode = createNewPubRepLinkrelNode(mainCmRepLinkrel, rootRepositoryObj, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);

		Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
		while (iter2.hasNext()) {
			ArrayList<BsavedSet> savedSetList = iter2.next();
			if (savedSetList != null) {
				Iterator<BsavedSet> sIter = savedSetList.iterator();
				while (sIter.hasNext()) {
					BsavedSet savedSet = sIter.next();
					// Only saved sets whose temporary indicator is 1 are attached to the root
					// node; others stay only in savedSetHash.
					if (savedSet.getTemporaryInd() != null && savedSet.getTemporaryInd().intValue() == 1) {
						rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
						if (rootNode.getSavedSetList() == null) {
							rootNode.setSavedSetList(new ArrayList<BsavedSet>());
						}
						rootNode.getSavedSetList().add(savedSet);
					}
				}
			}
		}
		
		// The image order lists the root short name first, then every linkrel whose subtype is not
		// "0", in iteration order. Extended links never appear in it.
		if (outputImageOrder != null) {
			outputImageOrder.add(mainCmRepLinkrel.getShortName());
		}
		
		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel =  linkIter.next();
			BlinkRelationship linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
			if (String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())==false) {
				if (outputImageOrder != null) {
					outputImageOrder.add(pubCmRepLinkrel.getShortName());
				}
			}
			// Subtype "0" is an extended link and "2" an accessory link; any other code is handled
			// as parent-child.
			if (String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
				if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == rootRepo.getRepositoryId().intValue() ) {
					// This is an extended link relationship of the root repository
					PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(pubCmRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					rootNode.getExtenedLinkNodeList().add(extNode);
				} else {
					// Extended link relationship of another repository, attached later
					extendedLinkRelList.add(pubCmRepLinkrel);
				}
			} else if (String.valueOf("2").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
				// An accessory link relationship
				// with a uuid, getReverseAccessoryLink is skipped
				if (pubContextMapRep.getUuid() == null) {
					if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == rootRepo.getRepositoryId().intValue()) {
						 // create complimentary relationships for accessory link
						 BlinkRelationship accReverseLink = getReverseAccessoryLink(pubCmRepLinkrel.getBlinkRelationship(), relationshipList, bsession);
						 if (accReverseLink != null) {
							// This is an accessory link relationship of the root repository
							 PubRepLinkrelNode accessoryLinkNode = createNewPubRepLinkrelNode(pubCmRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 rootNode.getAccessoryLinkNodeList().add(accessoryLinkNode);
							 BpubCmRepLinkrel reverseAccLinkrel = new BpubCmRepLinkrel();
							 reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							 PubRepLinkrelNode reverseAccessoryLinkNode = createNewPubRepLinkrelNode(reverseAccLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 accessoryLinkNode.setReverseAccessoryLinkNode(reverseAccessoryLinkNode);
						 } else {
							BmasterRepository gChildRepo = getChildRepo(pubCmRepLinkrel.getBlinkRelationship());
							throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession),
									gChildRepo.getName(),
									pubCmRepLinkrel.getBlinkRelationship().getBmasterRepository().getName()));
						 }
					} else {
						// Accessory link relationship of another repository, attached later
						accessoryLinkRelList.add(pubCmRepLinkrel);
					}
				} else {
					accessoryLinkRelList.add(pubCmRepLinkrel);
				}
			} else {
				// This is a parent-child link relation
				linkRelLeft.add(pubCmRepLinkrel);
			}
		}				
				
		if (pubContextMapRep.getUuid() == null) {
			// Set up the parent-child relationships
			linkNodesToRootNode(pubContext, pubSpecObj, rootNode, linkRelLeft, extendedLinkRelList, accessoryLinkRelList, userRepoTypeInd, relationshipList, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		} else {
			// For type codes 3, 4 and 5 accessory links are linked like parent-child links
			if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 3 || pubContext.getTypeCode().intValue() == 4 || pubContext.getTypeCode().intValue() == 5)) {
				linkRelLeft.addAll(accessoryLinkRelList);
				accessoryLinkRelList = null;
			}
			linkNodesToRootNodeUsingUUID(pubContext, pubSpecObj, rootNode, linkRelLeft, extendedLinkRelList, accessoryLinkRelList, userRepoTypeInd, relationshipList, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		if (repLinkRelInfoHash != null) {
			// The root is passed addNodeToParent as given, while every node down the child chain
			// is passed false.
			setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, addNodeToParent, bsession, logFileWriter);
			PubRepLinkrelNode pubRepLinkrelNode = rootNode.getChildNode();
			while (pubRepLinkrelNode != null) {
				setRepLinkrelInfoObj(pubRepLinkrelNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
				pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
			}
		}
		return rootNode;
	}

	/**
	 * Orders and builds the parent-child chain, logs unused links, then attaches extended and
	 * accessory links to matching nodes.
	 */
	private void linkNodesToRootNode(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> parentChildLinkRelList,
			                         Set<BpubCmRepLinkrel> extendedLinkRelList, Set<BpubCmRepLinkrel> accessoryLinkRelList, 
			                         Long userRepoTypeInd, List<BlinkRelationship> relationshipList, boolean addNodeToParent, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws CatalogException, Exception {
		// Ordering is done only for the single child-chain layout, not when nodes are added to
		// parents.
		if (addNodeToParent == false && parentChildLinkRelList.size() != 0) {
			parentChildLinkRelList = getOrderedChildLinkRel(pubContext, pubSpecObj, rootNode, parentChildLinkRelList, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
		if (parentChildLinkRelList.size() != 0) {
			// The builder returns the links it could not place; an empty or null result means all
			// were used.
			parentChildLinkRelList = buildCsvParentLinkRelTree(pubContext, pubSpecObj, rootNode, parentChildLinkRelList, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
		// Leftover links are logged, not thrown. For example, leftovers "a" and "b" give "Warning:
		// Links not used in mapping: a,b".
		if (parentChildLinkRelList != null && parentChildLinkRelList.size() != 0) {
			String links = null;
			Iterator<BpubCmRepLinkrel> linkRelIter = parentChildLinkRelList.iterator();
			while (linkRelIter.hasNext()) {
				BpubCmRepLinkrel pubCmRepLinkrel = linkRelIter.next();
				if (links == null) {
					links = pubCmRepLinkrel.getShortName();
				} else {
					links = links + "," + pubCmRepLinkrel.getShortName();
				}
			}
			writeLog(logFileWriter, "Warning: Links not used in mapping: " + links);
		}
	
		
		// Set up the extended link relationships.
		Iterator<BpubCmRepLinkrel> iter = extendedLinkRelList.iterator();
		while (iter.hasNext()) {
			BpubCmRepLinkrel extendedRepLinkrel = iter.next();
			BlinkRelationship extLink = extendedRepLinkrel.getBlinkRelationship();
			if (extLink != null && extLink.getBmasterRepository() != null && extLink.getBmasterRepository().getRepositoryId() != null) {
				// With addNodeToParent the match is searched through parent link nodes; otherwise
				// only along the child chain from the root.
				if (addNodeToParent) {
					addExtendedLinkToParentNodes(pubContext, rootNode, extendedRepLinkrel, userRepoTypeInd, linkTokenHash, bsession, logFileWriter);
				} else {
					PubRepLinkrelNode pubRepLinkrelNode = rootNode;
					while (pubRepLinkrelNode != null) {						
						BpubCmRepLinkrel childRepLinkrel = pubRepLinkrelNode.getPubCmRepLinkrel();
						BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
						BmasterRepository gChildRepo = getChildRepo(childLink);
						if (gChildRepo != null && gChildRepo.getRepositoryId() != null
								&& gChildRepo.getRepositoryId().intValue() == extLink.getBmasterRepository().getRepositoryId().intValue()) {
							// This is an extended link relationship
							PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(extendedRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							pubRepLinkrelNode.getExtenedLinkNodeList().add(extNode);
							// Each extended link is attached to the first matching node only. If
							// no node matches, the link is silently dropped.
							break;
						}
							
						pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
					}
				}
			}
		}
		
		// Set up the accessory link relationships.
		iter = accessoryLinkRelList.iterator();
		while (iter.hasNext()) {
			BpubCmRepLinkrel accessoryLinkrel = iter.next();
			BlinkRelationship accLink = accessoryLinkrel.getBlinkRelationship();
			if (accLink != null && accLink.getBmasterRepository() != null && accLink.getBmasterRepository().getRepositoryId() != null) {
				PubRepLinkrelNode pubRepLinkrelNode = rootNode;
				while (pubRepLinkrelNode != null) {				
					BpubCmRepLinkrel childRepLinkrel = pubRepLinkrelNode.getPubCmRepLinkrel();
					BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
					BmasterRepository gChildRepo = getChildRepo(childLink);
					// An accessory link is attached where the node's child repository is the
					// link's source repository. A missing reverse link throws instead of skipping.
					if (gChildRepo != null && gChildRepo.getRepositoryId() != null 
							&& gChildRepo.getRepositoryId().intValue() == accLink.getBmasterRepository().getRepositoryId().intValue()) {
						// create complimentary relationships for accessory link
						BlinkRelationship accReverseLink = getReverseAccessoryLink(accessoryLinkrel.getBlinkRelationship(), relationshipList, bsession);
						if (accReverseLink != null) {
							// This is an accessory link relationship
							 PubRepLinkrelNode accessoryLinkNode = createNewPubRepLinkrelNode(accessoryLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 pubRepLinkrelNode.getAccessoryLinkNodeList().add(accessoryLinkNode);
							 BpubCmRepLinkrel reverseAccLinkrel = new BpubCmRepLinkrel();
							 reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							 PubRepLinkrelNode reverseAccessoryLinkNode = createNewPubRepLinkrelNode(reverseAccLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 accessoryLinkNode.setReverseAccessoryLinkNode(reverseAccessoryLinkNode);
						} else {
							throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession),
									gChildRepo.getName(),
									childLink.getBmasterRepository().getName()));
						}
						// Stops after the first matching node, whether the link was attached or an
						// exception was thrown.
						break;
					}							
					pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
				}
			}
		}
	}

	/**
	 * Depth-first search over the parent link nodes. The first node whose linked repository is the
	 * extension's source repository gets the extended node, and true stops the search. Null
	 * pubSpecObj and damInfo are passed for the new node.
	 */
	private boolean addExtendedLinkToParentNodes(BpubContext pubContext, PubRepLinkrelNode node, BpubCmRepLinkrel extendedRepLinkrel, Long userRepoTypeInd, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		
		if (node == null) {
			return false;
		}
		BlinkRelationship extLink = extendedRepLinkrel.getBlinkRelationship();
		MasterRepositoryObject repo = node.getLinkedRepoInMap();
		
		boolean b1 = (repo != null && repo.getMasterRepository() != null && repo.getMasterRepository().getRepositoryId() != null);
		// b1 guards the null checks; b2 is evaluated only when they hold.
		boolean b2 = b1 && (repo.getMasterRepository().getRepositoryId().intValue() == extLink.getBmasterRepository().getRepositoryId().intValue());
		
		if (b2) {
			// add extended link to the node
			PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(extendedRepLinkrel, null, false, pubContext, null, userRepoTypeInd, null, linkTokenHash, bsession, logFileWriter);
			node.getExtenedLinkNodeList().add(extNode);
			return true;
		} else {
			if (node.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode linkedNode = iter.next();
					if (addExtendedLinkToParentNodes(pubContext, linkedNode, extendedRepLinkrel, userRepoTypeInd, linkTokenHash, bsession, logFileWriter)) {
						return true;
					} 
				}
			}
		} 
		return false;
	}

	// then continues with its child node and its parent link nodes
	private void linkNodesUsingUUID(PubRepLinkrelNode node, HashMap<String, ArrayList<BpubCmRepLinkrel>> linkRelHash,
			ArrayList<BpubCmRepLinkrel> extraLinkRelList, BpubContext pubContext, PubSpecObj pubSpecObj,
			Long userRepoTypeInd, boolean addNodeToParent, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		
		if (node == null || linkRelHash == null || linkRelHash.size() == 0) {
			return;
		}
		
		if (node.getPubCmRepLinkrel() == null || node.getPubCmRepLinkrel().getUuid() == null) {
			return;
		}
		
		ArrayList<BpubCmRepLinkrel> linkRelList = linkRelHash.get( node.getPubCmRepLinkrel().getUuid());
		if (linkRelList != null) {
			Iterator<BpubCmRepLinkrel> iter = linkRelList.iterator();
			while (iter.hasNext()) {
				BpubCmRepLinkrel linkRel = iter.next();
				BlinkRelationship linkRelationship = linkRel.getBlinkRelationship();
				// The node must have a linked repository, or this throws.
				Long curRepoId = node.getLinkedRepoInMap().getMasterRepository().getRepositoryId();
				if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == curRepoId.intValue()) {
					// The link relationship starts at the repository of this node
					if (node.getChildNode() != null) {
						// The node already has a child node
						extraLinkRelList.add(linkRel);
						continue;
					}
					PubRepLinkrelNode newNode = createNewPubRepLinkrelNode(linkRel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					if (addNodeToParent) {
						node.getParentLinkNodeList().add(newNode);
					} else {
						newNode.setParentNode(node);
						node.setChildNode(newNode);
					}
				} else {
					// A link starting from another repository becomes a parent link node, created
					// with the flag true.
					PubRepLinkrelNode newNode = createNewPubRepLinkrelNode(linkRel, null, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					node.getParentLinkNodeList().add(newNode);
				}
			}
		}
		
		// The uuid entry is removed once handled, so each uuid is processed at most once. An empty
		// map also ends the recursion early.
		linkRelHash.remove(node.getPubCmRepLinkrel().getUuid());
		
		// The child chain is walked before the parent link nodes, so child-side links claim their
		// uuids first.
		linkNodesUsingUUID(node.getChildNode(), linkRelHash, extraLinkRelList, pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		if (linkRelHash.size() == 0) {
			return;
		}
		ArrayList<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
		if (parentList == null || parentList.size() == 0) {
			return;
		}
		Iterator<PubRepLinkrelNode> iter = parentList.iterator();
		while (iter.hasNext()) {
			PubRepLinkrelNode parent = iter.next();
			linkNodesUsingUUID(parent, linkRelHash, extraLinkRelList, pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
	}

    /**
     * Link node to root node by previous UUID.
     * Extended links and accessory links are attached to the nodes of the
     * root node chain.
     */
    private void linkNodesToRootNodeUsingUUID(BpubContext pubContext,
    		PubSpecObj pubSpecObj,
    		PubRepLinkrelNode rootNode,
			Set<BpubCmRepLinkrel> parentChildLinkRelList, 
			Set<BpubCmRepLinkrel> extendedLinkRelList,
			Set<BpubCmRepLinkrel> accessoryLinkRelList,Long userRepoTypeInd, List<BlinkRelationship> relationshipList,
			boolean addNodeToParent,
			PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
			Bsession bsession, PrintWriter logFileWriter)
    	throws CatalogException, Exception
    {
    	// hash to store the link with prvUuid to link list hash
    	HashMap<String,  ArrayList<BpubCmRepLinkrel>> linkRelListHash =
    		new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
    	
        // This list is passed to linkNodesUsingUUID. Any entries left in it afterwards are
        // reported below as links not used in mapping.
        ArrayList<BpubCmRepLinkrel> extraLinkRelList =
        	new ArrayList<BpubCmRepLinkrel>();
    	
    	
    	//Link regular relationships using UUID
    	if (parentChildLinkRelList.size() != 0)
    	{
			// store in hash for quick lookup
			Iterator<BpubCmRepLinkrel> iter =
				parentChildLinkRelList.iterator();
			// Parent-child links are grouped by previous UUID so that several links can share one
			// parent. Unlike extended and accessory links, a null previous UUID is not filtered
			// here; HashMap keeps such links under the null key.
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkRel = iter.next();
				ArrayList<BpubCmRepLinkrel> linkRelList =
					linkRelListHash.get(linkRel.getPrevUuid());
				if (linkRelList ==  null)
				{
					linkRelList = new ArrayList<BpubCmRepLinkrel>();
					linkRelListHash.put(linkRel.getPrevUuid(), linkRelList);
				}
				linkRelList.add(linkRel);
			}
			
			//Link regualr link nodes (parent-child) using uuid
        	this.linkNodesUsingUUID(rootNode, linkRelListHash , extraLinkRelList,
    	    		pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent,
					damInfo,linkTokenHash, bsession, logFileWriter);

    	}
    	
    	// if there is any extra link, print an error for all of them
    	if (extraLinkRelList != null && extraLinkRelList.size() != 0)
    	{
    		// The short names of the unused links are joined with commas. For example, links A and
    		// B give "A,B".
    		String links = null;
    		Iterator<BpubCmRepLinkrel> linkIter = extraLinkRelList.iterator();
    		while(linkIter.hasNext())
    		{
    			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
    			if (links == null)
        			links = pubCmRepLinkrel.getShortName();
    			else
    				    			links = links + "," + pubCmRepLinkrel.getShortName();
    		}
    		
    		// With no log writer, unplaced parent-child links abort the publish with an exception.
    		// With a writer they are only logged and publishing continues.
    		if (logFileWriter ==  null)
    			throw new Exception(
        		    "Warning: Multiple children not allowed.  " +
        		    "Links not used in mapping: " + links);
    		else
    		{
    			// only write to log file, not stop pulish
    			this.writeLog(logFileWriter, "Warning: Multiple children not allowed.  " +
        		    "Links not used in mapping: " + links);
    		}
    	}
    	
		// link extended links
		// Each extended link should have a previous UUID; an extended link
		// without one is not used.
		HashMap<String,  ArrayList<BpubCmRepLinkrel>> extendedLinkHash =
			new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
		if (extendedLinkRelList != null)
		{
			Iterator<BpubCmRepLinkrel> iter = extendedLinkRelList.iterator();
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkrel = iter.next();
				if (linkrel.getPrevUuid() != null)
				{
					ArrayList<BpubCmRepLinkrel> linkrelList =
						extendedLinkHash.get(linkrel.getPrevUuid());
					if (linkrelList == null)
					{
						linkrelList = new ArrayList<BpubCmRepLinkrel>();
						extendedLinkHash.put(linkrel.getPrevUuid(), linkrelList);
					}
					linkrelList.add(linkrel);
				}
				
			// write to log file	
				else
					this.writeLog(logFileWriter, "Warning: Extended Link '" +
						linkrel.getShortName() + "' does not have previous UUID.  " +
						"This link is not used. ");
			}
		}

		// Walk the root chain through getChildNode. Extended links attach only to a chain node
		// whose own UUID equals their previous UUID.
		for (PubRepLinkrelNode node = rootNode; node != null;
			node = node.getChildNode())
		{
			BpubCmRepLinkrel childRepLinkrel = node.getPubCmRepLinkrel();
			
			// link extended link to parent only
			ArrayList<BpubCmRepLinkrel> linkrelList =
				extendedLinkHash.get(childRepLinkrel.getUuid());
			if (linkrelList != null )
			{
				Iterator<BpubCmRepLinkrel> iter = linkrelList.iterator();
				while(iter.hasNext())
				{
					BpubCmRepLinkrel extendedRepLinkrel = iter.next();
					PubRepLinkrelNode extNode = this.createNewPubRepLinkrelNode(
						extendedRepLinkrel, null, false, pubContext, pubSpecObj,
						userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					node.getExtenedLinkNodeList().add(extNode);
				}
			}
			// Remove each matched bucket, so that whatever is still in the hash afterwards had no
			// parent on the chain and is only logged.
			extendedLinkHash.remove(childRepLinkrel.getUuid());
		}
		if (extendedLinkHash.size() !=  0)
		{
			Iterator<ArrayList<BpubCmRepLinkrel>> iter =
				extendedLinkHash.values().iterator();
			while (iter.hasNext())
			{
				ArrayList<BpubCmRepLinkrel> linkrelList = iter.next();
				if (linkrelList != null)
				{
					Iterator<BpubCmRepLinkrel> linkIter = linkrelList.iterator();
					while(linkIter.hasNext())
					{
						BpubCmRepLinkrel linkrel = linkIter.next();
						this.writeLog(logFileWriter, "Warning: Extended Link '" +
								linkrel.getShortName() + "' does not have parent " +
								"repository.  This link is not used. ");
					}
				}
			}			
		}
		
		
		// link accessory link
		// hash to store the link in previous UUID to link list hash
		HashMap<String,  ArrayList<BpubCmRepLinkrel>> accessoryLinkHash =
			new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
		if (accessoryLinkRelList != null)
		{
			Iterator<BpubCmRepLinkrel> iter = accessoryLinkRelList.iterator();
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkrel = iter.next();
				if (linkrel.getPrevUuid() != null)
				{
					ArrayList<BpubCmRepLinkrel> linkrelList =
						accessoryLinkHash.get(linkrel.getPrevUuid());
					if (linkrelList == null)
					{
						linkrelList = new ArrayList<BpubCmRepLinkrel>();
						accessoryLinkHash.put(linkrel.getPrevUuid(), linkrelList);
					}
					linkrelList.add(linkrel);
				}
				else
					this.writeLog(logFileWriter, "Warning: Accessory Link '" +
						linkrel.getShortName() + "' does not have previous UUID.  " +
						"This link is not used. ");
			}
		}
		
		// link accessory link to parent
		for (PubRepLinkrelNode node = rootNode; node != null;
			node = node.getChildNode())
		{
			BpubCmRepLinkrel childRepLinkrel = node.getPubCmRepLinkrel();
			
			// link accessory link to parent only
			ArrayList<BpubCmRepLinkrel> linkrelList =
				accessoryLinkHash.get(childRepLinkrel.getUuid());
			if (linkrelList != null )
			{
				Iterator<BpubCmRepLinkrel> iter = linkrelList.iterator();
				while(iter.hasNext())
				{
					BpubCmRepLinkrel accessoryLinkrel = iter.next();
					ArrayList<BpubCmRepLinkrel> reverseLinkrelList =
						accessoryLinkHash.get(accessoryLinkrel.getUuid());
					
					BpubCmRepLinkrel reverseAccLinkrel = null;
					// For type codes 1, 11, 12, 13, 22 and 23, the reverse link is the first
					// accessory link whose previous UUID is this accessory link's UUID. For all
					// other types it is resolved from relationshipList through
					// getReverseAccessoryLink.
					if (pubContext.getTypeCode().intValue() != 1 &&
						pubContext.getTypeCode().intValue() != 23 &&
						pubContext.getTypeCode().intValue() != 22 &&
						pubContext.getTypeCode().intValue() != 11 &&
						pubContext.getTypeCode().intValue() != 12 &&
						pubContext.getTypeCode().intValue() != 13)
					{
						BlinkRelationship accReverseLink =
							this.getReverseAccessoryLink(
							accessoryLinkrel.getBlinkRelationship(), relationshipList, bsession);
						
						if (accReverseLink !=  null)
						{
							// build the reverse accessory link from the reverse relationship
							PubRepLinkrelNode accessoryLinkNode =
								this.createNewPubRepLinkrelNode(accessoryLinkrel,
								null, false, pubContext, null,
								userRepoTypeInd, damInfo, linkTokenHash,
								bsession, logFileWriter);
							
							reverseAccLinkrel = new BpubCmRepLinkrel();
							reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							PubRepLinkrelNode reverseAccessoryLinkNode =
								this.createNewPubRepLinkrelNode(reverseAccLinkrel, null,
								false, pubContext, null, 
								userRepoTypeInd, damInfo, linkTokenHash,
								bsession, logFileWriter);
							
							accessoryLinkNode.setReverseAccessoryLinkNode(
								reverseAccessoryLinkNode);
						}
					}
					else
					{
						if (reverseLinkrelList != null &&
							reverseLinkrelList.size() != 0)
						{
							reverseAccLinkrel = reverseLinkrelList.get(0);
						}
					}
					
					// An accessory link without a reverse link is fatal. The message names the
					// accessory link and the child repository of the chain node's relationship.
					if (reverseAccLinkrel == null)
					{
						BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
						BmasterRepository gChildRepo =  this.getChildRepo(childLink);
						throw new Exception(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.accessory.reverse.link",bsession),
							accessoryLinkrel.getShortName(),
							gChildRepo.getName()));
					}
					
					// link accessory link and reverse accessory link to parent
					PubRepLinkrelNode accessoryLinkNode =
						this.createNewPubRepLinkrelNode(accessoryLinkrel,
							null, false, pubContext, null, 
						    userRepoTypeInd, damInfo, linkTokenHash,
						    bsession, logFileWriter);
					// Only this node is attached to the parent. Its reverse node hangs off it and
					// is not added to the accessory list.
					node.getAccessoryLinkNodeList().add(accessoryLinkNode);

					PubRepLinkrelNode reverseAccessoryLinkNode =
						this.createNewPubRepLinkrelNode(reverseAccLinkrel,
							null, false, pubContext, pubSpecObj,
							userRepoTypeInd, damInfo, linkTokenHash,
							bsession, logFileWriter);
					accessoryLinkNode.setReverseAccessoryLinkNode(
						reverseAccessoryLinkNode);
					// Removing the map entry does not disturb the loop, because the iterator walks
					// the list already fetched. Both the parent's bucket and the bucket keyed by
					// this accessory link's UUID are dropped, so the reverse links are not
					// reported as orphans below.
					accessoryLinkHash.remove(childRepLinkrel.getUuid());
					accessoryLinkHash.remove(accessoryLinkrel.getUuid());
				}
			}
		}
		// Whatever accessory links remain found no parent node on the chain and are skipped with a
		// warning.
		if (accessoryLinkHash.size() !=  0)
		{
			Iterator<ArrayList<BpubCmRepLinkrel>> iter =
				accessoryLinkHash.values().iterator();
			while (iter.hasNext())
			{
				ArrayList<BpubCmRepLinkrel> linkrelList = iter.next();
				if (linkrelList != null)
				{
					Iterator<BpubCmRepLinkrel> linkIter = linkrelList.iterator();
					while(linkIter.hasNext())
					{
						BpubCmRepLinkrel linkrel = linkIter.next();
						this.writeLog(logFileWriter, "Warning: Accessory Link '" +
								linkrel.getShortName() + "' does not have parent " +
								"repository.  This link is not used. ");
					}
				}
			}			
		}
    }

    /**
     * Set repository link relationship info object.
     * The method is recursive.  It checks the accessory and extended links
     * of the node and constructs a repository link relationship info object
     * for those that do not have one yet, then handles the parent nodes.
     */
    public void setRepLinkrelInfoObj(PubRepLinkrelNode pubRepLinkrelNode,
    		            PubSpecObj pubSpecObj, 
    					BpubContext pubContext,
    					HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
    					HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    					boolean addNodeToParent,
    					Bsession bsession, PrintWriter logFileWriter)
    	throws Exception
    {
    	// The recursion stops at a null node or a node without a link relationship. Parent
    	// recursion otherwise ends only at nodes without parents.
    	if (pubRepLinkrelNode == null ||
    		pubRepLinkrelNode.getPubCmRepLinkrel() == null)
    		return;
    	
    	PubRepLinkrelInfoObj repLinkrelInfoObj;
    	BpubCmRepLinkrel linkRel = pubRepLinkrelNode.getPubCmRepLinkrel();
    	
    	// put this link into the map
	    repLinkrelInfoObj = new PubRepLinkrelInfoObj();
		repLinkrelInfoObj.setLinkrelNode(pubRepLinkrelNode);
		// Entries are keyed by short name, so a later node with the same short name replaces the
		// earlier entry.
		if (repLinkRelInfoHash != null)
			repLinkRelInfoHash.put(linkRel.getShortName(), repLinkrelInfoObj);
		
		//set saved set
		// links with subtype code "2" do not get a saved set
		if (savedSetHash != null &&  
			(linkRel.getBlinkRelationship() == null ||
			!String.valueOf("2").equals(linkRel.getBlinkRelationship().getSubTypeCode())))
		{
			// Saved sets are looked up by the linked master repository id. A repository without an
			// entry gets a null list.
			pubRepLinkrelNode.setSavedSetList(
				savedSetHash.get(pubRepLinkrelNode.getLinkedRepo().
				getMasterRepository().getRepositoryId()));
		}
		
		setSpecialAttrInRepLinkrelInfoObj(repLinkrelInfoObj, pubContext, bsession);
		
		// set text config list
		if (pubSpecObj !=  null && pubSpecObj.getTextSearchConfigListHash() !=  null)
		{
			pubRepLinkrelNode.setTextSearchConfigList(pubSpecObj.getTextSearchConfigListHash().get(pubRepLinkrelNode.getLinkedRepo().getMasterRepository().getRepositoryId()));
		}
		
		
		// the remaining steps are skipped for these publish types
		if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 1
									|| pubContext.getTypeCode().intValue() == 23 ||
									pubContext.getTypeCode().intValue() == 11 ||
									pubContext.getTypeCode().intValue() == 12 ||
									pubContext.getTypeCode().intValue() == 13 ||
									pubContext.getTypeCode().intValue() == 22))
			return;
		
		// set the match link info if it is dynamic split
		if (linkRel.getSplitFileInd() != null &&
			linkRel.getSplitFileInd().intValue() == 1 &&
			linkRel.getDynAssocId() != null)
		{
			// for split file, need to know control attribute
			BformatAttr ctrlAttr = this.getControlFmtAttr(repLinkrelInfoObj,
					linkRel.getDynAssocId(), bsession);
			pubRepLinkrelNode.setDynControlAttr(ctrlAttr);
			BdynAssoc dynAssoc = null;
			// The control attribute's association is replaced by the one loaded through the
			// facade. If either the attribute or the loaded association is missing, only a log
			// line is written.
			if (ctrlAttr != null)
				dynAssoc = pf_.getDynAssocOnly(ctrlAttr.getBdynAssoc().getDynAssocId(), bsession);
			if (dynAssoc != null && ctrlAttr != null)
			{
				ctrlAttr.setBdynAssoc(dynAssoc);
				this.writeLog(logFileWriter, "Split file on dynamic attribute '" +
					ctrlAttr.getName() + "' in '" + linkRel.getShortName() +
					"', dynamic association '" + dynAssoc.getName() + "'");
			}
			else if (ctrlAttr == null)
			{
				this.writeLog(logFileWriter, "No dynamic control attribute to " +
					"split on.");
			}
			else
			{
				this.writeLog(logFileWriter, "No dynamic association to " +
					"split on.");
			}
		}
		
		// lets't check accessory children first if it has
    	if (pubRepLinkrelNode.getAccessoryLinkNodeList() !=  null &&
    		pubRepLinkrelNode.getAccessoryLinkNodeList().size() != 0)
    	{
    		Iterator<PubRepLinkrelNode> iter =
    			pubRepLinkrelNode.getAccessoryLinkNodeList().iterator();
    		while(iter.hasNext())
    		{
    			// Accessory nodes without a link relationship are skipped. Existing info entries
    			// are reused and re-pointed at the accessory node.
    			PubRepLinkrelNode accLinkNode = iter.next();
    			linkRel = accLinkNode.getPubCmRepLinkrel();
    			if (linkRel == null)
    				continue;
        		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
        		if (linkInfoObj == null)
        		{
        			linkInfoObj = new PubRepLinkrelInfoObj();
        			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
        		}
        		linkInfoObj.setLinkrelNode(accLinkNode);
        		setSpecialAttrInRepLinkrelInfoObj(linkInfoObj, pubContext, bsession);
    		}
    	}
    	
    	// check extended link
    	if (pubRepLinkrelNode.getExtenedLinkNodeList() !=  null)
    	{
    		Iterator<PubRepLinkrelNode> iter =
    			pubRepLinkrelNode.getExtenedLinkNodeList().iterator();
    		while(iter.hasNext())
    		{
    			// Extended nodes get their own info entry and saved sets. Unlike the main node,
    			// they are not filtered by relationship subtype.
    			PubRepLinkrelNode extNode = iter.next();
    			linkRel = extNode.getPubCmRepLinkrel();
	    		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
	    		if (linkInfoObj == null)
	    		{
	    			linkInfoObj = new PubRepLinkrelInfoObj();
	    			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
	    		}
	    		linkInfoObj.setLinkrelNode(extNode);
	    		if (savedSetHash != null)
					extNode.setSavedSetList(savedSetHash.get(extNode.getLinkedRepo().
						getMasterRepository().getRepositoryId()));
	    		this.setExtendedAttrInRepLinkrelInfoObj(linkInfoObj);
    		}
    	}
    	
    	// either process each parent node fully or only set the parent info objects
    	if(addNodeToParent)
    	{
			// setting the node at each level
    		if (pubRepLinkrelNode.getParentLinkNodeList() != null)
    		{
    			Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getParentLinkNodeList().iterator();
    			while(iter.hasNext())
    			{
    				PubRepLinkrelNode parentNode = iter.next();
    				this.setRepLinkrelInfoObj(parentNode, pubSpecObj,
    						pubContext, savedSetHash, repLinkRelInfoHash, 
    						addNodeToParent, bsession, logFileWriter);
    			}
    		}
    	}
    	else
    	{
    		setParentRepLinkrelInfoObj(pubRepLinkrelNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, bsession);
    	}
    }

    /**
     * Registers or refreshes an info entry by short name for every ancestor, recursing upward.
     * When an ancestor has a linked master repository, it also sets saved sets (skipping subtype
     * "2"), special attributes and the text search config. It does no accessory, extended or
     * split-file handling.
     */
    private void setParentRepLinkrelInfoObj(PubRepLinkrelNode pubRepLinkrelNode,
    		PubSpecObj pubSpecObj, BpubContext pubContext,
    		HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
    		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    		Bsession bsession)
    		throws Exception
    {
        // checks the parent
    	List<PubRepLinkrelNode> parentLinkrelList = pubRepLinkrelNode.getParentLinkNodeList();
		if (parentLinkrelList != null)
		{
			Iterator<PubRepLinkrelNode> iter = parentLinkrelList.iterator();
			while(iter.hasNext())
			{
				PubRepLinkrelNode parentLinkrelNode = iter.next();
				BpubCmRepLinkrel linkRel = parentLinkrelNode.getPubCmRepLinkrel();
        		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
        		if (linkInfoObj == null)
        		{
        			linkInfoObj = new PubRepLinkrelInfoObj();
        			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
        		}
        		linkInfoObj.setLinkrelNode(parentLinkrelNode);
        		
        		Long parentRepoId = null;
				if(parentLinkrelNode.getLinkedRepo() != null && parentLinkrelNode.getLinkedRepo().getMasterRepository() != null)
					parentRepoId = parentLinkrelNode.getLinkedRepo().getMasterRepository().getRepositoryId();
        		
        		// A parent without a linked master repository still gets an info entry, and its
        		// own parents are still visited.
        		if (parentRepoId != null){
        			//set saved set
		    		if (savedSetHash != null &&
		    				(linkRel.getBlinkRelationship() == null ||
		    				!String.valueOf("2").equals(linkRel.getBlinkRelationship().getSubTypeCode())))
		    		{
		    			parentLinkrelNode.setSavedSetList(savedSetHash.get(parentRepoId));
		    		}	
			    		
		    		setSpecialAttrInRepLinkrelInfoObj(linkInfoObj, pubContext, bsession);
		    		
		    		// set text config list
		    		if (pubSpecObj !=  null && pubSpecObj.getTextSearchConfigListHash() !=  null)
		    		{
		    			
		    			parentLinkrelNode.setTextSearchConfigList(
		    					pubSpecObj.getTextSearchConfigListHash().get(parentRepoId));
		    		}
        		}
        		
				this.setParentRepLinkrelInfoObj(parentLinkrelNode, pubSpecObj,
						pubContext, savedSetHash, repLinkRelInfoHash, bsession);
			}
		}
    }

    /**
     * Get the control attribute of the dynamic association
     */
    private BformatAttr getControlFmtAttr(PubRepLinkrelInfoObj linkInfoObj,
    		Long dynAssocId, Bsession bsession)
    	throws Exception
    {
    	BformatAttr controlAttr = null;
    	// A missing info object, association id, linked repository or mapping list yields null
    	// rather than an error.
    	if (linkInfoObj == null || dynAssocId == null)
    		return null;
    	MasterRepositoryObject masterRepositoryObj =
    		linkInfoObj.getLinkrelNode().getLinkedRepo();
    	if (masterRepositoryObj == null ||
    		masterRepositoryObj.getRepositoryFmtAttrMappingList() == null)
    		return null;

    	Iterator<BrepositoryFmtAttrMapping> iter =
    		masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
    	while(iter.hasNext())
    	{
    		BrepositoryFmtAttrMapping mapping = iter.next();
    		BformatAttr battr = mapping.getBformatAttr();
    		// Mapped attributes without a dynamic association id cannot be control attributes.
    		if (battr.getBdynAssoc() == null ||
    			battr.getBdynAssoc().getDynAssocId() == null)
    		{
    			continue;
    		}
    		if (battr.getBdynAssoc().getDynAssocId().intValue() ==
    			dynAssocId.intValue())
    		{
    			// Exactly one mapped attribute may carry the given dynamic association. A second
    			// match throws, and no match returns null.
    			if (controlAttr == null)
    			{
    				controlAttr = battr;
    			}
    			else
    			{
    				// the dynamic association has been used more than once
    				throw new Exception("CodeSet '" + controlAttr.getName() +
    				"' is used by more than one dyncamic control attributes.");
    			}
    			// do not break, let's check if it is used by other control
    			// attributes
    		}
    	}
    	return controlAttr;
    }

    /**
     * The sequence attribute is looked up on the node's linked repository. The icon attributes are
     * looked up on the publication context's master repository, and only for the root node.
     */
    private void setSpecialAttrInRepLinkrelInfoObj(PubRepLinkrelInfoObj repLinkrelInfoObj,
                                                   BpubContext pubContext, Bsession bsession)
            throws Exception {

        // Set the sequence format attribute

        BformatAttr sequenceFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           1L);
        repLinkrelInfoObj.getLinkrelNode().setSequenceFormatAttr(sequenceFormatAttr);

        // Set the icon-related format attributes if this is the root node

        if (repLinkrelInfoObj.getLinkrelNode() != null &&
            repLinkrelInfoObj.getLinkrelNode().isRootNodeInd() == true) {

            // Stays null when the context has no master repository. The five icon lookups below
            // then receive null.
            MasterRepositoryObject iconRepositoryObj = null;
            if (pubContext.getBmasterRepository() != null) {
                iconRepositoryObj =
                        rf_.getMasterRepository(pubContext.getBmasterRepository().getRepositoryId(),
                                                bsession);
            }

            BformatAttr iconAttrNameFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 20L);
            repLinkrelInfoObj.getLinkrelNode().setIconAttrNameFormatAttr(iconAttrNameFormatAttr);

            BformatAttr iconAttrValueFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 21L);
            repLinkrelInfoObj.getLinkrelNode().setIconAttrValueFormatAttr(iconAttrValueFormatAttr);

            BformatAttr iconOperatorFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 22L);
            repLinkrelInfoObj.getLinkrelNode().setIconOperatorFormatAttr(iconOperatorFormatAttr);
     
            BformatAttr iconFileNameFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 23L);
            repLinkrelInfoObj.getLinkrelNode().setIconFileNameFormatAttr(iconFileNameFormatAttr);
            
            BformatAttr iconLegendFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 19L);
            repLinkrelInfoObj.getLinkrelNode().setIconLegendFormatAttr(iconLegendFormatAttr);
            
        }
    }

    /**
     * Checks to see which Links have the parent Repository in the Link. If link exists then it is added to the node
     * 
     * @param pubContext
     * @param pubSpecObj
     * @param parentPubRepLinkrelNode
     * @param linkRelList
     * @return - links that are not found in the hierarchy
     */
    private Set<BpubCmRepLinkrel> getOrderedChildLinkRel(BpubContext pubContext,
                                                         PubSpecObj pubSpecObj,
                                                         PubRepLinkrelNode parentPubRepLinkrelNode,
                                                         Set<BpubCmRepLinkrel> linkRelList,
                                                         Long userRepoTypeInd,
                                                         PubDamInfo damInfo,
                                                         HashMap<Long, Long> linkTokenHash,
                                                         Bsession bsession,
                                                         PrintWriter logFileWriter)
        throws CatalogException, Exception {

        if (parentPubRepLinkrelNode == null ||
            linkRelList == null ||
            linkRelList.size() == 0) {
            // Returns the caller's own set, not a copy, when there is nothing to order.
            return linkRelList;
        }

        Long lastChildRepoId = null;

        // Walk to the tail of the single child chain. New links can only be appended after the
        // last node.
        PubRepLinkrelNode lastChildLinkObj = parentPubRepLinkrelNode;
        while (lastChildLinkObj.getChildNode() != null) {
            lastChildLinkObj = lastChildLinkObj.getChildNode();
        }

        // The tail determines which repository the next link must start from. A tail with no
        // relationship takes its repository from the context map entry. Otherwise only the first
        // child repository of the relationship is used.
        BlinkRelationship lastLinkRelationship = lastChildLinkObj.getPubCmRepLinkrel().getBlinkRelationship();
        if (lastLinkRelationship == null) {
            
            lastChildRepoId =
                    lastChildLinkObj.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getRepositoryId();
        } else if (lastLinkRelationship.getBlinkChildRepositories().size() != 0) {

            BlinkChildRepository linkChild =
                lastLinkRelationship.getBlinkChildRepositories().iterator().next();
            lastChildRepoId = linkChild.getBmasterRepository().getRepositoryId();
        }

        // No repository to continue from, so every link is returned unplaced.
        if (lastChildRepoId == null) {
            return linkRelList;
        }
        
        // Create a temporary hash set to be used to store unmatched Links
        Set<BpubCmRepLinkrel> leftLink = new HashSet<BpubCmRepLinkrel>();
        // In one pass, a link is chained only if its parent repository equals the current tail's
        // repository. Links that come later in the chain but are iterated too early land in
        // leftLink and are retried by the recursion below.
        Iterator<BpubCmRepLinkrel> iter = linkRelList.iterator();
        while (iter.hasNext()) {
            BpubCmRepLinkrel linkRel = iter.next();
            BlinkRelationship linkRelationship = linkRel.getBlinkRelationship();

            // Add to hierarchy and remove from the link list
            if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == lastChildRepoId.intValue()) {
                PubRepLinkrelNode childPubRepLinkrelNode =
                    createNewPubRepLinkrelNode(linkRel, null, false, pubContext, pubSpecObj, userRepoTypeInd,
                                               damInfo, linkTokenHash, bsession, logFileWriter);
                
                // Appending the new node and moving the tail means a later link in this same pass
                // must continue from the new node's child repository.
                childPubRepLinkrelNode.setParentNode(lastChildLinkObj);
                lastChildLinkObj.setChildNode(childPubRepLinkrelNode);
                lastChildLinkObj = childPubRepLinkrelNode;
                
                BlinkChildRepository linkChildRepository =
                    linkRelationship.getBlinkChildRepositories().iterator().next();
                // Like the tail case above, only the first child repository of the link is
                // followed.
                lastChildRepoId = linkChildRepository.getBmasterRepository().getRepositoryId();
                
            } else {
                // Add to the left over list
                leftLink.add(linkRel);
            }
        }

        // Recursively process the left over links if there are some to process
        if (leftLink.size() != linkRelList.size()) {
            // Recursion happens only if this pass attached at least one link. Each call therefore
            // gets a strictly smaller set, and the recursion ends. It resumes from the new tail,
            // not from the original parent.
            leftLink =
                    getOrderedChildLinkRel(pubContext, pubSpecObj, lastChildLinkObj, leftLink, userRepoTypeInd, damInfo,
                                           linkTokenHash, bsession, logFileWriter);
        }

        // Holds the links that could not be chained. The set is empty when all were placed.
        return leftLink;
    }

    /**
     * Returns a set of links on the current link . If 'addNodeToParent' is true all the non-matching links will be added
     * as parents of the current node.
     * 
     * @param rootNode
     * @param linkRelList
     * @param userRepoTypeInd
     * @param addNodeToParent
     * @return - links that are not found in the hierarchy
     * @throws Exception
     */
    private Set<BpubCmRepLinkrel> buildCsvParentLinkRelTree(BpubContext pubContext, PubSpecObj pubSpecObj,
                                                            PubRepLinkrelNode rootNode,
                                                            Set<BpubCmRepLinkrel> linkRelList,
                                                            Long userRepoTypeInd, boolean addNodeToParent,
                                                            PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
                                                            Bsession bsession, PrintWriter logFileWriter)
        throws Exception {

        // Empty or null input is returned as is. A fully placed list returns null instead, so
        // callers must handle both null and a non-empty remainder.
        if (rootNode == null || linkRelList == null || linkRelList.size() == 0) {
            return linkRelList;
        }

        Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
        // Starts as an alias of the caller's set. It is only iterated, never modified.
        Set<BpubCmRepLinkrel> ListToProcess = linkRelList;
        boolean foundRepositoryInParentTree = false;

        // Placing one link can create the node that another link needs, so passes repeat. Each
        // pass either places everything, places nothing new, or shrinks the remainder, so the loop
        // always ends.
        do {

            Iterator<BpubCmRepLinkrel> iter = ListToProcess.iterator();


            while (iter.hasNext()) {
                BpubCmRepLinkrel pubCmRepLinkrel = iter.next();
                
                // The return value reports whether the link was attached somewhere in the tree
                // reachable from rootNode.
                foundRepositoryInParentTree =
                        addNodeToCsvParentTree(pubContext, pubSpecObj, rootNode, pubCmRepLinkrel, userRepoTypeInd,
                                               addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
                if (foundRepositoryInParentTree == false) {
                    linkRelLeft.add(pubCmRepLinkrel);
                }
            }

            if (linkRelLeft.size() == 0) {
                // reached all the repositories. So return null set
                return null;
            } else if (linkRelLeft.size() == ListToProcess.size()) {
                // going through this list again will not change the outcome. So return this
                return linkRelLeft;
            }

            // Process the left over links again since some were added in this pass
            ListToProcess = linkRelLeft;
            linkRelLeft = new HashSet<BpubCmRepLinkrel>();

        } while (true);
    }

    /**
     * Attaches a link to at most one node. The search is depth-first, first the child chain and
     * then the parent list, and the first match stops it.
     */
    private boolean addNodeToCsvParentTree(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode node,
                                           BpubCmRepLinkrel linkrelToAdd, Long userRepoTypeInd,
                                           boolean addNodeToParent, PubDamInfo damInfo,
                                           HashMap<Long, Long> linkTokenHash, Bsession bsession,
                                           PrintWriter logFileWriter)
        throws Exception {

        if (node == null || linkrelToAdd == null) {
            return false;
        }

        // addAllNodeToCsvParentTree will return true if it was able to add the node as part of the parent branch of the
        // subtree
        if (addNodeToParent == true) {
            return addAllNodeToCsvParentTree(pubContext, pubSpecObj, node, linkrelToAdd, userRepoTypeInd, damInfo,
                                             linkTokenHash, bsession, logFileWriter);
        }

        /*
         * Add only if there is a repository in the linkrels parent repository chain If a parent is found then that
         * parent is added as a node to the current node Else examine all the parents
         */
        BlinkRelationship parentLinkRelationship = linkrelToAdd.getBlinkRelationship();

        // get the child repository from the link
        BmasterRepository childRepoFromParentLink = getChildRepo(parentLinkRelationship);
        // A link without a child repository can never match a node.
        if (childRepoFromParentLink == null) {
            return false;
        }

        // A match means the link leads into this node's repository, so the new node is created
        // with the parent flag set to true and hung on this node's parent list.
        if ((childRepoFromParentLink.getRepositoryId().intValue() ==
            node.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue())) {
            
            PubRepLinkrelNode parentPubRepLinkrelNode =
                createNewPubRepLinkrelNode(linkrelToAdd, null, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo,
                                           linkTokenHash, bsession, logFileWriter);
            node.getParentLinkNodeList().add(parentPubRepLinkrelNode);

            return true;
        } else {

            // try child first
            PubRepLinkrelNode child = node.getChildNode();
            // The child chain is searched before this node's parents, so a match further down the
            // chain takes precedence.
            boolean found =
            addNodeToCsvParentTree(pubContext, pubSpecObj, child, linkrelToAdd, userRepoTypeInd, addNodeToParent,
                                   damInfo, linkTokenHash, bsession, logFileWriter);
            if (found) {
                return found;
            }


            // Parents are tried in list order. Only the first one that accepts the link receives
            // it.
            List<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
            if (parentList.size() != 0) {

                // Try each parent linkrel of the node
                for (PubRepLinkrelNode parent : parentList) {

                    found =
                            addNodeToCsvParentTree(pubContext, pubSpecObj, parent, linkrelToAdd, userRepoTypeInd, addNodeToParent,
                                                   damInfo, linkTokenHash, bsession, logFileWriter);
                    if (found) {
                        break;
                    }
                }
                return found;
            }

            return false;
        }
    }

    /*
     * Checks to see which Links have the parent Repository in the Link. If link exists then it is added to the node
     */
    private boolean addAllNodeToCsvParentTree(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode node,
                                              BpubCmRepLinkrel linkrelToAdd, Long userRepoTypeInd,
                                              PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
                                              Bsession bsession, PrintWriter logFileWriter)
        throws Exception {

        if (node == null || linkrelToAdd == null) {
            return false;
        }

        BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
        BmasterRepository linkedRepo = null;

        // Determine the linked repository
        MasterRepositoryObject linkedRepoObj =
                rdf_.getLinkedRepositoryObj(linkRelationship, node.getLinkedRepoInMap(), bsession);
        if (linkedRepoObj != null) {
            linkedRepo = linkedRepoObj.getMasterRepository();
        }

        boolean linkedRepoIsParent = rdf_.isParentRepoInLink(linkRelationship, linkedRepoObj);
        // Attaches at this node as soon as a linked repository is found. Child nodes are never
        // searched here, only parent lists.
        if (linkedRepo != null) {

            PubRepLinkrelNode parentPubRepLinkrelNode =
                createNewPubRepLinkrelNode(linkrelToAdd, null, linkedRepoIsParent, pubContext, pubSpecObj,
                                           userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
            node.getParentLinkNodeList().add(parentPubRepLinkrelNode);

            return true;
        } else {
            
            // recursively search through the parents tree
            List<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
            if (parentList.size() != 0) {

                // Try each link of the node
                for (PubRepLinkrelNode parent : parentList) {

                    boolean found =
                            addAllNodeToCsvParentTree(pubContext, pubSpecObj, parent, linkrelToAdd, userRepoTypeInd,
                                                      damInfo, linkTokenHash, bsession, logFileWriter);
                    if (found) {
                        return found;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Stores field names built as "F_" plus the format attribute id. For example, attribute id 57
     * gives "F_57". A field name is reset to null when no such attribute exists, so a value from
     * an earlier call does not remain.
     */
    private void setExtendedAttrInRepLinkrelInfoObj(PubRepLinkrelInfoObj repLinkrelInfoObj)
        throws Exception {

        // Set the F field name for extended repository attribute name
        BformatAttr attrNameFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           13L);
        if (attrNameFormatAttr != null) {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrNameFname("F_" +
                                                                          attrNameFormatAttr.getFormatAttrId());
        } else {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrNameFname(null);
        }

        // Set the F field name for extended repository attribute value
        BformatAttr attrValueFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           14L);
        if (attrValueFormatAttr != null) {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrValueFname("F_" +
                                                                           attrValueFormatAttr.getFormatAttrId());
        } else {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrValueFname(null);
        }
    }

    /**
     * Write one entry in the job progress log file
     * 
     * @param logFileWriter
     * @param msg
     */
    public synchronized void writeLog(PrintWriter logFileWriter, String msg) {

        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    /**
     * Write one entry in the job progress log file
     * 
     * @param logFileWriter
     * @param ex
     */
    public synchronized void writeLog(PrintWriter logFileWriter, Throwable ex) {

        if (logFileWriter != null) {
            logFileWriter.println(LoggerUtility.getStackTrace(ex));
        }
    }

    /**
     * Flush the log file writers.
     * 
     * @throws Exception
     */
    public synchronized void flushLog(PrintWriter logFileWriter, CsvWriter recordCsvLogWriter)
        throws Exception {

        if (logFileWriter != null) {
            logFileWriter.flush();
        }

        if (recordCsvLogWriter != null) {
            recordCsvLogWriter.flush();
        }
    }

    /**
     * The image map is reset before any early exit. An item with no linked items therefore ends up
     * with an empty map rather than one left over from an earlier item.
     */
    public void getImageInfoForLink(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node,
                                    PublishJobSettingObj jobSettingObj, boolean isAccessory,
                                    HashSet<Long> publicationDeatilItemIdSet, Bsession bsession)
        throws CatalogException, Exception {

        if (repLinkrelInfoObj == null) {
            return;
        }

        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return;
        }

        // Initialize the linked item image info in the item info object
        itemInfo.setImageInfo(new HashMap<>());

        // ignore the item if it hasn't been assigned a linked item
        // i.e. has not made the cut in the filtration process
        if (itemInfo.getLinkedItemList() == null || itemInfo.getLinkedItemList().size() == 0) {
            return;
        }

        // get the maximum number of images for this link
        BpubContext pubContext = jobSettingObj.getPubContext();

        // The image limit is checked only for these two type codes. For the others, image data is
        // gathered without consulting the limit.
        if (pubContext.getTypeCode().intValue() == 0 || pubContext.getTypeCode().intValue() == 2) {
            int imageMax = getImageMax(repLinkrelInfoObj);
            // ignore this link if the maximum number of images to be processed is 0
            if (imageMax == 0) {
                return;
            }
        }

        // get the list of the related items
        getImageDataList(repLinkrelInfoObj, node, itemInfo, jobSettingObj, publicationDeatilItemIdSet, bsession);

    }

    /**
     * Gets the information about the linked item(s) for the parameter Repository Link of input publication.
     * @param repLinkrelInfoObj
     * @param node
     * @param pubSpecObj
     * @param pubContext
     * @param publication
     * @param damInfo
     * @param isAccessory
     * @param publicationDeatilItemIdSet
     * @param bsession
     * @throws CatalogException
     * @throws Exception
     */
    public void getImageInfoForLink(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node,
                                     PubSpecObj pubSpecObj, BpubContext pubContext,
                                    Bpublication publication, PubDamInfo damInfo, boolean isAccessory,
                                    HashSet<Long> publicationDeatilItemIdSet,Bsession bsession)
        throws CatalogException, Exception {

        if (repLinkrelInfoObj == null) {
            return;
        }

        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return;
        }

        // Initialize the linked item image info in the item info object
        itemInfo.setImageInfo(new HashMap<>());

        // ignore the item if it hasn't been assigned a linked item
        // i.e. has not made the cut in the filtration process
        if (itemInfo.getLinkedItemList() == null || itemInfo.getLinkedItemList().size() == 0) {
            return;
        }

        // get the maximum number of images for this link
        if (pubContext.getTypeCode().intValue() != 3 &&
            pubContext.getTypeCode().intValue() != 1 &&
            pubContext.getTypeCode().intValue() != 23 &&
            pubContext.getTypeCode().intValue() != 11 &&
            pubContext.getTypeCode().intValue() != 12 &&
            pubContext.getTypeCode().intValue() != 13 &&
            pubContext.getTypeCode().intValue() != 22 &&
            pubContext.getTypeCode().intValue() != 4 &&
            pubContext.getTypeCode().intValue() != 5) {
            // Reached for every type code except those listed in the condition. Those skip the
            // limit check and always gather image data.
            int imageMax = getImageMax(repLinkrelInfoObj);
            // ignore this link if the maximum number of images to be processed is 0
            if (imageMax == 0) {
                return;
            }
        }

        // get the list of the related items
        getImageDataList(repLinkrelInfoObj, node, itemInfo, publication, damInfo, pubSpecObj,
                         publicationDeatilItemIdSet, bsession);

    }

    public PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj, boolean isAccessory) {

        PubItemInfoObj itemInfo = null;
        if (repLinkrelInfoObj == null) {
            return null;
        }

        // Locate item object to use for the linked objects
        if (isAccessory == true) {
            itemInfo = repLinkrelInfoObj.getAccessoryItem();
        } else {
            itemInfo = repLinkrelInfoObj.getMainItem();
        }

        return itemInfo;
    }

    /**
     * A root node reads its limit from the context map entry. Other nodes read it from their own
     * linkrel. A missing limit counts as 0, which makes the callers that check it skip the link.
     */
    public int getImageMax(PubRepLinkrelInfoObj repLinkrelInfoObj) {

        int imageMax = 0;

        if (repLinkrelInfoObj == null) {
            return 0;
        }

        // get the maximum number of images for this link
        if (repLinkrelInfoObj.getLinkrelNode().isRootNodeInd() == true) {
            if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getBpubContextMapRep().getImageMaxCount() !=
                null) {
                imageMax =
                        repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getBpubContextMapRep().getImageMaxCount().intValue();
            }
        } else {
            if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount() != null) {
                imageMax = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount().intValue();
            }
        }
        return imageMax;
    }

    /**
     * Associates the input item data to the linked 'PubRepLinkrelInfoObj' of the corresponding repository 'PubRepLinkrelNode'
     * @param item
     * @param node
     * @param jobSettingObj
     * @param repLinkRelInfoHash
     * @param isAccessory
     * @param publicationDeatilItemIdSet
     * @param codeSetDetailId
     * @param nodeValue
     * @param allNodeOnParentList
     * @param bsession
     * @return false if a filter condition of the parent nodes was not met, true otherwise
     * @throws CatalogException
     * @throws Exception
     */
    public boolean setupItemDataForLinkrelInfo(CustomRepositoryItem item, PubRepLinkrelNode node,
                                                PublishJobSettingObj jobSettingObj,
                                               HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
                                               boolean isAccessory,
                                               HashSet<Long> publicationDeatilItemIdSet,
                                               Long codeSetDetailId,
                                               String nodeValue, 
                                               boolean allNodeOnParentList,
                                               Bsession bsession)
        throws CatalogException, Exception {


        // if node is null, ignore data association 
        if (node == null) {
            // Missing node, map or info object returns true. Absence of data is not treated as a
            // failed filter.
            return true;
        }

        if (item == null) {
            // A null item clears this node's item info instead of associating anything.
            clearItemInfo(node, repLinkRelInfoHash, isAccessory);
            return true;
        }

        // Locate the linked repository object using the short name of the link
        BpubCmRepLinkrel linkrel = node.getPubCmRepLinkrel();
        if (repLinkRelInfoHash == null || linkrel == null) {
            return true;
        }

        // Info objects are keyed by the link's short name. Links that were filtered out have no
        // entry and are skipped.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());

        // do not associate filtered data to the link repository
        if (repLinkrelInfoObj == null) {
            return true;
        }

        // Get the related information object for image info
        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return true;
        }

        // we cannot just set the node item data to the root node until we have made sure
        // that all the parent nodes will return data for the filter condition
        // otherwise we will have result leakage i.e. current node's filter result leaks even if one of the parents is filtered
        
        // Set the data for the item mapping
        if (allNodeOnParentList ==  false) {
            
            // set the current node data
            ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
            // The node's linked item list is replaced by a single item. Anything set for an
            // earlier item is dropped.
            itemList.add(item);
            itemInfo.setLinkedItemList(itemList);

            // Parents are resolved from the item's own data. A false result aborts before the
            // publication detail, image and extended data are recorded for this node.
            boolean parentSearchOk =
                    getParentItems(item, node, jobSettingObj, repLinkRelInfoHash, isAccessory, publicationDeatilItemIdSet,
                                   allNodeOnParentList, bsession);
            if (parentSearchOk == false) {
                
                // this node has filter that was not met by one of the parents
                return false;
            }
        } else {

            // In this mode, the parents' linked items are assumed to be already set. Only the
            // first linked item of each parent is pushed up the tree.
            if (node.getParentLinkNodeList() != null) {

                Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
                while (iter.hasNext()) {
                    PubRepLinkrelNode parentNode = iter.next();
                    
                    BpubCmRepLinkrel parentLink = parentNode.getPubCmRepLinkrel();
                    
                    // Locate the node information object
                    if (repLinkRelInfoHash == null || parentLink == null) {
                        continue;
                    }

                    PubRepLinkrelInfoObj parentLinkrelInfoObj = repLinkRelInfoHash.get(parentLink.getShortName());

                    // ignore if no information object exists for the parent link
                    if (parentLinkrelInfoObj == null) {
                        continue;
                    }

                    // Get the related information object for image info
                    PubItemInfoObj  parentItemInfo = getItemInfo(parentLinkrelInfoObj, isAccessory);
                    if (parentItemInfo == null) {
                        continue;
                    }

                    // parent has no linked items; fail if the parent carries a filter condition
                    List<CustomRepositoryItem> parentItemList = parentItemInfo.getLinkedItemList();
                    // A parent with no linked items fails the whole node only for main items whose
                    // parent has a filter condition. Accessory items never fail here.
                    if (parentItemList == null || parentItemList.size() == 0) {
                        if (isAccessory == false) {
                            if (nodeHasFilterCondition(parentNode) == true) {
                                return false;
                            }
                        }

                        continue;
                    }

                    // parent is present and passed the filter creteria so set the parent data
                    setupItemDataForLinkrelInfo(parentItemList.get(0), parentNode, jobSettingObj, repLinkRelInfoHash,
                                                isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
                                                allNodeOnParentList, bsession);
                }
            }
        }

        // Once the parent tree searching finishes successfully the associate the current item to the node
        BmasterRepository repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository();
        // Recorded only after the parent checks pass. Both this and the image and extended data
        // use the node's linked master repository.
        storePublicationDetail(jobSettingObj.getPublication(), repo.getRepositoryId(), repo.getName(),
                               item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
        getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, isAccessory, publicationDeatilItemIdSet, bsession);
        getExtendedItems(item, node, repLinkRelInfoHash, jobSettingObj.getPublication(), isAccessory,
                         jobSettingObj.getPubSpecObj().getPendingAsOfDate(), publicationDeatilItemIdSet, bsession);

        return true;
    }

	/**
	 * Clears the info for this node and then recurses through its child, parents and extended
	 * nodes. Accessory nodes and their reverse nodes are visited only when isAccessory is false.
	 * Recursion stops at any node without link info or item info.
	 */
	public void clearItemInfo(PubRepLinkrelNode node, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, boolean isAccessory) {
		if (node == null)
			return;
		BpubCmRepLinkrel linkrel = node.getPubCmRepLinkrel();
		if (repLinkRelInfoHash == null || linkrel == null) return;
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
		if (repLinkrelInfoObj == null) return;
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
		if (itemInfo == null) return;
		itemInfo.clearPubItemInfoObj(true);
		clearItemInfo(node.getChildNode(), repLinkRelInfoHash, isAccessory);
		if (! isAccessory) {
			Iterator<PubRepLinkrelNode> iter = node.getAccessoryLinkNodeList().iterator();
			PubRepLinkrelNode accNode;
			while (iter.hasNext()) {
				accNode = iter.next();
				clearItemInfo(accNode, repLinkRelInfoHash, isAccessory);
				
				clearItemInfo(accNode.getReverseAccessoryLinkNode(), repLinkRelInfoHash, isAccessory);
			}
		}
		if (node.getParentLinkNodeList() != null) {
			Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
			PubRepLinkrelNode parentNode;
			while (iter.hasNext()) {
				parentNode = iter.next();
				clearItemInfo(parentNode, repLinkRelInfoHash, isAccessory);
			}
		}
		if (node.getExtenedLinkNodeList() != null) {
			Iterator<PubRepLinkrelNode> iter = node.getExtenedLinkNodeList().iterator();
			PubRepLinkrelNode extNode;
			while (iter.hasNext()) {
				extNode = iter.next();
				clearItemInfo(extNode, repLinkRelInfoHash, isAccessory);
			}
		}
	}

	/**
	 * Every entry must carry both a main and an accessory item info, since both are cleared
	 * without a null check.
	 */
	public void clearItemInfo(HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) {
		if (repLinkRelInfoHash == null) return;
		Iterator<String> iter = repLinkRelInfoHash.keySet().iterator();
		String shortName;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		while (iter.hasNext()) {
			shortName = iter.next();
			repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			itemInfo = repLinkrelInfoObj.getMainItem();
			itemInfo.clearPubItemInfoObj(false);
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
			itemInfo.clearPubItemInfoObj(false);
		}
	}

	/**
	 * Returns false only when, with stored parents reused, a parent node with a filter condition
	 * has no parents. Every other path returns true.
	 */
	private boolean getParentItems(CustomRepositoryItem curItem, PubRepLinkrelNode pubRepLinkrelNode,
			PublishJobSettingObj jobSettingObj, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, 
			boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, 
			boolean allNodeOnParentList, Bsession bsession) throws CatalogException, Exception { 
		if (pubRepLinkrelNode == null || pubRepLinkrelNode.getParentLinkNodeList() == null) return true;
		
		// With no current item, the cached info for this node and every node reachable from it is
		// cleared. This way no earlier item's values remain for this pass.
		if (curItem == null) {
			clearItemInfo(pubRepLinkrelNode, repLinkRelInfoHash, isAccessory);
			return true;
		}
		
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		
		Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getParentLinkNodeList().iterator();
		BpubCmRepLinkrel parentLinkrel;
		List<CustomRepositoryItem> linkedItems;
		CustomRepositoryItemList parentItemList;
		BlinkRelationship linkRelationship;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		PubRepLinkrelNode parentPubRepLinkrelNode;
		while (iter.hasNext()) {
			parentPubRepLinkrelNode = iter.next();
			parentLinkrel = parentPubRepLinkrelNode.getPubCmRepLinkrel();
			linkRelationship = parentPubRepLinkrelNode.getLinkToUse();
			repLinkrelInfoObj = repLinkRelInfoHash.get(parentLinkrel.getShortName());
			itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			if (itemInfo == null) continue;
			linkedItems = null;
			
			// The first pass fetches parents and stores them on the info object. A pass with
			// allNodeOnParentList set reads that stored list instead of fetching again.
			if (! allNodeOnParentList) {			
				parentItemList = rlf_.getLinkedParentItemList(
						curItem, linkRelationship, 
						parentPubRepLinkrelNode.getXmlAttrUserPreference(), false, 
						null, parentPubRepLinkrelNode.getTextSearchConfigList(),
						parentPubRepLinkrelNode.getSavedSetListAsSavedSet(),
						pubSpecObj.getPendingAsOfDate(), false, bsession);
				// Fetched parents are kept only when no pending-as-of date is set, and they get
				// pending request values applied first. Otherwise the node's linked list is set to
				// null.
				if (pubSpecObj.getPendingAsOfDate() == null && parentItemList != null) {
					pendingRequestFacade.applyPendingValueToItemList(parentItemList.getItemsCustomRepostoryItemList(), 
							jobSettingObj.getPendingRequestJobObjSetId(),	bsession);
					linkedItems = parentItemList.getItemsCustomRepostoryItemList();
				}
				itemInfo.setLinkedItemList(linkedItems);
			} else {
				linkedItems = itemInfo.getLinkedItemList();
			}
			// When parents are reused, an empty list ends the whole search at once, and later
			// parent nodes are not visited. The result is false only if that parent node has a
			// filter condition. When parents are fetched, an empty list just skips the recursion.
			if (linkedItems == null || linkedItems.size() == 0) {
				if (allNodeOnParentList) {
					if (nodeHasFilterCondition(parentPubRepLinkrelNode))
						return false;
					else
						return true;
				}
			} else {
				boolean parentSearchOk;
				Iterator<CustomRepositoryItem> iter2 = linkedItems.iterator();
				CustomRepositoryItem parentItem;
				while (iter2.hasNext()) {
					parentItem = iter2.next();
					BmasterRepository repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository();
					storePublicationDetail(jobSettingObj.getPublication(), 
							repo.getRepositoryId(), repo.getName(),
							parentItem.getItemId(), publicationDeatilItemIdSet, null, 
							null, bsession);
					// Walks up the parent chain from each parent item. A false from any level
					// stops the search immediately and is passed back up.
					parentSearchOk = getParentItems(parentItem, parentPubRepLinkrelNode, 
							jobSettingObj, repLinkRelInfoHash, isAccessory, publicationDeatilItemIdSet, allNodeOnParentList, 
							bsession);
					if (!parentSearchOk) return false;
				}
			}
			// Image info is gathered for every parent node that has item info, even when no
			// parents were found.
			getImageInfoForLink(repLinkrelInfoObj, pubRepLinkrelNode, jobSettingObj, isAccessory, publicationDeatilItemIdSet, bsession);
		}
		return true;
	}	

	private void getExtendedItems(CustomRepositoryItem curItem, PubRepLinkrelNode pubRepLinkrelNode,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bpublication publication, boolean isAccessory, String pendingAsOfDate,
			HashSet<Long> publicationDeatilItemIdSet,
			Bsession bsession) throws CatalogException, Exception { 
		
		if (pubRepLinkrelNode.getExtenedLinkNodeList() == null) return;
		
		Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getExtenedLinkNodeList().iterator();
		PubRepLinkrelNode extNode;
		BpubCmRepLinkrel extendedLinkrel;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		BlinkRelationship linkRelationship;
		CustomRepositoryItem extItem;
		CustomRepositoryItemList extLinkItemList; 
		HashMap<String, CustomRepositoryItem> extendedHash;
		while (iter.hasNext()) {
			extNode = iter.next();
			extendedLinkrel = extNode.getPubCmRepLinkrel();
			repLinkrelInfoObj = repLinkRelInfoHash.get(extendedLinkrel.getShortName());
			itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			if (itemInfo == null) continue;
			
			// A missing item or link clears the stored list, so no extended items are published
			// for this node.
			if (curItem == null || extNode == null || extNode.getLinkToUse() == null) {
				itemInfo.setLinkedItemList(null);
				continue;
			}
			
			linkRelationship = extNode.getLinkToUse();
			extLinkItemList = rlf_.getLinkedChildItemList(curItem, linkRelationship, 
					extNode.getXmlAttrUserPreference(), 
					false, null, null, null, pendingAsOfDate, false, 
					1, MAX_ITEM_NUM_TO_FETCH, bsession);
			
			if (extLinkItemList == null || extLinkItemList.getItems() == null) {
				itemInfo.setLinkedItemList(null);
			} else {
				itemInfo.setLinkedItemList(extLinkItemList.getItemsCustomRepostoryItemList());
				// Extended items are keyed by the value of the configured extended attribute.
				// Items without that attribute are left out. For duplicate values, the later item
				// replaces the earlier one.
				extendedHash = new HashMap<String, CustomRepositoryItem>();
				String extendedRepAttrNameFname = repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrNameFname();
				CustomFormatAttrValue attrName;
				HashMap<String, CustomFormatAttrValue> extDataMap;
				Iterator<CustomRepositoryItem> extIter = itemInfo.getLinkedItemList().iterator();
				while (extIter.hasNext()) {
					extItem = extIter.next();
					extDataMap = extItem.getItemMap();
					attrName = extDataMap.get(extendedRepAttrNameFname);		
					if (attrName != null) {
						
						extendedHash.put(attrName.getValue(), extItem);
					}
				}
				itemInfo.setExtItemHash(extendedHash);
			}
		}
	}

	/***************
	 * Writes all rows of a database table to the publication output. Columns named in
	 * delColNames are left out; the configured column name prefix is stripped from the headers.
	 * 
	 * @param pubSpecObj
	 * @param pubContext
	 * @param tableName
	 * @param delColNames
	 * @param fullPathDirToZip
	 * @param pubOutput
	 * @param logFileWriter
	 * @param bsession
	 * @throws Exception
	 */
	private void createFileFromTable(PubSpecObj pubSpecObj, BpubContext pubContext, String tableName, Set<String> delColNames,
			String fullPathDirToZip, PubOutput pubOutput,
			PrintWriter logFileWriter,
			Bsession bsession) throws Exception {
		
		CsvWriter csvWriter = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String columnNamePrefix = env.getConfig("publish.table.column.name.prefix");
		if(columnNamePrefix == null){
			columnNamePrefix = "";
		}
		
		writeLog(logFileWriter, "Create csv file from table " + tableName);
		
		CustomDbConnection customConnection = null;		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			// closing brackets are doubled so the name stays one quoted identifier
			stmt = conn.prepareStatement("select * from  [" + (tableName == null ? null : tableName.replace("]", "]]")) + "]");
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			List<String> headerList = new ArrayList<String> ();
			List<String> csvHeaderList = new ArrayList<String> ();
			Set<String> removedCol = new HashSet<String> ();
			String header;
			String csvHeader;
			
			for(int i = 0 ; i < numberOfColumns ; i++){
				header = rsmd.getColumnName(i + 1);
				// Column names are matched exactly as the driver reports them.
				if (delColNames != null && delColNames.contains(header)) {
					writeLog(logFileWriter, "Remove " + header + " from CSV file.");
					removedCol.add(header);
				} else {					
					headerList.add(header);
					csvHeader = null;					
					// An unset prefix setting strips nothing. For example, prefix "C_" turns
					// column "C_SKU" into header "SKU".
					if (header.startsWith(columnNamePrefix)) {
						csvHeader = header.substring(columnNamePrefix.length());
					} else {
						csvHeader = header;
					}
					csvHeaderList.add(csvHeader);
				}
			}
			// Names that were asked to be removed but never appeared are only logged, and the
			// export still goes ahead.
			if (delColNames != null) {
				Iterator<String> iter = delColNames.iterator();
				String col;
				while (iter.hasNext()) {
					col = iter.next();
					if (! removedCol.contains(col))
						writeLog(logFileWriter, "Column " + col + " not found.  It is not removed from CSV file.");
				}
			}
			// The header line is written before any data rows.
			initOutputFile(pubOutput, pubSpecObj, pubContext, fullPathDirToZip, pubOutput.getFileName(), csvHeaderList, logFileWriter, null, bsession);
			
			while (rs.next()) {
				ArrayList<String> valueList = new ArrayList<String>();
				Iterator<String> iter = headerList.iterator();				
				while (iter.hasNext()) {
					header = iter.next();			
					// Values are read by the original column name, not the stripped header, so the
					// two lists stay aligned by position.
					valueList.add(rs.getString(header));
				}
				outputDataLineToFile(valueList, pubContext, pubOutput);
			}			
		} catch (Exception e) {			
			// Callers receive a RemoteException that carries only the message of the original
			// failure.
			throw new RemoteException (e.getMessage());
		} finally {
			// Resources are closed in the order result set, statement, then connection. Errors
			// raised while closing are ignored so they cannot replace the original exception.
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				try {
					if (customConnection != null) customConnection.closeIfLocal();
				} catch (Exception ee) {};
			} catch (Exception eee) {}
			try {
				if (csvWriter != null) csvWriter.close();
			} catch (Exception eee) {}
		}
	}

	private void outputDataLineToCsv(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		// A null or empty list writes nothing, so no blank record appears.
		if (outputList == null || outputList.size() == 0) return;	
		
		CsvWriter csvWriter = pubOutput.getCsvWriter();
		String[] outputArray = outputList.toArray(new String[outputList.size()]);
		csvWriter.writeRecord(outputArray);
		// Each record is flushed as soon as it is written, so the file always holds every line
		// output so far.
		csvWriter.flush();
	}

	private void outputDataLineToXls(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		if (outputList == null || pubOutput == null || pubOutput.getXlsWriter() == null) return;	
		WritableWorkbook writer = pubOutput.getXlsWriter();
		int col = 0;
		int row = pubOutput.getNextRow();
		Iterator<String> iter = outputList.iterator();
		// XLS output always goes to the first sheet and is never split across sheets.
		WritableSheet curSheet = writer.getSheet(0);
		String data;
		while (iter.hasNext()) {
			data = iter.next();
			curSheet.addCell(new Label(col++, row, data));
		}
	}	

	// Starts a new sheet with a header row once the current sheet passes the row limit.
	private void outputDataLineToXlsx(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		if (outputList == null || pubOutput == null || pubOutput.getXlsxWriter() == null) return;	
		SXSSFWorkbook writer = pubOutput.getXlsxWriter();
		
		int col = 0;		
		int sheetNum = pubOutput.getSheetNum();
		int curRowNum = pubOutput.getNextRow();
		
		
		// Format rules are looked up under the empty key. When none exist, headers come from the
		// plain column header list and no cell styles are set.
		PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = pubOutput.getPubExcel2007FormatRulesObj("");
		
		List<String> outputColumnList = pubOutput.getOutputColumnHeaderList();
		Iterator<String> iter;
		
		// The test uses '>' with a limit of 1048575, so row indexes up to 1048575 are written on
		// the current sheet. That is 1,048,576 rows, the most an xlsx sheet can hold; the next row
		// starts a new sheet.
		if (curRowNum > EXCEL_ROW_LIMIT) {
			sheetNum = pubOutput.getNextSheetNum();
			
			writer.createSheet("Sheet_" + sheetNum);
						
			// The number from getNextSheetNum is used directly as the workbook sheet index, so
			// sheet numbers must stay in step with the order sheets are created.
			Sheet curSheet = writer.getSheetAt(sheetNum);
			Row newHeaderRow = curSheet.createRow(0);
			int headerCol = 0;
			
			if (pubExcel2007FormatRulesObj != null) {
				Cell curCell = null;
				
				ArrayList<CustomPubXmlAttr> columnAttrList = 
					pubOutput.getCustomOutputColumnOrder() ;
				BpubXmlAttr pubXmlAttr = null; 
				BformatAttr fmtAttr = null; 
				CustomPubXmlAttr customPubXmlAttr = null;
				for (int i = 0; i < columnAttrList.size(); i++) { 
					customPubXmlAttr = columnAttrList.get(i);
					pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
					fmtAttr = null;
					if (pubXmlAttr != null) {
						fmtAttr = pubXmlAttr.getBformatAttr();
					}
					curCell = newHeaderRow.createCell(headerCol++);			
					curCell.setCellValue(customPubXmlAttr.getHeader());	
					
					if (fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId() > 0) {
						//set style
						if (pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd() == 1) {
							curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
						} else {						
							// = 1: Required
							if (customPubXmlAttr.getLanguage() == null) {
								if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd() == 1) {
									// special formatting
									if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalRequiredStyle);
									} else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalRequiredStyle);
									} else {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormatRequired);
									}
								} else {
									// special formatting
									if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalStyle);
									} else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalStyle);
									} else {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
									}
								}
							} else {
								curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
							}
						}
					} else {
						curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
					}
				}				
			} else {
				iter = outputColumnList.iterator();
				String header;
				while (iter.hasNext()) {
					header = iter.next();			
					newHeaderRow.createCell(headerCol++)
						.setCellValue(header);	
				}
			}
			
			// Row numbering restarts for the new sheet. The header just written occupies row 0, so
			// the next data row is fetched again rather than reusing the old count.
			pubOutput.resestRow();
			curRowNum = pubOutput.getNextRow();
		}
		
		Sheet curSheet = writer.getSheetAt(sheetNum);
		Row curRow = curSheet.createRow(curRowNum);		
				
		String data;
		if (pubExcel2007FormatRulesObj != null) {
			Cell dataCell = null;
			
			ArrayList<CustomPubXmlAttr> columnAttrList = 
				pubOutput.getCustomOutputColumnOrder() ;
			CustomPubXmlAttr customPubXmlAttr = null;
			BpubXmlAttr pubXmlAttr = null;
			 
			// This loop is driven by the configured columns, not by outputList. outputList must
			// hold at least one value per column, and any extra values are not written.
			for (int i = 0; i < columnAttrList.size(); i++) { 
				customPubXmlAttr = columnAttrList.get(i);
				pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
				data = outputList.get(i);
				
				// Null values are written as empty text.
				if (data == null)
					data = "";
							
				dataCell = curRow.createCell(col++);
				dataCell.setCellValue(data);

				// A styling failure is only logged. The cell keeps its value and the rest of the
				// row is still written.
				try {
					if (pubXmlAttr.getBformatAttr() != null && pubXmlAttr.getBformatAttr().getBdynAssoc() != null
							&& pubXmlAttr.getBformatAttr().getSpecialFunctionInd() != null) {
						pubXmlAttr.getBformatAttr().getSpecialFunctionInd().longValue();
					}
					//set style
					if (pubXmlAttr.getBformatAttr() != null && 
							pubXmlAttr.getBformatAttr().getFormatAttrId() != null && 
							pubXmlAttr.getBformatAttr().getFormatAttrId() > 0) {
						
						// = 1: Required
						if (pubXmlAttr.getBformatAttr().getNullInd() != null && pubXmlAttr.getBformatAttr().getNullInd() == 1) {
							// special formatting
							if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("DATE")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalRequiredStyle);
							} else if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("TIMESTAMP")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalRequiredStyle);
							} else {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormatRequired);
							}
						} else {
							// special formatting
							if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("DATE")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalStyle);
							} else if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("TIMESTAMP")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalStyle);
							} else {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
							}
						}
					} else {
						// Data cells with no format attribute get the bold style, while header
						// cells without one get the normal style.
						dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
					}
				} catch (Exception e) {
					logger.severe(e);
				}
			}
		} else {
					
			Iterator<String> it = outputList.iterator();
			while (it.hasNext()) {
				data = it.next();
				
				if (data == null)
					data = "";
						
				curRow.createCell(col++).setCellValue(data);
			}
		}
			
	}

	/**
	 * Synchronized so that lines written from concurrent threads reach the shared output one whole
	 * line at a time.
	 */
	private synchronized void outputDataLineToFile(ArrayList<String> outputList, BpubContext pubContext, PubOutput pubOutput) throws Exception {
		if (pubContext.getTypeCode().intValue() == 4 ) {
			outputDataLineToXls(outputList, pubOutput);
		} else if (pubContext.getTypeCode().intValue() == 5 ) {
			outputDataLineToXlsx(outputList, pubOutput);
		} else {
			outputDataLineToCsv(outputList, pubOutput);
		}
	}

	public void outputDataLineToFileAndTable(ArrayList<String> outputList, PubSpecObj pubSpecObj, BpubContext pubContext, PubOutput pubOutput, long recNum, PrintWriter logFileWriter) throws Exception {
		// For a non-job publish the lines are collected in the XML buffer instead of a file or
		// table.
		if (pubSpecObj.isJob() == false) {
			//not a job: the line is only added to the output string
			outputDataLineToString(pubOutput.getOutputColumnHeaderList(), outputList, pubOutput.getOutputBuf());
		} else {		
			if (pubContext.getCustomCalloutClass() == null) {
				if (pubSpecObj.isOutputToTable()) {
					outputDataLineToTable(outputList, pubOutput.getTableName(), recNum, logFileWriter);
				}
				if (pubSpecObj.isOutputToFile()) {
					outputDataLineToFile(outputList, pubContext, pubOutput);
				}
			} else {
				//Output to DB table only if there is a custome callout
				outputDataLineToTable(outputList, pubOutput.getTableName(), recNum, logFileWriter);
			}		
		}
	}

	/**
	 * Writes one <item> element with one <column> per header. It stops at the shorter of the two
	 * lists: three headers and two values give two columns. A null value becomes an empty column.
	 */
	public void outputDataLineToString(List<String> headerList, List<String> dataList, StringBuffer outputBuf) throws Exception {
    	
    	outputBuf.append("<item>");
    	for (int i = 0; i < headerList.size() && i < dataList.size(); i++) {
    		String data = dataList.get(i);
    		if (data == null) {
    			data = "";
    		} 
    		data = StringUtils.forXML(data);
    		outputBuf.append("<column name=\"" + StringUtils.forXML(headerList.get(i)) + "\">" + data + "</column>");
		}
		outputBuf.append("</item>");
	}

	private void outputDataLineToTable(List<String> outputList, String publishTableName, long recNum, PrintWriter logFileWriter) throws Exception {
		
		String valuesSql = "?";
		String sql = null;
		PreparedStatement st = null;
		int colNum = 1;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			
			for(Iterator<String> iter = outputList.iterator(); iter.hasNext();) {
				String s = iter.next();
				if (valuesSql == null) {
					valuesSql = "?";
				} else {
					valuesSql += ", ?";
				}
			}
			// Placeholder count is one more than outputList.size(): the first "?" holds recNum and
			// each output value adds ", ?". For three values the SQL ends "VALUES (?, ?, ?, ?)",
			// so the table must have exactly that many columns in that order.
			sql = "INSERT INTO [" + this.getValidColumnName(publishTableName) + "] VALUES (" + valuesSql + ")";
			
			st = conn.prepareStatement(sql);
			// recNum always binds to the first column, and the output values follow from column 2
			// in list order.
			st.setLong(colNum, recNum);
			colNum ++;
			
			for (Iterator iter = outputList.iterator(); iter.hasNext();) {
				String value = (String)iter.next();
		
				if (value == null) {
					st.setNull(colNum, Types.VARCHAR);
				} else {
					st.setString(colNum, value);
				}
				colNum ++;
			}
			
			st.execute();
			conn.commit();
		} catch (Exception ex) {
			writeLog(logFileWriter, "Error insert to table: " +sql);
			logger.severe("Error insert to table: " +sql);
			throw ex;
		} finally {
			
			if (st != null) {
				st.close();
			}
			// Errors while releasing the connection are swallowed so that an insert failure
			// rethrown above is the one the caller sees.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ex) {} 
		}
	}

	/**
	 * Joins the non-blank keys 1 to 5 in key order with commas and skips blank or missing ones.
	 * For key1 "A", key2 blank and key3 "C" the result is "A,C". If all five are blank it returns
	 * null.
	 */
	private String getPrimaryStr(HashMap<Long, String> priKeysMap) {
		String retStr = null;
		String key1 = priKeysMap.get(new Long(1));
		String key2 = priKeysMap.get(new Long(2));
		String key3 = priKeysMap.get(new Long(3));
		String key4 = priKeysMap.get(new Long(4));
		String key5 = priKeysMap.get(new Long(5));
		
		if (key5 != null && key5.trim().length() != 0) {
			retStr = key5;
		}
		if (key4 != null && key4.trim().length() != 0) {
			if (retStr == null) {
				retStr = key4;
			} else {
				retStr = key4 + "," + retStr;
			}
		}
		
		if (key3 != null && key3.trim().length() != 0) {
			if (retStr == null) {
				retStr = key3;
			} else {
				retStr = key3 + "," + retStr;
			}
		}
		
		if (key2 != null && key2.trim().length() != 0) {
			if (retStr == null) {
				retStr = key2;
			} else {
				retStr = key2 + "," + retStr;
			}
		}
		
		if (key1 != null && key1.trim().length() != 0) {
			if (retStr == null) {
				retStr = key1;
			} else {
				retStr = key1 + "," + retStr;
			}
		}
		
		return retStr;
	}

	/**
	 * Reads the columns colPrefix + n + PK_SUFIX for n = 1..5; prefix "PK" gives "PK1_Value"
	 * through "PK5_Value". Returns null when the reader is null or all five values are null.
	 * Otherwise the map always holds all five keys, some possibly null.
	 */
	public HashMap<Long, String> getPrimaryKeyHash(CsvReader csvReader, String colPrefix) throws Exception {
		String pkName = null;
		HashMap<Long, String> priKeysMap = null;
		
		if (csvReader == null) {
			return null;
		}
		if (colPrefix != null) {
			pkName = colPrefix;
		} else {
			pkName = "";
		}
		
		String key1 = getPkValueFroFile(csvReader,  pkName + "1" + PK_SUFIX);
		String key2 = getPkValueFroFile(csvReader,  pkName + "2" + PK_SUFIX);
		String key3 = getPkValueFroFile(csvReader,  pkName + "3" + PK_SUFIX);
		String key4 = getPkValueFroFile(csvReader,  pkName + "4" + PK_SUFIX);
		String key5 = getPkValueFroFile(csvReader,  pkName + "5" + PK_SUFIX);
		
		if (key1 != null || key2 != null || key3 != null || key4 != null ||
			key5 != null) {
			priKeysMap = new HashMap<Long, String>();
			priKeysMap.put(new Long(1), key1);
			priKeysMap.put(new Long(2), key2);
			priKeysMap.put(new Long(3), key3);
			priKeysMap.put(new Long(4), key4);
			priKeysMap.put(new Long(5), key5);
		}

		return priKeysMap;
	}

	/**
	 * An empty cell is turned into null, so callers treat empty and absent key values the same
	 * way.
	 */
	public String getPkValueFroFile(CsvReader csvReader, String keyStr) throws Exception {
		
		String keyValue = csvReader.get(keyStr);
		if (keyValue != null && keyValue.length() == 0) {
			keyValue = null;
		}
		return keyValue;
	}

	/**
	 * Returns null when the item, its map or the attribute name is missing. Otherwise an attribute
	 * that is not found, or has no value, yields an empty string.
	 */
	public String getFmtAttrValue(PubSpecObj pubSpecObj, CustomRepositoryItem item,  BformatAttr fmtAttr, String FmtAttrFname) {
		String retStr = null;
		
		if (item == null ||  item.getItemMap() == null || FmtAttrFname == null || FmtAttrFname.length() == 0) {
			return null;
		}
		String fName = FmtAttrFname;
		//attributes with a code set don't get the language extension appended
		if (isOutputMultiLangAttr(pubSpecObj, fmtAttr) && fmtAttr.getBcodeSet() == null) {
			// Only the first language of the set is used, and the default language takes no
			// suffix. Attribute "Color" with extension "fr" is looked up as "Color_fr".
			Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
			Blanguage lang = iter.next();
			if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
			}  else {
				fName += "_" + lang.getExtension();
			}
		}
		HashMap<String, CustomFormatAttrValue> dataMap = item.getItemMap();
		CustomFormatAttrValue attrValue = dataMap.get(fName);
		
		if (attrValue != null && attrValue.getValue()!= null) {
			retStr = attrValue.getValue();
			if (retStr == null) {
				retStr = "";
			}
		} else {
			//fall back to the attribute name without language extension, or an empty string
			try {
				attrValue = dataMap.get(FmtAttrFname);
				if (attrValue == null) {
					retStr = "";
				}else {
					retStr = attrValue.getValue();
					if (retStr == null) {
						retStr = "";
					}
				}
			} catch (Exception ex) {
				
			}
		}
		return retStr;
	}

	/**
	 * The callout works on the rows already inserted into publishTableName. That is why, when a
	 * callout class is set, lines go only to the table. The file is then rebuilt from that table
	 * after the callout has run.
	 */
	public void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext,  String fullPathDirToZip, String publishTableName, Long jobId, PubOutput pubOutput,
			  PrintWriter logFileWriter, Bsession bsession) throws Exception {
		if (pubContext.getCustomCalloutClass() != null) {
			writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass() + " - " + Calendar.getInstance().getTime());
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);

			if (customAction != null) {
				try {
					customAction.setJobId(jobId);
					customAction.processPublishedData(publishTableName);
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
			
			//After customCallout, generate the CSV file for output
			if (pubSpecObj != null && pubSpecObj.isOutputToFile() ) {
				writeLog(logFileWriter, "Create CSV file after custome callout.");
				//customAction is null if the callout class could not be created
				Set<String> delColNames = customAction == null ?  new HashSet<String>() : customAction.getColumnNamesToBeRemovedFromCSVFile();
				createFileFromTable(pubSpecObj, pubContext, publishTableName, delColNames, fullPathDirToZip, pubOutput, logFileWriter, bsession);
			}
		}
		
	}

	public void doCustomPostPublishCallout(PubSpecObj pubSpecObj, BpubContext pubContext,  String fullPathDirToZip, String publishFileName, PrintWriter logFileWriter) throws Exception {
		
		if (pubContext.getCustomCalloutClass() != null) {
			
			//no post publish callout for output type 13
			if (pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 13 ) {
				return;
			}
			
			writeLog(logFileWriter, "Post publishing callout: " + pubContext.getCustomCalloutClass() + " - " + Calendar.getInstance().getTime());
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);

			if (customAction != null) {
				try {
					String fullFileName = publishFileName;
					
					//provide the post publish class the full name of the generated file, including extension
					if (pubContext.getTypeCode() != null && 
						(pubContext.getTypeCode().intValue() == 1 ||
						 pubContext.getTypeCode().intValue() == 23 ||
						 pubContext.getTypeCode().intValue() == 11 ||
						 pubContext.getTypeCode().intValue() == 12 ||
						 pubContext.getTypeCode().intValue() == 22)) {
						fullFileName += ".xml";
					} else {
						fullFileName += ".csv";
					}
					
					customAction.setLogWriter(logFileWriter);
					customAction.postPublish(fullPathDirToZip, fullFileName, pubSpecObj, pubContext);
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
		}
		
	}

	/**
	 * Never throws for a bad configuration; any failure gives null, and callers skip the callout.
	 * The class must have a public no-argument constructor and implement CustomPublishAction. Each
	 * call creates a new instance.
	 */
	public static CustomPublishAction getCustomCalloutClassInstance(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO,  PrintWriter logFileWriter) throws Exception {
		
		CustomPublishAction customAction  = null;
		if (pubContext.getCustomCalloutClass() == null || pubContext.getCustomCalloutClass().equals("")) {
			return null;
		}
		
		if (pubContext.getCustomCalloutClass().indexOf ("AMQPPublishRPCClientCallout") != -1) {
			// An AMQP callout with no JSON config is rejected before the class is loaded.
			if (pubContext.getCustomCalloutConfigJsonStr() == null || pubContext.getCustomCalloutConfigJsonStr().equals("")) {
				return null;
			}
		}
		logger.fine("getCustomCalloutClassInstance - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
		
		try {
			Class customClass = Class.forName(pubContext.getCustomCalloutClass());
			Object customClassObj = customClass.newInstance();
			customAction = (CustomPublishAction)customClassObj;
		} catch (Exception ex) {
			ex.printStackTrace();
			
			logger.severe("Custom processing class " + pubContext.getCustomCalloutClass() + " not found.");
			return null;
		}
		
		
		if (customAction != null) {
			customAction.setLogWriter(logFileWriter);
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
				Long jobId =  publishHistoryVO.getBjob().getJobId();
				customAction.setJobId(jobId);
			}
			if (pubContext != null) {
				customAction.setPubContextId(pubContext.getPubContextId());
			}
			
			try {
				if (customAction instanceof  AMQPPublishRPCClientCallout) {
					//the AMQP callout is configured from the JSON queue config
					AMQPPublishRPCClientCallout curAMQPPublishRPCClientCallout = null;
					String configJsonStr = pubContext.getCustomCalloutConfigJsonStr();
					try {
						Gson gson = new Gson();
						try {
							CustomCalloutQueueConfig queueConfig = gson.fromJson(configJsonStr, CustomCalloutQueueConfig.class);
							
							// The AMQP callout needs a queue name, a queue type equal to
							// "pubTypeQueue" (case ignored), and at least one selected method; if
							// any is missing the callout is not used.
							if (queueConfig.getMsgQueueName() == null || queueConfig.getMsgQueueName().equals("")) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " MsgQueueName is empty.");
								return null;
							}
							if (queueConfig.getMsgQueueType() == null || queueConfig.getMsgQueueType().equalsIgnoreCase("pubTypeQueue") == false) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " invalid MsgQueueType " +  queueConfig.getMsgQueueType());
								return null;
							}
							if (queueConfig.getSelMethodList() == null || queueConfig.getSelMethodList().size() <= 0) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " no MethodList specified. ");
								return null;
							}
							curAMQPPublishRPCClientCallout = (AMQPPublishRPCClientCallout) customAction;
							
							curAMQPPublishRPCClientCallout.initRpcCallSetting(queueConfig.getMsgQueueName(), queueConfig.getSelMethodList());
							return curAMQPPublishRPCClientCallout;
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return null;
					}
				} else {
					return customAction;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				
				return null;
			}
			
		} else {
			return null;
		}
		
	}

	/**
	 * Failures are only logged and never rethrown, so a failing notification does not fail the
	 * publish job.
	 */
	public void doJobCompleteNotification(String fullPathDirToZip, String fileName, PubSpecObj pubSpecObj, BpubContext pubContext, 
				  BjobHistory publishHistoryVO,  PubTotal pubTotal, PrintWriter logFileWriter) throws Exception {
		try {
			writeLog(logFileWriter, "doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
			
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, publishHistoryVO, logFileWriter);

			if (customAction != null) {
				writeLog(logFileWriter, "doJobCompleteNotification - before jobCompleteNotification  Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
				boolean ret = customAction.jobCompleteNotification(fullPathDirToZip, fileName, pubSpecObj, pubContext, pubTotal);
				writeLog(logFileWriter, "doJobCompleteNotification - after jobCompleteNotification  Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr()  + " ret: " + ret);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			writeLog(logFileWriter, "-- customAction.jobCompleteNotification failed: - " + ex.getMessage());
		}
	}

	/**
	 * Once an abort has been seen, the caller passes alreadyAbort and no further status query is
	 * made. Errors while checking are treated as "not aborted".
	 */
	public boolean jobAborted(BjobHistory publishHistoryVO, PrintWriter logFileWriter, boolean alreadyAbort, Bsession bsession) {
		if (alreadyAbort) {
			return alreadyAbort;
		}
		
		boolean abort = false;
        try {
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null && publishHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(publishHistoryVO.getBjob().getJobId());
				if (abort) {
					writeLog(logFileWriter, "User abort publishing job.");
					// The abort attempt status is stored right away so the job history shows it
					// while the job is winding down.
					publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT);
					updatePublishHistoryStatus(publishHistoryVO, null, null, bsession);
				}
			}
        } catch (Exception ex) {	
        }
        return abort;
	}

	/**
	 * Writes are serialized on a lock shared by all instances, so concurrent publishing threads
	 * store history one at a time. Nothing is stored without a job history id, and null counts
	 * leave the existing values unchanged.
	 */
	public void updatePublishHistoryStatus(BjobHistory publishHistoryVO, Long totalItem, Long processCount, Bsession bsession) throws CatalogException {
		try {
			synchronized(historyLock) {
				if (publishHistoryVO != null && publishHistoryVO.getJobHistoryId() != null) {
					if (totalItem != null) {
						publishHistoryVO.setTotalItems(totalItem);
					}
					if (processCount != null) {
						publishHistoryVO.setProcessingCount(processCount);
					}
					publishHistoryVO = CatalogPublishEngine.historyFacade.storeJobHistory(publishHistoryVO, bsession);
				}
			}
		} catch(CatalogException ex) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.publish", "catalog.error.publish.updatePublishHistoryStatus", vargs,ex, bsession);
		}
		return;
	}

	/**
	 * Each item id is recorded at most once per id set. If the set is null, nothing is stored.
	 */
	public void storePublicationDetail(Bpublication publication, Long repoId, String repoName, Long itemId, 
			                                      HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, Bsession bsession) throws Exception {
		if (publication == null) {
			return;
		}
		if (publicationDeatilItemIdSet != null && publicationDeatilItemIdSet.contains(itemId) == false) {

			BpublicationDetail pubDetail = new BpublicationDetail();
			pubDetail.setBpublication(publication);
			pubDetail.setRepositoryId(repoId);
			pubDetail.setRepositoryName(repoName);
			pubDetail.setItemId(itemId);

			pubDetail.setNodeId(codeSetDetailId);
			pubDetail.setNodeValue(nodeValue);

			// The publication is stored first when it has no positive id, so the detail refers to
			// a stored publication.
			if (publication.getPublicationId() == null || publication.getPublicationId().intValue() <= 0) {
				pubf_.storePublication(publication, bsession);
			}
			pubf_.storePublicationDetail(pubDetail, bsession);

			publicationDeatilItemIdSet.add(itemId);
		}
	}

    public String getTaxonomyAttrValueForItem(MasterRepositoryObject masterRepositoryObj, BpubContext pubContext, Long itemId,
            BformatAttr taxonomyNodeAttr, CustomRepositoryItem item, PubSpecObj pubSpecObj, PrintWriter logFileWriter, 
            Bsession bsession) throws Exception {
        
        String taxonomyAttrValue = null;
        
        // Location indicator 2 reads the value straight from the item's "F_<formatAttrId>" entry
        // when an item is given. The lookup below runs only when there is no item. Every other
        // indicator always looks up with the flag set to true.
        if ((pubContext.getTaxonomyLocationInd() != null) && (pubContext.getTaxonomyLocationInd().intValue() == 2)) {
            if (item != null ) {
                if ((item != null) && (item.getItemMap() != null) && (taxonomyNodeAttr != null)) {
                  CustomFormatAttrValue attrValue = item.getItemMap().get("F_" + taxonomyNodeAttr.getFormatAttrId());
                  if (attrValue != null)
                     taxonomyAttrValue = attrValue.getValue();
                }
            }
            else if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
                taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                     pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), itemId, false, bsession);
            }
        }
        else {
            // Returns null when the context has no taxonomy code set.
            if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
                taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                 pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), itemId, true, bsession);
            }
        }

        return taxonomyAttrValue;
    }

    /**
     * The CSV column named by enableInputFileHeaderTaxonomyNodeValue takes precedence. The value
     * is only looked up by primary keys when that column is empty. Returns null when there is no
     * reader.
     */
    public String  getTaxonomyAttrValueForItem(CsvReader csvReader, String enableInputFileHeaderTaxonomyNodeValue, MasterRepositoryObject masterRepositoryObj,
            BpubContext pubContext, HashMap<Long, String> priKeysMap, BformatAttr taxonomyNodeAttr, CustomRepositoryItem item, 
            PubSpecObj pubSpecObj, PrintWriter  logFileWriter, Bsession bsession) throws Exception {
        
        if (csvReader == null)
            return null;
        
        String taxonomyAttrValue =  csvReader.get(enableInputFileHeaderTaxonomyNodeValue);
        
        if ((taxonomyAttrValue == null) || (taxonomyAttrValue.length() == 0)) {
            // Key values are read from the PKey_ columns of the current record when the caller has
            // not supplied them.
            if (priKeysMap == null)
               priKeysMap = getPrimaryKeyHash(csvReader, PK_PREFIX);
    
            if ((pubContext.getTaxonomyLocationInd() != null) && (pubContext.getTaxonomyLocationInd().intValue() == 2)) {
               taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                        pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), priKeysMap, false, bsession);
       
            }
            else {
               taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                       pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), priKeysMap, true, bsession);
            }
            
            // Unlike the column check above, a whitespace-only lookup result counts as blank here.
            // It is still returned after the log line.
            if ((taxonomyAttrValue == null) || (taxonomyAttrValue.trim().length() == 0)){
               writeLog(logFileWriter, "Taxonomy node is null on item [" + getPrimaryStr(priKeysMap) + "].");
            }
        }
        
        return taxonomyAttrValue;
    }

    /**
     * Keeps the ordinary data columns. It drops null headers, the taxonomy column, and key columns
     * such as "PKey_1_Value", which contain PK_PREFIX and end with PK_SUFIX. An empty list is
     * returned when the taxonomy header name is null or empty, even if headers exist.
     */
    public ArrayList<String> getInputHeaderArray(String[] inputHeaders, String enableInputFileHeaderTaxonomyNodeValue) {
        ArrayList<String> inputHeaderArray = new ArrayList<String>();
        
        if ((inputHeaders == null) || (enableInputFileHeaderTaxonomyNodeValue == null) || (enableInputFileHeaderTaxonomyNodeValue.length() == 0))
            return inputHeaderArray;
        
        for (int i = 0 ; i < inputHeaders.length ; i++) {
            String header = inputHeaders[i];
            if ((header == null) || (header.equals(enableInputFileHeaderTaxonomyNodeValue)) || 
                (header.endsWith(PK_SUFIX) && (header.indexOf(PK_PREFIX) >= 0))) 
                    continue;
            
            inputHeaderArray.add(header);
        }
        
        return inputHeaderArray;
    }

    public ArrayList<String> getHierarchyColHeaderArray(ArrayList<String> inputHeaderArray) {
        ArrayList<String> hierarchyColHeaderArray = new ArrayList<String>();
        hierarchyColHeaderArray.add("Category");
        HashSet<String> inputHeaderSet = new HashSet<String>(inputHeaderArray);
        
        // The chain must be contiguous and stops at the first missing SubCategory_n. Example:
        // headers {Category, SubCategory_1, SubCategory_2, Color} give size 4, so i runs 1 to 3.
        // The result is [Category, SubCategory_1, SubCategory_2], and SubCategory_3 is missing so
        // the loop breaks. "Category" is always first, even when no such header exists.
        for (int i = 1 ; i < inputHeaderSet.size() ; i++) {
            String header = "SubCategory_" + i;
            if (inputHeaderSet.contains(header))
                hierarchyColHeaderArray.add(header);
            else
                break;
        }
        
        return hierarchyColHeaderArray;
    }

    /**
     * Walks up from node to rootNode, following only the first parent returned at each level. It
     * logs a record error when a level has no parent, or when the top item found is not in
     * inputMainItemIdSet. Errors always report the starting item and node, not the level where the
     * walk stopped.
     */
    private void logUnpublishedItem(Long itemId, PubRepLinkrelNode rootNode, PubRepLinkrelNode node, 
                                    HashSet<Long> inputMainItemIdSet, CsvWriter  recordCsvLogWriter, Bsession bsession) throws Exception {
        if (itemId == null)
            return;
        
        MasterRepositoryObject repository = rdf_.getLinkedRepositoryObj(node.getLinkToUse(), true, bsession);
        CustomRepositoryItem item = rdf_.getItem(itemId, repository, false, bsession);
        PubRepLinkrelNode curNode = node;
        CustomRepositoryItem curItem = item;
        ArrayList<CustomRepositoryItem> parentItems = new ArrayList<CustomRepositoryItem>();
        
        while (curNode != null) {
            if (curNode == rootNode) {
                if (!inputMainItemIdSet.contains(curItem.getItemId()))
                    writeRecordError(item, parentItems, node, null, null, false, "Item's root is not in the input file or saved set.", recordCsvLogWriter, bsession);
               return;
            }
            
            CustomRepositoryItemList parentItemList = rlf_.getLinkedParentItemList(curItem, curNode.getLinkToUse(), 
                                      (BuserPreference)null, false, (List)null,  false, (SearchCriteria)null, (SortCriteria)null, false, 1, 2, bsession);
            if ((parentItemList == null) || (parentItemList.getItems() == null) || (parentItemList.getItems().size() <= 0)) {
                writeRecordError(item, parentItems, node, null, null, false, "Item has no parent in link " + curNode.getLinkToUse().getName()+".", recordCsvLogWriter, bsession);
                return;
            }
            
            curItem = (CustomRepositoryItem) parentItemList.getItems().get(0);
            // Inserting at index 0 keeps parentItems ordered from the top ancestor down to the
            // direct parent.
            parentItems.add(0, curItem);
            curNode = curNode.getParentNode();
        }
    }

    /**
     * Writes one CSV row in a fixed column order: saved set names, repository name, item id, item
     * keys, parent keys, taxonomy key, hierarchy headers, Y/N included flag, message. Does nothing
     * when the writer is null. A null item leaves the repository name and id blank.
     */
    public void writeRecordError(CustomRepositoryItem item, List<CustomRepositoryItem> parentItemList, PubRepLinkrelNode pubRepLinkrelNode,
            String taxonomyKey, String hierarchyColHeaderStr, boolean recordIncluded,  String errmsg, CsvWriter  recordCsvLogWriter, 
            Bsession bsession) throws Exception {
        
        if (recordCsvLogWriter == null)
            return;
        
        String savedSetNames = null;
        
        if (pubRepLinkrelNode != null)  {
            savedSetNames = pubRepLinkrelNode.getSavedSetNames();
            // Saved set names are cached on the node so the list is joined only once. A null list
            // caches "". A non-null but empty list leaves the value null, so it is rebuilt on each
            // call.
            if (savedSetNames == null) {
                if (pubRepLinkrelNode.getSavedSetList() != null)  {
                    Iterator<BsavedSet> iter = pubRepLinkrelNode.getSavedSetListAsSavedSet().iterator();
                    while (iter.hasNext()) {
                        BsavedSet savedSet = iter.next();
                        if (savedSetNames == null)
                            savedSetNames = savedSet.getName();
                        else
                            savedSetNames += (","  + savedSet.getName());
                    }
                }
                else
                    savedSetNames = "";
                
                pubRepLinkrelNode.setSavedSetNames(savedSetNames);
            }
        }
        else
            savedSetNames = "";
        
        ArrayList<String> outputList = new ArrayList<String>();
        outputList.add(savedSetNames);
        
        if (item == null) {
            outputList.add("");
            outputList.add("");
        }
        else {
            MasterRepositoryObject repoObj = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), item.getRepositoryId(), bsession);
            if (repoObj!= null)
                outputList.add(repoObj.getMasterRepository().getName());
            else
                outputList.add("");
            
            outputList.add(item.getItemId().toString());
        }
        
        outputList.add(getItemPkString(item, bsession));
        
        if ((parentItemList == null) || (parentItemList.size() == 0)) {
            outputList.add("");
        }
        else {
            Iterator<CustomRepositoryItem> parentIter = parentItemList.iterator();
            String parentPkString = "";
            while (parentIter.hasNext()) {
                CustomRepositoryItem parentItem = parentIter.next();
                // Each parent's keys are wrapped in braces, top ancestor first. Example:
                // "{[A],[7]}{[B]}".
                parentPkString += "{" + getItemPkString(parentItem, bsession) + "}";
            }
            outputList.add(parentPkString);
        }
        
        outputList.add(taxonomyKey);
        outputList.add(hierarchyColHeaderStr);
        if (recordIncluded) 
            outputList.add("Y");
        else
            outputList.add("N");
        
        outputList.add(errmsg);
        String[] outputArray = new String[outputList.size()];
        outputList.toArray(outputArray);
        recordCsvLogWriter.writeRecord(outputArray);
    }

    /**
     * Joins the item's primary key values as bracketed, comma-separated parts. Example: values A
     * and 7 give "[A],[7]". Returns "" when the list is null or empty.
     */
    public String getItemPkString(CustomRepositoryItem item, Bsession bsession) {
        String pkString = "";
        List<String> pkValueList = rdf_.getPkValueList(item, bsession);
        if (pkValueList == null)
            return pkString;
            
        Iterator<String> iter = pkValueList.iterator();
        while (iter.hasNext()) {
            String value = iter.next();
            if (pkString.length() != 0)
                pkString += ",";
            pkString += ("["+value+"]");
        }
        
        return pkString;
    }

    /**
     * Picks the repository and link a node publishes through, matching the user's repository type.
     * A type of null or 0 means no preference, so the repositories and link in the map are used as
     * they are. Throws when a needed counterpart repository or link cannot be found.
     */
    private void setStagingProductionInNode(PubRepLinkrelNode node, Long userRepoTypeInd, 
                          PubDamInfo damInfo, Bsession bsession, PrintWriter  logFileWriter) throws Exception {
        if ((node == null) || (node.getPubCmRepLinkrel() == null)) {
            return;
        }
        
        BlinkRelationship stageLink = node.getPubCmRepLinkrel().getBlinkRelationship();
            
        if ((userRepoTypeInd == null) || (userRepoTypeInd.intValue() == 0)) {
            userRepoTypeInd = null;
        }
        
        Long stagingInd = node.getLinkedRepoInMap().getMasterRepository().getStagingProductionInd();
        // The node's repository is kept when it has no type (null or 0), there is no user type, or
        // its type already equals the user type. Otherwise the else branch swaps in the user's
        // counterpart.
        if ((stagingInd == null) || (stagingInd.intValue() == 0) || (userRepoTypeInd == null) || 
                (stagingInd.intValue() == userRepoTypeInd.intValue()))  {
            node.setLinkedRepo(node.getLinkedRepoInMap());
            MasterRepositoryObject linkFromRepo = rdf_.getLinkedRepositoryObj(stageLink, node.isRepoIsParent(), bsession);
            Long linkFromStagingInd = null;
            if (linkFromRepo != null)
                linkFromStagingInd = linkFromRepo.getMasterRepository().getStagingProductionInd();

            // The link-from side is checked on its own. The stage link is only reused when both
            // ends fit the user type; otherwise a link between the fitting repositories is looked
            // up.
            if ((linkFromStagingInd == null)  || (linkFromStagingInd.intValue() == 0) || (userRepoTypeInd == null) || 
                (linkFromStagingInd.intValue() == userRepoTypeInd.longValue())) { 
                BlinkRelationship lr = null;
                if ((node.getPubCmRepLinkrel() != null) && (node.getPubCmRepLinkrel().getBlinkRelationship() != null))
                    lr = rlf_.getLinkRelationship(node.getPubCmRepLinkrel().getBlinkRelationship().getLinkRelationshipId(), true, bsession);
                node.setLinkToUse(lr);
            }
            else {
                MasterRepositoryObject userLinkFromRepo = null;
                if (linkFromRepo != null)
                    userLinkFromRepo = this.getUserRepo(linkFromRepo.getMasterRepository(), userRepoTypeInd, bsession);
                
                MasterRepositoryObject childRepoToUse = null;
                MasterRepositoryObject parentRepoToUse = null;
                if (node.isRepoIsParent()) {
                    parentRepoToUse = node.getLinkedRepo();
                    childRepoToUse = userLinkFromRepo;
                }
                else {
                    childRepoToUse = node.getLinkedRepo();
                    parentRepoToUse = userLinkFromRepo;
                }
                BlinkRelationship prodLink = getLinkToUse(parentRepoToUse, childRepoToUse, stageLink, bsession);
                if (prodLink == null) {
                    String repoTypeStr = getStagingProductionIndStr(userRepoTypeInd);
                    
                    throw new Exception(repoTypeStr + " link relationship not found for link " + stageLink.getName());
                }
                else {
                    node.setLinkToUse(prodLink);
                    writeLog(logFileWriter, "Use link '" + node.getLinkToUse().getName() + "'(" + stageLink.getName() + ")");
                }
            }
        }
        else {
            // The whole link must be rebuilt here: both ends are swapped to the user's
            // counterparts before searching for a matching link.
            MasterDetailObject linkedRepo = getUserRepo(node.getLinkedRepoInMap().getMasterRepository(), userRepoTypeInd, bsession);
           
            if (linkedRepo == null) {
                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + node.getLinkedRepoInMap().getMasterRepository().getName());
            }
            else {
                node.setLinkedRepo(linkedRepo);
                writeLog(logFileWriter, "Use data in repository '" + linkedRepo.getMasterRepository().getName() + "'(" + node.getLinkedRepoInMap().getMasterRepository().getName() + ")");
                
                MasterRepositoryObject  childRepoToUse = null;
                MasterRepositoryObject  parentRepoToUse = null;
                if (stageLink == null) {
                    node.setLinkToUse(null);
                }
                else {
                    if (node.isRepoIsParent()) {
                        BmasterRepository childRepo = getChildRepo(stageLink);
                        if (childRepo == null) {
                            throw new Exception("Can not find child repository in link " + stageLink.getName());
                        }
                        else {
                            parentRepoToUse = linkedRepo;
                            childRepoToUse = getUserRepo(childRepo, userRepoTypeInd, bsession);
                            if (childRepoToUse == null) {
                                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + childRepo.getName() + " (which is a child repository in link " + stageLink.getName() + ")");
                            }
                        }
                    }
                    else {
                        MasterRepositoryObject parentRepoObject = rf_.getMasterRepository(stageLink.getBmasterRepository().getRepositoryId(), bsession);
                        if (parentRepoObject == null) {
                            throw new Exception("Can not find parent repository in link " + stageLink.getName());
                        }
                        else {
                            childRepoToUse = linkedRepo;
                            parentRepoToUse = getUserRepo(parentRepoObject.getMasterRepository(), userRepoTypeInd, bsession);
                            if (parentRepoToUse == null) {
                                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + parentRepoObject.getMasterRepository().getName() + " (which is a parent repository in link " + stageLink.getName() + ")");
                            }
                        }
                    }
                    
                    BlinkRelationship prodLink = getLinkToUse(parentRepoToUse, childRepoToUse, stageLink, bsession);
                    if (prodLink == null) {
                        String repoTypeStr = getStagingProductionIndStr(userRepoTypeInd);
                        throw new Exception(repoTypeStr + " link relationship not found for link " + stageLink.getName());
                    }
                    else {
                        node.setLinkToUse(prodLink);
                        writeLog(logFileWriter, "Use link '" + node.getLinkToUse().getName() + "'(" + stageLink.getName() + ")");
                    }
                }
            }
        }
        
        if (node.getLinkedRepo() != null) {
            BmasterRepository repo = node.getLinkedRepo().getMasterRepository();
            // For a repository of type 2, the name written into the DAM link is taken from its
            // partner repository. When there is no partner, or it cannot be loaded, the
            // repository's own name is used below.
            if ((repo.getStagingProductionInd() != null) && (repo.getStagingProductionInd().intValue() == 2)) {
                Long stagingRepoId = repo.getStagingProdPartnerRepoId();
                
                if (stagingRepoId != null) {
                    try {
                        MasterRepositoryObject stagingRepo = rf_.getMasterRepository(stagingRepoId, bsession);
                        if (stagingRepo != null) {
                            node.setRepoNameInDamLink(stagingRepo.getMasterRepository().getName());
                        }
                    }
                    catch (Throwable ex){
                        throw new Exception("Error fetch staging repository with id " + stagingRepoId + " for production repository " + repo.getName(), ex);
                    }

                }
            }
               
              if ((node.getRepoNameInDamLink() == null) || (node.getRepoNameInDamLink().length() == 0)) {
                  node.setRepoNameInDamLink(repo.getName());
              }

              // Map the DAM link column name of each primary key position to its format attribute
              HashMap<String, BformatAttr> fmtAttrSetJoinToDamLink = new HashMap<String, BformatAttr>();
              // Only primary key positions 1 to 5 are mapped; other positions are ignored. When
              // damInfo is null the node still gets an empty map.
              if (damInfo != null) {
                  Iterator<Long> iter = node.getLinkedRepo().getPkFormatAttrMap().keySet().iterator();
                  while (iter.hasNext()) {
                      Long seq = iter.next();
                      switch (seq.intValue()) {
                          case 1:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk1(), node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 2:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk2(), node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 3:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk3(), node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 4:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk4(), node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 5:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk5(), node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          default:
                              break;
                      }
                  }
              }
              node.setFmtAttrSetJoinToDamLink(fmtAttrSetJoinToDamLink);
        }
        
     }

  /**
   * Gets the link relationship to use for the production version of the staging
   * 
   * @param parentRepoToUse - parent doing the useing (could be either parent or child)
   * @param childRepoToUse - real child
   * @param stageLink - staging link relationship
   * @param bsession - bsession object
   * @return link relationship to use
   * @throws Exception - any errors
   */
  private BlinkRelationship getLinkToUse(MasterRepositoryObject parentRepoToUse, MasterRepositoryObject childRepoToUse, BlinkRelationship stageLink,
      Bsession bsession) throws Exception {
    // A null list means the child has no parent links to check, and null is returned.
    List<BlinkRelationship> linkList = rlf_.getChildLinkRelationshipList(childRepoToUse.getMasterRepository().getRepositoryId(), false, bsession);
    if (linkList != null) {

      Iterator<BlinkRelationship> iter = linkList.iterator();
      while (iter.hasNext()) {
        BlinkRelationship link = iter.next();
        if (link.getBmasterRepository().getRepositoryId().intValue() == parentRepoToUse.getMasterRepository().getRepositoryId().intValue()) {
          // The matched link is loaded again, and its join conditions are taken from this copy.
          BlinkRelationship prodLink = rlf_.getLinkRelationship(link.getLinkRelationshipId(), true, bsession);
          HashMap<Long, Long> prodJoinHash = new HashMap<Long, Long>();
          HashMap<Long, String> prodParentValueJoinHash = new HashMap<Long, String>();
          HashMap<Long, String> prodChildValueJoinHash = new HashMap<Long, String>();
          if (prodLink.getBlinkJoinConditions() != null) {
            Iterator<BlinkJoinCondition> joinIter = prodLink.getBlinkJoinConditions().iterator();
            while (joinIter.hasNext()) {
              BlinkJoinCondition join = joinIter.next();
              Long parentId = null;
              Long childId = null;
              if (join.getBformatAttrByParentFormatAttrId() != null) {
                parentId = join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
              }
              if (join.getBformatAttrByChildFormatAttrId() != null) {
                childId = join.getBformatAttrByChildFormatAttrId().getFormatAttrId();
              }

              // Production conditions are split three ways: attribute-to-attribute joins, parent
              // attribute to constant value, and child attribute to constant value. The stage
              // conditions are looked up against these maps.
              if (parentId != null) {
                if (childId != null) {
                  prodJoinHash.put(parentId, childId);
                }
                else {
                  prodParentValueJoinHash.put(parentId, join.getJoinValue());
                }
              }
              else {
                // A condition with neither attribute set is stored here under a null key, which
                // HashMap permits.
                prodChildValueJoinHash.put(childId, join.getJoinValue());
              }
            }
          }
          /*
           * Now walk through the stage join hash and match up.
           */
          boolean match = true;
          // Only the stage link's conditions are checked one by one below. A null condition set on
          // the stage side never matches.
          if (stageLink.getBlinkJoinConditions() == null || stageLink.getBlinkJoinConditions().size() != prodJoinHash.size()) {
            match = false;
          }
          else {
            Iterator<BlinkJoinCondition> joinIter = stageLink.getBlinkJoinConditions().iterator();
            while (joinIter.hasNext()) {
              BlinkJoinCondition join = joinIter.next();
              Long stageParentAttrId = null;
              Long stageChildAttrId = null;
              if (join.getBformatAttrByParentFormatAttrId() != null) {
                stageParentAttrId = join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
              }
              if (join.getBformatAttrByChildFormatAttrId() != null) {
                stageChildAttrId = join.getBformatAttrByChildFormatAttrId().getFormatAttrId();
              }
              if (stageParentAttrId != null) {
                if (stageChildAttrId != null) {
                  Long prodChildAttrId = prodJoinHash.get(stageParentAttrId);
                  // Ids are compared through intValue, so values beyond int range would compare
                  // truncated.
                  if (prodChildAttrId == null
                      || (prodChildAttrId.intValue() != join.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue())) {
                    match = false;
                    break;
                  }
                }
                else {
                  String prodValue = prodParentValueJoinHash.get(stageParentAttrId);
                  if (prodValue == null) {
                    // A stage value join whose value is null or empty counts as matching when
                    // production has no value join on that attribute.
                    if (join.getJoinValue() == null || join.getJoinValue().length() == 0) {
                      // fall through
                    }
                    else {
                      match = false;
                      break;
                    }
                  }
                  else if (!prodValue.equals(join.getJoinValue())) {
                    match = false;
                    break;
                  }
                }
              }
              else {
                String prodValue = prodChildValueJoinHash.get(stageChildAttrId);
                if (prodValue == null) {
                  if (join.getJoinValue() == null || join.getJoinValue().length() == 0) {
                    // fall through
                  }
                  else {
                    match = false;
                    break;
                  }
                }
                else if (!prodValue.equals(join.getJoinValue())) {
                  match = false;
                  break;
                }
              }
            }
          }
          // The first parent link whose join conditions all match is returned. If no link matches,
          // the method ends with null.
          if (match) {
            return prodLink;
          }
        }
      }
    }
    else {
      return null;
    }

    return null;
  }

  /**
   * Gets the user Repository based on the staging product indicator for the passed in repository.
   * 
   * @param repo - repository to use
   * @param userRepoTypeInd - user repot type
   * @param bsession - bsession object
   * @return MasterDetailObject object
   * @throws Exception - any errors
   */
  public MasterDetailObject getUserRepo(BmasterRepository repo, Long userRepoTypeInd, Bsession bsession) throws Exception {

    MasterDetailObject retRepo = null;
    if (repo == null) {
      return null;
    }
    // A repository with no staging/production indicator (null or 0) is returned as itself,
    // regardless of userRepoTypeInd.
    if (repo.getStagingProductionInd() == null || repo.getStagingProductionInd().intValue() == 0) {
      return rf_.getMasterDetail(repo.getRepositoryId(), bsession);
    }
    try {
      // userRepoTypeInd must be non-null, since it is unboxed here and in the catch block. Going
      // by the error labels, 2 asks for production and 1 for staging. The partner repository is
      // used only when the repository carries the opposite indicator and has a partner id.
      if (userRepoTypeInd.intValue() == 2) {
        if (repo.getStagingProductionInd() != null && repo.getStagingProductionInd().intValue() == 1 && repo.getStagingProdPartnerRepoId() != null) {
          retRepo = rf_.getMasterDetail(repo.getStagingProdPartnerRepoId(), bsession);
        }
        else {
          retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
        }
      }
      else if (userRepoTypeInd.intValue() == 1) {
        if (repo.getStagingProductionInd() != null && repo.getStagingProductionInd().intValue() == 2 && repo.getStagingProdPartnerRepoId() != null) {
          retRepo = rf_.getMasterDetail(repo.getStagingProdPartnerRepoId(), bsession);
        }
        else {
          retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
        }
      }
      else {
        retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
      }
    }
    catch (CatalogException ex) {
      // Only CatalogException is rewrapped with the repository name. Other exceptions propagate
      // unchanged.
      String repoType = "unknow";
      if (userRepoTypeInd.intValue() == 2) {
        repoType = "production";
      }
      else if (userRepoTypeInd.intValue() == 1) {
        repoType = "staging";
      }
      throw new Exception("Error getting " + repoType + " repository for repository "
          + repo.getName() + ":" + ex.getMessage());
    }
    return retRepo;
  }

  /**
   * Creates a PubRepLinkrelNode - wraps link rel with user pref.
   *
   * @param linkrelToAdd
   *          - link rel to add
   * @param rootRepoObj
   *          - repository that is linked to by the root object
   * @param linkedRepoIsParent
   *          - indicates is the repository is the parent or not
   * @param pubContext
   *          - pub conext
   * @param pubSpecObj
   *          - pub specification object
   * @param userRepoTypeInd
   *          - user respository type root is production or not
   * @param damInfo
   *          - dam directory information
   * @param linkTokenHash
   *          - hash of parent tokens and current count
   * @param bsession
   *          - bsession object
   * @param logFileWriter
   *          - logging writers for messages to front end
   * @return newly created PubRepLinkrelNode
   * @throws Exception
   *           - any errors
   */
  @SuppressWarnings("unchecked")
  public PubRepLinkrelNode createNewPubRepLinkrelNode(BpubCmRepLinkrel linkrelToAdd, MasterDetailObject rootRepoObj, boolean linkedRepoIsParent,
      BpubContext pubContext, PubSpecObj pubSpecObj, Long userRepoTypeInd, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession,
      PrintWriter logFileWriter)
      throws Exception {
    MasterDetailObject parentRepoObject;
    MasterDetailObject childRepoObj;
    if (linkrelToAdd == null) {
      return null;
    }

    BpubContextMapRep pubContextMapRep = null;
    // Only the first map entry in the set's iteration order is used.
    if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
      pubContextMapRep = pubContext.getBpubContextMapReps().iterator().next();
    }

    PubRepLinkrelNode retNode = new PubRepLinkrelNode();
    retNode.setPubCmRepLinkrel(linkrelToAdd);
    retNode.setRepoIsParent(linkedRepoIsParent);

    // A root node needs no link relationship. Its dynamic-attribute code/description flag comes
    // from the context map entry instead of the link.
    if (rootRepoObj != null) {
      retNode.setLinkedRepoInMap(rootRepoObj);
      retNode.setRootNodeInd(true);
      if (pubContextMapRep != null && pubContextMapRep.getDynAttrCsDescInd() != null && pubContextMapRep.getDynAttrCsDescInd().intValue() != 0) {
        retNode.setDynAttrCodeDescInd(true);
      }
      else {
        retNode.setDynAttrCodeDescInd(false);
      }
    }
    else {
      // A non-root entry without a link relationship yields null rather than a node.
      if (linkrelToAdd.getBlinkRelationship() == null) {
        return null;
      }
      if (linkrelToAdd.getDynAttrCsDescInd() != null && linkrelToAdd.getDynAttrCsDescInd().intValue() != 0) {
        retNode.setDynAttrCodeDescInd(true);
      }
      else {
        retNode.setDynAttrCodeDescInd(false);
      }
      BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
      // linkTokenHash must not be null for non-root nodes. It is shared across calls so that
      // repeated links keep counting.
      Long linkCount = linkTokenHash.get(linkRelationship.getLinkRelationshipId());
      if (linkCount == null) {
        linkCount = 1L;
      }
      else {
        // Repeated links get a letter token: 1 -> "A", 2 -> "B", ...
        @SuppressWarnings("cast")
        char ch = (char) (linkCount.intValue() + 64);
        retNode.setLinkToken(String.valueOf(ch));
        linkCount = linkCount.intValue() + 1L;
      }
      linkTokenHash.put(linkRelationship.getLinkRelationshipId(), linkCount);

      if (linkedRepoIsParent) {
        // Working with the link that defines the "child" repository.

        // This should be the parent.
        parentRepoObject = rf_.getMasterDetail(linkRelationship.getBmasterRepository().getRepositoryId(), bsession);
        retNode.setLinkedRepoInMap(parentRepoObject);
      }
      else {
        // This should be the child.
        BmasterRepository childRepo = getChildRepo(linkRelationship);
        childRepoObj = rf_.getMasterDetail(childRepo.getRepositoryId(), bsession);
        retNode.setLinkedRepoInMap(childRepoObj);
      }
    }
    // This runs before the user preference steps, which read the node's linked repository.
    setStagingProductionInNode(retNode, userRepoTypeInd, damInfo, bsession, logFileWriter);

    boolean doneUserPref = false;
    if (linkrelToAdd.getBlinkRelationship() != null) {
      // Subtype "0" always skips the XML attribute block below. Subtype "2" skips it only for
      // context types 0 and 2. getTypeCode must be non-null for subtype "2".
      if (String.valueOf("0").equals(linkrelToAdd.getBlinkRelationship().getSubTypeCode())) {
        setExtUserPref(retNode);
        doneUserPref = true;
      }
      else if (String.valueOf("2").equals(linkrelToAdd.getBlinkRelationship().getSubTypeCode())) {
        setAccessoryUserPref(retNode);
        if (pubContext.getTypeCode().intValue() == 0
            || pubContext.getTypeCode().intValue() == 2)
        {
          doneUserPref = true;
        }
      }
    }
    /*
     * Do the item picture attributes for catalog/print
     */
    if (pubContextMapRep != null && pubContext.getTypeCode() != null && !doneUserPref && (pubContext.getTypeCode().intValue() == 3
        || pubContext.getTypeCode().intValue() == 1
        || pubContext.getTypeCode().intValue() == 23
        || pubContext.getTypeCode().intValue() == 11
        || pubContext.getTypeCode().intValue() == 12
        || pubContext.getTypeCode().intValue() == 13
        || pubContext.getTypeCode().intValue() == 22
        || pubContext.getTypeCode().intValue() == 4
        || pubContext.getTypeCode().intValue() == 21
        || pubContext.getTypeCode().intValue() == 5)) {
      List<BpubXmlAttr> imageXmlAttrList = getXmlAttrListFromPubSpec(pubSpecObj, pubContextMapRep);
      List<BpubXmlAttr> xmlAttrList = null;
      List<BpubXmlAttr> mapXmlAttrList = pubf_.getPubXmllAttrListForPubRepLinkRel(linkrelToAdd.getPubCmRepLinkrelId(), pubContextMapRep.getPubContextMapRepId(), bsession);
      // When image attributes exist, mapped attributes of column type 1 are dropped and the image
      // attributes are appended last. mapXmlAttrList must then be non-null.
      if (imageXmlAttrList == null || imageXmlAttrList.size() == 0) {
        xmlAttrList = mapXmlAttrList;
      }
      else {
        // Leave out the attributes of column type 1, then append the image attributes
        xmlAttrList = new ArrayList();
        BpubXmlAttr xmlAttr;
        Iterator<BpubXmlAttr> iter = mapXmlAttrList.iterator();
        while (iter.hasNext()) {
          xmlAttr = iter.next();
          if(xmlAttr.getColumnType() != null && xmlAttr.getColumnType().intValue() ==1) {
            continue;
          }
          xmlAttrList.add(xmlAttr);
        }
        xmlAttrList.addAll(imageXmlAttrList);
      }

      setXmlAttrFNameHash(xmlAttrList, retNode, pubContext);
      retNode.setPubXmlAttrImageContextHash(getXmlAttrImageHash(xmlAttrList, retNode));

      HashMap<Long, BformatAttr> xmlAttrFormatAttrSet = getXmlAttrFormatAttrSet(xmlAttrList, linkrelToAdd, retNode.isRootNodeInd());
      retNode.setPubXmlAttrFormatAttrHash(xmlAttrFormatAttrSet);
      retNode.setPubXmlAttrItemStateSet(getXmlAttrItemStateSet(xmlAttrList, linkrelToAdd, retNode.isRootNodeInd()));

      // Image type and caption hashes are built only for types 1, 11, 12, 13, 22 and 23. Types 3,
      // 4, 5 and 21 get only the image context hash.
      if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 1
          || pubContext.getTypeCode().intValue() == 23 || pubContext.getTypeCode().intValue() == 22
          || pubContext.getTypeCode().intValue() == 11
          || pubContext.getTypeCode().intValue() == 12 || pubContext.getTypeCode().intValue() == 13)) {

        retNode.setPubXmlAttrImageContextTypeHash(getXmlAttrImageTypeHash(retNode.getPubXmlAttrImageContextHash()));
        retNode.setPubXmlAttrImageContextCaptionHash(getXmlAttrImageCaptionHash(retNode.getPubXmlAttrImageContextHash()));
      }

      BformatAttr ctrlAttr = null;
      // The control attribute is chosen in this order. First, an explicit id in the dynamic
      // control attribute list. Otherwise, the first format attribute whose dynamic association
      // matches, in HashMap iteration order. Otherwise, the repository's default control
      // attribute, but only when the include-category-attribute flag is nonzero.
      if (linkrelToAdd.getDynControlAttrList() == null || linkrelToAdd.getDynControlAttrList().length() == 0) {


        if (linkrelToAdd.getDynAssocId() != null) {
          MasterDetailObject masterDetailObject = rf_.getMasterDetail(retNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), bsession);
          HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
          Iterator<BformatAttr> iter = faMap.values().iterator();
          BformatAttr fmtAttr;
          while (iter.hasNext()) {
            fmtAttr = iter.next();
            if (fmtAttr.getBdynAssoc() != null && fmtAttr.getBdynAssoc().getDynAssocId().intValue() == linkrelToAdd.getDynAssocId().intValue()) {
              ctrlAttr = fmtAttr;
              break;
            }
          }
        }
        else if (pubSpecObj != null && pubSpecObj.getExpSpecObj() != null && pubSpecObj.getExpSpecObj().getIncludeCatAttr() != null
            && pubSpecObj.getExpSpecObj().getIncludeCatAttr().intValue() != 0) {
          // Use the default control attribute
          ctrlAttr = retNode.getLinkedRepo().getDynamicControlAttr();

        }
      }
      else {

        // The control attribute list is parsed as a single number. A comma-separated or
        // non-numeric value throws NumberFormatException.
        Long fmtAttrId = new Long(linkrelToAdd.getDynControlAttrList());
        BrepositoryFmtAttrMapping mapping = retNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().get(fmtAttrId);
        if (mapping != null) {
          ctrlAttr = mapping.getBformatAttr();
        }
      }
      if (ctrlAttr != null) {
        retNode.setDynControlAttr(ctrlAttr);
        // ctrlAttr must carry a BdynAssoc here. The association-match branch guarantees one; the
        // other two branches do not check for it.
        BdynAssoc dynAssoc = pf_.getDynAssocLimited(ctrlAttr.getBdynAssoc().getDynAssocId(), bsession);
        retNode.setDynAssoc(dynAssoc);
      }
      // Returning early here leaves the node without an XML attribute user preference.
      if ((xmlAttrList == null || xmlAttrList.size() == 0) && (ctrlAttr == null)) {
        // Nothing to display for this node.
        return retNode;
      }

      HashMap<Long, BformatAttr> attrSet = retNode.getPubXmlAttrFormatAttrHash();
      HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
      HashSet<Long> frmAttrIdSet = new HashSet<Long>();
      // seqNum runs on across all four sources so that sequence numbers stay unique as 1..n, with
      // ids -1..-n. The order is XML format attributes, then item-state columns, then the control
      // attribute, then primary keys.
      int seqNum = 1;
      if (attrSet != null && attrSet.size() != 0) {
        Iterator<BformatAttr> iter = attrSet.values().iterator();
        BformatAttr formatAttr;
        while (iter.hasNext()) {
          formatAttr = iter.next();
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(formatAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          frmAttrIdSet.add(formatAttr.getFormatAttrId());
          seqNum++;
        }
      }

      if (retNode.getPubXmlAttrItemStateSet() != null && retNode.getPubXmlAttrItemStateSet().size() != 0) {
        Iterator<Long> iter = retNode.getPubXmlAttrItemStateSet().iterator();
        Long stateId;
        while (iter.hasNext()) {
          stateId = iter.next();
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(null);
          upda.setItemStateColumn(stateId);

          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          seqNum++;
        }
      }
      if (ctrlAttr != null) { // Add the dynamic control attribute
        // frmAttrIdSet prevents the control attribute or a primary key from being added twice.
        // Item-state columns are not tracked in it.
        if (!frmAttrIdSet.contains(ctrlAttr.getFormatAttrId())) {
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(ctrlAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          frmAttrIdSet.add(ctrlAttr.getFormatAttrId());
          seqNum++;
        }
      }
      HashMap<Long, BformatAttr> pkFormatAttrMap = retNode.getLinkedRepo().getPkFormatAttrMap();
      // Because primary keys are appended, a linked repository with primary keys always produces
      // at least one display attribute.
      if (pkFormatAttrMap != null) { // Add the primary keys so we don't allow no display attributes
        Iterator<BformatAttr> pkIter = pkFormatAttrMap.values().iterator();
        while (pkIter.hasNext()) {
          BformatAttr formatAttr = pkIter.next();
          if (!frmAttrIdSet.contains(formatAttr.getFormatAttrId())) {
            BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
            upda.setBformatAttr(formatAttr);
            upda.setSeqNum(new Long(seqNum));
            upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
            userPrefDisplayAttrSet.add(upda);
            frmAttrIdSet.add(formatAttr.getFormatAttrId());
            seqNum++;
          }
        }
      }

      if ((pubSpecObj != null && pubSpecObj.isLargeNodeTree()) && pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 1
          && userPrefDisplayAttrSet.size() != 0) {
        BuserPreference userPref = new BuserPreference();
        userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
        // The preference set on the node is the one returned by convertExportTemplateToUserPref.
        // It is only built for large node trees with context type 1.
        userPref = convertExportTemplateToUserPref(retNode, false, pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), true, bsession);
        retNode.setXmlAttrUserPreference(userPref);
      }
    }

    return retNode;
  }

  /**
   * Sets the standard extension user pref
   *
   * @param node
   *          - node with repository details
   * @throws Exception
   *           - any errors
   */
  private void setExtUserPref(PubRepLinkrelNode node) throws Exception {
    if (node == null) {
      return;
    }
    if (node.getLinkedRepo() == null) {
      return;
    }
    MasterRepositoryObject repoObj = node.getLinkedRepo();
    HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();

    if (repoObj.getRepositoryFmtAttrMappingList() != null && repoObj.getRepositoryFmtAttrMappingList().size() > 0) {
      Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
      int seqNum = 1;
      BformatAttr formatAttr;
      BrepositoryFmtAttrMapping fmtAttrMapping;
      while (iter.hasNext()) {
        fmtAttrMapping = iter.next();
        formatAttr = fmtAttrMapping.getBformatAttr();
        // Only mappings flagged searchable (1) with a format attribute are shown. Sequence numbers
        // advance only for included mappings, so they stay contiguous.
        if (fmtAttrMapping.getSearchableInd() != null && fmtAttrMapping.getSearchableInd().intValue() == 1 && formatAttr != null) {
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(formatAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          seqNum++;
        }
      }
    }
    if (userPrefDisplayAttrSet.size() != 0) {
      BuserPreference userPref = new BuserPreference();
      userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
      node.setXmlAttrUserPreference(userPref);
    }
    else {
      // If nothing qualifies, any earlier preference on the node is cleared to null.
      node.setXmlAttrUserPreference(null);

    }
  }

	/*
	 *  sets the accessory attr user preference on a repository node
	 * using only the attributes marked 'searchable'
	 */
	private void setAccessoryUserPref(PubRepLinkrelNode node) throws Exception{
		// A null node or a node without a linked repository is left untouched.
		if (node == null || node.getLinkedRepo() == null)
			return;
		MasterRepositoryObject repoObj = node.getLinkedRepo();

		HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
		if (repoObj.getRepositoryFmtAttrMappingList() != null && repoObj.getRepositoryFmtAttrMappingList().size() > 0){
			// seqNum advances only for searchable mappings, so sequence numbers run 1..n in list
			// order and ids run -1..-n. For example, searchable, not searchable, searchable gives
			// seq 1 and 2 with ids -1 and -2.
			int seqNum = 1;
			Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()){
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();
				// A null searchable indicator counts as not searchable. Mappings without a format
				// attribute are skipped.
				if (fmtAttrMapping.getSearchableInd()!=null && fmtAttrMapping.getSearchableInd().intValue() == 1 && formatAttr != null){
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(formatAttr);
					upda.setSeqNum(new Long(seqNum));
					upda.setUserPrefDisplayAttrId(new Long(seqNum * -1)); // dummy id
					userPrefDisplayAttrSet.add(upda);
					seqNum ++;
				}
			}
		}
		// An empty result clears any existing preference on the node rather than keeping it.
		if (userPrefDisplayAttrSet.size() != 0){
			BuserPreference userPref = new BuserPreference();
			userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
			node.setXmlAttrUserPreference(userPref);
		}
		else
			node.setXmlAttrUserPreference(null);
	}

	/*
	*  copy ImageContextXmlAttrHash to ImageContextTypeHash
	*/
	private HashMap<String, HashMap<String, ArrayList<BpubXmlAttr>>> getXmlAttrImageTypeHash(HashMap< String, ArrayList<BpubXmlAttr>> imageContextXmlAttrHash){
		HashMap< String, HashMap<String, ArrayList<BpubXmlAttr>>> imageContextTypeHash = new HashMap< String, HashMap<String, ArrayList<BpubXmlAttr>>>();
		// Null or empty input returns null, not an empty map. Every context gets an inner map,
		// even one with no column type 1 attributes. Attributes keep their input order within each
		// image type.
		if (imageContextXmlAttrHash != null && imageContextXmlAttrHash.size()!=0){
			Iterator<String> contextIter = imageContextXmlAttrHash.keySet().iterator();
			while (contextIter.hasNext()){
				String imageContext = contextIter.next();
				ArrayList<BpubXmlAttr> xmlAttrList = imageContextXmlAttrHash.get(imageContext);
				HashMap<String, ArrayList<BpubXmlAttr>> typeHash = new HashMap<String, ArrayList<BpubXmlAttr>>();
				imageContextTypeHash.put(imageContext, typeHash);

				Iterator<BpubXmlAttr> iter = xmlAttrList.iterator();
				while (iter.hasNext()){
					BpubXmlAttr xmlAttr = iter.next();
					if (xmlAttr.getColumnType().intValue() == 1){
						ArrayList<BpubXmlAttr> typeAttrList = typeHash.get(xmlAttr.getImageTypeName());
						if (typeAttrList == null){
							typeAttrList = new ArrayList<BpubXmlAttr>();
							typeHash.put(xmlAttr.getImageTypeName(), typeAttrList);
						}
						typeAttrList.add(xmlAttr);
					}
				}
			}
			return imageContextTypeHash;
		}
		return null;
	}

	/*
	*  copy ImageContextXmlAttrHash to ImageContextCaptionHash
	*/
	private HashMap<String, HashMap<String, BpubXmlAttr>> getXmlAttrImageCaptionHash(HashMap< String, ArrayList<BpubXmlAttr>> imageContextXmlAttrHash){
		HashMap< String, HashMap<String, BpubXmlAttr>> imageContextCaptionHash = new HashMap<String, HashMap<String, BpubXmlAttr>>();
		// Null or empty input returns null. Captions are column type 2, keyed by the string form
		// of their priority. A later caption with the same priority replaces the earlier one.
		if (imageContextXmlAttrHash != null && imageContextXmlAttrHash.size()!=0){
			Iterator<String> contextIter = imageContextXmlAttrHash.keySet().iterator();
			while (contextIter.hasNext()){
				String imageContext = contextIter.next();
				ArrayList<BpubXmlAttr> xmlAttrList = imageContextXmlAttrHash.get(imageContext);
				HashMap<String, BpubXmlAttr> priorityHash = new HashMap<String, BpubXmlAttr>();
				imageContextCaptionHash.put(imageContext, priorityHash);

				Iterator<BpubXmlAttr> iter = xmlAttrList.iterator();
				while (iter.hasNext()){
					BpubXmlAttr xmlAttr = iter.next();
					if (xmlAttr.getColumnType().intValue() == 2){
						// A caption without priority throws away any prioritised captions already
						// collected for this context and ends the scan, so captions after it are
						// ignored. It is stored alone under the key "-100".
						if (xmlAttr.getImageContextPriority() == null){// a caption without priority is used alone
							priorityHash.clear();
							priorityHash.put("-100", xmlAttr);
							break;
						}
						priorityHash.put(xmlAttr.getImageContextPriority().toString(), xmlAttr);
					}
				}

			}
			return imageContextCaptionHash;
		}
		return null;
	}

	public String getStagingProductionIndStr(Long userRepoTypeInd){
		// Null and any value other than 0, 1 or 2 give "Unknown".
		if (userRepoTypeInd == null)
			return "Unknown";
		switch(userRepoTypeInd.intValue()){
			case 0:
				return "Standalone";
			case 1:
				return "Staging";
			case 2:
				return "Production";
			default:
				return "Unknown";
		}
	}

	/*
	*   log each item of unpublishedItemIdSet against the deepest node of the link relationship chain
	*/
	public void checkUnpublishedItems(PubRepLinkrelNode rootNode, HashSet<Long> publishedItemIdSet, HashSet<Long> unpublishedItemIdSet, HashSet<Long> inputMainItemIdSet, Bsession bsession, PrintWriter logFileWriter, CsvWriter recordCsvLogWriter){
		if (rootNode == null)
			return;
		PubRepLinkrelNode curNode= rootNode;
		// Each unpublished item is logged against the root and the deepest node of the child
		// chain. A failure on one item is logged and does not stop the others.
		while (curNode.getChildNode() != null){
			curNode = curNode.getChildNode();
		}

		Iterator<Long> iter = unpublishedItemIdSet.iterator();
		while (iter.hasNext()){
			Long itemId = iter.next();
			try{
				logUnpublishedItem(itemId, rootNode, curNode, inputMainItemIdSet, recordCsvLogWriter, bsession);
			}
			catch (Exception ex){
				writeLog(logFileWriter, "logUnpublishedItem EXCEPTION: " + formatErrorMessage(ex));
			}
		}
	}

	public String formatErrorMessage(CatalogException ex, Bsession bsession){
		String msg="";
		// Up to three message arguments are handled. With more than three, the result is an empty
		// string.
		if (ex.getMessageArgs() == null)
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);
		else if (ex.getMessageArgs().length == 1)
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
		else if (ex.getMessageArgs().length == 2)
				msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
		else if (ex.getMessageArgs().length == 3)
				msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
		return msg;
	}

	/**
	 * This returns null when the exception carries no message.
	 */
	public String formatErrorMessage(Exception ex){
		return ex.getMessage();
	}

	public List<Long> getRootRepoItemIdSet(PublishJobSettingObj jobSettingObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		ArrayList<BsavedSet> savedSetList  = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList = rootNode.getTextSearchConfigList();

		// In all-items mode the root's saved sets and search configs are ignored. Only the
		// validation level config can still narrow the result.
		if (jobSettingObj.getPubSpecObj().isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size()==0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) { // if savedSetID is not assigned to root node and text search config is not assigned to root, use child node as the filter
			if (rootNode.getChildNode() != null){
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			}
			if (savedSetList != null && savedSetList.size() != 0){
				if (rootNode.getChildNode() != null) {  // create a search config using child node link to use
					BtextSearchConfig textSearchConfig = new BtextSearchConfig();
					BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
					searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
					Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
					attrSet.add(searchConfigAttr);
					textSearchConfig.setBtextSearchConfigAttrs(attrSet);
					textSearchConfigList = new ArrayList<BtextSearchConfig>();
					textSearchConfigList.add(textSearchConfig);
				}
			}
			else{
				BsavedSet rootSavedSet = createSavedSetForPubRoot(jobSettingObj, rootNode, bsession);
				if (rootSavedSet != null){
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(rootSavedSet);
					// The id is recorded on the node so that removeTempObjects deletes this saved
					// set after the run.
					rootNode.getTempSavedSetIdSet().add(rootSavedSet.getSavedSetId());
				}
			}
		}
 
 		// This is added after the filter is chosen, so the validation level also restricts the
 		// all-items case.
 		BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
		if (textSearchConfig != null){
			if (textSearchConfigList == null)
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			textSearchConfigList.add(textSearchConfig);
		}
		
		ArrayList<BpendingRequest> pendingRequestList = null;

		CustomRepositoryItemList itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), null, textSearchConfigList, null, savedSetList, pendingRequestList, bsession);
		if (itemList == null)
			return null;
		return itemList.getItemsIdList();
	}

	/*
	*  get a list of item id that meets search config of root link relationship and saved set assigned to root node as well as validation level parameter
	*				Return: a set of item Id
	*/
	public HashSet<Long> getRootRepoItemIdSet(PubRepLinkrelNode rootNode, PubSpecObj pubSpecObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		ArrayList<BsavedSet> savedSetList  = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList = rootNode.getTextSearchConfigList();
		if (pubSpecObj.isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size()==0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) { // if savedSetID not assigned to root, use child node link to use
			if (rootNode.getChildNode() != null){
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			}
			if (savedSetList != null && savedSetList.size() != 0){
				BtextSearchConfig textSearchConfig = new BtextSearchConfig();
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
				Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
				attrSet.add(searchConfigAttr);
				textSearchConfig.setBtextSearchConfigAttrs(attrSet);
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
				textSearchConfigList.add(textSearchConfig);
			}
			else{
				BsavedSet rootSavedSet = createSavedSetForPubRoot(rootNode, bsession);
				if (rootSavedSet != null){
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(rootSavedSet);
					rootNode.getTempSavedSetIdSet().add(rootSavedSet.getSavedSetId());
				}
			}
		}

		HashSet<Long> itemIdSet = new HashSet<Long>();
		
		//add  the validation level search config
		BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
		if (textSearchConfig != null){
			if (textSearchConfigList == null)
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			textSearchConfigList.add(textSearchConfig);
		}
		CustomRepositoryItemList itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), null, textSearchConfigList, null, savedSetList, null, bsession);
		// getItems is checked as well, so a list object without items still yields an empty set.
		if (itemList != null && itemList.getItems() != null)
			itemIdSet.addAll(itemList.getItemsIdList());
		return itemIdSet;
	}

	public BtextSearchConfig createValidationLevelSearchConfig(Long level, MasterRepositoryObject repoObj){
		// A null level means no validation filter. A level outside 1 to 5 still returns a config,
		// but with no item state column set.
		if (level == null)
			return null;
		BtextSearchConfig textSearchConfig = new BtextSearchConfig();
		BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
		switch(level.intValue()){
			case 1:
				searchConfigAttr.setItemStateColumn(-141L);
				break;
			case 2:
				searchConfigAttr.setItemStateColumn(-142L);
				break;
			case 3:
				searchConfigAttr.setItemStateColumn(-143L);
				break;
			case 4:
				searchConfigAttr.setItemStateColumn(-144L);
				break;
			case 5:
				searchConfigAttr.setItemStateColumn(-145L);
				break;
		}

		searchConfigAttr.setSearchTypeCode(10L);
		searchConfigAttr.setDefaultValue(String.valueOf(0));
		// The repository object must have a master repository, whose profile scopes the search.
		textSearchConfig.setBprofile(repoObj.getMasterRepository().getBprofile());
		textSearchConfig.setAndOrInd(0L);

		Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
		attrSet.add(searchConfigAttr);
		textSearchConfig.setBtextSearchConfigAttrs(attrSet);
		return textSearchConfig;
	}

	/*
	*  Remove temp saved set for provided savedSetIdSet
	*/
	public void removeTempSavedSet(HashSet<Long> tmpSavedSetIdSet, Bsession bsession, PrintWriter logFileWriter){
		// A null set is ignored.
		if (tmpSavedSetIdSet == null)
			return;
		Iterator<Long> sIter = tmpSavedSetIdSet.iterator();
		while (sIter.hasNext()) {
			Long savedSetId = sIter.next();
			try{
				saf_.deleteSavedSet(savedSetId, bsession);
			}
			catch (Exception ex){
				// A "Not Found" failure means the saved set is already gone and is not logged. Any
				// other failure is logged, and the loop goes on with the next id.
				if (ex.getMessage() != null && ex.getMessage().startsWith("Not Found"))  // saved Set has been deleted
					continue;
				writeLog(logFileWriter, "Error deleting temp savedSet with Id " + savedSetId);
			}
		}
	}

	/*
	*  Remove temp objects created for a link relationship
	*/
	public void removeTempObjects(PubRepLinkrelNode pubRepLinkrelNode, Bsession bsession, PrintWriter logFileWriter){
		if (pubRepLinkrelNode == null)
			return;
		removeTempSavedSet(pubRepLinkrelNode.getTempSavedSetIdSet(), bsession, logFileWriter);
		// A failure to delete one user preference is logged and does not stop the rest.
		if (pubRepLinkrelNode.getTempUserPrefIdList() != null){
			Iterator<Long> iter = pubRepLinkrelNode.getTempUserPrefIdList().iterator();
			while (iter.hasNext()){
				Long userPrefId = iter.next();
				try{
					upf_.deleteUserPreference(userPrefId, bsession);   
				}
				catch (Exception e){
					writeLog(logFileWriter, "Error deleting temp user preference with Id " + userPrefId);
				}
			}
		}
	}

	/*
	*  get Full info on catalog item
	*/
	public CustomRepositoryItemList getMainItem(HashMap<Long, String> priKeysMap, MasterRepositoryObject repository, PublishJobSettingObj jobSettingObj, String taxonomyAttrValue, int sequenceNum, BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession) throws CatalogException, Exception { 
		// The taxonomy name stays null when there is no publish context or no taxonomy code set.
		String taxonomyName= null;
		BpubContext pubContext = jobSettingObj.getPubContext();
		if (pubContext != null && pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
			taxonomyName = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();  
		}

		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

		Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
	
		CustomRepositoryItemList mainItemList =null;
		// Without primary keys, items come from the taxonomy node, capped at
		// MAX_ITEM_NUM_TO_FETCH. With keys, the query is by key and the root saved sets, page 1,
		// up to 5000 items.
		if (priKeysMap == null || priKeysMap.size() == 0){
			// no primary keys given: get the items at the taxonomy node
				ArrayList<EnableTreeNode> enableTreeNodeList = rdf_.getEnableTreeItemsAtNodeList(repository, taxonomyName, taxonomyAttrValue,  null, 1L, 0L, MAX_ITEM_NUM_TO_FETCH, true, bsession);
				if (enableTreeNodeList == null || enableTreeNodeList.size() == 0)
					return null;
		
				PubRepLinkrelInfoObj obj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
				
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				Iterator<EnableTreeNode> iter = enableTreeNodeList.iterator();
				while (iter.hasNext()){
					EnableTreeNode node = iter.next();
					// Tree nodes with a null or empty EPIM id are skipped. A non-numeric id makes
					// Long.valueOf throw NumberFormatException.
					if (node.getEpimID() == null || node.getEpimID().length()==0)
					 	continue;
					Long itemId = Long.valueOf(node.getEpimID());
					itemIdList.add(itemId);
				}
				mainItemList = rdf_.getItemListByItemIdUsingParserWithRetry(rootNode.getLinkedRepo(), itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		}
		else{
				mainItemList = rdf_.getItemList(rootNode.getLinkedRepo(), baseCatalog, convertedUserPref, true, null, null, priKeysMap, rootNode.getSavedSetListAsSavedSet(), null, jobSettingObj.getPubSpecObj().getPendingAsOfDate(), false, 1, 5000, bsession);
		}

		// Pending values and the sequence number are applied only when no pending-as-of date is
		// set. With a date, the list is returned exactly as fetched.
		if (jobSettingObj.getPubSpecObj().getPendingAsOfDate() == null && mainItemList != null) {
			pendingRequestFacade.applyPendingValueToItemList(mainItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);

			Iterator<CustomRepositoryItem> iter = mainItemList.getItemsCustomRepostoryItemList().iterator();
			while (iter.hasNext()){
				CustomRepositoryItem item = iter.next();
				item.setSequenceNum(String.valueOf(sequenceNum));
			}
			return mainItemList;
		}
		return mainItemList;
	}

	// set the item's sequence number from the node's sequence format attribute
	public void setItemSequence(CustomRepositoryItem item, PubRepLinkrelInfoObj repLinkrelInfoObj, PrintWriter logFileWriter, Bsession bsession){
		// A null info object returns without logging.
		if (repLinkrelInfoObj == null)
			return;
		// Without a sequence format attribute, a message is logged and the item's sequence number
		// is left unchanged. The profile name is given only if the linked repository and master
		// repository exist, and is otherwise empty.
		if (repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr() == null){
			String name="";
			if (repLinkrelInfoObj.getLinkrelNode().getLinkedRepo() != null && repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository() != null)
				name = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getBprofile().getName();
			writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession), "'Sequence Number Format Attribute'", name) + " on item " + item.getItemId());
			return;
		}
		// The attribute column name is "F_" followed by the format attribute id, so id 57 gives
		// "F_57".
		String attrFame = new StringBuilder("F_").append(repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr().getFormatAttrId()).toString();
		String value = getFmtAttrValue(null, item, repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr(), attrFame);
		item.setSequenceNum(value);
	}

   /**
    * Maps each item linked to item through the accessory link to the items reached from it through
    * the reverse accessory link.
    */
   public HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> getAccessoryItemMap(CustomRepositoryItem item, PubRepLinkrelNode accLinkNode, PublishJobSettingObj jobSettingObj, Bsession bsession) throws Exception {
	   HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> retMap = new HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>>();
	   
	   // Null signals an incomplete accessory link setup. An empty map means the link exists but
	   // the item has no linked accessories.
	   if ( (accLinkNode == null) || (accLinkNode.getPubCmRepLinkrel() == null) ||
            (accLinkNode.getReverseAccessoryLinkNode() == null) ) {
		   return null;
	   }
	   
	   CustomRepositoryItemList accLinkItemList = null;
       CustomRepositoryItemList accItemList = null;

       BlinkRelationship linkRelationship = accLinkNode.getLinkToUse();
       if(linkRelationship == null)
       {
    	   return null;    	   
       }
       
	   //get all accessory items
       PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
	   accLinkItemList = rlf_.getLinkedChildItemList(item, linkRelationship, accLinkNode.getXmlAttrUserPreference(), false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, 1, MAX_ITEM_NUM_TO_FETCH, bsession);
	   
	   if(accLinkItemList == null || accLinkItemList.getItems() ==null || accLinkItemList.getItems().size() == 0) {
		   return retMap;
	   }
	   
	   //iterate all accessory
	   Iterator<CustomRepositoryItem> iter = accLinkItemList.getItemsCustomRepostoryItemList().iterator();
	   while(iter.hasNext())
	   {
		   CustomRepositoryItem accLinkItem = iter.next();

		   //get all accessory-accessory list
		   accItemList = rlf_.getLinkedChildItemList(accLinkItem, accLinkNode.getReverseAccessoryLinkNode().getLinkToUse(), null, false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, 1, MAX_ITEM_NUM_TO_FETCH, bsession);
		   
		   // Entries are added only when the job has no pending-as-of date; otherwise the map is
		   // returned empty.
		   if (pubSpecObj.getPendingAsOfDate() == null) {
                if (accItemList != null && accItemList.getItems() != null) {
				     pendingRequestFacade.applyPendingValueToItemList(accItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);
				     retMap.put(accLinkItem, accItemList.getItemsCustomRepostoryItemList());   
				}
		   }
	   }
	   
	   return retMap;	  
   }

   /**
    * Walks upward from thisNode through its parent lists. Returns whether thisNode or any ancestor
    * has a filter condition.
    */
   private boolean addRepoWithWhereCondition(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, PubRepLinkrelNode thisNode) throws Exception
   {
      boolean foundWhereCondition = false;
      
      if(thisNode == null)
         return foundWhereCondition;

      if(nodeHasFilterCondition(thisNode))
    	  foundWhereCondition = true;
   
      // Search parent nodes
      if(thisNode.getParentLinkNodeList() != null && thisNode.getParentLinkNodeList().size() > 0)
      {
         Iterator<PubRepLinkrelNode> iter = thisNode.getParentLinkNodeList().iterator();
         while(iter.hasNext())
         {
            PubRepLinkrelNode aNode = iter.next();
            // Every parent is visited even after a match, so all filtered ancestors are recorded,
            // not just the first.
            boolean found = addRepoWithWhereCondition(whereConditionMap, aNode);
            if(found) foundWhereCondition = true;
         }
      }    

      // A node is recorded when it or any ancestor has a filter, so the links between a filtered
      // ancestor and the root all stay in the query.
      if(foundWhereCondition)
         whereConditionMap.put(thisNode, thisNode.getLinkToUse());

      return foundWhereCondition;
   }

   /**
    * Builds the extra FROM entries for nodes with saved sets or search configs and records the
    * links used in linkIdUsedSet. Returns "" when nothing is needed.
    */
   private String composeFromClause(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, HashSet<Long> linkIdUsedSet) throws Exception
   {
      String sql = "";
      String snapAlias = "B_SNAPSHOT_";

      HashMap<Long, BlinkRelationship> repoIdMap = new HashMap<Long, BlinkRelationship>();
      
      if(whereConditionMap != null)
      {
          Iterator<PubRepLinkrelNode> iter = whereConditionMap.keySet().iterator();
          while(iter.hasNext())
          {
              PubRepLinkrelNode node = iter.next();
              BlinkRelationship lr = whereConditionMap.get(node);
              BmasterRepository mr = node.getLinkedRepo().getMasterRepository();
              
              // snapAlias plus the id names the per-repository snapshot table, e.g. B_SNAPSHOT_42
              // aliased snap42.
              int mrId = mr.getMasterRepositoryId().intValue();
              
              boolean addSnapTable = false;
              
              if((node.getSavedSetList() != null) && (node.getSavedSetList().size() > 0))
              {
                 // Each fragment starts with a comma so it can be appended straight after the root
                 // snapshot table in the FROM list. For repository 42 this adds ",
                 // B_SAVED_SET_ITEM ssItem42".
                 sql += ", B_SAVED_SET_ITEM ssItem" + mrId;
                 addSnapTable = true;
              }
              if((node.getTextSearchConfigList() != null) && (node.getTextSearchConfigList().size() != 0))
              {
                 sql += ", " + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + mrId;
                 addSnapTable = true;
              }
              
              if(addSnapTable == true)
              {
                 sql += ", " + snapAlias + mrId + " snap" + mrId;
                 linkIdUsedSet.add(lr.getLinkRelationshipId());
                 
                 BlinkRelationship usedLr = repoIdMap.get(mr.getMasterRepositoryId());
                 // Table aliases are keyed only by master repository id. A second filtered node on
                 // the same repository would repeat aliases such as snap42 and ssItem42, so it is
                 // rejected instead.
                 if(usedLr != null)
                 {
                	throw new Exception("Saved set/Search config is attached to repository '" + mr.getName() + "' on link '" + usedLr.getName() + "' and '" + lr.getName() + "'.  The two links have to have different subtypes.");
                 }
                 else
                 {
                	 repoIdMap.put(mr.getMasterRepositoryId(), lr);
                 }
              }
          }
      }

      return sql;
   }

   /**
    * Joins the link and filter conditions of every node whose link was recorded by
    * composeFromClause, separated by AND.
    */
   private String composeWhereClause(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, HashSet<Long> linkIdUsedSet, Bsession bsession) throws Exception
   {
      String sql = "";

      if(whereConditionMap != null)
      {
         Iterator<PubRepLinkrelNode> iter = whereConditionMap.keySet().iterator();
         while(iter.hasNext())
         {
            PubRepLinkrelNode node = iter.next();
            BlinkRelationship lr = whereConditionMap.get(node);
            
            if(linkIdUsedSet.contains(lr.getLinkRelationshipId()) == false)
               continue;

            // A length above one means an earlier node already contributed text, so a separator is
            // needed.
            if(sql.length() > 1)
               sql += " AND ";

            sql += composeLinkJoinClause(lr, bsession);

            String clause = composeThisRepoWhereClause(node, bsession);
            // A node whose own condition comes back empty makes the whole result null. The caller
            // then drops the WHERE clause and selects every item in the root snapshot.
            if((clause == null) || (clause.length() == 0))
               return null;

            // A clause starts with " AND", so anything longer than one character holds a
            // condition.
            if(clause.length() > 1)
               sql += clause;
         }
      }

      return sql;
   }   

   /**
    * Collects root item ids through a user preference built from the filters of the root, its
    * direct parents and its child, then stores them in a new saved set.
    */
   public BsavedSet createSavedSetForPubRoot(PublishJobSettingObj jobSettingObj, PubRepLinkrelNode rootNode, Bsession bsession) throws Exception {
	   BsavedSet retSavedSet = null;
	   PreparedStatement st = null;
	   ResultSet rs = null;
	   CustomDbConnection customConnection = null;
	   
	   if (rootNode == null) {
		   return null;
	   }
	   
	   // The root is copied so the filtered tree can be built without changing rootNode. Only
	   // saved sets, search configs, repository and publish link are carried over. The root's own
	   // lists are copied even when empty.
	   PubRepLinkrelNode tmpRoot = new PubRepLinkrelNode();
	   tmpRoot.setSavedSetList(rootNode.getSavedSetList());
	   tmpRoot.setSavedSetList2(rootNode.getSavedSetList2());
	   tmpRoot.setTextSearchConfigList(rootNode.getTextSearchConfigList());
	   
	   tmpRoot.setLinkedRepo(rootNode.getLinkedRepo());
	   tmpRoot.setPubCmRepLinkrel(rootNode.getPubCmRepLinkrel());
	   
	   // Iterate through all parent nodes
	   // Add parent node to tmp root node if it has saved set and/or search config 
	   if (rootNode.getParentLinkNodeList() != null && rootNode.getParentLinkNodeList().size() != 0) {
		   // Only direct parents are examined. Their own parent lists are not copied, so filters
		   // further up the chain are not included.
		   for (PubRepLinkrelNode parentNode : rootNode.getParentLinkNodeList()) {		   
               PubRepLinkrelNode tmpParent = new PubRepLinkrelNode();
		       boolean addNode = false;
		   
		       if (parentNode.getSavedSetList() != null && parentNode.getSavedSetList().size() != 0) {
		           tmpParent.setSavedSetList(parentNode.getSavedSetList());
		           addNode = true;
		       }
		   
		       if (parentNode.getSavedSetList2() != null && parentNode.getSavedSetList2().size() != 0) {
		           tmpParent.setSavedSetList2(parentNode.getSavedSetList2());
		           addNode = true;
		       }
		   
		       if (parentNode.getTextSearchConfigList() != null && parentNode.getTextSearchConfigList().size() != 0) {
		           tmpParent.setTextSearchConfigList(parentNode.getTextSearchConfigList());
		           addNode = true;
		       }
		
			   if (addNode == true) {
		           tmpParent.setLinkedRepo(parentNode.getLinkedRepo());
		           tmpParent.setLinkToUse(parentNode.getLinkToUse());
			
		           tmpParent.setPubCmRepLinkrel(parentNode.getPubCmRepLinkrel());
				
			       if (tmpRoot.getParentLinkNodeList() == null) {
				       tmpRoot.setParentLinkNodeList(new ArrayList<PubRepLinkrelNode>());
			       }
			       tmpRoot.getParentLinkNodeList().add(tmpParent);
			   }
		   }
	   }
 	   
	   // Add child node to tmp root node if it has saved set and/or search config
	   if (rootNode.getChildNode() != null) {
		   PubRepLinkrelNode childNode = rootNode.getChildNode();
	       PubRepLinkrelNode tmpChild = new PubRepLinkrelNode();
		   boolean addNode = false;
		   
		   if (childNode.getSavedSetList() != null && childNode.getSavedSetList().size() != 0) {
			   tmpChild.setSavedSetList(childNode.getSavedSetList());
			   addNode = true;
		   }
		   
		   if (childNode.getSavedSetList2() != null && childNode.getSavedSetList2().size() != 0) {
			   tmpChild.setSavedSetList2(childNode.getSavedSetList2());
			   addNode = true;
	       }
	   
		   if (childNode.getTextSearchConfigList() != null && childNode.getTextSearchConfigList().size() != 0) {
			   tmpChild.setTextSearchConfigList(childNode.getTextSearchConfigList());
			   addNode = true;
		   }
	   
		   if (addNode == true) {
			   tmpChild.setLinkedRepo(childNode.getLinkedRepo());
			   tmpChild.setLinkToUse(childNode.getLinkToUse());
			
			   tmpChild.setPubCmRepLinkrel(childNode.getPubCmRepLinkrel());
		
		       tmpRoot.setChildNode(tmpChild);
		   }
	   }
	
	   BuserPreference tempUserPref = this.convertToUserPrefForGetRootItem(tmpRoot, bsession);

       Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
       BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

	   CustomRepositoryItemList itemList = rdf_.getItemIdListByUserPreference(rootNode.getLinkedRepo(), tempUserPref, baseCatalog, bsession);
	   ArrayList<Long> itemIdList = itemList.getItemsIdList();
	   
	   try {
		   customConnection= new CustomDbConnection();
	       customConnection.getConnection();
	   
		   logger.log(Level.INFO, "Enter");
	  
		   // No saved set is created for an empty id list, so null is returned.
		   if ((itemIdList != null) && itemIdList.size() != 0) {
		       retSavedSet = saf_.createSavedSetAndAddItems(rootNode.getLinkedRepo().getMasterRepository(), itemIdList, bsession);
		   }	   
	  
		   logger.log(Level.INFO, "Exit");
	   } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception:  msg: " + e.getMessage());
           // The exception is rethrown after logging so callers still see the failure. Errors
           // while closing are swallowed in finally so they don't replace it.
           throw e;
       } finally {
           if (rs != null) {
               try {
                   rs.close();
               } catch (Exception e) {}
           }
       
           if (st != null) {
               try {
                   st.close();
               } catch (Exception e) {}
           }
       
           try {
               if (customConnection != null) {
                   customConnection.closeIfLocal();
               }
           }  catch (Exception e) {}    
       }
	   
	   return retSavedSet;
   }   

   /**
    * Builds and runs a SQL query over the root repository snapshot joined with the filtered nodes'
    * tables, then stores the resulting item ids in a new saved set.
    */
   public BsavedSet createSavedSetForPubRoot(PubRepLinkrelNode rootRelNode, Bsession bsession) throws Exception
   {
       BsavedSet retSavedSet = null;
       
       PreparedStatement st = null;
       ResultSet rs = null;
       CustomDbConnection customConnection = null;
       
       try
       {
    	   customConnection = new CustomDbConnection();
           Connection conn = customConnection.getConnection();
          
           logger.log(Level.INFO, "Enter");
          
           if(rootRelNode != null)
           {
              PubRepLinkrelNode thisParentNode = null;
              HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap;

              whereConditionMap = new HashMap<PubRepLinkrelNode, BlinkRelationship>();

              // Iterate through all parent nodes
              if(rootRelNode.getParentLinkNodeList() != null)
              {
                 Iterator<PubRepLinkrelNode> iter = rootRelNode.getParentLinkNodeList().iterator();
                 while(iter.hasNext())
                 {
                    thisParentNode = iter.next();
                    addRepoWithWhereCondition(whereConditionMap, thisParentNode);
                 }
              }

              // If no parent node has a filter condition, then check the child node
              if(whereConditionMap.size() == 0)
            	  addRepoWithWhereCondition(whereConditionMap, rootRelNode.getChildNode());

              // With no filter anywhere, no query runs and null is returned instead of a saved
              // set.
              if(whereConditionMap.size() > 0)
              {
                 String snapAlias = "B_SNAPSHOT_";
                 int rootRepoId = rootRelNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId().intValue();
                 
                 HashSet<Long> linkIdUsedSet = new HashSet<Long>();
                 // composeFromClause must run first. It fills linkIdUsedSet, and
                 // composeWhereClause emits conditions only for links found in that set.
                 String fromClause = composeFromClause(whereConditionMap, linkIdUsedSet);
                 String whereClause = composeWhereClause(whereConditionMap, linkIdUsedSet, bsession);

                 String sql = null;
                 // This branch is reached when no node produced a condition, or when one node's
                 // condition was empty. The query then returns all items of the root repository,
                 // e.g. for repository 7 "SELECT snap7.ITEM_ID FROM B_SNAPSHOT_7 snap7".
                 if((whereClause == null) || (whereClause.length() == 0))
                 {
                    sql = "SELECT snap" + rootRepoId + ".ITEM_ID " +
                          "FROM " + snapAlias + rootRepoId + " snap" + rootRepoId;
                 }
                 else
                 {
                    // The tables added by fromClause are joined row by row, so the same root
                    // ITEM_ID can appear more than once; DISTINCT collapses the repeats.
                    sql = "SELECT distinct snap" + rootRepoId + ".ITEM_ID " +
                          "FROM " + snapAlias + rootRepoId + " snap" + rootRepoId +
                          fromClause +
                          " WHERE " + whereClause;
                 }
              
                 logger.log(Level.INFO, "query: " + sql);

                 st = conn.prepareStatement(sql);
               
                 rs = st.executeQuery();
                 
                 ArrayList<Long> itemIdList = new ArrayList<Long>();
                 while (rs.next()) 
                 {
                    long itemId = rs.getLong(1);
                    itemIdList.add(new Long(itemId));
                 }
                 
                 // Unlike the three-argument overload, a saved set is created here even when the
                 // query returns no items.
                 retSavedSet = saf_.createSavedSetAndAddItems(rootRelNode.getLinkedRepo().getMasterRepository(), itemIdList, bsession);
              }
           }
           
           logger.log(Level.INFO, "Exit");
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception:  msg: " + e.getMessage());
           throw e;
       } finally {
           if (rs != null) {
               try {
                   rs.close();
               } catch (Exception e) {}
           }
               
           if (st != null) {
               try {
                   st.close();
               } catch (Exception e) {}
           }
               
           try {
               if (customConnection != null) {
                   customConnection.closeIfLocal();
               }
           }  catch (Exception e) {}    
       }
       
       return retSavedSet;
   }  

   /**
    * Returns this node's condition starting with " AND", or "" if the node has none.
    */
   private String composeThisRepoWhereClause(PubRepLinkrelNode thisNode, Bsession bsession) throws Exception
   {
      String retVal = "";
      
      logger.log(Level.FINE, "Enter");
         
      String whereClause = "";
      if(thisNode != null)
      {
         int thisRepoId = thisNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId().intValue();
         // A saved set list takes precedence. When present, the node's search configs add no
         // condition here, even though composeFromClause still adds their table.
         if((thisNode.getSavedSetList() != null) && (thisNode.getSavedSetList().size() > 0))
         {
            // This starts with " AND" so it can follow the link join text directly.
            retVal = " AND snap" + thisRepoId + ".ITEM_ID=" + "ssItem" + thisRepoId + ".ITEM_ID " +
                     "AND " + "ssItem" + thisRepoId + ".SAVED_SET_ID" + composeSavedSetIdClause(thisNode);
         }
         else
         {
            if((thisNode.getTextSearchConfigList() != null) && (thisNode.getTextSearchConfigList().size() != 0))
            {
               for(BtextSearchConfig textSearchConfig : thisNode.getTextSearchConfigList())
               {
                  // Group the search criteria by link; criteria on this repository use a null key
                  HashMap<Long, HashSet<BtextSearchConfigAttr>> linkSearchAttrMap;
                  // The map is rebuilt for each search config, so a group never mixes criteria
                  // from two configs.
                  linkSearchAttrMap = new HashMap<Long, HashSet<BtextSearchConfigAttr>>();
                  
                  if(textSearchConfig == null || textSearchConfig.getBtextSearchConfigAttrs() == null)
                     continue;
          
                  Iterator<BtextSearchConfigAttr> attrIter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
                  while(attrIter.hasNext())
                  {
                     BtextSearchConfigAttr searchConfigAttr = attrIter.next();
                     
                     Long linkId = null;
                     if(searchConfigAttr.getBlinkRelationship() == null)
                        linkId = null;
                     else
                     {
                        // Search types -700 and -701 are grouped with this repository's criteria
                        if(searchConfigAttr.getSearchTypeCode() != null && (searchConfigAttr.getSearchTypeCode().intValue() == -700 || searchConfigAttr.getSearchTypeCode().intValue() == -701))
                           linkId = null;
                        else
                           linkId = searchConfigAttr.getBlinkRelationship().getLinkRelationshipId();
                     }
   
                     HashSet<BtextSearchConfigAttr> attrSet = linkSearchAttrMap.get(linkId);
                     if(attrSet == null)
                     {
                        attrSet = new HashSet<BtextSearchConfigAttr>();
                        linkSearchAttrMap.put(linkId, attrSet);
                     }
                     attrSet.add(searchConfigAttr);
                  }
         
                  // Iterate through the map and compose the part of the where clause for the links and attributes
                  Iterator<Long> iter = linkSearchAttrMap.keySet().iterator();
                  while(iter.hasNext())
                  {
                     Long linkId = iter.next();
                     MasterRepositoryObject linkedRepositoryObj = null;
                     
                     // The null key resolves to this node's own repository.
                     if(linkId == null)
                        linkedRepositoryObj = thisNode.getLinkedRepo();
                     else
                     {
                        try
                        {
                           BlinkRelationship linkRelationship = rlf_.getLinkRelationship(linkId, true, bsession);
                           linkedRepositoryObj = rdf_.getLinkedRepositoryObj(linkRelationship, thisNode.getLinkedRepo(), bsession);
                        }
                        catch(Exception e)
                        {
                           //ignored
                        } 
                     }
            
                     BtextSearchConfig linkedRepoSearchConfig = new BtextSearchConfig();              
                     
                     if(textSearchConfig != null) {
                        linkedRepoSearchConfig.setAndOrInd(textSearchConfig.getAndOrInd());
                     }
         
                     linkedRepoSearchConfig.setBtextSearchConfigAttrs(linkSearchAttrMap.get(linkId));  
                     String clause = RepositoryDataFacade.getNewInstance().getWhereClauseForTextSearch(thisNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(), 0, linkedRepositoryObj.getMasterRepository().getRepositoryId(), linkedRepoSearchConfig, null);   
                     if(clause != null)
                     {
                        // This qualifies the column with this repository's alias, e.g. ATTR_DATA
                        // becomes m42.ATTR_DATA for repository 42. Every occurrence is replaced.
                        clause = clause.replaceAll("ATTR_DATA", "m" + thisRepoId + ".ATTR_DATA");
      
                        if((whereClause != null) && (whereClause.length() != 0))
                        {
                           whereClause += " AND ";
                        }
                        
                        // Clauses from different link groups and from different search configs are
                        // always combined with AND. A config's and/or indicator applies only
                        // inside one group.
                        whereClause += clause;
                     }
                  }
            
               }
            
               if((whereClause != null) && (whereClause.length() != 0)) {
                  // The join to the repository item table is added only when at least one search
                  // clause was produced. Otherwise the node contributes an empty string.
                  retVal = " AND snap" + thisRepoId + ".ITEM_ID=" + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + thisRepoId + ".ITEM_ID AND " + whereClause; 
               }
              
            }
         }
      }
      
      logger.log(Level.FINE, "Exit");

      return retVal;
   }

   private String composeSavedSetIdClause(PubRepLinkrelNode thisNode) throws Exception
   {
      String retVal = "";
      
      logger.log(Level.FINE, "Enter");
      
      if(thisNode != null)
      {
         // Add saved set filter condition
         ArrayList<BsavedSet> ssList = thisNode.getSavedSetListAsSavedSet();
         
         // Several ids give " IN (5,9)" and a single id gives "=5". The text is appended directly
         // after SAVED_SET_ID.
         if(ssList.size() != 1)
         {
            boolean first = true;
            Iterator<BsavedSet> iter = ssList.iterator();
            while(iter.hasNext())
            {
               if(first)
                  first = false;
               else
                  retVal += ",";
               
               BsavedSet ss = iter.next();
               retVal += ss.getSavedSetId().intValue();
            }
            
            retVal = " IN (" + retVal + ")";
         }
         else
         {
            BsavedSet ss = ssList.get(0);
            retVal = "=" + ss.getSavedSetId().intValue();
         }
      }
      
      logger.log(Level.FINE, "Exit");

      return retVal;
   }

	/**
	 * @param lr
	 * @param bsession
	 * @return the snaplib join statement to be used for linked parent and child
	 *         repositories
	 * @throws Exception
	 */
	private String composeLinkJoinClause(BlinkRelationship lr, Bsession bsession) throws Exception {

		// Sample result for two conditions: "(snap10.F_5=snap20.F_7 AND snap10.F_9='O''Brien')". A
		// null relationship or a null condition list gives "".
		String retVal = "";

		logger.log(Level.FINE, "Enter");

		if (lr != null) {
			// Only the id of the argument is used. The relationship, its parent and its children
			// are read from the reloaded object.
			lr = rlf_.getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
			Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
			// Only the first child repository is joined. An empty child set throws
			// NoSuchElementException.
			BlinkChildRepository linkChildRepository = lr.getBlinkChildRepositories().iterator().next();
			BmasterRepository childRep = linkChildRepository.getBmasterRepository();
			Long childRepoId = childRep.getMasterRepositoryId();

			String parentSnap = new StringBuilder("snap").append(parentRepoId.intValue()).toString();
			String childSnap = new StringBuilder("snap").append(childRepoId.intValue()).toString();

			List<BlinkJoinCondition> jcList = RepositoryLinkFacade.getNewInstance()
					.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);

			if (jcList != null) {
				// Parentheses are added only when there are two or more conditions. They are
				// closed at the end to match.
				if (jcList.size() > 1) {
					retVal = new StringBuilder(retVal).append("(").toString();
				}

				Iterator<BlinkJoinCondition> iter = jcList.iterator();
				while (iter.hasNext()) {
					// Every clause starts with "snapN.F_", at least eight characters, so a length
					// over 5 means a clause is already present. An empty string or the lone "("
					// never gets " AND " before it, and a skipped condition adds no separator.
					if (retVal.length() > 5) {
						retVal = new StringBuilder(retVal).append(" AND ").toString();
					}
					BlinkJoinCondition ljc = iter.next();
					String joinClause = null;
					if (ljc.getBformatAttrByParentFormatAttrId() != null) {
						joinClause = new StringBuilder(parentSnap).append(".")
								.append("F_")
								.append(ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue())
								.toString();

						if (ljc.getBformatAttrByChildFormatAttrId() != null) {
							joinClause = new StringBuilder(joinClause).append("=").append(childSnap).append(".")
									.append("F_")
									.append(ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue())
									.toString();
						} else if (ljc.getJoinValue() != null && ljc.getJoinValue().length() != 0) {
							// quotes in the value are doubled so it stays a single SQL literal
							joinClause = new StringBuilder(joinClause).append("=").append("'")
									.append(ljc.getJoinValue().replace("'", "''")).append("'").toString();
						} else {
							// A condition with no child attribute and an empty join value compares
							// the parent column with null.
							joinClause = new StringBuilder(joinClause).append(" is null").toString();
						}
					} else if (ljc.getBformatAttrByChildFormatAttrId() != null) {
						joinClause = new StringBuilder(childSnap).append(".").append("F_")
								.append(ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue()).toString();

						if (ljc.getBformatAttrByParentFormatAttrId() != null) {
							// In this branch the second operand is built from childSnap together
							// with the parent format attribute id.
							joinClause = new StringBuilder(joinClause).append("=").append(childSnap).append(".")
									.append("F_")
									.append(ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue())
									.toString();
						} else if (ljc.getJoinValue() != null && ljc.getJoinValue().length() != 0) {
							// quotes in the value are doubled so it stays a single SQL literal
							joinClause = new StringBuilder(joinClause).append("=").append("'")
									.append(ljc.getJoinValue().replace("'", "''")).append("'").toString();
						} else {
							joinClause = new StringBuilder(joinClause).append(" is null").toString();
						}
					} else {
						// A condition naming neither a parent nor a child attribute adds nothing
						// to the clause.
						continue;
					}

					retVal = new StringBuilder(retVal).append(joinClause).toString();
				}

				if (jcList.size() > 1) {
					retVal = new StringBuilder(retVal).append(")").toString();
				}
			}
		}

		logger.log(Level.FINE, "Exit");

		return retVal;
	}

	/**
	 * Adds a user preference level built from the given node to the list, then
	 * does the same for the node's parent link nodes and its child node.
	 * 
	 * @param userPref          the user preference
	 * @param userPrefLevelList the list the levels are added to
	 * @param includeAllAttr    the flag to indicate if all attributes to be
	 *                          included
	 * @param node              the node to be used as template to create the
	 *                          attributes to be saved in the level
	 * @param parentNode        the parent of the node above
	 * @param isParentRoot      the flag to indicate if the parent is root
	 * @param validationLevel   the validation level
	 * @param langSet           the language set
	 * @throws Exception
	 */
	private void addUserPrefLevel(BuserPreference userPref, ArrayList<BuserPrefLevel> userPrefLevelList,
			boolean includeAllAttr, PubRepLinkrelNode node, PubRepLinkrelNode parentNode, boolean isParentRoot,
			Long validationLevel, HashSet<Blanguage> langSet, Bsession bsession) throws Exception {

		logger.log(Level.FINE, "Enter");

		TextSearchFacade tsFacade = TextSearchFacade.getNewInstance();

		if (node != null) {

			BuserPrefLevel thisLevel = new BuserPrefLevel();
			thisLevel.setBlinkRelationship(node.getLinkToUse());

			int prevId = 0;
			// When isParentRoot is false, parentNode and its link relation must be non-null. Every
			// recursive call passes the current node with false.
			if (!isParentRoot) {
				prevId = parentNode.getPubCmRepLinkrel().getPubCmRepLinkrelId().intValue() * (-1);
			}

			// Level ids are the negated link relation ids, so link relation 17 gives level -17. A
			// child of it gets prevUserPrefLevelId -17, and a level under the root gets 0.
			thisLevel.setUserPrefLevelId(new Long((node.getPubCmRepLinkrel().getPubCmRepLinkrelId().longValue() * -1)));
			thisLevel.setPrevUserPrefLevelId(new Long(prevId));
			thisLevel.setLinkedRepoId((node.getLinkedRepo() == null) ? null
					: node.getLinkedRepo().getMasterRepository().getRepositoryId());
			thisLevel.setToken(node.getLinkToken());
			thisLevel.setBuserPreference(userPref);

			List<BtextSearchConfig> textSearchConfigList = node.getTextSearchConfigList();
			BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel,
					node.getLinkedRepo());
			// The validation-level config is appended to the list returned by the node. That list
			// is then listed with the node's own configs.
			if (textSearchConfig != null) {
				if (textSearchConfigList == null) {
					textSearchConfigList = new ArrayList<BtextSearchConfig>();
				}
				textSearchConfigList.add(textSearchConfig);
			}
			if (textSearchConfigList != null && textSearchConfigList.size() != 0) {
				Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
				while (iter.hasNext()) {
					textSearchConfig = iter.next();
					int tscId = 0;
					if (textSearchConfig.getTextSearchConfigId() != null) {
						tscId = textSearchConfig.getTextSearchConfigId().intValue();
					}

					// A config with no id, or an id of zero or less, is first stored as a
					// temporary config named "temp" plus the current time. Its new id is then
					// listed.
					if (tscId <= 0) {
						textSearchConfig.setName("temp" + System.currentTimeMillis());
						textSearchConfig.setTemporaryInd(new Long(1));
						BtextSearchConfig tsc = tsFacade.storeTextSearchConfig(textSearchConfig, bsession);
						tscId = tsc.getTextSearchConfigId().intValue();
					}
					// Ids are joined with commas in iteration order, for example "12,15".
					String idList = thisLevel.getTextSearchConfigIdList();
					if (thisLevel.getTextSearchConfigIdList() == null) {
						idList = new String();
					} else {
						idList = new StringBuilder(idList).append(",").toString();
					}
					idList = new StringBuilder(idList).append(tscId).toString();
					thisLevel.setTextSearchConfigIdList(idList);
				}
			}
			// Saved set ids are joined with commas, for example "3,8". The size check uses
			// getSavedSetList, but the ids are read from getSavedSetListAsSavedSet.
			if (node.getSavedSetList() != null && node.getSavedSetList().size() > 0) {
				boolean first = true;
				String ssIdListStr = "";

				Iterator<BsavedSet> ssIter = node.getSavedSetListAsSavedSet().iterator();
				while (ssIter.hasNext()) {
					if (first) {
						first = false;
					} else {
						ssIdListStr = new StringBuilder(ssIdListStr).append(",").toString();
					}

					BsavedSet ss = ssIter.next();
					ssIdListStr = new StringBuilder(ssIdListStr).append(ss.getSavedSetId().intValue()).toString();
				}

				thisLevel.setSavedSetIdList(ssIdListStr);
			}
			if (node.getSavedSetList2() != null && node.getSavedSetList2().size() > 0) {
				boolean first = true;
				String ssIdListStr = "";

				Iterator<BsavedSet> ssIter = node.getSavedSetList2().iterator();
				while (ssIter.hasNext()) {
					if (first) {
						first = false;
					} else {
						ssIdListStr = new StringBuilder(ssIdListStr).append(",").toString();
					}

					BsavedSet ss = ssIter.next();
					ssIdListStr = new StringBuilder(ssIdListStr).append(ss.getSavedSetId().intValue()).toString();
				}

				thisLevel.setSavedSetIdList2(ssIdListStr);
			}

			HashSet<Long> frmAttrIdSet = new HashSet<Long>();
			// Display attribute ids count down from -1 and are unique within this level. An
			// attribute with multi-language support and two languages uses three ids: one for the
			// base attribute and one for each language.
			int fId = -1;
			ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();

			if (includeAllAttr) {
				MasterRepositoryObject repoObj = node.getLinkedRepo();
				// includeAllAttr needs a non-null linked repository. Every format attribute mapped
				// to it is listed.
				Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping fmtMapping = iter.next();
					BformatAttr fAttr = fmtMapping.getBformatAttr();

					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setUserPrefDisplayAttrId(new Long(fId--));
					upda.setBformatAttr(fAttr);
					userPrefDisplayAttrList.add(upda);

					if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
						if (langSet != null) {
							Iterator<Blanguage> langIter = langSet.iterator();
							while (langIter.hasNext()) {
								Blanguage lang = langIter.next();
								upda = new BuserPrefDisplayAttr();
								upda.setUserPrefDisplayAttrId(new Long(fId--));
								upda.setBformatAttr(fAttr);
								upda.setBlanguage(lang);
								userPrefDisplayAttrList.add(upda);
							}
						}
					}
					// frmAttrIdSet holds every format attribute id already listed. The dynamic,
					// join, DAM and DAM-link sections below add only ids that are not yet in it.
					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}
			} else {
				if (node.getPubXmlAttrFormatAttrHash() != null) {
					for (BformatAttr fAttr : node.getPubXmlAttrFormatAttrHash().values()) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);

						if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
							if (langSet != null) {
								Iterator<Blanguage> langIter = langSet.iterator();
								while (langIter.hasNext()) {
									Blanguage lang = langIter.next();
									upda = new BuserPrefDisplayAttr();
									upda.setBformatAttr(fAttr);
									upda.setUserPrefDisplayAttrId(new Long(fId--));
									upda.setBlanguage(lang);
									userPrefDisplayAttrList.add(upda);
								}
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
				if (node.getKeyAttrHash() != null) {
					for (BformatAttr fAttr : node.getKeyAttrHash().values()) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);

						if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
							if (langSet != null) {
								Iterator<Blanguage> langIter = langSet.iterator();
								while (langIter.hasNext()) {
									Blanguage lang = langIter.next();
									upda = new BuserPrefDisplayAttr();
									upda.setBformatAttr(fAttr);
									upda.setUserPrefDisplayAttrId(new Long(fId--));
									upda.setBlanguage(lang);
									userPrefDisplayAttrList.add(upda);
								}
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			if (node.getPubXmlAttrItemStateSet() != null && node.getPubXmlAttrItemStateSet().size() > 0) {
				Iterator<Long> iter = node.getPubXmlAttrItemStateSet().iterator();
				while (iter.hasNext()) {
					Long stateId = iter.next();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(null);
					upda.setItemStateColumn(stateId);
					upda.setUserPrefDisplayAttrId(new Long(fId--));
					userPrefDisplayAttrList.add(upda);
				}
			}

			// grab dynamic attributes if applicable
			Long typeCode = node.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getTypeCode();
			// Dynamic attributes are gathered for context type codes 1, 22 and 23. They are also
			// gathered whenever the map rep has a non-empty dynamic control attribute list.
			boolean getDyn = ((typeCode != null)
					&& (typeCode.intValue() == 1
							|| typeCode.intValue() == 23
							|| typeCode.intValue() == 22))
					|| ((node.getPubCmRepLinkrel().getBpubContextMapRep()
							.getDynControlAttrList() != null) && (node.getPubCmRepLinkrel()
									.getBpubContextMapRep().getDynControlAttrList().length() != 0));

			if (getDyn && node.getDynAssoc() != null) {
				HashSet<String> ctrlAttrIdSet = new HashSet<String>();

				// A single dynamic control attribute takes precedence over the comma list. List
				// entries are compared as text with each id's toString, so they must be bare ids.
				if (node.getDynControlAttr() != null) {
					ctrlAttrIdSet.add(node.getDynControlAttr().getFormatAttrId().toString());
				} else if (node.getPubCmRepLinkrel().getBpubContextMapRep()
						.getDynControlAttrList() != null) {
					String[] ids = node.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList()
							.split(",");
					ctrlAttrIdSet.addAll(Arrays.asList(ids));
				}

				HashMap<Long, BrepositoryFmtAttrMapping> fmtMappingHash = node.getLinkedRepo()
						.getBrepositoryFmtAttrMappingHash();
				if (fmtMappingHash != null) {
					Iterator<BrepositoryFmtAttrMapping> iter = fmtMappingHash.values().iterator();
					while (iter.hasNext()) {
						BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
						BformatAttr fAttr = fmtAttrMapping.getBformatAttr();
						// An attribute is added when it is not yet listed and is either a control
						// attribute or has staticInd 0.
						if (!frmAttrIdSet.contains(fAttr.getFormatAttrId())
								&& (ctrlAttrIdSet.contains(fAttr.getFormatAttrId().toString())
										|| (fAttr.getStaticInd() != null && fAttr.getStaticInd().intValue() == 0))) {

							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setUserPrefDisplayAttrId(new Long(fId--));
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(fAttr.getFormatAttrId());
						}
					}
				}
			}

			// Add the parent join attributes of the extended link nodes that this
			// repository's snapshot holds
			Iterator<PubRepLinkrelNode> extIer = node.getExtenedLinkNodeList().iterator();
			while (extIer.hasNext()) {
				PubRepLinkrelNode linkNode = extIer.next();
				if (linkNode.getLinkToUse() != null && linkNode.getLinkToUse().getBlinkJoinConditions() != null) {
					Iterator<BlinkJoinCondition> joinIter = linkNode.getLinkToUse().getBlinkJoinConditions()
							.iterator();
					while (joinIter.hasNext()) {
						BlinkJoinCondition linkJoinCondition = joinIter.next();
						BformatAttr curFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
						// Only the parent-side join attributes that appear in this repository's
						// snapshot mapping are added.
						if (curFmtAttr != null && !frmAttrIdSet.contains(curFmtAttr.getFormatAttrId())
								&& node.getLinkedRepo().getSnapshotFmtAttrMappingMap().keySet()
										.contains(curFmtAttr.getFormatAttrId())) {
							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(curFmtAttr);
							upda.setUserPrefDisplayAttrId(new Long(fId--));
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(curFmtAttr.getFormatAttrId());
						}
					}
				}
			}

			// Levels over a DAM_MASTER repository always carry the DAM file path and media type
			// attributes, unless those are already listed.
			if ("DAM_MASTER"
					.equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode())) {
				PubDamInfo damInfo = damInfoFacade.getDamInfo(false);
				if (!frmAttrIdSet.contains(damInfo.getDamMasterFilePath().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterFilePath());
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterFilePath().getFormatAttrId());
				}
				if (!frmAttrIdSet.contains(damInfo.getDamMasterMediaType().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterMediaType());
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterMediaType().getFormatAttrId());
				}
			}

			if (node.getFmtAttrSetJoinToDamLink() != null && node.getFmtAttrSetJoinToDamLink().size() != 0) {
				Iterator<BformatAttr> iter = node.getFmtAttrSetJoinToDamLink().values().iterator();
				while (iter.hasNext()) {
					BformatAttr fmtAttr = iter.next();
					if (!frmAttrIdSet.contains(fmtAttr.getFormatAttrId())) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fmtAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);
						frmAttrIdSet.add(fmtAttr.getFormatAttrId());
					}
				}
			}

			// The level keeps a set, so the order built in the list is not kept.
			HashSet<BuserPrefDisplayAttr> aSet = new HashSet<BuserPrefDisplayAttr>();
			aSet.addAll(userPrefDisplayAttrList);
			thisLevel.setBuserPrefDisplayAttrs(aSet);
			// The level is added before recursing. This gives the order: this node, then its
			// parent-link subtrees, then its child chain.
			userPrefLevelList.add(thisLevel);

			// add previous levels if applicable
			if (node.getParentLinkNodeList() != null && node.getParentLinkNodeList().size() > 0) {
				Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode childNode = iter.next();
					// Each parent link node recurses with this node as its parent, so its
					// prevUserPrefLevelId points back at this level.
					addUserPrefLevel(userPref, userPrefLevelList, includeAllAttr, childNode, node, false,
							validationLevel, langSet, bsession);
				}
			}

			// add next level if applicable
			if (node.getChildNode() != null) {
				PubRepLinkrelNode childNode = node.getChildNode();
				addUserPrefLevel(userPref, userPrefLevelList, includeAllAttr, childNode, node, false, validationLevel,
						langSet, bsession);
			}
		}
		logger.log(Level.FINE, "Exit");

	}

	/**
	 * Converts the export template tree rooted at the given node into a user
	 * preference, delegating to the full overload.
	 * 
	 * @param rootNode        the root node
	 * @param includeAllAttr  the flag to indicate all attributes to be included
	 * @param validationLevel the validation level
	 * @param langSet         the language set
	 * @return the user preference
	 * @throws Exception
	 */
	public BuserPreference convertExportTemplateToUserPref(PubRepLinkrelNode rootNode, boolean includeAllAttr,
			Long validationLevel, HashSet<Blanguage> langSet, boolean rootOnly, Bsession bsession) throws Exception {
		// The two extra arguments passed to the full overload are fixed at false and true.
		return convertExportTemplateToUserPref(rootNode, includeAllAttr, validationLevel, langSet, rootOnly, false,
				true, bsession);
	}

	/**
	 * Builds a user preference (display attributes and levels) from an export template node.
	 */
	public BuserPreference convertExportTemplateToUserPref(PubRepLinkrelNode rootNode,
			boolean includeAllAttr,
			Long validationLevel,
			HashSet<Blanguage> langSet,
			boolean rootOnly,    // stop as soon as I reach the root
			boolean forGetRootItem,
			boolean storeIt,
			Bsession bsession
			)
			throws Exception {
		BuserPreference returnUserPref = null;

		logger.log (Level.FINE, "Enter");
		try {
			if(rootNode == null) {
				logger.log(Level.FINE,"Exit");
				return returnUserPref;
			}
			UserPreferenceFacade upFacade = UserPreferenceFacade.getNewInstance();

			// Format attribute ids already added. Each later section checks this set so an
			// attribute reaches the preference once, and the earlier section decides whether it
			// also gets per-language entries.
			HashSet<Long> frmAttrIdSet = new HashSet<Long>();

			// Create a BuserPreference with a unique name
			returnUserPref = new BuserPreference();
			String name = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getName();
			BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
			returnUserPref.setName(name + DataAccessHelper.generateUUID());
			returnUserPref.setBuser(bsession.getBuser());
			returnUserPref.setBmasterRepository(masterRep);
			returnUserPref.setUsageInd(1);

			Set<BuserPrefDisplayAttr> userPrefDisplayAttrList = new HashSet<BuserPrefDisplayAttr>();

			long id = -1;
			// When every attribute is included, the template's attributes and key attributes are
			// not added separately.
			if (includeAllAttr) {
				// add all attrs
				MasterRepositoryObject repoObj = rootNode.getLinkedRepo();

				Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping fmtMapping = iter.next();
					BformatAttr fAttr = fmtMapping.getBformatAttr();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(fAttr);
					// Each new display attribute takes the next negative id (-1, -2, ...), marking
					// it as temporary. An attribute with multi-language support and two selected
					// languages uses three ids: one without a language, then one per language.
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					// is Multilang supported?
					if (fAttr.getMultiLangSupportInd() != null &&
							fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
						// add user pref attr for each selected lang
						Iterator<Blanguage> langIter = langSet.iterator();
						while(langIter.hasNext()) {
							Blanguage lang = langIter.next();  
							upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setBlanguage(lang);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
						}
					}

					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}
			} else if(!forGetRootItem && rootNode.getPubXmlAttrFormatAttrHash()!=null && rootNode.getPubXmlAttrFormatAttrHash().size() > 0 ) {
				// add attributes in export template
				for(BformatAttr fAttr: rootNode.getPubXmlAttrFormatAttrHash().values()) {
					if(frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
						continue;
					}
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(fAttr);
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					// is Multilang supported?
					if (fAttr.getMultiLangSupportInd() != null &&
							fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
						// add user pref attr for each selected lang
						Iterator<Blanguage> langIter = langSet.iterator();
						while(langIter.hasNext()) {
							Blanguage lang = langIter.next();  
							upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setBlanguage(lang);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
						}
					}
					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}

				// add key attributes if not already added
				if(rootNode.getKeyAttrHash() != null ) {
					for(BformatAttr fAttr: rootNode.getKeyAttrHash().values()) {
						if(frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
							continue;
						}
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(id--);
						userPrefDisplayAttrList.add(upda);
						// is Multilang supported?
						if (fAttr.getMultiLangSupportInd() != null &&
								fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
							// add user pref attr for each selected lang
							Iterator<Blanguage> langIter = langSet.iterator();
							while(langIter.hasNext()) {
								Blanguage lang = langIter.next();  
								upda = new BuserPrefDisplayAttr();
								upda.setBformatAttr(fAttr);
								upda.setBlanguage(lang);
								upda.setUserPrefDisplayAttrId(id--);
								userPrefDisplayAttrList.add(upda);
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			// The root-item lookup gets only the -106 state column, the same one
			// convertToUserPrefForGetRootItem adds, and ignores the template's item states.
			if(forGetRootItem) {
				Long stateId =  -106L;
				BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
				upda.setBformatAttr(null);	// not real attr
				upda.setItemStateColumn(stateId);

				upda.setUserPrefDisplayAttrId(id--);
				userPrefDisplayAttrList.add(upda);
			} else if(rootNode.getPubXmlAttrItemStateSet()!= null && rootNode.getPubXmlAttrItemStateSet().size() > 0) {
				// add item states
				Iterator<Long> iter = rootNode.getPubXmlAttrItemStateSet().iterator();
				while( iter.hasNext()) {
					Long stateId =  iter.next();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(null);	// not real attr
					upda.setItemStateColumn(stateId);

					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
				}
			}

			// DAM master repositories always carry the file path and media type attributes, even
			// when the template leaves them out.
			if ("DAM_MASTER".equals(rootNode.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode())) {
				// make sure DAM attr are included if not already added
				PubDamInfo damInfo = damInfoFacade.getDamInfo(false);

				if(!frmAttrIdSet.contains(damInfo.getDamMasterFilePath().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterFilePath());
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterFilePath().getFormatAttrId());
				}

				if(!frmAttrIdSet.contains(damInfo.getDamMasterMediaType().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterMediaType());
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterMediaType().getFormatAttrId());
				}
			}


			Long typeCode = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getTypeCode();
			Long splitInd = rootNode.getPubCmRepLinkrel().getSplitFileInd();
			boolean getDyn = false;
			if(!forGetRootItem) {
				// Dynamic attributes are gathered for type codes 1, 11, 12, 13, 22 and 23, for a
				// non-empty dynamic control list, or when the split-file indicator is 1. They are
				// never gathered for the root-item lookup.
				getDyn = ((typeCode != null &&
						((typeCode.intValue() == 1)
								||(typeCode.intValue() == 23)
								||(typeCode.intValue() == 11)
								||(typeCode.intValue() == 12)
								||(typeCode.intValue() == 13)
								||(typeCode.intValue() == 22)
								) )
								||(( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList() != null)
										&&( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList().length() != 0))
										||(splitInd != null && splitInd.longValue() == 1L)
										);
			}
			if(getDyn &&
					(rootNode.getDynAssoc() != null)) {
				// gather Dynamic Assoc dyn attr key attrs
				HashSet<String> ctrlAttrIdSet = new HashSet<String>();
				if( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList() != null ) {
					// Entries are compared with the attribute id's toString, so the list must hold
					// plain decimal ids with no spaces. "12,34" matches ids 12 and 34.
					String[] ids = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList().split(",");
					ctrlAttrIdSet.addAll(Arrays.asList(ids));
				}

				HashMap<Long, BrepositoryFmtAttrMapping> fmtMappingHash = rootNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash();
				if(fmtMappingHash != null) {
					Iterator<BrepositoryFmtAttrMapping> iter = fmtMappingHash.values().iterator();
					while(iter.hasNext()) {
						BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
						BformatAttr fAttr = fmtAttrMapping.getBformatAttr();
						if(!frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
							// An attribute with a null static indicator is taken only if it is
							// named in the control list.
							if(ctrlAttrIdSet.contains(fAttr.getFormatAttrId().toString())
									|| ((fAttr.getStaticInd() != null) && (fAttr.getStaticInd().intValue() == 0))
									) {
								BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
								upda.setBformatAttr(fAttr);
								upda.setUserPrefDisplayAttrId(id--);
								userPrefDisplayAttrList.add(upda);

								// is Multilang supported?
								if (fAttr.getMultiLangSupportInd() != null &&
										fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
									// add user pref attr for each selected lang
									Iterator<Blanguage> langIter = langSet.iterator();
									while(langIter.hasNext()) {
										Blanguage lang = langIter.next();  
										upda = new BuserPrefDisplayAttr();
										upda.setBformatAttr(fAttr);
										upda.setBlanguage(lang);
										upda.setUserPrefDisplayAttrId(id--);
										userPrefDisplayAttrList.add(upda);
									}
								}

								frmAttrIdSet.add(fAttr.getFormatAttrId());
							}
						}
					}
				}
			}

			// make sure key attr from path are included
			Iterator<PubRepLinkrelNode> extIer = rootNode.getExtenedLinkNodeList().iterator();
			while(extIer.hasNext()) {
				PubRepLinkrelNode linkNode = extIer.next();
				if(linkNode.getLinkToUse() != null &&
						(linkNode.getLinkToUse().getBlinkJoinConditions() != null)) {
					Iterator<BlinkJoinCondition> joinIter = linkNode.getLinkToUse().getBlinkJoinConditions().iterator();
					while(joinIter.hasNext()) {
						BlinkJoinCondition linkJoinCondition = joinIter.next();
						BformatAttr curFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
						if(curFmtAttr != null &&
								!frmAttrIdSet.contains(curFmtAttr.getFormatAttrId()) && 
								rootNode.getLinkedRepo().getSnapshotFmtAttrMappingMap().keySet().contains(curFmtAttr.getFormatAttrId())) {
							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(curFmtAttr);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(curFmtAttr.getFormatAttrId());
						}
					}
				}
			}

			// add the attributes that join to the DAM link if we don't have them yet
			if(rootNode.getFmtAttrSetJoinToDamLink() !=null && rootNode.getFmtAttrSetJoinToDamLink().size() > 0) {
				Iterator<BformatAttr> iter = rootNode.getFmtAttrSetJoinToDamLink().values().iterator();
				while(iter.hasNext()) {
					BformatAttr fAttr = iter.next();
					if(!frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(id--);
						userPrefDisplayAttrList.add(upda);
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			// if I only need to get the root
			// we fill in userPrefAttr list to user pref and return
			if(rootOnly) {
				Set<BuserPrefDisplayAttr> displayAttrSet = new HashSet<BuserPrefDisplayAttr>(userPrefDisplayAttrList);
				returnUserPref.setBuserPrefDisplayAttrs(displayAttrSet);
				return returnUserPref;
			}

			if (storeIt) {
				// The stored preference replaces the local object, so the levels built below
				// attach to the persisted one.
				returnUserPref = upFacade.storeUserPreference(returnUserPref, 
						userPrefDisplayAttrList,
						new ArrayList<>(), 
						new ArrayList<>(), bsession);
			} else {
				// just set display attr to the user pref object
				returnUserPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrList);
			} 

			// Add in level to link to root and all children
			ArrayList<BuserPrefLevel> userPrefLevelList = new ArrayList<BuserPrefLevel>();

			// Do parent path first and roll down to children
			if( rootNode.getParentLinkNodeList() != null ) {
				Iterator<PubRepLinkrelNode> iter = rootNode.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode curNode = iter.next();
					addUserPrefLevel(returnUserPref, userPrefLevelList,
							includeAllAttr, curNode,
							rootNode, 
							true,  // generate, forExport
							validationLevel, langSet, bsession); 
				}

			}
			if(rootNode.getChildNode() != null) {
				PubRepLinkrelNode curNode = rootNode.getChildNode();
				addUserPrefLevel(returnUserPref, userPrefLevelList,
						includeAllAttr, curNode,
						rootNode, 
						true,  // generate, forExport
						validationLevel, langSet, bsession);
			}

			if(storeIt) {
				upFacade.storeUserPrefLevels(returnUserPref, userPrefLevelList, bsession);
                // The preference is reloaded after its levels are stored. Its levels are then
                // replaced by the local list, and the usage indicator is set back to 1.
                returnUserPref = upFacade.getUserPreference(returnUserPref.getUserPreferenceId(), bsession);
			}

			returnUserPref.setBuserPrefLevels(new HashSet<BuserPrefLevel>(userPrefLevelList));
			returnUserPref.setUsageInd(1);

		} catch (Exception e) {
			// Rethrown unchanged, so the Exit log line is skipped on failure.
			throw e;
		}
		logger.log(Level.FINE,"Exit");
		return returnUserPref;
	}

	/**
	 * Builds a non-persisted user preference holding only the levels that have
	 * text search configs or saved sets.
	 */
	private BuserPreference convertToUserPrefForGetRootItem(PubRepLinkrelNode rootNode, Bsession bsession) throws Exception {
		BuserPreference returnUserPref = null;

		logger.log (Level.FINE, "Enter");
		try {
			if(rootNode == null) {
				logger.log(Level.FINE,"Exit");
				return returnUserPref;
			}
			UserPreferenceFacade upFacade = UserPreferenceFacade.getNewInstance();

			HashSet<Long> frmAttrIdSet = new HashSet<Long>();

			// Create a BuserPreference with a unique name
			returnUserPref = new BuserPreference();
			String name = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getName();
			BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
			returnUserPref.setName(name + DataAccessHelper.generateUUID());
			returnUserPref.setBuser(bsession.getBuser());
			returnUserPref.setBmasterRepository(masterRep);
			returnUserPref.setUsageInd(1);

			// add current work item state column
			ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
			BuserPrefDisplayAttr dispAttr = new BuserPrefDisplayAttr();
			dispAttr.setItemStateColumn(-106L);
			userPrefDisplayAttrList.add(dispAttr);		


			// Add in level to link to root and all children
			ArrayList<BuserPrefLevel> userPrefLevelList = new ArrayList<BuserPrefLevel>();

			// Do parent path first and roll down to children
			if( rootNode.getParentLinkNodeList() != null ) {
				Iterator<PubRepLinkrelNode> iter = rootNode.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode curNode = iter.next();
					// A level is added only for nodes that have text search configs or saved sets.
					// A node with neither contributes no level.
					if((curNode.getTextSearchConfigList() != null && curNode.getTextSearchConfigList().size() != 0) ||
							(curNode.getSavedSetList() != null && curNode.getSavedSetList().size() != 0)) {
						addUserPrefLevel(returnUserPref, userPrefLevelList,
								true,   // includeAllAttr
								curNode,
								rootNode, 
								true,   // generate, forExport
								null, null, bsession);  // validation level, language set
					}
				}

			}
			if(rootNode.getChildNode() != null) {
				PubRepLinkrelNode curNode = rootNode.getChildNode();
				if((curNode.getTextSearchConfigList() != null && curNode.getTextSearchConfigList().size() != 0) ||
						(curNode.getSavedSetList() != null && curNode.getSavedSetList().size() != 0)) {
					addUserPrefLevel(returnUserPref, userPrefLevelList,
							true,      // includeAllAttr
							curNode,
							rootNode, 
							true,      // generate, forExport
							null, null, bsession); // validation level, language set
				}
			}

			// turn the temporary negative level ids positive, as this user pref is not persisted
			if(userPrefLevelList != null) {
				for(BuserPrefLevel level: userPrefLevelList) {
					// Each level is given an empty display attribute set and points back to this
					// preference.
					level.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>());
					level.setBuserPreference(returnUserPref);

					if(level.getUserPrefLevelId() != null && level.getUserPrefLevelId().intValue() < 0) {
						// Negating both the level id and its previous-level id keeps the chain
						// intact. A level -2 whose previous level is -1 becomes level 2 with
						// previous level 1.
						int id = level.getUserPrefLevelId().intValue()*-1;
						level.setUserPrefLevelId((long) id);
					}
					if(level.getPrevUserPrefLevelId() != null && level.getPrevUserPrefLevelId().intValue() < 0) {
						int id = level.getPrevUserPrefLevelId().intValue()*-1;
						level.setPrevUserPrefLevelId((long) id);
					}
				}
			}
			returnUserPref.setBuserPrefLevels(new HashSet<BuserPrefLevel>(userPrefLevelList));
			returnUserPref.setUsageInd(1);

		} catch (Exception e) {
			throw e;
		}
		logger.log(Level.FINE,"Exit");
		return returnUserPref;
	}

	/**
	 * Splits the item data by linked relationship short name and assigns the
	 * linked items to the matching PubItemInfoObj.
	 */
	public boolean setupItemDataFromMultiRepo(CustomRepositoryItem item,
			PubRepLinkrelNode rootNode,
			Bpublication publication,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			boolean isAccessory,
			HashSet<Long> publicationDeatilItemIdSet,
			Long codeSetDetailId,
			String nodeValue,
			HashMap<String, String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, Bsession bsession) throws CatalogException, Exception {
		// Never changes, so this method always returns true.
		boolean doPublish=true;
		if(rootNode == null) {
			return doPublish;
		}
		
		// if we don't have an id then we need to clear all structure but root linked repo
		if(item == null || item.getItemId() == null || item.getItemId() <= 0) {
			clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
			return doPublish;
		}

		String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();

		HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();

		// go through item structure and parse out into separate repoItems per short name

		Iterator<String> iter = item.getItemMap().keySet().iterator();
		while(iter.hasNext()) {
			String key  = iter.next();
			// Keys starting with "F_" belong to the root relationship. Any other key must be
			// "linkId:attrName", split at the first colon. "42:F_COLOR" gives link id "42" and
			// attribute "F_COLOR". A key without a colon, or one that starts with a colon, is
			// skipped.
			if(key.startsWith("F_")) {
				addAttrDataToHash(itemHash, rootShortName, key, item.getItemMap().get(key));
			} else {
				// key in form of linkId:formatAttrName
				int sepInd = key.indexOf(':');
				if(sepInd > 0) {
					String linkIdStr = key.substring(0, sepInd);
					if(linkIdStr !=  null) {
						// we need to lookup linkRel from link Rel Hash via linkIdKey
						String shortName = linkIdToShortNameHash.get(linkIdStr);

						String attrFName = key.substring(sepInd+1);
						addAttrDataToHash(itemHash, shortName, attrFName, item.getItemMap().get(key));
					}
				}
			}
		}

		// make sure we have at least one object for root at least for snapshot columns
		CustomRepositoryItem rootItem = itemHash.get(rootShortName);
		// If no root attributes were found, the root gets a placeholder with the item's id and an
		// empty map, so item states and the root id are still recorded.
		if(rootItem == null) {
			rootItem = new CustomRepositoryItem();
			rootItem.setItemId(item.getItemId());
			rootItem.setItemMap(new HashMap<>());
			itemHash.put(rootShortName, rootItem);
		}
		
		// move itemStates into rootRowAttr
		rootItem.copyItemStates(item);
		rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
		// The root id is recorded as published even when the item held no root attributes.
		publishedItemIdSet.add(rootItem.getItemId());

		// need to iterate thru all linked relationships in hash and fill the corresponding PubItemInfoObj
		// for all the linked rel nodes.
		iter = repLinkRelInfoHash.keySet().iterator();
		while(iter.hasNext()) {
			String shortName = iter.next();
			PubRepLinkrelInfoObj repLinkrelInfoObj =  repLinkRelInfoHash.get(shortName);

			if(repLinkrelInfoObj == null) {
				// this should not happen
				continue;
			}

			PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			// Returning here leaves the remaining entries with their old linked item lists, while
			// entries already visited have been reset.
			if(itemInfo == null ) {
				// something wrong
				return doPublish;
			}

			// we always clear out existing linked items
			ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			// The list is set before the item check, so a relationship with no data ends with an
			// empty list rather than its previous items.
			itemInfo.setLinkedItemList(itemList);


			CustomRepositoryItem curItem = itemHash.get(shortName); 

			// Only a null or zero item id is skipped.
			if(curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
				continue;
			}
			itemList.add(curItem);
			curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(curItem.getItemId());
		}
		return doPublish;
	}

    /*
     * Splits the attributes of the given item by link short name and sets up
     * the linked item list of each link info in repLinkRelInfoHash.
     */
    public boolean setupItemDataFromMultiRepo(CustomRepositoryItem item,
            Cache<Long, CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
            Bpublication publication, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
            boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
            String nodeValue, HashMap<String, String> linkIdToShortNameHash,
            HashSet<Long> publishedItemIdSet, Bsession bsession) throws CatalogException,
            Exception {
        // A null root node is treated as success. An item without a positive id is also treated as
        // success, after the link infos are cleared.
        if (rootNode == null) {
            return true;
        }
        if (item == null || item.getItemId() == null || item.getItemId() <= 0) {
            // is there an item to start with?
            clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
            return true;
        }
        String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
        // hash of items keyed by short name
        HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();
        CustomRepositoryItem rootItem = new CustomRepositoryItem();
        rootItem.setItemMap(new HashMap());
        rootItem.copyItemStates(item);
        itemHash.put(rootShortName, rootItem);
        // split attributes by link short name
        Iterator<String> iter = item.getItemMap().keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Keys starting with F_ belong to the root item. Other keys have the form
            // linkId:attribute and are routed by the short name of that link id. Keys with no ':'
            // after the first character, or with an unmapped link id, are dropped, because
            // addAttrDataToHash ignores a null short name.
            if (key.startsWith("F_")) {
                // this is root itemValue
                addAttrDataToHash(itemHash, rootShortName, key,
                        item.getItemMap().get(key));
            } else {
                int sepInd = key.indexOf(':');
                if (sepInd > 0) {
                    String linkIdStr = key.substring(0, sepInd);
                    if (linkIdStr != null) {
                        String shortName = linkIdToShortNameHash.get(linkIdStr);
                        String attrFName = key.substring(sepInd + 1);
                        addAttrDataToHash(itemHash, shortName, attrFName,
                                item.getItemMap().get(key));
                    }
                }
            }
        }
        // with a cache, use the cached or stored root item instead
        rootItem = itemHash.get(rootShortName);
        if (itemCache != null) {
            Long itemId = item.getItemId();
            if (itemId == null || itemId.intValue() == 0) {
                // no item -> nothing to do
            } else {
                rootItem = itemCache.getIfPresent(itemId);
                if (rootItem == null) {
                    rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
                    itemCache.put(itemId, rootItem);
                }
                itemHash.put(rootShortName, rootItem);
            }
        }
        if (rootItem == null) {
            return true; // no root item -> nothing to do
        }
        // The id and repository id come from the input item and the root node, overriding what the
        // cached or fetched copy carries. The id is then recorded as published.
        rootItem.setItemId(item.getItemId());
        rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
        publishedItemIdSet.add(rootItem.getItemId());
        iter = repLinkRelInfoHash.keySet().iterator();
        // loop through hash to find link related items
        while (iter.hasNext()) {
            String shortName = iter.next();
            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
            if (repLinkrelInfoObj != null) {
                PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
                if (itemInfo == null) {
                    // A link info without item info ends the whole loop and returns true, so link
                    // infos not yet visited keep whatever linked item list they had.
                    return true;
                }
                ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
                itemInfo.setLinkedItemList(itemList);
                CustomRepositoryItem curItem = itemHash.get(shortName);
                // Only a linked item with a non-zero id is published and stamped with its link's
                // repository id.
                if (curItem != null && curItem.getItemId() != null
                        && curItem.getItemId().intValue() != 0) {
                    itemList.add(curItem);
                    curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo()
                            .getMasterRepository().getRepositoryId());
                    publishedItemIdSet.add(curItem.getItemId());
                }
                Long itemId = new Long(0);
                if (curItem != null) itemId = curItem.getItemId();
                if (itemId == null || itemId.intValue() == 0) {
                    // this link info does not have item -> clear
                    curItem = null;
                } else {
                    if (itemCache != null) {
                        curItem = itemCache.getIfPresent(itemId);
                        if (curItem == null) {
                            curItem = rdf_.getItem(itemId, (Long) null, bsession);
                            itemCache.put(itemId, curItem);
                        }
                    }
                }
                // The list is rebuilt to hold exactly one entry for this link: the cached or
                // fetched item when a cache is given, the split item otherwise, or null when the
                // link has no item id.
                itemList.clear();
                itemList.add(curItem);
                itemHash.put(shortName, curItem);
            }
        }
        return true;
    }

    public void addAttrDataToHash(HashMap<String, CustomRepositoryItem> itemHash, String shortName,
            String key, CustomFormatAttrValue attrValue) {
        if (itemHash == null || shortName == null || key == null) {
            return;
        }
        // Items are created on first use per short name, so all attributes for one link accumulate
        // in a single item.
        CustomRepositoryItem item = itemHash.get(shortName);
        if (item == null) {
            item = new CustomRepositoryItem();
            item.setItemMap(new HashMap());
            itemHash.put(shortName, item);
        }
        // ITEM_ID sets the item's id rather than becoming an attribute. An empty or null value
        // leaves the id unset, and a non-numeric one throws NumberFormatException.
        if ("ITEM_ID".equals(key)) {
            // handle item: -> separate from attributes
            if (attrValue != null && attrValue.getValue() != null
                    && attrValue.getValue().length() != 0) {
                item.setItemId(Long.valueOf(attrValue.getValue()));
            }
        } else {
            item.getItemMap().put(key, attrValue);
        }
    }

    // end addAttrDataToHash
    private List<BpubXmlAttr> getXmlAttrListFromPubSpec(PubSpecObj pubSpecObj,
            BpubContextMapRep pubContextMapRep) {
        List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
        // Missing image contexts or image types return null, not an empty list. Otherwise one
        // attribute is built per context and type pair; for example, 2 contexts and 3 types give
        // 6.
        if (pubSpecObj == null || pubSpecObj.getImageContextHash() == null
                || pubSpecObj.getImageContextHash().size() == 0
                || pubSpecObj.getImageTypeSet() == null
                || pubSpecObj.getImageTypeSet().size() == 0) {
            return null;
        }
        Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
        while (imageContextIter.hasNext()) {
            String imageContext = imageContextIter.next();
            Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
            while (typeIter.hasNext()) {
                String imageType = typeIter.next();
                BpubXmlAttr xmlAttr = new BpubXmlAttr();
                xmlAttr.setBpubContextMapRep(pubContextMapRep);
                xmlAttr.setImageContextName(imageContext);
                xmlAttr.setImageTypeName(imageType);
                xmlAttr.setColumnType(new Long(1));
                xmlAttrList.add(xmlAttr);
            }
        }
        return xmlAttrList;
    }

    public int getPrintHierarchyFromFile(String publishInputFQName,
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHierHash,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            Bsession bsession) throws Exception {
        CsvReader csvReader = null;
        Charset charset = null;
        int maxLevel = 0;
        if (publishInputFQName == null || publishInputFQName.length() == 0) {
            return maxLevel;
        }
        // The charset is resolved before the file is opened, so an unknown default.encoding is
        // logged with the session's localized message and rethrown.
        try {
            charset = Charset.forName(defaultInputEncoding);
        } catch (UnsupportedCharsetException e) {
            logger.severe(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.error.unsupported.encoding", bsession),
                    defaultInputEncoding));
            throw e;
        }
        try {
            csvReader = new CsvReader(publishInputFQName, ',', charset);
            csvReader.readHeaders();
            String[] inputHeaders = csvReader.getHeaders();
            if (inputHeaders == null || inputHeaders.length == 0) {
                return maxLevel;
            }
            String itemHeaderPrefix = null;
            for (int i = 0; i < inputHeaders.length; i++) {
                String header = inputHeaders[i];
                // Only headers whose suffix parses as an integer count. SubCategory_2_ID or
                // SubCategory_2_Sort fail to parse and never raise the level.
                if (header.startsWith("SubCategory_")) {
                    String levelStr = header.substring("SubCategory_".length());
                    if (levelStr != null) {
                        try {
                            int level = Integer.parseInt(levelStr);
                            if (maxLevel < level) {
                                maxLevel = level;
                            }
                        } catch (Exception e) {
                            // ignore non-numeric level suffix
                        }
                    }
                } else if (header.endsWith(PK_PREFIX + "1" + PK_SUFIX)
                        && !header.equalsIgnoreCase(PK_PREFIX + "1" + PK_SUFIX)) {
                    int idx = header.indexOf(PK_PREFIX + "1" + PK_SUFIX);
                    itemHeaderPrefix = header.substring(0, idx);
                }
            }
            while (csvReader.readRecord()) {
                String nodeStr = csvReader.get("Category");
                // Rows lacking Category, Category_ID or Category_Sort are skipped. A non-numeric
                // ID or sort value throws NumberFormatException out of this method.
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
                codeDetailObj.setCode(nodeStr);
                nodeStr = csvReader.get("Category_ID");
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                codeDetailObj.setCodeSetDetailId(new Long(nodeStr));
                nodeStr = csvReader.get("Category_Sort");
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                codeDetailObj.setSequenceNum(new Long(nodeStr));
                // Rows share a sub-hierarchy only when their CodeSetDetailObject keys compare
                // equal. Otherwise each row starts a new top-level entry.
                LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> subHash = (LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>) printHierHash
                        .get(codeDetailObj);
                if (subHash == null) {
                    subHash = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
                    printHierHash.put(codeDetailObj, subHash);
                }
                String idPath = "C" + codeDetailObj.getCodeSetDetailId();
                codeDetailObj.setIdPath(idPath);
                addNodeToPrintHierarchy(csvReader, subHash, prodPKHash, idPath, 1, maxLevel,
                        itemHeaderPrefix);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every exit, including the early return for an empty header row, so the
            // reader is closed whenever it was opened.
            if (csvReader != null) {
                csvReader.close();
            }
        }
        // The count includes the top Category column, so headers up to SubCategory_3 give 3 + 1 =
        // 4. An empty file name or a file without headers returns 0 instead.
        return maxLevel + 1;
    }

    // end getPrintHierarchyFromFile
    @SuppressWarnings("unchecked")
    private void addNodeToPrintHierarchy(
            CsvReader csvReader,
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> codeHash,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            String idPath, int level, int maxLevel, String itemHeaderPrefix) throws Exception {
        if (level > maxLevel) {
            // at level > maxLevel item level is reached
            getProdAndItemFromFile(csvReader, prodPKHash, idPath, itemHeaderPrefix);
            return;
        }
        String nodeStr = csvReader.get("SubCategory_" + level);
        // The first empty level ends the descent, so a row can attach its product at a path
        // shallower than maxLevel.
        if (nodeStr == null || nodeStr.length() == 0) {
            // no node at current level -> no sense to continue
            getProdAndItemFromFile(csvReader, prodPKHash, idPath, itemHeaderPrefix);
            return;
        }
        CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
        codeDetailObj.setCode(nodeStr);
        nodeStr = csvReader.get("SubCategory_" + level + "_ID");
        if (nodeStr != null && nodeStr.length() != 0) {
            codeDetailObj.setCodeSetDetailId(new Long(nodeStr));
        }
        nodeStr = csvReader.get("SubCategory_" + level + "_Sort");
        if (nodeStr != null && nodeStr.length() != 0) {
            codeDetailObj.setSequenceNum(new Long(nodeStr));
        }
        LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> subHash = (LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>) codeHash
                .get(codeDetailObj);
        if (subHash == null) {
            subHash = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
            codeHash.put(codeDetailObj, subHash);
        }
        // A level with no _ID value adds "Cnull" to the path, because Java concatenates the null
        // id as text. For example, ids 10 and 25 give "C10C25".
        idPath = idPath + "C" + codeDetailObj.getCodeSetDetailId();
        codeDetailObj.setIdPath(idPath);
        addNodeToPrintHierarchy(csvReader, subHash, prodPKHash, idPath, level + 1, maxLevel,
                itemHeaderPrefix);
    }

    private void getProdAndItemFromFile(CsvReader csvReader,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            String idPath, String itemHeaderPrefix) throws Exception {
        // at any code path level products should be leaf nodes
        LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
        if (prodHash == null) {
            prodHash = new LinkedHashMap<String, ItemFromEnableFile>();
            prodPKHash.put(idPath, prodHash);
        }
        String prodSort = csvReader.get("Product_Sort");
        // Products are keyed by Product_Sort within one id path. Only the first row for a given
        // sort value sets the product's five keys; later rows with the same sort only add items.
        ItemFromEnableFile productFromFile = prodHash.get(prodSort);
        if (productFromFile == null) {
            productFromFile = new ItemFromEnableFile();
            productFromFile.getPkHash().put(new Long(1),
                    getPkValueFroFile(csvReader, PK_PREFIX + "1" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(2),
                    getPkValueFroFile(csvReader, PK_PREFIX + "2" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(3),
                    getPkValueFroFile(csvReader, PK_PREFIX + "3" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(4),
                    getPkValueFroFile(csvReader, PK_PREFIX + "4" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(5),
                    getPkValueFroFile(csvReader, PK_PREFIX + "5" + PK_SUFIX));
            prodHash.put(prodSort, productFromFile);
        }
        String pk1 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "1" + PK_SUFIX);
        String pk2 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "2" + PK_SUFIX);
        String pk3 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "3" + PK_SUFIX);
        String pk4 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "4" + PK_SUFIX);
        String pk5 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "5" + PK_SUFIX);
        // A row adds an item only if at least one of its five prefixed key values is non-empty.
        // Rows with none describe just the product.
        if (((pk1 != null && pk1.length() != 0) || (pk2 != null && pk2.length() != 0)
                || (pk3 != null && pk3.length() != 0) || (pk4 != null && pk4.length() != 0) || (pk5 != null && pk5
                    .length() != 0))) {
            ItemFromEnableFile itemFromFile = new ItemFromEnableFile();
            itemFromFile.getPkHash().put(new Long(1), pk1);
            itemFromFile.getPkHash().put(new Long(2), pk2);
            itemFromFile.getPkHash().put(new Long(3), pk3);
            itemFromFile.getPkHash().put(new Long(4), pk4);
            itemFromFile.getPkHash().put(new Long(5), pk5);
            String itemSort = csvReader.get("Item_Sort");
            if (productFromFile.getItemHash() == null) {
                productFromFile.setItemHash(new HashMap());
            }
            // Items are keyed by Item_Sort, so a later row with the same Item_Sort under the same
            // product replaces the earlier item.
            productFromFile.getItemHash().put(itemSort, itemFromFile);
        }
    }

    // end getProdAndItemFromFile
    public BsavedSet createSavedSetWithEnableItem(PubSpecObj pubSpecObj, PubRepLinkrelNode rootNode,
            Long userRepoTypeInd, Bsession bsession) throws Exception {
        Long useItemRepoId = null;
        // check for staging/production
        MasterRepositoryObject itemRepoObj = rf_.getMasterRepository(pubSpecObj.getItemRepoId(),
                bsession);
        Long stagingInd = itemRepoObj.getMasterRepository().getStagingProductionInd();
        // When the item repository is marked staging or production and that marking differs from
        // the requested type, its partner repository is used instead. Without a partner this
        // throws.
        if (stagingInd != null && stagingInd.intValue() != 0 && userRepoTypeInd != null
                && stagingInd.intValue() != userRepoTypeInd.intValue()) {
            useItemRepoId = itemRepoObj.getMasterRepository().getStagingProdPartnerRepoId();
            if (useItemRepoId == null) {
                throw new Exception("Staging repository "
                        + itemRepoObj.getMasterRepository().getName()
                        + " does not have a production repository");
            }
        } else {
            useItemRepoId = pubSpecObj.getItemRepoId();
        }
        BsavedSet enableItemSavedSet = saf_.createSavedSetAndAddItems(useItemRepoId, null, true,
                bsession);
        // Without parent link nodes the saved set is still created and returned.
        if (rootNode.getParentLinkNodeList() == null) {
            return enableItemSavedSet;
        }
        Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
        while (nodeIter.hasNext()) {
            PubRepLinkrelNode node = nodeIter.next();
            // The new saved set is attached to every parent link node bound to the chosen
            // repository, comparing the ids by int value. Other parent nodes are left untouched.
            if (node.getLinkedRepo() != null
                    && node.getLinkedRepo().getMasterRepository().getRepositoryId().intValue() == useItemRepoId
                            .intValue()) {
                ArrayList<BsavedSet> savedSetList = node.getSavedSetList2();
                if (savedSetList == null) {
                    savedSetList = new ArrayList<BsavedSet>();
                    node.setSavedSetList2(savedSetList);
                }
                savedSetList.add(enableItemSavedSet);
            }
            // end if
        }
        // end while
        return enableItemSavedSet;
    }

    // end createSavedSetWithEnableItem
    public HashMap<String, String> getLinkIdToShortNameHash(PubRepLinkrelNode node,
            HashMap<String, String> linkIdHash) {
        if (node == null) {
            return linkIdHash;
        }
        if (node.getLinkToUse() != null) {
            // The key is "L_" plus the link relationship id plus the link token when present; for
            // example, id 42 and token "A" give "L_42A". A node without a link to use adds
            // nothing, but its child and parents are still visited.
            String linkIdString = "L_" + node.getLinkToUse().getLinkRelationshipId();
            if (node.getLinkToken() != null) {
                linkIdString = linkIdString + node.getLinkToken();
            }
            linkIdHash.put(linkIdString, node.getPubCmRepLinkrel().getShortName());
        }
        // The child is visited before the parents, so when two nodes produce the same key, the one
        // visited last keeps its short name.
        getLinkIdToShortNameHash(node.getChildNode(), linkIdHash);
        if (node.getParentLinkNodeList() != null) {
            Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
            while (iter.hasNext()) {
                PubRepLinkrelNode parentNode = iter.next();
                getLinkIdToShortNameHash(parentNode, linkIdHash);
            }
            return linkIdHash;
        }
        return linkIdHash;
    }

    // end getLinkIdToShortNameHash
    public boolean nodeHasFilterCondition(PubRepLinkrelNode node) {
        // The node must not be null. Only text search configs and getSavedSetList count;
        // getSavedSetList2, which createSavedSetWithEnableItem fills, does not.
        if (((node.getTextSearchConfigList() != null && node.getTextSearchConfigList().size() != 0) || (node
                .getSavedSetList() != null && node.getSavedSetList().size() != 0))) {
            return true;
        }
        return false;
    }

    // end nodeHasFilterCondition
    public void closeOutputFile(PubOutput pubOutput) throws Exception {
        // Closes without a session.
        this.closeOutputFile(pubOutput, null);
    }

    // end closeOutputFile
    public void closeOutputFile(PubOutput pubOutput, Bsession bsession) throws Exception {
        // The null spec is held in a typed local so the call resolves to the PubSpecObj overload.
        PubSpecObj pubSpecObj = null;
        this.closeOutputFile(pubSpecObj, pubOutput, bsession);
    }

	/**
	 * Close catalog outputFile
	 */
	public void closeOutputFile(PubSpecObj pubSpecObj, PubOutput pubOutput, Bsession bsession) throws Exception {

		if (pubOutput == null)
			return;

		// Only the first non-null writer among CSV, XLS, XLSX and data is closed. The metadata
		// writer below is closed independently.
		if (pubOutput.getCsvWriter() != null)
			pubOutput.getCsvWriter().close();
		else if (pubOutput.getXlsWriter() != null) { 
			pubOutput.getXlsWriter().write();
			pubOutput.getXlsWriter().close();
		} else if (pubOutput.getXlsxWriter() != null) {
			// We create two more sheets: catalog attributes and lists
			if (pubOutput.getPubExcel2007FormatRulesObj("") != null) {	
			   
						// *************************************
						// Start: Taxonomy
						// *************************************
						// Here, we are working with XLSX format.
						OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = new OrderedHashMap<String, ArrayList<BformatAttr>>();

						// Any failure while building the extra sheets is printed and swallowed, so
						// the workbook is still written and closed below.
						try {
							// Create Fmt Attributes sheet
							Sheet catlogAttrsSheet = pubOutput.getXlsxWriter().createSheet("CatalogAttrs");

							// Create sheet for custom lists
							Sheet codeSetListSheet = pubOutput.getXlsxWriter().createSheet("Lists");

							PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = pubOutput.getPubExcel2007FormatRulesObj("");

							// *************************************
							// Start: Taxonomy information
							// *************************************
							// get custumOrderlist first
							ArrayList<CustomPubXmlAttr> customPubXmlAttrList = pubOutput.getCustomOutputColumnOrder();
							Iterator<CustomPubXmlAttr> customPubXmlAttrIter = customPubXmlAttrList.iterator();
							BpubXmlAttr pubXmlAttr = null;

							CustomPubXmlAttr customPubXmlAttr = null;
							while (customPubXmlAttrIter.hasNext()) {
								customPubXmlAttr = customPubXmlAttrIter.next();
								pubXmlAttr = customPubXmlAttr.getPubXmlAttr();

								// A little sanity checking
								if (customPubXmlAttr.getLanguage() != null
										|| pubXmlAttr.getBformatAttr() == null
										|| pubXmlAttr.getBformatAttr().getFormatAttrId() == null
										|| pubXmlAttr.getBformatAttr().getFormatAttrId() <= 0
										|| pubXmlAttr.getAttrTypeInd() != null)
									continue;

								if (pubXmlAttr.getBformatAttr().getSpecialFunctionInd() == null
										|| pubXmlAttr.getBformatAttr().getSpecialFunctionInd() != 25)
									// Not dynamic attribute control
									continue;

								// If we are here, the format attribute passed-in
								// is dynamic attribute control.
								// Now, if it has code set and dynamic
								// attr-to-taxonomy-node map together with base
								// attr to
								// dynamic control association, then we've
								// usable data. Else skip it and move forward.
								if (pubXmlAttr.getBformatAttr().getBcodeSet() == null
										|| pubXmlAttr.getBformatAttr().getBdynAssoc() == null)
									continue;

								BformatAttr curCtrlAttr = pubXmlAttr.getBformatAttr();

								// Also, we'll prepare the map of taxonomy node
								// to
								// dynamic attributes list.
								updateTaxonamyNodeToDynAttrListMap(curCtrlAttr, taxonomyNodeToDynAttrListMap, bsession);

								// If we get taxonomy-node-to-dynamic-attributes
								// map
								// corresponding to this dynamic attr control, we
								// put
								// them into an excel sheet and add it to the
								// output
								// report/spreadsheet/workbook.
								if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0)
									doPubExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, curCtrlAttr, taxonomyNodeToDynAttrListMap, pubExcel2007FormatRulesObj, bsession);
							}// while - each dynamic attr ctrl having
							// code set and dynamic attr- taxonomy node
							// mapping.
							// *************************************
							// Done: Taxonomoy Businesslogic
							// *************************************
							BformatAttr dynAttr = null;
							// Sheet 0 is taken as the data sheet; the CatalogAttrs and Lists
							// sheets created above come after it. No single dynamic attribute is
							// passed here.
							doPublicationExcel2007CodeSetAndFormula(pubSpecObj, pubOutput.getXlsxWriter(), pubOutput.getXlsxWriter().getSheetAt(0), (SXSSFSheet) codeSetListSheet, pubOutput.getCustomOutputColumnOrder(), dynAttr, null, pubExcel2007FormatRulesObj, bsession);

						} catch (Exception ex1) {
							// intentionally ignoring the error here
							ex1.printStackTrace();
						}
			}
			 
			FileUtility.writeToAndCloseXlsxFile(pubOutput.getFileNameFullPath(), pubOutput.getXlsxWriter());
		} else if (pubOutput.getDataWriter() != null)
			pubOutput.getDataWriter().close();

		// the writer may be null if there is no individual metadata file
		if (pubOutput.getMetaDataWriter() != null)
			pubOutput.getMetaDataWriter().close();
	}

	/**
	 * The file is "<dir><name>.txt" with no separator added, so fullPathDirToZip must end with
	 * one; "/out/" + "pub1" gives "/out/pub1.txt". An already open writer is returned as is, and
	 * nothing is created unless the spec outputs to a table.
	 */
	public PrintWriter createTableInfoFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String publishFileName, String fullPathDirToZip, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return tableInfoFileWriter;
		} else {
			try {
				if (tableInfoFileWriter == null) {
					String publishFileFullPath = fullPathDirToZip + publishFileName + ".txt";
					FileWriter tableFile = new FileWriter(publishFileFullPath);
					tableInfoFileWriter = new PrintWriter(tableFile);
				}

				return tableInfoFileWriter;

			} catch (Exception ex) {
				// Only the message of the original exception is kept.
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	/**
	 * Same rules as createTableInfoFile, including the ".txt" file name.
	 */
	public PrintWriter createMetaDataFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String publishFileName, String fullPathDirToZip, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return tableInfoFileWriter;
		} else {
			try {
				if (tableInfoFileWriter == null) {
					String publishFileFullPath = fullPathDirToZip + publishFileName + ".txt";
					FileWriter tableFile = new FileWriter(publishFileFullPath);
					tableInfoFileWriter = new PrintWriter(tableFile);
				}

				return tableInfoFileWriter;

			} catch (Exception ex) {
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	/**
	 * Writes one localized line naming the output table and the configured connection URL. It does
	 * nothing when the writer is null or the spec does not output to a table.
	 */
	public void writeTableInfoFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String outputTableName, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return;
		} else {
			try {
				if (tableInfoFileWriter != null) {
					String text = env.getMessageByLocale("catalog.publish.table.info.text", bsession);
					text = MessageHelper.formatMessage(text, outputTableName, env.getConfig("epim.connection.url"));
					tableInfoFileWriter.println(text);
				}
				return;

			} catch (Exception ex) {
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	public ArrayList<String> previewFormula(String formula, HashMap<String, String> eleValueHash, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession, PubSpecObj pubSpecObj) throws Exception {
		ArrayList<String> retList = new ArrayList<String>();
		// A null formula yields a one-element list holding null.
		if (formula == null) {
			retList.add(formula);
			return retList;
		}

		// assemble mapping detail
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);

		// parse mapping detail
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);
		// When nothing can be parsed, the formula itself is returned unchanged.
		if (pubMappingDetailObj == null) {
			retList.add(formula);
			return retList;
		}

		String langExt = getDefaultLang(pubSpecObj);
		String translatedResult = null;
		try {

			HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
			Iterator<String> iter = dataHash.keySet().iterator();
			while (iter.hasNext()) {
				String linkShortName = iter.next();
				if (linkShortName == null || linkShortName.trim().length() == 0)
					continue;

				HashMap<String, PubElementDataObj> eleHash = pubMappingDetailObj.getDataHash().get(linkShortName);
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();

				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					if (elementData == null)
						continue;

					if (elementData.getOriginalAttrName() == null || elementData.getOriginalAttrName().trim().length() == 0)
						continue;

					// Values are looked up by "<link short name>.<real attr name>", the same key
					// getVariableFromFormula writes. For link "prod" and attribute "SKU" the key
					// is "prod.SKU".
					String valueStr = eleValueHash.get(linkShortName + "." + elementData.getRealAttrName());

					PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkShortName);
					BpubCmRepLinkrel pubCmRepLinkrel = null;
					if (repLinkrelInfoObj != null && repLinkrelInfoObj.getLinkrelNode() != null) {
						pubCmRepLinkrel = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel();
					}

					Object valueObj = null;
					// For links whose subtype code is "0" the raw string is kept. All other links
					// convert it by the attribute's type name through getObjectFromString.
					if (pubCmRepLinkrel != null && pubCmRepLinkrel.getBlinkRelationship() != null && String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
						valueObj = valueStr;
					} else {
						valueObj = getObjectFromString(valueStr, elementData.getAttrFname());
					}
					elementData.setValueObj(valueObj);

				}
			}

			translatedResult = translateElementFormula(pubMappingDetailObj, true, bsession, langExt);
			retList.add(translatedResult);

		} catch (Exception ex) {

			// On failure the list holds two entries, "" and the exception message. A successful
			// preview holds exactly one entry, the translated result.
			if (retList.size() == 0)
				retList.add("");

			retList.add(ex.getMessage());
		}
		return retList;
	}

	public boolean initLinkRelInfoHash(BpubContext pubContext, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		return initLinkRelInfoHash(pubContext, repLinkRelInfoHash, false, logFileWriter, bsession);
	}

	public boolean initLinkRelInfoHash(BpubContext pubContext, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, boolean useCache, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		if (pubContext == null)
			return false;

		// reload the context if its map reps were not loaded yet
		if (pubContext.getBpubContextMapReps() instanceof PersistentSet) {
			if (!((PersistentSet) pubContext.getBpubContextMapReps()).wasInitialized())
				pubContext = pubf_.getPubContext(pubContext.getPubContextId(), false, bsession);
		}

		if (pubContext.getBpubContextMapReps() == null || pubContext.getBpubContextMapReps().size() == 0)
			return false;

		BmasterRepository rootRepo = getRootRepo(pubContext);
		MasterDetailObject rootRepoObj = rf_.getMasterDetail(rootRepo.getRepositoryId(), bsession);
		if (rootRepoObj == null)
			return false;

		// A missing staging/production indicator is treated as 0. This value is also part of the
		// cache key used below.
		Long userRepoTypeInd = rootRepoObj.getMasterRepository().getStagingProductionInd();
		if (userRepoTypeInd == null) // no staging/production indicator set
			userRepoTypeInd = new Long(0);

		if (pubContext.getBpubContextGroup() != null && pubContext.getBpubContextGroup().getGroupType() != null
				&& pubContext.getBpubContextGroup().getGroupType().intValue() == 2) {
		}

		// Start: Setup getting information from dam.
		PubDamInfo damInfo = damInfoFacade.getDamInfo(false);
		if (damInfo == null)
			throw new Exception("DamInfo object is null.");
		if (!damInfo.isValid())
			throw new Exception("DamInfo object is invalid: " + damInfo.getErrMsg());

		PubRepLinkrelNode rootNode = null;
		if (useCache) {
			rootNode = getRootNodeFromCache(pubContext, null, bsession, logFileWriter);
			// The cached hash is keyed by user id, context id and repository type indicator.
			HashMap<String, PubRepLinkrelInfoObj> cachedHash = DataCacheManager.getExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);

			// The caller's map is emptied before it is refilled. When nothing is cached it stays
			// empty, yet the method still returns true.
			repLinkRelInfoHash.clear();

			if (cachedHash != null) {
				Iterator<String> iter = cachedHash.keySet().iterator();
				while (iter.hasNext()) {
					String name = iter.next();
					// Each cached entry is wrapped in a new info object that takes over only the
					// linkrel node, so the cached info objects themselves never enter the caller's
					// map. A key whose cached value is null still gets an empty info object.
					PubRepLinkrelInfoObj relInfo = new PubRepLinkrelInfoObj();
					PubRepLinkrelInfoObj cachedRelInfo = cachedHash.get(name);
					if (cachedRelInfo != null) {
						relInfo.setLinkrelNode(cachedRelInfo.getLinkrelNode());
					}
					repLinkRelInfoHash.put(name, relInfo);
				}
			}
		} else {
			rootNode = getRootNode(pubContext, damInfo, null, rootRepoObj, null, userRepoTypeInd, repLinkRelInfoHash, bsession, null);
		}
		removeTempObjects(rootNode, bsession, logFileWriter);

		return true;
	}

	/**
	 * This always returns a non-null map, filled only from the export cache. It is empty when
	 * nothing is cached for this user, context and repository type.
	 */
	public HashMap<String, PubRepLinkrelInfoObj> getRepLinkrelInfo(BpubContext pubContext, Long userRepoTypeInd, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
		
		HashMap<String, PubRepLinkrelInfoObj> cachedHash = DataCacheManager.getExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);

		if (cachedHash != null) {
			Iterator<String> iter = cachedHash.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				PubRepLinkrelInfoObj relInfo = new PubRepLinkrelInfoObj();
				PubRepLinkrelInfoObj cachedRelInfo = cachedHash.get(name);
				if (cachedRelInfo != null) {
					relInfo.setLinkrelNode(cachedRelInfo.getLinkrelNode());
				}
				repLinkRelInfoHash.put(name, relInfo);
			}

			return repLinkRelInfoHash;
		}
		//an empty hash
		return repLinkRelInfoHash;
	}

	public HashMap<String, String> getVariableFromFormula(BpubContext pubContext, String formula, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession, PubSpecObj pubSpecObj) throws Exception {
		HashMap<String, String> eleValueHash = new HashMap();
		boolean ret = initLinkRelInfoHash(pubContext, repLinkRelInfoHash, logFileWriter, bsession);
		// When no link info could be set up there is nothing to resolve, so an empty map is
		// returned.
		if (!ret)
			return eleValueHash;

		// assemble mapping detail
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);

		// parse mapping detail
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);
		if (pubMappingDetailObj == null)
			return eleValueHash;

		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		Iterator<String> iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String linkShortName = iter.next();
			if (linkShortName == null || linkShortName.trim().length() == 0)
				continue;

			HashMap<String, PubElementDataObj> eleHash = pubMappingDetailObj.getDataHash().get(linkShortName);
			Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();

			while (eleIter.hasNext()) {
				PubElementDataObj elementData = eleIter.next();
				if (elementData == null)
					continue;

				if (elementData.getOriginalAttrName() == null || elementData.getOriginalAttrName().trim().length() == 0)
					continue;

				PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkShortName);
				if (repLinkrelInfoObj != null) {
					String value = null;
					Object valueObj = elementData.getValueObj();
					if (valueObj != null)
						value = valueObj.toString();

					// The key is written for every named element of a link found in
					// repLinkRelInfoHash, with a null value when the element has none.
					eleValueHash.put(linkShortName + "." + elementData.getRealAttrName(), value);
				}

			}
		}
		return eleValueHash;
	}

	public PubMappingDetailObj parseAndSetElementValue(PubSpecObj pubSpecObj, BpubMappingDetail mappingDetail, boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash, Bsession bsession) throws Exception {
		PubMappingDetailObj pubMappingDetailObj = parseElement(mappingDetail, isPreview, isAccessory, errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);

		setPubElementValue(pubSpecObj, pubMappingDetailObj, isPreview, isAccessory, errMsgBuf, repLinkRelInfoHash, bsession);

		return pubMappingDetailObj;

	}

	public PubMappingDetailObj parseElement(BpubMappingDetail mappingDetail, boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash, Bsession bsession) throws Exception {
		PubMappingDetailObj pubMappingDetailObj = null;
		// A null or empty formula gives null, and callers treat that as no mapping.
		if (mappingDetail == null || mappingDetail.getElementFormula() == null || mappingDetail.getElementFormula().length() == 0)
			return null;

		// check if has cache
		if (mappingDetail.getPubMappingDetailId() != null && pubMappingDetailObjHash != null) {
			// The cache is consulted only when the mapping detail has an id and a cache map was
			// passed in.
			pubMappingDetailObj = pubMappingDetailObjHash.get(mappingDetail.getPubMappingDetailId());
		}
		if (pubMappingDetailObj == null) {

			// create new one
			pubMappingDetailObj = new PubMappingDetailObj();
			String elementFormula = mappingDetail.getElementFormula();
			HashSet<String> propertySet = new HashSet<String>();
			getTemplatePropertySet(elementFormula, propertySet);

			// sort, longest property first
			List tempList = new ArrayList(propertySet);
			// Longest property names come first and nulls go last. Names of equal length compare
			// as 0, so their relative order follows the HashSet iteration order, which is
			// unspecified.
			Collections.sort(tempList, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					String e1 = (String) o1;
					String e2 = (String) o2;

					if (e1 == null)
						return 1;

					if (e2 == null)
						return -1;

					if (e1.length() < e2.length())
						return 1;

					if (e1.length() == e2.length())
						return 0;

					return -1;
				}

			});

			// tempList was built as an ArrayList, so this cast holds.
			ArrayList<String> sortedPropertyList = (ArrayList) tempList;

			pubMappingDetailObj.setOriginalStr(elementFormula);
			setPubElementObj(pubMappingDetailObj, sortedPropertyList, repLinkRelInfoHash, bsession);

			// put to cache
			if (pubMappingDetailObjHash != null)
				pubMappingDetailObjHash.put(mappingDetail.getPubMappingDetailId(), pubMappingDetailObj);
		}

		return pubMappingDetailObj;
	}

	/**
	 * Set the value for each element.
	 */
	private void setPubElementValue(PubSpecObj pubSpecObj,
			                        PubMappingDetailObj pubMappingDetailObj,
			                        boolean       isPreview,
			                        boolean       isAccessory,
			                        StringBuffer  errMsgBuf,
			                        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    				                Bsession      bsession) throws CatalogException  {
		if (pubMappingDetailObj == null || pubMappingDetailObj.getDataHash() == null) {
			return;
		}
		
		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		Iterator<String> iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String linkShortName = iter.next();
			// Get the attributes
			HashMap<String, PubElementDataObj> eleHash = (HashMap)(pubMappingDetailObj.getDataHash().get(linkShortName));
			
			PubRepLinkrelInfoObj repLinkrelInfoObj = 
				             (repLinkRelInfoHash.get(linkShortName));
			
			// Links with no entry in repLinkRelInfoHash are left untouched.
			if (repLinkrelInfoObj == null) {
				continue;
			}
			
			// Root nodes take their values straight from the format attribute fname and skip the
			// empty and subtype handling below.
			if (repLinkrelInfoObj.getLinkrelNode().isRootNodeInd()) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					
					Object valueObj = null;
					if (repLinkrelInfoObj != null) {
						String   value = null;

						if (isPreview) {
							value = getPreviewFmtAttrValue(elementData.getAttrFname(), bsession);
						}
						else {
							// get the property value from the linked items
							PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
							if (itemInfo != null &&
									itemInfo.getLinkedItemList() != null && 
									itemInfo.getLinkedItemList().size() > 0) {
								// Root nodes also take values only from the first linked item.
								value = getFmtAttrValue(pubSpecObj, 
										                itemInfo.getLinkedItemList().get(0), 
										                elementData.getFormatAttr(),
										                elementData.getAttrFname());
							}
						}
						valueObj = getObjectFromString(value, elementData.getAttrFname());
					}
					setElementDataValueObj(elementData, valueObj, 
							               (elementData.getAttrFname() != null), 
							               pubMappingDetailObj, errMsgBuf);
				}
				// get the next element to be found
				continue;
			}
			
			// whether the attributes are null or not
			boolean setToNull = false;
			// whether the attributes are empty or not
			boolean setToEmpty = false;
			// The linkrel used by the hints.
			BlinkRelationship linkRelationship = null;
			// The item to be linked to the attributes
			List<CustomRepositoryItem> itemList = null;
			// If the linked item is an extended item,
			// the property value is got from its extended item.
			HashMap<String, CustomRepositoryItem> extHash = null;
			
			linkRelationship = repLinkrelInfoObj.getLinkrelNode().getLinkToUse();
			
			if (!isPreview) {
				// Get the items to be linked to the attributes
				PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
				if (itemInfo != null) {
					itemList = itemInfo.getLinkedItemList();
					extHash = itemInfo.getExtItemHash();
				}
				
				// No linked items is not an error: every element becomes "" and no message is
				// added.
				if (itemList == null || itemList.size() == 0) {
					setToEmpty = true;
				}
			}

			if (setToNull) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					setElementDataValueObj(elementData, null, false, pubMappingDetailObj, errMsgBuf); 
				}
			}
			else if (setToEmpty) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					setElementDataValueObj(elementData, "", true, pubMappingDetailObj, errMsgBuf); 
				}
			}
			else if (String.valueOf("0").equals(linkRelationship.getSubTypeCode())) {
				String extendedRepAttrValueFname =
					repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrValueFname();
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();

					if (isPreview) {
						// Preview shows the element's original attribute name instead of a value.
						elementData.setValueObj(elementData.getOriginalAttrName());
						continue;
					}
					
					CustomRepositoryItem extItem = null;
					if (extHash != null) {
						extItem = (extHash.get(elementData.getRealAttrName()));
					}
					if (extItem != null) {
						CustomFormatAttrValue attrValue =
						   (extItem.getItemMap().get(extendedRepAttrValueFname));
						String extendedValue = null;
						if (attrValue != null) {
							extendedValue = attrValue.getValue();
						}
						if (extendedValue == null) {
							extendedValue = "";
						}
						
						elementData.setValueObj(extendedValue);
					}
					else {
						setElementDataValueObj(elementData, null, false, pubMappingDetailObj, errMsgBuf);
					}
				}
			}
			else {
				CustomRepositoryItem linkedItem = null;
				
				if (!isPreview &&
						(itemList != null)) {
					// Only the first linked item supplies values. setToEmpty already handled an
					// empty list.
					linkedItem = itemList.get(0);
				}
				
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					
					String value = null;
					if (isPreview) {
						value = getPreviewFmtAttrValue(elementData.getAttrFname(), bsession);
					}
					else {
						value = getFmtAttrValue(pubSpecObj, linkedItem, elementData.getFormatAttr(), 
								                elementData.getAttrFname());
					}
					
					Object valueObj = null;
					// A null value stays null rather than going through conversion.
					if (value != null) {
						valueObj = getObjectFromString(value, elementData.getAttrFname());
					}
					
					setElementDataValueObj(elementData, valueObj,
							(elementData.getAttrFname() != null), pubMappingDetailObj, errMsgBuf); 
				}
			}
		}
	}

	/**
	 * Sets the name/value pair to PubElementDataObj instance.
	 */
	private void setElementDataValueObj(PubElementDataObj elementData, Object valueObj, 
			                            boolean found, PubMappingDetailObj pubMappingDetailObj,
			                            StringBuffer errMsgBuf) {
		// The value is always stored, even when the attribute is reported as not defined.
		elementData.setValueObj(valueObj);
		if (!found) {
			String msg = "Attribute '" + elementData.getRealAttrName() + 
	             "' in '" + pubMappingDetailObj.getOriginalStr() + "' is not defined.";
			
			if (errMsgBuf != null) {
				// Messages are joined with two spaces. A null buffer drops the message.
				if (errMsgBuf.length() != 0) {
					errMsgBuf.append("  ");
				}
				errMsgBuf.append(msg);
			}
		}
	}

	/**
	 * Get the object which has been converted from its string value.
	 */
	private Object getObjectFromString(String valueStr, String FmtAttrFname) {
		Object valueObject = valueStr;
		
		if (valueStr == null) {
			return null;
		}
		
		try {
			BformatAttr formatAttrObj = fmtAttrManager.getFormatAttrObj(FmtAttrFname);
		
			// An attribute that cannot be resolved yields null, not the raw string.
			if (formatAttrObj == null) {
				return null;
			}
			
			// A repeatable attribute keeps its string value.
			if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
				valueObject = valueStr;
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
				valueObject = new Integer(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
				valueObject = new BigInteger(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")) {
				valueObject = new Double(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
				// The parse only checks the value; a date value is still returned as the original
				// string.
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")) {
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {
				// Convert the string to Boolean.
				String booleanCheckString = valueStr.toString().trim().toUpperCase().substring(0, 1);
				if (booleanCheckString.equals("T") || booleanCheckString.equals("Y") || booleanCheckString.equals("1")) {
					valueObject = new Boolean(true);
				} 
				else if (booleanCheckString.equals("F") || booleanCheckString.equals("N") || booleanCheckString.equals("0")) {
					valueObject = new Boolean(false);
				}
				else {
					valueObject = valueStr;
				}
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
				// Do not add the currency symbol for the number
				valueObject = new Double(valueStr);
			}
			else {
				valueObject = valueStr;
			}
			
		} catch (Exception e) {
			// Any conversion failure falls back to the unconverted string.
			valueObject = valueStr;
		}
		
		return valueObject;
	}

	/**
	 * Get the set of propertie names used in the template string.
	 */ 
	private void getTemplatePropertySet(String input, HashSet<String> propertySet) {
		// get the string with prefix ${ or $!{, whichever comes first
		if (input == null || input.length() == 0) {
			return;
		}
		
		int startLen = 0;
		
		int startInd = input.indexOf("${");
		int quietStartInd = input.indexOf("$!{");
		if (quietStartInd >= 0 && (startInd < 0 || quietStartInd < startInd)) {
			startInd = quietStartInd;
			startLen = "$!{".length();
		}
		else if (startInd < 0) {
			return;
		}
		else {
			startLen = "${".length();
		}
		
		// An unterminated reference ends the scan, and any later references are not collected.
		int endInd = input.indexOf("}", startInd);
		if (endInd < 0) {
			return;
		}
		
		String propName = (input.substring(startInd + startLen, endInd));
		propertySet.add(propName);
		
		// The rest of the string starts at the closing "}", so the next search begins after it.
		// For example, "${a.b} x $!{c}" adds "a.b" and then "c". The recursion goes one level
		// deeper per reference.
		getTemplatePropertySet(input.substring(endInd), propertySet);
	}

	/**
	 * Set the PubElementData for each element.
	 */
	private void setPubElementObj(PubMappingDetailObj pubMappingDetailObj,
			                      List<String>        propertyList,
			                      HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			                      Bsession            bsession) throws CatalogException, Exception {
		
		if (pubMappingDetailObj == null) {
			return;
		}
		
		// With no properties or an empty string, the template, fname and display strings all equal
		// the original.
		if (propertyList == null || propertyList.size() == 0 ||
				pubMappingDetailObj.getOriginalStr() == null ||
				pubMappingDetailObj.getOriginalStr().length() == 0) {
			pubMappingDetailObj.setTemplateStr(pubMappingDetailObj.getOriginalStr());
			pubMappingDetailObj.setTemplateWithFname(pubMappingDetailObj.getOriginalStr());
			pubMappingDetailObj.setDisplayStr(pubMappingDetailObj.getOriginalStr());
			return;
		}
		
		String origStr = pubMappingDetailObj.getOriginalStr();
		// Whether quiet reference is used or not
		boolean quietInd = false;
		// A single prefix is chosen for the whole string. If any "$!{" occurs, every rename key
		// below is built with "$!{".
		if (origStr.indexOf("$!{") >= 0) {
			quietInd = true;
		}
		
		// Create mapping data for the element
		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = 
			new HashMap<String, HashMap<String, PubElementDataObj>>();
		
		// key: old link short name, value: new link short name
		HashMap<String, String> linkShortNameHash = new HashMap<String, String>();
		
		// Orders the names longest first
		class NameSizeComp implements Comparator<String>{
			/**
			 * Nulls sort last. Equal-length names are compared by content so that two different
			 * names never compare as 0; otherwise the TreeMap would treat them as one key and drop
			 * a rename.
			 */
			public int compare(String s1, String s2) {
				if (s1 == null) {
					return 1;
				}

				if (s2 == null) {
					return -1;
				}

				int size1 = s1.length();
				int size2 = s2.length();
				// If the length of the strings are same, compare the string 
				//   contents and Does not return zero to avoid losing the element's uniqueness.
				if (size1 == size2) {
					return s1.compareTo(s2);
				}

				// longer string is smaller.
				else if (size1 < size2) {
					return 1;
				}
				else {
					return -1;
				}
				
			}
		}
		
		// Keys are iterated longest first. A longer reference such as "${lnk.ab" is then rewritten
		// before "${lnk.a", which is its prefix and would otherwise rewrite part of it.
		TreeMap<String, String> oldNewNameMap = new TreeMap<String, String>(new NameSizeComp());
		
	    // create data model for each element.
		Iterator<String> iter = propertyList.iterator();
		while (iter.hasNext()) {
			String oldName = iter.next();
			
			String newName = getValidPropertyName(oldName);
			
			String oldVarName = null;
			String newVarName = null;
			if (quietInd) {
				oldVarName = "$!{" + oldName;
				newVarName = "$!{" + newName;
			}
			else {
				oldVarName = "${" + oldName;
				newVarName = "${" + newName;
			}
			
			if (!oldVarName.equals(newVarName)) {
				oldNewNameMap.put(oldVarName, newVarName);
			}
			
			// if "." is quoted by "\", shoud not be separated.
			String[] names = oldName.split("(?<!\\\\)\\.");
			if (names.length > 0) {
				String oldLinkShortName = names[0];
				
				LinkedHashMap<String, PubElementDataObj> eleHash = (LinkedHashMap<String, PubElementDataObj>)dataHash.get(oldLinkShortName);
				if (eleHash == null) {
					// An attributes whose order are preserved.
					eleHash = new LinkedHashMap<String, PubElementDataObj>();
					dataHash.put(oldLinkShortName,  eleHash);
				}
				
				String oldAttrName = null;
				// With a single segment, oldAttrName stays null. LinkedHashMap accepts it as a
				// key.
				if (names.length > 1) {
					oldAttrName = names[1];
				}
				
				// When a plain attribute occurs more than once,
				// use the first one.
				if (eleHash.containsKey(oldAttrName) && names.length <= 2) {
					continue;
				}
				
				PubElementDataObj elementData = eleHash.get(oldAttrName);
				if (elementData == null) {
					elementData = new PubElementDataObj();
					elementData.setOriginalAttrName(oldAttrName);
					elementData.setRealAttrName(getRealAttributeName(oldAttrName));
				}
				
				// For an element with parameters, record the parameter names and 
				// the property names used with those parameters.
				if (names.length > 2) {
					String param2 = names[2];
					
					// A segment ending in ")" is a call, not a parameter name, so it is not
					// recorded.
					if (!param2.endsWith(")")) {
						if (elementData.getParamHash() == null) {
							elementData.setParamHash(new HashMap<String, HashMap<String, String>>());
						}
						
						if (!elementData.getParamHash().containsKey(param2)) {
							elementData.getParamHash().put(param2, null);
						}
					}
					
					if (names.length > 3) {
						String param3 = names[3];

						if (!param3.endsWith(")")) {
							HashMap<String, String> propHash = (elementData.getParamHash().get(param2));
							if (propHash == null) {
								propHash = new HashMap<String, String>();
								elementData.getParamHash().put(param2, propHash);
							}
							
							propHash.put(param3, null);
						}
					}
				}
				
				String tempAttrName = getValidTemplateAttributeName(elementData.getRealAttrName());
				elementData.setTemplateAttrName(tempAttrName);
				
				eleHash.put(oldAttrName, elementData);
				
				int sepInd = newName.indexOf(".");
				String newLinkShortName = null;
				// A new name with no dot, or one starting with a dot, maps the old short name to
				// null.
				if (sepInd > 0) {
					newLinkShortName = newName.substring(0, sepInd);
				}
				
				linkShortNameHash.put(oldLinkShortName, newLinkShortName);
			}
		}
		
		LinkedHashMap<String, String> dispNameToFnameHash = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> fnameToDispNameHash = new LinkedHashMap<String, String>();
		
		// Whether display attribute names are replaced with format attribute names.
		boolean replaceAttrName = false;
		// Whether format attribute names are replaced with display names.
		boolean replaceDisplayName = false;
        
		//
		// Resolve the format attribute for each element and
		// set its format attribute name and template attribute name.
		iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String shortName = iter.next();
			
			// Get the profile ID for the repository or the entity.
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				continue;
			}
			
			// get the profile ID for the entity.
			Long profileId = null;
			// The entity's own profile ID is used first; otherwise the linked repository's profile
			// is used.
			if (repLinkrelInfoObj.getProfileId() != null) {
				profileId = repLinkrelInfoObj.getProfileId();
			}
			else {
				// Get the profile ID from the repository.
				MasterRepositoryObject repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo();
				profileId = repo.getMasterRepository().getBprofile().getProfileId(); 
			}
			if (profileId != null) {
				HashMap<String, PubElementDataObj> eleHash = dataHash.get(shortName);
				
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = eleIter.next();
					String fmtAttrName = elementData.getRealAttrName();
					
					BformatAttr formatAttr = null;
					
					// An "F_" name is a format attribute ID. Its reference is renamed to the valid
					// display-name form. If the lookup fails, formatAttr stays null and the
					// element keeps its names.
					if (fmtAttrName.startsWith("F_")) {
						replaceDisplayName = true;
						
						try {
							Long attrId = EPIMUtility.getFormatAttrIdFromFName(fmtAttrName);
							
							formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
							// Replace the format attribule ID with its name
							String oldName = "${" + shortName + "." + fmtAttrName;
							String newName = "${" + getValidPropertyName((shortName + "." + getDisplayAttrName(formatAttr.getName(bsession.getLanguage()))));
							oldNewNameMap.put(oldName, newName);
						}
						catch (Exception e) {
						}
					}
					else {
						replaceAttrName = true;
						// Any other name is matched against the profile's attribute names in the
						// session language.
						formatAttr = getFormatFromAttrName(profileId, fmtAttrName, bsession);
					}
						
					if (formatAttr != null) {
						// Use the format attribute ID always.
						elementData.setAttrFname("F_" + formatAttr.getFormatAttrId());

						elementData.setRealAttrName(formatAttr.getName(bsession.getLanguage()));
						
						elementData.setFormatAttr(formatAttr);
						
						// The attribute name is converted into valid template variable names.
						elementData.setTemplateAttrName(getValidTemplateAttributeName(formatAttr.getName(bsession.getLanguage())));
						
						// Map the display name and the format attribute name to each other.
						// If the same name occurs more than once, the later one remains.
						String dispAttrName = getDisplayAttrName(formatAttr.getName(bsession.getLanguage()));
						dispNameToFnameHash.put(shortName + "." + dispAttrName, shortName + "." + "F_" + formatAttr.getFormatAttrId());
						fnameToDispNameHash.put(shortName + "." + "F_" + formatAttr.getFormatAttrId(), shortName + "." + dispAttrName);
					}
				}
			}
		}
		
		pubMappingDetailObj.setDataHash(dataHash);
		
		pubMappingDetailObj.setLinkShortNameHash(linkShortNameHash);
		
		//
		// Prepare a template format string for the velocity
		// prepare the format attribute id version
		// prepare the disply name version
		String templateStr = new String(origStr);
		String fNameStr = new String(origStr);
		String displayNameStr = new String(origStr);
		iter = oldNewNameMap.keySet().iterator();
		while (iter.hasNext()) {
			String oldVarName = iter.next();
			
			String newVarName = oldNewNameMap.get(oldVarName);
			
			// Renames apply in the TreeMap's longest-first order.
			templateStr = replaceAllString(templateStr, oldVarName, newVarName);
		}
		if (replaceAttrName) {
			// If there are attribute rather than format attribue name,
			// replace attribute name with format attribue name
			iter = dispNameToFnameHash.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String fName = dispNameToFnameHash.get(name);
				
				// The "{" prefix limits the change to text right after an opening brace, which
				// covers both "${" and "$!{" references.
				fNameStr = replaceAllString(fNameStr, "{" + name, "{" + fName);
			}
		}
		if (replaceDisplayName) {
			// If there are format attribue names, replace them with display names
			iter = fnameToDispNameHash.keySet().iterator();
			while (iter.hasNext()) {
				String fName = iter.next();
				String name = fnameToDispNameHash.get(fName);
				
				// There is no brace prefix here, so every occurrence of "short.F_id" in the string
				// is replaced.
				displayNameStr = replaceAllString(displayNameStr, fName, name);
			}
		}
		
		// Set the template string.
		pubMappingDetailObj.setTemplateStr(templateStr);
		pubMappingDetailObj.setTemplateWithFname(fNameStr);
		pubMappingDetailObj.setDisplayStr(displayNameStr);
	}

	/**
	 * Get the format attribute from its attribute name.
	 */
	private BformatAttr getFormatFromAttrName(Long profileId, String fmtAttrName, 
			                               Bsession bsession) throws Exception {
		// The format attribute ID hash map.
		HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(profileId, bsession);
		
		Iterator<BformatAttr> mapIter = formatAttrHash.values().iterator();
		while (mapIter.hasNext()) {
			BformatAttr formatAttr = mapIter.next();
			// Scans every attribute, and the first name match in HashMap iteration order wins.
			// Returns null when no name matches.
			if (formatAttr.getName(bsession.getLanguage()).equals(fmtAttrName)) {
				return formatAttr;
			}
		}
		return null;
	}

	/**
	 * Get the preview value, the name of the format attribute.
	 */
	private String getPreviewFmtAttrValue(String FmtAttrFname, Bsession bsession) {
		String retStr = null;
		
		try {
			// In preview, the attribute's name in the session language stands in for its value.
			// Any lookup error gives null.
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(FmtAttrFname);
			if (formatAttr != null) {
				retStr = formatAttr.getName(bsession.getLanguage());
			}
		} catch (Exception e) {
		}
		
		return retStr;
	}

	/**
	 * Convert the attribute name into a valid attribute name used in the Velocity template.
	 */
	private String getValidTemplateAttributeName(String name) {
		// Null or empty names are returned unchanged, without the prefix.
		if (name == null || name.length() == 0) {
			return name;
		}
		
		// The "a_" prefix makes the result start with a letter even when the name starts with a
		// digit or a symbol.
		String newName = "a_";
		
		int chkLength = name.length();
		for (int i = 0; i < chkLength; i++) {
			char c = name.charAt(i);
			
			if (Character.isDigit(c) ||
					isEnglishChar(c) ||
					c == '-' ||
					c == '_') {
				newName += c;
			}
			else {
				// Digits, '-', '_' and characters accepted by isEnglishChar are kept, and
				// everything else becomes '_'. As a result, "1 2" and "1_2" both map to "a_1_2".
				newName += "_";
			}
		}

		return newName;
	}

	private String translateElementFormula(PubMappingDetailObj pubMappingDetailObj, 
			boolean showFormula, Bsession bsession,String langExt)  throws Exception{		
		
		HashMap<String,HashMap<String,PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		HashMap<String,String> linkShortNameHash = pubMappingDetailObj.getLinkShortNameHash();
		VelocityContext context = new VelocityContext();
		StringWriter outputValue = new StringWriter();
		
		// Without element data the original string is evaluated, not the template string.
		if((dataHash== null)||(dataHash.size()==0)){
			Velocity.evaluate( context, outputValue, "EPIM", pubMappingDetailObj.getOriginalStr());
			return outputValue.toString();
		}
		
		Iterator<String> iter = dataHash.keySet().iterator();
		
		while(iter.hasNext()){
			String linkShortName = iter.next();
			HashMap<String, PubElementDataObj>  eleDataHash = dataHash.get(linkShortName);
			HashMap<String,Object> tempDataHash = new HashMap<String,Object>();
			Iterator<PubElementDataObj> eleIter = eleDataHash.values().iterator();
			while(eleIter.hasNext()){
				PubElementDataObj elementData = eleIter.next();
				Object eleValue = elementData.getValueObj();
				// Velocity prints an unresolved null reference as its literal text. So nulls
				// become "" for output, and stay null only when the formula itself should show.
				if ((!showFormula)&&(eleValue==null)){
					eleValue = "";
				}
				
				if((elementData.getParamHash()==null)||(elementData.getParamHash().size()==0)||(elementData.getFormatAttr().getBcodeSet()==null)){
					//the value is not from a code set
					tempDataHash.put(elementData.getTemplateAttrName(), eleValue);
				}else{
					//the attribute is a code set
					List<CodeSetDetailObject> codeDetailList = new ArrayList<CodeSetDetailObject>();
					if((elementData.getFormatAttr().getRepeatableInd()!=null)&&
							(elementData.getFormatAttr().getRepeatableInd().intValue()!=0)){
						//  the value is a list of repeated codes
						List<String> codeList = getRepeatableAttrData((String)eleValue,elementData.getFormatAttr() );	
						if(codeList!=null){
							for(String code :codeList){
								CodeSetDetailObject codeDetail = new CodeSetDetailObject();	
								BcodeSetDetail bcsDetail = pf_.getCodeSetDetail(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), code, bsession);
								if (bcsDetail != null) {
									codeDetail.setDescription(bcsDetail.getDescription());
									codeDetail.setOwner(bcsDetail.getOwner());
									codeDetail.setCodeSetDetailId(bcsDetail.getCodeSetDetailId());
									codeDetail.setMultiLangDescHash(parseCodeSetLanguages(bcsDetail));
								} 
								// An entry is added even when the lookup finds nothing, so the
								// list keeps one entry per code. That entry's description and
								// owner stay null.
								codeDetailList.add(codeDetail);
							}
						}
					}else{
						//the value is a single code
						CodeSetDetailObject codeDetail = new CodeSetDetailObject();					
						BcodeSetDetail bcsDetail = pf_.getCodeSetDetail(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), (String)eleValue, bsession);
						if (bcsDetail != null) {
							codeDetail.setDescription(bcsDetail.getDescription());
							codeDetail.setOwner(bcsDetail.getOwner());
							codeDetail.setCodeSetDetailId(bcsDetail.getCodeSetDetailId());
							codeDetail.setMultiLangDescHash(parseCodeSetLanguages(bcsDetail));
						} 
						codeDetailList.add(codeDetail);
					}
					
					// Several elements can share a template attribute name, so their detail types
					// merge into one map. An earlier entry under that name must already be a map.
					HashMap<String,Object> codeDataHash = (HashMap<String,Object>)tempDataHash.get(elementData.getTemplateAttrName());	
					if(codeDataHash==null){
						codeDataHash = new HashMap<String,Object>();
						tempDataHash.put(elementData.getTemplateAttrName(), codeDataHash);
					}
					Iterator<String> paramIter = elementData.getParamHash().keySet().iterator();
					while(paramIter.hasNext()){
						String detailType = paramIter.next();
						Object value = null;
						if(detailType.equals("code")){
							value = (String)eleValue;
						}else if(detailType.equals("description")){
							if (langExt != null && codeDetailList != null) {
								for (CodeSetDetailObject codeDetail : codeDetailList) {
									if (codeDetail.getMultiLangDescHash() != null) {
										String langvalue = codeDetail.getMultiLangDescHash().get(langExt);
										if(langvalue != null && langvalue.trim().length()>0){
											if (value == null) {
												value = langvalue;
											} else {
												value = value + elementData.getFormatAttr().getRepeatSeparator() + langvalue;
											}
										}
									}
								}
							}
							//if the new value is null, then assign the default
							if (value == null) {
								if (codeDetailList != null) {
									for (CodeSetDetailObject codeDetail : codeDetailList) {
										String codeDesc = codeDetail.getDescription();
										if (value == null) {
											value = codeDesc;
										} else {
											value = value + elementData.getFormatAttr().getRepeatSeparator() + codeDesc;
										}
									}
								}
							}
							
							//Get codeset parent
							HashMap<String,String> levelHash = elementData.getParamHash().get(detailType);
							if((levelHash!=null)&&(levelHash.size()!=0)){
								CodeSetDetailObject codeDetail=null;
								if(codeDetailList==null){
									codeDetail = new CodeSetDetailObject();
								}else{
									// The level hierarchy is built from the first code only, even
									// for repeatable attributes.
									codeDetail = codeDetailList.get(0);
								}
								// The parent list is cached on the code detail, so the lookup runs
								// once per code detail.
								ArrayList<CodeSetDetailObject> parentList = codeDetail.getParentList();
								if(parentList==null){
									parentList = getCodeSetParentList(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), (String)eleValue, bsession);
									if(parentList==null){
										parentList = new ArrayList<CodeSetDetailObject>();
									}
									codeDetail.setParentList(parentList);									
								}
								HashMap<String,String> levelValueHash = new HashMap<String,String>();
								Iterator<String> levelIter = levelHash.keySet().iterator();
								while(levelIter.hasNext()){
									String levelStr = levelIter.next();
									try{
										// Levels are 1-based. With parents [A, B], level 1 gives
										// A, level 2 gives B, level 3 gives the code's own
										// description and level 4 gives "" (or no entry while
										// showing the formula). Keys are "a_" plus the level. A
										// non-numeric level, or a level of zero or below, throws
										// and is skipped by the catch.
										int level = Integer.valueOf(levelStr);
										if(level<=parentList.size()){
											CodeSetDetailObject detail = parentList.get(level-1);
											levelValueHash.put("a_"+level, detail.getDescription());
										}else if(level==(parentList.size()+1)){
											if(codeDetail.getDescription()!=null){
												levelValueHash.put("a_"+level, codeDetail.getDescription());
											}else{
												if(!showFormula){
													levelValueHash.put("a_"+level, "");
												}else{
													levelValueHash.put("a_"+level, null);
												}
											}
										}else{
											if (!showFormula) {
												levelValueHash.put("a_" + level, "");
											}
										}
									}catch(Exception ex){
										continue;
									}
								}
									
								// Asking for levels replaces the joined description with the level
								// map.
								value = levelValueHash;									
							}
							
						}else if(detailType.equals("owner")){
							if(codeDetailList!=null){
								for(CodeSetDetailObject codeDetail : codeDetailList){
									String codeOwner = codeDetail.getOwner();
									if(value==null){
										value = codeOwner;
									}else{
										value = value + elementData.getFormatAttr().getRepeatSeparator()+codeOwner;
									}
								}
							}					
						}else if(detailType.equals("property")){
							CodeSetDetailObject codeDetail=null;
							if(codeDetailList==null){
								codeDetail = new CodeSetDetailObject();
							}else{
								codeDetail = codeDetailList.get(0);
							}
							HashMap<String,String> propValMap = new HashMap<String,String>();
							HashSet<String> propNameSet = new HashSet<String>();
							ArrayList<PropertyValueObject> propertyList = codeDetail.getPropertyList();
							if(propertyList==null){
								propertyList = getPropertyValueList(codeDetail.getCodeSetDetailId(),bsession);
								if(propertyList==null){
									propertyList = new ArrayList<PropertyValueObject>();
								}
								codeDetail.setPropertyList(propertyList);
							}
							
							if((propertyList!=null)&&(propertyList.size()>0)){
								Iterator<PropertyValueObject> iterator = propertyList.iterator();
								while(iterator.hasNext()){
									PropertyValueObject propVal = iterator.next();
									String propValue = propVal.getPropertyValue();
									if((!showFormula)&&(propValue==null)){
										propValue = "";
									}
									String propName = getValidTemplateAttributeName(propVal.getPropertyName());
									propValMap.put(propName, propValue);
									// The set holds the raw property names, not the sanitized
									// keys, because the requested names checked against it below
									// are raw too.
									propNameSet.add(propVal.getPropertyName());
								}								
							}
							value = propValMap;
							//Set all property names with blank value into propValMap
							if(!showFormula){
								HashMap<String,String> propNameHash = elementData.getParamHash().get(detailType);
								Iterator<String> propIter = propNameHash.keySet().iterator();				
								while(propIter.hasNext()){
									String propName = propIter.next();
									if(!propNameSet.contains(propName)){
										propValMap.put(getValidTemplateAttributeName(propName), "");
									}
								}
							}
						} //end of detail type 'property'
						if((!showFormula)&&(value==null)){
							value = "";
						}
						codeDataHash.put(detailType, value);							
					}//end of parameter loop
					
					tempDataHash.put(elementData.getTemplateAttrName(), codeDataHash);									
				}
				
			}
		
			// The context key is the link's short name taken from linkShortNameHash, not the
			// dataHash key.
			context.put(linkShortNameHash.get(linkShortName), tempDataHash);
		}
		
		Velocity.evaluate( context, outputValue, "EPIM", pubMappingDetailObj.getTemplateStr());
		return outputValue.toString();	
	}

	private String getDefaultLang(PubSpecObj pubSpecObj){
		// This takes the first language with a non-empty extension, in the set's iteration order.
		// Returns null if there is none.
		String langExt = null;
		if (pubSpecObj != null && pubSpecObj.getLanguageSet() != null && pubSpecObj.getLanguageSet().size() > 0) {
			for (Iterator iterator = pubSpecObj.getLanguageSet().iterator(); iterator.hasNext();) {
				Blanguage lang = (Blanguage) iterator.next();
				if (lang != null && lang.getExtension() != null && lang.getExtension().length() > 0) {
					langExt = lang.getExtension();
					break;
				}
			}
		}
		return langExt;
	}

	private HashMap<String,String> parseCodeSetLanguages(BcodeSetDetail detail) {
		HashMap<String,String> returnMap = null;
		// The map is created before parsing, so a parse failure yields an empty or partial map.
		// Null is returned only when there is no language data.
		if (detail.getAllLanguages() != null) {			
			try {
				returnMap = new HashMap<String,String>();
				JSONObject data = XML.toJSONObject(detail.getAllLanguages());
				Iterator<String> csLangDataIter = data.keys();
				while (csLangDataIter.hasNext()) {
					String key = csLangDataIter.next();
					String value = data.getString(key);
					// An element parsed into an empty object reads as "{}" and is stored as blank.
					if (value == null || value.equals("{}")) {
						value = "";
					}
					returnMap.put(key, value);
				}
			} catch(Exception e) {				
			}
		}
		return returnMap;
	}

	private ArrayList<CodeSetDetailObject> getCodeSetParentList(Long codeSetId, String code, Bsession bsession) throws Exception{
		// Returns null when either argument is null. Callers substitute an empty list.
		if ((codeSetId == null)||(code == null)) {
			return null;
		}

		ArrayList<CodeSetDetailObject> retList = new ArrayList<CodeSetDetailObject>();
		List<BcodeSetDetail> parentList = pf_.getCodeSetDetailParentList(codeSetId, code, bsession);
		Iterator<BcodeSetDetail> iter = parentList.iterator();
		while (iter.hasNext()) {
			BcodeSetDetail detail = iter.next();
			CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
			codeDetailObj.setDescription(detail.getDescription());
			codeDetailObj.setOwner(detail.getOwner());
			codeDetailObj.setCodeSetDetailId(detail.getCodeSetDetailId());
			retList.add(codeDetailObj);
		}
		return retList;
	}

	private ArrayList<PropertyValueObject> getPropertyValueList(Long codeSetDetailId,Bsession bsession)throws Exception{
		// Returns null only for a null id. Otherwise the list may be empty.
		if(codeSetDetailId == null){
			return null;
		}
		ArrayList<PropertyValueObject> retList = new ArrayList<PropertyValueObject>();
		List<BpropertyValue> propList = propf_.getPropertyValueListByObjId(codeSetDetailId,"BcodeSetDetail",bsession,null);
		if((propList!=null)&&(propList.size()>0)){
			Iterator<BpropertyValue> iterator = propList.iterator();
			while(iterator.hasNext()){
				BpropertyValue propVal = iterator.next();
				PropertyValueObject property = new PropertyValueObject();
				property.setPropertyName(propVal.getBproperty().getPropertyName());
				property.setPropertyValue(propVal.getPropertyValue());
				retList.add(property);
			}
			
			return retList;
		}else{
			return retList;
		}
	}

	private boolean isEnglishChar(char c){
		// Only ASCII letters count.
		if(((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))){
			return true;
		}else{
			return false;
		}
	}

	private String getValidPropertyName(String origName){
		if((origName==null)||(origName.length()==0)){
			return origName;
		}
		String newName = "";		
		// A backslash plus the next character becomes "_", so escaped dots are not treated as
		// separators. "a\.b.c" gives ["a_b", "c"].
		String name = origName.replaceAll("\\\\.", "_");		
		String[] names = name.split("(?<!\\\\)\\.");				
		if(names.length>1){
			// Only the first segment is filtered character by character. Later segments are kept
			// or passed on by their prefix or suffix. A name with no dot is returned unchanged.
			for(int i=0;i<names[0].length();i++){
				char c = names[0].charAt(i);
				if((Character.isDigit(c))||(isEnglishChar(c))||(c=='-')||(c=='_')||(c=='.')){
					newName = newName + c;
				}else{
					newName = newName + "_";
				}
			}
			
			if(names[1].startsWith("F_")){
				newName = newName + "." +names[1];
			}else{
				newName = newName + "." +getValidTemplateAttributeName(names[1]);
			}
			
			if(names.length>2){
				newName = newName + "." + names[2];
			}
			if(names.length>3){
				if(names[3].endsWith(")")){
					newName = newName + "." + names[3];
				}else{
					newName = newName + "." + getValidTemplateAttributeName(names[3]);
				}
			}
			
			for(int i=4;i<names.length;i++){
				newName = newName + "." +names[i];
			}
		}else{
			newName = origName;
		}
		return newName;
	}

	/**
	 * This drops backslash escapes, so "ab\.c" gives "ab.c". A trailing lone backslash is dropped.
	 * This undoes getDisplayAttrName.
	 */
	private String getRealAttributeName(String attrName){
		if((attrName==null)||(attrName.trim().length()==0)){
			return attrName;
		}
		String realName = "";
		int idxOld = 0;
		int startIdx = 0;

		while ( startIdx <= attrName.length() && (idxOld = attrName.indexOf("\\", startIdx)) >=0 ) {
			realName+=attrName.substring(startIdx , idxOld);
			if(idxOld+1<attrName.length()-1){
				char c = attrName.charAt(idxOld+1);
				realName+=c;
				startIdx = idxOld+2;
			}else{
				startIdx = idxOld+1;
			}
		}
		
		if(startIdx < attrName.length()){
			realName+=attrName.substring(startIdx);
		}
		
		return realName;
	}

	public String getElementValue(PubSpecObj pubSpecObj, BpubMappingDetail mappingDetail,
			boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash,
			Bsession bsession) throws CatalogException, Exception	{
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue( pubSpecObj,  mappingDetail,
				 isPreview,  isAccessory,  errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
		if (pubMappingDetailObj == null) {
			return null;
		}
		
		String langExt = getDefaultLang(pubSpecObj);
		//Translate the formula
	    return translateElementFormula(pubMappingDetailObj, false, bsession, langExt);
	}

	private String getDisplayAttrName(String fmtAttrName){
		// Every dot is escaped, so "a.b" gives "a\.b".
		return fmtAttrName.replaceAll("\\.", "\\\\.");
	}

	/**
	 * The first match is always replaced. A later match followed by '_' is skipped. Replacing "ab"
	 * with "X" in "ab ab_c ab." gives "X ab_c X.".
	 */
	private String replaceAllString(String origStr,String oldSubStr,String newSubStr){
		String newStr = origStr;
		if((origStr==null)||(oldSubStr==null)||(newSubStr==null)){
			return origStr;
		}
		int idx = newStr.indexOf(oldSubStr);
		while(idx>=0){
			// Searching resumes after the inserted text, so the replacement is never rescanned.
			int fromInd = idx+newSubStr.length();
			newStr = newStr.substring(0,idx) + newSubStr + newStr.substring(idx + oldSubStr.length());
			idx = newStr.indexOf(oldSubStr,fromInd);
			if(idx>=0){
				char ch = newStr.charAt(idx+oldSubStr.length());
				while((idx>=0)&&(ch == '_')){
					idx = newStr.indexOf(oldSubStr,idx+oldSubStr.length());
					ch = newStr.charAt(idx+oldSubStr.length());
				}				
			}
		}
		return newStr;
	}

	/**
	 * The search is depth-first. It checks the node itself, then its child chain, then each parent
	 * in list order, and the first node flagged 1 wins. Returns null if none is flagged.
	 */
	public PubRepLinkrelNode getSplitLinkNode(PubRepLinkrelNode node){
		if(node==null){
			return null;
		}
		if((node.getPubCmRepLinkrel().getSplitFileInd()!=null)&&(node.getPubCmRepLinkrel().getSplitFileInd().intValue()==1)){
			return node;
		}
		if(node.getChildNode()!=null){
			PubRepLinkrelNode splitLinkNode = getSplitLinkNode(node.getChildNode());
			if(splitLinkNode!=null){
				return splitLinkNode;
			}
		}
		
		if(node.getParentLinkNodeList()!=null){
			Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();			
			while(iter.hasNext()){
				PubRepLinkrelNode parentNode = iter.next();
				PubRepLinkrelNode splitLinkNode = getSplitLinkNode(parentNode);
				if(splitLinkNode!=null){
					return splitLinkNode;
				}
			}
		}
		
		return null;		
	}

	public String getPrefixedColumnName(String shortName, String eleTag,BpubContext pubContext) {
		String colName = eleTag;
        if ((shortName == null)||(shortName.length() == 0)) {
                return colName;
        }
        // With no indicator the short name is a suffix. For "L" and "SKU", format 1 gives "L_SKU"
        // and format 2 gives "SKU_L". Any other format returns the tag unchanged.
        int aliasFormat = 2;
        if (pubContext.getAliasFormatInd() != null) {
	aliasFormat = pubContext.getAliasFormatInd().intValue();
        }
        switch (aliasFormat) {
        case 1:
	colName = shortName + "_" + eleTag;
	break;
        case 2:
	colName = eleTag + "_" + shortName;
	break;
        }
        return colName;
	 }

	public boolean isOutputMultiLangCodeDesc(PubSpecObj pubSpecObj, BformatAttr fmtAttr) {		
		// pubSpecObj must not be null here, unlike in isOutputMultiLangAttr.
		if ((pubSpecObj.getLanguageSet() == null) || (pubSpecObj.getLanguageSet().size() == 0)) {
			return false;
		}
		if ((fmtAttr == null) || (fmtAttr.getBcodeSet() == null)) {
			return false;
		}
		return true;
	}

	public boolean isOutputMultiLangAttr(PubSpecObj pubSpecObj, BformatAttr fmtAttr) {
		if (pubSpecObj == null || (pubSpecObj.getLanguageSet() == null) || (pubSpecObj.getLanguageSet().size() == 0)) {
			return false;
		}
		// A spec whose only language is the default one needs no multi-language output.
		if (pubSpecObj.getLanguageSet().size() == 1) {
			Iterator iterator = pubSpecObj.getLanguageSet().iterator();
			Blanguage lang = (Blanguage) iterator.next();
			if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
				//only default language in spec, no need to process multi-lang
				return false;
			}
		}
		if ((fmtAttr == null) || (fmtAttr.getMultiLangSupportInd() == null) || (fmtAttr.getMultiLangSupportInd().intValue() != 1)) {
			return false;
		}		
		return true;
	}

  /**
   * Get the item ids of all PROD Repository items linked below the root nodes of the publication hierarchy.
   */
  public HashSet<Long> getAllRootRepoItemIdList(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy,
                                                String pubHierarchyStartNode, List<BsavedSet> savedSetList) throws Exception
  {
    // A set is used, so an item linked under several roots appears once.
    HashSet<Long> itemIdSet = new HashSet<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String savedSetIds = null;
        // savedSetIds stays null for a null or empty list, and then no saved-set filter is added.
        // For sets 5 and 9 it becomes "5,9".
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
        }
        if (catRepoInfo.isUseCatalogRepo())
        {
          // The CTE takes only top-level nodes (parent id NULL) of the named hierarchy. Its id
          // column is then joined to the PROD Repository link attribute.
          String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
              + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
              + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =?";
          if (pubHierarchyStartNode != null)
          {
            query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          // DISTINCT is needed because several root nodes can link to the same PROD item.
          query += ")" + " SELECT distinct p.item_id FROM catalogRepo c, " + catRepoInfo.getProdRepoSnapShotTableName()
              + " p where c." + catRepoInfo.getIdFname() + "=p." + catRepoInfo.getProdRepoLinkAttrFname();
          if (savedSetIds != null)
          {
            query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          pst.setString(1, pubHierarchy.getName());
          if (pubHierarchyStartNode != null)
          {
            pst.setString(2, pubHierarchyStartNode);
            // The equality test matches the start node itself, and the LIKE pattern matches its
            // dotted descendants. For example, with start "A.B", "A.B" and "A.B.C" match but
            // "A.BC" does not.
            pst.setString(3, pubHierarchyStartNode + ".%");
          }
        }
        else
        { // only using a single Table.
          String query = "select item_id from " + catRepoInfo.getProdRepoSnapShotTableName() + " where ";
          if (pubHierarchyStartNode != null)
          {
            query += "(" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          else
          {
            // Without a start node, this condition keeps the WHERE clause non-empty, so the
            // saved-set " and ..." clause can still be appended. It also excludes items not placed
            // in any node.
            query += catRepoInfo.getNodeValueFname() + " is not null";
          }
          if (savedSetIds != null)
          {
            query += " and ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          if (pubHierarchyStartNode != null)
          {
            pst.setString(1, pubHierarchyStartNode);
            // These are placeholders 1 and 2 here, because the single-table query has no
            // hierarchy-name parameter.
            pst.setString(2, pubHierarchyStartNode + ".%");
          }
        }
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdSet.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null)
        {
          rs.close();
        }
        if (pst != null)
        {
          pst.close();
        }
        // Errors while releasing the connection are ignored, so they cannot replace the result or
        // an exception already thrown.
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty set, means the catalog repository info is absent or not valid. Callers
      // must tell this apart from an empty result.
      return null;
    }
    return itemIdSet;
  }

  /**
   * Get all the root repo node item ids.
   * 
   * @param withAllChildren
   *          - incoming param indicating either get all items started with children or only the ones without children.
   */
  public ArrayList<Long> getRootRepoItemIdList(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy, String pubHierarchyStartNode,
                                               List<BsavedSet> savedSetList, boolean withAllChildren) throws Exception
  {
    ArrayList<Long> itemIdList = new ArrayList<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String savedSetIds = null;
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
        }
        if (catRepoInfo.isUseCatalogRepo())
        {
          String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
              + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
              + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =? ";
          if (pubHierarchyStartNode != null)
          {
            query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          query += " and " + catRepoInfo.getIdFname();
          // When withAllChildren is true, the query keeps root nodes whose id is no node's parent,
          // so they have no children. When false, it keeps roots that are the parent of at least
          // one node.
          if (withAllChildren)
          {
            query += " not";
          }
          // The IS NOT NULL filter matters for the NOT IN form: a NULL in that list would make NOT
          // IN match no row at all. The subquery is also limited to the same hierarchy, so parents
          // from other hierarchies do not count.
          query += " in (select " + catRepoInfo.getParentIdFname() + " from " + catRepoInfo.getSnapShotTableName()
              + " where " + catRepoInfo.getHierarchyNameFname() + " =? and " + catRepoInfo.getParentIdFname()
              + " IS NOT NULL)" + ")" + " SELECT distinct p.item_id FROM catalogRepo c, "
              + catRepoInfo.getProdRepoSnapShotTableName() + " p where c." + catRepoInfo.getIdFname() + "=p."
              + catRepoInfo.getProdRepoLinkAttrFname();
          if (savedSetIds != null)
          {
            query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          int paramIndex = 1;
          pst.setString(paramIndex++, pubHierarchy.getName());
          if (pubHierarchyStartNode != null)
          {
            pst.setString(paramIndex++, pubHierarchyStartNode);
            pst.setString(paramIndex++, pubHierarchyStartNode + ".%");
          }
          // This binds the hierarchy name a second time, for the placeholder in the parent-id
          // subquery. Bind order must follow placeholder order in the SQL, so the start-node pair
          // has to come between the two names.
          pst.setString(paramIndex, pubHierarchy.getName());
        }
        else
        { // only using a single Table.
          String query = "select item_id from " + catRepoInfo.getProdRepoSnapShotTableName() + " where ";
          if (pubHierarchyStartNode != null)
          {
            query += "(" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          else
          {
            query += catRepoInfo.getNodeValueFname() + " is not null";
          }
          if (savedSetIds != null)
          {
            query += " and ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          // Only the single-table branch orders by sequence number. The catalog branch uses
          // DISTINCT and returns rows in no defined order.
          query += " order by " + catRepoInfo.getSeqNumFname();
          pst = conn.prepareStatement(query);
          if (pubHierarchyStartNode != null)
          {
            pst.setString(1, pubHierarchyStartNode);
            pst.setString(2, pubHierarchyStartNode + ".%");
          }
        }
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdList.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null)
        {
          rs.close();
        }
        if (pst != null)
        {
          pst.close();
        }
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty list, means the catalog repository info is absent or not valid.
      return null;
    }
    return itemIdList;
  }

  /**
   * Get the item ids of the root catalog nodes that have child nodes, or, when saved sets are given, the PROD
   * Repository items linked to those nodes and contained in the saved sets.
   */
  public ArrayList<Long> getItemIdListInCatalogRepoForProdWithChild(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy,
                                                                    String pubHierarchyStartNode, ArrayList<BsavedSet> savedSetList) throws Exception
  {
    ArrayList<Long> itemIdList = new ArrayList<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
            + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
            + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =? ";
        if (pubHierarchyStartNode != null)
        {
          query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
              + catRepoInfo.getNodeValueFname() + " like ?)";
        }
        query += " and " + catRepoInfo.getIdFname();
        query += " in (select " + catRepoInfo.getParentIdFname() + " from " + catRepoInfo.getSnapShotTableName()
            + " where " + catRepoInfo.getHierarchyNameFname() + " =? and " + catRepoInfo.getParentIdFname()
            + " IS NOT NULL)" + ") SELECT distinct ";
        // With saved sets, the result is PROD Repository item ids filtered by the sets. Without
        // them, it is the catalog node item ids themselves.
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          query += " p.item_id FROM catalogRepo c, " + catRepoInfo.getProdRepoSnapShotTableName() + " p where c."
              + catRepoInfo.getIdFname() + "=p." + catRepoInfo.getProdRepoLinkAttrFname();
          String savedSetIds = null;
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
          query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
        }
        else
        {
          query += " c.item_id FROM catalogRepo c";
        }
        pst = conn.prepareStatement(query);
        int paramIndex = 1;
        pst.setString(paramIndex++, pubHierarchy.getName());
        if (pubHierarchyStartNode != null)
        {
          pst.setString(paramIndex++, pubHierarchyStartNode);
          pst.setString(paramIndex++, pubHierarchyStartNode + ".%");
        }
        // This is the second binding of the hierarchy name, for the parent-id subquery. It is the
        // last placeholder, after the optional start-node pair.
        pst.setString(paramIndex, pubHierarchy.getName());
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdList.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty list, means the catalog repository info is absent or not valid.
      return null;
    }
    return itemIdList;
  }

  private String getImageURLPreviewColName() throws Exception
  {
    String retVal = "";
    boolean done = false;
    String colTypeStr = null;
    String imageURLColTypeStr = "13";
    for (int i = 0; (i <= EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST.length) && !done; i++)
    {
      String[] entry = EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST[i];
      colTypeStr = entry[0];
      if (colTypeStr.equals(imageURLColTypeStr))
      {
        done = true;
        retVal = entry[1];
      }
    }
    return retVal;
  }

  /**
   * Looks up the display name for a preview column type in the constant table. Any exception
   * yields "", the same value as when no entry matches.
   */
  private String getPreviewColName(int previewColType)
  {
    String retVal = "";
    try
    {
      String colTypeStr = null;
      boolean done = false;
      String previewColTypeText = previewColType + "";
      for (int i = 0; (i <= EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST.length) && !done; i++)
      {
        String[] entry = EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST[i];
        colTypeStr = entry[0];
        if (colTypeStr.equals(previewColTypeText))
        {
          done = true;
          retVal = entry[1];
        }
      }
    }
    catch (Exception e)
    {
    }
    return retVal;
  }

  /**
   * Builds the select expression for the main id of the header, from the link relationship below
   * the root node.
   */
  private String getHeaderMainIdSelect(PubRepLinkrelNode rootNode) throws Exception
  {
    BlinkRelationship link = rootNode.getChildNode().getPubCmRepLinkrel().getBlinkRelationship();
    Iterator<BlinkJoinCondition> linkIter = link.getBlinkJoinConditions().iterator();
    BlinkJoinCondition join = linkIter.next();
    // Only the first join condition of the link is used. Its parent format attribute id gives a
    // column name such as "F_42".
    String colName = "F_" + join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
    // The bracketed alias is SQL Server identifier quoting. The result reads like "ALIAS.F_42 as
    // [mainID]".
    return rootNode.getPubCmRepLinkrel().getShortName() + "." + colName + " as [mainID]";

  }

	public HashMap<String, String> getCreateReportViewSql(BpubContext pubContext, Bsession bsession) throws Exception{
		HashMap<String, String> retHash=new HashMap<>();
		String childRepoName=null;
		StringBuffer headerSqlBuf=new StringBuffer();
		StringBuffer tableSqlBuf=new StringBuffer();

		//get parameters
		PubDamInfo damInfo=damInfoFacade.getDamInfo(false);
		//construct rootNode
		PubRepLinkrelNode rootNode=setupPubRepLinkrelNode(pubContext, null, null, null, null, null, false, damInfo, bsession, null);
		if (rootNode!=null && rootNode.getPubXmlAttrHash()!=null){
			StringBuffer headerFromBuf=new StringBuffer();
			StringBuffer headerJoinBuf=new StringBuffer();
			headerSqlBuf.append(rootNode.getPubCmRepLinkrel().getShortName()
					+".item_id as [InternalRecordId]");
			getSqlStringsForCreateView(rootNode, headerSqlBuf, headerFromBuf, headerJoinBuf, true);

			String dmFileNameStr=damInfo.getDamMasterAttrFilePath();
			dmFileNameStr+=" as "+ getImageURLPreviewColName();
			// The select keyword and the image preview column are prepended only after the column
			// list is built, so the preview column comes first.
			headerSqlBuf.insert(0, "select dm."+dmFileNameStr+", ");
			String headerMainId=getHeaderMainIdSelect(rootNode);
			headerSqlBuf.append(", "+headerMainId);
			headerSqlBuf.append(" from "+headerFromBuf
					+","
					+ "B_SNAPSHOT_"+damInfo.getLinkRepo().getMasterRepository().getRepositoryId()+" dl, "
					+ "B_SNAPSHOT_"+damInfo.getMasterRepo().getMasterRepository().getRepositoryId()+" dm "
					+" where ");
			String conditionStr=null;
			// Only primary key sequences 1 to 5 have a matching link field. Any other sequence
			// adds no join condition.
			Iterator<Long> nodeIter=rootNode.getLinkedRepo().getPkFormatAttrMap().keySet().iterator();
			while (nodeIter.hasNext()){
				String damLinkPKFName=null;
				Long seq=nodeIter.next();
				switch (seq.intValue()){
				case 1:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk1();
					break;
				case 2:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk2();
					break;
				case 3:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk3();
					break;
				case 4:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk4();
					break;
				case 5:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk5();
					break;
				default:
				}
				BformatAttr fmtAttr=rootNode.getLinkedRepo().getPkFormatAttrMap().get(seq);

				if (damLinkPKFName!=null && fmtAttr!=null){
					if (conditionStr==null){
						conditionStr="";
					}else{
						conditionStr+=" and ";
					}
					// The record key is cast to varchar so it compares with the text key stored in
					// the link table dl.
					conditionStr+="cast("+rootNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+fmtAttr.getFormatAttrId()+" as varchar)=dl."+damLinkPKFName;
				}
			}
			//construct sub report sql
			StringBuffer tableFromBuf=new StringBuffer();
			StringBuffer tableJoinBuf=new StringBuffer();

			if (rootNode.getChildNode()!=null){
				tableSqlBuf.append(rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+".item_id as [TableId]");
			}

			getSqlStringsForCreateView(rootNode, tableSqlBuf, tableFromBuf, tableJoinBuf, false);
			if (rootNode.getChildNode()!=null){
				childRepoName=rootNode.getChildNode().getLinkedRepo().getMasterRepository().getName();
				BlinkRelationship link=rootNode.getChildNode().getPubCmRepLinkrel().getBlinkRelationship();
				Iterator<BlinkJoinCondition> linkIter=link.getBlinkJoinConditions().iterator();
				boolean firstOne=true;
				while (linkIter.hasNext()){
					BlinkJoinCondition join=linkIter.next();
					if (tableJoinBuf.length()!=0){
						tableJoinBuf.append(" and ");
					}
					tableJoinBuf.append(rootNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByParentFormatAttrId().getFormatAttrId()
							+"="+rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" "
							);
					// Only the first join condition supplies the child column exposed as
					// mainID.
					if (firstOne){
						//also need add the main id
						if (tableSqlBuf.length()!=0){
							tableSqlBuf.append(", ");
						}
						tableSqlBuf.append(rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" as [mainID]");
						firstOne=false;
					}
				}
			}

			//end of construct subreport

			headerSqlBuf.append(conditionStr
					+" and "+"dl."+damInfo.getDamLinkAttrFNamePriority()+"=1"
					+" and "+damInfo.getDamLinkAttrFNameRepoName()+" = '"+String.valueOf(rootNode.getLinkedRepo().getMasterRepository().getName()).replace("'", "''")+"'"
					+" and "+"dl."+damInfo.getLinkToMasterJoinAttrFNameInLink()+" = dm."+damInfo.getLinkToMasterJoinAttrFNameInMaster()
					)
					;

			if (headerJoinBuf.length()!=0){
				headerSqlBuf.append(" and "+headerJoinBuf);
			}
			// The select keyword is prepended after the columns are collected, the same way as
			// for the header.
			tableSqlBuf.insert(0, "select ");
			tableSqlBuf.append(" from "+tableFromBuf+" where ");
			tableSqlBuf.append(tableJoinBuf);

			// Callers read the result by these four keys. Table_node stays null when the root has
			// no child.
			retHash.put("Root_node", rootNode.getLinkedRepo().getMasterRepository().getName());
			retHash.put("Root_sql", headerSqlBuf.toString());

			retHash.put("Table_node", childRepoName);
			retHash.put("Table_sql", tableSqlBuf.toString());

			return retHash;
		}
		// Null is returned when no root node or no XML attribute map could be built.
		return null;
	}

	/**
	 * This walks the node tree recursively. The header pass keeps only preview main column types
	 * and follows parents only. The table pass keeps the other column types and also follows the
	 * child chain, so the sub report covers the child repositories.
	 */
	private void getSqlStringsForCreateView(PubRepLinkrelNode node, StringBuffer sqlBuf, StringBuffer fromBuf, StringBuffer conditionBuf, boolean forHeader){
		if (node==null || sqlBuf==null || fromBuf==null ) return;;
		Iterator<?> iter=node.getPubXmlAttrHash().values().iterator();
		while (iter.hasNext()){
			BpubXmlAttr xmlAttr=(BpubXmlAttr)iter.next();
			if (
					(forHeader && EPIMConstants.getPubXmlAttrPrivewMainColumnSet().contains(xmlAttr.getColumnType())) ||
					(!forHeader && (!EPIMConstants.getPubXmlAttrPrivewMainColumnSet().contains(xmlAttr.getColumnType())))
			)
			{
				if (sqlBuf.length()!=0){
					sqlBuf.append(",");
				}
				// For the table pass, the columns whose aliases are getPreviewColName(17), (18)
				// and (19) are preceded by a literal holding the attribute name. The trailing
				// comma is needed because the value column follows.
				if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(17))){
					BformatAttr fa=xmlAttr.getBformatAttr();
					// Single quotes are doubled so the attribute name stays a valid SQL string
					// literal.
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as Col1Hdr,");
				} else if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(18))) {
					BformatAttr fa=xmlAttr.getBformatAttr();
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as Col2Hdr,");
				} else if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(19))) {
					BformatAttr fa=xmlAttr.getBformatAttr();
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as ColLastHdr,");
				}
				sqlBuf.append(node.getPubCmRepLinkrel().getShortName()+"."+node.getPubXmlAttrFNameHash().get(xmlAttr.getPubXmlAttrId())
						+" as ["+xmlAttr.getColumnAlias()+"]");
			}
		}
		if (fromBuf.length()!=0){
			fromBuf.append(",");
		}
		// Each node adds its snapshot table aliased by its short name, so short names must be
		// unique across the tree or the FROM list gets duplicate aliases.
		fromBuf.append("B_SNAPSHOT_"+node.getLinkedRepoInMap().getMasterRepository().getRepositoryId()+" "+node.getPubCmRepLinkrel().getShortName());
		if (node.getParentLinkNodeList()!=null){
			iter=node.getParentLinkNodeList().iterator();
			while (iter.hasNext()){
				PubRepLinkrelNode parentNode=(PubRepLinkrelNode)iter.next();
				BlinkRelationship link=parentNode.getPubCmRepLinkrel().getBlinkRelationship();
				Iterator<BlinkJoinCondition> linkIter=link.getBlinkJoinConditions().iterator();
				while (linkIter.hasNext()){
					BlinkJoinCondition join=linkIter.next();
					if (conditionBuf.length()!=0){
						conditionBuf.append(" and ");
					}
					conditionBuf.append(parentNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByParentFormatAttrId().getFormatAttrId()
							+"="+node.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" "
							);
				}
				// The joins to a parent are written before recursing into it, so the parent's own
				// parents are appended after it.
				getSqlStringsForCreateView(parentNode, sqlBuf, fromBuf, conditionBuf, forHeader);
			}
		}
		if (!forHeader && node.getChildNode()!=null){
			getSqlStringsForCreateView(node.getChildNode(), sqlBuf, fromBuf, conditionBuf, forHeader);
		}
	}

	/**
	 * Replaces the output buffer of the given output with an empty one.
	 * @param pubOutput
	 * @throws Exception
	 */
	public void clearStringBuffer(PubOutput pubOutput) throws Exception {
		// A null buffer is left null instead of being created.
		if(pubOutput!=null){
			if(pubOutput.getOutputBuf()!=null){
				pubOutput.setOutputBuf(new StringBuffer());
			}
		}
	}

	/**
	 * The method lock only excludes callers on the same instance, while the static historyLock
	 * serializes count updates across all PubUtil instances. A null count counts as zero, so null
	 * plus 5 stores 5 and 10 plus 5 stores 15.
	 */
	public synchronized void updateHistoryItemCount(BjobHistory jobHistory, int numUpdates, Bsession bsession) throws Exception {
		synchronized (historyLock) {
			if(jobHistory.getProcessingCount()==null){
				jobHistory.setProcessingCount(new Long(numUpdates));
			}
			else{
				jobHistory.setProcessingCount(new Long(jobHistory.getProcessingCount()+numUpdates));
			}
			jobHistory= CatalogPublishEngine.historyFacade.storeJobHistory(jobHistory, bsession);
		}
	}

	/* This method will go though XQL xpath elements and find the format attributes used by each link record.
	 * Those used format attributes will be set under PubXmlAttr of its corresponding RepLinkrelNode, so they can get
	 * the corresponding data in each node.
	 */
	public void addXmlAttrToAllNode(PubSpecObj pubSpecObj, BpubContext pubContext, PubRepLinkrelNode rootNode, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception {
		// Only context groups of type 2 add anything; all other contexts leave the nodes
		// unchanged.
		if (pubContext==null || rootNode==null) return ;
		
		if(pubContext.getBpubContextGroup()!=null && 
				pubContext.getBpubContextGroup().getGroupType()!=null && 
				pubContext.getBpubContextGroup().getGroupType().intValue() == 2){

			//syndication, get all xpath in all mappings to see if there is any format attribute need by any alignfield xpath
			addXmlAttrToAllNodeForSyndTemplate(pubSpecObj, pubContext, rootNode, repLinkRelInfoHash, bsession);
		}
	}

	public void addXmlAttrToAllNodeForSyndTemplate(PubSpecObj pubSpecObj, BpubContext pubContext, PubRepLinkrelNode rootNode, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		if (pubContext==null || pubContext.getBpubContextMappings()==null) return ;
		BpubContextMapping mapping=null;
		if (pubContext.getBpubContextMappings()!=null && pubContext.getBpubContextMappings().size()!=0){
			// Only the first mapping returned by the iterator is scanned.
			mapping=pubContext.getBpubContextMappings().iterator().next();
		}
		if (mapping==null || mapping.getBpubMappingDetails()==null || mapping.getBpubMappingDetails().size()==0) return;
		//key is shortname
		HashMap<String, Set<BformatAttr>> xmlAttrHash=new HashMap<>();
		Iterator<BpubMappingDetail> iter=mapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()){
			BpubMappingDetail mappingDetail=iter.next();
			PubMappingDetailObj pubMappingDetailObj=parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);

			if (pubMappingDetailObj==null) continue;
			//key1=shortname, key2=xmlTag
			HashMap<String, HashMap<String, PubElementDataObj>>  dataHash=pubMappingDetailObj.getDataHash();
			Iterator<String> detailIter=dataHash.keySet().iterator();
			while (detailIter.hasNext()){
				String linkShortName=detailIter.next();
				// Blank short names are skipped because they cannot match a node.
				if (linkShortName==null || linkShortName.trim().length()==0) continue;
				Set<BformatAttr>  xmlAttrSet=xmlAttrHash.get(linkShortName);
				if (xmlAttrSet==null){
					xmlAttrSet=new HashSet<>();
					xmlAttrHash.put(linkShortName, xmlAttrSet);
				}
				HashMap<String, PubElementDataObj>  eleHash=pubMappingDetailObj.getDataHash().get(linkShortName);
				Iterator<PubElementDataObj> eleIter=eleHash.values().iterator();
				while (eleIter.hasNext()){
					PubElementDataObj elementData=eleIter.next();
					if (elementData==null || elementData.getFormatAttr()==null) continue;
					// The set collapses a format attribute that several mapping details use for
					// the same link.
					xmlAttrSet.add(elementData.getFormatAttr());
				}
			}
		}
		//now need to add the xml attribute for each node.
		addXmlAttrToNode(rootNode, xmlAttrHash);

    }

	/**
	 * Every node reached gets a fresh map, even an empty one, replacing whatever it held before.
	 * Entries are keyed by format attribute id, so attributes with the same id collapse to one.
	 */
	public void addXmlAttrToNode(PubRepLinkrelNode node, HashMap<String, Set<BformatAttr>> xmlAttrHash) throws Exception{
		if (node==null || xmlAttrHash==null) return;
		Set<BformatAttr>  xmlAttrSet=xmlAttrHash.get(node.getPubCmRepLinkrel().getShortName());
		HashMap<Long, BformatAttr> fmtAttrHash=new HashMap<>();
		if (xmlAttrSet!=null){
			Iterator<BformatAttr> iter=xmlAttrSet.iterator();
			while (iter.hasNext()){
				BformatAttr fmtAttr=iter.next();
				fmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
			}
		}
		node.setPubXmlAttrFormatAttrHash(fmtAttrHash);

		//now process parent
		if (node.getParentLinkNodeList()!=null){
			Iterator<PubRepLinkrelNode> iter=node.getParentLinkNodeList().iterator();
			while (iter.hasNext()){
				PubRepLinkrelNode pNode=iter.next();
				addXmlAttrToNode(pNode, xmlAttrHash);
			}
		}
		//now goes to child
		addXmlAttrToNode(node.getChildNode(), xmlAttrHash);
	}

    /**
     * The default of PUB_ITEM_CACHE_SIZE is returned when the property is missing, is not an
     * integer, or the lookup throws. A missing property logs both the undefined and the invalid
     * message, because the null is dereferenced inside the inner try.
     */
    public int getItemCacheSize(Bsession bsession){
		int itemCacheSize=PUB_ITEM_CACHE_SIZE;
		try{
			BserverProperty serverProp=adminf_.getServerProperty("PublishItemCacheSize", bsession);
			if(serverProp==null) {
				logger.severe("[searchPopulation:process] undefined SERVER_PROPERTY_KEY_PUB_ITEM_CACHE_SIZE ");
				;
			}
    		try {
	    		Integer value=new Integer (serverProp.getPropertyValue());
	    		itemCacheSize=value.intValue();
			} catch (Exception e) {
				logger.severe("[searchPopulation:process] invalid SERVER_PROPERTY_KEY_PUB_ITEM_CACHE_SIZE ");
				;
			}
		}catch (Exception e){
			itemCacheSize=PUB_ITEM_CACHE_SIZE;
		}
		return itemCacheSize;
	} 

	/**
	 * The choice depends on the group type first and then the type code. Group type 2 and codes 3,
	 * 4 and 5 build the node with the flag true. A null code, 0 or 2 builds it with false. Codes
	 * 1, 11, 13, 22 and 23 go through PubXmlUtil. Code 12 and any other code return null.
	 */
	public PubRepLinkrelNode getRootNode(
			BpubContext pubContext,
			PubDamInfo damInfo,
			PubSpecObj pubSpecObj,
			MasterDetailObject rootRepoObj, 
			List<String> outputImageOrder,
			Long userRepoTypeInd, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Bsession bsession,
			PrintWriter logFileWriter) throws Exception{
		PubRepLinkrelNode rootNode=null;
		
		PubXmlUtil pubXmlUtil = new PubXmlUtil();
		
		if (pubContext.getBpubContextGroup()!=null && 
				pubContext.getBpubContextGroup().getGroupType()!=null && 
				pubContext.getBpubContextGroup().getGroupType().intValue() == 2){

			rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, outputImageOrder, repLinkRelInfoHash, userRepoTypeInd, true, damInfo, bsession, logFileWriter);
		}
		
		else if (pubContext.getTypeCode()!=null && pubContext.getTypeCode().intValue()!=0 && pubContext.getTypeCode().intValue()!=2){

			if (pubContext.getTypeCode().intValue()!=1 && pubContext.getTypeCode().intValue()!=23){

				if(pubContext.getTypeCode().intValue() ==22) {

				    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				}  else if(pubContext.getTypeCode().intValue() ==11) {
				
	                new CatalogPublishXmlDemandWare(logFileWriter, bsession);
	 
	                rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				} else if(pubContext.getTypeCode().intValue() ==12) {

	                new CatalogPublishXmlDemandWare(logFileWriter, bsession);

				} else if(pubContext.getTypeCode().intValue() ==13) {

				    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				}
				else if (pubContext.getTypeCode().intValue()==3 ||
						pubContext.getTypeCode().intValue()==4 ||
						pubContext.getTypeCode().intValue()==5){
					rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, null, repLinkRelInfoHash, userRepoTypeInd, true, damInfo, bsession, logFileWriter);
				}
			}
			else {
			    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);
			}
		}
		else {

			rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, outputImageOrder, repLinkRelInfoHash, userRepoTypeInd, false, damInfo, bsession, logFileWriter);
		}


		return rootNode;
	}

	/**
	 * Null, not an empty list, is returned for a missing or blank value.
	 */
	public List<String> getRepeatableAttrData(CustomFormatAttrValue cfa, BformatAttr fmtAttr){
		Vector<String> valList=null;
		if (cfa==null || cfa.getValue()==null || cfa.getValue().trim().length()==0) {
			return valList;
		}

		return getRepeatableAttrData(cfa.getValue(), fmtAttr);
	}

	private List<String> getRepeatableAttrData(String value, BformatAttr fmtAttr){
		Vector<String> valList=null;
		if (value==null || value.length()==0 || fmtAttr==null) return valList;

		// The default comma separator is written back into the format attribute, so later calls on
		// that attribute see it too.
		if (fmtAttr.getRepeatSeparator()==null || fmtAttr.getRepeatSeparator().length()==0){
			fmtAttr.setRepeatSeparator(",");
		}

		String textQualifier="\"";
		boolean isHierarchy=false;
		// Hierarchy parsing is requested only when the indicator is exactly 1.
		if (fmtAttr.getHierarchyInd()!=null && fmtAttr.getHierarchyInd().intValue()==1 ){
			isHierarchy=true;
		}
		valList=StringUtils.parseString2(value, fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, false);

		return valList;
	}

	/**
	 * Creates new fonts and styles in wb on every call and overwrites the fields of
	 * excelFormatRulesObj. Call it once per workbook and share the result, because repeated calls
	 * grow the workbook's style table, which Excel caps. Both arguments must be non-null.
	 */
	public void initExcel2007FormatRulesObj(SXSSFWorkbook wb, PubExcel2007FormatRulesObj excelFormatRulesObj)
	{
		// create fonts
		excelFormatRulesObj.arial10Bold = (XSSFFont) wb.createFont();
		// Each font is a separate object even where its settings match another, so changing a
		// required font leaves styles built on the plain fonts untouched.
		excelFormatRulesObj.arial10BoldRequired = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10Normal = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10NormalRequired = (XSSFFont) wb.createFont();

		// set font attributes
		excelFormatRulesObj.arial10Bold.setFontHeightInPoints((short) 10);
		// The bold and bold-required fonts get identical size and weight; only the fill on the
		// required styles tells their cells apart.
		excelFormatRulesObj.arial10Bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10BoldRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10BoldRequired.setBoldweight(Font.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10Normal.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10Normal.setBoldweight(Font.BOLDWEIGHT_NORMAL);
		excelFormatRulesObj.arial10NormalRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10NormalRequired.setBoldweight(Font.BOLDWEIGHT_NORMAL);

		// create cell styles
		excelFormatRulesObj.arial10BoldFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10BoldFormatRequired = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormatRequired = (XSSFCellStyle) wb.createCellStyle();

		// set cell styles attributes

		// arial 10 bold text
		excelFormatRulesObj.arial10BoldFormat.setFont(excelFormatRulesObj.arial10Bold);
		excelFormatRulesObj.arial10BoldFormat.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// All styles centre text vertically. Bold styles also centre horizontally, while the
		// normal, date and timestamp styles align left.
		excelFormatRulesObj.arial10BoldFormat.setAlignment(CellStyle.ALIGN_CENTER);
		// Every style here uses border style 1 (thin) with colour index 55 on all four sides.
		// Change them together to keep borders uniform across the sheet.
		excelFormatRulesObj.arial10BoldFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setTopBorderColor((short) 55);

		// arial 10 bold text - required field
		excelFormatRulesObj.arial10BoldFormatRequired.setFont(excelFormatRulesObj.arial10BoldRequired);
		// The fill colour set next only shows because the pattern is SOLID_FOREGROUND; without a
		// pattern the cell stays unfilled.
		excelFormatRulesObj.arial10BoldFormatRequired.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Indexed colour 45 is the fill that marks required fields. All four required styles use
		// it, and the non-required styles have no fill.
		excelFormatRulesObj.arial10BoldFormatRequired.setFillForegroundColor((short) 45);
		excelFormatRulesObj.arial10BoldFormatRequired.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10BoldFormatRequired.setAlignment(CellStyle.ALIGN_CENTER);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setTopBorderColor((short) 55);

		// arial 10 normal text
		excelFormatRulesObj.arial10NormalFormat.setFont(excelFormatRulesObj.arial10Normal);
		excelFormatRulesObj.arial10NormalFormat.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10NormalFormat.setAlignment(CellStyle.ALIGN_LEFT);
		excelFormatRulesObj.arial10NormalFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setTopBorderColor((short) 55);

		// arial 10 normal text - required field
		excelFormatRulesObj.arial10NormalFormatRequired.setFont(excelFormatRulesObj.arial10NormalRequired);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillPattern(CellStyle.SOLID_FOREGROUND);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillForegroundColor((short) 45);
		excelFormatRulesObj.arial10NormalFormatRequired.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10NormalFormatRequired.setAlignment(CellStyle.ALIGN_LEFT);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setTopBorderColor((short) 55);

		/*
		 * Var: dateFormatStr
		 * Desc:
		 * The date format used for exports to external systems
		 */
		String dateFormatStr = env.getConfig("epim.external.date.format", "MM/dd/yyyy");

		/*
		 * Var: timestampFormatStr
		 * Desc:
		 * The timestamp format used for exports to external systems
		 */
		String timestampFormatStr = env.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");

		/*
		 * Var: dataFormat
		 * Desc:
		 * The data format object used to create data format
		 * shorts
		 */
		XSSFDataFormat dataFormat = (XSSFDataFormat) wb.createDataFormat();

		/*
		 * Var: dateFormatShort
		 * Desc:
		 * The date format short is a numeric code that
		 * represents a date format value in Excel
		 */
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);

		/*
		 * Var: timestampFormatShort
		 * Desc:
		 * The timestamp format short is a numeric code that
		 * represents a timestamp format value in Excel
		 */
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);

		/*
		 * Create Date Cell Styles
		 */

		// create the date cell normal style
		excelFormatRulesObj.dateCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the date format
		excelFormatRulesObj.dateCellNormalStyle.setDataFormat(dateFormatShort);
		// use the normal font
		excelFormatRulesObj.dateCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		// set cell alignment
		excelFormatRulesObj.dateCellNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// Apart from the date data format, this style matches arial10NormalFormat. The format
		// index comes from epim.external.date.format, falling back to MM/dd/yyyy, and
		// dateCellNormalRequiredStyle shares it.
		excelFormatRulesObj.dateCellNormalStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.dateCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setTopBorderColor((short) 55);

		// create the date cell normal required style
		excelFormatRulesObj.dateCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the date format
		excelFormatRulesObj.dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		// use the normal required font
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		// set the cell fill pattern for the background
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Same as dateCellNormalStyle plus the required-field fill, matching
		// arial10NormalFormatRequired.
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillForegroundColor((short) 45);
		// set cell alignment
		excelFormatRulesObj.dateCellNormalRequiredStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setTopBorderColor((short) 55);

		/*
		 * Create timestamp cell styles
		 */

		// create the timestamp cell normal style
		excelFormatRulesObj.timestampCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the timestamp format
		excelFormatRulesObj.timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		// use the normal font
		excelFormatRulesObj.timestampCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		// set cell alignment
		excelFormatRulesObj.timestampCellNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// Matches dateCellNormalStyle except for the data format, which is read from
		// epim.external.timestamp.format with MM/dd/yyyy HH:mm:ss as the default.
		excelFormatRulesObj.timestampCellNormalStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.timestampCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setTopBorderColor((short) 55);

		// create the timestamp cell normal required style
		excelFormatRulesObj.timestampCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the timestamp format
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		// use the normal required font
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		// set the cell fill pattern for the background
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Uses the same fill as the other required styles, so required timestamp cells look like
		// other required cells.
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45);
		// set cell alignment
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setTopBorderColor((short) 55);
	}

    /**
     * Adds data validation to each data column: integer and decimal bounds, plus drop-down lists
     * built from code sets. The code lists are written to codeSetListSheet or to new sheets
     * created in wb. Where a taxonomy column exists, it also adds conditional formatting that
     * shades dynamic attribute cells by whether they apply to the row's taxonomy node.
     */
    /**
     * The bounds of a whole-number cell validation for an integer data type, as {min, max}:
     * SMALLINT -32768 to 32767, INTEGER the 32-bit and BIGINT the 64-bit range.
     */
    public static String[] wholeNumberBounds( String dataType ) {
        if ( dataType.equalsIgnoreCase( "SMALLINT" ) ) {
            return new String[] { "-32768", "32767" };
        }
        if ( dataType.equalsIgnoreCase( "INTEGER" ) ) {
            return new String[] { "-2147483648", "2147483647" };
        }
        return new String[] { "-9223372036854775808", "9223372036854775807" };
    }

    public void doPublicationExcel2007CodeSetAndFormula( PubSpecObj pubSpecObj, SXSSFWorkbook wb, SXSSFSheet dataSheet, SXSSFSheet codeSetListSheet, ArrayList<CustomPubXmlAttr> customPubXmlAttrList, BformatAttr dynCtrlAttr, String dynCtrlAttrVal, PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj, Bsession curSession ) {

        HashMap<Long, String> codeSetToFormulaMap = new HashMap<Long, String>();
        SXSSFSheet curCodeSetListSheet = codeSetListSheet;
        int lastRowNum = dataSheet.getLastRowNum(); 
        // A sheet with no rows beyond the header has nothing to validate, so the workbook is left
        // untouched.
        if ( lastRowNum <= 0 ) {
            return;
        }
        int maxCSCol = 0;
        long codeListSheetUniqNum = 0;
        boolean isNewSheet = false;
        String newSheetName = "";
        Long taxonomyColumn = null;
        HashMap<Long, BformatAttr> dynColumnMap = new HashMap<Long, BformatAttr>();
        int dynAttrColStartPos = -1;
        ArrayList<BformatAttr>  colAttrList = new ArrayList<BformatAttr>();
        BpubXmlAttr pubXmlAttr = null;
        int col = -1;
        CustomPubXmlAttr customPubXmlAttr = null;
        BformatAttr fmtAttr = null;
        Iterator customPubXmlAttrIter = customPubXmlAttrList.iterator();
        while ( customPubXmlAttrIter.hasNext() ) {
            customPubXmlAttr = (CustomPubXmlAttr)customPubXmlAttrIter.next();
            pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
            fmtAttr = null;
            if ( pubXmlAttr != null ) {
                fmtAttr = pubXmlAttr.getBformatAttr();
            }
            // col advances before any skip, so it always equals the attribute's position in
            // customPubXmlAttrList and therefore its sheet column.
            col++;
            logger.fine( " Cur col = " + col );
            // Attributes with type indicator 1 and language-specific attributes get no validation
            // and no conditional formatting.
            if ( ( pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd().intValue() == 1 ) || ( customPubXmlAttr.getLanguage() != null ) ) {
                continue;
            }
            if ( fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId().longValue() > 0 ) {
                // The dynamically associated attribute with special function 25 marks the taxonomy
                // column. If several attributes match, the last one wins.
                if ( fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25L ) {
                    taxonomyColumn = new Long( col );
                }
                // Non-static attributes are the dynamic columns that receive conditional
                // formatting after the loop.
                if ( fmtAttr.getStaticInd() == null || fmtAttr.getStaticInd().longValue() == 0 ) {
                    dynColumnMap.put( new Long( col ), fmtAttr );
                }
                if ( fmtAttr.getDataType().equalsIgnoreCase( "INTEGER" ) || fmtAttr.getDataType().equalsIgnoreCase( "BIGINT" ) || fmtAttr.getDataType().equalsIgnoreCase( "SMALLINT" ) ) {
                    // Each integer type is bounded by its own range. Blank cells are allowed.
                    String[] bounds = wholeNumberBounds( fmtAttr.getDataType() );
                    XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createNumericConstraint( DataValidationConstraint.ValidationType.INTEGER, DataValidationConstraint.OperatorType.BETWEEN, bounds[0], bounds[1] );
                    // Row 0 is the header, so validation starts at row 1 and the header is never
                    // checked.
                    CellRangeAddressList numericCellAddressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                    logger.fine( " numericCellAddressList col = " + col );
                    XSSFDataValidation numericValidation = (XSSFDataValidation )dataSheet.getDataValidationHelper().createValidation( numericConstraint, numericCellAddressList );
                    numericValidation.setSuppressDropDownArrow( true );
                    numericValidation.setShowErrorBox( true );
                    numericValidation.setEmptyCellAllowed( true );
                    numericValidation.createErrorBox( "Invalid input.", " Please enter an integer number. " );
                    dataSheet.addValidationData( numericValidation );
                }
                if ( fmtAttr.getDataType().equalsIgnoreCase( "DECIMAL" ) ) {
                    // Decimals are bounded by the 32-bit int range, -2147483648 to 2147483647.
                    XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createNumericConstraint( DataValidationConstraint.ValidationType.DECIMAL, DataValidationConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647" );
                    CellRangeAddressList numericCellAddressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                    logger.fine( " ATTR_DATA_TYPE_DECIMAL numericCellAddressList col = " + col );
                    XSSFDataValidation numericValidation = (XSSFDataValidation )dataSheet.getDataValidationHelper().createValidation( numericConstraint, numericCellAddressList );
                    numericValidation.setSuppressDropDownArrow( true );
                    numericValidation.setShowErrorBox( true );
                    numericValidation.setEmptyCellAllowed( true );
                    numericValidation.createErrorBox( "Invalid input.", " Please enter a decimal number. " );
                    dataSheet.addValidationData( numericValidation );
                }
                if ( fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null ) {
                    isNewSheet = false;
                    String formula = null;
                    // Columns that share a code set reuse the first list written for it, so each
                    // set is written to a list sheet only once.
                    if ( codeSetToFormulaMap.containsKey( fmtAttr.getBcodeSet().getCodeSetId() ) ) {
                        formula = codeSetToFormulaMap.get( fmtAttr.getBcodeSet().getCodeSetId() );
                    }
                    else {
                        OrderedHashMap<String, BcodeSetDetail> validCodes = null;
                        try {
                            validCodes = ProfileFacade.getInstance().getCodeSetDetailMap( fmtAttr.getBcodeSet().getCodeSetId(), false, curSession );
                        }
                        catch ( CatalogException ce ) {
                        }
                        // If the lookup failed, validCodes is still null and the column gets no
                        // list validation. Nothing is cached either, so the next column with the
                        // same code set tries the lookup again.
                        if ( validCodes != null && validCodes.size() > 0 ) {
                            int s2RowNum = 0;
                            int s2Col = maxCSCol;
                            // Each new code set starts from the shared sheet; only large sets
                            // switch to a sheet of their own.
                            curCodeSetListSheet = codeSetListSheet;   
                            // Large code sets get a list sheet of their own
                            if ( validCodes.size() >= 100 ) {
                                // A dedicated sheet always starts at column A. It is named after
                                // the data column, and that name is unique because col never
                                // repeats.
                                s2Col = 0;
                                isNewSheet = true;
                                codeListSheetUniqNum = col;
                                newSheetName = new StringBuilder("List_POS_").append( Long.valueOf( codeListSheetUniqNum ).toString() ).toString();
                                curCodeSetListSheet = wb.createSheet( newSheetName );
                            }
                            String s2ColLetter = CellReference.convertNumToColString( s2Col );
                            Row s2CurRow = curCodeSetListSheet.getRow( s2RowNum );
                            if( s2CurRow == null ) {
                                s2CurRow = curCodeSetListSheet.createRow( s2RowNum );
                            }
                            Cell s2CurCell = s2CurRow.createCell( s2Col );
                            s2CurCell.setCellValue( fmtAttr.getName() );
                            s2CurCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
                            ArrayList<BcodeSetDetail> detailCodeList = validCodes.getOrderedValueList();
                            Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
                            BcodeSetDetail detail = null;
                            while( codeIterator.hasNext() ) {
                                detail = codeIterator.next();
                                // Blank codes are left out of the list. For dynamically associated
                                // attributes, navigation elements are also left out and do not
                                // take up a row.
                                if( detail != null && detail.getCode() != null && !detail.getCode().equals("") ) {
                                    if( fmtAttr.getBdynAssoc() != null && detail.getNavigationElementInd() != null && detail.getNavigationElementInd().longValue() == 1 ) {
                                        continue;
                                    }
                                    s2RowNum++;
                                    s2CurRow = curCodeSetListSheet.getRow( s2RowNum );
                                    if( s2CurRow == null ) {
                                        s2CurRow = curCodeSetListSheet.createRow( s2RowNum );
                                    }
                                    s2CurCell = s2CurRow.createCell( s2Col );
                                    s2CurCell.setCellValue( CatalogExportEngine.formatExcel( detail.getCode() ) );
                                    s2CurCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                                }
                            }
                            if( isNewSheet ) {
                                // The header sits in sheet row 0 and A1 rows are 1-based, so the
                                // codes occupy rows 2 through s2RowNum + 1. For example, three
                                // codes on the sheet made for column 7 give
                                // 'List_POS_7'!$A$2:$A$4.
                                formula = new StringBuilder("'").append( newSheetName ).append("'!$").append( s2ColLetter ).append("$2:$").append(s2ColLetter).append("$").append( (new Integer( s2RowNum + 1 ) ).toString() ).toString();
                                codeSetToFormulaMap.put( fmtAttr.getBcodeSet().getCodeSetId(), formula );
                            } else {
                                // The formula names the sheet 'Lists', so codeSetListSheet must
                                // carry that name for the list to resolve. Only columns placed on
                                // the shared sheet advance maxCSCol, and each such code set gets
                                // the next free column.
                                formula = new StringBuilder("'Lists'!$").append(s2ColLetter).append("$2:$").append(s2ColLetter).append("$").append( (new Integer(s2RowNum+1)).toString() ).toString();
                                codeSetToFormulaMap.put( fmtAttr.getBcodeSet().getCodeSetId(), formula );
                                maxCSCol++;
                            }
                        }
                    }
                    logger.fine( " col = " + col + " formula = " + formula + " lastRowNum = " + lastRowNum );
                    if ( formula != null && formula.length() > 0 && lastRowNum >= 1 ) {
                        try {
                            XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createFormulaListConstraint( formula );
                            CellRangeAddressList addressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                            logger.fine( " addressList col = " + col );
                            XSSFDataValidation dataValidation = (XSSFDataValidation) dataSheet.getDataValidationHelper().createValidation( dvConstraint, addressList );
                            dataValidation.setEmptyCellAllowed( true );
                            dataValidation.setShowPromptBox( true );
                            dataValidation.setSuppressDropDownArrow( true );
                            dataValidation.createErrorBox( "Invalid input !!", " Must match valid code set list " );
                            dataSheet.addValidationData( dataValidation );
                        }
                        catch ( Exception ex ) {
                            // A failure on one column is logged, and the loop goes on with the
                            // next column.
                            logger.severe( " XSSFDataValidationConstraint fmtAttr name = " + fmtAttr.getName() + " col = " + col + " Exception: " + ex.getMessage() );
                            logger.severe( ex );
                        }
                    }
                }
            }
            else {
                logger.fine( "Skip col = " + col );
            }
        }
        // Conditional formatting applies only when there is no dynamic control attribute, a
        // taxonomy column was found, and at least one dynamic column exists.
        if ( dynCtrlAttr == null && taxonomyColumn != null && taxonomyColumn.intValue() >= 0 && dynColumnMap.size() > 0 ) {
            SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();
            int minDynCol = 500000, maxDynCol = -1;
            String taxonomyColLetter = CellReference.convertNumToColString( taxonomyColumn.intValue() );
            logger.fine( " taxonomyColumn = " + taxonomyColumn + " taxonomyColLetter = " + taxonomyColLetter );
            for( Map.Entry<Long, BformatAttr> de : dynColumnMap.entrySet() ) {
                String dAttrColLetter = CellReference.convertNumToColString( de.getKey().intValue() );
                // Each row looks up "<its own taxonomy code>_<this column's header>" in column A
                // of CatalogAttrs, which is the key doPubExcel2007TaxonomyInfo writes. The
                // taxonomy column is absolute but its row is relative, while the header reference
                // stays fixed on row 1. A match means the attribute applies to that row's taxonomy
                // node.
                String cformula = new StringBuilder("IF(ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)").toString();
                ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
                PatternFormatting fill_pattern = cfrole.createPatternFormatting();
                // Attributes with null indicator 1 get the stronger orange; all others get light
                // orange.
                if(de.getValue().getNullInd() != null && de.getValue().getNullInd().intValue() == 1){
                    fill_pattern.setFillBackgroundColor( IndexedColors.ORANGE.index );
                }else{
                    fill_pattern.setFillBackgroundColor( IndexedColors.LIGHT_ORANGE.index );
                }
                // This is the opposite test: cells whose attribute does not apply to the row's
                // taxonomy node are greyed out.
                String cformula2 = new StringBuilder("ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE))").toString();
                ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule( cformula2 );
                PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting();
                fill_pattern2.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
                // A1 rows are 1-based, so lastRowNum + 1 is the last data row, and row 1 (the
                // header) is included. For example, lastRowNum 50 on column D gives D1:D51.
                CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( dAttrColLetter + "1:" + dAttrColLetter + String.valueOf( lastRowNum + 1) ) };
                cf.addConditionalFormatting( my_data_range, cfrole, cfrole2 );
                if (de.getKey().intValue() < minDynCol ) {
                    minDynCol = de.getKey().intValue();
                }
                if (de.getKey().intValue() > maxDynCol ) {
                    maxDynCol = de.getKey().intValue();
                }
            }
        }
        if ( dynCtrlAttr != null && dynCtrlAttrVal != null && !dynCtrlAttrVal.equals("") &&  taxonomyColumn != null && dynAttrColStartPos != -1 ) {
            SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();
            BformatAttr dynAttt = null;
            String taxonomyColLetter = CellReference.convertNumToColString( taxonomyColumn.intValue() );
            for( int i = dynAttrColStartPos; i < colAttrList.size();i++ ) {
                dynAttt = colAttrList.get( i );
                String dAttrColLetter = CellReference.convertNumToColString( i );
                String cformula = new StringBuilder("IF(ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)").toString();
                ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
                PatternFormatting fill_pattern = cfrole.createPatternFormatting();
                if(dynAttt.getNullInd() != null && dynAttt.getNullInd().intValue() == 1){
                    fill_pattern.setFillBackgroundColor( IndexedColors.ORANGE.index );
                }else{
                    fill_pattern.setFillBackgroundColor( IndexedColors.LIGHT_ORANGE.index );
                }
                String cformula2 = new StringBuilder("ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE))").toString();
                ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule( cformula2 );
                PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting();
                fill_pattern2.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
                CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( dAttrColLetter + "1:" + dAttrColLetter + String.valueOf( lastRowNum + 1) ) };
                cf.addConditionalFormatting( my_data_range, cfrole, cfrole2 );
            }
            String minDynColLetter = CellReference.convertNumToColString( dynAttrColStartPos );
            String maxDynColLetter = CellReference.convertNumToColString( colAttrList.size() - 1 );
            String cformula = new StringBuilder("COUNTBLANK($").append( taxonomyColLetter ).append( "1" ).append(")=1").toString();
            ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
            PatternFormatting fill_pattern = cfrole.createPatternFormatting();
            fill_pattern.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
            CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( minDynColLetter + "1:" + maxDynColLetter + String.valueOf( lastRowNum + 1) ) };
            cf.addConditionalFormatting( my_data_range, cfrole );
        }
    }

    /**
     * Writes the CatalogAttrs lookup table. It has a header row, then one row per taxonomy code
     * and dynamic attribute, in the map's key order. Column A holds "<code>_<attribute name>", the
     * key the conditional formatting formulas search for. A null or empty map yields only the
     * header. Any exception is printed and swallowed, which leaves the rows written so far.
     */
    public void doPubExcel2007TaxonomyInfo( SXSSFSheet catlogAttrsSheet, BformatAttr fmtAttr, OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj, Bsession curSession ) {
        
        try {
            int s3Row = 0, s3ComdCol = 0, s3TaxCodeCol = 1, s3DynAttrCol = 2;
            Row s3row = catlogAttrsSheet.getRow( s3Row );
            if( s3row == null ) {
                s3row = catlogAttrsSheet.createRow( s3Row );
            }
            Cell s3ComdColCell = s3row.createCell( s3ComdCol );
            s3ComdColCell.setCellValue( "Comd" );
            s3ComdColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            Cell s3TaxCodeColCell = s3row.createCell( s3TaxCodeCol );
            s3TaxCodeColCell.setCellValue( fmtAttr.getName() );
            s3TaxCodeColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            Cell s3DynAttrcolCell = s3row.createCell( s3DynAttrCol );
            s3DynAttrcolCell.setCellValue( "Catlog Attrs" );
            s3DynAttrcolCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            String taxonomyCode = "";
            ArrayList<BformatAttr> dynAttrList = null;
            BformatAttr dynFmtAttr = null;
            String comdColStr = "";

            if(taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0){
                Iterator<String> iterator = taxonomyNodeToDynAttrListMap.getKeyList().iterator();
                while (iterator.hasNext()) {
                    taxonomyCode = iterator.next();
                    dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
                    if( dynAttrList != null && dynAttrList.size() > 0 ){
                        for( int j=0; j < dynAttrList.size(); j++ ){
                            dynFmtAttr = dynAttrList.get( j );
                            comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();
                            s3Row++;
                            s3row = catlogAttrsSheet.getRow( s3Row );
                            if( s3row == null ){
                                s3row = catlogAttrsSheet.createRow( s3Row );
                            }
                            s3ComdColCell = s3row.createCell( s3ComdCol );
                            s3ComdColCell.setCellValue( comdColStr );
                            s3ComdColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                            s3TaxCodeColCell = s3row.createCell( s3TaxCodeCol );
                            s3TaxCodeColCell.setCellValue( taxonomyCode );
                            s3TaxCodeColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                            s3DynAttrcolCell = s3row.createCell( s3DynAttrCol );
                            s3DynAttrcolCell.setCellValue( dynFmtAttr.getName() );
                            s3DynAttrcolCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                        }
                    }
                }
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills taxonomyNodeToDynAttrListMap with, for each code of dynCtrlAttr's dynamic association,
     * the format attributes resolved from its system ids. The codes come from a HashMap, so their
     * order is unspecified, and an existing entry for the same code is replaced.
     */
    private static void updateTaxonamyNodeToDynAttrListMap(BformatAttr dynCtrlAttr, OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, Bsession curSession) {
        try {
            HashMap<String, ArrayList<String>> codeToDynAttrSysIdListMap = DataCacheManager.getDynamicAssocMap(dynCtrlAttr.getBprofile().getProfileId(), dynCtrlAttr, curSession);
            if (codeToDynAttrSysIdListMap != null && codeToDynAttrSysIdListMap.size() > 0) {
                HashMap<Long, BformatAttr> fmtAttrMap = FmtAttrManager.getInstance().getFormatAttrIdMap(dynCtrlAttr.getBprofile().getProfileId(), curSession);
                Iterator<String> codeIter = codeToDynAttrSysIdListMap.keySet().iterator();
                ArrayList<String> dynAttrSysIdList = null;
                String code = "", dynAttrSysId = "";
                BformatAttr fmtAttr = null;
                ArrayList<BformatAttr> curCodeDynAttrList = null;
                while (codeIter.hasNext()) {
                    code = codeIter.next();
                    dynAttrSysIdList = (ArrayList) codeToDynAttrSysIdListMap.get( code );
                    // Codes with no system ids get no entry. A code whose ids all fail to resolve
                    // still gets an empty list.
                    if (dynAttrSysIdList != null && dynAttrSysIdList.size() > 0 ){
                        curCodeDynAttrList = new ArrayList<BformatAttr>();
                        Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                        while (dynAttrSysIdIter.hasNext()) {
                            dynAttrSysId = dynAttrSysIdIter.next();
                            // The numeric format attribute id follows a two-character prefix
                            fmtAttr = fmtAttrMap.get(new Long(dynAttrSysId.substring(2)));
                            // Ids with no matching format attribute are dropped without notice.
                            if (fmtAttr != null) {
                                curCodeDynAttrList.add(fmtAttr);
                            }
                        }
                        taxonomyNodeToDynAttrListMap.put(code, curCodeDynAttrList);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a non-numeric id suffix, ends the whole pass; codes handled
            // before it stay in the map.
            ex.printStackTrace();
        }
        return;
    }

	public PubRepLinkrelNode getRootNodeFromCache(BpubContext pubContext, PubSpecObj pubSpecObj, boolean getRootItemInd, Long userRepoTypeInd, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		PubRepLinkrelNode rootNode = getRootNodeFromCache(pubContext, pubSpecObj, bsession, logFileWriter);
		if (pubSpecObj != null) {
			ExportSpecObj exportSpecObj = pubSpecObj.getExpSpecObj();
			Set<String> nodeNameSet = null;
			if (getRootItemInd) {
				nodeNameSet = exportSpecObj.getSearchHashKeySet();
			} else {
				nodeNameSet = exportSpecObj.getFilterHashKeySet();
			}
			if (nodeNameSet != null) {
				List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
				List<BtextSearchConfig> searchList = new ArrayList<BtextSearchConfig>();
				// 1 = staging, 2 = production
				int savedSetType = 1;
				// Any value other than "Production", compared case-insensitively, counts as
				// staging (1).
				if ("Production".equalsIgnoreCase(pubSpecObj.getSavedSetType())) {
					savedSetType = 2;
				}
				boolean saveSetTypeOk = true;
				// A null or 0 user repository type accepts either saved set type. Any other value
				// must equal the saved set type, or the saved sets get converted.
				if (userRepoTypeInd != null && userRepoTypeInd.intValue() != 0) {
					saveSetTypeOk = (userRepoTypeInd.intValue() == savedSetType);
				}
				for (Iterator<String> nodeIter = nodeNameSet.iterator(); nodeIter.hasNext();) {
					String nodeName = nodeIter.next();
					if (getRootItemInd) {
						savedSetList = exportSpecObj.getSearchSavedSetList(nodeName);
						if (!saveSetTypeOk) {
							savedSetList = getStagingProductionSavedSet(savedSetList, pubSpecObj, userRepoTypeInd, bsession, logFileWriter);
						}
						searchList = exportSpecObj.getSearchSearchList(nodeName);
					} else {
						savedSetList = exportSpecObj.getFilterSavedSetList(nodeName);
						if (!saveSetTypeOk) {
							savedSetList = getStagingProductionSavedSet(savedSetList, pubSpecObj, userRepoTypeInd, bsession, logFileWriter);
						}
						searchList = exportSpecObj.getFilterSearchList(nodeName);
					}
					
					//
					// Find node on tree that matches the shortname
					//
					PubRepLinkrelNode node = null;
					// A null or empty node key puts the criteria on the root node.
					if (nodeName == null || nodeName.length() == 0) {
						node = rootNode;
					} else {
						node = getNodeOnTree(rootNode, nodeName);
					}
					// An unknown short name aborts the whole call instead of skipping that node.
					if (node == null) {
						String errMsg = MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.error.shortName", bsession), nodeName);
						throw new Exception(errMsg);
					}
					// This replaces the node's lists rather than adding to them.
					node.setSavedSetList(savedSetList);
					node.setTextSearchConfigList(searchList);
				}
			}
		}
		// Unmatched branches are pruned only when building the root item search. The filter tree
		// keeps every node.
		if (getRootItemInd) {
			trimNodeTree(rootNode);
		}
		return rootNode;
	}

	/**
	 * If exporting production items, we have to convert the savedset to the appropriate production savedset
	 */
	private List<BsavedSet> getStagingProductionSavedSet (List<BsavedSet> savedSetList, PubSpecObj pubSpecObj, Long userRepoTypeInd, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		int savedSetType = 1;
		if ("Production".equalsIgnoreCase(pubSpecObj.getSavedSetType())) {
			savedSetType = 2;
		}
		// The mismatch test is repeated here so that a matching type returns the given list
		// untouched.
		boolean saveSetTypeOk = true;
		if (userRepoTypeInd != null && userRepoTypeInd.intValue() != 0) {
			saveSetTypeOk = (userRepoTypeInd.intValue() == savedSetType);
		}
		if (saveSetTypeOk) {
			return savedSetList;
		}

		// If the save set reprsents a staging repository, get the appropriate production savedset
		int intRepoTypeInd = savedSetType;
		// Conversion is only reached with a non-null, non-zero user type, so that value is what
		// the procedure receives.
		if (userRepoTypeInd != null) {
			intRepoTypeInd = userRepoTypeInd.intValue();
		}
		ArrayList<BsavedSet> prodSavedSetList = new ArrayList<BsavedSet>();
		for (Iterator<BsavedSet> ssIter = savedSetList.iterator(); ssIter.hasNext(); ) {
			BsavedSet stagingSavedSet = ssIter.next();
			// Saved sets with no repository entry are left out of the returned list.
			if(stagingSavedSet.getBsavedSetRepos() != null && stagingSavedSet.getBsavedSetRepos().size() != 0 ){
			    Iterator<BsavedSetRepo> ssrIter = stagingSavedSet.getBsavedSetRepos().iterator();
			    // Only the first repository of the saved set decides whether it is converted.
			    BsavedSetRepo savedSetRepo = ssrIter.next();
			    MasterRepositoryObject stagingRepo = rf_.getMasterRepository(savedSetRepo.getBmasterRepository().getMasterRepositoryId(), bsession);
			    Long stagingProductionInd = stagingRepo.getMasterRepository().getStagingProductionInd();
			    // Conversion needs both the staging indicator 1 and a partner repository id.
			    // Otherwise the saved set is kept as it is.
			    if (stagingProductionInd != null && stagingProductionInd.intValue() == 1 && stagingRepo.getMasterRepository().getStagingProdPartnerRepoId() != null) {
				
				/** Staging repo. Get the linked production repo */
				MasterRepositoryObject prodRepoObj = rf_.getMasterRepository(stagingRepo.getMasterRepository().getStagingProdPartnerRepoId(), bsession);
				if (prodRepoObj == null) {
					throw new Exception ("No production repository found for staging repository " + savedSetRepo.getBmasterRepository().getName() + " in saved set " + stagingSavedSet.getName());
				}
				CallableStatement cstmt = null;
				CustomDbConnection customConnection = null;
				try {
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
	
					//
					// First, create a temporary production savedset from the staging savedset
					//
					writeLog(logFileWriter, "Create savedset '" + stagingSavedSet.getName() + "' in repository '" + prodRepoObj.getMasterRepository().getName() + "'");
					cstmt = conn.prepareCall("{call epim_create_saved_set_from_saved_set(?,?,?,?)}");
					cstmt.setInt(1, stagingSavedSet.getSavedSetId().intValue());
					cstmt.setInt(2, intRepoTypeInd);
					cstmt.registerOutParameter(3, java.sql.Types.BIGINT);
					cstmt.registerOutParameter(4, java.sql.Types.VARCHAR);
					cstmt.execute();
					// This commits the created saved set before it is loaded through saf_.
					conn.commit();
	
					// getLong gives 0 for SQL NULL. A 0 id means nothing was created, and that
					// saved set then adds nothing to the result.
					Long productionSavedSetId = new Long(cstmt.getLong(3));
					if (productionSavedSetId != null && productionSavedSetId.intValue() != 0) {
						BsavedSet obj = saf_.getSavedSet(productionSavedSetId, bsession);
						prodSavedSetList.add(obj);
						// The id is recorded as a temporary saved set on the spec.
						pubSpecObj.getTempSavedSetIdSet().add(productionSavedSetId);
					}
					String errMsg = cstmt.getString(4);
					// Procedure messages are only logged as warnings. They never stop the
					// conversion.
					if (errMsg != null && errMsg.length() != 0) {
						writeLog(logFileWriter, "Warning: " + errMsg);
					}
				} catch (Exception ex) {
					throw ex;
				} finally {
					// Close failures are ignored so they cannot replace an exception from the
					// call.
					if (cstmt != null) {
						try { cstmt.close(); } catch (Exception ex) {}
					}
					try {
						if (customConnection != null) customConnection.closeIfLocal();
					} catch (Exception ex) {}
				}
			    }else {
				prodSavedSetList.add(stagingSavedSet);
			    }
			}
		}
		return prodSavedSetList;
	}

	/**
	 * This keeps only the children that have criteria somewhere below them. The node itself is
	 * kept even when empty. It always returns null.
	 */
	private PubRepLinkrelNode trimNodeTree(PubRepLinkrelNode node) {
		if (node == null) return null;
		if (node.getParentLinkNodeList() == null) {
			return null;
		}
		ArrayList parentLinkNodeList = new ArrayList();
		for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
			PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
			if (hasValueoOnNode(child)) {
				trimNodeTree(child);
				parentLinkNodeList.add(child);
			}
		}
		node.setParentLinkNodeList(parentLinkNodeList);
		return null;
	}

	/**
	 * Does this node or it's descendents have a saved set or text search config assigned?
	 */
	private boolean hasValueoOnNode(PubRepLinkrelNode node) {
		if (node.getSavedSetList() != null && node.getSavedSetList().size() > 0) return true;
		if (node.getTextSearchConfigList() != null && node.getTextSearchConfigList().size() > 0) return true;
		if (node.getParentLinkNodeList() != null) {
			for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
				PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
				if (hasValueoOnNode(child)) return true;
			}
		}
		return false;
	}

	/**
	 * Find the specified short name
	 */
	public PubRepLinkrelNode getNodeOnTree(PubRepLinkrelNode node, String shortName) {
		// The search is depth-first and case-insensitive. The first match in child order wins.
		if (node == null || shortName == null) return null;
		if (shortName.equalsIgnoreCase(node.getPubCmRepLinkrel().getShortName())) {
			return node;
		}
		if (node.getParentLinkNodeList() != null) {
			for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
				PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
				PubRepLinkrelNode foundNode = getNodeOnTree(child, shortName);
				if (foundNode != null) {
					return foundNode;
				}
			}
		}
		return null;
	}

	/**
	 * Get the export node tree template from cache, building and caching it when missing,
	 * and return a copy of it.
	 */
	private PubRepLinkrelNode getRootNodeFromCache(BpubContext pubContext, PubSpecObj pubSpecObj, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		Long userRepoTypeInd = null;
		if (pubSpecObj != null) {
			userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();
		}
		if (userRepoTypeInd == null) {
			userRepoTypeInd = 0L;
		}
		// The cache key is user id, publication context id and repository type, with null already
		// turned into 0. Null and 0 therefore share one cached tree.
		PubRepLinkrelNode rootNode = DataCacheManager.getExportRootNode(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);
		if (rootNode == null) {
			// Only the first repository mapped to the context is used as the root. A context with
			// no mapping fails here.
			BpubContextMapRep pubContextMapRep = pubContext.getBpubContextMapReps().iterator().next();
			MasterDetailObject rootRepoObj = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bsession);
			rootNode = getRootNode(pubContext, null, pubSpecObj, rootRepoObj, null, userRepoTypeInd, repLinkRelInfoHash, bsession, logFileWriter);
			if (rootNode != null) {
				DataCacheManager.putExportRootNode(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, rootNode);
				DataCacheManager.putExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, repLinkRelInfoHash);
			}
		}
		// The caller sets saved sets and text searches on nodes of the returned tree and trims it,
		// so it works on the tree from copyRootNode rather than the instance held in the cache.
		return rootNode.copyRootNode();
	}

    /**
     * Get the ids of the root repository items to export, either from the explicit root item id list
     * or by searching the root repository.
     */
    public CustomRepositoryItemList getRootRepoItemIdSetForExchange (PublishJobSettingObj jobSettingObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception {
	BpubContext pubContext = jobSettingObj.getPubContext();
	PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
	Long userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();

	ExportSpecObj exportSpecObj = pubSpecObj.getExpSpecObj();
	BuserPreference userPref = null;
	ArrayList<BsavedSet> savedSetList = null;
	List<BtextSearchConfig> textSearchConfigList = null;

	// An explicit root item id list skips the search, paging and validation level entirely. The
	// total equals the list size.
	if(pubSpecObj.getRootItemIdList() != null && pubSpecObj.getRootItemIdList().size() != 0) {
	    	CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		itemList.setItemsIdList(pubSpecObj.getRootItemIdList());
		itemList.setTotalRows(new Long(pubSpecObj.getRootItemIdList().size()));
		return itemList;
	}
	// This clears the search hash on the spec object itself, so the root gets no search criteria
	// from it.
	if(jobSettingObj.getPubSpecObj().isAllItems()){
	    exportSpecObj.setSearchHash(null);
	}

	PubRepLinkrelNode rootNode = getRootNodeFromCache(pubContext, pubSpecObj, true, userRepoTypeInd, bsession, null);

	savedSetList = rootNode.getSavedSetListAsSavedSet();
	textSearchConfigList = rootNode.getTextSearchConfigList();
	/** create user preference */
	userPref = convertExportTemplateToUserPref(rootNode, false, validationLevel, pubSpecObj.getLanguageSet(), false, true, false, bsession);
	
	// The validation-level search is added next to the root's own text searches. A list is created
	// when the root has none.
	BtextSearchConfig textSearchConfig = this.createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
	if (textSearchConfig != null) {
		if (textSearchConfigList == null) {
			textSearchConfigList = new ArrayList<BtextSearchConfig>();
		}
		textSearchConfigList.add(textSearchConfig);
	}

	ArrayList<BpendingRequest> pendingRequestList = null;
	BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(rootNode.getLinkedRepo().getBProfile().getFormatTypeCode(), bsession);
	// Rows are taken for the spec's page and page size only.
	int start = EPIMUtility.getPagingStartRow(exportSpecObj.getPage(), exportSpecObj.getPageSize());
	int end = EPIMUtility.getPagingEndRow(exportSpecObj.getPage(), exportSpecObj.getPageSize());
	SearchOption searchOption = new SearchOption();
	// Only item ids are fetched, not item data.
	searchOption.setItemIdOnly(true);
	return rdf_.getUserItemList(rootNode.getLinkedRepo(), baseCatalog, rootNode.getLinkedRepo().getBProfile().getProfileId(), userPref, false, savedSetList, pendingRequestList, textSearchConfigList, null, null, false, null, null, 1, start, end, null, searchOption, bsession, false);
	
    }
}
