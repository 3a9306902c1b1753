/*
 * Carries the settings of one item search, such as a where clause, export file name and format,
 * repository type, saved set, text search configuration and projection choices, and converts
 * itself to and from an itemSearchSpec XML element. The bean accessors and the JiBX_access_load
 * and JiBX_access_store pairs read and write the same fields, but the pairs do it directly,
 * without going through any setter. marshal and unmarshal do no field work themselves. Each asks
 * the supplied context for the handler registered under this class's fully qualified name and
 * passes this instance to it.
 */
package com.mitevan.epim.webservice;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * ItemSearchSpec class maps to Xml parameter itemSearchSpec of 
 * searchItem type expression.The expression itemSearchSpec is a Xml compatible object 
 * with fields like whereClause, expFileName etc.This class is used by JiBX binding
 * in class JiBX_xmlbindingMungeAdapter, which contains marshal and unmarshal methods
 * used by JiBX binding compiler class to convert ItemSearchSpec object into a Xml 
 * string and vice versa.
 *
 */
public class ItemSearchSpec implements IUnmarshallable, IMarshallable
{
    private String  expFileName;
    /**
     * Starts as "csv" in every new instance. setExpFileFormat or
     * JiBX_access_store_expFileFormat_1_0 replaces it, even with null, since neither checks its
     * argument.
     */
    private String  expFileFormat               = "csv";
    private Long    repositoryType;
    /**
     * Kept exactly as given: nothing in this class parses, checks or escapes the clause text.
     */
    private String  whereClause;
    private String  attachmentInd;
    private Long    savedSetId;
    private Long    userPreferenceId;
    private Long    textSearchConfigId;
    /**
     * Boxed, so it has three states: null when never set, true or false. Unboxing a null from the
     * getter throws NullPointerException.
     */
    private Boolean isAndIndicator;
    private String  excludeLinkItemsInd;
    private Long    projectionFlag;
    private String  includeExtendedAttrsInd;
    /**
     * Held as plain text, and this class does no date parsing or format check on it.
     */
    private String  pendingRequestAsOfDate;
    private Long    extendedLinkRelationshipId;
    private String  taxonomyNodeValue;
	/**
	 * Both arrays are stored and returned by reference, not copied. A caller who changes an
	 * element after setting or getting the array changes this object too. Both are null until set.
	 */
	private String [] projectionList;
	private String [] textSearchConfigAttrValues;
	/**
	 * Names the binding factory class between pipe characters. The JiBX runtime reads this static
	 * field to find the factory for a bound class, so it names JiBX_xmlbindingFactory by its fully
	 * qualified name.
	 */
	public static final String JiBX_bindingList = "|com.mitevan.epim.webservice.JiBX_xmlbindingFactory|";

	public Long getProjectionFlag() {
		return projectionFlag;
	}
	public void setProjectionFlag(Long projectionFlag) {
		this.projectionFlag = projectionFlag;
	}
	public Long getExtendedLinkRelationshipId() {
		return extendedLinkRelationshipId;
	}
	public void setExtendedLinkRelationshipId(Long inExtendedLinkRelationshipId) {
		extendedLinkRelationshipId = inExtendedLinkRelationshipId;
	}
	public String [] getProjectionList() {
		return projectionList;
	}
	public void setProjectionList(String [] inProjectionList) {
		projectionList = inProjectionList;
	}
    public String[] getTextSearchConfigAttrValues() {
		return textSearchConfigAttrValues;
	}

	public void setTextSearchConfigAttrValues(String[] textSearchConfigAttrValues) {
		this.textSearchConfigAttrValues = textSearchConfigAttrValues;
	}
	public Boolean getIsAndIndicator() {
		return isAndIndicator;
	}
	public void setIsAndIndicator(Boolean isAndIndicator) {
		this.isAndIndicator = isAndIndicator;
	}
	public Long getUserPreferenceId() {
        return userPreferenceId;
    }

    public void setUserPreferenceId(Long userPreferenceId) {
        this.userPreferenceId = userPreferenceId;
    }

    public Long getSavedSetId() {
        return savedSetId;
    }

    public void setSavedSetId(Long savedSetId) {
        this.savedSetId = savedSetId;
    }

    public Long getTextSearchConfigId() {
		return textSearchConfigId;
	}

	public void setTextSearchConfigId(Long textSearchConfigId) {
		this.textSearchConfigId = textSearchConfigId;
	}

	public String getAttachmentInd() {
        return attachmentInd;
    }

    public void setAttachmentInd(String attachmentInd) {
        this.attachmentInd = attachmentInd;
    }

    public String getExpFileName()
    {
        return expFileName;
    }

    public void setExpFileName(String inFileName)
    {
        expFileName = inFileName;
    }

    public Long getRepositoryType()
    {
        return repositoryType;
    }

    public void setRepositoryType(Long inRepositoryType)
    {
        repositoryType = inRepositoryType;
    }

    public String getWhereClause()
    {
        return whereClause;
    }

    public void setWhereClause(String inWhereClause)
    {
        whereClause = inWhereClause;
    }

    public String getExcludeLinkItemsInd() {
        return excludeLinkItemsInd;
    }

    public void setExcludeLinkItemsInd(String excludeLinkItemsInd) {
        this.excludeLinkItemsInd = excludeLinkItemsInd;
    }

    public String getIncludeExtendedAttrsInd() {
        return includeExtendedAttrsInd;
    }

    public void setIncludeExtendedAttrsInd(String includeExtendedAttrsInd) {
        this.includeExtendedAttrsInd = includeExtendedAttrsInd;
    }

