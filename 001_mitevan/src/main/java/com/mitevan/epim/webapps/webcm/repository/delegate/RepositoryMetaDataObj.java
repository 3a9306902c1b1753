/*
 * Reads a repository's variant settings for display. When asked to, the constructor loads two
 * things: the links in which the repository is the parent, and the attributes sorted into variant
 * and non-variant groups. Child attribute mappings are loaded only when
 * loadVariantsChildAttrMappingList is called. getVariantsParentAttrList returns attributes as
 * label/value pairs and can narrow them by a code set detail through the dynamic association map
 * cached for the repository's profile. All data come from the one MasterDetailObject given at
 * construction.
 */
package com.mitevan.epim.webapps.webcm.repository.delegate;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.struts.util.LabelValueBean;

/**
 * The variant settings of a repository as the repository pages show them. Variant attributes are
 * those in an attribute group whose type code is "Variant" (any case); the variant links are the
 * links in which the repository is the parent. The lists are read when the object is made with
 * loadVariants set; the child attribute mappings on request.
 */
public class RepositoryMetaDataObj {

	private static final String VARIANT_GROUP_TYPE = "Variant";

	/**
	 * Every lookup reads the repository, its profile, its format attributes and its dynamic
	 * control attribute from this object.
	 */
	private final MasterDetailObject repoObj;
	private ArrayList<BlinkRelationship> variantsRelationshipList = null;
	private ArrayList<BformatAttr> variantsChildAttrList = null;
	/**
	 * Starts as an empty list rather than null, so the getter gives an empty list before
	 * loadVariantsChildAttrMappingList runs.
	 */
	private ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = new ArrayList<BvariantsChildAttrMapping>();

	public RepositoryMetaDataObj(MasterDetailObject repoObj, boolean loadVariants, Bsession bs) throws Exception {
		this.repoObj = repoObj;
		if (loadVariants) {
			List<BlinkRelationship> links = RepositoryLinkFacade.getInstance()
					.getParentLinkRelationshipList(repoObj.getMasterRepository().getRepositoryId(), true, bs);
			// Copied into a fresh ArrayList; a null result from the facade becomes an empty list.
			variantsRelationshipList = (links == null) ? new ArrayList<BlinkRelationship>() : new ArrayList<BlinkRelationship>(links);
			variantsChildAttrList = getAttrList(true);
		}
	}

	/**
	 * Reads the repository's variant child attribute mappings from the database.
	 */
	public void loadVariantsChildAttrMappingList(Bsession bs) throws Exception {
		// Replaces the initial empty list with whatever the facade returns.
		variantsChildAttrMappingList = RepositoryFacade.getInstance()
				.getVariantsChildAttrMappingList(repoObj.getMasterRepository().getRepositoryId(), bs);
	}

	public ArrayList<BvariantsChildAttrMapping> getVariantsChildAttrMappingList() {
		return variantsChildAttrMappingList;
	}

	/**
	 * @return the links in which the repository is the parent; null unless loaded.
	 */
	public ArrayList<BlinkRelationship> getVariantsRelationshipList() {
		return variantsRelationshipList;
	}

	/**
	 * @return the repository's variant attributes; null unless loaded.
	 */
	public ArrayList<BformatAttr> getVariantsChildAttrList() {
		return variantsChildAttrList;
	}

	/**
	 * @return the variant type codes: "0" for non-variant and "1" for variant attributes.
	 */
	public ArrayList<LabelValueBean> getVariantsTypeCodeList(Bsession bs) {
		EnvironmentManager envMgr = EnvironmentManager.getInstance();
		ArrayList<LabelValueBean> list = new ArrayList<LabelValueBean>();
		list.add(new LabelValueBean(envMgr.getMessageByLocale("variants.type.nonVariant", bs, "Non-variant"), "0"));
		list.add(new LabelValueBean(envMgr.getMessageByLocale("variants.type.variant", bs, "Variant"), "1"));
		return list;
	}

	/**
	 * @return the repository's variant attributes (type code "1") or its other attributes (any
	 *         other type code), as name and format attribute id. With a code set detail, only the
	 *         attributes that the dynamic association maps to that code.
	 */
	public ArrayList<LabelValueBean> getVariantsParentAttrList(String typeCode, String codeSetDetail, Bsession bs) {
		List<String> detailSysIds = null;
		// A null or empty code set detail means no filtering: detailSysIds stays null and every
		// attribute of the chosen kind is kept.
		if (codeSetDetail != null && codeSetDetail.length() > 0) {
			HashMap<String, ArrayList<String>> dynamicAssocMap = DataCacheManager.getDynamicAssocMap(
					repoObj.getMasterRepository().getBprofile().getProfileId(), repoObj.getDynamicControlAttr(), bs);
			// When the map or its entry for this detail is missing, the filter is an empty list,
			// so the method then returns no attributes at all.
			detailSysIds = (dynamicAssocMap == null || dynamicAssocMap.get(codeSetDetail) == null)
					? new ArrayList<String>() : dynamicAssocMap.get(codeSetDetail);
		}
		ArrayList<LabelValueBean> list = new ArrayList<LabelValueBean>();
		// Only "1" selects variant attributes; any other code, including null, selects the
		// non-variant ones.
		for (BformatAttr attr : getAttrList("1".equals(typeCode))) {
			// Ids in the association map are compared with an "F_" prefix: an attribute with id 42
			// is kept only if the list contains "F_42".
			if (detailSysIds == null || detailSysIds.contains("F_" + attr.getFormatAttrId())) {
				list.add(new LabelValueBean(attr.getName(), attr.getFormatAttrId().toString()));
			}
		}
		return list;
	}

	private ArrayList<BformatAttr> getAttrList(boolean variant) {
		ArrayList<BformatAttr> list = new ArrayList<BformatAttr>();
		// A repository without a format attribute map yields an empty list for both kinds.
		if (repoObj.getFormatAttrMap() == null) {
			return list;
		}
		for (BformatAttr attr : repoObj.getFormatAttrMap().values()) {
			// An attribute with no group, or a group with no type code, counts as non-variant.
			boolean isVariant = attr.getBattrGroup() != null && attr.getBattrGroup().getGroupTypeCode() != null
					&& attr.getBattrGroup().getGroupTypeCode().equalsIgnoreCase(VARIANT_GROUP_TYPE);
			if (isVariant == variant) {
				list.add(attr);
			}
		}
		return list;
	}
}
