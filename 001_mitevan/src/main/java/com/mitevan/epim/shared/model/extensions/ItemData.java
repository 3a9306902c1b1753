/*
 * Wraps one XML document, normally rooted at an Item element, and edits the attributes and text of
 * the root and its direct children. The document is parsed from a repository item's attribute data
 * or from a plain string. All reads and edits work on the held document, so a change made by one
 * method is seen by the next. addAttribute and addElement can create an empty Item root when no
 * document exists yet. getItemText prunes empty children and serializes the result, and two static
 * helpers parse a string and pick out one child's text. When stored attribute data fails to parse,
 * the constructor cleans it, parses it again and writes the cleaned text back through a database
 * connection.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;

import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ItemData extends BaseItemData {
	/**
	 * Null until a constructor parses input or addAttribute or addElement creates an Item root;
	 * every accessor works on this one instance.
	 */
	private Document mdoc = null;
	/**
	 * Set only by the repository-item constructor; the other two constructors leave it null.
	 */
	private BmasterRepositoryItem mBmri = null;

	public ItemData() {
	}

	/**
	 * Both null checks run before any parsing, so a missing item or missing attribute data fails
	 * at once with a plain Exception and nothing is logged.
	 */
	public ItemData(BmasterRepositoryItem bmri) throws Exception {
		if (bmri == null) throw new Exception("Master Repository Item is null.");
		if (bmri.getAttrData() == null) throw new Exception("ATTR_DATA field is null.");
		mBmri = bmri;
		CustomDbConnection customConnection = null;	
		
		try {
			SAXBuilder builder = newBuilder();
			// A parse error goes to the JDOMParseException branch for one cleanup retry; any other
			// failure is logged and rethrown by the last catch.
			mdoc = builder.build(new StringReader(bmri.getAttrData()));
			
		}catch (JDOMParseException e ){
		 
			try {
				// The cleaned text replaces the item's own attribute data before the second parse,
				// so the database update below and any caller holding bmri see the cleaned value.
				bmri.setAttrData(DataAccessHelper.removeIllegalXmlChars(bmri.getAttrData()));
				
				SAXBuilder builder = newBuilder();
				mdoc = builder.build(new StringReader(bmri.getAttrData()));
				
				// The connection opens only after the second parse succeeds, so stored data is
				// rewritten only when the cleaned text is well-formed XML.
				customConnection = new CustomDbConnection();
				Connection oracleConn = customConnection.getConnection();
				bmri.updateAttrDataForIllegalChars(oracleConn);
				
			} catch (Exception e1) {
				EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
					new StringBuilder("ItemData can not be initialized.").append(e1.getMessage()).toString()
				);
				// An exception thrown inside this catch is not caught by the sibling catch below,
				// so the failure is logged once here and propagates after finally runs.
				throw e1;
			} finally {
				// closeIfLocal runs on both success and failure; errors from closing are swallowed
				// so they cannot replace the result or the original exception.
				try {
					if (customConnection != null)
						customConnection.closeIfLocal();
				} catch (Exception e3) {
				}
			}
			
		} catch (Exception e) {
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
					new StringBuilder("ItemData can not be initialized.").append(e.getMessage()).toString()
			);
			throw e;
		}
	}

	public ItemData(String value) throws Exception {
		if (value == null) throw new Exception("value field is null.");
		try {
			SAXBuilder builder = newBuilder();
			mdoc = builder.build(new StringReader(value));
		} catch (Exception e) {
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
				new StringBuilder("Value can not be initialized.").append(e.getMessage()).toString()
			);
			throw e;
		}
	}

	/**
	 * Creates a parser that does not resolve external entities or DTDs.
	 */
	private static SAXBuilder newBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// With expansion off, entity references stay in the tree as entity nodes instead of being
		// replaced by their text.
		builder.setExpandEntities(false);
		return builder;
	}

	public Document getDoc() {
		return mdoc;
	}

	/**
	 * Only the name Item can create a missing document; any other name with no document logs and
	 * throws. The attribute goes on the root when its name matches, otherwise on the first direct
	 * child with that name. For example, addAttribute("Price", "unit", "kg") on
	 * <Item><Price/></Item> sets unit on Price; deeper elements are never searched.
	 */
	public void addAttribute(String elementName, String name, String value) throws Exception {
		if (mdoc == null && elementName.equals("Item")) {
			Element itemElement = new Element("Item");

			// Create the document
			mdoc = new Document(itemElement);
		}

		if (mdoc == null){
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe("XML doc does not exist.");
			throw new Exception("XML doc does not exist.");
		}	

		Element ele = mdoc.getRootElement();
		if (ele == null) {
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe("XML element does not exist.");

			throw new Exception("XML element does not exist.");
		}

		if (ele.getName().equals(elementName)) {
			ele.setAttribute(name, value);
		} else {
			Element child = ele.getChild(elementName);
			if (child == null){
				EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe("XML element does not exist.");
				throw new Exception("XML element does not exist.");
			}
			child.setAttribute(name, value);
		}
	}

	/**
	 * Uses the same target lookup as addAttribute but never creates a document; removing an absent
	 * attribute leaves the element unchanged.
	 */
	public void deleteAttribute(String elementName, String name) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null.");
		Element root = mdoc.getRootElement();
		if (root == null) throw new Exception("XML root is null.");

		if (root.getName().equals(elementName)) {
			root.removeAttribute(name);
		} else {
			root.getChild(elementName).removeAttribute(name);
		}
	}

	/**
	 * Sets the attribute on the root or on its first direct child of that name, replacing any
	 * existing value.
	 */
	public void updateAttribute(String elementName, String name, String value) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null.");
		Element root = mdoc.getRootElement();
		if (root == null) throw new Exception("XML root is null.");

		if (root.getName().equals(elementName)) {
			root.setAttribute(name, value);
		} else {
			root.getChild(elementName).setAttribute(name, value);
		}
	}

	/**
	* Updates the text of an existing child element with the given name, or adds a new
	* element if none exists, instead of adding a second element with the same name.
	*/
	public void addElement(String name, String value) throws Exception {
		Element itemElement = null;
		if (mdoc == null) {
			itemElement = new Element("Item");
			mdoc = new Document(itemElement);
		} else {
			itemElement = mdoc.getRootElement();
		}

		// getChild finds only the first direct child, so with two <Color> children only the first
		// one's text is replaced.
		Element child = itemElement.getChild(name);
		if (child != null) {
			child.setText(value);
		} else {
			// New elements are appended after the existing content, so element order follows the
			// order of calls.
			itemElement.addContent(new Element(name).addContent(value));
		}
	}

	/**
	 * Checks existence first so a missing name raises an exception that names it; removeChild then
	 * drops only the first direct child with that name.
	 */
	public void deleteElement(String name) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null");

		Element ele = mdoc.getRootElement().getChild(name);
		if (ele == null) throw new Exception("Element " + name + " does not exist.");

		mdoc.getRootElement().removeChild(name);
	}

	public void updateElement(String name, String value) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null.");
		// The root name is refused, so the root's own text is never replaced here; only existing
		// direct children are updated, never created.
		if (name.equals("Item")) throw new Exception("Change root element is not allowed.");

		Element ele = mdoc.getRootElement();
		if (ele == null) throw new Exception("Element does not exist.");
		Element child = ele.getChild(name);

		if (child == null) {
			throw new Exception("Element " + name + " does not exist.");
		} else {
			child.setText(value);
			return;
		}
	}

	/**
	* Removes elements with empty values from the doc and returns it as text.
	**/ 
	public String getItemText() {
		boolean doTranslate = true;
		return getItemText(doTranslate);
	}

	public String getItemText(boolean doTranslate) {
		// tempDoc is the same object as mdoc, so the pruning below changes the held document and
		// later calls see the pruned tree.
		Document tempDoc = mdoc;

		// Top-level content holds the root element and possibly comments or processing
		// instructions; only Element entries are examined.
		List children = tempDoc.getContent();
		Content theElement = null;
		List elemAttrs = null;
		Element attr = null;
		Element elem = null;
		String value = null;

		ArrayList elementsToDelete = new ArrayList();
		for(Iterator iter = children.iterator(); iter.hasNext();){
			theElement = (Content)iter.next();
			if(theElement instanceof Element) {
				elem = (Element)theElement;
				elemAttrs = elem.getChildren();

				for(Iterator attrIter = elemAttrs.iterator(); attrIter.hasNext();){
					attr = (Element)attrIter.next();
					// getValue joins the text of all descendants, so a child with only attributes
					// or only empty nested elements counts as empty; <Item><A
					// id="1"/><B>x</B></Item> loses A.
					value = attr.getValue();
					if (value.equals("")) {
						elementsToDelete.add(attr);
					}
				}
			}
		}

		// Detaching happens after the scan because removing children while iterating the live
		// child list would break the iterator.
		for(Iterator iter2 = elementsToDelete.iterator(); iter2.hasNext();){
			Element ele = (Element)iter2.next();
			try {
				ele.detach();
			} catch (Exception e) {}
		}

		Format format = Format.getRawFormat();
		// Empty elements print as <B></B> rather than <B/>, and the raw format adds no indentation
		// or line breaks.
		format.setExpandEmptyElements(true);

                // Omit the XML declaration
                format.setOmitDeclaration(true);

		XMLOutputter outputter = null;
		if (doTranslate) {
			outputter = new XMLOutputter(format);
		} else {
			outputter = new XMLOutputter(format);
		}
		// Example: <Item><A></A><B>x</B></Item> becomes <Item><B>x</B></Item>, with no XML
		// declaration.
		return outputter.outputString(mdoc);
	}

	/**
	 * Returns the first direct child's text, or null when no such child exists; asking for Item
	 * throws because that names the root.
	 */
	public String getElement(String name) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null.");
		Element root = mdoc.getRootElement();
		if (root == null) throw new Exception("XML root is null.");

		if (name.equals("Item")) {
			throw new Exception("None unique values can not be returned.");
		} else {
			return root.getChildText(name);
		}
	}

	/**
	 * Returns null when the attribute is missing; the root is used when its name matches,
	 * otherwise the first direct child with that name.
	 */
	public String getAttribute(String elementName, String name) throws Exception {
		if (mdoc == null) throw new Exception("XML doc is null.");
		Element root = mdoc.getRootElement();
		if (root == null) throw new Exception("XML root is null.");

		if (root.getName().equals(elementName)) {
			return root.getAttributeValue(name);
		} else {
			return root.getChild(elementName).getAttributeValue(name);
		}
	}

	/**
	 * A null input returns null without parsing; a parse error is logged by the string constructor
	 * and rethrown. Every direct child of the root is checked, so when a tag repeats the last
	 * match wins: <Job><Mode>a</Mode><Mode>b</Mode></Job> yields "b".
	 */
	public static String getStringXmlValueFromJobInfo(String additionalXmlData, String tag) throws Exception {
		String value = null;

		if (additionalXmlData != null) {
			ItemData itemData = new ItemData(additionalXmlData);
			Document currentDoc = itemData.getDoc();
			List currentChildren = currentDoc.getContent();
			Content currentElement = null;
			Element elem = null;
			List currentAttrs = null;
			Element attr = null;
	
			for(Iterator iter = currentChildren.iterator(); iter.hasNext();){
				currentElement = (Content)iter.next();

				if(currentElement instanceof Element) {
					elem = (Element)currentElement;
					currentAttrs = elem.getChildren();

					for(Iterator attrIter = currentAttrs.iterator(); attrIter.hasNext();){
						attr = (Element)attrIter.next();
				
						if (attr.getName().equals(tag)) {
							value = attr.getValue();
						}
					}
				}
			}
		}

		return value;
	}

        /**
         * Finds the value the same way, then parses it as a long and narrows it to int. Absent,
         * empty or non-numeric text gives 0, and "42" gives 42.
         */
        public static int getIntXmlValueFromJobInfo(String additionalXmlData, String tag) throws Exception {
                int value = 0;
                String selection = null;

                if (additionalXmlData != null) {
                        ItemData itemData = new ItemData(additionalXmlData);
                        Document currentDoc = itemData.getDoc();
                        List currentChildren = currentDoc.getContent();
                        Content currentElement = null;
                        Element elem = null;
                        List currentAttrs = null;
                        Element attr = null;

                        for(Iterator iter = currentChildren.iterator(); iter.hasNext();){
                                currentElement = (Content)iter.next();

                                if(currentElement instanceof Element) {
                                        elem = (Element)currentElement;
                                        currentAttrs = elem.getChildren();

                                        for(Iterator attrIter = currentAttrs.iterator(); attrIter.hasNext();){
                                                attr = (Element)attrIter.next();

                                                if (attr.getName().equals(tag)) {
                                                        selection = attr.getValue();
                                                }
                                        }
                                }
                        }
                }

                if (selection != null && selection.length() > 0) {
                        try  {
                                // intValue keeps the low 32 bits, so "5000000000" becomes
                                // 705032704.
                                Long longValue = new Long(selection);
                                value = longValue.intValue();
                        } catch (Exception e) {}
                }

                return value;
        }

	/**
	 * Null unless the object was built from a repository item.
	 */
	public BmasterRepositoryItem getmBmri() {
		return mBmri;
	}
}
