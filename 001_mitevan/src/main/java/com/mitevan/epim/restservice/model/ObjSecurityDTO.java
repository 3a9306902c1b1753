/*
 * Records one security entry on an object: the object's name, id and display name, a group
 * reference and a user reference, and a permission bitmask, on top of what BaseDTO provides. It is
 * a plain bean with accessors only.
 */
package com.mitevan.epim.restservice.model;

public class ObjSecurityDTO extends BaseDTO{
	
	private Long objSecurityId;
    private GroupDTO bgroup;
    private UserDTO buser; 
    private String objName;
    private Long objId;
    /**
     * Stored as a single Long; this class never reads or tests its bits.
     */
    private Long permissionBitmask;
    private String objDisplayName;
    
	public Long getObjSecurityId() {
		return objSecurityId;
	}
	public void setObjSecurityId(Long objSecurityId) {
		this.objSecurityId = objSecurityId;
	}
	public GroupDTO getBgroup() {
		return bgroup;
	}
	public void setBgroup(GroupDTO bgroup) {
		this.bgroup = bgroup;
	}
	public UserDTO getBuser() {
		return buser;
	}
	public void setBuser(UserDTO buser) {
		this.buser = buser;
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
    
    
}
