package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ZipUtility;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CatalogPublishXmlDemandWare {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	private PrintWriter logFileWriter = null;
	
	private String prodNumAttrFNameInSKU = null;
	private MasterRepositoryObject PRODUCT_LINK_MASTER_REPO_OBJ = null;
	/**
	 * Keyed by product number; setHierarchyValueForProduct only updates entries already present.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();

	/**
	 * One variant value: its code, a map of per-language text, and a sequence used for ordering.
	 */
	private class VaraintValueObj{
		private String code = null;
		private HashMap<String, String> langMap = null;
		private Long seqeunce = null;
		
		public VaraintValueObj(String code, HashMap<String, String> langMap, Long seqeunce ){
			this.code = code;
			this.langMap = langMap;
			this.seqeunce = seqeunce;
		}

		public String getCode() {
			return code;
		}

		public HashMap<String, String> getLangMap() {
			return langMap;
		}

		public Long getSeqeunce() {
			return seqeunce;
		}
	}

	private void setHierarchyValueForProduct(MasterRepositoryObject masterRepositoryObj, BcodeSet taxonomy,
			BformatAttr taxonomyFormatAttr, BsavedSet rootNodeWorkingSavedSet, Bsession bsession)throws CatalogException {

		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (rootNodeWorkingSavedSet != null) {
				// Check to see if the view defined on the link is valid.  If it's not
				// we skip.
				boolean isValidView = rdf_.verifyHiearchyView( 
					PRODUCT_LINK_MASTER_REPO_OBJ, taxonomy, bsession
					);
				
				// If the link's view is not valid, the method returns without setting hierarchy
				// data on any product.
				if ( ! isValidView ){
					return;
				}

				String skuSnapShotTableName = rdf_.getSnapShotTableName(masterRepositoryObj);
				String hcSnapshotTableName = null;
				String taxNameFName = null;
				String taxNodeFName = null;
				String taxSeqFName = null;
				String taxProdIdFName = null;
				String taxPrimaryFName = null;
				String taxCategoryFName = null;
					
				BlinkRelationship lr = rdf_.isLinkedRepSetup(PRODUCT_LINK_MASTER_REPO_OBJ, taxonomy.getName(), bsession);
				if( lr != null){
					MasterRepositoryObject hcMro = rf_.getMasterRepository( rdf_.getChildLinkRepId(lr, bsession), bsession);
					BformatAttr taxNamefa = rdf_.findSpecialFunctionFmtAttr(hcMro,3L);
					BformatAttr taxNodefa = rdf_.findSpecialFunctionFmtAttr(hcMro,2L);
					BformatAttr taxSeqfa = rdf_.findSpecialFunctionFmtAttr(hcMro,1L);
					BformatAttr taxProdIdfa = rdf_.findSpecialFunctionFmtAttr(hcMro,6L);
					hcSnapshotTableName = rdf_.getSnapShotTableName(hcMro);
					// Column names are "F_" plus the format attribute id, so id 42 becomes F_42.
					taxNameFName = "F_" + taxNamefa.getFormatAttrId();
					taxNodeFName = "F_" + taxNodefa.getFormatAttrId();
					taxSeqFName = "F_" + taxSeqfa.getFormatAttrId();
					taxProdIdFName = "F_" + taxProdIdfa.getFormatAttrId();
					// IsPrimary  IsCategory
					
					String hc_PrimarayAttributeName = env.getConfig("publish.demandware.xml.hiearchy.primary","IsPrimary");
					BformatAttr taxPrimaryfa = fmtAttrManager.getFormatAttrObjByName(hcMro.getMasterRepository().getBprofile().getProfileId(), hc_PrimarayAttributeName);
					taxPrimaryFName = "F_" + taxPrimaryfa.getFormatAttrId();
					
					String hc_CategoryAttributeName = env.getConfig("publish.demandware.xml.hiearchy.productId","IsCategory");
					BformatAttr taxCategoryfa = fmtAttrManager.getFormatAttrObjByName(hcMro.getMasterRepository().getBprofile().getProfileId(),hc_CategoryAttributeName);
					taxCategoryFName = "F_" + taxCategoryfa.getFormatAttrId();
					
				}

				PreparedStatement st = null;
				ResultSet rs = null;
				// Joins the SKUs in the root node's saved set to the hierarchy snapshot by product
				// number and keeps only rows of this taxonomy. DISTINCT removes duplicate node and
				// product pairs, and a missing sequence sorts as 9999.
				final String querySql = 
					"SELECT DISTINCT " +
					"\thc." + taxNodeFName + ", " +
					"\ts." + prodNumAttrFNameInSKU + ", " + 
					"\thc." + taxPrimaryFName + ", " + 
					"\thc." + taxCategoryFName + ", " +
					"\tCOALESCE(hc." + taxSeqFName + ", 9999) AS seq " +
					"FROM B_SAVED_SET_ITEM AS ssi INNER JOIN " +
					"\t" + skuSnapShotTableName + " AS s ON ssi.ITEM_ID = s.ITEM_ID INNER JOIN " +
					"\t" + hcSnapshotTableName + " as hc ON s." + prodNumAttrFNameInSKU + " = hc." + taxProdIdFName + " " + 
					"WHERE (ssi.SAVED_SET_ID = ?) AND " +
					"\t(hc." + taxNameFName + " = ?) " +
					"ORDER BY " +
					"\thc." + taxNodeFName + ", " +
					"\tCOALESCE(hc." + taxSeqFName + ", 9999)";
	
				try {
					
					st = conn.prepareStatement(querySql);
					st.setLong(1, (rootNodeWorkingSavedSet.getSavedSetId()).longValue());
					st.setString(2, taxonomy.getName());
					
					rs = st.executeQuery();

					while (rs.next()) {
						String node = rs.getString(1);
						if(rs.wasNull()){
							node = null;
						}
						
						String productNo = rs.getString(2);
						if(rs.wasNull()){
							productNo= null;
						}
						
						// A null flag counts as 0, meaning not primary or not category.
						int primary =  rs.getInt(3);
						if(rs.wasNull()){
							primary =  0;
						}
						
						int category = rs.getInt(4);
						if(rs.wasNull()){
							category =  0;
						}
						int seq = rs.getInt(5);
						if(rs.wasNull()){
							seq = 99999;
						}
						
						// Rows arrive ordered by node and then sequence, so when several rows
						// carry the primary or category flag for one product, the first such row
						// wins and later ones are ignored.
						if(productNo != null && node != null){
							VariantObj varObj = variantObjHash.get(productNo);

							// Rows whose product number has no entry in variantObjHash are
							// dropped, so that map must be filled before this runs.
							if(varObj!= null){
								varObj.getProdElm().setHiearchyNode(node, new Integer(seq));
								
								if(primary==1 && varObj.getProdElm().getPrimaryNode() == null){ 
									varObj.getProdElm().setPrimaryNode(node);
								}
								if(category==1 && varObj.getProdElm().getCategoryNode() == null){
									varObj.getProdElm().setCategoryNode(node);
								}
							}
						}
					}
				} catch (Exception sqle) {
					throw sqle;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) { }
					}
					if (st != null) {
						try {
							st.close();
						} catch (Exception e) { }
					}
				}
			}

		} catch (Exception ce) {
		} finally {
			try { 
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}	catch ( Exception interE) { }
		}
	}

	/**
	 * Returns the keys ordered by ascending value. The values must not be null, because compareTo
	 * would throw. The sort is stable, so equal values keep the map's iteration order.
	 */
	private static ArrayList<String> getSortedImages(Map<String, Integer> imageMap) {
		List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>( imageMap.entrySet() );
		Collections.sort( list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare( Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2 ) {
				return  ( o1.getValue() ).compareTo( o2.getValue() );    
			}    
		});
		ArrayList<String> sortedImageList = new ArrayList<String>();
		for( Map.Entry<String, Integer> entry: list){
			sortedImageList.add(entry.getKey());
		}

		return sortedImageList;
	}

	/**
	 * Same ordering as getSortedImages. Array keys hash by identity, so two arrays with equal
	 * contents stay separate entries.
	 */
	private static ArrayList<String[]> getSortedDocuments(HashMap<String[], Integer> docMap) {
		List<Map.Entry<String[], Integer>> list = new LinkedList<Map.Entry<String[], Integer>>( docMap.entrySet() );
		Collections.sort( list, new Comparator<Map.Entry<String[], Integer>>() {
			public int compare( Map.Entry<String[], Integer> o1, Map.Entry<String[], Integer> o2 ) {
				return  ( o1.getValue() ).compareTo( o2.getValue() );    
			}    
		});
		
		ArrayList<String[]> sortedImageList = new ArrayList<String[]>();
		for( Map.Entry<String[], Integer> entry: list){
			sortedImageList.add(entry.getKey());
		}

		return sortedImageList;
	}
	
	private static ArrayList<VaraintValueObj> sortVariantValues(
			OrderedHashMap<String, VaraintValueObj> listMap ) {
		ArrayList<VaraintValueObj> list = new ArrayList<VaraintValueObj>();
		list.addAll(listMap.values());
		Collections.sort(list, new Comparator<VaraintValueObj>() {

			public int compare(VaraintValueObj o1,  VaraintValueObj o2) {
				// A null value or null sequence sorts as 999999999, after any smaller sequence.
				// Ties keep the order of listMap.values().
				Long seqeunce1 = o1 != null && o1.getSeqeunce() != null ? o1.getSeqeunce() : new Long(999999999L);
				Long seqeunce2 = o2 != null && o2.getSeqeunce() != null ? o2.getSeqeunce() : new Long(999999999L);
				return seqeunce1.compareTo(seqeunce2);
			}
		});

		return list;
	}

	private void closeAndZipFile(PubOutput pubOutput, long numProcessed) throws Exception{
		String filePath = pubOutput.getFileNameFullPath();
		// The output is closed before gzip reads the file, so the archive holds the complete
		// content.
		pubUtil.closeOutputFile( pubOutput);
		if(numProcessed>0) {
			// The archive is written next to the source as filePath + ".gz".
			ZipUtility.gZipIt(filePath + ".gz", filePath);
		}
		// The plain file is deleted whether or not it was zipped, so a run with nothing processed
		// leaves no output file.
		try {
			File thefile = new File(filePath);
			thefile.delete();
		} catch(Exception e) {
			if(numProcessed>0) {
				pubUtil.writeLog(logFileWriter, "Error deleting file : "+filePath+" after gzip. "+e.toString());
			} else {
				pubUtil.writeLog(logFileWriter, "Error deleting file : "+filePath+" with no data. "+e.toString());
			}
		}
	}

}
