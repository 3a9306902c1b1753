package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomPendingRequestPreSaveObj;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Pre-save hook for pending requests. It takes the first item in the repository named below and
 * finds the code set detail matching that item's "subsidiary code" value. It then writes that
 * detail's "timeZone" property into the request's external session info.
 */
public class TestExternalPreSavePROFunction extends BaseExternalPreSavePROFunction {

	@Override
	public boolean doPendingRequestPreSave(
			CustomPendingRequestPreSaveObj pendingRequestPreSaveObj) throws Exception {

		// Every early exit and every caught exception return false, meaning the request was not
		// changed; true is returned only after the update below.
		boolean changedFlag = false;

		// Sanity check - to avoid the runtime exception if someone tries to
		// invoke this API with null object
		if (pendingRequestPreSaveObj == null) {

			return changedFlag;
		}

		// The target repository name for this PRO instance
		String repoName = "DebTest";		
		// This will be a custom attribute
		String attrName1 = "subsidiary code";

		// The property value of which is required
		String propertyName = "timeZone";
		
		try {

			if (pendingRequestPreSaveObj.getItemList() != null
					&& pendingRequestPreSaveObj.getItemList().size() > 0) {

				// The first item belonging to the target repository
				CustomRepositoryItem cri = null;

				// We iterate through (if we have more items) and identify the
				// repository mapping to the item
				int i = 0;
				// The index is declared outside the loop so that, when no item matches, it ends
				// equal to the list size. In that case cri holds the last item, not a match.
				for (; i < pendingRequestPreSaveObj.getItemList()
						.size(); i++) {

					cri = pendingRequestPreSaveObj
							.getItemList().get(i);

					// Validate if the pending request belongs to the given PRO
					// instance
					if (this.isValidRepo(repoName, cri.getRepositoryId(),
							pendingRequestPreSaveObj.getRepoIdToNameMap())) {

						break;
					} else {

						getLogger()
								.info("The given repoName: "
										+ repoName
										+ " No match for the pending item repoId: "
										+ cri.getRepositoryId());
					}
				}

				// No item belongs to the target repository, nothing to change
				if (i >= pendingRequestPreSaveObj.getItemList().size()) {

					return changedFlag;
				}

				// The profile id of the matched item's repository
				Long profileId = pendingRequestPreSaveObj
						.getProfileIdByRepoId(cri.getRepositoryId());

				getLogger().info(
						"The given repoName: " + repoName
								+ " matched for the pending item repoId: "
								+ cri.getRepositoryId() + " profileId = "
								+ profileId);
				// Get the code set property related to the given Attr ID
				BpropertyValue csDetailPropValObj = this
						.getCodePropertyValueByAttr(repoName, profileId,
								attrName1, propertyName, cri, pendingRequestPreSaveObj.getBsession());

				if (csDetailPropValObj == null) {

					getLogger().info(
							"No property value found for propertyName "
									+ propertyName + " the attrName1 "
									+ attrName1 + " and the given name "
									+ repoName);

					changedFlag = false;

					return changedFlag;
				}

				/** The property value **/
				String curTimeZoneID = csDetailPropValObj.getPropertyValue();

				// An empty property value is treated the same as a missing one.
				if(curTimeZoneID==null||curTimeZoneID.equals("")){
					getLogger()
						.info("The epmty property value found for propertyName "
								+ propertyName + " the attrName1 " + attrName1
								+ " and the given name " + repoName);

					changedFlag = false;

					return changedFlag;
				} else {
				
				// Modify the pending request object and return true to
				// report the change
				Timestamp effectiveDate = pendingRequestPreSaveObj
						.getPendingRequest().getEffectiveDate();
				// The dates are read and written back unchanged; only the external session info is
				// altered.
				Timestamp expirationDate = pendingRequestPreSaveObj
						.getPendingRequest().getExpirationDate();
				// The current info is read but then overwritten, not appended to. Example: a value
				// of "EST" gives "Updated by curTimeZoneID EST".
				String externalSessionInfo = pendingRequestPreSaveObj
						.getPendingRequest().getExternalSessionInfo();

				// Set the time zone in the external session info
				externalSessionInfo = "Updated by curTimeZoneID "
						+ curTimeZoneID;

				pendingRequestPreSaveObj.getPendingRequest().setEffectiveDate(
						effectiveDate);
				pendingRequestPreSaveObj.getPendingRequest().setExpirationDate(
						expirationDate);
				pendingRequestPreSaveObj.getPendingRequest()
						.setExternalSessionInfo(externalSessionInfo);

				changedFlag = true;

				return changedFlag;
			}
			} else {

				// This is reached when the item list is null or empty.
				getLogger().info("ItemList is empty.");
			}

		} catch (Exception ex) {
			// The exception goes both to standard error and to the logger, and false is returned.
			ex.printStackTrace();
			getLogger().severe(ex);
		}

		return changedFlag;

	}

