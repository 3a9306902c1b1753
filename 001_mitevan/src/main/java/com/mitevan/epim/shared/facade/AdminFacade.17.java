package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjLanguage;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class AdminFacade extends BaseFacade {

  private SessionFactory  factory = null;

  /**
   * Runs the given query as a subquery returning CODE and DESCRIPTION columns,
   * optionally filtered by code and description prefixes, and returns one page of rows.
   */
  public PagedArrayList<ArrayList<String>> getGenericQueryPagedResult(Long currentPage, Long rowsPerPage, String mainQuery, String codeFilter, 
      String descFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
    
    PagedArrayList<ArrayList<String>> resultList = new PagedArrayList<ArrayList<String>>();
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    
    try {
      getLogger().log(Level.FINE, "Enter");

      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      long count = 0L;
      int parameterIndex = 1;
      
      // Create count query
      String countQuery = "SELECT COUNT(*) AS cnt FROM ( " + mainQuery + ") obj";
      boolean useWhere = false;
      if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
        // Replace a trailing wildcard with a '%' for the LIKE comparison
        if (codeFilter.endsWith("%") || codeFilter.endsWith("*")) {
          codeFilter = codeFilter.substring(0, codeFilter.length() - 1);
        } 
        
        codeFilter += "%";
        useWhere = true;
        countQuery += " WHERE obj.CODE " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
      }
      if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
        if(useWhere)
          countQuery += " AND";
        else{
          countQuery += " WHERE";
          useWhere = true;
        }
        // Replace a trailing wildcard with a '%' for the LIKE comparison
        if (descFilter.endsWith("%") || descFilter.endsWith("*")) {
          descFilter = descFilter.substring(0, descFilter.length() - 1);
        } 

        descFilter += "%";
        countQuery += "  obj.DESCRIPTION " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
      }
      
      getLogger().log(Level.INFO, "countQuery=" + countQuery);
      
      // Get count
      parameterIndex = 1;
      st = conn.prepareStatement(countQuery);
      if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
        st.setString(parameterIndex++, codeFilter);
      }
      if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
        st.setString(parameterIndex++, descFilter);
      }
      
      rs = st.executeQuery();
      // If select succeeded
      if(rs != null) {
        while(rs.next()) {
          count = rs.getLong(1);
          if (rs.wasNull()){
            count = 0L;
          }
        }
        rs.close();
      }
      st.close();
      conn.commit();

      resultList.setPages(count, currentPage == null ? 1 : currentPage, rowsPerPage == null ? 0 : rowsPerPage);
      if (count > 0) {
        // Create query (using subquery and row_number)
        String query = "with PagedResult as ( SELECT obj.CODE, obj.DESCRIPTION, row_number() over (order by ";
        // Only a plain column name may be used as the sort column
        if(sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z_][A-Za-z0-9_]*")) {
          query += "obj." + sortBy;
          if(sortAsc) query += " ASC";
          else query += " DESC";
        }
        else {
          query += "obj.CODE ASC";
        }
        query += " ) as RowNumber FROM (" + mainQuery + ") obj";
        
        // Add filters
        useWhere = false;
        if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
          useWhere = true;
          query += " WHERE obj.CODE "+ DataAccessHelper.getLikeSQL(bsession)+ " ?";
        }
        if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
          if(useWhere)
            query += " AND";
          else{
            query += " WHERE";
            useWhere = true;
          }
          query += "  obj.DESCRIPTION " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
        }
        query += ") select * from PagedResult where ";
        query += "RowNumber between ? and ? ";
        
        getLogger().log(Level.INFO, "query=" + query);
        
        // Get values
        parameterIndex = 1;
        st = conn.prepareStatement(query);
        if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
          st.setString(parameterIndex++, codeFilter);
        }
        if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
          st.setString(parameterIndex++, descFilter);
        }
        st.setLong(parameterIndex++, resultList.getStartRow());
        st.setLong(parameterIndex++, resultList.getEndRow());
        rs = st.executeQuery();
        // If select succeeded
        if(rs != null) {
          while(rs.next()) {
            ArrayList<String> objRow = new ArrayList<String>();
            objRow = new ArrayList<String>();
            String code = rs.getString(1);
            if (rs.wasNull()){
              code = "";
            }
            objRow.add(code);
            String desc = rs.getString(2);
            if (rs.wasNull()){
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
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = new Object[] {};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
    } finally {
      if(rs != null) {
        try { rs.close(); } catch (Exception e) {}
      }
      if (st != null) {
        try { st.close(); } catch (Exception e) {}
      }
      try {
        if( (customConnection != null) )
          customConnection.closeIfLocal();
      } catch (Exception e) {}
    }
    
    getLogger().log(Level.INFO, "Exit");
    return resultList;
  }


  public void updateWebDataCacheClearTimestamp(Bsession bsession) throws CatalogException {
    updateDataCacheClearTimestamp(bsession, "WebServerDataCacheCleanTimestamp");
  }
  
  public void updateAppDataCacheClearTimestamp(Bsession bsession) throws CatalogException {
    updateDataCacheClearTimestamp(bsession, "AppServerDataCacheCleanTimestamp");
  }
  /**
   * This method can be used to update the cache clear timestamp for web or app caches. 
   * WebServerDataCacheCleanTimestamp and AppServerDataCacheCleanTimestamp are the valid 
   * propertyKey options that can be set by the caller
   * 
   * @param bsession
   * @param propertyKey
   * @throws CatalogException
   */
  public void updateDataCacheClearTimestamp(Bsession bsession, 
      String propertyKey) throws CatalogException {

    BserverProperty sp = null;
    org.hibernate.Transaction trx = null;
    CustomHibernateSession chSession = null;
    boolean isLocalUser = false;

    try {
      if (bsession == null) {
        bsession = EPIMUtility.loginAsSystem();
        isLocalUser = true;
        getLogger().log(Level.INFO, "Enter - system");
      }
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - propertyKey: " + propertyKey);

      trx = session.beginTransaction();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("propertyKey", "=",
          propertyKey);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      List<BserverProperty> serverPropertyList = 
        DataAccessHelper.executeQuery(bsession, session, 
            new BserverProperty(), // entity
            searchCriteria, // WHERE clause
            sortCriteria); // ORDER BY clause
    
      if (serverPropertyList.size() == 1) {
        sp = serverPropertyList.get(0);
        java.util.Date date = new java.util.Date();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp=myFormat.format(new java.sql.Timestamp(date.getTime()));
        sp.setPropertyValue(timeStamp);
        session.saveOrUpdate(sp);
      }
      
      DataAccessHelper.commitHibernateTrx(trx);

    } catch(Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
        DataAccessHelper.handleSessionException(trx);
      } catch (Exception ee) {
        getLogger().severe("Session EXCEPTION: " + " " + ee.getMessage());
      }
      Object[] vargs = new Object[] { propertyKey };
      throw new CatalogException("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
    } finally {
      try {
        if (( isLocalUser) && bsession != null) {
          SecurityFacade.getInstance().logout( bsession );
        }
      } catch (Exception e) {}

      try {
        if (( chSession != null)) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = new Object[] { propertyKey };
        throw new CatalogException("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return;
  }

  public String getDataCacheClearTimestamps(Bsession bsession) throws CatalogException {

    String retStr = null;
    String rootTag = "DataCache_Clear_Timestamps";
    String webCmTag = "WebServer";
    String appCmTag = "AppServer";
    CustomHibernateSession chSession = null;

    getLogger().log(Level.FINE, "Enter");

    try {
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      
      List<BserverProperty> propertyList = new ArrayList<BserverProperty>();
      
      retStr = "<" + rootTag + ">";
      String webCmStr = "<" + webCmTag + ">";
      String appCmStr = "<" + appCmTag + ">";

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
    
      SearchCriteria sc = new SearchCriteria("propertyKey", " = ", "WebServerDataCacheCleanTimestamp");
      searchCriteria.add(sc);
      ArrayList<SortCriteria> sortCriteria = null;
      propertyList = DataAccessHelper.executeQuery(bsession, session,
          new BserverProperty(), searchCriteria, sortCriteria);
      if (propertyList != null) {
        String timeStr;
        Iterator<BserverProperty> iter = propertyList.iterator();
        while (iter.hasNext()) {
          BserverProperty sp = iter.next();
          timeStr = sp.getPropertyValue();
          if (sp.getPropertyKey().equals("WebServerDataCacheCleanTimestamp"))
            webCmStr += timeStr ;
        }
      }
     
      searchCriteria = new ArrayList<SearchCriteria>(); 
      sc = new SearchCriteria("propertyKey", " = ", "AppServerDataCacheCleanTimestamp");
      searchCriteria.add(sc);
      propertyList = DataAccessHelper.executeQuery(bsession, session,
          new BserverProperty(), searchCriteria, sortCriteria);
      if (propertyList != null) {
        String timeStr;
        Iterator<BserverProperty> iter = propertyList.iterator();
        while (iter.hasNext()) {
          BserverProperty sp = iter.next();
          timeStr = sp.getPropertyValue();
          if (sp.getPropertyKey().equals("AppServerDataCacheCleanTimestamp"))
            appCmStr += timeStr;
        }
      }
      
      webCmStr += "</" + webCmTag + ">";
      appCmStr += "</" + appCmTag + ">";

      retStr += webCmStr + appCmStr;
      retStr += "</" + rootTag + ">";
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = new Object[] {};
      throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
    } finally {
      try {
        if( (chSession != null) )
          chSession.closeIfLocal();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = new Object[] {};
        throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return retStr;
  }
  
  
  /**
   * Web method to translate incoming URL to objects based on the query params
   * @param urlString
   * @return
   * @throws Exception
   */ 
  public LinkedHashMap<String, Map.Entry<Class<?>,String>> extractObjectsFromURL(String urlString) throws Exception {
    
    LinkedHashMap<String, Map.Entry<Class<?>,String>> map = new LinkedHashMap<String, Map.Entry<Class<?>,String>>();    
    
    URL url = null;
    try {
      url = new URL("http:/" + urlString);
    } catch (Exception e) {
      throw e;
    }
    
    String query = url.getQuery();
    
    if (query != null) {
      String[] pairs = query.split("&");
      for (String pair : pairs) {
        int idx = pair.indexOf("=");
        String name = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
        String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
        
        Map.Entry<Class<?>,String> entry  = null;
        if (name != null && !name.equals("")) {
          if (name.equals("repositoryId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BmasterRepository.class, value);
            
          } else if (name.equals("preferenceId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BuserPreference.class, value);
             
          } else if (name.equals("savedSetId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BsavedSet.class, value);
             
          } else if (name.equals("searchId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BtextSearchConfig.class, value);
            
          } else if (name.equals("textSearchId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BtextSearchConfig.class, value);
            
          } else if (name.equals("reportAttr")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BformatAttr.class, value);
             
          } else if (name.equals("countAttr")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BformatAttr.class, value);
            
          } else if (name.equals("repositoryImageLinkId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BlinkRelationship.class, value);
            
          } else if (name.equals("repositoryLinkId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BlinkRelationship.class, value);
            
          } else if (name.equals("selWho")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(Buser.class, value);
            
          } else {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(String.class, value);
          }
        } else {
          // IMPORTANT: set the default value for the query param to be string
          entry = new AbstractMap.SimpleEntry<Class<?>,String>(String.class, value);
        }
        
        // put it into the LinkedHashMap<key , entry object>
        map.put(name, entry);
      }
    }
    return map;
  }

  
  /**
   * Web method to assemble the objects in the object map into query params in the URI passed in
   * @param urlString
   * @param objectMap
   * @return
   * @throws Exception
   */
  public String setObjectsToURL( String urlString, LinkedHashMap<String, Map.Entry<Class<?>,String>> objectMap ) throws Exception 
  {
    String newUrl = urlString;
    if (urlString == null || urlString.length() == 0 || urlString.startsWith("http")) // if its already encoded then return as is
      return newUrl;
    
    URL url = new URL("http:/" + urlString);
    
    newUrl = url.getPath();
    
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, Map.Entry<Class<?>,String>> e : objectMap.entrySet()) {
      String name = e.getKey();
      String value = e.getValue().getValue();
      if (sb.length() > 0) {
        sb.append("&");
      }
      sb.append(String.format("%s=%s", URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
    }
    if (sb.length() > 0){
      newUrl += "?" + sb.toString();
    }

    // Prefix the path with the web application context
    if( newUrl != null && newUrl.length() > 0 ) {
      newUrl = "/webcm" + newUrl;
    }

    return newUrl;
  }
   
  
  
  public List<BobjLanguage> getAllObjLanguagesForObj( Bsession bsession, BaseValueObject bvo ) throws CatalogException {
    List<BobjLanguage> retList = null;;
    CustomHibernateSession chSession = null;
      
      try {
        chSession = new CustomHibernateSession(factory);
        Session session = chSession.getSession();

        getLogger().finest( "Enter ");

        String sql = " FROM BobjLanguage olang WHERE (olang.objName = :objName AND olang.objId = :objId )";
        Query query = session.createQuery(sql);

        query.setString("objName", bvo.getEntityName());
        query.setLong("objId", bvo.getPrimaryKeyValue());

        @SuppressWarnings("unchecked")
        List<BobjLanguage> results = query.list();
        if (results != null){
          retList = new ArrayList<BobjLanguage>();
          Iterator<BobjLanguage> resultIter = results.iterator();
          while(resultIter.hasNext()){
              retList.add(resultIter.next() );
          }
        }
        
      } catch (Exception e) {
        getLogger().severe("EXCEPTION:  " + e.getMessage());
        getLogger().severe(e);
        if(  e instanceof CatalogException ) {
          throw (CatalogException)e;
        }
        Object[] vargs = new Object[] { bvo.getEntityName() };
        throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
      } finally {
        try {
          if( chSession != null )
            chSession.closeIfLocal();
        } catch (Exception e) {
          getLogger().severe("EXCEPTION:-- " + e.getMessage());
          getLogger().severe(e);
          Object[] vargs = new Object[] { bvo.getEntityName() };
          throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
        }
      }
      
      getLogger().finest("Exit");
      return retList;
  }
  
  
  public List<BobjLanguage> getAllObjLanguagesForCodeSet(Bsession bsession, BcodeSet codeSet ) throws CatalogException {
    List<BobjLanguage> retList = null;;
    CustomHibernateSession chSession = null;
      
      try {
        chSession = new CustomHibernateSession(factory);
        Session session = chSession.getSession();

        getLogger().finest( "Enter ");

        String sql = " FROM BobjLanguage olang WHERE " +
        		"(olang.objName = :objName AND olang.objId in (select codeSetDetailId from BcodeSetDetail csd where csd.bcodeSet.codeSetId = :csId ))";
        Query query = session.createQuery(sql);

        query.setString("objName", "BcodeSetDetail");
        query.setLong("csId", codeSet.getCodeSetId());

        @SuppressWarnings("unchecked")
        List<BobjLanguage> results = query.list();
        if (results != null){
          retList = new ArrayList<BobjLanguage>();
          Iterator<BobjLanguage> resultIter = results.iterator();
          while(resultIter.hasNext()){
              retList.add(resultIter.next() );
          }
        }
        
      } catch (Exception e) {
        getLogger().severe("EXCEPTION:  " + e.getMessage());
        getLogger().severe(e);
        if(  e instanceof CatalogException ) {
          throw (CatalogException)e;
        }
        Object[] vargs = new Object[] { codeSet.getName() };
        throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
      } finally {
        try {
          if( chSession != null )
            chSession.closeIfLocal();
        } catch (Exception e) {
          getLogger().severe("EXCEPTION:-- " + e.getMessage());
          getLogger().severe(e);
          Object[] vargs = new Object[] { codeSet.getName() };
          throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
        }
      }
      
      getLogger().finest("Exit");
      return retList;
  }
}
