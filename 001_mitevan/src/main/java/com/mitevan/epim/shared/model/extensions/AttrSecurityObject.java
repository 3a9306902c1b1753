/*
 * Holds three permission flags for an attribute (read, write and owner-write) and packs them into
 * one integer mask. Each flag starts false unless the three-argument constructor sets it.
 */
package com.mitevan.epim.shared.model.extensions;

public class AttrSecurityObject {
    private boolean canRead = false;
    private boolean canWrite = false;
    private boolean canOwnerWrite = false;  

    public AttrSecurityObject()
    {
        canRead = false;
        canWrite = false;
        canOwnerWrite = false; 
    }
    
    public AttrSecurityObject(boolean canRead, boolean canWrite, boolean canOwnerWrite)
    {
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.canOwnerWrite = canOwnerWrite;
    }
    
    public boolean getCanRead()
    {
        return canRead;
    }
    
    public void setCanRead(boolean inCanRead)
    {
        canRead = inCanRead;
    }


    public boolean getCanWrite()
    {
        return canWrite;
    }
    
    public void setCanWrite(boolean inCanWrite)
    {
        canWrite = inCanWrite;
    }

    /**
     * Sets one bit for each flag that is true: read gives 0x0001, write gives 0x0002 and
     * owner-write gives 0x2000. With read and owner-write set, the result is 0x2001; with no flag
     * set, it is 0.
     */
    public int getBitMask()
    {
        int bitMask = 0;
        if(canRead)
        {
          bitMask |= 0x0001;
        }

        if(canWrite)
        {
          bitMask |= 0x0002;
        }
        
        if(canOwnerWrite)
        {
          bitMask |= 0x2000;
        }

        return bitMask;
    }

	public boolean getCanOwnerWrite() {
		return canOwnerWrite;
	}
	
	public void setCanOwnerWrite(boolean cor) {
		canOwnerWrite = cor;
	}   
}
