package com.mitevan.epim.restservice.controller.util;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.controller.AdminController;
import com.mitevan.epim.restservice.controller.CodeSetController;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.CodeSetBasicDTO;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.CodeSetLevelDTO;
import com.mitevan.epim.restservice.model.ItemInfoDTO;
import com.mitevan.epim.restservice.model.JobDTO;
import com.mitevan.epim.restservice.model.JobHistoryDTO;
import com.mitevan.epim.restservice.model.ProfileDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.ServerPropertyDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomCodeSetObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.hibernate.collection.internal.PersistentSet;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;

// Static helpers that copy shared model objects into their DTO counterparts.
public class ObjCopyUtil {
	static ZoneId zoneId = ZoneId.systemDefault();

	/**
	 * Null gives false; otherwise the low 32 bits decide, so 0 gives false and 1 or -1 gives true.
	 */
	private static Boolean getBooleanValue( Long value ) {
		Boolean booleanValue = false;

		if( value == null) return booleanValue;

		if( value.intValue() == 0 ) booleanValue = false ;
		else                        booleanValue = true;

		return booleanValue;
	}

	public static JobDTO copyObj(Bjob srcObj) throws Exception {
		if( srcObj == null ) return null;

		JobDTO newObj = new JobDTO();
		// Same-named properties are copied first, and the fields whose names differ are then set
		// by hand.
		BeanUtils.copyProperties(srcObj, newObj);

		if( srcObj.getBmasterRepository() != null )
			newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
		// The job type code is boxed into a Long for the DTO.
		newObj.setJobType( new Long(srcObj.getJobTypeCode()) );
		newObj.setServer(srcObj.getAppserverJndi());
		newObj.setJobData(srcObj.getAdditionalXmlData());

		// Timestamps become LocalDateTime values; null times stay unset.
		if (srcObj.getNextExecutionTime() != null)
			newObj.setNextExecutionTime(srcObj.getNextExecutionTime().toLocalDateTime());

		if (srcObj.getStartTime() != null)
			newObj.setStartTime(srcObj.getStartTime().toLocalDateTime());

		return newObj;
	}

	public static ServerPropertyDTO copyObj(BserverProperty srcObj) throws Exception {
		if( srcObj == null ) return null;

		ServerPropertyDTO newObj = new ServerPropertyDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		return newObj;
	}

	public static JobHistoryDTO copyObj(BjobHistory srcObj) throws Exception {
		if( srcObj == null ) return null;

		JobHistoryDTO newObj = new JobHistoryDTO();

		// Job fields go in first so that the history copy below can override them; a history
		// without a job still gets its own fields and defaults.
		if (srcObj.getBjob() != null) {
			Bjob job = srcObj.getBjob();
			BeanUtils.copyProperties(job, newObj);
			newObj.setJobStatus(job.getStatus());
			newObj.setJobTypeCode(new Long(job.getJobTypeCode()));

			if (job.getNextExecutionTime() != null)
				newObj.setNextExecutionTime(job.getNextExecutionTime().toLocalDateTime());

			if (job.getStartTime() != null)
				newObj.setStartTime(job.getStartTime().toLocalDateTime());

			if (job.getStartTime() != null)
				newObj.setStartTime(job.getStartTime().toLocalDateTime());

			if (job.getNextExecutionTime() != null)
				newObj.setNextExecutionTime(job.getNextExecutionTime().toLocalDateTime());

			if (srcObj.getJobDate() != null)
				newObj.setJobTime(srcObj.getJobDate().toLocalDateTime());
		}
		// This copy runs after the job copy, so wherever the history and the job share a property
		// name, the history value wins.
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setHistoryStatus(srcObj.getStatus());
		newObj.setJobdate(srcObj.getJobDate());

		if (srcObj.getJobDate() != null)
			newObj.setJobTime(srcObj.getJobDate().toLocalDateTime());

		// A null counter is reported as 0; non-null counts come through the bulk copy above.
		if (srcObj.getNumAttrErrors() == null)
			newObj.setNumAttrErrors(0L);
		if (srcObj.getNumAttrUpdates() == null)
			newObj.setNumAttrUpdates(0L);
		if (srcObj.getNumDeletes() == null)
			newObj.setNumDeletes(0L);
		if (srcObj.getNumErrors() == null)
			newObj.setNumErrors(0L);
		if (srcObj.getNumInserts() == null)
			newObj.setNumInserts(0L);
		if (srcObj.getNumItemErrors() == null)
			newObj.setNumItemErrors(0L);
		if (srcObj.getNumItemUpdates() == null)
			newObj.setNumItemUpdates(0L);
		if (srcObj.getNumUpdates() == null)
			newObj.setNumUpdates(0L);

		if (srcObj.getBmasterRepository() != null) {
			newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
		}

		String errorFileName = "";
		int endIdx = 0;

		// A non-null status from JobHistoryObject replaces the job status set from the job above.
		JobHistoryObject jho = new JobHistoryObject(srcObj.getBjob(), srcObj);
		if (jho.getJobStatus() != null)
			newObj.setJobStatus(jho.getJobStatus());

		// Derives the error file name from the first dot: "items.csv" gives "items_log.csv",
		// "a.b.csv" gives "a_log.csv", and "data" or ".hidden" (dot at index 0) get "_log.csv"
		// appended whole. Filename wins over logfile, names starting with "Fail" are skipped, and
		// if neither qualifies the error file name is left as the bulk copies set it.
		if (newObj.getFilename() != null && !newObj.getFilename().startsWith("Fail")) {
			endIdx = newObj.getFilename().indexOf(".");
			if( endIdx > 0 )
				errorFileName = newObj.getFilename().substring(0, endIdx) + "_log.csv";
			else
				errorFileName = newObj.getFilename() + "_log.csv";
			newObj.setErrorFileName(errorFileName);
		} else if (newObj.getLogfile() != null && !newObj.getLogfile().startsWith("Fail")) {
			endIdx = newObj.getLogfile().indexOf(".");
			if( endIdx > 0 )
				errorFileName = newObj.getLogfile().substring(0, endIdx) + "_log.csv";
			else
				errorFileName = newObj.getLogfile() + "_log.csv";
			newObj.setErrorFileName(errorFileName);
		}

		return newObj;
	}

