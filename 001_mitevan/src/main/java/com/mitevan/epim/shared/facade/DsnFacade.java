package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for BrmtDsn records. Each method opens its own CustomHibernateSession and calls
 * closeIfLocal on it in finally, ignoring close errors so they cannot replace the method's result.
 */
public class DsnFacade extends BaseFacade {

	private SessionFactory factory;
	private final static String AUDIT_COMPONENT = "dsn.facade";

	enum xssfDataType {
		BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
	}

	private static DsnFacade instance_ = new DsnFacade();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	private static String SQL_FOR_TABLE_USED_IN_VIEW = "select count(viewId) from Bview v where v.validInd = 1 and v.viewId in "
	    + "(select ps.bview.viewId from BprojectionSource ps, BpltRmtTable rt where ps.bpltRmtTable.pltRmtTableId = rt.pltRmtTableId and rt.fqname = ";
	private static String SQL_FOR_EXISTING_TABLE = "from BpltRmtTable pt where pt.fqname = '";
	private static String SQL_FOR_VIEW_NAMES = "select distinct v.name from Bview v, BviewColumn vc where v.viewId = vc.bview.viewId AND vc.expressionString like '%";
	private static String SQL_FOR_VIEW_COLS_2 = "from BviewColumn vc where vc.expressionString like '%";
	private static String SQL_FOR_LOCAL_COLS = "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname = '";
	private static String SQL_FOR_DELETE_COLS = "from BpltRmtTableColumn rc where rc.bpltRmtTable.pltRmtTableId IN (SELECT rt.pltRmtTableId FROM BpltRmtTable rt WHERE rt.fqname";
	private static String SQL_FOR_DELETE_TABS = "from BpltRmtTable rt where rt.fqname";
	private static String SQL_FOR_DELETE_PROJECTION_SOURCE = "from BprojectionSource ps where ps.projectionSourceId = ";
	private Hashtable<String, String> allFormatAttrNamesMap = null;
	private Hashtable<Long, Long> allAttrsMap = null;
	private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";
	private static String RMT_ID_COLNAME = "__ID";
	private static String COMMA = ",";
	private static String QUOTE = "\"";
	private static String PK_1_TOKEN = "_PK1_";
	private static String PK_2_TOKEN = "_PK2_";
	private static String PK_3_TOKEN = "_PK3_";
	private static String PK_4_TOKEN = "_PK4_";
	private static String PK_5_TOKEN = "_PK5_";
	private static long PK_CACHE_SIZE = 5000000;
	/**
	 * Static fields initialize in textual order, so envMgr must stay declared above this line or
	 * getConfig is called on null.
	 */
	protected static String CLEAR_TEXT = envMgr.getConfig("import.clear.text.string", "{clear}");
	protected static String ALT_CLEAR_TEXT = constructAltClearText(CLEAR_TEXT);

