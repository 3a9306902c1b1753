package com.mitevan.epim.shared.da;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * This is the data access helper class and it is used to house common database
 * functionality.
 */
public class DataAccessHelper {
   private static EnvironmentManager env = EnvironmentManager.getInstance();
   private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
   /**
    * Evaluated once when the class loads. It is true only when "SQLServer" occurs in the
    * configured dialect at some position after the first character.
    */
   public static boolean isSQLServer = DataAccessHelper.env.getConfig ("epim.connection.dialect").trim().indexOf ("SQLServer") > 0;
	
   /**
    * Helper method to map a jdbc data type to the column data type name.
    * @param dataType The jdbc data type
    * @param faDataType The attribute data type, used for DATE and NUMERIC columns
    * @return The data type, or an empty string if it is not known
    */
   public static String convertColumnDataType (int dataType, String faDataType) throws Exception {
      // The codes are java.sql.Types values: -5 BIGINT, 4 INTEGER, 5 SMALLINT, 3 DECIMAL, 12
      // VARCHAR, 91 DATE, 93 TIMESTAMP, 2 NUMERIC and 2005 CLOB. Any other code yields an empty
      // string.
      String returnDataType = "";
      try {
         if (dataType==-5) {
            returnDataType = "BIGINT";
         } else if (dataType==4) {
            returnDataType = "INTEGER";
         } else if (dataType==5) {
            returnDataType = "SMALLINT";
         } else if (dataType==3) {
            returnDataType = "DECIMAL";
         } else if (dataType==12) {
            returnDataType = "VARCHAR";
         } else if (dataType==91) {
            // For DATE and NUMERIC columns the attribute type decides the result. An attribute
            // type not listed leaves the empty string, and a null faDataType throws inside the
            // try, which also yields an empty string.
            if (faDataType.equalsIgnoreCase ("DATE")) {
               returnDataType = "DATE";
            } else if (faDataType.equalsIgnoreCase ("TIMESTAMP")) {
               returnDataType = "TIMESTAMP";
            }
         } else if (dataType==93) {
            returnDataType = "TIMESTAMP";
         } else if (dataType==2) {
            if (faDataType.equalsIgnoreCase ("CURRENCY")) {
               returnDataType = "CURRENCY";
            } else if (faDataType.equalsIgnoreCase ("BIGINT")) {
               returnDataType = "BIGINT";
            } else if (faDataType.equalsIgnoreCase ("SMALLINT")) {
               returnDataType = "SMALLINT";
            } else if (faDataType.equalsIgnoreCase ("INTEGER")) {
               returnDataType = "INTEGER";
            } else if (faDataType.equalsIgnoreCase ("DECIMAL")) {
               returnDataType = "DECIMAL";
            } else if (faDataType.equalsIgnoreCase ("BOOLEAN")) {
               returnDataType = "BOOLEAN";
            }
         } else if (dataType == 2005) {
            returnDataType = "VARCHAR";
         }
      } catch (Exception e) {
         returnDataType = "";
      }
      return returnDataType;
   }