	public static CodeSetBasicDTO copyObj(BcodeSet srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetBasicDTO newObj       = new CodeSetBasicDTO();

		BeanUtils.copyProperties( srcObj, newObj );
		newObj.setLangHashInDto( srcObj );
		newObj.setCreatedByName( srcObj.getCreatedByLogin() );
		newObj.setLastUpdateByName( srcObj.getLastUpdateByLogin() );
		if( srcObj.getBcodeSetType() != null ){
			newObj.setCodeSetTypeId(srcObj.getBcodeSetType().getCodeSetTypeId());
		}

		if( srcObj.getCreationDatetime() != null ){
		   newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if( srcObj.getLastUpdateDatetime() != null ){
		   newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		if( srcObj.getCsMetadataRepoId() != null){
			newObj.setCsMetaDataRepoId(srcObj.getCsMetadataRepoId());
		}

		if( srcObj.getOwnerUseInd() != null) {
			newObj.setOwnerUseInd(srcObj.getOwnerUseInd());
		}

		// methodOn records the call to build the self link; it does not run the controller method.
		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetById( srcObj.getCodeSetId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBproperties() != null ){
			// Skip lazy collections that have not been fetched yet
			if( !(srcObj.getBproperties() instanceof PersistentSet)
					|| ((PersistentSet)srcObj.getBproperties()).wasInitialized()){
				newObj.setPropertyList(new ArrayList<PropertyDTO>());
				for( Bproperty bObj : srcObj.getBproperties() ){
					newObj.getPropertyList().add(copyObj( bObj ));
				}
			}
		}

		// Levels are copied in iteration order, and a null level collection leaves the level list
		// unset.
		if( srcObj.getBcodeSetLevels() != null ){
			ArrayList<CodeSetLevelDTO> objList = new ArrayList<CodeSetLevelDTO>();
			newObj.setCodeSetLevelList( objList );
			for(BcodeSetLevel level : srcObj.getBcodeSetLevels() ){

				CodeSetLevelDTO obj = copyObj(level);
				objList.add( obj );
			}
		}

		return newObj;
	}

	/**
	 * Same mapping as the BcodeSet overload, except that no property list is copied.
	 */
	public static CodeSetBasicDTO copyObj(CustomCodeSetObject srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetBasicDTO newObj       = new CodeSetBasicDTO();

		BeanUtils.copyProperties( srcObj, newObj );
		newObj.setLangHashInDto( srcObj );
		newObj.setCreatedByName( srcObj.getCreatedByLogin() );
		newObj.setLastUpdateByName( srcObj.getLastUpdateByLogin() );
		if( srcObj.getBcodeSetType() != null ){
			newObj.setCodeSetTypeId(srcObj.getBcodeSetType().getCodeSetTypeId());
		}

		if( srcObj.getCreationDatetime() != null ){
		   newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if( srcObj.getLastUpdateDatetime() != null ){
		   newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		if( srcObj.getCsMetadataRepoId() != null){
			newObj.setCsMetaDataRepoId(srcObj.getCsMetadataRepoId());
		}

		if( srcObj.getOwnerUseInd() != null) {
			newObj.setOwnerUseInd(srcObj.getOwnerUseInd());
		}

		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetById( srcObj.getCodeSetId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBcodeSetLevels() != null ){
			ArrayList<CodeSetLevelDTO> objList = new ArrayList<CodeSetLevelDTO>();
			newObj.setCodeSetLevelList( objList );
			for(BcodeSetLevel level : srcObj.getBcodeSetLevels() ){

				CodeSetLevelDTO obj = copyObj(level);
				objList.add( obj );
			}
		}

		return newObj;
	}

	public static CodeSetDetailDTO copyObj(BcodeSetDetail srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetDetailDTO newObj = new CodeSetDetailDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		// Called for its effect on srcObj before the language hash is copied; its return value is
		// not used here.
		srcObj.getAllLangTranslations(true);
		newObj.setLangHashInDto( srcObj );

		if( srcObj.getNavigationElementInd() != null ){
			newObj.setNavElementInd( srcObj.getNavigationElementInd() );
		}

		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetDetailById( srcObj.getCodeSetDetailId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId() );
		}

		// Keyed by property name: properties without values are absent, and if a property has
		// several values, the last one iterated is kept.
		HashMap<String,String> propHash = new HashMap<String,String>();
		if( srcObj.getBproperties() != null ){
			new ArrayList<>();
			for( Bproperty bObj : srcObj.getBproperties() ){
				PropertyDTO prop = copyObj( bObj );
				if( bObj.getBpropertyValues() != null ){
					for( BpropertyValue value : bObj.getBpropertyValues() ){
						propHash.put( prop.getName(), value.getPropertyValue() );
					}
				}
			}
		}

		newObj.setPropertyMap(propHash);

		return newObj;
	}

	public static CodeSetDetailDTO copyObj(BcodeSetDetail srcObj, ArrayList<BpropertyValue> propValueList) throws Exception {
		if( srcObj == null ) return null;

		CodeSetDetailDTO newObj = new CodeSetDetailDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetDetailById( srcObj.getCodeSetDetailId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId() );
		}

		// Unlike the single-argument overload, a missing indicator is reported as 0 here.
		if( srcObj.getNavigationElementInd() != null ){
			newObj.setNavElementInd( srcObj.getNavigationElementInd() );
		} else {
			newObj.setNavElementInd( new Long(0) );
		}

		HashMap<String,HashMap<String,String>> langHash;

		langHash = srcObj.getAllLangTranslations(true);

		// Only the "description" translations are exposed; a null or empty translation map leaves
		// descMlang unset.
		if( langHash != null && langHash.size() > 0 ){
			newObj.setDescMlang(langHash.get("description"));
		}

		HashMap<String,String> propHash = new HashMap<String,String>();
		if( propValueList != null ){
			// Each value must have a Bproperty; a later value for the same property name replaces
			// an earlier one.
			for( BpropertyValue bpv : propValueList) {
				String propertyName = bpv.getBproperty().getPropertyName();
				String s = propHash.get(propertyName);
				propHash.put( propertyName, bpv.getPropertyValue());
			}
		}
		newObj.setPropertyMap(propHash);

		return newObj;
	}

	/**
	 * The group ids are copied only when detail is true; every group user must have a group.
	 */
	public static UserDTO copyObj(Buser srcObj, boolean detail) throws Exception {
		if( srcObj == null ) return null;

		UserDTO newObj = new UserDTO();
		BeanUtils.copyProperties( srcObj, newObj );
		// Only 1 maps to true; any other non-null value maps to false, and null leaves the DTO
		// default.
		if( srcObj.getLdapInd() != null){
			newObj.setLdapInd( srcObj.getLdapInd()==1?true:false );
		}

		if( srcObj.getSecurityContextUserInd() != null){
			newObj.setSecurityContextUserInd( srcObj.getSecurityContextUserInd()==1?true:false );
		}

		// Populate the group association
		if (detail && srcObj.getBgroupUsers() != null ) {
			ArrayList<Long> groupIdList = new ArrayList<Long>();

			for (BgroupUser groupUser : srcObj.getBgroupUsers() ) {
				groupIdList.add(groupUser.getBgroup().getGroupId());
			}

			newObj.setGroupIdList(groupIdList);
		}

		// The self link always points at the non-detail form of the user.
		Link link = linkTo(methodOn(AdminController.class).getUserById( srcObj.getUserId(), false )).withSelfRel();
		newObj.add( link );

		return newObj;
	}

	/**
	 * Only same-named properties are copied.
	 */
	public static CodeSetLevelDTO copyObj(BcodeSetLevel srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetLevelDTO newObj = new CodeSetLevelDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		return newObj;
	}

	public static PropertyDTO copyObj(Bproperty srcObj) throws Exception {
		if( srcObj == null ) return null;

		PropertyDTO newObj = new PropertyDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		// Copy the fields whose names differ from the DTO's
		newObj.setName(srcObj.getPropertyName());
		newObj.setValue(srcObj.getDefaultValue());
		newObj.setSequence(srcObj.getSequenceNum());
		newObj.setSize(srcObj.getPropertySize());
		newObj.setPrecision(srcObj.getPropertyPrecision());
		newObj.setScale(srcObj.getPropertyScale());
		newObj.setSequence(srcObj.getSequenceNum());

		// The code set id is set only when the property is tied to a code set.
		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
		}

		return newObj;
	}

	/**
	 * Returns null for null input and an empty map for an empty collection. Each value must have a
	 * Bproperty, and a repeated property name keeps the last value.
	 */
	public static HashMap<String,String> copyObj(Collection<BpropertyValue> srcObjList) throws Exception {
		if( srcObjList == null ) return null;

		HashMap<String,String> newObj = new HashMap<String,String>();
		for (BpropertyValue value : srcObjList) {
			newObj.put(value.getBproperty().getPropertyName(),value.getPropertyValue());
		}

		return newObj;
	}

	public static RuleMappingDTO copyObj(BruleMapping srcObj) throws Exception {
		if( srcObj == null ) return null;

		RuleMappingDTO newObj = new RuleMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		// The rule id is set only when a rule is attached.
		if( srcObj.getBrule() != null ){
			newObj.setRuleId(srcObj.getBrule().getRuleId());
		}

		return newObj;

	}

	/**
	 * System users get editable rows regardless of the source flag.
	 */
	public static ItemInfoDTO copyObj(CustomFormatAttrValue srcObj, boolean isSystemUser) throws Exception
	{
		if( srcObj == null ) return null;

		ItemInfoDTO newObj = new ItemInfoDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setErrorList(srcObj.getErrorList());
		newObj.setErrorRuleLevelList(srcObj.getErrorRuleLevelList());
		if( isSystemUser ) newObj.setEditable(true);
		else newObj.setEditable(srcObj.getIsEditable());
		newObj.setStatic(srcObj.getIsStatic());

		return newObj;
	}

	public static ProfileDTO copyObj(Bprofile srcObj, boolean detail) throws Exception{
		if( srcObj == null ) return null;

		ProfileDTO newObj = new ProfileDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		newObj.setAttrChgFinaInd(srcObj.getChangesCommittedInd());

		if( srcObj.getCreationDatetime() != null ){
		   newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if( srcObj.getLastUpdateDatetime() != null ){
		   newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

	    newObj.setLangHashInDto(srcObj);

		// An empty attribute set leaves the attribute list unset, while an empty property set
		// yields an empty list.
		if(detail) {
			// Copy and Populate the list of Attribute(s)
			if (srcObj.getBformatAttrs() != null && srcObj.getBformatAttrs().size() != 0) {
				List<AttributeDTO> attrList = new ArrayList<AttributeDTO>();

				for (BformatAttr attr : srcObj.getBformatAttrs()) {
					attrList.add(copyObj(attr));
				}

				newObj.setAttrList(attrList);
			}

			if (srcObj.getBproperties() != null) {
				ArrayList<PropertyDTO> objList = new ArrayList<PropertyDTO>();
				newObj.setPropertyList(objList);
				for (Bproperty bObj : srcObj.getBproperties()) {
					PropertyDTO obj = copyObj(bObj);
					objList.add(obj);
				}
				return newObj;
			}
		}
		return newObj;
	}

}
