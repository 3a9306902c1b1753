package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class PubUtil 
   {    
   private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
   private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
   private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
   protected static PendingRequestFacade pendingRequestFacade  = PendingRequestFacade.getInstance();
      
   //Logger
   protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
   
   /**
    * This is public and non-final, so it can be changed at runtime. It is passed to both
    * linked-child lookups in getAccessoryItemMap.
    */
   public static int MAX_ITEM_NUM_TO_FETCH = 1000;
   
   /**
    * Maps each item linked to item through the accessory link to the items reached from it through
    * the reverse accessory link.
    */
   public HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> getAccessoryItemMap(CustomRepositoryItem item, PubRepLinkrelNode accLinkNode, PublishJobSettingObj jobSettingObj, Bsession bsession) throws Exception {
	   HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> retMap = new HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>>();
	   
	   // Null signals an incomplete accessory link setup. An empty map means the link exists but
	   // the item has no linked accessories.
	   if ( (accLinkNode == null) || (accLinkNode.getPubCmRepLinkrel() == null) ||
            (accLinkNode.getReverseAccessoryLinkNode() == null) ) {
		   return null;
	   }
	   
	   CustomRepositoryItemList accLinkItemList = null;
       CustomRepositoryItemList accItemList = null;

       BlinkRelationship linkRelationship = accLinkNode.getLinkToUse();
       if(linkRelationship == null)
       {
    	   return null;    	   
       }
       
	   //get all accessory items
       PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
	   accLinkItemList = rlf_.getLinkedChildItemList(item, linkRelationship, accLinkNode.getXmlAttrUserPreference(), false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, 1, MAX_ITEM_NUM_TO_FETCH, bsession);
	   
	   if(accLinkItemList == null || accLinkItemList.getItems() ==null || accLinkItemList.getItems().size() == 0) {
		   return retMap;
	   }
	   
	   //iterate all accessory
	   Iterator<CustomRepositoryItem> iter = accLinkItemList.getItemsCustomRepostoryItemList().iterator();
	   while(iter.hasNext())
	   {
		   CustomRepositoryItem accLinkItem = iter.next();

		   //get all accessory-accessory list
		   accItemList = rlf_.getLinkedChildItemList(accLinkItem, accLinkNode.getReverseAccessoryLinkNode().getLinkToUse(), null, false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, 1, MAX_ITEM_NUM_TO_FETCH, bsession);
		   
		   // Entries are added only when the job has no pending-as-of date; otherwise the map is
		   // returned empty.
		   if (pubSpecObj.getPendingAsOfDate() == null) {
                if (accItemList != null && accItemList.getItems() != null) {
				     pendingRequestFacade.applyPendingValueToItemList(accItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);
				     retMap.put(accLinkItem, accItemList.getItemsCustomRepostoryItemList());   
				}
		   }
	   }
	   
	   return retMap;	  
   }
   
   /**
    * Walks upward from thisNode through its parent lists. Returns whether thisNode or any ancestor
    * has a filter condition.
    */
   private boolean addRepoWithWhereCondition(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, PubRepLinkrelNode thisNode) throws Exception
   {
      boolean foundWhereCondition = false;
      
      if(thisNode == null)
         return foundWhereCondition;

      if(nodeHasFilterCondition(thisNode))
    	  foundWhereCondition = true;
   
      // Search parent nodes
      if(thisNode.getParentLinkNodeList() != null && thisNode.getParentLinkNodeList().size() > 0)
      {
         Iterator<PubRepLinkrelNode> iter = thisNode.getParentLinkNodeList().iterator();
         while(iter.hasNext())
         {
            PubRepLinkrelNode aNode = iter.next();
            // Every parent is visited even after a match, so all filtered ancestors are recorded,
            // not just the first.
            boolean found = addRepoWithWhereCondition(whereConditionMap, aNode);
            if(found) foundWhereCondition = true;
         }
      }    

      // A node is recorded when it or any ancestor has a filter, so the links between a filtered
      // ancestor and the root all stay in the query.
      if(foundWhereCondition)
         whereConditionMap.put(thisNode, thisNode.getLinkToUse());

      return foundWhereCondition;
   }

   /**
    * Builds the extra FROM entries for nodes with saved sets or search configs and records the
    * links used in linkIdUsedSet. Returns "" when nothing is needed.
    */
   private String composeFromClause(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, HashSet<Long> linkIdUsedSet) throws Exception
   {
      String sql = "";
      String snapAlias = "B_SNAPSHOT_";

      HashMap<Long, BlinkRelationship> repoIdMap = new HashMap<Long, BlinkRelationship>();
      
      if(whereConditionMap != null)
      {
          Iterator<PubRepLinkrelNode> iter = whereConditionMap.keySet().iterator();
          while(iter.hasNext())
          {
              PubRepLinkrelNode node = iter.next();
              BlinkRelationship lr = whereConditionMap.get(node);
              BmasterRepository mr = node.getLinkedRepo().getMasterRepository();
              
              // snapAlias plus the id names the per-repository snapshot table, e.g. B_SNAPSHOT_42
              // aliased snap42.
              int mrId = mr.getMasterRepositoryId().intValue();
              
              boolean addSnapTable = false;
              
              if((node.getSavedSetList() != null) && (node.getSavedSetList().size() > 0))
              {
                 // Each fragment starts with a comma so it can be appended straight after the root
                 // snapshot table in the FROM list. For repository 42 this adds ",
                 // B_SAVED_SET_ITEM ssItem42".
                 sql += ", B_SAVED_SET_ITEM ssItem" + mrId;
                 addSnapTable = true;
              }
              if((node.getTextSearchConfigList() != null) && (node.getTextSearchConfigList().size() != 0))
              {
                 sql += ", " + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + mrId;
                 addSnapTable = true;
              }
              
              if(addSnapTable == true)
              {
                 sql += ", " + snapAlias + mrId + " snap" + mrId;
                 linkIdUsedSet.add(lr.getLinkRelationshipId());
                 
                 BlinkRelationship usedLr = repoIdMap.get(mr.getMasterRepositoryId());
                 // Table aliases are keyed only by master repository id. A second filtered node on
                 // the same repository would repeat aliases such as snap42 and ssItem42, so it is
                 // rejected instead.
                 if(usedLr != null)
                 {
                	throw new Exception("Saved set/Search config is attached to repository '" + mr.getName() + "' on link '" + usedLr.getName() + "' and '" + lr.getName() + "'.  The two links have to have different subtypes.");
                 }
                 else
                 {
                	 repoIdMap.put(mr.getMasterRepositoryId(), lr);
                 }
              }
          }
      }

      return sql;
   }

   /**
    * Joins the link and filter conditions of every node whose link was recorded by
    * composeFromClause, separated by AND.
    */
   private String composeWhereClause(HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap, HashSet<Long> linkIdUsedSet, Bsession bsession) throws Exception
   {
      String sql = "";

      if(whereConditionMap != null)
      {
         Iterator<PubRepLinkrelNode> iter = whereConditionMap.keySet().iterator();
         while(iter.hasNext())
         {
            PubRepLinkrelNode node = iter.next();
            BlinkRelationship lr = whereConditionMap.get(node);
            
            if(linkIdUsedSet.contains(lr.getLinkRelationshipId()) == false)
               continue;

            // A length above one means an earlier node already contributed text, so a separator is
            // needed.
            if(sql.length() > 1)
               sql += " AND ";

            sql += composeLinkJoinClause(lr, bsession);

            String clause = composeThisRepoWhereClause(node, bsession);
            // A node whose own condition comes back empty makes the whole result null. The caller
            // then drops the WHERE clause and selects every item in the root snapshot.
            if((clause == null) || (clause.length() == 0))
               return null;

            // A clause starts with " AND", so anything longer than one character holds a
            // condition.
            if(clause.length() > 1)
               sql += clause;
         }
      }

      return sql;
   }   
      
   /**
    * Collects root item ids through a user preference built from the filters of the root, its
    * direct parents and its child, then stores them in a new saved set.
    */
   public BsavedSet createSavedSetForPubRoot(PublishJobSettingObj jobSettingObj, PubRepLinkrelNode rootNode, Bsession bsession) throws Exception {
	   BsavedSet retSavedSet = null;
	   PreparedStatement st = null;
	   ResultSet rs = null;
	   CustomDbConnection customConnection = null;
	   
	   if (rootNode == null) {
		   return null;
	   }
	   
	   // The root is copied so the filtered tree can be built without changing rootNode. Only
	   // saved sets, search configs, repository and publish link are carried over. The root's own
	   // lists are copied even when empty.
	   PubRepLinkrelNode tmpRoot = new PubRepLinkrelNode();
	   tmpRoot.setSavedSetList(rootNode.getSavedSetList());
	   tmpRoot.setSavedSetList2(rootNode.getSavedSetList2());
	   tmpRoot.setTextSearchConfigList(rootNode.getTextSearchConfigList());
	   
	   tmpRoot.setLinkedRepo(rootNode.getLinkedRepo());
	   tmpRoot.setPubCmRepLinkrel(rootNode.getPubCmRepLinkrel());
	   
	   // Iterate through all parent nodes
	   // Add parent node to tmp root node if it has saved set and/or search config 
	   if (rootNode.getParentLinkNodeList() != null && rootNode.getParentLinkNodeList().size() != 0) {
		   // Only direct parents are examined. Their own parent lists are not copied, so filters
		   // further up the chain are not included.
		   for (PubRepLinkrelNode parentNode : rootNode.getParentLinkNodeList()) {		   
               PubRepLinkrelNode tmpParent = new PubRepLinkrelNode();
		       boolean addNode = false;
		   
		       if (parentNode.getSavedSetList() != null && parentNode.getSavedSetList().size() != 0) {
		           tmpParent.setSavedSetList(parentNode.getSavedSetList());
		           addNode = true;
		       }
		   
		       if (parentNode.getSavedSetList2() != null && parentNode.getSavedSetList2().size() != 0) {
		           tmpParent.setSavedSetList2(parentNode.getSavedSetList2());
		           addNode = true;
		       }
		   
		       if (parentNode.getTextSearchConfigList() != null && parentNode.getTextSearchConfigList().size() != 0) {
		           tmpParent.setTextSearchConfigList(parentNode.getTextSearchConfigList());
		           addNode = true;
		       }
		
			   if (addNode == true) {
		           tmpParent.setLinkedRepo(parentNode.getLinkedRepo());
		           tmpParent.setLinkToUse(parentNode.getLinkToUse());
			
		           tmpParent.setPubCmRepLinkrel(parentNode.getPubCmRepLinkrel());
				
			       if (tmpRoot.getParentLinkNodeList() == null) {
				       tmpRoot.setParentLinkNodeList(new ArrayList<PubRepLinkrelNode>());
			       }
			       tmpRoot.getParentLinkNodeList().add(tmpParent);
			   }
		   }
	   }
 	   
	   // Add child node to tmp root node if it has saved set and/or search config
	   if (rootNode.getChildNode() != null) {
		   PubRepLinkrelNode childNode = rootNode.getChildNode();
	       PubRepLinkrelNode tmpChild = new PubRepLinkrelNode();
		   boolean addNode = false;
		   
		   if (childNode.getSavedSetList() != null && childNode.getSavedSetList().size() != 0) {
			   tmpChild.setSavedSetList(childNode.getSavedSetList());
			   addNode = true;
		   }
		   
		   if (childNode.getSavedSetList2() != null && childNode.getSavedSetList2().size() != 0) {
			   tmpChild.setSavedSetList2(childNode.getSavedSetList2());
			   addNode = true;
	       }
	   
		   if (childNode.getTextSearchConfigList() != null && childNode.getTextSearchConfigList().size() != 0) {
			   tmpChild.setTextSearchConfigList(childNode.getTextSearchConfigList());
			   addNode = true;
		   }
	   
		   if (addNode == true) {
			   tmpChild.setLinkedRepo(childNode.getLinkedRepo());
			   tmpChild.setLinkToUse(childNode.getLinkToUse());
			
			   tmpChild.setPubCmRepLinkrel(childNode.getPubCmRepLinkrel());
		
		       tmpRoot.setChildNode(tmpChild);
		   }
	   }
	
	   BuserPreference tempUserPref = this.convertToUserPrefForGetRootItem(tmpRoot, bsession);

       Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
       BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

	   CustomRepositoryItemList itemList = rdf_.getItemIdListByUserPreference(rootNode.getLinkedRepo(), tempUserPref, baseCatalog, bsession);
	   ArrayList<Long> itemIdList = itemList.getItemsIdList();
	   
	   try {
		   customConnection= new CustomDbConnection();
	       customConnection.getConnection();
	   
		   logger.log(Level.INFO, "Enter");
	  
		   // No saved set is created for an empty id list, so null is returned.
		   if ((itemIdList != null) && itemIdList.size() != 0) {
		       retSavedSet = saf_.createSavedSetAndAddItems(rootNode.getLinkedRepo().getMasterRepository(), itemIdList, bsession);
		   }	   
	  
		   logger.log(Level.INFO, "Exit");
	   } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception:  msg: " + e.getMessage());
           // The exception is rethrown after logging so callers still see the failure. Errors
           // while closing are swallowed in finally so they don't replace it.
           throw e;
       } finally {
           if (rs != null) {
               try {
                   rs.close();
               } catch (Exception e) {}
           }
       
           if (st != null) {
               try {
                   st.close();
               } catch (Exception e) {}
           }
       
           try {
               if (customConnection != null) {
                   customConnection.closeIfLocal();
               }
           }  catch (Exception e) {}    
       }
	   
	   return retSavedSet;
   }   
   
   
   /**
    * Builds and runs a SQL query over the root repository snapshot joined with the filtered nodes'
    * tables, then stores the resulting item ids in a new saved set.
    */
   public BsavedSet createSavedSetForPubRoot(PubRepLinkrelNode rootRelNode, Bsession bsession) throws Exception
   {
       BsavedSet retSavedSet = null;
       
       PreparedStatement st = null;
       ResultSet rs = null;
       CustomDbConnection customConnection = null;
       
       try
       {
    	   customConnection = new CustomDbConnection();
           Connection conn = customConnection.getConnection();
          
           logger.log(Level.INFO, "Enter");
          
           if(rootRelNode != null)
           {
              PubRepLinkrelNode thisParentNode = null;
              HashMap<PubRepLinkrelNode, BlinkRelationship> whereConditionMap;

              whereConditionMap = new HashMap<PubRepLinkrelNode, BlinkRelationship>();

              // Iterate through all parent nodes
              if(rootRelNode.getParentLinkNodeList() != null)
              {
                 Iterator<PubRepLinkrelNode> iter = rootRelNode.getParentLinkNodeList().iterator();
                 while(iter.hasNext())
                 {
                    thisParentNode = iter.next();
                    addRepoWithWhereCondition(whereConditionMap, thisParentNode);
                 }
              }

              // If no parent node has a filter condition, then check the child node
              if(whereConditionMap.size() == 0)
            	  addRepoWithWhereCondition(whereConditionMap, rootRelNode.getChildNode());

              // With no filter anywhere, no query runs and null is returned instead of a saved
              // set.
              if(whereConditionMap.size() > 0)
              {
                 String snapAlias = "B_SNAPSHOT_";
                 int rootRepoId = rootRelNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId().intValue();
                 
                 HashSet<Long> linkIdUsedSet = new HashSet<Long>();
                 // composeFromClause must run first. It fills linkIdUsedSet, and
                 // composeWhereClause emits conditions only for links found in that set.
                 String fromClause = composeFromClause(whereConditionMap, linkIdUsedSet);
                 String whereClause = composeWhereClause(whereConditionMap, linkIdUsedSet, bsession);

                 String sql = null;
                 // This branch is reached when no node produced a condition, or when one node's
                 // condition was empty. The query then returns all items of the root repository,
                 // e.g. for repository 7 "SELECT snap7.ITEM_ID FROM B_SNAPSHOT_7 snap7".
                 if((whereClause == null) || (whereClause.length() == 0))
                 {
                    sql = "SELECT snap" + rootRepoId + ".ITEM_ID " +
                          "FROM " + snapAlias + rootRepoId + " snap" + rootRepoId;
                 }
                 else
                 {
                    // The tables added by fromClause are joined row by row, so the same root
                    // ITEM_ID can appear more than once; DISTINCT collapses the repeats.
                    sql = "SELECT distinct snap" + rootRepoId + ".ITEM_ID " +
                          "FROM " + snapAlias + rootRepoId + " snap" + rootRepoId +
                          fromClause +
                          " WHERE " + whereClause;
                 }
              
                 logger.log(Level.INFO, "query: " + sql);

                 st = conn.prepareStatement(sql);
               
                 rs = st.executeQuery();
                 
                 ArrayList<Long> itemIdList = new ArrayList<Long>();
                 while (rs.next()) 
                 {
                    long itemId = rs.getLong(1);
                    itemIdList.add(new Long(itemId));
                 }
                 
                 // Unlike the three-argument overload, a saved set is created here even when the
                 // query returns no items.
                 retSavedSet = saf_.createSavedSetAndAddItems(rootRelNode.getLinkedRepo().getMasterRepository(), itemIdList, bsession);
              }
           }
           
           logger.log(Level.INFO, "Exit");
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception:  msg: " + e.getMessage());
           throw e;
       } finally {
           if (rs != null) {
               try {
                   rs.close();
               } catch (Exception e) {}
           }
               
           if (st != null) {
               try {
                   st.close();
               } catch (Exception e) {}
           }
               
           try {
               if (customConnection != null) {
                   customConnection.closeIfLocal();
               }
           }  catch (Exception e) {}    
       }
       
       return retSavedSet;
   }  
   
   /**
    * Returns this node's condition starting with " AND", or "" if the node has none.
    */
   private String composeThisRepoWhereClause(PubRepLinkrelNode thisNode, Bsession bsession) throws Exception
   {
      String retVal = "";
      
      logger.log(Level.FINE, "Enter");
         
      String whereClause = "";
      if(thisNode != null)
      {
         int thisRepoId = thisNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId().intValue();
         // A saved set list takes precedence. When present, the node's search configs add no
         // condition here, even though composeFromClause still adds their table.
         if((thisNode.getSavedSetList() != null) && (thisNode.getSavedSetList().size() > 0))
         {
            // This starts with " AND" so it can follow the link join text directly.
            retVal = " AND snap" + thisRepoId + ".ITEM_ID=" + "ssItem" + thisRepoId + ".ITEM_ID " +
                     "AND " + "ssItem" + thisRepoId + ".SAVED_SET_ID" + composeSavedSetIdClause(thisNode);
         }
         else
         {
            if((thisNode.getTextSearchConfigList() != null) && (thisNode.getTextSearchConfigList().size() != 0))
            {
               for(BtextSearchConfig textSearchConfig : thisNode.getTextSearchConfigList())
               {
                  // Group the search criteria by link; criteria on this repository use a null key
                  HashMap<Long, HashSet<BtextSearchConfigAttr>> linkSearchAttrMap;
                  // The map is rebuilt for each search config, so a group never mixes criteria
                  // from two configs.
                  linkSearchAttrMap = new HashMap<Long, HashSet<BtextSearchConfigAttr>>();
                  
                  if(textSearchConfig == null || textSearchConfig.getBtextSearchConfigAttrs() == null)
                     continue;
          
                  Iterator<BtextSearchConfigAttr> attrIter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
                  while(attrIter.hasNext())
                  {
                     BtextSearchConfigAttr searchConfigAttr = attrIter.next();
                     
                     Long linkId = null;
                     if(searchConfigAttr.getBlinkRelationship() == null)
                        linkId = null;
                     else
                     {
                        // Search types -700 and -701 are grouped with this repository's criteria
                        if(searchConfigAttr.getSearchTypeCode() != null && (searchConfigAttr.getSearchTypeCode().intValue() == -700 || searchConfigAttr.getSearchTypeCode().intValue() == -701))
                           linkId = null;
                        else
                           linkId = searchConfigAttr.getBlinkRelationship().getLinkRelationshipId();
                     }
   
                     HashSet<BtextSearchConfigAttr> attrSet = linkSearchAttrMap.get(linkId);
                     if(attrSet == null)
                     {
                        attrSet = new HashSet<BtextSearchConfigAttr>();
                        linkSearchAttrMap.put(linkId, attrSet);
                     }
                     attrSet.add(searchConfigAttr);
                  }
         
                  // Iterate through the map and compose the part of the where clause for the links and attributes
                  Iterator<Long> iter = linkSearchAttrMap.keySet().iterator();
                  while(iter.hasNext())
                  {
                     Long linkId = iter.next();
                     MasterRepositoryObject linkedRepositoryObj = null;
                     
                     // The null key resolves to this node's own repository.
                     if(linkId == null)
                        linkedRepositoryObj = thisNode.getLinkedRepo();
                     else
                     {
                        try
                        {
                           BlinkRelationship linkRelationship = rlf_.getLinkRelationship(linkId, true, bsession);
                           linkedRepositoryObj = rdf_.getLinkedRepositoryObj(linkRelationship, thisNode.getLinkedRepo(), bsession);
                        }
                        catch(Exception e)
                        {
                           //ignored
                        } 
                     }
            
                     BtextSearchConfig linkedRepoSearchConfig = new BtextSearchConfig();              
                     
                     if(textSearchConfig != null) {
                        linkedRepoSearchConfig.setAndOrInd(textSearchConfig.getAndOrInd());
                     }
         
                     linkedRepoSearchConfig.setBtextSearchConfigAttrs(linkSearchAttrMap.get(linkId));  
                     String clause = RepositoryDataFacade.getNewInstance().getWhereClauseForTextSearch(thisNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(), 0, linkedRepositoryObj.getMasterRepository().getRepositoryId(), linkedRepoSearchConfig, null);   
                     if(clause != null)
                     {
                        // This qualifies the column with this repository's alias, e.g. ATTR_DATA
                        // becomes m42.ATTR_DATA for repository 42. Every occurrence is replaced.
                        clause = clause.replaceAll("ATTR_DATA", "m" + thisRepoId + ".ATTR_DATA");
      
                        if((whereClause != null) && (whereClause.length() != 0))
                        {
                           whereClause += " AND ";
                        }
                        
                        // Clauses from different link groups and from different search configs are
                        // always combined with AND. A config's and/or indicator applies only
                        // inside one group.
                        whereClause += clause;
                     }
                  }
            
               }
            
               if((whereClause != null) && (whereClause.length() != 0)) {
                  // The join to the repository item table is added only when at least one search
                  // clause was produced. Otherwise the node contributes an empty string.
                  retVal = " AND snap" + thisRepoId + ".ITEM_ID=" + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + thisRepoId + ".ITEM_ID AND " + whereClause; 
               }
              
            }
         }
      }
      
      logger.log(Level.FINE, "Exit");

      return retVal;
   }
   
   private String composeSavedSetIdClause(PubRepLinkrelNode thisNode) throws Exception
   {
      String retVal = "";
      
      logger.log(Level.FINE, "Enter");
      
      if(thisNode != null)
      {
         // Add saved set filter condition
         ArrayList<BsavedSet> ssList = thisNode.getSavedSetListAsSavedSet();
         
         // Several ids give " IN (5,9)" and a single id gives "=5". The text is appended directly
         // after SAVED_SET_ID.
         if(ssList.size() != 1)
         {
            boolean first = true;
            Iterator<BsavedSet> iter = ssList.iterator();
            while(iter.hasNext())
            {
               if(first)
                  first = false;
               else
                  retVal += ",";
               
               BsavedSet ss = iter.next();
               retVal += ss.getSavedSetId().intValue();
            }
            
            retVal = " IN (" + retVal + ")";
         }
         else
         {
            BsavedSet ss = ssList.get(0);
            retVal = "=" + ss.getSavedSetId().intValue();
         }
      }
      
      logger.log(Level.FINE, "Exit");

      return retVal;
   }
}
