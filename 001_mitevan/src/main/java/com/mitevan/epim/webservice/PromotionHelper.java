/*
 * Carries the settings of one promotion request and turns them to and from a flat XML string. The
 * settings are how strictly items must have passed validation, which items the validation job
 * picks up, the saved set or item IDs to act on, the repository names, and key/value updates for
 * staging and production. Callers build it through a constructor or setters and call toXml() to
 * get the string; the String/Bsession constructor rebuilds the object from that string. Every text
 * value written passes through forValidXMLString(), and the parsing constructor matches elements
 * by name, so their order does not matter.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Define any object that is passed to the EPIM promotion subsystem
 */

public class PromotionHelper {
  /**
   * Instance logger reached through getLogger(); the XML constructor uses it for per-element FINE
   * tracing and for the SEVERE report when parsing fails.
   */
  private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
  /**
   * Shared singleton used here only to look up the locale-specific text of the invalid-XML message
   * for the caller's session.
   */
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  // these indicators specifty what type of items should be promoted.
  // promote all items that are submit to the promotion process for validation regardless of whether the items have been validated or not OR
  // promote only if the item has no errors for any rule in validation OR
  // promote only if the item has no errors and no warnings for any rule in validation
  public static int PROMOTE_ALL = 0;
  public static int PROMOTE_ONLY_VALIDATED_NO_ERROR = 1;
  public static int PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING = 2;

  // when validating items, this specifies how the validation should be processed in the validation job
  // process only items that are unvalidated 
  // process items that have errors
  // process items regardless
  public static final int VALIDATION_JOB_OPTION_PROCESS_UNVALDIATED = 0;
  public static final int VALIDATION_JOB_OPTION_PROCESS_ERROR = 1;
  public static final int VALIDATION_JOB_OPTION_PROCESS_ALL = 2;
  
  /**
   * These defaults survive when a constructor does not set them, including the XML constructor
   * given null or a string without these elements: promote everything, and validate only
   * unvalidated items.
   */
  private int validationTypeInd = PROMOTE_ALL;
  private int validationJobOptionInd = VALIDATION_JOB_OPTION_PROCESS_UNVALDIATED;
  private String savedSetName;
  private String promoteConfigName;
  private String stagingRepositoryName;
  private String productionRepositoryName;
  private KeyValuePair[] otherStagAttrsToUpdate;
  private KeyValuePair[] otherProdAttrsToUpdate;
  private KeyValuePair[] statusStagToUpdate;
  private KeyValuePair[] statusProdToUpdate;
  private String[] saveProdAttrs;
  private Long[] itemIds;
  /**
   * Defaults to true and changes only through setDoLogFileWrite() or a doLogFileWrite element;
   * toXml() always writes it.
   */
  private boolean doLogFileWrite = true;

  public PromotionHelper() {
  }

  /**
   * Direct-value constructor for a run described by repository names rather than a promotion
   * configuration; promoteConfigName and itemIds stay null. The production arrays come before the
   * staging ones in the parameter list, unlike the field order.
   */
  public PromotionHelper(int validationTypeInd, int validationJobOptionInd, String savedSetName, String stagingRepoName,
      String productionRepoName, KeyValuePair[] otherProdAttrsToUpdate, KeyValuePair[] otherStagAttrsToUpdate,
      KeyValuePair[] statusProdToUpdate, KeyValuePair[] statusStagToUpdate, String[] saveProdAttrs) throws Exception {
    this.savedSetName = savedSetName;
    this.saveProdAttrs = saveProdAttrs;
    this.validationTypeInd = validationTypeInd;
    this.validationJobOptionInd = validationJobOptionInd;
    this.statusProdToUpdate = statusProdToUpdate;
    this.statusStagToUpdate = statusStagToUpdate;
    this.stagingRepositoryName = stagingRepoName;
    this.otherProdAttrsToUpdate = otherProdAttrsToUpdate;
    this.otherStagAttrsToUpdate = otherStagAttrsToUpdate;
    this.productionRepositoryName = productionRepoName;
  }

  /**
   * Builds a request that names a promotion configuration and a saved set; repository names,
   * attribute and status updates, and item IDs stay null.
   */
  public PromotionHelper(String promoteConfigName, String savedSetName, int validationTypeInd, int validationJobOptionInd) throws Exception {
    this.savedSetName = savedSetName;
    this.promoteConfigName = promoteConfigName;
    this.validationTypeInd = validationTypeInd;
    this.validationJobOptionInd = validationJobOptionInd;
  }
  
