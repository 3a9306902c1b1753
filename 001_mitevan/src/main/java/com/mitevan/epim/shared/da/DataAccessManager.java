/*
 * Builds one shared Hibernate SessionFactory from configuration values on first use, and keeps a
 * DBCP connection pool for plain JDBC work beside it. getFactory is synchronized; on first use it
 * runs initDataAccessManager, which reads the driver, URL, username and encoded password, decodes
 * the password, creates the pool, picks a mapping folder from the dialect and registers the
 * mapping resources, then builds the factory. After that, getFactory loads server config
 * properties, the language bundle and FmtAttrManager, then sweeps old log files once. All state
 * sits in static fields shared by every caller, so getUser, getPassword, getUrl and getDriver
 * return null until init has run. getPooledDBConnection takes connections from the pool with
 * retries, and setupEnableDataSource can add a second pool when it is given a driver.
 */
package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;

/**
 *
 * Static manager for the Hibernate session factory and pooled database connections.
 *
 */
public class DataAccessManager {
  /**
   * Assigned only when the build in initDataAccessManager succeeds; a null value means either not
   * yet built or a failed build, and in both cases the next getFactory call runs init again.
   */
  private static SessionFactory factory = null;
  //
  // Only retrieve the EnvironmentManager instance once
  // throughout the lifetime of the application.
  //
  private static EnvironmentManager env = EnvironmentManager.getInstance();
  private static EPIMLogManager logManager = EPIMLogManager.getInstance();

  //
  // Get the logger for the data layer.
  //
  private static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.db");
  
  //
  // pingSQL - hibernate statement used to determine if connection is alive.
  //
  private static String pingSQL = "select count(*) from Brole as brole";
  
  // Set up a simple pooling datasource.
  private static BasicDataSource ds = null;
  
  /**
   * Second pool, created only by setupEnableDataSource; stays null when that method is never
   * called or is given a blank driver.
   */
  private static BasicDataSource enableDs = null;
  
  /**
   * Connection settings kept after init so the getters below can return them; user stays null when
   * the configured username is blank.
   */
  private static String user = null;
  /**
   * Holds the decoded password, or null when no password is configured.
   */
  private static String decryptedPwd = null;
  private static String url = null;
  private static String driver = null;
  
  /**
   * Limits cleanSystemLogs to one run per class load; it is set before the sweep starts, so a
   * sweep that throws is not tried again.
   */
  private static boolean cleanSystemLogsFlag = false;

