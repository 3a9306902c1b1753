/*
 * Copies a stored user preference into a plain object that holds its related entities as names
 * rather than object references, alongside its indicator and display settings. loadObject is the
 * one method that fills it. It reads scalar settings straight from the BuserPreference and
 * resolves the display link relationship through a facade call that needs the session. It then
 * converts each display, sort and link-attribute-group child into its own XmlObj by calling that
 * child's loadObject. Every other member is a plain accessor, so the object holds whatever was
 * last loaded or set.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLinkAttrGroup;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;

import java.util.ArrayList;
import java.util.Iterator;

public class UserPrefXmlObj {
	private String name;
	private String description;
	private String masterRepositoryName;
	private String userLogin;
	/**
	 * Indicator fields keep the source's Long values as they are, including null, with no
	 * conversion to boolean.
	 */
	private Long favoritePreferenceInd;
	private Long favoriteDetailedEditorInd;
	private Long rowsPerPage;
	private String pagerRowsPerPage;
	private Long validInd;
	private Long globalInd;
	private Long displayImageInd;
	private Long imageSize;
	private Long wordWrapInd;
	private Long gridViewType;
	private Long typeCode;
	private String imageVariant;
	private String displayLinkRelName;
	private String allLanguages;
	private Long codesetDescriptionInd;

	public Long getCodesetDescriptionInd() {
		return codesetDescriptionInd;
	}
	public void setCodesetDescriptionInd(Long codesetDescriptionInd) {
		this.codesetDescriptionInd = codesetDescriptionInd;
	}

	// Compound attributes that require looping containers
	private ArrayList<UserPrefDisplayAttrXmlObj> userPrefDisplayAttrList;
	private ArrayList<UserPrefSortAttrXmlObj> userPrefSortAttrList;
	private ArrayList<UserPrefLinkAttrGroupXmlObj> userPrefLinkAttrGroupList;	

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getMasterRepositoryName() {
		return masterRepositoryName;
	}


	public void setMasterRepositoryName(String name) {
		this.masterRepositoryName = name;
	}


	public String getUserLogin() {
		return userLogin;
	}


	public void setUserLogin(String value) {
		this.userLogin = value;
	}


	public Long getFavoritePreferenceInd() {
		return favoritePreferenceInd;
	}


	public void setFavoritePreferenceInd(Long value) {
		this.favoritePreferenceInd = value;
	}


	public Long getFavoriteDetailedEditorInd() {
		return favoriteDetailedEditorInd;
	}


	public void setFavoriteDetailedEditorInd(Long value) {
		this.favoriteDetailedEditorInd = value;
	}


	public Long getRowsPerPage() {
		return rowsPerPage;
	}


	public void setRowsPerPage(Long value) {
		this.rowsPerPage = value;
	}


	public String getPagerRowsPerPage() {
		return pagerRowsPerPage;
	}


	public void setPagerRowsPerPage(String value) {
		this.pagerRowsPerPage = value;
	}


	public Long getValidInd() {
		return validInd;
	}


	public void setValidInd(Long value) {
		this.validInd = value;
	}


	public Long getGlobalInd() {
		return globalInd;
	}


	public void setGlobalInd(Long value) {
		this.globalInd = value;
	}


	public Long getDisplayImageInd() {
		return displayImageInd;
	}


	public void setDisplayImageInd(Long value) {
		this.displayImageInd = value;
	}


	public Long getImageSize() {
		return imageSize;
	}


	public void setImageSize(Long value) {
		this.imageSize = value;
	}


	public Long getWordWrapInd() {
		return wordWrapInd;
	}


	public void setWordWrapInd(Long value) {
		this.wordWrapInd = value;
	}


	public Long getGridViewType() {
		return gridViewType;
	}


	public void setGridViewType(Long value) {
		this.gridViewType = value;
	}


	public Long getTypeCode() {
		return typeCode;
	}


	public void setTypeCode(Long value) {
		this.typeCode = value;
	}


	public String getImageVariant() {
		return imageVariant;
	}


	public void setImageVariant(String value) {
		this.imageVariant = value;
	}


	public String getDisplayLinkRelName() {
		return displayLinkRelName;
	}


	public void setDisplayLinkRelName(String value) {
		this.displayLinkRelName = value;
	}


	public String getAllLanguages() {
		return allLanguages;
	}


	public void setAllLanguages(String value) {
		this.allLanguages = value;
	}


	/**
	 * Returns the list itself, not a copy, so callers that add or remove entries change this
	 * object's state; it is null until loadObject or the setter runs.
	 */
	public ArrayList<UserPrefDisplayAttrXmlObj> getUserPrefDisplayAttrList() {
		return userPrefDisplayAttrList;
	}


	/**
	 * Stores the caller's list directly, so later changes the caller makes to that list show up
	 * here as well.
	 */
	public void setUserPrefDisplayAttrList(ArrayList<UserPrefDisplayAttrXmlObj> value) {
		this.userPrefDisplayAttrList = value;
	}


	public ArrayList<UserPrefSortAttrXmlObj> getUserPrefSortAttrList() {
		return userPrefSortAttrList;
	}


	public void setUserPrefSortAttrList(ArrayList<UserPrefSortAttrXmlObj> value) {
		this.userPrefSortAttrList = value;
	}


	public ArrayList<UserPrefLinkAttrGroupXmlObj> getUserPrefLinkAttrGroupList() {
		return userPrefLinkAttrGroupList;
	}


	public void setUserPrefLinkAttrGroupList(ArrayList<UserPrefLinkAttrGroupXmlObj> value) {
		this.userPrefLinkAttrGroupList = value;
	}
	
	
	/**
	 * Copies the preference into this object. Related objects are stored by name:
	 * the master repository by its name, the user by login and the display link
	 * relationship by its name, looked up through the given session.
	 * 
	 * @param userPref
	 * @param bsession
	 */
	public void loadObject(BuserPreference userPref, Bsession bsession) {
		// Any exception from the source object, the facade or a child loadObject is caught and
		// printed below, so a failure leaves the object partly filled: fields assigned before the
		// failing step keep their new values, and later ones keep whatever they held before.
		try {
			this.name = userPref.getName();
			this.description = userPref.getDescription();
			BmasterRepository mr = userPref.getBmasterRepository();
			// When the preference has no master repository the field is left as it was rather than
			// cleared, so reusing one instance for several loads can carry an old name forward;
			// the same holds for userLogin and displayLinkRelName.
			if (mr != null)
				this.masterRepositoryName = mr.getName();
			Buser u = userPref.getBuser();
			if (u != null)
				this.userLogin = u.getLogin();
			this.favoritePreferenceInd = userPref.getFavoritePreferenceInd();
			this.favoriteDetailedEditorInd = userPref.getFavoriteDetailedEditorInd();
			this.rowsPerPage = userPref.getRowsPerPage();
			this.pagerRowsPerPage = userPref.getPagerRowsPerPage();
			this.validInd = userPref.getValidInd();
			this.globalInd = userPref.getGlobalInd();
			this.displayImageInd = userPref.getDisplayImageInd();
			this.imageSize = userPref.getImageSize();
			this.wordWrapInd = userPref.getWordWrapInd();
			this.gridViewType = userPref.getGridViewType();
			this.typeCode = userPref.getTypeCode();
			this.imageVariant = userPref.getImageVariant();
			this.codesetDescriptionInd = userPref.getCodesetDescriptionInd();
			// The preference stores only the relationship's id, so the name is fetched through the
			// link facade using the caller's session; with no id, or when the lookup returns null,
			// no name is written.
			if (userPref.getDisplayLinkRelId() != null) {
				RepositoryLinkFacade rlMgr = RepositoryLinkFacade.getNewInstance();
				BlinkRelationship lr = rlMgr.getLinkRelationship(userPref.getDisplayLinkRelId(), bsession);
				if (lr != null)
					this.displayLinkRelName = lr.getName();
			}
			// This assignment comes after the facade lookup, so if that lookup throws,
			// allLanguages and all three child lists are left untouched.
			this.allLanguages = userPref.getAllLanguages();
			// BuserPrefDisplayAttr
			this.userPrefDisplayAttrList = new ArrayList<UserPrefDisplayAttrXmlObj>();
			// Each child list starts from a fresh ArrayList on every call, so repeated loads don't
			// accumulate entries, and a null or empty source collection yields an empty list
			// rather than null.
			if ((userPref.getBuserPrefDisplayAttrs() != null) && (userPref.getBuserPrefDisplayAttrs().size() > 0)) {
				BuserPrefDisplayAttr upda = null;
				Iterator<BuserPrefDisplayAttr> it = userPref.getBuserPrefDisplayAttrs().iterator();
				while (it.hasNext()) {
					upda = it.next();
					UserPrefDisplayAttrXmlObj updaXmlObj = new UserPrefDisplayAttrXmlObj();
					// Each child converter fills itself from one source entry, and entries are
					// appended in the source collection's iteration order.
					updaXmlObj.loadObject(upda);
					this.userPrefDisplayAttrList.add(updaXmlObj);
				}
			}
			// BuserPrefSortAttr
			this.userPrefSortAttrList = new ArrayList<UserPrefSortAttrXmlObj>();
			if ((userPref.getBuserPrefSortAttrs() != null) && (userPref.getBuserPrefSortAttrs().size() > 0)) {
				BuserPrefSortAttr upsa = null;
				Iterator<BuserPrefSortAttr> it = userPref.getBuserPrefSortAttrs().iterator();
				while (it.hasNext()) {
					upsa = it.next();
					UserPrefSortAttrXmlObj xmlObj = new UserPrefSortAttrXmlObj();
					xmlObj.loadObject(upsa);
					this.userPrefSortAttrList.add(xmlObj);
				}
			}
			// BuserPrefLinkAttrGroup
			this.userPrefLinkAttrGroupList = new ArrayList<UserPrefLinkAttrGroupXmlObj>();
			if ((userPref.getBuserPrefLinkAttrGroups() != null) && (userPref.getBuserPrefLinkAttrGroups().size() > 0)) {
				BuserPrefLinkAttrGroup uplag = null;
				Iterator<BuserPrefLinkAttrGroup> it = userPref.getBuserPrefLinkAttrGroups().iterator();
				while (it.hasNext()) {
					uplag = it.next();
					UserPrefLinkAttrGroupXmlObj xmlObj = new UserPrefLinkAttrGroupXmlObj();
					xmlObj.loadObject(uplag);
					this.userPrefLinkAttrGroupList.add(xmlObj);
				}
			}
		} catch (Exception ex) {
			// The exception is only printed; callers get no signal that loading stopped early.
			ex.printStackTrace();
		}
	}
}
