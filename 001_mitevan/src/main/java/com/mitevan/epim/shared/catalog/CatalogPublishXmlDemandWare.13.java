package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the product and variant data that the import XML is generated from, using the private
 * holder classes below.
 */
public class CatalogPublishXmlDemandWare
{
    /**
     * Represents a single product elements tags
     * 
     */

    private class ProductElement
    {
        /**
         * New elements start as main items without variants until the setters say otherwise.
         */
        private boolean isMainItem = true;
        private boolean hasVariants = false;
        private String productId = null;
        // unit
        private String unit = null;
        // upc
        private String upc = null;
        // displayName
        private HashMap<String, String> displayName = new HashMap<String, String>();
        // shortDescription
        private HashMap<String, String> shortDescription = new HashMap<String, String>();
        // longDescription
        private HashMap<String, String> longDescription = new HashMap<String, String>();
        //onlineFlag
        private boolean onlineFlag = false;
        //onlineFrom
        private Date onlineFrom = null;
        //onlineTo
        private Date onlineTo = null;
        /**
         * Consulted by VariantObj.setOnlineTo to decide whether an incoming date is merged with
         * the current one or simply replaces it.
         */
        private boolean onlineToHasBeenSet = false;
        // availableFlag
        private boolean availableFlag  = false;
        // brand
        private String brand = null;
        // searchRank
        private String searchRank = null;
        // pageAttributes
        private String pageAttributeTitle = null;
        private String pageAttributeDescription = null;
        private String pageAttributeURL = null;
        //category-assignment
        private String classificationCategory = null;
        // custom
        private HashMap<String, String> customRepeatable = new HashMap<String, String>();
        private String productType = null;
        // documents
        private HashMap<String [], Integer> productDocList = new HashMap<String [], Integer>();
        // variants
        private ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>> productImageList = null;
        // product number
        private String productNo = null;
        /**
         * Insertion-ordered. Putting a node that is already present replaces its sequence but
         * keeps its original position.
         */
        LinkedHashMap<String, Integer> hiearchyNodes = new LinkedHashMap<String, Integer>();
        private String primaryNode = null;
        /**
         * Set through setCategoryNode and kept separately from primaryNode.
         */
        private String categoryNode = null; /* The second product node... the one under the on root node */

        // videos
        // [videos.video-link, videos.video-file]
        LinkedHashMap<String, List<String>> videoList = null;
        int maxVideoListSize = 0;

