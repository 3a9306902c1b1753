package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.google.gson.Gson;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade {

		private SessionFactory factory;	
        /**
         * These helpers are static and shared by every instance of the facade.
         */
        private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
        private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
        private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance(); 
        
        private static ArrayList<SearchCriteria> constructSearchCriteriaList(boolean usePKEYValue, String productPk1Value,
                  String productPk2Value,
                  String productPk3Value, String productPk4Value,
                  String productPk5Value,
                  String taxonomyNodeAttrName,
                  String oldNodeValue,
                  String taxonomyAttrName,
                  String taxonomyName,
                  String productIdAttrName,
                  String productIdValue)
                  throws Exception {
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // With usePKEYValue, only non-null key values become criteria, in PK_COL_1 to PK_COL_5
            // order, and the product id pair is ignored. Otherwise the product id criterion is
            // added only when both its name and value are non-null.
            if (usePKEYValue) {
                if (productPk1Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_1", "=", productPk1Value);

                    searchCriteria.add(sCri);
                }

                if (productPk2Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_2", "=", productPk2Value);

                    searchCriteria.add(sCri);
                }

                if (productPk3Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_3", "=", productPk3Value);

                    searchCriteria.add(sCri);
                }

                if (productPk4Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_4", "=", productPk4Value);

                    searchCriteria.add(sCri);
                }

                if (productPk5Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_5", "=", productPk5Value);

                    searchCriteria.add(sCri);
                }
            } else if ((productIdAttrName != null) && (productIdValue != null)) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(productIdAttrName, "=", productIdValue);

                searchCriteria.add(sCri);
            }
            // The two taxonomy criteria are added whenever their attribute name is set, even if
            // the matching value is null. All-null input gives an empty list.
            if (taxonomyNodeAttrName != null) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(taxonomyNodeAttrName, "=", oldNodeValue);

                searchCriteria.add(sCri);
            }

            if (taxonomyAttrName != null) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(taxonomyAttrName, "=", taxonomyName);

                searchCriteria.add(sCri);
            }

            return searchCriteria;
        }

        private static HashMap<String, String> retrieveParentJoinValues(HashMap<String, String> joinColMap, HashMap<Long,
                                                                                                                   String> priKeysMap,
                                                                        MasterRepositoryObject sysMro,
                                                                        Bsession bsession,
                                                                        CustomRepositoryItem thisCri)
                                                                        throws Exception {

            HashMap<String, String> parentJoinValues = new HashMap<String, String>();
            CustomRepositoryItem originalCri = null;

            // A supplied item is used as is, which avoids a fetch; otherwise the item is loaded by
            // its primary keys under sysMro.
            if (thisCri != null) {
                originalCri = thisCri;
            } else {
                originalCri = rdf.getItem(priKeysMap, sysMro, bsession);
            }

            if (originalCri != null) {
                Iterator<String> iter = joinColMap.keySet().iterator();
                while (iter.hasNext()) {
                    String parentColFname = iter.next();

                    // Find the CustomFormatAttrValue for this format
                    // Attribute system name
                    CustomFormatAttrValue cfav = (CustomFormatAttrValue)originalCri.getItemMap().get(parentColFname);
                    if (cfav != null) {
                        // Add it to the hashMap
                        parentJoinValues.put(parentColFname, cfav.getValue());
                    }

                }
            }

            return parentJoinValues;
        }

        private static String setAttrNameForView(MasterRepositoryObject lrMro, BformatAttr childFA) throws Exception {
            String retValue = "";
            // A null lrMro gives "". Otherwise lrMro must hold a mapping for childFA's format
            // attribute id.
            if (lrMro != null) {
                HashMap<Long, BrepositoryFmtAttrMapping> rfamHash = lrMro.getBrepositoryFmtAttrMappingHash();
                BrepositoryFmtAttrMapping rfam = rfamHash.get(childFA.getFormatAttrId());
                retValue = rfam.getBformatAttr().getBattr().getName();
            }
            return retValue;

        }

        private static String getFmtAttrSystemName(MasterRepositoryObject mro, String name) throws Exception {
            String fName = "F_";

            if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
                Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                    BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                    if (bfa.getName() != null) {
                        if (bfa.getName().equalsIgnoreCase(name)) {
                            // A matching attribute with format attribute id 42 gives "F_42". When
                            // nothing matches, or the mapping list is null or empty, the bare "F_"
                            // is returned.
                            fName = fName + bfa.getFormatAttrId().intValue();
                            break;
                        }
                    }
                }
            }

            return fName;
        }

        private static String getFmtAttrDefaultValue(MasterRepositoryObject mro, String name) throws Exception {
            String defVal = "";

            if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
                Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                    BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                    if (bfa.getName() != null) {
                        if (bfa.getName().equalsIgnoreCase(name)) {
                            defVal = fmtAttrMapping.getAttrDefault();
                            // The repository mapping default wins; a null or empty one falls back
                            // to the attribute's column default. The result is never null and is
                            // "" when no attribute matches.
                            if ((defVal == null) || (defVal.equals(""))) {
                                defVal = bfa.getColumnDefault();
                            }
                            if (defVal == null) {
                                defVal = "";
                            }
                            break;
                        }
                    }
                }
            }

            return defVal;
        }

        private static BfileLayoutMapping setupFileLayoutMapping(BformatAttr thisFA,
                                                                 int seqNum, int id) throws Exception {
            BfileLayoutMapping flm = new BfileLayoutMapping();
            flm.setFileLayoutMappingId(new Long(id));
            flm.setBattr(thisFA.getBattr());
            // seqNum becomes the column position, and the attribute name serves as both the layout
            // name and the source column name.
            flm.setColumnPosition(new Long(seqNum));
            flm.setName(thisFA.getName());
            flm.setSourceColumnName(thisFA.getName());
            return flm;
        }
        
       
        private void publishItemTopicMsg(MasterRepositoryObject masterRepObj, int action, ArrayList<CustomRepositoryItem> currentItemList, Bsession bsession) throws Exception {
            if (!envMgr.isAmpqItemTopicMsgEnabled())
                return;
                
            // Only actions 0 and 1 produce a message. A disabled feature, any other action, or a
            // null or empty list returns without publishing.
            if (action != 0 && action != 1) {
                // do not produce message
                return;
            }
            if (currentItemList == null || currentItemList.size() <=0)
                return;    
            CustomRepositoryItem currentItem = null;
               
            // Publishing happens only for repositories named in the configured map, or for all of
            // them when the "allrepositories" key is present.
            if (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(masterRepObj.getMasterRepository().getName()) != null) {
                getLogger().info("Before Trigger AMQP Item Topic Message for" + masterRepObj.getMasterRepository().getName());
                try {
                     // The routing key is the prefix, then the repository id, a dot and the
                     // action. For example, repository 17 with action 1 gives the prefix followed
                     // by "17.1".
                     String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + masterRepObj.getMasterRepository().getRepositoryId().toString() 
                              +  "." + action;
                     RecordMsgTopObj messageObj = new RecordMsgTopObj(masterRepObj.getMasterRepository().getName(), masterRepObj.getMasterRepository().getRepositoryId().toString(), String.valueOf(action));                
                     Iterator<CustomRepositoryItem> iterator = currentItemList.iterator();
                     while (iterator.hasNext()) {
                        currentItem = iterator.next();
                        if (currentItem != null) {
                              if (envMgr.isAmpqItemStoreTopicMsgIncludeDataInd()) {
                                 // The detail is added to the message before its state and audit
                                 // fields are filled. An error in that block is only logged, and
                                 // the item is still sent with whatever fields were already set.
                                 RecordMsgDetailObj msgDetailObj = new RecordMsgDetailObj(currentItem.getItemId().toString(), currentItem.getAttrData());
                                 messageObj.getItemList().add(msgDetailObj);
                                 //set other attribute values
                                 try {
                                    if (currentItem.getRecordState() != null)
                                       msgDetailObj.setRecordState(currentItem.getRecordState().toString());
                                    if (currentItem.getProductionState() != null)
                                       msgDetailObj.setProductionState(currentItem.getProductionState().toString());
                                    if (currentItem.getWorkflowState() != null)
                                       msgDetailObj.setWorkflowState(currentItem.getWorkflowState().toString());
                                    msgDetailObj.setGlobalInd(String.valueOf(currentItem.getGlobalInd()));
                                    msgDetailObj.setCreatedBy(String.valueOf(currentItem.getCreatedBy()));
                                    if (currentItem.getCreationDatetime() != null)
                                       msgDetailObj.setCreationDatetimeMillis(String.valueOf(currentItem.getCreationDatetime().getTime()));
                                    msgDetailObj.setAttrLastUpdateBy(String.valueOf(currentItem.getAttrLastUpdateBy()));
                                    if (currentItem.getAttrLastUpdateDatetime() != null)
                                       msgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(currentItem.getAttrLastUpdateDatetime().getTime()));
                                    msgDetailObj.setLastUpdateBy(String.valueOf(currentItem.getLastUpdateBy()));
                                    if (currentItem.getLastUpdateDatetime() != null)
                                       msgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(currentItem.getLastUpdateDatetime().getTime()));
                                 } catch(Exception ex) {
                                    getLogger().severe(ex);
                                 }
                                 
                              } else {
                                 // Without the include-data setting, each item carries only its id
                                 // and an empty attribute data string.
                                 RecordMsgDetailObj msgDetailObj = new RecordMsgDetailObj(currentItem.getItemId().toString(), "");                     
                                 messageObj.getItemList().add(msgDetailObj);
                              }
                        }
                     }
                     // All items in the list go out together in one JSON message on one routing
                     // key.
                     Gson gson = new Gson();
                     String jsonStrMsg = gson.toJson(messageObj);
                     getLogger().info("Trigger -- publishItemTopicMessage  for" + masterRepObj.getMasterRepository().getName() + " routingKey = " + routingKey + " message = " + jsonStrMsg);
                     AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
                }
                catch (Exception amqpException) {
                     getLogger().severe(amqpException);
                }
                                    
            }
        }
        
        private static String specialAttrDefaultConversion(String defaultValue,
                                                           String dataType,
                                                           Bsession bs) {
            String rtnVal = "";

            // defaultValue must be non-null. Placeholder tokens are replaced by values from the
            // session user. A value not matched by any branch gives "" rather than the default
            // itself.
            if (defaultValue.equals("{Buser.getSecurityContextValue}")) {
                // A missing or zero security context value is treated as unset and gives "".
                if (bs.getSecurityContextValue() == null ||
                    bs.getSecurityContextValue().equals(new Long(0))) {
                    rtnVal = "";
                } else {
                    rtnVal = String.valueOf(bs.getSecurityContextValue());
                }
            } else if (defaultValue.equals("{Buser.getLogin}")) {
                rtnVal = bs.getBuser().getLogin();
            } else if (defaultValue.equals("{Buser.getDescription}")) {
                rtnVal = bs.getBuser().getDescription();
            } else if (defaultValue.equals("{Buser.getFirstName}")) {
                rtnVal = bs.getBuser().getFirstName();
            } else if (defaultValue.equals("{Buser.getLastName}")) {
                rtnVal = bs.getBuser().getLastName();
            } else if (defaultValue.equals("{Buser.getMiddleName}")) {
                rtnVal = bs.getBuser().getMiddleName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{TODAY}")) {
                if (dataType.equals("DATE")) {
                    String dateFormatStr =
                        envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");

                    DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
                    Date date = new Date();
                    rtnVal = dateFormat.format(date);
                } else if (dataType.equals("TIMESTAMP")) {
                    String dateFormatStr =
                        envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
                    DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
                    Date date = new Date();
                    rtnVal = dateFormat.format(date);
                }
            }

            return rtnVal;
        }
        
        public String getValidationMsgByItemIds(Long repoId, Long itemId, Bsession bsession) throws Exception { 
            String msg = null;
            CustomDbConnection customConnection = null;

            try {
                customConnection = new CustomDbConnection();
            
                Connection conn = customConnection.getConnection();
                
                // repoId is a Long, so only its digits reach the table name. For example,
                // repository 12 queries B_SNAP_VALIDATION_12.
                String sql = "select message from B_SNAP_VALIDATION_" + repoId + " where item_id =?";
                PreparedStatement st = conn.prepareStatement(sql);
                st.setLong(1, itemId);
                ResultSet rs = st.executeQuery();
                
                // If several rows match, the last one read is returned; when none match, the
                // result stays null.
                while (rs.next()) {
                    msg = rs.getString(1);    
                }
                
                if (rs != null) {
                    rs.close();
                }
                st.close();
                                         
            } catch (Exception e) {
                throw e;
              
            } finally {
                try {
                  // Errors while releasing the connection are ignored, so they cannot replace the
                  // query result or the exception already thrown.
                  if (customConnection != null) {
                      customConnection.closeIfLocal();
                  }
                } catch (Exception e) {}

            }
            return msg;
        }
        
       public Long storeProductTaxonomySequence(Bsession bsession,
                                          MasterRepositoryObject mro,
                                          BcodeSet taxonomyCodeSet,
                                          String nodeValue,
                                          List<CustomProductSequenceObject> customProductSequenceList,
                                          String oldNodeValue,
                                          long operation,
                                          int classificationType)
                  throws CatalogException {
            CustomHibernateSession chSession = null;
            getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
            String errMsg = "";
            String largeSequenceListSizeStr = envMgr.getConfig("repo.reorder.largeSequenceListSizeForImportJob", "500");
            int largeSequenceListSize = 500;
            Long returnJobId = null;
            try {
                  // The Hibernate session is opened before any lookup and is released in finally
                  // only through closeIfLocal. Errors while closing are ignored.
                  chSession = new CustomHibernateSession(factory);
                  chSession.getSession();
                  MasterDetailObject mdo = null;
                  // An unparsable threshold setting keeps the default. For example, "abc" leaves
                  // 500, while "1000" raises it to 1000.
                  if (largeSequenceListSizeStr != null) {
                      try {
                          Long val = new Long(largeSequenceListSizeStr);
                          largeSequenceListSize = val.intValue();
                      } catch (Exception ex) {
                      }
                  }
                  // A null or empty list stores nothing, and the method returns null.
                  if (customProductSequenceList != null && customProductSequenceList.size() > 0) {
                      // A list longer than the configured threshold goes to an import job only
                      // when all of these hold: operation 1, old and new node equal ignoring case,
                      // and classification type 1. Only this path sets the returned job id; every
                      // other path returns null. oldNodeValue is read only after the size and
                      // operation tests pass, so in that case it must be non-null.
                      if (customProductSequenceList.size() > largeSequenceListSize
                          && operation == 1L &&
                          oldNodeValue.equalsIgnoreCase(nodeValue)
                          && classificationType == 1) {
                          //a large reorder within the same node is handed to an import job
                          returnJobId = storeProductTaxonomySequenceImportJob(bsession,  mro, taxonomyCodeSet.getName(), nodeValue, customProductSequenceList, classificationType);
                      } else {
                          //normal handling
                          RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                          // Repository, link and format attribute lookups run under the system
                          // user session, so they do not depend on the caller's rights. The
                          // caller's session is still passed to each item store.
                          Bsession sysSession = DataAccessHelper.getSystemUserSession();
                          MasterRepositoryObject sysMro =
                              repositoryFacade.getMasterRepository(mro.getMasterRepository().getMasterRepositoryId(),
                                                                   sysSession);
                          Long profileId = findProfileId(sysMro);
                          BlinkRelationship lr = null;
                          if (classificationType == 1) {
                              lr = rdf.isLinkedRepSetup2(sysMro, taxonomyCodeSet.getName(), sysSession);
                           }
                          HashMap<String, String> pkNameMap =
                              rdf.findPkAttrNames(sysMro, lr, taxonomyCodeSet.getName(), true, rdf.FIND_PK_ATTR_NAME_ALL,
                                                  sysSession);
                          BformatAttr taxonomyNodeFA =
                              fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                          BformatAttr sequenceNumFA =
                              fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
                          BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
                          HashMap<String, String> joinColMap = null;
                          BformatAttr taxonomyFA = null;
                          BformatAttr productIdFA = null;
                          MasterRepositoryObject lrMro = null;
                          // For a linked classification, the profile and attributes are resolved
                          // again against the child linked repository. This replaces the values
                          // found from the main repository's profile above, and the reassigned
                          // profileId is what each item store receives.
                          if (classificationType == 1) {
                              joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);
                              Long mrId = rdf.getChildLinkRepId(lr, bsession);
                              lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
                              profileId = findProfileId(lrMro);
                              mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);
                              taxonomyNodeFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                              taxonomyFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
                              productIdFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
                              sequenceNumFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
                              // Each attribute resolved from the linked profile is checked before
                              // any item is stored; the label names which one is being checked.
                              checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
                              checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
                              checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
                              checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
                          } else {
                              //get the taxonomy node formatAttr for the code set
                              ProfileFacade.getNewInstance();
                              taxonomyNodeFA =
                                      RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());
                              //check permission
                              HashMap<Long, AttrSecurityObject> attrSecurityMap =
                                  SecurityFacade.getInstance().getAttrSecurityMap(mro.getMasterRepository().getMasterRepositoryId(), 0,
                                                                        bsession);
                              // The write check runs only when the caller has attribute security
                              // entries; a null or empty map skips it. When entries exist, one is
                              // expected for the taxonomy node attribute.
                              if (attrSecurityMap != null && attrSecurityMap.size() > 0) {

                                  AttrSecurityObject attrSecurityObject = attrSecurityMap.get(
                                      taxonomyNodeFA.getFormatAttrId());

                                  boolean canEdit = attrSecurityObject.getCanWrite();

                                  if (!canEdit) {
                                      getLogger().log(Level.SEVERE,
                                                      "User does not have the permission to perform this operation");

                                      throw new CatalogException("repositoryData.facade",
                                                                 "repository.data.facade.error.noEditPermission",
                                                                 null, bsession);

                                  }
                              }

                              mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
                          }

                          // The lookups above are done once and reused for every item in the list.
                          Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
                          while (iter.hasNext()) {
                              CustomProductSequenceObject cpso = iter.next();
                              String productPk1Value = cpso.getProductPk1Value();
                              String productPk2Value = cpso.getProductPk2Value();
                              String productPk3Value = cpso.getProductPk3Value();
                              String productPk4Value = cpso.getProductPk4Value();
                              String productPk5Value = cpso.getProductPk5Value();
                              CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
                              long sequenceNum = cpso.getSequenceNum();
                              try {
                                  storeProductTaxonomySequence(bsession, mro, taxonomyCodeSet, nodeValue, productPk1Value,
                                                               productPk2Value, productPk3Value, productPk4Value,
                                                               productPk5Value,
                                                               sequenceNum, oldNodeValue, operation, classificationType,
                                                               sysSession, sysMro, profileId, lr, pkNameMap,
                                                               taxonomyNodeFA, sequenceNumFA,
                                                               taxonomyFA, productIdFA, priKey1FA, lrMro, joinColMap,
                                                               thisCri, mdo);
                              } catch (Exception ex) {

                                  // A failing item does not stop the loop. Its message is
                                  // appended, and all collected messages are raised together once
                                  // every item has been tried.
                                  errMsg += ex.getMessage();

                              }
                         }
                    }
                }
                  if (errMsg != null && errMsg.length() > 0) {
                      getLogger().log(Level.SEVERE, errMsg);

                      Object[] vargs = { errMsg };

                      throw new CatalogException("repositoryData.facade",
                                                 "repository.data.facade.error.storeProductTaxonomySequence",
                                                 vargs, bsession);
                  }
              } catch (Exception e) {

                  getLogger().log(Level.SEVERE, e.getMessage());

                  Object[] vargs = { e.getMessage() };

                    // Every failure is rewrapped here under the storeProductTaxonomySequence
                    // message key, with the caught message as its argument. This includes the
                    // permission CatalogException and the error built from collected per-item
                    // messages.
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.storeProductTaxonomySequence",
                                               vargs, bsession);
             } finally {

                  try {
                      if (chSession != null) {
                          chSession.closeIfLocal();
                      }
                  } catch (Exception e) {
                  }

             }

            getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
            return returnJobId;
        }
}
