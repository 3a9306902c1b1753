package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.license.EPIMEncryptedCustomizationContent;
import com.mitevan.epim.shared.license.ProductKey;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bserver;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for repository lookups and deletes. Each public method opens its own
 * CustomHibernateSession or CustomDbConnection, closes it through closeIfLocal, and turns any
 * failure into a CatalogException under the "repository.facade" bundle.
 */
public class RepositoryFacade extends BaseFacade {
	
	/**
	 * Every CustomHibernateSession in this class is built from this factory.
	 */
	private SessionFactory factory;
	
	/**
	 * Lists the objects that depend on a master repository, as "name (type)" strings. Data sources
	 * come first, sorted by name, then import configs, then publication contexts. Example: "Feed A
	 * (Data Source)" when the localized label falls back to "Data Source". An empty list means
	 * nothing depends on it.
	 */
	public ArrayList<String> getMasterReposDependencyList(Long masterRepositoryId, Bsession bsession) throws CatalogException {
		
		ArrayList<String> dependencyList = new ArrayList<String>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			//** Search for DSNs that is attached to this master repository id
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
	
			//** set the sort order
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteria.setAscending();
			sortList.add(sortCriteria);
			
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(bsession, session, new BrmtDsn(), searchList, sortList);
			
			Iterator<BrmtDsn> iterDsn = dsnList.iterator();
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.dsn", bsession, "Data Source");
	
			while (iterDsn.hasNext()) {
				BrmtDsn obj = iterDsn.next();
				dependencyList.add(obj.getName() + " (" + objType + ")");
			}
			
			//** Check if repository is being used in Import Config
			ArrayList<String> icDependencyList = getRepoImportConfigDependencyList(masterRepositoryId, bsession);
			// Null or empty results from the helper lookups add nothing.
			if (icDependencyList != null && icDependencyList.size() > 0) {
				dependencyList.addAll(icDependencyList);
			}

			//** Check if repository is being used in a Publication Context
			ArrayList<String> pcDependencyList = getRepoPubContextDependencyList(masterRepositoryId, bsession);
			if (pcDependencyList != null && pcDependencyList.size() > 0) {
				dependencyList.addAll(pcDependencyList);
			}
			

		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { masterRepositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		}
		finally {
			// A close failure is also thrown as a CatalogException. Thrown from finally, it
			// replaces any exception already leaving the try block.
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { masterRepositoryId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}

	/**
	 * Get the names of the link relationships that use the given link relationship as nested parent or child.
	 * 
	 * @param linkRelId
	 * @return
	 * @throws CatalogException
	 */
	public ArrayList<String> getLinkRelationshipDependencyList(Long linkRelId, Bsession bsession) throws CatalogException {
		
		// Returns the link relationships whose display attributes use linkRelId as nested parent
		// or child, each as "name (Link Relationship)". A null linkRelId fails at intValue() and
		// surfaces as a CatalogException.
		ArrayList<String> dependencyList = new ArrayList<String>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			getLogger().log(Level.INFO, "Enter - linkRelId: " + linkRelId);
			
			String sql = "select name from b_link_relationship where link_relationship_id in (select link_relationship_id from b_link_display_attr where nested_parent_link_rel_id = "
					+ linkRelId.intValue() + " OR nested_child_link_rel_id = " + linkRelId.intValue() + ")";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			
			while (rs.next()) {
				String name = rs.getString(1);
				dependencyList.add(name + " (Link Relationship)");
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { linkRelId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		}
		finally {
			// Each close has its own try so one failing close does not skip the rest. Close errors
			// are discarded.
			try {
				if (rs != null) rs.close();
			}
			catch (Exception e) {}
			try {
				if (st != null) st.close();
			}
			catch (Exception e) {}
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e) {}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}

	/**
	 * Check if the master or customer repository can be added, based on the license limit.
	 * 
	 * @param repositoryType
	 * @return
	 * @throws CatalogException
	 */
	public boolean isLicenseLimitExceeded(int repositoryType, Bsession bsession) throws CatalogException  {
		// Returns true when the current repository count is already at or above the product-key
		// limit, meaning one more cannot be added. Example: masterLimit 5 with 5 master
		// repositories gives true, with 4 gives false. If no server is found, it returns false
		// without counting.
		boolean licenseLimitExceeded = false;
		
		//** declare session variables
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			SecurityFacade securityFacade = SecurityFacade.getInstance();
			Bserver server = securityFacade.getServer(bsession);
			
			if (server != null) {
				EPIMEncryptedCustomizationContent ck = null;
				if (server.getLicenseKey() == null) {
						// This exception is caught by the catch below and rewrapped under the
						// isLicenseLimitExceeded message key.
						Object[] vargs = new Object[0];
						throw new CatalogException("repository.facade", "error.license.key.invalid", vargs, bsession);				
				}
				
				ByteArrayInputStream inputStream = new ByteArrayInputStream(server.getLicenseKey());
				ck = EPIMEncryptedCustomizationContent.getInstance(inputStream);
	
				ProductKey pk = ck.getProductKey();
				int customerLimit = pk.getCustomerCatalogLimit();
				int masterLimit = pk.getMasterCatalogLimit();
				
				chSession = new CustomHibernateSession(factory);
				org.hibernate.Session session = chSession.getSession();
				trx = session.beginTransaction();
				
				// repository type 0 is master, 1 is customer
				String sql = "";
				if (repositoryType == 0) {
					sql = "select count(*) from BmasterRepository";
				}
				else if (repositoryType == 1) {
					sql = "select count(*) from BcustomerRepository";
				}
				Query query = session.createQuery(sql);
				List<?> countList = query.list();
	
				// count(*) yields a single row, which is read as an Integer.
				Integer count = (Integer) countList.get(0);
	
				DataAccessHelper.commitHibernateTrx(trx);
				
				// The test is >=, so reaching the limit already counts as exceeded.
				if (repositoryType == 0) {
					if (count.intValue() >= masterLimit) {
						licenseLimitExceeded = true;
					}
				}
				else if (repositoryType == 1) {
					if (count.intValue() >= customerLimit) {
						licenseLimitExceeded = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("repository.facade", "repository.facade.error.isLicenseLimitExceeded", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("repository.facade", "repository.facade.error.isLicenseLimitExceeded", vargs, e, bsession);
			}
		}
				
		return licenseLimitExceeded;
	}

	
	/**
	 * Returns null unless exactly one view has this id.
	 */
	public Bview getView(Long viewId, Bsession bsession) throws CatalogException {
		Bview bView = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("viewId", "=", viewId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	// leave it empty
			
			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteriaList, sortCriteria);

			// Both zero matches and more than one match leave the result null.
			if (viewList.size() == 1) {
				bView = viewList.get(0);
			}

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { viewId };
				throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return bView;
	}

	
	/** 
	 * get a list of BviewColumn with Bview loaded
	 * @param viewId
	 * @return
	 * @throws CatalogException
	 */
	public List<BviewColumn> getViewColumns(Long viewId, Bsession bsession) throws CatalogException
	{
		// Returns the columns of the view with no sort order requested. The list may be empty but
		// is not replaced by null here.
		List<BviewColumn> viewList = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bview.viewId", "=", viewId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	// leave it empty
			
			viewList = DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCriteriaList, sortCriteria);

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.getViewColumns", vargs, e, bsession);
		}
		
		getLogger().log(Level.INFO, "Exit");
		return viewList;
	}

	
	/**
	 * With a null masterRepository the name is matched across all repositories. If two views share
	 * the name, the result is null.
	 */
	public Bview getView(String viewName, BmasterRepository masterRepository, Bsession bsession) throws CatalogException {
		Bview bView = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("name", "=", viewName);
			searchCriteriaList.add(searchCriteria);
			
			if (masterRepository != null) {
				searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepository.getMasterRepositoryId());
				searchCriteriaList.add(searchCriteria);
			}
			
			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteriaList, sortCriteria);

			if (viewList.size() == 1) {
				bView = viewList.get(0);
			}

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewName };
			throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { viewName };
				throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return bView;
	}

