package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * The purpose is to make sure the input is in a dimension format. It will validate the length, width and height separated by the specified 
 * separator characters. 
 * 
 * 
 */
public class ValidDimensions extends BaseCustomValidationAction {
  
  private static final String VALID_SEPARATORS = "validSeparators(x X)";
  private static final EnvironmentManager appEnvMgr = EnvironmentManager.getInstance();
  /**
   * The debug flag is read once, when the class loads.
   */
  private static boolean debugEnabled = appEnvMgr.getConfig("debug", "false").equalsIgnoreCase("true");
  private static Log log = LogFactory.getLog(ValidDimensions.class);
  
  /**
   * Gets the property key list.
   *
   * @return the property key list
   * @throws Exception the exception
   */
  @Override
  public Collection<String> getPropertyKeyList() throws Exception {
    ArrayList<String> propertyList = new ArrayList<String>();
    propertyList.add(VALID_SEPARATORS);
    return propertyList;
  }
  
  /**
   * This method will validate a dimension.
   * @param attrValue the value of attribute
   * @param itemData the item data
   * @param propertyHash  the config associated with this validation action, a property name value pair 
   * @param errMsg - the error message if there are any field-specific validation errors
   * @return boolean - whether the value is valid or not
   * @throws Exception the exception
   */
  @Override
  public boolean validate(String attrName,String attrValue, ItemObject itemData,HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
    long systemTime = System.currentTimeMillis();
    long elapsedTime = 0;
    boolean  valid = true;
    // Null or empty values pass before the separator property is even checked.
    if ((attrValue == null) ||  (attrValue.length() == 0)) {
      return valid;
    }
    String validSeparators = propertyHash.get(VALID_SEPARATORS);
    if ((validSeparators == null) || (validSeparators.trim().length() == 0)) {
      errMsg.append("Rule property " + VALID_SEPARATORS + " not defined.");
      return false;
    }
    // Every character of validSeparators is a delimiter, and runs of separators collapse. With
    // "xX", "10x20X5.5" yields 10, 20 and 5.5.
    StringTokenizer tokens = new StringTokenizer(attrValue,validSeparators);
    String value;
    int dimension = 0;
    // A wrong count is reported, but each token is still checked so that all errors accumulate.
    if (tokens.countTokens() != 3) {
      errMsg.append("Expected 3 dimensions - found " + tokens.countTokens() + ";  ");
      valid = false;
    }
    while (tokens.hasMoreTokens()) {
      value = tokens.nextToken();
      dimension++;
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (Character.isDigit(c)) {
          continue;
        }
        // Only digits and '.' are accepted. The first other character is reported, and setting i
        // past the end stops that token's scan.
        if (c != '.') {
          errMsg.append("Dimension " + dimension + " has invalid character (" + c + ");  ");
          valid = false;
          i = value.length();
        }
      }
    }
    if (debugEnabled) {
      elapsedTime = System.currentTimeMillis() - systemTime;
      log.debug("ValidDimensions:" + attrName + " Total Elapsed Time: " + elapsedTime+"attrName="+attrName+" attrValue=" + attrValue); 
    }
    return valid;
  }
  
  public static void main(String[] args) {
  }
  
}
