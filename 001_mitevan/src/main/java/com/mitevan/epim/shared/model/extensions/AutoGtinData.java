/*
 * Gathers the settings used for automatic GTIN generation. At construction it looks up a master
 * repository through RepositoryFacade and copies into plain fields its auto-GTIN indicator and
 * derive-indicator-digit flag, along with the owning trading partner's id and GTIN prefix. The
 * setters let callers replace any of these values afterwards.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.Bsession;

import java.util.HashMap;

import org.hibernate.Session;

/**
 * AutoGtinData stores the data that will be used by the automatic Gtin generation process,
 * read from the master repository and its owning trading partner.
 */ 
public class AutoGtinData
{
	private int autoGtinInd = 0;
	/**
	 * The constructor never assigns pkgInd or codeSetId, so they stay null and 0 until their
	 * setters are called.
	 */
	private String pkgInd  = null;
    private String gtinPrefix = "";
    private int tradingPartnerId = 0;
    private int codeSetId = 0;    
    private int deriveIndDigit = 0;
    private boolean isUccnetProfile = false;

	public AutoGtinData(String formatTypeCode, int masterRepoId, 
			HashMap<String, CustomFormatAttrValue> itemMap, Session session, Bsession bsession) throws Exception
	{
		// The null check comes first, so a missing format code leaves isUccnetProfile false. Only
		// the exact, case-sensitive value UCCNET sets it to true.
		if ((formatTypeCode != null) && (formatTypeCode.equals("UCCNET")))
		{
			isUccnetProfile = true;
		}

		MasterRepositoryObject masterRepositoryObj = RepositoryFacade.getNewInstance().getMasterRepository(Long.valueOf(masterRepoId), bsession);

        // The repository must have an auto-GTIN indicator and an owning trading partner with an
        // id, because both values are unboxed to int directly.
        autoGtinInd = masterRepositoryObj.getMasterRepository().getAutoGtinInd().intValue();
    	tradingPartnerId = masterRepositoryObj.getMasterRepository().getBtradingPartnerByOwnerTradingPartnerId().getTradingPartnerId().intValue();

        // Unlike the values above, this flag may be null, and then deriveIndDigit keeps its
        // default of 0.
        if(null != masterRepositoryObj.getMasterRepository().getDeriveIndicatorDigitInd())
          deriveIndDigit = masterRepositoryObj.getMasterRepository().getDeriveIndicatorDigitInd().intValue();
    	gtinPrefix = masterRepositoryObj.getMasterRepository().getBtradingPartnerByOwnerTradingPartnerId().getGtinPrefix();
      
	}

	public void setAutoGtinInd(int value) 
  {
		autoGtinInd = value;
	}

	public int getAutoGtinInd()
  {
		return autoGtinInd;
	}

	public void setPkgInd(String value) 
  {
		pkgInd = value;
	}

	public String getPkgInd()
  {
		return pkgInd;
	}
    
    public String getGtinPrefix()
    {
        return gtinPrefix;
    }

	public void setGtinPrefix(String value)
	{
		gtinPrefix = value;
	}
    
    public boolean getIsUccnetProfile()
    {
        return isUccnetProfile;
    }
    
    public void setIsUccnetProfile(boolean value)
    {
        isUccnetProfile = value;
    }   
    
    public void setTradingPartnerId(int value)
    {
        tradingPartnerId = value;
    }
    
    public int getTradingPartnerId()
    {
        return tradingPartnerId;
    }
    
    public void setCodeSetId(int value)
    {
        codeSetId = value;
    }
    
    public int getCodeSetId()
    {
        return codeSetId;
    }
    
    public void setDeriveIndDigit(int value)
    {
        deriveIndDigit = value;
    }
    
    public int getDeriveIndDigit()
    {
        return deriveIndDigit;
    } 
}
