/*
 * Fills a parent item's attribute with the distinct values of one column in a child repository,
 * joined by commas. validate first resolves the configured child repository, child attribute,
 * child link attribute and parent link attribute in that order, and stops with false and a message
 * at the first one that is missing or cannot be found. It then reads the parent link value from
 * the item, selects the distinct child values whose link column equals it, and writes the joined
 * list into the attribute the rule is attached to. getPropertyKeyList exposes the four property
 * names the rule reads from propertyHash.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.hibernate.SessionFactory;

/**
 * This class can be configured as a business rule on a parent object.
 * It selects all distinct values of the attribute specified by Child Attribute
 * Name in the table specified by Child Repository Name, where the attribute
 * specified by Child Link Attribute Name equals the value of the attribute
 * specified by Parent Link Attribute Name on the parent object. The distinct
 * values are then written back, comma separated, to the attribute attached
 * to the business rule.
 */
public class UpdateDistinctChildValues extends BaseCustomValidationAction {
    /**
     * Static, so one manager instance is shared by every instance of this rule; it resolves
     * attribute names to format attribute objects within a profile.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    
    /**
     * These strings are the keys looked up in propertyHash, so configured property names must
     * match them character for character.
     */
    private static String PARENT_LINK_ATTRIBUTE_NAME = "Parent Link Atribute Name";
    private static String CHILD_REPO_NAME = "Child Repository Name";
    private static String CHILD_ATTRIBUTE_NAME = "Child Atribute Name";
    private static String CHILD_LINK_ATTRIBUTE_NAME = "Child Link Atribute Name";
    
    /**
     * Assigned from DataAccessManager on every validate call, just before the Hibernate session
     * wrapper is built.
     */
    private SessionFactory factory;
 
