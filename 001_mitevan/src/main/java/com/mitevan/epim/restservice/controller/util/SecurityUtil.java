/*
 * Adapts the security facade's domain objects into REST DTOs and back, for three areas: attribute
 * security filters with their mappings, per-object security entries, and group security on export
 * templates. Read methods fetch domain objects through the facades and convert each with
 * ObjCopyUtil. Write methods validate the incoming DTO wrapper, copy it into fresh domain objects
 * with DtoCopyUtil, and hand them to a store call. Object-type strings coming from the caller
 * choose which facade loads the target object before its security is read. The class keeps no
 * state between calls beyond the facade references held in its fields.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttrSecurityFilterDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterMappingDTO;
import com.mitevan.epim.restservice.model.AttrSecurityObjectDTO;
import com.mitevan.epim.restservice.model.AttributeSecurityFilterMappingWrapperDTO;
import com.mitevan.epim.restservice.model.GetGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.ObjSecDTO;
import com.mitevan.epim.restservice.model.ObjectSecurityObjectDTO;
import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every public method takes the caller's Bsession and passes it unchanged to each facade call, so
 * lookups and stores run in that session's context.
 */
public class SecurityUtil extends BaseUtil {

	/**
	 * The security, admin and profile facades are obtained with getNewInstance, while the
	 * remaining facades come from getInstance; getObjSecurity bypasses these fields and calls the
	 * static getInstance accessors directly.
	 */
	private SecurityFacade 				sf_ 	= SecurityFacade.getNewInstance();
	private AdminFacade    				af_ 	= AdminFacade.getNewInstance();
	private ProfileFacade  				pf_ 	= ProfileFacade.getNewInstance();
	private DsnFacade					dsn_	= DsnFacade.getInstance();
	private TradingPartnerFacade 		tpf_ 	= TradingPartnerFacade.getInstance();
	private TransmissionOptionFacade 	tof_ 	= TransmissionOptionFacade.getInstance();
	private RepositoryFacade			rf_ 	= RepositoryFacade.getInstance();
	private PubFacade					pubf_ 	= PubFacade.getInstance();

	/**
	 * Converts every mapping of the filter with the copy flag fixed to false; the four-argument
	 * getAttrSecurityFilter is the variant that lets the caller choose that flag.
	 */
	public ArrayList<AttrSecurityFilterMappingDTO> getAttrSecurityFilterMappingList(Long attrSecurityFilterId, Bsession bs) throws Exception {
		ArrayList<BattrSecurityFilterMapping> bObjList = new ArrayList<BattrSecurityFilterMapping>();
		ArrayList<AttrSecurityFilterMappingDTO> rtnObjList = new ArrayList<AttrSecurityFilterMappingDTO>();
		
		bObjList = (ArrayList<BattrSecurityFilterMapping>) sf_.getAttrSecurityFilterMappingList(attrSecurityFilterId, bs);
		
		for ( BattrSecurityFilterMapping battrSecurityFilterMapping : bObjList) {
			rtnObjList.add(ObjCopyUtil.copyObj(battrSecurityFilterMapping, false));
		}
		return rtnObjList;
	}

	/**
	 * Despite the name, it ends by deleting the filter itself through deleteAttrSecurityFilter,
	 * and returns that call's boolean.
	 */
	public boolean deleteAttrSecurityFilterMappingList(Long attrSecurityFilterId, Bsession bs) throws Exception {
		ArrayList<BattrSecurityFilterMapping> bObjList = new ArrayList<BattrSecurityFilterMapping>();
		
		
		bObjList = (ArrayList<BattrSecurityFilterMapping>) sf_.getAttrSecurityFilterMappingList(attrSecurityFilterId, bs);
		
		// The mapping list is fetched only for this null check, so an empty but non-null list
		// still lets the delete go ahead.
		if(bObjList == null) {
			throw new InvalidParamException("attrSecurityFilterMapping id is invalid: " + attrSecurityFilterId);
		}
		
		return sf_.deleteAttrSecurityFilter(attrSecurityFilterId,bs);

		
	}