        /**
         * Routes one attribute value into this product. A null lang counts as "default".
         * Single-valued fields accept only the "default" language and return early for any other,
         * so a localized value never overwrites them. Display name and descriptions keep one entry
         * per lang, and custom attributes keep one value per lang under their custom name.
         */
        public void setMapping(String repoShortName, String attribute, String value, String lang, String repeatSep)
        {
        	if( lang == null )
        		{
        			lang = "default";
        		}
        	if( attribute != null)
        	{
	            // This test is a separate if, not part of the else-if chain below. After it runs,
	            // the chain is still evaluated, but no branch there matches "product.product-id".
	            if( attribute.equals("product.product-id") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                productId = value;
	            }
	            if( attribute.equals("product.display-name") || attribute.equals("product.master.display-name") ) 
	            {
	            	displayName.put(lang, value);
	            }
	            else if( attribute.equals("product.unit") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                unit = value;
	            }
	            else if( attribute.equals("product.upc") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                upc = value;
	            }
	            else if( attribute.equals("product.available-flag") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                // Only the default-language value reaches this point. Any other lang has
	                // already returned.
	                availableFlag = parseBooleanObject(value);
	            }
	            else if( attribute.equals("product.online-to") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineTo = DateUtility.stringToDateFromValidFormatsInConfig(value);
	            }
	            else if( attribute.equals("product.online-from") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineFrom = DateUtility.stringToDateFromValidFormatsInConfig(value);
	            }
	            else if( attribute.equals("product.online-flag") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineFlag = parseBooleanObject(value);
	            }
	            else if( attribute.equals("product.brand") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                brand = value;
	            }
	            else if( attribute.equals("product.custom.included-hardware") )
	            {
	            	// The explicit custom branches store the value exactly as the generic branch
	            	// would, but they never record repeatSep. Only attributes that fall through to
	            	// the generic "product.custom." branch get an entry in customRepeatable.
	            	String name = "included-hardware";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.material") )
	            {
	            	String name = "material";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.miscellaneous") )
	            {
	            	String name = "miscellaneous";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.orientation") )
	            {
	            	String name = "orientation";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.other-features") )
	            {
	            	String name = "other-features";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.search-rank") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                searchRank = value;
	            }
	            else if( attribute.equals("product.custom.series") )
	            {
	            	String name = "series";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.productLinks.productType") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                productType = value;
	            }
	            else if( attribute.equals("product.custom.style") )
	            {
	            	String name = "style";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.productType") )
	            {
	            	// This is stored as a custom attribute named "productType". It is separate
	            	// from the productType field, which only "product.productLinks.productType"
	            	// sets.
	            	String name = "productType";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.subtype") )
	            {
	            	String name = "subtype";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.taxonomy") )
	            {
	            	String name = "taxonomy";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.type") )
	            {
	            	String name = "type";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.included-acc") )
	            {
	            	String name = "included-acc";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.hardware-finish") )
	            {
	            	String name = "hardware-finish";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.long-description") || attribute.equals("product.master.long-description") )
	            {
	            	longDescription.put(lang, value);
	            }
	            else if( attribute.equals("product.short-description") || attribute.equals("product.master.short-description") )
	            {
	            	shortDescription.put(lang, value);
	            }
	            else if( attribute.equals("product.page-attributes.page-title") || attribute.equals("product.master.page-attributes.page-title") || attribute.equals("product.sku.page-attributes.page-title") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeTitle = value;
	            }
	            else if( attribute.equals("product.page-attributes.page-description") || attribute.equals("product.master.page-attributes.page-description") || attribute.equals("product.sku.page-attributes.page-description") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeDescription = value;
	            }
	            else if( attribute.equals("product.page-attributes.page-url") || attribute.equals("product.master.page-attributes.page-url") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeURL = value;
	            }
	            else if( attribute.equals("Product_Taxonomy") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                classificationCategory = value;
	            }
	            /* Start custom elements */
	            else if( attribute.equals("product.custom.dimensional-unit") )
	            {
	            	String name = "dimensional-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-height") )
	            {
	            	String name = "metric-height";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-length") )
	            {
	            	String name = "metric-length";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-volume") )
	            {
	            	String name = "metric-volume";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-weight") )
	            {
	            	String name = "metric-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-width") )
	            {
	            	String name = "metric-width";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-height") )
	            {
	            	String name = "sku-height";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-width") )
	            {
	            	String name = "sku-width";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-length") )
	            {
	            	String name = "sku-length";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-weight") )
	            {
	            	String name = "sku-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.shipping-sku-weight") )
	            {
	            	String name = "shipping-sku-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.shipping-volume") )
	            {
	            	String name = "shipping-volume";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.volume-unit") )
	            {
	            	String name = "volume-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.weight-unit") )
	            {
	            	String name = "weight-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equalsIgnoreCase( "Color") )
	            {
	            	String name = "color";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.startsWith("product.custom.") )
	            {
	            	// Strips the prefix, e.g. "product.custom.finish-color" becomes
	            	// "finish-color". A later value for the same name and lang replaces the
	            	// earlier one.
	            	String attrName = attribute.substring("product.custom.".length());
		            HashMap<String, String> hm = getCustomLangMap(attrName);
		            hm.put(lang, value);
		            // A null repeatSep leaves any separator recorded earlier for this name in
		            // place.
		            if( repeatSep != null )
		            {
		            	customRepeatable.put(attrName, repeatSep);
		            }
            	}
            	/* End custom elements */
        	}
        }
        
        public String getProductNo()
        {
        	return productNo;
        }
        
        public void setProductNo( String productNo )
        {
        	this.productNo = productNo;
        }
        
        public boolean isMainItem()
        {
        	return isMainItem;
        }
        
        /**
         * Defaults to true when the element is created, so call this with false for elements that
         * are not the main item.
         */
        public void setMainItem( boolean isMainItem )
        {
        	this.isMainItem = isMainItem;
        }
        
        public ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>> getProductImageList()
        {
        	return productImageList;
        }
        /**
         * The list is created on first add, so getProductImageList returns null until an image map
         * has been added.
         */
        public void addProductImageList(OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> itemImageList )
        {
        	if( productImageList == null )
            {
            	productImageList = new ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>>();
            }
        	productImageList.add(itemImageList);
        }
        
        
        public boolean isHasVariants()
        {
        	return hasVariants;
        }
        public void setHasVariants( boolean hasVariants )
        {
        	this.hasVariants = hasVariants;
        }

        
        /**
         * Returns the live map, so changes made by callers change this product.
         */
        public LinkedHashMap<String, Integer> getHiearchyNodes()
        {
        	return hiearchyNodes;
        }
        public void setHiearchyNode( String hiearchyNode, Integer sequence )
        {
        	hiearchyNodes.put(hiearchyNode, sequence);
        }
        
        public LinkedHashMap<String, List<String>> getVideoList()
        {
        	return videoList;
        }
        /**
         * Stores the given map itself. Later changes to it by the caller show through here.
         */
        public void setVideoList(LinkedHashMap<String, List<String>> videoList)
        {
        	this.videoList = videoList;
        }
        public int getMaxVideoListSize()
        {
        	return maxVideoListSize;
        }
        public void setMaxVideoListSize(int maxVideoListSize)
        {
        	this.maxVideoListSize = maxVideoListSize;
        }
        
        // documents
        public HashMap<String [], Integer> getProductDocList()
        {
        	return productDocList;
        }
        
        public boolean isOnlineToHasBeenSet() {
			return onlineToHasBeenSet;
		}
        
        public String getPrimaryNode() {
			return primaryNode;
		}
        
        public void setPrimaryNode(String primaryNode) {
			this.primaryNode = primaryNode;
		}
        
      public String getCategoryNode() {
			return categoryNode;
		}
        
        public void setCategoryNode(String categoryNode) {
			this.categoryNode = categoryNode;
		}

        public HashMap<String, String> getCustomRepeatable()
        {
        	return customRepeatable;
        }
    } 
    
    /**
     * Pairs one set of variant attribute values with the images attached to that variant.
     */
    private class VaraintValImg
    {
        // variant attribute name/value pairs
        private LinkedHashMap<String, String> variantValue = null;
        // image attributes
        private LinkedHashMap<String, Integer> imageList = new LinkedHashMap<String, Integer>();
        
        public VaraintValImg()
        {
        }
        
        
        public LinkedHashMap<String, String> getVariantValue()
        {
        	return variantValue;
        }
        public void setVariantValue(LinkedHashMap<String, String> variantValue)
        {
        	this.variantValue = variantValue;
        }
        public LinkedHashMap<String, Integer> getImageList()
        {
        	return imageList;
        }
    } 
    
    /**
     * Represents the variations tag set.  Mostly it houses the ProductElement
     * class which houses the Product elements tag set and all of the
     * corresponding value set.  As a product is processed from the DB into
     * memory it will build up certain objects in this class.  In the end this
     * will be what we will use to build up the String of our import XML
     * document.
     * 
     */
    private class VariantObj
    {
        // number of items in the product
    	private long numOfItemInProd = 0;
        // variant ids, ordered by their value in sortVariantIdSet
    	private LinkedHashMap<String, Long> variantIdSet = new LinkedHashMap<String, Long>();
    	/* key is the 0 based ordinal number from '0' for the first variant attribute and so on
    	 * the value is a set attribute name as the key and attribute value as the value. There are numOfItemInProd of HashMaps<> in the
    	 * ArrayList<> for each one of these keys (e.g. 2 ArrayLIst(s) with 10 HashMap's each */
    	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> variantAttrValueHash = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
    	/**
    	 * Created once in the constructor. Every setter here writes through to this element.
    	 */
    	private ProductElement prodElm;
    	private boolean productBeenProcessed;
    	
        public VariantObj()
        {
        	 prodElm = new ProductElement();
        	 productBeenProcessed = false; // set once the product has been defined
        	 
        }
        public long getNumOfItemInProd()
        {
        	return numOfItemInProd;
        }
        public void setNumOfItemInProd(long numOfItemInProd)
        {
        	this.numOfItemInProd = numOfItemInProd;
        }
        public LinkedHashMap<String, Long> getVariantIdSet()
        {
        	return variantIdSet;
        }
        /**
         * Reorders variantIdSet by its Long values, ascending. Collections.sort is stable, so ids
         * with equal values keep their insertion order. A null value would throw a
         * NullPointerException in compareTo.
         */
        public void sortVariantIdSet()
        {
        	ArrayList<Map.Entry<String,Long>> entries = new ArrayList<Map.Entry<String,Long>>(variantIdSet.entrySet());

    		Collections.sort(entries, new Comparator<Map.Entry<String,Long>>() 
    		{
    			public int compare(Map.Entry<String,Long> a, Map.Entry<String,Long> b) 
    			{
    				return a.getValue().compareTo(b.getValue());
    			}
    		});

    		LinkedHashMap<String, Long> sortedMap = new LinkedHashMap<String,Long>();

    		for(Map.Entry<String,Long> entry: entries) 
    		{
    			sortedMap.put(entry.getKey(), entry.getValue());
    		}

    		// A new map replaces the field. References obtained from getVariantIdSet before this
    		// call still see the old order.
    		variantIdSet = sortedMap;
        }
        public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getVariantAttrValueHash()
        {
        	return variantAttrValueHash;
        }
        
        public ProductElement getProdElm()
        {
        	return prodElm;
        }
        
        /**
         * Only ever sets the flag to true, never back to false. Across the items of a product, the
         * result is true if any item was available.
         */
        public void setAvailableFlag(boolean availableFlag)
        {
        	if(availableFlag)
        	{
        		prodElm.setAvailableFlag(true);
        	}
        }
        
        /**
         * As with the available flag, one online item is enough to mark the product online, and a
         * false value never clears it.
         */
        public void setOnlineFlag(boolean onlineFlag) {
        	if(onlineFlag)
        	{
        		prodElm.setOnlineFlag(true);
        	}
        }
        
        /**
         * Keeps the earliest date seen. A date after the current one is ignored, and an equal or
         * earlier date is stored. Null input never changes the value. For example, with 5 March
         * stored, 1 March replaces it, but 9 March does not.
         */
        public void setOnlineFrom(Date onlineFrom) {
        	if(onlineFrom != null){
        		boolean update = true;
        		if(prodElm.getOnlineFrom() != null) {
        			if(onlineFrom.after(prodElm.getOnlineFrom())) {
        				update = false;
        			}
        		}
        		if(update) {
        			prodElm.setOnlineFrom(onlineFrom);
        		}
        	}
        }
        
        /**
         * Before onlineToHasBeenSet is true, the incoming value, including null, is stored
         * unconditionally. After that, a null clears the date. A non-null date is stored only if
         * one is already present and the new one is not before it, so the latest date wins. While
         * the stored date is null, non-null dates are ignored.
         */
        public void setOnlineTo(Date onlineTo) {
        	boolean isOnlineToHasBeenSet = prodElm.isOnlineToHasBeenSet();
        	if (isOnlineToHasBeenSet) {
	        	if (onlineTo != null) {
	        		boolean update = true;
	        		if (prodElm.getOnlineTo() != null) {
						if (onlineTo.before(prodElm.getOnlineTo())) {
							update = false;
						}
					}else {
						update = false;
					}
	        		if (update) {
	        			prodElm.setOnlineTo(onlineTo);
	        		}
	        	}else{
	        		prodElm.setOnlineTo(onlineTo);
	        	}
        	}else {
				prodElm.setOnlineTo(onlineTo);
			}
        }
        
        /**
         * Null or empty maps are skipped, so this path never adds an empty image map to the
         * product.
         */
        public void setImages(OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> imageMap )
        {
        	if(imageMap != null )
        	{
        		if( imageMap.size() > 0 )
        		{
        			prodElm.addProductImageList(imageMap);
        		}
        	}        	
        }
        
        /**
         * Check to see if all of the required information has been fetched
         * 
         * @return boolean
         */
        public boolean isProductBeenProcessed() 
        { 
        	return productBeenProcessed;
        }
        public void setProductBeenProcessed( boolean isProductBeenProcessed )
        {
        	productBeenProcessed = isProductBeenProcessed;
        }
    }
    
}
