/*
 * Shared base for publishers that write a master repository's items as delimited rows to an output
 * file, record each run in a job-history record and can send the file through a transmission
 * option. initializeCatalogProperties creates or refreshes the history record and then opens the
 * log file named by it, so it must run before printItemData, which reads the history's message id
 * for every row. printHeader and printItemData build matching columns from the format-attribute
 * map plus six fixed status columns, and printItemData also writes item status back through
 * updateItemStatus. The counters and status fields are per instance and are copied into the
 * history record by updateSyncOutHistoryStatus. The three attribute IDs are static and shared by
 * all instances; their format-attribute IDs are resolved per instance against the profile in the
 * constructor.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.TransmitCatalog;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 *   This is the abstract class that all catalog publishers will extend.
 */

public abstract class CatalogPublisher implements BaseCatalogPublisher 
{
  /**
   * Component key passed to every CatalogException raised here, paired with a message key and
   * arguments.
   */
  protected static final String CATALOG_PUBLISHER_COMPONENT = "catalog.publisher";

  
  /**
   * Attribute names looked up once by setCICAttrId; the resulting IDs below are static, so the
   * first successful lookup serves every later publisher in the JVM.
   */
  protected static final String CIC_STATUS_ATTR_NAME = "CICStatus";
  protected static final String CIC_PROCESS_ATTR_NAME = "CICProcessStatus";
  protected static final String ACTION_ATTR_NAME = "Action";
  protected static Long CIC_STATUS_ATTR_ID = null;
  protected static Long CIC_PROCESS_ATTR_ID = null;
  protected static Long ACTION_ATTR_ID = null;
  /**
   * Per-instance format-attribute IDs for the same three attributes in this publisher's profile;
   * they stay null when the attribute ID is unknown or the profile has no matching format
   * attribute.
   */
  protected Long CIC_STATUS_FMT_ATTR_ID = null;
  protected Long CIC_PROCESS_FMT_ATTR_ID = null;
  protected Long ACTION_FMT_ATTR_ID = null;
  
  protected Locale   locale   = Locale.US;
  /**
   * Read from configuration when the instance is built, defaulting to US-ASCII; createLogWriter
   * uses it for the log file and falls back when the JVM rejects it.
   */
  protected String   encoding = EnvironmentManager.getInstance().getConfig( "default.encoding", "US-ASCII" );
  protected static EnvironmentManager env = EnvironmentManager.getInstance();
  protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
  protected static EPIMLogger logger = logManager.getLogger( "com.mitevan.epim.io" );

  /**
   * Taken from configuration and may lack a trailing slash; getOutputPath adds one on read, so
   * callers always concatenate file names onto getOutputPath rather than this field.
   */
  protected String   outputPath   = env.getConfig( "sync.out.output.path" );
  protected Long     syncOutJoboption = null;
  protected PrintWriter logFileWriter;
  /**
   * The platform line separator, not necessarily a carriage return plus line feed.
   */
  protected static final String CRLF = System.getProperty( "line.separator" );

  protected String FILE_EXTENSION = ".txt";
  protected String FORMAT_VERSION = "";

  /**
   * Column separator and text qualifier handed to StringUtils when formatting header names and
   * item values, and appended between columns in both row builders.
   */
  protected String DELIMTER  =  ",";
  protected String QUALIFIER = "\"";
	  
  /**
   * Starts in the queued state; transmit and checkAbortStatus move it forward, and
   * updateSyncOutHistoryStatus copies it into the history record.
   */
  protected long status = EPIMConstants.PUBLISH_JOB_QUEUE;

  protected long totalItems = 0;
  protected long processedItem  = 0;
  protected long totalTransactionsRequired = 0;   //how many transactions were required from the total items
  protected long totalTransactionsGenerated = 0;   //how many transactions were actually generated (calculated)
  protected long errorItems = 0;

  /**
   * Set only by checkAbortStatus when the job reports an abort.
   */
  protected boolean abortFlag = false; //flag for abort action
  /**
   * When false, printItemData still builds the row but skips the item status write-back.
   */
  protected boolean isStatusFlagUpdatable = true;

  protected boolean transmitFile = false;

  protected boolean includeInvalidInOutput = false;
  protected BjobHistory syncOutHistoryVO;
	
	
  protected Bsession bsession;
  protected MasterDetailObject masterDetailObject;

  protected HistoryFacade historyFacade = HistoryFacade.getInstance();
  protected ProfileFacade profileFacade = ProfileFacade.getInstance();
  protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
  protected RepositoryItemFacade repItemFacade = RepositoryItemFacade.getInstance();
  
