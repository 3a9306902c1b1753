package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Facade for repository item data: variant ordering, dynamic association attributes, taxonomy sort
 * values, item state columns and image type codes.
 */
public class RepositoryDataFacade extends BaseFacade {

	// --------------------------------------------
	// private data

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	// --------------------------------------------
	// static methods 

	private static String getItemVariantComposeCSDescProp(BformatAttr fa, 
                                                          String csdValue,
                                                          boolean useCodeSetPropertyVal, 
                                                          String codeSetPropertyName, 
                                                          boolean useCodeSetDescription, 
                                                          Bsession bsession) throws Exception {
	  // The raw code is returned unchanged when it is blank, no detail is found, or neither
	  // substitution flag applies. The property value wins over the description when both flags
	  // are set.
	  String valueToUse = csdValue;
	  BcodeSetDetail csd = null;
	  if ( (csdValue != null) && (csdValue.trim().length() > 0) ) {
	    ProfileFacade profileFacade = ProfileFacade.getNewInstance();
	    ArrayList<BcodeSetDetail> csdList = profileFacade.getCodeSetDetailByCode(fa.getBcodeSet().getCodeSetId(), csdValue, bsession);
	    if (csdList != null) {
	      // Only the first code set detail returned for this code is used.
	      csd = csdList.get(0);
	    }
	    if ( (csd != null) && useCodeSetPropertyVal) {
	      PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
	      Bproperty thisProp = propertyFacade.getProperty(codeSetPropertyName, 
                                                      "BcodeSet", 
                                                      csd.getBcodeSet().getCodeSetId(),
                                                      bsession);
	      if (thisProp != null) {
	        List<BpropertyValue> propList = propertyFacade.getPropertyValueListByObjId(csd.getCodeSetDetailId(), "BcodeSetDetail", bsession, null);
	        if ( (propList != null) && (propList.size() > 0) ) {
	          boolean propFound = false;
	          Iterator<BpropertyValue> iterator = propList.iterator();
	          while ( !propFound && iterator.hasNext() ) {
	            BpropertyValue propVal = iterator.next();
	            // The property name is matched case-insensitively, and the first match wins.
	            if ( propVal.getBproperty().getPropertyName().equalsIgnoreCase(codeSetPropertyName) ) {
	              propFound = true;
	              valueToUse = propVal.getPropertyValue();
	            }  
	          }
	        } else {
	          // The property's default is used only when the detail has no property values at all.
	          // If it has values but none with this name, the raw code is kept.
	          valueToUse = thisProp.getDefaultValue();
	        }
	      }  
	    } else if ( (csd != null) && useCodeSetDescription) {
	      valueToUse = csd.getDescription();
	    }
	  }
	  return valueToUse;
	}
	
