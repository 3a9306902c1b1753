/*
 * Contract for a workflow condition check. doCondition tests an attribute expression against a
 * master-detail object and entity ids, with named parameters, and returns a boolean.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.ArrayList;
import java.util.HashMap;

public interface CustomWorkFlowConditionInterface {


    public boolean doCondition(MasterDetailObject md, Long iEntityType, ArrayList<Long> iEntityIds, String attrExprString, int oParamIndex, HashMap<String, String> parameters, Bsession sess) throws Exception;
    
}
