package com.mitevan.epim.shared.model.extensions;

/**
 * Wrapper class for CustomRepository Item and the Sequence
 * 
 */
public class CustomProductSequenceObject{
	/**
	 * Each key value passed to a constructor is copied into a new String instance; null stays
	 * null.
	 */
	private String productPk1Value = null;
	private String productPk2Value = null;
	private String productPk3Value = null;
	private String productPk4Value = null;
	private String productPk5Value = null;
	/**
	 * Stays 0 under the no-argument constructor.
	 */
	private long sequenceNum = 0;
	private CustomRepositoryItem cri = null;
    private String linkRelationshipPath = null;
    private CustomRepositoryItem parentItem = null;

	public CustomProductSequenceObject() {
		super();
	}

	/**
	 * 
	 * @param productPk1Value
	 * @param productPk2Value
	 * @param productPk3Value
	 * @param productPk4Value
	 * @param productPk5Value
	 * @param sequenceNum
	 * @param cri
	 * @param linkRelationshipPath
	 * @param parentItem
	 */
	public CustomProductSequenceObject(String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value, String productPk5Value, long sequenceNum, CustomRepositoryItem cri, String linkRelationshipPath, CustomRepositoryItem parentItem) {
		// Only this constructor sets linkRelationshipPath and parentItem; the shorter ones leave
		// them null.
		super();
		if (productPk1Value != null)
			this.productPk1Value = new String(productPk1Value);
		if (productPk2Value != null)
			this.productPk2Value = new String(productPk2Value);
		if (productPk3Value != null)
			this.productPk3Value = new String(productPk3Value);
		if (productPk4Value != null)
			this.productPk4Value = new String(productPk4Value);
		if (productPk5Value != null)
			this.productPk5Value = new String(productPk5Value);
		this.sequenceNum = sequenceNum;
		this.linkRelationshipPath = linkRelationshipPath;
		this.parentItem  = parentItem; 
		this.cri = cri;
	}
	
	/**
	 * 
	 * @param productPk1Value
	 * @param productPk2Value
	 * @param productPk3Value
	 * @param productPk4Value
	 * @param productPk5Value
	 * @param sequenceNum
	 * @param cri
	 */
	public CustomProductSequenceObject(String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value, String productPk5Value, long sequenceNum, CustomRepositoryItem cri) {
		// Same as the full constructor, except that linkRelationshipPath and parentItem stay null.
		super();
		if (productPk1Value != null)
			this.productPk1Value = new String(productPk1Value);
		if (productPk2Value != null)
			this.productPk2Value = new String(productPk2Value);
		if (productPk3Value != null)
			this.productPk3Value = new String(productPk3Value);
		if (productPk4Value != null)
			this.productPk4Value = new String(productPk4Value);
		if (productPk5Value != null)
			this.productPk5Value = new String(productPk5Value);
		this.sequenceNum = sequenceNum;
		this.cri = cri;
	}
	
	/**
	 * 
	 * @param productPk1Value
	 * @param productPk2Value
	 * @param productPk3Value
	 * @param productPk4Value
	 * @param productPk5Value
	 * @param sequenceNum
	 */
	public CustomProductSequenceObject(String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value, String productPk5Value, long sequenceNum) {
		// No repository item is attached here; cri is null until setCustomRepositoryItem is
		// called.
		super();
		if (productPk1Value != null)
			this.productPk1Value = new String(productPk1Value);
		if (productPk2Value != null)
			this.productPk2Value = new String(productPk2Value);
		if (productPk3Value != null)
			this.productPk3Value = new String(productPk3Value);
		if (productPk4Value != null)
			this.productPk4Value = new String(productPk4Value);
		if (productPk5Value != null)
			this.productPk5Value = new String(productPk5Value);
		this.sequenceNum = sequenceNum;
		this.cri = null;
	}

	/**
	 * @return the cri
	 */
	public CustomRepositoryItem getCustomRepositoryItem() {
		return cri;
	}

	
	/**
	 * @param cri the cri to set
	 */
	public void setCustomRepositoryItem(CustomRepositoryItem cri) {
		this.cri = cri;
	}
    
    /**
     * @return the parentItem
     */
    public CustomRepositoryItem getParentItem() {
        return parentItem;
    }
    
    /**
     * @param item the parentItem to set
     */
    public void setParentItem(CustomRepositoryItem item) {
        this.parentItem = item;
    }
    
    /**
     * @param linkRelationshipPath the linkRelationshipPath to set
     */
    public void setLinkRelationshipPath(String linkRelationshipPath) {
        this.linkRelationshipPath = linkRelationshipPath;
    }
    
    /**
     * @return the linkRelationshipPath
     */
    public String getLinkRelationshipPath() {
        return linkRelationshipPath;
    }
    
	/**
	 * @param productPk1Value the productPk1Value to set
	 */
	public void setProductPk1Value(String productPk1Value) {
		// The setters store the value as given, without the copy the constructors make.
		this.productPk1Value = productPk1Value;
	}
	
	/**
	 * @return the productPk1Value
	 */
	public String getProductPk1Value() {
		return productPk1Value;
	}
	
	/**
	 * @param productPk2Value the productPk2Value to set
	 */
	public void setProductPk2Value(String productPk2Value) {
		this.productPk2Value = productPk2Value;
	}
	
	/**
	 * @return the productPk2Value
	 */
	public String getProductPk2Value() {
		return productPk2Value;
	}
	
	/**
	 * @param productPk3Value the productPk3Value to set
	 */
	public void setProductPk3Value(String productPk3Value) {
		this.productPk3Value = productPk3Value;
	}
	
	/**
	 * @return the productPk3Value
	 */
	public String getProductPk3Value() {
		return productPk3Value;
	}
	
	/**
	 * @param productPk4Value the productPk4Value to set
	 */
	public void setProductPk4Value(String productPk4Value) {
		this.productPk4Value = productPk4Value;
	}
	
	/**
	 * @return the productPk4Value
	 */
	public String getProductPk4Value() {
		return productPk4Value;
	}
	
	/**
	 * @param productPk5Value the productPk5Value to set
	 */
	public void setProductPk5Value(String productPk5Value) {
		this.productPk5Value = productPk5Value;
	}
	
	/**
	 * @return the productPk5Value
	 */
	public String getProductPk5Value() {
		return productPk5Value;
	}
	
	/**
	 * @param sequenceNum the sequenceNum to set
	 */
	public void setSequenceNum(long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	
	/**
	 * @return the sequenceNum
	 */
	public long getSequenceNum() {
		return sequenceNum;
	}
	
}
