package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for job queries on Bjob. Each method opens its own CustomHibernateSession, builds search
 * criteria and a descending sort, runs them through DataAccessHelper, and wraps any failure in a
 * CatalogException.
 */
public class JobsFacade extends BaseFacade
{
  /**
   * Every query method builds its CustomHibernateSession from this factory.
   */
  private SessionFactory factory = null;

  /**
   * Returns the jobs with status 0 that have a next execution time,
   * newest next execution time first.
   *
   * @param masterRepositoryId
   * @param customerRepositoryId
   * @param startTime
   * @param endTime
   * @param bsession
   * @return the matching jobs
   * @throws CatalogException if the query fails
   */
  public List<Bjob> getPendingJobList(Long masterRepositoryId,
             Long customerRepositoryId, Date startTime, Date endTime, 
        Bsession bsession) throws CatalogException
  {
    CustomHibernateSession chSession = null;
    List<Bjob> jobList = new ArrayList<Bjob>();  
    try
    {
      getLogger().log(Level.INFO, 
          "Enter - masterRepositoryId: " + masterRepositoryId + 
          " startTime: " + startTime +
          " endTime: " + endTime);

      // Open a hibernate session from the session factory
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      // Create the set of search criteria
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      // Only jobs that have a next execution time
      SearchCriteria mySearchCriteria =
        new SearchCriteria("nextExecutionTime", " IS NOT NULL", null);
      // This criterion and both time bounds act on nextExecutionTime with grouping on. The window
      // here therefore applies to the next scheduled run, not to startTime as in the other two
      // queries.
      mySearchCriteria.setGroupSameKeys(true);
      searchCriteria.add(mySearchCriteria);

      // Add start time search criteria
      if (startTime != null)
      {
        // If start time has been specified then use it as a criteria
        mySearchCriteria =
          new SearchCriteria(
            "nextExecutionTime", ">=", new Timestamp(startTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Add end time search criteria
      if (endTime != null)
      {
        // If end time has been specified then use it as a criteria,
        // extended to the end of that day
        endTime = DateUtility.setTimeToEndOfDay(endTime);
        // Because the bound was moved to the end of that day, an end date of noon still admits
        // jobs scheduled later that same day.
        mySearchCriteria =
          new SearchCriteria(
            "nextExecutionTime", "<=", new Timestamp(endTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Pending means status 0. The value is passed as the string "0", whereas the status lists
      // and arguments elsewhere are Long values.
      mySearchCriteria =
        new SearchCriteria("status", "=", Integer.toString(0));
      searchCriteria.add(mySearchCriteria);
      
      // Now add the master repository ID 
      if (masterRepositoryId != null)
      {
        mySearchCriteria =
            new SearchCriteria(
              "bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
        searchCriteria.add(mySearchCriteria);
 
      }
        
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      // Descending, so the job with the latest next execution time comes first.
      SortCriteria sortCri = new SortCriteria("nextExecutionTime");
      sortCri.setDecending();
      sortCriteria.add(sortCri);

      // Now execute the query
      jobList = DataAccessHelper.executeQuery(bsession,
          session, new Bjob(), searchCriteria, sortCriteria);
    }
    catch (Exception e)
    {
      // Log the exception
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

      // Create a catalog exception
      Object[] vargs = {};
      // Every checked or runtime failure reaches the caller as a CatalogException with the
      // original as its cause. Only the message is logged, not the stack trace.
      throw new CatalogException("jobs.facade", 
        "jobs.facade.error.getPendingJobList", vargs, e, bsession);

    }
    finally
    {
      // A failure while closing is rethrown from here. If the try block has already thrown, this
      // new exception is the one the caller receives.
      try
      {
        // Close the session if it is local
        if (chSession != null) chSession.closeIfLocal();

      }
      catch (Exception e)
      {
        // Log the exception
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

        // Create a catalog exception
        Object[] vargs = {};
        throw new CatalogException("jobs.facade", 
          "jobs.facade.error.getPendingJobList", vargs, e, bsession);         
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return jobList;
  }

  /**
   * Returns the jobs started in the given time window, newest first.
   * 
   * @param masterRepositoryId
   * @param customerRepositoryId
   * @param startTime
   * @param endTime
   * @param status
   * @param bsession
   * @return the matching jobs
   * @throws CatalogException if the query fails
   */
  public List<Bjob> getCurrentJobList(Long masterRepositoryId, 
                   Long customerRepositoryId, 
                   Date startTime, 
                   Date endTime, 
                   Long status,
                   Bsession bsession) throws CatalogException
  {
    CustomHibernateSession chSession = null;
    List<Bjob> jobList = new ArrayList<Bjob>();  
    try
    {
      getLogger().log(Level.INFO, 
          "Enter - masterRepositoryId: " + masterRepositoryId + 
          " customerRepositoryId: " + customerRepositoryId +
          " startTime: " + startTime +
          " endTime: " + endTime +
          " status: " + status);

      // Open a hibernate session from the session factory
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      // Create the set of search criteria
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      // Add start time to the search criteria
      if (startTime != null)
      {
        // If start time has been specified then use it as a criteria
        SearchCriteria mySearchCriteria =
            new SearchCriteria(
                "startTime", ">=", new Timestamp(startTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Add the end time to the search criteria
      if (endTime != null)
      {
        // If end time has been specified then use it as a criteria,
        // extended to the end of that day
        endTime = DateUtility.setTimeToEndOfDay(endTime);
        SearchCriteria mySearchCriteria =
            new SearchCriteria(
                "startTime", "<=", new Timestamp(endTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Add the status to search criteria. If status is not provided
      // exclude the jobs with status 0 instead.
      if( status != null )
      {
        // A given status is matched as a Long. Without one, every job whose status is not 0
        // qualifies.
        SearchCriteria mySearchCriteria = new SearchCriteria("status", "=", status );
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add( mySearchCriteria );
      }
      else
      {
        SearchCriteria mySearchCriteria =
          new SearchCriteria("status", "<>", Integer.toString(0));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Add the master repository ID if it is not null
      if ( masterRepositoryId != null )
      {
        SearchCriteria mySearchCriteria = new SearchCriteria(
            "bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
        searchCriteria.add(mySearchCriteria);
      }

      // Leave out the jobs with status 1
      SearchCriteria mySearchCriteria =
                new SearchCriteria("status", "<>", new Long(1L));
        // This exclusion is added whatever status argument was passed, after the status criterion
        // above on the same key.
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
 
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      // Newest start time first.
      SortCriteria sortCri = new SortCriteria("startTime");
      sortCri.setDecending();
      sortCriteria.add(sortCri);

      // Now execute the query
      jobList = DataAccessHelper.executeQuery(bsession,
          session, new Bjob(), searchCriteria, sortCriteria);
    }
    catch (Exception e)
    {
      // Log the exception
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

      // Create a catalog exception
      Object[] vargs = {};
      throw new CatalogException("jobs.facade", 
        "jobs.facade.error.getCurrentJobList", vargs, e, bsession);

    }
    finally
    {
      try
      {
        // Close the session if it is local
        if (chSession != null) chSession.closeIfLocal();

      }
      catch (Exception e)
      {
        // Log the exception
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

        // Create a catalog exception
        Object[] vargs = {};
        throw new CatalogException("jobs.facade", 
          "jobs.facade.error.getCurrentJobList", vargs, e, bsession);         
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return jobList;
  }
  
  
  /**
   * @param startTime
   * @param endTime
   * @param statusList
   * @param typeList
   * @param repositoryIdList
   * @param abortInd
   * @param bsession
   * @return the matching jobs
   * @throws CatalogException if the query fails
   */
  public List<Bjob> getJobList( 
        Date startTime, 
        Date endTime, 
        ArrayList<Long> statusList,
        ArrayList<Long> typeList,
        ArrayList<Long> repositoryIdList,
        Long abortInd,
        Bsession bsession) throws CatalogException
  {
    // Each list adds one equality criterion per element on its own key. A null or empty list adds
    // none, so that field is left unfiltered. Both time bounds apply to startTime, and the end
    // bound is moved to the end of its day.
    CustomHibernateSession chSession = null;
    List<Bjob> jobList = new ArrayList<Bjob>();  
    try
    {
      getLogger().log(Level.INFO, 
          "Enter - startTime: " + startTime +
          " endTime: " + endTime);

      // Open a hibernate session from the session factory
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      // Create the set of search criteria
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      // Add start time to the search criteria
      if (startTime != null)
      {
        // If start time has been specified then use it as a criteria
        SearchCriteria mySearchCriteria =
            new SearchCriteria(
                "startTime", ">=", new Timestamp(startTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      // Add the end time to the search criteria
      if (endTime != null)
      {
        // If end time has been specified then use it as a criteria,
        // extended to the end of that day
        endTime = DateUtility.setTimeToEndOfDay(endTime);
        SearchCriteria mySearchCriteria =
            new SearchCriteria(
                "startTime", "<=", new Timestamp(endTime.getTime()));
        mySearchCriteria.setGroupSameKeys(true);
        searchCriteria.add(mySearchCriteria);
      }

      if( statusList != null )
      {
        for(int i=0; i < statusList.size(); i++ )
        {
          getLogger().log(Level.INFO, " status: " + i +" - " + statusList.get(i)  );
          SearchCriteria mySearchCriteria = new SearchCriteria( "status", "=", statusList.get(i)  );
          // Grouping is off for each list entry. The same holds for the two abort-indicator
          // criteria below, which the comment there describes as alternatives.
          mySearchCriteria.setGroupSameKeys(false);
          searchCriteria.add(mySearchCriteria);
        }
      }

      if( typeList != null )
      {
        for(int i=0; i < typeList.size(); i++ )
        {
          getLogger().log(Level.INFO, " type: " + i +" - " + typeList.get(i)  );
          SearchCriteria mySearchCriteria = new SearchCriteria( "jobTypeCode", "=", typeList.get(i)  );
          mySearchCriteria.setGroupSameKeys(false);
          searchCriteria.add(mySearchCriteria);
        }
      }
      
      if( repositoryIdList != null )
      {
        for(int i=0; i < repositoryIdList.size(); i++ )
        {
          getLogger().log(Level.INFO, " repositoryId: " + i +" - " + repositoryIdList.get(i)  );
          SearchCriteria mySearchCriteria = new SearchCriteria( 
              "bmasterRepository.masterRepositoryId", "=", repositoryIdList.get(i)  );
          mySearchCriteria.setGroupSameKeys(false);
          searchCriteria.add(mySearchCriteria);
        }
      }
        
      // Only an abortInd of exactly 1 selects aborted jobs. Null or any other value selects jobs
      // whose abort indicator is missing or not 1.
      if( abortInd != null && abortInd.longValue() == 1)
      {
        SearchCriteria mySearchCriteria = new SearchCriteria( 
                   "bjobAbort.abortInd", "=", new Long( 1 )  );
        searchCriteria.add(mySearchCriteria);
      }
      else
      {
        // Jobs whose abort indicator is either missing or not 1
        SearchCriteria mySearchCriteriaNull = new SearchCriteria( 
            "bjobAbort.abortInd", " IS NULL", new Long( 1 ) );
        // The IS NULL criterion covers jobs with no abort indicator. In SQL a NULL value never
        // satisfies "<> 1", so the second criterion alone would drop those jobs.
        mySearchCriteriaNull.setGroupSameKeys(false);
        searchCriteria.add( mySearchCriteriaNull );
          
        SearchCriteria mySearchCriteria = new SearchCriteria( 
            "bjobAbort.abortInd", "<>", new Long( 1 )  );
        mySearchCriteria.setGroupSameKeys(false);
        searchCriteria.add(mySearchCriteria);
      }
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      // Newest start time first, as in getCurrentJobList.
      SortCriteria sortCri = new SortCriteria("startTime");
      sortCri.setDecending();
      sortCriteria.add(sortCri);

      // Now execute the query
      jobList = DataAccessHelper.executeQuery(bsession,
          session, new Bjob(), searchCriteria, sortCriteria);
    }
    catch (Exception e)
    {
      // Log the exception
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

      // Create a catalog exception
      Object[] vargs = {};
      throw new CatalogException("jobs.facade", 
        "jobs.facade.error.getCurrentJobList", vargs, e, bsession);

    }
    finally
    {
      try
      {
        // Close the session if it is local
        if (chSession != null) chSession.closeIfLocal();

      }
      catch (Exception e)
      {
        // Log the exception
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

        // Create a catalog exception
        Object[] vargs = {};
        throw new CatalogException("jobs.facade", 
          "jobs.facade.error.getCurrentJobList", vargs, e, bsession);         
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return jobList;
  }


}