  /**
   * Like the configuration constructor above, but it targets explicit item IDs instead of a saved
   * set, which stays null.
   */
  public PromotionHelper(String promoteConfigName, int validationTypeInd, int validationJobOptionInd, Long[] itemIds)  throws Exception {
    this.itemIds = itemIds;
    this.promoteConfigName = promoteConfigName;
    this.validationTypeInd = validationTypeInd;
    this.validationJobOptionInd = validationJobOptionInd;
  }
  
  /**
   * builds this object from an xml representation
   * 
   * @param promotionHelperXML
   *          the xml representation
   * 
   * @param bsession
   *          the session used to look up messages
   */
  public PromotionHelper(String promotionHelperXML, Bsession bsession) throws Exception {
    // A null string leaves every field at its declared default rather than failing.
    if (promotionHelperXML != null) {
      KeyValuePair[] thisOtherProdAttrsToUpdateList = null;
      KeyValuePair[] thisOtherStagAttrsToUpdateList = null;
      KeyValuePair[] thisStatusProdToUpdateList = null;
      KeyValuePair[] thisStatusStagToUpdateList = null;
      String[] thisSaveProdAttrsList = null;
      Long[] thisItemIdsList = null;

      // Repeated elements are gathered into these lists first, because their count is unknown
      // until the whole document has been read.
      ArrayList<KeyValuePair> otherProdAttrsToUpdateList = new ArrayList<KeyValuePair>();
      ArrayList<KeyValuePair> otherStagAttrsToUpdateList = new ArrayList<KeyValuePair>();
      ArrayList<KeyValuePair> statusProdToUpdateList = new ArrayList<KeyValuePair>();
      ArrayList<KeyValuePair> statusStagToUpdateList = new ArrayList<KeyValuePair>();
      ArrayList<String> saveProdAttrsList = new ArrayList<String>();
      ArrayList<Long> itemIdsList = new ArrayList<Long>();
      
      try {
        ItemData id = new ItemData(promotionHelperXML);
        Document currentDoc = id.getDoc();
        // Walks the document's top-level content, so only Element nodes (the root) are descended
        // into; their direct children are the setting elements, and deeper nesting is not
        // examined.
        List<Content> currentChildren = currentDoc.getContent();
        for (final Content currentElement : currentChildren) {
          if (currentElement instanceof Element) {
            Element elem = (Element)currentElement;
            List <Element>currentAttrs = elem.getChildren();
            for (final Element attr : currentAttrs) {
            // Logs every child's name and text at FINE, including item IDs and attribute values.
            getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
  
            // process all attribute definitions here
            
            if (attr.getName().equals("validationTypeInd")) {             
              // The text is parsed as a long and then narrowed, so a value outside int range
              // wraps: 4294967297 gives 1. Non-numeric text throws and is handled by the catch
              // below.
              validationTypeInd = (new Long(attr.getValue())).intValue();
              continue;
            } else if (attr.getName().equals("validationJobOptionInd")) {             
              // Uses the same parsing and narrowing as validationTypeInd.
              validationJobOptionInd = (new Long(attr.getValue())).intValue();
              continue;
            } else if (attr.getName().equals("savedSetName")) {             
              String val = attr.getValue();
              // toXml() writes a null savedSetName as the literal text null, because concatenating
              // a null string gives "null". This check maps "null", "NULL" or " null " back to
              // null on the way in.
              if (val != null && val.trim().equalsIgnoreCase("null")) {
                savedSetName = null;
              } else {
                savedSetName = val;
              }
              continue;
            } else if (attr.getName().equals("promoteConfigName")) {
              // Taken as it is; toXml() omits this element when the name is null or empty, so both
              // come back as null.
              promoteConfigName = attr.getValue();
              continue;
            } else if (attr.getName().equals("doLogFileWrite")) {
              // Boolean(String) yields true only for "true" in any letter case; "yes" or "1" give
              // false.
              doLogFileWrite = (new Boolean(attr.getValue())).booleanValue();
              continue;
            } else if (attr.getName().equals("stagingRepositoryName")) {
              // The text content is used directly; JDOM has already turned escaped entities such
              // as &amp; back into characters.
              stagingRepositoryName = attr.getValue();
              continue;
            } else if (attr.getName().equals("productionRepositoryName")) {
              productionRepositoryName = attr.getValue();
              continue;
            } else if (attr.getName().equals("otherStagAttrsToUpdate")) {
              // Each repeated element becomes one pair read from its key and value attributes; a
              // missing attribute gives a null key or value.
              KeyValuePair thisKvp = new KeyValuePair();
              thisKvp.setKey(attr.getAttributeValue("key"));
              thisKvp.setValue(attr.getAttributeValue("value"));
              otherStagAttrsToUpdateList.add(thisKvp);
              continue;
            } else if (attr.getName().equals("otherProdAttrsToUpdate")) {
              KeyValuePair thisKvp = new KeyValuePair();
              thisKvp.setKey(attr.getAttributeValue("key"));
              thisKvp.setValue(attr.getAttributeValue("value"));
              otherProdAttrsToUpdateList.add(thisKvp);
              continue;
            } else if (attr.getName().equals("statusProdToUpdate")) {
              KeyValuePair thisKvp = new KeyValuePair();
              thisKvp.setKey(attr.getAttributeValue("key"));
              thisKvp.setValue(attr.getAttributeValue("value"));
              statusProdToUpdateList.add(thisKvp);
              continue;              
            } else if (attr.getName().equals("statusStagToUpdate")) {
              KeyValuePair thisKvp = new KeyValuePair();
              thisKvp.setKey(attr.getAttributeValue("key"));
              thisKvp.setValue(attr.getAttributeValue("value"));
              statusStagToUpdateList.add(thisKvp);
              continue;
            } else if (attr.getName().equals("saveProdAttrs")) {
              // Each repeated saveProdAttrs element adds one entry, and document order is kept.
              saveProdAttrsList.add(attr.getValue());
              continue;
            } else if (attr.getName().equals("itemIds")) {
              // Long.valueOf throws NumberFormatException for non-numeric or empty text, which the
              // catch turns into the invalid-XML exception.
              itemIdsList.add(Long.valueOf(attr.getValue()));
              continue;
            }
            // other elements are ignored
          }
        }
        }
      } catch (Exception e) {
        // Any failure while reading, whether unparsable XML or a bad number, is logged and
        // rethrown as a plain Exception. Its message is the localized invalid-XML text followed by
        // the whole input string.
        getLogger().severe(envMgr.getMessageByLocale("ssb.item.storeItemHelper.invalidXml", bsession) + promotionHelperXML);
        throw new Exception(envMgr.getMessageByLocale("ssb.item.storeItemHelper.invalidXml", bsession) + promotionHelperXML);
      }
      // An empty list leaves the local array null, so a field with no matching elements becomes
      // null rather than a zero-length array. toXml() writes nothing for either case, so a round
      // trip of an empty array yields null.
      if (otherStagAttrsToUpdateList.size() > 0) {
        thisOtherStagAttrsToUpdateList = new KeyValuePair[otherStagAttrsToUpdateList.size()];
        for (int i = 0; i < otherStagAttrsToUpdateList.size(); i++) {
          thisOtherStagAttrsToUpdateList[i] = otherStagAttrsToUpdateList.get(i);
        }
      }
      // Each array field is assigned only after the try block, so it is set only when the whole
      // document parsed; scalar fields read in the loop may already have changed when an exception
      // is thrown.
      otherStagAttrsToUpdate = thisOtherStagAttrsToUpdateList;
      
      if (otherProdAttrsToUpdateList.size() > 0) {
        thisOtherProdAttrsToUpdateList = new KeyValuePair[otherProdAttrsToUpdateList.size()];
        for (int i = 0; i < otherProdAttrsToUpdateList.size(); i++) {
          thisOtherProdAttrsToUpdateList[i] = otherProdAttrsToUpdateList.get(i);
        }
      }
      otherProdAttrsToUpdate = thisOtherProdAttrsToUpdateList;

      if (statusStagToUpdateList.size() > 0) {
        thisStatusStagToUpdateList = new KeyValuePair[statusStagToUpdateList.size()];
        for (int i = 0; i < statusStagToUpdateList.size(); i++) {
          thisStatusStagToUpdateList[i] = statusStagToUpdateList.get(i);
        }
      }
      statusStagToUpdate = thisStatusStagToUpdateList;

      if (statusProdToUpdateList.size() > 0) {
        thisStatusProdToUpdateList = new KeyValuePair[statusProdToUpdateList.size()];
        for (int i = 0; i < statusProdToUpdateList.size(); i++) {
          thisStatusProdToUpdateList[i] = statusProdToUpdateList.get(i);
        }
      }
      statusProdToUpdate = thisStatusProdToUpdateList;
      
      if (saveProdAttrsList.size() > 0) {
        thisSaveProdAttrsList = new String[saveProdAttrsList.size()];
        for (int i = 0; i < saveProdAttrsList.size(); i++) {
          thisSaveProdAttrsList[i] = saveProdAttrsList.get(i);
        }
      }
      saveProdAttrs = thisSaveProdAttrsList;

      if (itemIdsList.size() > 0) {
        thisItemIdsList = new Long[itemIdsList.size()];
        for (int i = 0; i < itemIdsList.size(); i++) {
          thisItemIdsList[i] = itemIdsList.get(i);
        }
      }
      // itemIds ends up null when no itemIds elements were present, as in a saved-set request.
      itemIds = thisItemIdsList;
      
    }
  }