	/**
	 * Remove the view and associated mapping that use it.
	 * 
	 * @param viewId
	 * @return
	 * @throws CatalogException
	 */
	public boolean deleteView(Long viewId, Bsession bsession) throws CatalogException {
	
		// Deletes a view. Rows that point at the view are removed or cleared first and the Bview
		// row last. It returns true when it finishes, and any failure is thrown instead of
		// returned as false.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		getLogger().log(Level.FINE, "Enter");
		
		String ifExistsStr = "";
		
		// Adding IF EXISTS to DROP VIEW on PostgreSQL
		if (DataAccessHelper.isPostgreSQL) {
			// The padding spaces keep the words apart, giving "DROP VIEW  IF EXISTS name".
			ifExistsStr = " IF EXISTS "; 
		}
		
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection(); 
			
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			//** Remove all BsyncOptionAttr that use this view
			DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", viewId);

			//** Remove all BviewColumn in this view
			DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", viewId);

			//** Remove all BprojectionSource that use this view
			DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", viewId);

			//** get the view just for check purposes whether the following DROP VIEW should be stopped.
			Bview bview = null;
			// The view is read after its dependents are deleted but before its own row, because
			// getFqname is needed for the DROP VIEW statements below.
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
			searchCriteria.add(mySearchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
			if (viewList.size() == 1) {
				bview = viewList.get(0);
			}	
						
			//** Drop the view and temp view (if it exists)
			if (bview != null) {
				// Errors from DROP VIEW are ignored, so a database view that is already gone does
				// not stop the catalog delete. On PostgreSQL the IF EXISTS clause avoids the error
				// altogether.
				try {
					PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());
					ps.execute();
					ps.close();
				}
				catch (Exception e) {}

				try {
					// The temporary view uses the same name with "_TMP" appended, e.g. "S.V"
					// becomes "S.V_TMP".
					PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname() + "_TMP");
					ps.execute();
					ps.close();
				}
				catch (Exception e) {}
			}
			
