package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads view mappings from the repository tables. Each method opens its own CustomHibernateSession
 * on factory and releases it with closeIfLocal in finally.
 */
public class RepositoryFacade extends BaseFacade {

    private SessionFactory factory;

	/**
	 * Loads one view and fills its column, sync option and projection source sets with separate
	 * queries in one session. For each source it goes down through the remote table, its data
	 * source and that source's file definition.
	 */
	public Bview getRepositoryViewMapping(Long viewId, Bsession bsession) throws CatalogException {
        Bview view = null;

        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
            searchCriteria.add(mySearchCriteria);
            // This empty sort list is reused by every query below and is never filled, so none of
            // them asks for an ordering.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
            // If no view or several views match, view stays null, so an unknown or ambiguous id
            // returns null rather than throwing.
            if (viewList.size() == 1) {
                view = viewList.get(0);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BviewColumn> viewColumnList = DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCriteria, sortCriteria);
                // The setter always gets a new set, empty when no rows match, so the association
                // is always replaced. Rows that are equal by equals and hashCode collapse into one
                // entry.
                Set<BviewColumn> viewColumnSet = new HashSet<BviewColumn>();
                if (viewColumnList.size() > 0) {
                    viewColumnSet.addAll(viewColumnList);
                }
                view.setBviewColumns(viewColumnSet);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BsyncOptionAttr> syncOptionAttrList = DataAccessHelper.executeQuery(bsession, session, new BsyncOptionAttr(), searchCriteria, sortCriteria);
                Set<BsyncOptionAttr> syncOptionAttrSet = new HashSet<BsyncOptionAttr>();
                if (syncOptionAttrList.size() > 0) {
                    syncOptionAttrSet.addAll(syncOptionAttrList);
                }
                view.setBsyncOptionAttrs(syncOptionAttrSet);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BprojectionSource> projectionSourceList = DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteria, sortCriteria);
                Set<BprojectionSource> projectionSourceSet = new HashSet<BprojectionSource>();
                Iterator<BprojectionSource> projectionSourceIterator = projectionSourceList.iterator();
                while (projectionSourceIterator.hasNext()) {
                    BprojectionSource projectionSource = projectionSourceIterator.next();

                    searchCriteria = new ArrayList<SearchCriteria>();
                    // Every projection source must reference a remote table. A null reference
                    // throws here and ends the whole load through the catch block as a
                    // CatalogException.
                    mySearchCriteria = new SearchCriteria("pltRmtTableId", "=", projectionSource.getBpltRmtTable().getPltRmtTableId());
                    searchCriteria.add(mySearchCriteria);
                    List<BpltRmtTable> pltRmtTableList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
                    // When the table lookup does not return exactly one row, the projection source
                    // keeps its existing table reference and is still added to the result set
                    // below.
                    if (pltRmtTableList.size() == 1) {
                        BpltRmtTable pltRmtTable = pltRmtTableList.get(0);

                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", pltRmtTable.getPltRmtTableId());
                        searchCriteria.add(mySearchCriteria);
                        List<BpltRmtTableColumn> pltRmtTableColumnList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTableColumn(), searchCriteria, sortCriteria);
                        Set<BpltRmtTableColumn> pltRmtTableColumnSet = new HashSet<BpltRmtTableColumn>();
                        if (pltRmtTableColumnList.size() > 0) {
                            pltRmtTableColumnSet.addAll(pltRmtTableColumnList);
                        }
                        pltRmtTable.setBpltRmtTableColumns(pltRmtTableColumnSet);

                        searchCriteria = new ArrayList<SearchCriteria>();
                        // As with the table, the data source reference must be non-null. When this
                        // lookup is not unique, the table keeps its existing data source
                        // reference.
                        mySearchCriteria = new SearchCriteria("rmtDsnId", "=", pltRmtTable.getBrmtDsn().getRmtDsnId());
                        searchCriteria.add(mySearchCriteria);
                        List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
                        if (dsnList.size() == 1) {
                            BrmtDsn dsn = dsnList.get(0);

                            // A data source may have no file definition, and then no layout
                            // mappings are loaded for it.
                            if (dsn.getBfileDefinition() != null) {
                                searchCriteria = new ArrayList<SearchCriteria>();
                                mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());
                                searchCriteria.add(mySearchCriteria);
                                List<BfileDefinition> fileDefList = DataAccessHelper.executeQuery(bsession, session, new BfileDefinition(), searchCriteria, sortCriteria);
                                if (fileDefList.size() == 1) {
                                    BfileDefinition fileDef = fileDefList.get(0);

                                    searchCriteria = new ArrayList<SearchCriteria>();
                                    mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=", fileDef.getFileDefinitionId());
                                    searchCriteria.add(mySearchCriteria);
                                    List<BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bsession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);
                                    Set<BfileLayoutMapping> fileLayoutMappingSet = new HashSet<BfileLayoutMapping>();
                                    if (fileLayoutMappingList.size() > 0) {
                                        fileLayoutMappingSet.addAll(fileLayoutMappingList);
                                    }
                                    fileDef.setBfileLayoutMappings(fileLayoutMappingSet);

                                    dsn.setBfileDefinition(fileDef);
                                }
                            }

                            pltRmtTable.setBrmtDsn(dsn);
                        }

                        projectionSource.setBpltRmtTable(pltRmtTable);
                    }

                    projectionSourceSet.add(projectionSource);
                }
                view.setBprojectionSources(projectionSourceSet);
            }
        } catch (Exception e){
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {viewId};
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMapping", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs = {viewId};
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMapping", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return view;
    }

    /**
     * Returns the views of one master repository without filling their column, sync option or
     * projection source sets. repositoryType does not change the query; it only chooses the master
     * or customer error message key.
     */
    public List<Bview> getRepositoryViewMappingList(Long repositoryId, int repositoryType, boolean validOnly, Bsession bsession)
            throws CatalogException {
        List<Bview> viewList = new ArrayList<Bview>();

        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
            searchCriteria.add(mySearchCriteria);
            // With validOnly, only views whose validInd equals 1 are returned. Otherwise valid and
            // invalid views are both returned.
            if (validOnly) {
                SearchCriteria mySearchCriteria1 = new SearchCriteria("validInd", "=", new Long(1));
                searchCriteria.add(mySearchCriteria1);
            }
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object[] vargs = {repositoryId};
            // repository type 0 is the master repository
            if (repositoryType == 0) {
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
            }
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs = {repositoryId};
                if (repositoryType == 0) {
                    throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
                } else {
                    throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
                }
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return viewList;
    }

}
