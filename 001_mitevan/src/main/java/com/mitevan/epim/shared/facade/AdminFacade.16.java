package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class AdminFacade extends BaseFacade {

	/**
	 * Gets the paged result from a generic query of the following format
	 * 
	 * SELECT obj.CODE, obj.DESCRIPTION FROM (main query) obj WHERE obj.CODE LIKE ? AND obj.DESCRIPTION LIKE ?
	 * 
	 * Example main query: select name as Code, description as Description from [USERLIST]
	 *
	 * @param currentPage the current page
	 * @param rowsPerPage the max rows to return per page
	 * @param mainQuery the main query containing the codes and descriptions. Format: code, description
	 * @param sqlParamInfoList not used
	 * @param codeFilter the filter value for the Code column
	 * @param descFilter the filter value for the Description column 
	 * @param sortBy the alias name for the sorting column
	 * @param sortAsc true to sort in ascending order; otherwise false.
	 * @param paramInfoList the values for the place holders (?) of the main query, in order, as [("dataType":"value"), ...] i.e : [("VARCHAR":"food"), ("INTEGER":"10"), ("TIMESTAMP":"05/20/2016 15:05:05")]
	 * @param bsession the object containing all the caller information
	 * @return PagedArrayList of ArrayList containing the code and description with paged info
	 * @throws Exception the processing failed
	 */
	public PagedArrayList<ArrayList<String>> getGenericQueryPagedResultWithParamVals(Long currentPage, Long rowsPerPage, String mainQuery, ArrayList<HashMap<String, String>> sqlParamInfoList, String codeFilter, String descFilter,
			String sortBy, boolean sortAsc, ArrayList<HashMap<String, String>> paramInfoList, Bsession bsession) throws Exception {

		PagedArrayList<ArrayList<String>> resultList = new PagedArrayList<ArrayList<String>>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// always run a count query to get the number of rows.
			long count = 0;
			// construct a count query.
			String countQuery = new StringBuilder("SELECT COUNT(*) AS cnt FROM ( ").append(mainQuery).append(") obj").toString();
			boolean useWhere = false;
			if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {

				if (codeFilter.endsWith("%") || codeFilter.endsWith("*")) {
					codeFilter = codeFilter.substring(0, codeFilter.length() - 1);
				}

				codeFilter += '%';
				useWhere = true;
				countQuery += new StringBuilder(" WHERE obj.CODE ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
			}

			if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
				if (useWhere) {
					countQuery += new StringBuilder(" AND").toString();
				} else {
					// no Code filter yet..
					countQuery += new StringBuilder(" WHERE").toString();
					useWhere = true;
				}

				if (descFilter.endsWith("%") || descFilter.endsWith("*")) {
					descFilter = descFilter.substring(0, descFilter.length() - 1);
				}

				descFilter += '%';
				countQuery += new StringBuilder("  obj.DESCRIPTION ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
			}

			getLogger().log(Level.INFO, new StringBuilder("countQuery=").append(countQuery).toString());
			int parameterIndex = 1;
			int curParameterIndex = 1;
			st = conn.prepareStatement(countQuery);

			// Set the user defined query param values and types
			if (paramInfoList != null && paramInfoList.size() > 0) {

				Iterator<HashMap<String, String>> iterator = paramInfoList.iterator();
				HashMap<String, String> paramTypeValMap = null;
				String dataType = "";
				String val = "";

				while (iterator.hasNext()) {
					paramTypeValMap = iterator.next();
					dataType = paramTypeValMap.keySet().iterator().next();
					val = paramTypeValMap.get(dataType);

					getLogger().log(Level.INFO,
							new StringBuilder("query param parameterIndex = ").append(parameterIndex).append(" val=").append(val).append(" type = ").append(dataType).toString());

					if (dataType.equalsIgnoreCase("VARCHAR")) {

						if (val == null) {
							st.setNull(parameterIndex++, Types.VARCHAR);
						} else {
							st.setString(parameterIndex++, val);
						}

					} else if (dataType.equalsIgnoreCase("INTEGER")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {

							curParameterIndex = parameterIndex;
							try {
								st.setInt(parameterIndex++, Integer.parseInt(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql INTEGER parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DATE")) {
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.DATE);
						} else { // java.sql.Date of date - format MM/dd/yyyy
							curParameterIndex = parameterIndex;
							try {
								Format formatter = new SimpleDateFormat("MM/dd/yyyy");
								Date date = (Date) formatter.parseObject(val);
								java.sql.Date sqlDate = new java.sql.Date(date.getTime());
								st.setDate(parameterIndex++, sqlDate);
							} catch (Exception e) {

								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(e.getMessage()).toString());

								throw new Exception(new StringBuilder("Invalid sql DATE parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
						// java.sql.Timestamp of date - format MM/dd/yyyy HH:mm:ss
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.TIMESTAMP);
						} else {
							curParameterIndex = parameterIndex;
							try {
								Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
								Date date = (Date) formatter.parseObject(val);
								Timestamp sqlDate = new Timestamp(date.getTime());
								st.setTimestamp(parameterIndex++, sqlDate);
							} catch (Exception e) {

								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(e.getMessage()).toString());

								throw new Exception(new StringBuilder("Invalid sql TIMESTAMP parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.DOUBLE);
						} else {
							curParameterIndex = parameterIndex;
							try {

								st.setDouble(parameterIndex++, Double.parseDouble(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}

					} else if (dataType.equalsIgnoreCase("BIGINT")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {
							curParameterIndex = parameterIndex;
							try {
								st.setLong(parameterIndex++, Long.parseLong(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {
							if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
								st.setInt(parameterIndex++, 1);
							} else {
								st.setInt(parameterIndex++, 0);
							}
						}
					} else {
						if (val == null) {
							st.setNull(parameterIndex++, Types.VARCHAR);
						} else {
							st.setString(parameterIndex++, val);
						}
					}
				}
			}

			// for filtered get the value to use in like compare
			if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
				st.setString(parameterIndex++, codeFilter);
			}
			// for filtered get the value to use in like compare
			if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
				st.setString(parameterIndex++, descFilter);
			}

			rs = st.executeQuery();
			if (rs != null) {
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

			// set the paged info - 0 rows is ok we will deal with it
			resultList.setPages(count, currentPage == null ? 1L : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());

			// only run the main query if we have some rows to return
			if (count > 0) {
				// construct the query with the criteria for filtered get like. Need to add the filter to the nested sql object
				String query = "with PagedResult as ( SELECT obj.CODE, obj.DESCRIPTION, row_number() over (order by ";

				if (sortBy != null && sortBy.trim().length() > 0) {
					String sortColumn = sortBy.trim();
					if (!isColumnAlias(sortColumn)) {
						throw new Exception(new StringBuilder("Invalid sort column: ").append(sortColumn).toString());
					}
					query += "obj." + sortColumn;
					if (sortAsc) {
						query += " ASC";
					} else {
						query += " DESC";
					}
				} else {
					query += new StringBuilder("obj.CODE ASC").toString();
				}
				query += " ) as RowNumber FROM (" + mainQuery + ") obj";

				useWhere = false;
				if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
					useWhere = true;
					query += new StringBuilder(" WHERE obj.CODE ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
				}

				if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
					if (useWhere) {
						query += new StringBuilder(" AND").toString();
					} else {
						// no Code filter yet..
						query += new StringBuilder(" WHERE").toString();
						useWhere = true;
					}
					query += new StringBuilder("  obj.DESCRIPTION ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
				}

				query += new StringBuilder(") select * from PagedResult where ").toString();
				query += new StringBuilder("RowNumber between ? and ? ").toString();

				getLogger().log(Level.INFO, new StringBuilder("query=").append(query).toString());

				parameterIndex = 1;
				st = conn.prepareStatement(query);

				// Set the user defined query param values and types
				if (paramInfoList != null && paramInfoList.size() > 0) {

					Iterator<HashMap<String, String>> iterator = paramInfoList.iterator();
					HashMap<String, String> paramTypeValMap = null;
					String dataType = "";
					String val = "";

					while (iterator.hasNext()) {
						paramTypeValMap = iterator.next();
						dataType = paramTypeValMap.keySet().iterator().next();
						val = paramTypeValMap.get(dataType);

						getLogger().log(Level.INFO,
								new StringBuilder("query param parameterIndex = ").append(parameterIndex).append(" val=").append(val).append(" type = ").append(dataType).toString());

						if (dataType.equalsIgnoreCase("VARCHAR")) {

							if (val == null) {
								st.setNull(parameterIndex++, Types.VARCHAR);
							} else {
								st.setString(parameterIndex++, val);
							}

						} else if (dataType.equalsIgnoreCase("INTEGER")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								curParameterIndex = parameterIndex;
								try {
									st.setInt(parameterIndex++, Integer.parseInt(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql INTEGER parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DATE")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.DATE);
							} else {// java.sql.Date of date - format MM/dd/yyyy
								curParameterIndex = parameterIndex;
								try {
									Format formatter = new SimpleDateFormat("MM/dd/yyyy");
									Date date = (Date) formatter.parseObject(val);
									java.sql.Date sqlDate = new java.sql.Date(date.getTime());
									st.setDate(parameterIndex++, sqlDate);
								} catch (Exception e) {

									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(e.getMessage()).toString());

									throw new Exception(new StringBuilder("Invalid sql DATE parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
							// java.sql.Timestamp of date - format MM/dd/yyyy HH:mm:ss
							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.TIMESTAMP);
							} else {
								curParameterIndex = parameterIndex;
								try {
									Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
									Date date = (Date) formatter.parseObject(val);
									Timestamp sqlDate = new Timestamp(date.getTime());
									st.setTimestamp(parameterIndex++, sqlDate);
								} catch (Exception e) {

									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(e.getMessage()).toString());

									throw new Exception(new StringBuilder("Invalid sql TIMESTAMP parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.DOUBLE);
							} else {
								curParameterIndex = parameterIndex;
								try {

									st.setDouble(parameterIndex++, Double.parseDouble(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
													.append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}

						} else if (dataType.equalsIgnoreCase("BIGINT")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								curParameterIndex = parameterIndex;
								try {
									st.setLong(parameterIndex++, Long.parseLong(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
									st.setInt(parameterIndex++, 1);
								} else {
									st.setInt(parameterIndex++, 0);
								}
							}
						} else {
							if (val == null) {
								st.setNull(parameterIndex++, Types.VARCHAR);
							} else {
								st.setString(parameterIndex++, val);
							}
						}
					}
				}

				// for filtered get the value to use in like compare
				if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, codeFilter);
				}
				// for filtered get the value to use in like compare
				if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, descFilter);
				}

				// add the start and end rows to the prepared statement
				st.setLong(parameterIndex++, resultList.getStartRow());
				st.setLong(parameterIndex++, resultList.getEndRow());
				rs = st.executeQuery();

				if (rs != null) {
					
					while (rs.next()) {
						ArrayList<String> objRow = new ArrayList<String>();

						objRow = new ArrayList<String>();
						// add code first value
						String code = rs.getString(1);
						if (rs.wasNull()) {
							code = "";
						}
						objRow.add(code);
						// add description second value
						String desc = rs.getString(2);
						if (rs.wasNull()) {
							desc = "";
						}
						objRow.add(desc);
						resultList.add(objRow);
					}

					rs.close();
				}
				st.close();
				conn.commit();
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			Object[] vargs = new Object[0];
			throw new CatalogException("admin.facade", "admin.facade.error.getGenericQueryPagedResultWithParamVals", vargs, e, bsession);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// ignore this - nothing we can do now
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return resultList;
	}

	private static boolean isColumnAlias(String name) {
		return name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

}
