package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.AttrGroupBasicDTO;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterMappingDTO;
import com.mitevan.epim.restservice.model.AttrTabBasicDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.BdesignElementDTO;
import com.mitevan.epim.restservice.model.CodeSetBasicDTO;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.CodeSetLevelDTO;
import com.mitevan.epim.restservice.model.ConditionDTO;
import com.mitevan.epim.restservice.model.DataMappingDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.DynCodeSetSubsetDTO;
import com.mitevan.epim.restservice.model.ExportFileLayoutBasicDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.FileDefinitionDTO;
import com.mitevan.epim.restservice.model.FileLayoutMappingDTO;
import com.mitevan.epim.restservice.model.GroupDTO;
import com.mitevan.epim.restservice.model.HomeConfigDTO;
import com.mitevan.epim.restservice.model.HomeWidgetDTO;
import com.mitevan.epim.restservice.model.HomeWidgetPropertyDTO;
import com.mitevan.epim.restservice.model.ImportTemplateBasicDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterAttrDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.LinkChildRepositoryDTO;
import com.mitevan.epim.restservice.model.LinkDisplayAttrDTO;
import com.mitevan.epim.restservice.model.LinkJoinConditionDTO;
import com.mitevan.epim.restservice.model.LinkOperationDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.ObjSecurityDTO;
import com.mitevan.epim.restservice.model.ObjectSecurityObjectDTO;
import com.mitevan.epim.restservice.model.ProfileBasicDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.PropertyValueDTO;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchConfigAttrByNameDTO;
import com.mitevan.epim.restservice.model.SearchConfigAttrDTO;
import com.mitevan.epim.restservice.model.SearchConfigByNameDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.restservice.model.UserPrefDisplayAttrDTO;
import com.mitevan.epim.restservice.model.UserPrefSortAttrDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.beans.BeanUtils;

/**
 * Utility class to copy values from DTO objects to DB persistence objects.
 *
 */
public class DtoCopyUtil {

	/**
	 * Fields named here are never overwritten by the BeanUtils.copyProperties calls that pass this
	 * array, so the target keeps its own identity, audit and seeded values. Overloads that call
	 * copyProperties without this array copy these fields from the DTO as well.
	 */
	static String[] excludeFields = { "uuid", "prevUuid", "creationDatetime", "createdBy", "createdByLogin", "seededInd" };
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private static AdminFacade af_ = AdminFacade.getNewInstance();
	private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private static PropertyFacade propf_ = PropertyFacade.getNewInstance();
	private static ProfileFacade pf_ = ProfileFacade.getNewInstance();
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private static TradingPartnerFacade tpf_ = TradingPartnerFacade.getInstance();
	private static TransmissionOptionFacade trf_ = TransmissionOptionFacade.getInstance();
	private static PubFacade pubf_ = PubFacade.getNewInstance();
	private static DsnFacade dsnf_ = DsnFacade.getInstance();
	private static String IMAGE_PRIORITY_ALL = "ALL";

	/**
	 * Copy a AttrGroupDTO object to BattrGroup object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrGroupDTO srcObj, BattrGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a AttrGroupBasicDTO object to BattrGroup object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrGroupBasicDTO srcObj, BattrGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a AttrTabDTO object to BattrTab object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrTabDTO srcObj, BattrTab newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a AttrTabBasicDTO object to BattrTab object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrTabBasicDTO srcObj, BattrTab newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
		// The seeded indicator is excluded from the bean copy and forced to 0 here, so a tab
		// copied through this overload is not marked seeded.
		newObj.setSeededInd(0L);
	}

	/**
	 * Copy a LanguageDTO object to Blanguage object. Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(LanguageDTO srcObj, Blanguage newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a GroupDTO object to Bgroup object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(GroupDTO srcObj, Bgroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	public static void copyObj(UserDTO srcObj, Buser newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// The DTO's password property has a different name, so it is set explicitly.
		newObj.setPswd(srcObj.getPassword());
		// Boolean to Long
		if (srcObj.getLdapInd() != null) {
			newObj.setLdapInd((srcObj.getLdapInd()
					.booleanValue()) ? 1L : 0L);
		}
		if (srcObj.getSecurityContextUserInd() != null) {
			newObj.setSecurityContextUserInd((srcObj.getSecurityContextUserInd().booleanValue()) ? 1L : 0L);
		}
	}

	public static void copyObj(ProfileBasicDTO srcObj, Bprofile newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a AttributeDTO object to BformatAttr object. Also set multi language values of the object
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(AttributeDTO srcObj, BformatAttr newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
		// The id is set explicitly because the DTO and target name it differently.
		newObj.setFormatAttrId(srcObj.getAttributeId());

		// Convert Snapshot type (0 static, 1 snapshot, 2 dynamic, as ObjCopyUtil reads them) to static/dynamic indicator values, set dynamic indicator if dynamic type
		if (srcObj.getAttrType() == null) {
			newObj.setStaticInd(1L);
			newObj.setDynAttrInd(0L);
		}
		else if ((srcObj.getAttrType().intValue() == 0) || (srcObj.getAttrType().intValue() == 1)) {
			newObj.setStaticInd(1L - srcObj.getAttrType());
			newObj.setDynAttrInd(0L);
		}
		else if (srcObj.getAttrType().intValue() == 2) {
			newObj.setStaticInd(1L);
			newObj.setDynAttrInd(1L);
		}
		// Without a session, no related objects are looked up and the attribute group id is not
		// required.
		if (bs != null) { // Fetch and set required related objects only if session object is provided
			if (srcObj.getAttrGroupId() == null) {
				throw new ObjRequiredException("Attribute Group ID");
			}
			BattrGroup attrGroup = pf_.getAttrGroup(srcObj.getAttrGroupId(), bs);
			newObj.setBattrGroup(attrGroup);
			if (srcObj.getAssocGroupId() != null) {
				BassocGroup bObj = pf_.getAssocGroup(srcObj.getAssocGroupId(), bs);
				newObj.setBassocGroup(bObj);
			}
			if (srcObj.getCodeSetId() != null) {
				BcodeSet bObj = pf_.getCodeSet(srcObj.getCodeSetId(), bs);
				newObj.setBcodeSet(bObj);
			}
		}
	}

	/**
	 * Copy a HomeConfigDTO object to BhomeConfig object.
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(HomeConfigDTO srcObj, BhomeConfig newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// A user takes precedence over a group, and an id of 0 counts as absent. With neither, the
		// target keeps its current user and group.
		if ((srcObj.getUserId() != null) && (srcObj.getUserId().intValue() != 0)) {
			Buser user = af_.getUser(srcObj.getUserId(), false, bs);
			newObj.setBuser(user);
		}
		else if ((srcObj.getGroupId() != null) && (srcObj.getGroupId().intValue() != 0)) {
			Bgroup group = af_.getGroup(srcObj.getGroupId(), false, bs);
			newObj.setBgroup(group);
		}
		// A null widget list leaves the existing widgets; a non-null list replaces them.
		if (srcObj.getHomeWidgets() != null) {
			Set<BhomeWidget> bObjSet = new HashSet<BhomeWidget>();
			newObj.setBhomeWidgets(bObjSet);
			// A new widget without a positive id gets a temporary negative id (-1, -2, -3 in loop
			// order), so each new row in the set has its own id. A positive id from the DTO is
			// kept and marks an existing row.
			int id = -1;
			for (HomeWidgetDTO child : srcObj.getHomeWidgets()) {
				BhomeWidget bObj = new BhomeWidget();
				copyObj(child, bObj, bs);
				if ((bObj.getHomeWidgetId() == null) || (bObj.getHomeWidgetId().intValue() <= 0)) {
					bObj.setHomeWidgetId(Long.valueOf(id--));
				}
				bObjSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a HomeWidgetDTO object to BhomeWidget object. Also set multi language values of the object
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(HomeWidgetDTO srcObj, BhomeWidget newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
		if (srcObj.getHomeWidgetProperties() != null) {
			Set<BhomeWidgetProperty> bObjSet = new HashSet<BhomeWidgetProperty>();
			newObj.setBhomeWidgetProperties(bObjSet);
			int id = -1;
			for (HomeWidgetPropertyDTO child : srcObj.getHomeWidgetProperties()) {
				BhomeWidgetProperty bObj = new BhomeWidgetProperty();
				copyObj(child, bObj);
				if ((bObj.getHomeWidgetPropertyId() == null) || (bObj.getHomeWidgetPropertyId().intValue() <= 0)) {
					bObj.setHomeWidgetPropertyId(Long.valueOf(id--));
				}
				bObjSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a HomeWidgetPropertyDTO object to BhomeWidgetProperty object.
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(HomeWidgetPropertyDTO srcObj, BhomeWidgetProperty newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a CodeSetBasicDTO object to BcodeSet object. Also set multi language values of the object
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(CodeSetBasicDTO srcObj, BcodeSet newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
		// Properties and levels share one counter. With two properties and two new levels, the
		// properties get -1 and -2 and the levels get -3 and -4.
		int id = -1;
		if ((srcObj.getPropertyList() != null) && (srcObj.getPropertyList().size() > 0)) {
			Set<Bproperty> propertySet = new HashSet<Bproperty>();
			for (PropertyDTO prop : srcObj.getPropertyList()) {
				Bproperty bProp = new Bproperty();
				copyObj(prop, bProp, "BcodeSet", bs);
				// Properties always get a fresh negative id, even when the DTO carried one.
				bProp.setPropertyId(Long.valueOf(id--));
				propertySet.add(bProp);
			}
			newObj.setBproperties(propertySet);
		}
		if (srcObj.getCodeSetLevelList() != null) {
			Set<BcodeSetLevel> objSet = new HashSet<BcodeSetLevel>();
			newObj.setBcodeSetLevels(objSet);
			for (CodeSetLevelDTO obj : srcObj.getCodeSetLevelList()) {
				BcodeSetLevel bObj = new BcodeSetLevel();
				copyObj(obj, bObj);
				if ((bObj.getCodeSetLevelId() == null) || (bObj.getCodeSetLevelId().intValue() <= 0)) {
					bObj.setCodeSetLevelId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a CodeSetDTO object to BcodeSet object. Also set multi language values of the object
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(CodeSetDTO srcObj, BcodeSet newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		// The basic copy runs first and fills properties and levels; only the details are added
		// here. The counter below restarts at -1 because details live in their own set.
		copyObj((CodeSetBasicDTO) srcObj, newObj, bs);
		srcObj.setAllLangInBobj(newObj, bs);
		int id = -1;
		if (srcObj.getCodeSetDetailList() != null) {
			Set<BcodeSetDetail> objSet = new HashSet<BcodeSetDetail>();
			newObj.setBcodeSetDetails(objSet);
			for (CodeSetDetailDTO obj : srcObj.getCodeSetDetailList()) {
				BcodeSetDetail bObj = new BcodeSetDetail();
				copyObj(obj, bObj, srcObj.getCodeSetId(), bs);
				if ((bObj.getCodeSetDetailId() == null) || (bObj.getCodeSetDetailId().intValue() <= 0)) {
					// The temporary id is also written back into the source DTO, so the caller can
					// match each DTO to the detail built from it.
					obj.setCodeSetDetailId(Long.valueOf(id));
					bObj.setCodeSetDetailId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a CodeSetDetailDTO object to BcodeSetDetail object. Also set multi language values of the object
	 * @param srcObj
	 * @param newObj
	 * @throws Exception
	 */
	public static void copyObj(CodeSetDetailDTO srcObj, BcodeSetDetail newObj, Long csId, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// The DTO names this indicator differently, so it is set explicitly.
		newObj.setNavigationElementInd(srcObj.getNavElementInd());
		srcObj.setAllLangInBobj(newObj, bs);
		// The parent code set is looked up once per detail, using csId.
		BcodeSet cs = pf_.getCodeSet(csId, bs);
		newObj.setBcodeSet(cs);
		// Set properties
		if ((srcObj.getPropertyMap() != null) && (srcObj.getPropertyMap().size() > 0)) {
			Set<Bproperty> propertySet = new HashSet<Bproperty>();
			for (String propName : srcObj.getPropertyMap().keySet()) {
				Bproperty bProp = propf_.getProperty(propName, "BcodeSet", srcObj.getCodeSetId(), bs);
				if (bProp == null) {
					bProp = new Bproperty();
				}
				propertySet.add(bProp);
			}
			newObj.setBproperties(propertySet);
		}
	}

