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
 * This class helps us store clone/split parameters.
 */
public class GenRetailProdsHelper {

	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	private Repository repository;
	private long itemId;
	private String actionTypeCode;
	private long cloneCount = 1;
	private long updateFalg = 0;
	private ArrayList<String> selAttrNameList = new ArrayList<String>();

	/**
	 * Standard constructor.
	 *
	 */
	public GenRetailProdsHelper() {		
	}

	/**
	 * Clone/split constructor.
	 *
	 */
	public GenRetailProdsHelper(String actionTypeCode, Repository rep, long itemId, ArrayList<String> selAttrNameList, long updateFalg) throws Exception {
		this.actionTypeCode = actionTypeCode; 
		this.repository = rep;
		this.itemId = itemId;
		// The caller's list is stored, not copied, so later changes through either reference are
		// seen by both.
		this.selAttrNameList = selAttrNameList;
		this.updateFalg = updateFalg;
	}

	/**
	 * Clone/split constructor.
	 *
	 */
	public GenRetailProdsHelper(String actionTypeCode, Repository rep, long itemId, 
			long cloneCount) throws Exception {
		// This constructor keeps updateFalg at 0 and the empty selAttrNameList from the field
		// initializers.
		this.actionTypeCode = actionTypeCode; 
		this.repository = rep;
		this.itemId = itemId;
		this.cloneCount = cloneCount;
	}

