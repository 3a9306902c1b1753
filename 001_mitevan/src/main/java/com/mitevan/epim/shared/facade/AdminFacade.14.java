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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

// Reads, deletes and saves home configurations together with their widgets and properties.
public class AdminFacade extends BaseFacade {

    /**
     * Is the Hibernate SessionFactory that we will use to get our hibernate sessions.
     */
    private SessionFactory factory;

    public BhomeConfig getHomeConfig(Long homeConfigId,
                                    Bsession bsession) throws CatalogException {

        // A null id returns null straight away, before any session is opened.
        if (homeConfigId == null) {
            return null;
        }

        BhomeConfig homeConfig = null;
        Long userId = null;

        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {

            // Create a new session local to the method
            //
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("homeConfigId", "=", homeConfigId);
            searchCriteria.add(mySearchCriteria);

            // No sorting is applied to the query results.
            sortCriteria = new ArrayList<SortCriteria>();

            List<BhomeConfig> homeConfigList = DataAccessHelper.executeQuery(bsession, session, new BhomeConfig(),
                                                                            searchCriteria, sortCriteria);
            // Only an exact single match is accepted. Zero rows or several rows leave homeConfig
            // null, so no widgets are loaded and null is returned.
            if (homeConfigList.size() == 1) {
                homeConfig = (BhomeConfig)homeConfigList.get(0);
            }

            if (homeConfig != null) {
                getLogger().fine("find a homeConfig for the given id");
            }

            if (homeConfig != null) {

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bhomeConfig" + "." + "homeConfigId", "=", homeConfig.getHomeConfigId());
                searchCriteria.add(mySearchCriteria);

                // No sorting is applied to the query results.
                sortCriteria = new ArrayList<SortCriteria>();

                List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession, session, new BhomeWidget(),
                                                                                searchCriteria, sortCriteria);


                if (homeWidgetList != null && homeWidgetList.size() > 0) {

                    // All properties of all widgets of this config come back in one query and are
                    // grouped by widget id below. Example: properties for widgets 5, 5 and 9 give
                    // the map 5 → two entries, 9 → one entry.
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("bhomeWidget" + "." + "bhomeConfig" + "." + "homeConfigId", "=", homeConfig.getHomeConfigId());
                    searchCriteria.add(mySearchCriteria);

                    sortCriteria = new ArrayList<SortCriteria>();

                    List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(bsession, session, new BhomeWidgetProperty(),
                                                                                searchCriteria, sortCriteria);

                    HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();

                    ArrayList<BhomeWidgetProperty> widgetPropList = null;
                    if (homeWidgetPropsList != null && homeWidgetPropsList.size() > 0) {
                        Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
                        BhomeWidgetProperty propObj = null;
                        Long widgetId = null;

                        while (propIiterator.hasNext()) {
                            propObj = propIiterator.next();
                            // Every property here was found through its widget's config, so
                            // getBhomeWidget() is set for each one.
                            widgetId = propObj.getBhomeWidget().getHomeWidgetId();
                            widgetPropList = (ArrayList<BhomeWidgetProperty>) widgetIdTopropListMap.get(widgetId);

                            if (widgetPropList == null) {
                                widgetPropList = new ArrayList<BhomeWidgetProperty>();
                                widgetIdTopropListMap.put(widgetId, widgetPropList);
                            }

                            widgetPropList.add(propObj);
                        }

                    }

                    BhomeWidget widget = null;
                    HashSet<BhomeWidgetProperty> propSet = null;

                    for (int i = 0; i < homeWidgetList.size(); i++) {
                        widget = (BhomeWidget)homeWidgetList.get(i);

                        widgetPropList = (ArrayList<BhomeWidgetProperty>) widgetIdTopropListMap.get(widget.getHomeWidgetId());

                        // Every widget ends up with a non-null property set. Widgets without
                        // properties get an empty set.
                        if (widgetPropList != null && widgetPropList.size() > 0) {
                            propSet = new HashSet<BhomeWidgetProperty>();
                            propSet.addAll(widgetPropList);
                            widget.setBhomeWidgetProperties(propSet);
                        } else {
                            widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
                        }
                    }

                    HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();

                    homeWidgetSet.addAll(homeWidgetList);
                    homeConfig.setBhomeWidgets(homeWidgetSet);
                } else {
                    // A config without widgets gets an empty set rather than null, so the returned
                    // config's widget set is never null.
                    homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
                }
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE,"EXCEPTION: " + e.getMessage());
            Object [] vargs = {userId};
            throw (new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession));
        } finally {
            // A failure while closing throws from finally and replaces any exception already
            // leaving the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE,"EXCEPTION: " + e.getMessage());
                Object [] vargs = {userId};
                throw (new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return homeConfig;
    }

    /**
     * This method will delete the home config data for a group/user
     */
    public boolean deleteHomeConfig(Buser user, Bgroup group,
                                    Bsession bsession) throws CatalogException {
        // The method either returns true or throws. The catch sets false but always rethrows, so
        // false never reaches the caller.
        boolean retFlag = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            // Start a hibernate transaction.
            trx = session.beginTransaction();

            // Group and user are independent. When both are given, both blocks run in the same
            // transaction. When neither is, nothing is deleted, the empty transaction is still
            // committed and true is returned.
            Long userId = null;
            if (user != null && user.getUserId() != null) {
                userId = user.getUserId();
            }

            Long groupId = null;
            if (group != null && group.getGroupId() != null) {
                groupId = group.getGroupId();
            }

            //first property
            if (groupId != null) {
                // Children go first: properties point at widgets and widgets point at configs, so
                // each level is removed before the rows it refers to. With no version filter,
                // every config of the group is removed, whatever its uiVersion.
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.bgroup.groupId = " + groupId + ")");


                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.bgroup.groupId = " + groupId + ")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId", "id", groupId);
            }


            if (userId != null) {

                //first property for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.buser.userId = " + userId + ")");

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.buser.userId = " + userId + ")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId", "id", userId);

            }

            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            retFlag = false;
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                // A failure during rollback is only logged, so the original exception is the one
                // rethrown.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // A CatalogException passes through unchanged. Any other exception is wrapped with the
            // storeHomeConfig message key.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig",
                                            vargs, e, bsession));
            }
        } finally {

            try {
                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession
                       ));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return retFlag;
    }

    /**
     * This method will delete the home config data for a group/user based on ui version
     */
    public boolean deleteHomeConfig(Buser user, Bgroup group,
                                    Bsession bsession,
                                    String uiVersion) throws CatalogException {
        boolean retFlag = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            trx = session.beginTransaction();

            Long userId = null;
            if (user != null && user.getUserId() != null) {
                userId = user.getUserId();
            }

            Long groupId = null;
            if (group != null && group.getGroupId() != null) {
                groupId = group.getGroupId();
            }

            // Quotes are doubled so the version stays inside the HQL string literal
            String uiVersionSQL = "='" + String.valueOf(uiVersion).replace("'", "''") + "'";
            
            // A null version is handled the same way. Example: a version a'b becomes ='a''b', and
            // null becomes is null.
            if (uiVersion == null) {
                uiVersionSQL = " is null ";
            }
            //first property
            if (groupId != null) {
                // Same child-first order as the overload without a version, but only rows whose
                // config has this uiVersion, or a null version when uiVersion is null, are
                // removed.
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.bgroup.groupId = " + groupId + " AND hwp2."+"bhomeWidget"+"."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");


                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.bgroup.groupId = " + groupId + " AND hw2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId = " + groupId + " AND hc."+"uiVersion" + uiVersionSQL);
            }


            if (userId != null) {

                //first property for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.buser.userId = " + userId + " AND hwp2."+"bhomeWidget"+"."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.buser.userId = " + userId + " AND hw2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId = " + userId + " AND hc."+"uiVersion" + uiVersionSQL);

            }

            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            retFlag = false;
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig",
                                            vargs, e, bsession));
            }
        } finally {

            try {
                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession
                       ));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return retFlag;
    }


    /**
     * This method will store all the things for a bhome config
     * param BhomeConfig homeconfig
     * param ArrayList<BhomeWidget> homeWidgetToPropertyList
     * param bsession
     */
    public BhomeConfig storeHomeConfig(BhomeConfig homeConfig,
                                       ArrayList<BhomeWidget> homeWidgetToPropertyList,
                                       Bsession bsession) throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {

            // This JDBC connection is separate from the Hibernate session opened next. Only the
            // property delete uses it.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();


            // Create a new Custom session
            //
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            // Start a hibernate transaction.
            trx = session.beginTransaction();

            // homeConfig must not be null, because getBuser would throw and the error would come
            // back wrapped in a CatalogException. Any existing config for the same group or user
            // with the same uiVersion is deleted first, so the new one replaces it.
            Long userId = null;
            if (homeConfig.getBuser() != null && homeConfig.getBuser().getUserId() != null) {
                userId = homeConfig.getBuser().getUserId();
            }

            Long groupId = null;
            if (homeConfig.getBgroup() != null && homeConfig.getBgroup().getGroupId() != null) {
                groupId = homeConfig.getBgroup().getGroupId();
            }

            // Quotes are doubled so the version stays inside the HQL string literal
            String uiVersionSQL = "='" + String.valueOf(homeConfig.getUiVersion()).replace("'", "''") + "'";
            // String.valueOf turns a null version into the text "null", so the comparison is
            // swapped for "is null". A "= 'null'" test would match only that literal word, and "=
            // NULL" never matches in SQL.
            if (homeConfig.getUiVersion() == null) {
                uiVersionSQL = " is null ";
            }
            //first property
            if (groupId != null) {
                
                // The group wins. When the config has a group id, only the group's old config is
                // replaced and the user branch is skipped.
                String sql = null;
                
                // A bound parameter cannot express IS NULL, so a null version gets its own
                // statement with one parameter instead of two.
                if(homeConfig.getUiVersion() == null) {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION is null AND GROUP_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setLong(1, groupId);
                    
                } else {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION = ? AND GROUP_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setString(1, homeConfig.getUiVersion());
                    st.setLong(2, groupId);
                }
            
                st.executeUpdate();
                // The property rows are deleted with a plain JDBC statement on their own
                // connection and committed right here, before the Hibernate deletes of widgets and
                // configs below and before the Hibernate transaction is committed at the end of
                // the method.
                conn.commit();
                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget s where s.homeWidgetId in " +
                                               "(select s2.homeWidgetId from BhomeWidget s2 where s2.bhomeConfig.bgroup.groupId = " + groupId + " AND s2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId = " + groupId + " AND hc."+"uiVersion" + uiVersionSQL);
                // Close failures are ignored. st is closed again in finally, and closing an
                // already closed statement has no effect.
                try {
                
                    if (st != null) {
                        st.close();
                    }
                    
                } catch (Exception e) {
                
                }
            } else if (userId != null) {
            
                // This branch is reached only with no group id and a user id. With neither,
                // nothing is deleted and the config is just inserted.
                String sql = null;
                
                if(homeConfig.getUiVersion() == null) {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION is null AND USER_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setLong(1, userId);
                    
                } else {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION = ? AND USER_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setString(1, homeConfig.getUiVersion());
                    st.setLong(2, userId);
                }
            
                st.executeUpdate();
                conn.commit();

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget s where s.homeWidgetId in " +
                                               "(select s2.homeWidgetId from BhomeWidget s2 where s2.bhomeConfig.buser.userId = " + userId + " AND s2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId = " + userId + " AND hc."+"uiVersion" + uiVersionSQL);

            }

            // The widgets are detached and the id is cleared, so saveOrUpdate inserts the config
            // as a new row. The matching old rows were removed above. The widgets are saved one by
            // one below, once the config has its new id.
            homeConfig.setBhomeWidgets(null);
            homeConfig.setHomeConfigId(null);
            session.saveOrUpdate(homeConfig);
        

            // A null or empty list leaves the returned config's widget set null, whereas
            // getHomeConfig always sets a set.
            if (homeWidgetToPropertyList != null && homeWidgetToPropertyList.size() > 0) {


                Iterator<BhomeWidget> iterator = homeWidgetToPropertyList.iterator();
                BhomeWidget homeWidget = null;
                ArrayList<BhomeWidget> homeWidgetList = new ArrayList<BhomeWidget>();
                Set<BhomeWidgetProperty> hwPropSet = null;

                ArrayList<BhomeWidgetProperty> hwPropList = null;
                while (iterator.hasNext()) {
                    homeWidget = (BhomeWidget)iterator.next();

                    // The properties are taken before the widget is detached from them, so they
                    // can be saved after the widget has an id.
                    hwPropSet = homeWidget.getBhomeWidgetProperties();

                    //reset the id of home widget, because it is new object
                    homeWidget.setHomeWidgetId(null);
                    homeWidget.setBhomeConfig(homeConfig);
                    // The widget is saved without its properties. Each property is then saved
                    // explicitly below with this widget as its owner.
                    homeWidget.setBhomeWidgetProperties(null);
                    
                    session.save(homeWidget);

                    homeWidgetList.add(homeWidget);

                    if (hwPropSet != null && hwPropSet.size() > 0) {
                        
                        hwPropList = new ArrayList<BhomeWidgetProperty>();
                        Iterator<BhomeWidgetProperty> propIterator = hwPropSet.iterator();
                        BhomeWidgetProperty prop = null;
                        
                        while (propIterator.hasNext()) {
                            prop = (BhomeWidgetProperty)propIterator.next();

                            prop.setBhomeWidget(homeWidget);
                            // Clearing the id makes every property a new row, even when it came
                            // from a loaded config.
                            prop.setHomeWidgetPropertyId(null);
                            session.save(prop);

                            hwPropList.add(prop);
                        }

                        // The widget gets a fresh set holding the saved properties, so the
                        // returned config carries them.
                        HashSet<BhomeWidgetProperty> propSet = new HashSet<BhomeWidgetProperty>();
                        propSet.addAll(hwPropList);
                        homeWidget.setBhomeWidgetProperties(propSet);
                    }


                }

                Set<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
                homeWidgetSet.addAll(homeWidgetList);
                homeConfig.setBhomeWidgets(homeWidgetSet);


            }

            // The Hibernate deletes and all inserts are committed together here.
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                // A failure during rollback is only logged, so the original exception is the one
                // rethrown.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // A CatalogException passes through unchanged. Any other exception is wrapped with the
            // storeHomeConfig message key.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession));
            }
        } finally {

            //close the connection
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {}
            // Statement and connection close failures are ignored so that the session below is
            // still closed.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {}

            // An exception thrown from this finally replaces any exception already leaving the try
            // block.
            try {

                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return homeConfig;
    }

}
