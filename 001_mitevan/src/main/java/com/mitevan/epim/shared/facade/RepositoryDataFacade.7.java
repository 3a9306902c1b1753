package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class RepositoryDataFacade  extends BaseFacade
{		
   /**
    * Read once, when the facade is constructed.
    */
   private boolean isSQLServer = DataAccessHelper.isSQLServer();
      
   private static Long getLongFromResultSet(ResultSet rs, String colName, Long defaultValue) throws Exception
   {
      Long retVal = null;
      
      // SQL NULL reads back from getInt as 0, so wasNull is what tells it apart from a real zero.
      // Values are limited to the int range.
      int intVal = rs.getInt(colName);
      if (rs.wasNull())
      {
         retVal = defaultValue;
      }
      else
      {
         retVal = new Long(intVal);
      }
      
      return(retVal);
   }

   
   private static String getStringFromResultSet(ResultSet rs, String colName, String defaultValue) throws Exception
   {
      String retVal = null;
      
      String strVal = rs.getString(colName);
      // getString gives null for SQL NULL, which maps to the default.
      if (strVal == null)
      {
         retVal = defaultValue;
      }
      else
      {
         retVal = strVal;
      }
      
      return(retVal);
   }   
  
   /**
    * The select list is, in order: item_id, the status columns, then attrColName, with commas only
    * between the parts that are present. At least one of them must be present for the statement to
    * be valid. whereClause is appended as given, so it must carry its own "where".
    */
   private static String getQueryStrFromWhereClause(boolean getItemIdOnly, String attrColName, String whereClause,
                                                   String snapShotTableName, Long repoId, boolean distinctInd, 
                                                   boolean includeItemId)
   {
      String query = "select "; 

      if (distinctInd)
      {
         query = query + "distinct ";
      }
      
      boolean addComma = false;
      if (includeItemId)
      {
         query = query + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id";
         addComma = true;
      }
      
      if (!getItemIdOnly)
      {
         if (addComma)
         {
            query = query + ",";
         }
         
         query = query + getRepoStatusColumns(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM);
         addComma = true;
      }
      
      if (attrColName != null && attrColName.trim().length() != 0)
      {
         if (addComma)
         {
            query = query + ",";
         }
         
         query = query + attrColName;
      }
      
      query = query + " FROM " + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;

      if (whereClause != null && whereClause.length() != 0)
      {
         query = query + " " + whereClause;
      }

      return(query);
   }
      

   private HashMap<Long, HashMap<String, CustomFormatAttrValue>> getItemListFromLinkedSnapShotTable(String snapShotTableName, 
                                                                        ArrayList<Long> itemIdList, MasterRepositoryObject repository,
                                                                        Bprofile profile, BuserPreference userPreference,
                                                                        BaseCatalog baseCatalog, boolean readonly, Bsession bsession, Integer callFrom) throws Exception
   {
      BuserPrefDisplayAttr displayAttr = null;
      boolean getOwner = false;
      
      HashMap<Long, HashMap<String, CustomFormatAttrValue>> itemMapHash = new HashMap<Long, HashMap<String, CustomFormatAttrValue>>();
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      setDataBaseOptimizer(conn);
      Long repoId = repository.getMasterRepository().getRepositoryId();
      String attrColName = null;
            
      // Returns null when there are no item ids or no display preferences. Line 251 also returns
      // null when no display attribute resolves to a linked repository. Otherwise a map keyed by
      // item id is returned.
      if (itemIdList != null && itemIdList.size() != 0 && userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null) 
      {

         HashMap<Long, MasterRepositoryObject> linkReppoHash = new HashMap<Long, MasterRepositoryObject>();
         HashSet<Long> stateReppoIdSet = new HashSet<Long>();
         HashMap<BlinkRelationship, ArrayList<?>> fmtMap = new HashMap<BlinkRelationship, ArrayList<?>>();
         MasterRepositoryObject repo = null;
         HashMap<Long, MasterRepositoryObject> linkedRepoHash = new HashMap<Long, MasterRepositoryObject>();
         
         Iterator<BuserPrefDisplayAttr> dispAttrIter = userPreference.getBuserPrefDisplayAttrs().iterator();         
         boolean isParent = false;
         
         while (dispAttrIter.hasNext())
         {
            displayAttr = (BuserPrefDisplayAttr)dispAttrIter.next();

            // Display attributes without a link relationship belong to the repository itself and
            // are not read here.
            if (displayAttr.getBlinkRelationship() == null)
            {
               continue;
            }
            
            isParent = isParentRepoInLink(displayAttr.getBlinkRelationship(), repository);

            MasterRepositoryObject linkedRepoObj = getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), isParent, bsession);
            if (linkedRepoObj == null)
            {
               continue;
            }

            // The first contributing attribute starts from an empty string and each later one adds
            // a comma first, so two attributes give "a,b" with no leading or trailing comma.
            if (attrColName == null)
            {
               attrColName = "";
            }
            else
            {
               attrColName = attrColName + ",";
            }
            
            Long linkRepoId = linkedRepoObj.getMasterRepository().getRepositoryId();
            // Each link's list mixes Long entries for state columns and BformatAttr entries for
            // format attributes, in display order. The row loop at 403 picks the reader by this
            // type, so no other type may be added.
            ArrayList<Object> fmtAttrList = (ArrayList<Object>)fmtMap.get(displayAttr.getBlinkRelationship());
            if (fmtAttrList == null)
            {
               fmtAttrList = new ArrayList<Object>();
               fmtMap.put(displayAttr.getBlinkRelationship(), fmtAttrList);
            }
            
            String attrName = null;
            if (displayAttr.getItemStateColumn() != null)
            {
               attrName = EPIMUtility.getItemStateName(displayAttr.getItemStateColumn().intValue());
               stateReppoIdSet.add(linkRepoId);
               fmtAttrList.add(displayAttr.getItemStateColumn());

               // the owner column is read from the code set sub query
               if (displayAttr.getItemStateColumn().intValue() == -802)
               {
                  getOwner = true;
                  
                  attrColName = attrColName + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + linkRepoId + "." + attrName + " as " + 
                           EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + displayAttr.getBlinkRelationship().getLinkRelationshipId() +
                           EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + linkRepoId + attrName;
               }
               else
               {
                  // Column alias is link-sub-query prefix + link id + table prefix + linked
                  // repository id + attribute name; with link 7, repository 12 and attribute F_33
                  // it is <link prefix>7<table prefix>12F_33. Putting the link id in the alias
                  // keeps two links into the same repository from producing the same column name.
                  attrColName = attrColName + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + linkRepoId + "." + attrName + " as " + 
                           EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + displayAttr.getBlinkRelationship().getLinkRelationshipId() +
                           EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + linkRepoId + attrName;
               }
               
            }
            else
            {
               attrName = "F_" + displayAttr.getBformatAttr().getFormatAttrId();

               // Repositories fetched with the system login are cached per link id, so several
               // attributes on one link need only one lookup.
               repo = (MasterRepositoryObject)linkedRepoHash.get(displayAttr.getBlinkRelationship().getLinkRelationshipId());
               if (repo == null)
               {
                  repo = getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repository, EPIMUtility.loginAsSystem());
                  linkedRepoHash.put(displayAttr.getBlinkRelationship().getLinkRelationshipId(), repo);
               }
               
               BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping)repo.getBrepositoryFmtAttrMappingHash().get(displayAttr.getBformatAttr().getFormatAttrId());
               // A linked attribute is read from the snapshot table only when it is mapped and
               // flagged searchable in that repository. Anything else fails here with the
               // repository and attribute names before any SQL runs.
               if (fmtAttrMapping == null || fmtAttrMapping.getSearchableInd() == null || fmtAttrMapping.getSearchableInd().intValue() == 0)
               {
                  String repoName = repo.getMasterRepository().getName();
                  Object vargs[] = {repoName, displayAttr.getBformatAttr().getName()};
                  throw new CatalogException("repositoryData.facade",
                                             "repository.data.facade.error.getItemList.notSnapshot",
                                             vargs, bsession);
               }

               attrColName = attrColName + EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkRepoId + "." + attrName + " as " + 
                        EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + displayAttr.getBlinkRelationship().getLinkRelationshipId() +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkRepoId + attrName;
               
               fmtAttrList.add(displayAttr.getBformatAttr());
            }
            
            linkReppoHash.put(displayAttr.getBlinkRelationship().getLinkRelationshipId(), linkedRepoObj);
         }
         
         // If attrColName is still empty here, no linked attribute was added, and the check at 249
         // then returns null.
         if (attrColName == null || attrColName.length() == 0)
         {
            attrColName = EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId + ".item_id as " + 
                     EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId + "item_id";
         }
         else
         {
            attrColName = attrColName + ",";
            attrColName +=  EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId + ".item_id as " + 
                  EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId + "item_id";
         }
         
         if (linkReppoHash.size() == 0)
         {
            return(null);
         }
         
         String fromClause = "B_SNAPSHOT_" + repoId + " " + 
                             EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId;
         
         Set<Long> fromIdSet = new HashSet<Long>();
         boolean isSysUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);
         MasterRepositoryObject linkedRepoObj = null;
         HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
         HashMap<Long, AttrSecurityObject> linkedSecMap = null;
         
         Iterator<Long> iter = linkReppoHash.keySet().iterator();
         RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
         
         while (iter.hasNext())
         {
            Long linkId = ((Long)iter.next());
            linkedRepoObj = (MasterRepositoryObject)linkReppoHash.get(linkId);

            // For non-system users, the attribute security of every linked repository is merged
            // into one map. A key that appears in more than one repository keeps the value that
            // was added last.
            if (!isSysUser)
            {
               linkedSecMap = SecurityFacade.getInstance().getAttrSecurityMap(linkedRepoObj.getMasterRepository().getMasterRepositoryId(), 0, bsession);
               attrSecurityMap.putAll(linkedSecMap);               
            }
            
            BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(linkId, true, bsession);
            String linkSearchStr = getWhereClauseForLinkConditionForGetLinkedItems(linkRelationship, repository, itemIdList, bsession);
            
            Long linkedRepoId = linkedRepoObj.getMasterRepository().getRepositoryId();
            // Each linked snapshot table is joined once under the alias of its repository id. When
            // several links reach the same repository, only the condition of the link the
            // iteration reaches first goes into the ON clause.
            if (!fromIdSet.contains(linkedRepoId))
            {
               fromClause = fromClause + " left outer join " + "B_SNAPSHOT_" + linkedRepoId + " " + 
                            EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkedRepoId + " on " + linkSearchStr; 

               // The master repository item row is joined only for repositories that supply a
               // state column, matched on the snapshot item_id.
               if (stateReppoIdSet.contains(linkedRepoId))
               {
                  linkSearchStr = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + linkedRepoId + ".item_id" + "=" + 
                                  EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkedRepoId + ".item_id";
                  
                  fromClause = fromClause + " left outer join " + "B_MASTER_REPOSITORY_ITEM" + " " + 
                               EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + linkedRepoId + " on " + linkSearchStr; 
               }
               
               fromIdSet.add(linkedRepoId);
            }
            
            if (getOwner)
            {
               fromClause = fromClause + " left outer join (select owner as " + "ITEM_OWNER" + ", code from B_CODE_SET_DETAIL" + 
                            " where B_CODE_SET_DETAIL.CODE_SET_ID=" +
                            repository.getOwnerFmtAttr().getBcodeSet().getCodeSetId() + ")" + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + linkedRepoId + " on " + 
                            EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + linkedRepoId + ".CODE=" + EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkedRepoId + "." +
                            "F_" + linkedRepoObj.getOwnerFmtAttr().getFormatAttrId();
            }
         }

         // One placeholder per item id, so three ids give "IN (?,?,?)". They are bound 1-based, in
         // list order, at 334.
         String whereClause = "where " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId + "." + "ITEM_ID" + " IN (";
         for (int i=0; i < itemIdList.size(); i++)
         {
            if (i > 0)
            {
               whereClause = whereClause + ","; 
            }
            
            whereClause = whereClause + "?";
         }
         
         whereClause = whereClause + ")";
         
         String query = null;
         if (isSQLServer || DataAccessHelper.isPostgreSQL)
         {
            query = "select " + attrColName; 
            query = query + " FROM " + fromClause + " " + whereClause;
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
           
            int i = 0;
            Iterator<Long> it = itemIdList.iterator();
            while(i<itemIdList.size() && it.hasNext()) 
            {
               Long id = (Long)it.next();
               pst.setLong(i+1, id);
               i++;
            }
         }

         // An empty security map is passed on as null, so system users always pass null.
         if (attrSecurityMap.size() == 0)
         {
            attrSecurityMap = null;
         }
         

         try
         {
            if (pst != null)
            {
               rs = pst.executeQuery();
            }
         }
         catch (Exception sqlEx)
         {
            // The names in this error come from the last display attribute the loop visited, which
            // need not be the column the database rejected.
            if (sqlEx.getMessage().contains("Invalid column name '"))
            {
               BformatAttr formatAttr = displayAttr == null ? null : displayAttr.getBformatAttr();
               BlinkRelationship linkRelationship = displayAttr == null ? null : displayAttr.getBlinkRelationship();
               String repoName = repository.getMasterRepository().getName();
               if (linkRelationship != null)
               {
                  repoName = linkRelationship.getBmasterRepository().getName();
               }

               Object vargs[] = {repoName, (formatAttr == null ? "" : formatAttr.getName())};
               throw new CatalogException("repositoryData.facade",
                                          "repository.data.facade.error.getItemList.notSnapshot",
                                          vargs, sqlEx, bsession);
            }
         }

         Iterator<BlinkRelationship> iterLR = null;
         ArrayList<?> fmtAttrList =  null;
         Iterator<?> fmtIter = null;
         Object obj = null;

         if (rs != null)
         {
            while (rs.next())
            {
               HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

               iterLR = fmtMap.keySet().iterator();
               while (iterLR.hasNext())
               {
                  BlinkRelationship linkRelationship = (BlinkRelationship)iterLR.next();
                  fmtAttrList = (ArrayList<?>)fmtMap.get(linkRelationship);
                  if (fmtAttrList == null)
                  {
                     continue;
                  }

                  linkedRepoObj = (MasterRepositoryObject)linkReppoHash.get(linkRelationship.getLinkRelationshipId());
                  if (linkedRepoObj == null)
                  {
                     continue;
                  }

                  fmtIter = fmtAttrList.iterator();
                  while (fmtIter.hasNext())
                  {
                     obj = fmtIter.next();

                     if (obj instanceof Long)
                     {
                        Long stateCol = (Long)obj;
                        // This gets the same prefix, repository id and link id pieces used to
                        // build the alias at 200, so the two must change together.
                        CustomFormatAttrValue formatAttrValue = getCustomFormatAttrValueForStateColumn(stateCol, 
                                       EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM, 
                                       linkedRepoObj.getMasterRepository().getRepositoryId(), 
                                       EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY, 
                                       linkRelationship.getLinkRelationshipId(),
                                       rs);
                        
                        if (formatAttrValue != null)
                        {
                           itemMap.put(formatAttrValue.getName(), formatAttrValue);
                        }
                     }
                     else if (obj instanceof BformatAttr)
                     {
                        BformatAttr formatAttr = (BformatAttr)obj;
                        CustomFormatAttrValue formatAttrValue = getCustomFormatAttrValueForAttr(formatAttr, "F_", 
                                                                                                linkedRepoObj.getMasterRepository().getRepositoryId(),
                                                                                                rs, attrSecurityMap, linkRelationship,
                                                                                                readonly, callFrom);
                           
                        if (formatAttrValue != null)
                        {
                           itemMap.put(formatAttrValue.getName(), formatAttrValue);
                        }
                     }
                  }
               }
               
               // The snapshot item_id column is always the last entry of the select list (see 239
               // and 245), so every row carries its own key. A second row with the same id
               // replaces the earlier map in itemMapHash.
               Long itemId = new Long(rs.getLong(EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId  + "item_id"));
               itemMapHash.put(itemId, itemMap);               
            }
         }
         
         if (rs != null)
         {
            rs.close();
         }
         
         if (pst != null)
         {
            pst.close();
         }         
         
         try
         {
            if (customConnection != null)
            {
               customConnection.closeIfLocal();
            }
         }
         catch (Exception ex)
         {
         }
         
         return(itemMapHash);
      }
      
      return(null);
   }
              
   
   private int getRecordCount(Connection conn, String snapShotTableName, MasterRepositoryObject mro, 
                              String whereClause, Bsession bsession) throws Exception
   {
      String countQuery = null;
      
      Long repoId = mro.getMasterRepository().getRepositoryId();

      if (isSQLServer)
      {
    	  countQuery = "select count(*) from ";
      }
      else
      {
    	  countQuery = "select /*+INDEX(t EPIMCONTEXTINDEX)*/ count(*) from ";
      }
      if (whereClause == null)
      {
    	  countQuery = countQuery + snapShotTableName;
      }
      else
      {
         // replaceAll takes this as a regular expression and also matches inside longer aliases.
         // With master repository id 12, "s12.F_5" becomes "<snapshot alias>.F_5", but "s123" also
         // loses its "s12" prefix.
         String rootAliasToFind = "s" + mro.getMasterRepository().getMasterRepositoryId().longValue();
         whereClause = whereClause.replaceAll(rootAliasToFind, EPIMConstants.TABLE_ALIAS_SNAPSHOT);
         // The caller's whereClause must start with "where", because the item_id join is appended
         // with " and ".
         countQuery = countQuery + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + "," + 
            "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId +
            addItemSecLinkRelTables(mro, bsession) + " " +
            whereClause + " and " + 
            EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" +
            EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId + ".item_id";
      }
      
      PreparedStatement countSt = conn.prepareStatement(countQuery);
      ResultSet countRs = countSt.executeQuery();
      // count(*) always returns exactly one row, so the first row is read without a check.
      countRs.next();
      int count = countRs.getInt(1);
      countRs.close();
      countSt.close();
      return (count);
   }   

   
   public String getSnapShotTableName(MasterRepositoryObject masterRepositoryObj) throws Exception
   {
      String snapShotTableName = null;
      
      // The name uses the master repository id, so id 42 gives B_SNAPSHOT_42.
      int repositoryId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue();

      snapShotTableName = "B_SNAPSHOT_" + repositoryId;
      
      return(snapShotTableName);
   }   
   
}