  public boolean getDoLogFileWrite() {
    return this.doLogFileWrite;
  }

  public void setDoLogFileWrite(boolean ind) {
    this.doLogFileWrite = ind;
  }

  public int getValidationTypeInd() {
    return this.validationTypeInd;
  }

  public void setValidationTypeInd(int ind) {
    this.validationTypeInd = ind;
  }

  public String getSavedSetName() {
    return this.savedSetName;
  }

  public void setSavedSetName(String value) {
    this.savedSetName = value;
  }

  public String getPromoteConfigName() {
    return this.promoteConfigName;
  }

  public void setPromoteConfigName(String value) {
    this.promoteConfigName = value;
  }

  public String getStagingRepositoryName() {
    return this.stagingRepositoryName;
  }

  public void setStagingRepositoryName(String value) {
    this.stagingRepositoryName = value;
  }

  public String getProductionRepositoryName() {
    return this.productionRepositoryName;
  }

  public void setProductionRepositoryName(String value) {
    this.productionRepositoryName = value;
  }

  public KeyValuePair[] getOtherStagAttrsToUpdate() {
    return this.otherStagAttrsToUpdate;
  }

  public void setOtherStagAttrsToUpdate(KeyValuePair[] data) {
    this.otherStagAttrsToUpdate = data;
  }

