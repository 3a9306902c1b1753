/*
 * Reduces a BuserPrefLinkAttrGroup to the name of its attribute group, leaving attrGroupName null
 * when no group is attached.
 */
package com.mitevan.epim.shared.model.extensions;

public class UserPrefLinkAttrGroupXmlObj {

    private String attrGroupName;

    public String getAttrGroupName() {
        return this.attrGroupName;
    }

    public void setAttrGroupName(String name) {
        this.attrGroupName = name;
    }


    /**
     * Exceptions, including the one a null uplag causes, are caught and printed, and the name
     * keeps its previous value.
     */
    public void loadObject(com.mitevan.epim.shared.model.BuserPrefLinkAttrGroup uplag) {
        try {

            if (uplag.getBattrGroup() != null) this.attrGroupName = uplag.getBattrGroup().getName();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
