package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryFacade extends BaseFacade {

	// private fields
	private SessionFactory factory;

	/**
	 * Returns the summary attributes of one master repository, sorted by seqNum ascending. An
	 * exception while loading is swallowed and yields an empty list, so callers cannot tell
	 * failure from no rows.
	 */
	public ArrayList<BsummaryAttr> loadRepositorySummaryAttrList(Long repositoryId, Bsession bsession) throws Exception {
		ArrayList<BsummaryAttr> returnList = new ArrayList<BsummaryAttr>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO,"Enter - repositoryId: " + repositoryId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			SortCriteria sc = new SortCriteria("seqNum");
			sc.setAscendingOrder(true);
			sortCriteria.add(sc);
			List<BsummaryAttr> summaryAttrList= DataAccessHelper.executeQuery(bsession, session, new BsummaryAttr(), searchCriteria, sortCriteria);
			// A null or empty result leaves returnList empty, never null.
			if((summaryAttrList != null) && (summaryAttrList.size() > 0)) {
				returnList.addAll(summaryAttrList);
			}
		} catch(Exception e) {
			// on failure, return whatever has been collected so far
			return returnList;
		} finally {
			// chSession stays null if the CustomHibernateSession constructor throws; without this
			// guard a NullPointerException would escape despite the catch.
			if(chSession != null) {
				chSession.closeIfLocal();
			}
		}
		return returnList;
	}

}
