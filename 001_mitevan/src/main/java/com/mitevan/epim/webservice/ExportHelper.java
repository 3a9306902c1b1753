/*
 * Carries one set of query and output settings: a repository, a saved set, search conditions with
 * an AND flag, projections, and several numeric and text options. It converts them to and from an
 * XML string. An instance is filled either by the full constructor, by the setters, or by parsing
 * XML in the string constructor. toXml writes the element names that the parsing constructor reads
 * back, so an object can round-trip through text, with a few value-level exceptions noted below.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class ExportHelper
{
	/**
	 * Per-instance logger returned by getLogger; envMgr is shared and supplies localized error
	 * text.
	 */
	private EPIMLogger logger =	EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb"); 
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private Repository mRepository;
	private SavedSet mSavedSet;
	private SearchCondition [] mSearchConditions;
	/**
	 * Defaults apply to the no-argument constructor and to XML that omits an element: AND true,
	 * encoding "DEFAULT", numeric options 0, language extension null.
	 */
	private boolean mIsANDIndicator = true;
	
	private String[] mProjections;
	
	private long mUserPreferenceId;
	private long mProjectionFlag;
	private long mOutputFormat;
	private String mEncodingOption = "DEFAULT";
	private long mSplitFileOption;
	private long mTransmissionId;
	private String mLanguageExt = null;
	
	// Used to construct this class, or just new up the class and use the setters
	public ExportHelper(Repository rep, SavedSet savedSet, SearchCondition [] searchConditions, 
			boolean isANDIndicator, String[] projections, long userPreferenceId, 
			long projectionFlag, long outputFormat, String encodingOption,
			long splitFileOption, long transmissionId, String languageExt) throws Exception
	{
		super();
		// Arrays are stored by reference, so later changes the caller makes to them are visible
		// here.
		mRepository = rep;
		mSearchConditions = searchConditions;
		mSavedSet = savedSet;
		mIsANDIndicator = isANDIndicator;
	    mProjections = projections;
		mUserPreferenceId = userPreferenceId;
		mProjectionFlag = projectionFlag;
		mOutputFormat = outputFormat;
		mEncodingOption = encodingOption;
		mSplitFileOption = splitFileOption;
		mTransmissionId = transmissionId;
		mLanguageExt = languageExt;

    }
	
	public ExportHelper() throws Exception {}

	/**
	 * A null XML string leaves every default in place. Otherwise only the children of the
	 * document's root element are examined, matched by element name, and the root's own name is
	 * not checked. Unknown elements are ignored, and a repeated single-valued element keeps its
	 * last value. searchCondition and projection elements accumulate in document order.
	 */
	public ExportHelper(String exportHelperXML, Bsession bsession) throws Exception {

		if (exportHelperXML != null) {
			SearchCondition [] thisSearchConditionList= null;
			String[] thisProjectionList = null;

			ArrayList<SearchCondition> searchConditionArrayList = new ArrayList<SearchCondition>();
			ArrayList<String> projectionArrayList = new ArrayList<String>();

			try {
				ItemData id = new ItemData(exportHelperXML);
				Document currentDoc = id.getDoc();
				List<Content> currentChildren = currentDoc.getContent();
				for (Content currentElement : currentChildren) {
					
					// Document content can include comments and processing instructions besides
					// the root element; only the element is walked.
					if ( currentElement instanceof Element) {
						Element elem = (Element)currentElement;
						// Get all this element's children
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {
							if ( attr.getName().equals("repository")) {
								Repository repo = new Repository();
								// A missing or non-numeric id makes new Long throw. The catch
								// below turns that, like any parse failure, into the invalid-XML
								// exception.
								repo.setRepositoryId(new Long(attr.getAttributeValue("repositoryId")));
								repo.setName(attr.getAttributeValue("name"));
								// A repository read from XML is always marked as master.
								repo.setMasterIndicator(true);
								mRepository = repo;
							}
							else if ( attr.getName().equals("savedSet")) {
								SavedSet ss = new SavedSet();
								ss.setSavedSetId(new Long(attr.getAttributeValue("savedSetId")));
								ss.setName(attr.getAttributeValue("name"));
								mSavedSet = ss;
							}
							else if ( attr.getName().equals("searchCondition")) {
								SearchCondition thisSC = new SearchCondition();
								thisSC.setAttributeName(attr.getAttributeValue("attributeName"));
								thisSC.setDataType(attr.getAttributeValue("dataType"));
								thisSC.setOperator(attr.getAttributeValue("operator"));
								thisSC.setValue(attr.getAttributeValue("value"));
								String linkRelId = attr.getAttributeValue("linkRelationshipId");
								// A blank or missing link id leaves the field unset, which matches
								// toXml writing "" for a null id.
								if ( (linkRelId != null) && (linkRelId.trim().length() > 0))
									thisSC.setLinkRelationshipId(new Long(linkRelId));
								// new Boolean(String) is true only for "true" in any letter case,
								// so a missing attribute reads as false.
								thisSC.setCaseInsensitiveSearch(new Boolean( attr.getAttributeValue("caseInsensitiveSearch")));
								searchConditionArrayList.add(thisSC);
							}
							else if ( attr.getName().equals("isANDIndicator")) {
								mIsANDIndicator = new Boolean(attr.getValue());
							}
							else if ( attr.getName().equals("projection")) {
								String proj = attr.getValue();
								projectionArrayList.add(proj);
							}
							else if ( attr.getName().equals("outputFormat")) {
								mOutputFormat = new Long(attr.getValue());
							}
							else if ( attr.getName().equals("splitFileOption")) {
								mSplitFileOption = new Long(attr.getValue());
							}
							else if ( attr.getName().equals("userPreferenceId")) {
								// The parsed value is narrowed to int before being stored as long,
								// so only values within int range come back unchanged.
								mUserPreferenceId = new Long(attr.getValue()).intValue();
							}
							else if ( attr.getName().equals("transmissionId")) {
								mTransmissionId = new Long(attr.getValue()).intValue();
							}
							else if ( attr.getName().equals("projectionFlag")) {
								mProjectionFlag = new Long(attr.getValue()).intValue();
							}
							else if ( attr.getName().equals("encodingOption")) {
								mEncodingOption =  attr.getValue();
							}
							else if ( attr.getName().equals("languageExt")) {
								mLanguageExt =  attr.getValue();
							}
						}
					}
				}				
			} catch (Exception e) {
				// The message is the localized invalid-XML text followed by the raw input.
				getLogger().severe(envMgr.getMessageByLocale("ssb.item.ExportHelper.invalidXml", bsession) + exportHelperXML);
				throw new Exception (envMgr.getMessageByLocale("ssb.item.ExportHelper.invalidXml", bsession) + exportHelperXML);	
			}

		    // Lists become arrays only when non-empty. Otherwise the field is set to null, so XML
		    // with no searchCondition or projection elements yields null rather than an empty
		    // array.
		    if (searchConditionArrayList.size() > 0) {
		    	thisSearchConditionList = new SearchCondition[searchConditionArrayList.size()];
		    	for (int i = 0; i< searchConditionArrayList.size(); i++){
		    		thisSearchConditionList[i] = searchConditionArrayList.get(i);
		    	}
		    	
		    }
	    	mSearchConditions = thisSearchConditionList;

			if (projectionArrayList.size()> 0) {
				thisProjectionList = new String[projectionArrayList.size()];
				for (int i = 0; i< projectionArrayList.size(); i++){
					thisProjectionList[i] = projectionArrayList.get(i);
				}
				
			}
			mProjections = thisProjectionList;
		    
		}
	}

	public Repository getRepository ()
	{
		return mRepository;
	}
	
	public void setRepository (Repository rep)
	{
		mRepository = rep;
	}

	public SavedSet getSavedSet ()
	{
		return mSavedSet;
	}
	
	public void setSavedSet (SavedSet ss)
	{
		mSavedSet = ss;
	}

	public SearchCondition[] getSearchConditions()
	{
		return mSearchConditions;
	}

	public void setSearchConditions (SearchCondition[] conditions)
	{
		mSearchConditions = conditions;
	}

	public boolean getIsANDIndicator()
	{
		return mIsANDIndicator;
	}

	public void setIsANDIndicator(boolean ind)
	{
		mIsANDIndicator = ind;
	}

	public String[] getProjections() {
		return mProjections;
	}

	public void setProjections(String[] projections) {
		mProjections = projections;
	}

	public long getSplitFileOption() {
		return mSplitFileOption;
	}

	public void setSplitFileOption(long value) {
		mSplitFileOption = value;
	}
	
	public long getTransmissionId() {
		return mTransmissionId;
	}

	public void setTransmissionId(long value) {
		mTransmissionId = value;
	}

	public long getUserPreferenceId() {
		return mUserPreferenceId;
	}

	public void setUserPreferenceId(long value) {
		mUserPreferenceId = value;
	}

	public long getOutputFormat() {
		return mOutputFormat;
	}

	public void setOutputFormat(long value) {
		mOutputFormat = value;
	}

	
	public long getProjectionFlag() {
		return mProjectionFlag;
	}
	
	public void setProjectionFlag(long value) {
		mProjectionFlag = value;
	}	
		
	public String getEncodingOption() {
		return mEncodingOption;
	}
	
	public void setEncodingOption(String value) {
		mEncodingOption = value;
	}

	public String getLanguageExt() {
		return mLanguageExt;
	}
	
	public void setLanguageExt(String value) {
		mLanguageExt = value;
	}
		
	// Converts this object to an XML message
	public String toXml()
	{
		// Elements are written by string concatenation under an ExportHelper root. Repository,
		// saved set, conditions and projections appear only when non-null, and the scalar options
		// are always written. Names and values pass through forValidXMLString, but numeric ids are
		// not escaped. A null name comes back from that method as null and is written as the text
		// "null".
		StringBuffer str = new StringBuffer();
		str.append("<ExportHelper>");
		
		if ( mRepository != null) {
			str.append("<repository name=\"" +  forValidXMLString(mRepository.getName()) + "\" repositoryId=\"" +  mRepository.getRepositoryId() + "\"/>");
		}
		
		if ( mSavedSet != null) {
			str.append("<savedSet name=\"" +  forValidXMLString(mSavedSet.getName()) + "\" savedSetId=\"" +  mSavedSet.getSavedSetId() + "\"/>");
		}
		
		if ( mSearchConditions != null) {
			int len = mSearchConditions.length;
			for (int i = 0; i < len; i++) {
				SearchCondition sc = mSearchConditions[i];
				String linkRelId = "";
				// The link id is written through intValue, so it keeps only its int value; a null
				// id is written as an empty string.
				if (sc.getLinkRelationshipId() != null)
					linkRelId = "" + sc.getLinkRelationshipId().intValue();
				str.append("<searchCondition attributeName=\"" +  forValidXMLString(sc.getAttributeName()) + 					
						   "\" dataType=\"" + forValidXMLString(sc.getDataType()) + 
						   "\" operator=\"" + forValidXMLString(sc.getOperator()) + 
						   "\" value=\"" + forValidXMLString(sc.getValue()) + 
						   "\" linkRelationshipId=\"" + forValidXMLString(linkRelId) + 
						   "\" caseInsensitiveSearch=\"" + sc.getCaseInsensitiveSearch() + 
						   "\"/>"); 				
			}
		}
		
		if ( mProjections != null) {
			int len = mProjections.length;
			for (int i = 0; i < len; i++) {
				String sc = mProjections[i];
				str.append("<projection>" +  forValidXMLString(sc) + "</projection>");
			}
		}
  
		str.append("<isANDIndicator>" +  mIsANDIndicator + "</isANDIndicator>");
		// A null encoding option is written as the text "null" and is read back as the string
		// "null", not as null. A null language extension is omitted, so it is read back as null.
		str.append("<encodingOption>" +  forValidXMLString(mEncodingOption) + "</encodingOption>");
		if ( mLanguageExt != null) {
			str.append("<languageExt>" +  forValidXMLString(mLanguageExt) + "</languageExt>");
		}
		// The numeric options are written as plain decimal text, the form the parsing constructor
		// hands to new Long.
		str.append("<splitFileOption>" +  mSplitFileOption  + "</splitFileOption>");
		str.append("<userPreferenceId>" +  mUserPreferenceId + "</userPreferenceId>");
		str.append("<outputFormat>" +  mOutputFormat  + "</outputFormat>");
		str.append("<projectionFlag>" +  mProjectionFlag  + "</projectionFlag>");
		str.append("<transmissionId>" +  mTransmissionId   + "</transmissionId>");
		
		str.append("</ExportHelper>");
		
		return str.toString();
	}

    /**
     * Protected so subclasses log through the same per-instance logger.
     */
    protected EPIMLogger getLogger()
    {
      return logger;
    }
    
    /**
     * Escapes the five predefined XML characters; null or empty input is returned unchanged.
     * Existing entities are escaped again, so "&lt;" becomes "&amp;lt;".
     */
    public static String forValidXMLString(final String source) {

    	/* null or empty input is returned unchanged */
    	
    	if (source == null || source.equals("")) return source;

        final int len = source.length();
        // The buffer starts at the input length and grows as entities are added; for example "a<b"
        // becomes "a&lt;b".
        final StringBuffer dest = new StringBuffer(len);

        // Loop through the string and append substitution strings for the predefined
        // symbols found.
        char c = source.charAt(0);
        for (int i = 0; i < len; i++) {

            c = source.charAt(i);

            if (c == '<') {
                dest.append("&lt;");
            } else if (c == '>') {
                dest.append("&gt;");
            } else if (c == '"') {
                dest.append("&quot;");
            }  else if (c == '\'') {
                // The apostrophe is written as a numeric character reference.
                dest.append("&#039;");
            }
            else if (c == '&') {
                dest.append("&amp;");
            } else {
                dest.append(c);
            }
        }

        return dest.toString();
    }

}
