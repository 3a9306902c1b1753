package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.KeyValuePair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade
{
	/**
	 * Returns true only when the view for repId can be queried and exposes every key of joinColMap
	 * as a column, compared case-insensitively. Otherwise the view may have been dropped.
	 */
	private static boolean verifyTaxonomyViewJoinColumns (Connection conn, Long repId, HashMap<String,String> joinColMap) throws Exception
	{
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		boolean returnVal = true;
		
		try
		{
			String ifExistsStr = "";
			if (DataAccessHelper.isPostgreSQL) ifExistsStr = " IF EXISTS ";

			String view_name = "EPIM_TAXONOMY_PRODUCTS_" + repId;
			// The 0=1 filter returns no rows but still yields column metadata. If the query fails,
			// the view is taken as absent and false is returned so the caller builds it.
			String sql = "select * from " + view_name + " where 0=1";
			st = conn.prepareStatement(sql);
			rs = null;
			try
			{
				rs = st.executeQuery();
			}
			catch (Exception e)
			{
				return false;
			}
			ResultSetMetaData	rsMetaData = rs.getMetaData();
			int numberOfColumns = rsMetaData.getColumnCount();
			//
			// see if all the join columns are in the view
			// if any are missing - drop the view and return false so we can create the view
			//
			Iterator <String> iter = joinColMap.keySet().iterator();
			boolean done = false;
			// The check stops at the first join column missing from the view, so the view is
			// dropped at most once per call.
			while (iter.hasNext() && !done)
			{
				String parentFname = iter.next();
				boolean found = false;
				for (int i=1; i<=numberOfColumns && !found; i++)
				{
					String colName = rsMetaData.getColumnName(i);
					if (colName.equalsIgnoreCase(parentFname))
					{
						found = true;
					}
				}
				if (found == false)
				{
					done = true;
					returnVal = false;
					// IF EXISTS is added only for PostgreSQL; other databases get a plain DROP
					// VIEW.
					String dropSql = "DROP VIEW " + ifExistsStr + view_name;
					st2 = conn.prepareStatement(dropSql);
					st2.execute();
					// Commit so the drop takes effect before the caller issues CREATE VIEW on the
					// same connection, which may have autocommit off.
					conn.commit();
				}
			}
			rs.close();
			st.close();

		}
		catch (Exception e)
		{
			// errors are ignored; the result found so far is returned
		}
		finally
		{
			try {rs.close();} catch (Exception e) {}
			try {st.close();} catch (Exception e) {}
			try {st2.close();} catch (Exception e) {}
		}
	
		return returnVal;
		
	}
	public void createTaxonomyView (Connection conn, MasterRepositoryObject masterRepositoryObj, String linkedRepSetupName, String taxonomyName,  BlinkRelationship lr, HashMap<String,String> joinColMap, Bsession bsession)throws Exception
	{
		PreparedStatement st = null;

		String repName = null;
		Long repId = null;

		try
		{
			this.getLogger().log(Level.FINE,"Enter - repName: " + repName);
			
			repName = masterRepositoryObj.getMasterRepository().getName();
			repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

			// Required snapshot columns are checked before any SQL is built. On failure the
			// CatalogException raised here is caught below and wrapped again.
			if (!verifyRequiredSnapshotColumns(masterRepositoryObj, lr, bsession))
			{
				String str = "CANNOT create taxonomy view for Repository: " + repName;
				this.getLogger().log(Level.SEVERE, str);
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,bsession);
			}
			
			// get the Linked Rep Setup Object and Name
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(this.getChildLinkRepId(lr, bsession), bsession);
			String linkedRepName = mro.getMasterRepository().getName();

			// find taxonomy source format attributes in linked rep
			BformatAttr taxNamefa = findSpecialFunctionFmtAttr(mro, 3);
			// The taxonomy name, node and sequence attributes must all exist in the linked
			// repository. The product name attribute must exist in this one. The product ID,
			// workflow status and status attributes are optional.
			if (taxNamefa == null)
			{
				String str = "CANNOT create taxonomy view for Repository: " + linkedRepName + " because Taxonomy Name attribute not defined";
				this.getLogger().log(Level.SEVERE, str);
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,bsession);
			}
			BformatAttr taxNodefa = findSpecialFunctionFmtAttr(mro, 2);
			if (taxNodefa == null)
			{
				String str = "CANNOT create taxonomy view for Repository: " + linkedRepName + " because Taxonomy Node attribute not defined";
				this.getLogger().log(Level.SEVERE, str);
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,bsession);
			}
			BformatAttr taxSeqfa = findSpecialFunctionFmtAttr(mro, 1);
			if (taxSeqfa == null)
			{
				String str = "CANNOT create taxonomy view for Repository: " + linkedRepName + " because SequenceNum attribute not defined";
				this.getLogger().log(Level.SEVERE, str);
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,bsession);
			}
			
			// find prod source format attributes
			BformatAttr prodNamefa = findSpecialFunctionFmtAttr(masterRepositoryObj, 5);
			if (prodNamefa == null)
			{
				String str = "CANNOT create taxonomy view for Repository: " + repName + " because Name attribute not defined";
				this.getLogger().log(Level.SEVERE, str);
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,bsession);
			}
			BformatAttr prodIdfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 6);
			BformatAttr prodWSfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 7);
			
			BformatAttr prodStatusfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 4);

			// join col mapping
			ArrayList<String> prodJoinCols = new ArrayList<String>();
			ArrayList<String> taxJoinCols = new ArrayList<String>();
			// Both lists are filled in one pass over the map, so index i in prodJoinCols pairs
			// with index i in taxJoinCols.
			Iterator <String> iter = joinColMap.keySet().iterator();
			while (iter.hasNext())
			{
				String prodFname = iter.next();
				String taxFname = (String) joinColMap.get(prodFname);
				prodJoinCols.add(prodFname);
				taxJoinCols.add(taxFname);
			}

			//now create the sql view to associate the repository format attributes to EPIM system field names product(ITEM_ID).
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("CREATE VIEW EPIM_TAXONOMY_PRODUCTS_" + repId + " as SELECT ");
			strBuf.append("tax.F_" + taxNamefa.getFormatAttrId() + " as " + DataAccessHelper.addBracketsOrQuotes("Taxonomy Name") + ", ");
			strBuf.append("tax.F_" + taxNodefa.getFormatAttrId() + " as " + DataAccessHelper.addBracketsOrQuotes("Catalog Classification") + ", ");
			strBuf.append("tax.F_" + taxSeqfa.getFormatAttrId() + " as " + DataAccessHelper.addBracketsOrQuotes("Product Sequence Num") + ", ");
			// These aliases contain spaces, so they are quoted for the current database. The
			// lookup in getProductTaxonomyNodes depends on "Catalog Classification" and "Taxonomy
			// Name" keeping these exact names.
			strBuf.append("tax.item_id as " + DataAccessHelper.addBracketsOrQuotes("Catalog ITEM_ID") + ", ");
			//join columns
			iter = taxJoinCols.iterator();
			while (iter.hasNext())
			{
				String fname = iter.next();
				strBuf.append("tax." + fname + ", ");
			}
			// product columns
			strBuf.append("prod.F_" + prodNamefa.getFormatAttrId() + " as Name, ");
			String prodIdfaName = null;
			if (prodIdfa != null)
			{
				prodIdfaName = "F_" + prodIdfa.getFormatAttrId().intValue() ;
				strBuf.append("prod." + prodIdfaName + " as ProductID, ");
			}
		
			iter = prodJoinCols.iterator();
			while (iter.hasNext())
			{
				String fname = iter.next();
				strBuf.append("prod." + fname + ", ");
			}
			strBuf.append("prod.ITEM_ID as ITEM_ID, ");
			strBuf.append("rep.HAS_ERROR_IND as ProductHasError, ");
			strBuf.append("rep.PK_COL_1 as PK1, ");

			if (prodWSfa != null)
			{
				strBuf.append("prod.F_" + prodWSfa.getFormatAttrId() + " as " + DataAccessHelper.addBracketsOrQuotes("Workflow Status") + ", ");
			}
			else
			{
				// A NULL placeholder keeps the view's column list the same whether or not the
				// optional attribute is defined.
				strBuf.append("NULL as " + DataAccessHelper.addBracketsOrQuotes("Workflow Status") + ", ");
			}

			if (prodStatusfa != null)
			{
				// This is the last select item, so it has no trailing comma before FROM.
				strBuf.append("prod.F_" + prodStatusfa.getFormatAttrId() + " as Status ");
			}
			else
			{
				strBuf.append("NULL as Status ");
			}

			// tax is the linked repository's snapshot and prod is this repository's. rep supplies
			// the error flag and the first key column.
			strBuf.append("from B_SNAPSHOT_" + mro.getMasterRepository().getMasterRepositoryId() + " tax ");
			
			strBuf.append(", B_SNAPSHOT_" + repId + " prod ");
			
			strBuf.append(", B_MASTER_REPOSITORY_ITEM rep WHERE rep.item_id = prod.item_id ");
			
			//where clause
			iter = joinColMap.keySet().iterator();
			while (iter.hasNext())
			{
				String prodFname = iter.next();
				String taxFname = joinColMap.get(prodFname);
				strBuf.append("and tax." + taxFname + " = prod." + prodFname + " ");
			}

			String sqlStr = strBuf.toString();
			this.getLogger().log(Level.SEVERE, sqlStr);
			st = conn.prepareStatement(sqlStr);
			st.execute();
			
			conn.commit();
			
			st.close();
		}
		catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {repName};
			// Every failure, including the CatalogExceptions thrown above, leaves as one
			// CatalogException carrying repName.
			throw new CatalogException("repositoryData.facade","repository.data.facade.error.createTaxonomyView",vargs,e,bsession);
		}
		finally
		{
			try { if (st != null) st.close(); } catch (Exception ee) {}
		}

		this.getLogger().log(Level.FINE, "Exit");
	}

	
	/**
	 * Returns one (item id, dotted node path) pair per resolved node. Linked setups read the node
	 * through the taxonomy view and create the view on first use; other setups read the taxonomy
	 * attribute from each item.
	 */
	public ArrayList<KeyValuePair> getProductTaxonomyNodes (MasterRepositoryObject masterRepositoryObj, long[] itemIdList, String taxonomyName, Bsession bsession) throws CatalogException
	{
		// taxonomyName is a System Code Set Name
		ResultSet rs = null;
		PreparedStatement st = null;
		ArrayList<KeyValuePair> resultList = new ArrayList<KeyValuePair>();
		String itemIdListStr = "";
		
		CustomDbConnection customConnection = null;
		try
		{
			this.getLogger().log(Level.FINE, "Enter");
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			// An empty itemIdList throws here, and the catch below turns that into a
			// CatalogException.
			itemIdListStr = itemIdList[0] + "";
			for (int i=1; i<itemIdList.length; i++)
			{
				itemIdListStr = itemIdListStr + ", " + itemIdList[i];
			}
			this.getLogger().log(Level.FINE, "  - itemIdList: " + itemIdListStr);
			
			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			
			// need to check if this is a linked Rep Setup
			// if so - then get Linked Taxonomy item handle
			BlinkRelationship lr = isLinkedRepSetup (masterRepositoryObj, taxonomyName, bsession);
			if (lr != null)
			{
				this.getLogger().log(Level.FINE,"  - this is a Linked Rep Setup - link relationship name: " + lr.getName());
				
				// force use of Database Join to find linked Taxonomy item
				conn.setAutoCommit(false);
				String querySql = "";
		
				//find the Product ID format attribute
				BformatAttr bfa = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 6);
				String key = "F_"+String.valueOf(bfa.getFormatAttrId());

				Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

				String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;
				HashMap<String,String> joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);
				if (!taxonomyViewExists (conn, vName, repId, joinColMap))
				{
					String linkedRepSetupName = getChildLinkRepName(lr);
					createTaxonomyView (conn, masterRepositoryObj, linkedRepSetupName, taxonomyName, lr, joinColMap, bsession);
				}
				int masterRepId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue();
				// The subquery maps the item_id to that item's product ID value. The view is then
				// matched on its ProductID column, which createTaxonomyView emits only when the
				// product ID attribute exists.
				querySql = "select \"Catalog Classification\" from  " + vName + " where \"Taxonomy Name\" = ? and ProductID = (select " + key + " from b_snapshot_" + masterRepId + " where item_id = ?)";
				this.getLogger().log(Level.FINE, "querySql =  " + querySql);
				st = conn.prepareStatement(querySql);
				// Parameter 1 stays fixed for all items; only parameter 2, the item id, changes
				// per loop.
				st.setString(1, taxonomyName);
		
				
				BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);
				if (taxonomyCodeSet == null)
				{
					this.getLogger().log(Level.SEVERE,"taxonomy not found: " + taxonomyName);
					Object[] vargs = {taxonomyName};
					throw new CatalogException("repositoryData.facade","repository.data.facade.error.getItem",vargs,bsession);
				}
				Long codeSetId = taxonomyCodeSet.getCodeSetId();
				for (int i=0; i<itemIdList.length; i++)
				{
					st.setLong(2, itemIdList[i]);
					rs = st.executeQuery();
					// One item can yield several rows, each added as its own pair. An item with no
					// matching row gets no entry here, while a null or empty node gives
					// "Uncategorized".
					while (rs.next())
					{
						String nodeValue = rs.getString(1);
						if (nodeValue != null && (nodeValue.length()>0))
						{
							BcodeSetDetail csd = profileFacade.getCodeSetDetail(codeSetId, nodeValue, bsession);
							String fullNodePathDesc = getFullNodeDescription(csd, bsession);
							KeyValuePair kvp = new KeyValuePair(itemIdList[i]+"", fullNodePathDesc);
							resultList.add(kvp);
						}
						else
						{
							KeyValuePair kvp = new KeyValuePair(itemIdList[i]+"", "Uncategorized");
							resultList.add(kvp);
						}
					}
					rs.close();
				}
				st.close();
			}
			else
			{
				this.getLogger().log(Level.FINE,"  - this is NOT a Linked Rep Setup - ");
				
				BcodeSet	taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);
				if (taxonomyCodeSet == null)
				{
					this.getLogger().log(Level.SEVERE,"taxonomy not found: " + taxonomyName);
					Object[] vargs = {taxonomyName};
					throw new CatalogException("repositoryData.facade","repository.data.facade.error.getItem",vargs,bsession);
				}
			
				//find the format attribute that holds the taxonomy code
				BformatAttr bfa = findTaxonomyFmtAttr(masterRepositoryObj, taxonomyCodeSet.getCodeSetId());
				
				String key = "F_"+String.valueOf(bfa.getFormatAttrId());
			
				Long codeSetId = taxonomyCodeSet.getCodeSetId();
				for (int i=0; i<itemIdList.length; i++)
				{
					Long itemId = new Long(itemIdList[i]);
					CustomRepositoryItem cri = this.getItem(itemId, masterRepositoryObj, bsession);
					HashMap<String,CustomFormatAttrValue> itemMap = cri.getItemMap();
					// Items whose item map is null get no entry at all.
					if (itemMap != null)
					{
						CustomFormatAttrValue cfaValue = itemMap.get(key);
						if (cfaValue != null   &&   cfaValue.getValue() != null   &&   cfaValue.getValue().length() > 0)
						{
							BcodeSetDetail csd = profileFacade.getCodeSetDetail(codeSetId, cfaValue.getValue(), bsession);
							String fullNodePathDesc = getFullNodeDescription(csd, bsession);
							KeyValuePair kvp = new KeyValuePair(itemId.toString(), fullNodePathDesc);
							resultList.add(kvp);
						}
						else
						{
							KeyValuePair kvp = new KeyValuePair(itemIdList[i]+"", "Uncategorized");
							resultList.add(kvp);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {itemIdListStr};
			throw new CatalogException("repositoryData.facade","repository.data.facade.error.getItem",vargs,e,bsession);
		}
		finally
		{
			try {if(rs != null) rs.close();} catch(Exception e){getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());};
			try {if(st != null) st.close();} catch(Exception e){getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());};
			try {if(customConnection != null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}

		this.getLogger().log(Level.FINE, "Exit");
		
		return resultList;
	}


	/**
	 * Builds the path root first, joined by dots. For example, "Drills" with parent "Power Tools",
	 * whose parent is "Tools", gives "Tools.Power Tools.Drills". A null csd gives "", and a blank
	 * parent code counts as a root.
	 */
	private static String getFullNodeDescription (BcodeSetDetail csd, Bsession bsession) throws Exception
	{
		String returnValue = "";
		if (csd == null)
		{
			return returnValue;
		}
		if (csd.getParentCode() == null || csd.getParentCode().trim().equalsIgnoreCase(""))
		{
			returnValue = csd.getDescription();
			return returnValue;
		}
		else
		{
			returnValue = csd.getDescription();
			String parentCode = csd.getParentCode();
			boolean done = false;
			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			while (!done)
			{
				BcodeSetDetail parentCsd = profileFacade.getCodeSetDetail(csd.getBcodeSet().getCodeSetId(), parentCode, bsession);
				// If a parent code cannot be found, the walk stops and the path keeps only the
				// levels found so far.
				if (parentCsd != null)
				{
					returnValue = parentCsd.getDescription() + "." + returnValue;
				}
				if (parentCsd == null  ||  parentCsd.getParentCode() == null  ||  parentCsd.getParentCode().trim().equalsIgnoreCase(""))
				{
					done = true;
				}
				else
				{
					parentCode = parentCsd.getParentCode();
				}
			}
			return returnValue;
		}
		
	}
	
	/**
	 * Returns ancestor codes nearest first. For C with parent B, where B has parent A and A has a
	 * blank parent, the result is [B, A, then A's own parent code]. A root code gives [""], and an
	 * unknown code gives an empty list.
	 */
	private static ArrayList<String> getParentCodeList (Long codeSetId, String code, Bsession bsession) throws Exception
	{
		ArrayList<String> returnValue = new ArrayList<String>();
		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		BcodeSetDetail csd = profileFacade.getCodeSetDetail(codeSetId, code, bsession);
		if (csd == null)
		{
			return returnValue;
		}
		if (csd.getParentCode() == null || csd.getParentCode().trim().equalsIgnoreCase(""))
		{
			returnValue.add("");
			return returnValue;
		}
		else
		{

			String parentCode = csd.getParentCode();
			returnValue.add(parentCode);
			while (parentCode != null  &&  !parentCode.trim().equalsIgnoreCase(""))
			{
				BcodeSetDetail parentCsd = profileFacade.getCodeSetDetail(codeSetId, parentCode, bsession);
				if (parentCsd != null)
				{
					parentCode = parentCsd.getParentCode();
					// The parent code is added before the loop tests it, so the last element is
					// the top ancestor's own blank or null parent code.
					returnValue.add(parentCode);
				}
				else
				{
					// parent code not found - stop walking up
					parentCode = null;
				}
			}
		}

		return returnValue;

	}

}