    /**
     * Keys are returned in the order child repository, child attribute, child link attribute,
     * parent link attribute.
     */
    public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
            propertyList.add(CHILD_REPO_NAME);
            propertyList.add(CHILD_ATTRIBUTE_NAME);
            propertyList.add(CHILD_LINK_ATTRIBUTE_NAME);
            propertyList.add(PARENT_LINK_ATTRIBUTE_NAME);
        return propertyList;
    }
    
    /**
     * Returns true without doing anything when attrName is null or empty, returns true after a
     * successful query even when no values are found, and returns false with errMsg filled for any
     * configuration problem or exception.
     */
    public boolean validate(String attrName, String attrValue, ItemObject itemData, 
                HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {

        getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
        
        if ((attrName == null) || (attrName.length() == 0)) {
            return true;
        }
        
        BmasterRepository childRepoObj = null; 
        BformatAttr childAttrBFA = null;
        BformatAttr childLinkAttrBFA = null;      // The link attribute in the child table
        BformatAttr parentLinkAttrBFA = null;     // The link attribute in the parent table
        
        if (childRepoObj == null) {
            String childRepoName = propertyHash.get(CHILD_REPO_NAME);
            if ((childRepoName == null) || (childRepoName.equals(""))) {
                getLogger().severe("The property " + CHILD_REPO_NAME + " has no value specified. ");
                errMsg.append("The property " + CHILD_REPO_NAME + " has no value specified. ");
                return false;
            }
            // The repository is looked up by name through the inherited bsession; a null result is
            // reported below as an invalid value rather than a missing one.
            childRepoObj = RepositoryFacade.getInstance().getMasterRepository(childRepoName, bsession);
        }
        
        if (childRepoObj == null) {
            getLogger().severe("The property " + CHILD_REPO_NAME + " has no valid value specified. ");
            errMsg.append("The property " + CHILD_REPO_NAME + " has no valid value specified. ");
            return false;
        }
        //get the detail object of this repository
        MasterDetailObject childMro = RepositoryFacade.getInstance().getMasterDetail(childRepoObj.getMasterRepositoryId(), itemData.getCurSession());
                    
        if (childAttrBFA == null) {
            String childAttrName = propertyHash.get(CHILD_ATTRIBUTE_NAME);
            if ((childAttrName == null) || (childAttrName.equals(""))) {
                getLogger().severe("The property " + CHILD_ATTRIBUTE_NAME + " has no value specified. ");
                errMsg.append("The property " + CHILD_ATTRIBUTE_NAME + " has no value specified. ");
                return false;
            }
            // The child attribute is looked up by name within the child repository's profile, so a
            // name from the parent's profile will not resolve here.
            childAttrBFA = fmtAttrManager.getFormatAttrObjByName(childMro.getMasterRepository().getBprofile().getProfileId(), childAttrName);
        }
        //if still null report error
        if (childAttrBFA == null) {
            getLogger().severe("The property " + CHILD_ATTRIBUTE_NAME + " has no valid value specified. ");
            errMsg.append("The property " + CHILD_ATTRIBUTE_NAME + " has no valid value specified. ");
            return false;
        }
            
        if (childLinkAttrBFA == null) {
            String childLinkAttrName = propertyHash.get(CHILD_LINK_ATTRIBUTE_NAME);
            if ((childLinkAttrName == null) || (childLinkAttrName.equals(""))) {
                getLogger().severe("The property " + CHILD_LINK_ATTRIBUTE_NAME + " has no value specified. ");
                errMsg.append("The property " + CHILD_LINK_ATTRIBUTE_NAME + " has no value specified. ");
                return false;
            }
            childLinkAttrBFA = fmtAttrManager.getFormatAttrObjByName(childMro.getMasterRepository().getBprofile().getProfileId(), childLinkAttrName);
        }
        if (childLinkAttrBFA == null) {
            getLogger().severe("The property " + CHILD_LINK_ATTRIBUTE_NAME + " has no valid value specified. ");
            errMsg.append("The property " + CHILD_LINK_ATTRIBUTE_NAME + " has no valid value specified. ");
            return false;
        }
        // parentLinkAttrBFA is the attribute on the parent class
        if (parentLinkAttrBFA == null) {
            String parentLinkAttrName = propertyHash.get(PARENT_LINK_ATTRIBUTE_NAME);
            if ((parentLinkAttrName == null) || (parentLinkAttrName.equals(""))) {
                getLogger().severe("The property " + PARENT_LINK_ATTRIBUTE_NAME + " has no value specified. ");
                errMsg.append("The property " + PARENT_LINK_ATTRIBUTE_NAME + " has no value specified. ");
                return false;
            }
            // Unlike the two child attributes, the parent link attribute is resolved in the
            // profile of masterDetailObject's repository, which is the parent side.
            parentLinkAttrBFA = fmtAttrManager.getFormatAttrObjByName(masterDetailObject.getMasterRepository().getBprofile().getProfileId(), parentLinkAttrName);
        }
        if (parentLinkAttrBFA == null) {
            getLogger().severe("The property " + PARENT_LINK_ATTRIBUTE_NAME + " has no valid value specified. ");
            errMsg.append("The property " + PARENT_LINK_ATTRIBUTE_NAME + " has no valid value specified. ");
            return false;
        }
        // parentLinkAttrVal is the value on the parent object
        String parentLinkAttrVal = itemData.getDataByFormatAttrName(parentLinkAttrBFA.getName());
        // Select the distinct child values linked to the parent:
        // SELECT DISTINCT <childAttrBFA.getRestrictedName()> FROM <childRepoObj.getName()> 
        // WHERE (<childLinkAttrBFA.getRestrictedName()> = parentLinkAttrVal)
        PreparedStatement st = null;
        ResultSet rs = null;
         
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            this.factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            
            // Only the link value is passed as a parameter; the column and table names come from
            // the resolved attribute and repository objects and are concatenated into the SQL
            // text.
            String countQuery = "SELECT DISTINCT " + childAttrBFA.getRestrictedName() + 
                                " FROM  " + childRepoObj.getName() + 
                                " WHERE " +
                                "(" + childLinkAttrBFA.getRestrictedName() + " = ?)";
            st = conn.prepareStatement(countQuery);
            st.setString(1, parentLinkAttrVal);
            rs = st.executeQuery();
            // Null column values are skipped and the rest are joined by commas in result order,
            // e.g. rows "A", null, "B" give "A,B".
            String updatedVal = "";
            if (rs != null) {
                while (rs.next()) {
                    String value = rs.getString(1);
                    if (!rs.wasNull()) {
                        if (updatedVal.length() > 0)
                            updatedVal += ",";
                        updatedVal += value;
                    }
                }
                rs.close();
            }
            st.close();
            // Commits on the custom connection after the read-only query and before the item is
            // updated.
            conn.commit();
            // When no non-null values are found the attribute is left unchanged, so an earlier
            // value is not cleared.
            if ((updatedVal != null) && (updatedVal.length() > 0)) {
                HashMap<String, String> attrToValMap = new HashMap<String, String>();
                attrToValMap.put(attrName, updatedVal);
                // The update is keyed by attrName, the attribute the rule is attached to, not by
                // the child attribute's name.
                itemData.updateItemDataByFormatAttrHash(attrToValMap);
            }
        } catch (Exception ex) {
            // Any failure while connecting, querying or updating ends the rule with false, with
            // the exception message appended to errMsg.
            getLogger().severe(ex);
            errMsg.append(ex.getMessage());
            return false;
        } finally {
                // Cleanup errors are ignored so they cannot replace the result already decided;
                // the session and connection are closed only if they were opened locally.
                if (rs != null) { try { rs.close(); } catch (Exception e) {} }
                if (st != null) { try { st.close(); } catch (Exception e) {} }
                try { if (chSession != null) chSession.closeIfLocal(); }
                catch (Exception e) {}
                try { if (customConnection != null) customConnection.closeIfLocal(); }
                catch (Exception e) {}
            }
        // Reached after success, including the case where no child values matched.
        return true;
    }
}
