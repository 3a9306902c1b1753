/*
 * Holds five string settings that tie a repository name to a sequence attribute name, a taxonomy
 * node attribute name, a taxonomy name and a taxonomy name list. Values are only stored and
 * returned. Nothing here parses, splits or checks them, so code that needs taxonomyNameList broken
 * into parts must do that itself.
 */
package com.mitevan.epim.shared.model.extensions;

public class RepositoryProductTaxonomyObject {

    private String repositoryName = "";

    private String sequenceAttrName = "";
    private String taxonomyNodeAttrName = "";
    private String taxonomyName = "";
    private String taxonomyNameList = "";


    /**
     * Every field starts as an empty string rather than null, so a default instance can be read
     * without null checks. The throws clause still makes callers handle or declare Exception.
     */
    public RepositoryProductTaxonomyObject() throws Exception {
        this.repositoryName = "";
        this.sequenceAttrName = "";
        this.taxonomyNodeAttrName = "";
        this.taxonomyName = "";
        this.taxonomyNameList = "";
    }


    /**
     * Arguments are stored as given, so passing null leaves that field null, unlike the
     * no-argument constructor.
     */
    public RepositoryProductTaxonomyObject(String rName,
                                           String sName, String tNodeName, String tName,
                                           String tNameList) throws Exception {
        this.repositoryName = rName;
        this.sequenceAttrName = sName;
        this.taxonomyNodeAttrName = tNodeName;
        this.taxonomyName = tName;
        this.taxonomyNameList = tNameList;
    }


    public void setRepositoryName(String value) {
        this.repositoryName = value;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getSequenceAttrName() {
        return sequenceAttrName;
    }

    public void setSequenceAttrName(String value) {
        this.sequenceAttrName = value;
    }

    public void setTaxonomyNodeAttrName(String value) {
        this.taxonomyNodeAttrName = value;
    }

    public String getTaxonomyNodeAttrName() {
        return this.taxonomyNodeAttrName;
    }

    public void setTaxonomyName(String value) {
        this.taxonomyName = value;
    }

    public String getTaxonomyName() {
        return this.taxonomyName;
    }


    public void setTaxonomyNameList(String value) {
        this.taxonomyNameList = value;
    }

    public String getTaxonomyNameList() {
        return this.taxonomyNameList;
    }


}
