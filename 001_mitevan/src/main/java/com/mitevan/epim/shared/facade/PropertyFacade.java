package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyTemplate;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/*
 * This class is a facade for maintaining and retrieving properties, property templates, and
 * property rules information in the database.
 */

public class PropertyFacade extends BaseFacade {

	//
	// Instance Variables.
	//

	/**
	 * Hibernate session factory.
	 */
	private SessionFactory factory;
	/**
	 * The audit component.
	 */
	private static final String AUDIT_COMPONENT = "property.facade";

	//
	// Private variables that hold the instance.
	//

	/**
	 * A private static variable for our class instance.
	 */
	private static PropertyFacade instance_ = new PropertyFacade();

	/**
	 * Constructor for the facade class: instantiates our session factory.
	 * 
	 */
	private PropertyFacade() {

		// If the factory lookup throws, the exception is dropped and factory stays null. Every
		// CustomHibernateSession in this instance is then built from that null value.
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {

		}
	}

	/**
	 * Gets the single instance of our class.
	 * 
	 * @return the instance.
	 */
	public static PropertyFacade getInstance() {

		// The shared instance is created when the class loads, so its factory lookup happens only
		// once.
		return instance_;
	}

	/**
	 * Creates a new instance of our class.
	 * 
	 * @return the new instance.
	 */
	public static PropertyFacade getNewInstance() {
		// Each new instance repeats the factory lookup in its constructor.
		return new PropertyFacade();
	}

	//
	// PUBLIC METHODS
	//

	/*
	 * Gets a property template from the database by the propertyTemplateId.
	 * 
	 * @param propertyTemplateId - ID to use as search criteria.
	 * 
	 * @return BpropertyTemplate object or null if one could not be found.
	 */
	public BpropertyTemplate getPropertyTemplate(Long propertyTemplateId, Bsession bsession)
			throws CatalogException {

		BpropertyTemplate bPropertyTemplate = null;

		CustomHibernateSession chSession = null;

		List<BpropertyTemplate> propertyTemplateList;
		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearchCriteria;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter - propertyTemplateId: " + propertyTemplateId);

			// The session is opened before this check, so an early return still goes through
			// finally and closes it.
			if (propertyTemplateId == null) {
				return null;
			}

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			mySearchCriteria = new SearchCriteria("propertyTemplateId", "=", propertyTemplateId);
			searchCriteria.add(mySearchCriteria);

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyTemplateList = (List<BpropertyTemplate>) DataAccessHelper.executeQuery(bsession,
					session, new BpropertyTemplate(), searchCriteria, sortCriteria);

			//
			// Retrieve the object.
			//

			if ((propertyTemplateList != null) && (propertyTemplateList.size() == 1)) {
				// Exactly one match is required; no match or several matches give null.
				bPropertyTemplate = propertyTemplateList.get(0);
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
					new Object[] { propertyTemplateId }, e, bsession);
		} finally {

			// Closing is done in finally so it also runs after the early null return. A close
			// failure is thrown from the finally block, and in Java that replaces any exception or
			// return value coming from the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
						new Object[] { propertyTemplateId }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return bPropertyTemplate;
	}

	/*
	 * Gets a property template from the database by the property name.
	 * 
	 * @param propertyTemplateName - Name to use as search criteria.
	 * 
	 * @return BpropertyTemplate object or null if one could not be found.
	 */
	public BpropertyTemplate getPropertyTemplate(String propertyTemplateName, Bsession bsession)
			throws CatalogException {

		BpropertyTemplate bPropertyTemplate = null;

		CustomHibernateSession chSession = null;

		List<BpropertyTemplate> propertyTemplateList;
		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearchCriteria;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO,
					"Enter - propertyTemplateName: " + propertyTemplateName);

			if (propertyTemplateName == null) {
				return null;
			}

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			mySearchCriteria = new SearchCriteria("propertyName", "=", propertyTemplateName);
			searchCriteria.add(mySearchCriteria);

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyTemplateList = (List<BpropertyTemplate>) DataAccessHelper.executeQuery(bsession,
					session, new BpropertyTemplate(), searchCriteria, sortCriteria);

			//
			// Retrieve the object.
			//

			if (propertyTemplateList.size() == 1) {
				// Exactly one template must carry the name; no match or several matches give null.
				bPropertyTemplate = propertyTemplateList.get(0);
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
					new Object[] { propertyTemplateName }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
						new Object[] { propertyTemplateName }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return bPropertyTemplate;
	}

	/*
	 * Gets all property templates from the database.
	 * 
	 * @return a list of BpropertyTemplate objects.
	 */
	public List<BpropertyTemplate> getPropertyTemplateList(Bsession bsession) throws CatalogException {

		List<BpropertyTemplate> propertyTemplateList = new ArrayList<BpropertyTemplate>();

		CustomHibernateSession chSession = null;

		ArrayList<SearchCriteria> searchCriteria;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter");

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyTemplateList = (List<BpropertyTemplate>) DataAccessHelper.executeQuery(bsession,
					session, new BpropertyTemplate(), searchCriteria, sortCriteria);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplateList",
					new Object[0], e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplateList",
						new Object[0], e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyTemplateList;
	}

