package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to update each values in the attribute with the value in specified codeset
 * codeset should have two colums, couln[0] is codeDescription, colum[1] is code name 
 * for example, if Brand is IBM, and codeset has an entry with codeDescription=IBM, code=001,
 * value of brand will be replaced with 001
 * this class is implemented as validation on attribute, call it at save time
 */
public class UpdateItemValidationAction extends BaseCustomValidationAction {
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private ProfileFacade profileFacade = ProfileFacade.getInstance();
    /**
     * Filled on the first call and reused by later calls on this instance. Codeset edits made
     * after that call are not seen.
     */
    private HashMap<String, String> codeHash = null;
    
    public UpdateItemValidationAction() {
        super();
    }
    
    /**
     * This rule takes no properties. The codeset name comes from the config property
     * validate.update.value.codeset.name.
     */
    public Collection<String> getPropertyKeyList() throws Exception {
        return null;
    }
    
    public boolean validate(String attrName, String attrValue, ItemObject itemData, 
                HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
        
        // An empty name or value has nothing to translate, so it passes unchanged.
        if ((attrName == null) || (attrName.length() == 0)) 
            return true;
        if ((attrValue == null) || (attrValue.length() == 0)) {
            return true;
        }
        String updateCodeSetName = envMgr.getConfigProperty("validate.update.value.codeset.name");
        if (updateCodeSetName == null) {
            errMsg.append("Can not find validate.update.value.codeset.name in config file");
            return false;
        }
        if (codeHash == null) {
            BcodeSet codeSet = profileFacade.getCodeSet(updateCodeSetName, itemData.getCurSession());
            if (codeSet == null) {
                errMsg.append("Codeset " + updateCodeSetName + " does not exist");
                return false;
            }
            // codeset should have only two colums.
            // first one is codeDescription, second one is code
            List<BcodeSetDetail> codeList = profileFacade.getCodeSetDetailList(codeSet.getCodeSetId(), itemData.getCurSession());
            Iterator<BcodeSetDetail> iter = codeList.iterator();
            codeHash = new HashMap<String, String>();
            while (iter.hasNext()) {
                BcodeSetDetail codeDetail = iter.next();
                // If two entries share a description, the later one in the list wins.
                codeHash.put((codeDetail).getDescription(), codeDetail.getCode());
            }
        }
        // Only an exact, whole-value match on a description is replaced. Any other value is left
        // as entered and still passes.
        if (codeHash.containsKey(attrValue)) 
            itemData.updateItemDataByFormatAttrName(attrName, codeHash.get(attrValue));
        return true;
    }
}
