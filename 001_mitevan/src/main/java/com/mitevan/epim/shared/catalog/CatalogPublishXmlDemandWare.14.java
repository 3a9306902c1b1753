package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CatalogPublishXmlDemandWare {
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();

	// comma separated brand list used to filter products; "ALL" disables the filter
	private final String includeBrandList = env.getConfig("publish.demandware.xml.brand.list",
			"Fender,Squier,Groove Tubes");
	private String skuNumAttrFNameInSKU = null;
	private String prodNumAttrFNameInSKU = null;
	private MasterRepositoryObject PRODUCT_LINK_MASTER_REPO_OBJ = null;
	private String productSnapShotTableName = null;
	private String brandAttrFNameInProduct = null;
	private String prodNumAttrFNameInProduct = null;
	private String relationshipSnapShotTableName = null;
	private String parentProdIDAttrFNameInRelationships = null;
	private String relatedProdIDAttrFNameInRelationships = null;

	// variableName<prod_num>=<VariantObj>

	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();

	// related product number -> number of its single SKU

	HashMap<String, String> relationshipProdToSingleItemMap = new HashMap<String, String>();
	
	/**
	 * Returns ITEM_IDs of all SKUs of products related to the saved set's products, plus all SKUs
	 * of the products that have an item in the saved set. With a brand filter, both halves keep
	 * only products of those brands.
	 */
	private ArrayList<Long> addRelatedItemsAndFilterBrand(PubRepLinkrelNode rootNode,BsavedSet workingSavedSet)throws Exception{

		ArrayList<Long> itemIdList = new ArrayList<Long>();
		ArrayList<String> filterBrands = new ArrayList<String>();
		String brandParamList = "";
		// The filter is off when the list is null, blank or "ALL" in any case. No IN clause is
		// added and no brand parameters are bound.
		String includeBrandList_ = includeBrandList;
		if(includeBrandList_!=null && includeBrandList_.trim().length()>0 && !includeBrandList_.equalsIgnoreCase("ALL")){

			StringTokenizer st = new StringTokenizer(includeBrandList_,",");

			while(st.hasMoreTokens()){

				String brand = st.nextToken();

				if(brand!=null && brand.trim().length()>0 && !(brand.trim().equals(" ")) ){
																								
					filterBrands.add(brand);
					
					if(brandParamList.length()>0){
						brandParamList+=",";
					}

					// One placeholder per kept brand, so the default "Fender,Squier,Groove Tubes"
					// gives "?,?,?".
					brandParamList+="?";
								
				}// end if

			}// end while

		}// end if

		MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
		String snapShotTableName = rdf_.getSnapShotTableName(rootRepoObj);

		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			// This is checked after the connection is opened; the finally block still closes it.
			if(workingSavedSet == null){
				throw new Exception("addRelatedItems: no savedSet selected on the root.");
			}

			// items of the products related to the saved-set items, united with
			// all items of the products that have an item in the saved set
			String query = "SELECT DISTINCT ci.ITEM_ID  FROM "+snapShotTableName+" AS pi INNER JOIN ";

			query+=" B_SAVED_SET_ITEM AS ssi ON pi.ITEM_ID = ssi.ITEM_ID INNER JOIN ";
				
			query+=" "+relationshipSnapShotTableName+" AS r ON pi."+prodNumAttrFNameInSKU+" = r."+parentProdIDAttrFNameInRelationships+" INNER JOIN ";

			query+=" "+productSnapShotTableName+" as p ON r."+relatedProdIDAttrFNameInRelationships+" = p."+prodNumAttrFNameInProduct+" INNER JOIN ";

			query+= " " +snapShotTableName+" AS ci ON p."+prodNumAttrFNameInProduct+" = ci."+prodNumAttrFNameInSKU+" "+
			" WHERE (ssi.SAVED_SET_ID = ?) ";
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				query+=" AND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+"))";
			}
			
			// Second branch: the product numbers that have any item in the saved set. Joining back
			// to the snapshot then brings in every SKU of those products, not only the saved ones.
			// UNION drops ids found by both branches.
			query+=" UNION " +
						"SELECT s2.ITEM_ID FROM " +
						"(" +
						" SELECT DISTINCT s."+prodNumAttrFNameInSKU+" FROM B_SAVED_SET_ITEM as ssi INNER JOIN "+snapShotTableName+
						" AS s ON ";

			query+=" ssi.ITEM_ID=s.ITEM_ID ";

			query+=" INNER JOIN  "+productSnapShotTableName+" as p ON s."+prodNumAttrFNameInSKU+" = p."+prodNumAttrFNameInProduct+" ";

			query+=" WHERE (ssi.SAVED_SET_ID=?) ";
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				query+=" AND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+")) ";
				
			} 
		
			query+= " ) as x INNER JOIN "+snapShotTableName+" AS s2 ON x."+prodNumAttrFNameInSKU+" = s2."+prodNumAttrFNameInSKU+"";
			
			st = conn.prepareStatement(query);

			// Placeholders are bound in query order: saved set id, the brands, then the saved set
			// id and the brands again for the UNION branch. Changing either SQL half means
			// changing this sequence too.
			int paramIndex=1;
			
			st.setLong(paramIndex++, workingSavedSet.getSavedSetId());
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				Iterator<String> iter = filterBrands.iterator();
				
				while(iter.hasNext()){
					
					String filterBrand = iter.next();
					
					st.setString(paramIndex++, filterBrand);
					
				}
				
			} // end if
			
			st.setLong(paramIndex++, workingSavedSet.getSavedSetId());
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				Iterator<String> iter = filterBrands.iterator();
				
				while(iter.hasNext()){
					
					String filterBrand = iter.next();
					
					st.setString(paramIndex++, filterBrand);
					
				}
				
			} // end if
			
			rs = st.executeQuery();

			if(rs!=null){

				while(rs.next()){
					Long itemId = new Long(rs.getLong(1));

					itemIdList.add(itemId);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			
			// Close failures are ignored so they do not replace an exception already being thrown.
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally

		return itemIdList;
	}

	/**
	 * Counts the saved-set items of each product into variantObjHash and records,
	 * for every related product (brand filtered) that has exactly one SKU,
	 * that SKU in relationshipProdToSingleItemMap.
	 * @param rootNode
	 * @param rootNodeWorkingSavedSet
	 * @throws Exception
	 */
	private void getItemCountForEachProd(PubRepLinkrelNode rootNode, BsavedSet rootNodeWorkingSavedSet)throws Exception{

		MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
		
		String snapShotTableName = rdf_.getSnapShotTableName(rootRepoObj);

		String includeBrandList_ = includeBrandList;
		
		ArrayList<String> filterBrands = new ArrayList<String>();
		
		String brandParamList = "";
				
		if(includeBrandList_!=null && includeBrandList_.trim().length()>0 && !includeBrandList_.equalsIgnoreCase("ALL")){

			StringTokenizer st = new StringTokenizer(includeBrandList_,",");

			while(st.hasMoreTokens()){

				String brand = st.nextToken();

				if(brand!=null && brand.trim().length()>0 && !(brand.trim().equals(" ")) ){
																								
					filterBrands.add(brand);
					
					if(brandParamList.length()>0){
						brandParamList+=",";
					}

					brandParamList+="?";
								
				}// end if

			}// end while

		}// end if
		
		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
				
		try{
			
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			
		    // Counts only the SKUs of each product that are in the saved set, not all SKUs of the
		    // product.
		    String query = "select s."+prodNumAttrFNameInSKU+", count("+skuNumAttrFNameInSKU+") from "+snapShotTableName+
		    " as s INNER JOIN B_SAVED_SET_ITEM as ssi ON s.ITEM_ID=ssi.ITEM_ID where ssi.SAVED_SET_ID = ? "+
		    " group by s."+prodNumAttrFNameInSKU;
		    
			st = conn.prepareStatement(query);

			st.setLong(1, rootNodeWorkingSavedSet.getSavedSetId());

			rs = st.executeQuery();

			if(rs!=null){
				while(rs.next()){

					String prodNum = rs.getString(1);
					long count = rs.getLong(2);
					
					// An existing entry keeps its processed flag; only the count and product id
					// are overwritten. New entries start unprocessed.
					VariantObj varObj = variantObjHash.get(prodNum);
					
					if(varObj==null){
						
						varObj = new VariantObj();
						
						// set this to be false
						varObj.setProductBeenProcessed(false);
						
						variantObjHash.put(prodNum,varObj);
					}
					
					varObj.setNumOfItemInProd(count);		
					
					// This is an assumption of parent-product ID
					varObj.getProdElm().setProductId("product-"+prodNum);
				}
			}
			
			// The first statement is closed here because st and rs are reassigned below, and the
			// finally block closes only the last pair.
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}

			// Inner part: distinct (related product, SKU) pairs for products related to saved-set
			// items, brand filtered. Grouping keeps related products with exactly one SKU. The
			// outer join returns that SKU's number.
			query = "SELECT y."+relatedProdIDAttrFNameInRelationships+",s1."+skuNumAttrFNameInSKU+" FROM "+snapShotTableName+" as s1 INNER JOIN "+
				" ("+
				" \tSELECT     "+relatedProdIDAttrFNameInRelationships+
				" \tFROM"+
				" \t("+
				"\t\tSELECT DISTINCT r."+relatedProdIDAttrFNameInRelationships+", cs."+skuNumAttrFNameInSKU+
				"\t\tFROM          B_SAVED_SET_ITEM AS ssi INNER JOIN"+
				"\t\t"+snapShotTableName+" AS ps ON ssi.ITEM_ID = ps.ITEM_ID INNER JOIN"+
				"\t\t"+relationshipSnapShotTableName+" AS r ON ps."+prodNumAttrFNameInSKU+" = r."+parentProdIDAttrFNameInRelationships+" INNER JOIN"+
				"\t\t"+productSnapShotTableName+" as p ON r."+relatedProdIDAttrFNameInRelationships+" = p."+prodNumAttrFNameInProduct+" INNER JOIN "+
				"\t\t"+snapShotTableName+" AS cs ON p."+prodNumAttrFNameInProduct+" = cs."+prodNumAttrFNameInSKU+
				"\t\tWHERE      (ssi.SAVED_SET_ID = ?)";
				
				if(filterBrands!=null && filterBrands.size()>0){
					
					query+="\t\t\tAND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+"))";
					
				}
				
				query+="\t) AS x"+
				"\tGROUP BY "+relatedProdIDAttrFNameInRelationships+
				"\tHAVING      (COUNT("+skuNumAttrFNameInSKU+") = 1)"+
				") as y ON s1."+prodNumAttrFNameInSKU+"=y."+relatedProdIDAttrFNameInRelationships;
	
		st = conn.prepareStatement(query);
		
		int paramIndex=1;
		
		// This query has a single saved-set placeholder, bound before the brands.
		st.setLong(paramIndex++, rootNodeWorkingSavedSet.getSavedSetId());
		
		if(filterBrands!=null && filterBrands.size()>0){
			
			Iterator<String> iter = filterBrands.iterator();
			
			while(iter.hasNext()){
				
				String filterBrand = iter.next();
				
				st.setString(paramIndex++, filterBrand);
				
			}
			
		} // end if

		rs = st.executeQuery();

			if(rs!=null){
				
				while(rs.next()){

					String prodNum = rs.getString(1);
					String skuNum = rs.getString(2);
									
					relationshipProdToSingleItemMap.put(prodNum,skuNum);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally
	}


	/**
	 * Returns the image type names used by the publication context, with every swatch context
	 * collapsed to "swatch". A row is skipped if either column is null, empty or the text "NULL".
	 */
	private static HashSet<String> getDistinctImageContextListUsed(Long pubContextId)throws Exception{

		HashSet<String> imageVarList = new HashSet<String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
		
		try{
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			String query = "SELECT DISTINCT px.IMAGE_CONTEXT_NAME, px.IMAGE_TYPE_NAME" +
				" FROM B_PUB_XML_ATTR px"+
				" INNER JOIN B_PUB_CONTEXT_MAP_REP pcmr ON px.PUB_CONTEXT_MAP_REP_ID=pcmr.PUB_CONTEXT_MAP_REP_ID"+
				" WHERE pcmr.PUB_CONTEXT_ID=?";

			st = conn.prepareStatement(query);
			st.setLong(1,pubContextId);

			rs = st.executeQuery();

			while(rs.next()){
				String imageContext = rs.getString(1);
				// wasNull is checked right after each getString, before the next column is read.
				if(rs.wasNull()) { imageContext = null; }
				String imageType = rs.getString(2);
				if(rs.wasNull()) { imageType = null; }
				
				if(imageContext!=null && imageContext.length()>0 && !imageContext.equalsIgnoreCase("NULL") &&
						imageType!=null && imageType.length()>0 && !imageType.equalsIgnoreCase("NULL")){
					// swatch contexts are collected under one name
					if(imageContext.equalsIgnoreCase("Swatches") ||
							imageContext.equalsIgnoreCase("swatch")){
						
						imageVarList.add("swatch");
						
					}else{					
						imageVarList.add(imageType);
					}
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally

		return imageVarList;
	}

	/**
	 * Maps each taxonomy node reached by a saved-set item to its parent code set details. Returns
	 * null when there is no saved set or the hierarchy view does not verify. maxLevels is the
	 * longest parent list.
	 */
	private CustomTaxonomyTreeObj getHiearchyFromProductForItemTree(MasterRepositoryObject masterRepositoryObj,
			BcodeSet taxonomy,
			BformatAttr taxonomyFormatAttr,
			BsavedSet rootNodeWorkingSavedSet,
			Bsession bsession)throws Exception, CatalogException{

		// taxonomy node value -> list of its parent code set details
		HashMap<String,ArrayList<BcodeSetDetail>> retMap = new HashMap<String,ArrayList<BcodeSetDetail>>();
		CustomTaxonomyTreeObj retObj = null;
		int maxLevels = 0;
		
		// get distinct taxonomy node
		PreparedStatement st = null;
		ResultSet rs = null;
				
		CustomDbConnection customConnection = null;
		
		try{
			
			customConnection = new CustomDbConnection();
								
			Connection conn = customConnection.getConnection();
						
			if(rootNodeWorkingSavedSet == null){
				return null;
			}
			
			boolean isValidView = rdf_.verifyHiearchyView(PRODUCT_LINK_MASTER_REPO_OBJ,taxonomy, bsession);
			
			if(isValidView){
			
				// The snapshot views are named from the repository id, while the taxonomy table
				// name uses the master repository id.
				String skuRepoViewName = "B_SNAPSHOT_"+masterRepositoryObj.getMasterRepository().getRepositoryId();
				
				String productRepoViewName = "B_SNAPSHOT_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getRepositoryId();
				
				ArrayList<String> distinctNodeValueList = new ArrayList<String>();
				
				// Brackets quote the column names that contain spaces.
				String sqlDistinct = "SELECT distinct([Catalog Classification]) FROM EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+ " INNER JOIN "+
				" "+productRepoViewName+" as p ON EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+".PK1 = p."+prodNumAttrFNameInProduct+" INNER JOIN "+
				" "+skuRepoViewName+" as s ON p."+prodNumAttrFNameInProduct+" = s."+prodNumAttrFNameInSKU+" INNER JOIN "+
				" B_SAVED_SET_ITEM ON s.ITEM_ID = B_SAVED_SET_ITEM.ITEM_ID " 
				+" WHERE "
				+" (EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+".[Taxonomy Name] = ?) "
				+" AND (B_SAVED_SET_ITEM.SAVED_SET_ID = ? )";

				try{

					st = conn.prepareStatement(sqlDistinct);

					st.setString(1, taxonomy.getName());
					st.setLong(2,rootNodeWorkingSavedSet.getSavedSetId());

					rs = st.executeQuery();

					while(rs.next()){

						String node = rs.getString(1);

						distinctNodeValueList.add(node);

					}// end while

				}catch(Exception e){
					throw e;
				}finally{

					// Close errors are ignored here so the connection can still be released by the
					// outer finally.
					if(rs!=null) {try{ rs.close();}catch(Exception ex){}}
					if(st!=null) {try{ st.close();}catch(Exception ex){}}

				}

				// one shared BcodeSetDetail instance per code set detail id
				HashMap<Long,BcodeSetDetail> codeDetailHash = new HashMap<Long,BcodeSetDetail>();

				Iterator<String> iter = distinctNodeValueList.iterator();

				while(iter.hasNext()){

					String node = iter.next();

					ArrayList<BcodeSetDetail> csdList = profilef_.getCodeSetParentList(taxonomy.getCodeSetId(), node, conn, bsession);

					int size = csdList.size();

					// For example, parent lists of sizes 3 and 5 give maxLevels 5.
					if(size>maxLevels){
						maxLevels = size;
					}

					// use codeDetailHash and csdList to generate newList
					ArrayList<BcodeSetDetail> newList = new ArrayList<BcodeSetDetail>();

					for(int i=0;i<csdList.size();i++){

						BcodeSetDetail codeDetail = csdList.get(i);

						BcodeSetDetail csd = codeDetailHash.get(codeDetail.getCodeSetDetailId());

						if(csd==null){
							csd = codeDetail;
							codeDetailHash.put(csd.getCodeSetDetailId(),csd);
						}

						newList.add(csd);

					}

					retMap.put(node, newList);

				}// end while

			}else{
				return null;
			}// end if
		}catch(Exception e){
			// on error the tree is built from what was collected so far
		}finally{

			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}		

		}// end finally

		// Also reached after a swallowed error, so the tree may be partial. With no nodes it has
		// zero levels and an empty map.
		retObj = new CustomTaxonomyTreeObj(maxLevels, retMap);

		return retObj;
	}
}