	/**
	 * Stores an updated version of a property template in the database.
	 * 
	 * @param bpropertyTemplate
	 *            - the object.
	 * @return the bpropertyTemplate but if an insert occurred the propertyTemplateId is now set.
	 */
	public BpropertyTemplate storePropertyTemplate(BpropertyTemplate bpropertyTemplate,
			Bsession bsession) throws CatalogException {

		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// A null template returns null before any transaction starts. The finally block still
			// runs, which is why the close-failure message guards against null.
			if (bpropertyTemplate == null) {
				return null;
			}

			this.getLogger().log(
					Level.INFO,
					"Enter - bpropertyTemplate: "
							+ bpropertyTemplate.getPropertyName());

			//
			// Start the transaction.
			//

			trx = session.beginTransaction();

			//
			// Check if key or non-key data already exists in another object.
			//

			// verify that this property template name does not exist
			if ((bpropertyTemplate.getPropertyTemplateId() == null)
					&& (DataAccessHelper.objectExists(bpropertyTemplate, "propertyName",
							bpropertyTemplate.getName(), bsession, session))) {

				// A new template, one without an id, may not reuse a name that is already stored.
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate.duplicate",
						new Object[] { bpropertyTemplate.getName() }, bsession);

			} else {

				// validate that the property template name does not exist for another property template id
				if (bpropertyTemplate.getPropertyTemplateId() != null) {

					// For a stored template the name check goes through the name lookup, which
					// yields null unless exactly one template has that name. A match is a
					// duplicate only when its id differs from this template's id.
					BpropertyTemplate duplicate = getPropertyTemplate(bpropertyTemplate
							.getName(), bsession);

					if ((duplicate != null)
							&& (duplicate.getPropertyTemplateId().intValue() != bpropertyTemplate
									.getPropertyTemplateId().intValue())) {

						throw new CatalogException(
								"property.facade",
								"property.facade.error.storePropertyTemplate.duplicate",
								new Object[] { bpropertyTemplate.getName() },
								bsession);
					}

					// validate that the property template id exists
					if ((bpropertyTemplate.getPropertyTemplateId() != null)
							&& !DataAccessHelper.objectExists(bpropertyTemplate,
									"propertyTemplateId", bpropertyTemplate
											.getPropertyTemplateId(), bsession,
									session)) {
						// An id that is set but has no stored row is cleared, so saveOrUpdate
						// inserts a new row and assigns a new id instead of updating a missing
						// one. The returned object then carries the new id.
						bpropertyTemplate.setPropertyTemplateId(null);
					}
				}
			}

			//
			// Save.
			//

			session.saveOrUpdate(bpropertyTemplate);

