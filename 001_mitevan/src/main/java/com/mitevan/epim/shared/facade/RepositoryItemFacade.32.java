package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Facade that places products in taxonomies, moves them between nodes, reorders them and removes
 * them. It covers both hierarchy (link-relationship) and tree classifications.
 */
public class RepositoryItemFacade extends BaseFacade {

    /**
     * One shared data facade for all instances and threads, created when the class loads.
     */
    private static RepositoryDataFacade rdf = RepositoryDataFacade
            .getNewInstance();

    /**
     * Operation codes are 1 update, 2 assign, 3 delete and 4 insert; other values change nothing.
     * Setting classificationType to 1 selects hierarchy handling, where rows in lrMro are matched,
     * created or deleted. Any other value selects tree handling, where the node and sequence
     * fields on the product item itself are rewritten. Lookups and writes run under sysSession,
     * while errors are reported against bsession.
     */
    public void storeProductTaxonomySequence(Bsession bsession,
            MasterRepositoryObject mro, String taxonomyName, String nodeValue,
            String productPk1Value, String productPk2Value,
            String productPk3Value, String productPk4Value,
            String productPk5Value, long sequenceNum, String oldNodeValue,
            long operation, int classificationType, Bsession sysSession,
            MasterRepositoryObject sysMro, Long profileId,
            BlinkRelationship lr, HashMap<String, String> pkNameMap,
            BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA,
            BformatAttr taxonomyFA, BformatAttr productIdFA,
            BformatAttr priKey1FA, MasterRepositoryObject lrMro,
            HashMap<String, String> joinColMap,
            CustomRepositoryItem thisCri, MasterDetailObject mdo)
            throws CatalogException {
        CustomRepositoryItem cri = null;
        boolean doUpdate = false;

        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.FINE,
                    "Enter - nodeValue: " + nodeValue);

            // Only non-null product key values are added, keyed 1 to 5 by position. Passing only
            // pk1 and pk3 gives {1, 3}.
            HashMap<Long, String> priKeysMap = new HashMap<Long, String>();

            if (productPk1Value != null) {
                priKeysMap.put(new Long(1), productPk1Value);
            }
            if (productPk2Value != null) {
                priKeysMap.put(new Long(2), productPk2Value);
            }
            if (productPk3Value != null) {
                priKeysMap.put(new Long(3), productPk3Value);
            }
            if (productPk4Value != null) {
                priKeysMap.put(new Long(4), productPk4Value);
            }
            if (productPk5Value != null) {
                priKeysMap.put(new Long(5), productPk5Value);
            }