	public AttrSecurityFilterDTO getAttrSecurityFilter(Long attrSecurityFilterId, Bsession bs)
			throws Exception {
		BattrSecurityFilter	bObj = new BattrSecurityFilter();
		bObj = sf_.getAttrSecurityFilter(attrSecurityFilterId, bs);
		
		return ObjCopyUtil.copyObj(bObj);
	}

	
	
	
	/**
	 * Returns the filter's mappings only when they belong to profileId; the owning profile is read
	 * from the first mapping's parent filter.
	 */
	public ArrayList<AttrSecurityFilterMappingDTO> getAttrSecurityFilter(Long attrSecurityFilterId,
			Long profileId, boolean trim, Bsession bs) throws Exception {
		ArrayList<BattrSecurityFilterMapping> bObjList = new ArrayList<BattrSecurityFilterMapping>();
		bObjList = (ArrayList<BattrSecurityFilterMapping>) sf_.getAttrSecurityFilterMappingList(attrSecurityFilterId, bs);
		ArrayList<AttrSecurityFilterMappingDTO> rtnObjList = new ArrayList<AttrSecurityFilterMappingDTO>();
		// With no mappings there is nothing to read the owner from, so the profile check is
		// skipped and an empty list is returned; a null profileId against a stored non-null id
		// fails Long.equals and throws.
		if(!bObjList.isEmpty()){
		if (!bObjList.get(0).getBattrSecurityFilter().getProfileId().equals(profileId)) {
			throw new InvalidParamException("prfile id is invalid: " + profileId);
		}
		}

		for ( BattrSecurityFilterMapping battrSecurityFilterMapping : bObjList) {
			rtnObjList.add(ObjCopyUtil.copyObj(battrSecurityFilterMapping, trim));
		}
		return rtnObjList;
	}

	/**
	 * The facade is always asked with a fixed second argument of 2, whatever the profile, and each
	 * returned filter is converted one to one.
	 */
	public ArrayList<AttrSecurityFilterDTO> getAttrSecurityFilterList(Long profileId, Bsession bs) throws Exception {
		
		ArrayList<AttrSecurityFilterDTO> rtnObjList = new ArrayList<AttrSecurityFilterDTO>();
		
		ArrayList<BattrSecurityFilter> bObjList = (ArrayList<BattrSecurityFilter>) sf_.getAttrSecurityFilterList(profileId, Long.valueOf(2L), bs);
		
		for (BattrSecurityFilter curAttrSecurityFilter : bObjList) {
			rtnObjList.add(ObjCopyUtil.copyObj(curAttrSecurityFilter));
		}

		
		return rtnObjList;
	}

