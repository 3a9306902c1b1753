package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BhiddenObject;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class AdminFacade extends BaseFacade {

	private SessionFactory factory;
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	
	/**
	 * Creates a new group as a copy of an existing group, including its users,
	 * capabilities, hidden tabs, languages, home configurations and security.
	 * 
	 * @param groupId id of the group to copy
	 * @param newGroupName name of the new group
	 * @param bsession
	 * @return the new group
	 * @throws CatalogException
	 */
	public Bgroup copyGroup(Long groupId, String newGroupName, Bsession bsession) throws CatalogException {
		// Returned even when the source group has no users, capabilities or security; each copied
		// section is attached only when the source has rows for it.
		Bgroup newGroup = new Bgroup();
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {

			/* Create data access object with joined session */
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bgroup: " + newGroupName);
			
			Bgroup existingGroup = getGroup(groupId, true, bsession);
			if (existingGroup == null) {
				Object vargs[] = { groupId };
				throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, bsession);
			}
			// Check if group name is duplicate.
			StringBuffer errorMsg = new StringBuffer();
			// Runs before any field of newGroup is set, with id 0, so the name is checked against
			// every stored group.
			if (DataAccessHelper.doCheckObjectDuplicateName(newGroupName, new Long(0), newGroup, null, bsession, errorMsg)) {
				Object[] vargs = { newGroupName, errorMsg.toString() };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", vargs, bsession);
			}
			// Check if group/user name is duplicate
			String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();
			if (!allowIdenticalNames.equalsIgnoreCase("true")) { // if group/user names are NOT allowed to be the same, check for duplication.
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				// The new group's name is compared exactly against user logins, so a group may not
				// share a user's name.
				SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", newGroupName);
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				List<Buser> buserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
						sortCriteria);
				if (buserList.size() != 0) {
					Object[] vargs = { newGroupName };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicateUserName", vargs, bsession);
				}
			}
			// Check to see if user can create group
			boolean canCreate = SecurityFacade.getInstance().canCreateObject("Bgroup", bsession);
			if (!canCreate) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
				Object[] vargs = { msg, newGroupName };
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
			
			
			
			// The group row is committed on its own first so every later row can reference its
			// saved id.
			trx = session.beginTransaction();
			newGroup.setUuid(DataAccessHelper.generateUUID());
			newGroup.setName(newGroupName);
			newGroup.setDefaultEpxRole(existingGroup.getDefaultEpxRole());
			newGroup.setOverrideUserSecCtxInd(existingGroup.getOverrideUserSecCtxInd());
			newGroup.setCreatedBy(bsession.getBuser().getUserId());
			// Two separate clock reads, so creation and last-update times can differ by a
			// millisecond.
			newGroup.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
			newGroup.setLastUpdateBy(bsession.getBuser().getUserId());
			newGroup.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

			session.saveOrUpdate(newGroup);
			
			
			
			DataAccessHelper.commitHibernateTrx(trx);

			
			
			// Add Users to group
			if (existingGroup.getBgroupUsers() != null) {
				trx = session.beginTransaction();
				Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();
				Iterator<BgroupUser> iter = existingGroup.getBgroupUsers().iterator();
				while (iter.hasNext()) {
					BgroupUser gu = iter.next();
					BgroupUser groupUser = new BgroupUser(newGroup, gu.getBuser(), null);
					// The copy keeps its default sequence number when the source membership has
					// none.
					if (gu.getSequenceNum() != null) {
						groupUser.setSequenceNum(gu.getSequenceNum());
					}

					session.save(groupUser);
					groupUserSet.add(groupUser);
				}
				DataAccessHelper.commitHibernateTrx(trx);
			}

			
			
			
			// Add Capabilities
			List<BgroupCapability> capabilityList = getGroupCapabilityList(groupId, bsession);

			if (capabilityList != null && capabilityList.size() > 0) {
				trx = session.beginTransaction();
				Set<BgroupCapability> groupCapabilitySet = new HashSet<BgroupCapability>();

				Iterator<BgroupCapability> capIterator = capabilityList.iterator();
				while (capIterator.hasNext()) {
					BgroupCapability gcap = capIterator.next();

					BgroupCapability newCapability = new BgroupCapability(newGroup, gcap.getBcapability());
					session.save(newCapability);
					groupCapabilitySet.add(newCapability);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBgroupCapabilities(groupCapabilitySet);
			}

			// Add hidden objects (tabs)
			List<BhiddenObject> hiddenObjList = getGroupHiddenObjectList(groupId, bsession);
			if (hiddenObjList != null && hiddenObjList.size() > 0) {
				trx = session.beginTransaction();
				Set<BhiddenObject> groupHiddenObjSet = new HashSet<BhiddenObject>();
				Iterator<BhiddenObject> objIterator = hiddenObjList.iterator();
				while (objIterator.hasNext()) {
					BhiddenObject obj = objIterator.next();
					// Copied hidden objects are always stored with type "BattrTab", whatever the
					// source row holds.
					BhiddenObject newHiddenObject = new BhiddenObject(newGroup, "BattrTab", obj.getObjId());
					session.save(newHiddenObject);
					groupHiddenObjSet.add(newHiddenObject);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBhiddenObjects(groupHiddenObjSet);
			}

			List<BgroupLanguage> languageList = getGroupLanguageList(groupId, bsession);
			if (languageList != null && languageList.size() > 0) {
				trx = session.beginTransaction();
				Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
				Iterator<BgroupLanguage> langIterator = languageList.iterator();
				while (langIterator.hasNext()) {
					BgroupLanguage bl = langIterator.next();
					BgroupLanguage groupLanguage = new BgroupLanguage(bl.getBlanguage(), newGroup);
					session.save(groupLanguage);
					groupLanguageSet.add(groupLanguage);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBgroupLanguages(groupLanguageSet);
			}

			// Each home configuration is committed before its widgets so the widgets can reference
			// it. Widget properties are saved in the same transaction as their widget.
			List<BhomeConfig> hcList = getAllHomeConfig(null, existingGroup, bsession);
			if (hcList != null) {
				// Save home config and widgets
				for(BhomeConfig hc : hcList) {
					trx = session.beginTransaction();
					Set<BhomeConfig> homeConfigSet = new HashSet<BhomeConfig>();
					BhomeConfig homeConfig = new BhomeConfig();
					homeConfig.setUiVersion(hc.getUiVersion());
					homeConfig.setBgroup(newGroup);
					homeConfigSet.add(homeConfig);
					session.save(homeConfig);
					DataAccessHelper.commitHibernateTrx(trx);
					
					if(hc.getBhomeWidgets() != null) {
						trx = session.beginTransaction();
						Set<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
						Iterator<BhomeWidget> hwIter = hc.getBhomeWidgets().iterator();
						while (hwIter.hasNext()) {
							BhomeWidget hw = hwIter.next();
							BhomeWidget newHw = new BhomeWidget();
							newHw.setBhomeConfig(homeConfig);
							newHw.setName(hw.getName());
							newHw.setTitle(hw.getTitle());
							newHw.setColor(hw.getColor());
							newHw.setSequenceNum(hw.getSequenceNum());
							newHw.setColPos(hw.getColPos());
							newHw.setUrlStr(hw.getUrlStr());
							newHw.setWidth(hw.getWidth());
							newHw.setHeight(hw.getHeight());
							newHw.setType(hw.getType());
							newHw.setTopPosition(hw.getTopPosition());
							newHw.setLeftPosition(hw.getLeftPosition());
							session.save(newHw);
							homeWidgetSet.add(newHw);
				
							if(hw.getBhomeWidgetProperties() != null) {
								Set<BhomeWidgetProperty> homeWidgetPropSet = new HashSet<BhomeWidgetProperty>();
								Iterator<BhomeWidgetProperty> hwpIter = hw.getBhomeWidgetProperties().iterator();
								while(hwpIter.hasNext()) {
									BhomeWidgetProperty hwp = hwpIter.next();
									BhomeWidgetProperty newHwp = new BhomeWidgetProperty();
									newHwp.setBhomeWidget(newHw);
									newHwp.setPropKey(hwp.getPropKey());
									newHwp.setPropValue(hwp.getPropValue());
									newHwp.setType(hwp.getType());
									session.save(newHwp);
									homeWidgetPropSet.add(newHwp);
								}
								newHw.setBhomeWidgetProperties(homeWidgetPropSet);
							}
						}
						DataAccessHelper.commitHibernateTrx(trx);
						homeConfig.setBhomeWidgets(homeWidgetSet);
					}
					newGroup.setBhomeConfigs(homeConfigSet);
				} // End for each hc
			}

			
			
			
			
			// Replicate Item level security
			List<BitemSecurity> existingItemSecurityList = SecurityFacade.getInstance().getItemSecurityList(groupId, 1,
					bsession);
			// The new rows reuse the source's repository, user and filter objects; filters are
			// shared, not duplicated.
			HashSet<BitemSecurity> bItemSecSet = new HashSet<BitemSecurity>(); // Use new hashSet, so we don't remove them
			// from old group.
			HashMap<String, BitemSecurity> bItemMap = new HashMap<String, BitemSecurity>();
			if (existingItemSecurityList != null && existingItemSecurityList.size() != 0) {
				// create new item securities
				// reusing the filter of each existing item security
				trx = session.beginTransaction();

				Iterator<BitemSecurity> itemSecIter = existingItemSecurityList.iterator();
				while (itemSecIter.hasNext()) {
					BitemSecurity oldItemSec = itemSecIter.next();

					BitemSecurity newItemSec = new BitemSecurity();
					newItemSec.setBmasterRepository(oldItemSec.getBmasterRepository());
					newItemSec.setBuser(oldItemSec.getBuser());
					newItemSec.setBgroup(newGroup);
					newItemSec.setBitemSecurityFilter(oldItemSec.getBitemSecurityFilter());

					session.save(newItemSec);
					bItemSecSet.add(newItemSec);

					bItemMap.put(oldItemSec.getBmasterRepository().getName(), newItemSec);

				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBitemSecurities(bItemSecSet);
			}

		
			
			
			
			
			// Replicate Attribute level security
			List<BattrSecurity> attrSecurityList = SecurityFacade.getInstance().getAttrSecurityList(groupId, 1, bsession);
			HashSet<BattrSecurity> battrSecSet = new HashSet<BattrSecurity>(); // Use new hashSet, so we don't remove them
			// from old group.
			HashMap<String, BattrSecurity> baatrMap = new HashMap<String, BattrSecurity>();
			if (attrSecurityList != null && attrSecurityList.size() != 0) { // create new attribute securities
				trx = session.beginTransaction();

				Iterator<BattrSecurity> attrSecIter = attrSecurityList.iterator();
				while (attrSecIter.hasNext()) {
					BattrSecurity oldAttrSec = attrSecIter.next();

					BattrSecurity newAttrSec = new BattrSecurity();
					newAttrSec.setBmasterRepository(oldAttrSec.getBmasterRepository());
					newAttrSec.setBuser(oldAttrSec.getBuser());
					newAttrSec.setBgroup(newGroup);
					newAttrSec.setBattrSecurityFilter(oldAttrSec.getBattrSecurityFilter());
					session.save(newAttrSec);
					battrSecSet.add(newAttrSec);
					baatrMap.put(oldAttrSec.getBmasterRepository().getName(), newAttrSec);
				}
				// battrSecSet is not attached here; rows for the default filter are added in the
				// object-security loop and the set is attached to the group there.
				DataAccessHelper.commitHibernateTrx(trx);
			}
			
			
			
			
			
			// Get all object security defined for the Group
			List<BobjSecurity> objSecurity = SecurityFacade.getNewInstance().getObjectSecurityForUserOrGroup(
					groupId.intValue(), 1, bsession);
			HashSet<BobjSecurity> objSecDetails = new HashSet<BobjSecurity>();
			if (objSecurity != null && objSecurity.size() != 0) {
				trx = session.beginTransaction();
				Iterator<BobjSecurity> osIter = objSecurity.iterator();
				while(osIter.hasNext()) {
					BobjSecurity os = osIter.next();
					// Add all existing object security to the new group
					BobjSecurity newOs = new BobjSecurity();
					newOs.setBgroup(newGroup);
					newOs.setObjName(os.getObjName());
					newOs.setObjId(os.getObjId());
					newOs.setPermissionBitmask(os.getPermissionBitmask());
					newOs.setObjDisplayName(os.getObjDisplayName());
					objSecDetails.add(newOs);
					session.save(newOs);
					
					
					// Repositories the group may access but that have no attribute security yet get the default filter
					if(os.getObjName()!=null && os.getPermissionBitmask()!=null){
						if(os.getObjName().equals("BmasterRepository") && os.getPermissionBitmask().intValue() >= 1){
							// The lookup uses the display name of the object security against keys
							// built from repository names, so a default is added only where those
							// names differ or no attribute security exists.
							BattrSecurity tempOs = baatrMap.get(os.getObjDisplayName());
							if(tempOs == null){
								BattrSecurity battrSec = new BattrSecurity();
								// The repository and filter are new objects carrying only ids;
								// saving battrSec stores references to rows that already exist.
								BmasterRepository bmr = new BmasterRepository();
								bmr.setMasterRepositoryId(os.getObjId());
								battrSec.setBmasterRepository(bmr);
								battrSec.setBuser(os.getBuser());
								battrSec.setBgroup(newGroup);
								
								Long defaultID = SecurityFacade.getInstance().getDefaultAttrSecurityFilterId(bmr.getMasterRepositoryId(), bsession);
								BattrSecurityFilter bsf = new BattrSecurityFilter();
								bsf.setAttrSecurityFilterId(defaultID);
								battrSec.setBattrSecurityFilter(bsf);
								session.save(battrSec);
								battrSecSet.add(battrSec);
							}
						}
					}
				}// end while
				
				DataAccessHelper.commitHibernateTrx(trx);
				
				// set object security details
				newGroup.setBobjSecurities(objSecDetails);
				// Attribute security is attached to the returned group only when the source has
				// object security.
				newGroup.setBattrSecurities(battrSecSet);
			} // end set object security


		
		} // end try
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions from the checks pass through unchanged; anything else is wrapped
			// with the new group name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { newGroupName };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
			}
		} finally {
			// An exception thrown here replaces any exception already propagating from the try or
			// catch.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { newGroupName };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return newGroup;
	}
	
	/**
	 * Delegates with null capabilities, hidden-tab map and languages; how nulls are handled is
	 * left to the full overload.
	 */
	public Bgroup storeGroup(Bgroup bgroup, List<Buser> userList, Bsession bsession) throws CatalogException {
		List<Bcapability> capabilityList = null;
		List<Blanguage> languageList = null;
        HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap = null;

		return storeGroup(bgroup, userList, capabilityList, hiddenAttrTabIdToObjTypeNameMap, languageList, bsession);
	}

}
