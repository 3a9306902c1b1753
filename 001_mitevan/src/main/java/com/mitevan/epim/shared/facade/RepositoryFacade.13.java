package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade {

	private SessionFactory factory;

	private Hashtable<String, String> expressionMap = null;

	private ArrayList<String> extendedAttrList = new ArrayList<String>();

	private Hashtable<Long, Long> extendedViewColSequenceMap = new Hashtable<Long, Long>();
	
	public Bview storeView(Bview bview, List<BpltRmtTable> bpltRmtTableList, List<BviewColumn> bviewColumnList, List<BsyncOptionAttr> bsyncOptionAttrList, Bsession bsession) throws CatalogException {

		Transaction trx = null;

		CustomHibernateSession chSession = null;
		
		CustomDbConnection customConnection = null;

		getLogger().log(Level.FINE, "Enter");
		
		String ifExistsStr = "";
		
		if (DataAccessHelper.isPostgreSQL) {
			ifExistsStr = " IF EXISTS ";
		}

		try {
			customConnection = new CustomDbConnection();			
			Connection conn = customConnection.getConnection();
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			if (bview.getViewId() == null && objectExists(bview, "name", bview.getName(), bview.getBmasterRepository(), bsession, session)) {
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView.duplicate", vargs, bsession);
			}

			if (bview.getViewId() == null) {
				bview.setCreatedBy(bsession.getBuser().getUserId());
				bview.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
			} else {
				Bview duplicate = getView(bview.getName(), bview.getBmasterRepository(), bsession);
				if (duplicate != null && duplicate.getViewId().intValue() != bview.getViewId().intValue()) {
					Object[] vargs = { bview.getName() };
					throw new CatalogException("repository.facade", "repository.facade.error.storeView.duplicate", vargs, bsession);
				}

				if (duplicate != null) {
					session.evict(duplicate);
				}

				if (bview.getViewId() != null && !DataAccessHelper.objectExists(bview, "viewId", bview.getViewId(), bsession, session)) {
					bview.setViewId(null);
				}
				session.flush();
			}

			bview.setLastUpdateBy(bsession.getBuser().getUserId());
			bview.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			
			if (bview.getPrimaryViewInd() == null) {
				bview.setPrimaryViewInd(new Long(1));
			}
			
			session.saveOrUpdate(bview);
						
			bview.setFqname(constructViewFqname(bview));	
			
			if (expressionMap != null) {
				expressionMap.clear();
				extendedAttrList.clear();
				extendedViewColSequenceMap.clear();
			}
			
			expressionMap = null;

			// replace the view's sync option attributes
			DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", bview.getViewId());

			Iterator<BsyncOptionAttr> syncOptionAttrIterator = bsyncOptionAttrList.iterator();
			while (syncOptionAttrIterator.hasNext()) {
				BsyncOptionAttr syncOptionAttr = syncOptionAttrIterator.next();
				syncOptionAttr.setSyncOptionAttrId(null);
				syncOptionAttr.setBview(bview);
				session.saveOrUpdate(syncOptionAttr);
			}
			
			ArrayList<Long> versionNumList = retrieveVersionNumList(bview, bpltRmtTableList, conn, bsession);

			int tableCount = 0;

			DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", bview.getViewId());

			HashMap<String, String> tableVersionsMap = new HashMap<String, String>();
			
			StringBuffer fromClause = new StringBuffer(" from ");

			Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
			while (pltRmtTableIterator.hasNext()) {
				BpltRmtTable pltRmtTable = pltRmtTableIterator.next();

				// store projection sources
				BprojectionSource projectionSource = new BprojectionSource(pltRmtTable, bview, null, null);
				projectionSource.setVersionNum(versionNumList.get(tableCount));
				session.saveOrUpdate(projectionSource);

				if (tableCount > 0) {
					fromClause.append(", ");
				}
				tableCount++;
				fromClause.append(pltRmtTable.getPhysicalName());
				
				if (projectionSource.getVersionNum() != null && projectionSource.getVersionNum().intValue() > 0) {
					fromClause.append("_" + projectionSource.getVersionNum().intValue());
					tableVersionsMap.put(pltRmtTable.getPhysicalName(), pltRmtTable.getPhysicalName() + "_" + projectionSource.getVersionNum().intValue());
				}
			}

			DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", bview.getViewId());

			StringBuffer viewSqlString = new StringBuffer(DataAccessHelper.constructCreateViewPrefix(bview.getFqname(), conn));

			boolean firstColumn = false;

			viewSqlString.append("ID");

			Iterator<BviewColumn> viewColumnIterator = bviewColumnList.iterator();
			while (viewColumnIterator.hasNext()) {
				BviewColumn viewColumn = viewColumnIterator.next();
				viewColumn.setViewColumnId(null);
				viewColumn.setName("F_" + viewColumn.getBformatAttr().getFormatAttrId());
				viewColumn.setFqname(bview.getFqname() + "." + viewColumn.getName());
				viewColumn.setBview(bview);
	
				session.saveOrUpdate(viewColumn);
				boolean isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
				String expressionString = this.translateExpression(bpltRmtTableList, viewColumn.getExpressionString(), isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);
				if (!expressionString.equals("NULL")) {
					if (!firstColumn) {
						viewSqlString.append(", ");
					} else {
						firstColumn = false;
					}
					
					Iterator<String> it = tableVersionsMap.keySet().iterator();
					while (it.hasNext()) {
						String tableKeyName = it.next();
						String tableVersionName = tableVersionsMap.get(tableKeyName);
						expressionString = expressionString.replaceAll(tableKeyName, tableVersionName);
					}
					
					viewSqlString.append(expressionString);
					String viewColAsName = getViewColAsName(viewColumn);
					viewSqlString.append(" as " + viewColAsName);
				}
			}
	
			viewSqlString.append(fromClause.toString());
	
			if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals("")) {
				viewSqlString.append(" WHERE ");
				String whereClause = this.translateExpression(bpltRmtTableList, bview.getWhereClause(), false, null, bsession);
				Iterator<String> it = tableVersionsMap.keySet().iterator();
				while (it.hasNext()) {
					String tableKeyName = it.next();
					String tableVersionName = tableVersionsMap.get(tableKeyName);
					whereClause = whereClause.replaceAll(tableKeyName, tableVersionName);
				}				
								
				viewSqlString.append(whereClause);
			}
			
			bview.setItemSyncRequiredInd(new Long(0));
			
			bview.getBmasterRepository().getMasterRepositoryId();
			
			getLogger().log(Level.FINE, "\n*** viewSqlString: " + viewSqlString.toString());
			
			bview.setSqlString(viewSqlString.toString());
			session.saveOrUpdate(bview);

			session.flush();			
						
			try {
				PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());						
				ps.execute();
				ps.close();
					
			} catch (Exception e) {}
			
			try {
				PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname() + "_TMP");						
				ps.execute();
				ps.close();	

			} catch (Exception e) {}			
			
			if (bview.getValidInd().intValue()==1) {
				PreparedStatement ps = conn.prepareStatement(viewSqlString.toString());						
				ps.execute();
				ps.close();					
				
				String tmpViewSql = viewSqlString.toString().replaceFirst(bview.getFqname(), bview.getFqname() +"_TMP");
							
				Iterator<BpltRmtTable> pltIterator = bpltRmtTableList.iterator();
				while (pltIterator.hasNext()) {
					BpltRmtTable pltRmtTable = pltIterator.next();
					String tabName = tableVersionsMap.get(pltRmtTable.getPhysicalName());
					if (tabName == null) {
						tabName = pltRmtTable.getPhysicalName();
					}
				
					tmpViewSql = tmpViewSql.replaceAll(tabName, tabName  + "_TMP");
				}
			
				ps = conn.prepareStatement(tmpViewSql);	
				
				getLogger().log(Level.FINE, "tmpView: " + tmpViewSql);
				ps.execute();
				ps.close();		
			}
			
			conn.commit();

			DataAccessHelper.commitHibernateTrx(trx);
			expressionMap = null;		
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {

			}
		}

		getLogger().log(Level.INFO, "Exit");

		return bview;
	}
	
	private String getViewColAsName(BviewColumn viewColumn) throws Exception {
		String viewColAsName = viewColumn.getName();
		if (extendedViewColSequenceMap != null) {
			Long seqNum = extendedViewColSequenceMap.get(viewColumn.getViewColumnId());
			if (seqNum != null) {
				viewColAsName = viewColAsName + "_" + seqNum.intValue();
			}
		}
		
		return viewColAsName;
	}
	
	private static boolean isExtendedRepoAttrValue(BformatAttr formatAttr) throws Exception {
		boolean isExtendedRepoAttrValue = false;
		if (formatAttr.getSpecialFunctionInd()!=null && formatAttr.getSpecialFunctionInd().intValue() == 14L) {
			isExtendedRepoAttrValue = true;
		}

		return isExtendedRepoAttrValue;
	}
	
	
	private static ArrayList<Long> retrieveVersionNumList(Bview bview, List<BpltRmtTable> bpltRmtTableList, Connection conn, Bsession bsession) throws Exception {
		ArrayList<Long> returnList = new ArrayList<Long>();
		
		int versionNum = 0;
		
		PreparedStatement st = conn.prepareStatement("select version_num from B_PROJECTION_SOURCE where view_id = " +bview.getViewId().intValue()+ " AND source_table_id = ?");
		PreparedStatement st2 = conn.prepareStatement("select max(version_num) from B_PROJECTION_SOURCE where source_table_id = ?");
		
		Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
		DsnFacade  dsnFacade = DsnFacade.getInstance();
		
		while (pltRmtTableIterator.hasNext()) {
			versionNum = 0;
			BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
			st.setLong(1, pltRmtTable.getPltRmtTableId());
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				versionNum = rs.getInt(1);
				rs.close();
			} else {
				st2.setLong(1, pltRmtTable.getPltRmtTableId());
				ResultSet rs2 = st2.executeQuery();
				if (rs2.next()) {
					int maxVersionNum = rs2.getInt(1);
					versionNum = maxVersionNum;
					
					String countSql = "select count(*) from " + pltRmtTable.getPhysicalName();
					if (maxVersionNum > 0) {
						countSql += "_" + maxVersionNum;
					}
					
					PreparedStatement countSt = conn.prepareStatement(countSql);
					ResultSet countRs = countSt.executeQuery();
					countRs.next();
					int count = countRs.getInt(1);
					countSt.close();
					
					if (count > 0) {
						versionNum = maxVersionNum + 1;
						rs2.close();
						
						if (versionNum > 0) {
							String fqName = pltRmtTable.getPhysicalName() + "_" +versionNum;
							String existsSQL = "select "+DataAccessHelper.getTableNameSelectString()+" = ?";
							PreparedStatement existsSt = conn.prepareStatement(existsSQL);
							existsSt.setString(1, fqName.toUpperCase());
							ResultSet existsRs = existsSt.executeQuery();
							
							if (!existsRs.next()) {
							
								List<BpltRmtTableColumn> cols = dsnFacade.getDsnSourceColumnList(pltRmtTable.getPltRmtTableId(), bsession);						
									
								String createSQL = dsnFacade.constructCreateTableSQL(pltRmtTable, cols, conn);
									
								createSQL = createSQL.replaceFirst(pltRmtTable.getPhysicalName(), fqName);
																	
								PreparedStatement st3 = conn.prepareStatement(createSQL);
								st3.execute();
								st3.close();
								conn.commit();
									
								String createTmpSQL = createSQL.replaceFirst(fqName, fqName + "_TMP");								
								st3 = conn.prepareStatement(createTmpSQL);
								st3.execute();
								st3.close();
								conn.commit();																	
								 
							}
							existsSt.close();							
						}
					}
				}
			}
			returnList.add(new Long(versionNum));
		}
		
		st.close();
		st2.close();
		
		return returnList;
	}
	
	private ArrayList<String> getRepoImportConfigDependencyList(Long repoId, Bsession bsession) throws Exception {
		ArrayList<String> thisList = new ArrayList<String>();
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchList.add(searchCriteria);

			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			sortList = new ArrayList<SortCriteria>();
			List<BimportConfigDetail> icdList = DataAccessHelper.executeQuery(bsession, session, new BimportConfigDetail(), searchList, sortList);
			
			Iterator<BimportConfigDetail> iterICD = icdList.iterator();
			
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.importConfig", bsession, "Multi-Repo Import Config");
			
			while (iterICD.hasNext()) {
				
				BimportConfigDetail obj = iterICD.next();
				
				// skip Repo Clone Config
				if (!obj.getBimportConfig().getName().startsWith("RepoClone")) {
					if (obj.getBimportConfig().getTypeCode() == null || obj.getBimportConfig().getTypeCode().intValue() != 1) {
						thisList.add(obj.getBimportConfig().getName()+ " (" +objType+ ")");
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			Object[] vargs = { repoId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repoId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return thisList;
	}
	
	private ArrayList<String> getRepoPubContextDependencyList(Long repoId, Bsession bsession) throws Exception {
		ArrayList<String> thisList = new ArrayList<String>();
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			searchList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchList.add(searchCriteria);

			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			sortList = new ArrayList<SortCriteria>();
			List<BpubContextMapRep> pcmrList = DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchList, sortList);
			
			Iterator<BpubContextMapRep> iterPcmr = pcmrList.iterator();
			
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.pub.context", bsession, "Publication Layout Mapping");
			
			while (iterPcmr.hasNext()) {
				
				BpubContextMapRep obj = iterPcmr.next();
				
				if (obj.getBpubContext().getTypeCode() != null && obj.getBpubContext().getTypeCode().intValue() != 101) {
					thisList.add(obj.getBpubContext().getName()+ " (" +objType+ ")");
				}				
			}
			
			PubFacade pubFacade = PubFacade.getNewInstance();
			
			List<BlinkRelationship> relListForParent = this.getParentLinkRelationshipList(repoId, bsession);
			List<BlinkRelationship> relListForChild = this.getChildLinkRelationshipList(repoId, bsession);
	
			Iterator<BlinkRelationship> relIterator = relListForParent.iterator();
			while (relIterator.hasNext()) {
				BlinkRelationship lr = relIterator.next();					
				List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(lr.getLinkRelationshipId(), bsession, true);	
				if (pcList != null && pcList.size() > 0) {
					Iterator<BpubContext> pcIter = pcList.iterator();
					while (pcIter.hasNext()) {
						BpubContext pc = pcIter.next();
						String dMsg = pc.getName()+ " (" +objType+ ")" ;
						if (!thisList.contains(dMsg)) {
							thisList.add(dMsg);
						}
					}
				}
			}
					
			relIterator = relListForChild.iterator();					
			while (relIterator.hasNext()) {
				BlinkRelationship lr = relIterator.next();					
				List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(lr.getLinkRelationshipId(), bsession, true);	
				if (pcList != null && pcList.size() > 0) {
					Iterator<BpubContext> pcIter = pcList.iterator();
					while (pcIter.hasNext()) {
						BpubContext pc = pcIter.next();
						String dMsg = pc.getName()+ " (" +objType+ ")" ;
						if (!thisList.contains(dMsg)) {
							thisList.add(dMsg);
						}
					}
				}					
			}	
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			Object[] vargs = { repoId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repoId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return thisList;
	}		
}