	/**
	 * Always creates a new filter: ids are cleared on the incoming DTO and on the copied domain
	 * object, so the store receives a filter with no id.
	 */
	public boolean createAttrSecurityFilterAndMappingList(
			Long profileId,
			AttributeSecurityFilterMappingWrapperDTO attributeSecurityFilterMappingWrapperDTO,
			Bsession bs) throws Exception{
		boolean success = true;
		
		if (attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO() == null) {
			throw new InvalidParamException("attribute filter DTO cannot be null");
		}
		if (attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList() == null || attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList().isEmpty()) {
			throw new InvalidParamException("attribute filter mapping list cannot be null or empty");
		}
		
		if (attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO().getAttrSecurityFilterId() != null){
			attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO().setAttrSecurityFilterId(null);
		}
		
		AttrSecurityFilterDTO asfDTO = attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO();
		
		ArrayList<AttrSecurityFilterMappingDTO> asfmDTO = attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList();
		
		BattrSecurityFilter basf = new BattrSecurityFilter();
		ArrayList<BattrSecurityFilterMapping> storeList = new ArrayList<BattrSecurityFilterMapping>();
		
		DtoCopyUtil.copyObj(asfDTO, basf);
		// A seeded indicator of 0 is forced on every filter created here, whatever the DTO
		// carried.
		basf.setSeededInd(new Long(0L));
		basf.setAttrSecurityFilterId(null);
		// Mappings with no attribute id are skipped silently here, whereas the update path throws
		// for them; if every entry is skipped, the filter is stored with an empty mapping list.
		for(AttrSecurityFilterMappingDTO curAsfmDTO : asfmDTO) {
			if (curAsfmDTO.getFormatAttrDTO() == null || curAsfmDTO.getFormatAttrDTO().getAttributeId() == null) {
				continue;
			}
			BattrSecurityFilterMapping tempBSFM = new BattrSecurityFilterMapping();
			DtoCopyUtil.copyObj(curAsfmDTO, tempBSFM);
			BformatAttr tempBAttr = pf_.getFormatAttr(curAsfmDTO.getFormatAttrDTO().getAttributeId(), bs);
			// only mappings with permission bitmask 1 or 3 are stored
			if (tempBSFM.getPermissionBitmask().longValue() == 1L || tempBSFM.getPermissionBitmask().longValue() == 3L) {
				tempBSFM.setBformatAttr(tempBAttr);
				tempBSFM.setAttrSecurityFilterMapId(null);
				storeList.add(tempBSFM);
			}
		}
		
		// Success is judged only by the stored filter coming back with an id; the number of
		// mappings actually stored is not checked.
		BattrSecurityFilter storedObj = sf_.storeAttrSecurityFilter(basf, storeList, bs);
		
		if(storedObj == null || storedObj.getAttrSecurityFilterId() == null) {
			success = false;
		}
		return success;
	}

	/**
	 * Updates an existing filter: it must already exist and already have at least one mapping,
	 * otherwise InvalidParamException is thrown before anything is written.
	 */
	public boolean updateAttrSecurityFilterAndMappingList(
			Long profileId,
			AttributeSecurityFilterMappingWrapperDTO attributeSecurityFilterMappingWrapperDTO,
			Bsession bs) throws Exception {
		boolean success = true;
		
		if (attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO() == null) {
			throw new InvalidParamException("attribute filter DTO cannot be null");
		}
		if (attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList() == null || attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList().isEmpty()) {
			throw new InvalidParamException("attribute filter mapping list cannot be null or empty");
		}
		AttrSecurityFilterDTO asfDTO = attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO();
		
		ArrayList<AttrSecurityFilterMappingDTO> asfmDTO = attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterMappingList();
		BattrSecurityFilter basf = sf_.getAttrSecurityFilter(attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO().getAttrSecurityFilterId(), bs);
		
		if(basf == null) {
			throw new InvalidParamException("Invalid attribute security filter id");
		}
		
		// An existing filter with no mappings is rejected here, so an update cannot be the first
		// write of mappings for a filter.
		ArrayList<BattrSecurityFilterMapping> checkList = (ArrayList<BattrSecurityFilterMapping>) sf_.getAttrSecurityFilterMappingList(attributeSecurityFilterMappingWrapperDTO.getAttrSecurityFilterDTO().getAttrSecurityFilterId(), bs);
		
		if(checkList == null || checkList.isEmpty()) {
			throw new InvalidParamException("Invalid attribute security filter id, attribute security filter mapping list cannot be null or empty");
		}
		
		ArrayList<BattrSecurityFilterMapping> updateList = new ArrayList<BattrSecurityFilterMapping>();
		
		// The DTO copy runs before the seeded indicator is forced back to 0, so a seeded value
		// sent by the caller is overwritten.
		DtoCopyUtil.copyObj(asfDTO, basf);
		basf.setSeededInd(new Long(0L));
		// Unlike create, every mapping is kept regardless of its permission bitmask, and a single
		// mapping without an attribute id aborts the whole update.
		for(AttrSecurityFilterMappingDTO curAsfmDTO : asfmDTO) {
			
			if (curAsfmDTO.getFormatAttrDTO() == null || curAsfmDTO.getFormatAttrDTO().getAttributeId() == null) {
				throw new InvalidParamException("at least one attribute id must be defined in the attribute filter mapping DTO");
			}
			BattrSecurityFilterMapping tempBSFM = new BattrSecurityFilterMapping();
			DtoCopyUtil.copyObj(curAsfmDTO, tempBSFM);
			BformatAttr tempBAttr = pf_.getFormatAttr(curAsfmDTO.getFormatAttrDTO().getAttributeId(), bs);
			
			
			tempBSFM.setBformatAttr(tempBAttr);
			// Mapping ids from the request are cleared, as on create, so the store receives each
			// mapping without an id.
			tempBSFM.setAttrSecurityFilterMapId(null);
			updateList.add(tempBSFM);
		
		}
		
		// The filter and the complete replacement list go to the same storeAttrSecurityFilter call
		// that create uses; success again means a non-null id on the result.
		BattrSecurityFilter storedObj = sf_.storeAttrSecurityFilter(basf, updateList, bs);
		
		if(storedObj == null || storedObj.getAttrSecurityFilterId() == null) {
			success = false;
		}
		return success;
		
	}