			PreparedStatement st = null;

			//** Remove view_id from b_job.view_id that is assigned to the view.
			st = conn.prepareStatement("update B_JOB set view_id = null where view_id = " + viewId.intValue());
			st.execute();
			st.close();

			//** Update the master repository default view ID to null.
			searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("defaultViewId", "=", viewId);
			searchCriteria.add(mySearchCriteria);

			// sortCriteria is reused here and is still empty.
			List<BmasterRepository> masterList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
			Iterator<BmasterRepository> masterIterator = masterList.iterator();
			while (masterIterator.hasNext()) {
				BmasterRepository master = masterIterator.next();
				// Master repositories that had this view as default end up with no default view.
				master.setDefaultViewId(null);
				session.save(master);
			}

			
			//** Finally, remove this view from the catalog
			DataAccessHelper.sessionDelete(session, "from Bview v where v.viewId", "id", viewId);

			// JDBC work (the drops and the B_JOB update) is committed here, before the Hibernate
			// transaction commits.
			conn.commit();

			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			try {
				// A failed rollback is only logged, so the exception wrapped below is still the
				// original one.
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.deleteView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}	
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("repository.facade", "repository.facade.error.deleteView", vargs, e, bsession);
			}
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception ex) {}
		}
	
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Creates one BruleMapping per rule attached to the profile, with sequence numbers starting at
	 * 1 in list order, e.g. three rules get 1, 2 and 3. Nothing is committed here, since the
	 * caller owns the session and its transaction.
	 */
	private void doAddRuleRepositoryMappings(Long repositoryId, 
			boolean isMasterRepository, 
			Long profileId, 
			org.hibernate.Session session) throws Exception {
		
		// Only null or negative ids stop the method, and zero is accepted. Bad ids are logged and
		// skipped, never thrown.
		if (profileId == null || profileId < 0) {
			getLogger().severe("profile id is null or negative number. ");
			return;
		}
		
		if (repositoryId == null || repositoryId < 0) {
			if (isMasterRepository) {
				getLogger().severe("The master repository id is null or negative number. ");
			}
			else {
				getLogger().severe("The customer repository id is null or negative number. ");
			}
			return;
		}
		
		//** lookup the rule id from profile id
		List<Brule> ruleIdList = DataAccessHelper.getRuleListForObject(
				"Bprofile",
				(Long)profileId,
				"BformatAttr",
				DataAccessHelper.getSystemUserSession(),
				session);
		
		// A profile without rules is normal and creates no mappings.
		if (ruleIdList == null || ruleIdList.size() <= 0){
			getLogger().finest("profile id = " + profileId + " has no rule. ");
			return; 
		}
		
		// There can be more than 1 rule id. Need to step thru the iterator to create
		// new entry in b_rule_mapping.
		Iterator<Brule> iterator = ruleIdList.iterator();
		long seqNum = 0;
		while(iterator.hasNext()){
			Brule rule = (Brule)(iterator.next());
			seqNum++;
			//** Create new BruleMapping
			BruleMapping ruleRepositoryMapping = new BruleMapping();
			ruleRepositoryMapping.setBrule(rule);
			ruleRepositoryMapping.setObjectId(repositoryId);	
			ruleRepositoryMapping.setObjectType("BmasterRepository");
			ruleRepositoryMapping.setSequenceNum(new Long(seqNum));
			session.saveOrUpdate(ruleRepositoryMapping);
		}// end while
	}
	
	
	/**
	 * update the repository validation status. A null value will reset its numeric value.
	 * 
	 * @throws CatalogException
	 */
	public void updateMasterRepositoryValidationStatus(Long repositoryId, Long validationStatus, Bsession bsession) throws CatalogException {
		
		PreparedStatement prepSt = null;
		
		getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + ", validationStatus: " + validationStatus);		
		// A null repositoryId is ignored without touching the database.
		if (repositoryId == null) {
			return;
		}
		
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			
			//** Get a direct JDBC connection object
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection(); ;
			
			prepSt = conn.prepareStatement("UPDATE B_MASTER_REPOSITORY SET VALIDATION_STATUS = ? WHERE MASTER_REPOSITORY_ID = ?");
			
			if (validationStatus != null) {
				prepSt.setLong(1, validationStatus.longValue());
			}
			else {
				// A null status is stored as SQL NULL, clearing the column.
				prepSt.setNull(1, Types.NUMERIC);
			}

			prepSt.setLong(2, repositoryId.longValue());

			prepSt.execute();

			// The commit comes before the cache eviction, so a reload of the cached object reads
			// the new status.
			conn.commit();
			
			// The cached repository is dropped so later reads do not return the old validation
			// status.
			DataCacheManager.removeMasterRepositoryObject(repositoryId, bsession);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
		}
		finally {
			if (prepSt != null) {
				try { prepSt.close(); } catch (Exception ee) {}
			}

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception ee) {}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return;
	}
	
	
}
