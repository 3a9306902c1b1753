package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.jdom2.Element;

/**
 * The Class SearchItemHelper.
 */
public class SearchItemHelper {
	
	/**
	 * The saved set.
	 */
	private SavedSet savedSet;
	
	/**
	 * The search conditions.
	 */
	private SearchCondition[] searchConditions;
	
	/**
	 * The sort conditions.
	 */
	private SortCondition[] sortConditions;
	
	/**
	 * The is and indicator.
	 */
	private boolean isANDIndicator = true;
	
	/**
	 * The projections.
	 */
	private String[] projections;
	
	/**
	 * The start.
	 */
	private long start;
	
	/**
	 * The end.
	 */
	private long end;
	
	/**
	 * The user preference id.
	 */
	private long userPreferenceId;
	
	/**
	 * The projection flag.
	 */
	private long projectionFlag;
	
	/**
	 * The output format.
	 */
	private long outputFormat;
	
	/**
	 * Instantiates a new search item helper.
	 */
	public SearchItemHelper() {
		
	}

	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param rep the rep
	 * @param searchConditions the search conditions
	 * @param sortConditions the sort conditions
	 * @param isANDIndicator the is and indicator
	 * @param projections the projections
	 * @param start the start
	 * @param end the end
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(Repository rep, SearchCondition[] searchConditions,
			SortCondition[] sortConditions, boolean isANDIndicator,
			String[] projections, long start, long end)
			throws Exception {
		// This form leaves savedSet and domainView null and userPreferenceId, projectionFlag and
		// outputFormat at 0.
		this.repository = rep;
		this.searchConditions = searchConditions;
		this.sortConditions = sortConditions;
		this.isANDIndicator = isANDIndicator;
		this.projections = projections;
		this.start = start;
		this.end = end;
	}

	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param ss the ss
	 * @param searchConditions the search conditions
	 * @param sortConditions the sort conditions
	 * @param isANDIndicator the is and indicator
	 * @param projections the projections
	 * @param start the start
	 * @param end the end
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(SavedSet ss, SearchCondition[] searchConditions,
			SortCondition[] sortConditions, boolean isANDIndicator,
			String[] projections, long start, long end)
			throws Exception {
		// This form leaves repository and domainView null.
		this.savedSet = ss;
		this.searchConditions = searchConditions;
		this.sortConditions = sortConditions;
		this.isANDIndicator = isANDIndicator;
		this.projections = projections;
		this.start = start;
		this.end = end;
	}

	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param dv the dv
	 * @param ss the ss
	 * @param searchConditions the search conditions
	 * @param sortConditions the sort conditions
	 * @param isANDIndicator the is AND indicator
	 * @param projections the projections
	 * @param start the start
	 * @param end the end
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(DomainView dv, SavedSet ss, SearchCondition[] searchConditions,
			SortCondition[] sortConditions, boolean isANDIndicator,
			String[] projections, long start, long end)
			throws Exception {
		this.domainView = dv;
		this.savedSet = ss;
		this.searchConditions = searchConditions;
		this.sortConditions = sortConditions;
		this.isANDIndicator = isANDIndicator;
		this.projections = projections;
		this.start = start;
		this.end = end;
	}

	
	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param rep the rep
	 * @param ss the ss
	 * @param searchConditions the search conditions
	 * @param sortConditions the sort conditions
	 * @param isANDIndicator the is and indicator
	 * @param projections the projections
	 * @param start the start
	 * @param end the end
	 * @param asOfDate the as of date
	 * @param repositoryType the repository type
	 * @param userPrefId the user pref id
	 * @param projectionFlags the projection flags
	 * @param outputFormat the output format
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(Repository rep, SavedSet ss, SearchCondition[] searchConditions,
			SortCondition[] sortConditions, boolean isANDIndicator,
			String[] projections, long start, long end, String asOfDate,
			int repositoryType, long userPrefId, long projectionFlags, long outputFormat)
			throws Exception {
		// asOfDate and repositoryType are accepted but not stored, so they never appear in toXml.
		this.repository = rep;
		this.savedSet = ss;
		this.searchConditions = searchConditions;
		this.sortConditions = sortConditions;
		this.isANDIndicator = isANDIndicator;
		this.projections = projections;
		this.start = start;
		this.end = end;
		this.userPreferenceId = userPrefId;
		this.projectionFlag = projectionFlags;
		this.outputFormat = outputFormat;
	}

	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param dv the dv
	 * @param ss the ss
	 * @param searchConditions the search conditions
	 * @param sortConditions the sort conditions
	 * @param isANDIndicator the is AND indicator
	 * @param projections the projections
	 * @param start the start
	 * @param end the end
	 * @param asOfDate the as of date
	 * @param repositoryType the repository type
	 * @param userPrefId the user pref id
	 * @param projectionFlags the projection flags
	 * @param outputFormat the output format
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(DomainView dv, SavedSet ss, SearchCondition[] searchConditions,
			SortCondition[] sortConditions, boolean isANDIndicator,
			String[] projections, long start, long end, String asOfDate,
			int repositoryType, long userPrefId, long projectionFlags, long outputFormat)
			throws Exception {
		// As in the repository form, asOfDate and repositoryType are accepted but not stored.
		this.domainView = dv;
		this.savedSet = ss;
		this.searchConditions = searchConditions;
		this.sortConditions = sortConditions;
		this.isANDIndicator = isANDIndicator;
		this.projections = projections;
		this.start = start;
		this.end = end;
		this.userPreferenceId = userPrefId;
		this.projectionFlag = projectionFlags;
		this.outputFormat = outputFormat;
	}

