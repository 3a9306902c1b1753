package com.mitevan.epim.webapps.webcm.repository.editor.delegate;

import com.mitevan.epim.shared.model.BattrGroup;

import java.util.List;

/**
 * An attribute group as the item editor shows it: the group, its attributes, and the attributes
 * currently displayed.
 */
public class UIGroup {

	private BattrGroup group;
	private Long id;
	private String groupDesc;
	private Long seqNum;
	private List<UIFormatAttr> attrList;
	private List<UIFormatAttr> curDisplayAttrList;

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
}
