package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.AttrGroupBasicDTO;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrTabBasicDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.DynCodeSetSubsetDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Converts REST DTOs to shared model objects and back. Each method checks the profile or parent
 * object before the facade stores or deletes anything.
 */
public class ProfileUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();

	public void deleteAttrGroup(Long profileId, Long attrTabId,
			Long attrGroupId, WrapperDTO wrapper, Bsession bs) throws Exception {
		BattrGroup oldObj = new BattrGroup();
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);
		else if (attrTab.getProfileId().longValue() != profileId.longValue())
			throw new InvalidParamException("Attribute tab with ID "
					+ attrTabId + " does not belong to profile with ID "
					+ profileId);

		BattrGroup attrGroup = pf_.getAttrGroup(attrGroupId, bs);
		if (attrGroup == null)
			throw new ObjNotFoundException("Attr group", attrGroupId);
		else if (attrGroup.getProfileId().longValue() != profileId.longValue())
			throw new InvalidParamException("Attribute group with ID "
					+ attrGroupId + " does not belong to profile with ID "
					+ profileId);

		// A non-empty dependency list means the group is still in use. The cache for the profile
		// is cleared only after a delete with no dependencies.
		List<String> dependencyList = pf_.deleteAttrGroup(attrGroup, bs);

		if (!dependencyList.isEmpty())
			throw new Exception("Error deleting Attribute group with ID "
					+ attrGroupId);

		DataCacheManager.removeAttrGroupList(profileId);
	}

	private Battr addNewBAttr(BformatAttr selformatAttrObj,
			boolean ignoreCaseFlag) throws Exception {
		Battr bAttr = new Battr();
		// One timestamp gives both a negative id and a name suffix. At 123456 ms, the id is
		// -123456 and the name is "<format attr name>_123456".
		long newId = System.currentTimeMillis();
		bAttr.setAttrId(new Long(-newId));

		String attrName = selformatAttrObj.getName() + "_"
				+ String.valueOf(newId);
		bAttr.setName(attrName);
		bAttr.setDescription(selformatAttrObj.getDescription());
		bAttr.setDataType(selformatAttrObj.getDataType());
		bAttr.setAttributeSize(selformatAttrObj.getAttributeSize());
		bAttr.setSeededInd(new Long(0));

		bAttr.setBcodeSet(selformatAttrObj.getBcodeSet());

		return bAttr;
	}

	public List<DynAssocDTO> getDynAssocListByProfileId(Long profileId,
			boolean detail, Bsession bs) throws Exception {
		List<DynAssocDTO> objList = new ArrayList<DynAssocDTO>();
		Bprofile oldObj = pf_.getProfile(profileId, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		List<BdynAssoc> bObjList = pf_.getDynAssocForProfileList(profileId, bs);
		// A null list from the facade is returned as an empty list.
		if (bObjList == null)
			return objList;
		else {
			for (BdynAssoc bObj : bObjList) {
				DynAssocDTO obj = ObjCopyUtil.copyObj(bObj, false);
				objList.add(obj);
			}
			return objList;
		}
	}

	public void createSimpleDynAssoc(Long profileId, DynAssocDTO newObj,
			Bsession bs) throws Exception {
		if (newObj == null || newObj.getName() == null
				|| newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute group name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		// A code set is required before anything is stored.
		if (newObj.getCodeSetId() == null)
			throw new ObjRequiredException("Codeset ID", "DynAssocDTO");

		// Any id sent by the caller is dropped. The id from the store is copied back into the DTO
		// for the caller.
		newObj.setDynAssocId(null);
		newObj.setProfileId(profileId);
		BdynAssoc bObj = new BdynAssoc();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj = pf_.storeDynAssoc(bObj, bs);
		newObj.setDynAssocId(bObj.getDynAssocId());
	}

	public void createDynAssocAttrMappings(Long dynAssocId,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrList, Long controlAttrId,
			Bsession bs) throws Exception {

		BdynAssoc bDynAssoc = pf_.getDynAssoc(dynAssocId, bs);
		if (bDynAssoc == null) {
			// An unknown association id is reported as a required-object error.
			throw new ObjRequiredException("dynAssocId is not a valid id");
		}

		// Add the bDynAssocAttrMap Attributes
		HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addbDynAssocAttrMap = new HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>>();

		for (int idx = 0; idx < dynAssocAttrList.size(); idx++) {
			DynAssocAttrMapDTO curAssoc = dynAssocAttrList.get(idx);
			// The id is cleared first, so the null test on it below always holds and every entry
			// in the list is converted, whatever its other fields hold.
			curAssoc.setDynAssocAttrMapId(null);

			if (curAssoc.getAttributeId() == null
					|| curAssoc.getDynAssocAttrMapId() == null
					|| curAssoc.getCodeSetDetailCode() == null
					|| curAssoc.getDynAssocId() == null) {

				ArrayList<BdynCodeSetSubset> bDynCodeSubSetlist = new ArrayList<BdynCodeSetSubset>();
				BdynAssocAttrMap bdynAssocAttrMap = new BdynAssocAttrMap();

				DtoCopyUtil.copyObj(curAssoc, bdynAssocAttrMap, bs);

				// Each entry gets its own negative placeholder id, -(idx + 1): entries 0, 1 and 2
				// get -1, -2 and -3. Both branches give the same formula.
				Long bDynAssocId = new Long(-1);
				if (idx == 0) {
					bDynAssocId = new Long(-1);
				} else {
					bDynAssocId = new Long((idx * -1) - 1);
				}

				bdynAssocAttrMap.setDynAssocAttrMapId(bDynAssocId);

				if (curAssoc.getDynCodeSetSubsetsDTO() != null
						&& !curAssoc.getDynCodeSetSubsetsDTO().isEmpty()) {
					for (DynCodeSetSubsetDTO curCodeSetSubSet : curAssoc
							.getDynCodeSetSubsetsDTO()) {
						BdynCodeSetSubset bCodeSetSubSet = new BdynCodeSetSubset();
						DtoCopyUtil.copyObj(curCodeSetSubSet, bCodeSetSubSet,
								bs);
						bDynCodeSubSetlist.add(bCodeSetSubSet);
					}
				}
				addbDynAssocAttrMap.put(bdynAssocAttrMap, bDynCodeSubSetlist);
			}
		}
		BdynAssoc success = null;
		// Nothing is stored when the list is empty. Then success stays null and no format
		// attribute is touched.
		if (!addbDynAssocAttrMap.isEmpty())
			success = pf_.storeDynAssoc(bDynAssoc, addbDynAssocAttrMap, bs);

		if (success != null) {

			// reset the granting attr back.
			ArrayList<BformatAttr> profileAttrs = (ArrayList<BformatAttr>) pf_
					.getFormatAttrList(bDynAssoc.getBprofile().getProfileId(),
							bs);

			// This starts as a blank object, not null, so the check below always passes. Without a
			// match on controlAttrId, the blank object is the one given the association and
			// stored.
			BformatAttr ctrlAttr = new BformatAttr();
			// Every other attribute of the profile loses its association, so afterwards only the
			// control attribute holds one. A null controlAttrId matches nothing, so all are
			// cleared.
			for (BformatAttr bformatAttr : profileAttrs) {
				if (bformatAttr.getFormatAttrId().equals(controlAttrId))
					ctrlAttr = bformatAttr;

				if (bformatAttr.getBdynAssoc() != null
						&& !bformatAttr.getFormatAttrId().equals(controlAttrId)) {
					bformatAttr.setBdynAssoc(null);
					pf_.storeSimpleFormatAttr(bformatAttr, bs);
				}

			}

			if (ctrlAttr != null) {
				ctrlAttr.setBdynAssoc(success);
				BformatAttr isStored = pf_.storeSimpleFormatAttr(ctrlAttr, bs);
				if (isStored == null)
					throw new InvalidParamException(
							"error occured with storing control attr");
			}
		}

	}

	public void updateDynAssocAttrMappings(Long dynAssocId,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrList, Long controlAttrId,
			ArrayList<Long> deletedDynAssocAttrMapList, Bsession bs)
			throws Exception {
		BdynAssoc bDynAssoc = pf_.getDynAssoc(dynAssocId, bs);
		if (bDynAssoc == null) {
			throw new ObjRequiredException("dynAssocId is not a valid id");
		}

		// Add the bDynAssocAttrMap Attributes
		HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addbDynAssocAttrMap = new HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>>();
		ArrayList<BdynAssocAttrMap> bDeletedDynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();

		for (int idx = 0; idx < dynAssocAttrList.size(); idx++) {
			DynAssocAttrMapDTO curAssoc = dynAssocAttrList.get(idx);
			// The id is cleared first, so the null test on it below always holds and every entry
			// in the list is converted.
			curAssoc.setDynAssocAttrMapId(null);

			if (curAssoc.getAttributeId() == null
					|| curAssoc.getDynAssocAttrMapId() == null
					|| curAssoc.getCodeSetDetailCode() == null
					|| curAssoc.getDynAssocId() == null) {

				ArrayList<BdynCodeSetSubset> bDynCodeSubSetlist = new ArrayList<BdynCodeSetSubset>();
				BdynAssocAttrMap bdynAssocAttrMap = new BdynAssocAttrMap();

				DtoCopyUtil.copyObj(curAssoc, bdynAssocAttrMap, bs);

				// Placeholder ids follow -(idx + 1), as in createDynAssocAttrMappings: entry 2
				// gets -3.
				Long bDynAssocId = new Long(-1);
				if (idx == 0) {
					bDynAssocId = new Long(-1);
				} else {
					bDynAssocId = new Long((idx * -1) - 1);
				}

				bdynAssocAttrMap.setDynAssocAttrMapId(bDynAssocId);

				if (curAssoc.getDynCodeSetSubsetsDTO() != null
						&& !curAssoc.getDynCodeSetSubsetsDTO().isEmpty()) {
					for (DynCodeSetSubsetDTO curCodeSetSubSet : curAssoc
							.getDynCodeSetSubsetsDTO()) {
						BdynCodeSetSubset bCodeSetSubSet = new BdynCodeSetSubset();
						DtoCopyUtil.copyObj(curCodeSetSubSet, bCodeSetSubSet,
								bs);
						bDynCodeSubSetlist.add(bCodeSetSubSet);
					}
				}
				addbDynAssocAttrMap.put(bdynAssocAttrMap, bDynCodeSubSetlist);
			}
		}

		if (deletedDynAssocAttrMapList != null
				&& !deletedDynAssocAttrMapList.isEmpty()) {

			// Only ids that belong to this association's existing maps are picked. Unknown ids are
			// skipped without error. A duplicate id adds the same map twice.
			Set<BdynAssocAttrMap> bDynAttrMaps = bDynAssoc
					.getBdynAssocAttrMaps();
			bDeletedDynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
			for (BdynAssocAttrMap bdynAssocAttrMap : bDynAttrMaps) {
				for (int idx = 0; idx < deletedDynAssocAttrMapList.size(); idx++) {

					if (bdynAssocAttrMap.getDynAssocAttrMapId().equals(
							deletedDynAssocAttrMapList.get(idx)))
						bDeletedDynAssocAttrMapList.add(bdynAssocAttrMap);

				}
			}
		}

		boolean success = pf_.storeDynAssoc(bDynAssoc, addbDynAssocAttrMap,
				bDeletedDynAssocAttrMapList, bs);
		if (success) {
			// reset the granting attr back.
			ArrayList<BformatAttr> profileAttrs = (ArrayList<BformatAttr>) pf_
					.getFormatAttrList(bDynAssoc.getBprofile().getProfileId(),
							bs);

			// This starts as a blank object, not null, so the check below always passes even when
			// no attribute has controlAttrId.
			BformatAttr ctrlAttr = new BformatAttr();
			// Every other attribute of the profile loses its association, so only the control
			// attribute keeps one.
			for (BformatAttr bformatAttr : profileAttrs) {
				if (bformatAttr.getFormatAttrId().equals(controlAttrId))
					ctrlAttr = bformatAttr;

				if (bformatAttr.getBdynAssoc() != null
						&& !bformatAttr.getFormatAttrId().equals(controlAttrId)) {
					bformatAttr.setBdynAssoc(null);
					pf_.storeSimpleFormatAttr(bformatAttr, bs);
				}

			}

			if (ctrlAttr != null) {
				// The association fetched at the start is bound here, not an object returned by
				// the store.
				ctrlAttr.setBdynAssoc(bDynAssoc);
				BformatAttr isStored = pf_.storeSimpleFormatAttr(ctrlAttr, bs);
				if (isStored == null)
					throw new InvalidParamException(
							"error occured with storing control attr");
			}
		}

	}

	public void createAttrGroup(Long profileId, Long attrTabId,
			AttrGroupBasicDTO newObj, Bsession bs) throws Exception {
		if (newObj == null || newObj.getName() == null
				|| newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute group name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);

		// Any id sent by the caller is dropped. The stored group's id is written back into the
		// DTO.
		newObj.setAttrGroupId(null);
		newObj.setProfileId(profileId);
		BattrGroup attrGroup = new BattrGroup();
		DtoCopyUtil.copyObj(newObj, attrGroup, bs);
		// The group is tied to the tab looked up above. Unlike deleteAttrGroup, the tab is not
		// checked against the profile.
		attrGroup.setBattrTab(attrTab);
		BattrGroup bObj = pf_.storeAttrGroup(attrGroup, bs, false);
		newObj.setAttrGroupId(bObj.getAttrGroupId());
	}

	public void createAttrTab(Long profileId, AttrTabBasicDTO newObj,
			Bsession bs) throws Exception {
		if (newObj == null)
			throw new ObjRequiredException("Attribute Tab");

		if (newObj.getName() == null || newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute Tab name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);
		newObj.setProfileId(profileId);
		newObj.setAttrTabId(null);

		// A missing sequence number defaults to 1. New tabs are always unseeded.
		if (newObj.getSequenceNum() == null)
			newObj.setSequenceNum(1L);
		newObj.setSeededInd(0L);

		BattrTab battrTab = new BattrTab();
		DtoCopyUtil.copyObj(newObj, battrTab, bs);
		BattrTab bObj = pf_.storeAttrTab(battrTab, bs, false);
		// If the store returns null, attrTabId stays null in the DTO.
		if (bObj != null) {
			newObj.setAttrTabId(bObj.getAttrTabId());
		}
		return;
	}

	public List<AttrGroupDTO> getAttrGroupList(Long profileId, Long attrTabId,
			Bsession bs) throws Exception {
		List<AttrGroupDTO> objList = new ArrayList<AttrGroupDTO>();
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);

		List<BattrGroup> bObjList = pf_.getAttrGroupListUsedByProfile(
				profileId, bs);
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		else {
			for (BattrGroup bObj : bObjList) {
				// The profile-wide list is filtered down to groups on the requested tab.
				if (bObj.getBattrTab().getAttrTabId().longValue() != attrTabId
						.longValue())
					continue;
				AttrGroupDTO obj = ObjCopyUtil.copyObj(bObj);
				objList.add(obj);
			}
			return objList;
		}
	}

	public List<String> getProfileDependencyList(Long profileId, Bsession bs)
			throws Exception {
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		List<String> objList = pf_.getProfileDependencyList(profileId, bs);
		return objList;
	}

	public List<AttrTabDTO> getUserActiveAttrTabList(Long profileId,
			Bsession bs) throws Exception {
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		List<BattrTab> bObjList = af_.getUserActiveTabList(profileId, bs);
		List<AttrTabDTO> objList = null;
		// This returns null, not an empty list, when the profile has no active tabs.
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		else {
			objList = new ArrayList<AttrTabDTO>();
			for (BattrTab bObj : bObjList) {
				AttrTabDTO obj = ObjCopyUtil.copyObj(bObj, false);
				objList.add(obj);
			}
			return objList;
		}
	}

	public List<AssocGroupDTO> getAssocListByProfileId(Long profileId,
			Bsession bs) throws Exception {
		List<AssocGroupDTO> objList = new ArrayList<AssocGroupDTO>();

		List<BassocGroup> bObjList = new ArrayList<BassocGroup>();

		// A null profileId returns the association groups of all profiles.
		if (profileId != null) {
			// The cached list for this profile is evicted before the fetch.
			DataCacheManager.removeAssocGroupList(profileId);
			bObjList = pf_.getAssocGroupList(profileId, bs);
			if (bObjList == null)
				return objList;
			else {
				for (BassocGroup bObj : bObjList) {
					AssocGroupDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
				return objList;
			}
		}

		else {
			bObjList = pf_.getAssocGroupList(bs);
			if (bObjList == null)
				return objList;
			else {
				for (BassocGroup bObj : bObjList) {
					AssocGroupDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
				return objList;
			}
		}
	}

	public void createAssocGroup(AssocGroupDTO newObj, Bsession bs)
			throws Exception {
		BassocGroup storeObj = new BassocGroup();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		// A group created here is never seeded, so it can later be updated or deleted.
		storeObj.setSeededInd(0L);
		BassocGroup bObj = pf_.storeAssocGroup(storeObj, bs);
		newObj.setAssocGroupId(bObj.getAssocGroupId());
	}

	public void deleteAssocGroupByID(long assocGroupId, Bsession bs)
			throws Exception {
		BassocGroup bObj = pf_.getAssocGroup(new Long(assocGroupId), bs);

		if (bObj == null) {
			throw new ObjNotFoundException("Association group",
					Long.valueOf(assocGroupId));
		}

		// A seeded group, with indicator 1, is refused. A null indicator counts as not seeded.
		if (bObj.getSeededInd() != null && bObj.getSeededInd() == 1) {
			throw new InvalidParamException("Association group " + bObj.getName() + " is a seeded group and cannot be modified.");
		}

		ArrayList<String> successList = (ArrayList<String>) pf_
				.deleteAssocGroup(bObj, bs);
	}

	public void upadateAssocGroup(AssocGroupDTO newObj, Bsession bs)
			throws Exception {

		// Only a null id is rejected here. A missing group is reported by the lookup below.
		if (newObj.getAssocGroupId() == null)
			throw new InvalidParamException(
					"new association group should not be null or less than 0 ");

		BassocGroup bObj = pf_.getAssocGroup(newObj.getAssocGroupId(), bs);

		if (bObj == null) {
			throw new ObjNotFoundException("Association group",
					newObj.getAssocGroupId());
		}
		
		// A seeded group, with indicator 1, cannot be changed. A null indicator counts as not
		// seeded.
		if (bObj.getSeededInd() != null && bObj.getSeededInd() == 1) {
			throw new InvalidParamException("Association group " + bObj.getName() + " is a seeded group and cannot be modified.");
		}
		
		DtoCopyUtil.copyObj(newObj, bObj, bs);

		pf_.storeAssocGroup(bObj, bs);

	}

	public boolean deleteDynAssocGroup(long assoCGroupId, long profileId,
			Bsession bs) throws Exception {

		boolean isDeleted = false;
		BdynAssoc oldObj = pf_.getDynAssoc(new Long(assoCGroupId), bs);

		if (oldObj == null) {
			throw new InvalidParamException(
					"association group id does not exist");
		}

		// profileId is a primitive, so the stored Long is unboxed and compared by value. A null
		// stored id throws NullPointerException.
		if (oldObj.getBprofile().getProfileId() != profileId) {
			throw new InvalidParamException(
					"association group does not belong to profile id: "
							+ profileId);
		}

		// A failed delete throws, so this method only ever returns true.
		isDeleted = pf_.deleteDynAssoc(new Long(assoCGroupId), bs);
		if (!isDeleted) {
			throw new InvalidParamException("unable to delete");
		}

		return isDeleted;
	}

}
