/*
 * Converts persistence-layer model objects (jobs, code sets, users, profiles, attributes,
 * repositories, links, templates, security filters) into REST DTOs, mostly through static copyObj
 * overloads that the compiler picks by parameter type. Most overloads return null for a null
 * source, copy same-named properties with Spring's BeanUtils.copyProperties, and then set renamed
 * fields by hand. They also flatten related entities to their ids, turn date values into
 * LocalDateTime with toLocalDateTime(), and add a HATEOAS self link built from a controller
 * method. Child collections are converted by calling the matching overload once per element, so
 * nested graphs such as rule to conditions or export-template node to linked nodes are built
 * recursively. The only shared state is the static zoneId used to shift pending-request dates to
 * UTC. A few converters ask DataAccessHelper or SecurityFacade about the session user and blank or
 * drop data that user may not see.
 */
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
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.GroupDTO;
import com.mitevan.epim.restservice.model.GroupExtDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.RepoAttributeDTO;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIFormatAttr;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIGroup;
import java.util.LinkedHashMap;
import java.util.Set;
import com.mitevan.epim.restservice.controller.RepositoryController;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ConditionDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.LinkChildRepositoryDTO;
import com.mitevan.epim.restservice.model.LinkDisplayAttrDTO;
import com.mitevan.epim.restservice.model.LinkOperationDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchConfigAttrDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.UserPrefDisplayAttrDTO;
import com.mitevan.epim.restservice.model.UserPrefSortAttrDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Map;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import com.mitevan.epim.restservice.model.CustomRepositoryRowDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.LinkJoinConditionDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.NamedEventAttrDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventDetailDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Iterator;
import com.mitevan.epim.restservice.model.CodeSetTypeDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.HomeConfigDTO;
import com.mitevan.epim.restservice.model.HomeWidgetDTO;
import com.mitevan.epim.restservice.model.HomeWidgetPropertyDTO;
import com.mitevan.epim.restservice.model.ItemHistoryDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomDynAssocAttrMapObj;
import java.io.StringReader;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import com.mitevan.epim.restservice.controller.TemplateController;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.ExportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ExportTemplateWithSecurityDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.restservice.model.AttrSecurityFilterDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterMappingDTO;
import com.mitevan.epim.restservice.model.DynCodeSetSubsetDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ImportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterAttrDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.restservice.model.ObjSecurityDTO;
import com.mitevan.epim.restservice.model.ObjectSecurityObjectDTO;
import com.mitevan.epim.restservice.model.UserLangDTO;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import com.mitevan.epim.restservice.model.BdesignElementDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.GetGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.restservice.model.RepositoryFolderListDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import org.apache.struts.util.LabelValueBean;

// Static helpers that copy shared model objects into their DTO counterparts.
public class ObjCopyUtil {
	/**
	 * Read once, when the class loads, from the JVM default zone. The named-event converters treat
	 * stored effective and expiration dates as wall-clock times in this zone before shifting them
	 * to UTC, so a change to the default zone after startup does not reach these conversions.
	 */
	static ZoneId zoneId = ZoneId.systemDefault();

	/**
	 * Turns a nullable numeric indicator into a Boolean. Null and zero give false and any other
	 * value gives true, so callers can pass raw indicator columns without a null check.
	 * copyObjToAttr uses it for the searchable, drill-down and index flags of a repository
	 * attribute mapping.
	 */
	private static Boolean getBooleanValue( Long value ) {
		Boolean booleanValue = false;

		if( value == null) return booleanValue;

		if( value.intValue() == 0 ) booleanValue = false ;
		else                        booleanValue = true;

		return booleanValue;
	}

	/**
	 * Builds a JobDTO from a Bjob. The bean copy fills the same-named fields, and the following
	 * lines set the fields whose DTO names differ: the repository id taken from the master
	 * repository, the job type, the server taken from the JNDI name and the job data taken from
	 * the additional XML. A job with no master repository keeps whatever repository id the bean
	 * copy left.
	 */
	public static JobDTO copyObj(Bjob srcObj) throws Exception {
		if( srcObj == null ) return null;

		JobDTO newObj = new JobDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		if( srcObj.getBmasterRepository() != null )
			newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
		newObj.setJobType( new Long(srcObj.getJobTypeCode()) );
		newObj.setServer(srcObj.getAppserverJndi());
		newObj.setJobData(srcObj.getAdditionalXmlData());

		// Both times are converted only when present, because toLocalDateTime would fail on null.
		// The conversion keeps the wall-clock value and drops any zone, unlike the UTC shift used
		// for named events.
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

	/**
	 * Builds a JobHistoryDTO from a history row and, when present, its job. Job fields are copied
	 * first and the history row is copied over them, so for any property name the two beans share,
	 * the history value is what the client sees. Null counters are then defaulted, and an
	 * error-log file name is derived from the output or log file name.
	 */
	public static JobHistoryDTO copyObj(BjobHistory srcObj) throws Exception {
		if( srcObj == null ) return null;

		JobHistoryDTO newObj = new JobHistoryDTO();

		if (srcObj.getBjob() != null) {
			Bjob job = srcObj.getBjob();
			// This copy runs before the history copy on purpose. Values taken from the job survive
			// only for properties that BjobHistory does not also carry. The job status is set by
			// hand so that it lands in jobStatus rather than in the status field that both beans
			// share.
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

			// Set here and again after the history copy, so jobTime is filled from the history
			// date whether or not a job is attached.
			if (srcObj.getJobDate() != null)
				newObj.setJobTime(srcObj.getJobDate().toLocalDateTime());
		}
		// Overwrites same-named job values with history values. The history status goes to
		// historyStatus, which keeps it apart from the job status set above.
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setHistoryStatus(srcObj.getStatus());
		newObj.setJobdate(srcObj.getJobDate());

		if (srcObj.getJobDate() != null)
			newObj.setJobTime(srcObj.getJobDate().toLocalDateTime());

		// Each null counter becomes 0, so clients receive numbers for every counter. Counters that
		// are not null already came through the bean copy.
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

		// Holds the derived log name. It stays empty and is not applied when neither file name
		// qualifies.
		String errorFileName = "";
		int endIdx = 0;

		// JobHistoryObject combines the job and the history row into a status. A non-null status
		// replaces the job status copied earlier, and a null one leaves it in place.
		JobHistoryObject jho = new JobHistoryObject(srcObj.getBjob(), srcObj);
		if (jho.getJobStatus() != null)
			newObj.setJobStatus(jho.getJobStatus());

		// The file name is preferred, and the log file name is used only when the file name is
		// null or starts with "Fail". The text up to the first dot gets "_log.csv" appended. For
		// example, "items.v2.csv" has its first dot at index 5 and gives "items_log.csv", and
		// "export" with no dot gives "export_log.csv". ".hidden" has its dot at index 0, which is
		// not greater than 0, so it gives ".hidden_log.csv".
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

	/**
	 * Builds a CodeSetBasicDTO from a BcodeSet, including creator and updater logins, the type id,
	 * timestamps, a self link, properties and levels. Properties are converted only when the
	 * collection is not a Hibernate set that is still unloaded. The levels are converted without
	 * that check.
	 */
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

		// methodOn records the getCodeSetById call on a proxy, and linkTo turns it into the self
		// URI. The controller method is not executed here.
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

		// The list is attached to the DTO before it is filled, so it is the same list instance
		// that receives the converted levels. A code set whose level collection is empty gets an
		// empty list, not null.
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
	 * The same conversion as the BcodeSet overload but for the extended code-set object, which
	 * supplies the same getters. This overload builds no property list, so propertyList stays as
	 * the bean copy left it.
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

	/**
	 * Builds a CodeSetDetailDTO from a detail row. Translations, the navigation flag, the self
	 * link and the parent code-set id are filled, and the properties are flattened into a
	 * name-to-value map.
	 */
	public static CodeSetDetailDTO copyObj(BcodeSetDetail srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetDetailDTO newObj = new CodeSetDetailDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		// getAllLangTranslations(true) runs on the source before setLangHashInDto copies its
		// language data, and its return value is not used here.
		srcObj.getAllLangTranslations(true);
		newObj.setLangHashInDto( srcObj );

		// Only a non-null navigation indicator is copied. Otherwise the DTO keeps what the bean
		// copy set, which differs from the two-argument overload, where null becomes 0.
		if( srcObj.getNavigationElementInd() != null ){
			newObj.setNavElementInd( srcObj.getNavigationElementInd() );
		}

		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetDetailById( srcObj.getCodeSetDetailId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId() );
		}

		// The map is keyed by the property name from the converted PropertyDTO. Every value of
		// every property is put in turn, so if a property has values "a" then "b" in iteration
		// order, the map holds "b". A property with no values adds no key at all.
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

	/**
	 * Variant used when the caller already loaded the property values. The values come from
	 * propValueList instead of the detail's own properties, the navigation indicator defaults to
	 * 0, and only the "description" translations are exposed through descMlang.
	 */
	public static CodeSetDetailDTO copyObj(BcodeSetDetail srcObj, ArrayList<BpropertyValue> propValueList) throws Exception {
		if( srcObj == null ) return null;

		CodeSetDetailDTO newObj = new CodeSetDetailDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		Link link = linkTo(methodOn(CodeSetController.class).getCodeSetDetailById( srcObj.getCodeSetDetailId() )).withSelfRel();
		newObj.add( link );

		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId() );
		}

		if( srcObj.getNavigationElementInd() != null ){
			newObj.setNavElementInd( srcObj.getNavigationElementInd() );
		} else {
			newObj.setNavElementInd( new Long(0) );
		}

		HashMap<String,HashMap<String,String>> langHash;

		// The language hash is keyed by field name and then by language. When it is null or empty,
		// descMlang is left unset rather than set to an empty map.
		langHash = srcObj.getAllLangTranslations(true);

		if( langHash != null && langHash.size() > 0 ){
			newObj.setDescMlang(langHash.get("description"));
		}

		HashMap<String,String> propHash = new HashMap<String,String>();
		if( propValueList != null ){
			// Each value must reference its property, because the property name becomes the key.
			// With two values for the same property name, the later one in the list wins.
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
	 * Builds a UserDTO. The two indicators become true only for the value 1, and any other
	 * non-null value gives false. A null indicator leaves the DTO field untouched. When detail is
	 * true, the user's group ids are collected, and every BgroupUser must have a non-null group.
	 */
	public static UserDTO copyObj(Buser srcObj, boolean detail) throws Exception {
		if( srcObj == null ) return null;

		UserDTO newObj = new UserDTO();
		BeanUtils.copyProperties( srcObj, newObj );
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

		// The self link always targets the non-detailed user view (false), whatever detail was
		// requested here.
		Link link = linkTo(methodOn(AdminController.class).getUserById( srcObj.getUserId(), false )).withSelfRel();
		newObj.add( link );

		return newObj;
	}

	/**
	 * Plain bean copy of a code-set level. Every field of CodeSetLevelDTO that has a same-named,
	 * assignable source property is filled, and nothing else is set.
	 */
	public static CodeSetLevelDTO copyObj(BcodeSetLevel srcObj) throws Exception {
		if( srcObj == null ) return null;

		CodeSetLevelDTO newObj = new CodeSetLevelDTO();
		BeanUtils.copyProperties( srcObj, newObj );

		return newObj;
	}

	/**
	 * Builds a PropertyDTO. The bean copy covers matching names, and the explicit setters map the
	 * prefixed source names (propertyName, defaultValue, sequenceNum, propertySize, precision,
	 * scale) onto the short DTO names. The code-set id is flattened when a code set is attached.
	 */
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

		if( srcObj.getBcodeSet() != null ){
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
		}

		return newObj;
	}

	/**
	 * Flattens property values into a name-to-value map. A null collection gives null rather than
	 * an empty map, every value must reference its property, and with a repeated property name the
	 * last value iterated wins.
	 */
	public static HashMap<String,String> copyObj(Collection<BpropertyValue> srcObjList) throws Exception {
		if( srcObjList == null ) return null;

		HashMap<String,String> newObj = new HashMap<String,String>();
		for (BpropertyValue value : srcObjList) {
			newObj.put(value.getBproperty().getPropertyName(),value.getPropertyValue());
		}

		return newObj;
	}

	/**
	 * Bean copy of a rule mapping, plus the owning rule flattened to its id when present.
	 */
	public static RuleMappingDTO copyObj(BruleMapping srcObj) throws Exception {
		if( srcObj == null ) return null;

		RuleMappingDTO newObj = new RuleMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		if( srcObj.getBrule() != null ){
			newObj.setRuleId(srcObj.getBrule().getRuleId());
		}

		return newObj;

	}

	/**
	 * Builds the per-attribute info entry used in UI item responses. Errors and rule levels are
	 * copied explicitly. A system user gets editable=true whatever the attribute's own flag says,
	 * while other users receive the attribute's isEditable value.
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

	/**
	 * Builds a ProfileDTO. attrChgFinaInd is fed from changesCommittedInd, and the timestamps and
	 * translations are always copied. With detail, attributes are converted only when the
	 * collection is non-empty, so an empty collection leaves attrList unset rather than empty. The
	 * property list, in contrast, is created whenever the collection is non-null.
	 */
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


	/**
	 * Builds an AttrTabDTO with its translations. Attribute groups are converted only when
	 * includeDedail is true and the tab has a group collection. Both branches return the same
	 * object, so the flag controls only whether attrGroupList is filled.
	 */
	public static AttrTabDTO copyObj(BattrTab srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrTabDTO newObj = new AttrTabDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		if (includeDedail && srcObj.getBattrGroups() != null) {
			ArrayList<AttrGroupDTO> objList = new ArrayList<>();
			newObj.setAttrGroupList(objList);
			for (BattrGroup bObj : srcObj.getBattrGroups()) {
				AttrGroupDTO obj = copyObj(bObj);
				objList.add(obj);
			}

			return newObj;
		} else {
			return newObj;
		}
	}

	/**
	 * Builds an AttrGroupDTO with translations and its tab id. The group must belong to a tab,
	 * because getBattrTab() is dereferenced without a null check.
	 */
	public static AttrGroupDTO copyObj(BattrGroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrGroupDTO newObj = new AttrGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setAttrTabId(srcObj.getBattrTab().getAttrTabId());

		return newObj;
	}

	/**
	 * Builds an AttrGroupDTO from an editor UI group, mapping id, groupDesc and seqNum onto the
	 * DTO names. The presence of getAttrList decides whether a list is built, while the entries
	 * come from getCurDisplayAttrList. Each displayed attribute is looked up in repoObj's mapping
	 * hash by format attribute id, and an id with no mapping adds a null entry, because
	 * copyObjToAttr returns null for null.
	 */
	public static AttrGroupDTO copyObj(UIGroup srcObj, MasterDetailObject repoObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrGroupDTO newObj = new AttrGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getGroup() != null) {
			newObj.setLangHashInDto(srcObj.getGroup());
		}

		newObj.setAttrGroupId(srcObj.getId());
		newObj.setDescription(srcObj.getGroupDesc());
		newObj.setSequenceNum(srcObj.getSeqNum());

		if (srcObj.getAttrList() != null && srcObj.getAttrList().size() != 0) {
			List<AttributeDTO> attrList = new ArrayList<>();
			for (UIFormatAttr attr : srcObj.getCurDisplayAttrList()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = repoObj
						.getBrepositoryFmtAttrMappingHash().get(attr.getBformatAttr().getFormatAttrId());
				attrList.add(copyObjToAttr(fmtAttrMapping));
			}
			newObj.setAttrList(attrList);
			return newObj;
		} else {
			return newObj;
		}
	}

