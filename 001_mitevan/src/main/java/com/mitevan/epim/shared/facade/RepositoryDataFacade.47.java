package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryDataFacade extends BaseFacade {

   private SessionFactory factory;

   private static String TIMESTAMP_FORMAT = RepositoryDataFacade.envMgr.getMessageByLocale("epim.external.timestamp.format", null, "MM/dd/yyyy HH:mm:ss"); 

   /**
    * This API allows the user to create a CustomRepositoryItem
    * 
    * @param item
    * @throws Exception
    * @return
    */
   public CustomRepositoryItem constructCustomRepositoryItem(BmasterRepositoryItem item,
         MasterRepositoryObject repository, Bsession bsession) throws Exception
   {
      CustomHibernateSession chSession = null;
      CustomRepositoryItem returnItem = null;
      chSession = new CustomHibernateSession(factory);
      chSession.getSession();

      if (item == null)
         return null;

      try
      {
         //Look up the attribute security mapping first
         SecurityFacade securityFacade = SecurityFacade.getInstance();
         HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository.getMasterRepository()
               .getMasterRepositoryId(), 0, bsession);

         HashMap<String, CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession, attrSecurityMap);

         returnItem = new CustomRepositoryItem(item);
         returnItem.setItemMap(itemMap);
         returnItem.setSummaryFieldsMap(itemMap, bsession);
         returnItem.setIsMasterRepItem(true);

         /*
          * If this item belongs to a repository that doesn't allow editing
          * items, make sure that its editable and state editable properties
          * are set to false.
          */
         if (!repository.getMasterRepository().canEdit())
         {
            returnItem.setIsEditable(false);
            returnItem.setStateEditable(false);
            returnItem.setStateTransitionEditable(false);
         }

         /*
          * If this item belongs to a repository that doesn't allow item
          * deletion, make sure that its deletable and delistable properties
          * are set to false.
          */
         if (!repository.getMasterRepository().canDeleteItems())
         {
            returnItem.setDeletable(false);
            returnItem.setDelistable(false);
         }
      } finally
      {

         if (chSession != null)
            chSession.closeIfLocal();

      }
      return returnItem;
   }

   /*
    * Executes a stored procedure and returns its return value, output
    * parameters and result sets as XML.
    * 
    * @param procedureName 
    * @param procedureReturnDataType
    * @param resultSetInd
    * @param parameters
    * @param resultSetXmlTags
    * @param bsession
    * 
    * @return results in XML
    */
   public String executeStoredProcedure(String procedureName, String procedureReturnDataType,
         long resultSetInd, com.mitevan.epim.webservice.Parameter[] parameters,
         String[] resultSetXmlTags, Bsession bsession) throws CatalogException
   {
      ResultSet rs = null;
      CallableStatement cs = null;
      final String RETURN_VALUE_TAG = "returnValue";
      final String RESULTS_LIST_TAG = "<results>";
      final String RESULTS_LIST_END_TAG = "</results>";
      final String OUTPUT_PARAMS_TAG = "<outputParameters>";
      final String OUTPUT_PARAMS_END_TAG = "</outputParameters>";

      StringBuffer resultStr = new StringBuffer();

      CustomDbConnection customConnection = null;

      try
      {
         getLogger().log(Level.FINE, "Enter");

         customConnection = new CustomDbConnection();

         java.sql.Connection conn = customConnection.getConnection();
         int len = 0;
         String procStr = "";

         getLogger().log(Level.FINE, "Enter - procedureName: " + procedureName);

         resultStr.append(RESULTS_LIST_TAG);

         String[] recordListXmlTags = new String[resultSetXmlTags.length];
         String[] recordXmlTags = new String[resultSetXmlTags.length];
         if (resultSetInd > 0)
         {
            for (int i = 0; i < resultSetXmlTags.length; i++)
            {
               recordListXmlTags[i] = "<" + resultSetXmlTags[i] + "s>";
               recordXmlTags[i] = "<" + resultSetXmlTags[i] + ">";
            }
         }

         // PREPARE THE STORED PROCEDURE

         String prefixStr = "{";
         procStr = prefixStr;

         if (procedureReturnDataType != null && procedureReturnDataType.length() > 0)
         {
            prefixStr = "? = ";
            procStr = procStr + prefixStr;
         }

         procStr = procStr + "call ";
         procStr = procStr + procedureName;
         procStr = procStr + "(";

         if (parameters != null && parameters.length > 0)
         {
            len = parameters.length;

            for (int i = 0; i < len; i++)
            {
               if (i > 0)
               {
                  procStr = procStr + ",";
               }

               procStr = procStr + "?";
            }
         }

         procStr = procStr + ")}";

         cs = conn.prepareCall(procStr);
         int index = 1;
         // ---------------------------------------------
         // process return parameter
         // ---------------------------------------------
         if (procedureReturnDataType != null)
         {
            if (isIntParam(procedureReturnDataType))
            {
               cs.registerOutParameter(index, java.sql.Types.INTEGER);
            }
            if (isVarcharParam(procedureReturnDataType))
            {
               cs.registerOutParameter(index, java.sql.Types.VARCHAR);
            }

            index++;
            len++;
         }

         // ---------------------------------------------
         // process all parameters
         // ---------------------------------------------
         if (len > 0 && parameters != null && parameters.length > 0)
         {
            int i = 0;
            while (index <= len)
            {
               com.mitevan.epim.webservice.Parameter param = parameters[i];

               if (isIntParam(param.getDataType()))
               {
                  if (isINParam(param.getParameterType()))
                  {
                     Long val = new Long(0);
                     if ((param.getValue() != null) && (param.getValue().length() > 0))
                     {
                        val = new Long(param.getValue());
                     }
                     cs.setInt(index, val.intValue());
                  }
                  if (isOUTParam(param.getParameterType()))
                  {
                     cs.registerOutParameter(index, java.sql.Types.INTEGER);
                  }
               } else if (isVarcharParam(param.getDataType()))
               {
                  if (isINParam(param.getParameterType()))
                  {
                     if ((param.getValue() != null) && (param.getValue().length() > 0))
                     {
                        cs.setString(index, param.getValue());
                     } else
                     {
                        cs.setNull(index, java.sql.Types.VARCHAR);
                     }
                  }

                  if (isOUTParam(param.getParameterType()))
                  {
                     cs.registerOutParameter(index, java.sql.Types.VARCHAR);
                  }
               } else if (isDecimalParam(param.getDataType()))
               {
                  if (isINParam(param.getParameterType()))
                  {
                     BigDecimal dec = new BigDecimal(0);
                     if ((param.getValue() != null) && (param.getValue().length() > 0))
                     {
                        dec = new BigDecimal(param.getValue());
                     }
                     cs.setFloat(index, dec.floatValue());
                  }

                  if (isOUTParam(param.getParameterType()))
                  {
                     cs.registerOutParameter(index, java.sql.Types.DECIMAL);
                  }
               } else if (isTimeParam(param.getDataType()))
               {
                  if (isINParam(param.getParameterType()))
                  {
                     java.sql.Timestamp ts = DateUtility.dateToTimestamp(DateUtility.getNow());
                     if ((param.getValue() != null) && (param.getValue().length() > 0))
                     {
                        ts = DateUtility.fromXsDateTime(param.getValue(), TIMESTAMP_FORMAT);
                     }
                     cs.setTimestamp(index, ts);
                  }

                  if (isOUTParam(param.getParameterType()))
                  {
                     cs.registerOutParameter(index, java.sql.Types.TIMESTAMP);
                  }
               }

               i++;
               index++;
            }
         }

         // ---------------------------------------------
         // EXECUTE THE STORED PROCEDURE
         // ---------------------------------------------
         boolean getResultSetNow = cs.execute();

         int updateCount = -1;
         StringBuffer rowsStr = new StringBuffer();
         rowsStr.append("");

         int rsCount = 0;

         while (true)
         {
            if (getResultSetNow)
            {
               rs = cs.getResultSet();
               if (rs != null)
               {

                  /* Moving to next resultSet */
                  getLogger().log(Level.FINE, " .. looking for resultSet[" + (rsCount + 1) + "]");

                  rowsStr.append(recordListXmlTags[rsCount]);
                  getLogger().log(Level.FINE, " .. rowsStr = " + rowsStr.toString());

                  // Get columnName and the corresponding javaDataType
                  HashMap<String, Long> colInfoMap = new HashMap<String, Long>();
                  ResultSetMetaData rsmd = rs.getMetaData();
                  int numberOfColumns = rsmd.getColumnCount();
                  int idx = 0;

                  while (idx < numberOfColumns)
                  {
                     idx++;
                     String colName = rsmd.getColumnName(idx);
                     int javaDataType = rsmd.getColumnType(idx);

                     colInfoMap.put(colName, new Long(javaDataType));
                  }

                  while (rs.next())
                  {
                     rowsStr.append(recordXmlTags[rsCount]);
                     getLogger().log(Level.FINE, " .. rowsStr = " + rowsStr.toString());

                     /* Loop through columns */
                     Iterator<String> iter = colInfoMap.keySet().iterator();
                     while (iter.hasNext())
                     {
                        String colName = iter.next();
                        int javaDataType = colInfoMap.get(colName).intValue();
                        String colValue = getColumnData(colName, javaDataType, rs);

                        rowsStr.append(XMLUtils.formatElement(colName, colValue));
                     }

                     rowsStr.append(makeEndTag(recordXmlTags[rsCount]));
                     getLogger().log(Level.FINE, " .. rowsStr = " + rowsStr.toString());
                  }

                  // Always close the list tag of each result set, so that
                  // each result set has its own XML element
                  rowsStr.append(makeEndTag(recordListXmlTags[rsCount]));

                  rs.close();
                  rsCount++;
               }
            } else
            {
               updateCount = cs.getUpdateCount();
            }

            if (getResultSetNow || updateCount != -1)
            {
               getResultSetNow = cs.getMoreResults();
               continue;
            }

            // ---------------------------------------------
            // Process return value, if any
            // ---------------------------------------------
            String procedureReturnValue = "";
            int pIndex = 1; // 1's based
            if (procedureReturnDataType != null)
            {
               pIndex = 2;
               if (isIntParam(procedureReturnDataType))
               {
                  procedureReturnValue = (cs.getInt(1)) + "";
               } else if (isVarcharParam(procedureReturnDataType))
               {
                  procedureReturnValue = cs.getString(1);
               }
            }
            if (procedureReturnValue.length() > 0)
            {
               resultStr.append(XMLUtils.formatElement(RETURN_VALUE_TAG, procedureReturnValue));
            }

            // ---------------------------------------------
            // process output parameters values, if any
            // ---------------------------------------------
            HashMap<String, String> outputParameterMap = new HashMap<String, String>();
            if (parameters != null && parameters.length > 0)
            {
               for (int i = 0; i < parameters.length; i++)
               {
                  com.mitevan.epim.webservice.Parameter param = parameters[i];
                  if (isOUTParam(param.getParameterType()))
                  {
                     if (isIntParam(param.getDataType()))
                     {
                        outputParameterMap.put(param.getName(), (cs.getInt(pIndex)) + "");
                     } else if (isVarcharParam(param.getDataType()))
                     {
                        outputParameterMap.put(param.getName(), cs.getString(pIndex));
                     }
                  }
                  pIndex = pIndex + 1;
               }
            }
            if (outputParameterMap.size() > 0)
            {
               resultStr.append(OUTPUT_PARAMS_TAG);
               Iterator<String> iter = outputParameterMap.keySet().iterator();
               while (iter.hasNext())
               {
                  String paramName = iter.next();
                  String paramValue = outputParameterMap.get(paramName);
                  resultStr.append(XMLUtils.formatElement(paramName, paramValue));
               }
               resultStr.append(OUTPUT_PARAMS_END_TAG);
            }

            // We're DONE
            if (rs != null)
            {
               rs.close();
            }
            if (cs != null)
            {
               cs.close();
            }
            break;
         }

         resultStr.append(rowsStr);
         resultStr.append(RESULTS_LIST_END_TAG);
         getLogger().log(Level.FINE, "resultStr: " + resultStr.toString());
      } catch (Exception e)
      {
         getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

         Object[] vargs = { procedureName };
         throw new CatalogException("repositoryData.facade", "repository.data.facade.error.executeStoredProcedure",
               vargs, e, bsession);
      } finally
      {
         try
         {
            if (rs != null)
            {
               rs.close();
            }
         } catch (Exception ex)
         {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
         }

         try
         {
            if (cs != null)
            {
               cs.close();
            }
         } catch (Exception ex)
         {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
         }

         try
         {
            if (customConnection != null)
            {
               customConnection.closeIfLocal();
            }
         } catch (Exception e)
         {}
      }

      getLogger().log(Level.FINE, "Exit");
      return resultStr.toString();
   }

   // ------------------------------------------------------------
   // Routine to convert a "start" tag to an "end" tag
   // ------------------------------------------------------------
   private static String makeEndTag(String tag) throws Exception
   {
      String retStr = tag.replaceFirst("<", "</");
      return retStr;
   }

   // Routine to get the column data based on colName & javaSqlType
   private String getColumnData(String colName, int dataType, ResultSet rs) throws Exception
   {
      String resultStr = "";

      getLogger().log(Level.FINE, "Enter with colName = " + colName + ", dataType = " + dataType);

      switch (dataType)
      {
         case java.sql.Types.DATE:
         case java.sql.Types.TIME:
         case java.sql.Types.TIMESTAMP:
         case -102: // driver-specific timestamp type
         {
            resultStr = DateUtility.toXsDateTime(rs.getTimestamp(colName));
            break;
         }

         case java.sql.Types.TINYINT:
         case java.sql.Types.SMALLINT:
         case java.sql.Types.INTEGER:
         case java.sql.Types.BIGINT:
         case java.sql.Types.NUMERIC:
         {
            resultStr = (rs.getInt(colName)) + "";
            break;
         }

         case java.sql.Types.DECIMAL:
         case java.sql.Types.FLOAT:
         case java.sql.Types.REAL:
         case java.sql.Types.DOUBLE:
         {
            resultStr = (rs.getDouble(colName)) + "";
            break;
         }

         case java.sql.Types.BOOLEAN:
         {
            resultStr = (rs.getBoolean(colName)) + "";
            break;
         }

         case java.sql.Types.CHAR:
         case java.sql.Types.VARCHAR:
         case java.sql.Types.LONGVARCHAR:
         case java.sql.Types.BINARY:
         case java.sql.Types.VARBINARY:
         case java.sql.Types.LONGVARBINARY:
         case java.sql.Types.NULL:
         case java.sql.Types.OTHER:
         default:
         {
            resultStr = rs.getString(colName);
            break;
         }
      } // switch

      getLogger().log(Level.FINE, "Exit");
      return resultStr;
   }

   private static boolean isIntParam(String dataType) throws Exception
   {
      boolean isInt = false;

      if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT")
            || dataType.equalsIgnoreCase("INT") || dataType.equalsIgnoreCase("SMALLINT"))
         isInt = true;

      return isInt;
   } // isIntParam

   private static boolean isDecimalParam(String dataType) throws Exception
   {
      boolean result = false;

      if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("NUMERIC")
            || dataType.equalsIgnoreCase("FLOAT") || dataType.equalsIgnoreCase("REAL"))
         result = true;

      return result;
   } // isDecimalParam

   private static boolean isTimeParam(String dataType) throws Exception
   {
      boolean result = false;

      if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP"))
         result = true;

      return result;
   } // isTimeParam

   private static boolean isVarcharParam(String dataType) throws Exception
   {
      boolean result = false;

      // Any type name containing CHAR (CHAR, VARCHAR, NVARCHAR, ...)
      if (dataType.indexOf("CHAR") >= 0)
         result = true;

      return result;
   } // isVarcharParam

   private static boolean isINParam(String type) throws Exception
   {
      boolean isIn = false;

      // null in the type signifies an "in" param
      if ((type == null) || type.equalsIgnoreCase("IN") || type.equalsIgnoreCase("INOUT"))
         isIn = true;

      return isIn;
   } // isINParam

   private static boolean isOUTParam(String type) throws Exception
   {
      boolean isOut = false;

      if (type != null)
      {
         if (type.equalsIgnoreCase("OUT") || type.equalsIgnoreCase("INOUT"))
            isOut = true;
      }

      return isOut;
   } // isOUTParam

   /**
    * Returns true when the language of the search config attribute is not set
    * or is the default language, and the repository maps its format attribute
    * as searchable; otherwise returns false.
    * 
    * @param repository
    * @param searchConfigAttr
    * @return - boolean
    */
   private static boolean isAttrSnapshotColumn(MasterRepositoryObject repository,
         BtextSearchConfigAttr searchConfigAttr)
   {
      // No language set: check the format attribute itself.
      if (searchConfigAttr.getBlanguage() == null)
         return isAttrSnapshotColumn(repository, searchConfigAttr.getBformatAttr());

      // The language is the default one if defaultInd is 1.
      if (searchConfigAttr.getBlanguage().getDefaultInd() != null
            && searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 1)
         return isAttrSnapshotColumn(repository, searchConfigAttr.getBformatAttr());

      // In any other case return false.
      return false;
   }

   /**
    * Returns true when the repository format attribute mapping of the given
    * attribute exists and is searchable; otherwise returns false.
    * 
    * @param repository
    * @param formatAttr
    * @return - boolean
    */
   private static boolean isAttrSnapshotColumn(MasterRepositoryObject repository, BformatAttr formatAttr)
   {
      boolean isSnapshot = true;

      BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repository
            .getBrepositoryFmtAttrMappingHash().get(formatAttr.getFormatAttrId());
      if (fmtAttrMapping == null || fmtAttrMapping.getSearchableInd() == null
            || fmtAttrMapping.getSearchableInd().intValue() == 0)
         isSnapshot = false;

      return isSnapshot;
   }

   /**
    * Main public method to return a list of strings which contains all pk values 
    * @param item - a repository item
    * @return - A list of strings representing pk values
    */
   public ArrayList<String> getPkValueList(CustomRepositoryItem item, Bsession bsession)
   {
      if (item == null)
         return null;

      MasterDetailObject masterObj = item.getMasterDetailObject();

      // Load the master detail when the item does not carry it
      if (masterObj == null)
      {
         try
         {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            masterObj = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
         } catch (Exception e)
         {}
         if (masterObj == null)
            return null;
      }

      ArrayList<String> pkValueList = new ArrayList<String>();
      BformatAttr[] keyAttrList = masterObj.getPrimaryKeyList();

      for (int i = 0; i < keyAttrList.length; i++)
      {
         BformatAttr pkAttr = keyAttrList[i];
         HashMap<String, CustomFormatAttrValue> dataMap = item.getItemMap();
         CustomFormatAttrValue attrValue = dataMap.get("F_" + pkAttr.getFormatAttrId());
         if (attrValue != null)
            pkValueList.add(attrValue.getValue());
         else
            pkValueList.add("");
      }
      return pkValueList;
   }

   /**
    * Builds the query that selects the item ids of a repository for a batch
    * job, based on the search parameters
    * @param masterRepositoryObj
    * @param startWhereClause
    * @param savedSet - used by search
    * @param textSearchConfig - used by search
    * @param linkSearchConfig - used by search
    * @param stateSearchConfig - used by search
    * @param singleFilter
    * @param singleSort
    * @param bsession
    * 
    * @return - the item id query string
    */
   public String getItemIdQueryStringForBatchJob(MasterRepositoryObject masterRepositoryObj,
         String startWhereClause, BsavedSet savedSet, BtextSearchConfig textSearchConfig,
         BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig, SearchCriteria singleFilter,
         SortCriteria singleSort, Bsession bsession) throws Exception
   {
      List<String> innerqueryStr = new ArrayList<String>();
      List<String> outerQueryStr = new ArrayList<String>();

      HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
      StringBuffer markupSearchStrBuf = new StringBuffer();

      ArrayList<BsavedSet> savedSetList = null;
      if (savedSet != null)
      {
         savedSetList = new ArrayList<BsavedSet>();
         savedSetList.add(savedSet);
      }

      getQueryStringWithLinkRelationship(innerqueryStr, outerQueryStr, masterRepositoryObj, null,
            startWhereClause, savedSetList, null, textSearchConfig, linkSearchConfig, stateSearchConfig,
            true, singleFilter, singleSort, textMarkupExactSearchHash,
            markupSearchStrBuf, false, null, bsession);

      // Append to query string the search parameters from innerqueryStr obj
      String queryStr = null;
      for (String tempWhereStr : innerqueryStr)
      {
         if (tempWhereStr != null && tempWhereStr.length() != 0)
         {
            if (queryStr == null)
            {
               queryStr = tempWhereStr;
            } else
            {
               queryStr = queryStr + " " + tempWhereStr;
            }
         }
      }

      if (queryStr != null && queryStr.trim().length() != 0)
      {
         return "select t.item_id from b_master_repository_item t " + queryStr.toString()
               + " and t.repository_id=" + masterRepositoryObj.getMasterRepository().getRepositoryId()
               + " order by t.item_id ";
      } else
      {
         return "select t.item_id from b_master_repository_item t where t.repository_id="
               + masterRepositoryObj.getMasterRepository().getRepositoryId() + " order by t.item_id ";
      }
   }

   /**
    * Main public method which retrieves one single segment of an enable tree
    * 
    * @param masterRepositoryObj
    * @param taxonomy
    * @param nodeValue
    * @param uncategorizedInd
    * @param activeInd
    * @param start
    * @param end
    * @param forPublish
    * @param bsession
    * 
    * @return - an array of EnableTreeNodes
    */

   public ArrayList<EnableTreeNode> getEnableTreeSegment(MasterRepositoryObject masterRepositoryObj,
         BcodeSet taxonomy, String nodeValue, long uncategorizedInd, long activeInd, long start, long end,
         boolean forPublish, Bsession bsession) throws Exception, CatalogException
   {
      ArrayList<BsavedSet> savedSetList = null;
      return getEnableTreeSegment(masterRepositoryObj, taxonomy, nodeValue, uncategorizedInd, activeInd,
            start, end, forPublish, savedSetList, bsession);
   }

} // RepositoryDataFacade