   /**
    * Process the input ResultSet object for the column dataType and return value.
    * @param dataType The column dataType
    * @param rs The ResultSet object
    * @param colIndex column index
    * @return String The string value of the column
    * @exception Exception
    */
   public static String formatColumnValue (String dataType,ResultSet rs, int colIndex)
	   																  	throws Exception {
	    // The unquoted NULL is returned for unmatched types and for null dates, so the result can
	    // be placed directly in a SQL statement.
	    String retValue = "NULL";
	    SimpleDateFormat dateFormatter = null;
	   // Both branches build the same month-first pattern with a 24-hour clock. A new formatter is
	   // made on each call because SimpleDateFormat instances must not be shared between threads.
	   if (isSQLServer){
		   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	   }
	   else{
		   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	   }
       // The order of the tests matters. Any type containing INT or BIT (INTEGER, BIGINT,
       // SMALLINT, TINYINT) is read as an int before the CHAR and DATE/TIME tests run.
       if (dataType.toUpperCase().indexOf("INT") >=0 ||
            dataType.toUpperCase().indexOf("BIT") >=0) {
          // JDBC getInt returns 0 for SQL NULL, so a null number comes out as "0", not NULL.
          retValue = "" + rs.getInt(colIndex);
       } else if (dataType.equalsIgnoreCase("real") ||
            dataType.equalsIgnoreCase("double") ||
            dataType.equalsIgnoreCase("decimal") ||
            dataType.equalsIgnoreCase("numeric") ||
            dataType.equalsIgnoreCase("float")) {
          // Double concatenation can produce exponent form. For example, 12345678.0 becomes
          // "1.2345678E7", and a SQL NULL becomes "0.0".
          retValue = "" + rs.getDouble(colIndex);
       } else if (dataType.toUpperCase().indexOf("CHAR") >=0) {
          try {
             String st = rs.getString(colIndex).trim();
             if (st != null) {
                retValue = "'" + st + "'";
             }
          } catch (Exception e) {
             retValue = "''";
          }
       } else if (dataType.toUpperCase().indexOf("DATE") >= 0 ||
            dataType.toUpperCase().indexOf("TIME") >= 0) {
          try {
             java.util.Date dt = rs.getTimestamp(colIndex);
             if (dt != null) {
                retValue = "'" + dateFormatter.format(dt).trim() + "'";
             }
          } catch (Exception e) {
             logger.log(Level.SEVERE, "ERROR loading value");
          }
       }
       return retValue;
    }

   /**
    * Process the input string value for the column dataType and return value.
    * @param dataType The column dataType
    * @param value The string value
    * @return String The formated string value of the column
    * @exception Exception
    */
	 public static String formatColumnValue (String dataType, String value) throws Exception {
		    String retValue = "NULL";
		    // This local variable shadows the static dialect flag. Both branches build the same
		    // pattern either way.
		    boolean isSQLServer = false;
		    SimpleDateFormat dateFormatter = null;
		   if (isSQLServer){
			   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		   }
		   else{
			   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		   }
	       if (dataType.toUpperCase().indexOf("INT") >=0 ||
	            dataType.toUpperCase().indexOf("BIT") >=0) {
	          // Numeric values pass through as given. A null value concatenates to the text
	          // "null".
	          retValue = "" + value;
	       } else if (dataType.equalsIgnoreCase("real") ||
	            dataType.equalsIgnoreCase("double") ||
	            dataType.equalsIgnoreCase("decimal") ||
	            dataType.equalsIgnoreCase("numeric") ||
	            dataType.equalsIgnoreCase("float")) {
		          retValue = "" + value;
	       } else if (dataType.toUpperCase().indexOf("CHAR") >=0) {
		          // Null input, or the word NULL in any case, stays the unquoted SQL NULL.
		          // Otherwise quotes are doubled, so it's becomes 'it''s'.
		          if (value != null && !value.equalsIgnoreCase("NULL")) {
		              retValue = "'" + replaceSingleQuote(value) + "'";
		           }
	       } else if (dataType.toUpperCase().indexOf("DATE") >= 0 ||
	            dataType.toUpperCase().indexOf("TIME") >= 0) {
	          try {
	             // DateFormat.getInstance parses in the default locale's short date and time
	             // style. Unparseable text is logged and the result stays NULL.
	             java.util.Date dt = DateFormat.getInstance().parse(value);
	             if (dt != null) {
	                retValue = "'" + dateFormatter.format(dt).trim() + "'";
	             }
	          } catch (Exception e) {
	             logger.log(Level.SEVERE, "ERROR loading value");
	          }
	       }
	       return retValue;
	    }

   /**
    * Search a String for single quote and replace them by two single quote, so that the String
    * could be used in an sql statement safely (as a part of the table column value). 
    * @param str The string to be searched
    * @return The new string with each single quote replace by two single quotes
    */
   public static String replaceSingleQuote (String str) {
      // A null input is returned as null. The regex "'" matches only a literal single quote.
      String resultStr = str;
      if (str != null) {
         resultStr = str.replaceAll ("'", "''");
      }
      return resultStr;
   }
   