	/**
	 * Constructor that parses an XML file representation of the this object.
	 * This is the XML representation:
	 *
	 * &lt;GenRetailProdsHelper&gt; 
	 *   &lt;repository name="Master" repositoryId="1"/&gt; 
	 *   &lt;itemId&gt;3417&lt;/itemId&gt; 
	 *   &lt;actionTypeCode&gt;30&lt;/actionTypeCode&gt; 
	 *   &lt;cloneCount&gt;22&lt;/cloneCount&gt;
	 *   &lt;updateFalg&gt;0&lt;/updateFalg&gt;
	 *   &lt;selAttrNameList&gt;BPAN&lt;/selAttrNameList&gt;
	 * &lt;/GenRetailProdsHelper&gt;
	 *
	 * @param cloneSplitHelperXML
	 * @param bsession
	 * @throws Exception
	 */
	public GenRetailProdsHelper(String cloneSplitHelperXML, Bsession bsession ) throws Exception {

		// A null string leaves every field at its default: cloneCount 1, updateFalg 0, an empty
		// selAttrNameList and a null repository.
		if (cloneSplitHelperXML != null) {
			try {

				ItemData id = new ItemData(cloneSplitHelperXML);
				Document currentDoc = id.getDoc();

				// Get the document's content.
				List<Content> currentChildren = currentDoc.getContent();
				// Only element nodes at the top of the document are read, then only their direct
				// children; deeper nesting is never visited.
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {
						Element elem = (Element) currentElement;
						
						// Get a list of the element's children.
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {
							/* Debugging */
							getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
							// Names match exactly and case-sensitively. Unknown elements are
							// skipped, and a repeated scalar element overwrites the earlier value,
							// so the last one wins.
							if (attr.getName().equals("repository")) {
								Repository repo = new Repository();
								// A missing or non-numeric repositoryId throws
								// NumberFormatException, as does any bad number below. The catch
								// turns it into one Exception carrying the localized message
								// followed by the whole input string.
								repo.setRepositoryId(new Long(attr.getAttributeValue("repositoryId")));
								repo.setName(attr.getAttributeValue("name"));
								// Every repository read back from XML is flagged as master,
								// whatever it was when written.
								repo.setMasterIndicator(true);
								repository = repo;
							} else if (attr.getName().equals("itemId")) {
								itemId = new Long(attr.getValue());
							} else if (attr.getName().equals("actionTypeCode")) {
								actionTypeCode = attr.getValue();
							} else if (attr.getName().equals("cloneCount")) {
								cloneCount = new Long(attr.getValue());
							}  else if (attr.getName().equals("updateFalg")) {
								updateFalg = new Long(attr.getValue());
							} else if(attr.getName().equals("selAttrNameList")) {
								// Each selAttrNameList element adds one entry in document order,
								// mirroring toXml, which writes one element per list entry.
								selAttrNameList.add(attr.getValue());
							}						
						}
					}
				}				
			} catch (Exception e ) {
				e.printStackTrace();
				getLogger().severe(envMgr.getMessageByLocale ( "ssb.item.cloneSplitRetailProdHelper.invalidXml", bsession) + cloneSplitHelperXML);
				throw new Exception(envMgr.getMessageByLocale ( "ssb.item.cloneSplitRetailProdHelper.invalidXml", bsession) + cloneSplitHelperXML);
			}
		}
	}	
	
	/**
	 * @return Returns the rep.
	 */
	public Repository getRepository() {
		return repository;
	}

	/**
	 * @param rep The rep to set.
	 */
	public void setRepository(Repository rep) {
		this.repository = rep;
	}

	/**
	 * Outputs an XML respresentation of this object.
	 * @return String containing XML respresentation of this object.
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer();

		xml.append("<GenRetailProdsHelper>");
		// With no repository the element is left out, and parsing the result back leaves
		// repository null.
		if (repository != null) {
			xml.append("<repository name=\"" + forValidXMLString(repository.getName()) + "\"" +
					" repositoryId=\"" + repository.getRepositoryId() + "\"" + "/>");			
		}
		xml.append("<itemId>" + itemId +  "</itemId>");
		xml.append("<actionTypeCode>" + actionTypeCode + "</actionTypeCode>");
		xml.append("<cloneCount>" + cloneCount + "</cloneCount>");
		xml.append("<updateFalg>" + updateFalg + "</updateFalg>");
		// The list is null only if null was passed to the list constructor or setSelAttrNameList;
		// then no selAttrNameList elements are written.
		if (selAttrNameList != null) {
			int len = selAttrNameList.size();
			String attrName = "";
			for (int i = 0; i < len; i++) {
				attrName = selAttrNameList.get(i);
				xml.append("<selAttrNameList>" + attrName +  "</selAttrNameList>");
			}
		}		
		xml.append("</GenRetailProdsHelper>");
		return xml.toString();
	}	

	protected EPIMLogger getLogger() {
		return logger;
	}	

	public static String forValidXMLString(String source) {

		// Null and empty input come back unchanged. Example: a&b"c becomes a&amp;b&quot;c. Because
		// & is escaped too, text that already holds an entity is escaped again, so &lt; becomes
		// &amp;lt;.
		if (source == null || source.equals("")) {
			return source;
		}
		int len = source.length();
		StringBuffer dest = new StringBuffer(len);

		char c = source.charAt(0);
		for (int i = 0; i < len; i++) {

			c = source.charAt(i);
			if (c == '<') {
				dest.append("&lt;");
			} else
			if (c == '>') {
				dest.append("&gt;");
			} else
			if (c == '"') {
				dest.append("&quot;");
			} else
			if (c == '\'') {
				dest.append("&#039;");
			} else
			if (c == '&') {
				dest.append("&amp;");
			} else {
				dest.append(c);
			}
		}
		return dest.toString();
	}

	/**
	 * @return Returns the itemId.
	 */
	public long getItemId() {
		return itemId;
	}

	/**
	 * @param itemId The itemId to set.
	 */
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return Returns the actionTypeCode.
	 */
	public String getActionTypeCode() {
		return actionTypeCode;
	}

	/**
	 * @param actionTypeCode The actionTypeCode to set.
	 */
	public void setActionTypeCode(String actionTypeCode) {
		this.actionTypeCode = actionTypeCode;
	}

	/**
	 * @return Returns the cloneCount.
	 */
	public long getCloneCount() {
		return cloneCount;
	}

	/**
	 * @param cloneCount The cloneCount to set.
	 */
	public void setCloneCount(long cloneCount) {
		this.cloneCount = cloneCount;
	}

	/**
	 * @return Returns the updateFalg.
	 */
	public long getUpdateFalg() {
		return updateFalg;
	}

	/**
	 * @param updateFalg The updateFalg to set.
	 */
	public void setUpdateFalg(long updateFalg) {
		this.updateFalg = updateFalg;
	}

	/**
	 * @return Returns the selAttrNameList.
	 */
	public ArrayList<String> getSelAttrNameList() {
		return selAttrNameList;
	}

	/**
	 * @param selAttrNameList The selAttrNameList to set.
	 */
	public void setSelAttrNameList(ArrayList<String> selAttrNameList) {
		this.selAttrNameList = selAttrNameList;
	}
	
}
