/*
 * Runs a named SQL statement stored in the SQL_Registry table for a user login and returns its
 * result set as JSON. processRequest borrows a query from the default pool to read the registry
 * row (SQL, target database, authorized groups, parameter names and types). It then checks group
 * membership with a count over B_GROUP, B_GROUP_USER and B_USER. Next it either binds typed body
 * values into a PreparedStatement or resolves the SQL text with substituteParameters, and copies
 * the rows through a DBCursorResultSet into columns and rows arrays. Each query taken from the two
 * static pools is handed back with freeQuery before returning, including from the outer catch.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**  RpcSql 
 * This Class executes the registered SQL statement with the requested parameters and returns the results.
 * 
 * The target SQL is registered in SQL_Registry under the queryName given in the request body:
 * 	<Registered Query Sql> = select SQL from SQL_Registry where Query_Name = <queryName>
 * 
 * The registry entry may restrict execution to a list of authorized groups and may name typed parameters
 * (Parameter_Name, Parameter_Type) that are bound from the request body into a prepared statement.
 * Without registered parameters, the request body values are substituted into the SQL before it is executed.
 * 
 * The responseBody includes the column names using the key, columns, and one JSON object per result row
 * using the key, rows.
 * 
 * @see RpcBase
 */
public class RpcSql extends RpcBase {
	/**
	 * Shared by all instances; the connection settings below are read from it once, when the class
	 * is loaded.
	 */
	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Each setting falls back to the literal text notFound when its key is missing, so the pool is
	 * built with that text rather than with null.
	 */
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl =  servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName =  servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword =  servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * Pool for the default database. It holds SQL_Registry and the user and group tables, and also
	 * runs any registered SQL whose Database column is not EPX.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);


	protected static final String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
	protected static final String epxDbUrl =  servicesProperties.getConfig("epx.db.url", "notFound");
	protected static final String epxDbUserName =  servicesProperties.getConfig("epx.db.userName", "notFound");
	protected static final String epxDbUserPassword =  servicesProperties.getConfig("epx.db.userPassword", "notFound");
	
	/**
	 * Second pool, used only when the registry row's Database column equals EPX exactly, including
	 * case.
	 */
	protected static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver, epxDbUrl, epxDbUserName, epxDbUserPassword);


	/**
	 * SimpleDateFormat is not thread-safe, so the parse calls below lock on these shared
	 * instances. With the default patterns, a Timestamp value must carry hours, minutes and
	 * seconds after the date, or the parse throws.
	 */
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
	protected static SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	
	/**
	 * Protected, so instances come only from subclasses or from code in the same package.
	 */
	protected RpcSql() {
		super();
	}

	/**
	 * Always returns StatusCode 200. Success or failure is reported inside the Body string as
	 * status Success or Failed, with message. columns and rows are always present, and stay empty
	 * when nothing is read. requestUserId and ewToken are not used here.
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = null;
		String respStatus = "Success";
		String queryName = null;
		JSONObject response = null;
		
		// Filled only when a query runs and its results are read; otherwise they go back empty.
		JSONArray rows = new JSONArray();
		JSONArray columns = new JSONArray();
		// Declared outside the try so the outer catch can return them to their pools.
		DBQuery dbQuery = null;
		DBQuery epxQuery = null;

		try {
			//  Get the request information into the associated local variables.
			if (body != null) {
				// A missing queryName key leaves the value null, and the check below reports it.
				if (body.has("queryName")) {
					queryName = body.getString("queryName");
				}
			} else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) {
				System.out.println("RpcSql.processRequest:  queryName=" + queryName + "  requestUserLogin=" + requestUserLogin);
			}
			
			// A blank queryName, or one made only of spaces, leads to the required-parameter
			// message; a null body also reaches that branch, because queryName stays null.
			if (queryName != null && queryName.trim().length() > 0) {
				if (requestUserLogin != null && requestUserLogin.trim().length() > 0) {
					String sql = null;
					String database = null;
					String authorizedGroups = null;
					String parameterNames = null;
					String parameterTypes = null;
					
					//  Look up the SQL, associated authorization settings, parameters names and types.
					dbQuery = dbQueryPool.getQuery();
					DBResultSet results = null;
				
					// Single quotes in queryName are doubled so the name stays inside the literal;
					// for example a'b becomes a''b.
					dbQuery.setSql("select SQL, [Database], Authorized_Group, Parameter_Name, Parameter_Type from SQL_Registry "
							+ "where Query_Name = '" + queryName.replace("'", "''") + "'");
					
					if (debugEnabled) {
						System.out.println("RpcSql.processRequest: get registered query SQL=" + dbQuery.getSql());
					}
					
					try {
						// Only the first matching row is read. With no match, or a failed lookup,
						// sql stays null and the response says the SQL is not defined.
						results = dbQuery.executeQuery();
						if (results != null && results.next()) {
							sql = results.getString("SQL");
							database = results.getString("Database");
							authorizedGroups = results.getString("Authorized_Group");
							parameterNames = results.getString("Parameter_Name");
							parameterTypes = results.getString("Parameter_Type");
						}
					} catch (Exception e) {
						System.out.println("RpcSql.processRequest:  Failed to retrieve query using sql=" + dbQuery.getSql() + ": " + e.getMessage());
						e.printStackTrace();
						dbQuery.close();
					}
					
					if (debugEnabled) {
						System.out.println("RpcSql.processRequest: registered SQL" + "=" + sql);
					}
					
					if (sql != null) {
						//  Before can execute the SQL statement we must find out if the Login is authorized to do so.
						//  For that we must confirm at least one of the requesting User's Groups is authorized.
						boolean isAuthorized = true;
						
						// Authorized_Group is a comma-separated list of group names. For example
						// Admin,Sales yields g.NAME in ('Admin', 'Sales'). Each entry is used as
						// written apart from quote doubling, so a space after a comma becomes part
						// of the next name.
						if (authorizedGroups != null && authorizedGroups.trim().length() > 0) {
							String[] groups = authorizedGroups.split(",");
							
							StringBuffer sb = new StringBuffer();
							sb.append("select count(g.NAME) as groupCount from B_GROUP g ");
						    sb.append("join B_GROUP_USER gu on g.GROUP_ID = gu.GROUP_ID ");
						    sb.append("join B_USER u on gu.USER_ID = u.USER_ID ");
						    sb.append("where u.login = '" + requestUserLogin.replace("'", "''") + "' and g.NAME in (");
						    
						    for (int i = 0; i < groups.length; i++) {
						    	if (i > 0) {
						    		sb.append(", ");
						    	}
						    	sb.append("'" + groups[i].replace("'", "''") + "'");
						    }
					    
						    sb.append(")");
						    
							if (debugEnabled) {
								System.out.println("RpcSql.processRequest: authenticate user SQL=" + sb.toString());
							}
							
						    dbQuery.setSql(sb.toString());
						    
							try {
								results = dbQuery.executeQuery();
								if (results != null && results.next()) {
									// A null count or a count of 0 denies access. Any other value
									// allows it, such as 2 when the user belongs to both listed
									// groups.
									String groupCount = results.getString(0);
									if (groupCount == null || groupCount.equals("0")) {
										isAuthorized = false;
									}
								}
							} catch (Exception e) {
								System.out.println("RpcSql.processRequest:  Failed to retrieve groups using sql: " + sb + ": " + e.getMessage());
								// A failed membership query denies access rather than allowing it.
								isAuthorized = false;
								e.printStackTrace();
								dbQuery.close();
							}
							
							if (debugEnabled) {
								System.out.println("RpcSql.processRequest: isAuthorized" + "=" + isAuthorized);
							}
					
							//  Only if the User is authorized can we resolve the parameters and execute the SQL.
							if (isAuthorized) {
								//  Map the body into a HashMap for access to the keys and values needed for the SQL parameters.
								HashMap<String, Object> parameters = new Gson().fromJson(body.toString(), HashMap.class);
			
								if (debugEnabled) {
									System.out.println("RpcSql.processRequest:  parameters" + "=" + parameters);
								}
					
								// Starts as the registry query and is swapped for an EPX pool
								// query when needed, so the code below uses one variable for
								// either database.
								DBQuery actualDbQuery = dbQuery;
								DBCursorResultSet cursorResults = null;
								ResultSet resultSet = null;

								//  Apply target database.
								if (database != null && database.equals("EPX")) {
									if (debugEnabled) {
										System.out.println("RpcSql.processRequest:  query EPX database.");
									}
									// Also kept in epxQuery so the outer catch can free it if an
									// exception escapes.
									actualDbQuery = epxQuery = epxDbQueryPool.getQuery();
								}
								
								boolean executeQuery = true;
								
								// Binding is used only when both Parameter_Name and Parameter_Type
								// are non-blank; otherwise the SQL text is resolved by
								// substitution.
								if (parameterNames != null && parameterNames.trim().length() > 0 && parameterTypes != null && parameterTypes.trim().length() > 0) {

									dbQuery.setSql(sql);
									
									// The two lists are paired by position. For example names a,b
									// with types String,Long bind body value a to placeholder 1 as
									// a string and b to placeholder 2 as a long.
									String[] names = parameterNames.split(",");
									String[] types = parameterTypes.split(",");
								
									//  Prepare and execute the target SQL query.
									if (names.length == types.length) {
										// connect followed by getConnection exposes the JDBC
										// connection, so a PreparedStatement can be built directly
										// on the registered SQL.
										actualDbQuery.connect();
										
										Connection connection = actualDbQuery.getConnection();
										PreparedStatement preparedStatement = connection.prepareStatement(sql);
										
										respMessage = "";
										
										for (int i = 0; i < names.length; i++) {
											// A missing key gives null. The String case binds that
											// null, while the parse cases throw on it, record a
											// message and set status Failed.
											String value = body.optString(names[i], null);
											
											if (debugEnabled) {
												System.out.println("RpcSql.processRequest:  parameters " + names[i] + " = " + value);
											}
											
											// Type names match case-sensitively. An unknown type
											// falls to default and leaves that placeholder
											// unbound.
											switch (types[i]) {
											case "String" : 
												preparedStatement.setString(i + 1, value);
												if (debugEnabled) {
													System.out.println("RpcSql.processRequest:  string value = " + value);
												}
												break;
											case "Timestamp" :
												Date date = null;
												try {
													synchronized (timestampFormat) {
														date = timestampFormat.parse(value);
													}
												
													// The parsed time in milliseconds is copied into a
													// java.sql.Timestamp, which keeps the time of day
													// for binding.
													java.sql.Timestamp sqlTimestamp = new java.sql.Timestamp(date.getTime());
												
													preparedStatement.setTimestamp(i + 1, sqlTimestamp);
												
													if (debugEnabled) {
														System.out.println("RpcSql.processRequest:  sqlTimestamp = " + sqlTimestamp);
													}
												} catch (Exception e) {
													// A parse failure does not stop the loop, so every
													// bad parameter appends its own sentence to
													// respMessage. Clearing executeQuery keeps any
													// results out of the JSON.
													respMessage += "Failed to parse Timestamp parameter " + names[i] + "=" + value + ".  ";
													respStatus = "Failed";
													executeQuery = false;
													System.out.println("RpcSql.processRequest:  Failed to parse timestamp parameter: " + e.getMessage());
												}
												break;
											case "Date" :
												date = null;
												try {
													synchronized (dateFormat) {
														date = dateFormat.parse(value);
													}
												
													// java.sql.Date takes the same millisecond value;
													// setDate binds it as a date.
													java.sql.Date sqlDate = new java.sql.Date(date.getTime());
												
													preparedStatement.setDate(i + 1, sqlDate);
												
													if (debugEnabled) {
														System.out.println("RpcSql.processRequest:  sqlDate = " + sqlDate);
													}
												} catch (Exception e) {
													respMessage = respMessage + "Failed to parse date parameter " + names[i] + "=" + value + ".  ";
													respStatus = "Failed";
													executeQuery = false;
													System.out.println("RpcSql.processRequest:  Failed to parse date parameter: " + e.getMessage());
												}
												break;
											case "Long" :
												long longValue = 0;
												try {
													// Long.parseLong accepts only an optional sign and
													// digits, so 12.5 or 1,000 lands in the catch.
													longValue = Long.parseLong(value);
												
													preparedStatement.setLong(i + 1, longValue);
												
													if (debugEnabled) {
														System.out.println("RpcSql.processRequest:  longValue = " + longValue);
													}
												} catch (Exception e) {
													respMessage = respMessage + "Failed to parse Long parameter " + names[i] + "=" + value + ".  ";
													respStatus = "Failed";
													executeQuery = false;
													System.out.println("RpcSql.processRequest:  Failed to parse long parameter: " + e.getMessage());
												}
												break;
											case "Double" :
												double doubleValue = 0;
												try {
													// Double.parseDouble accepts decimal and exponent
													// forms, such as 12.5 or 1e3.
													doubleValue = Double.parseDouble(value);
												
													preparedStatement.setDouble(i + 1, doubleValue);
												
													if (debugEnabled) {
														System.out.println("RpcSql.processRequest:  doubleValue = " + doubleValue);
													}
												} catch (Exception e) {
													respMessage = respMessage + "Failed to parse Double parameter " + names[i] + "=" + value + ".  ";
													respStatus = "Failed";
													executeQuery = false;
													System.out.println("RpcSql.processRequest:  Failed to parse double parameter: " + e.getMessage());
												}
												break;
											default :
												break;
											}
										}
										
										try {
											resultSet = preparedStatement.executeQuery();
								
											if (debugEnabled) {
												System.out.println("RpcSql.processRequest:  resultSet = " + resultSet);
											}
											
											// Wraps the result set with its statement and query,
											// so both execution paths are read by the same loop
											// below.
											cursorResults = new DBCursorResultSet(resultSet, preparedStatement, actualDbQuery);
	
											if (debugEnabled) {
												System.out.println("RpcSql.processRequest:  cursorResults = " + cursorResults);
											}
										} catch (Exception e) {
											System.out.println("RpcSql.processRequest:  Failed to execute prepared query sql: " + sql + ": " + e.getMessage());
											e.printStackTrace();
											if (cursorResults != null) {
												cursorResults.close();
											}
											// On execution failure the query is closed and
											// executeQuery is cleared, so no rows are copied and
											// status is left unchanged.
											actualDbQuery.close();
											executeQuery = false;
										}
									}
								} else {
									//  Resolve the parameters in the SQL statement using the value from the parameters.
									sql = substituteParameters(parameters, "SQL", sql);
						
									if (debugEnabled) {
										System.out.println("RpcSql.processRequest:  resolved SQL" + "=" + sql);
									}
									
									//  Execute the main SQL query.
									actualDbQuery.setSql(sql);
						
									try {
										cursorResults = actualDbQuery.executeCursorQuery();
									} catch (Exception e) {
										System.out.println("RpcSql.processRequest:  Failed to execute main query sql: " + sql + ": " + e.getMessage());
										e.printStackTrace();
										if (cursorResults != null) {
											cursorResults.close();
										}
										actualDbQuery.close();
										executeQuery = false;
									}
								}
								
								try {
									//  Populate the JSON with the results.
									if (executeQuery && cursorResults != null) {
										if (debugEnabled) {
											System.out.println("RpcSql.processRequest:  populate JSON from results");
										}
						
										boolean firstRow = true;
										int rowCount = 0;
								
										//  Get the column names.
										for (int c = 0; c < cursorResults.getColumnCount(); c++) {
											columns.put(cursorResults.getColumnName(c));
										}

										while (cursorResults.next()) {
											rowCount++;
											// When debug is on, progress is logged every 100 rows.
											if (debugEnabled && (rowCount % 100) == 0) {
												System.out.println("Processing row: " + rowCount);
											}
											if (debugEnabled && firstRow) {
												System.out.println("RpcSql.processRequest:  populate result row");
											}
												
											// Each row becomes a JSON object keyed by column name
											// and is added to rows before it is filled. Values are
											// read with getString, so numbers and dates come back
											// as text. If two columns share a name, the later
											// value replaces the earlier one.
											JSONObject row  = new JSONObject();
											rows.put(row);
											
											for (int c = 0; c < cursorResults.getColumnCount(); c++) {
												if (debugEnabled && firstRow) {
													System.out.println("RpcSql.processRequest:  column=" + cursorResults.getColumnName(c) 
													+ "  value=" + cursorResults.getString(c));
												}
												
												row.put(cursorResults.getColumnName(c), cursorResults.getString(c));
											}
											firstRow = false;
										}
										
										cursorResults.close();
									}
								} catch (Exception e) {
									System.out.println("RpcSql.processRequest:  Failed to process query sql results: " + sql + ": " + e.getMessage());
									e.printStackTrace();
									if (cursorResults != null) {
										cursorResults.close();
									}
									actualDbQuery.close();
								}
								
								// The EPX query goes back to its own pool here, and epxQuery is
								// cleared so the outer catch does not free it again.
								if (database != null && database.equals("EPX")) {
									if (debugEnabled) {
										System.out.println("RpcSql.processRequest:  free EPX query");
									}
									
									epxDbQueryPool.freeQuery(actualDbQuery);
									epxQuery = null;
								}
							} else {
								respMessage = "User " + requestUserLogin + " not authorized to execute query " + queryName + ".";
								respStatus = "Failed";
							}
						} else {
							respMessage = "No Groups including User " + requestUserLogin + " are authorized to execute query " + queryName  + ".";
							respStatus = "Failed";
						}
					} else {
						respMessage = "SQL for query " + queryName + " not defined.";
						respStatus = "Failed";
					}
	
					if (debugEnabled) {
						System.out.println("RpcSql.processRequest:  free EPIM query");
					}
					
					// The registry query is freed on every path that reached the lookup, including
					// the denied and undefined cases. It is nulled so the outer catch won't free
					// it twice.
					dbQueryPool.freeQuery(dbQuery);
					dbQuery = null;
				} else {
					respMessage = "Required parameter userLogin not defined.";
					respStatus = "Failed";
				}
			} else {
				respMessage = "Required parameter queryName not defined.";
				respStatus = "Failed";
			}
		} catch (Exception e) {
			// Catches anything thrown outside the inner handlers, such as a prepareStatement
			// failure, and frees any query still held. Errors while freeing are only logged.
			System.out.println("RpcSql.processRequest:  Unexpected error with SQL query processing: " + e.getMessage());
			e.printStackTrace();
			respMessage = "Unexpected error with download: " + e.getMessage();
			respStatus = "Failed";
			try {
				if (epxQuery != null) {
					epxDbQueryPool.freeQuery(epxQuery);
				}
				if (dbQuery != null) {
					dbQueryPool.freeQuery(dbQuery);
				}
			} catch (Exception fe) {
				System.out.println("RpcSql.processRequest:  Failed to free query: " + fe.getMessage());
			}
		}
		
		if (debugEnabled) {
			System.out.println("RpcSql.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		}

		JSONObject resp = new JSONObject();
		
		// message is null for a successful substitution run, and an empty string for a successful
		// bound run.
		resp.put("message", respMessage);
		resp.put("columns", columns);
		resp.put("rows", rows);
		resp.put("status", respStatus);
		
		response = new JSONObject();
		// Body carries the serialized JSON string rather than a nested object.
		response.put("StatusCode", 200);
		response.put("Body", resp.toString());

		return response;
	}
}