	/**
	 * To validate if the pending request belongs to the given PRO instance
	 * 
	 * @param selRepoName
	 * @param itemRepoId
	 * @param repoIdToNameMap
	 * @return
	 */
	private boolean isValidRepo(String selRepoName, Long itemRepoId,
			HashMap<Long, String> repoIdToNameMap) {

		// Returns false for a blank selected name, a null repo id, an empty map, or an id the map
		// lacks. The name comparison is exact and case sensitive.
		boolean isValid = false;

		if (selRepoName == null || selRepoName.equals("")) {

			return isValid;

		} else if (itemRepoId == null) {

			return isValid;
		}

		if (repoIdToNameMap == null || repoIdToNameMap.size() <= 0) {

			return isValid;
		}

		// Get the cur repo name for the given repo id
		String curRepoName = repoIdToNameMap.get(itemRepoId);

		// Assuring the given repo name is same as the selected one
		if (curRepoName != null && curRepoName.equals(selRepoName)) {

			isValid = true;
		}

		return isValid;
	}

	/**
	 * This utility function takes the profile id and attrName and returns the
	 * property value of the code set detail matching the item's attribute
	 * value. If no property value, returns null.
	 * 
	 * @param repoName
	 * @param profileId
	 * @param attrName
	 * @param propertyName
	 * @param cri
	 * @param bsession
	 * @return Code set property value object
	 */
	private BpropertyValue getCodePropertyValueByAttr(String repoName,
			Long profileId, String attrName, String propertyName,
			CustomRepositoryItem cri, Bsession bsession) {

		// Every lookup failure or exception below ends in a null result, which the caller treats
		// as no value.
		BpropertyValue codeSetPropValue = null;

		try {
			HashMap<String, String> attrNameToAttrSysIdMap = FmtAttrManager
					.getInstance().getFaNameToFnameMap(profileId);

			// This map would give FormatAttribute SystemID for the given
			// format attribute Name
			String attrSysId = attrNameToAttrSysIdMap.get(attrName);

			BformatAttr attrObj1 = FmtAttrManager.getInstance()
					.getFormatAttrObj(attrSysId);

			if (attrObj1 == null) {

				getLogger().info(
						"No format attribute found for the attrName "
								+ attrName + " and the given name " + repoName);

				return null;
			}

			// If no cod set assigned to the given format attribute
			if (attrObj1.getBcodeSet() == null) {

				getLogger().info(
						"No codeSet assinged to the attrName " + attrName
								+ " and the given name " + repoName);

				return null;
			}

			// Code set of the given formatAttribute
			BcodeSet codeSet = attrObj1.getBcodeSet();

			// Get the value of the given custom attribute
			String faSystemId1 = "F_" + attrObj1.getFormatAttrId().intValue();
			// Item values are keyed by "F_" plus the format attribute id; for example, id 42 gives
			// "F_42".
			CustomFormatAttrValue cfav1 = cri
					.getItemMap().get(faSystemId1);

			// No value for the specified FA. So return null
			if (cfav1 == null || cfav1.getValue() == null
					|| cfav1.getValue().equals("")) {

				return null;
			}

			// Get the CSD for the given custom attribute value
			String attrVal1 = cfav1.getValue();

			// Use the cached code set details
			boolean refreshCache = false;

			// This map will hold the CodeSetDetails related to the given
			// codeSet and the key is the code set value. For ex - if your Code
			// set value object is "M", then the mathchingDetail would have the
			// code set details correpondes to the "M"
			OrderedHashMap<String, BcodeSetDetail> detailMap = ProfileFacade
					.getInstance().getCodeSetDetailMap(codeSet.getCodeSetId(),
							refreshCache, bsession);

			if (detailMap == null || detailMap.size() <= 0) {

				return null;
			}

			// To get the code set detail object
			BcodeSetDetail codeSetDetail = detailMap.get(attrVal1);

			if (codeSetDetail == null) {
				return null;
			}

			// To get the Code set property object
			// All properties corresponding to catalog object
			String objectType = "BcodeSet";
			Long codeSetId = codeSet.getCodeSetId();

			// PropertyList of a code set for a given session
			ArrayList<Bproperty> codeSetPropList = null;
			// The result must be an ArrayList; any other list type throws a ClassCastException,
			// which is caught below and gives null.
			codeSetPropList = (ArrayList<Bproperty>) PropertyFacade
					.getInstance().getPropertyList(objectType, codeSetId,
							bsession);

			Bproperty codeSetprop = null;

			if (codeSetPropList != null && codeSetPropList.size() > 0) {

				Iterator<Bproperty> iterator = codeSetPropList.iterator();

				while (iterator.hasNext()) {

					Bproperty prop = iterator.next();

					// The first property whose name matches exactly is used.
					if (prop.getPropertyName().equals(propertyName)) {

						codeSetprop = prop;
						break;
					}
				}
			}

			if (codeSetprop == null) {

				return null;
			}

			// To get the Code set property value
			codeSetPropValue = PropertyFacade.getInstance().getPropertyValue(
					codeSetprop.getPropertyId(),
					codeSetDetail.getCodeSetDetailId(), bsession);

		} catch (Exception e) {		
			// The exception is only logged; null is returned so the caller stops without changing
			// the request.
			getLogger().severe(e);
			codeSetPropValue = null;
		}

		return codeSetPropValue;

	}
}
