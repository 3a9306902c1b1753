package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BpublicationDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class PubFacade {
	
	// ------------------------------------
	// --------------- Data ---------------
	// ------------------------------------
	
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private SessionFactory factory; // Hibernate session factory
	
	/**
	 * Returns a list of all Publications matching the search parameters.
	 * 
	 * @param currentPage Current page to display results from
	 * @param rowsPerPage Number of rows to display per page.
	 * @param sortAsc Sort results by increasing order
	 * @param sortBy Field name to sort the result.
	 * @param bsession Business session. For user validation only. Optional. Pass null if not needed.
	 * @throws Exception
	 * @return PagedArrayList<Bpublication> list of the results.
	 */
	public PagedArrayList<Bpublication> getPublicationHistoryPagedList( 
			  Long currentPage, Long rowsPerPage
			, Date fromDate, Date toDate, String who
			, Long publicationType, String sortBy, boolean sortAsc, Bsession bsession) 
	throws Exception {

		logger.log(Level.INFO, "Enter");

		// Only a plain column name may be spliced into the ORDER BY clause
		if (sortBy != null && !sortBy.trim().matches("\\w*")) {
			sortBy = null;
		}

		PagedArrayList<Bpublication> returnObj = new PagedArrayList<Bpublication>();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Count the number of records matching
			// The Search criteria
			long count = 0L;
			String countQuery = "SELECT COUNT(p.PUBLICATION_ID) AS cnt FROM "  
			        	+ "  B_PUBLICATION AS p  ";

			// Create the where clause
			String queryWhere = "";
			// isAnd puts " AND" in front of every filter except the first, so any subset of the
			// four filters forms a valid WHERE clause.
			boolean isAnd = false;
			if (publicationType != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.TYPE = ?) ";
			}  // if (publicationType != null) {

			if (who != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATED_BY_LOGIN = ?) ";
			}  // if (who != null) {

			if (fromDate != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATION_DATE >= ?) ";
			}  // if (fromDate != null) {

			if (toDate != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATION_DATE <= ?) ";
			}  // if (toDate != null) {

			if (queryWhere != null && queryWhere.length() > 0) {
				countQuery = countQuery + " WHERE " + queryWhere;
			}
			
			// Placeholders are bound in the same order the WHERE clauses were appended above:
			// type, login, from date, to date. Adding or reordering a filter means changing both
			// places, and the paging query's bindings as well.
			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			if (publicationType != null) {
				st.setLong(parameterIndex++, publicationType);
			}
			if (who != null) {
				st.setString(parameterIndex++, who);
			}
			if (fromDate != null) {
				st.setTimestamp(parameterIndex++, new Timestamp( fromDate.getTime()) );
			}
			if (toDate != null) {
				st.setTimestamp(parameterIndex++, new Timestamp( toDate.getTime()) );
			}
		    rs = st.executeQuery();
		    if (rs != null) {
				// COUNT returns a single row, so the loop keeps that row's value. A NULL count is
				// treated as zero.
				while(rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull())
						count = 0L;
				}
		        rs.close();
		    }
		    st.close();
		    conn.commit();

		    // A null page defaults to 1 and a null page size defaults to 0. The start and end rows
		    // used below are derived from these values and the total count.
		    returnObj.setPages(count, (currentPage == null) ? 1L : currentPage.longValue(), (rowsPerPage == null) ? 0L : rowsPerPage.longValue());
		    // With no matching rows the paging query is skipped, and an empty list is returned
		    // with its paging values still set.
		    if (count > 0L) {
				// Now retrieve all within the bounds
				// of what the user supplied.
				String query ="with PagedPublication as ("
				+ "  SELECT  p.PUBLICATION_ID, p.NAME, p.TYPE, p.HIERARCHY_ID, p.LAYOUT_NAME, "
				+ " p.FILE_PATH, p.JOB_ID, p.CREATED_BY_LOGIN, p.CREATION_DATE, "
				+ " row_number() over (order by ";
				
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += "p." + sortBy;
				} else {
					query += "p.PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				// The filter built for the count query is reused here, so both queries select the
				// same B_PUBLICATION rows and the bindings below repeat the same order.
				query += " ) as RowNumber "
				+ "  FROM "
				+ " B_PUBLICATION_DETAIL AS pd "
				+ "INNER JOIN "
				+ " B_PUBLICATION AS p ON pd.PUBLICATION_ID = p.PUBLICATION_ID ";
				if (queryWhere != null && queryWhere.length() > 0) {
					query += " WHERE " + queryWhere;
				}
						
				query += ") select * from PagedPublication where ";
				
				// Now apply the row Number
				query += "RowNumber between ? and ? ";

				// Now apply the order by
				query += "order by ";
				
				// Only columns selected into PagedPublication, plus RowNumber, exist in this outer
				// query, so sortBy must name one of them and is used here without the "p." prefix.
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				logger.log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				if (publicationType != null) {
					st.setLong(parameterIndex++, publicationType);
				}
				if (who != null) {
					st.setString(parameterIndex++, who);
				}
				if (fromDate != null) {
					st.setTimestamp(parameterIndex++, new Timestamp( fromDate.getTime()) );
				}
				if (toDate != null) {
					st.setTimestamp(parameterIndex++, new Timestamp( toDate.getTime()) );
				}
				// The two paging bounds come last because their placeholders follow every filter
				// placeholder in the statement. BETWEEN is inclusive and row_number starts at 1,
				// so rows 11 through 20 need bounds 11 and 20.
				st.setLong(parameterIndex++, returnObj.getStartRow());
				st.setLong(parameterIndex++, returnObj.getEndRow());
			    rs = st.executeQuery();
			    if (rs != null) {
					while(rs.next()) {
						Bpublication pub = new Bpublication();

						// getLong returns 0 for SQL NULL, so wasNull decides whether the field is
						// set or left unset. Column numbers follow the select list order of
						// PagedPublication.
						long longVal = rs.getLong(1);
						if (!rs.wasNull()) 
							pub.setPublicationId(new Long(longVal));

						String strVal = rs.getString(2);
						if (!rs.wasNull()) 
							pub.setName(strVal);

						longVal = rs.getLong(3);
						if (!rs.wasNull()) 
							pub.setType(new Long(longVal));

						longVal = rs.getLong(4);
						if (!rs.wasNull()) 
							pub.setHierarchyId(new Long(longVal));

						strVal = rs.getString(5);
						if (!rs.wasNull()) 
							pub.setLayoutName(strVal);

						strVal = rs.getString(6);
						if (!rs.wasNull()) 
							pub.setFilePath(strVal);

						longVal = rs.getLong(7);
						if (!rs.wasNull()) 
							pub.setJobId(new Long(longVal));

						strVal = rs.getString(8);
						if (!rs.wasNull()) 
							pub.setCreatedByLogin(strVal);

						Timestamp ts = rs.getTimestamp(9);
						if (!rs.wasNull()) 
							pub.setCreationDate(ts);
						
						returnObj.add(pub);
					}

			        rs.close();
			    }
			    st.close();
			    conn.commit();
				
		    }  // if (count > 0L) {
			
		} catch (Exception e) {
			// An existing CatalogException is rethrown unchanged. Any other failure is wrapped
			// with this method's message key. bsession may be null here.
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, bsession);
		} finally {
			// Closing is repeated here for the error path. Close failures are ignored so they
			// cannot replace the result or the original exception.
			if (null != rs)
				try { rs.close(); } catch (Exception e2) {}
			if (null != st)
				try { st.close(); } catch (Exception e2) {}
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
		}		

		logger.info("Exit");
		return returnObj;
	}  // getPublicationHistoryPagedList

	/**
	 * Returns a list of all Publications details matching the 
	 * search parameters.
	 * 
	 * @param publicationId  ID of the publication to review.
	 * @param currentPage Current page to display results from
	 * @param rowsPerPage Number of rows to display per page.
	 * @param sortAsc Sort results by increasing order
	 * @param sortBy Field name to sort the result.
	 * @param bsession Business session. For user validation only. Optional. Pass null if not needed.
	 * @throws Exception
	 * @return PagedArrayList<BpublicationDetail> list of the results.
	 */
	public PagedArrayList<BpublicationDetail> getPublicationDetailHistoryPagedList( Long publicationId,
			  Long currentPage, Long rowsPerPage, Long repositoryId, Long itemId
			, String nodeValue, Long nodeId, String sortBy, boolean sortAsc, Bsession bsession) 
	throws Exception {

		logger.log(Level.INFO, "Enter");

		// Only a plain column name may be spliced into the ORDER BY clause
		if (sortBy != null && !sortBy.trim().matches("\\w*")) {
			sortBy = null;
		}

		PagedArrayList<BpublicationDetail> returnObj = new PagedArrayList<BpublicationDetail>();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Count the number of records matching
			// The Search criteria
			long count = 0L;
			String countQuery = "SELECT COUNT(pd.PUBLICATION_DETAIL_ID) AS cnt FROM "  
			        	+ " B_PUBLICATION_DETAIL AS pd "
			        	+ "WHERE (pd.PUBLICATION_ID = ?) ";

			// Create the where clause
			if (repositoryId != null) {
				countQuery +=  " AND (pd.REPOSITORY_ID = ?) ";
			}  // if (repositoryId != null) {

			if (itemId != null) {
				countQuery +=  " AND (pd.ITEM_ID = ?) ";
			}  //if (itemId != null) {

			if (nodeId != null) {
				countQuery +=  " AND (pd.NODE_ID = ?) ";
			}  // if (nodeId != null) {

			if (nodeValue != null) {
				countQuery +=  " AND (pd.NODE_VALUE = ?) ";
			}  // if (nodeValue != null) {

			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			// publicationId is always required. A null value cannot be unboxed for setLong, so the
			// call fails and the error reaches the caller wrapped in a CatalogException.
			st.setLong(parameterIndex++, publicationId);
			if (repositoryId != null) {
				st.setLong(parameterIndex++, repositoryId);
			}
			if (itemId != null) {
				st.setLong(parameterIndex++, itemId);
			}
			if (nodeId != null) {
				st.setLong(parameterIndex++, nodeId);
			}
			if (nodeValue != null) {
				st.setString(parameterIndex++, nodeValue);
			}
		    rs = st.executeQuery();
		    if (rs != null) {
				while(rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull())
						count = 0L;
				}
		        rs.close();
		    }
		    st.close();
		    conn.commit();

		    returnObj.setPages(count, (currentPage == null) ? 1L : currentPage.longValue(), (rowsPerPage == null) ? 0L : rowsPerPage.longValue());
		    if (count > 0L) {
				// Now retrieve all within the bounds
				// of what the user supplied.
				String query ="with PagedPublication as ("
				+ "  SELECT  pd.PUBLICATION_DETAIL_ID, pd.PUBLICATION_ID, "
				+ " pd.REPOSITORY_ID, pd.REPOSITORY_NAME, pd.ITEM_ID, "
				+ " pd.PK1, pd.PK2, pd.PK3, pd.PK4, pd.PK5, "
				+ " pd.NODE_ID, pd.NODE_VALUE, "
				+ " row_number() over (order by ";
					
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += "pd." + sortBy;
				} else {
					query += "pd.PUBLICATION_DETAIL_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				// The detail filters are written out again here and must stay in the same order as
				// in the count query, because the bindings below repeat that order.
				query += " ) as RowNumber "
				+ "  FROM "
				+ " B_PUBLICATION_DETAIL AS pd "
				+ " \tWHERE "
				+ " (pd.PUBLICATION_ID = ?) ";
				
				// Create the where clause
				if (repositoryId != null) {
					query +=  " AND (pd.REPOSITORY_ID = ?) ";
				}  // if (repositoryId != null) {

				if (itemId != null) {
					query +=  " AND (pd.ITEM_ID = ?) ";
				}  //if (itemId != null) {

				if (nodeId != null) {
					query +=  " AND (pd.NODE_ID = ?) ";
				}  // if (nodeId != null) {

				if (nodeValue != null) {
					query +=  " AND (pd.NODE_VALUE = ?) ";
				}  // if (nodeValue != null) {

				query += ") select * from PagedPublication where ";
				
				// Now apply the row Number
				query += "RowNumber between ? and ? ";

				// Now apply the order by
				query += "order by ";
				
				// Only columns selected into PagedPublication, plus RowNumber, exist in this outer
				// query, so sortBy must name one of them.
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				logger.log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				// Same binding order as the count query, followed by the two paging bounds.
				st.setLong(parameterIndex++, publicationId);
				if (repositoryId != null) {
					st.setLong(parameterIndex++, repositoryId);
				}
				if (itemId != null) {
					st.setLong(parameterIndex++, itemId);
				}
				if (nodeId != null) {
					st.setLong(parameterIndex++, nodeId);
				}
				if (nodeValue != null) {
					st.setString(parameterIndex++, nodeValue);
				}

				st.setLong(parameterIndex++, returnObj.getStartRow());
				st.setLong(parameterIndex++, returnObj.getEndRow());
			    rs = st.executeQuery();
			    if (rs != null) {
					while(rs.next()) {
						BpublicationDetail pub = new BpublicationDetail();
						
						// Column numbers follow the select list of PagedPublication. wasNull keeps
						// SQL NULLs from turning into 0.
						long longVal = rs.getLong(1);
						if (!rs.wasNull()) 
							pub.setPublicationDetailId(new Long(longVal));
						
						longVal = rs.getLong(2);
						if (!rs.wasNull()) {
							// Only the publication id is filled in. The referenced Bpublication is
							// not loaded.
							Bpublication bpub = new Bpublication();
							bpub.setPublicationId(new Long(longVal));
							pub.setBpublication(bpub);
						}
						
						longVal = rs.getLong(3);
						if (!rs.wasNull()) 
							pub.setRepositoryId(new Long(longVal));

						String strVal = rs.getString(4);
						if (!rs.wasNull()) 
							pub.setRepositoryName(strVal);
						
						longVal = rs.getLong(5);
						if (!rs.wasNull()) 
							pub.setItemId(new Long(longVal));

						strVal = rs.getString(6);
						if (!rs.wasNull()) 
							pub.setPk1(strVal);
						
						strVal = rs.getString(7);
						if (!rs.wasNull()) 
							pub.setPk2(strVal);
						
						strVal = rs.getString(8);
						if (!rs.wasNull()) 
							pub.setPk3(strVal);
						
						strVal = rs.getString(9);
						if (!rs.wasNull()) 
							pub.setPk4(strVal);
						
						strVal = rs.getString(10);
						if (!rs.wasNull()) 
							pub.setPk5(strVal);

						
						longVal = rs.getLong(11);
						if (!rs.wasNull()) 
							pub.setNodeId(new Long(longVal));

						strVal = rs.getString(12);
						if (!rs.wasNull()) 
							pub.setNodeValue(strVal);
						
						returnObj.add(pub);
					}

			        rs.close();
			    }
			    st.close();
			    conn.commit();
				
		    }  // if (count > 0L) {
			
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, bsession);
		} finally {
			if (null != rs)
				try { rs.close(); } catch (Exception e2) {}
			if (null != st)
				try { st.close(); } catch (Exception e2) {}
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
		}		

		logger.info("Exit");
		return returnObj;
	}  // getPublicationDetailHistoryPagedList
	
	/**
	 * Stores the given publication in the database as a new record.
	 * 
	 * @param publication Publication object to store.
	 * @return always null.
	 */
	public Long storePublication(Bpublication publication, Bsession currBusinessSession) throws CatalogException {
		Long styleMapId = null;
		if (publication == null) {
			logger.severe("Publication is null.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublication.invalid", vargs, currBusinessSession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			// Clearing the id makes saveOrUpdate insert a new row even if the caller passed an
			// existing publication. The creation date is always set here, and any value the caller
			// supplied is discarded.
			publication.setPublicationId(null);
			publication.setCreationDate(new Timestamp(System.currentTimeMillis()));
			session.saveOrUpdate(publication);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			try {
				// A failure while handling the transaction is only logged, so the exception from
				// the save is the one reported.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			// A null name becomes "" in the message arguments.
			Object[] vargs = {
					((publication.getName() == null) ? "" : publication.getName())
					, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublication", vargs, e, currBusinessSession);
		} finally {
			// An exception thrown while closing replaces any exception already leaving the catch
			// block, including one from a failed save.
			try { if (chSession != null) chSession.closeIfLocal(); } catch (Exception e) {
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = {
						((publication.getName() == null) ? "" : publication.getName())
						, e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePublication", vargs, e, currBusinessSession);
			}
		}

		logger.finest("Exit");
		return styleMapId;
	}  // storePublication
	
	/**
	 * Stores the given publication detail in the database.
	 * 
	 * @param pubDetail Publication detail object to store.
	 * @return always null.
	 */
	public Long storePublicationDetail(BpublicationDetail pubDetail, Bsession currBusinessSession) throws CatalogException {
		Long styleMapId = null;
		if (pubDetail == null) {
			logger.severe("Publication detail is null.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail.invalid", vargs, currBusinessSession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			// No id is cleared here. Hibernate decides between insert and update from the state of
			// pubDetail's identifier.
			session.saveOrUpdate(pubDetail);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail", vargs, e, currBusinessSession);
		} finally {
			// An exception thrown while closing replaces any exception already leaving the catch
			// block.
			try { if (chSession != null) chSession.closeIfLocal(); } catch (Exception e) {
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = {e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail", vargs, e, currBusinessSession);
			}
		}

		logger.finest("Exit");
		return styleMapId;
	}  // storePublicationDetail
}
