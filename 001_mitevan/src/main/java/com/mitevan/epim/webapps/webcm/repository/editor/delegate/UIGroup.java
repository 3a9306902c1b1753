/*
 * Holds one attribute group as the item editor shows it, with three views of its attributes: every
 * attribute, the ones the item's current control values enable, and the ones displayed. A group is
 * built either from a stored group or by the editor itself, as the status group or the
 * extended-attribute group, both with id 0. Callers fill the attribute list after construction and
 * then call initDynCtrlAttrList, which splits off the dynamic attributes and makes the enabled
 * list the displayed one. updateErrorStatus folds each attribute's error into a group flag that
 * only setHasError can clear.
 */
package com.mitevan.epim.webapps.webcm.repository.editor.delegate;

import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An attribute group as the item editor shows it: the group, its attributes, and the attributes
 * currently displayed.
 */
public class UIGroup {

	/**
	 * Null when the editor builds the group itself rather than from a stored group.
	 */
	private BattrGroup group;
	private Long id;
	private String groupDesc;
	private Long seqNum;
	private List<UIFormatAttr> attrList;
	/**
	 * Starts as the same list object as attrList, so attributes added to attrList are displayed
	 * until initDynCtrlAttrList or setCurDisplayAttrList points it at another list.
	 */
	private List<UIFormatAttr> curDisplayAttrList;
	private Long attrTabId;
	private String groupTypeCode;
	private boolean statusGroup = false;
	private boolean extAttrGroup = false;
	private boolean linkedRepoChildGroup = false;
	private boolean linkedRepoParentGroup = false;
	private boolean hasError = false;
	/**
	 * Empty until initDynCtrlAttrList runs; each run replaces these lists rather than clearing
	 * them, so references taken earlier keep their old contents.
	 */
	private List<UIFormatAttr> definedDynAttrList = new ArrayList<UIFormatAttr>();
	private List<UIFormatAttr> curEnabledAttrList = new ArrayList<UIFormatAttr>();

	/**
	 * A group of the profile shown on the given attribute tab, with no attributes yet. The group
	 * of the extended attributes is marked as such.
	 */
	public UIGroup(BattrGroup group, Long attrTabId, Bsession bs) {
		this.group = group;
		this.id = group.getAttrGroupId();
		// The description is taken in the session's language.
		this.groupDesc = group.getDescription(bs.getLanguage());
		this.seqNum = group.getSequenceNum();
		this.groupTypeCode = group.getGroupTypeCode();
		this.attrTabId = attrTabId;
		// A stored group is the extended-attribute group only when its name matches that group's
		// name exactly.
		this.extAttrGroup = EPIMConstants.ATTR_GROUP_NAME_EXTENDED_ATTRIBUTES.equals(group.getName());
		this.attrList = new ArrayList<UIFormatAttr>();
		this.curDisplayAttrList = attrList;
	}

	/**
	 * A group the editor builds itself, with no stored group behind it: the item status group
	 * (id 0) or the group of the extended attributes, on the given attribute tab.
	 */
	public UIGroup(boolean statusGroup, Long attrTabId, boolean extAttrGroup, Bsession bs) {
		this.statusGroup = statusGroup;
		this.extAttrGroup = extAttrGroup;
		this.attrTabId = attrTabId;
		// Both editor-built groups share id 0 and sequence 0, so only isStatusGroup and
		// isExtAttrGroup tell them apart.
		this.id = new Long(0);
		this.seqNum = new Long(0);
		// When neither flag is set, the description stays null; the group type code is null in
		// every case here.
		if (statusGroup) {
			this.groupDesc = EnvironmentManager.getInstance().getMessageByLocale("label.status", bs, "Status");
		} else if (extAttrGroup) {
			this.groupDesc = EPIMConstants.ATTR_GROUP_NAME_EXTENDED_ATTRIBUTES;
		}
		this.attrList = new ArrayList<UIFormatAttr>();
		this.curDisplayAttrList = attrList;
	}

