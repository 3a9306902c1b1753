/*
 * Serves trading partner and agency records to callers through Hibernate queries built from search
 * and sort lists, and keeps a per-partner database sequence in step with each stored partner. Most
 * methods open their own CustomHibernateSession or CustomDbConnection, run a DataAccessHelper
 * query, and release the resource with closeIfLocal in a finally block. Failures are logged and
 * rethrown as CatalogException, tagged with AUDIT_COMPONENT and a message key. storeTradingPartner
 * saves through Hibernate, then calls the epim_tp_sequence procedure on a separate JDBC connection
 * and commits that connection before the Hibernate transaction. The paged listing counts and pages
 * ids with plain SQL, then loads the full objects through getTradingPartnerListLite and restores
 * the page order.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bagency;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Shared facade whose only instance state is the Hibernate session factory; the rest of the work
 * uses objects created inside each call.
 */
public class TradingPartnerFacade extends BaseFacade {
  /**
   * Assigned once in the constructor and used to build every CustomHibernateSession here; if
   * DataAccessManager.getFactory throws, the exception is swallowed and the field stays null.
   */
  private SessionFactory factory;
  /**
   * Component name passed as the first argument of every CatalogException raised by this class.
   */
  private static final String AUDIT_COMPONENT = "tradingPartner.facade";
  /**
   * Created eagerly when the class loads, so the factory lookup runs once for all callers of
   * getInstance.
   */
  private static TradingPartnerFacade instance_ = new TradingPartnerFacade();

  private TradingPartnerFacade() {
    try {
      factory = DataAccessManager.getFactory();
    }
    catch(Exception e) {
    }
  }

  public static TradingPartnerFacade getInstance() {
    return instance_;
  }

  /**
   * Each call builds a separate object that repeats the factory lookup; it shares nothing with the
   * singleton.
   */
  public static TradingPartnerFacade getNewInstance() {
    return new TradingPartnerFacade();
  }


  /**
   * Runs a query with an empty search list, so the result holds every partner that executeQuery
   * returns for this session, ordered ascending by name; the executeQuery result replaces the
   * initial empty list.
   */
  public List<BtradingPartner> getTradingPartnerList(Bsession bsession) throws CatalogException {
    List<BtradingPartner> tradingPartnerList = new ArrayList<BtradingPartner>();
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter");

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      SortCriteria mySort = new SortCriteria("name");
      mySort.setAscending();
      sortCriteria.add(mySort);

      tradingPartnerList = (List<BtradingPartner>)DataAccessHelper.executeQuery(bsession, session, new BtradingPartner(), searchCriteria, sortCriteria);
    }
    catch(Exception e) {
      // Any query failure is logged and rethrown as a CatalogException with no message arguments,
      // carrying the original exception as its cause.
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartnerList", vargs, e, bsession);
    }
    finally {
      // A failure while releasing the session also becomes a CatalogException; since it is thrown
      // from finally, it replaces any exception already leaving the try block.
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartnerList", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return tradingPartnerList;
  }