  public KeyValuePair[] getOtherProdAttrsToUpdate() {
    return this.otherProdAttrsToUpdate;
  }

  public void setOtherProdAttrsToUpdate(KeyValuePair[] data) {
    this.otherProdAttrsToUpdate = data;
  }

  public KeyValuePair[] getStatusStagToUpdate() {
    return this.statusStagToUpdate;
  }

  public void setStatusStagToUpdate(KeyValuePair[] data) {
    this.statusStagToUpdate = data;
  }

  public KeyValuePair[] getStatusProdToUpdate() {
    return this.statusProdToUpdate;
  }

  public void setStatusProdToUpdate(KeyValuePair[] data) {
    this.statusProdToUpdate = data;
  }
  
  public String[] getSaveProdAttrs() {
    return this.saveProdAttrs;
  }

  public void setSaveProdAttrs(String[] data) {
    this.saveProdAttrs = data;
  }

  public Long[] getItemIds() {
    return this.itemIds;
  }

  public void setItemIds(Long[] data) {
    this.itemIds = data;
  }
  
  /**
   * produces a serialized form (xml) of this object
   */
  public String toXml() {
    // Builds a single-line document with a promotionHelper root; the element names match those the
    // XML constructor looks for, so the output can be fed straight back in.
    StringBuffer str = new StringBuffer();

    str.append("<promotionHelper>");

    // Both indicators and doLogFileWrite are always written, so a rebuilt object never falls back
    // to the defaults for them.
    str.append("<validationTypeInd>" + this.validationTypeInd + "</validationTypeInd>");
    str.append("<validationJobOptionInd>" + this.validationJobOptionInd + "</validationJobOptionInd>");
    str.append("<savedSetName>" + PromotionHelper.forValidXMLString(this.savedSetName) + "</savedSetName>");
    str.append("<doLogFileWrite>" + this.doLogFileWrite + "</doLogFileWrite>");
    if (this.promoteConfigName != null && this.promoteConfigName.length() > 0) {
      str.append("<promoteConfigName>" + PromotionHelper.forValidXMLString(this.promoteConfigName) + "</promoteConfigName>");
    }
    // Unlike promoteConfigName, an empty repository name is still written and is read back as an
    // empty string.
    if (this.stagingRepositoryName != null) {
      str.append("<stagingRepositoryName>" + PromotionHelper.forValidXMLString(this.stagingRepositoryName) + "</stagingRepositoryName>");
    }
    if (this.productionRepositoryName != null) {
      str.append("<productionRepositoryName>" + PromotionHelper.forValidXMLString(this.productionRepositoryName) + "</productionRepositoryName>");
    }

    if (this.otherStagAttrsToUpdate != null) {
      int len = this.otherStagAttrsToUpdate.length;
      String val = "";
      for (int i = 0; i < len; i++) {
        KeyValuePair kvp = this.otherStagAttrsToUpdate[i];
        val = kvp.getValue();
        // A null value is written as value="", so it is read back as an empty string, not null.
        if (val == null) {
          val = "";
        }
        // Key and value go into double-quoted attributes, which is why forValidXMLString also
        // escapes the double quote.
        str.append("<otherStagAttrsToUpdate key=\"" + PromotionHelper.forValidXMLString(kvp.getKey()) + "\" value=\"" + PromotionHelper.forValidXMLString(val) + "\"/>");
      }
    }

    if (this.otherProdAttrsToUpdate != null) {
      int len = this.otherProdAttrsToUpdate.length;
      String val = "";
      for (int i = 0; i < len; i++) {
        KeyValuePair kvp = this.otherProdAttrsToUpdate[i];
        val = kvp.getValue();
        if (val == null) {
          val = "";
        }
        str.append("<otherProdAttrsToUpdate key=\"" + PromotionHelper.forValidXMLString(kvp.getKey()) + "\" value=\"" + PromotionHelper.forValidXMLString(val) + "\"/>");
      }
    }

    if (this.statusStagToUpdate != null) {
      int len = this.statusStagToUpdate.length;
      String val = "";
      for (int i = 0; i < len; i++) {
        KeyValuePair kvp = this.statusStagToUpdate[i];
        val = kvp.getValue();
        if (val == null) {
          val = "";
        }
        str.append("<statusStagToUpdate key=\"" + PromotionHelper.forValidXMLString(kvp.getKey()) + "\" value=\"" + PromotionHelper.forValidXMLString(val) + "\"/>");
      }
    }

    if (this.statusProdToUpdate != null) {
      int len = this.statusProdToUpdate.length;
      String val = "";
      for (int i = 0; i < len; i++) {
        KeyValuePair kvp = this.statusProdToUpdate[i];
        val = kvp.getValue();
        if (val == null) {
          val = "";
        }
        str.append("<statusProdToUpdate key=\"" + PromotionHelper.forValidXMLString(kvp.getKey()) + "\" value=\"" + PromotionHelper.forValidXMLString(val) + "\"/>");
      }
    }

    // Each entry is written as its own element in array order, and the constructor reads them back
    // in the same order.
    if (this.saveProdAttrs != null) {
      int len = this.saveProdAttrs.length;
      String sc = "";
      for (int i = 0; i < len; i++) {
        sc = this.saveProdAttrs[i];
        str.append("<saveProdAttrs>" + PromotionHelper.forValidXMLString(sc) + "</saveProdAttrs>");
      }
    }
    
    if (this.itemIds != null) {
      int len = this.itemIds.length;
      Long sc = null;
      for (int i = 0; i < len; i++) {
        sc = this.itemIds[i];
        // Null IDs are skipped, so an array of {5, null, 7} comes back as {5, 7}.
        if (sc != null) {
          str.append("<itemIds>" + sc.toString() + "</itemIds>");
        }
      }
    }

    str.append("</promotionHelper>");

    return str.toString();
  }

