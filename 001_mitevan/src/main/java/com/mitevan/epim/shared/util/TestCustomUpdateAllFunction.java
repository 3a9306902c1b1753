package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.Date;
import java.util.HashMap;

public class TestCustomUpdateAllFunction extends BaseCustomUpdateAllFunction
{
	public TestCustomUpdateAllFunction()
	{
	}
		

	/**
	 * Initializes the custom update all function. Nothing to set up for this test.
	 */
	public boolean doInit(Bsession bsession) 
	{
		// Always succeeds; there is no state to set up.
		return true;				
	}
	
	/**
	 * Calculates the value of the target calculated attribute.
	 * @param repository MasterRepositoryObject of the form/repository
	 * @param formatAttrIdToObjMap HashMap of formatAttr in the form, the key is the id and
	 * the value is the BformatAttr object.
	 * @param formatAttrNameToObjMap HashMap of formatAttr in the form, the key is the attr
	 * name and the value is the BformatAttr object.
	 * @param itemId The itemId of the item to do the calculation for
	 * @param curFmtAttrSysIdStr The formatAttrSysId of the target calculated attribute
	 * @param itemChangedKeyValMap All changed keyVals
	 * @param bsession bsession object
	 * @return map from the target formatAttrSysId to the calculated value
	 */
	public HashMap<String, String> doCalculation(MasterRepositoryObject repository,
							 		  	  	     HashMap<Long, BformatAttr> formatAttrIdToObjMap,
							 				     HashMap<String, BformatAttr> formatAttrNameToObjMap,
							 				     Long itemId,
							 				     String curFmtAttrSysIdStr,
								                 HashMap<String, String> itemChangedKeyValMap,
								                 Bsession bsession)
		throws Exception
	{		    
		
		HashMap<String, String> calAttrMap = new HashMap<String, String>();
		
		// repository, both attribute maps, itemId and itemChangedKeyValMap must be non-null, since
		// each is dereferenced here.
		System.out.println("Repository Name = " + repository.getMasterRepository().getName() +
			" formatAttrIdToObjMap size = " + formatAttrIdToObjMap.size() +
			" formatAttrNameToObjMap size = " + formatAttrNameToObjMap.size() +
			" itemId = " + itemId.toString() +
			" curFmtAttrSysIdStr = " + curFmtAttrSysIdStr +
			" itemChangedKeyValMap size = " + itemChangedKeyValMap.size());
				
		//calculate the value for the target custom calculated attribute
		Date curDate = new Date();
		String val = curDate.toString();		
		// The result holds exactly one entry, keyed by the target attribute id passed in. Its
		// value changes with the current time on every call, and the other arguments are only
		// printed.
		calAttrMap.put(curFmtAttrSysIdStr,  "Test Custom Update All - " + val);
		return calAttrMap;
	}


}