  /**
   * Does nothing once the factory exists, so only the first successful call does the work. It
   * returns true on both paths, including when the build failed, so callers can only detect
   * failure by finding factory still null.
   */
  private static boolean initDataAccessManager() {
    logger.fine("DataAccessManager initDataAccessManager start...");
    //
    // Only rebuild the session factory if it has not already been set. 
    //
    if (factory != null) return true;

    //
    // Build up a Configuration object using the Hibernate mapping
    // files listed below.
    //
	logger.fine("DataAccessManager factory is null and begin to initialize it...");
    // Any exception from reading config, decoding, creating the pool or building the factory lands
    // in the catch below, which logs it and leaves factory null.
    try {
      //
      // Set up the configuration to the DB.
      //
      Properties prop = new Properties();
    	
      // If getConfig yields null for either key, trim throws here and init ends through the catch
      // before any factory is built.
      driver = env.getConfig("epim.connection.driver_class").trim();
      url = env.getConfig("epim.connection.url").trim();

      String userName = env.getConfig("epim.connection.username");
      // A blank or whitespace-only username counts as none, so no username property is set and the
      // pool is created without one.
      if (userName != null && userName.trim().length() != 0) {
        user = userName.trim();
      } else {
        user = null;
      }

      // The stored password is encoded and is decoded with CryptoHelper's secret key only when it
      // is non-blank; otherwise no password property is set.
      String pwd = env.getConfig("epim.connection.password");
      // Cleared first so a password left by an earlier failed init is not reused when the key is
      // now blank.
      decryptedPwd = null;
      if (pwd != null && pwd.trim().length() != 0) {
        // decrypt the password..
        decryptedPwd = CryptoHelper.getInstance().decodeUsingSecretKey(pwd);
      }

      // The dialect value is passed straight to Hibernate, and its text also decides below which
      // mapping folder and pool options apply.
      prop.put("hibernate.dialect",
               env.getConfig("epim.connection.dialect"));
      prop.put("hibernate.connection.driver_class", driver);
      prop.put("hibernate.connection.url",
               url);
      if (user != null) {
        prop.put("hibernate.connection.username",
               user);
      }
      if (decryptedPwd != null) {
        prop.put("hibernate.connection.password",
               decryptedPwd);
      }
      // Decided by searching the dialect class name for the database name, so a dialect such as
      // org.hibernate.dialect.PostgreSQLDialect sets isPostgreSQL and leaves isSQLServer false.
      boolean isPostgreSQL =
        (env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL") > 0);
      boolean isSQLServer =
        (env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0);
      // For SQL Server the same credentials are also stored under the hibernate.dbcp keys; other
      // databases get only the hibernate.connection ones.
      if (isSQLServer) {
        if (user != null) {
          prop.put("hibernate.dbcp.username",
               user);
        }
        if (decryptedPwd != null) {
          prop.put("hibernate.dbcp.password",
            decryptedPwd);
        }
      }
      logger.fine("DataAccessManager before setupDataSource ");
      // The JDBC pool is created before the factory, so it exists even if the factory build then
      // fails. setupDataSource returns at once when a pool already exists, so a retried init keeps
      // the first pool.
      setupDataSource(driver, url, user, decryptedPwd);

      logger.fine("DataAccessManager before setupDataSource ");
      logger.fine("driver:" + driver);
      logger.fine("url:" + url);
      logger.fine("DataAccessManager before Configuration driver:" + driver + " url:" + url);
      // Each database has its own folder of mapping files, and any dialect not recognized as SQL
      // Server or PostgreSQL falls back to the oracle folder. Example: a PostgreSQL dialect makes
      // the first resource com/mitevan/epim/shared/model/mapping/postgresql/Bagency.hbm.xml.
      String database = "sqlserver";
      if (isSQLServer) {
        database = "sqlserver";
      } else if (isPostgreSQL) {
        database = "postgresql";
      } else {
        database = "oracle";
      }
      // Only the folder name varies, so every entity listed here needs an hbm.xml file in the
      // sqlserver, postgresql and oracle folders alike. A resource that is not found makes
      // addResource throw, which ends init through the catch. Brole and Buser, used by pingSQL and
      // getLoginUser, are mapped here.
      Configuration cfg = (new Configuration())
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bagency.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BassocGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Battr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BattrGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BattrSecurity.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BattrSecurityFilter.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BattrSecurityFilterMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BattrTab.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BbatchState.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BbatchItemState.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BbusKeyGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bcapability.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcdcTransfer.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcdcTransferHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSet.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSetAutoCreate.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSetDetail.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSetDetailHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSetLevel.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcodeSetType.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcompositeIndex.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BcompositeIndexAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BdesignElement.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BdynAssoc.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BdaamSequence.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BdynAssocAttrMap.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BdynCodeSetSubset.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BenablePub.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BenablePubGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BenablePubItemSeq.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BenablePubProduct.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BenablePubSection.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BeventHandler.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BeventHandlerFilter.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BfileDefinition.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BfileLayoutMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BformatAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BformatAttrHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BformatAttrIndustry.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BformatAttrIndustryMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BformatAttrStyle.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bgroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BgroupCapability.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BgroupLanguage.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BgroupUser.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BhiddenObject.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BhomeConfig.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BhomeWidget.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BhomeWidgetProperty.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BimportConfig.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BimportConfigDetail.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BimportConfigColumn.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BimportConfigLink.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BitemSecurity.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BitemSecurityFilter.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BitemSecFilterAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BitemReject.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bjob.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BjobAbort.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BjobHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BjobObjectSet.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BjobObjectSetEntry.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Blanguage.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BlinkJoinCondition.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BlinkDisplayAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BlinkOperation.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BlinkRelationship.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BlinkChildRepository.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BmasterRepository.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BmigrationObj.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BobjHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BobjLanguage.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BobjSecurity.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpendingRequest.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpendingRequestDetail.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpendingRequestRepo.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpendingRequestAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bpermission.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpltRmtTable.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpltRmtTableColumn.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bprofile.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BprojectionSource.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bproperty.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpropertyTemplate.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpropertyValue.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubContext.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubContextGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubContextMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bpublication.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpublicationDetail.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubScript.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubXmlAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubMappingDetail.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubContextMapRep.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BpubCmRepLinkrel.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrepositoryFilter.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrepositoryFmtAttrMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrepositoryGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrepositoryLink.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrmtDsn.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Brole.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BroleGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BrolePermission.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BroleUser.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Brule.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BruleMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BruleTemplateMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bcondition.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsavedReport.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsavedSet.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsavedSetItem.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsavedSetRepo.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bsession.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bserver.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BserverProperty.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BstyleMap.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsummaryAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BstyleMapGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsyncError.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsyncErrorValue.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BsyncOptionAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BtextSearchConfig.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BtextSearchConfigAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BtscLevel.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BtradingPartner.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BtransmissionOption.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Buser.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserImpersonate.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserPrefDisplayAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserPrefLevel.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserPrefLinkAttrGroup.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserPreference.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BuserPrefSortAttr.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BvariantsChildAttrMapping.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BvalidationHistory.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/Bview.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BviewColumn.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BworkItem.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BworkItemVersion.hbm.xml")
                              .addResource("com/mitevan/epim/shared/model/mapping/" + database + "/BworkItemVersionItem.hbm.xml")
                              .addProperties(prop);
                              
      // The registry is built from the properties the Configuration now holds, including the
      // connection settings that addProperties merged in above.
      logger.fine("DataAccessManager before buildSessionFactory");
      ServiceRegistry serviceRegistry =
          new StandardServiceRegistryBuilder().applySettings(cfg.getProperties())
                      .build();
      // This is the only place the shared factory is assigned, and it is reached only when every
      // step above has succeeded.
      factory =  cfg.buildSessionFactory(serviceRegistry);
      
      
      logger.fine("DataAccessManager after buildSessionFactory");

    } catch (Exception e) {
      // Failure is logged but not rethrown; getFactory goes on with its remaining steps and
      // returns the still-null factory.
      logger.severe("Data Access Manager did not initialize properly.");
      logger.severe(e.getMessage());
      e.printStackTrace();
      logger.severe(e);
    }
    return true;
  }
  
  /**
   * Adds the snapshot last-update columns once per database. It reads a flag row from
   * b_server_property; unless the flag is "1", it calls the epim_add_snapshot_update_col procedure
   * with two 0/1 switches taken from config and then sets the flag, so later runs skip the
   * procedure. Errors are rethrown after the resources are closed.
   */
  private static void checkSnapshotColumns() throws Exception {
    int useRestrictedName = 0;
    int useTabName = 0;
    Connection conn = null;
    CallableStatement st = null;
    PreparedStatement prepSt = null;
    ResultSet rs = null;
    
    boolean needSnapshotCol = true;
    // Records whether conn was borrowed from the pool here, so only that connection is closed in
    // finally; a connection that belongs to the current transaction is left open for its owner.
    boolean connIsLocal = false;
    try {
      //
      // Use the connection of the current transaction if there is one,
      // otherwise take a connection from the pool and close it afterwards.
      //
      conn = DataAccessHelper.getCurrentConnection(); 
      if (conn == null) {
        conn = getPooledDBConnection();
        connIsLocal = true;
      }
      
      // Reads the flag that records whether the snapshot columns were already added on this
      // database.
      String sql = "select property_value from b_server_property where property_key = 'SNAPSHOT_LAST_UPDATE_DATETIME_ADDED'";
      prepSt = conn.prepareStatement(sql);
      rs = prepSt.executeQuery();
      // A missing row, a null value or any value other than "1" leaves needSnapshotCol true, so
      // the procedure runs.
      if (rs.next()) {
        String val = rs.getString(1);
        if (val != null && val.equals("1")) {
          needSnapshotCol = false;  
        }
      }
      rs.close();
      prepSt.close();
      
      if (needSnapshotCol) {
        // Each switch becomes 1 only when its trimmed config value is exactly "1"; anything else,
        // including the default "0", passes 0 to the procedure.
        String viewType = env.getConfig("snapshot.view.use.repo.name", "0");
        if (viewType != null && viewType.trim().equals("1")) {
          useTabName = 1;  
        }
        String useRestrictedNameStr = env.getConfig("snapshot.view.use.restricted.name", "0");
        if (useRestrictedNameStr != null && useRestrictedNameStr.trim().equals("1")) {
          useRestrictedName = 1;  
        }
        
        // call the stored procedure to fix this up for us...
        String cmd = "{call epim_add_snapshot_update_col(?,?)}";
        st = conn.prepareCall(cmd);
        st.setInt(1, useTabName);
        st.setInt(2, useRestrictedName);
        // this is an update - execute it.
        st.execute();
        // Pooled connections are created with auto-commit off, so the procedure's changes are kept
        // only through this explicit commit.
        conn.commit();
        st.close();
        
        // update the flag for next time.
        sql = "update b_server_property set property_value = '1' where property_key = 'SNAPSHOT_LAST_UPDATE_DATETIME_ADDED'";
        prepSt = conn.prepareStatement(sql);
        prepSt.execute();
        conn.commit();
        prepSt.close();
      }
    } catch (Exception e) {
      // Rethrown unchanged; the finally block below still releases resources first.
      throw e;
    } finally {
      // Each close sits in its own try so one failing close does not skip the rest, and close
      // errors are ignored. rs and prepSt may already have been closed above, and closing a JDBC
      // object a second time has no effect.
      try {
        if (connIsLocal) {
          conn.close();
        }
      } catch (Exception e) {
        
      }
      
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        
      }
      
      try {
        if (st != null) {
          st.close();  
        }     
      } catch (Exception e) {
        
      } 
      
      try {
        if (prepSt != null) {
          prepSt.close();  
        }     
      } catch (Exception e) {
        
      }
    }
  }
  