            if (classificationType == 1) { // Hierarchy
                HashMap<String, String> parentJoinValues = retrieveParentJoinValues(
                        joinColMap, priKeysMap, sysMro, bsession,
                        thisCri);

                // The existing row is found under oldNodeValue, because the item still sits on its
                // old node. It is then rewritten with nodeValue in the shared update step below.
                if (operation == 1) { // UPDATE
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            oldNodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro,
                            sysSession);
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.getItem",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    doUpdate = true;
                } else if (operation == 3) { // DELETE
                    // A null or empty nodeValue deletes every snapshot item of this taxonomy. That
                    // search ignores the join columns and the node, so it is not limited to this
                    // product. Finding none is an error, not a no-op.
                    if (nodeValue == null || nodeValue.length() == 0) {
                        ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                                null, null,
                                RepositoryDataFacade.getFName(taxonomyFA),
                                taxonomyName, null, null);
                        ArrayList<CustomRepositoryItem> criList = rdf
                                .getSnapshotItems(searchCriteria, lrMro,
                                        sysSession);
                        if (criList != null && criList.size() > 0) {
                            Iterator<CustomRepositoryItem> crIter = criList
                                    .iterator();
                            while (crIter.hasNext()) {
                                CustomRepositoryItem cr = crIter.next();
                                getNewInstance().deleteItem(cr,
                                        sysSession);
                            }
                        } else {
                            String str = "Items Not found to Delete: taxonomyName = "
                                    + taxonomyName
                                    + ", nodeValue = "
                                    + nodeValue;
                            getLogger().log(Level.SEVERE,
                                    str);
                            Object[] vargs = { str };
                            throw new CatalogException(
                                    "repositoryData.facade",
                                    "repository.data.facade.error.getItem",
                                    vargs, bsession);

                        }
                    } else {
                        ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                                joinColMap, parentJoinValues,
                                RepositoryDataFacade.getFName(taxonomyNodeFA),
                                nodeValue,
                                RepositoryDataFacade.getFName(taxonomyFA),
                                taxonomyName);
                        // This call passes no mdo, unlike the update and assign lookups.
                        cri = rdf.getSnapshotItem(searchCriteria, lrMro,
                                sysSession);
                        if (cri == null) {
                            String str = "Item Not found to Delete: taxonomyName = "
                                    + taxonomyName
                                    + ", nodeValue = "
                                    + nodeValue
                                    + " pk1Value = "
                                    + productPk1Value
                                    + ", pk2Value = "
                                    + productPk2Value
                                    + ", pk3Value = "
                                    + productPk3Value
                                    + ", oldNodeValue = "
                                    + oldNodeValue;
                            getLogger().log(Level.SEVERE,
                                    str);
                            Object[] vargs = { str };
                            throw new CatalogException(
                                    "repositoryData.facade",
                                    "repository.data.facade.error.getItem",
                                    vargs, bsession);
                        }
                        getNewInstance().deleteItem(cri, sysSession);
                    }
                } else if (operation == 2) { // ASSIGN
                    // Code set node levels that are navigation cannot be assigned to
                    ProfileFacade pf = ProfileFacade.getInstance();
                    BcodeSet nodeCs = pf
                            .getCodeSet(taxonomyName, bsession);
                    BcodeSetDetail nodeCsd = pf
                            .getCodeSetDetail(nodeCs.getCodeSetId(),
                                    nodeValue, bsession);
                    // Only a navigation indicator of exactly 1 blocks assignment. If the indicator
                    // is null or the node detail is missing, assignment goes ahead.
                    if (nodeCsd != null
                            && nodeCsd.getNavigationElementInd() != null
                            && nodeCsd.getNavigationElementInd()
                                    .intValue() == 1) {
                        String str = "Cannot assign to this node: "
                                + nodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.assignToNode",
                                vargs, bsession);
                    }

                    // Make sure item (duplicate) does not exist
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            nodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    // An existing row for this product, node and taxonomy is rejected as a
                    // duplicate, so assigning twice fails instead of adding a second link.
                    CustomRepositoryItem existingCri = rdf
                            .getSnapshotItem(searchCriteria, mdo, lrMro,
                                    sysSession);
                    if (existingCri != null) {
                        String str = "Duplicate Item: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeItem.duplicateItem",
                                vargs, bsession);
                    }
                    // Assign item to selected node
                    createNewHierarchyItem(
                            joinColMap,
                            parentJoinValues,
                            taxonomyNodeFA,
                            sequenceNumFA,
                            taxonomyFA,
                            lrMro,
                            taxonomyName,
                            nodeValue,
                            sequenceNum,
                            sysSession);

                } else if (operation == 4) { // insert
                    // check to see if item exist in given hierarchy
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            nodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    cri = rdf.getSnapshotItem(searchCriteria,
                            mdo, lrMro, sysSession);
                    // Insert acts as an upsert. An existing row goes through the update step
                    // below, and only a missing row is created.
                    if (cri != null) {
                        cri.setFormatAttrHash(mdo.getFormatAttrMap());
                        doUpdate = true;
                    } else {
                        createNewHierarchyItem(
                                joinColMap,
                                parentJoinValues,
                                taxonomyNodeFA,
                                sequenceNumFA,
                                taxonomyFA,
                                lrMro,
                                taxonomyName,
                                nodeValue,
                                sequenceNum,
                                sysSession);
                    }
                }
            } else { // Tree
                // Tree mode keeps the node and sequence on the product item. Both attributes must
                // pass the snapshot check before they are written.
                if (operation == 1 || operation == 2) {
                    // UPDATE NODE or ASSIGN
                    checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro,
                            "Hierarchy Node");
                    checkForNullOrNotSnapshot(sequenceNumFA, sysMro,
                            "Sequence");
                    // A caller-supplied item skips the lookup by product keys.
                    if (thisCri == null) {
                        cri = rdf.getItem(priKeysMap, sysMro, bsession);
                    } else {
                        cri = thisCri;
                    }
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeProductTaxonomySequence",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    doUpdate = true;
                } else if (operation == 3) { // DELETE
                    checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro,
                            "Hierarchy Node");
                    if (thisCri == null) {
                        cri = rdf.getItem(priKeysMap, sysMro, bsession);
                    } else {
                        cri = thisCri;
                    }
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName
                                + ", nodeValue = "
                                + nodeValue
                                + " pk1Value = "
                                + productPk1Value
                                + ", pk2Value = "
                                + productPk2Value
                                + ", pk3Value = "
                                + productPk3Value
                                + ", oldNodeValue = "
                                + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeProductTaxonomySequence",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    // Tree delete does not remove the item. It blanks the node value and sets the
                    // sequence to 0 through the same update step.
                    nodeValue = "";
                    sequenceNum = 0;
                    doUpdate = true;
                }
            }
            // doUpdate is only set after cri was found or supplied, so a null cri here means
            // nothing was queued. Operations that matched no branch leave doUpdate false, and
            // nothing is committed.
            if (doUpdate && cri != null) {
                // The item's session is set to bsession and read back before switching. The item
                // data is then written under sysSession, and the user session is restored
                // afterwards.
                cri.setCurSession(bsession);
                HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
                formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
                formatAttrDataHash.put(sequenceNumFA.getName(), sequenceNum
                        + "");

                Bsession userSession = cri.getCurSession();

                cri.setCurSession(sysSession);

                // On same node assignment, only the sequence value is updated
                // through a stored procedure
                boolean allowTrigger = true;
                // Operation 1 reaches this check from both hierarchy and tree modes. If the old
                // and new node names match ignoring case, the node field is left alone and only
                // the sequence is changed.
                if (operation == 1) {
                    if (oldNodeValue != null 
                            && oldNodeValue.equalsIgnoreCase(nodeValue)) {
                        boolean updateItem = false;
                        String oldValue = "";
                        // Item values are keyed by "F_" plus the format attribute id, so id 42
                        // gives "F_42".
                        String key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
                        CustomFormatAttrValue cfaValue = (CustomFormatAttrValue)cri.getItemMap().get(key);
                        
                        
                        // The sequence is compared as text, so 7 becomes "7" and must match the
                        // stored string exactly.
                        String newValue = sequenceNum + "";
                        // With no stored value, the old value passed to the procedure stays "". An
                        // unchanged value skips the call entirely.
                        if (cfaValue == null) {
                            updateItem = true;
                        } else {
                            if (newValue.equals(cfaValue.getValue())) {
                                //update is not needed
                            } else {
                                updateItem = true;
                                oldValue = cfaValue.getValue();
                            }
                        }
                        if (updateItem) {
                            // The procedure receives the item id, the value key, the new value and
                            // the old value, then fixed flags, the repository id as text and two
                            // more fixed flags. It does not go through
                            // updateItemDataByFormatAttrHash.
                            CallableStatement cs =
                                    conn.prepareCall(
                                    "{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
                            cs.setInt(1, cri.getItemId().intValue());
                            cs.setString(2, key);
                            cs.setString(3, newValue + "");
                            cs.setString(4, oldValue + "");
                            cs.setInt(5, 0);
                            cs.setString(6, cri.getRepositoryId().intValue() + "");
                            cs.setInt(7, 1);
                            cs.setInt(8, 1);
                            cs.execute();
                        }
                    } else {
                        // Moving to a different node rewrites both the node and the sequence
                        // fields in one update.
                        cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
                        cri.setCurSession(userSession);
                    }
                } else {
                    cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
                    cri.setCurSession(userSession);
                }
                // Commits the connection opened by this method, after either update path.
                conn.commit();
            }
        } catch (CatalogException ce) {
            // Catalog errors pass through unchanged so their specific message keys are kept. Only
            // other exceptions are wrapped under the generic key below.
            throw ce;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    "EXCEPTION: " + e.getMessage());
            // Only pk1 is included in the wrapped error arguments. The remaining keys appear only
            // in the not-found and duplicate messages above.
            Object[] vargs = { "operation=" + operation + ", taxonomyName="
                    + taxonomyName + ", nodeValue=" + nodeValue
                    + ", productPk1Value=" + productPk1Value };
            throw new CatalogException("repositoryData.facade",
                    "repository.data.facade.error.storeProductTaxonomySequence",
                    vargs, e, bsession);
        } finally {
            // Closing only releases a connection this wrapper opened itself. Any failure while
            // closing is ignored so it cannot replace the exception already being thrown.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        getLogger().log(Level.FINE, "Exit");
    }

}
