/*
 * Works out from a master repository's stored workflow settings and the environment's EPX server
 * entries whether a workflow may start. It then starts it either directly through WorkFlowHandler
 * or by posting an object message to a JMS queue. The remaining methods read and maintain the work
 * item tables (work items, their versions and version items) for single items and saved sets. Some
 * use Hibernate sessions opened from the shared SessionFactory and some use plain JDBC statements
 * on a CustomDbConnection. Each data method opens its own session or connection, reports failures
 * as a CatalogException tagged with the same audit component, and calls closeIfLocal in a finally
 * block. getWorkflowHandlerObj is the one settings check that isWorkFlowActive,
 * initiateRepositoryWorkFlow and getWorkFlowSettingsConfigObj all go through.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BworkItemVersion;
import com.mitevan.epim.shared.model.BworkItemVersionItem;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemTaskInfo;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.WorkFlowHandler;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Keeps no per-call state besides the session factory; every public method takes the caller's
 * Bsession, which is handed to each CatalogException the method raises.
 */
public class WorkFlowFacade extends BaseFacade
{
    
    /**
     * Looked up once per instance in the constructor and used to open every CustomHibernateSession
     * here; it stays null if that lookup throws.
     */
    private SessionFactory factory;
    /**
     * First argument of every CatalogException raised in this class, paired with a message key
     * under workflow.facade.
     */
    private static final String AUDIT_COMPONENT = "workflow.facade";
    /**
     * Created eagerly when the class loads, so the factory lookup for the shared instance runs
     * once.
     */
    private static WorkFlowFacade instance_ = new WorkFlowFacade();
	    
	/**
	 * Private, so callers obtain objects only through getInstance or getNewInstance; every
	 * construction repeats the factory lookup.
	 */
	private WorkFlowFacade()
	{
	    try
	    {
	        factory = DataAccessManager.getFactory();
	    }
	    catch (Exception ex1)
	    {
	    }
	}	
	
	/**
	 * Returns the same eagerly built object on every call.
	 */
	public static WorkFlowFacade getInstance()
	{
	    return instance_;
	}

	/**
	 * Builds a separate instance with its own factory lookup on every call, unlike getInstance.
	 */
	public static WorkFlowFacade getNewInstance()
	{
	    return new WorkFlowFacade();
	}
	
	/**
	 * Answers whether a repository's workflow is switched on and its EPX values pass validation;
	 * the repository is loaded by id first, and a CatalogException from the settings check turns
	 * into false rather than propagating.
	 */
	public boolean isWorkFlowActive(Long masterRepositoryId, 
	        Bsession bsession)
	{
	    boolean workflowEnabled = false;
	    BmasterRepository masterRepo = null;
	    try
	    {
	        masterRepo = RepositoryFacade.getNewInstance().getMasterRepositoryLite(masterRepositoryId, bsession);
        }
	    catch (CatalogException ce)
	    {
        }
	    WorkFlowSettingsConfigObj wfObj = null;
	    try
	    {
	        // An empty map makes every EPX value fall back to the values parsed from the
	        // repository's stored settings.
	        wfObj = this.getWorkflowHandlerObj(masterRepo, new HashMap<String, String>(), bsession);
        }
	    catch (CatalogException ce)
	    {
	        workflowEnabled = false;
	    }
	    // A null object or one whose flag is off leaves the result false; settings that parse with
	    // workflow disabled come back with the flag off, so they also give false.
	    if (wfObj != null && wfObj.isWorkflowEnabled())
	    {
	        workflowEnabled = true;
	    }
	    return workflowEnabled;
	}

