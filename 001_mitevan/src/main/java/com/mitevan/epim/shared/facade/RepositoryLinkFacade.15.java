package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;

public class RepositoryLinkFacade extends BaseFacade {

    /**
     * Builds the production copy of a staging child link repository. The copy is appended to
     * childRepList and returned. Its operations and display attributes go only into the caller's
     * linkOperationList and linkDisplayAttrList, not onto the new object, so the caller must pass
     * those lists on when storing. Nested relationships referenced by display attributes are
     * created and stored along the way.
     */
    private BlinkChildRepository copyLinkRelationshipChildRep(ArrayList<BlinkChildRepository> childRepList,
                                                              MasterDetailObject productionChildRep, BlinkRelationship linkRel, BlinkChildRepository stagingChildLinkRep,
                                                              ArrayList<BlinkOperation> linkOperationList, ArrayList<BlinkDisplayAttr> linkDisplayAttrList,
                                                              FmtAttrManager fmtAttrMgr, Bsession bsession, Session session) throws Exception {
        BlinkChildRepository prodLinkChildRep = new BlinkChildRepository();
        // The child rep is added before it is filled in. The list holds the reference, so the
        // setters below still show up through it.
        childRepList.add(prodLinkChildRep);
        prodLinkChildRep.setBmasterRepository(productionChildRep.getMasterRepository());

        // The referenced format attribute is fetched again by id rather than shared with the
        // staging object. When the staging side has none, the production field stays unset.
        if (stagingChildLinkRep.getBformatAttrBySortFormatAttrId() != null) {
            BformatAttr sortFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingChildLinkRep.getBformatAttrBySortFormatAttrId().getFormatAttrId());
            prodLinkChildRep.setBformatAttrBySortFormatAttrId(sortFmtAttr);
        }
        if (stagingChildLinkRep.getBformatAttrByTaxonomyFmtAttrId() != null) {
            BformatAttr taxFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingChildLinkRep.getBformatAttrByTaxonomyFmtAttrId().getFormatAttrId());
            prodLinkChildRep.setBformatAttrByTaxonomyFmtAttrId(taxFmtAttr);
        }
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        if (stagingChildLinkRep.getBattrGroup() != null) {
            // Attribute group and code set are likewise reloaded by id through ProfileFacade.
            BattrGroup ag = profileFacade.getAttrGroup(stagingChildLinkRep.getBattrGroup().getAttrGroupId(), bsession);
            prodLinkChildRep.setBattrGroup(ag);
        }
        if (stagingChildLinkRep.getBcodeSet() != null) {
            BcodeSet cs = profileFacade.getCodeSet(stagingChildLinkRep.getBcodeSet().getCodeSetId(), bsession);
            prodLinkChildRep.setBcodeSet(cs);
        }

        if (stagingChildLinkRep.getBlinkOperations() != null) {
            Iterator<BlinkOperation> iter = stagingChildLinkRep.getBlinkOperations().iterator();
            while (iter.hasNext()) {
                BlinkOperation stagingOp = iter.next();
                BlinkOperation prodOp = new BlinkOperation();
                // Operations copied at child level point to the production child rep, whereas
                // relationship-level operations point to the relationship.
                prodOp.setBlinkChildRepository(prodLinkChildRep);
                prodOp.setOperationName(stagingOp.getOperationName());
                prodOp.setOperationInd(copyValue(stagingOp.getOperationInd()));
                linkOperationList.add(prodOp);
            }
        }

        if (stagingChildLinkRep.getBlinkDisplayAttrs() != null) {
            // The facade is only obtained when there are display attributes that may need nested
            // lookups.
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            Iterator<BlinkDisplayAttr> iter = stagingChildLinkRep.getBlinkDisplayAttrs().iterator();
            while (iter.hasNext()) {
                BlinkDisplayAttr stagingDa = iter.next();
                BlinkDisplayAttr prodDa = new BlinkDisplayAttr();
                // Every staging display attribute must carry a format attribute. A null one throws
                // NullPointerException here.
                BformatAttr fa = fmtAttrMgr.getFormatAttrObj(stagingDa.getBformatAttr().getFormatAttrId());
                prodDa.setBformatAttr(fa);
                prodDa.setBlinkChildRepository(prodLinkChildRep);
                prodDa.setSeqNum(copyValue(stagingDa.getSeqNum()));
                prodDa.setDisplayWidth(copyValue(stagingDa.getDisplayWidth()));

                // handle nested parent link rel
                if (stagingDa.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                    // The id must resolve to a relationship and that relationship must have a
                    // master repository. A null for either throws NullPointerException on the next
                    // lines.
                    BlinkRelationship nestedParentLinkRel =
                            getLinkRelationship(stagingDa.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), bsession);
                    BmasterRepository nestedParentLinkRep = nestedParentLinkRel.getBmasterRepository();
                    BmasterRepository productionNestedParentRep = nestedParentLinkRep;

                    // A repository flagged 1 with a partner id maps to its production partner.
                    // Otherwise the staging repository itself becomes the production side, which
                    // is the default set just above.
                    if (nestedParentLinkRep.getStagingProductionInd() != null && nestedParentLinkRep.getStagingProductionInd() == 1
                            && nestedParentLinkRep.getStagingProdPartnerRepoId() != null) {
                        MasterDetailObject productionNestedParentMdo =
                                repositoryFacade.getMasterDetail(nestedParentLinkRep.getStagingProdPartnerRepoId(), bsession);
                        productionNestedParentRep = productionNestedParentMdo.getMasterRepository();
                    }
                    // the production copy is looked up by the staging name plus " Production"
                    BlinkRelationship productionNestedParentLinkRel = getLinkRelationship(nestedParentLinkRel.getName() + " Production", bsession);
                    // An existing production relationship with the derived name is reused
                    // unchanged, and nothing from staging is copied into it. Only when none exists
                    // is a full copy built and stored here.
                    if (productionNestedParentLinkRel == null) {
                        productionNestedParentLinkRel = copyLinkRelationshipMain(nestedParentLinkRel, productionNestedParentRep, fmtAttrMgr, bsession);
                        // These fresh lists belong to the nested relationship alone. The property
                        // lists stay empty all the way into storeLinkRelationship.
                        ArrayList<BlinkChildRepository> childRepList2 = new ArrayList<BlinkChildRepository>();
                        ArrayList<BlinkOperation> linkOperationList2 = new ArrayList<BlinkOperation>();
                        ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
                        ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
                        ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
                        ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
                        ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

                        copyLinkRelationshipJoinConditions(nestedParentLinkRel, linkJoinConditionList, fmtAttrMgr, bsession);
                        copyLinkRelationshipDisplayAttrs(nestedParentLinkRel, productionNestedParentLinkRel, linkDisplayAttrList2, fmtAttrMgr, bsession,
                                                         session);
                        copyLinkRelationshipLinkOperations(nestedParentLinkRel, productionNestedParentLinkRel, linkOperationList2, fmtAttrMgr, bsession,
                                                           session);
                        // When this is null, the nested production relationship is stored with an
                        // empty child repository list.
                        BmasterRepository childRep = getChildLinkRep(nestedParentLinkRel, bsession);

                        if (childRep != null) {
                            MasterDetailObject productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(), bsession);
                            if (childRep != null && childRep.getStagingProductionInd() != null && childRep.getStagingProductionInd() == 1
                                    && childRep.getStagingProdPartnerRepoId() != null) {
                                productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getStagingProdPartnerRepoId(), bsession);
                            }

                            BlinkChildRepository stagingParentLinkRep2 = getChildLinkRepObj(nestedParentLinkRel);
                            // This recursive call handles the nested relationship's own child
                            // repository. Its output goes into the fresh "2" lists, so it never
                            // mixes with the outer caller's lists.
                            copyLinkRelationshipChildRep(childRepList2, productionChildRep2, nestedParentLinkRel, stagingParentLinkRep2,
                                                         linkOperationList2, linkDisplayAttrList2, fmtAttrMgr, bsession, session);
                        }

                        // Stores the Link Relationship...Display Attributes..Operations...

                        productionNestedParentLinkRel =
                                repositoryFacade.storeLinkRelationship(productionNestedParentLinkRel, childRepList2, linkJoinConditionList,
                                                                       linkDisplayAttrList2, linkOperationList2, newOrUpdatedPropertyList, deletedPropertyIdList,
                                                                       customPropertyRuleObjectList, bsession);
                    }
                    // This points at the relationship returned by storeLinkRelationship or found
                    // by name, never at the staging one.
                    prodDa.setBlinkRelationshipByNestedParentLinkRelId(productionNestedParentLinkRel);
                }

                // This mirrors the nested-parent handling above for the nested-child reference. A
                // change to one branch usually needs the same change in the other.
                if (stagingDa.getBlinkRelationshipByNestedChildLinkRelId() != null) {
                    BlinkRelationship nestedChildLinkRel =
                            getLinkRelationship(stagingDa.getBlinkRelationshipByNestedChildLinkRelId().getLinkRelationshipId(), bsession);
                    BmasterRepository nestedChildLinkRep = nestedChildLinkRel.getBmasterRepository();
                    BmasterRepository productionNestedChildRep = nestedChildLinkRep;

                    if (nestedChildLinkRep.getStagingProductionInd() != null && nestedChildLinkRep.getStagingProductionInd() == 1
                            && nestedChildLinkRep.getStagingProdPartnerRepoId() != null) {
                        MasterDetailObject productionNestedChildMdo = repositoryFacade.getMasterDetail(nestedChildLinkRep.getStagingProdPartnerRepoId(),
                                                                                                       bsession);
                        productionNestedChildRep = productionNestedChildMdo.getMasterRepository();
                    }
                    BlinkRelationship productionNestedChildLinkRel = getLinkRelationship(nestedChildLinkRel.getName() + " Production", bsession);
                    if (productionNestedChildLinkRel == null) {
                        productionNestedChildLinkRel = copyLinkRelationshipMain(nestedChildLinkRel, productionNestedChildRep, fmtAttrMgr, bsession);
                        ArrayList<BlinkChildRepository> childRepList2 = new ArrayList<BlinkChildRepository>();
                        ArrayList<BlinkOperation> linkOperationList2 = new ArrayList<BlinkOperation>();
                        ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
                        ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
                        ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
                        ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
                        ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

                        copyLinkRelationshipJoinConditions(nestedChildLinkRel, linkJoinConditionList, fmtAttrMgr, bsession);
                        copyLinkRelationshipDisplayAttrs(nestedChildLinkRel, productionNestedChildLinkRel, linkDisplayAttrList2, fmtAttrMgr, bsession,
                                                         session);
                        copyLinkRelationshipLinkOperations(nestedChildLinkRel, productionNestedChildLinkRel, linkOperationList2, fmtAttrMgr, bsession,
                                                           session);
                        BmasterRepository childRep = getChildLinkRep(nestedChildLinkRel, bsession);

                        if (childRep != null) {
                            MasterDetailObject productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(), bsession);
                            if (childRep != null && childRep.getStagingProductionInd() != null && childRep.getStagingProductionInd() == 1
                                    && childRep.getStagingProdPartnerRepoId() != null) {
                                productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getStagingProdPartnerRepoId(), bsession);
                            }

                            BlinkChildRepository stagingChildLinkRep2 = getChildLinkRepObj(nestedChildLinkRel);
                            copyLinkRelationshipChildRep(childRepList2, productionChildRep2, nestedChildLinkRel, stagingChildLinkRep2, linkOperationList2,
                                                         linkDisplayAttrList2, fmtAttrMgr, bsession, session);
                        }

                        // Stores the Link Relationship...Display Attributes..Operations...

                        productionNestedChildLinkRel =
                                repositoryFacade.storeLinkRelationship(productionNestedChildLinkRel, childRepList2, linkJoinConditionList,
                                                                       linkDisplayAttrList2, linkOperationList2, newOrUpdatedPropertyList, deletedPropertyIdList,
                                                                       customPropertyRuleObjectList, bsession);
                    }
                    prodDa.setBlinkRelationshipByNestedChildLinkRelId(productionNestedChildLinkRel);
                }
                // The display attribute is added only after any nested relationships it references
                // have been stored.
                linkDisplayAttrList.add(prodDa);
            }
        }
        return prodLinkChildRep;
    }

    /**
     * Appends a production copy of each join condition of linkRel to linkJoinConditionList.
     * Nothing is added when the set is null.
     */
    private void copyLinkRelationshipJoinConditions(BlinkRelationship linkRel, ArrayList<BlinkJoinCondition> linkJoinConditionList,
                                                    FmtAttrManager fmtAttrMgr, Bsession bsession) throws Exception {
        if (linkRel.getBlinkJoinConditions() != null) {
            // load the join conditions if the set is not initialized yet
            if (isSetInitialized(linkRel.getBlinkJoinConditions()) == false) {
                List<BlinkJoinCondition> jcList = getLinkJoinConditionList(linkRel.getLinkRelationshipId(), false, bsession);
                // The loaded list replaces the staging object's set in memory. Wrapping it in a
                // HashSet drops entries that are equal by the entity's equals.
                linkRel.setBlinkJoinConditions(new HashSet<BlinkJoinCondition>(jcList));
            }

            Iterator<BlinkJoinCondition> iter = linkRel.getBlinkJoinConditions().iterator();
            while (iter.hasNext()) {
                BlinkJoinCondition stagingJc = iter.next();
                // The copies carry no relationship reference here. They reach the production
                // relationship only through the list handed to storeLinkRelationship.
                BlinkJoinCondition prodJc = new BlinkJoinCondition();
                prodJc.setJoinValue(stagingJc.getJoinValue());
                BformatAttr pFmtAttr = null;
                if (stagingJc.getBformatAttrByParentFormatAttrId() != null) {
                    pFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingJc.getBformatAttrByParentFormatAttrId().getFormatAttrId());
                }
                // A null parent or child format attribute stays null in the copy.
                prodJc.setBformatAttrByParentFormatAttrId(pFmtAttr);

                BformatAttr cFmtAttr = null;
                if (stagingJc.getBformatAttrByChildFormatAttrId() != null) {
                    cFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingJc.getBformatAttrByChildFormatAttrId().getFormatAttrId());
                }
                prodJc.setBformatAttrByChildFormatAttrId(cFmtAttr);
                linkJoinConditionList.add(prodJc);
            }
        }
    }

    /**
     * Appends a production copy of each operation of linkRel to linkOperationList, bound to
     * prodLinkRel. Nothing is added when the set is null.
     */
    private void copyLinkRelationshipLinkOperations(BlinkRelationship linkRel, BlinkRelationship prodLinkRel,
                                                    ArrayList<BlinkOperation> linkOperationList, FmtAttrManager fmtAttrMgr, Bsession bsession, Session session)
            throws Exception {
        if (linkRel.getBlinkOperations() != null) {
            // load the operations if the set is not initialized yet
            if (isSetInitialized(linkRel.getBlinkOperations()) == false) {
                List<BlinkOperation> aList = getLinkOperationsList(linkRel, bsession, session);
                // The staging relationship's set is replaced in memory by the loaded operations,
                // and duplicates by equals are dropped.
                linkRel.setBlinkOperations(new HashSet<BlinkOperation>(aList));
            }

            Iterator<BlinkOperation> iter = linkRel.getBlinkOperations().iterator();
            while (iter.hasNext()) {
                BlinkOperation stagingOp = iter.next();
                BlinkOperation prodOp = new BlinkOperation();
                prodOp.setBlinkRelationship(prodLinkRel);
                prodOp.setOperationName(stagingOp.getOperationName());
                prodOp.setOperationInd(copyValue(stagingOp.getOperationInd()));
                linkOperationList.add(prodOp);
            }
        }
    }
}
