package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.ArrayList;
import java.util.HashMap;

public class CodeSetUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance(); //code set facade
	private PropertyFacade propf_ = PropertyFacade.getInstance(); //property facade
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance(); //repository facade

	/**
	 * Updates the code set detail with the provided info.
	 * 
	 * @param codeSetDetailId
	 * @param newCodeSetDetail
	 * @param repoIdList
	 * @param bs
	 * @throws Exception
	 */
	public void updateCodeSetDetail(Long codeSetDetailId, CodeSetDetailDTO newCodeSetDetail, 
			ArrayList<Long> repoIdList, Bsession bs) throws Exception {
		BcodeSetDetail bObj = new BcodeSetDetail();
		//check if value to be copied is null
		if(newCodeSetDetail == null){
			throw new InvalidParamException("Call update codeset detail with null value");
		}
		//make sure repository exists. otherwise throw exception
		if(repoIdList != null){
			// Every repository id must resolve before anything is copied or stored. The first
			// missing one aborts the update, and a null list skips the check.
			for(Long id : repoIdList){
				MasterRepositoryObject repo = rf_.getMasterRepository(id, bs);
				if(repo == null){
					throw new ObjNotFoundException("Repository", id);
				}
			}
		}
		//copy the basic fields into the code set detail
		DtoCopyUtil.copyObj(newCodeSetDetail, bObj, newCodeSetDetail.getCodeSetId(), bs);
		// This is set after the copy, so the given id overrides any id copied from the DTO.
		bObj.setCodeSetDetailId(codeSetDetailId);
		boolean clearCache = true;
		ArrayList<BpropertyValue> propValues = null;
		ArrayList<BpropertyValue> replaceValues = new ArrayList<BpropertyValue>();
		HashMap<Long, Bproperty> idPropMap = new HashMap<Long, Bproperty>();
		//modify property value table if codesetdetail has property values set up
		if(bObj.getBproperties() != null && bObj.getBproperties().isEmpty() == false){
			//collect the given values of the known properties
			HashMap<Long, String> propNameValueMap = new HashMap<Long, String>();
			for(Bproperty curBproperty : bObj.getBproperties()){
				// Only properties named in the DTO's map go into replaceValues. A map value that
				// is not a String fails the cast below.
				if(newCodeSetDetail.getPropertyMap().containsKey(curBproperty.getPropertyName())){
					propNameValueMap.put(curBproperty.getPropertyId(), 
							(String) newCodeSetDetail.getPropertyMap().get(curBproperty.getPropertyName()));
					idPropMap.put(curBproperty.getPropertyId(), curBproperty);
				}
			}
			//get already set property values for this code set detail
			propValues = 
					(ArrayList<BpropertyValue>) propf_.getPropertyValueList("BcodeSetDetail", bObj.getCodeSetDetailId(), bs);
			//mark repeated properties to be replaced
			for(BpropertyValue bpropertyValue : propValues){
				// A stored value whose property was also given in the request is rebuilt with its
				// own propertyValueId, so the store overwrites that row instead of adding a second
				// one. Its entry is then dropped from the map, leaving only properties that have
				// no stored value yet.
				if(propNameValueMap.containsKey(bpropertyValue.getBproperty().getPropertyId())){
					//corresponding property already existed
					BpropertyValue temp = new BpropertyValue();
					temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
					temp.setBproperty(bpropertyValue.getBproperty());
					temp.setObjectType(bpropertyValue.getObjectType());
					temp.setObjectId(bpropertyValue.getObjectId());
					temp.setPropertyValue(propNameValueMap.get(bpropertyValue.getBproperty().getPropertyId()));
					temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
					replaceValues.add(temp);
					//remove the duplicates from the name value map
					propNameValueMap.remove(bpropertyValue.getBproperty().getPropertyId());
				}
			}
			//process left over objects in property name value map as new objects
			if(propNameValueMap.isEmpty() == false){
				// Each key left here has no stored value, so it is sent with a null id as a new
				// row. idPropMap always holds these keys because both maps are filled together.
				for(Long currentKey : propNameValueMap.keySet()){
					String s = propNameValueMap.get(currentKey);
					BpropertyValue setProp = new BpropertyValue();
					setProp.setPropertyValue(s);
					setProp.setObjectType("BcodeSetDetail");
					setProp.setObjectId(codeSetDetailId);
					setProp.setBproperty(idPropMap.get(currentKey) );
					setProp.setPropertyValueId(null);
					replaceValues.add(setProp);
				}
			}
		}
		// replaceValues is empty when the detail has no properties.
		pf_.storeCodeSetDetail(bObj, replaceValues, null, bs, clearCache);
		newCodeSetDetail.setCodeSetDetailId(codeSetDetailId);
	}
}
