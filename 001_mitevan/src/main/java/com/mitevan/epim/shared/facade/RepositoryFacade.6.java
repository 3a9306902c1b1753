package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade
{
    private SessionFactory factory;

    private Hashtable<String, String> expressionMap = null;

    private BrepositoryGroup defaultRepositoryGroup = null;

    private ArrayList<String> extendedAttrList = new ArrayList<String>();
    private Hashtable<Long, Long> extendedViewColSequenceMap = new Hashtable<Long, Long>();

    public BmasterRepository storeMasterRepository(BmasterRepository bmasterRepository, Bview bview,
            List<BpltRmtTable> bpltRmtTableList, List<BviewColumn> bviewColumnList, List<BsyncOptionAttr> bsyncOptionAttrList,
            List<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappingList, Bsession bsession) throws CatalogException
    {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");

        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // check for duplicate name
            StringBuffer errorMsg = new StringBuffer();
            if (DataAccessHelper.doCheckObjectDuplicateName(bmasterRepository.getName(), bmasterRepository
                    .getMasterRepositoryId(), bmasterRepository, null, bsession, errorMsg))
            {
                Object[] vargs =
                {
                        bmasterRepository.getName(), errorMsg.toString()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
            }

            if (bview != null && bview.getViewId() == null && bview.getBmasterRepository() != null)
            {
                // check for duplicate view name
                if (RepositoryFacade.objectExists(bview, "name", bview.getName(), bview.getBmasterRepository(), bsession, session))
                {
                    Object[] vargs =
                    {
                            bmasterRepository.getName(), bview.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.view.duplicate", vargs,
                            bsession);
                }
            }

            if (expressionMap != null)
            {
                expressionMap.clear();
                extendedAttrList.clear();
                extendedViewColSequenceMap.clear();
            }
            expressionMap = null;

            // keep track of columns part of the relational model
            // so we can start a snapshot table
            ArrayList<BformatAttr> relationalColumnFormatAttrList = new ArrayList<BformatAttr>();

            boolean isNewRepository = false;
            if (bmasterRepository.getMasterRepositoryId() == null)
            {
                isNewRepository = true;
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BmasterRepository", bsession);
                if (!canCreate)
                {
                    Object[] vargs =
                    {
                            getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }
                bmasterRepository.setCreatedBy(bsession.getBuser().getUserId());
                bmasterRepository.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bmasterRepository.setUuid(DataAccessHelper.generateUUID());
                if (isLicenseLimitExceeded(0, bsession))
                {
                    Object[] vargs =
                    {
                            bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.limit", vargs, bsession);
                }
            }
            else
            {
                if (!bmasterRepository.canEdit())
                {
                    Object[] vargs =
                    {
                            getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                BmasterRepository duplicate = getMasterRepository(bmasterRepository.getName(), bsession);
                if (duplicate != null && duplicate.getMasterRepositoryId().intValue() != bmasterRepository.getMasterRepositoryId().intValue())
                {
                    // the name exists already!
                    Object[] vargs =
                    {
                            bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
                }

                // check we didn't lose master repository
                if (bmasterRepository.getMasterRepositoryId() != null
                        && !DataAccessHelper.objectExists(bmasterRepository, "masterRepositoryId", bmasterRepository.getMasterRepositoryId(),
                                bsession, session))
                {
                    // reset the id so we create a new object
                    bmasterRepository.setMasterRepositoryId(null);
                    isNewRepository = true;
                }
            }

            if (bmasterRepository.getSequenceNum() == null)
                bmasterRepository.setSequenceNum(new Long(9999));

            if (bmasterRepository.getBrepositoryGroup() == null)
            {
                // set default value
                if (defaultRepositoryGroup == null)
                    defaultRepositoryGroup = getRepositoryGroupById(new Long(1), bsession);
                bmasterRepository.setBrepositoryGroup(defaultRepositoryGroup);
            }

            bmasterRepository.setLastUpdateBy(bsession.getBuser().getUserId());
            bmasterRepository.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));

            session.saveOrUpdate(bmasterRepository);
            if (isNewRepository)
                doAddRuleRepositoryMappings(bmasterRepository.getMasterRepositoryId(), true, bmasterRepository.getBprofile().getProfileId(),
                        session);

            // resave attribute id to mappings
            DataAccessHelper.sessionDelete(session, "from BrepositoryFmtAttrMapping rfam where rfam.bmasterRepository.masterRepositoryId",
                    "id", bmasterRepository.getMasterRepositoryId());

            CallableStatement st = null;
            Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = brepositoryFmtAttrMappingList.iterator();
            while (repositoryFmtAttrMappingIterator.hasNext())
            {
                BrepositoryFmtAttrMapping repositoryFmtAttrMapping = repositoryFmtAttrMappingIterator.next();

                repositoryFmtAttrMapping.setRepositoryFmtAttrMapping(null);
                repositoryFmtAttrMapping.setBmasterRepository(bmasterRepository);
                session.saveOrUpdate(repositoryFmtAttrMapping);

                // if the attribute is searchable
                // include it in the relational view for quick parent/child joins
                if (repositoryFmtAttrMapping.getSearchableInd() != null
                        && repositoryFmtAttrMapping.getSearchableInd().longValue() == 1l)
                {
                    relationalColumnFormatAttrList.add(repositoryFmtAttrMapping.getBformatAttr());
                }

            }

            //////////
            // create a snapshot_table of the relational view
            //

            storeSnapshotTable(bsession, bmasterRepository, relationalColumnFormatAttrList);

            // process the view
            if (bview != null)
            {
                if (bview.getViewId() == null)
                {
                    bview.setCreatedBy(bsession.getBuser().getUserId());
                    bview.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                }
                bview.setLastUpdateBy(bsession.getBuser().getUserId());
                bview.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bview.setBmasterRepository(bmasterRepository);

                session.saveOrUpdate(bview);
                bview.setFqname(RepositoryFacade.constructViewFqname(bview));

                // VIEW HAS BEEN SAVED - SET BMASTER REPOSITORY DEFAULT VIEW
                bmasterRepository.setDefaultViewId(bview.getViewId());
                session.saveOrUpdate(bmasterRepository);

                // delete previous sync option attr mappings
                DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", bview.getViewId());

                // Store them for the given view
                Iterator<BsyncOptionAttr> syncOptionAttrIterator = bsyncOptionAttrList.iterator();
                while (syncOptionAttrIterator.hasNext())
                {
                    BsyncOptionAttr syncOptionAttr = syncOptionAttrIterator.next();
                    syncOptionAttr.setSyncOptionAttrId(null); // we delete them above
                    syncOptionAttr.setBview(bview);
                    session.saveOrUpdate(syncOptionAttr);
                }

                // retrieve the version numbers
                // used in the view sql as table_version
                ArrayList<Long> versionNumList = RepositoryFacade.retrieveVersionNumList(bview, bpltRmtTableList, conn, bsession);

                DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", bview.getViewId());

                HashMap<String, String> tableVersionsMap = new HashMap<String, String>();
                StringBuffer fromClause = new StringBuffer(" from ");
                int tableCount = 0;
                Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
                while (pltRmtTableIterator.hasNext())
                {
                    BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
                    BprojectionSource projectionSource = new BprojectionSource(pltRmtTable, bview, null, null);
                    projectionSource.setVersionNum(versionNumList.get(tableCount));
                    session.saveOrUpdate(projectionSource);

                    if (tableCount > 0)
                        fromClause.append(", ");
                    tableCount++;

                    fromClause.append(pltRmtTable.getPhysicalName());

                    if (projectionSource.getVersionNum() != null && projectionSource.getVersionNum().intValue() > 0)
                    {
                        fromClause.append("_" + projectionSource.getVersionNum().intValue());

                        // keep all of the table_version for the where clause
                        tableVersionsMap.put(pltRmtTable.getPhysicalName(), pltRmtTable.getPhysicalName() + "_"
                                + projectionSource.getVersionNum().intValue());
                    }
                }

                // apply translation to expressionString
                // --------------------------------------------------------------------------------
                // test where clause to see if it works
                // --------------------------------------------------------------------------------
                String whereClause = "";
                if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals(""))
                {
                    whereClause = translateExpression(bpltRmtTableList, bview.getWhereClause(), false, null, bsession);
                    Iterator<String> it = tableVersionsMap.keySet().iterator();
                    while (it.hasNext())
                    {
                        String tableKeyName = it.next();
                        String tableVersionName = tableVersionsMap.get(tableKeyName);
                        whereClause = whereClause.replaceAll(tableKeyName, tableVersionName);
                    }

                    String qry = "select 1 from (select * " + fromClause.toString() + " where " + whereClause + ")";
                    PreparedStatement ps = conn.prepareStatement(qry);
                    try
                    {
                        ps.execute();
                        ps.close();
                    }
                    catch (Exception e)
                    {
                        // not a valid where clause
                        bview.setViewId(null);
                        bview.setBmasterRepository(null);
                        bmasterRepository.setDefaultViewId(null);
                        Object[] vargs =
                        {
                                bmasterRepository.getName(), bview.getWhereClause()
                        };
                        throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.invalidWhereClause", vargs,
                                bsession);
                    }

                }

                // delete previous viewColumns which consist of format attributes
                DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", bview.getViewId());

                // preheat the FormatAttr List
                ProfileFacade profileFacade = ProfileFacade.getInstance();
                List<BformatAttr> fmtAttrList = profileFacade.getFormatAttrList(bmasterRepository.getBprofile().getProfileId(), bsession);

                StringBuffer viewSqlString = new StringBuffer(DataAccessHelper.constructCreateViewPrefix(bview.getFqname(), conn));

                boolean firstColumn = false;
                viewSqlString.append("ID");

                Iterator<BviewColumn> viewColumnIterator = bviewColumnList.iterator();
                while (viewColumnIterator.hasNext())
                {
                    // translate the expression_string of each view column
                    // attribute's format_attr_id must be part of view column name

                    // store each one of the views columns
                    BviewColumn viewColumn = viewColumnIterator.next();
                    viewColumn.setViewColumnId(null);
                    viewColumn.setName("F_" + viewColumn.getBformatAttr().getFormatAttrId());
                    viewColumn.setFqname(bview.getFqname() + "." + viewColumn.getName());
                    viewColumn.setBview(bview);
                    session.saveOrUpdate(viewColumn);

                    ///////////
                    // for view
                    //
                    boolean isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
                    String expressionString = translateExpression(bpltRmtTableList, viewColumn.getExpressionString(),
                            isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);

                    if (!expressionString.equals("NULL"))
                    {
                        if (expressionString.indexOf(".\"F_") < 0)
                        {
                            // the format attribute does not match the inherited attribute
                            String attrName = getDifferentFmtAttrName(viewColumn.getBformatAttr().getFormatAttrId(), fmtAttrList, bsession);
                            if (attrName != null)
                            {
                                String oldExpStr = viewColumn.getExpressionString();
                                String newValue = oldExpStr.substring(0, oldExpStr.lastIndexOf(".") + 1) + attrName;
                                viewColumn.setExpressionString(newValue);
                                isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
                                expressionString = translateExpression(bpltRmtTableList, viewColumn.getExpressionString(),
                                        isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);
                            }
                        }

                        if (!firstColumn)
                            viewSqlString.append(", ");
                        else
                            firstColumn = false;

                        // add table version
                        Iterator<String> it = tableVersionsMap.keySet().iterator();
                        while (it.hasNext())
                        {
                            String tableKeyName = it.next();
                            String tableVersionName = tableVersionsMap.get(tableKeyName);
                            expressionString = expressionString.replaceAll(tableKeyName, tableVersionName);
                        }
                        viewSqlString.append(expressionString);
                        viewSqlString.append(" as " + viewColumn.getName());
                    }
                }

                viewSqlString.append(fromClause.toString());

                // add where clause piece
                if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals(""))
                {
                    viewSqlString.append(" WHERE ");
                    viewSqlString.append(whereClause); // this was translated and found valid previously
                }

                getLogger().log(Level.FINE, "\n*** viewSqlString: " + viewSqlString.toString());

                //update regular view in the REPOSITORY table
                bview.setSqlString(viewSqlString.toString());
                session.saveOrUpdate(bview);
                session.flush(); //otherwise the view could be created with old data

                // drop the view, ignoring any error
                try
                {
                    String ifExistsStr = "";
                    if (DataAccessHelper.isPostgreSQL)
                        ifExistsStr = " IF EXISTS ";
                    PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());
                    ps.execute();
                    ps.close();
                }
                catch (Exception e)
                {
                }

                // create the new view
                if (bview.getValidInd().intValue() == 1)
                {
                    PreparedStatement ps = conn.prepareStatement(viewSqlString.toString());

                    ps.execute();

                    // create the TMP view
                    String tmpViewSql = DataAccessHelper.constructCreateTmpViewSql(viewSqlString.toString(), bview.getFqname(), conn);

                    // substitute all tablename with tablename_TMP
                    Iterator<BpltRmtTable> pltIterator = bpltRmtTableList.iterator();
                    while (pltIterator.hasNext())
                    {
                        BpltRmtTable pltRmtTable = pltIterator.next();
                        String tabName = tableVersionsMap.get(pltRmtTable.getPhysicalName());
                        if (tabName == null)
                            tabName = pltRmtTable.getPhysicalName();
                        tmpViewSql = tmpViewSql.replaceAll(tabName, tabName + "_TMP");
                    }

                    ps = conn.prepareStatement(tmpViewSql);
                    getLogger().log(Level.FINE, "tmpView: " + tmpViewSql);
                    ps.execute();
                    ps.close();
                }

                // commit the view changes
                DataAccessHelper.commitHibernateTrx(trx);

                // create a no preference access for accessing all attributes for a given master repository
                if (bview.getValidInd().intValue() == 1)
                {
                    if (brepositoryFmtAttrMappingList.size() > DataAccessHelper.getMaxViewColumns())
                    {
                        Object[] vargs =
                        {
                            bmasterRepository.getName()
                        };
                        throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.tooManyAttributes", vargs,
                                null);
                    }

                    // call the stored procedure to create a general read access repository view
                    st = conn.prepareCall("{call epim_create_no_pref_view(?,?)}");
                    st.setInt(1, bmasterRepository.getMasterRepositoryId().intValue());
                    st.setInt(2, 1);
                    st.execute();
                    st.close();
                    String systemViewName = "EPIM_REP_V" + bmasterRepository.getMasterRepositoryId().toString();
                    bmasterRepository.setSystemViewName(systemViewName);
                    session.saveOrUpdate(bmasterRepository);
                }

            }

            DataAccessHelper.commitHibernateTrx(trx);

            expressionMap = null; // clear the master lookup hash table

            // remove object related to repository
            DataCacheManager.removeMasterRepositoryObject(bmasterRepository.getMasterRepositoryId(), bsession);
            DataCacheManager.removeItemSecurityMap(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeMasterDetail(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeLinkRelationshipList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryAttrNameList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryFmtAttrMappingList(bmasterRepository.getMasterRepositoryId());
        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw (CatalogException) e;
            else
            {
                Object[] vargs =
                {
                    bmasterRepository.getName()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
            }
        }

        // close the session
        finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs =
                {
                    bmasterRepository.getName()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
            }

            // this closes the jdbc connection
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bmasterRepository;
    }

    protected String getDifferentFmtAttrName(Long faID, List<BformatAttr> fmtAttrList, Bsession bsession) throws Exception
    {
        String attrName = null;
        boolean done = false;

        Iterator<BformatAttr> iter = fmtAttrList.iterator();
        while (iter.hasNext() && !done)
        {
            BformatAttr fmtAttr = iter.next();
            if ((fmtAttr.getFormatAttrId().intValue() == faID.intValue())
                    && (!fmtAttr.getBattr().getName().equals(fmtAttr.getName())))
            {
                attrName = fmtAttr.getName();
                done = true;
            }
        }

        return attrName;
    }
}
