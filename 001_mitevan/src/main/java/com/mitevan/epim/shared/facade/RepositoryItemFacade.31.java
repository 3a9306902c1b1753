package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade {

  private SessionFactory factory;

  private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  /**
   * Stores each product sequence of the list, or hands a large batch for an unchanged
   * linked-repository node to an import job and returns that job's id.
   */
  public Long storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, String taxonomyName,
      String nodeValue, List<CustomProductSequenceObject> customProductSequenceList, String oldNodeValue,
      long operation, int classificationType) throws CatalogException {
    CustomHibernateSession chSession = null;
    getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);

    String errMsg = "";
    String largeSequenceListSizeStr = envMgr.getConfig("repo.reorder.largeSequenceListSizeForImportJob", "500");
    int largeSequenceListSize = 500;
    Long returnJobId = null;

    try {
      chSession = new CustomHibernateSession(factory);
      chSession.getSession();

      MasterDetailObject mdo = null;

      // A missing or unparsable setting leaves the default of 500 in place. A parsed value is
      // narrowed to int.
      if (largeSequenceListSizeStr != null) {
        try {
          Long val = new Long(largeSequenceListSizeStr);
          largeSequenceListSize = val.intValue();
        } catch (Exception e) {
          // if we can't convert to an Int, use the default.
        }
      }

      // A null or empty list stores nothing and returns null.
      if (customProductSequenceList != null && customProductSequenceList.size() > 0) {
        // The import job is used only when all four hold: more items than the threshold, operation
        // 1, an unchanged node (compared ignoring case, so "A1" and "a1" match) and classification
        // type 1. With the default threshold, 501 items qualify and 500 do not.
        if (customProductSequenceList.size() > largeSequenceListSize && operation == 1
            && oldNodeValue.equalsIgnoreCase(nodeValue) && classificationType == 1) {
          returnJobId = storeProductTaxonomySequenceImportJob(bsession, mro, taxonomyName, nodeValue,
              customProductSequenceList, classificationType);
        } else {
          // Repository, profile and attribute lookups run under the system user session. The
          // caller's session is used only for join columns, the child link id, security and
          // errors.
          RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
          Bsession sysSession = DataAccessHelper.getSystemUserSession();

          MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository()
              .getMasterRepositoryId(), sysSession);

          Long profileId = findProfileId(sysMro);
          BlinkRelationship lr = null;

          if (classificationType == 1) {
            lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
          }

          HashMap<String, String> pkNameMap = rdf.findPkAttrNames(sysMro, lr, taxonomyName, true,
              RepositoryDataFacade.FIND_PK_ATTR_NAME_ALL, sysSession);
          // These lookups use the master repository's profile. They are kept only for
          // classification type 0, since type 1 replaces them.
          BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
          BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

          BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
          HashMap<String, String> joinColMap = null;
          BformatAttr taxonomyFA = null;
          BformatAttr productIdFA = null;
          MasterRepositoryObject lrMro = null;

          if (classificationType == 1) {
            joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);

            Long mrId = rdf.getChildLinkRepId(lr, bsession);
            lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
            // From here on, profileId refers to the linked repository's profile. The four lookups
            // below depend on this reassignment, and they replace the values looked up from the
            // master profile above.
            profileId = findProfileId(lrMro);

            mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);

            taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
            taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
            productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
            sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
            // Each labelled check runs only after all four attributes have been looked up. The
            // label names the role checked on the linked repository.
            checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
            checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
            checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
            checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
          } else {
            ProfileFacade profileFacade = ProfileFacade.getNewInstance();
            BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, sysSession);

            taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());

            // The permission check runs only for non-linked taxonomies and uses the caller's
            // session. A null or empty security map skips the check entirely.
            HashMap<Long, AttrSecurityObject> attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                mro.getMasterRepository().getMasterRepositoryId(), 0, bsession);

            if (attrSecurityMap != null && attrSecurityMap.size() > 0) {
              AttrSecurityObject attrSecurityObject = attrSecurityMap.get(taxonomyNodeFA.getFormatAttrId());

              boolean canEdit = attrSecurityObject.getCanWrite();

              if (!canEdit) {
                getLogger().log(Level.SEVERE, "User does not have the permission to perform this operation");
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.noEditPermission",
                    null, bsession);
              }
            }

            mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
          }

          // Each item is stored on its own. A failure only appends its message to errMsg, so later
          // items are still attempted. Messages are concatenated with no separator.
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
              storeProductTaxonomySequence(bsession, mro, taxonomyName, nodeValue, productPk1Value, productPk2Value,
                  productPk3Value, productPk4Value, productPk5Value, sequenceNum, oldNodeValue, operation,
                  classificationType, sysSession, sysMro, profileId, lr, pkNameMap, taxonomyNodeFA, sequenceNumFA,
                  taxonomyFA, productIdFA, priKey1FA, lrMro, joinColMap, thisCri, mdo);
            } catch (Exception ex) {
              errMsg += ex.getMessage();
            }
          }
        }// else
      }

      // Thrown only after every item has been attempted. Items that succeeded earlier are not
      // undone here.
      if (errMsg != null && errMsg.length() > 0) {
        getLogger().log(Level.SEVERE, errMsg);
        Object[] vargs = { errMsg };
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
            vargs, bsession);
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, e.getMessage());
      Object[] vargs = { e.getMessage() };
      throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
          vargs, bsession);
    } finally {
      // Close failures are ignored so they cannot replace the method's result or its exception.
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) {
      }
    }

    // Logged only on normal completion.
    getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
    // Null unless the import-job path was taken.
    return returnJobId;
  }

  /**
   * Single-item variant. It sets classification type 1 when the taxonomy is a link-relationship
   * taxonomy and otherwise keeps 0. It then repeats the list method's setup and stores one item
   * with no CustomRepositoryItem. It has no attribute security check and never hands work to an
   * import job.
   */
  public void storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, String taxonomyName,
      String nodeValue, String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value,
      String productPk5Value, long sequenceNum, String oldNodeValue, long operation) throws CatalogException {
    int classificationType = 0;
    getLogger().log(Level.FINE, "Enter - taxonomyName: " + taxonomyName);

    try {
      MasterDetailObject mdo = null;

      boolean isLinkRel = rdf.isLinkRelTaxonomy(mro.getMasterRepository().getBprofile(), taxonomyName, bsession);
      if (isLinkRel) {
        classificationType = 1;
      }

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      Bsession sysSession = DataAccessHelper.getSystemUserSession();

      MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository()
          .getMasterRepositoryId(), sysSession);

      Long profileId = findProfileId(sysMro);
      BlinkRelationship lr = null;

      if (classificationType == 1) {
        lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
      }

      HashMap<String, String> pkNameMap = rdf.findPkAttrNames(sysMro, lr, taxonomyName, true,
          RepositoryDataFacade.FIND_PK_ATTR_NAME_ALL, sysSession);
      BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
      BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

      BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
      HashMap<String, String> joinColMap = null;
      BformatAttr taxonomyFA = null;
      BformatAttr productIdFA = null;
      MasterRepositoryObject lrMro = null;

      if (classificationType == 1) {
        joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);

        Long mrId = rdf.getChildLinkRepId(lr, bsession);
        lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
        profileId = findProfileId(lrMro);

        mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);

        taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
        taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
        productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
        sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
        checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
        checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
        checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
        checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
      } else {
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, sysSession);

        taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());

        mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
      }

      storeProductTaxonomySequence(bsession, mro, taxonomyName, nodeValue, productPk1Value, productPk2Value,
          productPk3Value, productPk4Value, productPk5Value, sequenceNum, oldNodeValue, operation, classificationType,
          sysSession, sysMro, profileId, lr, pkNameMap, taxonomyNodeFA, sequenceNumFA, taxonomyFA, productIdFA,
          priKey1FA, lrMro, joinColMap, null, mdo);
    } catch (Exception e) {
      // Any failure is rethrown under the getTaxonomyNodeValueForItem key with the taxonomy name
      // as its argument. The original exception is kept as the cause.
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

      Object[] vargs = { taxonomyName };
      throw new CatalogException("repositoryData.facade", "getTaxonomyNodeValueForItem", vargs, e, bsession);
    }
  }

}
