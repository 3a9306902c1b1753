/*
 * Holds one object-security entry as a mutable bean on top of BaseDTO. An entry ties an object,
 * given by name, id and display name, to a group id, a user id and a permission bitmask. Every
 * field is plain storage, and nothing here reads or combines the bits.
 */
package com.mitevan.epim.restservice.model;

public class GetGroupObjSecurityDTO extends BaseDTO {

	private Long objSecurityId;
	private String objName;
	private Long objId;
	/**
	 * The permissions are packed as bits in one Long, which this class stores whole. Any meaning
	 * given to single bits lies outside this class.
	 */
	private Long permissionBitmask;
	private String objDisplayName;
	/**
	 * groupId and userId are both boxed Long, so either one can be null. This class does not
	 * require that exactly one of them is set.
	 */
	private Long groupId;
	private Long userId;

	public Long getObjSecurityId() {
		return objSecurityId;
	}
	public void setObjSecurityId(Long objSecurityId) {
		this.objSecurityId = objSecurityId;
	}
	public String getObjName() {
		return objName;
	}
	public void setObjName(String objName) {
		this.objName = objName;
	}
	public Long getObjId() {
		return objId;
	}
	public void setObjId(Long objId) {
		this.objId = objId;
	}
	public Long getPermissionBitmask() {
		return permissionBitmask;
	}
	public void setPermissionBitmask(Long permissionBitmask) {
		this.permissionBitmask = permissionBitmask;
	}
	public String getObjDisplayName() {
		return objDisplayName;
	}
	public void setObjDisplayName(String objDisplayName) {
		this.objDisplayName = objDisplayName;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