			//
			// Commit the transaction.
			//

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try {
				// trx is still null if the failure came before beginTransaction. Errors while
				// handling the session are only logged, so the original exception is the one that
				// propagates.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
						"Session EXCEPTION:  " + ee.getMessage());
			}

			// CatalogExceptions, such as the duplicate-name errors above, are rethrown unchanged
			// so their message key reaches the caller. Other failures are wrapped.
			if (e instanceof CatalogException) {

				throw (CatalogException) e;
			} else {

				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate", new Object[] { bpropertyTemplate
								.getName() }, e, bsession);
			}
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate", new Object[] { (bpropertyTemplate == null) ? ""
								: bpropertyTemplate.getName() }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return bpropertyTemplate;
	}

	/**
	 * Gets a property from the database by its propertyId.
	 * 
	 * @param propertyId
	 *            - ID to use as search criteria.
	 * @return the property or null if it could not be found.
	 */
	public Bproperty getProperty(Long propertyId, Bsession bsession) throws CatalogException {

		// With includeValue false the lazy property values are not loaded here.
		return getProperty(propertyId, false, bsession);
	}

	/** Retrieves a single B property based on the passed id 
	 * @param propertyId property id
	 * @param includeValue if <code>true</code> the property values are loaded while the session is still open.
	 * @param bsession schema session
	 * @return Bproperty object found
	 * @throws CatalogException 
	 */
	public Bproperty getProperty(Long propertyId, boolean includeValue, Bsession bsession) throws CatalogException {

		Bproperty bproperty = null;

		CustomHibernateSession chSession = null;

		List<Bproperty> propertyList;
		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearchCriteria;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter - getProperty propertyId: " + propertyId);

			if (propertyId == null) {
				return null;
			}

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			mySearchCriteria = new SearchCriteria("propertyId", "=", propertyId);
			searchCriteria.add(mySearchCriteria);

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyList = (List<Bproperty>) DataAccessHelper.executeQuery(bsession, session,
					new Bproperty(), searchCriteria, sortCriteria);

			//
			// Retrieve the object.
			//

			if ((propertyList != null) && (propertyList.size() == 1)) {
				bproperty = propertyList.get(0);
			}
			//force lazy to load within session
            if (includeValue && bproperty!=null) {              
                // The loop body is empty on purpose. Walking the lazy value collection makes
                // Hibernate load it while the session is still open, so the caller can read the
                // values after closeIfLocal has run. Without the loop the values would only be
                // loaded on first access, which may come after the session is gone.
                for (BpropertyValue propValue:bproperty.getBpropertyValues()) {
                }
            }

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
					new Object[] { propertyId }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
						new Object[] { propertyId }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return bproperty;
	}

	/**
	 * Gets a property from the database based on the propertyName and objectId.
	 * 
	 * @param propertyName
	 *            - Name to use as search criteria.
	 * @param objectId
	 *            - ID to use as search criteria.
	 * @return the property or null if it could not be found.
	 */
	public Bproperty getProperty(String propertyName, String objectType, Long objectId,
			Bsession bsession) throws CatalogException {

		Bproperty bproperty = null;

		CustomHibernateSession chSession = null;

		List<Bproperty> propertyList;
		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearchCriteria;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger()
					.log(Level.INFO, "Enter - getProperty propertyName: " + propertyName);

			if ((propertyName == null) || (objectType == null) || (objectId == null)) {
				return null;
			}

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			mySearchCriteria = new SearchCriteria("propertyName", "=", propertyName);
			searchCriteria.add(mySearchCriteria);

			mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
			searchCriteria.add(mySearchCriteria);

			mySearchCriteria = new SearchCriteria("objectId", "=", objectId);
			searchCriteria.add(mySearchCriteria);

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyList = (List<Bproperty>) DataAccessHelper.executeQuery(bsession, session,
					new Bproperty(), searchCriteria, sortCriteria);

			//
			// Retrieve the object.
			//

			if ((propertyList != null) && (propertyList.size() == 1)) {
				bproperty = propertyList.get(0);
				// The found property is evicted so it is detached from the session, and later
				// changes by the caller are not tracked or flushed by this session.
				session.evict(bproperty);
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
					new Object[] { propertyName }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyTemplate",
						new Object[] { propertyName }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return bproperty;
	}

	/**
	 * Looks up the ids of all properties with the same name, object type and object id. For a new
	 * property any match throws. For a stored property it returns true only when a property with
	 * another id shares that triple. Example: property 12 on object 5, matching rows 12 and 30
	 * gives true; only row 12 gives false.
	 */
	boolean checkPropertyNameDuplicate(Bproperty property, Bsession bsession, Session session)
			throws Exception {
		boolean isPropertyNameDuplicate = false;
		this.getLogger().log(Level.INFO,
				"Enter - checkPropertyNameDuplicate, property name: " + property.getPropertyName());
		//create the search Criteria
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

		SearchCriteria mySearchCriteria = null;
		mySearchCriteria = new SearchCriteria("propertyName", "=", property.getPropertyName());
		searchCriteriaList.add(mySearchCriteria);

		mySearchCriteria = new SearchCriteria("objectType", "=", property.getObjectType());
		searchCriteriaList.add(mySearchCriteria);

		mySearchCriteria = new SearchCriteria("objectId", "=", property.getObjectId());
		searchCriteriaList.add(mySearchCriteria);

		//create the sort Criteria
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

		//create the selectionSqlStr
		StringBuffer selectSqlStrBuf = new StringBuffer("select obj.propertyId ");

		//execute the query
		List<?> propertyIdList = DataAccessHelper.executeQueryWithSelect(bsession, session,
				new Bproperty(), selectSqlStrBuf,
				searchCriteriaList, sortCriteria);

		// A null or negative id marks a property not yet stored; storeProperty turns a negative id
		// into null just before saving. For such a property any row with the same name, object
		// type and object id is a duplicate. The method throws here, with the
		// storePropertyTemplate.duplicate key, instead of returning true.
		if ((property.getPropertyId() == null) || (property.getPropertyId() < 0)) {
			if ((propertyIdList != null) && (propertyIdList.size() > 0)) {
				isPropertyNameDuplicate = true;

				//Throw the duplication CatalogExcepion here
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate.duplicate",
						new Object[] { property.getPropertyName() }, bsession);
			}
		} else {
			// For an existing property, any matching id other than its own is a duplicate.

			if ((propertyIdList != null) && (propertyIdList.size() > 0)) {
				Long tmpPropId = null;
				for (Iterator<?> propertyIdListIterator = propertyIdList.iterator(); propertyIdListIterator
						.hasNext();) {
					tmpPropId = (Long) propertyIdListIterator.next();
					// The property's own row is skipped by comparing ids, and the first foreign id
					// ends the search.
					if (tmpPropId.longValue() != property.getPropertyId().longValue()) {
						isPropertyNameDuplicate = true;
						break;
					}
				}
			}

		}

		return isPropertyNameDuplicate;
	}

	/**
	 * Stores an updated version of a property in the database.
	 * 
	 * @param property
	 *            - the object.
	 * @return the property but if an insert occurred the propertyId is now set.
	 */
	public Bproperty storeProperty(Bproperty property, Bsession bsession) throws CatalogException {

		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (property == null) {
				return null;
			}

			this.getLogger().log(
					Level.INFO, "Enter - storeProperty, property name: " + property.getPropertyName());

			//Check if key or non-key data already exists in another object.
			if (checkPropertyNameDuplicate(property, bsession, session)) {
				// Only reached for a stored property whose name is already used by another id on
				// the same object. A new property that clashes has already thrown inside
				// checkPropertyNameDuplicate, with a different message key. The check runs before
				// the transaction begins.
				throw new CatalogException("property.facade",
						"property.facade.error.storeProperty.duplicate",
						new Object[] { property.getPropertyName() }, bsession);
			}

			//
			// Start the transaction.
			//

			trx = session.beginTransaction();

			//
			// Save.
			//
			// a negative id is cleared so that the object gets inserted
			if (property.getPropertyId() != null && property.getPropertyId().longValue() < 0) {
				property.setPropertyId(null);
			}

			session.saveOrUpdate(property);

			//
			// Commit the transaction.
			//

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
						"Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {

				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate",
						new Object[] { property.getPropertyName() }, e, bsession);
			}
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyTemplate", new Object[] { (property == null) ? ""
								: property.getPropertyName() }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return property;
	}

	/**
	 * Stores an updated version of a property value in the database.
	 * 
	 * @param propertyValue
	 *            - the object.
	 * @return the property value.
	 */
	public BpropertyValue storePropertyValue(BpropertyValue propertyValue, Bsession bsession)
			throws CatalogException {

		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (propertyValue == null) {
				return null;
			}

			this.getLogger().log(
					Level.INFO, "Enter - storePropertyValue, property value: "
							+ propertyValue.getPropertyValue());

			//
			// Start the transaction.
			//

			trx = session.beginTransaction();

			//
			// Save.
			//
			// a negative id is cleared so that the object gets inserted
			if (propertyValue.getPropertyValueId() != null
					&& propertyValue.getPropertyValueId().longValue() < 0) {
				propertyValue.setPropertyValueId(null);
			}

			session.saveOrUpdate(propertyValue);

			//
			// Commit the transaction.
			//

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
						"Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyValue",
						new Object[] { propertyValue.getPropertyValue() }, e, bsession);
			}
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade",
						"property.facade.error.storePropertyValue", new Object[] { (propertyValue == null) ? ""
								: propertyValue.getPropertyValue() }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValue;
	}

	/**
	 * Delete a property from the DB.
	 * 
	 * @param bproperty
	 * @return true if successful delete.
	 * @throws CatalogException
	 */
	public boolean deletePropertyTemplate(Bproperty bproperty, Bsession bsession)
			throws CatalogException {

		// The method either returns true or throws; false is never returned.
		boolean success = false;

		// Checked before any session is opened. A missing property or id is an error, not a false
		// result.
		if ((bproperty == null) || (bproperty.getPropertyId() == null)) {

			this.getLogger().severe("the given property is null or its id is null.");

			throw new CatalogException("property.facade",
					"property.facade.error.deletePropertyInvalidProfile", new Object[0], bsession);
		}

		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().finest(
					"Start Delete - bproperty: " + bproperty.getPropertyName());

			//
			// Start the transaction.
			//

			trx = session.beginTransaction();

			//
			// Delete.
			//

			session.delete(bproperty);

			//
			// Commit the transaction.
			//

			DataAccessHelper.commitHibernateTrx(trx);

			success = true;

		} catch (Exception e) {

			this.getLogger().severe("EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
						"Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				throw new CatalogException("property.facade",
						"property.facade.error.deleteProperty", new Object[] { bproperty
								.getPropertyName() }, e, bsession);
			}
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().severe("EXCEPTION: - " + e.getMessage());
				this.getLogger().severe(e);

				throw new CatalogException("property.facade",
						"property.facade.error.deletePropertyTemplate", new Object[0], e, bsession);
			}
		}

		this.getLogger().finest("Exit");

		return success;
	}

	/**
	 * Delete a property template from the DB.
	 * 
	 * @param bpropertyTemplate
	 * @return true if successful delete.
	 * @throws CatalogException
	 */
	public boolean deletePropertyTemplate(BpropertyTemplate bpropertyTemplate, Bsession bsession)
			throws CatalogException {

		boolean success = false;

		// As with properties, a missing template or id throws before any session is opened.
		if ((bpropertyTemplate == null) || (bpropertyTemplate.getPropertyTemplateId() == null)) {

			this.getLogger().severe("the given property template is null or its id is null.");

			throw new CatalogException("property.facade",
					"property.facade.error.deletePropertyTemplateInvalidProfile", new Object[0],
					bsession);
		}

		Transaction trx = null;

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().finest(
					"Start Delete - bpropertyTemplate: " + bpropertyTemplate.getName());

			//
			// Start the transaction.
			//

			trx = session.beginTransaction();

			//
			// Delete.
			//

			session.delete(bpropertyTemplate);

			//
			// Commit the transaction.
			//

			DataAccessHelper.commitHibernateTrx(trx);

			success = true;

		} catch (Exception e) {

			this.getLogger().severe("EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
						"Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				throw new CatalogException("property.facade",
						"property.facade.error.deletePropertyTemplate", new Object[] { bpropertyTemplate
								.getName() }, e, bsession);
			}
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().severe("EXCEPTION: - " + e.getMessage());
				this.getLogger().severe(e);

				throw new CatalogException("property.facade",
						"property.facade.error.deletePropertyTemplate", new Object[0], e, bsession);
			}
		}

		this.getLogger().finest("Exit");

		return success;
	}

	/**
	 * Gets all the property values for a given object.
	 * 
	 * @param objectType
	 *            - name of the parent object that contains the property values.
	 * @param objectId
	 *            - ID of the parent object that contains the property values.
	 * @return a list of BpropertyValue objects.
	 */
	public List<BpropertyValue> getPropertyValueList(String objectType, Long objectId, Bsession bsession)
			throws CatalogException {

		List<BpropertyValue> propertyValueList = new ArrayList<BpropertyValue>();

		CustomHibernateSession chSession = null;

		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearch;
		ArrayList<SortCriteria> sortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(
					Level.INFO, "Enter objectType: " + objectType + " objectId: " + objectId);

			//
			// Validate input.
			//

			if (objectType == null) {
				// Only objectType is required; a null objectId is still passed on to the query.
				return propertyValueList;
			}

			//
			// Create Search Criteria.
			//

			searchCriteria = new ArrayList<SearchCriteria>();

			mySearch = new SearchCriteria("objectType", "=", objectType);
			searchCriteria.add(mySearch);

			mySearch = new SearchCriteria("objectId", "=", objectId);
			searchCriteria.add(mySearch);

			//
			// Create Sort Criteria.
			//

			sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyValueList = (List<BpropertyValue>) DataAccessHelper.executeQuery(bsession, session,
					new BpropertyValue(), searchCriteria, sortCriteria);

			Iterator<BpropertyValue> propertyValueIterator = propertyValueList.iterator();

			while (propertyValueIterator.hasNext()) {

				BpropertyValue propertyValue = propertyValueIterator.next();

				// detach the property and the value from the session
				session.evict(propertyValue.getBproperty());

				session.evict(propertyValue);
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
					new Object[] { objectType, objectId }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
						new Object[] { objectType, objectId }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValueList;
	}

	/**
	 * Gets all the property values for the given properties.
	 * 
	 * @param bpropertyList
	 *            - list of properties.
	 * @param objectType
	 *            - name of the parent object that contains the property values.
	 * @return a list of BpropertyValue objects, or null if no properties are given.
	 */
	public List<BpropertyValue> getPropertyValueList(List<Bproperty> bpropertyList,
			String objectType, Bsession bsession) throws CatalogException {

		return getPropertyValueList(bpropertyList, objectType, bsession, null);
	}

	public List<BpropertyValue> getPropertyValueList(List<Bproperty> bpropertyList,
			String objectType, Bsession bsession, Session sessionToUse) throws CatalogException {

		List<BpropertyValue> propertyValueList = new ArrayList<BpropertyValue>();

		CustomHibernateSession chSession = null;

		// A null or empty list returns null, not an empty list, so callers must check for null.
		if ((bpropertyList == null) || (bpropertyList.size() <= 0)) {

			return null;
		}

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter .......");

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria mySearch = null;

			Bproperty propObj = null;

			for (int i = 0; i < bpropertyList.size(); i++) {

				propObj = bpropertyList.get(i);

				mySearch = new SearchCriteria("bproperty.propertyId", "=", propObj.getPropertyId());
				mySearch.setGroupSameKeys(false);
				searchCriteriaList.add(mySearch);
			}

			//
			// Create Sort Criteria.
			//

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyValueList = (List<BpropertyValue>) DataAccessHelper.executeQuery(bsession, session,
					new BpropertyValue(), searchCriteriaList, sortCriteria);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
					new Object[] {}, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
						new Object[] {}, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValueList;
	}

	/**
	 * Gets all the property values for a given object.
	 * 
	 * @param objectId
	 *            - ID of the parent object that contains the property values.
	 * @return a list of BpropertyValue objects.
	 */
	public List<BpropertyValue> getPropertyValueListByObjId(Long objectId, String objectType,
			Bsession bsession, Session sessionToUse) throws CatalogException {

		List<BpropertyValue> propertyValueList = new ArrayList<BpropertyValue>();

		CustomHibernateSession chSession = null;

		if (objectId == null)
			return null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter .......");

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria mySearch = null;

			mySearch = new SearchCriteria("objectId", "=", objectId);
			mySearch.setGroupSameKeys(false);
			searchCriteriaList.add(mySearch);

			//
			// Create Sort Criteria.
			//

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			propertyValueList = (List<BpropertyValue>) DataAccessHelper.executeQuery(bsession, session,
					new BpropertyValue(), searchCriteriaList, sortCriteria);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
					new Object[] {}, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
						new Object[] {}, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValueList;
	}

	/**
	 * Gets all the property values for a given object.
	 * 
	 * @param bpropertyList
	 *            - list of properties .
	 * @param objectId
	 *            - ID of the parent object that contains the property values.
	 * @param objectType
	 *            - name of the parent object that contains the property values.
	 * @return a list of BpropertyValue objects.
	 */
	public List<BpropertyValue> getPropertyValueList(List<Bproperty> bpropertyList,
			String objectType, Long objectId, Bsession bsession, Session sessionToUse)
			throws CatalogException {

		List<BpropertyValue> propertyValueList = new ArrayList<BpropertyValue>();

		CustomHibernateSession chSession = null;

		if ((bpropertyList == null) || (bpropertyList.size() <= 0)) {

			return null;
		}

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter .......");

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria mySearch = null;

			Bproperty propObj = null;

			for (int i = 0; i < bpropertyList.size(); i++) {

				propObj = bpropertyList.get(i);

				mySearch = new SearchCriteria("bproperty.propertyId", "=", propObj.getPropertyId());
				mySearch.setGroupSameKeys(false);
				searchCriteriaList.add(mySearch);
			}

			//
			// Create Sort Criteria.
			//

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			//
			// Setup the statement.
			//

			List<BpropertyValue> tempPropertyValueList = (List<BpropertyValue>) DataAccessHelper
					.executeQuery(bsession, session, new BpropertyValue(), searchCriteriaList,
							sortCriteria);

			if ((tempPropertyValueList != null) && (tempPropertyValueList.size() > 0)) {

				Iterator<BpropertyValue> iter = tempPropertyValueList.iterator();
				BpropertyValue pv;

				while (iter.hasNext()) {

					pv = iter.next();

					// Values come back for all the given properties and are filtered here to those
					// belonging to objectId. Values with a null objectId are dropped, and objectId
					// itself must be non-null once any value has an objectId.
					if ((pv.getObjectId() != null) && (pv.getObjectId().intValue() == objectId.intValue())) {

						propertyValueList.add(pv);
					}
				}
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
					new Object[] {}, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
						new Object[] {}, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValueList;
	}

	/**
	 * Gets all the properties that belong to a given object by the caller can specify if it want to get property from cache
	 * or not
	 * 
	 * @param objectType
	 *            - name of the parent object that contains the properties.
	 * @param objectId
	 *            - ID of the parent object that contains the properties.
	 * @param fromCacheFlag
	 *            - flag to indicate if we want to get the property from cache or not
	 * @return a list of Bproperty objects.
	 */
	public List<Bproperty> getPropertyList(String objectType, Long objectId, boolean fromCacheFlag,
			Bsession bsession) throws CatalogException {

		// Sorts by propertyName in ascending order.
		return getPropertyList(objectType, objectId, "propertyName", true, fromCacheFlag, bsession);
	}

	/**
	 * Gets all the properties that belong to a given object
	 * 
	 * @param objectType
	 *            - name of the parent object that contains the properties.
	 * @param objectId
	 *            - ID of the parent object that contains the properties.
	 * @return a list of Bproperty objects.
	 */
	public List<Bproperty> getPropertyList(String objectType, Long objectId, Bsession bsession)
			throws CatalogException {

		return getPropertyList(objectType, objectId, "propertyName", true, bsession);
	}

	/**
	 * Gets all the properties that belong to a given object.
	 * 
	 * @param objectType
	 *            - name of the parent object that contains the properties.
	 * @param objectId
	 *            - ID of the parent object that contains the properties.
	 * @param sortColumn
	 *            - property name to sort on, e.g. propertyName.
	 * @param ascendingInd
	 *            - selects ascending order if true.
	 * @return a list of Bproperty objects.
	 */
	public List<Bproperty> getPropertyList(String objectType, Long objectId, String sortColumn,
			boolean ascendingInd, Bsession bsession) throws CatalogException {

		// Reads from the cache by default.
		return getPropertyList(objectType, objectId, sortColumn, ascendingInd, true, bsession);
	}

	/**
	 * Gets all the properties that belong to a given object by the caller can specify if it want to get property from cache
	 * or not, and the order by the properties list is set is given by the caller - sortColumn and the sortcolumn is the data
	 * field of the `B_PROPERTY` object.
	 * 
	 * @param objectType
	 *            - name of the parent object that contains the properties.
	 * @param objectId
	 *            - ID of the parent object that contains the properties.
	 * @param sortColumn
	 *            - the data filed name of Bproperty to set the order of the list
	 * @param ascendingInd
	 *            - the boolean value to indicate the order
	 * @param fromCacheFlag
	 *            - flag to indicate if we want to get the property from cache or not
	 * @return a list of Bproperty objects.
	 */
	public List<Bproperty> getPropertyList(String objectType, Long objectId, String sortColumn,
			boolean ascendingInd, boolean fromCacheFlag, Bsession bsession)
			throws CatalogException {

		List<Bproperty> propertyList = new ArrayList<Bproperty>();

		CustomHibernateSession chSession = null;

		ArrayList<SearchCriteria> searchCriteria;
		SearchCriteria mySearch;
		ArrayList<SortCriteria> sortCriteriaList;
		SortCriteria curSortCriteria;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(
					Level.INFO, "Enter objectType: " + objectType + " objectId: " + objectId);

			//
			// Validate input.
			//

			if (objectId == null) {
				// A null objectId gives an empty list without touching the cache. A null
				// objectType is not checked and is used as given.
				return propertyList;
			}

			//
			// check to see this is in the cache;
			//

			List<Bproperty> propList = null;

			if (fromCacheFlag) {
				propList = DataCacheManager.getPropertyList(objectId, objectType);
			}

			// Without fromCacheFlag the cache is not read, but the list loaded from the database
			// is still written back to the cache at the end of this branch. That replaces whatever
			// was cached for this objectId and objectType, so a call with the flag off also
			// refreshes the cache for later callers.
			if (propList != null) {
				// Cached entries are copied into a new list, so adding to or removing from the
				// returned list does not change the cached list. The Bproperty elements themselves
				// are shared.
				propertyList.addAll(propList);
			} else if (propList == null) {
				//
				// Create Search Criteria.
				//

				searchCriteria = new ArrayList<SearchCriteria>();

				mySearch = new SearchCriteria("objectType", "=", objectType);
				searchCriteria.add(mySearch);

				mySearch = new SearchCriteria("objectId", "=", objectId);
				searchCriteria.add(mySearch);

				//
				// Create Sort Criteria.
				//

				sortCriteriaList = new ArrayList<SortCriteria>();

				curSortCriteria = new SortCriteria(sortColumn);
				curSortCriteria.setAscendingOrder(ascendingInd);
				sortCriteriaList.add(curSortCriteria);

				//
				// Setup the statement.
				//

				propertyList = (List<Bproperty>) DataAccessHelper.executeQuery(bsession, session,
						new Bproperty(), searchCriteria, sortCriteriaList);

				Bproperty property;

				List<Brule> propertyRuleList;
				List<BpropertyValue> propValList;

				for (Iterator<Bproperty> propertyIterator = propertyList.iterator(); propertyIterator
						.hasNext();) {

					property = propertyIterator.next();
					// Each property adds a rule lookup and a value lookup, each through a new
					// CustomHibernateSession. Example: a cache miss for 10 properties makes 21
					// lookups, one for the list plus two per property.
					propertyRuleList = getPropertyRuleList(property
							.getPropertyId(), bsession);
					// The rules are put into a HashSet, which does not keep the sequenceNum order
					// that the rule query returns.
					property.setBrules(new HashSet<Brule>(propertyRuleList));

					propValList = getPropertyValueList(property.getPropertyId(), bsession);

					// an empty set is used when no values are found
					if (propValList == null) {
						property.setBpropertyValues(new HashSet<BpropertyValue>());
					} else {
						property.setBpropertyValues(new HashSet<BpropertyValue>(propValList));
					}
				}

				//cache the list
				DataCacheManager.putPropertyList(objectId, objectType, propertyList);
			}
		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			throw new CatalogException("property.facade", "property.facade.error.getPropertyList",
					new Object[] { objectType, objectId }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyList",
						new Object[] { objectType, objectId }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyList;
	}

	/**
	 * Checks whether any property exists for the code set details of the given code set.
	 * 
	 * @param codeSetId
	 * @param bsession
	 * @return true if at least one property is found.
	 */
	public boolean containsCodeSetDetailProperty(long codeSetId, Bsession bsession)
			throws CatalogException {

		boolean result = false;

		CustomDbConnection customConnection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		this.getLogger().log(Level.INFO, "Enter objectType: BcodeSetDetail");

		//
		// Validate input.
		//

		if ("BcodeSetDetail" == null) {
			return false;
		}

		try {
			//
			// Open a connection and run the query.
			//

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			StringBuilder sqlStr = new StringBuilder();
			sqlStr
					.append("select top(1) p.PROPERTY_ID as propertyId from B_PROPERTY p INNER JOIN B_CODE_SET_DETAIL c ON ");
			sqlStr
					.append(" p.OBJECT_ID = c.CODE_SET_DETAIL_ID WHERE  p.OBJECT_TYPE=? AND c.CODE_SET_ID=?");
			pst = conn.prepareStatement(sqlStr.toString());
			pst.setString(1, "BcodeSetDetail");
			pst.setLong(2, codeSetId);

			rs = pst.executeQuery();
			if (rs != null && rs.next()) {
				result = true;
			}

		} catch (Exception e) {

			// Any failure, including a database error, is only logged. The method then returns
			// false, the same answer as when no property is found.
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

		} finally {

			// close cursor

			if (rs != null) {

				// Result set, statement and connection are closed in that order, each in its own
				// try block, so one failing close does not skip the others.
				try {
					rs.close();
				} catch (SQLException sqle) {
					// Ignore errors on close.
				}
			}

			if (pst != null) {

				try {
					pst.close();
				} catch (SQLException sqle) {
					// Ignore errors on close.
				}
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// Ignore errors on close.
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return result;
	}

	/**
	 * Gets all the rules that belong to a given property, ordered by the sequence number of their mappings.
	 * 
	 * @param propertyId
	 *            - ID of the property to search for rules.
	 * @return a list of Brule objects.
	 */
	public List<Brule> getPropertyRuleList(Long propertyId, Bsession bsession)
			throws CatalogException {

		List<Brule> propertyRuleList = new ArrayList<Brule>();

		CustomHibernateSession chSession = null;

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter propertyId: " + propertyId);

			//
			// Validate input.
			//

			if (propertyId == null) {
				return propertyRuleList;
			}

			//
			// Create query.
			//

			String sqlStr = "select mapping.brule from BruleMapping mapping where mapping.objectId = :propertyId AND mapping.objectType = 'Bproperty' order by mapping.sequenceNum";

			// The object type is fixed to 'Bproperty' inside the query and only the property id is
			// bound. Rules come back in the sequenceNum order of their mappings.
			Query q = session.createQuery(sqlStr);

			q.setParameter("propertyId", propertyId);

			//
			// Setup the statement.
			//

			propertyRuleList = q.list();

			// Each rule's conditions are iterated without being used so that the lazy condition
			// set is loaded inside this session. Callers read the conditions after this method has
			// closed its session.
			if (propertyRuleList != null) {

				// force lazy to load within session
				for (Iterator<Brule> iter = propertyRuleList.iterator(); iter.hasNext();) {

					Brule rule = iter.next();

					Iterator<Bcondition> conditionIter = rule.getBconditions().iterator();

					while (conditionIter.hasNext()) {

						conditionIter.next();
					}

				}
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			throw new CatalogException("property.facade", "property.facade.error.getPropertyRuleList",
					new Object[] { propertyId }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyRuleList",
						new Object[] { propertyId }, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyRuleList;
	}

	/**
	 * Gets all the property values for a given property.
	 * 
	 * @param propertyId
	 *            - ID of the property to search on.
	 * @return a list of BpropertyValue objects.
	 */
	public List<BpropertyValue> getPropertyValueList(Long propertyId, Bsession bsession)
			throws CatalogException {

		List<BpropertyValue> propertyValueList = new ArrayList<BpropertyValue>();

		CustomHibernateSession chSession = null;

		ArrayList<SearchCriteria> searchCriteriaList = null;
		SearchCriteria mySearch = null;
		ArrayList<SortCriteria> sortCriteria = null;

		if (propertyId == null) {

			// A null id returns null rather than an empty list; getPropertyList turns that null
			// into an empty set.
			return null;
		}

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter .......");

			searchCriteriaList = new ArrayList<SearchCriteria>();

			mySearch = new SearchCriteria("bproperty.propertyId", "=", propertyId);

			searchCriteriaList.add(mySearch);

			sortCriteria = new ArrayList<SortCriteria>();

			propertyValueList = (List<BpropertyValue>) DataAccessHelper.executeQuery(bsession, session,
					new BpropertyValue(), searchCriteriaList, sortCriteria);

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
					new Object[] {}, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("property.facade", "property.facade.error.getPropertyValueList",
						new Object[] {}, e, bsession);
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValueList;
	}

	/**
	 * Gets property value by the given object id and the given property id.
	 * 
	 * @param propertyId
	 *            - ID of the property .
	 * @param objectId
	 *            - ID of the object.
	 * @return the first matching BpropertyValue or null if none is found.
	 */
	public BpropertyValue getPropertyValue(Long propertyId, Long objectId, Bsession bsession,
			Session session) throws CatalogException {

		// Runs in the session the caller passes in: nothing is opened, closed or committed here,
		// and a failure is wrapped without any cleanup.
		BpropertyValue propertyValue = null;

		ArrayList<SearchCriteria> searchCriteriaList = null;
		SearchCriteria mySearch = null;
		SearchCriteria mySearch2 = null;
		ArrayList<SortCriteria> sortCriteria = null;

		if (propertyId == null)
			return null;

		try {

			this.getLogger().log(Level.INFO, "Enter .......");

			searchCriteriaList = new ArrayList<SearchCriteria>();

			mySearch = new SearchCriteria("bproperty.propertyId", "=", propertyId);

			searchCriteriaList.add(mySearch);

			mySearch2 = new SearchCriteria("objectId", "=", objectId);

			searchCriteriaList.add(mySearch2);

			sortCriteria = new ArrayList<SortCriteria>();

			List<BpropertyValue> propertyValueList = (List<BpropertyValue>) DataAccessHelper
					.executeQuery(bsession, session, new BpropertyValue(), searchCriteriaList,
							sortCriteria);

			if ((propertyValueList != null) && (propertyValueList.size() > 0)) {
				// No sort criteria are given, so when several values match, which one comes first
				// depends on the database.
				propertyValue = propertyValueList.get(0);
			}

		} catch (Exception e) {

			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw new CatalogException("property.facade", "property.facade.error.getPropertyValue",
					new Object[] {}, e, bsession);
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValue;
	}

	/**
	 * Gets property value by the given object id and the given property id.
	 * 
	 * @param propertyId
	 *            - ID of the property .
	 * @param objectId
	 *            - ID of the object.
	 * @return the first matching BpropertyValue or null if none is found.
	 */
	public BpropertyValue getPropertyValue(Long propertyId, Long objectId, Bsession bsession)
			throws CatalogException {

		BpropertyValue propertyValue = null;

		CustomHibernateSession chSession = null;

		if (propertyId == null) {

			return null;
		}

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().log(Level.INFO, "Enter .......");

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria mySearch = new SearchCriteria("bproperty.propertyId", "=", propertyId);
			searchCriteriaList.add(mySearch);
			SearchCriteria mySearch2 = new SearchCriteria("objectId", "=", objectId);
			searchCriteriaList.add(mySearch2);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			List<BpropertyValue> propertyValueList = (List<BpropertyValue>) DataAccessHelper
					.executeQuery(bsession, session, new BpropertyValue(), searchCriteriaList,
							sortCriteria);

			if ((propertyValueList != null) && (propertyValueList.size() > 0)) {
				propertyValue = propertyValueList.get(0);
			}

		} catch (Exception e) {

			this.getLogger().severe(" - EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);
			throw new CatalogException("property.facade", "property.facade.error.getPropertyValue",
					new Object[] { objectId.toString() }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				// Unlike most methods here, a close failure is only logged, so the value already
				// found is still returned.
				this.getLogger().log(Level.SEVERE, "--- EXCEPTION: " + e.getMessage());
			}
		}

		this.getLogger().log(Level.INFO, "Exit");

		return propertyValue;
	}

	public ArrayList<CustomPropertyRuleObject> getCustomPropertyRuleObjectList(String objectType,
			Long objectId, boolean includeRulePropertyMappings, boolean includeRuleConditions,
			Bsession bsession) throws CatalogException {

		ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

		CustomHibernateSession chSession = null;

		// A null type, a null id or an id of zero or less returns an empty list without opening a
		// session. This is also why objectId is always non-null in the catch block below.
		if ((objectType == null) || (objectId == null) || (objectId.longValue() <= 0)) {

			return customPropertyRuleObjectList;
		}

		try {

			// get a session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			this.getLogger().finest("Enter - objectId: " + objectId);

			//
			// Get the list of rule bmappings for the object.
			//

			List<BruleMapping> ruleMappingList = DataAccessHelper
					.getRuleMappingListForObject(objectType, objectId, includeRuleConditions,
							"Bproperty", bsession, session);

			//
			// Check if there are results.
			//

			if ((ruleMappingList != null) && (ruleMappingList.size() > 0)) {

				BruleMapping mapping;

				Brule rule = null;

				CustomPropertyRuleObject customPropRuleObj = null;

				Iterator<BruleMapping> mappingIter = ruleMappingList.iterator();

				while (mappingIter.hasNext()) {

					mapping = mappingIter.next();

					rule = mapping.getBrule();

					customPropRuleObj = new CustomPropertyRuleObject();

					customPropRuleObj.setRule(rule);

					//
					// Get the list of rule conditions.
					//

					List<Bcondition> conditionList = new ArrayList<Bcondition>();

					// Conditions are copied from the rule whatever includeRuleConditions is; that
					// flag is only passed to the mapping lookup.
					conditionList.addAll(rule.getBconditions());

					customPropRuleObj.setRuleConditionList(conditionList);

					//
					// Setup the property mappings of the rule.
					//

					if (includeRulePropertyMappings) {

						// This adds one more mapping lookup per rule, and only when
						// includeRulePropertyMappings is set.
						List<BruleMapping> propertyRuleMappingList = DataAccessHelper
								.getRuleMappingListForRule("Bproperty", rule
										.getRuleId(), bsession, session);

						customPropRuleObj.setPropertyRuleMappingList(propertyRuleMappingList);
					}

					// The rule's own properties are looked up with object type "Brule". This
					// overload reads from and writes to the property cache.
					List<Bproperty> calloutRulePropertyList = getPropertyList("Brule",
							rule.getRuleId(), bsession);

					customPropRuleObj.initCalloutRuleProperyMap(calloutRulePropertyList);

					customPropertyRuleObjectList.add(customPropRuleObj);
				}
			}

		} catch (Exception e) {

			this.getLogger().severe(" - EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);

			throw new CatalogException("property.facade", "property.facade.error.getCustomRuleObjectList",
					new Object[] { objectId.toString() }, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				this.getLogger().log(Level.SEVERE, "--- EXCEPTION: " + e.getMessage());
			}
		}

		this.getLogger().finest("Exit");

		return customPropertyRuleObjectList;
	}
}