  /**
   * Logs in as the "system" user with its stored password decoded, reads the CleanSystemLogsInd
   * and CleanSystemLogsInterval server properties, and deletes old log files from debug.directory.
   * Any exception is printed and swallowed so that getFactory can finish.
   */
  private static void cleanSystemLogs() {
    if (cleanSystemLogsFlag) return;
    cleanSystemLogsFlag = true;
    logger.fine("DataAccessManager Start cleanSystemLogs...");
    try {
      CryptoHelper cryptoHelper = CryptoHelper.getInstance();        
      // When no "system" user exists this returns null and the next line throws, which the catch
      // swallows, so no files are deleted.
      Buser systemUser = getLoginUser("system");
      Bsession bsession = SecurityFacade.getNewInstance().login(systemUser.getLogin(), cryptoHelper.decodeUsingSecretKey(systemUser.getPswd()),true, true);
      String logDir = env.getConfig("debug.directory");
      AdminFacade adminFacade = AdminFacade.getNewInstance();

      // Now let's see if we need to do the clean up of the logs.
      BserverProperty timeoutSessionsInd = adminFacade.getServerProperty("CleanSystemLogsInd", bsession);

      if(timeoutSessionsInd != null) {
        // Cleanup is enabled only when the property value is exactly "1"; a missing property or
        // any other value skips the sweep.
        if(timeoutSessionsInd.getPropertyValue().equals("1")) // we need to do it
        {
          BserverProperty timeoutSessionsInterval = adminFacade.getServerProperty("CleanSystemLogsInterval", bsession);
          if(timeoutSessionsInterval != null) {
            // The interval is a number of days; a non-numeric value makes Long.valueOf throw, and
            // that exception ends in the catch below.
            Long interval = Long.valueOf(timeoutSessionsInterval.getPropertyValue());
            Calendar rightNow = Calendar.getInstance();
            Calendar expirationTime = Calendar.getInstance();
            expirationTime.setTime(rightNow.getTime());
            // Moves the cutoff back by the interval in hours. Example: an interval of 7 moves it
            // back 168 hours, so a matching file last modified 8 days ago is deleted and one
            // modified 6 days ago is kept.
            expirationTime.add(Calendar.HOUR,(-(interval.intValue() * 24)));


            File logDirectory = new File(logDir);
            // listFiles returns null when debug.directory does not name a readable directory; the
            // loop then throws and control passes to the catch.
            File[] logFiles = logDirectory.listFiles();
            for(int i=0; i<logFiles.length; i++) {
              File logFile = logFiles[i];
              // Only files whose names start with appcm_, webcm_ or cleanup_ are considered; every
              // other file in the directory is left alone.
              if((logFile.getName().startsWith("appcm_")) || (logFile.getName().startsWith("webcm_")) || (logFile.getName().startsWith("cleanup_"))) {
                long lastModifiedTime = logFile.lastModified();
                Calendar logTime = Calendar.getInstance();
                logTime.setTimeInMillis(lastModifiedTime);
                // A file modified exactly at the cutoff is kept, because before is strict. A
                // failed delete is not reported.
                if(logTime.before(expirationTime)) {
                  logFile.delete();
                }
              }
            }
          }
        }
      }
      // The system session is logged out here only when everything above ran without an exception.
      SecurityFacade.getNewInstance().logout(bsession);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    logger.fine("DataAccessManager End cleanSystemLogs...");
  }

  /**
   * Looks up a Buser by login through a named parameter and returns the first match, or null when
   * there is none. It reads the static factory directly, so it must run after
   * initDataAccessManager, as it does inside getFactory. The finally block passes the session to
   * closeIfLocal whether the query succeeded or threw.
   */
  private static Buser getLoginUser(String username) throws Exception {
    Buser user = null;
    CustomHibernateSession chSession = null;
    try {
      try {
        chSession = new CustomHibernateSession(factory);
        Session session = chSession.getSession();
        
        Query query = session.createQuery("from Buser as u where u.login=:username");
        query.setParameter("username", username);
        List<Buser> userList = query.list();
      
        if (userList.isEmpty()) {
          user = null;
        } else {
          user = userList.get(0);
        }
       
        return user;
      } catch(Exception ex) {
        throw ex;
      }
    } finally {
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch(Exception e) {
        throw e;
      }
    }
  }

  /**
   * The class-level lock serializes first-time init, so concurrent first callers build only one
   * factory; later callers still take the lock but return at once. The steps after init run
   * whenever factory was null on entry, including when init failed and left it null, so each later
   * call repeats them. cleanSystemLogs runs last because it needs the built factory and the loaded
   * server config, and its flag still limits it to one run.
   */
  public static synchronized SessionFactory getFactory() throws Exception {
	  
    //
    //Set up the factory if it does not exist.  This method is 
    //thread safe.  This method will exit quickly after init.
    //
    if (factory == null) {
      logger.fine("getFactory before initDataAccessManager");
      initDataAccessManager();
      logger.fine("getFactory after initDataAccessManager");
      env.initServerConfigProperties();
      env.initLangMessageBundle();
      FmtAttrManager.getInstance();
      logger.fine("getFactory after FmtAttrManager.getInstance");
      
      //Since this will be executed only once for every server activation it is OK
      //to do a sweep of the system logs here at this location.  It will clean up
      //out dated logs based on the availability and value of a server property.
      cleanSystemLogs();
      logger.fine("getFactory after cleanSystemLogs");
    }

    return factory;
  }
  
  /**
   * Returns the configured username, or null before init or when the username is blank.
   */
  public static String getUser() {
    return user;
  }
 
  /**
   * Returns the decoded database password, or null before init or when none is configured.
   */
  public static String getPassword() {
    return decryptedPwd;
  }
  
  /**
   * Set by initDataAccessManager; null until getFactory has run init.
   */
  public static String getUrl() {
    return url;
  }

  /**
   * Set by initDataAccessManager; null until getFactory has run init.
   */
  public static String getDriver() {
    return driver;
  }
  
  /**
   * Builds a separate factory from fixed Oracle settings, with no mapping resources added. The
   * result is not stored, so each call builds a new factory; errors are logged and then rethrown
   * to the caller.
   */
  public static SessionFactory getFactory1() throws Exception {
    SessionFactory sessionFactory = null;
    try {
      //
      // Set up the configuration to the DB.
      //
      Properties prop = new Properties();
      String driverClass = "oracle.jdbc.driver.OracleDriver";
      String dialect = "org.hibernate.dialect.Oracle9Dialect";
      String jdbcUrl = "jdbc:oracle:thin:@dbhost.example:1521:swm";
      prop.put("hibernate.dialect",
               dialect);
      prop.put("hibernate.connection.driver_class",
               driverClass);
      prop.put("hibernate.connection.url",
               jdbcUrl);
      if (driverClass.indexOf("oracle") != -1) {
        prop.put("hibernate.connection.username",
               "<db-username>");
        prop.put("hibernate.connection.password",
               "<db-password>");
      }

      logger.fine("driver:" + driverClass);
      logger.fine("url:" + jdbcUrl);
      Configuration cfg = (new Configuration()).addProperties(prop);
      sessionFactory =  cfg.buildSessionFactory();

    } catch (Exception e) {
      logger.severe("Data Access Manager did not initialize properly.");
      logger.severe(e);
      throw e;
    }
    return sessionFactory;
  }
  
  /**
  * Check to see if we can connect to the DB.
  *
  * @return boolean
  *
  */
  public static boolean isDatabaseAlive() {
    // Returns true when getFactory succeeds and a session can be opened and a transaction begun on
    // it; any exception on the way is logged and turned into false.
    SessionFactory factory1 = null;
    Transaction tx1 = null;
    CustomHibernateSession chSession = null;
    Session pingSession = null;
    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      
      //
      // Get a hibernate connection...
      //
      factory1 = getFactory();
      // The check runs on its own freshly opened session, which replaces the one taken from
      // chSession, so it does not touch the caller's session.
      pingSession = factory1.openSession();
      session = pingSession;

      //
      // Start a transaction and build the ping query.
      //
      tx1 = session.beginTransaction();
      session.createQuery(pingSQL);

      //
      // if we got here without an exception thrown
      // then we are good, return true.
      //
      return true;

    } catch (Exception e) {
      logger.severe("Cannot connect to database server.");
      logger.severe(e.getMessage());
      return false;
    } finally {
      // The transaction is committed and chSession released before the ping session is closed.
      // Cleanup errors are ignored so they cannot change the result already returned.
      try {
        if (tx1 != null) {
          tx1.commit();
        }
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {}
      try {
        if (pingSession != null) {
          pingSession.close();
        }
      } catch (Exception e) {}
    }
  }

  
  ////////////////////////////////////////////////////////////////////////////////////////////// 
  //
  // All methods below are added to provide connection pooling for non-hibernate queries.
  //
  //////////////////////////////////////////////////////////////////////////////////////////////
  
  public static void setupDataSource(String driver, String url, String user, String pwd) {
    // Keeps the first pool; later calls, even with different arguments, are ignored.
    // createDataSource returns null on failure, which leaves ds null so a later call tries again.
    if (ds != null) {
      return;
    }
    ds = createDataSource(driver, url, user, pwd);
  }
  
  /**
   * Same keep-first rule as setupDataSource, but it also returns without creating a pool when the
   * driver is null or blank.
   */
  public static void setupEnableDataSource(String driver, String url, String user, String pwd) {
    if (enableDs != null) {
      return;
    }
    if (driver == null || driver.trim().length() == 0) {
      return;
    }
    enableDs = createDataSource(driver, url, user, pwd);
  }

  /**
  * This method sets up the data source from the given parameters.
  *
  * @return DataSource data source to use for the connection pool.
  */
  private static BasicDataSource createDataSource(String driverClass, String jdbcUrl, String userName, String pwd) {
    // Builds a DBCP2 pool. Connections come out with auto-commit off, so callers must commit their
    // own work. Any exception during setup is printed, and the method returns null instead of
    // throwing.
    logger.fine("1 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
    try {
      BasicDataSource dataSource = new BasicDataSource();
      logger.fine("2 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
      dataSource.setDriverClassName(driverClass);
      if (userName != null) {
        dataSource.setUsername(userName);
      }
      if (pwd != null) {
        dataSource.setPassword(pwd);
      }
      // With auto-commit off, writes through these connections persist only after commit, which is
      // why checkSnapshotColumns commits after each change.
      dataSource.setDefaultAutoCommit(false);
      logger.fine("3 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
      // Uses the same dialect text test as init; only SQL Server pools get the read-uncommitted
      // default isolation, and other databases keep the driver's default.
      boolean isSQLServer =
        (env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0);
      if (isSQLServer) {
        dataSource.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);  
      }
      logger.fine("4 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
      // Allows callers to reach the driver's own connection behind the pool's wrapper.
      dataSource.setAccessToUnderlyingConnectionAllowed(true);
      // The pool runs this query when it validates a connection.
      dataSource.setValidationQuery("select 1");
      // A negative maximum means DBCP2 puts no limit on the number of open connections.
      dataSource.setMaxTotal(-1);
      // The pool tries to keep at least three idle connections ready.
      dataSource.setMinIdle(3);
      
      //
      // If there is no connections in the pool, there is a 10 minute wait...
      //
      int maxWaitInt = 600000;
      logger.fine("5 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
      // db.setMaxWait overrides the default 600000 ms wait when set. Example: "30000" makes a
      // caller wait at most 30 seconds for a free connection. A non-numeric value throws here, so
      // createDataSource returns null.
      String maxWaitStr = env.getConfig("db.setMaxWait");
      if (maxWaitStr != null) {
        Long maxWaitLong = new Long(maxWaitStr);
        if (maxWaitLong != null) {
          maxWaitInt = maxWaitLong.intValue();
        }
      }
      dataSource.setMaxWaitMillis(maxWaitInt);
      dataSource.setUrl(jdbcUrl);
      logger.fine("6 createDataSource driver1 = " + driverClass + " url1 = " + jdbcUrl);
      return(dataSource);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return(null);
  }
  
  /**
   * Closes the main pool, but ds keeps pointing at the closed pool, so a later setupDataSource
   * call returns without creating a new one.
   */
  public static void shutdownDataSource() throws SQLException {
	ds.close();
  }
  
  /**
   * Returns null until setupDataSource has created a pool successfully.
   */
  public static DataSource getDataSource() {
    return ds;
  }
  
  /**
   * Returns null unless setupEnableDataSource has created the second pool.
   */
  public static BasicDataSource getEnableDataSource() {
    return enableDs;
  }
  
  /**
  * Get a database connection out of the pool, retrying as long as
  * the retry info asks for another attempt.
  */
  public static Connection getPooledDBConnection() throws Exception {
    // Repeats attempts until the retry info reports the last retry, sleeping retry.getInterval()
    // milliseconds between attempts, and returns whatever the final attempt produced. Exceptions
    // that the retry info does not treat as retryable propagate from the first attempt that raises
    // them.
    DBRetryInfo retry = new DBRetryInfo(logger);
    Connection conn = null;
    do {
      // Resets the retry info before each attempt, so isLastRetry reflects only the attempt that
      // follows.
      retry.clear();
      conn = getPooledDBConnectionRetry(retry);
      if (!retry.isLastRetry()) {
        logger.info("Unable to connect, retry getPooledDBConnection");
        Thread.sleep(retry.getInterval());
      }
    } while (! retry.isLastRetry()); 
    return conn;
  }

  /**
   * Returns a pooled connection on success. On an exception it returns null when the retry info
   * asks for another attempt; otherwise it logs the error and rethrows it to
   * getPooledDBConnection.
   */
  private static Connection getPooledDBConnectionRetry(DBRetryInfo retry) throws Exception {
    Connection conn = null;
    try {
      // ds must have been set up by setupDataSource before this call; getFactory's init does that
      // before building the factory.
      conn = ds.getConnection();
      return conn;
    } catch (Exception e) {
      if (retry.isRetryNeeded(e, "getPooledDBConnection")) {
        return(null); 
      }
      logger.fine("ERROR: getPooledDBConnection: exception: " +
          e.getMessage());
      throw e;
    }    
  }
}