	/**
	 * @return the stored group; null for a group the editor builds itself (such as the status group).
	 */
	public BattrGroup getGroup() {
		return group;
	}
	public void setGroup(BattrGroup group) {
		this.group = group;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getGroupDesc() {
		return groupDesc;
	}
	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}
	public Long getSeqNum() {
		return seqNum;
	}
	public void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}
	/**
	 * @return every attribute of the group.
	 */
	public List<UIFormatAttr> getAttrList() {
		return attrList;
	}
	/**
	 * Replaces only the full list; the displayed list keeps referring to the previous one until
	 * initDynCtrlAttrList or setCurDisplayAttrList runs.
	 */
	public void setAttrList(List<UIFormatAttr> attrList) {
		this.attrList = attrList;
	}
	/**
	 * @return the attributes displayed now, in display order.
	 */
	public List<UIFormatAttr> getCurDisplayAttrList() {
		return curDisplayAttrList;
	}
	public void setCurDisplayAttrList(List<UIFormatAttr> curDisplayAttrList) {
		this.curDisplayAttrList = curDisplayAttrList;
	}
	public Long getAttrTabId() {
		return attrTabId;
	}
	public String getGroupTypeCode() {
		return groupTypeCode;
	}
	public boolean isStatusGroup() {
		return statusGroup;
	}
	public boolean isExtAttrGroup() {
		return extAttrGroup;
	}
	public boolean isLinkedRepoChildGroup() {
		return linkedRepoChildGroup;
	}
	public boolean isLinkedRepoParentGroup() {
		return linkedRepoParentGroup;
	}
	public boolean isHasError() {
		return hasError;
	}
	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
	/**
	 * @return the group's dynamic attributes (dynAttrInd 1), set by initDynCtrlAttrList.
	 */
	public List<UIFormatAttr> getDefinedDynAttrList() {
		return definedDynAttrList;
	}
	/**
	 * @return the group's attributes enabled now, set by initDynCtrlAttrList.
	 */
	public List<UIFormatAttr> getCurEnabledAttrList() {
		return curEnabledAttrList;
	}

	/**
	 * Splits the group's attributes by the dynamic attributes the item's control values enable
	 * now (keyed by format attribute id): every dynamic attribute goes to the defined list; the
	 * enabled list, which also becomes the displayed list, holds the static attributes and the
	 * enabled dynamic ones, in group order.
	 */
	public void initDynCtrlAttrList(HashMap<String, BformatAttr> curDynAttrMap) {
		// Example: attributes A (static), B (dynamic, id 7) and C (dynamic, id 9) with a map
		// holding only key "7" give defined [B, C] and enabled [A, B]. A null attribute list
		// leaves both lists empty.
		definedDynAttrList = new ArrayList<UIFormatAttr>();
		curEnabledAttrList = new ArrayList<UIFormatAttr>();
		if (attrList != null) {
			for (UIFormatAttr attr : attrList) {
				BformatAttr fmtAttr = attr.getBformatAttr();
				// An attribute is dynamic only when its indicator is exactly 1; a missing format
				// attribute or a null or other indicator counts as static and is always enabled.
				boolean dynamic = fmtAttr != null && fmtAttr.getDynAttrInd() != null && fmtAttr.getDynAttrInd().intValue() == 1;
				if (dynamic) {
					definedDynAttrList.add(attr);
					// The map is keyed by the format attribute id as decimal text; a null map
					// enables no dynamic attribute.
					if (curDynAttrMap != null && curDynAttrMap.get(fmtAttr.getFormatAttrId().toString()) != null) {
						curEnabledAttrList.add(attr);
					}
				} else {
					curEnabledAttrList.add(attr);
				}
			}
		}
		// From here the displayed list is the same object as the enabled list.
		curDisplayAttrList = curEnabledAttrList;
	}

	/**
	 * Takes an attribute's error into the group's error status.
	 */
	public void updateErrorStatus(UIFormatAttr attr) {
		// The flag is only ever set, so the group stays in error after the attribute is corrected
		// until setHasError(false) is called.
		if (attr != null && attr.isHasError()) {
			hasError = true;
		}
	}
}