    /**
     * Builds the effective workflow configuration for a repository. Empty or unparseable settings
     * give a fresh object with workflow disabled, and parsed settings that are disabled come back
     * as parsed. Enabled settings are returned only after the EPX host, port, gId, process name
     * and starting point are all non-empty; otherwise a CatalogException carrying the list of
     * empty values is thrown.
     */
    public WorkFlowSettingsConfigObj getWorkflowHandlerObj(
    		BmasterRepository masterRepo, 
    		HashMap<String, String> propertyMap,
    		Bsession bsession) throws CatalogException 
    {
        // Initialize the return object
    	WorkFlowSettingsConfigObj wfConfig = new WorkFlowSettingsConfigObj();
    	// Default returned whenever the stored settings are missing or cannot be parsed, so this
    	// method never returns null and callers can test isWorkflowEnabled directly.
    	wfConfig.setWorkflowEnabled(false);
    	
    	// Return right away if workflow is not set by user
    	if (masterRepo.getWorkflowSettings() == null ||
    	        masterRepo.getWorkflowSettings().length() <= 0)
    	    return wfConfig;

    	// Check the attribute of workflow handler
    	WorkFlowSettingsConfigObj handlerConfigObj = null;
        // Any exception while parsing the settings string, not only CatalogException, is treated
        // as no usable settings and leads to the disabled default.
        try
    	{
    		handlerConfigObj = new WorkFlowSettingsConfigObj(masterRepo.getWorkflowSettings());
    	}
    	catch (Exception e)
    	{
            handlerConfigObj = null;
    	}
    	if (handlerConfigObj == null)
    		return wfConfig;
    	
    	// Return right away if workflow is not enabled
    	if (!handlerConfigObj.isWorkflowEnabled())
    		return handlerConfigObj;
    	
    	
        // Workflow is enabled; validate the other settings.
    	// First, get the epx info
        String epxProcessName = null;
        String epxStartingPoint = null;
        String epxUser = null;
        // The property map may be null (getWorkFlowSettingsConfigObj passes null); then all three
        // values come from the parsed settings.
        if (propertyMap != null)
        {
        	epxProcessName = propertyMap.get("epxProcessName");
        	epxStartingPoint = propertyMap.get("epxStartingPoint");
        	epxUser = propertyMap.get("epxSubmittingUser");
        }
        // Caller values win only when non-empty: a map holding epxProcessName as an empty string
        // falls back to the stored process name, while a non-empty name is kept. The resolved
        // values feed the validation below; the object returned is still the parsed settings
        // object.
        if (epxProcessName == null ||
        		epxProcessName.length() == 0)
        	epxProcessName = handlerConfigObj.getProcessName();
        if (epxStartingPoint == null ||
        		epxStartingPoint.length() == 0)
        	epxStartingPoint = handlerConfigObj.getStartingPoint();
        if (epxUser == null ||
        		epxUser.length() == 0)
        	epxUser = handlerConfigObj.getEpxUser();
        
        // Get the epx server info
        String epxHost = getEnvironmentMgr().getConfig("epx.server.host");
        // Host, port and gId come only from the environment configuration, never from the
        // repository settings or the property map.
        String epxPort = getEnvironmentMgr().getConfig("epx.server.port");
        String epxGId = getEnvironmentMgr().getConfig("epx.server.gId");
        
        // Validate the EPX related info
        StringBuffer invalidInfoBuf = new StringBuffer();
        // Each empty value appends its own note, so one exception can report several problems at
        // once; a missing port and starting point give " epxPort is empty;  epxStartingPoint is
        // empty; ".
        if (epxHost == null || epxHost.equals(""))
            invalidInfoBuf.append(" epxHost is empty; ");
        if (epxPort == null || epxPort.equals(""))
            invalidInfoBuf.append(" epxPort is empty; ");
        if (epxGId == null || epxGId.equals(""))
            invalidInfoBuf.append(" epxGId is empty; ");
        if (epxProcessName == null || epxProcessName.equals(""))
            invalidInfoBuf.append(" epxProcessName is empty; ");
        if (epxStartingPoint == null ||  epxStartingPoint.equals(""))
            invalidInfoBuf.append(" epxStartingPoint is empty; ");
        // The buffer is never null here, so only its length decides; any note at all aborts with
        // an exception instead of returning the config.
        if (invalidInfoBuf != null && invalidInfoBuf.length() > 0)
        {
	        getLogger().severe("Failed to initiate a workflow for the given repository: " +
	                masterRepo.getName() + " because of the invlaid EPX config info: " +
	                invalidInfoBuf.toString());
	        // The message arguments are the repository name, an empty second slot and the
	        // collected notes.
	        Object args[] = new Object[] {masterRepo.getName(), "", invalidInfoBuf.toString()};
	        throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.initiate.invalidEpxInfo", args, bsession);
        }

    	// Reached only when workflow is enabled and every checked value is present.
    	return handlerConfigObj;
    }
    
