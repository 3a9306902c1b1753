package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade {

	private SessionFactory factory;
	
	/**
	 * Looks the repository up first in the per-user cache, by user id and name, and only queries
	 * the database by exact name on a miss.
	 */
	public BmasterRepository getMasterRepository(String masterRepositoryName, Bsession bsession) throws CatalogException {
		BmasterRepository rep = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {			
			chSession = new CustomHibernateSession(factory);			
			Session session = chSession.getSession();			

			// short circuit check - is in cache?
			MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObjectByName(bsession.getBuser().getUserId(), masterRepositoryName);
			// A return inside the try still runs the finally block, so the session opened above is
			// closed on a cache hit too. The "Exit" log is skipped on that path.
			if(mro!=null) return mro.getMasterRepository();
			
			// else hit db
			getLogger().log(Level.WARNING, "masterRepository: "+masterRepositoryName+" NOT CACHED!");			

			ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();			
			// where name = masterRepoName
			SearchCriteria mySearchCriteria = new SearchCriteria("name","=",masterRepositoryName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
			List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession,session,new BmasterRepository(),searchCriteria,sortCriteria);
			// If no row matches, or more than one does, rep stays null, and the caller gets null
			// rather than an exception.
			if(masterRepositoryList.size()==1) rep = (BmasterRepository)masterRepositoryList.get(0);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] messageArgs = new Object[] { masterRepositoryName };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
		}
		finally
		{
			try
			{
				// Because this throws from the finally block, a failure while closing replaces any
				// CatalogException already on its way out of the catch above.
				if(chSession!=null) chSession.closeIfLocal();
			}
			catch(Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
				Object[] messageArgs = new Object[] { masterRepositoryName };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return rep;
	}

	/**
	 * No session is opened here. Any failure is reported under the getMasterRepository message key
	 * with a fixed label instead of a name.
	 */
	public MasterRepositoryObject getExtendedAttributeDefinitionRepository(Bsession bsession) throws CatalogException {
		
		MasterRepositoryObject mro = null;
		try {
			getLogger().log(Level.INFO, "Enter ");
			
			
			ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);
			mro = extendedDefinitionRepoInfo.getRepoObj();

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] messageArgs = new Object[] {"Extended Attribute Definition"};
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
		}
		
		getLogger().log(Level.INFO, "Exit");
		return mro;
	}
	
	
	/**
	 * Updates an existing repository after checking that its name is unique. It cannot be used to
	 * create a new repository.
	 */
	public BmasterRepository storeSimpleRepository(BmasterRepository rep, Bsession bsession) throws CatalogException {
		// Validation happens before any session is opened, so a missing or empty name never
		// creates a session or transaction.
		if(rep==null || rep.getName()==null || rep.getName().equals("")) {
			getLogger().severe(" repository is null or no name.");
			Object[] messageArgs = new Object[] { };
			throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;		
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			trx = session.beginTransaction();
			String attrName = rep.getName();
			Long curAttrId = rep.getMasterRepositoryId();			

			// Check Uniqueness
			SearchCriteria parentWhereClause = null;
			StringBuffer errorMsg = new StringBuffer();
			// The duplicate-name check runs before the id check, so a new object whose name
			// clashes gets the duplicate error, not the "cannot create" one.
			if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, rep, parentWhereClause, bsession, errorMsg)) {
				Object[] messageArgs = new Object[] { attrName };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", messageArgs, bsession);
			}
						
			// only existing repositories can be updated here; new ones are rejected
			if(curAttrId==null ||  (curAttrId!=null && curAttrId<0) ) {
				getLogger().severe(" cannot create new repository objects with this method.");
				Object[] messageArgs = new Object[] { };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, bsession);
			}			
			session.saveOrUpdate(rep);
			DataAccessHelper.commitHibernateTrx(trx);
		} // end try
		catch (Exception e) {
			getLogger().severe("EXCEPTION:  "+e.getMessage());
			getLogger().severe(e);	
			try {
				// A failure while handling the transaction is only logged, so the original
				// exception is still the one rethrown. trx is null here if the failure came before
				// beginTransaction.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			// Validation errors pass through unchanged to keep their specific message keys, such
			// as the duplicate one. Any other exception is wrapped with the object's name.
			if(e instanceof CatalogException) throw(CatalogException)e;
			else {
				Object[] messageArgs = new Object[] { rep.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, e, bsession);			
			}
		} finally {
			try {
				// Only reached with a non-null rep, because the null check above throws before the
				// try.
				if(chSession!=null) chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:-- "+e.getMessage());
				getLogger().severe(e);	
				Object[] messageArgs = new Object[] { rep.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, e, bsession);			
			}
		}
		getLogger().finest("Exit");
		return rep;
	}	
	
	/**
	 * Same rules as storeSimpleRepository: unique name required, only existing ids updated, and
	 * the same order of checks.
	 */
	public BlinkRelationship storeSimpleLinkRelationship(BlinkRelationship lr, Bsession bsession) throws CatalogException {
		if(lr==null || lr.getName()==null || lr.getName().equals("")) {
			getLogger().severe(" linkRelationship is null or no name.");
			Object[] messageArgs = new Object[] { };
			throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;		
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			trx = session.beginTransaction();
			String attrName = lr.getName();
			Long curAttrId = lr.getLinkRelationshipId();			

			// Check Uniqueness 
			SearchCriteria parentWhereClause = null;
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, lr, parentWhereClause, bsession, errorMsg)) {
				Object[] messageArgs = new Object[] { attrName };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship.duplicate", messageArgs, bsession);
			}
						
			// only existing link relationships can be updated here; new ones are rejected
			if(curAttrId==null ||  (curAttrId!=null && curAttrId<0) ) {
				getLogger().severe(" cannot create new LinkRelationship objects with this method.");
				Object[] messageArgs = new Object[] { };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, bsession);
			}			
			session.saveOrUpdate(lr);
			DataAccessHelper.commitHibernateTrx(trx);
		} // end try
		catch (Exception e) {
			getLogger().severe("EXCEPTION:  "+e.getMessage());
			getLogger().severe(e);	
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			if(e instanceof CatalogException) throw(CatalogException)e;
			else {
				Object[] messageArgs = new Object[] { lr.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, e, bsession);			
			}
		} finally {
			try {
				if(chSession!=null) chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:-- "+e.getMessage());
				getLogger().severe(e);	
				Object[] messageArgs = new Object[] { lr.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, e, bsession);			
			}
		}
		getLogger().finest("Exit");
		return lr;
	}	
}
