/*
 * Reads, writes and deletes job history rows, and fetches their log and output files. The
 * Hibernate-based methods each open a CustomHibernateSession on the shared SessionFactory, build
 * SearchCriteria and SortCriteria lists for DataAccessHelper.executeQuery, and close the session
 * in finally. getHistoryStatus, updateHistoryStatusForCanceledJobs and getPagedJobList run SQL
 * directly on a CustomDbConnection instead. The file methods look up an AdminSSBRemote for a
 * server and ask it for content, while getFullFilePath joins a file type's configured directory,
 * read once at class load, with a file name. Deletion first calls isDeletionAllowed and then hands
 * the linked job to JobsFacade, and most failures come back as CatalogException.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.HistoryStatusObject;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Facade for job history data.
 */
public class HistoryFacade extends BaseFacade {

   /**
    * Session factory fetched from DataAccessManager in the constructor. Every Hibernate-based
    * method wraps it in a fresh CustomHibernateSession for each call. It stays null if the lookup
    * in the constructor fails.
    */
   private SessionFactory factory;
   /**
    * Audit component passed as the first argument of every CatalogException thrown here, so all
    * errors from this class share one component name.
    */
   private static final String AUDIT_COMPONENT = "history.facade";
   /**
    * Shared instance returned by getInstance. It is built during class initialization, before the
    * static directory fields below are assigned. The constructor reads none of those fields, so it
    * does not depend on that order.
    */
   private static HistoryFacade instance_ = new HistoryFacade();
   /**
    * Configuration source for the directory fields below. Each field is read once when the class
    * initializes, so a setting changed later is not seen by these fields.
    */
   private static EnvironmentManager envMgr  = EnvironmentManager.getInstance();
   /**
    * Each directory field holds a config value passed through FileUtility.getValidPathString. Its
    * only use is as a prefix in getFullFilePath, which concatenates it with a file name and adds
    * no separator of its own.
    */
   private static String customJobLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("custom.log.path"));
   /**
    * Six fields read the same key, syncIn.output.path: update-all, replace-all, withdraw,
    * copy-data, import-links and sync-in. All of them resolve to one directory prefix.
    */
   private static String updateAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   private static String replaceAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   private static String withdrawLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   private static String copyDataLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   private static String importLinksLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   private static String syncInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
   /**
    * syncOutLogDirectory and syncOutDirectory both read sync.out.output.path, so sync-out logs and
    * sync-out files get the same prefix.
    */
   private static String syncOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
   private static String syncOutDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
   private static String validationLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("validation.output.path"));
   private static String migrationDirectory = FileUtility.getValidPathString(envMgr.getConfig("epim.migration.path"));
   private static String migrationInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.in.output.path"));
   private static String migrationOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.out.output.path"));
   /**
    * exportDirectory is the prefix for export files, generate-variants files, and custom job
    * output and error files in getFullFilePath. pendingRequestExportDirectory below reads the same
    * key.
    */
   private static String exportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
   /**
    * exportLogDirectory reads export.log.path, and pendingRequestExportLogDirectory below reads
    * the same key, so both file types share a prefix.
    */
   private static String exportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
   private static String publishDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.output.path"));
   private static String publishLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path"));
   private static String snapshotLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("snapshot.log.path"));
   private static String textIndexLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("text.index.output.path"));
   private static String codeSetLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("codeSet.log.path"));
   /**
    * pendingRequestLogDirectory and pendingRequestImportLogDirectory both read
    * pendingRequest.output.path.
    */
   private static String pendingRequestLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
   private static String pendingRequestExportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
   private static String pendingRequestExportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
   private static String pendingRequestImportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
   /**
    * Prefix for the cleanupLog file type, read from cleanup.log.dir.
    */
   private static String cleanupLogDirectory = FileUtility.getValidPathString
       (envMgr.getConfig("cleanup.log.dir"));

   /**
    * Private, so callers go through getInstance or getNewInstance. Any exception from
    * DataAccessManager.getFactory is dropped without logging, which leaves factory null.
    */
   private HistoryFacade() {
      try {
          factory = DataAccessManager.getFactory();
       } catch (Exception e) {
       }
   }

   /**
    * Get the singleton reference to the facade.
    * @return the singleton
    */
   public static HistoryFacade getInstance(){
      // Returns the instance created at class load, so all callers share its factory.
      return instance_;
   }

   /**
    * Get a reference to a new instance of the facade.
    * @return the facade handle
    */
   public static HistoryFacade getNewInstance() {
      // Creates a separate facade that does its own DataAccessManager.getFactory lookup. The
      // delete methods below obtain JobsFacade the same way, through its getNewInstance.
      return new HistoryFacade();
   }


   /**
    * Finds the one history row whose messageId equals the argument and whose jobTypeCode is the
    * string "2". It returns null for a null messageId and for no match. It also returns null when
    * more than one row matches, because only a result list of exactly one element is used.
    */
   public BjobHistory getSyncOutHistoryForMessage(String messageId, Bsession bsession) throws CatalogException {
      BjobHistory syncOutHistory = null;
      if (messageId == null) {
         return null;
      }
      CustomHibernateSession chSession = null;
      try {
         // The session is created inside the try, so a failure constructing it is wrapped by the
         // catch below. chSession then stays null, so the finally block skips the close.
         chSession = new CustomHibernateSession(factory);
         Session session = chSession.getSession();
         getLogger().log(Level.INFO, "Enter - messageId: " + messageId);
         //first get any searches the user wants to perform and build search criteria array
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = new SearchCriteria("messageId", "=", messageId);
         searchCriteria.add(mySearchCriteria);
         // The type value is built with Integer.toString, so the criterion carries the String "2".
         // This matches the String-typed jobTypeCode that getPagedJobList sets on BjobHistory.
         mySearchCriteria = new SearchCriteria("jobTypeCode", "=", Integer.toString(2));
         searchCriteria.add(mySearchCriteria);
         // The sort list is left empty, so row order is whatever the query returns. Order has no
         // effect here because at most one row is used.
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         List<BjobHistory> historyList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
         // Example: two matching rows give size 2, so syncOutHistory stays null, the same result
         // as when nothing matches.
         if (historyList.size() == 1) {
            syncOutHistory = historyList.get(0);
         }
      } catch (final Exception e) {
         // Any failure is logged, then rethrown with this method's message key and an empty
         // argument array. This includes a failure from CustomHibernateSession construction.
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         Object[] vargs = {};
         throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncOutHistoryForMessage", vargs, e, bsession);
      } finally {
         try {
            // closeIfLocal runs in finally so the session is released on success and failure
            // alike. A failure while closing becomes its own CatalogException, and by Java rules
            // it replaces any exception already thrown from the try block.
            if (chSession != null) {
               chSession.closeIfLocal();
            }
         } catch (final Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncOutHistoryForMessage", vargs, e, bsession);
         }
      }
      getLogger().log(Level.INFO, "Exit");

      return (syncOutHistory);
   }

   /**
    * Same lookup as getSyncOutHistoryForMessage, but keyed on the filename property. A null
    * fileName returns null, and only a result of exactly one row is returned.
    */
   public BjobHistory getSyncOutHistoryForFile(String fileName, Bsession bsession) throws CatalogException {
      BjobHistory syncOutHistory = null;
      if (fileName == null) {
         return null;
      }
      CustomHibernateSession chSession = null;
      try {
         chSession = new CustomHibernateSession(factory);
         Session session = chSession.getSession();
         getLogger().log(Level.INFO, "Enter - fileName: " + fileName);
         //first get any searches the user wants to perform and build search criteria array
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = new SearchCriteria("filename", "=", fileName);
         searchCriteria.add(mySearchCriteria);
         // Restricted to job type code "2", as in the message-based lookup. A matching file name
         // on a history row of another type is not returned.
         mySearchCriteria = new SearchCriteria("jobTypeCode", "=", Integer.toString(2));
         searchCriteria.add(mySearchCriteria);
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         List<BjobHistory> historyList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
         if (historyList.size() == 1) {
            syncOutHistory = historyList.get(0);
         }
      } catch (final Exception e) {
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         Object[] vargs = {};
         throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncOutHistoryForFile", vargs, e, bsession);
      } finally {
         try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
         } catch (final Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncOutHistoryForFile", vargs, e, bsession);
         }
      }
      getLogger().log(Level.INFO, "Exit");

      return (syncOutHistory);
   }

   /**
    * Store BjobHistory and return the object
    * @param  bjobHistory The BjobHistory object to store
    * @param  bsession The session
    * @return The job history object
    * @exception CatalogException if a catalog exception error is encountered
    */
   public BjobHistory storeJobHistory(BjobHistory bjobHistory, Bsession bsession) throws CatalogException {
      // Wraps the three-argument storeJobHistory in a loop driven by DBRetryInfo. A pass breaks
      // out when the inner call returns and isLastRetry is true. When isLastRetry is false, it
      // sleeps for getInterval and runs again. Any exception ends the loop at once: isRetryNeeded
      // is given the exception, then a CatalogException is thrown. The object passed in is
      // returned, carrying whatever saveOrUpdate set on it.
      DBRetryInfo retry = new DBRetryInfo(getLogger());
      do {
         try {
            // retry.clear() runs at the top of every pass, before the inner call can record
            // anything on retry.
            retry.clear();
            storeJobHistory(bjobHistory, bsession, retry);
            if (retry.isLastRetry() == false) {
               getLogger().info("Database deadlocked, retry storeJobHistory");
               // Thread.sleep can throw InterruptedException. It lands in the catch below and ends
               // the loop with a CatalogException instead of another attempt.
               Thread.sleep(retry.getInterval());
               continue;
            }
            break;
         }
         catch (Exception e) {
            // The inner call has already passed the same exception to isRetryNeeded before
            // wrapping it, so retry sees it twice on this path.
            retry.isRetryNeeded(e, "storeJobHistory");
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.storeJobHistory", vargs, e, bsession);
         }
      } while (true);
      // Reached only through break. It returns the same instance the caller passed in.
      return bjobHistory;
   }
   
   /**
    * Store BjobHistory and return the object
    * @param  bjobHistory The BjobHistory object to store
    * @param  bsession The session
    * @param  retry The DBRetryInfo object
    * @return The job history object
    * @exception CatalogException if a catalog exception error is encountered
    */
   public BjobHistory storeJobHistory(BjobHistory bjobHistory, Bsession bsession, DBRetryInfo retry) throws CatalogException {

      // Saves or updates bjobHistory in its own transaction on a new CustomHibernateSession and
      // returns the same object. A null argument returns null before any session is opened. The
      // caller must pass a non-null retry, because the catch calls isRetryNeeded on it before
      // wrapping the failure.
      Transaction trx = null;
      getLogger().log(Level.INFO, "Enter");
      if (bjobHistory == null) {
         return null;
      }
      CustomHibernateSession chSession = null;
      getLogger().log(Level.FINE, "Enter");
      try {
         chSession = new CustomHibernateSession(factory);
         Session session = chSession.getSession();
         // The transaction is begun before saveOrUpdate, so the insert or update is written when
         // DataAccessHelper.commitHibernateTrx commits it.
         trx = session.beginTransaction();
         // saveOrUpdate inserts when Hibernate treats the object as new and updates it otherwise.
         // This one call therefore covers both the first store of a history row and later changes
         // to it.
         session.saveOrUpdate(bjobHistory);
         DataAccessHelper.commitHibernateTrx(trx);
      }
      catch (final Exception e) {
         // The exception is passed to the caller's DBRetryInfo before it is wrapped, so the retry
         // object can inspect the original cause.
         retry.isRetryNeeded(e, "storeJobHistory");
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         Object[] vargs = {};
         throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.storeJobHistory", vargs, e, bsession);
      } 
      finally {
         try {
            // The session is closed whether the commit succeeded or not. A close failure replaces
            // any exception already thrown from the try.
            if (chSession != null) {
               chSession.closeIfLocal();
            }
         }
         catch (final Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.storeJobHistory", vargs, e, bsession);
         }
      }
      getLogger().log(Level.INFO, "Exit");
      return bjobHistory;
   }

   /**
    * Retrieves all the BjobHistory objects that match the passed parameters
    * @param jobTypeCodeList - The job type code list
    * @param masterRepositoryId - The master repository id
    * @param customerRepositoryId - The customer repository id
    * @param codesetId - The codeset id
    * @param startTime - The start time of the job
    * @param endTime - The end time of the job
    * @param status - The job status
    * @param bsession - The logged in user session
    * @return List of bjob history objects
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public List<BjobHistory> getJobHistoryList(ArrayList<String> jobTypeCodeList, Long masterRepositoryId, Long customerRepositoryId,
                                              Long codesetId, Date startTime, Date endTime, Long status, Bsession bsession)
           throws CatalogException {
      
      // Delegates to the list overload with a null jobId, which adds no bjob.jobId criterion.
      return (getJobHistoryList(jobTypeCodeList, masterRepositoryId, customerRepositoryId,
                                codesetId, startTime, endTime, status, null, bsession));
      
   }
   
   /**
    * Retrieves all the BjobHistory objects that match the passed parameters
    * @param jobTypeCodeList - The job type code list
    * @param masterRepositoryId - The master repository id
    * @param customerRepositoryId - The customer repository id
    * @param codesetId - The codeset id
    * @param startTime - The start time of the job
    * @param endTime - The end time of the job
    * @param status - The job status
    * @param jobId - The job id
    * @param bsession - The logged in user session
    * @return List of bjob history objects
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public List<BjobHistory> getJobHistoryList(ArrayList<String> jobTypeCodeList, Long masterRepositoryId, Long customerRepositoryId,
                                              Long codesetId, Date startTime, Date endTime, Long status, Long jobId,
                                              Bsession bsession)
           throws CatalogException {
      // Builds one criterion for each non-null filter and returns history rows sorted newest first
      // by jobDate. Each code in jobTypeCodeList becomes its own jobTypeCode "=" criterion; how
      // criteria on the same key combine is decided by DataAccessHelper.executeQuery. A null list
      // throws on iterator() and is rethrown as CatalogException. An empty list adds no type
      // filter.
      List<BjobHistory> historyList = new ArrayList<BjobHistory>();
      CustomHibernateSession chSession = null;
      try {
          chSession = new CustomHibernateSession(factory);
          Session session = chSession.getSession();
          getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId + " customerRepositoryId: " +
                  customerRepositoryId + " codesetId: " + codesetId + " startTime: " + startTime + " endTime: " + endTime + " status: " + status);
         //first get any searches the user wants to perform and build search criteria array
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = null;
         // Example: the codes ["2", "3"] add two criteria, both keyed jobTypeCode, ahead of the
         // date, status, repository, code set and job criteria.
         Iterator<String> jobTypeCodeIterator = jobTypeCodeList.iterator();
         while (jobTypeCodeIterator.hasNext()) {
            String jobTypeCode = jobTypeCodeIterator.next();
            mySearchCriteria = new SearchCriteria("jobTypeCode", "=", jobTypeCode);
            searchCriteria.add(mySearchCriteria);
         }
         // startTime and endTime are independent, so either bound may be given alone to make an
         // open-ended date range.
         if (startTime != null) {
            mySearchCriteria = new SearchCriteria("jobDate", ">=", startTime);
            // Both jobDate bounds are marked with setGroupSameKeys(true), so the two criteria on
            // the same key carry the same grouping flag into DataAccessHelper.
            mySearchCriteria.setGroupSameKeys(true);
            searchCriteria.add(mySearchCriteria);
         }
         if (endTime != null) {
            // endTime is replaced by the result of DateUtility.setTimeToEndOfDay before the <=
            // criterion is built. The bound used is that adjusted value, not the time the caller
            // passed.
            endTime = DateUtility.setTimeToEndOfDay(endTime);
            mySearchCriteria = new SearchCriteria("jobDate", "<=", endTime);
            mySearchCriteria.setGroupSameKeys(true);
            searchCriteria.add(mySearchCriteria);
         }
         if (status != null) {
            mySearchCriteria = new SearchCriteria("status", "=", status);
            searchCriteria.add(mySearchCriteria);
         }
         if (masterRepositoryId != null) {
            // Filters through the bmasterRepository association by its id, using a dotted property
            // path.
            mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
            searchCriteria.add(mySearchCriteria);
         }
         if (codesetId != null) {
             // Filters through the bcodeSet association by codeSetId, in the same dotted form.
             mySearchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", codesetId);
             searchCriteria.add(mySearchCriteria);
         }
         if (jobId != null) {
            // Filters on the owning job's id through the bjob association.
            mySearchCriteria = new SearchCriteria("bjob.jobId", "=", jobId);
            searchCriteria.add(mySearchCriteria);
         }
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         // Sorts on jobDate descending, so the newest runs come first in the returned list.
         SortCriteria sortCri = new SortCriteria("jobDate");
         sortCri.setDecending();
         sortCriteria.add(sortCri);
         historyList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
 	   } catch (final Exception e) {
          // Query failures are rethrown as CatalogException. Unlike getJobHistory, this method
          // never hides an error behind an empty result.
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
          Object[] vargs = {};
          throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getJobHistoryList", vargs, e, bsession);
      } finally {
          try {
              if (chSession != null) {
                  chSession.closeIfLocal();
              }
          } catch (final Exception e) {
              getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
              Object[] vargs = {};
              throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getJobHistoryList", vargs, e, bsession);
          }
      }
      getLogger().log(Level.INFO, "Exit");
      return (historyList);
   }

   /**
    * Retrieves all the BjobHistory objects that match the passed parameters
    * @param jobTypeCode - The job type code
    * @param masterRepositoryId - The master repository id
    * @param customerRepositoryId - The customer repository id
    * @param codesetId - The codeset id
    * @param startTime - The start time of the job
    * @param endTime - The end time of the job
    * @param status - The job status
    * @param bsession - The logged in user session
    * @return List of bjob history objects
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public List<BjobHistory> getJobHistoryList(String jobTypeCode, Long masterRepositoryId, Long customerRepositoryId,
                                              Long codesetId, Date startTime, Date endTime, Long status, Bsession bsession)
           throws CatalogException {
      // Delegates with a null jobId, so no job filter is added.
      Long jobId = null;
      return (getJobHistoryList(jobTypeCode, masterRepositoryId, customerRepositoryId, codesetId,
                                startTime, endTime, status, jobId, bsession));
   }

   /**
    * Retrieves all the BjobHistory objects that match the passed parameters
    * @param jobTypeCode - The job type code
    * @param masterRepositoryId - The master repository id
    * @param customerRepositoryId - The customer repository id
    * @param codesetId - The codeset id
    * @param startTime - The start time of the job
    * @param endTime - The end time of the job
    * @param status - The job status
    * @param jobId - The job id
    * @param bsession - The logged in user session
    * @return List of bjob history objects
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public List<BjobHistory> getJobHistoryList(String jobTypeCode, Long masterRepositoryId, Long customerRepositoryId,
                                              Long codesetId, Date startTime, Date endTime, Long status, Long jobId,
                                              Bsession bsession)
           throws CatalogException {
      // Works the same as the list-based overload, except that exactly one jobTypeCode criterion
      // is always added, even when jobTypeCode is null.
      List<BjobHistory> historyList = new ArrayList<BjobHistory>();
      CustomHibernateSession chSession = null;
      try {
          chSession = new CustomHibernateSession(factory);
          Session session = chSession.getSession();
          getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId + " customerRepositoryId: " +
                  customerRepositoryId + " codesetId: " + codesetId + " startTime: " + startTime + " endTime: " + endTime + " status: " + status);
         //first get any searches the user wants to perform and build search criteria array
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = new SearchCriteria("jobTypeCode", "=", jobTypeCode);
         searchCriteria.add(mySearchCriteria);
         if (startTime != null) {
            mySearchCriteria = new SearchCriteria("jobDate", ">=", startTime);
            mySearchCriteria.setGroupSameKeys(true);
            searchCriteria.add(mySearchCriteria);
         }
         if (endTime != null) {
            // As in the list overload, the DateUtility.setTimeToEndOfDay result replaces endTime
            // before it becomes the upper bound.
            endTime = DateUtility.setTimeToEndOfDay(endTime);
            mySearchCriteria = new SearchCriteria("jobDate", "<=", endTime);
            mySearchCriteria.setGroupSameKeys(true);
            searchCriteria.add(mySearchCriteria);
         }
         if (status != null) {
            mySearchCriteria = new SearchCriteria("status", "=", status);
            searchCriteria.add(mySearchCriteria);
         }
         if (masterRepositoryId != null) {
            mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
            searchCriteria.add(mySearchCriteria);
         }
         if (codesetId != null) {
             mySearchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", codesetId);
             searchCriteria.add(mySearchCriteria);
         }
         if (jobId != null) {
            mySearchCriteria = new SearchCriteria("bjob.jobId", "=", jobId);
            searchCriteria.add(mySearchCriteria);
         }
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         SortCriteria sortCri = new SortCriteria("jobDate");
         sortCri.setDecending();
         sortCriteria.add(sortCri);
         historyList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
      } catch (final Exception e) {
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
          Object[] vargs = {};
          throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getJobHistoryList", vargs, e, bsession);
      } finally {
          try {
              if (chSession != null) {
                  chSession.closeIfLocal();
              }
          } catch (final Exception e) {
              getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
              Object[] vargs = {};
              throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getJobHistoryList", vargs, e, bsession);
          }
      }
      getLogger().log(Level.INFO, "Exit");
      return (historyList);
   }


   /**
    * Gets the associated job history row.
    * @param jobId the job id
    * @param bsession user session information
    * @return the job history object
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public BjobHistory getJobHistory(Long jobId, Bsession bsession) throws CatalogException {
      // Looks up the history row linked to the given job through bjob.jobId and returns the first
      // match or null. bsession is dereferenced here, before the try, so a null session throws
      // NullPointerException to the caller instead of being logged.
      getLogger().fine("Enter with:");
      getLogger().fine("  job id:" + jobId);
      getLogger().fine("  session:" + bsession.getSessionId());

      List<BjobHistory> historyList = new ArrayList<BjobHistory>();
      BjobHistory jobHistory = null;
      CustomHibernateSession chSession = null;
      try {
          chSession = new CustomHibernateSession(factory);
          Session session = chSession.getSession();
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = new SearchCriteria("bjob.jobId", "=", jobId);
         searchCriteria.add(mySearchCriteria);
         // No sort criteria are given, so if several rows share the job id, which one comes first
         // is left to the query.
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         historyList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
         if (historyList.size() > 0 )  {
            jobHistory = historyList.get(0); // should only return one
         }
      } catch (final Exception e) {
           // Errors here are only logged, never thrown. The method then returns null, which
           // transmitFile reports as "Job not found".
           getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      } finally {
           try {
               if (chSession != null) {
                   chSession.closeIfLocal();
               }
           } catch (final Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            }
      }

      getLogger().log(Level.INFO, "Exit");

      return (jobHistory);

   }

   /**
    * Retrieves the map of repository ids to the HistoryStatusObject that represents the repository statuses from the
    * last sync in and the last validation.
    * @param repositoryType 0 if master, otherwise customer
    * @param bsession The session
    * @return The history status objects by repository id
    * @exception CatalogException if a catalog error occurs
    */
   public HashMap<Long, HistoryStatusObject> getHistoryStatus(int repositoryType, Bsession bsession) throws CatalogException {
      // Builds a map from repository id to HistoryStatusObject with two SQL queries on one
      // CustomDbConnection. The first query fills the sync-in status, date and message id from the
      // latest rows with job type code 1. The second adds the validation status, date and message
      // id from the latest rows with job type code 3. A repositoryType of 0 selects the
      // MASTER_REPOSITORY_ID columns; any other value selects CUSTOMER_REPOSITORY_ID.
      HashMap<Long, HistoryStatusObject> repIdMap = new HashMap<Long, HistoryStatusObject>();
      CustomDbConnection customConnection = null;
      try {
          customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();
         getLogger().log(Level.INFO, "Enter - repositoryType: " + repositoryType);
         PreparedStatement st = null;
         // The SQL is built by concatenation. Only fixed text and the literals 1 and 3 go into it,
         // so the statement has no bind parameters.
         String sql = "select ";
         if (repositoryType == 0) {
            sql = sql + "sih1.MASTER_REPOSITORY_ID, ";
         } else {
            sql = sql + "sih1.CUSTOMER_REPOSITORY_ID, ";
         }
         sql = sql + "sih1.status, sih1.job_date, sih1.MESSAGE_ID  from b_job_history sih1 ";
         // Example for repositoryType 0: select sih1.MASTER_REPOSITORY_ID, sih1.status,
         // sih1.job_date, sih1.MESSAGE_ID from b_job_history sih1 where sih1.job_type_code = '1'
         // and sih1.job_date = (select max(sih2.job_date) ... = sih1.MASTER_REPOSITORY_ID).
         sql = sql + "where sih1.job_type_code = '" + 1 + "' and sih1.job_date = ";
         // The correlated subquery picks each repository's latest job_date for the same job type.
         // Normally that gives one row per repository. If two rows tie on that date, both are read
         // and the one read later overwrites the earlier entry in the map.
         sql = sql + "(select max(sih2.job_date) from b_job_history sih2 where ";
         sql = sql + "sih2.job_type_code = '" + 1 + "' and ";
         if (repositoryType == 0) {
            sql = sql + "sih2.MASTER_REPOSITORY_ID = sih1.MASTER_REPOSITORY_ID)";
         } else {
            sql = sql + "sih2.CUSTOMER_REPOSITORY_ID = sih1.CUSTOMER_REPOSITORY_ID)";
         }
         st = conn.prepareStatement(sql);
         ResultSet rs = st.executeQuery();
         // Column indices follow the select list: 1 is the repository id, 2 the status, 3 the
         // job_date and 4 the MESSAGE_ID.
         while (rs.next()) {
           Long repId = new Long(rs.getLong(1));
           HistoryStatusObject statusObj = new HistoryStatusObject();
           Long status = null;
           long longVal = rs.getLong(2);
           // getLong returns 0 for SQL NULL, so wasNull is checked right after the read. This
           // tells a real status of 0 apart from a missing one.
           if (rs.wasNull()) {
               status = null;
           } else {
               status = new Long(longVal);
           }
           Timestamp sdate = rs.getTimestamp(3);
           if (rs.wasNull()) {
               sdate = null;
           }
           String msgId = rs.getString(4);
           if (rs.wasNull()) {
               msgId = null;
           }
           if (status != null) {
              statusObj.setSyncInStatus(new Long(status.longValue()), msgId);
           } else {
              statusObj.setSyncInStatus(null, msgId);
           }
           statusObj.setSyncInDate(sdate);
           // Every row of the first query gets a new HistoryStatusObject, so at this point the map
           // holds only sync-in data.
           repIdMap.put(repId, statusObj);
         }
         // The result set and statement are closed here before st and rs are reused for the second
         // query.
         rs.close();
         st.close();
         // The second query repeats the first one's shape, with the vh aliases and job type code 3
         // in both the outer query and the subquery.
         sql = "select ";
         if (repositoryType == 0) {
           sql = sql + "vh1.MASTER_REPOSITORY_ID, ";
         } else {
           sql = sql + "vh1.CUSTOMER_REPOSITORY_ID, ";
         }
         sql = sql + "vh1.status, vh1.job_date, vh1.MESSAGE_ID from b_job_history vh1 ";
         sql = sql + "where vh1.job_type_code = '" + 3 + "' and vh1.job_date = ";
         sql = sql + "(select max(vh2.job_date) from b_job_history vh2 where ";
         sql = sql + "vh2.job_type_code = '" + 3 + "' and ";
         if (repositoryType == 0) {
            sql = sql + "vh2.MASTER_REPOSITORY_ID = vh1.MASTER_REPOSITORY_ID)";
         } else {
            sql = sql + "vh2.CUSTOMER_REPOSITORY_ID = vh1.CUSTOMER_REPOSITORY_ID)";
         }
         st = conn.prepareStatement(sql);
         rs = st.executeQuery();
         while (rs.next()) {
           Long repId = new Long(rs.getLong(1));
           // Validation results are merged into the map. An entry from the first query gets its
           // validation fields added. A repository that has only validation history gets a fresh
           // object whose sync-in fields stay unset. Example: repository 7 with rows of both types
           // ends up with both sets of data in one object.
           HistoryStatusObject statusObj = repIdMap.get(repId);
           if (statusObj == null) {
              statusObj = new HistoryStatusObject();
           }
           Long status = null;
           long longVal = rs.getLong(2);
           if (rs.wasNull()) {
               status = null;
           } else {
               status = new Long(longVal);
           }
           Timestamp sdate = rs.getTimestamp(3);
           if (rs.wasNull()) {
               sdate = null;
           }
           String msgId = rs.getString(4);
           if (rs.wasNull()) {
               msgId = null;
           }
           if (status != null) {
              statusObj.setValidationStatus(new Long(status.longValue()), msgId);
           } else {
              statusObj.setValidationStatus(null, msgId);
           }
           statusObj.setValidationDate(sdate);
           repIdMap.put(repId, statusObj);
         }
         rs.close();
         st.close();
      } catch (final Exception e) {
          // Query errors are logged and not rethrown, so the caller receives whatever entries were
          // put before the failure, possibly an empty map. Only a failure in closeIfLocal raises a
          // CatalogException.
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      } finally {
          try {
              if (customConnection != null) {
                  customConnection.closeIfLocal();
              }
          } catch (final Exception e) {
              getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
              Object[] vargs = {};
              throw new CatalogException(AUDIT_COMPONENT, "repository.data.facade.error.repositoryCounts", vargs, e, bsession);
          }
      }
      getLogger().log(Level.INFO, "Exit");
      return (repIdMap);
   }

   /**
    * Delete the job history object and its associated job object
    * @param bhistory the job history object
    * @param bsession user session information
    * @return <boolean> truth of the delete
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public boolean deleteJobHistory(BjobHistory bhistory, Bsession bsession) throws CatalogException {

      // Deletes the job linked to bhistory after isDeletionAllowed approves, and returns true
      // whenever no exception is thrown. No call here deletes the history row directly. The only
      // delete call is JobsFacade.deleteJob on the linked job.
      boolean returnValue = true;
      Transaction trx = null;
      // A null history returns true without opening a session.
      if (bhistory == null) {
         return (returnValue);
      }
      CustomHibernateSession chSession = null;
      try {
         chSession = new CustomHibernateSession(factory);
         Session session = chSession.getSession();
         getLogger().log(Level.INFO, "Enter - bhistory: " + bhistory.getJobHistoryId());
         // The transaction begun here is the one the catch block passes to
         // DataAccessHelper.handleSessionException.
         trx = session.beginTransaction();

         // The permission check runs inside the try. Its own exceptions, such as
         // NumberFormatException for a non-numeric job type code, therefore go through the same
         // catch and become CatalogException.
         boolean allowed = isDeletionAllowed(bhistory, bsession);

         if (allowed == false) {
            // The refusal uses the deleteSyncInHistory.incomplete key for every job type, with the
            // history id as its argument. It is already a CatalogException, so the catch below
            // rethrows it unchanged.
            Object[] vargs = {bhistory.getJobHistoryId()};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteSyncInHistory.incomplete", vargs, bsession);
         }

         Long jobId = null;
         // jobId stays null when no job is linked, and it is still passed to JobsFacade.getJob
         // below.
         if (bhistory.getBjob() != null) {
            jobId = bhistory.getBjob().getJobId();
         }

         // evict detaches the history object from this session and flush writes any pending
         // changes. Afterwards the session no longer tracks the object while JobsFacade works on
         // the job.
         session.evict(bhistory);
         session.flush();

         // The job is fetched and deleted through a JobsFacade instance that receives only the id
         // and bsession, not this method's session.
         JobsFacade jobsFacade = JobsFacade.getNewInstance();
         Bjob job = jobsFacade.getJob(jobId, bsession);
         jobsFacade.deleteJob(job, bsession);
      } catch (final Exception e) {
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         try {
            // On failure the transaction goes to DataAccessHelper.handleSessionException. Errors
            // from that call are logged and do not replace the original exception.
            DataAccessHelper.handleSessionException(trx);
         } catch (Exception ee) {
            getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
         }
         // A CatalogException, such as the refusal above, is rethrown as is so its message key
         // survives. Anything else is wrapped with the history id.
         if (e instanceof CatalogException) {
            throw ((CatalogException) e);
         } else {
            Object[] vargs = {bhistory.getJobHistoryId()};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteJobHistory", vargs, e, bsession);
         }
      } finally {
         try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
         } catch (final Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteJobHistory", vargs, e, bsession);
         }
      }
      getLogger().log(Level.INFO, "Exit");
      return (returnValue);
   }

   /**
    * Delete the job history object and its associated job object
    * @param jobHistoryId The job history id
    * @param bsession user session information
    * @return <boolean> truth of the delete
    * @throws com.mitevan.epim.shared.util.CatalogException
    */
   public boolean deleteJobHistory(Long jobHistoryId, Bsession bsession) throws CatalogException {

      // Follows the object overload, with two differences: it first loads the row by jobHistoryId
      // in this session, and it commits the transaction after evict and flush, before the job is
      // deleted. A null id returns true without opening a session.
      boolean returnValue = true;
      Transaction trx = null;
      if (jobHistoryId == null) {
         return (returnValue);
      }
      CustomHibernateSession chSession = null;
      try {
         chSession = new CustomHibernateSession(factory);
         Session session = chSession.getSession();
         getLogger().log(Level.INFO, "Enter - jobHistoryId: " + jobHistoryId);
         trx = session.beginTransaction();

         //first get any searches the user wants to perform and build search criteria array
         ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria mySearchCriteria = new SearchCriteria("jobHistoryId", "=", jobHistoryId);
         searchCriteria.add(mySearchCriteria);
         ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         // jobHistory keeps this new empty instance unless the query returns exactly one row. That
         // instance is what isDeletionAllowed then receives.
         BjobHistory jobHistory = new BjobHistory();
         List<BjobHistory> jobHistoryList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteria, sortCriteria);
         if (jobHistoryList.size() == 1) {
            jobHistory = jobHistoryList.get(0);
         }

         boolean allowed = isDeletionAllowed(jobHistory, bsession);

         if (allowed == false) {
            Object[] vargs = {jobHistory.getJobHistoryId()};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteSyncInHistory.incomplete", vargs, bsession);
         }

         Long jobId = null;
         if (jobHistory != null) {
            if (jobHistory.getBjob() != null) {
               jobId = jobHistory.getBjob().getJobId();
            }
         }

         session.evict(jobHistory);
         session.flush();
         // The transaction is committed before JobsFacade runs. The evict-and-flush work is
         // therefore committed even when the job deletion that follows fails.
         DataAccessHelper.commitHibernateTrx(trx);

         JobsFacade jobsFacade = JobsFacade.getNewInstance();
         // As in the object overload, a null jobId is passed on when the history has no linked
         // job.
         Bjob job = jobsFacade.getJob(jobId, bsession);
         jobsFacade.deleteJob(job, bsession);
      } catch (final Exception e) {
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         try {
            DataAccessHelper.handleSessionException(trx);
         } catch (Exception ee) {
            getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
         }
         if (e instanceof CatalogException) {
            throw ((CatalogException) e);
         } else {
            Object[] vargs = {jobHistoryId};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteJobHistory", vargs, e, bsession);
         }
      } finally {
         try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
         } catch (final Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.deleteJobHistory", vargs, e, bsession);
         }
      }
      getLogger().log(Level.INFO, "Exit");
      return (returnValue);
   }


   /**
    * Decides whether a history row may be deleted now. For each job type code listed in the
    * switch, deletion is refused only when the status is none of that type's listed statuses and
    * DataAccessHelper.isSystemUser is false for the session's user. Example: code 12 with a status
    * other than EXPORT_JOB_COMPLETED, EXPORT_JOB_ERROR or EXPORT_JOB_ABORTED returns false for an
    * ordinary user and true for a system user.
    */
   private static boolean isDeletionAllowed(BjobHistory jobHistory, Bsession bsession) throws Exception {
      boolean allowed = true;

      // The String job type code is parsed with Integer.valueOf, so a non-numeric code throws
      // NumberFormatException to the caller.
      int jobTypeCode = (Integer.valueOf(jobHistory.getJobTypeCode())).intValue();
      Long status = jobHistory.getStatus();

         // Codes that share one set of statuses are stacked on a single case, for example 1 and
         // 53, or 5 through 10.
         switch (jobTypeCode) {
            case 1:
            case 53:
                // Any user may delete when the status is one of the three SYNC_JOB statuses. Any
                // other status needs a system user.
                if ((!status.equals(EPIMConstants.SYNC_JOB_COMPLETED))
                        && (!status.equals(EPIMConstants.SYNC_JOB_ERROR))
                        && (!status.equals(EPIMConstants.SYNC_JOB_ABORTED))) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;

            case 3:
            case 54: {
                // Codes 3 and 54 check the VALIDATION_JOB statuses in the same way.
                if (!status.equals(EPIMConstants.VALIDATION_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.VALIDATION_JOB_ERROR) &&
                        !status.equals(EPIMConstants.VALIDATION_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            // Code 2 accepts six PUBLISH_JOB statuses, more than any other case, including
            // CRITICAL_FAILURE, NON_CRITICAL_FAILURE and RESPONSE_RECEIVED.
            case 2: {
                if (!status.equals(EPIMConstants.PUBLISH_JOB_COMPLETE) &&
                        !status.equals(EPIMConstants.PUBLISH_JOB_ERROR) &&
                        !status.equals(EPIMConstants.PUBLISH_JOB_ABORT) &&
                        !status.equals(EPIMConstants.PUBLISH_JOB_CRITICAL_FAILURE) &&
                        !status.equals(EPIMConstants.PUBLISH_JOB_NON_CRITICAL_FAILURE) &&
                        !status.equals(EPIMConstants.PUBLISH_JOB_RESPONSE_RECEIVED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 4:
            case 11: {
                // Codes 4 and 11, and code 19 below, check the same four MIGRATION_JOB statuses,
                // of which COMPLETE_ERRORS is the fourth.
                if (!status.equals(EPIMConstants.MIGRATION_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_ERROR) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                // Six codes share the three UPDATE_ALL_JOB statuses.
                if (!status.equals(EPIMConstants.UPDATE_ALL_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.UPDATE_ALL_JOB_ERROR) &&
                        !status.equals(EPIMConstants.UPDATE_ALL_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 19: {
                if (!status.equals(EPIMConstants.MIGRATION_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_ERROR) &&
                        !status.equals(EPIMConstants.MIGRATION_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }
            case 12: {
                if (!status.equals(EPIMConstants.EXPORT_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.EXPORT_JOB_ERROR) &&
                        !status.equals(EPIMConstants.EXPORT_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 13:
            case 14: {
                // Codes 13 and 14 share the TEXT_INDEX_JOB statuses.
                if (!status.equals(EPIMConstants.TEXT_INDEX_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.TEXT_INDEX_JOB_ERROR) &&
                        !status.equals(EPIMConstants.TEXT_INDEX_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }
            
            case 15: {
            	if (!status.equals(EPIMConstants.WITHDRAW_JOB_COMPLETED) &&
            		!status.equals(EPIMConstants.WITHDRAW_JOB_ERROR) &&
                    !status.equals(EPIMConstants.WITHDRAW_JOB_ABORTED)) {
            		if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
            			allowed = false;
            		}
            	}
            	break;
            }

            case 16: {
                if (!status.equals(EPIMConstants.CLEANUP_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.CLEANUP_JOB_ERROR) &&
                        !status.equals(EPIMConstants.CLEANUP_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 17: {
                if (!status.equals(EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR) &&
                        !status.equals(EPIMConstants.IMPORT_DYNASSOC_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }

            case 18: {
                if (!status.equals(EPIMConstants.SNAPSHOT_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.SNAPSHOT_JOB_ERROR) &&
                        !status.equals(EPIMConstants.SNAPSHOT_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }
            case 25:
            case 26: {
                // Codes 25 and 26 share the PENDING_REQUEST_JOB statuses.
                if (!status.equals(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.PENDING_REQUEST_JOB_ERROR) &&
                        !status.equals(EPIMConstants.PENDING_REQUEST_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }
            case 29:{
                if (!status.equals(EPIMConstants.REPLACE_ALL_JOB_COMPLETED) &&
                        !status.equals(EPIMConstants.REPLACE_ALL_JOB_ERROR) &&
                        !status.equals(EPIMConstants.REPLACE_ALL_JOB_ABORTED)) {
                    if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
                        allowed = false;
                    }
                }
                break;
            }
            case 37  :{
           		   // Code 37 uses the PUBLISH_OUTPUT_JOB statuses, a set separate from the
           		   // PUBLISH_JOB statuses used for code 2.
           		   if (!status.equals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED) &&
           				!status.equals(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR) &&
           				!status.equals(EPIMConstants.PUBLISH_OUTPUT_JOB_ABORTED)) {
           			if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
           				allowed = false;
           			}
           		}
           		break;
            }
            // Any code not listed leaves allowed at true, whatever its status.
            default:
                break;
         }

      return (allowed);
   }

   /**
    * Fetches a copy-data log's text from the server reached through url.
    * ServiceLocator.getLogFileEjbHome returns an object that is cast to AdminSSBRemote, and its
    * retrieveCopyDataLogFile reads the file. Lookup, cast and remote failures, including
    * ClassCastException, all become CatalogException with logFileName as the argument. The log
    * fetchers below follow the same shape and differ only in the remote method and the message
    * key.
    */
   public String getCopyDataLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveCopyDataLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getCopyDataLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
    }

   /**
    * Same pattern, calling retrieveImportLinksLogFile with the file name unchanged.
    */
   public String getImportLinksLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveImportLinksLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getLinkImportLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, calling retrieveSyncInLogFile on the remote for url.
    */
   public String getSyncInLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveSyncInLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncInLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, calling retrieveUpdateAllLogFile.
    */
   public String getUpdateAllLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveUpdateAllLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncInLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, calling retrieveReplaceAllLogFile under its own message key.
    */
   public String getReplaceAllLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveReplaceAllLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getReplaceAllLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
   }
   
   /**
    * Same pattern, calling retrieveWithdrawLogFile.
    */
   public String getWithdrawLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
	       getLogger().fine("Enter with:");
	       getLogger().fine("     url:" + url);
	       getLogger().fine("     logFileName:" + logFileName);
	       try {
	           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
	           return (remote.retrieveWithdrawLogFile(logFileName));
	       } catch (Exception e) {
	           Object[] vargs = {logFileName};
	           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getWithdrawLogFile", vargs, e, bsession);
	       } finally {
	           getLogger().fine("Exit.");
	       }
	   }

   /**
    * Same pattern, calling retrieveSyncOutLogFile.
    */
   public String getSyncOutLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveSyncOutLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSyncOutLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, calling retrieveValidationLogFile.
    */
   public String getValidationLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveValidationLogFile(logFileName));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getValidationLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, but the isExportFile flag is passed unchanged to retrieveExportLogFile. What
    * the flag selects is decided by the remote.
    */
   public String getExportLogFileContent(String url, String logFileName, boolean isExportFile, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveExportLogFile(logFileName, isExportFile));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getExportLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Returns raw bytes instead of text from retrieveFileInByteArray. Both fileName and fileType
    * are passed to the remote, and both go into the CatalogException arguments on failure.
    */
   public byte[] getFileContentInByteArray(String url, String fileName, String fileType, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     fileName:" + fileName);
        getLogger().fine("     fileType:" + fileType);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrieveFileInByteArray(fileName, fileType));
        } catch (Exception e) {
            Object[] vargs = {fileName, fileType};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Builds a local path by putting the directory configured for fileType in front of fileName.
    * Type names match case-insensitively. A null or empty type, or one not listed, returns
    * fileName unchanged. Example: fileType "EXPORTLOG" and fileName "run.log" give
    * exportLogDirectory + "run.log". Any exception is rethrown as RemoteException carrying only
    * the message, without the cause.
    */
   public String getFullFilePath(String fileName, String fileType) throws RemoteException {
       getLogger().fine("Enter with:" + fileName);
       try {
           // Checked first, so equalsIgnoreCase is never called on a null type.
           if (fileType == null || fileType.equals("")) {
               return fileName;
           } else if (fileType.equalsIgnoreCase("exportFile")) {
               return(exportDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("exportLog")) {
               return(exportLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("generateVariantsFile")) {
               return(exportDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("generateVariantsLog")) {
               return(exportLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("migrationInLog")) {
               return(migrationInLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("migrationOutFile")) {
               return(migrationDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("migrationOutLog")) {
               return(migrationOutLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("publishFile")) {
               return(publishDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("publishLog")) {
               return(publishLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("publishLogError")) {
               return(publishLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("copyDataLog")) {
               return(copyDataLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("importLinksLog")) {
               return(importLinksLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("pendingRequestExportLog")) {
               return(pendingRequestExportLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("pendingRequestExportFile")) {
               return(pendingRequestExportDirectory + fileName);
           }  else if (fileType.equalsIgnoreCase("pendingRequestLog")) {
               return(pendingRequestLogDirectory + fileName);
           }  else if (fileType.equalsIgnoreCase("pendingRequestImportLog")) {
               return(pendingRequestImportLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("replaceAllLog")) {
               return(replaceAllLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("snapshotLog")) {
               return(snapshotLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("syncInLog")) {
               return(syncInLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("errorExportFile")) {
               return(syncInLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("syncOutLog")) {
               return(syncOutLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("syncOutFile")) {
               return(syncOutDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("updateAllLog")) {
               return(updateAllLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("validationLog")) {
               return(validationLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("validationCorrectionFile")) {
               return(validationLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("withdrawLog")) {
              return(withdrawLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("importDynAssocLog")) {
              return(codeSetLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("createCodeSetFromRepoLog")) {
              return(codeSetLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("copyHierarchyLog")) {
              return(codeSetLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("multiLangImportLog")) {
               return(syncInLogDirectory + fileName);
           } else if (fileType.equalsIgnoreCase("textIndexLog")) {
              return(textIndexLogDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("repoPromoteLog")) {
              return(replaceAllLogDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("customJobLog")) {
              return(customJobLogDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("customJobOutput")) {
              return(exportDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("customJobError")) {
              return(exportDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("codeSetImportLog")) {
                return(codeSetLogDirectory + fileName);
            } else if (fileType.equalsIgnoreCase("cleanupLog")) {
                return(cleanupLogDirectory + fileName);
            } 
            else {
               // Unrecognised types fall through to here, so a misspelled type yields the bare
               // file name rather than an error.
               return fileName;
           }

        } catch (Exception e) {
          getLogger().severe(e.getMessage());
          throw new RemoteException(e.getMessage());

        } finally {
            getLogger().fine("Exit.");
        }

   }
   
   /**
    * Sends a job's output file through the remote on the server recorded in the job history. It
    * reads the history with getJobHistory and returns a plain message string when the history, its
    * appserver JNDI or its file name is missing. Otherwise it returns whatever transmitExportFile
    * returns. For job type code 37 it also looks for a publication context id in the job's
    * additional XML. Other failures, such as a history with no linked job, become
    * CatalogException.
    */
   public String transmitFile( Long jobId,Long transmissionOptionId,
		   Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     jobId:" + jobId);
       getLogger().fine("     transmissionOptionId:" + transmissionOptionId);
       try {
    	   // getJobHistory logs and swallows its own errors, so a lookup failure also ends in the
    	   // "Job not found" result.
    	   BjobHistory jh = getJobHistory(jobId, bsession);
    	   if ( jh == null || jh.getAppserverJndi() == null )
    		   return "Job not found";
    	   String fileName = null;
    	   String publishSpec ="";
    	   Long pubContextId=null;
    	   // equals is called on the linked job's type code, so a missing job or a null code
    	   // throws and becomes CatalogException. Only code 37 enters the XML branch.
    	   if ( jh.getBjob().getJobTypeCode().equals("37")){
    		   fileName=jh.getFilename();
    	       // The XML is read only when additionalXmlData is present and non-empty. Otherwise
    	       // pubContextId stays null.
    	       if(jh.getBjob().getAdditionalXmlData()!= null 
    	    	          && jh.getBjob().getAdditionalXmlData().length()>0){
    	    	     try{
    	    	       // The XML is loaded by setting it as attribute data on a throwaway
    	    	       // BmasterRepositoryItem and reading it back through ItemData as a JDOM
    	    	       // Document.
    	    	       BmasterRepositoryItem item = new BmasterRepositoryItem();
    	    	       item.setAttrData(jh.getBjob().getAdditionalXmlData());
    	    	       ItemData itemData = new ItemData(item);
    	    	       Document currentDoc = itemData.getDoc();
    	    	       List<Content> currentChildren = currentDoc.getContent();
    	    	       // Scans the children of each top-level element in the document. Every child
    	    	       // named publicationSpec overwrites publishSpec, so the last one wins.
    	    	       for (Content currentElement: currentChildren) {
    	    	           if (currentElement instanceof Element) {
    	    	        	   Element elem = (Element) currentElement;
    	    	        	   List<Element> currentAttrs = elem.getChildren(); 
    	    	        	   for ( Element attr: currentAttrs){
    	    	        		 if(attr.getName().equals("publicationSpec")){
    	    	        			 publishSpec=attr.getValue(); 
    	    	        		 }
    	    	        	   }	        	   
    	    	           }
    	    	       }
    	    	       // publishSpec holds another XML string, which is parsed separately below.
    	    	       if(publishSpec != null && publishSpec.length()>0){
    	    	    	   SAXBuilder specSaxBuilder = new SAXBuilder();
    	    	    	   // DOCTYPE declarations are rejected, so a spec that carries one fails
    	    	    	   // to parse. The outer catch then leaves pubContextId null.
    	    	    	   specSaxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	    	    	   StringReader specReader = new StringReader(publishSpec);
    	    	    	   Document specDocument = specSaxBuilder.build(specReader); 
    	    	    	   Element specRoot = specDocument.getRootElement();
    	    	    	   // Only a root named publicationSpecification is searched. Any other
    	    	    	   // root leaves pubContextId null.
    	    	    	   if ("publicationSpecification".equals(specRoot.getName())) {
    	    	    		   List<Element> children = specRoot.getChildren();
    	    	    		   for (Element child: children) {
    	    	    			   if (child.getName().equals("publicationContext")) {
    	    	    				   // getAttributeValue returns null when the attribute is
    	    	    				   // absent, and trim then throws outside the inner try. The
    	    	    				   // outer catch absorbs that and stops scanning the remaining
    	    	    				   // children. A non-numeric id is absorbed by the inner catch
    	    	    				   // instead. With several publicationContext children, the
    	    	    				   // last valid id wins.
    	    	    				   String idStr = child.getAttributeValue("publicationContextId").trim();
    	    	    				   try {
    	    	    					   pubContextId = Long.valueOf(idStr);
    	    	    				   } catch (Exception e) {
    	    	    					   // Nothing to do
    	    	    				   }
    	    	    			   }
    	    	    		   } 
    	    	    	   }
    	    	       }
    	    	     }catch(Exception e){
    	    	    	 
    	    	     }
    	       
    	       }
    		   
    	   }else {
    	       // Other job types skip the XML entirely and use only the history's file name.
    	       fileName=jh.getFilename();
    	   }
    	   // Both branches take the file name from the history row. A null name returns a message
    	   // string instead of calling the remote.
    	   if (fileName==null)
    		   return "Job output file  not found";
           // The remote is looked up from the history's stored appserver JNDI, not from a
           // caller-supplied URL as in the log fetchers.
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(jh.getAppserverJndi(), bsession);
           // The job type code, file name, publication context id (possibly null), transmission
           // option and session all go to transmitExportFile.
           return (remote.transmitExportFile(jh.getBjob().getJobTypeCode(),fileName,pubContextId,transmissionOptionId,bsession));
       } catch (Exception e) {
           // Failures reuse the getFile message key, with jobId and transmissionOptionId as
           // arguments.
           Object[] vargs = {jobId, transmissionOptionId};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }

   }

   /**
    * Same pattern as the export log fetcher: isPublishFile is passed unchanged to
    * retrievePublishLogFile. The Enter log labels publishFileName as logFileName.
    */
   public String getPublishLogFileContent(String url, String publishFileName, boolean isPublishFile, Bsession bsession) throws CatalogException {

        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + publishFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrievePublishLogFile(publishFileName, isPublishFile));
        } catch (Exception e) {
            Object[] vargs = {publishFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getPublishLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }

     }

   /**
    * Same pattern, calling retrievePendingRequestLogFile.
    */
   public String getPendingRequestLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException{
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrievePendingRequestLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getPendingRequestLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
   }

   /**
    * Same pattern as the export fetcher, passing isExportFile to
    * retrievePendingRequestExportLogFile.
    */
   public String getPendingRequestExportLogFileContent(String url, String logFileName, boolean isExportFile, Bsession bsession) throws CatalogException {
        getLogger().fine("Enter with:");
        getLogger().fine("     url:" + url);
        getLogger().fine("     logFileName:" + logFileName);
        try {
            AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
            return (remote.retrievePendingRequestExportLogFile(logFileName, isExportFile));
        } catch (Exception e) {
            Object[] vargs = {logFileName};
            throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getPendingRequestExportLogFile", vargs, e, bsession);
        } finally {
            getLogger().fine("Exit.");
        }
     }

   /**
    * Same pattern, calling retrievePendingRequestImportLogFile.
    */
   public String getPendingRequestImportLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {

       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrievePendingRequestImportLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getPendingRequestImportLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
    }

   /**
    * Same pattern, calling retrieveSnapshotLogFile.
    */
   public String getSnapshotLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveSnapshotLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getSnapshotLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
   }

   /**
    * Same pattern, calling retrieveImportDynAssocLogFile.
    */
   public String getImportDynAssocLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveImportDynAssocLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getImportDynAssocLogFileContent", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
   }

    /**
     * Same pattern, calling retrieveTextIndexLogFile.
     */
    public String getTextIndexLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveTextIndexLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getTextIndexLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
    }

    /**
     * Same pattern, calling retrieveMigrationInLogFile.
     */
    public String getMigrationInLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveMigrationInLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getMigrationInLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
    }

    /**
     * Same pattern, calling retrieveMigrationOutLogFile.
     */
    public String getMigrationOutLogFileContent(String url, String logFileName, Bsession bsession) throws CatalogException {
       getLogger().fine("Enter with:");
       getLogger().fine("     url:" + url);
       getLogger().fine("     logFileName:" + logFileName);
       try {
           AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
           return (remote.retrieveMigrationOutLogFile(logFileName));
       } catch (Exception e) {
           Object[] vargs = {logFileName};
           throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.getMigrationOutLogFile", vargs, e, bsession);
       } finally {
           getLogger().fine("Exit.");
       }
    }
   
   /**
    * For one app server, moves history rows from each job family's ABORT_ATTEMPT status to its
    * ABORTED status. It runs one UPDATE per job type or group of types, then commits once. A
    * failure in any statement skips the remaining updates and the commit, and is rethrown as
    * CatalogException.
    */
   public void updateHistoryStatusForCanceledJobs(String appServerJNDI, Bsession bsession) throws Exception {
      PreparedStatement stJob = null;
      CustomDbConnection customConnection = null;
      try {
          customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();
         getLogger().log(Level.INFO, "Enter - updateHistoryStatusForCanceledJobs");
         // Example shape: update B_JOB_HISTORY set status = WITHDRAW_JOB_ABORTED where status =
         // WITHDRAW_JOB_ABORT_ATTEMPT and APPSERVER_JNDI = ? and JOB_TYPE_CODE =
         // 'JOB_TYPE_CODE_WITHDRAW'. The type code goes in as a quoted string literal, while the
         // statuses are unquoted.
         String jobQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.WITHDRAW_JOB_ABORTED +
                  " where status = " + EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_WITHDRAW +  "\'";
         stJob = conn.prepareStatement(jobQuery);
         // appServerJNDI is the only bind parameter. Because every update is limited by
         // APPSERVER_JNDI, rows from other app servers are left untouched.
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String syncInQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.SYNC_JOB_ABORTED +
                  " where status = " + EPIMConstants.SYNC_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_SYNC_IN +  "\'";
         stJob = conn.prepareStatement(syncInQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
          // The import-stream type reuses the SYNC_JOB statuses in its own statement.
          syncInQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.SYNC_JOB_ABORTED +
                  " where status = " + EPIMConstants.SYNC_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM +  "\'";
         stJob = conn.prepareStatement(syncInQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();

         String syncOutQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.PUBLISH_JOB_ABORT +
                  " where status = " + EPIMConstants.PUBLISH_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_SYNC_OUT +  "\'";
         stJob = conn.prepareStatement(syncOutQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String validationQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.VALIDATION_JOB_ABORTED +
                  " where status = " + EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_VALIDATION +  "\'";
         stJob = conn.prepareStatement(validationQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         // The validate-exchange-template type also uses the VALIDATION_JOB statuses.
         String validationQuery2 = "update B_JOB_HISTORY set status = " + EPIMConstants.VALIDATION_JOB_ABORTED +
                  " where status = " + EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE +  "\'";
         stJob = conn.prepareStatement(validationQuery2);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String updateAllQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.UPDATE_ALL_JOB_ABORTED +
                  " where status = " + EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL +  "\'";
         stJob = conn.prepareStatement(updateAllQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String replaceAllQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.REPLACE_ALL_JOB_ABORTED +
         " where status = " + EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT +
         " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL +  "\'";
         stJob = conn.prepareStatement(replaceAllQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String textIndexQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.TEXT_INDEX_JOB_ABORTED +
                  " where status = " + EPIMConstants.TEXT_INDEX_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX +  "\'";
         stJob = conn.prepareStatement(textIndexQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         // One statement covers three migration type codes joined with OR inside parentheses. The
         // APPSERVER_JNDI and status conditions therefore apply to all three.
         String migrationQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.MIGRATION_JOB_ABORTED +
                  " where status = " + EPIMConstants.MIGRATION_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and (JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN +  "\'" +
                  " or JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT +  "\'" + 
                  " or JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS +  "\')";
         stJob = conn.prepareStatement(migrationQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String exportQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.EXPORT_JOB_ABORTED +
                  " where status = " + EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_EXPORT +  "\'";
         stJob = conn.prepareStatement(exportQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         // Pending-request export and import share one statement in the same way.
         String pendingRequestQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.PENDING_REQUEST_JOB_ABORTED +
                  " where status = " + EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and (JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT +  "\'" +
                  " or JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT +  "\')";
         stJob = conn.prepareStatement(pendingRequestQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         String importDynAssocQuery = "update B_JOB_HISTORY set status = " + EPIMConstants.IMPORT_DYNASSOC_JOB_ABORTED +
                  " where status = " + EPIMConstants.IMPORT_DYNASSOC_JOB_ABORT_ATTEMPT +
                  " and APPSERVER_JNDI = ? and JOB_TYPE_CODE = \'" + EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC +  "\'";
         stJob = conn.prepareStatement(importDynAssocQuery);
         stJob.setString(1, appServerJNDI);
         stJob.execute();
         stJob.close();
         // A single commit covers every update above and is reached only after all of them have
         // run.
         conn.commit();
   } catch (final Exception e) {
      getLogger().severe("Error update history for "+appServerJNDI+" " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {appServerJNDI};
      throw new CatalogException(AUDIT_COMPONENT, "history.facade.error.updateHistoryStatusForCanceledJobs", vargs, e, bsession);
   } finally {
      // stJob is closed again in finally in case a statement failed before its own close; closing
      // a JDBC statement that is already closed has no effect. A failure of this close is not
      // caught, so it propagates.
      if (stJob != null) {
         stJob.close();
      }
      try {
          if (customConnection != null) {
              // Errors from closing the connection are ignored.
              customConnection.closeIfLocal();
          }
      } catch (final Exception e) {
      }
      getLogger().fine("Exit.");
   }

  }

    /**
     * Returns one page of history rows in a PagedArrayList that also carries the paging data,
     * using plain JDBC. It builds one WHERE clause of placeholders from the non-null filters and
     * runs a COUNT(*) query with it. The list then sets its page bounds from that count. Only when
     * the count is positive does it run a windowed query that numbers rows with row_number and
     * keeps those between the start and end rows. who filters on USER_ID.
     */
    public PagedArrayList<BjobHistory> getPagedJobList(ArrayList<Long> statusList, Long jobType, Long repositoryId,
               Date startTime, Date endTime, Long who, 
               Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
       PagedArrayList<BjobHistory> jobList = new PagedArrayList<BjobHistory>();
       PreparedStatement st = null;
       ResultSet rs = null;
       CustomDbConnection customConnection = null;
       try {
           customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();
          getLogger().log(Level.INFO, "Enter - startTime: " + startTime + " endTime: " + endTime);
          long count = 0;
          String where = "";
          // A null or empty statusList adds no status condition. Example: statuses [3, 5] give
          // "(STATUS IN (?,?) ) ", while a single status gives "(STATUS = ? ) ".
          if (statusList != null && statusList.size() > 0) {
              where += "(STATUS ";
              if (statusList.size() != 1) {
                  where += "IN (";
                  for (int i=0; i<statusList.size(); i++) {
                      if (i > 0) {
                          where += ",";
                      }
                      where += "?";
                  }
                  where += ") ";
              } else {
                  where += "= ? ";
              }
              where += ") ";
          }
          if (jobType != null) {
              // Each later filter adds AND only when where already has text, so the clause never
              // starts with AND.
              if (where.length() != 0) {
                  where += "AND ";
              }
              where += "(JOB_TYPE_CODE = ?) ";
          }
          // repositoryId always filters MASTER_REPOSITORY_ID.
          if (repositoryId != null) {
              if (where.length() != 0) {
                  where += "AND ";
              }
              where += "(MASTER_REPOSITORY_ID = ?) ";
          }
          // The date bounds are bound exactly as given. Unlike getJobHistoryList, endTime is not
          // adjusted by DateUtility here.
          if (startTime != null) {
              if (where.length() != 0) {
                  where += "AND ";
              }
              where += "(JOB_DATE >= ?) ";
          }
          if (endTime != null) {
              if (where.length() != 0) {
                  where += "AND ";
              }
              where += "(JOB_DATE <= ?) ";
          }
          // The column is qualified with the alias j, which both the count query and the page
          // query give to B_JOB_HISTORY.
          if (who != null) {
              if (where.length() != 0) {
                  where += "AND ";
              }
              where += "(j.USER_ID = ?) ";
          }
          // Example: statuses [3, 5] and jobType 2 give SELECT COUNT(*) AS cnt FROM B_JOB_HISTORY
          // AS j WHERE (STATUS IN (?,?) ) AND (JOB_TYPE_CODE = ?).
          String countQuery = "SELECT COUNT(*) AS cnt FROM B_JOB_HISTORY AS j ";
          if (where.length() > 0) {
              countQuery += "WHERE " + where;
          }
          getLogger().log(Level.INFO, "countQuery=" + countQuery);
          // Values are bound in exactly the order their conditions were appended, so reordering
          // one side without the other shifts every later index. In the example above, indices 1
          // and 2 take the statuses and index 3 takes the job type.
          int parameterIndex = 1;
          st=conn.prepareStatement(countQuery);
            if (statusList != null && statusList.size() > 0) {
                for (int i=0; i<statusList.size(); i++) {
                 st.setLong(parameterIndex++, statusList.get(i).longValue());
                }
            }
            if (jobType != null) {
                st.setLong(parameterIndex++, jobType);
            }            
            if (repositoryId != null) {
                st.setLong(parameterIndex++, repositoryId);
            }
            if (startTime != null) {
                st.setTimestamp(parameterIndex++, new Timestamp(startTime.getTime()));
            }            
            if (endTime != null) {
                st.setTimestamp(parameterIndex++, new Timestamp(endTime.getTime()));
            }            
            if (who != null) {
                st.setLong(parameterIndex++, who);
            }                        
          rs = st.executeQuery();
          // COUNT(*) yields one row. The loop keeps the last value read, and a NULL count reads as
          // 0.
          if (rs != null) {
            while(rs.next()) {  
              count = rs.getLong(1);
              if (rs.wasNull()) {
                  count = 0;
              } 
            }
            rs.close();
          }
          st.close();
          // The count read is committed before the page query reuses the same connection.
          conn.commit();
          // A null currentPage defaults to 1 and a null rowsPerPage to 0 before
          // PagedArrayList.setPages computes the page bounds from count.
          jobList.setPages(count, (currentPage == null ? 1 : currentPage), (rowsPerPage == null ? 0 : rowsPerPage));
          // With no matching rows the page query is skipped. The returned list is then empty but
          // still carries the paging values set above.
          if (count > 0) {
          String sort = null;
          // Date, Type, Repository and User map to columns case-insensitively. Any other value
          // matching \w+ is used directly as the column name. Anything else leaves sort null, and
          // the default order applies.
          if (sortBy != null && sortBy.trim().length() > 0) {
              if (sortBy.equalsIgnoreCase("Date")) {
                  sort = "JOB_DATE";
               } else if (sortBy.equalsIgnoreCase("Type")) {
                   sort = "JOB_TYPE_CODE";
               } else if (sortBy.equalsIgnoreCase("Repository")) {
                   sort = "MASTER_REPOSITORY_ID";
               } else if (sortBy.equalsIgnoreCase("User")) {
                 sort = "USER_ID";
               } else if (sortBy.trim().matches("\\w+")) {
                 // only a plain column name may go into the ORDER BY clause
                 sort = sortBy.trim();
               }

          }
          
          // The common table expression selects 28 named columns plus RowNumber. The reading loop
          // below depends on this column order, so a column added or moved here must also be
          // changed there.
          String query = "with PagedPublication as ( " +
             "SELECT JOB_HISTORY_ID, " + 
             "MASTER_REPOSITORY_ID, " + 
             "CODE_SET_ID, " + 
             "JOB_ID, " + 
             "JOB_TYPE_CODE, " + 
             "MESSAGE_ID, " + 
             "TOTAL_TRANSACTIONS_REQUIRED, " + 
             "DESCRIPTION, " + 
             "TOTAL_TRANSACTIONS_GENERATED, " + 
             "RECLOCK, " +                          
             "STATUS, " + 
             "SELECTION_CODE, " + 
             "USER_ID, " + 
             "JOB_DATE, " + 
             "FILENAME, " + 
             "LOGFILE, " + 
             "USER_LOGIN, " + 
             "NUM_ERRORS, " + 
             "PROCESSING_COUNT, " + 
             "TOTAL_ITEMS, " + 
             "APPSERVER_JNDI, " + 
             "NUM_ITEM_ERRORS, " + 
             "NUM_ATTR_ERRORS, " + 
             "NUM_INSERTS, " + 
             "NUM_ITEM_UPDATES, " + 
             "NUM_ATTR_UPDATES, " + 
             "NUM_UPDATES, " + 
             "NUM_DELETES, " + 
             "row_number() over " + 
             "(order by ";
          // Example: sortBy "Type" with sortAsc false gives order by JOB_TYPE_CODE DESC,
          // JOB_HISTORY_ID DESC. With no sort the order is JOB_DATE DESC, JOB_HISTORY_ID DESC.
          if (sort != null && sort.trim().length() > 0) {
             query += sort;
             if (sortAsc) {
                query += " ASC";
             } else {
                query += " DESC";
             }
             // JOB_HISTORY_ID is always added as a second key, so rows with equal sort values are
             // numbered in a fixed order from one call to the next.
             query += ", JOB_HISTORY_ID DESC";
          } else {
             query += "JOB_DATE DESC, JOB_HISTORY_ID DESC";
          }
          query += " ) as RowNumber " + 
             "FROM  B_JOB_HISTORY AS j";
          // The same where string, with the same placeholders, filters the windowed rows, so
          // RowNumber counts only the filtered set.
          if (where != null && where.length() > 0) {
             query += " WHERE " + where;
          }          
          query += ") " + 
             "select * from PagedPublication where ";
          // BETWEEN is inclusive, so both the start row and the end row are kept.
          query += "RowNumber between ? and ? ";
          // The ordering is repeated outside because the window's ordering does not fix the order
          // of the outer select.
          query += "order by ";
          if (sort != null && sort.trim().length() > 0) {
             query += sort;
             if (sortAsc) {
                query += " ASC";
             } else {
                query += " DESC";
             }
             query += ", JOB_HISTORY_ID DESC";
          } else {
             query += "JOB_DATE DESC, JOB_HISTORY_ID DESC";
          }

          getLogger().log(Level.INFO, "query=" + query);
          // Filter values are bound again starting at 1, in the same order as for the count query.
          // The two row bounds then take the last two indices.
          parameterIndex = 1;
          st=conn.prepareStatement(query);
          if (statusList != null && statusList.size() > 0) {
              for (int i=0; i<statusList.size(); i++) {
               st.setLong(parameterIndex++, statusList.get(i).longValue());
              }
          }               
          if (jobType != null) {
            st.setLong(parameterIndex++, jobType);
          }            
          if (repositoryId != null) {
            st.setLong(parameterIndex++, repositoryId);
          }            
          if (startTime != null) {
            st.setTimestamp(parameterIndex++, new Timestamp(startTime.getTime()));
          }            
          if (endTime != null) {
            st.setTimestamp(parameterIndex++, new Timestamp(endTime.getTime()));
          }            
          if (who != null) {
            st.setLong(parameterIndex++, who);
          }                        
          // Example: two statuses and a job type use indices 1 to 3, so getStartRow is bound at 4
          // and getEndRow at 5.
          st.setLong(parameterIndex++, jobList.getStartRow());
          st.setLong(parameterIndex++, jobList.getEndRow());
          rs = st.executeQuery();        
          if (rs != null) {
            // Each row becomes a detached BjobHistory filled field by field. Null columns leave
            // the matching field unset instead of storing 0.
            while(rs.next()) {  
               BjobHistory jh = new BjobHistory();
               long longVal = rs.getLong(1);
               if (!rs.wasNull()) {
                  jh.setJobHistoryId(new Long(longVal));
               } 
               longVal = rs.getLong(2);
               if (!rs.wasNull()) {
                  // Associations are set as new stub objects that carry only their id, not as
                  // loaded entities.
                  BmasterRepository m = new BmasterRepository();
                  m.setMasterRepositoryId(new Long(longVal));
                  jh.setBmasterRepository(m);
               } 
               longVal = rs.getLong(3);
               if (!rs.wasNull()) {
                  BcodeSet c = new BcodeSet();
                  c.setCodeSetId(new Long(longVal));
                  jh.setBcodeSet(c);
               }
               longVal = rs.getLong(4);
               if (!rs.wasNull()) {
                  Bjob j = new Bjob();
                  j.setJobId(new Long(longVal));
                  jh.setBjob(j);
               }
               String strVal = rs.getString(5);
               if (!rs.wasNull()) {
                  jh.setJobTypeCode(strVal);
               } 
               strVal = rs.getString(6);
               if (!rs.wasNull()) {
                  jh.setMessageId(strVal);
               } 
               longVal = rs.getLong(7);
               if (!rs.wasNull()) {
                  jh.setTotalTransactionsRequired(new Long(longVal));
               } 
               strVal = rs.getString(8);
               if (!rs.wasNull()) {
                  jh.setDescription(strVal);
               } 
               longVal = rs.getLong(9);
               if (!rs.wasNull()) {
                  jh.setTotalTransactionsGenerated(new Long(longVal));
               } 
               longVal = rs.getLong(10);
               if (!rs.wasNull()) {
                  jh.setReclock(new Long(longVal));
               } 
               longVal = rs.getLong(11);
               if (!rs.wasNull()) {
                  jh.setStatus(new Long(longVal));
               } 
               strVal = rs.getString(12);
               if (!rs.wasNull()) {
                  jh.setSelectionCode(strVal);
               } 
               longVal = rs.getLong(13);
               if (!rs.wasNull()) {
                  jh.setUserId(new Long(longVal));
               } 
               // getTimestamp already returns null for SQL NULL. The wasNull check follows the
               // same pattern as the other columns.
               Timestamp dateTimeVal = rs.getTimestamp(14);
               if (!rs.wasNull()) {
                  jh.setJobDate(dateTimeVal);
               } 
               strVal = rs.getString(15);
               if (!rs.wasNull()) {
                  jh.setFilename(strVal);
               } 
               strVal = rs.getString(16);
               if (!rs.wasNull()) {
                  jh.setLogfile(strVal);
               } 
               strVal = rs.getString(17);
               if (!rs.wasNull()) {
                  jh.setUserLogin(strVal);
               } 
               longVal = rs.getLong(18);
               if (!rs.wasNull()) {
                  jh.setNumErrors(new Long(longVal));
               } 
               longVal = rs.getLong(19);
               if (!rs.wasNull()) {
                  jh.setProcessingCount(new Long(longVal));
               } 
               longVal = rs.getLong(20);
               if (!rs.wasNull()) {
                  jh.setTotalItems(new Long(longVal));
               } 
               strVal = rs.getString(21);
               if (!rs.wasNull()) {
                  jh.setAppserverJndi(strVal);
               } 
               longVal = rs.getLong(22);
               if (!rs.wasNull()) {
                  jh.setNumItemErrors(new Long(longVal));
               } 
               longVal = rs.getLong(23);
               if (!rs.wasNull()) {
                  jh.setNumAttrErrors(new Long(longVal));
               } 
               longVal = rs.getLong(24);
               if (!rs.wasNull()) {
                  jh.setNumInserts(new Long(longVal));
               } 
               longVal = rs.getLong(25);
               if (!rs.wasNull()) {
                  jh.setNumItemUpdates(new Long(longVal));
               } 
               longVal = rs.getLong(26);
               if (!rs.wasNull()) {
                  jh.setNumAttrUpdates(new Long(longVal));
               } 
               longVal = rs.getLong(27);
               if (!rs.wasNull()) {
                  jh.setNumUpdates(new Long(longVal));
               } 
               longVal = rs.getLong(28);
               if (!rs.wasNull()) {
                  jh.setNumDeletes(new Long(longVal));
               } 
               // Column 29, the RowNumber that select * returns, is never read.
               jobList.add(jh);       
             }
             rs.close();
          }     
          st.close();
          conn.commit();
          }
       }catch (Exception e) {
         // Any failure, including a bad sort column reaching the SQL, is wrapped with the
         // getCurrentJobList key and an empty argument array.
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
         Object[] vargs = {};
         throw new CatalogException(AUDIT_COMPONENT, "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
      } finally {
           // The result set and statement are closed again in finally with errors ignored, so an
           // exception partway through still releases them before the connection is closed.
           if (rs != null) {
              try {
                 rs.close();
              } catch (Exception ee) {
              }
           }
           if (st != null) {
              try {
                 st.close();
              } catch (Exception ee) {
              }
           }
           try {
             if (customConnection != null) {
                 customConnection.closeIfLocal();
             }
           } catch (final Exception e) {
               
           }
        }

        getLogger().log(Level.INFO, "Exit");
        // Returns the list even when count is zero, with its paging fields set.
        return (jobList);
    }

}