  /**
   * Being protected, this getter can be overridden by a subclass to supply a different logger to
   * the XML constructor.
   */
  protected EPIMLogger getLogger() {
    return this.logger;
  }

  /**
   * escapes the xml special characters of the given string so that it can be
   * placed in the xml produced by toXml()
   */
  public static String forValidXMLString(String source) {
    // Null and empty strings are returned unchanged, so a null still reaches the caller's string
    // concatenation as null.
    if (source == null || source.equals("")) {
      // don't do anything if the source is null or empty
      return source;
    } else {
      char c = (char) 0;
      int len = source.length();
      // The buffer is sized to the input length as a starting capacity, and each escaped character
      // grows the result: "a<b&c" becomes "a&lt;b&amp;c".
      StringBuffer dest = new StringBuffer(len);

      c = source.charAt(0);
      for (int i = 0; i < len; i++) {
        c = source.charAt(i);
        // Escapes the five XML-reserved characters, which covers both element text and the
        // double-quoted attribute values that toXml() writes; every other character is copied
        // unchanged.
        if (c == '<') {
          dest.append("&lt;");
        } else if (c == '>') {
          dest.append("&gt;");
        } else if (c == '"') {
          dest.append("&quot;");
        } else if (c == '\'') {
          // The apostrophe uses a numeric character reference rather than a named entity.
          dest.append("&#039;");
        } else if (c == '&') {
          dest.append("&amp;");
        } else {
          dest.append(c);
        }
      }
      return dest.toString();
    }
  }

  public int getValidationJobOptionInd() {
    return this.validationJobOptionInd;
  }

  public void setValidationJobOptionInd(int validationJobOptionInd) {
    this.validationJobOptionInd = validationJobOptionInd;
  }
}