	/**
	 * Maps the REST object-type label to a domain entity name, loads the object to build a display
	 * name, then fetches security entries grouped by string key and converts each entry to a DTO.
	 */
	public HashMap<String, ArrayList<ObjectSecurityObjectDTO>> getObjSecurity(long objId, String objEntityName, Bsession bs) throws Exception {
		HashMap<String, ArrayList<ObjectSecurityObjectDTO>> securityMap = new HashMap<String, ArrayList<ObjectSecurityObjectDTO>>();
		HashMap<String, ArrayList<ObjectSecurityObject>>	bSecurityMap = new HashMap<String, ArrayList<ObjectSecurityObject>>();
		
		//get object Entity Name
		String bObjEntityName = "";
		String objDisplayName = "";
		BaseValueObject obj		= null;
		
		// Labels with no matching case leave both the entity name and the display name at their
		// initial values and still reach the security lookup; a null label makes the switch throw
		// NullPointerException.
		switch(objEntityName) {
			case "Profile":
				bObjEntityName = "Bprofile";
				obj = ProfileFacade.getInstance().getProfile(objId, bs);
				Bprofile bObjProfile = (Bprofile)obj;
				objDisplayName = bObjProfile.getName(bs.getLanguage());
				break;
			case "User":
				bObjEntityName = "Buser";
				obj = AdminFacade.getInstance().getUser(objId,false, bs);
				Buser bObjUser = (Buser)obj;
				objDisplayName = bObjUser.getLogin();
				break;
			case "Group":
				bObjEntityName = "Bgroup";
				obj = AdminFacade.getInstance().getGroup(objId,false, bs);
				Bgroup bObjgroup = (Bgroup)obj;
				objDisplayName = bObjgroup.getName(bs.getLanguage());
				break;
			case "Sequence":
				bObjEntityName = "BtradingPartner";
				obj = TradingPartnerFacade.getInstance().getTradingPartner(objId, bs);
				BtradingPartner bObjTrading = (BtradingPartner)obj;
				objDisplayName = bObjTrading.getName();
				break;
			case "Data Sources":
				bObjEntityName = "BrmtDsn";
				obj = DsnFacade.getInstance().getDsn(objId, bs);
				BrmtDsn bObjDSN = (BrmtDsn)obj;
				objDisplayName = bObjDSN.getName(bs.getLanguage());
				break;
			case "File Definition":
				bObjEntityName = "BfileDefinition";
				obj = DsnFacade.getInstance().getFileDefinition(objId, bs);
				BfileDefinition bObjFile = (BfileDefinition)obj;
				objDisplayName = bObjFile.getName(bs.getLanguage());
				break;
			case "Attribute Security Filter":
				bObjEntityName = "BattrSecurityFilter";
				obj = SecurityFacade.getInstance().getAttrSecurityFilter(objId, bs);
				BattrSecurityFilter bObjAttr = (BattrSecurityFilter)obj;
				objDisplayName = bObjAttr.getName();
				break;
			case "Record Security Filter":
				bObjEntityName = "BitemSecurityFilter";
				obj = SecurityFacade.getInstance().getItemSecurityFilter(objId, bs);
				BitemSecurityFilter bObjItemFilter = (BitemSecurityFilter)obj;
				objDisplayName = bObjItemFilter.getName();
				break;
			case "Repository Folder":
				bObjEntityName = "BrepositoryGroup";
				obj = RepositoryFacade.getInstance().getRepositoryGroupById(objId, bs);
				BrepositoryGroup bObjGroup = (BrepositoryGroup)obj;
				objDisplayName = bObjGroup.getName(bs.getLanguage());
				break;
			// Both capitalisations are accepted here, but getUserObjectSecurity only matches
			// "Transmission Option".
			case "Transmission Option":
			case "transmission Option":
				bObjEntityName = "BtransmissionOption";
				obj = TransmissionOptionFacade.getInstance().getTransmissionOption(objId, bs);
				BtransmissionOption btransmissionOption = (BtransmissionOption)obj;
				objDisplayName = btransmissionOption.getName();
				break;
			case "Repository":
				bObjEntityName = "BmasterRepository";
				obj = RepositoryFacade.getInstance().getMasterRepositoryLite(objId, bs);
				BmasterRepository master = (BmasterRepository)obj;
				objDisplayName = master.getName(bs.getLanguage());
				// Example for a repository with tab name "Items", name "Products" and folder
				// "Main": the label becomes "Main - Items (Products)"; if the tab name equals the
				// name ignoring case, the suffix is dropped, giving "Main - Items".
				if (master.getTabName() == null) {
					objDisplayName = master.getName(bs.getLanguage());
				} else {
					objDisplayName = master.getTabName(bs.getLanguage());
					if (master.getBrepositoryGroup() != null)
						objDisplayName = master.getBrepositoryGroup().getName(bs.getLanguage()) + " - " + master.getTabName(bs.getLanguage());
					if (!master.getTabName(bs.getLanguage()).equalsIgnoreCase(master.getName(bs.getLanguage())))
						objDisplayName += " (" + master.getName(bs.getLanguage()) + ")";
				}			
				break;
			case "Codeset":
			case "Taxonomy":
		case "Hierarchy":
		bObjEntityName = "BcodeSet";
		obj = ProfileFacade.getInstance().getCodeSet(objId, bs);
		BcodeSet bObjCodeSet = (BcodeSet)obj;
		objDisplayName = bObjCodeSet.getName(bs.getLanguage());
		break;		
	case "Export Style Map":
		bObjEntityName = "BstyleMap";
		obj = PubFacade.getInstance().getStyleMap(objId, bs);
		BstyleMap bObjStyleMap = (BstyleMap)obj;
		objDisplayName = bObjStyleMap.getName();
		break;
	case "Export Template":
		bObjEntityName = "BpubContext";
		obj = PubFacade.getInstance().getPubContext(objId, true, bs);
		BpubContext bObjPub = (BpubContext)obj;
		objDisplayName = bObjPub.getName(bs.getLanguage());
		break;		
		
		default:
		break;
		}
		
		// Users and groups use a separate facade query that takes no display name; every other
		// entity goes through getSecurityForObject with the name built above.
		if(bObjEntityName.equals("Buser") || bObjEntityName.equals("Bgroup")) {
			bSecurityMap = sf_.getSecurityForUserOrGroup(bObjEntityName, objId, bs);
		} else {
			bSecurityMap = sf_.getSecurityForObject(bObjEntityName, objId, objDisplayName, bs);
		}
		
		// Both branches return securityMap; when the facade map is empty, the fresh empty HashMap
		// is returned.
		if (!bSecurityMap.isEmpty()) {
			for (Map.Entry<String, ArrayList<ObjectSecurityObject>> entry : bSecurityMap.entrySet()) {
				String key = entry.getKey();
				ArrayList<ObjectSecurityObjectDTO> tempList = new ArrayList<ObjectSecurityObjectDTO>();
				ArrayList<ObjectSecurityObject> bObjectSecurityObjectList = entry.getValue();
				for (ObjectSecurityObject curBOSO : bObjectSecurityObjectList) {
					
					tempList.add(ObjCopyUtil.copyObj(curBOSO));
				}
				
				securityMap.put(key, tempList);
			}
			
			
			return securityMap;
			
			
		} else {
			return securityMap;
		}
		
	}

