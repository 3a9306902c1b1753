/*
 * Manages transmission options: listing, paged listing, lookup by id or name, store, delete,
 * dependency lookup, and sending an export file through one option. Callers reach it through the
 * single eagerly built instance, which holds the shared SessionFactory. Each Hibernate method
 * opens its own CustomHibernateSession from that factory and calls closeIfLocal in a finally
 * block; failures are logged and raised as CatalogException with the component key and a message
 * key. Writes check privileges and name uniqueness inside a transaction before saveOrUpdate or a
 * query delete. The paged listing counts and pages ids with plain SQL, then loads the objects
 * through getTransmissionOptionListLite and fills in creator and updater logins.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.util.TransmitCatalog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class TransmissionOptionFacade extends BaseFacade {
	/**
	 * Hibernate factory read once in the constructor and handed to every CustomHibernateSession
	 * opened by the methods below.
	 */
	private SessionFactory factory;
	
	/**
	 * Component name passed first to every CatalogException raised here, so all errors from this
	 * class share one audit component.
	 */
	private static final String AUDIT_COMPONENT = "transmissionOption.facade";
	/**
	 * Created when the class loads; getInstance returns this same object every time, so the
	 * factory lookup in the constructor runs once.
	 */
	private static TransmissionOptionFacade instance_ = new TransmissionOptionFacade();
	
	private TransmissionOptionFacade() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
		}
	}

	public static TransmissionOptionFacade getInstance() {
		return instance_;
	}

	/**
	 * Returns the options the query yields, ordered by name ascending; the search list stays
	 * empty, so this method adds no filter of its own to DataAccessHelper.executeQuery.
	 */
	public ArrayList<BtransmissionOption> getTransmissionOptionList(Bsession bsession) throws CatalogException {
		ArrayList<BtransmissionOption> transmissionOptionList = new ArrayList<BtransmissionOption>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);

            // now execute
			transmissionOptionList = (ArrayList<BtransmissionOption>)DataAccessHelper.executeQuery(bsession, session, new BtransmissionOption(), searchCriteria, sortCriteria);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] {};
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.getTransmissionOptionList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					// Runs in finally so the session is released on both the success and error
					// paths; a close failure is rethrown as CatalogException with the same message
					// key as a query failure.
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.getTransmissionOptionList", vargs, e,
						bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return transmissionOptionList;
	}

	/**
	 * Looks up one option by id; the result is null when the query returns zero rows and also when
	 * it returns more than one, because only a list of exactly one row is taken.
	 */
	public BtransmissionOption getTransmissionOption(Long transmissionOptionId, Bsession bsession) throws CatalogException {
		BtransmissionOption bTransmissionOption = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - transmissionOptionId: "
					+ transmissionOptionId);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("transmissionOptionId", "=", transmissionOptionId);
            searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// now execute
        	List<BtransmissionOption> transmissionOptionList = (List<BtransmissionOption>)DataAccessHelper.executeQuery(bsession, session, new BtransmissionOption(), searchCriteria, sortCriteria);
			// Size must be exactly 1: an empty list and a list with several rows both leave
			// bTransmissionOption null.
			if (transmissionOptionList.size() == 1) {
				bTransmissionOption = transmissionOptionList.get(0);
			}
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { transmissionOptionId };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.getTransmissionOption",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { transmissionOptionId };
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.getTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return bTransmissionOption;
	}


	/**
	 * Same lookup as the id overload but on the name column; storeTransmissionOption uses it to
	 * check whether another row already holds a name.
	 */
	public BtransmissionOption getTransmissionOption(String transmissionOptionName, Bsession bsession) throws CatalogException {
		BtransmissionOption bTransmissionOption = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - transmissionOptionName: "
					+ transmissionOptionName);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", transmissionOptionName);
            searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// now execute
			List<BtransmissionOption> transmissionOptionList = (List<BtransmissionOption>)DataAccessHelper.executeQuery(bsession, session, new BtransmissionOption(), searchCriteria, sortCriteria);
			if (transmissionOptionList.size() == 1) {
				bTransmissionOption = transmissionOptionList.get(0);
			}
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { transmissionOptionName };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.getTransmissionOption",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { transmissionOptionName };
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.getTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return bTransmissionOption;
	}

	/**
	 * Inserts a new option (null id) or updates an existing one inside one transaction, after
	 * privilege and duplicate-name checks, and stamps creator and updater fields from the session
	 * user before saveOrUpdate.
	 */
	public BtransmissionOption storeTransmissionOption(BtransmissionOption btransmissionOption, Bsession bsession)
			throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - btransmissionOption: "
					+ btransmissionOption.getName());
			trx = session.beginTransaction();
			// A new object whose name is already stored is rejected before any privilege check:
			// saving a new option named "Weekly" when a row named "Weekly" exists throws the
			// duplicate key with vargs {"Weekly"}.
			if ((btransmissionOption.getTransmissionOptionId() == null)
					&& DataAccessHelper.objectExists(btransmissionOption,
							"name", btransmissionOption.getName(), bsession,
							session)) {
				Object[] vargs = new Object[] { btransmissionOption.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.storeTransmissionOption.duplicate",
						vargs, bsession);
			} else if (btransmissionOption.getTransmissionOptionId() == null) {
				// Creation needs the type-level create privilege for BtransmissionOption; the
				// error message gets the localized action word and the object name.
				boolean canCreate = SecurityFacade.getInstance()
						.canCreateObject("BtransmissionOption", bsession);
				if (!canCreate) {
					Object[] vargs = new Object[] {
							getEnvironmentMgr().getMessageByLocale(
									"facade.privilege.action.create", bsession),
							btransmissionOption.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
							"facade.privilege.error", vargs, bsession);
				}

				// Creator and creation time are set only on the create path, so an update keeps
				// whatever values the object already carries.
				btransmissionOption.setCreatedBy(bsession.getBuser().getUserId());
				btransmissionOption.setCreationDatetime(new java.sql.Timestamp(
						System.currentTimeMillis()));
			} else {
				// Updates are gated by canEdit on the object itself rather than by the type-level
				// check used for creation.
				if (!btransmissionOption.canEdit()) {
					Object[] vargs = new Object[] {
							getEnvironmentMgr().getMessageByLocale(
									"facade.privilege.action.edit", bsession),
							btransmissionOption.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
							"facade.privilege.error", vargs, bsession);
				}
				// The lookup goes through getTransmissionOption, which opens its own
				// CustomHibernateSession. A hit with a different id means another row holds the
				// name: saving id 5 as "Weekly" while id 9 is "Weekly" throws, while a hit on id 5
				// itself passes.
				BtransmissionOption duplicate = getTransmissionOption(
						btransmissionOption.getName(), bsession);
				if ((duplicate != null)
						&& (duplicate.getTransmissionOptionId().intValue() != btransmissionOption
								.getTransmissionOptionId().intValue())) {
					Object[] vargs = new Object[] { btransmissionOption
							.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
							"transmissionOption.facade.error.storeTransmissionOption.duplicate",
							vargs, bsession);
				} else if ((btransmissionOption.getTransmissionOptionId() != null)
						&& !DataAccessHelper.objectExists(btransmissionOption,
								"transmissionOptionId", btransmissionOption
										.getTransmissionOptionId(), bsession,
								session)) {
					// An id with no stored row is cleared, so saveOrUpdate sees a null identifier
					// and inserts the object as new instead of updating a row that does not exist.
					btransmissionOption.setTransmissionOptionId(null);
				}
			}
			// The last-update stamps are set on every path, creation included, so a new row gets
			// both creation and update times.
			btransmissionOption.setLastUpdateBy(bsession.getBuser().getUserId());
			btransmissionOption
					.setLastUpdateDatetime(new java.sql.Timestamp(System
							.currentTimeMillis()));
			session.saveOrUpdate(btransmissionOption);
			
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				// The transaction handed over is still null if the failure happened before
				// beginTransaction ran.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
	            getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// A CatalogException from the checks above is rethrown unchanged, so its own key
			// (duplicate or privilege) reaches the caller instead of the generic store key.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = new Object[] { btransmissionOption.getName() };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.storeTransmissionOption",
					vargs, e, bsession);

		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { btransmissionOption.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.storeTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		// Returns the same object that was passed in, now carrying the stamps set above.
		return btransmissionOption;
	}

	/**
	 * Deletes the row with the given object's id after the object's canDelete check. Only the id
	 * goes into the query delete; the object is not passed to session.delete. Returns true
	 * whenever no exception is thrown.
	 */
	public boolean deleteTransmissionOption(BtransmissionOption btransmissionOption,
			Bsession bsession) throws CatalogException {
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - btransmissionOption: "
					+ btransmissionOption.getName());
			trx = session.beginTransaction();
			if (!btransmissionOption.canDelete()) {
				Object[] vargs = new Object[] {
						getEnvironmentMgr().getMessageByLocale(
								"facade.privilege.action.delete", bsession),
						btransmissionOption.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
			}
			// sessionDelete gets the HQL text, the parameter name "id" and the id value, and
			// removes the row by query inside the open transaction.
			DataAccessHelper.sessionDelete(session, "from BtransmissionOption to where to.transmissionOptionId", "id",
					btransmissionOption.getTransmissionOptionId());
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
	            getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = new Object[] { btransmissionOption.getName() };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.deleteTransmissionOption",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.deleteTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Deletes by id: loads the option in the same transaction, applies canDelete to the loaded
	 * row, then removes it with the same query delete as the object overload.
	 */
	public boolean deleteTransmissionOption(Long transmissionOptionId, Bsession bsession)
			throws CatalogException {
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - transmissionOptionId: "
					+ transmissionOptionId);
			trx = session.beginTransaction();

			// now retrieve the object
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("transmissionOptionId", "=", transmissionOptionId);
            searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			BtransmissionOption btransmissionOption = null;

			// now execute
			List<BtransmissionOption> transmissionOptionList = (List<BtransmissionOption>)DataAccessHelper.executeQuery(bsession, session, new BtransmissionOption(), searchCriteria, sortCriteria);
			// Same exactly-one-row rule as getTransmissionOption; zero or several matches leave
			// btransmissionOption null.
			if (transmissionOptionList.size() == 1) {
				btransmissionOption = transmissionOptionList.get(0);
			}		
			// A missing row is reported as a privilege error rather than as not found, with an
			// empty string standing in for the name.
			if ((btransmissionOption == null)
					|| !btransmissionOption.canDelete()) {
				Object[] vargs = new Object[] {
						getEnvironmentMgr().getMessageByLocale(
								"facade.privilege.action.delete", bsession),
						((btransmissionOption == null) ? ""
								: btransmissionOption.getName()) };
				throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
			}
			// remove from session
			session.evict(btransmissionOption);
			// Flushes pending session work to the database before the query delete runs in the
			// same transaction.
			session.flush();
			DataAccessHelper.sessionDelete(session, "from BtransmissionOption to where to.transmissionOptionId", "id",
					transmissionOptionId);
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
	            getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = new Object[] { transmissionOptionId };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.deleteTransmissionOption",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.deleteTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}
	
    /**
     * Lists the master repositories that reference this option, each as "name (label)" and sorted
     * by name; an empty list means nothing refers to it.
     */
    public ArrayList<String> getTransmissionOptionDependencyList(Long transmissionOptionId, Bsession bsession) throws CatalogException {
        ArrayList<String> dependencyList = new ArrayList<String>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - transmissionOptionId: "
					+ transmissionOptionId);

        	ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
        	// Filters through the repository's btransmissionOption association path, so only
        	// repositories pointing at this id match.
        	SearchCriteria searchCriteria = new SearchCriteria("btransmissionOption.transmissionOptionId", "=", transmissionOptionId);
        	searchList.add(searchCriteria);        	
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
        	SortCriteria sortCriteria = new SortCriteria("name");
        	sortCriteria.setAscending();
        	sortList.add(sortCriteria);
        	
 			// execute
        	List<BmasterRepository> objList = (List<BmasterRepository>)DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);

			// Build the return list
        	Iterator<BmasterRepository> iter = objList.iterator();
        	// The label is localized for the session, with "Master Repository" given as the
        	// default text.
        	String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos", bsession, "Master Repository");
        	while (iter.hasNext()) {       		
        		BmasterRepository obj = iter.next();        		
        		// For a repository named "Main" with the default label, the entry is "Main (Master
        		// Repository)".
        		dependencyList.add(obj.getName() + " (" + objType + ")");        		
        	}
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { transmissionOptionId };
			throw new CatalogException(AUDIT_COMPONENT, "transmissionOption.facade.error.getTransmissionOptionDepedency", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
    			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { transmissionOptionId };
				throw new CatalogException(AUDIT_COMPONENT, "transmissionOption.facade.error.getTransmissionOptionDepedency", vargs,
						e, bsession);
			}
		}

        getLogger().log(Level.INFO, "Exit");
        return dependencyList;
	}


    
    
	/**
	 * Works on a raw JDBC connection in three steps: count the rows the permission clause allows,
	 * fetch the ids on the requested page with row_number(), then load those objects through
	 * getTransmissionOptionListLite in page order.
	 */
	public PagedArrayList<BtransmissionOption> getPagedTransmissionOptionList(Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
		PagedArrayList<BtransmissionOption> listObject = new PagedArrayList<BtransmissionOption>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			getLogger().log(Level.INFO, "Enter");
			
			//determine total count
			long count = 0;
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_TRANSMISSION_OPTION obj";
			// The same permission clause is appended as WHERE to both the count query and the page
			// query, so the total and the page rows cover the same rows.
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new BtransmissionOption(), "obj", "TRANSMISSION_OPTION_ID", true, bsession);
			if (permissionClause != null && permissionClause.length() > 0) {
				countQuery += " WHERE " + permissionClause;
			}
			
			getLogger().log(Level.INFO, "countQuery=" + countQuery);
			int parameterIndex=1;
			st = conn.prepareStatement(countQuery);
			rs = st.executeQuery();
			if (rs != null) {
				// A null COUNT value becomes 0, so the page query is skipped.
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()) {
						count = 0;
					}
				}
				rs.close();
			}			
			st.close();
			conn.commit();

			//form page object
			listObject.setPages(count, currentPage == null ? 1 : currentPage, rowsPerPage == null ? 0 : rowsPerPage);

			// With a count of zero, no page query runs and the caller gets an empty list that
			// still carries the page settings.
			if (count > 0) {
				//query the paged ids
				String query = "with PagedResult as ( SELECT obj.TRANSMISSION_OPTION_ID, row_number() over (order by "; 
				
				// the sort by; only a plain column name is put into the SQL
				if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("\\w+")) {
					query += "obj." + sortBy;
					if (sortAsc) {
						query += " ASC";
					} else {
						query += " DESC";
					}
				} else {
					query += "obj.NAME ASC";
				}
				
				query += " ) as RowNumber FROM B_TRANSMISSION_OPTION obj";
				if (permissionClause != null && permissionClause.length() > 0) {
					query += " WHERE " + permissionClause;
				}
				query += ") select * from PagedResult where ";			
				// SQL BETWEEN includes both ends, so the rows at getStartRow and getEndRow are
				// both returned.
				query += "RowNumber between ? and ? ";			
				
				getLogger().log(Level.INFO, "query=" + query);
				parameterIndex=1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, listObject.getStartRow());
				st.setLong(parameterIndex++, listObject.getEndRow());
				// set ids
				ArrayList<Long> idList = null;
				rs = st.executeQuery();
				if (rs != null) {
					idList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						// Null ids are skipped so they never reach the IN lookup.
						if (!rs.wasNull()) {
							idList.add(new Long(longVal));
						}
					}
					rs.close();
				}	
				st.close();
				conn.commit();
				//form object array list
				if (idList != null && idList.size() > 0) {
					// The lite query has no sort, so objects are read back from the map by walking
					// idList, which keeps the row_number order of the page.
					HashMap<Long, BtransmissionOption> objMap = getTransmissionOptionListLite(bsession, idList);
					for (Long id : idList) {
						BtransmissionOption obj = objMap.get(id);
						if (obj != null) {
							// Logins are fetched only when missing but an id is present, using the
							// same open connection as the paging queries.
							if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null)
								obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), conn));
							
							if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null)
								obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), conn));
							
							// Ids that produced no object in the map are left out, so a page can
							// hold fewer rows than the range asked for.
							listObject.add(objMap.get(id));
						}							
					}
				}			
			}			
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { };
			throw new CatalogException(AUDIT_COMPONENT,
					"transmissionOption.facade.error.getTransmissionOption",
					vargs, e, bsession);
		} finally {
			// The result set and statement are closed again here, with errors ignored, so an
			// exception part-way through still releases them.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
        getLogger().log(Level.INFO, "Exit");
		return listObject;
	}

	/**
	 * Loads the options whose ids appear in listOfIds with one IN query and keys them by id; ids
	 * with no row are absent from the map, and a repeated id yields one entry.
	 */
	public HashMap<Long, BtransmissionOption> getTransmissionOptionListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
		HashMap<Long, BtransmissionOption> returnMap = new HashMap<Long, BtransmissionOption>();
		List<BtransmissionOption> objList = new ArrayList<BtransmissionOption>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("transmissionOptionId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);	
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // now execute
			objList = (List<BtransmissionOption>)DataAccessHelper.executeQuery(bsession, session, new BtransmissionOption(), searchCriteria, sortCriteria);
			if (objList != null && objList.size() > 0) {
				for (BtransmissionOption obj: objList) {
					// A later row with the same id would replace the earlier one, so each id maps
					// to one object.
					returnMap.put(obj.getTransmissionOptionId(), obj);
				}
			}
			
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
	            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException(AUDIT_COMPONENT,
						"transmissionOption.facade.error.getTransmissionOption",
						vargs, e, bsession);
			}
		}
        getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}
	
	/**
	 * Transmits a file to the given transmission site.
	 * 
	 * @param filepath
	 * @param fileName
	 * @param isWebDavDemandware
	 * @param transmissionId
	 * @param bsession
	 * @return null on success, otherwise an error message or the transmission log
	 * @throws RemoteException
	 */
	public String transmitExportFile(String filepath, String fileName,
			boolean isWebDavDemandware,
			Long transmissionId, Bsession bsession)
			throws RemoteException {
		
		String msg = "Failed to transmit File";
		// A missing file name or path returns at once, before any lookup or transmission is tried.
		if (fileName == null || fileName.length() == 0)
			return "No file specified";
		if (filepath == null || filepath.length() == 0)
			return "No file specified";
		if (transmissionId == null || transmissionId <= 0)
			msg = "No transmission site specified";

		// Get the transmission option
		BtransmissionOption transObj = null;
		try {
			// A lookup failure returns a message instead of throwing; a lookup that finds no
			// single row gives null, which the check below handles.
			transObj = getInstance().getTransmissionOption(transmissionId, bsession);
		} catch (Exception e) {
			msg = "Failed to find transmission site";
			return msg;
		}

		// At this point we are going to transmit the requested file.
		TransmitCatalog transmit = new TransmitCatalog();
		// TransmitCatalog takes a list of file names, so the single file is wrapped in a
		// one-element Vector.
		Vector<String> files = new Vector<String>();
		files.add(fileName);
		if (transObj != null) {
			// The boolean flag is passed through to TransmitCatalog unchanged, together with the
			// directory path and the loaded option.
			boolean t = transmit.transmitFile(files, filepath, transObj, isWebDavDemandware);
			if (t) {
				msg = null;
			} else {
				// On failure the transmission log becomes the return value, so callers tell
				// success apart only by a null result.
				msg = transmit.getTransmissionLog();
			}
		} else {
			msg = "Failed to find transmission site";
		}
		return msg;
	} //transmitExportFile
	
}
