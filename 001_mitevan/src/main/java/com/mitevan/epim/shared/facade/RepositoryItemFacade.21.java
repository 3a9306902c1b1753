package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemHistoryList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryItemFacade extends BaseFacade {

	private SessionFactory factory;

	/**
	 *	Retrieves master repository item history (audit) records based on given parameters
	 *	@param repositoryId	: master repository id.
	 *	@param repositoryType	: type of the repository: MASTER_REPOSITORY_TYPE, CUSTOMER_REPOSITORY_TYPE
	 *	@param itemId	: item id.
	 *	@param startTime	: start date.
	 *	@param endTime	: end date.
	 *	@param userId	: the user (who made the changes) id.
	 *	@param selectedFmtAttrId	: selected format attribute id list.
	 *	@param bsession	: bsession object.
	 *	@return CustomItemHistoryList	: audit data.
	 *	@exception CatalogException
	 */

	public CustomItemHistoryList getRepositoryItemHistoryList(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedFmtAttrId, Bsession bsession)
		throws CatalogException {

		// Same as the full overload with no external session info filter.
		return getRepositoryItemHistoryList(repositoryId, repositoryType, itemId, startTime, endTime, userId, selectedFmtAttrId, null, bsession) ;
	}

	/**
	 * Builds the audit list for one item or a whole repository. For a single master item whose
	 * window reaches past its last recorded change, a synthetic "current" row is prepended.
	 */
	public CustomItemHistoryList getRepositoryItemHistoryList(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedFmtAttrId, String externalSessionInfo, Bsession bsession)
		throws CatalogException {

		Transaction trx = null ;

			
		ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>() ;
		CustomItemHistoryList resultList = new CustomItemHistoryList();

		CustomHibernateSession chSession = null ;
		CustomDbConnection customConnection = null ;
		try {

			// The plain JDBC connection is used only to look up user logins for the current row.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory) ;
			Session session = chSession.getSession() ;

			getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType + " startTime: " + startTime +  " endTime: " + endTime + " userId: " + userId) ;

			trx = session.beginTransaction() ;

			CustomItemHistoryList rihList = BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession, session, repositoryId, repositoryType, itemId, startTime, endTime, userId, selectedFmtAttrId, null, externalSessionInfo) ;

			Date lastHistoryItemDate = null ;
			if(rihList.getItems() != null && rihList.getItems().size() > 0) {

				// The last entry's modification time decides whether the item changed after the
				// requested end time.
				BrepositoryItemHistory lastHistoryItem = (BrepositoryItemHistory) rihList.getItems().get(rihList.getItems().size() - 1) ;
				lastHistoryItemDate = lastHistoryItem.getModificationDatetime() ;
			}

			// Only the instant is used. The time zone given does not change the Date returned.
			Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00")).getTime() ;

			//End time moved to the end of the day if hour and minutes are both 0
			if(endTime != null){
	               // Uses the default time zone. Only hour and minute are checked, so 00:00:30
	               // also counts as a date-only end time and is pushed to the end of that day.
	               Calendar tempEndTime = Calendar.getInstance();
	               tempEndTime.setTime(endTime);
	               int endTimeHours = tempEndTime.get(Calendar.HOUR_OF_DAY);
	               int endTimeMinutes = tempEndTime.get(Calendar.MINUTE);
	        
	               if(endTimeHours == 0 && endTimeMinutes == 0){
	                   endTime = DateUtility.setTimeToEndOfDay(endTime);
	               }
			}	        


			// endTime has already been moved to end of day. A range ending today is therefore not
			// before now, and for a single item it can still get a current row.
			if(startTime != null && endTime != null && endTime.before(now)) {

				// this is a history data report
				historyList.addAll(rihList.getItems()) ;
			} else if(itemId == null || itemId.longValue() == 0L){

				// entire repository report

				historyList.addAll(rihList.getItems()) ;				
			} else {
				
				// need to get the item last update

				if(endTime != null && lastHistoryItemDate != null && !endTime.after(lastHistoryItemDate)) {

					// The end time falls at or before the last recorded change, so history alone
					// covers the window.
					historyList.addAll(rihList.getItems()) ;
				} else {
									
					// Synthetic row for the item's live state, marked with id -1 and action
					// "current". Its attribute values are stored under that -1 key.
					BrepositoryItemHistory rih = new BrepositoryItemHistory() ;
					rih.setRepositoryItemHistoryId(new Long(-1)) ;
					rih.setModifyAction("current") ;
					HashMap<Long, String> attrValue = new HashMap<Long, String>() ;
									
					// 0 = master repository
					if(repositoryType == 0) {
					
						ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>() ;
						SearchCriteria sc = new SearchCriteria("itemId", itemId) ;
						searchCriList.add(sc) ;
						SearchCriteria sc2 = new SearchCriteria("repositoryId", repositoryId) ;
						searchCriList.add(sc2) ;

						BmasterRepositoryItem mri = BmasterRepositoryItem.getItem(bsession, searchCriList, true) ;
						if(mri != null) {

							Date curItemModificationDatetime = null ;
							if(mri.getAttrLastUpdateDatetime() != null) {
								// The attribute update time is preferred, with creation time as
								// the fallback for items never updated.
								curItemModificationDatetime = new Date(mri.getAttrLastUpdateDatetime().getTime());
							} else {
								curItemModificationDatetime = new Date(mri.getCreationDatetime().getTime());
							}

							// If the item's latest change is not before the end time, the live
							// state lies outside the requested window, so no current row is added.
							if(endTime != null && !endTime.after(curItemModificationDatetime)) {

								rih = null ;
							} else {

								rih.setBmasterRepository(new BmasterRepository());
								rih.getBmasterRepository().setMasterRepositoryId(repositoryId);
								rih.setItemId(itemId);
								
								if(mri.getAttrLastUpdateDatetime() != null) {
									rih.setModificationDatetime(mri.getAttrLastUpdateDatetime());
								} else {
									rih.setModificationDatetime(mri.getCreationDatetime());
								}

								/**
								 * Item's attribute modificatiion record
								 */
								if(mri.getAttrLastUpdateBy() != null && mri.getAttrLastUpdateBy().intValue() > 0) {
									// A missing or non-positive updater falls back to the item's
									// creator.
									rih.setModifiedBy(mri.getAttrLastUpdateBy());
									rih.setUserLogin(getUserLogin(mri.getAttrLastUpdateBy(), conn));
								} else {
									rih.setModifiedBy(mri.getCreatedBy());
									rih.setUserLogin(getUserLogin(mri.getCreatedBy(), conn));
								}

								rih.setRecordState(mri.getRecordState());
								rih.setProductionState(mri.getProductionState());
								rih.setWorkflowState(mri.getWorkflowState());
								rih.setMessageId(mri.getMessageId());
								rih.setTransactionId(mri.getTransactionId());
								rih.setStateUpdateTime(mri.getStateUpdateTime());
								rih.setStateUpdateMsg(mri.getStateUpdateMsg());
								rih.setValidationLevelInd(mri.getValidationLevelInd());

								if(selectedFmtAttrId != null) {

									ItemData itemData = new ItemData(mri) ;
									for(Iterator<Long> iterator = selectedFmtAttrId.iterator(); iterator.hasNext();) {

										Long attrId = iterator.next();
										String atrrViewName = "F_" + attrId ;

										String val = itemData.getElement(atrrViewName) ;
										val = XMLUtils.substituteXmlSpecialChars(val) ;										
										// Null values are stored as "" so every selected attribute
										// has an entry for the current row.
										attrValue.put(attrId, val == null ? "" : val) ;
									}
								}
								rih.setExternalSessionInfo(mri.getExternalSessionInfo());
							}
						}
						
					}

					// The synthetic row is kept only if it got an item id. That happens only for a
					// master repository item that was found and whose current state falls inside
					// the window.
					if(rih != null && rih.getItemId() != null) {

						// The current row goes ahead of all recorded history rows.
						historyList.add(rih) ;
						if(selectedFmtAttrId != null) {
							// The value is keyed by -1 in rihList's map, which is passed unchanged
							// into the result below.
							rihList.getAttributeValues().put(rih.getRepositoryItemHistoryId(), attrValue) ;
						}
					}

					historyList.addAll(rihList.getItems()) ;
				}
			}

			// The items are copied into a fresh list before the transaction is committed.
			resultList.setItems(new ArrayList<BrepositoryItemHistory>(historyList));
			resultList.setAttributeName(selectedFmtAttrId) ;
			resultList.setAttributeValues(rihList.getAttributeValues()) ;

			trx.commit() ;
		} catch(Exception e) {

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try {

				DataAccessHelper.handleSessionException(trx) ;
			} catch(Exception ee) {

				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

			Object[] vargs = new Object[1] ;
			vargs[0] = repositoryId ;
			if(repositoryType == 0) {

				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession) ;
			} else {

				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession) ;
			}
		} finally {

			try {

				if (chSession != null){

					// A failure while closing replaces any exception from the catch block and also
					// the normal return, because an exception thrown in finally wins.
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object[] vargs = new Object[1] ;
				vargs[0] = repositoryId ;

				if(repositoryType == 0) {

					throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession) ;
				} else {

					throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession) ;
				}
			}
			
			try {

				if (customConnection != null){

					// Failures while closing the connection are ignored.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
			
		}

		getLogger().log(Level.FINE, "Exit");
		return resultList ;
	}

	/**
	 * Gets a paged collection of BrepositoryItemHistory objects.
	 * @param repoId search: the master repository id.
	 * @param modifyAction search: filter using matching of modify action.
	 * @param fromDate search: filter using from date.
	 * @param toDate search: filter using to date.
	 * @param who search: filter using the id of the user who made the change.
	 * @param formatAttrId search: filter using the attribute id.
	 * @param operator search: whether to use like operation or not
	 * @param searchValue search: filter using the matching of the attribute value.
	 * @param currentPage page: the target page number.
	 * @param rowsPerPage page: the total number of rows per page.
	 * @param sortBy sort: the field to sort by.
	 * @param sortAsc (true=ascending order, false=descending order)
	 * @param bsession Bsession object.
	 * @return PagedArrayList: of BrepositoryItemHistory objects.
	 */
	public PagedArrayList<BrepositoryItemHistory> getPagedAuditList(Long repoId, String modifyAction, Date fromDate, Date toDate, Long who,
																		Long formatAttrId, Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession)
		throws Exception {

		PagedArrayList<BrepositoryItemHistory> returnList = new PagedArrayList<BrepositoryItemHistory>();
		PreparedStatement st = null ;
		ResultSet rs = null ;
		CustomDbConnection customConnection = null ;
		Connection conn = null ;

		try {

			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			long count = 0L ;

			// The count query and the paged query share whereFilterQuery, so both must bind their
			// placeholders in the same order: repository id, modify action, from date, to date,
			// who, then the attribute value. Adding a filter means changing the clause and both
			// binding blocks together.
			String countQuery = "SELECT COUNT(*) FROM B_REPOSITORY_ITEM_HISTORY obj WHERE obj.MASTER_REPOSITORY_ID=?" ;
			String whereFilterQuery = "" ;

			if(modifyAction != null) {

				whereFilterQuery += " AND obj.MODIFY_ACTION = ?" ;
			}

			if(fromDate != null) {

				whereFilterQuery += " AND obj.MODIFICATION_DATETIME >= ?" ;
			}

			if(toDate != null) {

				whereFilterQuery += " AND obj.MODIFICATION_DATETIME <= ?" ;
			}

			if(who != null) {

				whereFilterQuery += " AND obj.MODIFIED_BY = ?" ;
			}

			if(formatAttrId != null) {

				// -106 = item id attribute
				if(formatAttrId.intValue() == -106) {

					// Attribute id -106 filters on ITEM_ID, and searchValue is then parsed as a
					// long at binding. A non-numeric value fails there and is reported as a
					// CatalogException.
					whereFilterQuery += " AND  obj.ITEM_ID = ?" ;	
				} else {
				
					// Operator 1 is a contains match. At most one leading and one trailing % or *
					// is stripped before wrapping in %, so "*abc%" becomes "%abc%", while "%%abc"
					// becomes "%%abc%". PostgreSQL uses ilike, so only there is the match
					// case-insensitive.
					if(operator != null && operator.longValue() == 1) {

						if(DataAccessHelper.isSQLServer){
							// Attribute values are read from the ATTR_DATA XML element
							// Item/F_<id>. For example, id 42 reads Item/F_42, the same naming
							// used for the current row's attributes.
							whereFilterQuery += " AND CAST(obj.ATTR_DATA.query('data(Item/F_" + formatAttrId + ")') AS varchar(MAX)) like ?" ;
						}else if(DataAccessHelper.isPostgreSQL){
							whereFilterQuery += " AND exists (select from unnest(xpath('/Item/F_" + formatAttrId + "/text()', attr_data)) t where t.t::text  ilike ?)" ;
						}
						
						
						//if search value ends with % or * strip it
						if (searchValue.endsWith("%") || searchValue.endsWith("*")){
							searchValue = searchValue.substring(0, searchValue.length() - 1);
						}
						
						//if search value starts with % or * strip it
						if (searchValue.startsWith("%") || searchValue.startsWith("*")){
							searchValue = searchValue.substring(1, searchValue.length());
						}
						
						searchValue = '%' + searchValue + '%';

						
					} else {

						if(DataAccessHelper.isSQLServer){
							whereFilterQuery += " AND CAST(obj.ATTR_DATA.query('data(Item/F_" + formatAttrId + ")') AS varchar(MAX)) = ?" ;
						}else if(DataAccessHelper.isPostgreSQL){
							whereFilterQuery += " AND exists (select from unnest(xpath('/Item/F_" + formatAttrId + "/text()', attr_data)) t where t.t::text = ?)" ;
						}
						

					}
				}
			}

			countQuery += whereFilterQuery;
			getLogger().log(Level.INFO, "countQuery=" + countQuery);

			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			st.setLong(parameterIndex++, repoId);

			if(modifyAction != null) {

				st.setString(parameterIndex++, modifyAction);
			}

			if(fromDate != null) {

				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			}

			if(toDate != null) {

				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			}

			if(who != null) {

				st.setLong(parameterIndex++, who);
			}

			if(formatAttrId != null) {

				if(formatAttrId.intValue() == -106) {

					st.setLong(parameterIndex++, Long.parseLong(searchValue));
				} else {

					st.setString(parameterIndex++, searchValue);
				}

			}


			rs = st.executeQuery();
			if(rs != null){
				// Only the last row's value is kept. A NULL count is treated as zero.
				while(rs.next()){
					count = rs.getLong(1) ;
					if(rs.wasNull()){
	                    count = 0L;
	                }	
				}
				rs.close();
			}
			st.close() ;
			conn.commit() ;

			// get paged result
			returnList.setPages(count, currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());

			// With no matching rows, the data query is skipped and the list keeps only its paging
			// information.
			if(count > 0) {
				
				/*
				 * Retrieve the filtered data
				 */
				String query = "with PagedResult as " +
								"( SELECT obj.REPOSITORY_ITEM_HISTORY_ID, obj.MASTER_REPOSITORY_ID, obj.ATTR_DATA, obj.MODIFICATION_DATETIME, obj.MODIFIED_BY, obj.MODIFY_ACTION, obj.ITEM_ID, obj.RECLOCK, " +
								"obj.USER_LOGIN, obj.RECORD_STATE, obj.PRODUCTION_STATE, obj.WORKFLOW_STATE, obj.MESSAGE_ID, obj.TRANSACTION_ID, " +
								"obj.STATE_UPDATE_TIME, obj.STATE_UPDATE_MSG, obj.EXTERNAL_SESSION_INFO, obj.ENTRY_DATETIME, obj.STAGING_ITEM_ID, obj.OPERATION_USER, obj.OPERATION_JOB_ID, " +
								"row_number() over (order by ";
				// only plain column names are accepted for sorting
				if(sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {

					query += "obj." + sortBy ;
	
					if(sortAsc) {
						// The history id is a tie-breaker so rows with equal sort values keep a
						// fixed order across pages.
						query += " ASC, obj.REPOSITORY_ITEM_HISTORY_ID DESC" ;
					} else {
						query += " DESC, obj.REPOSITORY_ITEM_HISTORY_ID DESC";
					}
				} else {
					// With no usable sort column, the newest history ids come first.
					query += "obj.REPOSITORY_ITEM_HISTORY_ID DESC" ;
				}
				query += ") as RowNumber FROM B_REPOSITORY_ITEM_HISTORY obj WHERE obj.MASTER_REPOSITORY_ID=? ";
				query += whereFilterQuery ;
				// RowNumber starts at 1 and BETWEEN is inclusive at both ends, so startRow and
				// endRow both belong to the page.
				query += ")  select *  from PagedResult  where ";
				query += "RowNumber between ? and ? ";

				getLogger().log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, repoId);

				if(modifyAction != null) {

					st.setString(parameterIndex++, modifyAction);
				}

				if(fromDate != null) {

					st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
				}

				if(toDate != null) {

					st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
				}

				if(who != null) {

					st.setLong(parameterIndex++, who);
				}

				if(formatAttrId != null) {

					if(formatAttrId.intValue() == -106) {

						st.setLong(parameterIndex++, Long.parseLong(searchValue));
					} else {

						st.setString(parameterIndex++, searchValue);
					}

				}

				// Both bounds come from setPages, which must run before this.
				st.setLong(parameterIndex++, returnList.getStartRow());
				st.setLong(parameterIndex++, returnList.getEndRow());

				rs = st.executeQuery();
				if(rs != null){
					while(rs.next()){
						// The row is mapped only if column 1 (REPOSITORY_ITEM_HISTORY_ID) is
						// non-null.
						long longVal = rs.getLong(1);
						String strVal = null;
						Timestamp tsVal = null;
						if(!rs.wasNull()){
							BrepositoryItemHistory brih = new BrepositoryItemHistory();
							//REPOSITORY_ITEM_HISTORY_ID
							if(!rs.wasNull()){
								brih.setRepositoryItemHistoryId(new Long(longVal));
							}
							//MASTER_REPOSITORY_ID
							longVal = rs.getLong(2);
							// The repository object is built every time but attached only when the
							// column is not NULL.
							BmasterRepository mr = new BmasterRepository();
							mr.setMasterRepositoryId(new Long(longVal));
							if(!rs.wasNull()){
								brih.setBmasterRepository(mr);
							}
							//ATTR_DATA
							strVal = rs.getString(3);
							if(!rs.wasNull()){
								brih.setAttrData(strVal);	
							}
							//MODIFICATION_DATETIME
							tsVal = rs.getTimestamp(4);
							if(!rs.wasNull()){
								brih.setModificationDatetime(tsVal);
							}
							//MODIFIED_BY
							longVal = rs.getLong(5);
							if(!rs.wasNull()){
								brih.setModifiedBy(new Long(longVal));								
							}
							//MODIFY_ACTION
							strVal = rs.getString(6);
							if(!rs.wasNull()){
								brih.setModifyAction(strVal);
							}
							//ITEM_ID
							longVal = rs.getLong(7);
							if(!rs.wasNull()){
								brih.setItemId(new Long(longVal));								
							}
							//RECLOCK
							longVal = rs.getLong(8);
							if(!rs.wasNull()){
								brih.setReclock(new Long(longVal));	
							}
							//USER_LOGIN
							strVal = rs.getString(9);
							if(!rs.wasNull()){
								brih.setUserLogin(strVal);	
							}
							//RECORD_STATE
							longVal = rs.getLong(10);
							if(!rs.wasNull()){
								brih.setRecordState(new Long(longVal));	
							}
							//PRODUCTION_STATE
							longVal = rs.getLong(11);
							if(!rs.wasNull()){
								brih.setProductionState(new Long(longVal));	
							}
							//WORKFLOW_STATE
							longVal = rs.getLong(12);
							if(!rs.wasNull()){
								brih.setWorkflowState(new Long(longVal));	
							}
							//MESSAGE_ID
							strVal = rs.getString(13);
							if(!rs.wasNull()){
								brih.setMessageId(strVal);
							}
							//TRANSACTION_ID
							strVal = rs.getString(14);
							if(!rs.wasNull()){
								brih.setTransactionId(strVal);
							}
							//STATE_UPDATE_TIME
							tsVal = rs.getTimestamp(15);
							if(!rs.wasNull()){
								brih.setStateUpdateTime(tsVal);	
							}
							//STATE_UPDATE_MSG
							strVal = rs.getString(16);
							if(!rs.wasNull()){
								brih.setStateUpdateMsg(strVal);	
							}
							//EXTERNAL_SESSION_INFO
							strVal = rs.getString(17);
							if(!rs.wasNull()){
								brih.setExternalSessionInfo(strVal);	
							}
							//ENTRY_DATETIME
							tsVal = rs.getTimestamp(18);
							if(!rs.wasNull()){
								brih.setEntryDatetime(tsVal);	
							}
							//STAGING_ITEM_ID
							longVal = rs.getLong(19);
							if(!rs.wasNull()){
								brih.setStagingItemId(new Long(longVal));
							}
							//OPERATION_USER
							longVal = rs.getLong(20);
							if(!rs.wasNull()){
								brih.setOperationUser(new Long(longVal));
							}
							//OPERATION_JOB_ID
							longVal = rs.getLong(21);
							if(!rs.wasNull()){
								brih.setOperationJobId(new Long(longVal));
							}

							returnList.add(brih);
						}
					}		
					rs.close();
				}
				st.close() ;
				conn.commit() ;			

			}
		} catch(Exception e) {

			try {

				// Rollback failures are ignored so the original exception is the one reported.
				if(conn != null) conn.rollback();
			} catch(Exception ee) { }

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object[] vargs = new Object[0] ;

			throw new CatalogException("repositoryData.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession) ;
		} finally {

			// Closing a second time after the normal path has closed them is a no-op under JDBC.
			if (rs != null) try { rs.close(); } catch(Exception e) { }
			if (st != null) try { st.close(); } catch(Exception e) { }
			
			try {

				if (customConnection != null){

					customConnection.closeIfLocal();
				}
			} catch (Exception e) {

				// Rethrowing here replaces any exception already being thrown and the normal
				// return.
				throw e;
			}
						
		}


		getLogger().log(Level.INFO, "Exit");
		return returnList ;
	}

}