    /*
     * This method is to start the repository operation workflow.
     * @param repositoryMDO: master detail object of the repository
     * @param savedSetId: saved set Id for repository operations
     * @param itemIdList: item id list for repository operation: basically the 
     * 					InternalIds or ItemIds.
     * @param repositoryOperation: Operation name, such as: publish, itemPendingChange
     * @param action: such as Add, Delete, Change, Submit
     */
    public boolean initiateRepositoryWorkFlow(MasterDetailObject repositoryMDO,
            Long savedSetId, ArrayList<Long> itemIdList,
            String repositoryOperation, int action,
            HashMap<String, String> propertyMap,
            Bsession bsession) throws CatalogException
    {
        // Returns false without starting anything when workflow is off or the settings fail
        // validation, and true once the handler call or the queue send completes; any failure in
        // either path is rethrown as a CatalogException.
        boolean ret = false;
        List<Long> actionList = new ArrayList<Long>();
        actionList.add(new Long(action));

        WorkFlowSettingsConfigObj handlerConfigObj = null;
	    try
	    {
	        // Validation uses an empty map, not the caller's propertyMap, so it checks the stored
	        // EPX values; a CatalogException here leaves handlerConfigObj null, which the next
	        // check turns into a false return. The caller's propertyMap is only forwarded to the
	        // handler or the queue message.
	        handlerConfigObj = getWorkflowHandlerObj(repositoryMDO.getMasterRepository(), new HashMap<String, String>(), bsession);
        }
	    catch (CatalogException ce)
	    {
	    }
        // Workflow is not enabled
        if (handlerConfigObj == null || !handlerConfigObj.isWorkflowEnabled())
            return false;
        
        //sync or async
        boolean isSync = handlerConfigObj.isSync();
        // If it's synchronous; then directly call the workflow
        if(isSync) // Sync
        {
            try
            {
            	getLogger().log(Level.FINE, "Before do Sync initiate WorkFlow for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action));
            	
                // A new handler is created for each call and receives the caller's arguments plus
                // the sync flag read from the settings.
                WorkFlowHandler workFlowHandler = new WorkFlowHandler();
                workFlowHandler.initiateRepositoryWorkFlow(repositoryMDO, savedSetId,
                        itemIdList,
                        repositoryOperation, action,
                        propertyMap, handlerConfigObj.isSync(), bsession);
                
            	getLogger().log(Level.FINE, "After do Sync initiate WorkFlow for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action));
                // Set only after the handler returns without throwing.
                ret = true;
            }
            catch(Exception ex)
            {
            	getLogger().log(Level.SEVERE, "do Sync initiate WorkFlow for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action)
            	        + " EXCEPTION: " + ex.getMessage(), ex);
                
                Object args[] = new Object[] {repositoryMDO.getMasterRepository().getName(), repositoryOperation};
                // Any exception from the handler, checked or unchecked, is logged with repository
                // name, operation and action and rethrown under the sync error key.
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.sync.initiate.workFlow", args, ex, bsession);
            }
        }
        else // Async
        {
        	try
        	{
            	getLogger().log(Level.FINE, "Before do Async sendWorkFlowJmsEvent for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action));
        	    // Only the repository object, not the whole master detail object, goes into the
        	    // message.
        	    sendWorkFlowJmsEvent(repositoryMDO.getMasterRepository(), savedSetId, 
                        itemIdList, repositoryOperation, action, propertyMap, bsession);
            	getLogger().log(Level.FINE, "After do Async sendWorkFlowJmsEvent for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action));
        	    // True here means the message was handed to the JMS helper, not that the workflow
        	    // itself has run.
        	    ret = true;
        	}
        	catch(Exception ex)
        	{
            	getLogger().log(Level.SEVERE, "do Async sendWorkFlowJmsEvent for repoName="
            	        + repositoryMDO.getMasterRepository().getName() 
            	        + " repositoryOperation = " + repositoryOperation
            	        + " action = " + String.valueOf(action)
            	        + " EXCEPTION: " + ex.getMessage(), ex);
        		
                Object args[] = new Object[] {repositoryMDO.getMasterRepository().getName(), repositoryOperation};
                // Failures while building or sending the message are rethrown under a different
                // key from the sync path, so the two paths can be told apart in errors.
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.initiate.sendWorkFlowJmsEvent", args, ex, bsession);
        	}
        }
        return ret;
    }
    
    
    /**
     * Starts the itemBulkChange operation for a saved set; no item id list is passed, so the saved
     * set id is the only item selector sent on.
     */
    public boolean initiateRepositoryWorkFlowForItemBulkChange(
            MasterDetailObject repositoryMDO,
            Long savedSetId, int action,
    		HashMap<String, String> propertyMap,
            Bsession bsession) throws CatalogException
    {
        boolean ret = false;
        String repositoryOperation = "itemBulkChange";
       
        ret = initiateRepositoryWorkFlow(repositoryMDO, savedSetId, null, 
                repositoryOperation,
                action, propertyMap, bsession);
        return ret;
    }
    
    /**
     * Starts itemPendingChange with neither a saved set nor item ids; only the repository, action
     * and properties are passed on.
     */
    public boolean initiateRepositoryWorkFlowForItemPendingChange(
            MasterDetailObject repositoryMDO,
    		int action,
    		HashMap<String, String> propertyMap,
            Bsession bsession) throws CatalogException
    {
        boolean ret = false;
        String repositoryOperation = "itemPendingChange";
        ret = initiateRepositoryWorkFlow(repositoryMDO, null, null, 
                repositoryOperation,
                action, propertyMap, bsession);
        return ret;
    }
    
    /**
     * Starts the publish operation for the repository, again with no saved set or item ids.
     */
    public boolean initiatePublicationWorkFlow(
            MasterDetailObject repositoryMDO,
            int action,
    		HashMap<String, String> propertyMap,
            Bsession bsession) throws CatalogException
    {
        boolean ret = false;
        String repositoryOperation = "publish";
        ret = initiateRepositoryWorkFlow(repositoryMDO, null, null, 
                repositoryOperation,
                action, propertyMap, bsession);
        return ret;
    }
    

    /**
     * Starts itemRegularChange for an explicit list of item ids and no saved set.
     */
    public boolean initiateRepositoryWorkFlowForItemRegularChange(
            MasterDetailObject repositoryMDO,
            ArrayList<Long> itemIdList, 
            int action, 
    		HashMap<String, String> propertyMap,
            Bsession bsession) throws CatalogException
    {
        boolean ret = false;
        String repositoryOperation = "itemRegularChange";
       
        ret = initiateRepositoryWorkFlow(repositoryMDO, null, itemIdList, 
                repositoryOperation,
                action, propertyMap, bsession);
        return ret;
    }
    
    
    /**
     * Packs the workflow request into a NotificationMessageObj and sends it to the queue/EPIMEvent
     * queue through the shared JMSClientHelper; exceptions from building or sending propagate to
     * initiateRepositoryWorkFlow, which wraps them.
     */
    private void sendWorkFlowJmsEvent(BmasterRepository masterRepo,
            Long savedSetId,
            ArrayList<Long> itemIdList, 
            String repositoryOperation,
            int action,
    		HashMap<String, String> propertyMap,
            Bsession bsession) throws Exception
    {
        getLogger().log(Level.FINE, "Enter sendWorkFlowJmsEvent");
        getLogger().log(Level.FINE, "repositoryName:" + masterRepo.getName());
        getLogger().log(Level.FINE, "repoOperation:" + repositoryOperation);

        // Login and password default to empty strings so the map holds both keys with non-null
        // values even when no session is given.
        String userLogin = "";
        String userPassword = "";
        if (bsession != null)
        {
            userLogin = bsession.getBuser().getLogin();
            // the stored (encoded) password: the consumer decodes it
            userPassword = bsession.getBuser().getPswd();
        }
        NotificationMessageObj obj = new NotificationMessageObj();
        obj.setNotificationTypeCode(200);
        // Creation time is the send moment in milliseconds since the epoch.
        obj.setCreationTimeStamp((new Date()).getTime());
        obj.setErrorString("No error");
        // The key names and value types define what the queue receiver gets: the action is boxed
        // as a Long, savedSetId and ItemIdList may be null depending on which initiate method was
        // used, and PropertyMap is the caller's map as given.
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("ItemAction", new Long(action));
        msgHash.put("RepositoryId", masterRepo.getRepositoryId());
        msgHash.put("RepositoryOperation", repositoryOperation);
        msgHash.put("PropertyMap", propertyMap);
        msgHash.put("savedSetId", savedSetId);
        msgHash.put("ItemIdList", itemIdList);
        msgHash.put("Login", userLogin);
        msgHash.put("Password", userPassword);

        obj.setMsgInfoHashMap(msgHash);

        getLogger().log(Level.FINE, "Send an event for handler workflow class");
        // Sending happens last, after every key is in place, so the message always carries the
        // full map.
        JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMEvent", obj);
        getLogger().log(Level.FINE, "Leave sendWorkFlowJmsEvent");
    }

    /**
     * Returns the effective settings for a repository without throwing. A null property map makes
     * every EPX value come from the stored settings, and when validation fails the result is a
     * disabled config whose submission message holds the exception text.
     */
    public WorkFlowSettingsConfigObj getWorkFlowSettingsConfigObj(
            MasterDetailObject masterDetailObject,
            Bsession bsession)
    {
        WorkFlowSettingsConfigObj workflowHandlerconfig = null;
        
        try
        {
            workflowHandlerconfig = getWorkflowHandlerObj(masterDetailObject.getMasterRepository(), null, bsession);
        }
        catch (CatalogException e1)
        {
            // Replaces the missing result with an explicit disabled config so callers still
            // receive a non-null object.
            workflowHandlerconfig = new WorkFlowSettingsConfigObj();
            workflowHandlerconfig.setWorkflowEnabled(false);
            workflowHandlerconfig.setSubmissionMessage(e1.toString());
        } 
        
        return workflowHandlerconfig;
    }
    
    /**
     * Removes the work item version item rows for one item by passing an HQL prefix, the property
     * name and the id to DataAccessHelper.sessionDelete inside one transaction, committed at the
     * end.
     */
    public void deleteWorkItemsByItemId(Long itemId, Bsession bsession) throws CatalogException
    {
        Session session = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
            
            // Each call opens its own session wrapper from the shared factory and begins the
            // transaction on the session it yields.
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            trx = session.beginTransaction();
            
            // Remove Work Item Versions Items
            DataAccessHelper.sessionDelete(session, "from BworkItemVersionItem wivi where wivi.itemId", "id", itemId);
            
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try
            {
                // The original exception is the one rethrown; a failure inside
                // handleSessionException is only logged so it does not replace the cause.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object args[] = new Object[] {itemId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.deleteWorkItemsByItemId ", args, e, bsession);
        }
        finally
        {
            // closeIfLocal is called on success and failure alike; an exception from it becomes a
            // CatalogException that, by Java finally semantics, replaces any exception already on
            // its way out.
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {itemId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.deleteWorkItemsByItemId", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
    }
    
    /**
     * Removes every work item tied to a saved set together with its versions and version items,
     * using three native SQL deletes in one transaction committed only after all three run.
     */
    public void deleteWorkItemsBySavedSetId(Long savedSetId, Bsession bsession) throws CatalogException
    {
        Session session = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.INFO, "Enter - savedSetId: " + savedSetId);
            
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            trx = session.beginTransaction();
            
            // Remove Work Item Versions Items
            String sql = "DELETE FROM wivi FROM " +
                    "B_WORK_ITEM_VERSION_ITEM AS wivi INNER JOIN " +
                    "B_WORK_ITEM_VERSION AS wiv ON wivi.WORK_ITEM_VERSION_ID = wiv.WORK_ITEM_VERSION_ID INNER JOIN " +
                    "B_WORK_ITEM as wi ON wiv.WORK_ITEM_ID=wi.WORK_ITEM_ID " +
                    "WHERE (wi.SAVED_SET_ID = ?)";
            // Version items go first because they are found only through joins to their version
            // and work item; deleting work items or versions first would leave these rows
            // unreachable by the saved set filter.
            SQLQuery query = session.createSQLQuery(sql);
            // Positional parameters on a Hibernate SQLQuery start at 0, unlike the 1-based JDBC
            // indexes used in the count methods below.
            query.setLong(0, savedSetId);
            query.executeUpdate();
            
            // Remove Work Item Versions
            sql = "DELETE FROM wiv FROM " +
                    "B_WORK_ITEM_VERSION AS wiv INNER JOIN " +
                    "B_WORK_ITEM as wi ON wiv.WORK_ITEM_ID=wi.WORK_ITEM_ID " +
                    "WHERE (wi.SAVED_SET_ID = ?)";
            // Versions next, still joined to their work item so the saved set id can select them.
            query = session.createSQLQuery(sql);
            query.setLong(0, savedSetId);
            query.executeUpdate();
            
            // Remove Work Items
            sql = "DELETE FROM B_WORK_ITEM WHERE (SAVED_SET_ID = ?)";
            // Work items last, filtered directly by their own SAVED_SET_ID column.
            query = session.createSQLQuery(sql);
            query.setLong(0, savedSetId);
            query.executeUpdate();
            
            // If any of the three deletes throws, this commit is never reached and the catch hands
            // the transaction to handleSessionException instead.
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object args[] = new Object[] {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.deleteWorkItemsBySavedSetId ", args, e, bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.deleteWorkItemsBySavedSetId", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
    }
    
    /**
     * Sets the status on every version item that belongs to the given work item version and
     * matches one of the item ids, all in one transaction. With throwErr true, an item id that has
     * no matching row throws before the commit, so none of the updates are committed here; with
     * throwErr false such ids are skipped.
     */
    public void updateWorkItemVersionItemStatus(Long workItemVersionId, ArrayList<Long> itemIdList, Integer status, boolean throwErr, Bsession bsession) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        Session session = null;
        Transaction trx = null;
        try
        {
            getLogger().log(Level.INFO, "Enter - workItemId: " + workItemVersionId);
            
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            trx = session.beginTransaction();

            // One empty sort list is reused for every query; the order of matches does not matter
            // because each gets the same status.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            
            // itemIdList must not be null: iterating null throws NullPointerException, which the
            // catch below reports as a CatalogException.
            for (Long itemId : itemIdList)
            {
                // The criteria list is rebuilt per item so each query filters on this version and
                // exactly one item id.
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria mySearchCriteria1 = new SearchCriteria("bworkItemVersion.workItemVersionId","=",workItemVersionId);
                searchCriteria.add(mySearchCriteria1);
                
                SearchCriteria mySearchCriteria2 = new SearchCriteria("itemId","=",itemId);
                searchCriteria.add(mySearchCriteria2);
               
                java.util.List<BworkItemVersionItem> iwList = DataAccessHelper.executeQuery(bsession, session, new BworkItemVersionItem(), searchCriteria, sortCriteria);
                
                // Example: version 5 with ids [10, 11], where 10 has two rows and 11 none. With
                // throwErr false both rows for 10 get the status and 11 is skipped; with throwErr
                // true the exception raised for 11 stops the call before anything is committed. A
                // repeated id simply updates the same rows again.
                if (iwList.size() >= 1)
                {
                    Iterator<BworkItemVersionItem> iter = iwList.iterator();
                    while (iter.hasNext())
                    {
                        BworkItemVersionItem iwis = iter.next();
                        iwis.setStatus(status);
                        session.saveOrUpdate(iwis);
                    }
                }
                else
                {
                    if (throwErr)
                        throw new Exception("item does not belong to work item version.");
                }
            }
                
            // Commits once, after every item id has been processed.
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object args[] = new Object[] {workItemVersionId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.updateWorkItemVersionItemStatus ", args, e, bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {workItemVersionId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.updateWorkItemVersionItemStatus", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
    }
    
    /**
     * Returns true when at least one version item for this version and item has a status other
     * than 1, a null status included; no rows, or only rows at status 1, give false. It only
     * reads, so no transaction is begun.
     */
    public boolean isItemActiveForActivity(Long workItemVersionId, Long itemId, Bsession bsession) throws CatalogException
    {
        boolean retVal = false;
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
            
            // IT Search Criteria
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria1 = new SearchCriteria("bworkItemVersion.workItemVersionId", "=", workItemVersionId);
            searchCriteria.add(mySearchCriteria1);

            SearchCriteria mySearchCriteria2 = new SearchCriteria("itemId", "=", itemId);
            searchCriteria.add(mySearchCriteria2);

            // Matches on the version id reached through the bworkItemVersion association and on
            // the item id.
            List<BworkItemVersionItem> iwList = 
                DataAccessHelper.executeQuery(bsession, session, 
                        new BworkItemVersionItem(), searchCriteria, sortCriteria);
            
            Iterator<BworkItemVersionItem> iter = iwList.iterator();
            while (iter.hasNext())
            {
                BworkItemVersionItem iwis = iter.next();
                // Example: statuses [1, 0] give true at the second row and stop the loop; [1, 1]
                // give false; a single null status gives true.
                if (iwis.getStatus() == null || iwis.getStatus().longValue() != 1)
                {
                    retVal = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object args[] = new Object[] {itemId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.isItemActiveForActivity", args, e, bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {itemId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.isItemActiveForActivity", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return retVal;
    }
    
    /**
     * Collects the ids of work item versions that hold a version item for this item and whose own
     * status is 0. Because the result is a set, an item with two rows in version 7 and one in
     * version 9 yields {7, 9}.
     */
    public HashSet<Long> getWorkItemIdVersionListForItem(Long itemId, Bsession bsession) throws CatalogException
    {
        HashSet<Long> returnList = new HashSet<Long>();
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            
            // IT Search Criteria
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

            SearchCriteria mySearchCriteria1 = new SearchCriteria("itemId", "=", itemId);
            searchCriteria.add(mySearchCriteria1);

            // This filter is on the parent version's status through the bworkItemVersion path, not
            // on the version item's own status.
            SearchCriteria mySearchCriteria2 = new SearchCriteria("bworkItemVersion.status", "=", Integer.valueOf(0));
            searchCriteria.add(mySearchCriteria2);

        
            // get work item version items for the item
            List<BworkItemVersionItem> wivList = 
                DataAccessHelper.executeQuery(bsession, session, 
                        new BworkItemVersionItem(), searchCriteria, sortCriteria);
            
            for (BworkItemVersionItem bworkItemVersionItem : wivList)
            {
                // Takes the id from the associated version object of each matching row, so
                // duplicates collapse in the set.
                returnList.add(bworkItemVersionItem.getBworkItemVersion().getWorkItemVersionId());
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object args[] = new Object[] {itemId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getWorkItemIdListForItem", args, e, bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {itemId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getWorkItemIdListForItem", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    /**
     * Counts the version item rows of one work item version that carry an item id, optionally
     * narrowed to one status, using plain JDBC on a CustomDbConnection.
     */
    public long countOfItemsInWorkItemStatus(long workItemVersionId, Integer status, Bsession bsession) throws CatalogException
    {
        long count = 0L;
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            getLogger().log(Level.INFO, "Enter - workItemVersionId: " + workItemVersionId);
            
            // Rows with a null ITEM_ID are left out of the count.
            String sql = "SELECT COUNT(*) FROM B_WORK_ITEM_VERSION_ITEM WHERE WORK_ITEM_VERSION_ID=? AND ITEM_ID IS NOT NULL";
            if (status != null)
                sql += " AND STATUS=?";
            // JDBC parameter indexes start at 1 and advance with each bound value, so a given
            // status lands at index 2; with status null only one placeholder exists and only one
            // value is bound.
            int parameterIndex = 1;
            stmt = conn.prepareStatement(sql);
            stmt.setLong(parameterIndex++, workItemVersionId);
            if (status != null)
                stmt.setInt(parameterIndex++, status);
            rs = stmt.executeQuery();
            if (rs != null)
            {
                // COUNT(*) yields a single row; the loop keeps that one value, and count stays 0
                // if no row is read.
                while (rs.next())
                {
                    count = rs.getLong(1);
                }
            }   
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object args[] = new Object[] {workItemVersionId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.countOfItemsInWorkItemStatus", args, e, bsession);
        }
        finally
        {
            // Each close is guarded on its own so a failure closing the result set still lets the
            // statement and connection be closed; these failures are ignored.
            if (rs != null)
                try { rs.close(); } catch (Exception e1) {}
            if (stmt != null)
                try { stmt.close(); } catch (Exception e1) {}
            if (customConnection != null)
                try { customConnection.closeIfLocal(); } catch (Exception e1) {}
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {workItemVersionId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.countOfItemsInWorkItemStatus", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return count;
    }
    
    /**
     * Tells whether any work item of the saved set has the given status; with status null it looks
     * for work items whose status is null or 0.
     */
    public boolean isSavedSetInWorkflow(long savedSetId, Integer status, Bsession bsession) throws CatalogException
    {
        boolean result = false;
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            long count = 0L;
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection(); 
            
            getLogger().log(Level.INFO, "Enter - savedSetId: " + savedSetId);
            
            // Without a given status, count the work items that are still open
            String sql = "SELECT COUNT(*) FROM B_WORK_ITEM WHERE SAVED_SET_ID=? ";
            // Both branches add exactly one placeholder, so the bind below always supplies two
            // values: savedSetId, then either the given status or 0.
            if (status != null)
                sql += " AND STATUS=?";
            else
                sql += " AND (STATUS IS NULL OR STATUS=?)";
            int parameterIndex = 1;
            stmt = conn.prepareStatement(sql);
            stmt.setLong(parameterIndex++, savedSetId);
            if (status != null)
                stmt.setInt(parameterIndex++, status);
            else
                stmt.setLong(parameterIndex++, 0);
            rs = stmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    count = rs.getLong(1);
                }
            }   
            // Example: saved set 42 with work items at statuses null, 0 and 1. Status null counts
            // the first two, giving true; status 1 counts one, giving true; status 2 counts none,
            // giving false.
            if (count > 0)
                result = true;
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object args[] = new Object[] {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.isSavedSetInWorkflow", args, e, bsession);
        }
        finally
        {
            if (rs != null)
                try { rs.close(); } catch (Exception e1) {}
            if (stmt != null)
                try { stmt.close(); } catch (Exception e1) {}
            if (customConnection != null)
                try { customConnection.closeIfLocal(); } catch (Exception e1) {}
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.isSavedSetInWorkflow", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return result;
    }

    /**
     * Returns the ids of work item versions recorded for a saved set at the given status, read
     * through the Hibernate query helper; the set drops repeated ids.
     */
    public HashSet<Long> getWorkItemIdVersionListForSavedSet(Long savedSetId, Integer status, Bsession bsession) throws CatalogException
    {
        HashSet<Long> returnList = new HashSet<Long>();
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.INFO, "Enter - savedSetId: " + savedSetId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            
            // IT Search Criteria
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

            // Both criteria are added together, so a version must match the saved set and the
            // status to be returned.
            SearchCriteria mySearchCriteria1 = new SearchCriteria("savedSetId", "=", savedSetId);
            searchCriteria.add(mySearchCriteria1);

            SearchCriteria mySearchCriteria2 = new SearchCriteria("status", "=", status);
            searchCriteria.add(mySearchCriteria2);

        
            // get work items for saved set ids
            List<BworkItemVersion> wivList = 
                DataAccessHelper.executeQuery(bsession, session, 
                        new BworkItemVersion(), searchCriteria, sortCriteria);
            
            for (BworkItemVersion bworkItemVersion : wivList)
            {
                returnList.add(bworkItemVersion.getWorkItemVersionId());
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object args[] = new Object[] {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getWorkItemIdListForItem", args, e, bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object args[] = new Object[] {savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getWorkItemIdListForItem", args, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    /**
     * Maps item ids to the task icon and task name of their work item versions, looking up only
     * records whose workflow state is 1. A null or empty list, or one with no such records,
     * returns an empty map without querying.
     */
    public HashMap<Long, HashSet<String[]>> getTaskIconMap(List<CustomRepositoryItem> 
            recordList, Bsession bsession) throws CatalogException
    {
        HashMap<Long, HashSet<String[]>> returnList = new  HashMap<Long, HashSet<String[]>>();
        String taskIcon;
        String taskName;
        Long itemId;
        
        if (recordList == null || recordList.size() == 0)
        {
            return returnList;
        }
        
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            getLogger().log(Level.INFO, "Enter: ");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter: ");
            
            // Joins version items to their versions and keeps version items at status 0 with a
            // task icon, for the item ids bound in the IN list built below.
            String sql = "SELECT wivi.ITEM_ID,wiv.TASK_ICON, wiv.TASK_NAME " +
                    "FROM B_WORK_ITEM_VERSION_ITEM wivi INNER JOIN " +
                    "B_WORK_ITEM_VERSION wiv ON wivi.WORK_ITEM_VERSION_ID=wiv.WORK_ITEM_VERSION_ID " +
                    "WHERE wivi.STATUS=0 AND\r\n" +
                    " (wiv.TASK_ICON IS NOT NULL OR wiv.TASK_ICON<>'') AND wivi.ITEM_ID IN (";
            
            String pList = "";
            int plItsCnt = 0;
            int parameterIndex = 1;
            List<Long> itemIdList = new ArrayList<Long>();
            // Builds one placeholder per qualifying record. Example: records with workflow states
            // 1, null and 1 yield "?,?" and two ids to bind; the null state is skipped without
            // error.
            for (CustomRepositoryItem cri : recordList)
            {
                if (cri.getWorkflowState() != null &&
                        cri.getWorkflowState().longValue() == 1)
                {
                    itemIdList.add(cri.getItemId());
                    if (pList.length() > 0)
                        pList += ",";
                    pList += "?";
                    plItsCnt++;
                }
            }

            // Returning here still runs the finally block, which closes the connection opened
            // above.
            if (plItsCnt <= 0)
            {
                return returnList;
            }
            
            // Add parameter list
            sql += pList + "); ";
            // The IN list is complete only now, so the statement is prepared after the loop; ids
            // are bound in the same order their placeholders were added.
            stmt = conn.prepareStatement(sql);
            for (int i=0; i < itemIdList.size(); i++)
            {
                stmt.setLong(parameterIndex++, itemIdList.get(i).longValue());
            }
            rs = stmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    // getLong returns 0 for SQL NULL; wasNull turns that into null so the row is
                    // skipped below instead of being filed under item 0.
                    itemId = rs.getLong(1);
                    if (rs.wasNull()) itemId = null;
                    taskIcon = rs.getString(2);
                    if (rs.wasNull()) taskIcon = null;
                    taskName = rs.getString(3);
                    if (rs.wasNull()) taskName = null;
                    
                    // Rows without an item id or an icon are left out; a null task name is still
                    // stored in the pair.
                    if (itemId == null || taskIcon == null)
                        continue;

                    // Get-or-create: the first row for an item creates its set and later rows add
                    // to it; put runs each time, which is harmless once the set is already stored.
                    HashSet<String[]> iconSet = returnList.get(itemId);
                    if (iconSet == null)
                        iconSet = new HashSet<String[]>();
                    iconSet.add(new String[] {taskIcon, taskName});
                    returnList.put(itemId, iconSet);
                }
            }   
        }
        catch (Exception e)
        {   
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
        }
        finally
        {
            if (rs != null)
                try { rs.close(); } catch (Exception e1) {}
            if (stmt != null)
                try { stmt.close(); } catch (Exception e1) {}
            if (customConnection != null)
                try { customConnection.closeIfLocal(); } catch (Exception e1) {}
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }

    
    /**
     * Lists the distinct task names of a repository's work item versions whose status is null or
     * 0. LinkedHashSet keeps the order rows arrive in and drops repeats, and null names are
     * skipped.
     */
    public LinkedHashSet<String> getDistinctActivityListForRepo(Long repositoryId, Bsession bsession) throws CatalogException
    {
        LinkedHashSet<String> returnList = new LinkedHashSet<String>();
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            getLogger().log(Level.INFO, "Enter: ");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter: ");
            
            String sql = "SELECT DISTINCT TASK_NAME FROM B_WORK_ITEM_VERSION " +
                    "WHERE (STATUS IS NULL OR STATUS=0) AND REPOSITORY_ID=?";
            int parameterIndex = 1;
            stmt = conn.prepareStatement(sql);
            // The single placeholder takes the repository id; a null repositoryId fails on
            // unboxing and is reported through the catch below.
            stmt.setLong(parameterIndex++, repositoryId);
            rs = stmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    String task = rs.getString(1);
                    if (rs.wasNull()) task = null;
                    
                    if (task != null)
                    {
                        returnList.add(task);
                    }
                }
            }   
        }
        catch (Exception e)
        {   
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
        }
        finally
        {
            if (rs != null)
                try { rs.close(); } catch (Exception e1) {}
            if (stmt != null)
                try { stmt.close(); } catch (Exception e1) {}
            if (customConnection != null)
                try { customConnection.closeIfLocal(); } catch (Exception e1) {}
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    
    /**
     * Same selection as getTaskIconMap, but each row becomes an ItemTaskInfo holding the icon, the
     * name and the work item version id read from the fourth column.
     */
    public HashMap<Long, Set<ItemTaskInfo>> getTaskInfoMap(List<CustomRepositoryItem> 
    recordList, Bsession bsession) throws CatalogException
    {
        HashMap<Long, Set<ItemTaskInfo>> returnList = new  HashMap<Long, Set<ItemTaskInfo>>();
        String taskIcon;
        String taskName;
        Long wivId;
        Long itemId;
        
        // A null or empty list returns an empty map before any connection is opened.
        if (recordList == null || recordList.size() == 0)
        {
            return returnList;
        }
        
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            getLogger().log(Level.INFO, "Enter: ");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter: ");
            
            String sql = "SELECT wivi.ITEM_ID,wiv.TASK_ICON, wiv.TASK_NAME, wivi.WORK_ITEM_VERSION_ID " +
                    "FROM B_WORK_ITEM_VERSION_ITEM wivi INNER JOIN " +
                    "B_WORK_ITEM_VERSION wiv ON wivi.WORK_ITEM_VERSION_ID=wiv.WORK_ITEM_VERSION_ID " +
                    "WHERE wivi.STATUS=0 AND\r\n" +
                    " (wiv.TASK_ICON IS NOT NULL OR wiv.TASK_ICON<>'') AND wivi.ITEM_ID IN (";
            
            String pList = "";
            int plItsCnt = 0;
            int parameterIndex = 1;
            List<Long> itemIdList = new ArrayList<Long>();
            // Same placeholder rule as getTaskIconMap: only records with workflow state 1
            // contribute an id and a "?".
            for (CustomRepositoryItem cri : recordList)
            {
                if (cri.getWorkflowState() != null &&
                        cri.getWorkflowState().longValue() == 1)
                {
                    itemIdList.add(cri.getItemId());
                    if (pList.length() > 0)
                        pList += ",";
                    pList += "?";
                    plItsCnt++;
                }
            }

            // No qualifying records means no query; the finally block still closes the connection.
            if (plItsCnt <= 0)
            {
                return returnList;
            }
            
            // Add parameter list
            sql += pList + "); ";//added closing bracket for condition by ITEM_ID IN
            stmt = conn.prepareStatement(sql);
            for (int i=0; i < itemIdList.size(); i++)
            {
                stmt.setLong(parameterIndex++, itemIdList.get(i).longValue());
            }
            rs = stmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    itemId = rs.getLong(1);
                    // An item id read as SQL NULL becomes null here, and the row is skipped below.
                    if (rs.wasNull()) itemId = null;
                    taskIcon = rs.getString(2);
                    if (rs.wasNull()) taskIcon = null;
                    taskName = rs.getString(3);
                    if (rs.wasNull()) taskName = null;
                    wivId = rs.getLong(4);
                   
                    if (itemId == null || taskIcon == null)
                        continue;

                    Set<ItemTaskInfo> iconSet = returnList.get(itemId);
                    if (iconSet == null)
                        iconSet = new HashSet<ItemTaskInfo>();
                    
                    // One ItemTaskInfo is built per row and added to the item's set, which is
                    // created on the first row seen for that item.
                    ItemTaskInfo taskInfo = new ItemTaskInfo();
                    taskInfo.setIcon(taskIcon);
                    taskInfo.setName(taskName);
                    taskInfo.setWivId(wivId);
                    
                    iconSet.add(taskInfo);
                    returnList.put(itemId, iconSet);
                }
            }   
        }
        catch (Exception e)
        {   
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
        }
        finally
        {
            if (rs != null)
                try { rs.close(); } catch (Exception e1) {}
            if (stmt != null)
                try { stmt.close(); } catch (Exception e1) {}
            if (customConnection != null)
                try { customConnection.closeIfLocal(); } catch (Exception e1) {}
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException(AUDIT_COMPONENT, "workflow.facade.error.getTaskIconMap", new Object[0], e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    
}