   /**
    * Builds a dialect-specific XML extraction for a column list. For attr Color, SQL Server gets
    * "ATTR_DATA.query('Item/Color') AS Color" and other dialects get "extractValue(attr_data,
    * '/Item/Color')" with no alias.
    */
   public static String constructExtractValue (String attr) {
       String returnVal = "";
       if (isSQLServer){
    	   returnVal = "ATTR_DATA.query('Item/" + attr + "') AS "+attr;
       }
       else{
    	   returnVal = "extractValue(attr_data, '/Item/" + attr + "')";
       }
       return returnVal;
    }


   /**
    * Convert the passed in jdbc dataType to schema dataType.
    * @param dataType The jdbc data type
    * @return The schema-friendly dataType
    */
   public static String constructDataType (int dataType) {
      String dataTypeStr = "";
      // Types not listed fall back to VARCHAR. Code -102 is treated the same as TIMESTAMP.
      switch (dataType) {
         case java.sql.Types.BIT :
            dataTypeStr = "BIT";
            break;
         case java.sql.Types.TINYINT :
            dataTypeStr = "TINYINT";
           break;
        case java.sql.Types.BIGINT :
            dataTypeStr = "BIGINT";
            break;
	case java.sql.Types.LONGVARBINARY :
            dataTypeStr = "LONGVARBINARY";
            break;
        case java.sql.Types.VARBINARY :
            dataTypeStr = "VARBINARY";
            break;
        case java.sql.Types.BINARY :
            dataTypeStr = "BINARY";
            break;
        case java.sql.Types.LONGVARCHAR :
            dataTypeStr = "LONGVARCHAR";
            break;
        case java.sql.Types.CHAR :
            dataTypeStr = "CHAR";
            break;
        case java.sql.Types.NUMERIC :
            dataTypeStr = "NUMERIC";
            break;
        case java.sql.Types.DECIMAL :
            dataTypeStr = "DECIMAL";
            break;
        case java.sql.Types.INTEGER :
            dataTypeStr = "INTEGER";
            break;
        case java.sql.Types.SMALLINT :
            dataTypeStr = "SMALLINT";
            break;
        case java.sql.Types.FLOAT :
            dataTypeStr = "FLOAT";
            break;
        case java.sql.Types.REAL :
            dataTypeStr = "REAL";
            break;
        case java.sql.Types.DOUBLE :
            dataTypeStr = "DOUBLE";
            break;
        case java.sql.Types.BOOLEAN:
           dataTypeStr = "BOOLEAN";
           break;
        case java.sql.Types.DATE:
           dataTypeStr = "DATE";
           break;
        case java.sql.Types.TIME:
           dataTypeStr = "TIME";
           break;
        case java.sql.Types.TIMESTAMP:
        case -102:
	dataTypeStr = "TIMESTAMP";
	break;
        default :
           dataTypeStr = "VARCHAR";
           break;
      }
      return dataTypeStr;
   }