	 // returns a map with the sequence number as the key and the fmtAttrName as the value
	private HashMap<Long, String> getItemVariantSequenceMap(HashMap<String, String> variantValueMap, CustomFormatAttrValue parentTNLCfav, BformatAttr dynAssocFA, Bsession bsession) throws Exception {
	    HashMap<Long, String> retMap = new HashMap<Long, String>();
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    CustomDbConnection customConnection = null;

	    try {
	      getLogger().log(Level.FINE, "Enter");

	      // Keys are handed out densely from 1 across both queries and the trailing loop. For
	      // example, two sequenced attributes plus one unsequenced one give keys 1, 2 and 3.
	      int seqNum = 1;
	      // if we have a taxonomyNode (part of a dynamic assocation), check the sequence table (element, value)
	      // if no value found, look for those with the parent codes or an empty value
	      if ( (dynAssocFA != null) && (parentTNLCfav != null) ) {
	      
	        customConnection = new CustomDbConnection();
	        Connection conn = customConnection.getConnection();
	        String sql = (new StringBuilder("select map.FORMAT_ATTR_ID, seq.SEQ_NUM as seqNum ")).
	                       append(" from B_DYN_ASSOC_ATTR_MAP map ").
	                       append("left join B_DAAM_SEQUENCE seq on map.DYN_ASSOC_ATTR_MAP_ID=seq.DYN_ASSOC_ATTR_MAP_ID ").
	                       append("where seq.CODE_SET_DETAIL_CODE=? ").
	                       append("and map.DYN_ASSOC_ID=").append(dynAssocFA.getBdynAssoc().getDynAssocId().intValue()).
	                       append(" order by seqNum").toString();
	        st = conn.prepareStatement(sql);
	        st.setString(1, parentTNLCfav.getValue());
	            
	        rs = st.executeQuery();
	        int numRows = 0;
	        while (rs.next()) {
	          numRows++;
	          int fmtAttrId = rs.getInt(1);
	          String fName = (new StringBuilder("F_")).append(fmtAttrId).toString();
	          if (variantValueMap.containsKey(fName)) {
	            retMap.put(new Long(seqNum++), fName);
	          }    
	        }	    	
	        // The first statement is closed here because st and rs are reassigned below. The
	        // finally block only closes the last statement and result set that were opened.
	        rs.close();
	        st.close();
	            
	        // if there were no rows found with matching value for the parentTNLCfav, look for those with a parent code or an empty value
	        if (numRows == 0) {
	          ArrayList<String> parentCodeList = getParentCodeList(dynAssocFA.getBcodeSet().getCodeSetId(), parentTNLCfav.getValue(), bsession);
	          // In the fallback the map id is aliased as seqNum, so those attributes are ordered
	          // by map id rather than by a stored sequence.
	          sql = "select map.FORMAT_ATTR_ID, map.DYN_ASSOC_ATTR_MAP_ID as seqNum ";
	          sql += " from B_DYN_ASSOC_ATTR_MAP map ";
	          sql += "where (map.CODE_SET_DETAIL_CODE=? ";
	          Iterator<String> pitr = parentCodeList.iterator();
	          while(pitr.hasNext()) {
	            String pCode = pitr.next();
	            if ( pCode.equals("") ) {
	              sql += " OR (map.CODE_SET_DETAIL_CODE is null OR map.CODE_SET_DETAIL_CODE = '') ";
	            } else {
	              sql += " OR map.CODE_SET_DETAIL_CODE = ? ";
	            }
	          }
	          sql += (new StringBuilder(")")).
	                        append(" and map.DYN_ASSOC_ID=").append(dynAssocFA.getBdynAssoc().getDynAssocId().intValue()).
	                        append(" order by seqNum").toString();
          
	          st = conn.prepareStatement(sql);
	          // Placeholders are bound in the same order the WHERE clause was built: the node
	          // value first, then each non-empty parent code. An empty parent code adds an IS NULL
	          // / '' test with no placeholder, so it is skipped here too. Both loops must keep the
	          // same filter or the bind indexes shift.
	          int idx = 1;
	          st.setString(idx++, parentTNLCfav.getValue());
	          pitr = parentCodeList.iterator();
	          while(pitr.hasNext()) {
	            String pCode = pitr.next();
	            if ( !pCode.equals("") ) {
	              st.setString(idx++, pCode);
	            }
	          }
            
	          rs = st.executeQuery();
	          while (rs.next()) {
	            numRows++;
	            int fmtAttrId = rs.getInt(1);
	            String fName = (new StringBuilder("F_")).append(fmtAttrId).toString();
	            if (variantValueMap.containsKey(fName)) {
	              retMap.put(new Long(seqNum++), fName);
	            }    
	          }        	  
	        }
	      }
      
	      // append the remaining variant attributes that have no sequence yet
	      Iterator<String> iter = variantValueMap.keySet().iterator();
	      while(iter.hasNext()) {
	        String variantFname = iter.next();
	        if ( !retMap.containsValue(variantFname) ) {
	          retMap.put(new Long(seqNum++), variantFname);
	        }
	      }
	    } catch (Exception e) {
	      throw e;
	    } finally {
	      try {if (rs!=null) rs.close();} catch (Exception e) {};
	      try {if (st!=null) st.close();} catch (Exception e) {};     
	      try {if (customConnection != null) customConnection.closeIfLocal();} catch (Exception e) {};
	    }
	    getLogger().log(Level.FINE, "exit");

	    return retMap;
	}

	   
	//returns TRUE if we can convert the value to a number
    private static boolean isVariantAttrNameANumber(String variantAttrName) throws Exception {        
        boolean retValue = false;
        try {
          new Long(variantAttrName);
          retValue = true;        
        } catch (Exception e) { }
        return retValue;
    }

    //returns TRUE if we see a value "*"
    private static boolean isVariantAttrNameAnAsterisk(String variantAttrName) throws Exception {        
        boolean retValue = false;
        try {
          if ( (variantAttrName != null) && (variantAttrName.equals("*")) ) {
            retValue = true;
          }
        } catch (Exception e) { }
        return retValue;
    } 
    
