/*
 * Implements Principal with a login name paired with either a password or certificate bytes,
 * chosen by the constructor used. It also carries an origin-app string and a session string, both
 * of which start empty. Identity rests on the name alone: equals compares names and hashCode
 * hashes the name. Two credentials with the same name but different passwords therefore count as
 * equal in sets and maps. toString prints only the name.
 */
package com.mitevan.epim.shared.model.extensions;

import java.io.Serializable;
import java.security.Principal;

public class PrincipalCredential implements Principal, Serializable 
{
	
    /**
     * A fixed value keeps serialized instances readable after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -1086873230353079266L;
    private String fromApp = "";
    private String name;
    private String password;
    /**
     * Stored and returned as the same array reference, so changes to the caller's array show
     * through this object.
     */
    private byte certificate[];
    private String externalSessionInfo = "";
    
    public PrincipalCredential()
    {
    }

    public PrincipalCredential(String name, String pass)
    {
        setName(name);
        setPassword(pass);
    }

    public PrincipalCredential(String name, byte[] certificate)
    {
        setName(name);
        setCertificate(certificate);
    }

    public String getName()
    {
        return name;
    }

    /**
	 * @param userName Method setName.
	 */
	public void setName(String userName) {
        name = userName;
    }

	/**
	 * @return java.lang.String
	 */
	public String getPassword() {
        return password;
    }

	/**
	 * @param pass Method setPassword.
	 */
	public void setPassword(String pass) {
        password = pass;
    }

    public byte[] getCertificate()
    {
        return certificate;
    }

    public void setCertificate(byte[] cert)
    {
        certificate = cert;
    }

    /**
     * Method toString.
     * @return String
     */
    public String toString() 
    {
    	StringBuilder retString = new StringBuilder();	
    	retString.append("name=");
		retString.append(name);
    	return retString.toString();
    }

	/**
	 * Method equals.
	 * @param another
	 * @return boolean
	 */
	public boolean equals(Object another) {
		// instanceof is false for null, so equals(null) returns false before any cast.
		if (!(another instanceof PrincipalCredential)) {
			return false;
		}

		PrincipalCredential anotherPrincipalCredential =
			(PrincipalCredential) another;
		return anotherPrincipalCredential.getName().equals(getName());
	}
	
	/**
	 * Method hasCode.
	 */
	public int hasCode() {
		return getName().hashCode();
	}

	public int hashCode() {
		// A null name hashes to 0 instead of throwing.
		return getName() == null ? 0 : getName().hashCode();
	}
        
    public String getFromApp()
    {
        return fromApp;
    }
    
    public void setFromApp(String val)
    {
        fromApp = val;
    }
    
    public String getExternalSessionInfo()
    {
        return externalSessionInfo;
    }
    
    public void setExternalSessionInfo(String externalSessionInfo)
    {
        this.externalSessionInfo = externalSessionInfo;
    }    
}