   /**
    * Helper method to parse search String for words and generate a SQL where clause
    * @param searchString The string to search on
    * @param searchMethod The search method, AND or OR
    * @param columnName The table column that the string will be searched on
    * @param propertySearch if true add in the search criteria for property name & value
    * @return A where clause built from the string
    */
   public static String parseSearchString(String searchString, String columnName, String searchMethod, boolean propertySearch) {
      StringBuffer result = new StringBuffer();
      // A null or empty method joins the words with OR.
      if (searchMethod == null || searchMethod.equals("")) {
         searchMethod = "OR";
      }
      Vector<String> searchWordList = StringUtils.parseWords(searchString, " \t\r\n\"", "\"", null);
      // Each word is uppercased and compared with UPPER(column), so matching ignores case.
      String dbColumn = "  UPPER(" + columnName + ") ";

      // Each word becomes one parenthesised group, and groups are joined by searchMethod. For
      // example, words RED and CAR with AND give "( ...RED... ) AND ( ...CAR... )".
      for(int i = 0; i < searchWordList.size(); i++) {
         result.append("( ");

         StringBuffer str = new StringBuffer(searchWordList.elementAt(i).toString().toUpperCase());
         // A lone "*" counts as both leading and trailing, becomes "%", and matches every row.
         if ( (str.charAt(0) == '*' || str.charAt(0) == '%' ) &&
              (str.charAt(str.length()-1) == '*' || str.charAt(str.length()-1) == '%')) {

            // if the user entered "*xxx*" or "%xxx%"
            str.setCharAt(0, '%');
            str.setCharAt(str.length()-1, '%');
            // build the condition
            result.append("(" + dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "')");

         } else if ( str.charAt(0) != '*' && str.charAt(0) != '%' ) {
            // With no wildcard the word must match a whole space-delimited word. RED matches
            // "RED", "RED CAR", "DARK RED" and "A RED CAR", but not "REDDISH".
            if ( str.charAt(str.length()-1) != '*' && str.charAt(str.length()-1) != '%') {

               // if the user entered "xxx"
               result.append(" (");
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
               result.append(") ");

            } else {

               // if the user entered "xxx*" or "xxx%"
               str.setCharAt(str.length()-1, '%');
               result.append(" (");
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
               result.append(") ");
            }

         } else {
            // if the user entered "*xxx" or "%xxx"
            str.setCharAt(0, '%');
            result.append(" (");
            result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
            result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
            result.append(") ");
         }

         // By this point str already has its wildcards turned into '%'. Because the first and last
         // characters are unchanged as wildcards, the same branch is chosen again and the repeated
         // setCharAt calls change nothing. The clauses refer to aliases cd and csdp, so the
         // enclosing query must alias a table as cd with a codeSetDetailId column.
         if (propertySearch) {
            String propertyValueColumn = " UPPER( csdp.propertyValue ) "; 
            if ( (str.charAt(0) == '*' || str.charAt(0) == '%' ) &&
                    (str.charAt(str.length()-1) == '*' || str.charAt(str.length()-1) == '%')) {
                  // if the user entered "*xxx*" or "%xxx%"
                  str.setCharAt(0, '%');
                  str.setCharAt(str.length()-1, '%');
                  // build the condition
                  result.append(" OR cd.codeSetDetailId in ( select csdp.objectId from ");
                  result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "'))");

               } else if ( str.charAt(0) != '*' && str.charAt(0) != '%' ) {
                  if ( str.charAt(str.length()-1) != '*' && str.charAt(str.length()-1) != '%') {

                     // if the user entered "xxx"
                     result.append(" OR (");
                     result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                     result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                     result.append(") ) )");

                  } else {

                     // if the user entered "xxx*" or "xxx%"
                     str.setCharAt(str.length()-1, '%');
                     result.append(" OR (");
                     result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                     result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                     result.append(") ) )");
                  }

               } else {
                  // if the user entered "*xxx" or "%xxx"
                  str.setCharAt(0, '%');
                  result.append(" OR (");
                  result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                  result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                  result.append(") ) )");
               }
         } 
         result.append(")");
         // The method keyword goes only between groups, never after the last one.
         if (i != searchWordList.size() -1) {
            result.append(" ");
            result.append(searchMethod);
            result.append(" ");
         }
      }
      return result.toString();
   }

   public static boolean objectExists(BaseValueObject vo, String attribute, String objName, Bsession bsession, Session session)
         throws Exception {
       boolean retValue = false;
       ArrayList<SearchCriteria>       searchCriteria = new ArrayList<SearchCriteria>();
       SearchCriteria       mySearchCriteria1 = new SearchCriteria(attribute, "=", objName);
       searchCriteria.add(mySearchCriteria1);
       ArrayList<SortCriteria>              sortCriteria = new ArrayList<SortCriteria>();
       // Matches on attribute = objName only, with no sort order.
       List<?> objList = DataAccessHelper.executeQuery(bsession, session, vo, searchCriteria,sortCriteria, false, false);
       if (objList.size() != 0 ) {
          retValue = true;
          // Only the first match is evicted from the Hibernate session, so the check does not
          // leave that loaded object attached to the session.
          session.evict(objList.get(0));
       }
       return retValue;
    }
   
   public static boolean doCheckObjectDuplicateName(String curName, 
           Long curId, BaseValueObject vo, SearchCriteria parentSearchCri,
           Bsession bsession, StringBuffer errorMsg) throws Exception {
	   // Checks against the "name" column.
	   return doCheckObjectDuplicateName(curName, "name", curId, vo, parentSearchCri, bsession, errorMsg);
   }
   
   /**
    * Returns the language extensions whose translation is non-empty. A null or empty map gives an
    * empty list.
    */
   private static ArrayList<String> getListOfLanguagesContainingValues (HashMap<String, String> langTranslations) throws Exception {
       ArrayList<String> languagesToCheck = new ArrayList<String>();
       if (langTranslations != null && langTranslations.size() > 0) {
           Iterator<String> extIter = langTranslations.keySet().iterator();
           while (extIter.hasNext()) {
              String ext = (String)extIter.next();
              String translation = langTranslations.get(ext);
              if (translation != null && translation.length() > 0) {
                    languagesToCheck.add(ext);
              }
           }
        } 
       return languagesToCheck;
   }
   
   /**
    * Determine if the name of the input object, or one of its translations, is a duplicate.
    * The name of the value object is checked in the default language first, then each
    * non-empty translation of the column is checked until a duplicate is found.
    * @param curName The string name of the object to do the name duplicate check
    * @param colName The column to check against
    * @param curId The id of the object, null or negative if it is not an existing object
    * @param vo The ValueObject of the object being checked.
    * @param parentSearchCri Optional criteria restricting the check to the parent
    * @param bsession The session object used for the database connection
    * @param errorMsg Receives the language and name of the duplicate found
    * @return true if the name is duplicated, false otherwise
    * @exception Exception
    */
   public static boolean doCheckObjectDuplicateName(String curName, String colName, Long curId, 
           BaseValueObject vo, SearchCriteria parentSearchCri, Bsession bsession, StringBuffer errorMsg)
           throws Exception {
       boolean duplicate = false;
       // check default name
       Blanguage defaultLanguage = env.getDefLanguageObj();
       String langExt = "";
       if (defaultLanguage != null) {
           langExt = defaultLanguage.getExtension();
       }
       else {
           logger.severe (" defaultLanguage is null! ");
       }
       // check name in the default language
       duplicate = doCheckObjectDuplicateName(vo.getName(), colName, curId, vo, parentSearchCri , langExt, bsession);
       if (duplicate) {
           // The message accumulates entries like ". [DEFAULT-ext]: value" for the default
           // language and ". [ext]: value" for other languages.
           errorMsg.append (". [DEFAULT-" + langExt + "]: " + vo.getName());
       }
       // check name for each language that has a translation (if any):
       HashMap<String, HashMap<String, String>> langTranslations = vo.getAllLangTranslations(false);
       if (langTranslations != null) {
            HashMap<String, String> langNameTranslations = langTranslations.get(colName);
            // If !duplicate >> check each translation to see if there isn't a duplicate
            ArrayList<String> languagesToCheck = getListOfLanguagesContainingValues (langNameTranslations);
            Iterator<String> iter = languagesToCheck.iterator();
            // if there is a duplicate name, we break out of this while loop
            while (!duplicate && iter.hasNext()) {
               langExt = (String)iter.next();
               if(!langExt.equalsIgnoreCase(defaultLanguage.getExtension())) {
                   String translation = (String)langNameTranslations.get(langExt);
                   duplicate = doCheckObjectDuplicateName(translation, colName, curId, vo, parentSearchCri, langExt, bsession);
                   if (duplicate) {
                       errorMsg.append (". [" + langExt + "]: " + translation);
                   }
               }
            }
        }
        return duplicate;
   }
   private static boolean isDefaultLanguage (String ext, Blanguage defaultLang) {
       boolean retValue = false;
       if (ext.equalsIgnoreCase(defaultLang.getExtension())) {
           retValue = true;
       }
       return retValue;
   }
   
   public static boolean doCheckObjectDuplicateName(String curName, String colName, Long curId,
           BaseValueObject vo, SearchCriteria parentSearchCri, String langExt, Bsession bsession) throws Exception {
       StringBuffer sqlBuf = new StringBuffer(" select " + vo.getSQLPrimaryKeyName());
       String whereClause = "";
       Blanguage defaultLanguage = env.getDefLanguageObj();
       boolean isDefaultLanguage = isDefaultLanguage(langExt, defaultLanguage);
       PreparedStatement st  = null;
       ResultSet         rs = null;
       CustomDbConnection customConnection = null;
       String entityName = vo.getSQLEntityName(vo.getEntityName());
       
      // Other languages build their clause through the language helper, with a name criterion and
      // the optional parent criterion. The default language compares colName directly.
      if (!isDefaultLanguage) {
         ArrayList<SearchCriteria>  searchCriteria = new ArrayList<SearchCriteria>();
         SearchCriteria  mySearchCriteria1 = new SearchCriteria("name", "=", curName);
         searchCriteria.add(mySearchCriteria1);
         if (parentSearchCri != null) {
            searchCriteria.add(parentSearchCri);
         }
         whereClause = constructLanguageSQLWhereClause(searchCriteria, parentSearchCri, langExt);
      } else {
         whereClause = colName + " = ? ";
         if (parentSearchCri != null) {
             String parentColName = getSQLEntityName(parentSearchCri.getKey());
             whereClause += " and " + parentColName + parentSearchCri.getOperator();
             // The " IS NULL" operator, including its leading space, takes no bound parameter.
             if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")) {
                whereClause += "?";
            }
         }
      }
      sqlBuf.append(" FROM " + entityName + " WHERE " + whereClause);
      
      ArrayList<Long> idList = new ArrayList<Long>();
      String sql = sqlBuf.toString();
      // The SQL is logged with its placeholders, not the bound values.
      logger.info("sql: " + sql.toString());
      try {
         // Get a database connection
         customConnection = new CustomDbConnection();                          
         Connection conn = customConnection.getConnection();
         st = conn.prepareStatement(sql);
         // Parameters are bound in a fixed order: curName first, then the parent value. A String
         // parent value is bound as text; otherwise a Long is bound unless the operator is IS
         // NULL.
         int colNum = 1;         
         st.setString(colNum++, curName);
         if (parentSearchCri != null) {
            if (parentSearchCri.getValue() instanceof String) {
               st.setString (colNum++, (String)parentSearchCri.getValue());
            } else if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")){
               st.setLong(colNum++,(Long)parentSearchCri.getValue());
            }
         }
         rs = st.executeQuery();
         while (rs.next()) {
            idList.add(Long.valueOf(rs.getLong (1)));
         }
         // Closing a second time in finally has no effect on an already closed JDBC object. The
         // finally block only matters when an exception skips these lines.
         rs.close();
         st.close();
      } catch (Exception e) {
         throw e;
      } finally {
         try{
            if (rs != null) rs.close();
         } catch (Exception e){}
         try{
            if (st != null) st.close();
         } catch (Exception e){}
      }

      int duplicateListSize = 0;
      if (idList != null)
         duplicateListSize = idList.size();
      // The rules are: no rows means no duplicate, and more than one row always means a duplicate.
      // Exactly one row is a duplicate unless it is the object itself. For example, with curId 42,
      // a single row 42 gives false and a single row 7 gives true.
      if (duplicateListSize <= 0 ) { 
         // couple of cases to return false
         // 1. no duplicate
         return false;
      } else if (duplicateListSize > 1) {
         // 2. more than duplicate so return true
         return true;
      } else if (curId != null && curId >= 0) {
         // exactly one record, so check the current record ID was in the list
         // found duplicate, then is this the duplicate? if so, duplicate's ok
         Long id = null;
         boolean found = false;
         if (idList != null && idList.size()==1) {
            Iterator<?> iter = idList.iterator();
            while (iter.hasNext()) {
                id = (Long)iter.next();
                if (id.longValue() == curId.longValue()) {
                    found = true;
                }
            }
            if( found ) {
                return false;       /* not really a duplicate */
            } else { return true; }
         } else {                   /* size zero  or more than one*/
                return false;
         }     
      } else {
         /* must not be an existing object, and dupe found so fail */
         return true;
      }
   }
   
   public static BaseValueObject locateObject(BaseValueObject vo, String uuidValue, Bsession bsession, Session session) throws Exception {
       return locateObject (vo, null, uuidValue, bsession, session);
   }


}