    // this method adds the ids of the dynamic common attributes for the given control attr and its selected value to dynFmtAttrIdSet
    public void getDynCommonAttrForCtrlAttrValue(BformatAttr ctrlAttr, CustomFormatAttrValue ctrlAttrValObj, HashSet<Long> dynFmtAttrIdSet, Bsession bsession) throws Exception {
      if ( (ctrlAttrValObj != null) &&
           (ctrlAttrValObj.getValue() != null) &&
           (ctrlAttrValObj.getValue().length() > 0) ) {
           
        String controlValue = ctrlAttrValObj.getValue();
        HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(ctrlAttr.getBprofile().getProfileId(), ctrlAttr, bsession);
        if (dynAssocMap != null) {
          ArrayList<String> thisList = dynAssocMap.get(controlValue);
          if (thisList != null) {
            Iterator<String> iter = thisList.iterator();
            while(iter.hasNext()) {
              String fName = iter.next();
              BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(fName);
              dynFmtAttrIdSet.add(fmtAttr.getFormatAttrId());
            }  
          }
        }
      }
    }


    // this method creates a MAP with the prodTaxonomyTree Node as the key, and the sort Value as the 'value'
    public HashMap<String, String> getProdSortHash(MasterRepositoryObject masterRepositoryObj, BcodeSet taxonomy, BformatAttr taxonomyFormatAttr, CustomRepositoryItem prodItem, Bsession bsession) throws Exception, CatalogException {    
      HashMap<String, String> retHash = new HashMap<String, String>();
      
      // make sure there is a prodItem to do something with!
      if (prodItem == null) {
        return null;
      }

	  PreparedStatement          st = null;
	  ResultSet                  rs = null;
	  CustomDbConnection customConnection = null;
		
	  try {
        getLogger().log(Level.FINE, "Enter");
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();

	    String sql = "";
	    Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

	    //*********************************
	    // TEST value of the 'taxonomyFormatAttr'
	    //*********************************
	    if (taxonomyFormatAttr==null) {
	     BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomy.getName(), Long.valueOf("1"), bsession);    
	     // Without a link relationship there is no way to build the view, so this fails with the
	     // taxonomy and repository names. repName stays "" if the repository name cannot be read.
	     if (lr == null) {
          String repName = "";
          try { //to bad if we cannot get the repository name - the error was tripped by invalid taxonomy rep name!
            repName = masterRepositoryObj.getMasterRepository().getName();
          } catch (Exception e1) {
           //continue
          }
          Object[] vargs = {taxonomy.getName(), repName};
          throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getTaxonomyNodeValueForItem", vargs, bsession); 
        }
        
        // Now, if necessary, create a view in the repository database
        //   view will be used to query for product nodes and their sort order
        String linkedRepSetupName = getChildLinkRepName(lr);
        // There is one view per repository id, for example repId 42 gives
        // EPIM_TAXONOMY_PRODUCTS_42. It is created only when taxonomyViewExists reports it is
        // missing for these join columns.
        String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;
        HashMap<String, String> joinColMap =  retrieveJoinCols(lr, bsession);
        if (!taxonomyViewExists(conn, vName, repId, joinColMap)) {
          createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, taxonomy.getName(), lr, joinColMap, bsession);
        }  
        
        // Now retrieve the 'view' that is used to retrieved the product nodes and their sort order
	    sql = "select [Catalog Classification], [Product Sequence Num] ";
	    sql += " from " + vName + " v ";
	    sql += "where \"Taxonomy Name\" = ? ";	    
	    sql += "AND v.ITEM_ID = " + prodItem.getItemId();	    
        
	    if ( (sql != null) && (sql.length() > 0) ) {
	          
		  st = conn.prepareStatement(sql);
		  st.setString(1, taxonomy.getName());
		  rs = st.executeQuery();
		  while(rs.next()) {
		    String node = rs.getString(1);
		    String sort = rs.getString(2);
		    retHash.put(node, sort);
		  }
	    }
	    getLogger().log(Level.FINE, "Exit");
	    } else { 
		    // here when taxonomyFormatAttr is NOT null      	  
  	    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
  	    MasterRepositoryObject repoObj = repositoryFacade.getMasterRepository(repId, bsession);
  	    String node = null;
  	
	    // get the node from the product
	    String fName = "F_" + taxonomyFormatAttr.getFormatAttrId();   
	    // If the item has no taxonomy value, node stays null and a found sort value is stored
	    // under a null key.
	    CustomFormatAttrValue cfav = (CustomFormatAttrValue)prodItem.getItemMap().get(fName);
	    if (cfav != null) {
	      node = cfav.getValue();
	    }
	    
	    // use the "special_function_ind" value to find the correct formatAttr that contains the sequence number
        BformatAttr seqNumAttr = findSpecialFunctionFmtAttr(repoObj, 1L); 
        String sqlAttrName = null;
        if(seqNumAttr!=null) {
          sqlAttrName = "F_" + seqNumAttr.getFormatAttrId();
        }
        CustomFormatAttrValue attrValue = (CustomFormatAttrValue)prodItem.getItemMap().get(sqlAttrName);
        if (attrValue!=null) {
          String sort = attrValue.getValue();
          retHash.put(node, sort);
        }           
       }  // end if taxonomyFormatAttr Null          
	  } catch (Exception e) {
        getLogger().log(Level.SEVERE, "Exception: getDistinctTaxonomyNodesForSavedSet:   msg: " +e.getMessage());
		throw e;
	  } finally {
    	if (rs!=null) { try {rs.close();} catch (Exception e) {} }
    	if (st!=null) { try {st.close();} catch (Exception e) {} }
    	try {if (customConnection != null) customConnection.closeIfLocal();} catch (Exception e) {};
	  }
	  return retHash;
	}    
    
    /**
     * Copies item state columns into itemMap for display names in the negative range. For example,
     * "F_-100" with alias "R1" reads column "R1_HAS_ERROR_IND". String.valueOf turns a null alias
     * into "null_".
     */
    private static void addStateColsToItemMap(HashMap<String, CustomFormatAttrValue> itemMap,
                                              ResultSet rs,
                                              String repoAlias,
                                              HashSet<String> displayAttrSet) throws Exception {

      if (displayAttrSet == null) return;
      
      String alias = (new StringBuilder(String.valueOf(repoAlias))).append("_").toString();

      Iterator<String> iter = displayAttrSet.iterator();
      CustomFormatAttrValue faVal;
      while(iter.hasNext()) {
          String colFname = (String)iter.next();
          //only care about state attributes, which are in the negative range
          // e.g. F_-100

          char c = colFname.charAt(2);
          if (c != '-') continue;        
          // Parsing starts at the '-', so the number is negative; "F_-100" parses to -100.
          int col = (new Integer(colFname.substring(2))).intValue();
        
          String strValue = null;
          Long   value = null;
          Timestamp timeValue = null;
        
          switch(col) {
              case -100 : value = getLongValue(rs, (new StringBuilder(alias).append("HAS_ERROR_IND")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -101 : value = getLongValue(rs, (new StringBuilder(alias).append("IS_DUPLICATE")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -102 : strValue = getStringValue(rs, (new StringBuilder(alias).append("MESSAGE_ID")).toString(), null); break;
              case -103 : strValue = getStringValue(rs, (new StringBuilder(alias).append("TRANSACTION_ID")).toString(), null); break;
              // Timestamps are stored as Timestamp.toString() text, for example "2000-01-31
              // 12:00:00.0".
              case -104 : timeValue = rs.getTimestamp((new StringBuilder(alias).append("CREATION_DATETIME")).toString()); if (timeValue != null) strValue = (new StringBuilder()).append(timeValue).toString(); break;
              case -105 : timeValue = rs.getTimestamp((new StringBuilder(alias).append("LAST_UPDATE_DATETIME")).toString()); if (timeValue != null) strValue = (new StringBuilder()).append(timeValue).toString(); break;
              case -106 : value = getLongValue(rs, (new StringBuilder(alias).append("ITEM_ID")).toString(), null); if (value != null) strValue = value.toString(); break;       
              case -107 : value = getLongValue(rs, (new StringBuilder(alias).append("CREATED_BY")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -108 : value = getLongValue(rs, (new StringBuilder(alias).append("LAST_UPDATE_BY")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -109 : strValue = getStringValue(rs, (new StringBuilder(alias).append("EXTERNAL_SESSION_INFO")).toString(), null); break;
              case -111 : value = getLongValue(rs, (new StringBuilder(alias).append("RECORD_STATE")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -112 : value = getLongValue(rs, (new StringBuilder(alias).append("PRODUCTION_STATE")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -113 : value = getLongValue(rs, (new StringBuilder(alias).append("WORKFLOW_STATE")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -115 : timeValue = rs.getTimestamp((new StringBuilder(alias).append("ATTR_LAST_UPDATE_DATETIME")).toString()); if (timeValue != null) strValue = (new StringBuilder()).append(timeValue).toString(); break;
              case -116 : value = getLongValue(rs, (new StringBuilder(alias).append("ATTR_LAST_UPDATE_BY")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -117 : value = getLongValue(rs, (new StringBuilder(alias).append("OVERALL_ERROR_IND")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -118 : value = getLongValue(rs, (new StringBuilder(alias).append("VALIDATION_LEVEL_IND")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -119 : value = getLongValue(rs, (new StringBuilder(alias).append("GLOBAL_IND")).toString(), null); if (value != null) strValue = value.toString(); break;
              case -120 : strValue = getStringValue(rs, (new StringBuilder(alias).append("MODIFY_ACTION")).toString(), null); break;
              case -121 : strValue = getStringValue(rs, (new StringBuilder(alias).append("STATE_UPDATE_MSG")).toString(), null); break;
              case -122 : timeValue = rs.getTimestamp((new StringBuilder(alias).append("STATE_UPDATE_TIME")).toString()); if (timeValue != null) strValue = (new StringBuilder()).append(timeValue).toString(); break;
              // A negative code not listed above still gets an entry, with a null value.
              default: break;
          }
          faVal = new CustomFormatAttrValue(colFname, strValue);
          itemMap.put(colFname, faVal);
      }
	}

    public ArrayList<String> getImageTypeCodeList(Bsession bsession) throws Exception {
	
	  // The TreeSet removes duplicate names and keeps the list sorted.
	  TreeSet imageTypeCodeSet = new TreeSet();
		
      // Falls back to "SystemDefined" when the setting is missing or empty.
      String  systemDefined = envMgr.getConfig("dam.varints.attr.name.systemDefined");
      if(systemDefined == null || systemDefined.length()==0) {
        systemDefined = "SystemDefined";
      }
		
      CustomDbConnection customConnection = null;
      PreparedStatement prepSt = null;
      ResultSet rs           = null;

	  String queryStr;
	  PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
	  MasterRepositoryObject damVariantsRepo = damInfo.getVariantsRepo();
	  String variantFmtAttrFName = null;
      // The attribute lookups run before the try block, so their errors are thrown as-is and not
      // wrapped with the image-type message.
      BformatAttr fmtAttr = findSpecialFunctionFmtAttr(damVariantsRepo, 36L);
      if ( fmtAttr == null) {
        throw new Exception("Dam Variants repository attribute for variant is not found.");
      }
      variantFmtAttrFName = (new StringBuilder("F_")).append(fmtAttr.getFormatAttrId().intValue()).toString();
      String nameFmtAttrFName = null;
      fmtAttr = findSpecialFunctionFmtAttr(damVariantsRepo, 5L);
      if ( fmtAttr == null) {
        throw new Exception("Dam Variants repository attribute for Name is not found.");
      }
      nameFmtAttrFName = (new StringBuilder("F_")).append(fmtAttr.getFormatAttrId().intValue()).toString();
      // get image type code from database
      try {

          customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();
          queryStr = (new StringBuilder("SELECT distinct ")).append(nameFmtAttrFName).append(" as ").append(nameFmtAttrFName).append(" FROM ").append(damInfo.getDamVariantsSnapShotTableName()).append(" WHERE ").append(variantFmtAttrFName).append("=").append("'").append(systemDefined).append("'").toString();
          prepSt = conn.prepareStatement(queryStr);
          rs = prepSt.executeQuery();
          for(; rs.next(); imageTypeCodeSet.add(rs.getString(nameFmtAttrFName))) { }
      } catch(Exception ex) {
        throw new Exception((new StringBuilder("Error getting image type from Dam Variants repository : ")).append(ex.getMessage()).toString());
      } finally {
        if (rs != null) rs.close();
        if (prepSt != null) prepSt.close();
        try {if (customConnection != null) customConnection.closeIfLocal();} catch(Exception exception3) {}
      }
      // An empty result gives null rather than an empty list.
      if(imageTypeCodeSet.size() == 0) {
    	  return null;
      } 
      ArrayList<String> imageTypeCodeList = new ArrayList<String>();      
      for(Iterator<String> iter = imageTypeCodeSet.iterator(); iter.hasNext(); imageTypeCodeList.add(iter.next())) { }
	  return imageTypeCodeList;
	}

}
