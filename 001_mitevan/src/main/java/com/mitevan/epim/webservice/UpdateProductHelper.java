/*
 * Holds the input for a product update, which is a template name plus two arrays of key/value
 * pairs for item data and search data. The fields are set either directly through the
 * three-argument constructor and the setters, or by parsing an XML string. toXml writes them out
 * under the same element names the XML constructor looks for: templateName, then one itemData or
 * searchData element per pair. forValidXMLString escapes the text that toXml places into the
 * markup.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class UpdateProductHelper {
    
    /**
     * The logger is per instance and is reached only through getLogger; parsing logs each child it
     * sees at FINE level.
     */
    private EPIMLogger logger = EPIMLogManager.getInstance()
    .getLogger("com.mitevan.epim.ejb");
    /**
     * Shared by all instances, it supplies the locale-specific error text used when parsing fails.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private String templateName;
    /**
     * Both arrays stay null when nothing is supplied, and the XML constructor also leaves them
     * null when no matching elements are found.
     */
    private KeyValuePair[] itemData;
    private KeyValuePair[] searchData;


    public UpdateProductHelper() {
    }

    public UpdateProductHelper(String tName, KeyValuePair[] iData, KeyValuePair[] sData) throws Exception {
        templateName = tName;
        itemData = iData;
        searchData = sData;
    }

    /**
     * A null XML string leaves every field null. Any exception raised while parsing is logged as
     * severe and rethrown as a new Exception whose message is the localized text followed by the
     * raw XML.
     */
    public UpdateProductHelper(String UpdateProductHelperXML, Bsession bsession) throws Exception {
        if(UpdateProductHelperXML != null) {

            ArrayList<KeyValuePair> itemDataArrayList = new ArrayList<KeyValuePair>();
            KeyValuePair[] thisItemDataList = null;
            ArrayList<KeyValuePair> searchDataArrayList = new ArrayList<KeyValuePair>();
            KeyValuePair[] thisSearchDataList = null;
            try {
                ItemData id = new ItemData(UpdateProductHelperXML);
                Document currentDoc = id.getDoc();
                List currentChildren = currentDoc.getContent();
                Iterator it = currentChildren.iterator();
                Content thisContent;
                Element attr;
                List currentAttrs;
                // Only element content at the top level of the document is visited. For each such
                // element, only its direct children are matched by name; other names and deeper
                // nesting are ignored.
                while(it.hasNext()){
                    thisContent = (Content)it.next();
                    if(thisContent instanceof Element){
                        Element elem =  (Element)thisContent;
                        currentAttrs = elem.getChildren();
                        Iterator it2 = currentAttrs.iterator();
                        while(it2.hasNext()) {
                            attr = (Element)it2.next();
                            getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                            // If templateName appears more than once, the last value wins.
                            if(attr.getName().equals("templateName")) {
                                getLogger().log(Level.FINE, "templateName..." + attr.getValue());
                                templateName = attr.getValue();
                            } else if(attr.getName().equals("itemData")) {
                                KeyValuePair thisItemData = new KeyValuePair();
                                getLogger().log(Level.FINE, "\titemData key=" + attr.getAttributeValue("key") + " value=" + attr.getAttributeValue("value"));
                                // JDOM's getAttributeValue returns null for a missing attribute,
                                // so a pair can hold a null key or value.
                                thisItemData.setKey(attr.getAttributeValue("key"));
                                thisItemData.setValue(attr.getAttributeValue("value"));
                                itemDataArrayList.add(thisItemData);
                            } else if(attr.getName().equals("searchData")) {
                                KeyValuePair thisSearchData = new KeyValuePair();
                                getLogger().log(Level.FINE, "\tsearchData key=" + attr.getAttributeValue("key") + " value=" + attr.getAttributeValue("value"));
                                thisSearchData.setKey(attr.getAttributeValue("key"));
                                thisSearchData.setValue(attr.getAttributeValue("value"));
                                searchDataArrayList.add(thisSearchData);
                            }
                        }
                    }
                }
                // The array is built only when at least one entry was read. For XML that has only
                // a templateName, both itemData and searchData stay null rather than becoming
                // empty arrays.
                if(itemDataArrayList.size() > 0) {
                    thisItemDataList = new KeyValuePair[itemDataArrayList.size()];
                    for(int i = 0; i < itemDataArrayList.size(); i++) {
                        thisItemDataList[i] = itemDataArrayList.get(i);
                    }
                }
                itemData = thisItemDataList;
                if(searchDataArrayList.size() > 0) {
                    thisSearchDataList = new KeyValuePair[searchDataArrayList.size()];
                    for(int i = 0; i < searchDataArrayList.size(); i++) {
                        thisSearchDataList[i] = searchDataArrayList.get(i);
                    }
                }
                searchData = thisSearchDataList;

            } catch (Exception e) {
                getLogger().severe(
                        envMgr.getMessageByLocale("ssb.item.UpdateProductHelper.invalidXml",
                        bsession) + UpdateProductHelperXML);
                throw new Exception(
                        envMgr.getMessageByLocale("ssb.item.UpdateProductHelper.invalidXml",
                        bsession) + UpdateProductHelperXML);
            }
        }
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String value) {
        this.templateName = value;
    }

    public KeyValuePair[] getItemData() {
        return itemData;
    }

    public void setItemData(KeyValuePair[] data) {
        this.itemData = data;
    }

    public KeyValuePair[] getSearchData() {
        return searchData;
    }

    public void setSearchData(KeyValuePair[] data) {
        this.searchData = data;
    }

    /**
     * For template T with one item pair k=a&b and no search data, the result is
     * <updateProductHelper><templateName>T</templateName><itemData key="k"
     * value="a&amp;b"/></updateProductHelper>.
     */
    public String toXml() {
        StringBuffer str = new StringBuffer();
        String templateNameTag = "templateName";
        String itemDataTag = "itemData";
        String searchDataTag = "searchData";

        str.append("<updateProductHelper>");


        // TEMPLATE NAME
        str.append("<" + templateNameTag + ">" + forValidXMLString(templateName) + "</" + templateNameTag + ">");

        //ITEM DATA
        if (itemData != null){
           KeyValuePair kvp = null;
            int len = itemData.length;
            String val = "";
            for (int i = 0; i < len; i++){
                kvp = itemData[i];
                val = kvp.getValue();
                // A null value is written as value="", so reading this XML back gives an empty
                // string rather than null.
                if(val == null) {
                    val = "";
                }
                str.append("<" + itemDataTag + " key=\"" + kvp.getKey() + "\" value=\"" +  forValidXMLString(val)  + "\"/>");
            }
        }
        //SEARCH DATA
        if (searchData != null){
            KeyValuePair kvp = null;
            int len = searchData.length;
            String val = "";
            for (int i = 0; i < len; i++){
                kvp = searchData[i];
                val = kvp.getValue();
                if(val == null) {
                    val = "";
                }
                str.append("<" + searchDataTag + " key=\"" + kvp.getKey() + "\" value=\"" +  forValidXMLString(val)  + "\"/>");
            }
        }
        str.append("</updateProductHelper>");
        return str.toString();
    }


    /**
     * The parsing constructor logs through this method rather than reading the field directly.
     */
    protected EPIMLogger getLogger() {
        return logger;
    }

    /**
     * Escapes the five XML special characters so the text can sit in element content or a quoted
     * attribute. For example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null and "" are returned
     * unchanged, and every other character is copied as is.
     */
    public static String forValidXMLString( String source ) {
        if(source == null || source.equals("")) return source;
        int len = source.length();
        // The length is only the starting capacity, because each escaped character adds up to five
        // more characters.
        StringBuffer dest = new StringBuffer( len );
        char c = source.charAt(0);
        for ( int i = 0 ; i < len ; i++ )  {
            c = source.charAt(i);
            if ( c == '<' ) {
                dest.append( "&lt;" );
            } else if ( c == '>' ) {
                dest.append( "&gt;" );
            } else if ( c == '"' ) {
                dest.append( "&quot;" );
            } else if ( c == '\'' ) {
                dest.append( "&#039;" );
            } else if ( c == '&' ) {
                dest.append( "&amp;" );
            } else {
                dest.append( c );
            }
        }
        return dest.toString();
    }


}
