package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class AdminFacade extends BaseFacade {
    
  private SessionFactory factory;
    
    public void saveLanguageSequence(ArrayList<Blanguage> seqList, Bsession bsession) throws CatalogException {
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (seqList != null && seqList.size() > 0) {
                String sql = "UPDATE B_LANGUAGE SET SEQUENCE_NUM = ? WHERE  LANGUAGE_ID = ?";
                getLogger().log(Level.FINE, "codeSet stmt: " + sql);
                st = conn.prepareStatement(sql);
                
                long seq = 1;
                for (Blanguage lang: seqList) {
                    lang.setSequenceNum(new Long(seq++));
                    st.setLong(1,lang.getSequenceNum().longValue());
                    st.setLong(2,lang.getLanguageId().longValue());
                    
                    st.executeUpdate();
            }
                st.close();
                conn.commit();
                refreshLangInfoCache(bsession);
            }
        } catch(Exception e) {
            getLogger().log(Level.FINE, "\nsaveSequence: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e2) {
            }
            try {
                if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e2) {
            }
        }
        
        getLogger().log(Level.INFO, "Exit");
    }
    
    public void saveLanguagesActiveInd(ArrayList<Blanguage> langList, Bsession bsession) throws CatalogException {
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (langList != null && langList.size() > 0) {
                String sql = "UPDATE B_LANGUAGE SET ACTIVE_IND = ? WHERE  LANGUAGE_ID = ?";
                getLogger().log(Level.FINE, "saveLanguageActiveInd stmt: " + sql);
                st = conn.prepareStatement(sql);
                
                long seq = 1;
                for (Blanguage lang: langList) {
                    lang.setSequenceNum(new Long(seq++));
                    if (lang.getActiveInd() == null) {
                        lang.setActiveInd(new Long(0));
                    }
                    st.setLong(1,lang.getActiveInd().longValue());
                    st.setLong(2,lang.getLanguageId().longValue());
                    st.executeUpdate();
                }
                st.close();
                conn.commit();
                refreshLangInfoCache(bsession);
            }
        } catch(Exception e) {
            getLogger().log(Level.FINE, "saveLanguageActiveInd: " + e.getMessage());
            getLogger().severe(e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e2) {
            }
            try {
                if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e2) {
            }
        }
        
        getLogger().log(Level.INFO, "Exit");
    }
    
  public ArrayList<BserverProperty> storeJobSysConfigProperties(ArrayList<BserverProperty> jobConfigServerPropertyList, Bsession bsession) throws CatalogException {
    
    Transaction trx = null;
    CustomHibernateSession chSession = null;
    getLogger().log(Level.FINE,"Enter");
    try {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      
      trx = session.beginTransaction();
      BserverProperty serverProperty = null;
      
      Iterator<BserverProperty> serverPropertyIterator = jobConfigServerPropertyList.iterator();
      while (serverPropertyIterator.hasNext()) {
        serverProperty = serverPropertyIterator.next();   
        if (serverProperty.getServerPropertyId() == null || serverProperty.getServerPropertyId() < 0) {
          serverProperty.setServerPropertyId(null);
        }
        session.saveOrUpdate(serverProperty);
        DataAccessHelper.commitHibernateTrx(trx);
      }
      DataAccessHelper.commitHibernateTrx(trx);
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
          DataAccessHelper.handleSessionException(trx);
      } catch (Exception ee) {
          getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
      }
      Object[] vargs = { "JobTypeProperties" };
      throw new CatalogException("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
    } finally {
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = { "JobTypeProperties" };
        throw new CatalogException("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return jobConfigServerPropertyList;
  }
  public ArrayList<ArrayList<Object>> getGenericQueryResultWithParams(String query, ArrayList<HashMap<String,String>> paramInfoList,
      Bsession bsession) throws Exception {
    
    ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
    
    if (query != null && query.length() > 0)
    {    
      PreparedStatement st = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try {
        getLogger().log(Level.FINE,"Enter");
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        getLogger().log(Level.INFO, "query=" + query);
        st = conn.prepareStatement(query);
        
        if (paramInfoList != null && paramInfoList.size() > 0) {
          Iterator<HashMap<String,String>> iterator = paramInfoList.iterator();
          HashMap<String,String> paramTypeValMap = null;
          String dataType = "";
          String val = "";
          int parameterIndex = 0;
          
          while (iterator.hasNext()) {              
                paramTypeValMap = (HashMap<String,String>)iterator.next();
                dataType = paramTypeValMap.keySet().iterator().next();
                val = (String)paramTypeValMap.get(dataType);
            parameterIndex++;
              getLogger().log(Level.INFO, "query param parameterIndex = " + parameterIndex + " val="+ val + " type = " + dataType);
            if (dataType.equalsIgnoreCase("VARCHAR")) {
              if (val == null) {
                st.setNull(parameterIndex, java.sql.Types.VARCHAR);
              } else {
                st.setString(parameterIndex, val);
              }
            } else if (dataType.equalsIgnoreCase("INTEGER")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else {
                try {
                  st.setInt(parameterIndex, Integer.parseInt(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DATE")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.DATE);
              } else {
                try {
                  java.text.Format formatter = new java.text.SimpleDateFormat("MM/dd/yyyy");
                  java.util.Date date = (java.util.Date) formatter.parseObject(val);
                  java.sql.Date sqlDate = new java.sql.Date(date.getTime());
                  st.setDate(parameterIndex, sqlDate);
                } catch (Exception e) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + e.getMessage());
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
              } else {
                try {
                  java.text.Format formatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                  java.util.Date date = (java.util.Date) formatter.parseObject(val);
                  java.sql.Timestamp sqlDate = new java.sql.Timestamp(date.getTime());
                  st.setTimestamp(parameterIndex, sqlDate);
                } catch (Exception e) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + e.getMessage());
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {            
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.DOUBLE);
              } else {
                try {
                  st.setDouble(parameterIndex, Double.parseDouble(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }             
            } else if (dataType.equalsIgnoreCase("BIGINT")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else {
                try {
                  st.setLong(parameterIndex, Long.parseLong(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }                    
            } else if (dataType.equalsIgnoreCase("BOOLEAN")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
                  st.setInt(parameterIndex, 1);
              } else {
                  st.setInt(parameterIndex, 0);
              }                          
            } else {
              // Default to string...
              if (val == null) {
                st.setNull(parameterIndex, java.sql.Types.VARCHAR);
              } else {
                st.setString(parameterIndex, val);
              }
            }
          }
        }
        
        rs = st.executeQuery();
        
        if (rs != null) {
          ResultSetMetaData rsmd = rs.getMetaData();
          int cols = rsmd.getColumnCount();
          while (rs.next()) {
            ArrayList<Object> colList = new ArrayList<Object>();
            for (int i = 1; i <= cols; i++) {
              Object object = rs.getObject(i);
              if (rs.wasNull()) object = null;
              colList.add(object);
            }
            result.add(colList);
          }
          rs.close();
        }
        st.close();
        conn.commit();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        getLogger().severe(e);
        Object[] vargs = { };
        throw new CatalogException("admin.facade", "admin.facade.error.getGenericQueryResultWithParams", vargs, e, bsession);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception e2) {
          }
        }
        if (st != null) {
          try {
            st.close();
          } catch (Exception e2) {
          }
        }
        try {
          if (customConnection != null) customConnection.closeIfLocal();
        } catch (Exception e2) {
        }
      }
    }
    
    getLogger().log(Level.INFO,"Exit");
    
    return result;
  }
    
    public ArrayList<ArrayList<Object>> getGenericQueryResult(String query, Bsession bsession) throws Exception {
        
        ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
        
        if (query != null && query.length() > 0) {
            PreparedStatement st = null;
            ResultSet rs = null;
            CustomDbConnection customConnection = null;
            try {
                getLogger().log(Level.FINE,"Enter");
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                getLogger().log(Level.INFO, "query=" + query);
                st = conn.prepareStatement(query);
                
                rs = st.executeQuery();
                
                if (rs != null) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int cols = rsmd.getColumnCount();
                    while (rs.next()) {
                        ArrayList<Object> colList = new ArrayList<Object>();
                        for (int i = 1; i <= cols; i++) {
                            Object object = rs.getObject(i);
                            if (rs.wasNull()) object = null;
                            colList.add(object);
                        }
                        result.add(colList);
                    }
                    rs.close();
                }
                st.close();
                conn.commit();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { };
                throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e2) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception e2) {
                    }
                }
                try {
                    if (customConnection != null) customConnection.closeIfLocal();
                } catch (Exception e2) {
                }
            }
        }
        
        getLogger().log(Level.INFO,"Exit");
        
        return result;
    }
}
