/*
 * A plain mutable holder, with no logic of its own, for a snapshot table name, a
 * MasterRepositoryObject and six field roles: hierarchy name, node value, id, parent id, sequence
 * number and link path. Each role is held twice, once as a name string and once as a BformatAttr.
 * A smaller set with the prodRepo prefix holds another table name, a name string and an attribute
 * for a link. The valid flag and errMsg carry a status alongside the data, and useCatalogRepo is a
 * separate boolean switch.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;

/**
 * This class represents the repoInfo data object
 *
 */

public class CatalogRepoInfo {

    private String snapShotTableName = null;
    private MasterRepositoryObject repo = null;
    /**
     * Each Fname string here is paired with the BformatAttr of the same prefix further down. The
     * setters update the two halves independently, so nothing keeps a pair consistent.
     */
    private String hierarchyNameFname = null;
    private String nodeValueFname = null;
    private String idFname = null;
    private String parentIdFname = null;
    private String seqNumFname = null;
    private String linkPathFname = null;
    /**
     * All attribute fields start null and stay null until set, so readers must check them before
     * use.
     */
    private BformatAttr hierarchyNameAttr = null;
    private BformatAttr nodeValueAttr = null;
    private BformatAttr idAttr = null;
    private BformatAttr parentIdAttr = null;
    private BformatAttr seqNumAttr = null;
    private BformatAttr linkPathAttr = null;
    /**
     * Starts true, so an object reads as valid unless setValid(false) is called. errMsg is a
     * separate field that setValid neither sets nor clears.
     */
    private boolean valid = true;
    private String errMsg = null;
    /**
     * The prodRepo fields form their own trio of table name, name string and attribute, and do not
     * depend on the six role pairs above.
     */
    private String prodRepoSnapShotTableName = null;
    private String prodRepoLinkAttrFname = null;
    private BformatAttr prodRepoLinkAttr = null;
    /**
     * Defaults to false. Like every field here, it changes only through its setter, with no check
     * against the other fields.
     */
    private boolean useCatalogRepo = false;



    public String getSnapShotTableName() {
        return snapShotTableName;
    }

    public void setSnapShotTableName(String snapShotTableName) {
        this.snapShotTableName = snapShotTableName;
    }

    public MasterRepositoryObject getRepo() {
        return repo;
    }

    public void setRepo(MasterRepositoryObject repo) {
        this.repo = repo;
    }

    public String getHierarchyNameFname() {
        return hierarchyNameFname;
    }

    public void setHierarchyNameFname(String hierarchyNameFname) {
        this.hierarchyNameFname = hierarchyNameFname;
    }

    public String getNodeValueFname() {
        return nodeValueFname;
    }

    public void setNodeValueFname(String nodeValueFname) {
        this.nodeValueFname = nodeValueFname;
    }

    public String getIdFname() {
        return idFname;
    }

    public void setIdFname(String idFname) {
        this.idFname = idFname;
    }

    public String getParentIdFname() {
        return parentIdFname;
    }

    public void setParentIdFname(String parentIdFname) {
        this.parentIdFname = parentIdFname;
    }

    public String getSeqNumFname() {
        return seqNumFname;
    }

    public void setSeqNumFname(String seqNumFname) {
        this.seqNumFname = seqNumFname;
    }

    public String getLinkPathFname() {
        return linkPathFname;
    }

    public void setLinkPathFname(String linkPathFname) {
        this.linkPathFname = linkPathFname;
    }

    public BformatAttr getHierarchyNameAttr() {
        return hierarchyNameAttr;
    }

    public void setHierarchyNameAttr(BformatAttr hierarchyNameAttr) {
        this.hierarchyNameAttr = hierarchyNameAttr;
    }

    public BformatAttr getNodeValueAttr() {
        return nodeValueAttr;
    }

    public void setNodeValueAttr(BformatAttr nodeValueAttr) {
        this.nodeValueAttr = nodeValueAttr;
    }

    public BformatAttr getIdAttr() {
        return idAttr;
    }

    public void setIdAttr(BformatAttr idAttr) {
        this.idAttr = idAttr;
    }

    public BformatAttr getParentIdAttr() {
        return parentIdAttr;
    }

    public void setParentIdAttr(BformatAttr parentIdAttr) {
        this.parentIdAttr = parentIdAttr;
    }

    public BformatAttr getSeqNumAttr() {
        return seqNumAttr;
    }

    public void setSeqNumAttr(BformatAttr seqNumAttr) {
        this.seqNumAttr = seqNumAttr;
    }

    public BformatAttr getLinkPathAttr() {
        return linkPathAttr;
    }

    public void setLinkPathAttr(BformatAttr linkPathAttr) {
        this.linkPathAttr = linkPathAttr;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }



    public String getProdRepoSnapShotTableName() {
        return prodRepoSnapShotTableName;
    }

    public void setProdRepoSnapShotTableName(String prodRepoSnapShotTableName) {
        this.prodRepoSnapShotTableName = prodRepoSnapShotTableName;
    }

    public String getProdRepoLinkAttrFname() {
        return prodRepoLinkAttrFname;
    }

    public void setProdRepoLinkAttrFname(String prodRepoLinkAttrFname) {
        this.prodRepoLinkAttrFname = prodRepoLinkAttrFname;
    }

    public boolean isUseCatalogRepo() {
        return useCatalogRepo;
    }

    public void setUseCatalogRepo(boolean useCatalogRepo) {
        this.useCatalogRepo = useCatalogRepo;
    }

    public BformatAttr getProdRepoLinkAttr() {
        return prodRepoLinkAttr;
    }

    public void setProdRepoLinkAttr(BformatAttr prodRepoLinkAttr) {
        this.prodRepoLinkAttr = prodRepoLinkAttr;
    }






}