  /**
   * When commonOnly is true, only agencies with commonlyUsedInd equal to 1 are returned; when
   * false the search list stays empty and all agencies come back. The sort list is empty, so no
   * order is requested.
   */
  public List<Bagency> getAgencyList(boolean commonOnly, Bsession bsession) throws CatalogException {
    List<Bagency> agencyList = new ArrayList<Bagency>();
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - commonOnly: " + commonOnly);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      if(commonOnly) {
        SearchCriteria mySearchCriteria = new SearchCriteria("commonlyUsedInd", "=", new Long(1));
        searchCriteria.add(mySearchCriteria);
      }

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      agencyList = (List<Bagency>)DataAccessHelper.executeQuery(bsession, session, new Bagency(), searchCriteria, sortCriteria);
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgencyList", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgencyList", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return agencyList;
  }


  /**
   * Matches agencyCodeId against the given id and returns the agency only when exactly one row
   * matches; zero or several matches both yield null.
   */
  public Bagency getAgency(Long agencyId, Bsession bsession) throws CatalogException {
    Bagency bAgency = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - agencyId: " + agencyId);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("agencyCodeId", "=", agencyId);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      List<Bagency> agencyList = (List<Bagency>)DataAccessHelper.executeQuery(bsession, session, new Bagency(), searchCriteria, sortCriteria);
      // A size test rather than a null test: two rows for the same id give null, just as no rows
      // do.
      if(agencyList.size() == 1) {
        bAgency = agencyList.get(0);
      }
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {agencyId};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgency", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {agencyId};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgency", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return bAgency;
  }


  /**
   * Same single-match lookup keyed on the code column; a null result means either no match or an
   * ambiguous match.
   */
  public Bagency getAgency(String code, Bsession bsession) throws CatalogException {
    Bagency bAgency = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - code: " + code);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("code", "=", code);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      List<Bagency> agencyList = (List<Bagency>)DataAccessHelper.executeQuery(bsession, session, new Bagency(), searchCriteria, sortCriteria);
      if(agencyList.size() == 1) {
        bAgency = agencyList.get(0);
      }
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {code};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgency", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {code};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getAgency", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return bAgency;
  }


  /**
   * Returns the partner whose tradingPartnerId equals the argument, or null when the query does
   * not return exactly one row.
   */
  public BtradingPartner getTradingPartner(Long tradingPartnerId, Bsession bsession) throws CatalogException {
    BtradingPartner bTradingPartner = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - tradingPartnerId: " + tradingPartnerId);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("tradingPartnerId", "=", tradingPartnerId);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      List<BtradingPartner> tradingPartnerList = (List<BtradingPartner>)DataAccessHelper.executeQuery(bsession, session, new BtradingPartner(), searchCriteria, sortCriteria);
      if(tradingPartnerList.size() == 1) {
        bTradingPartner = tradingPartnerList.get(0);
      }
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {tradingPartnerId};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartner", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {tradingPartnerId};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartner", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return bTradingPartner;
  }


  /**
   * Name lookup used by storeTradingPartner to detect a name clash on edit; null means the name
   * matched no rows or more than one.
   */
  public BtradingPartner getTradingPartner(String tradingPartnerName, Bsession bsession) throws CatalogException {
    BtradingPartner bTradingPartner = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      this.getLogger().log(Level.INFO,"Enter - tradingPartnerName: " + tradingPartnerName);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", tradingPartnerName);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      List<BtradingPartner> tradingPartnerList = (List<BtradingPartner>)DataAccessHelper.executeQuery(bsession, session, new BtradingPartner(), searchCriteria, sortCriteria);
      if(tradingPartnerList.size() == 1) {
        bTradingPartner = tradingPartnerList.get(0);
      }
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {tradingPartnerName};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartner", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {tradingPartnerName};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartner", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return bTradingPartner;
  }


  /**
   * Creates or updates a partner and then sets up its sequence through a stored procedure. The
   * null or non-null id chooses between the create and edit paths, and the Hibernate save must
   * come before the procedure call so that a new partner has an id to pass to it.
   */
  public BtradingPartner storeTradingPartner(BtradingPartner btradingPartner, Bsession bsession) throws CatalogException {
    Transaction trx = null;
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    try {
      // The JDBC connection is opened before the Hibernate session; it carries the savepoint, the
      // sequence lookup and the procedure call, and is committed on its own.
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - btradingPartner: " + btradingPartner.getName());
      // All Hibernate changes below belong to this transaction, which is committed only after the
      // JDBC work succeeds.
      trx = session.beginTransaction();

      // A null id marks a new partner. The name must be unused, the user needs create privilege on
      // the BtradingPartner type, and the creator and creation time are stamped before saving.
      if(btradingPartner.getTradingPartnerId() == null) {
        if(DataAccessHelper.objectExists(btradingPartner, "name", btradingPartner.getName(), bsession, session)) {
          Object vargs[] = {btradingPartner.getName()};
          throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.storeTradingPartner.duplicate", vargs, bsession);
        }

        boolean canCreate = SecurityFacade.getInstance().canCreateObject("BtradingPartner", bsession);
        if(!canCreate) {
          Object vargs[] = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), btradingPartner.getName()};
          throw new CatalogException(AUDIT_COMPONENT, "facade.privilege.error", vargs, bsession);
        }
        btradingPartner.setCreatedBy(bsession.getBuser().getUserId());
        btradingPartner.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
      }
      else {
        // For an existing partner, edit privilege is checked on the object itself before the name
        // clash test.
        if(!btradingPartner.canEdit()) {
          Object vargs[] = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), btradingPartner.getName()};
          throw new CatalogException(AUDIT_COMPONENT, "facade.privilege.error", vargs, bsession);
        }

        BtradingPartner duplicate = this.getTradingPartner(btradingPartner.getName(), bsession);
        // Compares ids by intValue. For example, renaming partner 7 to a name held by partner 9
        // gives 9 != 7 and raises the duplicate error, while keeping partner 7's own name matches
        // itself and passes.
        if((duplicate != null) && (duplicate.getTradingPartnerId().intValue() != btradingPartner.getTradingPartnerId().intValue())) {
          Object vargs[] = {btradingPartner.getName()};
          throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.storeTradingPartner.duplicate", vargs, bsession);
        }

        if((btradingPartner.getTradingPartnerId() != null) &&
            !DataAccessHelper.objectExists(btradingPartner, "tradingPartnerId", btradingPartner.getTradingPartnerId(), bsession, session)) {
          // the stored row is gone, so the partner is saved as a new one
          btradingPartner.setTradingPartnerId(null);
        }
      }

      // Update stamps are applied on both paths, so a new partner gets the same user and a similar
      // time as its creation stamps.
      btradingPartner.setLastUpdateBy(bsession.getBuser().getUserId());
      btradingPartner.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));

      // Starts from the partner's own StartingSeqNum, or 1 when it is unset; the block below may
      // raise it.
      int seqNum = 1;
      if(btradingPartner.getStartingSeqNum() != null) {
        seqNum = btradingPartner.getStartingSeqNum().intValue();
      }
      // Only a partner that already has an id has a sequence table to read. The result becomes the
      // larger of (current highest + 1) and seqNum. For example, with StartingSeqNum 5 and a table
      // maximum of 12, dbNum is 13 and seqNum becomes 13; with a maximum of 2, dbNum is 3 and
      // seqNum stays 5.
      if (btradingPartner.getTradingPartnerId() != null) {
          PreparedStatement st = null;
          ResultSet rs = null;
          // The savepoint lets a failed lookup, such as a missing table, be rolled back on the
          // JDBC connection without aborting the store; the exception is not rethrown and seqNum
          // keeps its earlier value.
          Savepoint savepoint = conn.setSavepoint();
          try {
    	    String sql = "select max(sequence_id) from EPIM_TPARTNER_SEQUENCE_" + btradingPartner.getTradingPartnerId().intValue();
    	    // On PostgreSQL the value comes from the _seq sequence object's last_value instead of
    	    // the table maximum.
    	    if (DataAccessHelper.isPostgreSQL) {
    	        sql = "SELECT last_value from EPIM_TPARTNER_SEQUENCE_" + btradingPartner.getTradingPartnerId().intValue()+"_seq";
    	    }
            st = conn.prepareStatement(sql); 
            rs = st.executeQuery();
            // An empty table makes MAX return SQL NULL, which getInt reads as 0, so dbNum is 1.
            rs.next();
            int dbNum = rs.getInt(1) + 1;
            if (dbNum > seqNum) {
              seqNum = dbNum;
            }
          }
          catch (Exception e) {
            if (conn != null) {
              if (savepoint != null)
                conn.rollback(savepoint);
            }
          }
          finally {
            if(rs != null) { try { rs.close(); } catch (Exception e) {}}
            if(st != null) { try { st.close(); } catch (Exception e) {}}
          }
      }

      // Writes the derived number back, so the stored StartingSeqNum reflects the highest value
      // found.
      btradingPartner.setStartingSeqNum(new Long(seqNum));
      // saveOrUpdate inserts when the id is null and updates otherwise; for a new partner it gives
      // the object the id read just below.
      session.saveOrUpdate(btradingPartner);
      
      CallableStatement cs = null;
      // Calls the sequence procedure with the partner id, the starting number and seqNum. Since
      // StartingSeqNum was just set to seqNum, the second and third parameters receive the same
      // value here.
      cs = conn.prepareCall("{call epim_tp_sequence(?,?,?)}");
      cs.setInt(1,btradingPartner.getTradingPartnerId().intValue());
      if(btradingPartner.getStartingSeqNum() != null)
        cs.setInt(2,btradingPartner.getStartingSeqNum().intValue());
      else
        cs.setInt(2,1);
      
      cs.setInt(3,seqNum);
      cs.execute();
      cs.close();
      // The JDBC commit comes first, so the procedure's work is committed independently of the
      // Hibernate transaction committed next. handleSessionException in the catch acts only on
      // trx.
      conn.commit();
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      try {
        DataAccessHelper.handleSessionException(trx);
      }
      catch(Exception ee) {
        this.getLogger().severe("Session EXCEPTION:  " +  ee.getMessage());
      }

      // Duplicate and privilege errors raised above pass through unchanged, so callers see their
      // specific keys; any other exception is wrapped under the generic store key.
      if(e instanceof CatalogException) {
        throw (CatalogException)e;
      }

      Object vargs[] = {btradingPartner.getName()};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.storeTradingPartner", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {btradingPartner.getName()};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.storeTradingPartner", vargs, e, bsession);
      }

      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e1) {
      }
      // The JDBC connection is released last, and any failure while closing it is ignored.
      try {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch(Exception e1) {
      }      
    }

    this.getLogger().log(Level.INFO,"Exit");
    return btradingPartner;
  }



  /**
   * Reseeds a partner's sequence on a connection owned by the caller, then commits that
   * connection; it does not close the connection. It returns true on success, and every failure is
   * thrown as a CatalogException, so it never returns false.
   */
  public boolean resetTradingPartnerSequence(BtradingPartner btradingPartner, Connection conn, int seqNum,  Bsession bsession) throws CatalogException {
    PreparedStatement st = null;
    boolean success = false;


    try {
      this.getLogger().log(Level.INFO,"Enter - btradingPartner: " + btradingPartner.getName());
      String sql = null;
      int tpId = btradingPartner.getTradingPartnerId().intValue();
      if (btradingPartner.getTradingPartnerId() != null) {
        st = null;
        // SQL Server form. For partner 7 and seqNum 100 the text is dbcc
        // checkident('EPIM_TPARTNER_SEQUENCE_7', RESEED, 100).
        sql = "dbcc checkident('EPIM_TPARTNER_SEQUENCE_" + tpId + "', RESEED, " + seqNum + ")";
        if (DataAccessHelper.isPostgreSQL) {
          // The PostgreSQL form targets the _seq sequence object and passes true as setval's third
          // argument.
          sql = "setval('EPIM_TPARTNER_SEQUENCE_" + tpId + "_seq'," + seqNum + ", true)";
        }
        st = conn.prepareStatement(sql);
        st.execute();
        st.close();
      }
	  conn.commit();
	  success = true;
    }
    catch(Exception e)
    {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      // The statement is closed on the error path as well, and a failure while closing it is only
      // logged so that the original error is the one reported.
      try {
        if(st != null) {
          st.close();
        }
      }
      catch(Exception ex) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + ex.getMessage());
      }
      if(e instanceof CatalogException) {
        throw (CatalogException)e;
      }

      Object vargs[] = {btradingPartner.getName()};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.storeTradingPartner", vargs, e, bsession);
    }

    this.getLogger().log(Level.INFO,"Exit");
    return success;
  }


  /**
   * Deletes a loaded partner inside one Hibernate transaction after checking canDelete on it. Any
   * failure, including the privilege error, is rolled back through handleSessionException and
   * wrapped under the delete key; it returns true whenever it returns normally.
   */
  public boolean deleteTradingPartner(BtradingPartner btradingPartner, Bsession bsession) throws CatalogException {
    boolean returnValue = true;
    Transaction trx = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      this.getLogger().log(Level.INFO,"Enter - btradingPartner: " + btradingPartner.getName());
      trx = session.beginTransaction();

      if(!btradingPartner.canDelete()) {
        Object vargs[] = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession), btradingPartner.getName()};
        throw new CatalogException(AUDIT_COMPONENT, "facade.privilege.error", vargs, bsession);
      }

      session.delete(btradingPartner);
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      try {
        DataAccessHelper.handleSessionException(trx);
      }
      catch(Exception ee) {
        this.getLogger().severe("Session EXCEPTION:  " +  ee.getMessage());
      }

      Object vargs[] = {btradingPartner.getName()};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.deleteTradingPartner", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.deleteTradingPartner", vargs, e, bsession);
      }
    }
    this.getLogger().log(Level.INFO,"Exit");
    return returnValue;
  }


  /**
   * Deletes by id. It loads the partner in the same session, checks delete privilege, then removes
   * the row through DataAccessHelper.sessionDelete within one transaction.
   */
  public boolean deleteTradingPartner(Long tradingPartnerId, Bsession bsession) throws CatalogException {
    boolean returnValue = true;
    Transaction trx = null;
    CustomHibernateSession chSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      this.getLogger().log(Level.INFO,"Enter - tradingPartnerId: " + tradingPartnerId);
      trx = session.beginTransaction();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("tradingPartnerId", "=", tradingPartnerId);
      searchCriteria.add(mySearchCriteria);
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      BtradingPartner btradingPartner = null;
      List<BtradingPartner> tradingPartnerList = (List<BtradingPartner>)DataAccessHelper.executeQuery(bsession, session, new BtradingPartner(), searchCriteria, sortCriteria);
      if(tradingPartnerList.size() == 1) {
        btradingPartner = tradingPartnerList.get(0);
      }

      // A missing partner is reported as the privilege error, with an empty string in place of the
      // name.
      if((btradingPartner == null) || !btradingPartner.canDelete()) {
        Object vargs[] = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession), (btradingPartner == null) ? "" : btradingPartner.getName()};
        throw new CatalogException(AUDIT_COMPONENT, "facade.privilege.error", vargs, bsession);
      }

      // Evicting detaches the loaded copy so the session stops tracking it, and the flush sends
      // any pending changes before the delete runs.
      session.evict(btradingPartner);
      session.flush();
      // sessionDelete receives a query prefix and the parameter name "id", which is bound to
      // tradingPartnerId.
      DataAccessHelper.sessionDelete(session, "from BtradingPartner tp where tp.tradingPartnerId", "id", tradingPartnerId);

      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      try {
        DataAccessHelper.handleSessionException(trx);
      }
      catch(Exception ee) {
        this.getLogger().severe("Session EXCEPTION:  " +  ee.getMessage());
      }

      Object vargs[] = {tradingPartnerId};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.deleteTradingPartner", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.deleteTradingPartner", vargs, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO,"Exit");
    return returnValue;
  }


  /**
   * Lists the master repositories that refer to the partner, first as owner and then as target,
   * each sorted by name and formatted as "name (localized type)". It returns an empty list when
   * none refer to it.
   */
  public ArrayList<String> getTradingPartnerDependencyList(Long tradingPartnerId, Bsession bsession) throws CatalogException {
    ArrayList<String> dependencyList = new ArrayList<String>();
    CustomHibernateSession chSession = null;

    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      this.getLogger().log(Level.INFO,"Enter - tradingPartnerId: " + tradingPartnerId);

      ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
      SearchCriteria searchCriteria = new SearchCriteria("btradingPartnerByOwnerTradingPartnerId.tradingPartnerId", "=", tradingPartnerId);
      searchList.add(searchCriteria);
      ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
      SortCriteria sortCriteria = new SortCriteria("name");
      sortCriteria.setAscending();
      sortList.add(sortCriteria);
      List<BmasterRepository> objList = (List<BmasterRepository>)DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);

      Iterator<BmasterRepository> iter = objList.iterator();
      String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos", bsession, "Master Repository");
      // Holds the owner-side repositories by id so that the target pass can skip them.
      HashMap<Long, BmasterRepository> masterRepoMap = new HashMap<Long, BmasterRepository>();
      while(iter.hasNext()) {
        BmasterRepository obj = iter.next();
        dependencyList.add(obj.getName() + " (" + objType + ")");
        masterRepoMap.put(obj.getMasterRepositoryId(), obj);
      }

      searchList = new ArrayList<SearchCriteria>();
      searchCriteria = new SearchCriteria("btradingPartnerByTargetTradingPartnerId.tradingPartnerId", "=", tradingPartnerId);
      searchList.add(searchCriteria);
      sortList = new ArrayList<SortCriteria>();
      sortCriteria = new SortCriteria("name");
      sortCriteria.setAscending();
      sortList.add(sortCriteria);
      List<BmasterRepository> objListM = (List<BmasterRepository>)DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);

      iter = objListM.iterator();
      objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos", bsession, "Master Repository");
      while(iter.hasNext()) {
        BmasterRepository obj = iter.next();
        // A repository that is both owner and target appears once, in the owner section. A
        // repository that is only a target is added after all owners.
        if (!masterRepoMap.containsKey(obj.getMasterRepositoryId())) {
          dependencyList.add(obj.getName() + " (" + objType + ")");
        }
      }
    }
    catch(Exception e) {
      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
      Object vargs[] = {tradingPartnerId};
      throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartnerDepedency", vargs, e, bsession);
    }
    finally {
      try {
        if(chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch(Exception e) {
        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
        Object vargs[] = {tradingPartnerId};
        throw new CatalogException(AUDIT_COMPONENT, "tradingPartner.facade.error.getTradingPartnerDepedency", vargs, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO,"Exit");
    return dependencyList;
  }
  
  
  /**
   * Returns the next sequence number for a partner: the highest sequence_id (or last_value on
   * PostgreSQL) plus one. For example, a maximum of 41 gives 42, an empty table gives 1 because
   * NULL reads as 0, and any failure gives 0.
   */
  public Long getTradingPartnerCurMaxSeqNum(Long tradingPartnerId, Bsession bsession) {
	    
	    long curMaxSeqNum = -1;
	    String seqName = "EPIM_TPARTNER_SEQUENCE_" + tradingPartnerId.toString();
	    String sqlString = "SELECT MAX(sequence_id) AS maxSeq FROM " + seqName;
	    
	    CustomDbConnection customConnection = null;
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    try {
	      customConnection = new CustomDbConnection();
	      Connection conn = customConnection.getConnection();
	      
	      if (DataAccessHelper.isPostgreSQL){
	    	  	seqName += "_seq";
	    	  	// On PostgreSQL it first checks, case-insensitively, whether the partner's _seq
	    	  	// sequence exists.
	    	  	sqlString = "select * from information_schema.sequences where sequence_name ilike ?";
	    	  	st = conn.prepareCall(sqlString);
	            st.setString(1, seqName);
	            rs = st.executeQuery();
	            // When the sequence is missing it is created through epim_tp_sequence, using the
	            // partner's starting number (or 1) and 0 as the third argument, before last_value
	            // is read.
	            if (!rs.next()) {
	            	BtradingPartner tp = getTradingPartner(tradingPartnerId, bsession);
	            	CallableStatement cs = null;
	           	    cs = conn.prepareCall("{call epim_tp_sequence(?,?,?)}");
	         	    cs.setInt(1,tradingPartnerId.intValue());
	          	    if(tp.getStartingSeqNum() != null)
	                  cs.setInt(2,tp.getStartingSeqNum().intValue());
	                else
	                  cs.setInt(2,1);
	                
	                cs.setInt(3,0);
	                cs.execute();
	                cs.close();
	            }
	            rs.close();
	            st.close();
	            sqlString = "SELECT last_value from EPIM_TPARTNER_SEQUENCE_" + tradingPartnerId.toString() + "_seq";
	      }
	      
	      st = conn.prepareStatement(sqlString);
	      rs = st.executeQuery();

	      // If several rows come back, the last one wins; if none come back, curMaxSeqNum keeps -1
	      // and the method returns 0.
	      while (rs.next()) {
	    	  curMaxSeqNum = rs.getLong(1);
	      }
	      rs.close();
	      st.close();
	      conn.commit();
	    }
	    catch(Exception e) {
	      // a failed lookup is not passed on; curMaxSeqNum falls back to -1
	      this.getLogger().severe(e);
	      curMaxSeqNum = -1;
	    }
	    finally {
	      try {
	        if(rs != null) {
	          rs.close();
	        }
	      }
	      catch(Exception e1) {
	      }
	      try {
	        if(st != null) {
	          st.close();
	        }
	      }
	      catch(Exception e1) {
	      }
	      try {
	        if(customConnection != null) {
	          customConnection.closeIfLocal();
	        }
	      }
	      catch(Exception e1) {
	      }
	    }
	    // Adding one turns the stored maximum into the next free number; the -1 fallback becomes
	    // 0.
	    return new Long(curMaxSeqNum + 1);
	  }
  
  
  /**
   * Builds one page of partners in two SQL passes: a count that sizes the pages, and a row_number
   * query that selects the ids for the requested page. Both passes share the same name filter and
   * permission clause so that they count and page the same rows.
   */
  public PagedArrayList<BtradingPartner> getPagedTradingPartnerList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
	    PagedArrayList<BtradingPartner> tradingPartnerList = new PagedArrayList<BtradingPartner>();
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    CustomDbConnection customConnection = null;

	    try {
	      customConnection = new CustomDbConnection();
	      Connection conn = customConnection.getConnection();
	      this.getLogger().log(Level.INFO,"Enter");

	      long count = 0;
	      String countQuery = "SELECT COUNT(*) AS cnt FROM B_TRADING_PARTNER obj";
	      // The permission clause is appended to both queries, with WHERE or AND depending on
	      // whether a name condition was already added.
	      String permissionClause = DataAccessHelper.getSQLPermissionClause(new BtradingPartner(), "obj", "TRADING_PARTNER_ID", true, bsession);
	      if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	        // Normalizes the filter into a prefix match. "Acme*" and "Acme%" become "Acme%", and
	        // "Acme" also becomes "Acme%"; only one trailing wildcard character is stripped.
	        if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
	          nameFilter = nameFilter.substring(0, nameFilter.length()-1);
	        }
	        nameFilter = nameFilter + '%';
	        // The comparison operator comes from getLikeSQL for this session, and the filter value
	        // is bound as a parameter, not placed in the text.
	        countQuery += " WHERE obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
	      }
	      if ((permissionClause != null) && (permissionClause.length() > 0)) {
	        if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	          countQuery += " AND " + permissionClause;
	        }
	        else {
	          countQuery += " WHERE " + permissionClause;
	        }
	      }
	      this.getLogger().log(Level.INFO,"countQuery=" + countQuery);

	      // Parameter positions follow the order of the placeholders: the name filter first when
	      // present, and later the start and end rows.
	      int parameterIndex = 1;
	      st = conn.prepareStatement(countQuery);
	      if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	        st.setString(parameterIndex++, nameFilter);
	      }
	      rs = st.executeQuery();
	      if (rs != null) {
	        while (rs.next()) {
	          count = rs.getLong(1);
	          // A NULL count is treated as 0, which skips the page query and returns an empty list
	          // with its page fields set.
	          if (rs.wasNull()) {
	            count = 0;
	          }
	        }
	        rs.close();
	      }
	      st.close();
	      conn.commit();

	      // A null currentPage defaults to 1 and a null rowsPerPage to 0; PagedArrayList derives
	      // the start and end rows used below from these values.
	      tradingPartnerList.setPages(count, (currentPage == null) ? 1 : currentPage.longValue(), (rowsPerPage == null) ? 0 : rowsPerPage.longValue());

	      if (count > 0) {
	        String query = "with PagedResult as ( SELECT obj.TRADING_PARTNER_ID, row_number() over (order by ";
	        // only a plain column name is put into the ORDER BY
	        if ((sortBy != null) && (sortBy.trim().length() > 0) && sortBy.trim().matches("\\w+")) {
	          query += "obj." + sortBy.trim();
	          if (sortAsc) {
	            query += " ASC";
	          }
	          else {
	            query += " DESC";
	          }
	        }
	        else {
	          // Without a usable sortBy, rows are numbered by name ascending.
	          query += "obj.NAME ASC";
	        }
	        query += " ) as RowNumber FROM B_TRADING_PARTNER obj";
	        if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	          query += " WHERE obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
	        }
	        if ((permissionClause != null) && (permissionClause.length() > 0)) {
	          if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	            query += " AND " + permissionClause;
	          }
	          else {
	            query += " WHERE " + permissionClause;
	          }
	        }
	        // The CTE numbers every matching row, and the outer select keeps only rows whose
	        // RowNumber lies between the page's start and end row, inclusive.
	        query += ") select * from PagedResult where ";
	        query += "RowNumber between ? and ? ";

	        this.getLogger().log(Level.INFO,"query=" + query);

	        parameterIndex = 1;
	        st = conn.prepareStatement(query);
	        if ((nameFilter != null) && (nameFilter.trim().length() > 0) && !nameFilter.trim().equals(" ")) {
	          st.setString(parameterIndex++, nameFilter);
	        }
	        st.setLong(parameterIndex++, tradingPartnerList.getStartRow());
	        st.setLong(parameterIndex++, tradingPartnerList.getEndRow());

	        ArrayList<Long> dsnIdList = null;
	        rs = st.executeQuery();
	        if (rs != null) {
	          dsnIdList = new ArrayList<Long>();
	          while (rs.next()) {
	            long longVal = rs.getLong(1);
	            if (!rs.wasNull()) {
	              dsnIdList.add(new Long(longVal));
	            }
	          }
	          rs.close();
	        }
	        st.close();
	        conn.commit();

	        // The ids are loaded in one batch, then walked in page order, because the map returned
	        // by getTradingPartnerListLite keeps no order.
	        if ((dsnIdList != null) && (dsnIdList.size() > 0)) {
	          HashMap<Long, BtradingPartner> dsnMap = this.getTradingPartnerListLite(bsession, dsnIdList);
	          for (Long dsnid : dsnIdList) {
	            BtradingPartner dsn = dsnMap.get(dsnid);
	            // An id missing from the map is skipped, so a page can hold fewer rows than
	            // requested.
	            if (dsn != null) {
	              // Login names are filled in only when missing, using the same JDBC connection as
	              // the paging queries.
	              if ((dsn.getCreatedByLogin() == null) && (dsn.getCreatedBy() != null)) {
	                dsn.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(dsn.getCreatedBy(), conn));
	              }
	              if ((dsn.getLastUpdateByLogin() == null) && (dsn.getLastUpdateBy() != null)) {
	                dsn.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(dsn.getLastUpdateBy(), conn));
	              }
	              tradingPartnerList.add(dsnMap.get(dsnid));
	            }
	          }
	        }
	      }
	    }
	    catch(Exception e) {
	      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
	      Object vargs[] = {};
	      throw new CatalogException(AUDIT_COMPONENT, "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
	    }
	    finally {
	      if(rs != null) {
	        try { rs.close(); } catch (Exception e) {}
	      }
	      if(st != null) {
	        try { st.close(); } catch (Exception e) {}
	      }
	      try {
	        if(customConnection != null) {
	          customConnection.closeIfLocal();
	        }
	      }
	      catch(Exception e1) {
	      }
	    }

	    this.getLogger().log(Level.INFO,"Exit");
	    return tradingPartnerList;
	  }
  
  /**
   * Loads the partners whose ids are in listOfIds with one IN query and returns them keyed by
   * tradingPartnerId; repeated ids collapse into one entry.
   */
  public HashMap<Long, BtradingPartner> getTradingPartnerListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
	    HashMap<Long, BtradingPartner> returnMap = new HashMap<Long, BtradingPartner>();
	    List<BtradingPartner> tradingPartnerList = new ArrayList<BtradingPartner>();
	    CustomHibernateSession chSession = null;
	    try {
	      chSession = new CustomHibernateSession(factory);
	      Session session = chSession.getSession();
	      this.getLogger().log(Level.FINE,"Enter");

	      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	      SearchCriteria mySearchCriteria = new SearchCriteria("tradingPartnerId", " IN ", listOfIds);
	      searchCriteria.add(mySearchCriteria);

	      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

	      tradingPartnerList = (List<BtradingPartner>)DataAccessHelper.executeQuery(bsession, session, new BtradingPartner(), searchCriteria, sortCriteria);
	      
	      if(tradingPartnerList != null && tradingPartnerList.size() > 0) {
	    	  Iterator <BtradingPartner> iterator = tradingPartnerList.iterator();
	    	  while (iterator.hasNext()) {
	    		  BtradingPartner tradingPartner = iterator.next();
	    		  returnMap.put(tradingPartner.getTradingPartnerId(), tradingPartner);
	    	  }
	      }
	    }
	    catch(Exception e) {
	      this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
	    }
	    finally {
	      try {
	        if(chSession != null) {
	          chSession.closeIfLocal();
	        }
	      }
	      catch(Exception e) {
	        this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
	        Object vargs[] = {};
	        throw new CatalogException(AUDIT_COMPONENT, "dsn.facade.error.getTradingPartnerList", vargs, e, bsession);
	      }
	    }
	    this.getLogger().log(Level.FINE,"Exit");
	    return returnMap;
	  }
  
  

}