	/**
	 * Copy a DynAssocDTO object to BdynAssoc object. Also set multi language values of the object
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(DynAssocDTO srcObj, BdynAssoc newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);

		// Both the code set and the profile must exist, or ObjNotFoundException is thrown.
		BcodeSet cs = pf_.getCodeSet(srcObj.getCodeSetId(), bs);
		if (cs == null) {
			throw new ObjNotFoundException("Codeset", srcObj.getCodeSetId());
		}
		newObj.setBcodeSet(cs);

		Bprofile profile = pf_.getProfile(srcObj.getProfileId(), bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", srcObj.getProfileId());
		}
		newObj.setBprofile(profile);
	}

	/**
	 * Copy a PropertyDTO object to Bproperty object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(PropertyDTO srcObj, Bproperty newObj, String objectType, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// The DTO's property names differ from the target's, so each one is set explicitly.
		newObj.setPropertyName(srcObj.getName());
		newObj.setDataType(srcObj.getDataType());
		newObj.setPropertySize(srcObj.getSize());
		newObj.setPropertyPrecision(srcObj.getPrecision());
		newObj.setPropertyScale(srcObj.getScale());
		newObj.setDefaultValue(srcObj.getValue());
		newObj.setObjectType(objectType);
		newObj.setSequenceNum(srcObj.getSequence());
		if (srcObj.getCodeSetId() != null) {
			BcodeSet cs = pf_.getCodeSet(srcObj.getCodeSetId(), bs);
			newObj.setBcodeSet(cs);
		}
	}

	/**
	 * Copy a PropertyValueDTO object to BpropertyValue object
	 * @param srcObj source DTO object
	 * @param newObj target Data Object
	 * @throws Exception any exception
	 */
	public static void copyObj(PropertyValueDTO srcObj, BpropertyValue newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a UserPreferenceDTO object to BuserPreference object. Also set multi language values of the object
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param repoId the unique identifier of the repository associated with the user preference
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(UserPreferenceDTO srcObj, BuserPreference newObj, Long repoId, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
		// linkAttrDispOrder is stored as linkedAttrDisplayInd.
		newObj.setLinkedAttrDisplayInd(srcObj.getLinkAttrDispOrder());

		BmasterRepository mr = rf_.getMasterRepositoryLite(repoId, bs);
		newObj.setBmasterRepository(mr);

		// A user id that matches no user falls back to the session's user. A null id leaves the
		// owner as it was.
		if (srcObj.getUserId() != null) {
			Buser upUser = af_.getUser(srcObj.getUserId(), false, bs);
			if (upUser != null) {
				newObj.setBuser(upUser);
			}
			else {
				// If user is not found use the logged in user object
				newObj.setBuser(bs.getBuser());
			}
		}

		if (srcObj.getUserPrefDisplayAttrs() != null) {
			Set<BuserPrefDisplayAttr> objSet = new HashSet<BuserPrefDisplayAttr>();
			newObj.setBuserPrefDisplayAttrs(objSet);
			// Display and sort attributes each count their own ids from -1.
			long id = -1;
			for (UserPrefDisplayAttrDTO obj : srcObj.getUserPrefDisplayAttrs()) {
				BuserPrefDisplayAttr bObj = new BuserPrefDisplayAttr();
				copyObj(obj, bObj, bs);
				if ((bObj.getUserPrefDisplayAttrId() == null) || (bObj.getUserPrefDisplayAttrId().intValue() <= 0)) {
					bObj.setUserPrefDisplayAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}

		if (srcObj.getUserPrefSortAttrs() != null) {
			Set<BuserPrefSortAttr> objSet = new HashSet<BuserPrefSortAttr>();
			newObj.setBuserPrefSortAttrs(objSet);
			long id = -1;
			for (UserPrefSortAttrDTO obj : srcObj.getUserPrefSortAttrs()) {
				BuserPrefSortAttr bObj = new BuserPrefSortAttr();
				copyObj(obj, bObj, bs);
				if ((bObj.getUserPrefSortAttrId() == null) || (bObj.getUserPrefSortAttrId().intValue() <= 0)) {
					bObj.setUserPrefSortAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a UserPreferenceDTO object to a BuserPreference object.  Also set multi language values of the object
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param includeDedail if true will also copy the associated display and sort constructs
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(UserPreferenceDTO srcObj, BuserPreference newObj, boolean includeDedail, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		// This overload copies without excludeFields, so identity and audit fields also come from
		// the DTO.
		BeanUtils.copyProperties(srcObj, newObj);
		srcObj.setAllLangInBobj(newObj, bs);
		newObj.setLinkedAttrDisplayInd(srcObj.getLinkAttrDispOrder());

		if ((srcObj.getUserPrefDisplayAttrs() != null) && includeDedail) {
			Set<BuserPrefDisplayAttr> objSet = new HashSet<BuserPrefDisplayAttr>();
			newObj.setBuserPrefDisplayAttrs(objSet);
			int id = -1;
			for (UserPrefDisplayAttrDTO obj : srcObj.getUserPrefDisplayAttrs()) {
				BuserPrefDisplayAttr newDisplayAttr = new BuserPrefDisplayAttr();
				copyObj(obj, newDisplayAttr, bs);
				// Whether a new id is assigned depends on the DTO's id, not the copied object's.
				if ((obj.getUserPrefDisplayAttrId() == null) || (obj.getUserPrefDisplayAttrId().intValue() <= 0)) {
					newDisplayAttr.setUserPrefDisplayAttrId(Long.valueOf(id--));
				}
				objSet.add(newDisplayAttr);
			}
		}
		if ((srcObj.getUserPrefSortAttrs() != null) && includeDedail) {
			Set<BuserPrefSortAttr> objSet = new HashSet<BuserPrefSortAttr>();
			newObj.setBuserPrefSortAttrs(objSet);
			int id = -1;
			for (UserPrefSortAttrDTO obj : srcObj.getUserPrefSortAttrs()) {
				BuserPrefSortAttr bObj = new BuserPrefSortAttr();
				copyObj(obj, bObj, bs);
				if ((bObj.getUserPrefSortAttrId() == null) || (bObj.getUserPrefSortAttrId().intValue() <= 0)) {
					bObj.setUserPrefSortAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a UserPrefDisplayAttrDTO object to BuserPrefDisplayAttr object.
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(UserPrefDisplayAttrDTO srcObj, BuserPrefDisplayAttr newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		// A negative attribute id is an item-state column, a positive one is a format attribute,
		// and 0 sets neither.
		if (srcObj.getAttributeId() != null) {
			if (srcObj.getAttributeId().longValue() < 0) {
				newObj.setItemStateColumn(srcObj.getAttributeId());
			}
			else {
				if ((srcObj.getAttributeId() != null) && (srcObj.getAttributeId().intValue() > 0)) {
					BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
					if (bObj == null) {
						throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
					}
					newObj.setBformatAttr(bObj);
				}
				if ((srcObj.getLinkId() != null) && (srcObj.getLinkId().intValue() > 0)) {
					BlinkRelationship linkRelationship = rlf_.getLinkRelationship(srcObj.getLinkId(), false, bs);
					if (linkRelationship == null) {
						throw new ObjNotFoundException("Link", srcObj.getLinkId());
					}
					newObj.setBlinkRelationship(linkRelationship);
				}
			}
		}

		if (srcObj.getLanguageId() != null) {
			Blanguage lang = af_.getLanguage(srcObj.getLanguageId(), bs);
			newObj.setBlanguage(lang);
		}
		// The bean copy runs after the lookups, so an unknown attribute or link fails before any
		// field is copied.
		BeanUtils.copyProperties(srcObj, newObj);
	}


	/**
	 * Copy a UserPrefSortAttrDTO object to BuserPrefSortAttr object.
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(UserPrefSortAttrDTO srcObj, BuserPrefSortAttr newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);

		// A negative attribute id is an item-state column, a positive one is a format attribute,
		// and 0 sets neither.
		if (srcObj.getAttributeId() != null) {
			if (srcObj.getAttributeId().longValue() < 0) {
				newObj.setItemStateColumn(srcObj.getAttributeId());
			}
			else {
				if ((srcObj.getAttributeId() != null) && (srcObj.getAttributeId().intValue() > 0)) {
					BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
					if (bObj == null) {
						throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
					}
					newObj.setBformatAttr(bObj);
				}
				if ((srcObj.getLinkId() != null) && (srcObj.getLinkId().intValue() > 0)) {
					BlinkRelationship linkRelationship = rlf_.getLinkRelationship(srcObj.getLinkId(), false, bs);
					if (linkRelationship == null) {
						throw new ObjNotFoundException("Link", srcObj.getLinkId());
					}
					newObj.setBlinkRelationship(linkRelationship);
				}
			}
		}
		if (srcObj.getLanguageId() != null) {
			Blanguage lang = af_.getLanguage(srcObj.getLanguageId(), bs);
			newObj.setBlanguage(lang);
		}
	}

	/**
	 * Copy a SortCriteriaDTO object to SortCriteria object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(SortCriteriaDTO srcObj, SortCriteria newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getAttributeId() != null) {
			// A positive id sorts by the column F_<id>, for example 123 gives "F_123". Zero or
			// negative ids map to an item-state SQL column.
			if (srcObj.getAttributeId().intValue() > 0) {
				newObj.setSortKey(new StringBuilder("F_").append(srcObj.getAttributeId()).toString());
			}
			else {
				newObj.setSortKey(RepositoryDataFacade.getItemStateSqlColumn(srcObj.getAttributeId().intValue(), null, false));
			}
		}
	}

	/**
	 * Copy a SearchConfigDTO object to BtextSearchConfig object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param includeDedail to build associated search config attributes
	 * @throws Exception any exception
	 */
	public static void copyObj(SearchConfigDTO srcObj, BtextSearchConfig newObj, MasterDetailObject repoObj, boolean includeDedail, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setBuser(bs.getBuser());
		// A null andInd counts as AND; only an explicit false selects OR.
		if ((srcObj.getAndInd() != null) && (srcObj.getAndInd().booleanValue() == false)) { // 0- and, 1- or
			newObj.setAndOrInd(1L);
		}
		else {
			newObj.setAndOrInd(0L);
		}
		MasterDetailObject repository = rf_.getMasterDetail(srcObj.getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", srcObj.getRepositoryId());
		}
		newObj.setBmasterRepository(repository.getMasterRepository());

		// With includeDedail the attribute set is always replaced. A DTO with no attributes,
		// filters or node value therefore leaves an empty set. Without includeDedail, the existing
		// attributes of newObj stay as they are.
		if (includeDedail) {
			Set<BtextSearchConfigAttr> objSet = new HashSet<BtextSearchConfigAttr>();
			newObj.setBtextSearchConfigAttrs(objSet);
			// Plain attributes, filter rows and the node row share one counter, so every new row
			// in the set gets a distinct negative id.
			int id = -1;
			if (srcObj.getSearchConfigAttrs() != null) {
				for (SearchConfigAttrDTO obj : srcObj.getSearchConfigAttrs()) {
					BtextSearchConfigAttr bObj = new BtextSearchConfigAttr();
					copyObj(obj, bObj, repository, bs);
					if ((bObj.getTextSearchConfigAttrId() == null) || (bObj.getTextSearchConfigAttrId().intValue() <= 0)) {
						bObj.setTextSearchConfigAttrId(Long.valueOf(id--));
					}
					objSet.add(bObj);
				}
			}

			if (srcObj.getFilterHash() != null) {
				// Each filter attribute must exist, must be mapped in repoObj's repository and
				// must have its drilldown indicator set. The first one that fails aborts the copy
				// with the set already partly filled.
				for (Long attrId : srcObj.getFilterHash().keySet()) {
					Set<BtextSearchConfigAttr> objSet1 = new HashSet<BtextSearchConfigAttr>();
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
					if (formatAttr == null) {
						throw new ObjNotFoundException("Attribute", "search parameter filter hash", attrId);
					}
					BrepositoryFmtAttrMapping fmtMapping = repoObj.getBrepositoryFmtAttrMappingHash().get(attrId);
					if (fmtMapping == null) {
						throw new InvalidParamException(new StringBuilder().append("Attribute ID ").append(attrId).append(" does not belong to repository ").append(repoObj.getMasterRepository().getName()).toString());
					}
					if ((fmtMapping.getDrillDownInd() == null) || (fmtMapping.getDrillDownInd().intValue() == 0)) {
						throw new InvalidParamException(new StringBuilder().append("Attribute ID ").append(attrId).append(" is not a drilldown attribute").toString());
					}

					// The value list is stored as JSON in defaultValue, for example
					// ["Red","Blue"], on a row tagged with search type code -901.
					List<String> valueList = srcObj.getFilterHash().get(attrId);
					Gson gson = new Gson();
					String jsonVal = gson.toJson(valueList);

					BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
					evAttr.setBformatAttr(formatAttr);
					evAttr.setItemStateColumn(null);
					evAttr.setSearchTypeCode(-901L);
					evAttr.setDefaultValue(jsonVal);
					evAttr.setTextSearchConfigAttrId(Long.valueOf(id--));
					evAttr.setBtextSearchConfig(newObj);

					objSet.add(evAttr);
				}
			}
			// A node row is added only when the code set id is non-zero and the node value is not
			// blank.
			if ((srcObj.getCodeSetId() != null) && (srcObj.getCodeSetId().longValue() != 0) && (srcObj.getNodeValue() != null) && (srcObj.getNodeValue().trim().length() != 0)) {
				BcodeSet cs = pf_.getCodeSet(srcObj.getCodeSetId(), bs, false, false);
				int nodeSearchCode = srcObj.getNodeSearchCode();
				// A node search code of 0 falls back to 10. After that, only 10, 20 and 25 are
				// accepted.
				if (nodeSearchCode == 0) {
					nodeSearchCode = 10;
				}

				if ((nodeSearchCode != 10) && (nodeSearchCode != 25) && (nodeSearchCode != 20)) {
					throw new InvalidParamException(new StringBuilder().append("Invalid nodeSearchCode value ").append(nodeSearchCode).toString());
				}

				// The node row stores a JSON object with keys id, val, type and ind, for example
				// id 5, val "A1" and type 10 when code 0 was given. The row is tagged with search
				// type code -902.
				HashMap valueHash = new HashMap();
				valueHash.put("id", srcObj.getCodeSetId());
				valueHash.put("val", srcObj.getNodeValue());
				valueHash.put("type", Integer.valueOf(nodeSearchCode));
				valueHash.put("ind", srcObj.getHierCatalogInd());
				Gson gson = new Gson();
				String jsonVal = gson.toJson(valueHash);

				BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
				evAttr.setItemStateColumn(null);
				evAttr.setSearchTypeCode(-902L);
				evAttr.setDefaultValue(jsonVal);
				evAttr.setTextSearchConfigAttrId(Long.valueOf(id--));
				evAttr.setBtextSearchConfig(newObj);

				objSet.add(evAttr);
			}
		}
	}

	/**
	 * Copy a SearchConfigDTO object to BtextSearchConfig object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param oldObj old search object
	 * @param includeDedail to build associated search config attributes
	 * @throws Exception any exception
	 */
	public static void copyObj(SearchConfigDTO srcObj, BtextSearchConfig newObj, BtextSearchConfig oldObj, boolean includeDedail, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setBuser(bs.getBuser());
		// Creation audit fields and the owner come from oldObj, so an update keeps the original
		// creator and owner. The session user set just above does not survive.
		newObj.setCreatedBy(oldObj.getCreatedBy());
		newObj.setCreatedByLogin(oldObj.getCreatedByLogin());
		newObj.setCreationDatetime(oldObj.getCreationDatetime());
		newObj.setBuser(oldObj.getBuser());
		if ((srcObj.getAndInd() != null) && (srcObj.getAndInd().booleanValue() == false)) { // 0- and, 1- or
			newObj.setAndOrInd(1L);
		}
		else {
			newObj.setAndOrInd(0L);
		}
		MasterDetailObject repository = rf_.getMasterDetail(srcObj.getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", srcObj.getRepositoryId());
		}
		newObj.setBmasterRepository(repository.getMasterRepository());

		if (includeDedail) {
			Set<BtextSearchConfigAttr> objSet = new HashSet<BtextSearchConfigAttr>();
			newObj.setBtextSearchConfigAttrs(objSet);
			int id = -1;
			if (srcObj.getSearchConfigAttrs() != null) {
				for (SearchConfigAttrDTO obj : srcObj.getSearchConfigAttrs()) {
					BtextSearchConfigAttr bObj = new BtextSearchConfigAttr();
					copyObj(obj, bObj, repository, bs);
					if ((bObj.getTextSearchConfigAttrId() == null) || (bObj.getTextSearchConfigAttrId().intValue() <= 0)) {
						bObj.setTextSearchConfigAttrId(Long.valueOf(id--));
					}
					objSet.add(bObj);
				}
			}

			if (srcObj.getFilterHash() != null) {
				// Here filter attributes are checked against the repository looked up from the
				// DTO's repository id.
				for (Long attrId : srcObj.getFilterHash().keySet()) {
					Set<BtextSearchConfigAttr> objSet1 = new HashSet<BtextSearchConfigAttr>();
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
					if (formatAttr == null) {
						throw new ObjNotFoundException("Attribute", "search parameter filter hash", attrId);
					}
					BrepositoryFmtAttrMapping fmtMapping = repository.getBrepositoryFmtAttrMappingHash().get(attrId);
					if (fmtMapping == null) {
						throw new InvalidParamException(new StringBuilder().append("Attribute ID ").append(attrId).append(" does not belong to repository ").append(repository.getMasterRepository().getName()).toString());
					}
					if ((fmtMapping.getDrillDownInd() == null) || (fmtMapping.getDrillDownInd().intValue() == 0)) {
						throw new InvalidParamException(new StringBuilder().append("Attribute ID ").append(attrId).append(" is not a drilldown attribute").toString());
					}

					List<String> valueList = srcObj.getFilterHash().get(attrId);
					Gson gson = new Gson();
					String jsonVal = gson.toJson(valueList);

					BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
					evAttr.setBformatAttr(formatAttr);
					evAttr.setItemStateColumn(null);
					evAttr.setSearchTypeCode(-901L);
					evAttr.setDefaultValue(jsonVal);
					evAttr.setTextSearchConfigAttrId(Long.valueOf(id--));
					evAttr.setBtextSearchConfig(newObj);

					objSet.add(evAttr);
				}
			}
			if ((srcObj.getCodeSetId() != null) && (srcObj.getCodeSetId().longValue() != 0) && (srcObj.getNodeValue() != null) && (srcObj.getNodeValue().trim().length() != 0)) {
				BcodeSet cs = pf_.getCodeSet(srcObj.getCodeSetId(), bs, false, false);

				int nodeSearchCode = srcObj.getNodeSearchCode();

				if (nodeSearchCode == 0) {
					nodeSearchCode = 10;
				}

				if ((nodeSearchCode != 10) && (nodeSearchCode != 25) && (nodeSearchCode != 20)) {
					throw new InvalidParamException(new StringBuilder().append("Invalid nodeSearchCode value ").append(nodeSearchCode).toString());
				}

				HashMap valueHash = new HashMap();
				valueHash.put("id", srcObj.getCodeSetId());
				valueHash.put("val", srcObj.getNodeValue());
				valueHash.put("type", Integer.valueOf(nodeSearchCode));
				valueHash.put("ind", srcObj.getHierCatalogInd());

				Gson gson = new Gson();
				String jsonVal = gson.toJson(valueHash);

				BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
				evAttr.setItemStateColumn(null);
				evAttr.setSearchTypeCode(-902L);
				evAttr.setDefaultValue(jsonVal);
				evAttr.setTextSearchConfigAttrId(Long.valueOf(id--));
				evAttr.setBtextSearchConfig(newObj);

				objSet.add(evAttr);
			}
		}
	}

	/**
	 * Copy a SearchConfigAttrDTO object to BtextSearchConfigAttr object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param repo the parent repository object
	 * @throws Exception any exception
	 */
	public static void copyObj(SearchConfigAttrDTO srcObj, BtextSearchConfigAttr newObj, MasterDetailObject repo, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		// Check for attr id or search type code(Exist, Not exists)
		if (srcObj.getSearchTypeCode() == null) {
			throw new InvalidParamException("Search type code is null in text search config attr.");
		}

		// && binds tighter than ||. The entry passes when the attribute id is non-null and
		// non-zero, or when the search type code is -700 or -701; in those two cases the attribute
		// id may be absent.
		if ((srcObj.getAttributeId() != null) && (srcObj.getAttributeId().intValue() != 0) || srcObj.getSearchTypeCode().intValue() == -700 || srcObj.getSearchTypeCode().intValue() == -701) {

			BeanUtils.copyProperties(srcObj, newObj);
			MasterDetailObject repository = repo;
			// With a link, the attribute mapping further down is read from the linked repository
			// instead of repo.
			if ((srcObj.getLinkId() != null) && (srcObj.getLinkId().intValue() != 0)) {
				BlinkRelationship link = rlf_.getLinkRelationship(srcObj.getLinkId(), bs);
				if (link == null) {
					throw new ObjNotFoundException("Link relationship", srcObj.getLinkId());
				}
				newObj.setBlinkRelationship(link);
				repository = rdf_.getLinkedRepositoryObj(link, repo, bs);
			}

			if (srcObj.getAttributeId() != null) {
				if (srcObj.getAttributeId().intValue() > 0) {
					BformatAttr bformatAttr = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
					if (bformatAttr == null) {
						if ((srcObj.getLinkId() != null) && (srcObj.getLinkId().intValue() != 0)) {
							throw new ObjNotFoundException("Attribute", srcObj.getAttributeId(), "link", srcObj.getLinkId());
						}
						throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
					}
					newObj.setBformatAttr(bformatAttr);
				}
				else { // Set item state
					HashSet<Long> stateHash = EPIMConstants.getItemStateSet();
					// A non-positive id must be a known item state, except -1, which is always
					// accepted. It is stored as the item-state column instead of a format
					// attribute.
					if (!stateHash.contains(srcObj.getAttributeId()) && (srcObj.getAttributeId().longValue() != -1)) {
						if ((srcObj.getLinkId() != null) && (srcObj.getLinkId().intValue() != 0)) {
							throw new ObjNotFoundException("Item State", srcObj.getAttributeId(), "link", srcObj.getLinkId());
						}
						throw new ObjNotFoundException("Item State", srcObj.getAttributeId());
					}
					newObj.setItemStateColumn(srcObj.getAttributeId());
				}
			}

			if (srcObj.getLanguageId() != null) {
				Blanguage lang = af_.getLanguage(srcObj.getLanguageId(), bs);
				if (lang == null) {
					throw new ObjNotFoundException("Language", srcObj.getLanguageId());
				}
				newObj.setBlanguage(lang);
			}
			if (srcObj.getSearchTypeCode() != null) {
				int searchTypeCode = srcObj.getSearchTypeCode().intValue();
				if (newObj.getBformatAttr() != null) {
					BrepositoryFmtAttrMapping fmtAttrMapping = repository.getBrepositoryFmtAttrMappingHash().get(newObj.getBformatAttr().getFormatAttrId());
					// A search type code of 0 on an attribute whose mapping is searchable becomes
					// 16. For example, code 0 with searchableInd 1 gives 16, and code 0 with
					// searchableInd 0 stays 0.
					if ((searchTypeCode == 0) && ((fmtAttrMapping.getSearchableInd() != null) && (fmtAttrMapping.getSearchableInd().intValue() == 1))) {
						searchTypeCode = 16;
					}
				}
				newObj.setSearchTypeCode(Long.valueOf(searchTypeCode));

				// A null default value is stored as an empty string. defaultValue2 is copied as
				// is, including null.
				if (srcObj.getDefaultValue() != null) {
					newObj.setDefaultValue(srcObj.getDefaultValue());
				}
				else {
					newObj.setDefaultValue("");
				}
				newObj.setDefaultValue2(srcObj.getDefaultValue2());
			}
			else {
				throw new InvalidParamException("Search type code is null");
			}
		}
		else {
			throw new InvalidParamException("Attribute id is null in text search config attr.");
		}
	}

	/**
	 * Copy a FileDefinitionDTO object to BfileDefinition object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(FileDefinitionDTO srcObj, BfileDefinition newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getFileLayoutMappingList() != null) {
			Set<BfileLayoutMapping> objSet = new HashSet<BfileLayoutMapping>();
			newObj.setBfileLayoutMappings(objSet);
			int id = -1;
			for (FileLayoutMappingDTO obj : srcObj.getFileLayoutMappingList()) {
				BfileLayoutMapping bObj = new BfileLayoutMapping();
				copyObj(obj, bObj);
				if ((bObj.getFileLayoutMappingId() == null) || (bObj.getFileLayoutMappingId().intValue() <= 0)) {
					bObj.setFileLayoutMappingId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a FileLayoutMappingDTO object to BfileLayoutMapping object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(FileLayoutMappingDTO srcObj, BfileLayoutMapping newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
	}

	/**
	 * Copy a DataMappingDTO object to Bview object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(DataMappingDTO srcObj, Bview newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
	}

	/**
	 * Copy a SavedSetDTO object to BsavedSet object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(SavedSetDTO srcObj, BsavedSet newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		if ((srcObj.getUserId() != null) && (srcObj.getUserId().intValue() != 0)) {
			Buser user = af_.getUser(srcObj.getUserId(), false, bs);
			newObj.setBuser(user);
		}
	}

	/**
	 * Copy a LinkRelationshipDTO object to BlinkRelationship
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param createNew indicator to identify creation of new object
	 * @throws Exception any exception
	 */
	public static void copyObj(LinkRelationshipDTO srcObj, BlinkRelationship newObj, boolean createNew, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);

		if (srcObj.getCodeSetId() != null) {
			BcodeSet bObj = pf_.getCodeSet(srcObj.getCodeSetId(), bs);
			newObj.setBcodeSet(bObj);
		}
		if (srcObj.getRepositoryId() != null) {
			MasterRepositoryObject bObj = rf_.getMasterRepository(srcObj.getRepositoryId(), bs);
			if (bObj != null) {
				newObj.setBmasterRepository(bObj.getMasterRepository());
			}
		}
		if (srcObj.getSortOrder() != null) {
			if (srcObj.getSortOrder().intValue() == 1) {
				newObj.setSortAscDescCode("ASC");
			}
			else if (srcObj.getSortOrder().intValue() == 2) {
				newObj.setSortAscDescCode("DESC");
			}
		}
		if (srcObj.getAttrGroupId() != null) {
			BattrGroup bObj = pf_.getAttrGroup(srcObj.getAttrGroupId(), bs);
			if (bObj != null) {
				newObj.setBattrGroup(bObj);
			}
		}
		BlinkChildRepository childRepo = null;

		// The child repository is built before the operations, so operations flagged forChildRepo
		// can attach to it. When the DTO has no child repository, they get null.
		if (srcObj.getLinkChildRepo() != null) {
			Set<BlinkChildRepository> objSet = new HashSet<BlinkChildRepository>();
			newObj.setBlinkChildRepositories(objSet);
			int id = -1;
			LinkChildRepositoryDTO obj = srcObj.getLinkChildRepo();
			childRepo = new BlinkChildRepository();
			copyObj(obj, childRepo, createNew, bs);
			// createNew forces a fresh negative id on every child, even one whose DTO carried a
			// positive id, so the result is a new set of rows. Each child collection starts its
			// own counter at -1, so ids are unique only within one collection.
			if (createNew || (childRepo.getLinkChildRepositoryId() == null) || (childRepo.getLinkChildRepositoryId().intValue() <= 0)) {
				childRepo.setLinkChildRepositoryId(Long.valueOf(id--));
			}
			objSet.add(childRepo);
		}

		if (srcObj.getLinkJoinConditionList() != null) {
			Set<BlinkJoinCondition> objSet = new HashSet<BlinkJoinCondition>();
			newObj.setBlinkJoinConditions(objSet);
			int id = -1;
			for (LinkJoinConditionDTO obj : srcObj.getLinkJoinConditionList()) {
				BlinkJoinCondition bObj = new BlinkJoinCondition();
				copyObj(obj, bObj);
				if (createNew || (bObj.getLinkJoinConditionId() == null) || (bObj.getLinkJoinConditionId().intValue() <= 0)) {
					bObj.setLinkJoinConditionId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
		if (srcObj.getDisplayAttrList() != null) {
			Set<BlinkDisplayAttr> objSet = new HashSet<BlinkDisplayAttr>();
			newObj.setBlinkDisplayAttrsForLinkRelationshipId(objSet);
			int id = -1;
			for (LinkDisplayAttrDTO obj : srcObj.getDisplayAttrList()) {
				BlinkDisplayAttr bObj = new BlinkDisplayAttr();
				// At relationship level, display attributes get no child repository.
				copyObj(obj, bObj, null, bs);
				if (createNew || (bObj.getLinkDisplayAttrId() == null) || (bObj.getLinkDisplayAttrId().intValue() <= 0)) {
					bObj.setLinkDisplayAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
		if (srcObj.getLinkOperationList() != null) {
			Set<BlinkOperation> objSet = new HashSet<BlinkOperation>();
			newObj.setBlinkOperations(objSet);
			int id = -1;
			for (LinkOperationDTO obj : srcObj.getLinkOperationList()) {
				BlinkOperation bObj = new BlinkOperation();
				copyObj(obj, bObj, newObj, childRepo);
				if (createNew || (bObj.getLinkOperationId() == null) || (bObj.getLinkOperationId().intValue() <= 0)) {
					bObj.setLinkOperationId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
		if (srcObj.getPropertyList() != null) {
			Set<Bproperty> objSet = new HashSet<Bproperty>();
			newObj.setBproperties(objSet);
			int id = -1;
			for (PropertyDTO obj : srcObj.getPropertyList()) {
				Bproperty bObj = new Bproperty();
				copyObj(obj, bObj, "BlinkRelationship", bs);
				if (createNew || (bObj.getPropertyId() == null) || (bObj.getPropertyId().intValue() <= 0)) {
					bObj.setPropertyId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
		if (srcObj.getGeneralDisplayList() != null) {
			// Each known name sets one bit, matched without case: UserPref 1, Search 2, Import 4,
			// Export 8, Report 16. For example, ["Search","export"] gives 10. Unknown names are
			// ignored, repeats change nothing, and an empty list stores 0.
			int generalDisplayIndBitMask = 0;
			for (String obj : srcObj.getGeneralDisplayList()) {
				if ("UserPref".equalsIgnoreCase(obj)) {
					generalDisplayIndBitMask |= EPIMConstants.LINK_GENERAL_DISPLAY_FOR_USER_PREF;
				}
				if ("Search".equalsIgnoreCase(obj)) {
					generalDisplayIndBitMask |= EPIMConstants.LINK_GENERAL_DISPLAY_FOR_SEARCH;
				}
				if ("Import".equalsIgnoreCase(obj)) {
					generalDisplayIndBitMask |= EPIMConstants.LINK_GENERAL_DISPLAY_FOR_IMPORT;
				}
				if ("Export".equalsIgnoreCase(obj)) {
					generalDisplayIndBitMask |= EPIMConstants.LINK_GENERAL_DISPLAY_FOR_EXPORT;
				}
				if ("Report".equalsIgnoreCase(obj)) {
					generalDisplayIndBitMask |= EPIMConstants.LINK_GENERAL_DISPLAY_FOR_REPORT;
				}
			}
			newObj.setGeneralDisplayInd(new Long(generalDisplayIndBitMask));
		}
	}

	/**
	 * Copy a LinkOperationDTO object to BlinkOperation object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param link target repo's parent link object
	 * @param linkChildRepo target repo's as a child repo object
	 * @throws Exception any exception
	 */
	public static void copyObj(LinkOperationDTO srcObj, BlinkOperation newObj, BlinkRelationship link, BlinkChildRepository linkChildRepo) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// isTrue treats null as false, so operations without the flag attach to the relationship.
		if (BooleanUtils.isTrue(srcObj.getForChildRepo())) {
			newObj.setBlinkChildRepository(linkChildRepo);
		}
		else {
			newObj.setBlinkRelationship(link);
		}
	}

	/**
	 * Copy a LinkJoinConditionDTO object to BlinkJoinCondition object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(LinkJoinConditionDTO srcObj, BlinkJoinCondition newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// A null or non-positive id leaves that side unset; a positive id must resolve to an
		// attribute.
		if ((srcObj.getParentAttributeId() != null) && (srcObj.getParentAttributeId().intValue() > 0)) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getParentAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getParentAttributeId());
			}
			newObj.setBformatAttrByParentFormatAttrId(bObj);
		}
		if ((srcObj.getChildAttributeId() != null) && (srcObj.getChildAttributeId().intValue() > 0)) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getChildAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getChildAttributeId());
			}
			newObj.setBformatAttrByChildFormatAttrId(bObj);
		}
	}

	/**
	 * Copy a LinkChildRepositoryDTO object to BlinkChildRepository
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param createNew indicator to identify creation of new object
	 * @throws Exception any exception
	 */
	public static void copyObj(LinkChildRepositoryDTO srcObj, BlinkChildRepository newObj, boolean createNew, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		if (srcObj.getRepositoryId() != null) {
			MasterRepositoryObject bObj = rf_.getMasterRepository(srcObj.getRepositoryId(), bs);
			if (bObj != null) {
				newObj.setBmasterRepository(bObj.getMasterRepository());
			}
		}
		if (srcObj.getAttrGroupId() != null) {
			BattrGroup bObj = pf_.getAttrGroup(srcObj.getAttrGroupId(), bs);
			if (bObj != null) {
				newObj.setBattrGroup(bObj);
			}
		}
		if ((srcObj.getSortAttributeId() != null) && (srcObj.getSortAttributeId().intValue() > 0)) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getSortAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getSortAttributeId());
			}
			newObj.setBformatAttrBySortFormatAttrId(bObj);
		}
		if (srcObj.getLinkOperationList() != null) {
			Set<BlinkOperation> objSet = new HashSet<BlinkOperation>();
			newObj.setBlinkOperations(objSet);
			int id = -1;
			for (LinkOperationDTO obj : srcObj.getLinkOperationList()) {
				BlinkOperation bObj = new BlinkOperation();
				// Operations nested under a child repository get neither a relationship nor a
				// child repository here.
				copyObj(obj, bObj, null, null);
				if (createNew || (bObj.getLinkOperationId() == null) || (bObj.getLinkOperationId().intValue() <= 0)) {
					bObj.setLinkOperationId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
		if (srcObj.getDisplayAttrList() != null) {
			Set<BlinkDisplayAttr> objSet = new HashSet<BlinkDisplayAttr>();
			newObj.setBlinkDisplayAttrs(objSet);
			int id = -1;
			for (LinkDisplayAttrDTO obj : srcObj.getDisplayAttrList()) {
				BlinkDisplayAttr bObj = new BlinkDisplayAttr();
				copyObj(obj, bObj, newObj, bs);
				if (createNew || (bObj.getLinkDisplayAttrId() == null) || (bObj.getLinkDisplayAttrId().intValue() <= 0)) {
					bObj.setLinkDisplayAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a NamedEventDTO object to BpendingRequest object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(NamedEventDTO srcObj, BpendingRequest newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// The named event id becomes the pending request id.
		newObj.setPendingRequestId(srcObj.getNamedEventId());

		// Set effective date
		if (srcObj.getEffectiveDate() != null) {
			LocalDateTime utcTime = srcObj.getEffectiveDate();
			// The DTO's times are read as UTC and converted to the server's local time before
			// storing. For example, 12:00 UTC on a server at UTC+2 is stored as 14:00.
			LocalDateTime effDate = utcTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			newObj.setEffectiveDate(Timestamp.valueOf(effDate));
		}
		if (srcObj.getExpirationDate() != null) {
			LocalDateTime utcTime = srcObj.getExpirationDate();
			LocalDateTime effDate = utcTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			newObj.setExpirationDate(Timestamp.valueOf(effDate));
		}
	}

	/**
	 * Copy a CodeSetLevelDTO object to BcodeSetLevel object.
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(CodeSetLevelDTO srcObj, BcodeSetLevel newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a LinkDisplayAttrDTO object to a BlinkDisplayAttr object
	 * @param srcObj source DTO object
	 * @param newObj destination DB object
	 * @param linkChildRepo target repo's BlinkChildRepositories as a child repo object
	 * @param bs session object
	 * @throws Exception
	 */
	public static void copyObj(LinkDisplayAttrDTO srcObj, BlinkDisplayAttr newObj, BlinkChildRepository linkChildRepo, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		newObj.setBlinkChildRepository(linkChildRepo);

		Bproperty prop = new Bproperty();
		// When the DTO carries a property, it is copied into a new Bproperty with object type
		// BlinkDisplayAttr, which is then attached to newObj.
		if (srcObj.getProperty() != null) {
			copyObj(srcObj.getProperty(), prop, "BlinkDisplayAttr", bs);
			newObj.setBproperty(prop);
		}

		if ((srcObj.getAttributeId() != null) && (srcObj.getAttributeId().intValue() > 0)) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
			}
			newObj.setBformatAttr(bObj);
		}
		if ((srcObj.getNestedChildLinkId() != null) && (srcObj.getNestedChildLinkId().intValue() > 0)) {
			BlinkRelationship bObj = rlf_.getLinkRelationship(srcObj.getNestedChildLinkId(), false, bs);
			if (bObj == null) {
				throw new ObjNotFoundException("Link", srcObj.getNestedChildLinkId());
			}
			newObj.setBlinkRelationshipByNestedChildLinkRelId(bObj);
		}
		if ((srcObj.getNestedParentLinkId() != null) && (srcObj.getNestedParentLinkId().intValue() > 0)) {
			BlinkRelationship bObj = rlf_.getLinkRelationship(srcObj.getNestedParentLinkId(), false, bs);
			if (bObj == null) {
				throw new ObjNotFoundException("Link", srcObj.getNestedParentLinkId());
			}
			newObj.setBlinkRelationshipByNestedParentLinkRelId(bObj);
		}

	}

	/**
	 * Copy a RuleDTO object to Brule object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(RuleDTO srcObj, Brule newObj, String mappingObjType) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		if (srcObj.getConditionList() != null) {
			Set<Bcondition> objSet = new HashSet<Bcondition>();
			newObj.setBconditions(objSet);
			// Conditions keep the ids from the DTO.
			for (ConditionDTO obj : srcObj.getConditionList()) {
				Bcondition bObj = new Bcondition();
				copyObj(obj, bObj);
				bObj.setBrule(newObj);
				objSet.add(bObj);
			}
		}
		if (srcObj.getRuleMappingList() != null) {
			Set<BruleMapping> objSet = new HashSet<BruleMapping>();
			newObj.setBruleMappings(objSet);
			int id = -1;
			// Rule mappings always get a new negative id and mappingObjType, and point back to
			// newObj.
			for (RuleMappingDTO obj : srcObj.getRuleMappingList()) {
				BruleMapping bObj = new BruleMapping();
				copyObj(obj, bObj);
				bObj.setRuleMappingId(Long.valueOf(id--));
				bObj.setObjectType(mappingObjType);
				bObj.setBrule(newObj);
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a ConditionDTO object to Bcondition object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(ConditionDTO srcObj, Bcondition newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a RuleMappingDTO object to BruleMapping object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(RuleMappingDTO srcObj, BruleMapping newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a AssocGroupDTO object to BassocGroup object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AssocGroupDTO srcObj, BassocGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a RepositoryDTO object to BmasterRepository object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(RepositoryDTO srcObj, BmasterRepository newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);

		// The DTO names these fields differently, so they are set explicitly.
		newObj.setMasterRepositoryId(srcObj.getRepositoryId());
		newObj.setIncludeSnapshotKvInd(srcObj.getAllowCatAttrSnapshotInd());

		// Each related id that is given must resolve, or ObjNotFoundException is thrown.
		if (srcObj.getProfileId() != null) {
			Bprofile profile = pf_.getProfile(srcObj.getProfileId(), bs);
			if (profile == null) {
				throw new ObjNotFoundException("Profile", srcObj.getProfileId());
			}
			newObj.setBprofile(profile);
		}
		if (srcObj.getRepositoryGroupId() != null) {
			BrepositoryGroup group = rf_.getRepositoryGroupById(srcObj.getRepositoryGroupId(), bs);
			if (group == null) {
				throw new ObjNotFoundException("Repository Group", srcObj.getRepositoryGroupId());
			}
			newObj.setBrepositoryGroup(group);
		}
		if (srcObj.getSequenceId() != null) {
			// The sequence id is looked up as a trading partner and used as both owner and target.
			BtradingPartner seq = tpf_.getTradingPartner(srcObj.getSequenceId(), bs);
			if (seq == null) {
				throw new ObjNotFoundException("Sequence", srcObj.getSequenceId());
			}
			newObj.setBtradingPartnerByOwnerTradingPartnerId(seq);
			newObj.setBtradingPartnerByTargetTradingPartnerId(seq);
		}
		if (srcObj.getTransmissionOptionId() != null) {
			BtransmissionOption trans = trf_.getTransmissionOption(srcObj.getTransmissionOptionId(), bs);
			if (trans == null) {
				throw new ObjNotFoundException("Transmission Option", srcObj.getTransmissionOptionId());
			}
			newObj.setBtransmissionOption(trans);
		}
	}

	/**
	 * Copy a RepositoryAttrMappingDTO object to BrepositoryFmtAttrMapping object. The target object to be as a blank object. We are not expecting any existing object coming as the target
	 * object.
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(RepositoryAttrMappingDTO srcObj, BrepositoryFmtAttrMapping newObj) throws Exception {
		if (srcObj == null) {
			return;
		}

		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		if (srcObj.getAttributeId() != null) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
			}
			newObj.setBformatAttr(bObj);
		}

		// PostgreSQL specific logic
		if (DataAccessHelper.isPostgreSQL) {
			// On PostgreSQL, createIndexInd also carries case sensitivity. Index plus
			// case-sensitive gives 2, index plus case-insensitive gives 1, and anything else gives
			// 0, replacing the value copied above.
			if ((srcObj.getCreateIndexInd() == 1L) && (srcObj.getCaseSensitiveInd() == 1L)) {
				newObj.setCreateIndexInd(new Long(2));
			}
			else if ((srcObj.getCreateIndexInd() == 1L) && (srcObj.getCaseSensitiveInd() == 0L)) {
				newObj.setCreateIndexInd(new Long(1));
			}
			else {
				newObj.setCreateIndexInd(new Long(0));
			}
		}
	}
	/**
	 * Copy a SummaryAttrDTO object to BsummaryAttr object. The target object to be as a blank object. We are not expecting any existing object coming as the target
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @throws Exception any exception
	 */
	public static void copyObj(SummaryAttrDTO srcObj, BsummaryAttr newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}

		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		if (srcObj.getAttributeId() != null) {
			BformatAttr bObj = fmtAttrManager.getFormatAttrObj(srcObj.getAttributeId());
			if (bObj == null) {
				throw new ObjNotFoundException("Attribute", srcObj.getAttributeId());
			}
			newObj.setBformatAttr(bObj);
		}
		if (srcObj.getLinkId() != null) {
			BlinkRelationship bObj = rlf_.getLinkRelationship(srcObj.getLinkId(), false, bs);
			newObj.setBlinkRelationship(bObj);
		}

	}

	/**
	 * Copy a WorkFlowSettingDTO object to WorkFlowSettingsConfigObj object
	 * @param srcObj source DTO object
	 * @param newObj target  object
	 * @param bs session object
	 * @throws Exception
	 */
	public static void copyObj(WorkFlowSettingDTO srcObj, WorkFlowSettingsConfigObj newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}

		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		if (srcObj.getUpdateAttrMap() != null){
			newObj.setUpdateAttrMap(new LinkedHashMap<String, String>());

			// Each key must be a known attribute id and is stored as a string, for example 42
			// becomes "42". The LinkedHashMap keeps the source iteration order. The first unknown
			// id aborts the copy with the map partly filled.
			for (Map.Entry entry:srcObj.getUpdateAttrMap().entrySet()) {
				Long attrId=(Long)entry.getKey();
				BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);
				if (bObj == null) {
					throw new ObjNotFoundException("Attribute", attrId);
				}

				newObj.getUpdateAttrMap().put(attrId.toString(),(String)entry.getValue());
			}
		}
	}


	/**
	 * Copy a PromotionPropertiesConfigDto object to PromotionConfigObj object
	 * @param srcObj source DTO object
	 * @param newObj target PromotionConfigObj object
	 * @param bs the current valid session object
	 */
	public static void copyObj(PromotionPropertiesConfigDto srcObj, PromotionConfigObj newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
	}


	/**
	 * Copy a RepositoryGroupDTO object to BrepositoryGroup object.  Also set multi language values of the object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(RepositoryGroupDTO srcObj, BrepositoryGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a ExportTemplateDTO object to BpubContext object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateDTO srcObj, BpubContext newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);

		// The DTO names these fields differently, so they are set explicitly.
		newObj.setAliasFormatInd(srcObj.getAliasFormatCode());
		newObj.setValidationLevelInd(srcObj.getValidationLevel());
		newObj.setPubContextId(srcObj.getTemplateId());

		// A template group, code set or icon repository that is given must exist.
		if (srcObj.getTemplateGroupId() != null) {
			BpubContextGroup group = pubf_.getPubContextGroup(srcObj.getTemplateGroupId(), bs);
			if (group == null) {
				throw new ObjNotFoundException("Template group", srcObj.getTemplateGroupId());
			}
			newObj.setBpubContextGroup(group);
		}
		if (srcObj.getCodeSetId() != null) {
			BcodeSet bObj = pf_.getCodeSet(srcObj.getCodeSetId(), bs);
			if (bObj == null) {
				throw new ObjNotFoundException("CodeSet", srcObj.getCodeSetId());
			}
			newObj.setBcodeSetByTaxonomyCodeSetId(bObj);
		}
		if (srcObj.getIconRepoId() != null) {
			BmasterRepository bObj = rf_.getMasterRepositoryLite(srcObj.getIconRepoId(), bs);
			if (bObj == null) {
				throw new ObjNotFoundException("Repository", srcObj.getIconRepoId());
			}
			newObj.setBmasterRepository(bObj);
		}
	}

	/**
	 * Copy a ExportTemplateMappingDTO object to BpubContextMapping object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateMappingDTO srcObj, BpubContextMapping newObj, Bsession bs) throws Exception {
		// Collects the design element ids that received a supplied detail, so the placeholder pass
		// below skips them.
		HashSet designIdSet = new HashSet<>();
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		newObj.setCodeSetNodeValue(srcObj.getCodeValue());
		// A null or empty extended node value leaves the target's value unchanged.
		if ((srcObj.getExtendedNodeValue() != null) && (!srcObj.getExtendedNodeValue().isEmpty())) {
			newObj.setExtendedNodeValue(srcObj.getExtendedNodeValue());
		}

		// A style map id is required, and every supplied detail's design element must belong to
		// that style map.
		if (srcObj.getStyleMapId() == null) {
			throw new InvalidParamException("Style map ID is null");
		}
		// A false rootInd leaves defaultRootInd as copied.
		if (srcObj.isRootInd()) {
			newObj.setDefaultRootInd(1L);
		}
		HashMap<Long, BdesignElement> styleEleIdHash = new LinkedHashMap<Long, BdesignElement>();
		BstyleMap bObj = pubf_.getStyleMap(srcObj.getStyleMapId(), bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Style Map", srcObj.getStyleMapId());
		}
		newObj.setBstyleMap(bObj);

		if (bObj.getBdesignElements() != null) {
			for (BdesignElement ele : bObj.getBdesignElements()) {
				styleEleIdHash.put(ele.getDesignElementId(), ele);
			}
		}

		// The LinkedHashSet keeps supplied details first, in DTO order, followed by placeholders
		// in style-map element order.
		Set<BpubMappingDetail> objSet = new LinkedHashSet<BpubMappingDetail>();
		newObj.setBpubMappingDetails(objSet);

		if ((srcObj.getMappingDetailList() != null) && (srcObj.getMappingDetailList().size() > 0)) {
			for (ExportTemplateMappingDetailDTO obj : srcObj.getMappingDetailList()) {
				BdesignElement ele = styleEleIdHash.get(obj.getDesignElementId());
				if (ele == null) {
					throw new ObjNotFoundException("Design Element", obj.getDesignElementId());
				}
				BpubMappingDetail bObj1 = new BpubMappingDetail();
				copyObj(obj, bObj1, bs);
				bObj1.setBdesignElement(ele);
				designIdSet.add(ele.getDesignElementId());
				// A detail id is regenerated when the mapping itself is new (no positive
				// templateMappingId) or when the detail carries no id. Otherwise the DTO's id is
				// kept.
				if ((srcObj.getTemplateMappingId() == null) || (srcObj.getTemplateMappingId().intValue() <= 0) || (bObj1.getPubMappingDetailId() == null)) {
					bObj1.setPubMappingDetailId(EpimRestUtil.generateUniqueId());
				}
				objSet.add(bObj1);
			}
		}

		/* Add remaining design element with null data - start */
		BstyleMap bStyleMapObject = pubf_.getStyleMap(srcObj.getStyleMapId(), bs);
		if (bStyleMapObject == null) {
			throw new ObjNotFoundException("Style Map", srcObj.getStyleMapId());
		}
		List<BdesignElement> deList = new ArrayList<BdesignElement>(bStyleMapObject.getBdesignElements());
		Iterator<BdesignElement> it = deList.iterator();
		BdesignElement de = null;
		String dispName = "", formula = "";
		String ip = null;
		// Every style-map element without a supplied detail gets a placeholder detail with an
		// empty or null display name and formula, so the mapping covers all elements.
		while (it.hasNext()) {
			de = it.next();
			if (designIdSet.contains(de.getDesignElementId())) {
				continue;
			}

			if (de.getElementName().equals("MAIN_FOOTNOTE") || de.getElementName().equals("TABLE_COL_1") || de.getElementName().equals("TABLE_COL_2") || de.getElementName().equals("TABLE_COL_LAST")) {
				dispName = null;
				formula = null;
			}
			String sqlFormula = null;
			Long formulaInd = null;
			Long dataReqInd = null;
			BpubMappingDetail bObj1 = new BpubMappingDetail();
			bObj1 = new BpubMappingDetail(de, newObj, dispName, formula, ((ip == "") ? null : ip), sqlFormula, formulaInd, dataReqInd, de.getElementSeqNum());
			if ((srcObj.getTemplateMappingId() == null) || (srcObj.getTemplateMappingId().intValue() <= 0) || (bObj1.getPubMappingDetailId() == null)) {
				bObj1.setPubMappingDetailId(EpimRestUtil.generateUniqueId());
			}
			objSet.add(bObj1);
		}
		/* Add remaining design element with null data - end */
	}

	/**
	 * Copy a ExportTemplateMappingDetailDTO object to BpubMappingDetail object
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateMappingDetailDTO srcObj, BpubMappingDetail newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		newObj.setElementFormula(srcObj.getFormula());
		newObj.setElementDisplayName(srcObj.getDisplayName());
		// The DTO's detail id, possibly null, becomes the row id; the caller replaces it when
		// needed.
		newObj.setPubMappingDetailId(srcObj.getTemplateMappingDetailId());
		newObj.setIconPriorityList(srcObj.getIconPriorityList());
	}


	/**
	 * Copy a ExportTemplateDTO object to BpubContextMapRep object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateDTO srcObj, BpubContextMapRep newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a ExportTemplateNodeDTO object to BpubCmRepLinkrel object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @param repo target parent repo
	 * @param checkSplitInd flag to see if split indicator is validated
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateNodeDTO srcObj, BpubCmRepLinkrel newObj, BmasterRepository repo, boolean checkSplitInd, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		if (srcObj.getLinkId() != null) {
			BlinkRelationship linkRelationship = rlf_.getLinkRelationship(srcObj.getLinkId(), false, bs);
			if (linkRelationship == null) {
				throw new ObjNotFoundException("Link", srcObj.getLinkId());
			}
			newObj.setBlinkRelationship(linkRelationship);
		}
		// A split file needs the repository's dynamic control attribute and that attribute's
		// dynamic association, whose id is stored on the target.
		if (checkSplitInd && (srcObj.getSplitFileInd() != null) && (srcObj.getSplitFileInd() != 0)) {
			// Check if rep has taxonomy attr
			MasterDetailObject mdo = rf_.getMasterDetail(repo.getRepositoryId(), bs);
			BformatAttr bfa = mdo.getDynamicControlAttr();
			if (bfa == null) {
				throw new InvalidParamException(new StringBuilder().append("Split File Indicator can't be set on repository ").append(repo.getName()).append(" because it doesn't have 'Taxonomy Node Link'")
					.append(" attribute").toString());
			}
			// Check if taxonomy attr has dynamic association set to it.
			if (bfa.getBdynAssoc() == null) {
				throw new InvalidParamException(new StringBuilder().append("Split File Indicator can't be set on repository ").append(repo.getName()).append(" because taxonomy attribute ").append(bfa.getName())
						.append(" doesn't have dynamic association set to it.").toString());
			}
			newObj.setDynAssocId(bfa.getBdynAssoc().getDynAssocId());
		}

		// A missing or empty attribute list clears the XML attributes and returns, skipping the
		// merge below.
		if ((srcObj.getTemplateAttrList() == null) || (srcObj.getTemplateAttrList().size() == 0)) {
			newObj.setBpubXmlAttrs(null);
			return;
		}
		HashSet<BpubXmlAttr> newXmlAttrSet = new HashSet<BpubXmlAttr>();
		HashMap<Long, BpubXmlAttr> oldXmlAttrHash = new HashMap<Long, BpubXmlAttr>();
		// Existing attributes are indexed by id, so an incoming positive id updates that same
		// object. Attributes absent from the DTO are dropped, because the new set replaces the old
		// one.
		for (BpubXmlAttr xmlAttr : newObj.getBpubXmlAttrs()) {
			oldXmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
		}
		// Attributes resolve only within the repository's profile. A null map becomes empty, so
		// every attribute column then fails as not found.
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(repo.getBprofile().getProfileId());
		if (attrHash == null) {
			attrHash = new HashMap<Long, BformatAttr>();
		}
		long id = -1;
		for (ExportTemplateAttrDTO templateAttr : srcObj.getTemplateAttrList()) {
			// Check if attribute id is supplied for attribute based columns
			if ((templateAttr.getAttributeId() == null) && (templateAttr.getColumnType() != null) && (templateAttr.getColumnType() == 0)) {
				throw new InvalidParamException("Attribute ID in ExportTemplateAttrDTO is null");
			}
			BpubXmlAttr xmlAttr = null;
			if ((templateAttr.getTemplateAttrId() != null) && (templateAttr.getTemplateAttrId().longValue() > 0)) {
				xmlAttr = oldXmlAttrHash.get(templateAttr.getTemplateAttrId());
			}
			// An unknown or non-positive id creates a new attribute. The nested copy sets
			// pubXmlAttrId from templateAttrId, so clearing it keeps the new row from taking a
			// stale id.
			if (xmlAttr == null) {
				xmlAttr = new BpubXmlAttr();
				templateAttr.setTemplateAttrId(null); // Important to reset the id
			}
			copyObj(templateAttr, xmlAttr, attrHash, repo.getName());
			// A null or zero id gets a temporary negative id here, while the BpubContextMapRep
			// overload assigns generated unique ids.
			if ((xmlAttr.getPubXmlAttrId() == null) || (xmlAttr.getPubXmlAttrId().intValue() == 0)) {
				xmlAttr.setPubXmlAttrId(Long.valueOf(id--));
			}
			newXmlAttrSet.add(xmlAttr);
		}
		newObj.setBpubXmlAttrs(newXmlAttrSet);
	}

	/**
	 * Copy a ExportTemplateNodeDTO object to BpubContextMapRep object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @param repo target parent repo
	 * @param checkSplitInd flag to see if split indicator is validated
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateNodeDTO srcObj, BpubContextMapRep newObj, BmasterRepository repo, boolean checkSplitInd, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		if (checkSplitInd && (srcObj.getSplitFileInd() != null) && (srcObj.getSplitFileInd() != 0)) {
			// Check if rep has taxonomy attr
			MasterDetailObject mdo = rf_.getMasterDetail(repo.getRepositoryId(), bs);
			BformatAttr bfa = mdo.getDynamicControlAttr();
			if (bfa == null) {
				throw new InvalidParamException(new StringBuilder().append("Split File Indicator can't be set on repository ").append(repo.getName()).append(" because it doesn't have 'Taxonomy Node Link'")
					.append(" attribute").toString());
			}
			// Check if taxonomy attr has dynamic association set to it.
			if (bfa.getBdynAssoc() == null) {
				throw new InvalidParamException(new StringBuilder().append("Split File Indicator can't be set on repository ").append(repo.getName()).append(" because taxonomy attribute ").append(bfa.getName())
					.append(" doesn't have dynamic association set to it.").toString());
			}
			newObj.setDynAssocId(bfa.getBdynAssoc().getDynAssocId());
		}

		if ((srcObj.getTemplateAttrList() == null) || (srcObj.getTemplateAttrList().size() == 0)) {
			newObj.setBpubXmlAttrs(null);
			return;
		}
		LinkedHashSet<BpubXmlAttr> newXmlAttrSet = new LinkedHashSet<BpubXmlAttr>();
		HashMap<Long, BpubXmlAttr> oldXmlAttrHash = new HashMap<Long, BpubXmlAttr>();
		for (BpubXmlAttr xmlAttr : newObj.getBpubXmlAttrs()) {
			oldXmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
		}
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(repo.getBprofile().getProfileId());
		if (attrHash == null) {
			attrHash = new HashMap<Long, BformatAttr>();
		}
		for (ExportTemplateAttrDTO templateAttr : srcObj.getTemplateAttrList()) {
			BpubXmlAttr xmlAttr = null;
			if ((templateAttr.getTemplateAttrId() != null) && (templateAttr.getTemplateAttrId().longValue() > 0)) {
				xmlAttr = oldXmlAttrHash.get(templateAttr.getTemplateAttrId());
			}
			if (xmlAttr == null) {
				xmlAttr = new BpubXmlAttr();
				templateAttr.setTemplateAttrId(null); // Important to reset the id
			}
			copyObj(templateAttr, xmlAttr, attrHash, repo.getName());

			// New attributes get a generated unique id instead of a negative one, and the
			// LinkedHashSet keeps DTO order.
			if ((xmlAttr.getPubXmlAttrId() == null) || (xmlAttr.getPubXmlAttrId().intValue() <= 0)) {
				xmlAttr.setPubXmlAttrId(EpimRestUtil.generateUniqueId());
			}
			newXmlAttrSet.add(xmlAttr);
		}
		newObj.setBpubXmlAttrs(newXmlAttrSet);
	}

	/**
	 * Copy a ExportTemplateAttrDTO object to BpubXmlAttr object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	private static void copyObj(ExportTemplateAttrDTO srcObj, BpubXmlAttr newObj, HashMap<Long, BformatAttr> attrHash, String repoName) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		newObj.setImageContextName(srcObj.getImageContext());
		newObj.setImageTypeName(srcObj.getImageType());
		EPIMLogger.getLogger(new StringBuilder().append("Image prioriity from UI :").append(srcObj.getImagePriority()).toString());
		// A null priority or "ALL" in any case stores null. Any other value must parse as a long,
		// or NumberFormatException is thrown.
		if (srcObj.getImagePriority() == null) {
			newObj.setImageContextPriority(null);
		}
		else if ((srcObj.getImagePriority() != null) && (srcObj.getImagePriority().equalsIgnoreCase(IMAGE_PRIORITY_ALL))) {
			newObj.setImageContextPriority(null);
		}
		else {
			newObj.setImageContextPriority(Long.parseLong(srcObj.getImagePriority()));
		}
		// templateAttrId becomes the row id. It is null for new attributes because the callers
		// reset it.
		newObj.setPubXmlAttrId(srcObj.getTemplateAttrId());

		// Check if column type is valid
		if (srcObj.getColumnType() == null) {
			throw new InvalidParamException("Column type is null in ExportTemplateAttrDTO");
		}
		if (!EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_HASHSET.contains(srcObj.getColumnType())) {
			throw new InvalidParamException(new StringBuilder().append("Column Type ").append(srcObj.getColumnType()).append(" is invalid in ExportTemplateAttrDTO").toString());
		}

		// Column types in the allowed set that are not listed below pass with no further checks.
		// Type 0 needs an attribute from attrHash with a valid attrTypeInd, type 1 needs image
		// context and type, type 2 needs image context, and type 3 needs an item-state id, which
		// is stored as the item-state column.
		switch (srcObj.getColumnType().intValue()) {
			case 0: // Check if attribute is valid
				if ((srcObj.getAttributeId() != null) && (srcObj.getAttributeId().intValue() > 0)) {
					BformatAttr bObj = attrHash.get(srcObj.getAttributeId());
					if (bObj == null) {
						throw new ObjNotFoundException("Attribute", srcObj.getAttributeId(), "Repository", repoName);
					}
					if ((srcObj.getAttrTypeInd() != null) && !EPIMConstants.PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.contains(srcObj.getAttrTypeInd())) {
						throw new InvalidParamException(new StringBuilder().append("Attribute type ").append(srcObj.getAttrTypeInd()).append(" is invalid in ExportTemplateAttrDTO").toString());
					}
					newObj.setBformatAttr(bObj);
				}
				else {
					throw new InvalidParamException("Attribute ID is null in ExportTemplateAttrDTO when column type is 0");
				}
				break;
			case 1: // Check if image context and type are valid
				// TODO: Check if image context description is valid
				if ((srcObj.getImageContext() == null) || (srcObj.getImageContext().length() == 0)) {
					throw new InvalidParamException("Image context is null in ExportTemplateAttrDTO when column type is 1");
				}
				if ((srcObj.getImageType() == null) || (srcObj.getImageType().length() == 0)) {
					throw new InvalidParamException("Image type is null in ExportTemplateAttrDTO when column type is 1");
				}
				break;
			case 2: // Check if image context valid
				// TODO: Check if image context description is valid
				if ((srcObj.getImageContext() == null) || (srcObj.getImageContext().length() == 0)) {
					throw new InvalidParamException("Image context is null in ExportTemplateAttrDTO when column type is 1");
				}
				break;
			case 3: // Item state
				if (!EPIMConstants.getItemStateSet().contains(srcObj.getAttributeId())) {
					throw new InvalidParamException(new StringBuilder().append("Attribute ID ").append(srcObj.getAttributeId()).append(" is is not valid").toString());
				}
				newObj.setItemStateColumn(srcObj.getAttributeId());
				break;
		}
	}

	/**
	 * Copy a RepositorySequenceDTO object to BtradingPartner object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(RepositorySequenceDTO srcObj, BtradingPartner newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a ExportFileLayoutBasicDTO object to BpubXmlAttr object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportFileLayoutBasicDTO srcObj, BpubXmlAttr newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		newObj.setPubXmlAttrId(srcObj.getTemplateAttrId());
		newObj.setColumnAlias(srcObj.getAlias());
		newObj.setColumnPosition(srcObj.getColPos());
	}



	/**
	 * Copy a ExportTemplateGroupDTO object to BpubContextGroup object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportTemplateGroupDTO srcObj, BpubContextGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);
	}

	/**
	 * Copy a AttrSecurityFilterDTO object to BattrSecurityFilter object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrSecurityFilterDTO srcObj, BattrSecurityFilter newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a AttrSecurityFilterMappingDTO object to BattrSecurityFilterMapping object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(AttrSecurityFilterMappingDTO srcObj, BattrSecurityFilterMapping newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	public static void copyObj(ImportTemplateBasicDTO srcObj, BimportConfig newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		srcObj.setAllLangInBobj(newObj, bs);

		newObj.setImportConfigId(srcObj.getTemplateId());
		newObj.setCustomValidationClasspath(srcObj.getValidationClasspath());
		newObj.setImportCalloutClasspath(srcObj.getCalloutClasspath());
		// Only a positive file definition id is looked up.
		if ((srcObj.getFileDefinitionId() != null) && (srcObj.getFileDefinitionId() > 0)) {
			BfileDefinition bObj = dsnf_.getFileDefinition(srcObj.getFileDefinitionId(), bs);
			newObj.setBfileDefinition(bObj);
		}
	}

	/**
	 * Copy a DynAssocAttrMapDTO object to BdynAssocAttrMap object.
	 * @param srcObj the DTO object
	 * @param newObj the target database object
	 * @param bs valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(DynAssocAttrMapDTO srcObj, BdynAssocAttrMap newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		// This changes the source DTO after the bean copy, so newObj keeps the dynAssocId copied
		// above.
		srcObj.setDynAssocId(Long.valueOf(-1));
		BformatAttr taxAttr = pf_.getFormatAttr(srcObj.getAttributeId(), bs);
		newObj.setBformatAttr(taxAttr);
		newObj.setCodeSetDetailCode(srcObj.getCodeSetDetailCode());
	}

	/**
	 * Copy a DynCodeSetSubsetDTO object to BdynCodeSetSubset object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(DynCodeSetSubsetDTO srcObj, BdynCodeSetSubset newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a ObjectSecurityObjectDTO object to ObjectSecurityObject object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ObjectSecurityObjectDTO srcObj, ObjectSecurityObject newObj) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
	}

	/**
	 * Copy a ObjSecurityDTO object to BobjSecurity object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ObjSecurityDTO srcObj, BobjSecurity newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		// User and group are built from the DTO's nested objects, not loaded, and are copied only
		// when they carry an id.
		if ((srcObj.getBuser() != null) && (srcObj.getBuser().getUserId() != null)) {
			Buser storeBuser = new Buser();
			DtoCopyUtil.copyObj(srcObj.getBuser(), storeBuser);
			newObj.setBuser(storeBuser);
		}
		if ((srcObj.getBgroup() != null) && (srcObj.getBgroup().getGroupId() != null)) {
			Bgroup storeBgroup = new Bgroup();
			DtoCopyUtil.copyObj(srcObj.getBgroup(), storeBgroup, bs);
			newObj.setBgroup(storeBgroup);
		}

	}

	/**
	 * Copy a TriggerPropertiesConfigDTO object to TriggerSettingsConfigObj
	 * @param newObj the source DTO object
	 * @param bObj the target data object
	 * @param bs the current valid session object
	 */
	public static void copyObj(TriggerPropertiesConfigDTO newObj, TriggerSettingsConfigObj bObj, Bsession bs) {
		if (newObj == null) {
			return;
		}
		BeanUtils.copyProperties(newObj, bObj);
	}

	/**
	 * Copy a ExportStyleGroupDTO object to BstyleMapGroup object
	 * @param srcObj source DTO object
	 * @param newObj target DB object
	 * @throws Exception any exception
	 */
	public static void copyObj(ExportStyleGroupDTO srcObj, BstyleMapGroup newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

	}

	/**
	 * Unlike the other overloads, the target comes first. A non-empty element list replaces the
	 * design elements; an empty list leaves them as they are.
	 */
	public static void copyObj(BstyleMap newObj, ExportStyleMapDTO srcObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);

		List<BdesignElement> newDesignElement = new ArrayList<BdesignElement>();

		if (srcObj.getBdesignElements().size() != 0) {
			for (BdesignElementDTO bdto : srcObj.getBdesignElements()) {
				BdesignElement bde = new BdesignElement();
				bde.setDesignElementId(bdto.getDesignElementId());
				bde.setElementDescription(bdto.getElementDescription());
				bde.setElementName(bdto.getElementName());
				bde.setElementSeqNum(bdto.getElementSeqNum());
				bde.setElementType(bdto.getElementType());
				bde.setMaxIconCount(bdto.getMaxIconCount());
				bde.setMaxRepeatCount(bdto.getMaxRepeatCount());
				bde.setRemoveFromOutputInd(bdto.getRemoveFromOutputInd());
				newDesignElement.add(bde);
			}
			newObj.setBdesignElements(new HashSet((newDesignElement)));
		}

	}


	/**
	 * Copy a ItemSecurityFilterDTO object to BitemSecurityFilter object
	 * @param srcObj the source object
	 * @param newObj the target object
	 * @param bs the current valid session object
	 */
	public static void copyObj(ItemSecurityFilterDTO srcObj, BitemSecurityFilter newObj, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj, excludeFields);
		// If newObj already holds a profile object, its id is changed in place rather than the
		// object being replaced.
		if (newObj.getBprofile() != null) {
			newObj.getBprofile().setProfileId(srcObj.getProfileId());
		}
		else {
			Bprofile bProfile = new Bprofile();
			bProfile.setProfileId(srcObj.getProfileId());
			newObj.setBprofile(bProfile);
		}
		newObj.setRepositoryId(srcObj.getRepositoryId());

		List<BitemSecFilterAttr> newFilterAttr = new ArrayList<BitemSecFilterAttr>();

		if (srcObj.getBitemSecFilterAttrs().size() != 0) {
			BitemSecFilterAttr sfa;
			for (ItemSecurityFilterAttrDTO adto : srcObj.getBitemSecFilterAttrs()) {
				sfa = new BitemSecFilterAttr();
				// A filter attribute without an id gets 0.
				if (adto.getItemSecFilterAttrId() != null) {
					sfa.setItemSecFilterAttrId(Long.valueOf(adto.getItemSecFilterAttrId()));
				}
				else {
					sfa.setItemSecFilterAttrId(0L);
				}
				sfa.setDynamicInd(adto.getDynamicInd());
				sfa.setSynonymInd(adto.getSynonymInd());
				sfa.setSequenceNum(adto.getSequenceNum());
				sfa.setLinkRelationshipId(adto.getLinkRelationshipId());
				sfa.setItemStateColumn(adto.getItemStateColumn());
				sfa.setValue(adto.getValue());
				sfa.setValue2(adto.getValue2());
				sfa.setSearchTypeCode(adto.getSearchTypeCode());
				// An attribute id of 0 leaves the format attribute unset.
				if ((adto.getBformatAttrId() != null) && (adto.getBformatAttrId().longValue() != 0)) {
					BformatAttr taxAttr = pf_.getFormatAttr(adto.getBformatAttrId(), bs);
					sfa.setBformatAttr(taxAttr);
				}
				newFilterAttr.add(sfa);
			}

			// The attribute set is replaced only when the DTO list is non-empty.
			newObj.setBitemSecFilterAttrs(newFilterAttr.stream().collect(Collectors.toSet()));
		}
		if (newObj == null) {
			EPIMLogger.getLogger("Item security Object is null");
		}

	}


	/**
	 * Copy a SearchConfigByNameDTO object to BtextSearchConfig object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param repository parent repository object
	 * @param langExtHash a lookaside language extension to Blanguage map
	 * @throws Exception any exception
	 */
	public static void copyObj(SearchConfigByNameDTO srcObj, BtextSearchConfig newObj, MasterDetailObject repository, HashMap<String, Blanguage> langExtHash, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setBuser(bs.getBuser());
		if ((srcObj.getAndInd() != null) && (srcObj.getAndInd().booleanValue() == false)) { // 0- and, 1- or
			newObj.setAndOrInd(1L);
		}
		else {
			newObj.setAndOrInd(0L);
		}
		// The repository is taken as given and must not be null.
		newObj.setBmasterRepository(repository.getMasterRepository());

		DataCacheManager.getUserLangExtHash(bs);

		if (srcObj.getSearchConfigAttrs() != null) {
			Set<BtextSearchConfigAttr> objSet = new HashSet<BtextSearchConfigAttr>();
			newObj.setBtextSearchConfigAttrs(objSet);
			int id = -1;
			for (SearchConfigAttrByNameDTO obj : srcObj.getSearchConfigAttrs()) {
				BtextSearchConfigAttr bObj = new BtextSearchConfigAttr();
				copyObj(obj, bObj, repository, langExtHash, bs);
				if ((bObj.getTextSearchConfigAttrId() == null) || (bObj.getTextSearchConfigAttrId().intValue() <= 0)) {
					bObj.setTextSearchConfigAttrId(Long.valueOf(id--));
				}
				objSet.add(bObj);
			}
		}
	}

	/**
	 * Copy a SearchConfigAttrByNameDTO object to BtextSearchConfigAttr object
	 * @param srcObj source DTO object
	 * @param newObj target data object
	 * @param repo the parent repository object
	 * @param langExtHash a lookaside language extension to Blanguage map
	 * @param bs the current valid session object
	 * @throws Exception any exception
	 */
	public static void copyObj(SearchConfigAttrByNameDTO srcObj, BtextSearchConfigAttr newObj, MasterDetailObject repo, HashMap<String, Blanguage> langExtHash, Bsession bs) throws Exception {
		if (srcObj == null) {
			return;
		}
		// The operator is required up front. An empty string passes this check but fails below
		// with "Search type code is null".
		if (srcObj.getOp() == null) {
			throw new ObjRequiredException("Search op", "SearchConfigAttrByNameDTO");
		}
		BeanUtils.copyProperties(srcObj, newObj);
		MasterDetailObject repository = repo;
		if ((srcObj.getLink() != null) && (srcObj.getLink().length() != 0)) {
			BlinkRelationship link = rlf_.getLinkRelationship(srcObj.getLink(), bs);
			if (link == null) {
				throw new ObjNotFoundException("Link relationship", srcObj.getLink());
			}
			newObj.setBlinkRelationship(link);
			repository = rdf_.getLinkedRepositoryObj(link, repo, bs);
		}
		// A named attribute is looked up in the profile of the repository in effect, which is the
		// linked one when a link is given. Without an attribute a state is required: "any" sets
		// neither attribute nor item-state column, and any other name must map to an item-state
		// column.
		if ((srcObj.getAttr() != null) && (srcObj.getAttr().length() != 0)) {
			BformatAttr bformatAttr = fmtAttrManager.getFormatAttrObjByName(repository.getBProfile().getProfileId(), srcObj.getAttr());
			if (bformatAttr == null) {
				if ((srcObj.getLink() != null) && (srcObj.getLink().length() != 0)) {
					throw new ObjNotFoundException("Attribute", srcObj.getAttr(), "link", srcObj.getLink());
				}
				throw new ObjNotFoundException("Attribute", srcObj.getAttr());
			}
			newObj.setBformatAttr(bformatAttr);
		}
		else {
			if ((srcObj.getState() == null) || (srcObj.getState().length() == 0)) {
				throw new ObjRequiredException("Search attribute name and state name", "SearchConfigAttrByNameDTO");
			}
			if ("any".equalsIgnoreCase(srcObj.getState())) {
				newObj.setBformatAttr(null);
			}
			else {
				Long itemStateCol = EPIMUtility.getItemStateColumn(srcObj.getState());
				if (itemStateCol == null) {
					if ((srcObj.getLink() != null) && (srcObj.getLink().length() != 0)) {
						throw new ObjNotFoundException("Item State", srcObj.getState(), "link", srcObj.getLink());
					}
					throw new ObjNotFoundException("Item State", srcObj.getState());
				}
				newObj.setItemStateColumn(itemStateCol);
			}
		}
		if (srcObj.getLangExt() != null) {
			// Language extensions resolve only through langExtHash; an unknown extension throws.
			Blanguage lang = langExtHash.get(srcObj.getLangExt());
			if (lang == null) {
				throw new ObjNotFoundException("Language", srcObj.getLangExt());
			}
			newObj.setBlanguage(lang);
		}
		if ((srcObj.getOp() != null) && (srcObj.getOp().length() != 0)) {
			String searchType = srcObj.getOp();
			// Unknown operator names are rejected. A code of 0 on a searchable attribute becomes
			// 16, as in the id-based overload.
			Integer searchTypeCode = EPIMConstants.getSearchOperatorTypeFromStr(searchType);
			if (searchTypeCode == null) {
				throw new InvalidParamException(new StringBuilder().append("Invalid 'op' value: ").append(srcObj.getOp()).toString());
			}
			if (newObj.getBformatAttr() != null) {
				BrepositoryFmtAttrMapping fmtAttrMapping = repository.getBrepositoryFmtAttrMappingHash().get(newObj.getBformatAttr().getFormatAttrId());
				if ((searchTypeCode == 0) && ((fmtAttrMapping.getSearchableInd() != null) && (fmtAttrMapping.getSearchableInd().intValue() == 1))) {
					searchTypeCode = 16;
				}
			}
			newObj.setSearchTypeCode(Long.valueOf(searchTypeCode));

			newObj.setDefaultValue(srcObj.getValue());

			newObj.setDefaultValue2(srcObj.getValue2());
		}
		else {
			throw new InvalidParamException("Search type code is null");
		}
	}
}
