/*
 * Holds the parameters of a store-item request: create or update, target repository, key/value
 * item data, an item id or search conditions to find the item, and several flags. It converts them
 * to and from a flat XML string. toXml writes a storeItemHelper root element with one child per
 * field. The string constructor parses that same shape through ItemData into a JDOM Document, then
 * looks up the repository's master detail to default triggerExternalFunction. forValidXMLString
 * escapes names and values, so text with markup characters survives the round trip.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Stores item information as relevant to its home repository
 */
public class StoreItemHelper {

	/**
	 * Each helper gets its own reference to the named logger; getLogger exposes it so the parsing
	 * constructor can log each child element it reads.
	 */
	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
	/**
	 * Shared across all helpers; supplies the localized invalid-XML message and the event-handler
	 * policy for a repository.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/*
	 * Operation indicators
	 */
        public static int CREATE      = 0; 
	/**
	 * The indicator is written to XML as a plain integer, so 0 and 1 are the values that appear in
	 * the createOrUpdateInd element.
	 */
	public static int UPDATE      = 1; 
	
	/**
	 * Stays CREATE when the no-arg constructor is used or the XML has no createOrUpdateInd
	 * element.
	 */
	private int createOrUpdateInd = CREATE;
	private Repository repository; /* Repository where item is to be created or updated */
	private KeyValuePair[] itemData; /* Item data to store */
	private long itemId; /* Use to update item */
	private SearchCondition[] searchConditions; /* Use for update and given itemId not known */
	/**
	 * Defaults to true and keeps that value when the XML has no isANDIndicator element.
	 */
	private boolean isANDIndicator = true; /* use for multiple searchConditions */
	/**
	 * The XML constructor replaces this default with the repository's event-handler policy, unless
	 * the XML carries its own triggerExternalFunction element.
	 */
	private boolean triggerExternalFunction = false;
	private boolean sendToWorkflow = false;
	
	/**
	 * Set only from a savedSet element or the setter; toXml leaves it out while null.
	 */
	private SavedSet savedSet;	
	
	/**
	 * Both flags default to true and change only through their SYNC_IN_ elements or the setters;
	 * toXml always writes them.
	 */
	private boolean performPKColUpdate = true;
	private boolean performSequenceGen = true;
	
	/**
	 * Leaves the defaults: CREATE, a null repository, itemId 0, AND combination and both SYNC_IN_
	 * flags true.
	 */
	public StoreItemHelper() {
	}	
	
	/**
	 * Stores each argument as given, arrays included, without checking that an update has an
	 * itemId or search conditions.
	 */
	public StoreItemHelper(int createOrUpdateInd,
                           Repository rep,
			   KeyValuePair[] itemData,
                           long itemId,
                           SearchCondition[] searchConditions,
                           boolean isANDIndicator,
                           boolean triggerExternalFunction,
                           boolean sendToWorkflow) throws Exception 
	{
		this.createOrUpdateInd = createOrUpdateInd;
		this.repository = rep;
		this.itemData = itemData;
		this.itemId = itemId;
		this.searchConditions = searchConditions;
		this.isANDIndicator = isANDIndicator;
		this.triggerExternalFunction = triggerExternalFunction;
		this.sendToWorkflow = sendToWorkflow;
	}	
	