	/**
	 * Stores a batch of object security entries all or nothing: if any entry lacks an object id or
	 * a permission bitmask, nothing is stored and false is returned.
	 */
	public boolean updateObjSecurity(ArrayList<ObjectSecurityObjectDTO> objSecurityList, Bsession bs) throws Exception {
		boolean rtnFlag = false;
		// Set to false by the first invalid entry; the loop then keeps going but only skips
		// entries, so the result is decided by this flag after the loop.
		boolean cleanPatch = true;
		
		ArrayList<ObjectSecurityObject> bSecurityMap = new ArrayList<ObjectSecurityObject>();
		
		for (ObjectSecurityObjectDTO objectSecurityObjectDTO : objSecurityList) {
			ObjectSecurityObject newObj = new ObjectSecurityObject();
			DtoCopyUtil.copyObj(objectSecurityObjectDTO, newObj);
			BobjSecurity newObjSecurity = new BobjSecurity();
			DtoCopyUtil.copyObj(objectSecurityObjectDTO.getObjSecurity(), newObjSecurity, bs);
			// The check runs on the domain BobjSecurity after the session-aware copy, so it tests
			// the values DtoCopyUtil produced, not the raw DTO fields.
			if (newObjSecurity.getObjId() == null || newObjSecurity.getPermissionBitmask() == null) {
				cleanPatch = false;
				continue;
			}
			newObj.setObjSecurity(newObjSecurity);
			bSecurityMap.add(newObj);
			
		}
		
		
		
		
		// An empty input list also returns false, because no store call is made.
		if (!bSecurityMap.isEmpty() && cleanPatch) {
			ArrayList<ObjectSecurityObject> successObj = new ArrayList<ObjectSecurityObject>();
			
			successObj = sf_.storeObjSecurity(bSecurityMap, bs);
			
			// Only a non-empty list returned from storeObjSecurity counts as success; the returned
			// list itself is discarded.
			if (!successObj.isEmpty()) {
				rtnFlag = true;
			}
		}
		
		return rtnFlag;
	}