	/**
	 * Builds a RepoAttributeDTO from a repository attribute mapping. The three indicator flags
	 * come from the mapping through getBooleanValue, so null or 0 gives false. Everything else
	 * comes from the mapped format attribute, which must be non-null.
	 */
	public static RepoAttributeDTO copyObjToAttr(BrepositoryFmtAttrMapping srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		RepoAttributeDTO newObj = new RepoAttributeDTO();
		newObj.setSearchableInd(getBooleanValue(srcObj.getSearchableInd()));
		newObj.setDrillDownInd(getBooleanValue(srcObj.getDrillDownInd()));
		newObj.setIndexedInd(getBooleanValue(srcObj.getCreateIndexInd()));

		BformatAttr formatAttr = srcObj.getBformatAttr();

		BeanUtils.copyProperties(formatAttr, newObj);
		newObj.setLangHashInDto(formatAttr);
		// An attribute bound to a code set is reported with multiLangSupportInd 0, overriding the
		// copied value.
		if (formatAttr.getBcodeSet() != null) {
			newObj.setMultiLangSupportInd(0l);
		}

		// attrType starts at 0, becomes 1 when staticInd is 0, and becomes 2 when dynAttrInd is 1.
		// The dynamic test runs last, so staticInd 0 together with dynAttrInd 1 ends as 2. A null
		// staticInd with a null dynAttrInd stays 0.
		newObj.setAttrType(new Long(0));

		if (formatAttr.getStaticInd() != null && formatAttr.getStaticInd().equals(new Long(0))) {
			newObj.setAttrType(new Long(1));
		}

		if (formatAttr.getDynAttrInd() != null && formatAttr.getDynAttrInd().equals(new Long(1))) {
			newObj.setAttrType(new Long(2));
		}

		// The remaining setters flatten related entities (code set, attribute group, dynamic
		// association, association group, business-key group) to their ids. Each one is set only
		// when the related entity is present.
		newObj.setAttributeId(formatAttr.getFormatAttrId());

		BcodeSet bCodeSet = formatAttr.getBcodeSet();
		if (bCodeSet != null) {
			newObj.setCodeSetId(bCodeSet.getCodeSetId());
		}

		BattrGroup bAttrGrp = formatAttr.getBattrGroup();
		if (bAttrGrp != null) {
			newObj.setAttrGroupId(bAttrGrp.getAttrGroupId());
		}

		BdynAssoc dynAssocObj = formatAttr.getBdynAssoc();
		if (dynAssocObj != null) {
			newObj.setDynAssocId(dynAssocObj.getDynAssocId());
		}

		BassocGroup bAssocGrp = formatAttr.getBassocGroup();
		if (bAssocGrp != null) {
			newObj.setAssocGroupId(bAssocGrp.getAssocGroupId());
		}

		BbusKeyGroup bBusGrp = formatAttr.getBbusKeyGroup();
		if (bBusGrp != null) {
			newObj.setBusKeyGroupId(bBusGrp.getBusKeyGroupId());
		}

		return newObj;
	}

	/**
	 * Builds an AttributeDTO from a format attribute, using the same rules as copyObjToAttr
	 * without the mapping flags. multiLangSupportInd is forced to 0 for code-set attributes,
	 * attrType is 0, 1 or 2 with the dynamic test last, and related entities are reduced to ids
	 * when present.
	 */
	public static AttributeDTO copyObj(BformatAttr srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttributeDTO newObj = new AttributeDTO();

		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		if (srcObj.getBcodeSet() != null) {
			newObj.setMultiLangSupportInd(0l);
		}

		newObj.setAttributeId(srcObj.getFormatAttrId());

		newObj.setAttrType(new Long(0));

		if (srcObj.getStaticInd() != null && srcObj.getStaticInd().equals(new Long(0))) {
			newObj.setAttrType(new Long(1));
		}

		if (srcObj.getDynAttrInd() != null && srcObj.getDynAttrInd().equals(new Long(1))) {
			newObj.setAttrType(new Long(2));
		}

		BattrGroup bag = srcObj.getBattrGroup();
		if (bag != null) {
			newObj.setAttrGroupId(bag.getAttrGroupId());
		}

		if (srcObj.getBcodeSet() != null) {
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
		}

		if (srcObj.getBdynAssoc() != null) {
			newObj.setDynAssocId(srcObj.getBdynAssoc().getDynAssocId());
		}

		if (srcObj.getBassocGroup() != null) {
			newObj.setAssocGroupId(srcObj.getBassocGroup().getAssocGroupId());
		}

		if (srcObj.getBbusKeyGroup() != null) {
			newObj.setBusKeyGroupId(srcObj.getBbusKeyGroup().getBusKeyGroupId());
		}

		if (srcObj.getFormatAttrId() != null) {
			int decimalPlaces = srcObj.getFormatAttrId().intValue();
		}

		return newObj;

	}

	/**
	 * Builds a GroupDTO with translations, converted timestamps and a self link to the admin group
	 * endpoint.
	 */
	public static GroupDTO copyObj(Bgroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		GroupDTO newObj = new GroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		Link link = linkTo(methodOn(AdminController.class).getGroupById(srcObj.getGroupId())).withSelfRel();
		newObj.add(link);

		return newObj;
	}

	/**
	 * Like the GroupDTO conversion, but it also carries the group's read, edit and delete flags.
	 */
	public static GroupExtDTO copyExtObj(Bgroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		GroupExtDTO newObj = new GroupExtDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		newObj.setCanRead(srcObj.getCanRead());
		newObj.setCanEdit(srcObj.getCanEdit());
		newObj.setCanDelete(srcObj.getCanDelete());

		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		Link link = linkTo(methodOn(AdminController.class).getGroupById(srcObj.getGroupId())).withSelfRel();
		newObj.add(link);

		return newObj;
	}