  /**
   * Parsed once at class load; a non-numeric configured value makes parseInt throw and class
   * initialization fail.
   */
  protected final static int PAGE_SIZE  = Integer.parseInt(env.getConfig( "catalog.page.size", "5000" ));
  
/**
 * Stays null if the catalog factory call in the constructor throws; updateItemStatus then skips
 * setting status strings.
 */
BaseCatalog baseCatalog = null;





  /**
   * Loads the catalog for the profile, fills the static attribute IDs on first use and resolves
   * the per-instance format-attribute IDs. Any exception is caught, so construction always
   * succeeds and fields not yet set keep their defaults.
   */
  public CatalogPublisher( MasterDetailObject masterDetailObject, Bsession bsession ) 
  {

    this.masterDetailObject = masterDetailObject;
    this.bsession = bsession;
    try
    {
        baseCatalog = CatalogFactory.getInstance().getCatalog( masterDetailObject.getBProfile(), bsession );
        
        // Only the process-status ID is tested, so if that attribute does not exist the lookup
        // runs again on each construction, each time overwriting all three IDs.
        if( CIC_PROCESS_ATTR_ID == null )
            setCICAttrId( bsession );

        if( CIC_STATUS_ATTR_ID != null )
        {
            BformatAttr fmtAttr = ProfileFacade.getInstance().getFormatAttr( CIC_STATUS_ATTR_ID, masterDetailObject.getBProfile().getProfileId(), bsession );
            if( fmtAttr != null )
                CIC_STATUS_FMT_ATTR_ID = fmtAttr.getFormatAttrId();
        }
        if( CIC_PROCESS_ATTR_ID != null )
        {
            BformatAttr fmtAttr = ProfileFacade.getInstance().getFormatAttr( CIC_PROCESS_ATTR_ID, masterDetailObject.getBProfile().getProfileId(), bsession );
            if( fmtAttr != null )
                CIC_PROCESS_FMT_ATTR_ID = fmtAttr.getFormatAttrId();
        }
        if( ACTION_ATTR_ID != null )
        {
            BformatAttr fmtAttr = ProfileFacade.getInstance().getFormatAttr( ACTION_ATTR_ID, masterDetailObject.getBProfile().getProfileId(), bsession );
            if( fmtAttr != null )
                ACTION_FMT_ATTR_ID = fmtAttr.getFormatAttrId();
        }
    }
    catch( Exception ex )
    {
            
    }

  }
    
/**
 * Static and synchronized on the class so concurrent constructors do not interleave the three
 * lookups; each ID is assigned only when its attribute is found, so a missing one stays null.
 */
private static synchronized void setCICAttrId( Bsession bsession ) throws Exception
{ 
    //get the attrIds for cicStatus, cicProcessStatus and action.
    Battr attr = ProfileFacade.getInstance().getAttr( CIC_STATUS_ATTR_NAME, bsession );
    if( attr != null )
        CIC_STATUS_ATTR_ID = attr.getAttrId();           
    
    attr =  ProfileFacade.getInstance().getAttr( CIC_PROCESS_ATTR_NAME, bsession );
    if( attr != null )            
        CIC_PROCESS_ATTR_ID = attr.getAttrId();
        
    attr =  ProfileFacade.getInstance().getAttr( ACTION_ATTR_NAME, bsession );
    if( attr != null )            
        ACTION_ATTR_ID = attr.getAttrId();
    
}


  /** 
   * Method getLocale
   * 
   * @return Locale
   */
  @Override
  public Locale getLocale() {
    return locale;
  }


  @Override
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  @Override
  public String getEncoding() {
    return encoding;
  }

  @Override
  public void setEncoding( String encoding ) {
    this.encoding = encoding;
  }

  public abstract String getFormatTypeName();

  @Override
  public void setOutputPath( String path ) {
    // Normalizes to a trailing slash: "/data/out" is stored as "/data/out/", while "/data/out/" is
    // kept as is. Null and empty strings are stored unchanged.
    if( path != null && path.length() > 0 ) {
      char lastChar = path.charAt( path.length()-1 );
      if( lastChar == '/' )
        this.outputPath = path;
      else
        this.outputPath = path + "/";
    }
    else
      this.outputPath = path;
  }

  @Override
  public String getOutputPath() {
    // Re-applies the slash rule because the field may still hold the configured value, which
    // setOutputPath never normalized.
    if( outputPath != null && outputPath.length() > 0 ) {
      char lastChar = outputPath.charAt( outputPath.length()-1 );
      if( lastChar == '/' )
        return outputPath;
      else
        return outputPath + "/";
    }
    return outputPath;
  }

  public void setLogFileWriter( PrintWriter logFileWriter ) {
    this.logFileWriter = logFileWriter;
  } // end-method