	/**
	 * Resolves the target object by type, then converts the facade's integer permission mask into
	 * five boolean flags for the current session.
	 */
	public ObjSecDTO getUserObjectSecurity(Long objId, String objectType, Bsession bs) throws Exception {
		BaseValueObject bObj = null;
		// Every branch throws ObjNotFoundException when the lookup returns null, and any unknown
		// type throws InvalidParamException, so the mask query never runs without a loaded object.
		switch(objectType) {
			case "Data Sources":
				bObj = dsn_.getDsn(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "File Definition":
				bObj = dsn_.getFileDefinition(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Sequence":
				bObj = tpf_.getTradingPartner(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Transmission Option":
				bObj = tof_.getTransmissionOption(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Profile":
				bObj = pf_.getProfile(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Codeset":
				bObj = pf_.getCodeSet(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Taxonomy":
				bObj = pf_.getCodeSet(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Hierarchy":
				bObj = pf_.getCodeSet(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Attribute Security Filter":
				bObj = sf_.getAttrSecurityFilter(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Record Security Filter":
				bObj = sf_.getItemSecurityFilter(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Repository Folder":
				bObj = rf_.getRepositoryGroupById(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Repository":
				bObj = rf_.getMasterRepositoryLite(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Export Style Map":
				bObj = pubf_.getStyleMap(objId, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Export Template":
				bObj = pubf_.getPubContext(objId, true, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "User" :
				bObj = af_.getUser(objId, false, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			case "Group" :
				bObj = af_.getGroup(objId, false, bs);
				if(bObj == null) {
					throw new ObjNotFoundException(objectType, objId);
				}
				break;
			default:
				throw new InvalidParamException("object type is invalid: " + objectType);
		}
		// The mask is computed by the security facade for the loaded object, not by this class.
		Integer permittedOperation = sf_.getObjectSecurity(bObj, bs);		
		ObjSecDTO obj = new ObjSecDTO();
		// Each flag tests one bit; for example, a mask of 35 (0x23) gives read, edit and view
		// true, and create and delete false.
		obj.setCanRead((permittedOperation & 1) > 0);
		obj.setCanView((permittedOperation & 0x20) > 0);
		obj.setCanEdit((permittedOperation & 2) > 0);
		obj.setCanCreate((permittedOperation & 4) > 0);
		obj.setCanDelete((permittedOperation & 8) > 0);
		return obj;
	}

	/**
	 * Converts each AttrSecurityObject of the repository into a DTO holding its read, write and
	 * owner-write flags, under the same Long key the facade used.
	 */
	public HashMap<Long, AttrSecurityObjectDTO> getAttrSecurityFilterForRepo(
			int repType, long repoId, Bsession bs) throws Exception {
		AttrSecurityFilterDTO asf = new AttrSecurityFilterDTO();
		
		
		HashMap<Long, AttrSecurityObjectDTO> rtnObjList = new HashMap<Long, AttrSecurityObjectDTO>();
		
		HashMap<Long,AttrSecurityObject> bObj = sf_.getAttrSecurityMap(repoId, repType, bs);
		
		for (Map.Entry<Long, AttrSecurityObject> entry : bObj.entrySet()) {
			AttrSecurityObjectDTO temp = new AttrSecurityObjectDTO(entry.getValue().getCanRead(), entry.getValue().getCanWrite(), entry.getValue().getCanOwnerWrite());
			rtnObjList.put(entry.getKey(), temp);
		}
		
		
		
		return rtnObjList;
	}

	/**
	 * The entity name passed to the facade is always "BpubContext", so this reads group security
	 * of an export template identified by templateId and objName.
	 */
	public ArrayList<GetGroupObjSecurityDTO> getGroupSecurityById( String string,
			Long templateId, String objName, Bsession bs) throws Exception {
		
		//get group security for the given object, skipping group ids 1 and below
		
		ArrayList<GetGroupObjSecurityDTO> groupSecurityList = new ArrayList<GetGroupObjSecurityDTO>();
		ArrayList<BobjSecurity> objSecurityList =  sf_.getGroupSecurityForExportTemplateById("BpubContext",
				templateId, objName, bs);
		// Entries are converted with copyGroupSecurityObj rather than the general copyObj used
		// elsewhere in this class.
		for (BobjSecurity objSecurity : objSecurityList) {
			if (objSecurity.getBgroup().getGroupId().intValue() > 1) {
			groupSecurityList.add(ObjCopyUtil.copyGroupSecurityObj(objSecurity));
			}
		}
		
		return groupSecurityList;
	}

	/**
	 * Lets the facade turn the update DTOs into security entries for "BpubContext", stores them,
	 * and returns them.
	 */
	public ArrayList<ObjectSecurityObject> updateGroupSecurityById(String entityName,
			ArrayList<UpdateGroupObjSecurityDTO> updateGroupSecurityDTO, Bsession bs) throws Exception {
		ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();
		groupSecurityList =  sf_.getUpdateGroupSecurity("BpubContext",updateGroupSecurityDTO, bs);
		// When the facade yields nothing, a new empty list is returned and storeObjSecurity is not
		// called.
		if (groupSecurityList == null || groupSecurityList.size()==0) 
			return new ArrayList<ObjectSecurityObject>();

		// The store result is ignored; the caller receives the list built before storing.
		sf_.storeObjSecurity(groupSecurityList, bs);
		return groupSecurityList;
	}

}