	/**
	 * Builds an ItemDTO and its itemDataMap of name to string value. fmtAttrFnameSet picks the
	 * entries: null keeps every attribute but no record-level field, and otherwise only the listed
	 * keys appear. forUI keeps null values and also adds itemInfoMap, and isSystemUser is passed
	 * on to the info entries so that every one is editable.
	 */
	public static ItemDTO copyObj(CustomRepositoryItem srcObj, Set<String> fmtAttrFnameSet, boolean forUI,
			boolean isSystemUser) throws Exception {
		if (srcObj == null) {
			return null;
		}

		ItemDTO newObj = new ItemDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setHasError(srcObj.getHasErrorInd());
		newObj.setGlobalInd((long) srcObj.getGlobalInd());

		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		if (srcObj.getAttrLastUpdateDatetime() != null) {
			newObj.setAttrLastUpdateDatetime(srcObj.getAttrLastUpdateDatetime().toLocalDateTime());
		}

		if (srcObj.getStateUpdateTime() != null) {
			newObj.setStateUpdateTime(srcObj.getStateUpdateTime().toLocalDateTime());
		}

		// A self link is added only for a saved item. A null or zero item id, as with an unsaved
		// item, gets no link. The test uses intValue().
		Link link = null;
		if (srcObj.getItemId() != null && srcObj.getItemId().intValue() != 0) {
			link = linkTo(
					methodOn(ItemController.class).getItemById(srcObj.getItemId(), null, srcObj.getRepositoryId(), false, false, false))
							.withSelfRel();
			newObj.add(link);
		}

		// Record-level fields are added only when their id is requested in fmtAttrFnameSet
		LinkedHashMap<String, String> itemDataHash = new LinkedHashMap<>();//it needs to be ordered for consistence
		// Each record-level key is the decimal string of a negative number, for example "-100".
		// Most values are stringified with a null check, so a missing value stays null.
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-100))) {
			itemDataHash.put(String.valueOf(-100),
					srcObj.getHasErrorInd() == null ? null : srcObj.getHasErrorInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-101))) {
			itemDataHash.put(String.valueOf(-101),
					srcObj.getIsDuplicate() == null ? null : srcObj.getIsDuplicate().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-102))) {
			itemDataHash.put(String.valueOf(-102), srcObj.getMessageId());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-103))) {
			itemDataHash.put(String.valueOf(-103), srcObj.getTransactionId());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-104))) {
			itemDataHash.put(String.valueOf(-104),
					srcObj.getCreationDatetime() == null ? null : srcObj.getCreationDatetime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-105))) {
			itemDataHash.put(String.valueOf(-105),
					srcObj.getLastUpdateDatetime() == null ? null : srcObj.getLastUpdateDatetime().toString());
		}
		// createdBy, lastUpdateBy and attrLastUpdateBy go through String.valueOf instead of the
		// null check used for the other record-level fields.
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-107))) {
			itemDataHash.put(String.valueOf(-107), String.valueOf(srcObj.getCreatedBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-108))) {
			itemDataHash.put(String.valueOf(-108), String.valueOf(srcObj.getLastUpdateBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-109))) {
			itemDataHash.put(String.valueOf(-109), srcObj.getExternalSessionInfo());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-111))) {
			itemDataHash.put(String.valueOf(-111),
					srcObj.getRecordState() == null ? null : srcObj.getRecordState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-112))) {
			itemDataHash.put(String.valueOf(-112),
					srcObj.getProductionState() == null ? null : srcObj.getProductionState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-113))) {
			itemDataHash.put(String.valueOf(-113),
					srcObj.getWorkflowState() == null ? null : srcObj.getWorkflowState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-115))) {
			itemDataHash.put(String.valueOf(-115),
					srcObj.getAttrLastUpdateDatetime() == null ? null : srcObj.getAttrLastUpdateDatetime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-116))) {
			itemDataHash.put(String.valueOf(-116), String.valueOf(srcObj.getAttrLastUpdateBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-117))) {
			itemDataHash.put(String.valueOf(-117),
					srcObj.getOverallErrorInd() == null ? null : srcObj.getOverallErrorInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-118))) {
			itemDataHash.put(String.valueOf(-118),
					srcObj.getValidationLevelInd() == null ? null : srcObj.getValidationLevelInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-120))) {
			itemDataHash.put(String.valueOf(-120), srcObj.getModifyAction());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-121))) {
			itemDataHash.put(String.valueOf(-121), srcObj.getStateUpdateMsg());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-122))) {
			itemDataHash.put(String.valueOf(-122),
					srcObj.getStateUpdateTime() == null ? null : srcObj.getStateUpdateTime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-141))) {
			itemDataHash.put(String.valueOf(-141),
					srcObj.getHasErrorInd1() == null ? null : srcObj.getHasErrorInd1().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-142))) {
			itemDataHash.put(String.valueOf(-142),
					srcObj.getHasErrorInd2() == null ? null : srcObj.getHasErrorInd2().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-143))) {
			itemDataHash.put(String.valueOf(-143),
					srcObj.getHasErrorInd3() == null ? null : srcObj.getHasErrorInd3().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-144))) {
			itemDataHash.put(String.valueOf(-144),
					srcObj.getHasErrorInd4() == null ? null : srcObj.getHasErrorInd4().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-145))) {
			itemDataHash.put(String.valueOf(-145),
					srcObj.getHasErrorInd5() == null ? null : srcObj.getHasErrorInd5().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-151))) {
			itemDataHash.put(String.valueOf(-151),
					srcObj.getSecurityContextValue() == null ? null : srcObj.getSecurityContextValue().toString());
		}

		// decide which attributes we want to include into the dto object
		if (srcObj.getItemMap() != null) {
			List<ItemInfoDTO> infoList = new ArrayList<>();//with info
			newObj.setItemDataMap(new LinkedHashMap());

			// Attributes are appended after the record-level fields, so the LinkedHashMap order is
			// those fields first and then item-map iteration order. Outside UI mode, attributes
			// with a null value are left out, so clients see only populated attributes.
			for (CustomFormatAttrValue attrValue : srcObj.getItemMap().values()) {
				if (attrValue != null && (fmtAttrFnameSet == null || fmtAttrFnameSet.contains(attrValue.getName()))) {
					if (forUI) {
						itemDataHash.put(attrValue.getName(), attrValue.getValue());
					} else {
						if (attrValue.getValue() != null) {
							itemDataHash.put(attrValue.getName(), attrValue.getValue());
						}

					}
				}
			}
		}

		newObj.setItemDataMap(itemDataHash);

		// In UI mode every key of the item map gets an info entry and a data value, and null
		// values become "". This loop ignores fmtAttrFnameSet, so with the set {"F_1"} and an item
		// map holding F_1 and F_2, both keys end up in itemDataMap. Entries here are keyed by the
		// map key, not by attrValue.getName().
		if (forUI && srcObj.getItemMap() != null) {
			newObj.setItemInfoMap(new LinkedHashMap());
			for(String attrKey: srcObj.getItemMap().keySet()) {
				CustomFormatAttrValue obj=srcObj.getItemMap().get(attrKey);
				// A null attribute value in the map gives a null info entry, because copyObj
				// returns null for null input.
				ItemInfoDTO itemInfo=copyObj(obj, isSystemUser);
				newObj.getItemInfoMap().put(attrKey, itemInfo);
				
				newObj.getItemDataMap().put(attrKey, obj==null ? "" : obj.getValue());
			}
		}


		return newObj;
	}

	/**
	 * Builds a RepositoryDTO with translations, a permissions string, timestamps, capability
	 * flags, parent ids and a self link. useNativeType is not read in this method.
	 */
	public static RepositoryDTO copyObj(BmasterRepository srcObj, boolean hasAllPermission ,String permissions, boolean useNativeType) throws Exception {
		
		if (srcObj == null) return null;
	
		RepositoryDTO newObj = new RepositoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
	
	newObj.setLangHashInDto(srcObj);
	newObj.setRepositoryId(srcObj.getMasterRepositoryId());
	newObj.setAllowCatAttrSnapshotInd(srcObj.getIncludeSnapshotKvInd());
	newObj.setPermissions(permissions);
	if (srcObj.getCreationDatetime() != null) {
		newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
	}
	if (srcObj.getLastUpdateDatetime() != null) {
		newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
	}
	if (srcObj.getSequenceNum() != null) {
		newObj.setSequenceNum(srcObj.getSequenceNum());
	}
	
	// set permission
	Integer bitmask = srcObj.getPermittedOperation();
	if (hasAllPermission) {
		bitmask = new Integer(EPIMConstants.PERMISSION_ALL); //0x7BFF
	}
	// A flag is set only when every bit of its constant is present in the mask, (mask & C) == C.
	// Flags are never set to false here, so a missing bit leaves the DTO default.
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_READ) == EPIMConstants.PERMISSION_OPERATION_READ) {
		newObj.setCanRead(true);
	}
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_EDIT) == EPIMConstants.PERMISSION_OPERATION_EDIT) {
		newObj.setCanEdit(true);
	}
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_DELETE) == EPIMConstants.PERMISSION_OPERATION_DELETE) {
		newObj.setCanDelete(true);
	}
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_SYNC_IN) == EPIMConstants.PERMISSION_OPERATION_SYNC_IN) {
		newObj.setCanSyncIn(true);
	}
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_NAVIGATOR_VIEW) == EPIMConstants.PERMISSION_OPERATION_NAVIGATOR_VIEW) {
		newObj.setCanView(true);
	}
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_ADD_ITEMS) == EPIMConstants.PERMISSION_OPERATION_ADD_ITEMS) {
		newObj.setCanAddItem(true);
	}	
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_DELETE_ITEMS) == EPIMConstants.PERMISSION_OPERATION_DELETE_ITEMS) {
		newObj.setCanDeleteItem(true);
	}		
	
	if ((bitmask & EPIMConstants.PERMISSION_OPERATION_EDIT_META_DATA) == EPIMConstants.PERMISSION_OPERATION_EDIT_META_DATA) {
		newObj.setCanEditMetaData(true);
	}	

	//link to parent object
	BrepositoryGroup brp = srcObj.getBrepositoryGroup();
	if (brp != null) {
		newObj.setRepositoryGroupId(brp.getRepositoryGroupId());
	}
	Bprofile bp = srcObj.getBprofile();
	if (bp != null) {
		newObj.setProfileId(bp.getProfileId());
	}

	// The owning trading partner's id is exposed through sequenceId.
	BtradingPartner btp = srcObj.getBtradingPartnerByOwnerTradingPartnerId();
	if (btp != null) {
		newObj.setSequenceId(btp.getTradingPartnerId());
	}
	
	if (srcObj.getStagingProdPartnerRepoId() != null) {
		newObj.setStagingProdPartnerRepoId(srcObj.getStagingProdPartnerRepoId());
	}
	
	if (srcObj.getSecurityContextInd() != null ) {
		newObj.setSecurityContextInd(srcObj.getSecurityContextInd());
	}
	
	if (srcObj.getVariantsEnabledInd() != null ) {
		newObj.setVariantsEnabledInd(srcObj.getVariantsEnabledInd());
	}
		
	//Create self link
	Link link = ControllerLinkBuilder
			.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryById(srcObj.getRepositoryId(), false))
			.withSelfRel();
	newObj.add(link);
		
	return (newObj);
}

	/**
	 * Builds a RepositoryGroupDTO with translations and a self link. permissions and useNativeType
	 * are not read here.
	 */
	public static RepositoryGroupDTO copyObj(BrepositoryGroup srcObj, String permissions, boolean useNativeType) throws Exception {
		
		if (srcObj == null)
			return null;
	
		RepositoryGroupDTO newObj = new RepositoryGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		
		//Create self link
		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryGroupById(srcObj.getRepositoryGroupId()))
				.withSelfRel();
		newObj.add(link);
			
    
    return newObj;
}	

	/**
	 * Builds a SavedSetDTO with its owner id, timestamps, a self link that carries includeDedail,
	 * and the ids of the repositories in the set. Every saved-set repo entry must reference a
	 * master repository.
	 */
	public static SavedSetDTO copyObj(BsavedSet srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SavedSetDTO newObj = new SavedSetDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		 //link to parent object
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		
		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}
		
		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}
		
		//Create self link
		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getSavedSetById(srcObj.getSavedSetId(), includeDedail))
				.withSelfRel();
		newObj.add(link);
		
		// also include saved set- repository relationship
		if (srcObj.getBsavedSetRepos() != null) {
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			newObj.setRepoIdList(repoIdList);
			for (BsavedSetRepo repo : srcObj.getBsavedSetRepos()) {
				repoIdList.add(repo.getBmasterRepository().getRepositoryId());
			}
		}

		return newObj;
	}

	/**
	 * Builds a SearchConfigDTO. Attribute rows are processed only with includeDedail, and two
	 * search type codes are taken out of the attribute list. Rows with code -901 fill filterHash,
	 * rows with code -902 fill code-set node fields on the DTO itself, and all other rows become
	 * SearchConfigAttrDTOs.
	 */
	public static SearchConfigDTO copyObj(BtextSearchConfig srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SearchConfigDTO newObj = new SearchConfigDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//link to parent object
		if (srcObj.getBmasterRepository() != null) {
			newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
		}

		//process AndOrInd
		if (srcObj.getAndOrInd() != null && srcObj.getAndOrInd() == 0x01l) {
			newObj.setAndInd(false);
		} else {
			newObj.setAndInd(true);
		}
		
		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}
		
		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}
		
		//link to parent object
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		
		// self link
		Link link = ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(RepositoryController.class).getSearchConfigById(srcObj.getTextSearchConfigId())).withSelfRel();
		newObj.add(link);
		
		// set attributes only if details are included
		if (includeDedail) {
			// set filters
			if (srcObj.getBtextSearchConfigAttrs() != null) {
					
				ArrayList<SearchConfigAttrDTO> objList = new ArrayList<SearchConfigAttrDTO>();
				newObj.setSearchConfigAttrs(objList);
				
				// One Gson instance is shared by every filter row of this config.
				Gson gson = new Gson();
				HashMap<Long, List<String>> filterHash = new HashMap<Long, List<String>>();
				newObj.setFilterHash(filterHash);

				for (BtextSearchConfigAttr bObj : srcObj.getBtextSearchConfigAttrs()) {
					
					// special processing for filters
					if (bObj.getSearchTypeCode() != null) {
						// The default value must hold a JSON array of strings. For example,
						// '["red","blue"]' on attribute 42 gives filterHash {42: ["red","blue"]}.
						// A row without a format attribute throws ObjRequiredException, and a
						// later row for the same attribute replaces the earlier list.
						if ( bObj.getSearchTypeCode().intValue() == -901) { // filters
							if (bObj.getBformatAttr() == null) {
								throw new ObjRequiredException("Attribute", "BtextSearchConfigAttr for filter search");
							}
							Long attrId = bObj.getBformatAttr().getFormatAttrId();
							Type listType = new TypeToken<ArrayList<String>>(){}.getType();
							List<String> filterList = gson.fromJson(bObj.getDefaultValue(), listType);
							filterHash.put(attrId, filterList);
							continue;
						} else if ( bObj.getSearchTypeCode().intValue() == -902) {
							// taxonomy code set id is stored at default value
							
							ObjectMapper mapper = new ObjectMapper();
							// Jackson reads the default value as a JSON object with the keys id,
							// val, type and ind. The casts need id, type and ind to arrive as
							// Integer. A missing id or ind fails when unboxed, and a value beyond
							// int range arrives as a different number type and fails the cast.
							// When several such rows exist, the last one wins.
							Map<String, ?> valueHash = mapper.readValue(bObj.getDefaultValue(), Map.class);
							Integer id = (Integer) valueHash.get("id");
							newObj.setCodeSetId((long) id);
							newObj.setNodeValue((String) valueHash.get("val"));
							newObj.setNodeSearchCode((Integer) valueHash.get("type"));
							Integer ind = (Integer) valueHash.get("ind");
							newObj.setHierCatalogInd((long) ind);
							
							continue;
						}
					}
					
					SearchConfigAttrDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}
		}
	
		return newObj;
	}	

	/**
	 * Bean copy of a language plus its translations. includeDedail is not read here.
	 */
	public static LanguageDTO copyObj(Blanguage srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LanguageDTO newObj = new LanguageDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
	
		return newObj;
	}

	/**
	 * Plain bean copy of a rule condition. Only same-named, assignable properties reach
	 * ConditionDTO.
	 */
	public static ConditionDTO copyObj(Bcondition srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		ConditionDTO newObj = new ConditionDTO();
		BeanUtils.copyProperties(srcObj, newObj);
	
		return newObj;
	}

	/**
	 * Builds a RuleDTO. With includeDedail, conditions, properties and attribute mappings are each
	 * converted only when the collection is non-null and is not a Hibernate set that is still
	 * unloaded. An unloaded collection leaves its DTO list unset, which is different from an empty
	 * list.
	 */
	public static RuleDTO copyObj(Brule srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		RuleDTO newObj = new RuleDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		if (includeDedail == true) {
			
			// set conditions
			if (srcObj.getBconditions() != null && (!(srcObj.getBconditions() instanceof org.hibernate.collection.internal.PersistentSet ) || 
						((org.hibernate.collection.internal.PersistentSet) srcObj.getBconditions()).wasInitialized()) ) {
				
				ArrayList<ConditionDTO> objList = new ArrayList<ConditionDTO>();
				newObj.setConditionList(objList);
					
				for (Bcondition bObj : srcObj.getBconditions()) {
					ConditionDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}

			// set properties
			if (srcObj.getBproperties() != null && (!(srcObj.getBproperties() instanceof org.hibernate.collection.internal.PersistentSet ) || 
					((org.hibernate.collection.internal.PersistentSet) srcObj.getBproperties()).wasInitialized()) ) {
				
				ArrayList<PropertyDTO> objList = new ArrayList<PropertyDTO>();
				newObj.setPropertyList(objList);
					
				for (Bproperty bObj : srcObj.getBproperties()) {
					PropertyDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			
			}
			
			// set rule-attribute mapping
			if (srcObj.getBruleMappings() != null && (!(srcObj.getBruleMappings() instanceof org.hibernate.collection.internal.PersistentSet ) || 
					((org.hibernate.collection.internal.PersistentSet) srcObj.getBruleMappings()).wasInitialized()) ) {
			
				ArrayList<RuleMappingDTO> objList = new ArrayList<RuleMappingDTO>();
				newObj.setRuleMappingList(objList);
					
				for (BruleMapping bObj : srcObj.getBruleMappings()) {
					RuleMappingDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}
		}
	
		// self link
		Link link = ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(RepositoryController.class).getRuleById(srcObj.getRuleId(), includeDedail)).withSelfRel();
		newObj.add(link);
		
		return newObj;
	}

	/**
	 * Builds a search attribute DTO. attributeId holds the format attribute id when there is one
	 * and otherwise the item-state column value, so both kinds of column share one field. Language
	 * and link relationship are reduced to ids.
	 */
	public static SearchConfigAttrDTO copyObj(BtextSearchConfigAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SearchConfigAttrDTO newObj = new SearchConfigAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
	
		//link informatuon
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}

		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
		
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
		
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
	
		return newObj;
	}

	/**
	 * Builds a UserPreferenceDTO with translations, a self link and the repository, user and
	 * code-set-description settings. The display and sort attribute lists are converted only with
	 * includeDedail.
	 */
	public static UserPreferenceDTO copyObj(BuserPreference srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPreferenceDTO newObj = new UserPreferenceDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setLinkAttrDispOrder(srcObj.getLinkedAttrDisplayInd());

		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(srcObj.getUserPreferenceId()))
				.withSelfRel();
		newObj.add(link);
		// link info.
		if (srcObj.getBmasterRepository() != null) {
			newObj.setMasterRepositoryId(srcObj.getBmasterRepository().getMasterRepositoryId());
		}
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		if (srcObj.getCodesetDescriptionInd() != null) {
			newObj.setCodesetDescriptionInd(srcObj.getCodesetDescriptionInd());
		}
	
		// set UserPrefDisplayAttr
		if (includeDedail == true && srcObj.getBuserPrefDisplayAttrs() != null) {
			ArrayList<UserPrefDisplayAttrDTO> objList = new ArrayList<UserPrefDisplayAttrDTO>();
			newObj.setUserPrefDisplayAttrs(objList);
				
			for (BuserPrefDisplayAttr bObj : srcObj.getBuserPrefDisplayAttrs()) {
				UserPrefDisplayAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		}

		// set UserPrefSortAttr
		if (includeDedail == true && srcObj.getBuserPrefSortAttrs() != null) {
			ArrayList<UserPrefSortAttrDTO> objList = new ArrayList<UserPrefSortAttrDTO>();
			newObj.setUserPrefSortAttrs(objList);
				
			for (BuserPrefSortAttr bObj : srcObj.getBuserPrefSortAttrs()) {
				UserPrefSortAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		}
		return newObj;
	}

	/**
	 * Builds a display-attribute DTO. The link, attribute (or item-state column) and language are
	 * reduced to ids, in the same way as for search attributes.
	 */
	public static UserPrefDisplayAttrDTO copyObj(BuserPrefDisplayAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPrefDisplayAttrDTO newObj = new UserPrefDisplayAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		//source property renamed. accessors needs to be explicitly set.
	
		//link informatuon
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
		
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}

		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
	
		return newObj;
	}

	/**
	 * Same as the display-attribute conversion without the link id. attributeId falls back to the
	 * item-state column when no format attribute is set.
	 */
	public static UserPrefSortAttrDTO copyObj(BuserPrefSortAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPrefSortAttrDTO newObj = new UserPrefSortAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		//source property renamed. accessors needs to be explicitly set.
	
		//link informatuon
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}
			
		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
	
		return newObj;
	}	

	/**
	 * Builds a LinkChildRepositoryDTO. The repository id comes from getMasterRepositoryId, and
	 * display attributes and operations are converted whenever their collections are non-null,
	 * with no check for unloaded Hibernate sets.
	 */
	public static LinkChildRepositoryDTO copyObj(BlinkChildRepository srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LinkChildRepositoryDTO newObj = new LinkChildRepositoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//link info
		if (srcObj.getBmasterRepository() != null) {
			newObj.setRepositoryId(srcObj.getBmasterRepository().getMasterRepositoryId());
		}
		
		// set Display Attributes
		if (srcObj.getBlinkDisplayAttrs() != null) {
			ArrayList<LinkDisplayAttrDTO> objList = new ArrayList<LinkDisplayAttrDTO>();
			newObj.setDisplayAttrList(objList);
				
			for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrs()) {
				LinkDisplayAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		
		}
		
		// set linkOperation
		if (srcObj.getBlinkOperations() != null) {
			ArrayList<LinkOperationDTO> objList = new ArrayList<LinkOperationDTO>();
			newObj.setLinkOperationList(objList);
				
			for (BlinkOperation bObj : srcObj.getBlinkOperations()) {
				LinkOperationDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		
		}
		
		//  Attr Group
		if (srcObj.getBattrGroup() != null) {
			newObj.setAttrGroupId(srcObj.getBattrGroup().getAttrGroupId());
		}

		return newObj;
	}	

	/**
	 * Plain bean copy of a link operation. Only same-named, assignable properties reach
	 * LinkOperationDTO.
	 */
	public static LinkOperationDTO copyObj(BlinkOperation srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LinkOperationDTO newObj = new LinkOperationDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
	
		return newObj;
	}	

	/**
	 * Flattens the parent-side and child-side format attributes of a join condition to their ids,
	 * each only when present.
	 */
	public static LinkJoinConditionDTO copyObj(BlinkJoinCondition srcObj) throws Exception {
		if (srcObj == null) return null;
		LinkJoinConditionDTO newObj = new LinkJoinConditionDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getBformatAttrByParentFormatAttrId() != null)
			newObj.setParentAttributeId(srcObj.getBformatAttrByParentFormatAttrId().getFormatAttrId());
		if (srcObj.getBformatAttrByChildFormatAttrId() != null)
			newObj.setChildAttributeId(srcObj.getBformatAttrByChildFormatAttrId().getFormatAttrId());
		return newObj;
	}

	/**
	 * The nested property is converted with the PropertyDTO overload, so a display attribute
	 * without a property gets a null property.
	 */
	public static LinkDisplayAttrDTO copyObj(BlinkDisplayAttr srcObj) throws Exception {
		if (srcObj == null) return null;
		LinkDisplayAttrDTO newObj = new LinkDisplayAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getBformatAttr() != null)
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		if (srcObj.getBlinkRelationshipByLinkRelationshipId() != null)
			newObj.setLinkId(srcObj.getBlinkRelationshipByLinkRelationshipId().getLinkRelationshipId());
		PropertyDTO obj = ObjCopyUtil.copyObj(srcObj.getBproperty());
		newObj.setProperty(obj);
		return newObj;
	}

	/**
	 * Builds a LinkRelationshipDTO. Without includeDedail only the bean copy, the translations and
	 * the self link are filled. With it, ids, child repository, join conditions, operations, the
	 * three display-attribute lists, properties and the general display labels are added. bmr is
	 * not read here.
	 */
	public static LinkRelationshipDTO copyObj(BlinkRelationship srcObj, BmasterRepository bmr, boolean includeDedail) throws Exception {
		if (srcObj == null) return null;
		LinkRelationshipDTO newObj = new LinkRelationshipDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj); 

		if (includeDedail)
		{
			BattrGroup bag = srcObj.getBattrGroup();
			if (bag != null)
				newObj.setAttrGroupId(bag.getAttrGroupId());		
			if (srcObj.getBmasterRepository() != null)
				newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
			if (srcObj.getBattrGroup() != null)
				newObj.setAttrGroupId(srcObj.getBattrGroup().getAttrGroupId());
			if (srcObj.getBformatAttr() != null)
				newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
			// The DTO holds a single child repository, so each iteration replaces the previous one
			// and the last child in iteration order is what remains.
			if (srcObj.getBlinkChildRepositories() != null) {
				for (BlinkChildRepository bObj : srcObj.getBlinkChildRepositories()) {
					LinkChildRepositoryDTO obj = copyObj(bObj);
					newObj.setLinkChildRepo(obj);
				}
			}
			if (srcObj.getBlinkJoinConditions() != null) {
				ArrayList<LinkJoinConditionDTO> objList  = new ArrayList<LinkJoinConditionDTO>();
				newObj.setLinkJoinConditionList(objList);
				LinkJoinConditionDTO obj;
				for (BlinkJoinCondition bObj : srcObj.getBlinkJoinConditions()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkOperations() != null) {
				ArrayList<LinkOperationDTO> objList  = new ArrayList<LinkOperationDTO>();
				newObj.setLinkOperationList(objList);
				LinkOperationDTO obj;
				for (BlinkOperation bObj : srcObj.getBlinkOperations()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrList(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForLinkRelationshipId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForNestedParentLinkRelId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrListForNestedParentLink(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForNestedParentLinkRelId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForNestedChildLinkRelId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrListForNestedChildLink(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForNestedChildLinkRelId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBproperties() != null) {
				ArrayList<PropertyDTO> objList  = new ArrayList<PropertyDTO>();
				newObj.setPropertyList(objList);
				PropertyDTO obj;
				for (Bproperty bObj : srcObj.getBproperties()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}

			// general display indicator is a bit mask of the places the link is shown
			if (srcObj.getGeneralDisplayInd() != null)
			{
				newObj.setGeneralDisplayList(new ArrayList<String>());
				// Each bit becomes a label, checked in a fixed order. A mask with the
				// user-preference and export bits gives ["UserPref", "Export"], and a mask of 0
				// gives an empty list. Bits other than the five tested are ignored.
				int gdiBitMask = srcObj.getGeneralDisplayInd().intValue();
				if ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_USER_PREF)!= 0)
					newObj.getGeneralDisplayList().add("UserPref");

				if  ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_SEARCH)!= 0)
					newObj.getGeneralDisplayList().add("Search");

				if  ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_IMPORT)!= 0)
					newObj.getGeneralDisplayList().add("Import");

				if  ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_EXPORT)!= 0)
					newObj.getGeneralDisplayList().add("Export");

				if  ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_REPORT)!= 0)
					newObj.getGeneralDisplayList().add("Report");
			}
		}
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class)
				.getLinkRelationshipById(srcObj.getLinkRelationshipId(), includeDedail)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Builds a SimpleListDTO from snapshot values. Each Long value is stringified, so a null value
	 * in the map would fail on toString().
	 */
	public static SimpleListDTO copyObj(CustomSnapshotValueList srcObj) throws Exception {
		if (srcObj == null) return null;
		SimpleListDTO newObj = new SimpleListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getAttributeValues() != null)
		{
			newObj.setItemHash(new LinkedHashMap<String, String>());
			for (Map.Entry<String, Long> item : srcObj.getAttributeValues().entrySet())
				newObj.getItemHash().put(item.getKey(), item.getValue().toString());
		}
		return newObj;
	}

	/**
	 * The ordered map itself is passed to setItemHash after the bean copy.
	 */
	public static SimpleListDTO copyObj(OrderedHashMap srcObj) throws Exception {
		if (srcObj == null) return null;
		SimpleListDTO newObj = new SimpleListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setItemHash(srcObj);
		return newObj;
	}

	/**
	 * Builds an ItemListDTO. searchTotal is totalRows or 0, and returnTotal is the size of
	 * getItems() or 0. The items are then read from getItemsCustomRepostoryItemList. Each item is
	 * converted with no attribute filter and without UI mode, so null values are dropped, and null
	 * items stay as null entries to keep positions.
	 */
	public static ItemListDTO copyObj(CustomRepositoryItemList srcObj) throws Exception {
		if (srcObj == null) return null;
		ItemListDTO newObj = new ItemListDTO();
		newObj.setSearchTotal((srcObj.getTotalRows()==null)?0L:srcObj.getTotalRows());
		newObj.setReturnTotal((srcObj.getItems()==null)?0:srcObj.getItems().size());
		newObj.setItemList(new ArrayList<ItemDTO>());

		ItemDTO obj; 
		if (srcObj.getItems() != null)			
			for (CustomRepositoryItem item : srcObj.getItemsCustomRepostoryItemList()) {
				if (item != null) {
					obj = ObjCopyUtil.copyObj(item, null,false,false);
					newObj.getItemList().add(obj);
				} else
					newObj.getItemList().add(null);
			}

		return newObj;
	}

	/**
	 * Builds a NamedEventDTO from a pending-request view object, mapping the pending-request id to
	 * namedEventId and passing the value and revert maps through.
	 */
	public static NamedEventDTO copyObj(PendingRequestRepositoryObject srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventDTO newObj = new NamedEventDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventId(srcObj.getPendingRequestId());
		newObj.setValMap(srcObj.getValMap());
		newObj.setRevertMap(srcObj.getRevertMap());

		if (srcObj.getCreationDateTime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDateTime().toLocalDateTime());
		if (srcObj.getLastUpdatedDateTime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdatedDateTime().toLocalDateTime());
		// The stored date is read as local time in zoneId and re-expressed in UTC. With a server
		// zone two hours ahead of UTC, a stored 10:00 becomes 08:00 in the DTO. Creation and
		// update times are not shifted.
		if (srcObj.getEffectiveDate() != null) {
			ZonedDateTime localTime = srcObj.getEffectiveDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setEffectiveDate(utcTime.toLocalDateTime());
		}
		if (srcObj.getExpirationDate() != null) {
			ZonedDateTime localTime = srcObj.getExpirationDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setExpirationDate(utcTime.toLocalDateTime());
		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * The same as the previous conversion but from the BpendingRequest entity, with its
	 * differently named date getters. Effective and expiration dates are shifted to UTC in the
	 * same way.
	 */
	public static NamedEventDTO copyObj(BpendingRequest srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventDTO newObj = new NamedEventDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventId(srcObj.getPendingRequestId());

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		if (srcObj.getEffectiveDate() != null) {
			ZonedDateTime localTime = srcObj.getEffectiveDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setEffectiveDate(utcTime.toLocalDateTime());
		}
		if (srcObj.getExpirationDate() != null) {
			ZonedDateTime localTime = srcObj.getExpirationDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setExpirationDate(utcTime.toLocalDateTime());
		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Builds a NamedEventDetailDTO. Its attribute list is attached before it is filled, so the
	 * list is non-null even when includeDedail is false or there are no attributes.
	 */
	public static NamedEventDetailDTO copyObj(BpendingRequestDetail srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null) return null;
		NamedEventDetailDTO newObj = new NamedEventDetailDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventDetailId( srcObj.getPendingRequestDetailId());

		NamedEventAttrDTO obj;
		List<NamedEventAttrDTO> eventAttrList = new ArrayList<NamedEventAttrDTO>();
		newObj.setBpendingRequestAttrs(eventAttrList);
		if (includeDedail && srcObj.getBpendingRequestAttrs() != null) 
			for (BpendingRequestAttr bObj : srcObj.getBpendingRequestAttrs()) {
				obj = copyObj(bObj);
				eventAttrList.add(obj);
			}				

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestDetailId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Maps the pending-request attribute id onto nameEventAttrId and flattens the format attribute
	 * to attributeId when present.
	 */
	public static NamedEventAttrDTO copyObj(BpendingRequestAttr srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventAttrDTO newObj = new NamedEventAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNameEventAttrId( srcObj.getPendingRequestAttrId());
		if (srcObj.getBformatAttr() != null) 
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		return newObj;
	}

	/**
	 * Builds a linked-item table. Headers are converted first, and while doing so the names
	 * "F_<formatAttrId>" of header attributes are collected. That set then filters each row's item
	 * data. Operations come from the link relationship itself when the item is the parent, and
	 * from the first child repository otherwise.
	 */
	public static LinkedItemListDTO copyObj(LinkedItemObj srcObj, BlinkRelationship lr) throws Exception {
		if (srcObj == null) return null;
		LinkedItemListDTO newObj = new LinkedItemListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setAttrGroupId((srcObj.getBattrGroup()==null)?null:srcObj.getBattrGroup().getAttrGroupId());

		MainTableHeaderDTO obj;
		Set<String> fmtAttrFnameSet = new HashSet<String>();
		if (srcObj.getDisplayHeaderList() != null) {
			ArrayList<MainTableHeaderDTO> objList  = new ArrayList<MainTableHeaderDTO>();
			newObj.setDisplayHeaderList(objList);
			for (MainTableHeader child : srcObj.getDisplayHeaderList()) {
				// Passing 2 as linkAttrDispOrder leaves header display names unchanged, and
				// appendDesc false means no "_DESC" suffix.
				obj = copyObj(child,new Long(2),false);
				objList.add(obj);
				if (child.getBformatAttr() != null) {
					fmtAttrFnameSet.add(new StringBuilder("F_").append(child.getBformatAttr().getFormatAttrId()).toString());
				}
			}
		}		

		if (srcObj.getDisplayItemList() != null) {
			ArrayList<CustomRepositoryRowDTO> objList  = new ArrayList<CustomRepositoryRowDTO>();
			newObj.setDisplayItemList(objList);
			CustomRepositoryRowDTO obj2;							
			for (CustomRepositoryRow child : srcObj.getDisplayItemList()) {
				obj2 = copyObj(child,fmtAttrFnameSet);
				objList.add(obj2);
			}
		}

		// getItemIsParent() is compared with == true, so it must not return null. Operations with
		// a null or 0 indicator are skipped.
		if (srcObj.getItemIsParent() == true) {
			if (lr.getBlinkOperations() != null)
			{
				newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
				for (BlinkOperation operator : lr.getBlinkOperations())
					if (operator.getOperationInd() != null && operator.getOperationInd() != 0) {

						LinkOperationDTO opDto = new LinkOperationDTO();
						opDto.setOperationName(operator.getOperationName());
						opDto.setOperationInd(operator.getOperationInd());
						opDto.setOperationDisplayName(operator.getOperationDisplayName());
						newObj.getLinkOperationList().add(opDto);
					}	
			}
		} else {
			// The non-parent branch needs at least one child repository, because iter.next() on an
			// empty collection throws NoSuchElementException. Only the first child in iteration
			// order is used.
			Iterator<BlinkChildRepository> iter = lr.getBlinkChildRepositories().iterator();
			BlinkChildRepository linkChildRepository = iter.next();

			if (linkChildRepository.getBlinkOperations() != null)
			{
				newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
				for (BlinkOperation operator : linkChildRepository.getBlinkOperations())					
					if (operator.getOperationInd() != null && operator.getOperationInd() != 0) {
						LinkOperationDTO opDto = new LinkOperationDTO();
						opDto.setOperationName(operator.getOperationName());
						opDto.setOperationInd(operator.getOperationInd());
						opDto.setOperationDisplayName(operator.getOperationDisplayName());
						newObj.getLinkOperationList().add(opDto);
					}	
			}
		}

		return newObj;
	}

	/**
	 * Builds a MainTableHeaderDTO and its attrKey, the key used to look up row values. attrId and
	 * linkId default to 0 when the format attribute or link is missing.
	 */
	public static MainTableHeaderDTO copyObj(MainTableHeader srcObj, Long linkAttrDispOrder, boolean appendDesc) throws Exception{
		if(null == srcObj)
			return null;
		
		MainTableHeaderDTO newObj = new MainTableHeaderDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setAttrId(srcObj.getBformatAttr() ==  null ? 0 : srcObj.getBformatAttr().getFormatAttrId());
		newObj.setLinkId(srcObj.getLinkRelationship() == null ? 0 : srcObj.getLinkRelationship().getLinkRelationshipId());
		String attrKey = "";
		
		// A non-positive attrId becomes its own string, such as "0". A positive id with a link
		// becomes the link sub-query alias followed by linkId, "F_" and attrId, for example link 7
		// and attribute 15 give alias + "7F_15". Without a link the attribute's fname is used.
		// "_DESC" is added only for positive ids when appendDesc is set and the attribute has a
		// code set.
		if(newObj.getAttrId() <= 0) {
			attrKey = newObj.getAttrId().toString();
			
		}else {
			if(newObj.getLinkId() != 0) {
				attrKey = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + newObj.getLinkId() + "F_" + newObj.getAttrId();
			}else {
				attrKey += srcObj.getAttrFname();
			}
			
			if(appendDesc && srcObj.getBformatAttr() != null && srcObj.getBformatAttr().getBcodeSet() != null) {
				attrKey += "_DESC";
			}
		}
		
		newObj.setAttrKey(attrKey);
		
		
		// For linked columns the link name is put in front ("Link:Attr") when the order is null or
		// 0, and after ("Attr:Link") when it is 1. Any other value keeps the display name as it
		// is.
		if(srcObj.getLinkRelationship() != null) {
			if(null  == linkAttrDispOrder || linkAttrDispOrder == 0) {
				newObj.setDisplayName(srcObj.getLinkRelationship().getName() + ":" + newObj.getDisplayName());
				
			}else if(linkAttrDispOrder == 1) {
				newObj.setDisplayName(newObj.getDisplayName() + ":" + srcObj.getLinkRelationship().getName());
			}else {
				newObj.setDisplayName(newObj.getDisplayName());
			}
		}
		
		return newObj;
	}

	/**
	 * Builds a CustomRepositoryRowDTO. The row's item is converted through the filtered, non-UI
	 * item overload, and then each display value is copied from the row's own item list.
	 */
	public static CustomRepositoryRowDTO copyObj(CustomRepositoryRow srcObj, Set<String> fmtAttrFnameSet) throws Exception{
		if(null == srcObj)
			return null;
		
		CustomRepositoryRowDTO newObj = new CustomRepositoryRowDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setItemId(srcObj.getRow() ==  null ? null : srcObj.getRow().getItemId());
		newObj.setMapItemId(srcObj.getLinkedParentItemId());
		
		ItemDTO newItem = copyObj(srcObj.getRow(), fmtAttrFnameSet, false, false);
		newObj.setItem(newItem);
		
		if(srcObj.getItemList() != null) {
			List<String> valueList = new ArrayList<>();
			newObj.setItemDataMap(new LinkedHashMap());
			for(CustomFormatAttrValue item : srcObj.getItemList()) {
				// A raw value that starts with "<input type=" is replaced by the item's converted
				// data value for that name, which is null if the filter dropped it.
				// getValueNotTrimmed() must be non-null for this test.
				if(item.getValueNotTrimmed().startsWith("<input type=")) {
					newObj.getItemDataMap().put(item.getName(), newItem.getItemDataMap().get(item.getName()));
				} else {
					newObj.getItemDataMap().put(item.getName(), item.getValueNotTrimmed());
				}
			}
		}
		
		 // The self link reads the row's item again, so srcObj.getRow() must be non-null even
		 // though the item id above tolerates null.
		 Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class).getItemById(srcObj.getRow().getItemId(), null, srcObj.getRow().getRepositoryId(), false,false,false)).withSelfRel();
		 newObj.add(link);
		return newObj;
	}

	/**
	 * Builds a HomeConfigDTO. A user owner takes precedence over a group, and its display name is
	 * "First Last". A group owner gives the group name and id. Widgets are converted only with
	 * includeDedail.
	 */
	public static HomeConfigDTO copyObj(BhomeConfig srcObj, boolean includeDedail) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeConfigDTO newObj = new HomeConfigDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		if(srcObj.getBuser() != null) {
			newObj.setDisplayName(srcObj.getBuser().getFirstName() + " " + srcObj.getBuser().getLastName());
			newObj.setUserId(srcObj.getBuser().getUserId());
			
		} else if(srcObj.getBgroup() != null) {
			newObj.setDisplayName(srcObj.getBgroup().getName());
			newObj.setGroupId(srcObj.getBgroup().getGroupId());
			
		}
		
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(AdminController.class).getHomeConfigById(srcObj.getHomeConfigId())).withSelfRel();
		newObj.add(link);
		
		if(includeDedail) {
			if(srcObj.getBhomeWidgets() != null) {
				ArrayList<HomeWidgetDTO> objList = new ArrayList();
				newObj.setHomeWidgets(objList);
				for(BhomeWidget child : srcObj.getBhomeWidgets()) {
					HomeWidgetDTO obj = copyObj(child);
					objList.add(obj);
				}	
			}

		}

		return newObj;
	}

	/**
	 * Builds a HomeWidgetDTO with translations and all of its properties, converted whenever the
	 * property collection is non-null.
	 */
	public static HomeWidgetDTO copyObj(BhomeWidget srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeWidgetDTO newObj = new HomeWidgetDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
				
		if(srcObj.getBhomeWidgetProperties() != null) {
			ArrayList<HomeWidgetPropertyDTO> objList = new ArrayList();
			newObj.setHomeWidgetProperties(objList);
			for(BhomeWidgetProperty child : srcObj.getBhomeWidgetProperties() ) {
				HomeWidgetPropertyDTO obj = copyObj(child);
				objList.add(obj);
			}
			
		}
		return newObj;
	}

	/**
	 * Plain bean copy of a home widget property. Only same-named, assignable properties reach
	 * HomeWidgetPropertyDTO.
	 */
	public static HomeWidgetPropertyDTO copyObj(BhomeWidgetProperty srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeWidgetPropertyDTO newObj = new HomeWidgetPropertyDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	/**
	 * Builds a page of job-history DTOs for a session. A null or empty page returns null rather
	 * than an empty DTO. For rows the user does not own, the file names and additional XML are
	 * blanked to "" unless the user has admin privilege.
	 */
	public static PagedArrayListDTO<JobHistoryDTO> copyObj(PagedArrayList<JobHistoryObject> srcObj, Bsession bsession) throws Exception{
		if(null == srcObj|| srcObj.size() == 0)
			return null;
		
		PagedArrayListDTO newObj = new PagedArrayListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		ArrayList<JobHistoryDTO> objList = new ArrayList<>();
		newObj.setObjList(objList);
		
		
		boolean isSystemUser = false; 
		// If the privilege lookup throws, the trace is printed and the user is treated as
		// non-admin, which means blanking applies.
		try {
			isSystemUser  = DataAccessHelper.doesUserHaveAdminPrivilege(bsession.getBuser().getUserId());
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		for(JobHistoryObject obj : srcObj) {
			JobHistoryDTO newDto = copyObj(obj);
			// A row with no owner id counts as not owned. bsession.getBuser() must be non-null for
			// this comparison.
			if( (obj.getUserId() == null || obj.getUserId().longValue() != bsession.getBuser().getUserId().longValue())
					&& !isSystemUser) {
				newDto.setLogfile("");
				newDto.setErrorFileName("");
				newDto.setFilename("");
				newDto.setAdditionalXmlData("");
			}
			objList.add(newDto);
		}
		return newObj;
	}

	/**
	 * Builds a page of item-history DTOs. A null or empty page returns null, and each row is
	 * converted with the session so that its attribute filtering applies.
	 */
	public static PagedArrayListDTO<ItemHistoryDTO> copyObjForItemHistory(PagedArrayList<BrepositoryItemHistory> srcObj, Bsession bs) throws Exception{
		if(null == srcObj|| srcObj.size() == 0)
			return null;
		
		PagedArrayListDTO newObj = new PagedArrayListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		ArrayList<ItemHistoryDTO> objList = new ArrayList<>();
		newObj.setObjList(objList);
		
		for(BrepositoryItemHistory obj : srcObj) {
			ItemHistoryDTO newDto = copyObj(obj, bs);
			objList.add(newDto);
		}
		return newObj;
	}

	/**
	 * Builds a JobHistoryDTO from the combined job view. The type label, times, counters defaulted
	 * to 0, file types and error file name are filled only when a job type code exists. Without a
	 * code, only the bean copy and the conversion for type 50 apply.
	 */
	public static JobHistoryDTO copyObj(JobHistoryObject srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		JobHistoryDTO newObj = new JobHistoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		if(srcObj.getJobTypeCode() != null) {
			Long jtc = new Long(srcObj.getJobTypeCode());
			// The label is looked up by the raw code. An unknown code gives a null label and does
			// not throw.
			String jtLabel = EPIMConstants.getJobTypeCodeToNameMap().get(srcObj.getJobTypeCode());
			
			newObj.setJobTypeCode(jtc);
			if(srcObj.getJobdate() != null)
				newObj.setJobTime(srcObj.getJobdate().toLocalDateTime());
			
			newObj.setJobTypeLabel(jtLabel);
			newObj.setErrorFileName(srcObj.getErrorFileStr());
			
			if(srcObj.getStartTime() != null) {
				newObj.setStartTime(srcObj.getStartTime().toLocalDateTime());
			}
			if(srcObj.getNextExecutionTime() != null) {
				newObj.setNextExecutionTime(srcObj.getNextExecutionTime().toLocalDateTime());
			}
			
			if(srcObj.getJobdate() != null) {
				newObj.setJobTime(srcObj.getJobdate().toLocalDateTime());;
			}
			
			if(srcObj.getNumAttrErrors() == null)
				newObj.setNumAttrErrors(0L);
			if(srcObj.getNumAttrUpdates() == null)
				newObj.setNumAttrUpdates(0L);
			if(srcObj.getNumDeletes() == null)
				newObj.setNumDeletes(0L);
			if(srcObj.getNumErrors() == null)
				newObj.setNumErrors(0L);
			if(srcObj.getNumInserts() == null)
				newObj.setNumInserts(0L);
			if(srcObj.getNumItemErrors() == null)
				newObj.setNumItemErrors(0L);
			if(srcObj.getNumItemUpdates() == null)
				newObj.setNumItemUpdates(0L);
			if(srcObj.getNumUpdates() == null)
				newObj.setNumUpdates(0L);
			
			String errorFileStr = srcObj.getErrorFileStr();
			String logFileStr = srcObj.getLogfileStr();
			
			newObj.setLogFileType(srcObj.getLogFileType());
			newObj.setOutputFileType(srcObj.getOutputFileType());
			newObj.setErrFileType(srcObj.getErrorFileType());
			//for publish logs
			if( (errorFileStr == null || errorFileStr.length() == 0) && logFileStr != null
					&& newObj.getLogFileType() != null && newObj.getLogFileType().equalsIgnoreCase("publishLog")) {
				errorFileStr = logFileStr.replace(".log", "_log.csv");
				newObj.setErrorFileName(errorFileStr);
				String errorFileType = "publishLogError";
				newObj.setErrFileType(errorFileType);
			}
		}
		
		// For job type code "50", the additional XML is deserialized into a JobXmlObj and
		// re-serialized with Jackson, so clients receive JSON in additionalXmlData.
		if(String.valueOf(50).equals(srcObj.getJobTypeCode())) {
			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(srcObj.getAdditionalXmlData());
			
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(jobXmlObj);
			newObj.setAdditionalXmlData(jsonString);
			
		}
		
		return newObj;
	}

	/**
	 * Builds an ItemHistoryDTO. The dates are converted, then the history's attribute XML is
	 * parsed into itemDataMap. Null or empty XML returns early and leaves the map null. Non-system
	 * users see only attributes that have an entry in the repository's attribute-security map.
	 */
	public static ItemHistoryDTO copyObj(BrepositoryItemHistory srcObj, Bsession bs) throws Exception{
		if(null == srcObj)
			return null;
		
		ItemHistoryDTO newObj = new ItemHistoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		if(srcObj.getStateUpdateTime() != null) {
			newObj.setStateUpdateTime(srcObj.getStateUpdateTime().toLocalDateTime());
		}
		
		if(srcObj.getModificationDatetime() != null) {
			newObj.setModificationDatetime(srcObj.getModificationDatetime().toLocalDateTime());
		}
		
		if(srcObj.getEntryDatetime() != null) {
			newObj.setEntryDatetime(srcObj.getEntryDatetime().toLocalDateTime());;
		}
		
		if(null == srcObj.getAttrData() || srcObj.getAttrData().length() == 0) {
			return newObj;
		}
		
		newObj.setItemDataMap(new HashMap<>());
		Document mdoc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mdoc  =  builder.build(new StringReader(srcObj.getAttrData()));
		}catch(JDOMParseException e) {
			try {
				String attrDataStr =  DataAccessHelper.removeIllegalXmlChars(srcObj.getAttrData());
				srcObj.setAttrData(attrDataStr);
				
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mdoc  =  builder.build(new StringReader(srcObj.getAttrData()));
				
			}catch(Exception e1) {
				EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
		    			"Error converting item history '" + srcObj.getAttrData() + "' to hash map." + e1.getMessage());
		    	
				throw e1;
			}
		}catch(Exception e) {
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
	    			"Error converting item history '" + srcObj.getAttrData() + "' to hash map." + e.getMessage());
			throw e;
		}
		
		// The document's top-level content is walked, and for each element its children are the
		// attribute fields. Only simple or language field names are kept.
		List<Content> children = mdoc.getContent();
		
		//Get the relevant attributes based on security.
		 HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		 boolean isSystemUser   = DataAccessHelper.isSystemUser(bs.getBuser());
	        if(!isSystemUser){
	            SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	            attrSecurityMap = securityFacade.getAttrSecurityMap((srcObj.getBmasterRepository().getMasterRepositoryId()), 0 , bs);
	        }

	        for (Content theElement : children) {
	        	if (theElement instanceof Element) {
	        		Element elem = (Element) theElement;
	        		List<Element>elemAttrs = elem.getChildren();
	        		for(Element attr : elemAttrs) {
	        			String attrName = attr.getName();
		        		
	        			if(!EPIMUtility.isSimpleFName(attrName) && !EPIMUtility.isLanguageFName(attrName)) {
	        				continue;
	        			}
		        		
	        			// The value is read from the root by name. If a name repeats, getChildText
	        			// returns the first match for each occurrence, and the map keeps one entry
	        			// per name.
	        			Element root = mdoc.getRootElement();
	        			String value = root.getChildText(attrName);
	        			String attrValue = XMLUtils.substituteXmlSpecialChars(value);
	        			
	        			Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
	        			AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	        			// The security map is keyed by format attribute id. A non-system user's
	        			// attribute with no entry is skipped, while system users skip the lookup
	        			// entirely.
	        			if(!isSystemUser && attrSecurityObj == null){
	        				continue;
	        			}

	        			newObj.getItemDataMap().put(attrName, attrValue);
	        		}
	        	}
	        }
		
		return newObj;
	}

	/**
	 * Builds a variants child attribute mapping. A format attribute is required, because its id is
	 * read without a null check.
	 */
	public static VariantsChildAttrMappingDTO copyObj(BvariantsChildAttrMapping srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		VariantsChildAttrMappingDTO newObj = new VariantsChildAttrMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		
		return newObj;
	}

	/**
	 * Builds a DynAssocAttrMapDTO from the config wrapper. Ids and the attribute name come from
	 * the wrapped map object when present, and the sub-codeset list holds the detail code of each
	 * subset in the wrapper's map. A null or empty map returns before the list is set.
	 */
	public static DynAssocAttrMapDTO copyObj(CustomDynAssocAttrMapObj srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		DynAssocAttrMapDTO newObj = new DynAssocAttrMapDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//For set values of Dynamic Association AttributeMap
		if(srcObj.getDynAssocAttrMapObj() != null){
			if(srcObj.getDynAssocAttrMapObj().getDynAssocAttrMapId() != null){
				newObj.setDynAssocAttrMapId(srcObj.getDynAssocAttrMapObj().getDynAssocAttrMapId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBdynAssoc() != null){
				newObj.setCodeSetDetailCode(srcObj.getDynAssocAttrMapObj().getCodeSetDetailCode());
				newObj.setDynAssocId(srcObj.getDynAssocAttrMapObj().getBdynAssoc().getDynAssocId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBformatAttr() != null){
				newObj.setAttributeId(srcObj.getDynAssocAttrMapObj().getBformatAttr().getFormatAttrId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBformatAttr() != null){
				newObj.setAttributeName(srcObj.getDynAssocAttrMapObj().getBformatAttr().getName());
			}
		}
		//For populating the sub-codeset list in Dynamic Association AttributeMap
		if(srcObj.getSubsetCodeSetValsHashMap() == null  || srcObj.getSubsetCodeSetValsHashMap().size() == 0){
			return newObj;
		}
		List dynSubCodesetList = new ArrayList();
		for(BdynCodeSetSubset subSet : srcObj.getSubsetCodeSetValsHashMap().values()){
			dynSubCodesetList.add(subSet.getCodeSetDetailCode());
		}
		newObj.setDynSubCodesetList(dynSubCodesetList);
		
		return newObj;
	}

	/**
	 * There is no null check here. A null source reaches BeanUtils.copyProperties, which rejects
	 * it.
	 */
	public static CodeSetTypeDTO copyObj(BcodeSetType srcObj){
		CodeSetTypeDTO newObj = new CodeSetTypeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		return newObj;
	}

    /**
     * Builds a DynAssocDTO with code-set and profile ids. Attribute maps are converted only with
     * includeDedail and a non-empty collection, so otherwise the list is left unset.
     */
    public static DynAssocDTO copyObj(BdynAssoc srcObj, boolean includeDedail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        DynAssocDTO newObj = new DynAssocDTO();
        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);
        if (srcObj.getBcodeSet() != null)
        {
            newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
        }
        if (srcObj.getBprofile() != null)
        {
            newObj.setProfileId(srcObj.getBprofile().getProfileId());
        }
        if (includeDedail && (srcObj.getBdynAssocAttrMaps() != null) && (!srcObj.getBdynAssocAttrMaps().isEmpty())) {
          ArrayList<DynAssocAttrMapDTO> assocAttrMapList = new ArrayList<>();
          for (BdynAssocAttrMap curDynAssocMap : srcObj.getBdynAssocAttrMaps())
          {
            DynAssocAttrMapDTO tempObj = copyObj(curDynAssocMap);
            assocAttrMapList.add(tempObj);
          }
          newObj.setBdynAssocAttrMaps(assocAttrMapList);
        }
        return newObj;
    }

    /**
     * Builds a repository attribute mapping DTO. getRepositoryFmtAttrMapping supplies the mapping
     * id, and the single source index indicator is split into two DTO flags.
     */
    public static RepositoryAttrMappingDTO copyObj(BrepositoryFmtAttrMapping srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        RepositoryAttrMappingDTO newObj = new RepositoryAttrMappingDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setRepositoryAttrMappingId(srcObj.getRepositoryFmtAttrMapping());
        if (srcObj.getBformatAttr() != null)
        {
            newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }
        // 2 = case-sensitive index, 1 = index, otherwise no index
        if (srcObj.getCreateIndexInd().longValue() == 2L) {
        	newObj.setCreateIndexInd(1L);
        	newObj.setCaseSensitiveInd(1L);
        } else if (srcObj.getCreateIndexInd().longValue() == 1L) {
        	newObj.setCreateIndexInd(1L);
        	newObj.setCaseSensitiveInd(0L);
        } else {
        	newObj.setCreateIndexInd(0L);
        	newObj.setCaseSensitiveInd(0L);
        }

        return newObj;
    }

    /**
     * Builds an AssocGroupDTO with translations. The self link passes the association group id to
     * the admin getGroupById endpoint.
     */
    public static AssocGroupDTO copyObj(BassocGroup srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        AssocGroupDTO newObj = new AssocGroupDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);

        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(AdminController.class).getGroupById(srcObj.getAssocGroupId())).withSelfRel();
        newObj.add(link);

        return newObj;
    }

    /**
     * Flattens a summary attribute's format attribute and link relationship to their ids, each
     * only when present.
     */
    public static SummaryAttrDTO copyObj(BsummaryAttr srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        SummaryAttrDTO newObj = new SummaryAttrDTO();

        BeanUtils.copyProperties(srcObj, newObj);

        if (srcObj.getBformatAttr() != null)
        {
            newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }
        if (srcObj.getBlinkRelationship() != null)
        {
            newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
        }
        return newObj;
    }

    /**
     * Plain bean copy of workflow settings. Only same-named, assignable properties reach
     * WorkFlowSettingDTO.
     */
    public static WorkFlowSettingDTO copyObj(WorkFlowSettingsConfigObj srcObj) throws Exception {
        if (srcObj == null){
            return null;
        }

        WorkFlowSettingDTO newObj = new WorkFlowSettingDTO();
        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

    /**
     * Plain bean copy of promotion settings. Only same-named, assignable properties reach
     * PromotionPropertiesConfigDto.
     */
    public static PromotionPropertiesConfigDto copyObj(PromotionConfigObj srcObj) throws Exception {
        if (srcObj == null){
            return null;
        }

        PromotionPropertiesConfigDto newObj = new PromotionPropertiesConfigDto();
        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

    /**
     * Builds an ExportTemplateDTO. The pub-context id becomes templateId, related entities become
     * ids, and the master repository becomes iconRepoId.
     */
    public static ExportTemplateDTO copyObj(BpubContext srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateDTO newObj = new ExportTemplateDTO();
        BeanUtils.copyProperties(srcObj, newObj);

        newObj.setLangHashInDto(srcObj);
        newObj.setTemplateId(srcObj.getPubContextId());
        newObj.setAliasFormatCode(srcObj.getAliasFormatInd());
        newObj.setValidationLevel(srcObj.getValidationLevelInd());
        newObj.setCodeSetId(srcObj.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setIconRepoId(srcObj.getBmasterRepository() == null ? null : srcObj.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcObj.getBpubContextGroup() == null ? null : srcObj.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcObj.getBstyleMap() == null ? null : srcObj.getBstyleMap().getStyleMapId());

        if (srcObj.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
        }
        if (srcObj.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
        }
        // A repositoryId is set only when the template maps exactly one repository. With zero or
        // several mappings it stays as the bean copy left it.
        if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
            BpubContextMapRep mapRep = srcObj.getBpubContextMapReps().iterator().next();
            if (mapRep != null && mapRep.getBmasterRepository() != null && mapRep.getBmasterRepository().getRepositoryId() != null){
                newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());
            }
        }
        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
        newObj.add(link);


        return newObj;
    }

    /**
     * Like the plain export template conversion, plus read, edit and delete flags. System users
     * get all three. For others each flag needs at least one bit of its constant in
     * permittedOperation (> 0 test), which is looser than the all-bits test used for repositories.
     * A null mask gives no flags.
     */
    public static ExportTemplateWithSecurityDTO copyObjWithSecurity(BpubContext srcObj, boolean isSystemUser) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateWithSecurityDTO newObj = new ExportTemplateWithSecurityDTO();
        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);

        newObj.setTemplateId(srcObj.getPubContextId());
        newObj.setAliasFormatCode(srcObj.getAliasFormatInd());
        newObj.setValidationLevel(srcObj.getValidationLevelInd());
        newObj.setCodeSetId(srcObj.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setIconRepoId(srcObj.getBmasterRepository() == null ? null : srcObj.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcObj.getBpubContextGroup() == null ? null : srcObj.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcObj.getBstyleMap() == null ? null : srcObj.getBstyleMap().getStyleMapId());
        if (isSystemUser){
            newObj.setCanRead(true);
            newObj.setCanEdit(true);
            newObj.setCanDelete(true);
        } else {
            Integer bitmask = srcObj.getPermittedOperation();
            if (bitmask != null && (bitmask & EPIMConstants.PERMISSION_OPERATION_READ) > 0)    {    // canRead Permission
                newObj.setCanRead(true);
            }
            if (bitmask != null && (bitmask & EPIMConstants.PERMISSION_OPERATION_EDIT) > 0)    {    // canwrite Permission
                newObj.setCanEdit(true);
            }
            if (bitmask != null && (bitmask & EPIMConstants.PERMISSION_OPERATION_DELETE) > 0)    {    // canDelete Permission
                newObj.setCanDelete(true);
            }
        }

        if (srcObj.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
        }
        if (srcObj.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
        }
        if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
            BpubContextMapRep mapRep = srcObj.getBpubContextMapReps().iterator().next();
            if (mapRep != null && mapRep.getBmasterRepository() != null && mapRep.getBmasterRepository().getRepositoryId() != null){
                newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());
            }
        }
        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
        newObj.add(link);

        return newObj;
    }

	/**
	 * Builds an ExportTemplateDTO from a link tree's pub context, which must be non-null. Unlike
	 * the BpubContext overload, repositoryId here comes from the pub context's own master
	 * repository.
	 */
	public static ExportTemplateDTO copyObj(CustomLinkrelObj srcObj, boolean includeDedail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateDTO newObj = new ExportTemplateDTO();
        BpubContext srcPubContext = srcObj.getPubContext();
        BeanUtils.copyProperties(srcPubContext, newObj);
        newObj.setTemplateId(srcPubContext.getPubContextId());
        newObj.setAliasFormatCode(srcPubContext.getAliasFormatInd());
        newObj.setValidationLevel(srcPubContext.getValidationLevelInd());
        newObj.setCodeSetId(srcPubContext.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcPubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setRepositoryId(srcPubContext.getBmasterRepository() == null ? null : srcPubContext.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcPubContext.getBpubContextGroup() == null ? null : srcPubContext.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcPubContext.getBstyleMap() == null ? null : srcPubContext.getBstyleMap().getStyleMapId());
        if (srcPubContext.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcPubContext.getCreationDatetime().toLocalDateTime());
        }
        if (srcPubContext.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcPubContext.getLastUpdateDatetime().toLocalDateTime());
        }

        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcPubContext.getPubContextId(), false)).withSelfRel();
        newObj.add(link);


        if (!includeDedail)    {
            return newObj;
        }


        return newObj;
    }

	/**
	 * Builds one export template tree node and recurses into its linked nodes. A root node takes
	 * its fields from the single repository mapping and is marked selected. Other nodes copy their
	 * link-rel, and with selectedOnly an unselected node returns null so its parent drops it.
	 */
	public static ExportTemplateNodeDTO copyObj(CustomLinkrelObj srcObj, boolean selectedOnly, Long tempId, Bsession bs) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateNodeDTO newObj = new ExportTemplateNodeDTO();

        if (srcObj.isRoot())
        {
        	// root pub Context
            BpubContext srcPubContext = srcObj.getPubContext();
            BpubContextMapRep mapRep = null;
            if (srcPubContext != null && srcPubContext.getBpubContextMapReps() != null && srcPubContext.getBpubContextMapReps().size() == 1){
                mapRep = srcPubContext.getBpubContextMapReps().iterator().next();
                if (mapRep != null) {
		            BeanUtils.copyProperties(mapRep, newObj);
		            newObj.setSelected(true);
                }
            }
            // instanceof is false for null, so a null attribute set passes the first test and is
            // stopped by the final null check. An unloaded Hibernate set is skipped, which leaves
            // templateAttrList unset.
            if (mapRep != null && (!(mapRep.getBpubXmlAttrs() instanceof PersistentSet)
        				|| ((PersistentSet)mapRep.getBpubXmlAttrs()).wasInitialized()) && mapRep.getBpubXmlAttrs() != null) {
	            ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<>();
	            newObj.setTemplateAttrList(objList);
	            for (BpubXmlAttr bObj : mapRep.getBpubXmlAttrs()){
	                ExportTemplateAttrDTO tempAttr = copyObj(bObj);
	                objList.add(tempAttr);
	            }
            }
        } else {
        	if (selectedOnly && !srcObj.isSelected())    {
        		return null;
        	}
        	if (srcObj.getLinkRel() != null)
        	{
	            BeanUtils.copyProperties(srcObj.getLinkRel(), newObj);
	            newObj.setSubTypeCode(srcObj.getLinkRel().getBlinkRelationship().getSubTypeCode());
        	}
            newObj.setSelected(srcObj.isSelected());
        }

        if (srcObj.getLinkRelationship() != null)
        {
        	newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
        	newObj.setLinkName(srcObj.getLinkRelationship().getName());
        }
        if (srcObj.getCurNodeRepo() != null)
        {
        	// Node repository names are resolved in the session's language, so bs must be non-null
        	// whenever a node has a current repository.
        	newObj.setRepoName(srcObj.getCurNodeRepo().getName(bs.getLanguage()));
        	newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
        }

        if (srcObj.getLinkRel() != null && (!(srcObj.getLinkRel().getBpubXmlAttrs() instanceof PersistentSet)
				|| ((PersistentSet)srcObj.getLinkRel().getBpubXmlAttrs()).wasInitialized()) && srcObj.getLinkRel().getBpubXmlAttrs() != null) {
          ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<>();
          newObj.setTemplateAttrList(objList);
          for (BpubXmlAttr bObj : srcObj.getLinkRel().getBpubXmlAttrs()){
              ExportTemplateAttrDTO tempAttr = copyObj(bObj);
              objList.add(tempAttr);
          }
      }

        // Parent-side nodes come before child-side nodes in linkedNodeList, each in map iteration
        // order. Recursion stops only at nodes whose node maps are null or empty.
        newObj.setLinkedNodeList(new ArrayList<ExportTemplateNodeDTO>());
        if (srcObj.getParentNodeMap() != null)    {
	        for (CustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values())
	        {
	            ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
	            if (obj != null) {
	            	newObj.getLinkedNodeList().add(obj);
	            }
	        }
        }
        if (srcObj.getChildNodeMap() != null)    {
	        for (CustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values())
	        {
	            ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
	            if (obj != null) {
	            	newObj.getLinkedNodeList().add(obj);
	            }
	        }
        }
        return newObj;
    }

	/**
	 * Builds an ExportTemplateAttrDTO. A null priority with the "main" context, in any case,
	 * becomes "All", and a non-null priority becomes its decimal string. Since copyProperties runs
	 * after these setters, any same-named source property replaces what they set. attributeId is
	 * set afterwards and falls back to the item-state column.
	 */
	public static ExportTemplateAttrDTO copyObj(BpubXmlAttr srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }

        ExportTemplateAttrDTO newObj = new ExportTemplateAttrDTO();

        // set ImageContext, ImageType, and ImagePriority
        newObj.setImageContext(srcObj.getImageContextName());
        newObj.setImageType(srcObj.getImageTypeName());

        // If priority is unspecified and the image context is "main", populate it as All.
        String Image_Priority_ALL="All";
        if (srcObj.getImageContextPriority() == null && srcObj.getImageContextName() != null && srcObj.getImageContextName().equalsIgnoreCase("main")){
        	newObj.setImagePriority(Image_Priority_ALL);
        }else if (srcObj.getImageContextPriority() != null) {
        	newObj.setImagePriority(String.valueOf(srcObj.getImageContextPriority()));
        }

        newObj.setTemplateAttrId(srcObj.getPubXmlAttrId());
        BeanUtils.copyProperties(srcObj, newObj);
        if (srcObj.getBformatAttr() == null){
        	newObj.setAttributeId(srcObj.getItemStateColumn());
        }else{
        	newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }

        return newObj;
    }

    /**
     * Plain bean copy of a trading partner into a repository sequence DTO. Only same-named,
     * assignable properties are filled.
     */
    public static RepositorySequenceDTO copyObj(BtradingPartner srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        RepositorySequenceDTO newObj = new RepositorySequenceDTO();

        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

	/**
	 * Builds an export template mapping. The extended node value is copied only when non-empty,
	 * and rootInd becomes true only for defaultRootInd 1. With detail, the list of mapping details
	 * is always created, even when the source has none.
	 */
	public static ExportTemplateMappingDTO copyObj(BpubContextMapping srcObj, boolean detail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateMappingDTO newObj = new ExportTemplateMappingDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setTemplateMappingId(srcObj.getPubContextMappingId());
        newObj.setCodeValue(srcObj.getCodeSetNodeValue());
        // copy the extended node value only when it is set
        if (srcObj.getExtendedNodeValue() != null && !srcObj.getExtendedNodeValue().isEmpty()) {
        	newObj.setExtendedNodeValue(srcObj.getExtendedNodeValue());
        }
        if (srcObj.getDefaultRootInd() != null && srcObj.getDefaultRootInd() == 1) {
        	newObj.setRootInd(true);
        }

        if(srcObj.getBstyleMap() != null) {
          	newObj.setStyleMapId(srcObj.getBstyleMap().getStyleMapId());
        }

        if (detail) {
            List<ExportTemplateMappingDetailDTO> objList = new ArrayList<>();
            newObj.setMappingDetailList(objList);
            if (srcObj.getBpubMappingDetails() != null){
	            for (BpubMappingDetail bObj : srcObj.getBpubMappingDetails())   {
	                ExportTemplateMappingDetailDTO obj = copyObj(bObj);
	                objList.add(obj);
	            }
	        }
        }

        return newObj;
    }

	/**
	 * Maps the prefixed pub-mapping-detail names (element display name, formula, data-required
	 * flag) onto the DTO names and flattens the design element to its id.
	 */
	public static ExportTemplateMappingDetailDTO copyObj(BpubMappingDetail srcObj) throws Exception {
		if (srcObj == null)
			return null;
		ExportTemplateMappingDetailDTO newObj = new ExportTemplateMappingDetailDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setTemplateMappingDetailId(srcObj.getPubMappingDetailId());
		newObj.setDisplayName(srcObj.getElementDisplayName());
		newObj.setFormula(srcObj.getElementFormula());
		newObj.setNotNullInd(srcObj.getDataRequiredInd());
		if (srcObj.getBdesignElement() != null)
		{
			newObj.setDesignElementId(srcObj.getBdesignElement().getDesignElementId());
		}

		return newObj;

	}

	/**
	 * Builds an export template group with translations and converted timestamps.
	 */
	public static ExportTemplateGroupDTO copyObj(BpubContextGroup srcObj) throws Exception

	{
		if (srcObj == null)
			return null;
		ExportTemplateGroupDTO newObj = new ExportTemplateGroupDTO();

		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		return newObj;
	}

	/**
	 * Builds an ImportTemplateDTO. The source repository is the first detail, in set iteration
	 * order, whose startRepositoryInd is 1, and that detail must reference a master repository.
	 * Nodes are converted with includeDedail whenever the detail collection is non-null, without
	 * the loaded-set check used for the repository lookup.
	 */
	public static ImportTemplateDTO copyObj(BimportConfig srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateDTO newObj = new ImportTemplateDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setTemplateId(srcObj.getImportConfigId());
		newObj.setFileDefinitionId(srcObj.getBfileDefinition() == null ? null : srcObj.getBfileDefinition().getFileDefinitionId());
		newObj.setValidationInd(srcObj.getImportValidationInd());
		newObj.setValidationClasspath(srcObj.getCustomValidationClasspath());
		newObj.setCalloutClasspath(srcObj.getImportCalloutClasspath());
		newObj.setReplaceRepoInd(srcObj.getRepositoryReplacementInd());

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		if (srcObj.getBfileDefinition() != null)
			newObj.setFileDefinitionId(srcObj.getBfileDefinition().getFileDefinitionId());

		// only read the details when Hibernate has already loaded them
		if (srcObj.getBimportConfigDetails() != null && (!(srcObj.getBimportConfigDetails() instanceof PersistentSet) || ((PersistentSet) srcObj.getBimportConfigDetails()).wasInitialized())) {

			Iterator<BimportConfigDetail> iterator = srcObj.getBimportConfigDetails().iterator();
			while (iterator.hasNext()) {
				BimportConfigDetail bObj = iterator.next();

				if (bObj.getStartRepositoryInd() != null && bObj.getStartRepositoryInd().intValue() == 1) {
					newObj.setRepositoryId(bObj.getBmasterRepository().getRepositoryId());
					break;
				}
			}
		}

		if (includeDedail && srcObj.getBimportConfigDetails() != null) {
			ArrayList<ImportTemplateNodeDTO> objList = new ArrayList<>();
			newObj.setTemplateNodeList(objList);
			for (BimportConfigDetail bObj : srcObj.getBimportConfigDetails()) {
				ImportTemplateNodeDTO obj = copyObj(bObj);

				objList.add(obj);

			}
		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getImportTemplateById(srcObj.getImportConfigId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Builds an ImportTemplateDTO from an export pub context with the fixed typeCode 200. A single
	 * mapped repository supplies repositoryId and must reference a master repository.
	 */
	public static ImportTemplateDTO copyObj(BpubContext srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateDTO newObj = new ImportTemplateDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setTemplateId(srcObj.getPubContextId());
		newObj.setTypeCode(200L);

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
			Iterator<BpubContextMapRep> iterator = srcObj.getBpubContextMapReps().iterator();
			BpubContextMapRep mapRep = iterator.next();
			if (mapRep != null)
				newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());

		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getImportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * There is no null check here, unlike most overloads. Only the first link of the detail is
	 * used, and its relationship must be non-null. Columns are converted when the set is
	 * non-empty.
	 */
	public static ImportTemplateNodeDTO copyObj(BimportConfigDetail srcObj) throws Exception {

		ImportTemplateNodeDTO newObj = new ImportTemplateNodeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setSelected(true);

		if (srcObj.getBimportConfigLinks() != null && srcObj.getBimportConfigLinks().size() != 0) {
			BimportConfigLink bLink = srcObj.getBimportConfigLinks().iterator().next();
			newObj.setLinkId(bLink.getBlinkRelationship().getLinkRelationshipId());
			newObj.setShortName(bLink.getShortName());
		}

		if (srcObj.getBimportConfigColumns() != null && srcObj.getBimportConfigColumns().size() != 0) {
			ArrayList<ImportTemplateAttrDTO> objList = new ArrayList<>();
			newObj.setTemplateAttrList(objList);
			for (BimportConfigColumn bObj : srcObj.getBimportConfigColumns()) {
				ImportTemplateAttrDTO obj = copyObj(bObj);

				newObj.getTemplateAttrList().add(obj);

			}
		}

		return newObj;

	}

	/**
	 * Builds one import template tree node and recurses into its parent and child nodes. The
	 * config detail is copied after the link-rel, so its same-named values win. There is no
	 * selected-only filter here, and a null linked node is added to the list as null.
	 */
	public static ImportTemplateNodeDTO copyObj(TemplateCustomLinkrelObj srcObj) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateNodeDTO newObj = new ImportTemplateNodeDTO();

		if (srcObj.getLinkRel() != null) {
			BeanUtils.copyProperties(srcObj.getLinkRel(), newObj);
			if (srcObj.getLinkRel().getBimportConfigDetail() != null)
				BeanUtils.copyProperties(srcObj.getLinkRel().getBimportConfigDetail(), newObj);
		}
		newObj.setSelected(srcObj.isSelected());
		if (srcObj.getLinkRelationship() != null) {
			newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
			newObj.setLinkName(srcObj.getLinkRelationship().getName());
		}

		if (srcObj.getCurNodeRepo() != null) {
			newObj.setRepoName(srcObj.getCurNodeRepo().getName());
			newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
		}

		if (srcObj.getLinkRel() != null && srcObj.getLinkRel().getBimportConfigDetail() != null && srcObj.getLinkRel().getBimportConfigDetail().getBimportConfigColumns() != null) {
			ArrayList<ImportTemplateAttrDTO> objList = new ArrayList<>();
			newObj.setTemplateAttrList(objList);
			for (BimportConfigColumn bObj : srcObj.getLinkRel().getBimportConfigDetail().getBimportConfigColumns()) {
				ImportTemplateAttrDTO tempAttr = copyObj(bObj);

				objList.add(tempAttr);

			}
		}
		newObj.setLinkedNodeList(new ArrayList<>());
		if (srcObj.getParentNodeMap() != null) {
			for (TemplateCustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values()) {
				ImportTemplateNodeDTO obj = copyObj(linkedObj);
				newObj.getLinkedNodeList().add(obj);

			}

		}
		if (srcObj.getChildNodeMap() != null) {

			for (TemplateCustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values()) {
				ImportTemplateNodeDTO obj = copyObj(linkedObj);
				newObj.getLinkedNodeList().add(obj);

			}

		}

		return newObj;
	}

	/**
	 * attributeId holds the format attribute id or, without one, the item-state column id.
	 */
	public static ImportTemplateAttrDTO copyObj(BimportConfigColumn srcObj) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateAttrDTO newObj = new ImportTemplateAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setImportTemplateAttrId(srcObj.getImportConfigColumnId());
		if (srcObj.getBformatAttr() == null)

			newObj.setAttributeId(srcObj.getItemStateColumnId());
		else
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());

		return newObj;
	}

	/**
	 * Builds an attribute-security filter mapping. With trim, only the attribute id is set, and
	 * the attribute must be non-null. Otherwise a full AttributeDTO is attached.
	 */
	public static AttrSecurityFilterMappingDTO copyObj(BattrSecurityFilterMapping srcObj, boolean trim) throws Exception {
		if (srcObj == null)
			return null;
		AttrSecurityFilterMappingDTO newObj = new AttrSecurityFilterMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		if (!trim) {
			AttributeDTO newObjAttrDto = new AttributeDTO();
			newObjAttrDto = copyObj(srcObj.getBformatAttr());
			newObj.setFormatAttrDTO(newObjAttrDto);
		} else {
			newObj.setFormatAttrId(srcObj.getBformatAttr().getFormatAttrId());
		}

		if (newObj != null) {
			// The permission bitmask must be non-null. Value 1 gives read, 3 gives read and write,
			// and any other value, including 2, sets neither flag.
			int permissionBitmask = newObj.getPermissionBitmask().intValue();
			switch (permissionBitmask) {
				case 1:
					newObj.setReadInd(true);
					break;
				case 3:
					newObj.setReadInd(true);
					newObj.setWriteInd(true);
					break;
				default:
					break;
			}
		}
		return newObj;
	}

	/**
	 * Plain bean copy of an attribute-security filter. Only same-named, assignable properties
	 * reach AttrSecurityFilterDTO.
	 */
	public static AttrSecurityFilterDTO copyObj(BattrSecurityFilter srcObj) throws Exception {
		if (srcObj == null)
			return null;
		AttrSecurityFilterDTO newObj = new AttrSecurityFilterDTO();
		new AttributeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	/**
	 * Builds a user-language entry. The user language indicator becomes editInd, and the language
	 * is converted without detail.
	 */
	public static UserLangDTO copyObj(CustomLangObj srcObj) throws Exception {
		if (srcObj == null)
			return null;
		UserLangDTO newObj = new UserLangDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setEditInd(srcObj.getUserLangInd());
		newObj.setLanguage(copyObj(srcObj.getLanguage(), false));

		return newObj;
	}

	/**
	 * Builds a DynAssocAttrMapDTO from the entity. The attribute id and name are set when an
	 * attribute is present, and subsets are converted only when non-empty, so otherwise the subset
	 * list stays unset.
	 */
	public static DynAssocAttrMapDTO copyObj(BdynAssocAttrMap srcObj) throws Exception
	{
		if (srcObj == null)
			return null;
		DynAssocAttrMapDTO newObj = new DynAssocAttrMapDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if(srcObj.getBformatAttr()!=null)
			{
				newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
				newObj.setAttributeName(srcObj.getBformatAttr().getName());
			}
		if(srcObj.getBdynCodeSetSubsets()!=null && !srcObj.getBdynCodeSetSubsets().isEmpty())
		{
			ArrayList<DynCodeSetSubsetDTO> dynCodeSubSetList = new ArrayList<>();
			for(BdynCodeSetSubset curDynCodeSetSubSet : srcObj.getBdynCodeSetSubsets())
			{
				dynCodeSubSetList.add(copyObj(curDynCodeSetSubSet));
			}
			newObj.setDynCodeSetSubsetsDTO(dynCodeSubSetList);
		}
		return newObj;
	}

	/**
	 * Plain bean copy of a dynamic code-set subset. Only same-named, assignable properties reach
	 * DynCodeSetSubsetDTO.
	 */
	public static DynCodeSetSubsetDTO copyObj(BdynCodeSetSubset srcObj) throws Exception
	{
		if (srcObj == null)
			return null;
		DynCodeSetSubsetDTO newObj = new DynCodeSetSubsetDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	/**
	 * Builds an object-security DTO with its nested security entry and the selected filter ids.
	 * The attribute and item filter lists are built only when non-empty, so an empty source list
	 * leaves the DTO list unset.
	 */
	public static ObjectSecurityObjectDTO copyObj(ObjectSecurityObject srcObj) throws Exception
	{
		if(srcObj==null)
			return null;
		ObjectSecurityObjectDTO newObj = new ObjectSecurityObjectDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setObjSecurity(copyObj(srcObj.getObjSecurity()));
		if(srcObj.getSelectedAttrSecurityFilterId() != null)
		newObj.setSelectedAttrSecurityFilterId(srcObj.getSelectedAttrSecurityFilterId());
		if(srcObj.getSelectedItemSecurityFilterId()!= null)
		newObj.setSelectedItemSecurityFilterId(srcObj.getSelectedItemSecurityFilterId());
		if(srcObj.getAttrSecurityFilterList()!= null && !srcObj.getAttrSecurityFilterList().isEmpty())
		{
			ArrayList<AttrSecurityFilterDTO> attrSecListDTO = new ArrayList<>();
			for (BattrSecurityFilter curSecurity:srcObj.getAttrSecurityFilterList())
			{
				attrSecListDTO.add(copyObj(curSecurity));
			}
			newObj.setAttrSecurityFilterList(attrSecListDTO);
		}
		if(srcObj.getItemSecurityFilterList()!= null && !srcObj.getItemSecurityFilterList().isEmpty())
		{
			ArrayList<ItemSecurityFilterDTO> itemSecListDTO = new ArrayList<>();
			for (BitemSecurityFilter itemSecurity:srcObj.getItemSecurityFilterList())
			{
				itemSecListDTO.add(copyObj(itemSecurity));
			}
			newObj.setItemSecurityFilterList(itemSecListDTO);
		}
		return newObj;
	}

	/**
	 * A group owner takes precedence over a user. The group goes through the full GroupDTO
	 * overload, which adds a self link, and the user goes through the one-argument Buser overload,
	 * which sets no flags or link.
	 */
	public static ObjSecurityDTO copyObj(BobjSecurity srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		ObjSecurityDTO newObj = new ObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		if (srcObj.getBgroup()!=null)
			newObj.setBgroup(copyObj(srcObj.getBgroup()));
		else if(srcObj.getBuser()!= null)
			newObj.setBuser(copyObj(srcObj.getBuser()));
		return newObj;
	}

	/**
	 * Minimal user copy, with no indicator conversion, group ids or self link, unlike
	 * copyObj(Buser, boolean).
	 */
	public static UserDTO copyObj(Buser srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		UserDTO newObj = new UserDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	/**
	 * Builds an item-security filter with its attribute rows. The profile and the attribute
	 * collection must be non-null. Each row's own id fills both setItemSecFilterId and the string
	 * setItemSecFilterAttrId.
	 */
	public static ItemSecurityFilterDTO copyObj(BitemSecurityFilter srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		ItemSecurityFilterDTO newObj = new ItemSecurityFilterDTO();
		List<ItemSecurityFilterAttrDTO> attrDto = new ArrayList<ItemSecurityFilterAttrDTO>();
		BeanUtils.copyProperties(srcObj,newObj);
		newObj.setProfileId(srcObj.getBprofile().getProfileId());
		newObj.setRepositoryId(srcObj.getRepositoryId());
		if(srcObj.getBitemSecFilterAttrs().size()!=0)
		{
			EPIMLogger.getLogger("Size :"+srcObj.getBitemSecFilterAttrs().size());
			for (BitemSecFilterAttr bItem : srcObj.getBitemSecFilterAttrs()) {
				ItemSecurityFilterAttrDTO itemAttrDto =  new ItemSecurityFilterAttrDTO();

				itemAttrDto.setItemSecFilterId(bItem.getItemSecFilterAttrId());
				itemAttrDto.setItemSecFilterAttrId(String.valueOf(bItem.getItemSecFilterAttrId()));
				itemAttrDto.setDynamicInd(bItem.getDynamicInd());
				itemAttrDto.setSequenceNum(bItem.getSequenceNum());
				itemAttrDto.setItemStateColumn(bItem.getItemStateColumn());
				itemAttrDto.setValue(bItem.getValue());
				itemAttrDto.setValue2(bItem.getValue2());
				itemAttrDto.setLinkRelationshipId(bItem.getLinkRelationshipId());
				itemAttrDto.setSearchTypeCode(bItem.getSearchTypeCode());

				// A missing attribute or an id of 0 gives bformatAttrId 0.
				if (bItem.getBformatAttr() != null && bItem.getBformatAttr().getFormatAttrId()!=0l) {
					itemAttrDto.setBformatAttrId(bItem.getBformatAttr().getFormatAttrId());
				}else {
					itemAttrDto.setBformatAttrId(0l);
				}

				attrDto.add(itemAttrDto);
			}
		}

		newObj.setBitemSecFilterAttrs(attrDto);
		return newObj;
	}

	/**
	 * Lighter variant that copies the filter, profile id and repository id without attribute rows.
	 * AttrFlag is not read.
	 */
	public static ItemSecurityFilterDTO copyObj(BitemSecurityFilter srcObj, Boolean AttrFlag) throws Exception{
		if(srcObj == null) return null;
		ItemSecurityFilterDTO newObj=new ItemSecurityFilterDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		newObj.setProfileId(srcObj.getBprofile().getProfileId());
		newObj.setRepositoryId(srcObj.getRepositoryId());
		return newObj;
	}

	/**
	 * Struts' LabelValueBean value becomes the key and its label the label, whatever the bean copy
	 * matched by name.
	 */
	public static KeyValueDTO copyObj(LabelValueBean srcObj) throws Exception{
		if(srcObj == null) return null;
		KeyValueDTO newObj=new KeyValueDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// The key is the bean's value and the label its label.
		newObj.setKey(srcObj.getValue());
		newObj.setLabel(srcObj.getLabel());
		return newObj;
	}

	/**
	 * Alternative export-tree node conversion. Root-level attributes that have a BpubCmRepLinkrel
	 * are left out, and repository names are not localized. The recursion calls the four-argument
	 * overload, so only this top node uses these rules.
	 */
	public static ExportTemplateNodeDTO copyObj(CustomLinkrelObj srcObj, boolean selectedOnly, Long notUsed, boolean newApi, Bsession bs) throws Exception{
		if (srcObj == null) return null;
		ExportTemplateNodeDTO newObj = new ExportTemplateNodeDTO();
		if (srcObj.isRoot()) {
			BpubContext srcPubContext = srcObj.getPubContext();
			BpubContextMapRep mapRep = null;
			if (srcPubContext != null && srcPubContext.getBpubContextMapReps() != null && srcPubContext.getBpubContextMapReps().size() == 1) {
				mapRep = srcPubContext.getBpubContextMapReps().iterator().next();
				if(mapRep != null) {
					BeanUtils.copyProperties(mapRep, newObj);
					newObj.setSelected(true);
					
				}
			}
			if (mapRep != null && (!(mapRep.getBpubXmlAttrs() instanceof PersistentSet) || ((PersistentSet) mapRep.getBpubXmlAttrs()).wasInitialized()) && mapRep.getBpubXmlAttrs() != null) {
				ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<ExportTemplateAttrDTO>();
				newObj.setTemplateAttrList(objList);
				for(BpubXmlAttr bObj : mapRep.getBpubXmlAttrs()){
					if(bObj.getBpubCmRepLinkrel() == null){
						ExportTemplateAttrDTO tempAttr = ObjCopyUtil.copyObj(bObj);
						objList.add(tempAttr);
					}
				}
			}
		} else {
			if(selectedOnly && !srcObj.isSelected()) return null;
			if(srcObj.getLinkRel()!=null) BeanUtils.copyProperties(srcObj.getLinkRel(),newObj);
			newObj.setSelected(srcObj.isSelected());
		}
		
		if(srcObj.getLinkRelationship()!=null){
			newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
			newObj.setLinkName(srcObj.getLinkRelationship().getName());
		}
		if(srcObj.getCurNodeRepo() !=null){
			newObj.setRepoName(srcObj.getCurNodeRepo().getName());
			newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
		}
		
		if(srcObj.getLinkRel()!=null && (!(srcObj.getLinkRel().getBpubXmlAttrs() instanceof PersistentSet) || ((PersistentSet) srcObj.getLinkRel().getBpubXmlAttrs()).wasInitialized()) && srcObj.getLinkRel().getBpubXmlAttrs() !=null) {
			ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<ExportTemplateAttrDTO>();
			newObj.setTemplateAttrList(objList);
			for (BpubXmlAttr bObj : srcObj.getLinkRel().getBpubXmlAttrs()){
				ExportTemplateAttrDTO tempAttr = ObjCopyUtil.copyObj(bObj);
				objList.add(tempAttr);
				}
		}
		
		newObj.setLinkedNodeList(new ArrayList<ExportTemplateNodeDTO>());
		if (srcObj.getParentNodeMap()!=null){
			for(CustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values()) {
				ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
				if (obj!=null){
					newObj.getLinkedNodeList().add(obj);
				}
			}	
			
		}
		if (srcObj.getChildNodeMap()!=null){
			for(CustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values()) {
				ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
				if (obj!=null){
					newObj.getLinkedNodeList().add(obj);
				}
			}
			
		}

		return newObj;
	}

	/**
	 * Builds only the operation list for a linked-item view. lr is checked after the DTO is
	 * created, so a null lr still returns null. Unlike copyObj(LinkedItemObj, …), the operation
	 * display name is not set here. The non-parent branch needs a non-empty child repository
	 * collection.
	 */
	public static LinkedItemListDTO copyObj(BlinkRelationship lr, boolean isParent) throws Exception {
		LinkedItemListDTO newObj = new LinkedItemListDTO();
		if (lr == null) return null;
		if(isParent){
			if(lr.getBlinkOperations()==null) return newObj;
			newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
			for(BlinkOperation operator : lr.getBlinkOperations()){
				if(operator.getOperationInd()!=null){
					if(operator.getOperationInd()==0) continue;
					LinkOperationDTO opDto = new LinkOperationDTO();
					opDto.setOperationName(operator.getOperationName());
					opDto.setOperationInd(operator.getOperationInd());
					newObj.getLinkOperationList().add(opDto);
				}
			}
		}
		else{
			Iterator<BlinkChildRepository> iter =lr.getBlinkChildRepositories().iterator();
			BlinkChildRepository linkChildRepository = iter.next();
			if(linkChildRepository.getBlinkOperations()==null) return newObj;
			newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
			for(BlinkOperation operator : linkChildRepository.getBlinkOperations()){
				if(operator.getOperationInd()!=null){
					if(operator.getOperationInd()==0) continue;
					LinkOperationDTO opDto = new LinkOperationDTO();
					opDto.setOperationName(operator.getOperationName());
					opDto.setOperationInd(operator.getOperationInd());
					newObj.getLinkOperationList().add(opDto);
				}
			}
		}
		return newObj;
	}

	/**
	 * Item conversion with an optional single-attribute filter. An attrFilterStr starting with
	 * "F_" keeps only that attribute's non-null value and needs a non-null item map. Otherwise the
	 * usual fmtAttrFnameSet and forUI rules apply. No record-level fields or dates are added, and
	 * the self link is added even for a null item id.
	 */
	public static ItemDTO copyObj(CustomRepositoryItem srcObj, Set<String> fmtAttrFnameSet, 
			boolean forUI, boolean isSystemUser, String attrFilterStr) throws Exception {
		if (srcObj==null) return null;
		ItemDTO newObj = new ItemDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class).getItemById(srcObj.getItemId(), null, srcObj.getRepositoryId(), false, false, false)).withSelfRel();
		newObj.add(link);
		HashMap<String, String> itemDataHash = new HashMap<String, String>();
		if (attrFilterStr != null && attrFilterStr.length() > 0 && attrFilterStr.startsWith("F_")){
			CustomFormatAttrValue attrValue = srcObj.getItemMap().get(attrFilterStr);
			if (attrValue != null && attrValue.getValue() != null) {	// do not include null values
				itemDataHash.put(attrValue.getName() , attrValue.getValue());
			}
		}
		else if (srcObj.getItemMap() != null) {
			List<KeyValueDTO> tList = new ArrayList<KeyValueDTO>();
			newObj.setItemDataMap(new LinkedHashMap<>());
			
			for (CustomFormatAttrValue attrValue : srcObj.getItemMap().values()) {
				if (attrValue != null && (fmtAttrFnameSet == null || fmtAttrFnameSet.contains(attrValue.getName()))) {
					if (forUI) {
						itemDataHash.put(attrValue.getName() , attrValue.getValue());
					}
					else {
						if (attrValue.getValue() != null) {	// do not include null values
							itemDataHash.put(attrValue.getName() , attrValue.getValue());
						}					
					}
				}
			}
		}

		// The final map is a HashMap, so the order of itemDataMap is not defined here, unlike the
		// LinkedHashMap in the four-argument overload.
		newObj.setItemDataMap(itemDataHash);
		return newObj;
	}

	/**
	 * Plain bean copy of trigger settings. Only same-named, assignable properties reach
	 * TriggerPropertiesConfigDTO.
	 */
	public static TriggerPropertiesConfigDTO copyObj(TriggerSettingsConfigObj bObj) {
		if (bObj == null) return null;
		TriggerPropertiesConfigDTO newObj = new TriggerPropertiesConfigDTO();
		BeanUtils.copyProperties(bObj, newObj);
		return newObj;
	}

	/**
	 * Builds an export style group with converted creation and update timestamps.
	 */
	public static ExportStyleGroupDTO copyObj(BstyleMapGroup srcObj) throws Exception {
		if (srcObj==null) return null;
		
		ExportStyleGroupDTO newObj = new ExportStyleGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		if (srcObj.getCreationDatetime()!=null) newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime()!=null) newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		
		return newObj;
	}

	/**
	 * Builds an export style map with its design elements. The style map group and the design
	 * element set must be non-null. A null group id gives 0, and an element's style map id is set
	 * only when non-zero.
	 */
	public static ExportStyleMapDTO copyObj(BstyleMap srcObj) throws Exception{ 
		if (srcObj == null) return null;
		ExportStyleMapDTO newObj = new ExportStyleMapDTO();
		List<BdesignElementDTO> bdesignObj = new ArrayList<BdesignElementDTO>();
		
		BeanUtils.copyProperties(srcObj, newObj);
		
		if(srcObj.getBstyleMapGroup().getStyleMapGroupId()!=null)
			newObj.setBstyleMapGroupId(srcObj.getBstyleMapGroup().getStyleMapGroupId());
		else 
			newObj.setBstyleMapGroupId(0L);
		if(srcObj.getBdesignElements().size() != 0) {
			for(BdesignElement bde: srcObj.getBdesignElements())
			{
				BdesignElementDTO bdesignElementDTO = new BdesignElementDTO();
				if(bde.getBstyleMap()!=null && bde.getBstyleMap().getStyleMapId()!=0)
					bdesignElementDTO.setBstyleMapId(bde.getBstyleMap().getStyleMapId());
				bdesignElementDTO.setDesignElementId(bde.getDesignElementId());
				bdesignElementDTO.setElementDescription(bde.getElementDescription());
				bdesignElementDTO.setElementName(bde.getElementName());
				bdesignElementDTO.setElementSeqNum(bde.getElementSeqNum());
				bdesignElementDTO.setElementType(bde.getElementType());
				bdesignElementDTO.setMaxIconCount(bde.getMaxIconCount());
				bdesignElementDTO.setMaxRepeatCount(bde.getMaxRepeatCount());
				bdesignElementDTO.setRemoveFromOutputInd(bde.getRemoveFromOutputInd());
				bdesignObj.add(bdesignElementDTO);
			}
		}
		newObj.setBdesignElements(bdesignObj);
		if (srcObj.getCreationDatetime()!=null) newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime()!=null) newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		return newObj;
	}

	/**
	 * Builds a folder-list entry from a repository group, placing the group id in repositoryId.
	 * Both timestamps must be non-null, because they are converted without checks.
	 */
	public static RepositoryFolderListDTO copyObj(BrepositoryGroup srcObj) {
		if (srcObj==null) return null;
		RepositoryFolderListDTO newObj = new RepositoryFolderListDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		newObj.setRepositoryId(srcObj.getRepositoryGroupId());
		newObj.setName(srcObj.getName());
		newObj.setDescription(srcObj.getDescription());
		newObj.setCreatedBy(srcObj.getCreatedBy());
		newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		newObj.setLastUpdateBy(srcObj.getLastUpdateBy());
		newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		newObj.setLangHashInDto(srcObj);
		return newObj;
	}

	/**
	 * Builds a small user summary from a session with login, login time, name and id. A null
	 * session or a session without a user gives null.
	 */
	public static UserDTO copyObj(Bsession srcObj){
		if (srcObj != null && srcObj.getBuser()!=null){
			UserDTO newObj=new UserDTO();
			newObj.setLogin(srcObj.getBuser().getLogin());
			newObj.setLoginTime(srcObj.getLoginDatetime());
			newObj.setFirstName(srcObj.getBuser().getFirstName());
			newObj.setLastName(srcObj.getBuser().getLastName());
			newObj.setUserId(srcObj.getBuser().getUserId());
			return newObj;
		}
		else 
			return null;
	}

	/**
	 * Builds a folder DTO from a pub context's group, which must be non-null. Each non-null group
	 * field overrides the pub context's bean-copied value, so a null group field leaves the pub
	 * context's same-named value in place.
	 */
	public static ExportTemplateGroupDTO copyObjToFolder(BpubContext srcObj) throws Exception{
		if(srcObj == null) return null;
		ExportTemplateGroupDTO newObj=new ExportTemplateGroupDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		newObj.setLangHashInDto(srcObj.getBpubContextGroup());
		
		if(srcObj.getBpubContextGroup().getPubContextGroupId() != null)
			newObj.setPubContextGroupId(srcObj.getBpubContextGroup().getPubContextGroupId());
		if(srcObj.getBpubContextGroup().getName() != null)
			newObj.setName(srcObj.getBpubContextGroup().getName());
		if(srcObj.getBpubContextGroup().getDescription() != null)
			newObj.setDescription(srcObj.getBpubContextGroup().getDescription());
		if(srcObj.getBpubContextGroup().getGroupType() != null)
			newObj.setGroupType(srcObj.getBpubContextGroup().getGroupType());
		if(srcObj.getBpubContextGroup().getSequenceNum() != null)
			newObj.setSequenceNum(srcObj.getBpubContextGroup().getSequenceNum());
		if(srcObj.getBpubContextGroup().getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getBpubContextGroup().getCreationDatetime().toLocalDateTime());
		if(srcObj.getBpubContextGroup().getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getBpubContextGroup().getLastUpdateDatetime().toLocalDateTime());
		if(srcObj.getBpubContextGroup().getCreatedBy() != null)
			newObj.setCreatedBy(srcObj.getBpubContextGroup().getCreatedBy());
		if(srcObj.getBpubContextGroup().getLastUpdateBy() != null)
			newObj.setLastUpdateBy(srcObj.getBpubContextGroup().getLastUpdateBy());
		if(srcObj.getBpubContextGroup().getUuid() != null)
			newObj.setUuid(srcObj.getBpubContextGroup().getUuid());
		
		return newObj;
	}

	/**
	 * Flattens the security owner to one id. A group wins over a user, so at most one of groupId
	 * and userId is set.
	 */
	public static GetGroupObjSecurityDTO copyGroupSecurityObj(BobjSecurity srcObj) throws Exception{
		if(srcObj == null) return null;
		GetGroupObjSecurityDTO newObj = new GetGroupObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		if(srcObj.getBgroup() != null) newObj.setGroupId(srcObj.getBgroup().getGroupId());
		else if( srcObj.getBuser() != null) newObj.setUserId(srcObj.getBuser().getUserId());
		
		return newObj;
	}

	/**
	 * Only the group id is flattened here. A user-owned entry leaves groupId unset.
	 */
	public static UpdateGroupObjSecurityDTO copyUpdateGroupSecurityObj(BobjSecurity srcObj) {
		if(srcObj == null) return null;
		UpdateGroupObjSecurityDTO newObj = new UpdateGroupObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		if(srcObj.getBgroup() != null) newObj.setGroupId(srcObj.getBgroup().getGroupId());
		
		return newObj;
	}
}