	/**
	 * If the factory lookup throws, the exception is dropped and factory stays null.
	 */
	private DsnFacade() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
		}
	}

	public static DsnFacade getInstance() {
		return instance_;
	}

	/**
	 * Builds a separate instance with its own factory lookup instead of returning the shared one.
	 */
	public static DsnFacade getNewInstance() {
		return new DsnFacade();
	}

	// Retrieves all dsns sorted by name
	public List<BrmtDsn> getDsnList(Bsession bsession) throws CatalogException {
		List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// no search criteria: get all rmtDsn
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);

			dsnList = DataAccessHelper.executeQuery(bsession,
				session, new BrmtDsn(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}
		this.getLogger().log(Level.FINE, "Exit");
		return dsnList;
	}

	/**
	 * Returns null when no dsn or more than one dsn has this id, and also on any error.
	 */
	public BrmtDsn getDsn(Long dsnId, Bsession bsession)
		throws CatalogException {
		BrmtDsn bDsn = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE,
				"Enter - dsnId: " + dsnId);
			SearchCriteria mySearchCriteria;

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria(
				"rmtDsnId", "=", dsnId);
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// Get the dsn
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
				bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList.size() == 1) {
				bDsn = dsnList.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return bDsn;
	}

	/**
	 * Returns null when the name matches no dsn or more than one, and also on any error.
	 */
	public BrmtDsn getDsn(String dsnName, Bsession bsession)
		throws CatalogException {
		BrmtDsn bDsn = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - dsnName: " + dsnName);
			SearchCriteria mySearchCriteria;

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("name", "=", dsnName);
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// Get the dsn
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
				bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList.size() == 1) {
				bDsn = dsnList.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return bDsn;
	}

	/**
	 * Looks the dsn up by name together with uuid through locateObject; errors are logged and null
	 * is returned.
	 */
	public BrmtDsn getDsn(String attrName, String uuid, Bsession bsession)
		throws Exception {
		BrmtDsn retObj = null;
		CustomHibernateSession chSession = null;
		this.getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			this.getLogger().log(Level.INFO, "Enter - " + attrName);

			// create a search map with search criteria
			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			retObj = (BrmtDsn) DataAccessHelper.locateObject(new BrmtDsn(),
				searchMap, uuid, bsession, session);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
				this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + hibfEx.getMessage());
			}
		}
		this.getLogger().log(Level.INFO, "Exit");
		return retObj;
	}

	// Saves or Updates a dsn
	public BrmtDsn storeDsn(BrmtDsn bdsn, Bsession bsession)
		throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE,
				"Enter - bdsn: " + bdsn.getName());

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// The transaction starts before the checks, so a thrown check reaches
			// handleSessionException with the transaction open.
			trx = session.beginTransaction();
			// check for duplicate name
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(
				bdsn.getName(), bdsn.getRmtDsnId(), bdsn, null, bsession,
				errorMsg)) {
				Object vargs[] = { bdsn.getName(), errorMsg.toString() };
				throw new CatalogException(AUDIT_COMPONENT,
					"dsn.facade.error.storeDsn.duplicate", vargs, bsession);
			}

			// update or create
			if (bdsn.getRmtDsnId() == null || bdsn.getRmtDsnId() < 0) {
				// true create
				boolean canCreate = SecurityFacade.getInstance().canCreateObject(
					"BrmtDsn", bsession);
				if (canCreate == false) {
					String msg = getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.create", bsession);
					Object vargs[] = { msg, bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
				}
				// Creator and creation time are set only on create; the last-update fields below
				// are set on both paths.
				bdsn.setCreatedBy(bsession.getBuser().getUserId());
				bdsn.setCreationDatetime(new Timestamp(
					System.currentTimeMillis()));
			} else {
				if (!bdsn.canEdit()) {
					String msg = getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.edit", bsession);
					Object vargs[] = { msg, bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
				}
				// On edit, a different dsn that already holds this name blocks the save. Ids are
				// compared as int values, so two ids that differ only above the int range would
				// compare equal.
				BrmtDsn duplicate = this.getDsn(
					bdsn.getName(), bsession);
				if (duplicate != null
					&& duplicate.getRmtDsnId().intValue() != bdsn.getRmtDsnId().intValue()) {
					Object vargs[] = { bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"dsn.facade.error.storeDsn.duplicate", vargs, bsession);
				} // check for duplicate name
				if (bdsn.getRmtDsnId() != null
					&& !DataAccessHelper.objectExists(
						bdsn, "rmtDsnId",
						bdsn.getRmtDsnId(), bsession, session)) {
					// An id that no longer matches a stored row is cleared, so saveOrUpdate
					// inserts the object as a new row instead of updating a missing one.
					bdsn.setRmtDsnId(null);
				}
			}
			bdsn.setLastUpdateBy(bsession.getBuser().getUserId());
			bdsn.setLastUpdateDatetime(new Timestamp(
				System.currentTimeMillis()));
			// update
			session.saveOrUpdate(bdsn);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
					"Session EXCEPTION:  " + ee.getMessage());
			}
			// Privilege and duplicate errors keep their own message key; any other exception is
			// wrapped under storeDsn.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object vargs[] = { bdsn.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
					"dsn.facade.error.storeDsn", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}
		this.getLogger().log(Level.FINE, "Exit");
		return bdsn;
	}

	/*
	 * deletes a dsn after removing its remote tables and their columns
	 */
	public boolean deleteDsn(BrmtDsn bdsn, Bsession bsession)
		throws CatalogException {
		// Always true when the method returns; every failure surfaces as a CatalogException
		// instead.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			this.getLogger().log(Level.FINE,
				"Enter - bdsn: " + bdsn.getName());

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			// privilege check for delete
			if (!bdsn.canDelete()) {
				String msg = getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bdsn.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
					"facade.privilege.error", vargs, bsession);
			}
			// clean up from remote tables & cols
			try {
				// Columns are removed before their tables because this subquery finds them through
				// B_PLT_RMT_TABLE rows for the dsn; deleting the tables first would leave these
				// columns unmatched.
				String sql = new StringBuilder("delete from B_PLT_RMT_TABLE_COLUMN where PLT_RMT_TABLE_ID in ").
					append("(select PLT_RMT_TABLE_ID from B_PLT_RMT_TABLE where RMT_DSN_ID = ").append(
						bdsn.getRmtDsnId().intValue()).append(")").
					toString();
				st = conn.prepareStatement(sql);
				st.execute();
				st.close();

				sql = new StringBuilder("delete from B_PLT_RMT_TABLE where RMT_DSN_ID = ").
					append(bdsn.getRmtDsnId().intValue()).toString();
				st = conn.prepareStatement(sql);
				st.execute();
				st.close();

			} catch (Exception ee) {
				this.getLogger().log(Level.SEVERE,
					"unthrown EXCEPTION: " + ee.getMessage());
			}
			// proceed to delete
			session.delete(bdsn);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
					"Session EXCEPTION:  " + ee.getMessage());
			}
			// Every failure, including the privilege error above, is wrapped as a deleteDsn error;
			// unlike storeDsn, an incoming CatalogException is not rethrown as is.
			Object vargs[] = { bdsn.getName() };
			throw new CatalogException(AUDIT_COMPONENT,
				"dsn.facade.error.deleteDsn", vargs, e, bsession);
		} finally {
			// st is reused for both statements, so this closes whichever one was open when an
			// exception left the try.
			try {
				if (st != null)
					st.close();
			} catch (Exception jdbEx) {
			}
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}

}
