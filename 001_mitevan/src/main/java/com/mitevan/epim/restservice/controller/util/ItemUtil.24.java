package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.NamedEventAttrDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventDetailParamDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpHeaders;

/**
 * Helper for named events, which are stored as pending requests, and for checking
 * search-configuration operators. Each instance gets its own repository facades, and all instances
 * share the format-attribute manager.
 */
public class ItemUtil extends BaseUtil {
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();

	/**
	 * Requires a non-empty name and an effective date. A missing request type defaults to 0. On
	 * return, the DTO carries the stored id and a self link, and the Location header points at the
	 * same resource.
	 */
	public void createNamedEvent(NamedEventDTO namedEvent, HttpHeaders headers, Bsession bs) throws Exception {
		if((namedEvent.getName() == null) || (namedEvent.getName().equals(""))) {
			throw new ObjRequiredException("Named Event");
		}

		if (namedEvent.getEffectiveDate() == null) {
			throw new ObjRequiredException("Effective date", "Named Event");
		}
		
	if (namedEvent.getRequestType() == null) {
		namedEvent.setRequestType(0L);
	}

	BpendingRequest bObj = new BpendingRequest();
	// The id is cleared before copying, so no id supplied by the caller reaches the request object
	// that gets stored.
	namedEvent.setNamedEventId(null);
	DtoCopyUtil.copyObj(namedEvent, bObj);
	HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash = null;
	// Only the top-level request is stored here; the null detail map means no details or
	// attributes are written.
	boolean storeTopObjOnly = true;
	bObj = prf_.storePendingRequest(bObj, requestDetailHash, storeTopObjOnly, bs);
	ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
			ControllerLinkBuilder.methodOn(ItemController.class).getNamedEventById(bObj.getPendingRequestId(), false));
	Link link = controllerLinkBuilder.withSelfRel();
	namedEvent.add(link);
	headers.setLocation(controllerLinkBuilder.toUri());
	// The link and the header were built from bObj's id, so they match the id set here.
	namedEvent.setNamedEventId(bObj.getPendingRequestId());
	}

	/**
	 * Returns null when the event id or the parameter is missing, and throws when the item list is
	 * null or empty. Otherwise it returns the ids that the store call adds to retList.
	 */
	public List<Long> createNamedEventDetailList(Long namedEventId, NamedEventDetailParamDTO namedEventDetailParam,
			boolean validate, boolean saveAndSend, boolean forcedSend, Bsession bs) throws Exception {
		List<Long> retList = new ArrayList<Long>();
		HashMap<BformatAttr, String> changeToHash = new HashMap<BformatAttr, String>();
		HashMap<BformatAttr, String> changeBackHash = new HashMap<BformatAttr, String>();

		if (namedEventId == null || namedEventDetailParam == null) {
			return null;
		}

		List<Long> itemIdList = namedEventDetailParam.getItemIdList();
		List<NamedEventAttrDTO> namedEventAttrList = namedEventDetailParam.getNameEventAttrList();
		if (itemIdList == null || itemIdList.size() == 0) {
			throw new ObjRequiredException("Item Id", "NamedEventDetailParamDTO");
		}

		// The first item alone decides the repository whose custom rules filter the attributes for
		// every item in the list.
		CustomRepositoryItem item = rdf_.getItem(itemIdList.get(0), (MasterRepositoryObject) null, bs);
		if (item == null) {
			throw new ObjNotFoundException("Item", itemIdList.get(0));
		}
		MasterDetailObject repoObj = rf_.getMasterDetail(item.getRepositoryId(), bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", item.getRepositoryId());
		}

		BpendingRequest pendingRequest = prf_.getPendingRequestById(namedEventId, false, false, bs);
		// When the request has no expiration date, revert values from the DTO are ignored and only
		// pending values are recorded.
		boolean clearRevertToFields = (pendingRequest.getExpirationDate() == null);

		String newValue = null;
		// a pending value of {Clear} or [clear] clears the attribute
		String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";
		if (namedEventAttrList != null) {
			for (NamedEventAttrDTO val : namedEventAttrList) {
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(val.getAttributeId());

				if (formatAttr == null) {
					throw new ObjNotFoundException("Attribute", val.getAttributeId());
				} else if (repoObj.getCustomRuleAttrIdToRuleExtMap() != null) {
					Brule rule = (Brule) repoObj.getCustomRuleAttrIdToRuleExtMap()
							.get(formatAttr.getFormatAttrId().toString());
					if (rule != null) {
						continue;
					}
				}

				newValue = val.getPendingValue();
				// "{Clear}" and "[clear]" match, but "Clear" and "{CLEAR}" do not. The bracket
				// classes also accept '|', and mixed pairs such as "{clear]" also match.
				if (newValue != null && newValue.matches(regExp)) {
					newValue = null;
					// The DTO is nulled as well, so the caller sees the cleared value.
					val.setPendingValue(null);
				}
				changeToHash.put(formatAttr, newValue);
				if (clearRevertToFields) {
					changeBackHash.remove(formatAttr);
				} else {
					changeBackHash.put(formatAttr, val.getRevertValue());
				}
			}

		}

		List<CustomRepositoryItem> items = new ArrayList<CustomRepositoryItem>();
		// With one id, the item loaded above is reused. With several ids, every item is loaded
		// again, including the first.
		if (itemIdList.size() != 1) {
			for (Long itemId : itemIdList) {
				CustomRepositoryItem curItem = rdf_.getItem(itemId, (MasterRepositoryObject) null, bs);
				items.add(curItem);
			}
		} else {
			items.add(item);
		}
		
	if (saveAndSend) {
		// One item is stored with storePendingRequest and several with
		// storePendingRequestWithMerge. In both cases retList is filled by the call.
		if (itemIdList.size() == 1) {
			pendingRequest = prf_.storePendingRequest(pendingRequest, items, changeToHash, changeBackHash, retList,
					bs);
		} else {
			pendingRequest = prf_.storePendingRequestWithMerge(pendingRequest, items, changeToHash, changeBackHash,
					retList, bs);
		}
	} else {
		if (itemIdList.size() == 1) {
			pendingRequest = prf_.storePendingRequest(pendingRequest, items, changeToHash, changeBackHash, retList,
					bs);
		} else {
			pendingRequest = prf_.storePendingRequestWithMerge(pendingRequest, items, changeToHash, changeBackHash,
					retList, bs);
		}
	}
	return retList;
}

	/**
	 * Builds two copies of the item, one with pending values and one with revert values, and
	 * validates each as a pending item. With forInit the values come from the stored attribute
	 * list; otherwise they come from the two maps. Returns the pending-value copy.
	 */
	private CustomRepositoryItem validatePendingRequestVO(CustomRepositoryItem item, MasterDetailObject repoObj,
			BpendingRequest pendingRequest, List<BpendingRequestAttr> pendingRequestAttrList, boolean forInit,
			HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, Bsession bs)
			throws Exception {
		CustomRepositoryItem changeToItem = new CustomRepositoryItem(item);

		if (forInit) {
			String name, value;
			Iterator<BpendingRequestAttr> valueIter = pendingRequestAttrList.iterator();

			while (valueIter.hasNext()) {
				BpendingRequestAttr prAttrValue = valueIter.next();
				BformatAttr formatAttr = prAttrValue.getBformatAttr();

				// Item map entries are keyed "F_" plus the attribute id; for example, id 42 gives
				// "F_42".
				name = "F_" + formatAttr.getFormatAttrId().toString();
				value = (prAttrValue == null) ? "" : prAttrValue.getPendingValue();

				CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) changeToItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
				} else
					formatAttrValue.setValue(value);
			}
		} else {
			// apply the changed values to the item
			Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator();
			while (formatAttrIter.hasNext()) {
				BformatAttr formatAttr = formatAttrIter.next();

				String name = "F_" + formatAttr.getFormatAttrId().toString();
				String value = changeToHash.get(formatAttr);

				CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) changeToItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
				} else
					formatAttrValue.setValue(value);
			}
		}

		// validate change to item
		BaseCatalog baseCatalog = CatalogFactory.getInstance()
				.getCatalog(item.getMasterDetailObject().getMasterRepository().getBprofile(), bs);

		// The copy is flagged as pending before validation, and the revert copy below is flagged
		// the same way.
		changeToItem.setPendingItem(true);
		baseCatalog.validateItem(changeToItem, repoObj, false, bs);

		CustomRepositoryItem changeBackItem = new CustomRepositoryItem(item);
		if (forInit) {
			String name, value;
			Iterator<BpendingRequestAttr> valueIter = pendingRequestAttrList.iterator();

			while (valueIter.hasNext()) {
				BpendingRequestAttr prAttrValue = valueIter.next();
				BformatAttr formatAttr = prAttrValue.getBformatAttr();

				name = "F_" + formatAttr.getFormatAttrId().toString();
				value = (prAttrValue == null) ? "" : prAttrValue.getRevertValue();

				CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) changeBackItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
				} else
					formatAttrValue.setValue(value);
			}
		} else {
			// apply the revert values to the item
			Iterator<BformatAttr> formatAttrIter = changeBackHash.keySet().iterator();
			while (formatAttrIter.hasNext()) {
				BformatAttr formatAttr = formatAttrIter.next();

				String name = "F_" + formatAttr.getFormatAttrId().toString();
				String value = changeBackHash.get(formatAttr);

				CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) changeBackItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
				} else
					formatAttrValue.setValue(value);
			}
		}

		changeBackItem.setPendingItem(true);
		baseCatalog.validateItem(changeBackItem, repoObj, false, bs);

		pendingRequest.getExpirationDate();

		return changeToItem;
	}

	/**
	 * Returns null when the detail id is null or the detail has no attributes. Throws when the
	 * detail is missing, belongs to another named event, or its item or repository cannot be
	 * found. namedEventId must be non-null once a detail is found, because it is unboxed in the
	 * comparison.
	 */
	public ItemDTO validateNamedEventDetail(Long namedEventId, Long pendingRequestDetailId, Bsession bs)
			throws Exception {
		if (pendingRequestDetailId == null) {
			return null;
		}

		BpendingRequestDetail pendingRequestDetail = prf_.getPendingRequestDetailById(pendingRequestDetailId, true, bs);
		// The ids are compared with longValue() because == on two Long objects compares
		// references.
		if (pendingRequestDetail == null
				|| pendingRequestDetail.getBpendingRequest().getPendingRequestId().longValue() != namedEventId
						.longValue()) {
			throw new ObjNotFoundException("Named event detail", pendingRequestDetailId, "Named Event", namedEventId);
		}

		CustomRepositoryItem item = rdf_.getItem(pendingRequestDetail.getItemId(), (MasterRepositoryObject) null, bs);
		if (item == null) {
			throw new ObjNotFoundException("Item", pendingRequestDetail.getItemId() + "named event detail",
					pendingRequestDetailId);
		}

		if (pendingRequestDetail.getBpendingRequestAttrs() == null
				|| pendingRequestDetail.getBpendingRequestAttrs().size() == 0) {
			return null;
		}

		// Here the repository is looked up through the item's master repository item id.
		MasterDetailObject repoObj = rf_.getMasterDetail(item.getMasterRepItemId(), bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", item.getMasterRepItemId());
		}

		CustomRepositoryItem changeToItem = new CustomRepositoryItem(item);

		BformatAttr formatAttr;
		String name, value;
		CustomFormatAttrValue formatAttrValue;
		for (BpendingRequestAttr requestAttr : pendingRequestDetail.getBpendingRequestAttrs()) {
			formatAttr = requestAttr.getBformatAttr();

			name = "F_" + formatAttr.getFormatAttrId().toString();
			value = requestAttr.getPendingValue();

			formatAttrValue = (CustomFormatAttrValue) changeToItem.getItemMap().get(name);
			if (formatAttrValue == null) {
				formatAttrValue = new CustomFormatAttrValue(name, value);
			} else
				formatAttrValue.setValue(value);
		}

		BaseCatalog baseCatalog = CatalogFactory.getInstance()
				.getCatalog(item.getMasterDetailObject().getMasterRepository().getBprofile(), bs);

		changeToItem.setPendingItem(true);
		baseCatalog.validateItem(changeToItem, repoObj, false, bs);
		ItemDTO obj = ObjCopyUtil.copyObj(changeToItem, null, true, false);
		return obj;
	}

	/**
	 * Decides whether the attribute is a snapshot column, checking it directly or through its link
	 * relationship, and then checks the search type code against that. On false, the reason is
	 * appended to errMsg.
	 */
	private boolean isValidOperator(BtextSearchConfigAttr searchConfigAttr, MasterRepositoryObject masterRepoObj,
			StringBuffer errMsg, Bsession bs) throws Exception {
		boolean isSnapCol = false;
		MasterRepositoryObject searchAttrRepo = masterRepoObj;

		// A config without an attribute is never a snapshot column.
		if (searchConfigAttr.getBformatAttr() != null) {
			if (searchConfigAttr.getBlinkRelationship() == null) {
				if (isSnapshotAttr(masterRepoObj, searchConfigAttr.getBformatAttr())) {
					isSnapCol = true;
				}
			} else {
				searchAttrRepo = rdf_.getLinkedRepositoryObj(searchConfigAttr.getBlinkRelationship(), masterRepoObj, bs);

				if (isSnapshotAttr(searchAttrRepo, searchConfigAttr.getBformatAttr())) {
					isSnapCol = true;
				}
			}
		}

	// without snapshots for all languages, only the default language counts as a snapshot
	if (isSnapCol
			&& (masterRepoObj.getMasterRepository().getSnapshotLangInd() == null
					|| masterRepoObj.getMasterRepository().getSnapshotLangInd().intValue() == 0)
			&& searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null
			&& searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
		isSnapCol = false;
	}

	// Code 16 on a column that is not a snapshot is reset to 0 instead of being rejected. This
	// changes the caller's config object.
	if (!isSnapCol && searchConfigAttr.getSearchTypeCode() != null
			&& searchConfigAttr.getSearchTypeCode().intValue() == 16) {
		searchConfigAttr.setSearchTypeCode(0L);
	}

	// The search type code must be non-null here, because it is unboxed.
	int searchTypeCode = searchConfigAttr.getSearchTypeCode().intValue();

		switch (searchTypeCode) {
		case -810:
			if (searchConfigAttr.getBformatAttr() == null) {
				errMsg.append("The attribute required for search type " + searchTypeCode);
				return false;
			}
			if (searchConfigAttr.getBformatAttr().getBcodeSet() == null) {
				errMsg.append("The attribute needs to be codeset attribute for search type " + searchTypeCode);
				return false;
			}
			break;

		// These codes also need the attribute's codeset to have owner use enabled, meaning the
		// indicator equals 1.
		case -802:
		case -801:
		case -800:
			if (searchConfigAttr.getBformatAttr() == null) {
				errMsg.append("The attribute required for search type " + searchTypeCode);
				return false;
			}
			if (searchConfigAttr.getBformatAttr().getBcodeSet() == null) {
				errMsg.append("The attribute needs to be codeset attribute for search type " + searchTypeCode);
				return false;
			}
			if ((searchConfigAttr.getBformatAttr().getBcodeSet().getOwnerUseInd() != null)
					&& (searchConfigAttr.getBformatAttr().getBcodeSet().getOwnerUseInd()
							.intValue() == 1)) {
				break;
			}
			errMsg.append("The codeset on attribute " + searchConfigAttr.getBformatAttr().getFormatAttrId()
					+ " needs to have owner enabled for search type " + searchTypeCode);
			return false;

		// Codes 10–17 and 20–26 are only valid on snapshot columns. Any code not listed is
		// accepted.
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			if (!isSnapCol) {
				errMsg.append("The attribute needs to be a snapshot in order to use this operator.");
				return false;
			}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * A null config or a config without a state column counts as valid. A state column outside the
	 * known set throws. Otherwise the allowed operators depend on the column group.
	 */
	private boolean isValidStateOperator(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs)
			throws Exception {
		boolean isValid = true;

		if (searchConfigAttr == null || searchConfigAttr.getItemStateColumn() == null) {
			return true;
		} else {
			int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
			if (!EPIMConstants.getItemStateSet().contains(searchConfigAttr.getItemStateColumn())) {
				throw new InvalidParamException(
						"Attribute ID " + searchConfigAttr.getItemStateColumn() + " is is not valid");
			}

			switch (itemStateCol) {
			case -145:
			case -144:
			case -143:
			case -142:
			case -141:
			case -117:
			case -100:
				return isValidStateOperatorForError(searchConfigAttr.getSearchTypeCode());

			case -119:
			case -101:
				return isValidStateOperatorForBoolean(searchConfigAttr.getSearchTypeCode());

			// These columns accept only code 10, and the config must have a non-null default
			// value.
			case -116:
			case -108:
			case -107:
				if (searchConfigAttr.getSearchTypeCode() == null) {
					return false;
				} else {
					int searchTypeCode = searchConfigAttr.getSearchTypeCode().intValue();
					if (searchTypeCode == 10) {
						isValid = isValidStateNoNullValue(searchConfigAttr, errMsg, bs);
					} else {
						return false;
					}
				}
				return isValid;

			case -115:
			case -105:
			case -104:
				return isValidStateOperatorForDate(searchConfigAttr.getSearchTypeCode());

			case -111:
				return isValidStateOperatorForRecordState(searchConfigAttr.getSearchTypeCode());

			// Any other known state column uses the numeric operator set.
			default:
				return isValidStateOperatorForNumber(searchConfigAttr.getSearchTypeCode());
			}
		}
	}

	/**
	 * Checks only that a default value is present. A null errMsg suppresses the message.
	 */
	private boolean isValidStateNoNullValue(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs) {
		String strNum = searchConfigAttr.getDefaultValue();
		if (strNum == null) {
			if (errMsg != null) {
				String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
				errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
						+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");

			}
			return false;
		} else
			return true;

	}

	/**
	 * The default value must parse as a long: "12" passes, while "12.5" and "" fail.
	 */
	private boolean isValidStateNumericValue(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs) {
		String strNum = searchConfigAttr.getDefaultValue();
		if (strNum == null) {
			if (errMsg != null) {
				String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
				errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
						+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");
			}
			return false;
		} else {
			try {
				Long.parseLong(strNum);
			} catch (NumberFormatException e) {
				if (errMsg != null) {
					String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(),
							bs);
					errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
							+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");
				}
				return false;
			}

			return true;
		}

	}

	/**
	 * The same set as for numbers: 10–15, 18, 19 and 22. A null code is invalid.
	 */
	private boolean isValidStateOperatorForDate(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			// intValue() keeps only the low 32 bits, so 4294967306 (2^32 + 10) is treated as 10.
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 22:
				return true;
			default:

				return false;
			}
		}

	}

	/**
	 * Accepts codes 0–3, 101 and 102. A null code is invalid.
	 */
	private boolean isValidStateOperatorForError(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 101:
			case 102:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 50–53. A null code is invalid.
	 */
	private boolean isValidStateOperatorForRecordState(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 50:
			case 51:
			case 52:
			case 53:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 23 and 24. A null code is invalid.
	 */
	private boolean isValidStateOperatorForBoolean(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 23:
			case 24:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 10–15, 18, 19 and 22, matching the date set. A null code is invalid.
	 */
	private boolean isValidStateOperatorForNumber(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 22:
				return true;
			default:

				return false;
			}
		}

	}

}
