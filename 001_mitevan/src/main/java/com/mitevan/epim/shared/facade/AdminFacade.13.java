package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Read access to home-page configurations and the groups they belong to. JDBC resources and
 * Hibernate sessions are opened per call and released in finally blocks through closeIfLocal.
 */
public class AdminFacade extends BaseFacade {
	
	private SessionFactory factory;

	/**
	 * Returns the groups that both contain the session user and have a home config, in sequence
	 * order, for any UI version. Throws when the session or its user is null. Returns an empty
	 * list when there are no matches.
	 */
	public ArrayList<Bgroup> getHomeConfigGroupsAll(Bsession bsession)
			throws Exception {

		// check parms
		ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
		Buser user = null;

		if (bsession != null) {
			user = bsession.getBuser();
			if (user == null) {
				getLogger().log(Level.SEVERE, "EXCEPTION: no session user");
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, bsession);
			}

			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
			
				getLogger().log(Level.INFO, "Enter");

				String query = "SELECT h.GROUP_ID, g.NAME FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID "
						+ " INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ";
				// order guaranteed for first use

				query += "ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

				getLogger().log(Level.INFO, "query=" + query);

				int parameterIndex = 1;
				st = conn.prepareStatement(query);
				// A user with a null id fails here, and the failure is wrapped by the catch block
				// below.
				st.setLong(parameterIndex++, user.getUserId().longValue());

				rs = st.executeQuery();
				if (rs != null) {
					while (rs.next()) {

						long longVal = rs.getLong(1);
						// getLong returns 0 for SQL NULL, so wasNull keeps such rows from
						// appearing as group id 0.
						if (!rs.wasNull()) {
							Bgroup g = new Bgroup();
							g.setGroupId(new Long(longVal));
							g.setName(rs.getString(2));
							groupList.add(g);
						}
					}
					rs.close();
				}

				st.close();
				// Ends the transaction opened by the read before the connection is released in the
				// finally block.
				conn.commit();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
			} finally {
				if (null != rs) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (null != st) {
					try {
						st.close();
					} catch (Exception ex) {
					}
				}
				try {
					if (null != customConnection)
						customConnection.closeIfLocal();
				} catch (Exception ex) {
				}
			}

		} else {
			getLogger().log(Level.SEVERE, "EXCEPTION: no session");
			Object vargs[] = {};
			throw new CatalogException("admin.facade",
					"admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * Same as getHomeConfigGroupsAll, but only groups whose home config matches the given UI
	 * version; null means unversioned.
	 */
	public ArrayList<Bgroup> getHomeConfigGroups(Bsession bsession,
			String uiVersion) throws Exception {

		// check parms
		ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
		Buser user = null;

		if (bsession != null) {
			user = bsession.getBuser();
			if (user == null) {
				getLogger().log(Level.SEVERE, "EXCEPTION: no session user");
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, bsession);
			}

			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				getLogger().log(Level.INFO, "Enter");

				String query = "SELECT h.GROUP_ID, g.NAME FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID "
						+ " INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ";
				// get uiVersion rows if necessary
				if (uiVersion == null) {
					query += " AND (h.UI_VERSION IS NULL) ";
				} else {
					query += " AND (h.UI_VERSION = ?) ";
				}
				// order guaranteed for first use

				query += "ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

				getLogger().log(Level.INFO, "query=" + query);

				int parameterIndex = 1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, user.getUserId().longValue());
				// Bind order follows placeholder order: the user id is always index 1, and
				// uiVersion is index 2.
				if (uiVersion != null)
					st.setString(parameterIndex++, uiVersion);

				rs = st.executeQuery();
				if (rs != null) {
					while (rs.next()) {

						long longVal = rs.getLong(1);
						if (!rs.wasNull()) {
							Bgroup g = new Bgroup();
							g.setGroupId(new Long(longVal));
							g.setName(rs.getString(2));
							groupList.add(g);
						}
					}
					rs.close();
				}

				st.close();
				conn.commit();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
			} finally {
				if (null != rs) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (null != st) {
					try {
						st.close();
					} catch (Exception ex) {
					}
				}
				try {
					if (null != customConnection)
						customConnection.closeIfLocal();
				} catch (Exception ex) {
				}
			}

		} else {
			getLogger().log(Level.SEVERE, "EXCEPTION: no session");
			Object vargs[] = {};
			throw new CatalogException("admin.facade",
					"admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * Returns every home configuration for a group or user, each with its widget tree filled in.
	 * Returns null when both user and group are null. A non-null group takes precedence and the
	 * user is then ignored.
	 */
	public List<BhomeConfig> getAllHomeConfig(Buser user, Bgroup group,
			Bsession bsession) throws CatalogException  {
		
		if (user == null && group == null) {
			// With neither a user nor a group there is nothing to search on, so no session is
			// opened.
			return null;
		}
		
		List<BhomeConfig> homeConfigList = null;

		Long userId = null;
		Long groupId = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			if (user != null) {
				userId = user.getUserId();
			}
			
			if(group != null) {
				groupId = group.getGroupId();
			}

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
							
			if (groupId != null) {
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
				searchCriteria.add(mySearchCriteria);
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				if (homeConfigList != null) {
					getLogger().fine("find a homeConfig for the given group");
				}
			}
			else {
				searchCriteria = new ArrayList<SearchCriteria>();
				
				// First check for a user specific one
				mySearchCriteria = new SearchCriteria("buser.userId",
						"=", userId);
				searchCriteria.add(mySearchCriteria);
											
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				// Only a null result starts the group fallback. An empty list is returned as it
				// is.
				if(homeConfigList == null) {
					// there is no specific configuration for the user.
					// check for a group configuration

						
					ArrayList<Bgroup> groupUserList = getHomeConfigGroupsAll(bsession);

					if (groupUserList != null && groupUserList.size() > 0) {
						Bgroup groupObj = groupUserList.get(0);
						groupId = groupObj.getGroupId();
					}				
	
					// Group 1 is the default only for system users. Other users with no user or
					// group config get null.
					if (groupId == null && user != null) {
						if (DataAccessHelper.isSystemUser(user, bsession))
							// default system group if is a system user
							groupId = new Long(1);
					}
	
					if (groupId != null) {

						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
						searchCriteria.add(mySearchCriteria);
						
						sortCriteria = new ArrayList<SortCriteria>();
												
						homeConfigList = DataAccessHelper.executeQuery(bsession,
								session, new BhomeConfig(), searchCriteria, sortCriteria);						
					}		
					
				}
			}


			// Fill up the widget tree if possible
			if (homeConfigList != null) {

				for (BhomeConfig homeConfig : homeConfigList) {

					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bhomeConfig.homeConfigId",
							"=", homeConfig.getHomeConfigId());
					searchCriteria.add(mySearchCriteria);
					
					sortCriteria = new ArrayList<SortCriteria>();
					
					List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession,
							session, new BhomeWidget(), searchCriteria, sortCriteria);					
				
				
					if (homeWidgetList != null && homeWidgetList.size() > 0) {
	
						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bhomeWidget.bhomeConfig.homeConfigId",
								"=", homeConfig.getHomeConfigId());
						searchCriteria.add(mySearchCriteria);
						
						sortCriteria = new ArrayList<SortCriteria>();
						
						List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(
								bsession, session, new BhomeWidgetProperty(),
								searchCriteria, sortCriteria);
	
						// Properties for all widgets of the config are loaded in one query and
						// grouped here by widget id. This avoids one property query per widget.
						HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();
						ArrayList<BhomeWidgetProperty> widgetPropList = null;
	
						if (homeWidgetPropsList != null
								&& homeWidgetPropsList.size() > 0) {
	
							Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
							BhomeWidgetProperty propObj = null;
							Long widgetId = null;
							while (propIiterator.hasNext()) {
								propObj = propIiterator.next();
								widgetId = propObj.getBhomeWidget()
										.getHomeWidgetId();
	
								widgetPropList = widgetIdTopropListMap
										.get(widgetId);
								if (widgetPropList == null) {
	
									widgetPropList = new ArrayList<BhomeWidgetProperty>();
									widgetIdTopropListMap.put(widgetId,
											widgetPropList);
								}
								widgetPropList.add(propObj);
							}
						}
						BhomeWidget widget = null;
						HashSet<BhomeWidgetProperty> propSet = null;
						for (int i = 0; i < homeWidgetList.size(); i++) {
							widget = (BhomeWidget) homeWidgetList.get(i);
							widgetPropList = widgetIdTopropListMap.get(widget
									.getHomeWidgetId());
							// Every widget gets a non-null property set, empty when it has no
							// properties. Consumers can iterate without a null check.
							if (widgetPropList != null
									&& widgetPropList.size() > 0) {
								propSet = new HashSet<BhomeWidgetProperty>();
								propSet.addAll(widgetPropList);
								widget.setBhomeWidgetProperties(propSet);
							} else
								widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
						}
						// Copying into a HashSet drops the query order, and entries equal under
						// equals/hashCode collapse into one.
						HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
						homeWidgetSet.addAll(homeWidgetList);
						homeConfig.setBhomeWidgets(homeWidgetSet);
					} else
						homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			Object vargs[] = { userId };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			// A close failure is reported as a CatalogException. Thrown here, it replaces any
			// exception already leaving the try block, and it fails an otherwise successful call.
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { userId };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return homeConfigList;
	}

	/**
	 * Returns one home configuration for the given UI version, with its widget tree filled in.
	 * Resolution order: the group's config if a group is given; otherwise the user's own config,
	 * then the session user's first ordered home-config group, then group 1 for a system user.
	 * When several rows match at a step, the first returned is used.
	 */
	public BhomeConfig getHomeConfig(Buser user, Bgroup group, Bsession bsession,
			String uiVersion) throws CatalogException  {
		
		if (user == null && group == null) {
			return null;
		}
		
		BhomeConfig homeConfig = null;

		Long userId = null;
		Long groupId = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			if (user != null) {
				userId = user.getUserId();
			}
			
			if(group != null) {
				groupId = group.getGroupId();
			}

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BhomeConfig> homeConfigList = null;
							
			if (groupId != null) {
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
				searchCriteria.add(mySearchCriteria);
				// Add uiVersion criterion if necessary
					
				if (uiVersion == null) {
					mySearchCriteria = new SearchCriteria("uiVersion",
							" IS NULL OR EMPTY", uiVersion);
					searchCriteria.add(mySearchCriteria);
				} else {
					mySearchCriteria = new SearchCriteria("uiVersion",
							"=", uiVersion);
					searchCriteria.add(mySearchCriteria);	
				}
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				// Only the first matching row is used when several configs share a group and
				// version.
				if (homeConfigList.size() >= 1) {
					// skip if record is not available
					homeConfig = (BhomeConfig) homeConfigList.get(0);
				}
				
				if (homeConfig != null) {
					getLogger().fine("find a homeConfig for the given group");
				}
			}
			else {
				searchCriteria = new ArrayList<SearchCriteria>();
				
				// First check for a user specific one
				mySearchCriteria = new SearchCriteria("buser.userId",
						"=", userId);
				searchCriteria.add(mySearchCriteria);
				// Add uiVersion criterion if necessary
				if (uiVersion == null) {
					mySearchCriteria = new SearchCriteria("uiVersion",
							" IS NULL OR EMPTY", uiVersion);
					searchCriteria.add(mySearchCriteria);
				} else {
					mySearchCriteria = new SearchCriteria("uiVersion",
							"=", uiVersion);
					searchCriteria.add(mySearchCriteria);	
				}
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				if (homeConfigList.size() >= 1) {
					// skip if record is not available
					homeConfig = (BhomeConfig) homeConfigList.get(0);
					if (homeConfig != null) {
						getLogger().fine(
								"find a homeConfig for the userId "
										+ userId);
					}
				}
	
				if (homeConfig == null) {
	
					// there is no specific configuration for the user.
					// check for a group configuration
	
					ArrayList<Bgroup> groupUserList = getHomeConfigGroups(bsession, uiVersion);
	
					if (groupUserList != null && groupUserList.size() > 0) {
						Bgroup groupObj = groupUserList.get(0);
						groupId = groupObj.getGroupId();
					}				
	
					if (groupId == null && user != null) {
						if (DataAccessHelper.isSystemUser(user, bsession))
							// default system group if is a system user
							groupId = new Long(1);
					}
	
					if (groupId != null) {
						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
						searchCriteria.add(mySearchCriteria);
						// Add uiVersion criterion if necessary
						if (uiVersion == null) {
							mySearchCriteria = new SearchCriteria("uiVersion",
									" IS NULL OR EMPTY", uiVersion);
							searchCriteria.add(mySearchCriteria);
						} else {
							mySearchCriteria = new SearchCriteria("uiVersion",
									"=", uiVersion);
							searchCriteria.add(mySearchCriteria);	
						}
						
						sortCriteria = new ArrayList<SortCriteria>();
						
						homeConfigList = DataAccessHelper.executeQuery(bsession,
								session, new BhomeConfig(), searchCriteria, sortCriteria);
						
						if (homeConfigList.size() >= 1) {
							// skip if record is not available
							homeConfig = (BhomeConfig) homeConfigList.get(0);
						}
						
						if (homeConfig != null) {
							getLogger().fine(
									"find a homeConfig for the group "
											+ groupId);
						}
					}
				}
			}


			// Fill up the widget tree if possible
			if (homeConfig != null) {

				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bhomeConfig.homeConfigId",
						"=", homeConfig.getHomeConfigId());
				searchCriteria.add(mySearchCriteria);
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeWidget(), searchCriteria, sortCriteria);
			
			
				if (homeWidgetList != null && homeWidgetList.size() > 0) {

					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bhomeWidget.bhomeConfig.homeConfigId",
							"=", homeConfig.getHomeConfigId());
					searchCriteria.add(mySearchCriteria);
					
					sortCriteria = new ArrayList<SortCriteria>();
					
					List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(
							bsession, session, new BhomeWidgetProperty(),
							searchCriteria, sortCriteria);

					HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();
					ArrayList<BhomeWidgetProperty> widgetPropList = null;

					if (homeWidgetPropsList != null
							&& homeWidgetPropsList.size() > 0) {

						Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
						BhomeWidgetProperty propObj = null;
						Long widgetId = null;
						while (propIiterator.hasNext()) {
							propObj = propIiterator.next();
							widgetId = propObj.getBhomeWidget()
									.getHomeWidgetId();

							widgetPropList = widgetIdTopropListMap
									.get(widgetId);
							if (widgetPropList == null) {

								widgetPropList = new ArrayList<BhomeWidgetProperty>();
								widgetIdTopropListMap.put(widgetId,
										widgetPropList);
							}
							widgetPropList.add(propObj);
						}
					}
					BhomeWidget widget = null;
					HashSet<BhomeWidgetProperty> propSet = null;
					for (int i = 0; i < homeWidgetList.size(); i++) {
						widget = (BhomeWidget) homeWidgetList.get(i);
						widgetPropList = widgetIdTopropListMap.get(widget
								.getHomeWidgetId());
						if (widgetPropList != null
								&& widgetPropList.size() > 0) {
							propSet = new HashSet<BhomeWidgetProperty>();
							propSet.addAll(widgetPropList);
							widget.setBhomeWidgetProperties(propSet);
						} else
							widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
					}
					HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
					homeWidgetSet.addAll(homeWidgetList);
					homeConfig.setBhomeWidgets(homeWidgetSet);
				} else
					homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { userId };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { userId };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return homeConfig;
	}

	/**
	 * Returns every home configuration unfiltered. Unlike the other getters, the widget trees are
	 * not loaded here.
	 */
	public List<BhomeConfig> getHomeConfigList(Bsession bsession)
			throws CatalogException  {
		
		List<BhomeConfig> hcList = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			hcList = DataAccessHelper.executeQuery(bsession,
					session, new BhomeConfig(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			Object vargs[] = { "" };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { "" };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return hcList;
	}
}
