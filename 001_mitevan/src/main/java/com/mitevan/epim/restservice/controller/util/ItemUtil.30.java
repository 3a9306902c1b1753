package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.SearchLinkedItemParamDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RepositoryComparator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds key/value option lists and item lookups through the repository, profile, admin, import
 * and publication facades. Each instance holds its own facade references.
 */
public class ItemUtil extends BaseUtil {

	private static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();

	private ProfileFacade pf_ = ProfileFacade.getInstance();


	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	private RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getNewInstance();

	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade
			.getNewInstance();



	private AdminFacade af_ = AdminFacade.getInstance();

	private ImportConfigFacade icf_ = ImportConfigFacade.getInstance();

	private PubFacade pubf_ = PubFacade.getInstance();


	/**
	 * Upper bound, exclusive, on the number of rows one linked-item page may span.
	 */
	private int maxItemsToReturn = 1000;

	private List<KeyValueDTO> getAvailabelValusForAttrWithRepoList(Bsession bs)
			throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BmasterRepository> list = rf_.getMasterRepositoryList(bs);

		// Sorting happens in place on the list the facade returned, before labels are built.
		Collections.sort(list,
				new RepositoryComparator(1));

		// Repositories that are null or have no name are skipped. The label is "group - tab", or
		// just the tab name without a group. " - " plus the staging/production name is appended
		// when that name is non-empty.
		for (BmasterRepository obj : list) {
			if (obj != null && obj.getName() != null) {
				String name = "";
				if (obj.getBrepositoryGroup() != null
						&& obj.getBrepositoryGroup().getName() != null) {
					name = obj.getBrepositoryGroup().getName() + " - "
							+ obj.getTabName();
				} else {
					name = obj.getTabName();
				}
				String sp = EPIMConstants.getStagingProductionName(obj
						.getStagingProductionInd());
				if (sp != null && sp.length() > 0) {
					name = name + " - " + sp;
				}
				retList.add(new KeyValueDTO(obj.getName(), name));
			}
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForAttrCodeDetailList(
			BformatAttr fmtAttr, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// An attribute without a code set yields an empty list instead of a lookup.
		if (fmtAttr.getBcodeSet() == null) {
			return retList;
		}

		List<BcodeSetDetail> list = pf_.getCodeSetDetailList(fmtAttr
				.getBcodeSet().getCodeSetId(), bs);

		// A null list from the facade is treated as empty. The other lookups below follow the same
		// rule.
		if (list == null) {
			return retList;
		}

		for (BcodeSetDetail obj : list) {
			retList.add(new KeyValueDTO(obj.getCode(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForCodeSetList(
			int typeCode, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BcodeSet> list = pf_.getCodeSetList(typeCode, bs);

		if (list == null) {
			return retList;
		}

		for (BcodeSet obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForProfileList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Bprofile> list = pf_.getProfileList(bs);

		if (list == null) {
			return retList;
		}

		for (Bprofile obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForUserList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Buser> list = af_.getUserList(bs);

		if (list == null) {
			return retList;
		}

		for (Buser obj : list) {
			// Users are keyed and labelled by login.
			retList.add(new KeyValueDTO(obj.getLogin(), obj.getLogin()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForGroupList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Bgroup> list = af_.getGroupList(bs);

		if (list == null) {
			return retList;
		}

		for (Bgroup obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForImportTemplateList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BimportConfig> list = icf_
				.getImportConfigListWithOnlyRootRepoDetail(bs);

		if (list == null) {
			return retList;
		}

		for (BimportConfig obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	/**
	 * Lists export, publication and syndication templates, each label
	 * suffixed with its kind.
	 */
	private List<KeyValueDTO> getAvailabelValusForExportTemplateList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
		String val;
		// Group types 0, 1 and 2 are collected in that order, and each label gets a suffix for its
		// kind. For example, "Main" from type 0 becomes "Main - Export". Labels are changed in
		// place, and a null label becomes just the suffix.
		List<KeyValueDTO> exportList = getAvailabelValusForExportTemplateList(
				0, bs);
		if (exportList != null) {
			for (KeyValueDTO key : exportList) {
				val = key.getLabel();
				if (val == null)
					val = "";
				val += " - Export";
				key.setLabel(val);

			}
			retList.addAll(exportList);
		}
		List<KeyValueDTO> pubList = getAvailabelValusForExportTemplateList(
				1, bs);
		if (pubList != null && pubList != null) {
			for (KeyValueDTO key : pubList) {
				val = key.getLabel();
				if (val == null)
					val = "";

				val += " - Publication";
				key.setLabel(val);
			}
			retList.addAll(pubList);
		}
		List<KeyValueDTO> syndList = getAvailabelValusForExportTemplateList(
				2, bs);
		if (syndList != null) {
			for (KeyValueDTO key : syndList) {
				val = key.getLabel();
				if (val == null)
					val = "";

				val += " - Syndication";
				key.setLabel(val);
			}
			retList.addAll(syndList);
		}
		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForExportTemplateList(
			int type, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// Contexts are requested with no sort column. The name serves as both key and label.
		List<BpubContext> list = pubf_.getPubContextListByGroupType(
				(long) type, null, false, bs);

		if (list == null) {
			return retList;
		}

		for (BpubContext obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getName()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForExportStyleMapList(
			int type, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// Style maps are requested ordered by name.
		List<BstyleMap> list = pubf_.getStyleMapListByGroupType(
				(long) type, "name", true, bs);

		if (list == null) {
			return retList;
		}

		for (BstyleMap obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	/**
	 * Returns the items linked to the given item through the given link.
	 *
	 * @param itemId
	 * @param repoId
	 * @param searchLinkedItemParamDTO
	 * @param validate
	 * @param bs
	 * @return
	 * @throws Exception
	 */
	public LinkedItemListDTO getItemLinkedItemsList(Long itemId,
			Long repoId, SearchLinkedItemParamDTO searchLinkedItemParamDTO,
			boolean validate, Bsession bs) throws Exception {

		// A null or zero link id is rejected before paging is computed.
		if (searchLinkedItemParamDTO.getLinkId() == null
				|| searchLinkedItemParamDTO.getLinkId().intValue() == 0) {
			throw new ObjRequiredException("link ID");
		}
		int start = EPIMUtility.getPagingStartRow(searchLinkedItemParamDTO
				.getPage(), searchLinkedItemParamDTO.getPageSize());
		int end = EPIMUtility
				.getPagingEndRow(searchLinkedItemParamDTO.getPage(),
						searchLinkedItemParamDTO.getPageSize());

		LinkedItemListDTO obj = null;

		// Rejects any page whose row span reaches maxItemsToReturn (1000). This check runs before
		// any repository or link lookup.
		if (end-start >= maxItemsToReturn) {
			throw new InvalidParamException(envMgr.getMessageByLocale(
					"ssb.item.search.max", bs));
		}
		// itemId must not be null. Zero means no parent item, so the repository id becomes
		// mandatory.
		if (itemId.intValue() == 0) {
			// didn't get the parent item, get linked items from repo id and
			// link id
			if (repoId == null || repoId.longValue() == 0) {
				throw new ObjRequiredException("Repo ID");
			}

			MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId,
					bs);

			if (repoObj == null) {
				throw new ObjNotFoundException("Repository", repoId);
			}

			BlinkRelationship lr = rlf_.getLinkRelationship(
					searchLinkedItemParamDTO.getLinkId(), bs);

			if (lr == null) {
				throw new ObjNotFoundException("Link",
						searchLinkedItemParamDTO.getLinkId());
			}

			// Tells which side of the link this repository sits on. The same flag picks the linked
			// repository and shapes the copied result.
			boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);


			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			// build sort criteria
			if (searchLinkedItemParamDTO.getSortCriteriaList() != null
					&& searchLinkedItemParamDTO.getSortCriteriaList().size() != 0) {
				SortCriteria bObj;
				for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO
						.getSortCriteriaList()) {
					bObj = new SortCriteria();
					DtoCopyUtil.copyObj(sortObj, bObj);
					sortList.add(bObj);
				}
			}



			MasterDetailObject linkedRepoObj = rdf_
					.getLinkedRepositoryObj(lr, isParent, bs);

			MasterDetailObject repoObjDetail = rf_.getMasterDetail(
					repoId, bs);

			ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(
					searchLinkedItemParamDTO.getSearchConfigList(),
					linkedRepoObj, bs);

			LinkedItemObj linkedItemObj = new LinkedItemObj();
			// On this path the result is copied only from the link relationship and the side flag.
			// No linked items are fetched.
			obj = ObjCopyUtil.copyObj(lr, isParent);
		} else {
			// get the parent item first.
			CustomRepositoryItem item = this.getItemById(itemId, bs);

			if (item == null) {
				throw new ObjNotFoundException("Item", itemId);
			}

			MasterRepositoryObject repoObj = rf_.getMasterRepository(item
					.getRepositoryId(), bs);

			if (repoObj == null) {
				throw new ObjNotFoundException("Repository", item
						.getRepositoryId());
			}



			BlinkRelationship lr = rlf_
					.getLinkRelationship(searchLinkedItemParamDTO
							.getLinkId(), bs);

			if (lr == null) {
				throw new ObjNotFoundException("Link",
						searchLinkedItemParamDTO.getLinkId());
			}

			boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);



			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			// build sort criteria
			if (searchLinkedItemParamDTO.getSortCriteriaList() != null
					&& searchLinkedItemParamDTO.getSortCriteriaList().size() != 0) {
				SortCriteria bObj;
				for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO
						.getSortCriteriaList()) {
					bObj = new SortCriteria();
					DtoCopyUtil.copyObj(sortObj, bObj);
					sortList.add(bObj);
				}
			}

			MasterDetailObject linkedRepoObj = rdf_
					.getLinkedRepositoryObj(lr, isParent, bs);

			ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(
					searchLinkedItemParamDTO.getSearchConfigList(),
					linkedRepoObj, bs);

			LinkedItemObj linkedItemObj = rlf_
					.getLinkedItemObjForItem(item, repoObj, lr, isParent,
							true, true, linkedRepoSearchConfigList,
							sortList, start, end, true,
							bs, null);

			BmasterRepository mr = rf_
					.getMasterRepositoryLite(linkedItemObj
							.getLinkedRepositoryId(), bs);

			// Edit and read permissions default to false when the linked repository cannot be
			// loaded.
			if (mr != null) {
				// check if the repo can be edited or read. if it isn't found,
				// set both to false.
				linkedItemObj.setCanEditLinkedRepo(mr.canEdit());
				linkedItemObj.setCanReadLinkedRepo(mr.canRead());
			} else {
				linkedItemObj.setCanEditLinkedRepo(false);
				linkedItemObj.setCanReadLinkedRepo(false);
			}

			if (validate && linkedItemObj != null && linkedItemObj.getDisplayItemList() != null) {
				for (Iterator<CustomRepositoryRow> itemIter = linkedItemObj.getDisplayItemList().iterator(); itemIter.hasNext();) {
					CustomRepositoryRow crr = itemIter.next();
					CustomRepositoryItem cri = crr.getRow();
					// With validate set, each displayed row is reloaded in full and validated
					// against the linked repository's catalog. Only the resulting error indicator
					// is written back onto the row. The master detail and catalog are fetched
					// again for every row.
					MasterDetailObject mdo = rf_.getMasterDetail(linkedItemObj.getLinkedRepositoryId(), bs);
					boolean dynamicCleanup = false;
					boolean doCheckDynamicAttr = true;
					boolean bulkRuleValidation = true;
					CustomRepositoryItem fullCri = rdf_.getItem(cri.getItemId(), linkedItemObj.getLinkedRepositoryId(), bs);
					BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mr.getBprofile(), bs);
					baseCatalog.validateItem(fullCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bs);
					cri.setHasErrorInd(fullCri.getHasErrorInd());
				}
			}

			obj = ObjCopyUtil.copyObj(linkedItemObj, lr);
		}

		return obj;

	}

	/**
	 * Takes a default value for example, TODAY, and runs conversion logic on
	 * that value
	 *
	 * @param defaultValue
	 * @param battr
	 * @param bs
	 * @return
	 */
	private static String specialAttrDefaultConversion(String defaultValue,
			BformatAttr battr, Bsession bs) {
		String rtnVal = "";

		// defaultValue must not be null. Values not starting with "{" pass through unchanged,
		// while an unrecognised "{...}" token yields an empty string.
		if (!defaultValue.startsWith("{")) {
			return defaultValue;
		}

		// A null or zero security context value leaves the result empty.
		if (defaultValue.equals("{Buser.getSecurityContextValue}")) {
			if (bs.getSecurityContextValue() != null
					&& !bs.getSecurityContextValue().equals(
							new Long(0L))) {
				rtnVal = String.valueOf(bs.getSecurityContextValue());
			}

		} else if (defaultValue.equals("{Buser.getLogin}")) {
			rtnVal = bs.getBuser().getLogin();
		} else if (defaultValue.equals("{Buser.getDescription}")) {
			rtnVal = bs.getBuser().getDescription();
		} else if (defaultValue.equals("{Buser.getFirstName}")) {
			rtnVal = bs.getBuser().getFirstName();
		} else if (defaultValue.equals("{Buser.getLastName}")) {
			rtnVal = bs.getBuser().getLastName();
		} else if (defaultValue.equals("{Buser.getMiddleName}")) {
			rtnVal = bs.getBuser().getMiddleName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{TODAY}")) {
			// if it's date, return today's date
			if (battr != null && battr.getDataType().equals("DATE")) {
				String dateFormatStr = envMgr.getConfig(
						"epim.external.date.format", "MM/dd/yyyy");
				DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
				Date date = new Date();

				rtnVal = dateFormat.format(date);
			} else if (battr != null && battr.getDataType().equals("TIMESTAMP")) {
				String dateFormatStr = envMgr.getConfig(
						"epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
				DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
				Date date = new Date();

				rtnVal = dateFormat.format(date);
			}
		}

		return rtnVal;
	}

	/**
	 * Returns the staging/production partner of the given item
	 *
	 * @param itemId
	 * @param attrFilter
	 * @param bs
	 * @return
	 * @throws Exception
	 */
	public ItemDTO getItemStageProd(Long itemId, String attrFilter ,Bsession bs) throws Exception {
		ItemDTO obj = new ItemDTO();

		if (itemId != null && itemId.intValue() != 0) {

			BmasterRepositoryItem mItem = rdf_.getItem(itemId, bs);
			if (mItem == null) {
				throw new ObjNotFoundException("Item", itemId);
			}
			// 1. get master repo detail via repoId
			MasterDetailObject repoObj = RepositoryFacade.getInstance().getMasterDetail(mItem.getRepositoryId(), bs);

			// 2. check partner repo exist
			if (repoObj.getMasterRepository().getStagingProdPartnerRepoId() == null) {
				throw new InvalidParamException("Repository "
						+ repoObj.getMasterRepository().getName()
						+ " does not have staging/production partner.");
			}

			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == 1L) {

			}
			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == 2L) {

			}

			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == 3L) {
			}

			Long repoId = repoObj.getMasterRepository().getRepositoryId();
			Long corresRepoId = repoObj.getMasterRepository()
					.getStagingProdPartnerRepoId();

			BmasterRepository masterRepo = rf_
					.getMasterRepositoryLite(repoId, bs);
			MasterDetailObject corresRepoDetail = rf_
					.getMasterDetail(corresRepoId, bs);

			// Tri-state direction flag. Indicator 1 makes it true: the item is treated as staging
			// and its production counterpart is looked up. Indicator 2 makes it false: the stored
			// staging id is used. Any other value makes it null, which forces the primary key
			// match below.
			Boolean isR2Prod = new Boolean(true);;
			if (masterRepo.getStagingProductionInd() != null
					&& masterRepo.getStagingProductionInd().longValue() == 1L) {
				isR2Prod = new Boolean(true);
			} else if (masterRepo.getStagingProductionInd() != null
					&& masterRepo.getStagingProductionInd().longValue() == 2L) {
				isR2Prod = new Boolean(false);
			} else {
				isR2Prod = null;
			}

			// get original item based on the requested item ID
			CustomRepositoryItem cri = rdf_.getItem(
					new Long(itemId), new Long(repoId), bs);

			// now get the mapped id
			CustomRepositoryItem item = null;

			HashMap<String, CustomFormatAttrValue> itemMap = cri.getItemMap();
			Long mappedItemId = null;
			// Starts at 0 and is incremented before use, so the first key position is 1.
			int pkIndex = 0;
			CustomFormatAttrValue formatAttrValue=null;

			// now we try to see if this item got mapped already.
			if (cri != null) {
				if (isR2Prod == null) {
					mappedItemId = null;
				} else {
					if (isR2Prod) {
						// note: The "item" in here is supposed to be
						// staging item, try to find if the staging item is
						// mapped to a production item, then use the
						// production item id
						mappedItemId = rdf_
								.getProductionItem(cri
										.getItemId(), bs);
					} else {
						mappedItemId = cri.getStagingItemId();
					}						
				}
				
				// If the mappedItemId value is null Retrieve the item using the primary key value.
				if (mappedItemId == null) {
					// No mapped id, so the partner item is found by primary key: each of the
					// partner repository's key attributes is numbered from 1 in list order and
					// paired with the source item's value stored under "F_" plus that attribute's
					// id. For example, key attributes 10 and 12 give {1: value of F_10, 2: value
					// of F_12}. Every partner key attribute must be present in the source item's
					// map, or getValue fails.
					BformatAttr[] pkArray = corresRepoDetail
							.getPrimaryKeyList();
					HashMap<Long, String> pkMap = new HashMap<Long, String>();

					for (BformatAttr formatAttr : pkArray) {
						pkIndex = pkIndex + 1;
						formatAttrValue = itemMap.get("F_" + formatAttr.getFormatAttrId());
						pkMap.put(new Long(pkIndex), formatAttrValue
								.getValue());

					}
					item = rdf_.getItem(pkMap,
							corresRepoDetail, bs);
				}
				else {  // Else using mappedItemId value as the primary key value to look the item
					item = rdf_.getItem(mappedItemId,
							corresRepoDetail, bs);
				}


			}

			// user id 1 is the system user
			if (item != null) {
				boolean isSystemUser = (bs.getBuser().getUserId()
						.longValue() == 1);
				obj = ObjCopyUtil.copyObj(item, null, false, isSystemUser, attrFilter);
			}

			// When no partner item is found, an empty ItemDTO is returned rather than an
			// exception.
			return obj;

		} else {
			// A null or zero item id is rejected.
			throw new InvalidParamException("Item id is empty.");
		}
	}

}
