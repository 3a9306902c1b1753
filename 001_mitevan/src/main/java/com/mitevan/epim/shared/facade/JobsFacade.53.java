package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BjobObjectSet;
import com.mitevan.epim.shared.model.BjobObjectSetEntry;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade
{
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	public boolean doPostCustomHttpCall(String epimCustomUrl, String epimSessionId, String userId, HashMap<String,String> postParamMap, StringBuffer retBuf)
	{					
		// A missing or unparsable setting falls back to 30000 ms. The value is used for both the
		// connect and the read timeout.
		String timeoutStr = envMgr.getConfig("jobController.checkActiveJbossWorkers.httpConnection.timeout.inMillis", "30000");
		int TIMEOUT_VALUE = 30000;
		
		try {
			TIMEOUT_VALUE = Integer.parseInt(timeoutStr);
		}
		catch (Exception e) {
			TIMEOUT_VALUE = 30000;
		}
		
		getLogger().fine("TIMEOUT_VALUE = " + TIMEOUT_VALUE);
		
		String custTKStr = EpimCustomHelper.encodeCustTKHeader(epimSessionId, userId);				
		getLogger().fine("custTK header prepared");
		
		try{			
			StringBuffer reqParameterStrBuf = new StringBuffer();			
			
			//Build the request parameter string
			String pName = "";
			String pVal = "";
			for(Iterator<String> iterator = postParamMap.keySet().iterator(); iterator.hasNext(); ) {
				pName = iterator.next();
				pVal = (String)postParamMap.get(pName);
				getLogger().fine("pName = " + pName + " pVal=" + pVal);
				
				// Every pair is prefixed with "&", so the body starts with one. For example, {a=x}
				// gives "&a=x&tstamp=<millis>". Only values are URL-encoded, not names, and a null
				// value throws and makes the call return false.
				reqParameterStrBuf.append("&");
				reqParameterStrBuf.append(pName);
				reqParameterStrBuf.append("=");
				reqParameterStrBuf.append(URLEncoder.encode(pVal, "UTF-8"));
			}
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("tstamp");
			reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(String.valueOf(System.currentTimeMillis()), "UTF-8"));

			getLogger().fine("reqParameterStrBuf = " + reqParameterStrBuf.toString());			
						
			URL url = new URL(epimCustomUrl);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
					
			con.setConnectTimeout(TIMEOUT_VALUE);
			con.setReadTimeout(TIMEOUT_VALUE);
		    con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");			
			con.setRequestProperty("custTK",URLEncoder.encode(custTKStr, "UTF-8"));
			
			// writeBytes keeps only the low byte of each char. That is enough here because
			// URL-encoded text is ASCII.
			DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
			dataOutputStream.writeBytes(reqParameterStrBuf.toString());
			dataOutputStream.flush();
			dataOutputStream.close();						
						 
		    InputStream in = con.getInputStream();
		    // Uses the platform default charset. Lines are appended to retBuf with their line
		    // breaks dropped.
		    BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
		    String lineStr = bufReader.readLine();
			while (lineStr != null)
			{
				retBuf.append(lineStr); 
				lineStr = bufReader.readLine();				
				getLogger().fine("result - lineStr = " + lineStr);
			}
			in.close();		

			
			getLogger().fine("retBuf = " + retBuf.toString());			

			return true;
		}
		catch(SocketTimeoutException e)
		{
			getLogger().severe("More than " + TIMEOUT_VALUE + " elapsed. Error: " + e.getMessage());
			getLogger().severe(e);
			retBuf.append("SocketTimeoutException ");
			retBuf.append("More than " + TIMEOUT_VALUE + " elapsed. Error: " + e.getMessage());			
			return false;		    
		}		
		catch (Exception ex)
		{
			getLogger().fine(ex.getMessage());
			getLogger().severe(ex);
		}

		return false;
	} 					
	
	public BjobObjectSet storeJobObjectSet(BjobObjectSet bjobObjectSet, Bsession bsession)
		throws CatalogException
	{		
		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			
			Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - bjobObjectSet: " + bjobObjectSet.getObjectName());

			// Checked before the transaction begins, so trx is still null when
			// handleSessionException runs for this case.
			if (bjobObjectSet.getBjob() == null)
			{
				Object[] vargs = { "jobId is null" };
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJobObjectSet.nullJob", vargs, bsession);
			}

			trx = session.beginTransaction();

			session.saveOrUpdate(bjobObjectSet);

			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try  {
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

			// CatalogExceptions pass through unchanged; anything else is wrapped with the object
			// name.
			if (e instanceof CatalogException)
				throw (CatalogException) e;

			Object[] vargs = { bjobObjectSet.getObjectName() };
			throw new CatalogException("jobs.facade", "savedSet.facade.error.storeSavedSet", vargs, e, bsession);
		}
		finally  {
			// An exception thrown while closing replaces any exception already propagating from
			// the try block.
			try  {
				if (chSession != null)  {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object[] vargs = { bjobObjectSet.getObjectName() };
				throw new CatalogException("jobs.facade", "savedSet.facade.error.storeSavedSet", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return bjobObjectSet;
	}
	
	public boolean addItemsToJobObjectSet(ArrayList<Long> objectIdList, Long jobObjectSetId, Bsession bsession)
	    throws CatalogException
	{
		PreparedStatement st = null;
		
		Long itemId = null;
		
		boolean returnValue = true;
		
		int COMMIT_SIZE = 200;		
		
		CustomDbConnection customConnection = null;

	   	try {
	   		customConnection = new CustomDbConnection();
	   		Connection conn = customConnection.getConnection();			
	   		
			getLogger().log(Level.INFO, "Enter - bjobObjectSet: " + jobObjectSetId);

			int cnt = 0;
			
			if (objectIdList != null && objectIdList.size()>0)
			{								
				String sql = "INSERT into B_JOB_OBJECT_SET_ENTRY (JOB_OBJECT_SET_ID, OBJECT_ID) values (?,?)";
				st = conn.prepareStatement(sql);
				
				// The set id is bound once and stays bound across executions; only parameter 2
				// changes per id. A null jobObjectSetId fails here and comes back wrapped in a
				// CatalogException.
				st.setLong(1, jobObjectSetId.longValue());
				
				Iterator<Long> itemIter = objectIdList.iterator();
				while (itemIter.hasNext())
				{
					cnt++;

					itemId = (Long) itemIter.next();
					st.setLong(2, itemId.longValue());
					
					st.execute();
					
					// cnt counts up to COMMIT_SIZE + 1 before committing, so with 450 ids the
					// commits fall after the 201st and 402nd inserts, and the closing commit below
					// covers the last 48.
					if (cnt > COMMIT_SIZE)
					{
						cnt = 0;
						
						conn.commit();
					}
				}
			}
			
			// Also runs when the list is null or empty, in which case nothing is inserted and true
			// is returned.
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			returnValue = false;

			if (e instanceof CatalogException)
				throw (CatalogException) e;

			Object[] vargs = { itemId, jobObjectSetId };
			throw new CatalogException("jobs.facade", "jobs.facade.error.addItemsToJobObjectSet", vargs, e, bsession);
		}
		finally 
		{
			try { if (st != null) st.close(); } catch (Exception e) {}
			try { if (customConnection != null)  customConnection.closeIfLocal(); } catch (Exception e) {}
		}

		getLogger().log(Level.INFO, "Exit");
		
		return returnValue;
	}
		
	public BjobObjectSet getJobObjectSet(Long jobObjectSetId, Bsession bsession)
		throws CatalogException
	{
		BjobObjectSet joSet = null;

		CustomHibernateSession chSession = null;

		try  {
			chSession = new CustomHibernateSession(factory);
			
			Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - savedSetId: " + jobObjectSetId);

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			
			SearchCriteria mySearchCriteria = new SearchCriteria("jobObjectSetId", "=", jobObjectSetId);
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			List<BjobObjectSet> joSetList = DataAccessHelper.executeQuery(bsession, session, new BjobObjectSet(), searchCriteria, sortCriteria);
			
			// Exactly one match is required. Zero or several matches give a null result.
			if (joSetList.size() == 1)
				joSet = (BjobObjectSet) joSetList.get(0);

			if (joSet != null)  {
				searchCriteria = new ArrayList<SearchCriteria>();
				
				mySearchCriteria = new SearchCriteria("bjobObjectSet.jobObjectSetId", "=", jobObjectSetId);
				searchCriteria.add(mySearchCriteria);

				List<BjobObjectSetEntry> joSetEntryList = DataAccessHelper.executeQuery(bsession, session, new BjobObjectSetEntry(), searchCriteria, sortCriteria);
				
				// Entries are set only when at least one exists; otherwise the set keeps whatever
				// the first query loaded.
				if (joSetEntryList.size() >= 1)
				{
					HashSet<BjobObjectSetEntry> aSet = new HashSet<BjobObjectSetEntry>();
					aSet.addAll(joSetEntryList);

					joSet.setBjobObjectSetEntries(aSet);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object[] vargs = { jobObjectSetId };
			throw new CatalogException("jobs.facade", "jobs.facade.error.getJobObjectSet", vargs, e, bsession);
		}
		finally  {
			try  {
				if (chSession != null)  {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object[] vargs = { jobObjectSetId };
				throw new CatalogException("jobs.facade", "jobs.facade.error.getJobObjectSet", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return joSet;
	}

	public boolean deleteJobObjectSet(Long jobObjectSetId, Bsession bsession)
		throws CatalogException
	{
		PreparedStatement st = null;
			
		boolean returnValue = true;
		
		CustomDbConnection customConnection = null;

	   	try {
	   		customConnection = new CustomDbConnection();
	   		Connection conn = customConnection.getConnection();			
	   		
			getLogger().log(Level.INFO, "Enter - bjobObjectSet: " + jobObjectSetId);

			// A null id deletes nothing and still returns true.
			if (jobObjectSetId != null)
			{								
				// Entries are removed before the set row, and each delete is committed on its own.
				// If the second delete fails, the entries stay deleted while the set row remains.
				String sql = "DELETE from B_JOB_OBJECT_SET_ENTRY WHERE JOB_OBJECT_SET_ID = ?";
				st = conn.prepareStatement(sql);
				
				st.setLong(1, jobObjectSetId.longValue());
				
				st.execute();
				conn.commit();
				st.close();
				
				sql = "DELETE from B_JOB_OBJECT_SET WHERE JOB_OBJECT_SET_ID = ?";
				st = conn.prepareStatement(sql);
				
				st.setLong(1, jobObjectSetId.longValue());
				
				st.execute();
				conn.commit();
			}
			
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			returnValue = false;

			if (e instanceof CatalogException)
				throw (CatalogException) e;

			Object[] vargs = { jobObjectSetId };
			throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJobObjectSet", vargs, e, bsession);
		}
		finally 
		{
			try { if (st != null) st.close(); } catch (Exception e) {}
			try { if (customConnection != null)  customConnection.closeIfLocal(); } catch (Exception e) {}
		}

		getLogger().log(Level.INFO, "Exit");
		
		return returnValue;
	}

	public HashMap<Long, ArrayList<BpendingRequest>> findAnyPendingRequests (Long jobId, Bsession bsession)
	    throws Exception
    {
		HashMap<Long, ArrayList<BpendingRequest>> retList = null;
		CustomDbConnection customConnection = null;
	    PreparedStatement st = null;
	    ResultSet rs = null;
		
		try {	
			getLogger().log(Level.INFO, "Enter");
			
	   		customConnection = new CustomDbConnection();
	   		Connection conn = customConnection.getConnection();			

	   		String sql = "select job_object_set_id from B_JOB_OBJECT_SET where object_name = 'BpendingRequest' and job_id=" + jobId;			    		   								
			st = conn.prepareStatement(sql);			    					
			
			rs = (ResultSet) st.executeQuery();		

			// Only the first matching set row is used. When the job has none, the method falls
			// through and returns null rather than an empty map.
			if (rs.next())
			{
				retList = new HashMap<Long, ArrayList<BpendingRequest>>();
				ArrayList<BpendingRequest> prList = new ArrayList<BpendingRequest>();
				PendingRequestFacade prFacade = PendingRequestFacade.getNewInstance();
				
				boolean getRequestDetail = false;
				boolean getRequestAttr = false;
				
				long josId = rs.getLong(1);
				// The first result set and statement are closed here because the variables are
				// reused. The finally block then closes only the second pair.
				rs.close();
				st.close();
				
				sql = "select object_id from B_JOB_OBJECT_SET_ENTRY where job_object_set_id = " + josId;			    		   								
				st = conn.prepareStatement(sql);
				
				rs = (ResultSet) st.executeQuery();								
			    
				while (rs.next())
				{
					long objId = rs.getLong(1);
					
					// Requests are loaded without detail or attributes. Ids with no matching
					// request are skipped, so the list can be shorter than the entry count.
					BpendingRequest pr = prFacade.getPendingRequestById(new Long(objId), getRequestDetail, getRequestAttr, bsession);
					
					if (pr != null)
					    prList.add(pr);
				}
				
				rs.close();
				st.close();

				// The returned map always holds exactly one key, the set id.
				retList.put(new Long(josId), prList);
				
				getLogger().log(Level.INFO, "Exit");
				
				return retList;							 
			 }	
		}
		catch (Exception e)
		{
		    throw e;
	    }
		finally
		{
			getLogger().log(Level.INFO, "Exit jobId=" + jobId);
			
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (st != null) st.close(); } catch (Exception e) {}
			try { if (customConnection != null)  customConnection.closeIfLocal(); } catch (Exception e) {}
	    }
		
	    return retList;
    }

	/**
	 * Fills the caller's lists and inactiveSlaveMap from a single page of jobs. Any exception is
	 * printed and swallowed, so the outputs may be only partly filled.
	 */
	public void findSysTopActiveRunningJobList(String curServerJndi,
	                                           HashMap<String, String> sysJobsRunSingleJobModeJobTypeCodeMap,
	                                           boolean checkSlaveAlive,
	                                           PagedArrayList<JobHistoryObject> allActiveRunningJobList,
	                                           PagedArrayList<JobHistoryObject> allSysTopActiveRunningJobList,
	                                           long curRowsPerPage,
	                                           long curPageNum,
	                                           Bsession curSession,
	                                           HashMap<String,String> inactiveSlaveMap)
	{
		long startTime = System.currentTimeMillis();
		
		ArrayList<Long> statusList = new ArrayList<Long>();		
		Long abortInd = null;
			
		try {
			statusList.add(new Long(99));
			statusList.add(new Long(100));
			statusList.add(new Long(101));

			// Arguments to getPagedJobList
			Date fromDate = null;
			Date toDate = null;
			Long repoId = null;
			Long jobType = null;
			Long who = null;
			long rowsPerPage = curRowsPerPage;
			long cpage = curPageNum;
			boolean asc = true;
			String sortBy = null;
			
			PagedArrayList<JobHistoryObject> sysRunningJobList = this.getPagedJobList(statusList, jobType, repoId, 
										  fromDate, toDate, who, abortInd, new Long(cpage), new Long(rowsPerPage), sortBy, asc, curSession);

		
			if (sysRunningJobList != null && sysRunningJobList.size()>0)
			{
				Iterator<JobHistoryObject> iter = sysRunningJobList.iterator();
				
				JobHistoryObject jobHistoryObject = null;
				
				String serverJndi = "";
				boolean isActive = false;
				
				while (iter.hasNext())
				{
					isActive = false;
					jobHistoryObject = (JobHistoryObject) iter.next();

					serverJndi = (jobHistoryObject.getAppserverJndi() == null) ? "" : jobHistoryObject.getAppserverJndi();											
																	
					// Jobs with abortInd 1 are only logged and are never counted as running.
					if ((jobHistoryObject.getAbortInd() != null && jobHistoryObject.getAbortInd().intValue()==1))
					{	
						getLogger().info("This job is canceled by user.  job Id = " + jobHistoryObject.getJobId() + " JobTypeCode = " + jobHistoryObject.getJobTypeCode() + " serverJndi = " + serverJndi);
					}
					else
					{
						// Jobs without an app server name are skipped entirely.
						if (serverJndi != null && !serverJndi.equals(""))
						{
							// With checkSlaveAlive, each job's server is probed over HTTP, once
							// per job even when several jobs share a server. Without it, only jobs
							// on curServerJndi count. A null curServerJndi then throws and ends
							// the scan.
							if (checkSlaveAlive)
							{							
								if (checkActiveSlaveViaHttp(serverJndi, curSession))
									isActive = true;
								else
								{					
									getLogger().severe("EPIM - findSysTopActiveRunningJobList - server " + serverJndi + " is not running.");
									inactiveSlaveMap.put(serverJndi, serverJndi);
								}
							}
							else if (curServerJndi.equalsIgnoreCase(serverJndi))
							{
								isActive = true;
							}
					
							if (isActive)
							{
								allActiveRunningJobList.add(jobHistoryObject);
							
								// The top list is always a subset of the active list: only job
								// type codes mapped to a non-null value are added.
								if (sysJobsRunSingleJobModeJobTypeCodeMap.get(jobHistoryObject.getJobTypeCode()) != null)
								{
									allSysTopActiveRunningJobList.add(jobHistoryObject);
								}
							}
						}			    	
					}
				}			
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		getLogger().info("Ptime = " + (System.currentTimeMillis()-startTime) + " allSysTopActiveRunningJobList size = " + allSysTopActiveRunningJobList.size() + 
			 " allActiveRunningJobList = " + allActiveRunningJobList.size());

	}		

}
