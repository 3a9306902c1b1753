/*
 * Turns a numeric permission mask for a named object type into read, edit and delete flags.
 * setSecurityFlags only ever sets flags to true, so calling it again on one instance adds to the
 * earlier result.
 */
package com.mitevan.epim.restservice.model;

public class SecurityBasicObj
{
	//-------------------------------------------------------
	// member variables
	//-------------------------------------------------------
	boolean canRead = false;
	boolean canEdit = false;
	boolean canDelete = false;
	public boolean isCanRead() {
		return canRead;
	}
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	/**
	 * Reads the canEdit field, but the bean property is named canWrite after these accessors.
	 */
	public boolean isCanWrite() {
		return canEdit;
	}
	public void setCanWrite(boolean canEdit) {
		this.canEdit = canEdit;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	
	/**
	 * Only the exact masks listed for each name change anything; other masks or names leave the
	 * flags as they were. For example BcodeSet with 7 sets read and edit, while Bprofile needs 3
	 * for that. bObjName must not be null, since equals is called on it.
	 */
	public void setSecurityFlags(String bObjName, int bitmask)
	{
		// translate the bitmask into booleans
		if(bObjName.equals("BcodeSet"))
		{
			switch(bitmask)
			{
			case 0:
				break;
			case 5:
				canRead = true;
				break;
			case 7:
				canRead = true;
				canEdit = true;
				break;
			case 13:
				canRead = true;
				canDelete = true;
				break;
			case 15:
				canRead = true;
				canEdit = true;
				canDelete = true;
				break;
			default:
				break;
			}
		}
		if(bObjName.equals("Bprofile"))
		{

			switch(bitmask)
			{
			case 0:
				break;
			case 1:
				canRead = true;
				break;
			case 3:
				canRead = true;
				canEdit = true;
				break;
			case 9:
				canRead = true;
				canDelete = true;
				break;
			case 11:
				canRead = true;
				canEdit = true;
				canDelete = true;
				break;
			default:
				break;
			}
		}
	}


}
