package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class CatalogPublishXmlDemandWare {
	/**
	 * Shared by all instances of this class.
	 */
	protected static PubUtil pubUtil = new PubUtil();
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	/**
	 * Keyed by link relationship short name, and shared by every call made on this instance.
	 */
	private HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String,PubRepLinkrelInfoObj>();
	/**
	 * variantValue stays null for GLOBAL images. imageList maps each image to its priority in
	 * insertion order.
	 */
	private class VaraintValImg{
		private LinkedHashMap<String, String> variantValue;
		private LinkedHashMap<String, Integer> imageList;
		public VaraintValImg(){
			this.variantValue=null;
			this.imageList= new LinkedHashMap<String, Integer>();
		}
		public LinkedHashMap<String, String> getVariantValue() {
			return variantValue;
		}
		public void setVariantValue(LinkedHashMap<String, String> variantValue) {
			this.variantValue = variantValue;
		}
		public LinkedHashMap<String, Integer> getImageList() {
			return imageList;
		}		
	}
	
	
/**
 * 
 * @param parentNode (this is the parent item, and its child item is coming from filter nodes associated with parentNode)
 * @param parentItemId
 */
	
	private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {

		// A parent with no filter nodes under it is never filtered out. The loop below returns on
		// the first filter node that settles the answer, so later filter nodes are only reached
		// when every item under an earlier one failed the recursive check.
		if ((parentNode.getParentLinkNodeList()==null || parentNode.getParentLinkNodeList().size()==0)) {
			return true;
		}
		
		//for this parent node, check whether it has any filtered items:
		// the specific parentItemId filtered list, AND -
		// whether there exists a filter condition for the filter nodes (a filter node without filter condition doesn't filter anything)
		//the filteredNodeHasItem calls itself recursively to check each filter node's filter nodes (grandchildren)
		for (Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext();) {
			PubRepLinkrelNode node=iter.next();
			String shortName = node.getPubCmRepLinkrel().getShortName();

			PubRepLinkrelInfoObj  repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			// Missing link info or item info is treated as "not filtered", so the parent is kept.
			if (repLinkrelInfoObj==null) {
				return true;
			}

			PubItemInfoObj itemInfo=pubUtil.getItemInfo(repLinkrelInfoObj,false); //just get the in memory node info.
			if (itemInfo==null) {
				return true;
			}

			if (itemInfo.getLinkedItemListHash()==null || itemInfo.getLinkedItemListHash().size()==0) {
				//filter node has no items. Whether we filter out the parent Node depends on having a filter condition.
				if (pubUtil.nodeHasFilterCondition(node) ){  
					return false; //this filter node has a filter condition, so it's returning no items.......filter out parent
				}
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash()!=null) {
				itemList = (LinkedHashSet<CustomRepositoryItem>) itemInfo.getLinkedItemListHash().get(parentItemId);
			}
			// Without items for this parent, a filter node with a condition removes the parent,
			// while one without a condition keeps it at once and the remaining filter nodes are
			// not checked.
			if (itemList == null || itemList.size()==0) {
				//parent item has no items under this filter node
				if (pubUtil.nodeHasFilterCondition(node) ){ //filter condition that didn't return any items under filter node filters out the parent node
					return false; //this filter node has a filter condition, so it's returning no items.......filter out parent
				}
				return true; //this filter node has no filter condition, so it can't filter out the parent node
			}
			//we have items, let's check whether each of the item has some filtered node
			for (Iterator<CustomRepositoryItem> itemIter = itemList.iterator(); itemIter.hasNext();) {
				CustomRepositoryItem item =  itemIter.next();

				// Recursion goes one level deeper per call and ends at nodes with no filter nodes
				// below them. One surviving item anywhere in the subtree is enough to keep the
				// parent.
				if (filteredNodeHasItem(node,item.getItemId())) {
					return true;
				} //keep looking until true is returned.
			} //end of item iterator
		}//end of filter node iter

		//no filter node returned an item
		return false;
	}
	
	
	/**
	 * 
	 * @param tableName
	 * @param itemCache
	 * @param rootNode
	 * @param publication
	 * @param publicationDeatilItemIdSet
	 * @param linkIdToShortNameHash
	 * @param publishedItemIdSet
	 * @param convertedUserPref
	 * @param bsession
	 * @param session
	 * @throws CatalogException
	 * @throws Exception
	 */
	private void setupItemDataFromMultiRepoInTable(String tableName, HashMap<Long,CustomRepositoryItem> itemCache,PubRepLinkrelNode rootNode,
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet,HashMap<String,String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet,BuserPreference convertedUserPref, Bsession bsession, Session session)
					throws CatalogException, Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection=null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String colNameStr="item_id";
			HashMap<Long,String> colNameHash = new HashMap<Long,String>(); //colName is the field name of the linked item in the table
			if (convertedUserPref!= null && convertedUserPref.getBuserPrefLevels()!=null && convertedUserPref.getBuserPrefLevels().size()!=0) {
				for (Iterator<BuserPrefLevel> iter =  convertedUserPref.getBuserPrefLevels().iterator(); iter.hasNext();) {
					BuserPrefLevel level = iter.next();
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId()+ "_item_id";
					colNameStr  = colNameStr + "," + col;

					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			} 

			String query = "SELECT * from "+tableName;

			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			String textValue = null;

			while (rs.next()) {

				CustomRepositoryItem customItem = new CustomRepositoryItem();

				// Every row of the table must have an ITEM_ID column.
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();

				//ALWAYS construct the L_X:ITEM_ID field
				for (Iterator<Long> iter = colNameHash.keySet().iterator(); iter.hasNext();) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);

					int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}

					String value = textValue;
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";

					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value); //attr name/full path, attr value
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				customItem.setItemMap(itemMap); 
				// Item info is cleared before each row so that linked items from the previous row
				// do not carry over.
				pubUtil.clearItemInfo(repLinkRelInfoHash);

				// The publishedItemIdSet parameter shadows the field of the same name, and the
				// parameter is what is passed on here.
				setupItemDataFromMultiRepoInXml(customItem,false,itemCache,rootNode,publication,
						false,publicationDeatilItemIdSet,null,null,linkIdToShortNameHash,publishedItemIdSet,bsession,
						session);
			} //end of while rs

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pst!=null) {
				pst.close();
			}

			//don't commit, just close the connection
			try {
				if (customConnection!=null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	} 
	
	/**
	 * Null or empty input gives "s". Otherwise the text is lowercased, any character outside the
	 * allowed set becomes a dash, and runs of dashes collapse to one: "Red Shirt!!" gives
	 * "red-shirt-".
	 */
	private static String makeId( String source ) {
		String str = source;
		if( source == null || source.equals( "" ) ) {
			str = "s";
		} else {
			//convert to lowercase
			str = source.toLowerCase();

			//replace all characters to a dash - except [a-z0-9-_]
			str = str.replaceAll("[^A-Za-z0-9-_]","-");
			str = str.replaceAll("-+","-");
		}
		return str;
	}
	

	private class VaraintValueObj{
		private String code;
		private HashMap<String,String> langMap;
		private Long seqeunce;
		
		public VaraintValueObj(String code, HashMap<String,String> langMap,Long seqeunce) {
			this.code=code;
			this.langMap = langMap;
			this.seqeunce=seqeunce;
		}

		public String getCode() {
			return code;
		}

		public HashMap<String,String> getLangMap() {
			return langMap;
		}
		
		public Long getSeqeunce(){
			return seqeunce;
		}


	}


	/**
	 * data need for publishing on DW file
	 *
	 */
	private class ProductElement{
		private boolean isMainItem = true;
		private boolean hasVariants = false;
		private int numOfUOM= 0;
		private String productId= null;
		private String unit =null;
		private String upc= null;
		private HashMap<String,String> displayName=new HashMap<String,String>();
		private HashMap<String,String> shortDescription=new HashMap<String,String>();
		private HashMap<String,String> longDescription=new HashMap<String,String>();
		private boolean onlineFlag=false;
		private Date onlineFrom =null;
		private Date onlineTo = null;
		private boolean onlineToHasBeenSet = false; //never use the onlineTo to tell if it is set; user could set to null; use this flag instead
		private boolean availableFlag = false;
		private String brand = null;
		private String searchRank = null;
		private String pageAttributeTitle= null;
		private String pageAttributeDescription=null;
		private String pageAttributeURL= null;
		private String classificationCategory=null;
		private OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>> variationAttribute= new OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>>();
		private ArrayList<String> variationProductList=new ArrayList<String>();
		private OrderedHashMap<String,String[]> relationships=new OrderedHashMap<String,String[]>();
		private OrderedHashMap<String,HashMap<String,String>> custom=new OrderedHashMap<String,HashMap<String,String>>();
		private HashMap<String,String> customRepeatable=new HashMap<String,String>(); //list the name of the custome if it's repeatable
		private String productType=null;
		private OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>> images=new OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>>();
		private  HashMap<String[],Integer> productDocList=new HashMap<String[],Integer>();
		private ArrayList<OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>>> productImageList=null;

		private String productNo = null;	
		LinkedHashMap<String, Integer> hiearchyNodes=new LinkedHashMap<String, Integer>();
		private String primaryNode = null;
		private String categoryNode = null;
		LinkedHashMap<String, List<String>> videoList=null;
		int  maxVideoListSize=0;


		public ProductElement() {}

		public String getProductId() {
			return productId;
		}
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public String getUnit() {
			return unit;
		}
		public String getUpc() {
			return upc;
		}

		public HashMap<String,String> getDisplayName() {
			return displayName;
		}
		public String getDisplayName(String lang) {
			// a null lang means the "default" language key
			if (lang==null) lang="default";
			return displayName.get(lang);
		}
		public HashMap<String,String> getShortDescription() {
			return shortDescription;
		}
		public String getShortDescription(String lang) {
			if (lang==null) lang="default";
			return shortDescription.get(lang);
		}
		public HashMap<String,String> getLongDescription() {
			return longDescription;
		}
		public String getLongDescription(String lang){
			if (lang==null) lang="default";
			return longDescription.get(lang);
		}
		public boolean getOnlineFlag() {
			return onlineFlag;
		}
		public void setOnlineFlag(boolean onlineFlag) {
			this.onlineFlag = onlineFlag;
		}
		public Date getOnlineFrom() {
			return onlineFrom;
		}
		public void setOnlineFrom(Date onlineFrom) {
			this.onlineFrom = onlineFrom;
		}
		public Date getOnlineTo() {
			return onlineTo;
		}
		/**
		 * The flag is set even when onlineTo is null, which is how an explicit null is told apart
		 * from never set.
		 */
		public void setOnlineTo(Date onlineTo) {
			this.onlineTo = onlineTo;
			onlineToHasBeenSet = true;
		}
		public boolean getAvailableFlag() {
			return availableFlag;
		}
		public void setAvailableFlag(boolean availableFlag) {
			this.availableFlag = availableFlag;
		}

		public String getBrand() {
			return brand;
		}
		public String getSearchRank() {
			return searchRank;
		}
		public String getPageAttributeTitle() {
			return pageAttributeTitle;
		}
		public String getPageAttributeDescription() {
			return pageAttributeDescription;
		}
		public OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>> getVariationAttribute() {
			return variationAttribute;
		}
		public void setVariationAttribute(String attr,String val,HashMap<String,String> langVal,Long Seqeunce) {
			OrderedHashMap<String,VaraintValueObj> attrList=variationAttribute.get(attr);
			if (attrList==null){
				attrList= new OrderedHashMap<String,VaraintValueObj>();
				variationAttribute.put(attr, attrList);
			}
			VaraintValueObj vvo = new  VaraintValueObj(val,langVal,Seqeunce);
			// Values are keyed by code within each attribute, so the same code added twice keeps
			// only the later language map and sequence.
			attrList.put(val,  vvo);
		}
		public ArrayList<String> getVariationProductList() {
			return variationProductList;
		}
		public void setVariationProduct(String variationProductid) {
			variationProductList.add(variationProductid);
		}
		public OrderedHashMap<String,String[]> getRelationships() {
			return relationships;
		}
		public void setRelationships(String relatedProductId, String relationType) {
			String[] hm = new String[2];
			hm[0] = relatedProductId;
			hm[1] = relationType;
			// Key is the id followed by the type, for example "P1" and "upsell" give "P1upsell",
			// so adding the same pair again replaces the earlier entry.
			this.relationships.put(relatedProductId+relationType, hm);
		}
		public OrderedHashMap<String,HashMap<String,String>> getCustom() {
			return custom;
		}
		public HashMap<String,String> getCustomLangMap(String name) {
			HashMap<String,String> hm= custom.get(name);
			if (hm==null){
				hm= new HashMap<String,String>();
				custom.put(name,hm);
			}
			return hm;
		}

		public void setDynamicAttrVal(String name, String val, String lang, String repeatSep) {
			// A null lang is stored under the "default" key, matching the getters above.
			if (lang==null) lang="default";
			HashMap<String,String> hm= getCustomLangMap(name);
			hm.put( lang,val);
			// A repeat separator is only ever added. A later call with null does not remove one
			// recorded earlier.
			if (repeatSep!=null) {
				customRepeatable.put(name,repeatSep);
			}
		}
		public String getProductType() {
			return productType;
		}
		public void setProductType(String productType) {
			this.productType = productType;
		}

		public String getPageAttributeURL() {
			return pageAttributeURL;
		}

		public String getClassificationCategory() {
			return classificationCategory;
		}

		public void setClassificationCategory(String catgeory) {
			this.classificationCategory =catgeory;
		}

		public int getNumOfUOM() {
			return numOfUOM;
		}
		public void incrementUOM() {
			this.numOfUOM++;
		}
		//images: key is the view type (e.g. swatch), the value maps the variant attribute to its image list (in the order added)
		public OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>> getImages() {
			return images;
		}
		public void setImages(
			
				String type,
				String contextStr, 
				String caption, 
				int priority,
				String image,
				String variantAttr,
				LinkedHashMap<String,HashMap<String,String>> variantValueHashForSKU
				) {
			String viewType="";
			// contextStr must not be null, since equalsIgnoreCase is called on it.
			if(contextStr.equalsIgnoreCase("swatches")||contextStr.equalsIgnoreCase("swatch")){
				viewType="swatch";
			}else if (contextStr.equalsIgnoreCase("document")||contextStr.equalsIgnoreCase("document")){
				viewType="document";
				// Document images go only into productDocList and never into images. They are
				// recorded only when both image and caption are non-empty. The key is a new array
				// each call, and arrays hash by identity, so repeated image/caption pairs become
				// separate entries.
				if (image !=null && image.length()>0 && caption!=null && caption.length()>0){
					String[] doc={image,caption};
					productDocList.put(doc, new Integer(priority));
				}
				
				return;
			}else{
				viewType=type;
			}
			// A new view type is seeded with "GLOBAL" and then "VARIANT_ALL" keys before any real
			// variant key, so those two always come first in iteration order. Their values stay
			// null until an image is added under them.
			OrderedHashMap<String,VaraintValImg> imageListMapByVariant=images.get(viewType);
			if (imageListMapByVariant==null){
				imageListMapByVariant= new OrderedHashMap<String,VaraintValImg>();
				imageListMapByVariant.put("GLOBAL",null);
				imageListMapByVariant.put("VARIANT_ALL",null);
				images.put(viewType,imageListMapByVariant);
			}
			LinkedHashMap<String,String> variantVal=null;
			if (variantAttr ==null || variantAttr.length()==0){
				variantAttr="GLOBAL";
			}
			// With no variant values for the SKU, every image falls back to GLOBAL, whatever
			// variantAttr was given.
			if (variantValueHashForSKU==null) {
				variantAttr="GLOBAL";
			}
			if(variantAttr.equals("GLOBAL")){
				variantAttr="GLOBAL";
				variantVal=null;
			}else if (variantAttr.equals("VARIANT_ALL")){
				// VARIANT_ALL takes the "default" language value of every variant attribute in
				// order. An attribute without one is kept with a null value.
				if (variantValueHashForSKU!=null){
					variantVal=new LinkedHashMap<String,String>();
					for (Iterator<Map.Entry<String,HashMap<String,String>>> variantIt=variantValueHashForSKU.entrySet().iterator();variantIt.hasNext();){
						Map.Entry<String,HashMap<String,String>> ventry = variantIt.next();
						String val=null;
						if (ventry.getValue()!=null){
							val=ventry.getValue().get("default");
						}
						variantVal.put (ventry.getKey(),val);						
					}
				}
			}else{
				if (variantValueHashForSKU!=null){
					variantVal= new LinkedHashMap<String,String>();
					String val=null;
					HashMap<String,String> vval =variantValueHashForSKU.get(variantAttr);
					if (vval!=null){
						val=vval.get("default");
					}
					// If the attribute has no "default" value, variantVal stays an empty map
					// rather than null.
					if (val!=null){
						variantVal.put(variantAttr, val);	
					}					
				}
			}
			VaraintValImg imageList =imageListMapByVariant.get(variantAttr); 
			if (imageList==null){
				imageList= new VaraintValImg();
				imageListMapByVariant.put(variantAttr, imageList);			
			}
			// The variant value is replaced on every call, so the last image added under a key
			// decides it. Re-adding the same image overwrites its priority but keeps its original
			// position.
			imageList.setVariantValue(variantVal);
			imageList.getImageList().put(image,new Integer(priority) );
		}

	}
}
