/*
 * Builds one column header for a main item table from one of three sources: a repository attribute
 * mapping, a user display preference, or a link display attribute. It fills in the display name,
 * field name, order, width, sort and edit settings. The repository and preference constructors
 * share init, which derives the field name from the format attribute id, adds link and repository
 * sub-query aliases when a link relationship is given, and relabels negative "has error" ids. The
 * link display constructor picks its name from a format attribute, an item state column or a
 * property, in that order, and reads the update-all permission from an access bitmask. Getters and
 * setters expose every field after construction.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

public class MainTableHeader {

	/**
	 * Column field name, "F_" plus the format attribute id, possibly prefixed with sub-query
	 * aliases or suffixed with a language extension; null when a link display header is named only
	 * by a property.
	 */
	private String attrFname = null;
	private String displayName = null;
	private Long displaySeqNum = null;
	private Long sortSeqNum = null;
	private Long displayWidth = null;
	private String sortDir = "";
	/**
	 * Copied from the mapping's searchable indicator; the preference constructor forces 0 and the
	 * link display path resets it to null.
	 */
	private Long sortableInd = null;
	private BlinkRelationship linkRelationship = null;
	private BformatAttr bformatAttr = null;
	private Long userPrefDisplayAttrId = null;
	private Long userPrefSortAttrId = null;
	private Bproperty bproperty = null;
	/**
	 * Alignment indicator kept as a string; any source without a value gets "0".
	 */
	private String alignmentInd = "0";
	
	/**
	 * Defaults to editable; cleared for preference headers and item state columns.
	 */
	private boolean canEdit = true;
	private boolean hideAttrInd = false;

	/**
	 * Package-private; becomes true only when bit 0 of a link display attribute's access bitmask
	 * is set, or through the setter.
	 */
	boolean canUpdateAll = false;
	
	/**
	 * Supplies the localized "Has Error" label for the negative error-level ids handled in init.
	 */
	private EnvironmentManager em = EnvironmentManager.getInstance();
	
	public MainTableHeader() {}

	/**
	 * With a null mapping every field keeps its default. No link is passed, so init never needs a
	 * linked repository object here.
	 */
	public MainTableHeader(BrepositoryFmtAttrMapping attrMapping, Bsession curSession) {
		if (attrMapping != null) {
			sortableInd = attrMapping.getSearchableInd();
			alignmentInd = "0";
			init(attrMapping.getBformatAttr(), null, null, curSession);
		}
		
	}
	
	/**
	 * Constructor from a repository attribute mapping and a user display attribute;
	 * a language extension, if present, is appended to the display and field names.
	 */
	public MainTableHeader(BrepositoryFmtAttrMapping attrMapping, BuserPrefDisplayAttr displayAttr, MasterRepositoryObject linkedRepoObj, Bsession curSession) {
		// Only the mapping is null-checked; displayAttr and curSession must be non-null when a
		// mapping is given.
		if (attrMapping != null) {
			sortableInd = attrMapping.getSearchableInd();
			alignmentInd = displayAttr.getAlignmentInd() == null ? "0" : String.valueOf(displayAttr.getAlignmentInd());
			init(attrMapping.getBformatAttr(), displayAttr.getBlinkRelationship(), linkedRepoObj, curSession);
			// A null or empty extension leaves the names as init built them. For example,
			// extension "de" turns "F_12" into "F_12_de", and the language name in the session
			// language is appended to the display name after a space.
			if (displayAttr.getBlanguage() != null && displayAttr.getBlanguage().getExtension() != null && displayAttr.getBlanguage().getExtension().length() != 0){
				displayName += " " + displayAttr.getBlanguage().getName(curSession.getLanguage());
				attrFname += "_" + displayAttr.getBlanguage().getExtension();
			}
		}
		
	}
	
	/**
	 * Constructor for preference display attributes
	 * @param pref display attributes
	 */
	public MainTableHeader(BuserPrefDisplayAttr pref, MasterRepositoryObject linkedRepoObj, Bsession curSession) {
		// pref has no null check and must be non-null.
		this.alignmentInd = pref.getAlignmentInd() == null ? "0" : String.valueOf(pref.getAlignmentInd());
		init(pref.getBformatAttr(), pref.getBlinkRelationship(), linkedRepoObj, curSession);
		// Overrides the sequence number init took from the format attribute with the preference's
		// own.
		this.setDisplaySeqNum(pref.getSeqNum());
		this.setDisplayWidth(pref.getDisplayWidth());
		// Preference headers are always read-only and unsortable.
		this.setCanEdit(false);
		this.setSortableInd(0L);
	}


	/**
	 * formatAttr and curSession must be non-null, and linkedRepoObj must be non-null whenever link
	 * is non-null, because its repository id is read.
	 */
	private void init(BformatAttr formatAttr, BlinkRelationship link, MasterRepositoryObject linkedRepoObj, Bsession curSession) {
		bformatAttr = formatAttr;
		displaySeqNum = formatAttr.getSequenceNum();
		displayName = formatAttr.getName(curSession.getLanguage());
		linkRelationship = link;
		// For example, format attribute id 42 gives "F_42".
		attrFname =  "F_" + bformatAttr.getFormatAttrId().toString();
		// linked attributes are addressed through the link and repository sub query aliases
		if (linkRelationship != null){
			// The order is link alias, link id, repository alias, repository id, then "F_42", so
			// the column resolves inside the linked sub-query.
			attrFname = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepoObj.getMasterRepository().getRepositoryId() + attrFname;
		}
		// Negative ids mark pseudo attributes. Each of the five error-level constants gets the
		// "Has Error" message followed by the level string for levels 1 to 5. Other negative ids
		// keep their names.
		if (bformatAttr.getFormatAttrId() < 0) {
			switch (bformatAttr.getFormatAttrId().intValue()) {
				case EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_1:
					String attrHasError1Label = em.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", curSession, "Has Error") + " " + EPIMConstants.getValidationRuleLevelStr(1, curSession);
					// setName changes the passed BformatAttr itself, so anything else holding that
					// object also sees the new label; displayName is then read back without a
					// language argument.
					bformatAttr.setName(attrHasError1Label);
					displayName = formatAttr.getName();
					break;
				case EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_2:
					String attrHasError2Label = em.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", curSession, "Has Error") + " " + EPIMConstants.getValidationRuleLevelStr(2, curSession);
					bformatAttr.setName(attrHasError2Label);
					displayName = formatAttr.getName();
					break;
				case EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_3:
					String attrHasError3Label = em.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", curSession, "Has Error") + " " + EPIMConstants.getValidationRuleLevelStr(3, curSession);
					bformatAttr.setName(attrHasError3Label);
					displayName = formatAttr.getName();
					break;
				case EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_4:
					String attrHasError4Label = em.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", curSession, "Has Error") + " " + EPIMConstants.getValidationRuleLevelStr(4, curSession);
					bformatAttr.setName(attrHasError4Label);
					displayName = formatAttr.getName();
					break;
				case EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_5:
					String attrHasError5Label = em.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", curSession, "Has Error") + " " + EPIMConstants.getValidationRuleLevelStr(5, curSession);
					bformatAttr.setName(attrHasError5Label);
					displayName = formatAttr.getName();
					break;
			}
		}
	}
	/**
	 * Constructor from a link display attribute
	 * @param linkDisplayAttr
	 */
	public MainTableHeader(BlinkDisplayAttr linkDisplayAttr, Bsession curSession) {
		initMainTableHeaderByLinkDisplayAttr(linkDisplayAttr, curSession);
	}
	
	/**
	 * A null column object leaves every field at its default, including a null display name and
	 * field name.
	 */
	private void initMainTableHeaderByLinkDisplayAttr(BlinkDisplayAttr columnObj, Bsession curSession) {
		if (columnObj != null) {
			bformatAttr = columnObj.getBformatAttr();
			bproperty = columnObj.getBproperty();
			this.displayName = "";
			// The format attribute name wins when present; otherwise the item state column, then
			// the property name, is used.
			if(bformatAttr != null && bformatAttr.getName(curSession.getLanguage()) != null) {
				this.displayName = bformatAttr.getName(curSession.getLanguage());
				this.attrFname =  "F_" + bformatAttr.getFormatAttrId().toString();
			} else if (columnObj.getItemStateColumn() != null) {
				this.displayName = EPIMUtility.getItemStateName(columnObj.getItemStateColumn().intValue(), curSession);
				this.attrFname =  "F_" + columnObj.getItemStateColumn();
				bformatAttr = new BformatAttr();
				bformatAttr.setFormatAttrId(columnObj.getItemStateColumn());
				bformatAttr.setName(this.displayName);
				this.setCanEdit(false);
			} else if (bproperty != null && bproperty.getPropertyName() != null) {
				this.displayName = bproperty.getPropertyName();
			}
			
			// Only bit 0 matters. A bitmask of 5 gives 5 & 1 = 1 and sets canUpdateAll; a bitmask
			// of 4 leaves it false.
			if(columnObj.getAccessBitmask() != null) {
				Long bitmask = columnObj.getAccessBitmask();
				if ((bitmask.intValue() & 1) == 1) {
					canUpdateAll = true;
				}
			}
			
			this.displaySeqNum = columnObj.getSeqNum();
			// Link display headers start with no sort order, no sort direction, no sortable
			// indicator and default alignment.
			this.sortSeqNum = null;
			this.displayWidth = columnObj.getDisplayWidth();
			this.sortDir = "";
			this.sortableInd = null;
			this.alignmentInd = "0";
			// The nested child link relationship is used, not a parent link.
			this.linkRelationship = columnObj.getBlinkRelationshipByNestedChildLinkRelId();
		}
	}
	
	public Long getDisplaySeqNum() {
		return displaySeqNum;
	}
	public void setDisplaySeqNum(Long displaySeqNum) {
		this.displaySeqNum = displaySeqNum;
	}
	public Long getSortSeqNum() {
		return sortSeqNum;
	}
	public void setSortSeqNum(Long sortSeqNum) {
		this.sortSeqNum = sortSeqNum;
	}
	public Long getDisplayWidth() {
		return displayWidth;
	}
	public void setDisplayWidth(Long displayWidth) {
		this.displayWidth = displayWidth;
	}
	public String getSortDir() {
		return sortDir;
	}
	public void setSortDir(String sortDir) {
		this.sortDir = sortDir;
	}
	public Long getSortableInd() {
		return sortableInd;
	}
	public void setSortableInd(Long sortableInd) {
		this.sortableInd = sortableInd;
	}
	public BlinkRelationship getLinkRelationship() {
		return linkRelationship;
	}
	public void setLinkRelationship(BlinkRelationship linkRelationship) {
		this.linkRelationship = linkRelationship;
	}
	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}
	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public Bproperty getBproperty() {
		return bproperty;
	}

	public void setBproperty(Bproperty bproperty) {
		this.bproperty = bproperty;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAlignmentInd() {
		return alignmentInd;
	}

	public void setAlignmentInd(String alignmentInd) {
		this.alignmentInd = alignmentInd;
	}

	public String getAttrFname() {
		return attrFname;
	}

	public void setAttrFname(String attrFname) {
		this.attrFname = attrFname;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public Long getUserPrefDisplayAttrId() {
		return userPrefDisplayAttrId;
	}

	public void setUserPrefDisplayAttrId(Long userPrefDisplayAttrId) {
		this.userPrefDisplayAttrId = userPrefDisplayAttrId;
	}

	public Long getUserPrefSortAttrId() {
		return userPrefSortAttrId;
	}

	public void setUserPrefSortAttrId(Long userPrefSortAttrId) {
		this.userPrefSortAttrId = userPrefSortAttrId;
	}

	public boolean isHideAttrInd() {
		return hideAttrInd;
	}

	public void setHideAttrInd(boolean hideAttrInd) {
		this.hideAttrInd = hideAttrInd;
	}

	/**
	 * Reflects only the bitmask check or an explicit setter call; the other constructors leave it
	 * false.
	 */
	public boolean isCanUpdateAll() {
		return canUpdateAll;
	}
	public void setCanUpdateAll(boolean canUpdateAll) {
		this.canUpdateAll = canUpdateAll;
	}
	
}