  /**
   * Opens the run's log file only when the history record names one; otherwise the writer is left
   * null and writeLog, flushLog and closeLog do nothing. The writer auto-flushes on println, and
   * an I/O failure opening the file is raised as a CatalogException carrying the full path.
   */
  protected void createLogWriter( boolean append )
    throws CatalogException
  {
    logger.log( Level.INFO, "Enter" );

    logFileWriter = null;

    if( syncOutHistoryVO != null && syncOutHistoryVO.getLogfile() != null && syncOutHistoryVO.getLogfile().length() > 0 )
    {
      // The log file name comes from the history record, so createSyncOutHistory or
      // updateSyncOutHistory must have set it first.
      String logFileFullPath = getOutputPath() + syncOutHistoryVO.getLogfile();

      logger.log( Level.INFO, "logFileFullPath:" + logFileFullPath );
      try
      {
        // Falls back to UTF-8 if the configured encoding is not supported.
        FileOutputStream out = new FileOutputStream( logFileFullPath, append );

        try {
          logFileWriter = new PrintWriter( new BufferedWriter( new OutputStreamWriter(out, encoding) ), true );
        }
        catch ( UnsupportedEncodingException e )
        {
          logger.severe( MessageHelper.formatMessage( env.getMessageByLocale( "catalog.error.unsupported.encoding", bsession), encoding ) );
          logFileWriter = new PrintWriter( new BufferedWriter( new OutputStreamWriter(out, "UTF-8") ), true );
        }
      }
      catch( IOException ioe )
      {
        Object[] vargs = { logFileFullPath };
        throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "catalog.error.initializingCatalog", vargs, ioe, bsession );
      }

    }
    logger.log( Level.INFO, "Exit" );
  }

  public PrintWriter getLogFileWriter() {
    return logFileWriter;
  }

  protected void writeLog( String msg ) {
    if( logFileWriter != null ) {
      logFileWriter.println( msg );
    }
  }

  protected void closeLog() {
    if( logFileWriter != null ) {
      logFileWriter.close();
    }
  }

  protected void flushLog() {
    if( logFileWriter != null ) {
      logFileWriter.flush();
    }
  }

  public String getFileExtension() {
    return FILE_EXTENSION;
  }

  // Implements the status getter from the BaseCatalogPublisher interface.
  @Override
  public long getStatus() {
    return status;
  }

  // Implements the totalItems getter from the BaseCatalogPublisher interface.
  @Override
  public long getTotalItems(){
    return totalItems;
  }

  // Implements the processed items getter from the BaseCatalogPublisher interface.
  @Override
  public long getProcessedItem(){
    return processedItem;
  }

  // Implements the totalTransactionsRequired items getter from the BaseCatalogPublisher interface.
  @Override
  public long getTotalTransactionsRequired(){
    return totalTransactionsRequired;
  }

  // Implements the totalTransactionsGenerated items getter from the BaseCatalogPublisher interface.
  @Override
  public long getTotalTransactionsGenerated(){
    return totalTransactionsGenerated;
  }

  // Implements the errorItems getter from the BaseCatalogPublisher interface.
  @Override
  public long getErrorItems(){
    return errorItems;
  }

  // Returns the history used when tracking the processing of the output file.
  @Override
  public BjobHistory getSyncOutHistoryVO(){
    return syncOutHistoryVO;
  }

  public void setSyncOutHistoryVO( BjobHistory syncOutHistoryVO ){
    this.syncOutHistoryVO = syncOutHistoryVO;
  }

  /**
   * The history step must come first: it generates the message id and the log file name that
   * createLogWriter then opens in append mode. An existing persisted record is refreshed;
   * otherwise a new one is created.
   */
  protected void initializeCatalogProperties()
    throws CatalogException
  {
    logger.log( Level.INFO, "Enter" );

    if( syncOutHistoryVO != null && syncOutHistoryVO.getJobHistoryId() != null )
        updateSyncOutHistory();
    else
        createSyncOutHistory();

    createLogWriter( true );
    logger.log( Level.INFO, "Exit" );
  }

  protected void finalizeCatalogProperties()
    throws CatalogException
  {
  }


  /**
   * Emits format-attribute names in the map's key-list order, each followed by the delimiter, then
   * six localized status labels with English defaults. With format attributes A and B the row
   * reads A, B, Item State, Publication Status, Subscriber State, Recipient State, Messsage Id,
   * Transaction Id, joined by the delimiter; printItemData must keep the same order.
   */
  protected String printHeader()
    throws CatalogException
  {
    logger.log( Level.INFO, "Enter" );

    StringBuffer result = new StringBuffer();

    OrderedHashMap<Long,BformatAttr> formatMap = masterDetailObject.getFormatAttrMap();

    if( formatMap != null )
    {
      Iterator<Long> iter = formatMap.getKeyList().iterator();

      while( iter.hasNext() )
      {
        Long key = iter.next();
        BformatAttr attr = formatMap.get( key );
        result.append( StringUtils.formatString( attr.getName(), DELIMTER, QUALIFIER ) );
        result.append( DELIMTER );
      }
    }

    result.append( env.getMessageByLocale( "catalog.sync.out.item.action.status", bsession,  "Item State" ) );
    result.append( DELIMTER );
    result.append( env.getMessageByLocale( "catalog.sync.out.publication.status", bsession,  "Publication Status" ) );
    result.append( DELIMTER );
    result.append( env.getMessageByLocale( "catalog.sync.out.subscriber.state", bsession,  "Subscriber State" ) );
    result.append( DELIMTER );
    result.append( env.getMessageByLocale( "catalog.sync.out.recipient.state", bsession,  "Recipient State" ) );
    result.append( DELIMTER );
    result.append( env.getMessageByLocale( "catalog.sync.out.message.id", bsession,  "Messsage Id" ) );
    result.append( DELIMTER );
    result.append( env.getMessageByLocale( "catalog.sync.out.transaction.id", bsession,  "Transaction Id" ) );
    logger.log( Level.INFO, "Exit" );

    return result.toString();
  }


  protected String printFooter()
    throws CatalogException
  {
    StringBuffer result = new StringBuffer();

    if( result.length() > 0 )
      result.append( CRLF );

    return result.toString();
  }


  /**
   * Builds one data row in the same column order as printHeader and, when status updates are
   * enabled, writes the item's status back. Requires syncOutHistoryVO to be set, because the
   * message id is read from it.
   */
  protected String printItemData( CustomRepositoryItem itemData, Session session )
    throws CatalogException
  {
    StringBuffer result = new StringBuffer();

    OrderedHashMap<Long,BformatAttr> formatMap = masterDetailObject.getFormatAttrMap();

    itemData.setMessageId( syncOutHistoryVO.getMessageId() );
    // The transaction id is the current processed-item counter, so it only differs between rows if
    // the caller advances processedItem.
    itemData.setTransactionId( String.valueOf(processedItem) );
    itemData.setProductionState( new Long( 0L ) );

    // Without a format map the row stays empty, and the status update below is skipped as well.
    if( formatMap != null )
    {
      Iterator<Long> iter = formatMap.getKeyList().iterator();

      while( iter.hasNext() )
      {
        Long   key  = iter.next();
        BformatAttr attr = formatMap.get( key );
        // Each value comes from getItemDataVal, which falls back to the column default, and is
        // formatted by its attribute's data type.
        result.append( StringUtils.formatObject( getItemDataVal( key.longValue(), itemData ), attr.getDataType(), DELIMTER, QUALIFIER ) );
        result.append( DELIMTER );
      }

      // Write out status entries that correspond to published headers.
      result.append( itemData.getRecordState() );
      result.append( DELIMTER );
      result.append( itemData.getProductionState() );
      result.append( DELIMTER );
      result.append( itemData.getWorkflowState() );
      result.append( DELIMTER );
      // The recipient state is the record state.
      result.append( itemData.getRecordState() );
      result.append( DELIMTER );
      result.append( itemData.getMessageId() );
      result.append( DELIMTER );
      result.append( itemData.getTransactionId() );
    }

    // Production state is forced to zero again right before the write-back, so the stored state
    // matches the zero written into the row.
    if( isStatusFlagUpdatable && result.length() > 0 )
    {
      // Invoke the status update;
      itemData.setProductionState( new Long( 0L ) );
      updateItemStatus( itemData, session );
    }

    return result.toString();
  }


  /**
   * Skipped until the record has a job history id, that is until it has been stored once. The
   * stored object returned by the facade replaces the field, so later updates work on the
   * persisted copy.
   */
  protected void updateSyncOutHistoryStatus()
    throws CatalogException
  {
    try
    {
      if( syncOutHistoryVO != null && syncOutHistoryVO.getJobHistoryId() != null )
      {
        syncOutHistoryVO.setStatus( new Long( getStatus() ) );
        syncOutHistoryVO.setTotalItems( new Long( getTotalItems() ) );
        syncOutHistoryVO.setProcessingCount( new Long( getProcessedItem() ) );
        syncOutHistoryVO.setTotalTransactionsRequired( new Long( getTotalTransactionsRequired() ) );
        syncOutHistoryVO.setTotalTransactionsGenerated( new Long( getTotalTransactionsGenerated() ) );
        syncOutHistoryVO.setNumErrors( new Long( getErrorItems() ) );

        syncOutHistoryVO = historyFacade.storeJobHistory(syncOutHistoryVO, bsession);
      }
    }
    catch( CatalogException ex )
    {
      Object[] vargs = {};
      throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "catalog.error.sync.out.updateSyncOutHistoryStatus", vargs, ex, bsession );
    }
  }


  /**
   * Fills the item's status strings from the catalog when one was loaded, stamps the current time
   * and persists through the repository item facade; a failure is re-raised with the item id as
   * its argument.
   */
  public void updateItemStatus( CustomRepositoryItem itemData, Session session )
    throws CatalogException
  {
    try
    {
        if( baseCatalog != null )
            baseCatalog.setStatusStrings( itemData, bsession );
        itemData.setStateUpdateTime( new Timestamp(new Date().getTime()) );
        repItemFacade.updateItemStatus( itemData, bsession );
    }
    catch( CatalogException e )
    {
      Object[] vargs = { itemData.getItemId() };
      throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "catalog.error.sync.out.updateItemStatus", vargs, e, bsession );
    }
  }
  
  /**
   * Same as the two-argument form, but also passes the given format-attribute changes to the
   * facade in the same call.
   */
  public void updateItemStatus( CustomRepositoryItem itemData, HashMap<Long,String> fmtattrChanges, Session session )
    throws CatalogException
  {
    try
    {
        if( baseCatalog != null )
            baseCatalog.setStatusStrings( itemData, bsession );
        itemData.setStateUpdateTime( new Timestamp(new Date().getTime()) );
        repItemFacade.updateItemStatus( itemData, fmtattrChanges, bsession );
    }
    catch( CatalogException e )
    {
      Object[] vargs = { itemData.getItemId() };
      throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "catalog.error.sync.out.updateItemStatus", vargs, e, bsession );
    }
  }

  protected void commitItemStatus()
    throws CatalogException
  {
  }
  
  /**
   * @see com.mitevan.epim.shared.catalog.BaseCatalogPublisher#syncOut(java.lang.Long)
   */
  @Override
  public boolean syncOut(Long syncoutType) throws CatalogException {
    logger.log( Level.INFO, "Enter" );
    logger.log( Level.INFO, "Exit" );
    return false;
  }

  public synchronized String generateUniqueMessageId()
  {
    String resultStr = String.valueOf( System.currentTimeMillis() );

    resultStr += "_" + System.identityHashCode( Runtime.getRuntime() );

    try
    {
      // If we can, lets make it unique across network nodes!
      InetAddress thisIp = InetAddress.getLocalHost();
      resultStr += "_" + StringUtils.replace( thisIp.getHostAddress(), ".", "_" );
    }
    catch (UnknownHostException e)
    {
      // No big deal.
    }

    return resultStr;
  }

  public void setTransmitFile( boolean transmitFile )
  {
    this.transmitFile = transmitFile;
  }

  /**
   * Zero-pads the code to a width chosen by type, compared ignoring case: UH or UK gives 14, EN or
   * U2 gives 13, UN, UP, UA, UD, UE or UG gives 12, UI gives 11 and any other type gives 8. A null
   * type throws a NullPointerException.
   */
  public String checkUpcCode( String upcCode, String upcType )
  {
    String code = "";
    if( !upcType.equalsIgnoreCase( "UH" ) &&
        !upcType.equalsIgnoreCase( "UK" ) )
    {
      if( !upcType.equalsIgnoreCase( "EN" )   &&
          !upcType.equalsIgnoreCase( "U2" ) )
      {
        if( !upcType.equalsIgnoreCase( "UN" )   &&
            !upcType.equalsIgnoreCase( "UP" )   &&
            !upcType.equalsIgnoreCase( "UA" )   &&
            !upcType.equalsIgnoreCase( "UD" )   &&
            !upcType.equalsIgnoreCase( "UE" )   &&
            !upcType.equalsIgnoreCase( "UG" ) )
        {
          if( upcType.equalsIgnoreCase( "UI" ) )
            code = StringUtils.PadToLeft( upcCode, 11, '0' );
          else
            code = StringUtils.PadToLeft( upcCode, 8 , '0' );
        }
        else
        {
          code = StringUtils.PadToLeft( upcCode, 12, '0' );
        }
      }
      else
      {
        code = StringUtils.PadToLeft( upcCode, 13, '0' );
      }
    }
    else
    {
      code = StringUtils.PadToLeft( upcCode, 14, '0' );
    }

    return code;
  }

  /**
   * Creates and stores a new history record for this run; the output file and log file names both
   * derive from one fresh message id, such as <id>.txt and <id>.log with the default extension.
   * Requires the session to carry a user, whose name is recorded.
   */
  public void createSyncOutHistory()
    throws CatalogException
  {
    logger.log( Level.INFO, "Enter" );

    String messageId   = generateUniqueMessageId();
    String fileName = messageId + getFileExtension();
    String logFileName = messageId + ".log";

    BjobHistory bSyncOutHistory = new BjobHistory();

    BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();
    bSyncOutHistory.setBmasterRepository( bMasterRepository );
    bSyncOutHistory.setMessageId( messageId );
    bSyncOutHistory.setLogfile( logFileName );
    bSyncOutHistory.setFilename( fileName );

    bSyncOutHistory.setAppserverJndi( env.getConfig( "jboss.context.url" ) );
    bSyncOutHistory.setJobDate( new Timestamp( System.currentTimeMillis() ) );

    bSyncOutHistory.setUserLogin( bsession.getBuser().getName() );
    bSyncOutHistory.setStatus( EPIMConstants.PUBLISH_JOB_PROCESSING );
    bSyncOutHistory.setJobTypeCode( Integer.toString( EPIMConstants.JOB_TYPE_CODE_SYNC_OUT ) );  

    try
    {
      // The stored object, not the local one, becomes syncOutHistoryVO, so its job history id is
      // available to later status updates.
      syncOutHistoryVO = historyFacade.storeJobHistory( bSyncOutHistory, bsession );
    }
    catch( CatalogException e )
    {
      Object[] vargs = {};
      throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "sync.out.error.history.unabletoCreateObject", vargs, e, bsession );
    }

    logger.log( Level.INFO, "Exit" );
  }

  /**
   * Reuses the existing record but issues a new message id, so each call switches the run to new
   * output and log file names. The status becomes abort-attempt when the job reports an abort,
   * otherwise processing.
   */
  public void updateSyncOutHistory()
		throws CatalogException
  {
    logger.log( Level.INFO, "Enter" );

    String messageId   = generateUniqueMessageId();
    String fileName = messageId + getFileExtension();
    String logFileName = messageId + ".log";

    BjobHistory bSyncOutHistory = syncOutHistoryVO;

    BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();
    bSyncOutHistory.setBmasterRepository( bMasterRepository );
    bSyncOutHistory.setMessageId( messageId );
    bSyncOutHistory.setLogfile( logFileName );
    bSyncOutHistory.setFilename( fileName );

    bSyncOutHistory.setAppserverJndi( env.getConfig( "jboss.context.url" ) );
    if( checkAbortStatus() )
        bSyncOutHistory.setStatus( EPIMConstants.PUBLISH_JOB_ABORT_ATTEMPT );
    else
	    bSyncOutHistory.setStatus( EPIMConstants.PUBLISH_JOB_PROCESSING );

    try
    {
      syncOutHistoryVO = historyFacade.storeJobHistory( bSyncOutHistory, bsession );
    }
    catch( CatalogException e )
    {
      Object[] vargs = {};
      throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "sync.out.error.history.unabletoCreateObject", vargs, e, bsession );
    }


    logger.log( Level.INFO, "Exit" );
  }

  /**
   * Returns the owner partner's identification, or an empty string when the repository has no
   * owner partner. An empty identification triggers a reload by id whose result is cached back on
   * the repository; if the reload throws, the original object is kept and stored back.
   */
  protected String getOwnerTradingPartner() {
		
	String result = "";
  	BtradingPartner tradingPartner = masterDetailObject.getMasterRepository().getBtradingPartnerByOwnerTradingPartnerId();
  	if( tradingPartner != null )
  	{
  	    result = tradingPartner.getIdentification();
  	    if( result == null || result.length() == 0 )
  	    {
  	        TradingPartnerFacade partnerFacade = TradingPartnerFacade.getInstance();
  	        try
  	        {
  	           tradingPartner = partnerFacade.getTradingPartner( tradingPartner.getTradingPartnerId(), bsession );
  	        }
  	        catch( CatalogException e )
  	        {
  	        }
  	        if( tradingPartner != null )
  	            result = tradingPartner.getIdentification();
		    masterDetailObject.getMasterRepository().setBtradingPartnerByOwnerTradingPartnerId( tradingPartner );
  	    }
  	}
  	
  	return result;
  }
  
  /**
   * Unlike the owner lookup, a missing target partner raises a CatalogException, and errors from
   * the reload by id propagate to the caller.
   */
  protected BtradingPartner getTargetTradingPartnerObj() throws CatalogException {
	
	String result = "";
	BtradingPartner tradingPartner = masterDetailObject.getMasterRepository().getBtradingPartnerByTargetTradingPartnerId();
  	if( tradingPartner != null )
  	{
  	    result = tradingPartner.getIdentification();
  	    if( result == null || result.length() == 0 )
  	    {
  	        TradingPartnerFacade partnerFacade = TradingPartnerFacade.getInstance();
  	        tradingPartner = partnerFacade.getTradingPartner( tradingPartner.getTradingPartnerId(), bsession );
		    masterDetailObject.getMasterRepository().setBtradingPartnerByTargetTradingPartnerId( tradingPartner );
  	    }
		return tradingPartner;
  	}
	Object[] vargs = {};
  	throw new CatalogException( CATALOG_PUBLISHER_COMPONENT, "tradingPartner.facade.error.getTradingPartner", vargs, bsession );
  }

  /**
   * Wraps getTargetTradingPartnerObj and turns any CatalogException into an empty result, so
   * callers never see the failure.
   */
  protected String getTargetTradingPartner() {
	
	String result = "";
    
      try
      {
	      BtradingPartner tradingPartner  = getTargetTradingPartnerObj();
	       
	      if( tradingPartner != null )
	      {
	          result = tradingPartner.getIdentification();
	      }
      }
      catch( CatalogException e )
      {
      }
	
	return result;
  }
  
  /**
   * Item values live in the item map under "F_" plus the attribute key, for example attribute 42
   * under "F_42". The format attribute's column default is used only when that key is absent; a
   * present key with a null value yields null.
   */
  protected Object getItemDataVal( long attrKey, CustomRepositoryItem itemData )
  {
    Object retVal = null;

    String key = "F_" + String.valueOf( attrKey );

    if( itemData.getItemMap().containsKey( key ) )
    {
      CustomFormatAttrValue valObj = itemData.getItemMap().get( key );

      if( valObj != null )
      {
         retVal = valObj.getValue();
      }
    }
    else
    {
      // We may need to consider a value from the format attribute
      BformatAttr formatAttr = masterDetailObject.getFormatAttrMap().get( new Long( attrKey ) );

      if( formatAttr != null && formatAttr.getColumnDefault()!=null )
      {
        retVal = formatAttr.getColumnDefault();
      }
    }

    return retVal;
  }
  
  /**
   * Translates the item's raw value into the description of the matching code-set entry. The
   * result is null when the value is null, the attribute has no code set, the code-set lookup
   * fails or the code is not in the set.
   */
  protected String getItemDataCodeVal( long attrKey, CustomRepositoryItem itemData )
  {
    String retVal = null;
    
    Object code = getItemDataVal( attrKey, itemData );
    
    if( code != null )
    {
        BformatAttr formatAttr = masterDetailObject.getFormatAttrMap().get( new Long( attrKey ) );
        if( formatAttr != null && formatAttr.getBcodeSet() != null && formatAttr.getBcodeSet().getCodeSetId() != null )
        {
          // validate the value
          OrderedHashMap<String,BcodeSetDetail> validCodes = null;
          try
          {
              validCodes = ProfileFacade.getInstance().getCodeSetDetailMap( formatAttr.getBcodeSet().getCodeSetId(), false, bsession );
          }
          catch( CatalogException ce )
          {
          }
          if( validCodes != null )
          {
            BcodeSetDetail codeSetDetail = validCodes.get( code );
            if( codeSetDetail != null )
            {
              retVal = codeSetDetail.getDescription();
            }
          }
        }
    }
    
    return retVal;
  }
  
  /**
   * Same translation as the item-based form, for a code the caller already has.
   */
  protected String getItemDataCodeVal( long attrKey, String code )
  {
    String retVal = null;
    
    if( code != null )
    {
        BformatAttr formatAttr = masterDetailObject.getFormatAttrMap().get( new Long( attrKey ) );
        if( formatAttr != null && formatAttr.getBcodeSet() != null && formatAttr.getBcodeSet().getCodeSetId() != null )
        {
          // validate the value
          OrderedHashMap<String,BcodeSetDetail> validCodes = null;
          try
          {
              validCodes = ProfileFacade.getInstance().getCodeSetDetailMap( formatAttr.getBcodeSet().getCodeSetId(), false, bsession );
          }
          catch( CatalogException ce )
          {
          }
          if( validCodes != null )
          {
            BcodeSetDetail codeSetDetail = validCodes.get( code );
            if( codeSetDetail != null )
            {
              retVal = codeSetDetail.getDescription();
            }
          }
        }
    }
    
    return retVal;
  }
  
  public boolean isIncludeInvalidInOutput()
  {
      return includeInvalidInOutput;
  }
  public void setIncludeInvalidInOutput( boolean includeInvalidInOutput )
  {
        this.includeInvalidInOutput = includeInvalidInOutput;
  }
  
  public String getRepositoryName()
  {
      return masterDetailObject.getMasterRepository().getName();
  }

  /**
   * Sends the single output file named in the history record from the output path. The
   * transmitting status is stored before the transfer so the record shows progress; on success
   * status becomes pending-response but is not stored here. The log file gets either the
   * transmission log or a localized error when no option is configured.
   */
  protected boolean transmit() throws CatalogException
  {
    boolean result = false;
    TransmitCatalog transmit = new TransmitCatalog();

    Vector<String> files = new Vector<String>();
    files.add( syncOutHistoryVO.getFilename() );

    BtransmissionOption transObj = getTransmissionOption();

    if( transObj != null )
    {
      status = EPIMConstants.PUBLISH_JOB_TRANSMITTING;
      updateSyncOutHistoryStatus();

      result = transmit.transmitFile( files, getOutputPath(), transObj );

      if( result )
      {
        status = EPIMConstants.PUBLISH_JOB_PENDING_RESPONSE;
      }

      writeLog( CRLF + transmit.getTransmissionLog() );
    }
    else
    {
      writeLog( CRLF + env.getMessageByLocale( "catalog.error.sync.out.transmit", bsession ) );
    }

    return result;
  }
  /**
   * An option with a null name is treated as needing a reload by id, and the loaded option is
   * cached back on the repository. A failed reload returns null, which transmit handles as having
   * no option.
   */
  protected BtransmissionOption getTransmissionOption()
  {
	
    BtransmissionOption resultObj = masterDetailObject.getMasterRepository().getBtransmissionOption();
    
    
    
    
    if( resultObj != null && resultObj.getName() == null )
    {
		try
		{
			TransmissionOptionFacade tof = TransmissionOptionFacade.getInstance();
			resultObj = tof.getTransmissionOption( resultObj.getTransmissionOptionId(), bsession );
			masterDetailObject.getMasterRepository().setBtransmissionOption( resultObj );
		}
		catch(CatalogException e)
		{
			resultObj = null;
		}
    }
	
	
    return resultObj;
	  
   }

  
  protected abstract String getItemIdentifier( CustomRepositoryItem itemData );
   
  /**
   * Returns null for a null array; each entry that fails to parse, including a null entry, becomes
   * 0, so {"3","x","5"} gives {3,0,5}.
   */
  protected static int[] convertStringArrayToIntArray( String[] strings )
  {
    int[] result = null;

    logger.log( Level.INFO, "Enter" );

    if( strings != null )
    {
      result = new int[ strings.length ];

      for( int i=0; i<strings.length; i++ )
      {
        result[i] = 0;

        try
        {
          result[i] = Integer.parseInt( strings[i] );
        }
        catch( NumberFormatException nfe )
        {
          logger.log( Level.INFO, "EXCEPTION: " + nfe.getMessage() );
        }
      }
    }

    logger.log( Level.INFO, "Exit" );

      return result;
  }

  /**
   * Returns 0 for null or empty input; the sum is plain int arithmetic and wraps on overflow, so
   * {3,0,5} gives 8.
   */
  protected static int sumArray( int[] integers )
  {
    int result = 0;

    logger.log( Level.INFO, "Enter" );

    if( integers != null )
    {
      for( int i=0; i<integers.length; i++ )
      {
        result += integers[i];
      }
    }

    logger.log( Level.INFO, "Exit" );

      return result;
  }

  /**
   * Returns 0 when the master-detail object has no format attribute for the given attribute id.
   */
  public long getFormatAttrId( long attrId ){
    long returnVal = 0;

    Long formatAttrId = masterDetailObject.getBformatAttrId( attrId );
    if( formatAttrId != null )
      returnVal = formatAttrId.longValue();

    return returnVal;
  }  
  
   
    /**
    * This method checks whether the job was aborted and, if so, records the abort attempt.
    */
	protected boolean checkAbortStatus() 
	{
		// Queries the jobs facade only when the history record is persisted and linked to a job.
		// On abort it sets abortFlag and the abort-attempt status and stores them at once. All
		// exceptions are caught, so the caller receives whatever abort held when the failure
		// occurred.
		logger.log( Level.FINE, "check abort status");
		boolean abort = false;
		try
		{
			if( syncOutHistoryVO != null && syncOutHistoryVO.getJobHistoryId() != null && syncOutHistoryVO.getBjob() != null )
			{
				abort = JobsFacade.getInstance().checkAbortStatus( syncOutHistoryVO.getBjob().getJobId() );
				if( abort )
				{
				    abortFlag = true;
					status = EPIMConstants.PUBLISH_JOB_ABORT_ATTEMPT;
					updateSyncOutHistoryStatus();
				}
			}
			logger.log( Level.FINE, "check abort status=" + abort );
		}
		catch( Exception ex )
		{
		}
		return abort;
	}
	
}