	/**
	 * Constructs an storeItemHelper from a string representation of the storeItem
	 * @param storeItemHelperXML
	 * @throws Exception
	 */
	public StoreItemHelper(String storeItemHelperXML, Bsession bsession) throws Exception {
	    // A null string leaves every default in place and skips the repository lookup below.
	    if(storeItemHelperXML != null){
	        
		
		// These arrays stay null when no matching elements exist, so itemData and searchConditions
		// become null rather than empty.
		KeyValuePair[] thisItemDataList = null;
		ArrayList<KeyValuePair> itemDataArrayList = new ArrayList<KeyValuePair>();
		SearchCondition[] thisSearchConditionList = null;
		ArrayList<SearchCondition> searchConditionArrayList = new ArrayList<SearchCondition>();
		try {
		    ItemData id = new ItemData(storeItemHelperXML);
		    Document currentDoc = id.getDoc(); 
		    // Only Element nodes at document level are read, which in practice is the root; its
		    // children carry the fields, and child names not matched below are ignored.
		    List<Content> currentChildren = currentDoc.getContent();
		    for(Content currentElement:currentChildren){
	    		if(currentElement instanceof Element){
	    		    Element elem = (Element)currentElement;
	    		    List<Element> currentAttrs = elem.getChildren();
			    for(Element attr:currentAttrs){
		    		getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
		    		// A non-numeric value throws NumberFormatException here, which the catch below
		    		// turns into the invalid-XML exception.
		    		if(attr.getName().equals("createOrUpdateInd")){
		    		    this.createOrUpdateInd = new Long(attr.getValue()).intValue();
			    }
			    else if(attr.getName().equals("repository")){
				Repository repo = new Repository();
				// A missing or non-numeric repositoryId attribute fails the parse; a second
				// repository element replaces the first.
				repo.setRepositoryId(new Long(attr.getAttributeValue("repositoryId")));
				repo.setName(attr.getAttributeValue("name"));
				// toXml writes only the name and id, so every repository rebuilt from XML carries
				// a master indicator of true.
				repo.setMasterIndicator(true); // Hardcoded to true
				this.repository = repo;
			    }
			    else if(attr.getName().equals("itemData")){
				// Pairs are kept in document order, and two elements with the same key stay as two
				// separate pairs.
				KeyValuePair thisItemData = new KeyValuePair();
				thisItemData.setKey(attr.getAttributeValue("key"));
				thisItemData.setValue(attr.getAttributeValue("value"));
				itemDataArrayList.add(thisItemData);
			    }
			    else if(attr.getName().equals("searchCondition")){
				SearchCondition thisSC = new SearchCondition();
				thisSC.setAttributeName(attr.getAttributeValue("attributeName"));
				thisSC.setDataType(attr.getAttributeValue("dataType"));
				thisSC.setOperator(attr.getAttributeValue("operator"));
				thisSC.setValue(attr.getAttributeValue("value"));
				// The Boolean string constructor yields true only for "true" in any letter case,
				// so a missing attribute reads as false.
				thisSC.setCaseInsensitiveSearch(new Boolean(attr.getAttributeValue("caseInsensitiveSearch")));
				searchConditionArrayList.add(thisSC);
			    }
			    else if(attr.getName().equals("itemId")){
				// Later itemId elements overwrite earlier ones; toXml always writes one, with 0
				// when no id was set.
				this.itemId = new Long(attr.getValue());
			    }
			    else if(attr.getName().equals("isANDIndicator")){
				// As with all the boolean elements here, any text other than "true" in any case
				// gives false.
				this.isANDIndicator = new Boolean(attr.getValue());
			    }
			    else if(attr.getName().equals("triggerExternalFunction")){
				this.triggerExternalFunction = new Boolean(attr.getValue());
			    }
				else if(attr.getName().equals("sendToWorkflow")){
				this.sendToWorkflow = new Boolean(attr.getValue());
			    }
				else if(attr.getName().equals("savedSet")){
				SavedSet ss = new SavedSet();
				// savedSetId must be numeric, and a missing attribute fails the whole parse.
				ss.setSavedSetId(new Long(attr.getAttributeValue("savedSetId")));
				ss.setName(attr.getAttributeValue("name"));
				this.savedSet = ss;
			    }
				else if(attr.getName().equals("SYNC_IN_PERFORM_PK_COL_UPDATE_IND")){
				// These two tag names must match the tag strings toXml uses for the same flags.
				this.performPKColUpdate = new Boolean(attr.getValue());
			    }
				else if(attr.getName().equals("SYNC_IN_PERFORM_SEQUENCE_GEN_IND")){
				this.performSequenceGen = new Boolean(attr.getValue());
			    }
			    }
			}
		    }
		}
		catch(Exception e){
			// Any parse failure, such as malformed XML or a bad number, is logged at severe level
			// with the raw XML appended and then rethrown as a plain Exception without the
			// original cause.
			getLogger().severe(envMgr.getMessageByLocale("ssb.item.storeItemHelper.invalidXml", bsession) + storeItemHelperXML);
			throw new Exception(envMgr.getMessageByLocale("ssb.item.storeItemHelper.invalidXml", bsession) + storeItemHelperXML);
		}
	    	/* Trigger external function according to the repository's event handler profile */
		
		    RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
       		// Runs after parsing and needs this.repository, so the XML must contain a repository
       		// element.
       		MasterDetailObject mro = repositoryFacade.getMasterDetail(new Long(this.repository.getRepositoryId()), bsession);
		getLogger().info("The value of repository id in StoreItemHelper() is - "+ this.repository.getRepositoryId());
		// The repository read from the XML gives the default; a triggerExternalFunction element in
		// the XML, read above, overrides it.
		if (storeItemHelperXML.indexOf("<triggerExternalFunction>") < 0)
		setTriggerExternalFunction(envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
		// Copies the list into an array only when it is not empty; for example, three itemData
		// elements give an array of length 3 in document order.
		if(itemDataArrayList.size() > 0){
		    thisItemDataList = new KeyValuePair[itemDataArrayList.size()];
		    for(int i=0;i < itemDataArrayList.size();i++){
			thisItemDataList[i] = itemDataArrayList.get(i);
		    }
		}
		this.itemData = thisItemDataList;
		if(searchConditionArrayList.size() > 0){
		    thisSearchConditionList = new SearchCondition[searchConditionArrayList.size()];
		    for(int i=0;i < searchConditionArrayList.size();i++){
			thisSearchConditionList[i] = searchConditionArrayList.get(i);
		    }
		}
		this.searchConditions = thisSearchConditionList;
	    }
	}

	/**
	 * @return the createOrUpdateInd
	 */
	public int getCreateOrUpdateInd() {
		return createOrUpdateInd;
	}

	/**
	 * @param ind the createOrUpdateInd to set
	 */
	public void setCreateOrUpdateInd(int ind) {
		this.createOrUpdateInd = ind;
	}

	/**
	 * @return the repository
	 */
	public Repository getRepository() {
		return repository;
	}

	/**
	 * @param rep the repository to set
	 */
	public void setRepository(Repository rep) {
		this.repository = rep;
	}
	
	/**
	 * @return the savedSet
	 */
	public SavedSet getSavedSet() {
		return savedSet;
	}

	/**
	 * @param ss the savedSet to set
	 */
	public void setSavedSet(SavedSet ss) {
		this.savedSet = ss;
	}
	

	/**
	 * @return the itemData
	 */
	public KeyValuePair[] getItemData() {
		return itemData;
	}

	/**
	 * @param data the itemData to set
	 */
	public void setItemData(KeyValuePair[] data) {
		this.itemData = data;
	}

	/**
	 * @return the itemId
	 */
	public long getItemId() {
		return itemId;
	}

	/**
	 * @param id the itemId to set
	 */
	public void setItemId(long id) {
		this.itemId = id;
	}

	/**
	 * @return the searchConditions
	 */
	public SearchCondition[] getSearchConditions() {
		return searchConditions;
	}

	/**
	 * @param conditions the searchConditions to set
	 */
	public void setSearchConditions(SearchCondition[] conditions) {
		this.searchConditions = conditions;
	}

	/**
	 * @return the isANDIndicator
	 */
	public boolean getIsANDIndicator() {
		return isANDIndicator;
	}

	/**
	 * @param ind the isANDIndicator to set
	 */
	public void setIsANDIndicator(boolean ind) {
		this.isANDIndicator = ind;
	}

	/**
	 * @return the triggerExternalFunction
	 */
	public boolean getTriggerExternalFunction() {
		return triggerExternalFunction;
	}

	/**
	 * @param ind the triggerExternalFunction to set
	 */
	public void setTriggerExternalFunction(boolean ind) {
		this.triggerExternalFunction = ind;
	}
	
	/**
	 * @return the sendToWorkflow
	 */
	public boolean getSendToWorkflow() {
		return sendToWorkflow;
	}

	/**
	 * @param ind the sendToWorkflow to set
	 */
	public void setSendToWorkflow(boolean ind) {
		this.sendToWorkflow = ind;
	}
	
	/**
	 * @return the performPKColUpdate
	 */
	public boolean getPerformPKColUpdate() {
		return performPKColUpdate;
	}

	/**
	 * @param ind the performPKColUpdate to set
	 */
	public void setPerformPKColUpdate(boolean ind) {
		this.performPKColUpdate = ind;
	}
	
	/**
	 * @return the performSequenceGen
	 */
	public boolean getPerformSequenceGen() {
		return performSequenceGen;
	}

	/**
	 * @param ind the performSequenceGen to set
	 */
	public void setPerformSequenceGen(boolean ind) {
		this.performSequenceGen = ind;
	}
	
	/*
	 * Simple XML string representation of this object
	 */
	public String toXml() {
		// The element names written here are the same names the string constructor checks, so its
		// output parses back into an equal set of fields.
		StringBuffer str = new StringBuffer();
		// Kept in variables because these tag names are used for both the opening and the closing
		// tag.
		String performPKUpdTag = "SYNC_IN_PERFORM_PK_COL_UPDATE_IND";
		String performSeqGenTag = "SYNC_IN_PERFORM_SEQUENCE_GEN_IND";
		str.append("<storeItemHelper>");
		str.append("<createOrUpdateInd>" + createOrUpdateInd + "</createOrUpdateInd>");
		if (repository != null) {
			// The name is escaped because it sits inside a double-quoted attribute.
			str.append("<repository name=\"" + forValidXMLString(repository.getName()) + "\" repositoryId=\"" + repository.getRepositoryId() + "\"/>");
		}
		if (itemData != null) {
			int len = itemData.length;
			String val = "";
			for (int i=0; i<len; i++) {
				KeyValuePair kvp = itemData[i];
				val = kvp.getValue();
				// A null value is written as an empty attribute, so after a round trip the pair
				// holds "" rather than null.
				if(val == null) {
					val = "";
				}
				str.append("<itemData key=\"" + forValidXMLString(kvp.getKey()) + "\" value=\"" + forValidXMLString(val) + "\"/>");
			}
		}
		
		// Always written, even for a create, where it is 0 unless a caller set it.
		str.append("<itemId>" + itemId + "</itemId>");
		if (savedSet != null) {
			str.append("<savedSet name=\"" + forValidXMLString(savedSet.getName()) + "\" savedSetId=\"" + savedSet.getSavedSetId() + "\"/>");
		}
			
		if (searchConditions != null) {
			int len = searchConditions.length;
			for (int i=0; i<len; i++) {
			  SearchCondition sc = searchConditions[i];
			  // Every string attribute is escaped, while caseInsensitiveSearch is written through
			  // its default string form.
			  str.append("<searchCondition attributeName=\"" + forValidXMLString(sc.getAttributeName()) + 
                                  "\" dataType=\"" + forValidXMLString(sc.getDataType()) + "\" operator=\"" + forValidXMLString(sc.getOperator()) + 
                                  "\" value=\"" + forValidXMLString(sc.getValue()) + "\" caseInsensitiveSearch=\"" + sc.getCaseInsensitiveSearch() + "\"/>");
		    }
		}
		str.append("<isANDIndicator>" + isANDIndicator + "</isANDIndicator>");
		// Because toXml always writes this element, XML it produces keeps its stored flag when
		// parsed and never falls back to the repository's event-handler policy.
		str.append("<triggerExternalFunction>" + triggerExternalFunction + "</triggerExternalFunction>");
		str.append("<sendToWorkflow>" + sendToWorkflow + "</sendToWorkflow>");
		str.append("<" + performPKUpdTag + ">" + performPKColUpdate + "</" + performPKUpdTag + ">");
		str.append("<" + performSeqGenTag + ">" + performSequenceGen + "</" + performSeqGenTag + ">");
		str.append("</storeItemHelper>");
		return str.toString();
	}
	
	protected EPIMLogger getLogger() {
		return this.logger;
	}
	/**
	 * Escapes the XML special characters of the given string so it can be
	 * used as element text or attribute value.
	 */
	public static String forValidXMLString(String source) {
		// Null and empty strings come back unchanged, so callers concatenating the result see
		// "null" for a null input.
		if (source == null || source.equals("")) return source;
		int len = source.length();
		StringBuffer dest = new StringBuffer(len);
		char c = source.charAt(0);
		for (int i=0; i<len; i++) {
			c = source.charAt(i);
			// Each of the five characters < > " ' & becomes an entity reference and every other
			// character is copied as is, so the buffer grows past its starting length len when
			// escapes occur.
			if (c == '<') {
				dest.append("&lt;");
			}
			else if (c == '>') {
				dest.append("&gt;");
			}
			else if (c == '"') {
				dest.append("&quot;");
			}
			else if (c == '\'') {
				// The apostrophe uses a numeric character reference. Example: a<b & "c" becomes
				// a&lt;b &amp; &quot;c&quot;.
				dest.append("&#039;");
			}
			else if (c == '&') {
				// The ampersand has its own branch, so entity text appended for the other
				// characters is never escaped a second time.
				dest.append("&amp;");
			}
			else {
				dest.append(c);
			}
		}
		return dest.toString();
	}
	
}
