package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryDataFacade extends BaseFacade
{
		private SessionFactory factory = null;
		private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

		private BaseCatalog setupBaseCatalog(Bprofile bProfile, MasterRepositoryObject repository, 
		                 Bsession bsession) throws Exception {
				BaseCatalog baseCatalog = null;
			    if (bProfile.getFormatTypeCode() == null)
			    {
			        //The profile has no format type code, so look it up from the repository's profile.
			        String formatTypeCode = getProfileFormatTypeCode(repository.getMasterRepository().getBprofile().getProfileId(), bsession);
			        baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
			    }
			    else
			    {
			        baseCatalog = CatalogFactory.getInstance().getCatalog(bProfile.getFormatTypeCode(), bsession);
			    }
			    return baseCatalog;
		}
		
		private BtextSearchConfig setupTextSearchConfigForEnableTree(String attrName, String value,
		                 MasterRepositoryObject repository) throws Exception {
		        BtextSearchConfig textSearchConfig =  new BtextSearchConfig();
		        textSearchConfig.setBmasterRepository(repository.getMasterRepository());
		        BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
		        BformatAttr fa = getFmtAttr(attrName);
		        tsca.setBformatAttr(fa);
		        tsca.setBtextSearchConfig(textSearchConfig);
		        value = XMLUtils.parseString(value);
		        tsca.setDefaultValue(value);
		        tsca.setSearchTypeCode(new Long(1L));
		        Set<BtextSearchConfigAttr> configAttrs = new HashSet<BtextSearchConfigAttr>();
		        configAttrs.add(tsca);
		        textSearchConfig.setBtextSearchConfigAttrs(configAttrs);
		        return textSearchConfig;
		}
		
		public Timestamp getModificationDatetime(Bsession bsession, Long itemId, Long itemHistoryId) 
					 throws CatalogException
		{
			CustomHibernateSession chSession = null;
			Timestamp ts = null;
			Transaction trx = null;
			try	
			{
				getLogger().log(Level.FINE, "Enter - itemId: " + itemId );
				chSession = new CustomHibernateSession(factory);
			   	Session session = chSession.getSession();
			   	trx = session.beginTransaction();
			    
			    if (itemHistoryId != null && itemHistoryId.intValue() > 0)
			    {
			    	ts = BrepositoryItemHistory.getModificationDatetime(bsession, null, itemHistoryId);
			    }
			    else
			    {
			    	//Get this item first			    	
			    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			    	SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
			    	searchCriteria.add(sCri1);
			    	BmasterRepositoryItem item = BmasterRepositoryItem.getItem(bsession, searchCriteria, false);
			    	if (item != null) {
			    		if(item.getLastUpdateDatetime() == null) {
			    			ts = item.getCreationDatetime();
			    		}
			    		else {
			    			ts = item.getLastUpdateDatetime();
			    		}
			    	}
			    }
			    trx.commit();
			}
			catch(Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
							
				try
				{
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}			
			}
			finally
			{
				try
				{
					if(chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch (Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = itemId;
					throw new CatalogException(
							"repositoryData.facade", "repository.data.facade.error.getItem", vargs, e,
							bsession);
				}	
			}
			getLogger().log(Level.FINE, "Exit");		
			return ts;
		}
		
		public CustomRepositoryItem getItemWithoutAttrData(Long itemId, 
				   Bsession bsession) throws CatalogException
		{
			CustomRepositoryItem returnItem = getItemWithoutAttrData(itemId, 0, bsession);			
			if(returnItem == null){
				return returnItem;
			}			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject mro = repositoryFacade.getMasterDetail(returnItem.getRepositoryId(), bsession);
			if (mro == null || !mro.getMasterRepository().canEdit())
			{
				returnItem.setIsEditable(false);
				returnItem.setStateEditable(false);
				returnItem.setStateTransitionEditable(false);
			}
			if (mro == null || !mro.getMasterRepository().canDeleteItems())
			{
				returnItem.setDeletable(false);
				returnItem.setDelistable(false);
			}
			return returnItem;
		}
		
		public CustomRepositoryItem getItemWithoutAttrData(Long itemId, int repositoryType,
				   Bsession bsession) throws CatalogException
		{
			CustomHibernateSession chSession = null;
			CustomRepositoryItem returnItem = null;
			Transaction trx = null;
			try
			{
				getLogger().log(Level.FINE, "Enter - itemId: " + itemId );
				chSession = new CustomHibernateSession(factory);
			   	Session session = chSession.getSession();
			   	trx = session.beginTransaction();
				
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				
				if (repositoryType == 0)
				{
					
					SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
					searchCriteria.add(sCri1);
					BmasterRepositoryItem item = BmasterRepositoryItem.getItem(bsession, searchCriteria, false);
					if (item != null) {
						returnItem = new CustomRepositoryItem(item);
						returnItem.setIsMasterRepItem(true);
					}
				}
				
				
			    trx.commit();
				
			}
			catch(Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
							
				try
				{
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}			
			}
			finally
			{
				try
				{
					if(chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch (Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = itemId;
					throw new CatalogException(
							"repositoryData.facade", "repository.data.facade.error.getItem", vargs, e,
							bsession);
				}	
			}
			getLogger().log(Level.FINE, "Exit");
			return returnItem;			
		}
		
		public String getAttrName(String colName) throws Exception {
			 	String returnName = colName;
				getLogger().log(Level.FINE, "Enter - colName: " + colName );
				returnName = fmtAttrManager.getFormatAttrName(colName);
				getLogger().log(Level.FINE, "Exit");		
				return returnName;
	    }

		public String getAttrDefaultValue(Long fmtAttrId) throws Exception {

			String returnValue = "";
			getLogger().log(Level.FINE,"Enter - fmtAttrId: " + fmtAttrId);
			returnValue = fmtAttrManager.getFormatAttrDefaultValue(fmtAttrId);
			getLogger().log(Level.FINE,"Exit:returnValue=" + returnValue);
			return returnValue;

	    }
		public Long getAttrId(String colName) throws Exception {
			Long returnId = null;
			
			getLogger().log(Level.FINE,"Enter - colName: " + colName);
			returnId = fmtAttrManager.getAttrId(colName);
		
			getLogger().log(Level.FINE, "Exit:returnId=" + returnId);
			return returnId;
	    }
		public Long getCodeSetId(String colName) throws Exception {
			Long returnId = null;
			getLogger().log(Level.FINE, "Enter - colName: " + colName );
			returnId = fmtAttrManager.getFormatAttrCodeSetId(colName);
			getLogger().log(Level.FINE,"Exit:returnId=" + returnId);
			return returnId;
	    }
		public int getPrimaryKeySeqNum(String colName) throws Exception {
			int returnSeqNum = 0;
			getLogger().log(Level.FINE,"Enter - colName: " + colName);
			BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
			if((fmtAttr != null) && fmtAttr.getPkeySeqNum() != null) {
				returnSeqNum = fmtAttr.getPkeySeqNum().intValue();
			}
			getLogger().log(Level.FINE,"Exit");
			return returnSeqNum;
	    }
		private BformatAttr getFmtAttr(String colName) throws Exception {
			getLogger().log(Level.FINE,"Enter - colName: " + colName);
			BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
			getLogger().log(Level.FINE,"Exit");
			return fmtAttr;
		}

		/*
		 * Currently only logs entry and exit; no record state is changed here.
		 */
		public void setRecordStateAfterSyncIn(Long repositoryId, Bsession bsession) throws CatalogException {
			try
			{
				getLogger().log(Level.FINE,"Enter - repositoryId: " + repositoryId);
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
			getLogger().log(Level.FINE,"Exit");
		}	

		/**
		 * This will retrieve the profile associated with the specified repository
		 */
		public Bprofile getProfile(Long repositoryId, boolean isMaster, Bsession bsession) throws Exception {
			getLogger().log(Level.FINE, "getProfile(repoId, isMaster, bsession)");
			BmasterRepository masterRep = null;
			Bprofile profile = null;
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

			MasterDetailObject mdo = null;
			
			mdo = repositoryFacade.getMasterDetail(repositoryId, bsession);			
			profile = mdo.getBProfile();
			if (profile != null)
				return profile;
			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			masterRep = repositoryFacade.getMasterRepositoryLite(repositoryId, bsession);
			profile = profileFacade.getProfileLite(masterRep.getBprofile().getProfileId(), bsession);
			if (profile != null)
				return profile;
			
			//Still null: retry as the system user, then restore the original login.
			String origLogin = bsession.getBuser().getLogin();
			bsession.getBuser().setLogin("system");
			
			try
			{
				profile = profileFacade.getProfileLite(masterRep.getBprofile().getProfileId(), bsession);
			}
			finally
			{
				bsession.getBuser().setLogin(origLogin);
			}
			return profile;
		}
		

		/**
		 * This will retrieve the format type code associated with the profile
		 */
		public String getProfileFormatTypeCode(Long profileId, Bsession bsession) throws Exception {
			String formatTypeCode = null;
			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			formatTypeCode = profileFacade.getProfileFormatTypeCode(profileId, false, bsession);
			if (formatTypeCode != null)
				return formatTypeCode;
			
			//Still null: retry as the system user, then restore the original login.
			String origLogin = bsession.getBuser().getLogin();
			bsession.getBuser().setLogin("system");
			
			try
			{
				formatTypeCode = profileFacade.getProfileFormatTypeCode(profileId, false, bsession);
			}
			finally
			{
				bsession.getBuser().setLogin(origLogin);
			}
			return formatTypeCode;
		}

		private HashMap<String, CustomFormatAttrValue> constructItemDataHashMap(MasterRepositoryObject repository, 
			                    BmasterRepositoryItem item, 
			                    Bsession bsession, 
			                    HashMap<Long, AttrSecurityObject> attrSecurityMap) throws Exception {
			return constructItemDataHashMap(repository, item, bsession, attrSecurityMap, null, null, false);
		}

		private HashMap<String, CustomFormatAttrValue> constructItemDataHashMap(MasterRepositoryObject repository, 
				BmasterRepositoryItem item, 
				Bsession bsession, 
				HashMap<Long, AttrSecurityObject> attrSecurityMap,
				boolean forREST) throws Exception {
			if(forREST){
				return constructItemDataHashMap(repository, item, bsession, attrSecurityMap, null, null, false);
			}
			else{
				return constructItemDataHashMap(repository, item, bsession, attrSecurityMap, null, null, true);
			}
		}

		public HashMap<String, CustomFormatAttrValue> constructItemDataHashMap(MasterRepositoryObject repository, 
                BmasterRepositoryItem item, 
                Bsession bsession, 
                HashMap<Long, AttrSecurityObject> attrSecurityMap,
                Long custRepId) throws Exception {
			return constructItemDataHashMap(repository, item, bsession, attrSecurityMap, custRepId, null, false);
		}

}