    public String getTaxonomyNodeValue() {
        return taxonomyNodeValue;
    }

    public void setTaxonomyNodeValue(String taxonomyNodeValue) {
        this.taxonomyNodeValue = taxonomyNodeValue;
    }

    public String getPendingRequestAsOfDate() {
        return pendingRequestAsOfDate;
    }
    
    public void setPendingRequestAsOfDate(String pendingRequestAsOfDate) {
        this.pendingRequestAsOfDate = pendingRequestAsOfDate;
    }

    public String getExpFileFormat() {
        return expFileFormat;
    }

    /**
     * Accepts any string, and nothing ties the value to "csv" or to any other format.
     */
    public void setExpFileFormat(String expFileFormat) {
        this.expFileFormat = expFileFormat;
    }

// Begin JiBX generated code
	public void JiBX_access_store_userPreferenceId_1_0(Long p) { userPreferenceId = p; }
	/**
	 * Each store method assigns one field directly and bypasses the matching setter, so logic
	 * added to a setter does not run for values written here.
	 */
	public void JiBX_access_store_savedSetId_1_0(Long p) { savedSetId = p; }
	public void JiBX_access_store_textSearchConfigId_1_0(Long p) { textSearchConfigId = p; }
	public void JiBX_access_store_repositoryType_1_0(Long p) { repositoryType = p; }
	public void JiBX_access_store_expFileName_1_0(String p) { expFileName = p; }
	public void JiBX_access_store_attachmentInd_1_0(String p) { attachmentInd = p; }
	public void JiBX_access_store_whereClause_1_0(String p) { whereClause = p; }
	public void JiBX_access_store_isAndIndicator_1_0(Boolean p) { isAndIndicator = p; }
	/**
	 * Returns the array itself, not a copy, the same as getProjectionList.
	 */
	public String[] JiBX_access_load_projectionList_1_0() { return projectionList; }
	public void JiBX_access_store_projectionList_1_0(String[] p) { projectionList = p; }
	public void JiBX_access_store_projectionFlag_1_0(Long p) { projectionFlag = p; }
	public void JiBX_access_store_excludeLinkItemsInd_1_0(String p) { excludeLinkItemsInd = p; }
	public void JiBX_access_store_expFileFormat_1_0(String p) { expFileFormat = p; }
	public void JiBX_access_store_pendingRequestAsOfDate_1_0(String p) { pendingRequestAsOfDate = p; }
	public void JiBX_access_store_extendedLinkRelationshipId_1_0(Long p) { extendedLinkRelationshipId = p; }
	public void JiBX_access_store_taxonomyNodeValue_1_0(String p) { taxonomyNodeValue = p; }
	public void JiBX_access_store_includeExtendedAttrsInd_1_0(String p) { includeExtendedAttrsInd = p; }
	public String[] JiBX_access_load_textSearchConfigAttrValues_1_0() { return textSearchConfigAttrValues; }
	public void JiBX_access_store_textSearchConfigAttrValues_1_0(String[] p) { textSearchConfigAttrValues = p; }
	/**
	 * Fills this existing instance in place through the unmarshaller the context holds for the
	 * fully qualified class name. JiBX_getName and JiBX_className return that same literal, so
	 * renaming or moving the class means changing all three strings together.
	 */
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		ctx.getUnmarshaller("com.mitevan.epim.webservice.ItemSearchSpec").unmarshal(this, ctx);
	}
	/**
	 * Both name methods return the class name as a literal rather than through getClass, so a
	 * subclass still reports this class's name.
	 */
	public String JiBX_getName() {
		return "com.mitevan.epim.webservice.ItemSearchSpec";
	}
	public String JiBX_className() {
		return "com.mitevan.epim.webservice.ItemSearchSpec";
	}
	/**
	 * Each load method returns its field unchanged, null included, with no default. expFileFormat
	 * is the only field that starts non-null, as "csv".
	 */
	public Long JiBX_access_load_userPreferenceId_1_0() { return userPreferenceId; }
	public Long JiBX_access_load_savedSetId_1_0() { return savedSetId; }
	public Long JiBX_access_load_textSearchConfigId_1_0() { return textSearchConfigId; }
	public Long JiBX_access_load_repositoryType_1_0() { return repositoryType; }
	public String JiBX_access_load_expFileName_1_0() { return expFileName; }
	public String JiBX_access_load_attachmentInd_1_0() { return attachmentInd; }
	public String JiBX_access_load_whereClause_1_0() { return whereClause; }
	public Boolean JiBX_access_load_isAndIndicator_1_0() { return isAndIndicator; }
	public Long JiBX_access_load_projectionFlag_1_0() { return projectionFlag; }
	public String JiBX_access_load_excludeLinkItemsInd_1_0() { return excludeLinkItemsInd; }
	public String JiBX_access_load_expFileFormat_1_0() { return expFileFormat; }
	public String JiBX_access_load_pendingRequestAsOfDate_1_0() { return pendingRequestAsOfDate; }
	public Long JiBX_access_load_extendedLinkRelationshipId_1_0() { return extendedLinkRelationshipId; }
	public String JiBX_access_load_taxonomyNodeValue_1_0() { return taxonomyNodeValue; }
	public String JiBX_access_load_includeExtendedAttrsInd_1_0() { return includeExtendedAttrsInd; }
	/**
	 * Writes this instance through the marshaller the context holds under the fully qualified
	 * class name. Any JiBXException from the lookup or from the write passes straight to the
	 * caller.
	 */
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.mitevan.epim.webservice.ItemSearchSpec").marshal(this, ctx);
	}
// End JiBX generated code
}