	/**
	 * Instantiates a new search item helper.
	 * 
	 * @param SearchItemHelperXML the search item helper xml
	 * @param bsession the bsession
	 * 
	 * @throws Exception the exception
	 */
	public SearchItemHelper(String SearchItemHelperXML, Bsession bsession)
			throws Exception {
		// A null string leaves the defaults: isANDIndicator true, the numbers 0 and everything
		// else null.
		if (SearchItemHelperXML != null) {

			SearchCondition[] thisSearchConditionList = null;
			SortCondition[] thisSortConditionList = null;
			String[] thisProjectionList = null;

			ArrayList<SearchCondition> searchConditionArrayList = new ArrayList<SearchCondition>();
			ArrayList<SortCondition> sortConditionArrayList = new ArrayList<SortCondition>();
			ArrayList<String> projectionArrayList = new ArrayList<String>();

			// parse the incoming xml into searchconditions and sortconditions
			// add them to the arrays
			try {
				// extract the incoming xml into individual pieces
				ItemData id = new ItemData(SearchItemHelperXML);
				
				// get the individual pieces
				org.jdom2.Document currentDoc = id.getDoc();
				java.util.List<org.jdom2.Content> currentChildren = currentDoc.getContent();

				// Only the children of top-level elements are read. The expected shape is a root
				// such as <SearchItemHelper> whose direct children are the entries that toXml
				// writes. Deeper nesting and unknown names are ignored.
				for (Iterator<org.jdom2.Content> i = currentChildren.iterator(); i.hasNext();) {
					org.jdom2.Content currentElement = i.next();

					if (currentElement instanceof org.jdom2.Element) {
						Element elem = (Element) currentElement;
						java.util.List<Element> currentAttrs = elem.getChildren();

						for (Iterator<Element> j = currentAttrs.iterator(); j.hasNext();) {
							Element attr = j.next();
							// FOR DEBUGGING
							getLogger().log(Level.FINE, new StringBuilder("currentChild...").append(attr.getName()).append(" VALUE: ").append(attr.getValue())
							.toString());

							// If repository, domainView or savedSet appears more than once, the
							// last one wins. Conditions and projections accumulate in document
							// order.
							if (attr.getName().equals("repository")) 
							{
								Repository repo = new Repository();
								// A missing or non-numeric id throws here, and the catch below
								// turns that into the invalid-XML exception.
								repo.setRepositoryId(new Long(attr.getAttributeValue("repositoryId")));
								repo.setName(attr.getAttributeValue("name"));
								// A repository read from XML is always marked as master, whatever
								// was serialized.
								repo.setMasterIndicator(true);
								
								this.repository = repo;
							} 
							else if (attr.getName().equals("domainView")) 
							{
								DomainView dv = new DomainView();
								dv.setDomainViewId(new Long(attr.getAttributeValue("domainViewId")));
								dv.setName(attr.getAttributeValue("name"));
								this.domainView = dv;
							} 
							else if (attr.getName().equals("savedSet")) 
							{
								SavedSet ss = new SavedSet();
								ss.setSavedSetId(new Long(attr.getAttributeValue("savedSetId")));
								ss.setName(attr.getAttributeValue("name"));
								
								this.savedSet = ss;
							} 
							else if (attr.getName().equals("searchCondition")) 
							{
								SearchCondition thisSC = new SearchCondition();
								thisSC.setAttributeName(attr.getAttributeValue("attributeName"));
								thisSC.setDataType(attr.getAttributeValue("dataType"));
								thisSC.setOperator(attr.getAttributeValue("operator"));
								thisSC.setValue(attr.getAttributeValue("value"));
								
								//linkRelationshipId may be null
                                String linkRelId = attr.getAttributeValue("linkRelationshipId");
                                
                                // A blank id leaves the link unset. This matches toXml, which
                                // writes an empty string when the id is null.
                                if (linkRelId != null && linkRelId.trim().length() > 0) {
                                	thisSC.setLinkRelationshipId(new Long(linkRelId));
                                }
                                
                                // Boolean(String) is true only for "true" in any case, so a
                                // missing attribute gives false. The ascending flag below works
                                // the same way.
                                thisSC.setCaseInsensitiveSearch(new Boolean(attr.getAttributeValue("caseInsensitiveSearch")));
								searchConditionArrayList.add(thisSC);
							} 
							else if (attr.getName().equals("sortCondition")) 
							{
								SortCondition thisSC = new SortCondition();
								thisSC.setAttributeName(attr.getAttributeValue("attributeName"));
								thisSC.setAscending(new Boolean(attr.getAttributeValue("ascending")));
								sortConditionArrayList.add(thisSC);
							} 
							else if (attr.getName().equals("isANDIndicator")) 
							{
								// The element text is read the same way, so anything other than
								// "true" turns the search into OR mode.
								this.isANDIndicator = new Boolean(attr.getValue());
							}
							else if (attr.getName().equals("projection")) 
							{
								//Save the value in the child arrayList
								String proj = attr.getValue();
								projectionArrayList.add(proj);
							} 
							else if (attr.getName().equals("start")) 
							{
								this.start =  new Long(attr.getValue());
							} 
							else if (attr.getName().equals("end")) 
							{
								this.end =  new Long(attr.getValue());
							} 
							else if (attr.getName().equals("userPreferenceId")) 
							{
								this.userPreferenceId =  (new Long(attr.getValue())).intValue();
							} 
							else if (attr.getName().equals("outputFormat")) 
							{
								this.outputFormat =  (new Long(attr.getValue())).intValue();
							} 
							else if (attr.getName().equals("projectionFlag")) 
							{
								this.projectionFlag =  (new Long(attr.getValue())).intValue();
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// Any failure while reading, including a bad number, is reported with the
				// localized invalid-XML message followed by the raw input, both in the log and in
				// the thrown exception.
				getLogger().severe(envMgr.getMessageByLocale("ssb.item.SearchItemHelper.invalidXml", bsession) + SearchItemHelperXML);
				throw new Exception(envMgr.getMessageByLocale("ssb.item.SearchItemHelper.invalidXml", bsession) + SearchItemHelperXML);
			}

			// ArrayList->Array after getting all children
			if (searchConditionArrayList.size() > 0) 
			{
				// A kind with no entries leaves its field null rather than an empty array. toXml
				// then omits those elements.
				thisSearchConditionList = new SearchCondition[searchConditionArrayList.size()];
				for (int i = 0; i < searchConditionArrayList.size(); i++) 
				{
					thisSearchConditionList[i] = searchConditionArrayList.get(i);
				}
			}
			this.searchConditions = thisSearchConditionList;
			// ArrayList->Array after getting all children
			if (sortConditionArrayList.size() > 0) 
			{
				thisSortConditionList = new SortCondition[sortConditionArrayList.size()];
				for (int i = 0; i < sortConditionArrayList.size(); i++) 
				{
					thisSortConditionList[i] = sortConditionArrayList.get(i);
				}
			}
			this.sortConditions = thisSortConditionList;

			// ArrayList->Array for projections
			if (projectionArrayList.size() > 0) 
			{
				thisProjectionList = new String[projectionArrayList.size()];
				for (int i = 0; i < projectionArrayList.size(); i++) 
				{
					thisProjectionList[i] = projectionArrayList.get(i);
				}
			}
			this.projections = thisProjectionList;
		}
	}

    /** The repository. */
    private Repository repository;

    /** The domain view. */
    private DomainView domainView;

    /**
     * Gets the repository.
     * 
     * @return the repository
     */
    public Repository getRepository() {
        return repository;
    }

    /**
     * Sets the repository.
     * 
     * @param rep the rep
     * 
     */
    public void setRepository(Repository rep) {
        this.repository = rep;
    }

    /**
     * Gets the domain view.
     * 
     * @return the domainView
     */
    public DomainView getDomainView() {
        return domainView;
    }

    /**
     * Sets the domain view.
     * 
     * @param dv the dv
     * 
     */
    public void setDomainView(DomainView dv) {
        this.domainView = dv;
    }

    /**
     * Gets the saved set.
     * 
     * @return the ss
     */
    public SavedSet getSavedSet() {
        return savedSet;
    }

	/**
	 * Sets the ss.
	 * 
	 * @param ss the ss
	 */
	public void setSavedSet(SavedSet ss) {
		this.savedSet = ss;
	}

	/**
	 * Gets the search conditions.
	 * 
	 * @return the search conditions
	 */
	public SearchCondition[] getSearchConditions() {
		return searchConditions;
	}

	/**
	 * Sets the search conditions.
	 * 
	 * @param conditions the search conditions
	 */
	public void setSearchConditions(SearchCondition[] conditions) {
		this.searchConditions = conditions;
	}

	/**
	 * Gets the sort conditions.
	 * 
	 * @return the sort conditions
	 */
	public SortCondition[] getSortConditions() {
		return sortConditions;
	}

	/**
	 * Sets the sort conditions.
	 * 
	 * @param conditions the sort conditions
	 */
	public void setSortConditions(SortCondition[] conditions) {
		this.sortConditions = conditions;
	}

	/**
	 * Gets the checks if is and indicator.
	 * 
	 * @return the checks if is and indicator
	 */
	public boolean getIsANDIndicator() {
		return isANDIndicator;
	}

	/**
	 * Sets the is and indicator.
	 * 
	 * @param ind the is and indicator
	 */
	public void setIsANDIndicator(boolean ind) {
		this.isANDIndicator = ind;
	}

	/**
	 * Gets the projections.
	 * 
	 * @return the projections
	 */
	public String[] getProjections() {
		return projections;
	}

	/**
	 * Sets the projections.
	 * 
	 * @param projections the new projections
	 */
	public void setProjections(String projections[]) {
		this.projections = projections;
	}

	/**
	 * Gets the start.
	 * 
	 * @return the start
	 */
	public long getStart() {
		return this.start;
	}

	/**
	 * Sets the start.
	 * 
	 * @param value the new start
	 */
	public void setStart(long value) {
		this.start = value;
	}

	/**
	 * Gets the end.
	 * 
	 * @return the end
	 */
	public long getEnd() {
		return this.end;
	}

	/**
	 * Sets the end.
	 * 
	 * @param value the new end
	 */
	public void setEnd(long value) {
		this.end = value;
	}

	/**
	 * Gets the user preference id.
	 * 
	 * @return the user preference id
	 */
	public long getUserPreferenceId() {
		return this.userPreferenceId;
	}

	/**
	 * Sets the user preference id.
	 * 
	 * @param value the new user preference id
	 */
	public void setUserPreferenceId(long value) {
		this.userPreferenceId = value;
	}

	/**
	 * Gets the output format.
	 * 
	 * @return the output format
	 */
	public long getOutputFormat() {
		return this.outputFormat;
	}

	/**
	 * Sets the output format.
	 * 
	 * @param value the new output format
	 */
	public void setOutputFormat(long value) {
		this.outputFormat = value;
	}

	/**
	 * Gets the projection flag.
	 * 
	 * @return the projection flag
	 */
	public long getProjectionFlag() {
		return this.projectionFlag;
	}

	/**
	 * Sets the projection flag.
	 * 
	 * @param value the new projection flag
	 */
	public void setProjectionFlag(long value) {
		this.projectionFlag = value;
	}

	/**
	 * Serializes this helper to an XML string by hand.
	 * 
	 * @return the string
	 */
	public String toXml() {
		// The output is the format that the XML constructor reads back, so element and attribute
		// names must stay in step with it.
		StringBuffer str = new StringBuffer();

		str.append("<SearchItemHelper>");
		if (repository != null) {
			// A null name is passed through unchanged by forValidXMLString and so is written as
			// the text "null".
			str.append("<repository name=\""
					+ forValidXMLString(repository.getName())
					+ "\" repositoryId=\"" + repository.getRepositoryId()
					+ "\"/>");
		}
		if (domainView != null) {
			str.append("<domainView name=\""
					+ forValidXMLString(domainView.getName())
					+ "\" domainViewId=\"" + domainView.getDomainViewId()
					+ "\"/>");
		}
		if (savedSet != null) {
			str.append("<savedSet name=\"" + forValidXMLString(savedSet.getName())
					+ "\" savedSetId=\"" + savedSet.getSavedSetId()
					+ "\"/>");
		}
		if (searchConditions != null) {
			SearchCondition sc;
			int len = searchConditions.length;
			for (int i = 0; i < len; i++) {
				sc = searchConditions[i];
				String linkRelId = "";
				
				// The id is written as its int value. A null id becomes an empty attribute, which
				// the parser treats as unset.
				if (sc.getLinkRelationshipId() != null) {
					linkRelId = sc.getLinkRelationshipId().intValue()+"";
				}
				// Operator, value and the link id go through forValidXMLString. attributeName and
				// dataType are written as they are, so they must contain no quote, '<' or '&' for
				// the result to parse.
				str.append("<searchCondition attributeName=\"" 
						+ sc.getAttributeName()
						+ "\" dataType=\"" + sc.getDataType()
						+ "\" operator=\"" + forValidXMLString(sc.getOperator())
						+ "\" value=\"" + forValidXMLString(sc.getValue())
						+ "\" linkRelationshipId=\"" + forValidXMLString(linkRelId)
						+ "\" caseInsensitiveSearch=\""	+ sc.getCaseInsensitiveSearch() + "\"/>");
			}
		}
		if (sortConditions != null) {
			SortCondition sc;
			int len = sortConditions.length;
			for (int i = 0; i < len; i++) {
				sc = sortConditions[i];
				str.append("<sortCondition attributeName=\""
						+ sc.getAttributeName() + "\" ascending=\""
						+ sc.getAscending() + "\"/>");

			}
		}
		if (projections != null)
		{
			String sc;
			int len = projections.length;
			for (int i = 0; i < len; i++) {
				sc = projections[i];
				// Projection text is written unescaped, so it must contain no '<' or '&'.
				str.append("<projection>" + sc + "</projection>");

			}
		}
		// These scalar elements are always written, even when they hold defaults, so a round trip
		// restores every one of them.
		str.append("<isANDIndicator>" + isANDIndicator
				+ "</isANDIndicator>");
		str.append("<start>" + start + "</start>");
		str.append("<end>" + end + "</end>");
		str.append("<userPreferenceId>" + userPreferenceId
				+ "</userPreferenceId>");
		str.append("<outputFormat>" + outputFormat + "</outputFormat>");
		str.append("<projectionFlag>" + projectionFlag
				+ "</projectionFlag>");

		str.append("</SearchItemHelper>");
		return str.toString();
	}

	/**
	 * Instantiate the logger.
	 */
	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");

	/**
	 * Gets the logger.
	 * 
	 * @return the logger
	 */
	protected EPIMLogger getLogger() {
		// Every instance holds its own logger, taken from the "com.mitevan.epim.ejb" channel.
		// The FINE log in the XML constructor writes every child's name and value there.
		return logger;
	}

	/**
	 * The environment manager.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * This Method converts a SearchItemResult into an array of KeyValuePairs.
	 * 
	 * @param inXml the in xml
	 * 
	 * @return the key value pair[]
	 * 
	 * @throws Exception the exception
	 */
	public static KeyValuePair[] convertSearchItemResultToKeyValuePairArray(String inXml) throws Exception {
		ArrayList<KeyValuePair> wsList = new ArrayList<KeyValuePair>();

		String attrLabel = "attr name=\"";
		int attrLabelLen = attrLabel.length();
		String valueLabel = " value=\"";
		int valueLabelLen = valueLabel.length();

		// make sure this is a str with ONLY 1 item--multiple items not allowed
		if (inXml.indexOf("<returnTotal>1</returnTotal>") < 0) {
			// The check is a literal substring match, so the count must be written exactly as
			// <returnTotal>1</returnTotal>, with no spaces or attributes.
			throw new RemoteException("convertSearchItemResultToKeyValuePairArray: This method requires a result string parameter that contains ONLY 1 item!");
		}

		// remove everything before <itemId> -- data we don't need
		String inItemStr = inXml.substring(inXml.indexOf("<itemId>"));

		// inItemStr starts at the first "<itemId>", so index 0 is that tag's '<'. Input without
		// the tag fails in the substring call, and everything before it is ignored.
		boolean done = false;
		boolean statusKey = false;
		int start = 0;
		int end = 0;
		statusKey = true;
		String key = null;
		String value = "";

		while (!done) {
			statusKey = true;
			// grab next attr name
			start = end + 1;
			end = inItemStr.indexOf(">", start);
			key = inItemStr.substring(start, end);
			if (key.startsWith(attrLabel)) {
				statusKey = false;
				// ATTR name=xxx, value=yyyyy
				int keyEnd = key.indexOf(valueLabel, attrLabelLen);
				// The fixed 11 is the length of attrLabel, so realKey is the text between the
				// name's opening quote and the quote before " value=". For key `attr name="Color"
				// value="Red"/` this gives "Color".
				String realKey = key.substring(11, keyEnd - 1);

				// Dropping the last two characters removes the closing quote and the slash of a
				// self-closing attr tag, so the same example gives "Red". An attr tag with a
				// separate closing tag does not fit this layout.
				int valueEnd = key.length() - 2;
				String realValue = key.substring(keyEnd + valueLabelLen, valueEnd);

				key = realKey;
				value = realValue;
				// Leaves end on the '<' of the next tag, so the next pass, starting at end + 1,
				// reads that tag's name without its '<'.
				end = inItemStr.indexOf("><", start) + 1;
			}
			else if (key.equalsIgnoreCase("/item")) {
				// Only a "/item" tag ends the loop, so the input must contain one after
				// "<itemId>". That tag produces no pair.
				done = true;
			}
			
			// grab value
			else if (statusKey) {
				// For a plain element such as <itemId>42</itemId>, the value is the text up to the
				// next "</", here "42". The key keeps the tag name and is mapped to its SQL name
				// below.
				start = end + 1;
				end = inItemStr.indexOf("</", start);
	
				value = inItemStr.substring(start, end);
	
				// Moves past the closing tag so that end again sits on the '<' of the following
				// tag.
				end = inItemStr.indexOf("><", start) + 1;
			}

			// create KVP and add to list
			if (!done) {

				// if keyKind is a "status" key, convert to SQL version of name
				if (statusKey) {
					// Attr entries keep their own names. Only fields written as plain elements go
					// through the SQL name mapping.
					key = convertToSqlStatusName(key);
				}
				KeyValuePair kvp = new KeyValuePair(key, value);
				wsList.add(kvp);
			}
		}

		// if list is not empty, return it as an array
		if (wsList.size() > 0) {
			return wsList.toArray(new KeyValuePair[wsList.size()]);
		} 

		return null;
	}

	/**
	 * Converts item status keys to "SQL" keys.
	 * 
	 * @param key the key
	 * 
	 * @return the string
	 * 
	 * @throws Exception the exception
	 */
	private static String convertToSqlStatusName(String key) throws Exception {
		// A key matched by no branch is returned unchanged.
		String returnStr = key;

		// ** Convert ItemKind status items to SQL names
		if (key.equalsIgnoreCase("itemId")) {
			returnStr = "ITEM_ID";
		} 
		else if ("hasErrorInd".startsWith(key)) {
			returnStr = "HAS_ERROR_IND";
		} 
		else if (key.equalsIgnoreCase("isDuplicate")) {
			returnStr = "IS_DUPLICATE";
		} else if (key.equalsIgnoreCase("validationLevelInd")) {
			returnStr = "VALIDATION_LEVEL_IND";
		} 
		else if (key.equalsIgnoreCase("creationDatetime")) {
			returnStr = "CREATION_DATETIME";
		} 
		else if (key.equalsIgnoreCase("createdBy")) {
			returnStr = "CREATED_BY";
		} 
		else if (key.equalsIgnoreCase("lastUpdateDatetime")) {
			returnStr = "LAST_UPDATE_DATETIME";
		} 
		else if (key.equalsIgnoreCase("lastUpdateBy")) {
			returnStr = "LAST_UPDATE_BY";
		} 
		else if (key.equalsIgnoreCase("modifyAction")) {
			returnStr = "MODIFY_ACTION";
		} 
		else if (key.equalsIgnoreCase("actionStatus")) {
			returnStr = "ACTION_STATUS";
		} 
		else if (key.equalsIgnoreCase("recordState")) {
			returnStr = "RECORD_STATE";
		} 
		else if (key.equalsIgnoreCase("productionState")) {
			returnStr = "PRODUCTION_STATE";
		}
		else if (key.equalsIgnoreCase("workflowState")) {
			returnStr = "WORKFLOW_STATE";
		}
		return returnStr;
	}
	
	/**
	 * Escapes XML special characters in the given string.
	 * 
	 * @param source the source
	 * 
	 * @return the string
	 */
	public static String forValidXMLString(String source) 
	{
		// Null and empty input come back unchanged, so a caller that concatenates the result can
		// get the text "null".
		if ((source == null) || (source.equals("")))
			return source;

		int len = source.length();
		StringBuffer dest = new StringBuffer(len);
		char c = source.charAt(0);

		for (int i = 0; i < len; i++) 
		{
			c = source.charAt(i);
			// Each character is handled once and never re-scanned, so text that is already escaped
			// is escaped again: "&lt;" becomes "&amp;lt;".
			if (c == '<')
				dest.append("&lt;");
			else if (c == '>')
				dest.append("&gt;");
			else if (c == '"')
				dest.append("&quot;");
			else if (c == '\'')
				dest.append("&#039;");
			else if (c == '&')
				dest.append("&amp;");
			else
				dest.append(c);
		}
		return dest.toString();
	}
}
