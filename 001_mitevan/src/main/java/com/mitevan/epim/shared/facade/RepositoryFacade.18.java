package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for storing and deleting text search configs and their attributes. Each public method
 * opens its own CustomHibernateSession and transaction. On failure it passes the transaction to
 * DataAccessHelper.handleSessionException and reports errors as CatalogException under
 * "repository.facade".
 */
public class RepositoryFacade extends BaseFacade
{
    private SessionFactory factory;

    /*
     *----------------------------------------------------------------------------
     * Text search methods
     *----------------------------------------------------------------------------
     */

    /**
     * Create or update a textSearchConfig object.
     *
     * @param textSearchConfig whose attribute values will be used
     * to create or update an textSearchConfig in the database.
     * @param bsession containing information about the caller
     * @return object created or updated with full attributes.
     */
    public BtextSearchConfig storeTextSearchConfig (BtextSearchConfig textSearchConfig,
    		Bsession bsession) throws CatalogException {


        if (textSearchConfig == null) {
            getLogger().severe("The object is null.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.emptyObj", new Object[] {}, bsession);
        }

        // 0. Check name
        String name = textSearchConfig.getName();
        if(name == null || name.equals("")){
            getLogger().severe("No name.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.noName", new Object[] {}, bsession);
        }

        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
        // 0-1. Check permission
        if(textSearchConfigId != null && textSearchConfigId > 0L){
            long curUserId = bsession.getBuser().getUserId();
    		boolean isSystemUser = false;
    		try {
    			isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);
    		} catch (Exception eIsSystemUser) {
    			getLogger().warning(eIsSystemUser.getMessage());
    		}
            // User id 1 and system users may update any config; anyone else must be its creator.
            // If isSystemUser throws, the warning is logged and the caller is treated as a
            // non-system user.
            if(curUserId != 1 && !isSystemUser){
                BtextSearchConfig storedTextSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
                if(curUserId != storedTextSearchConfig.getCreatedBy()){
                    getLogger().severe("No save permission for the textSearchConfig object, its id is " + textSearchConfigId);
                    throw new CatalogException("repository.facade",
                        "repository.facade.error.storeTextSearchConfig.noSavePermission", new Object[] {}, bsession);
                }
            }
        }
 
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // The duplicate check, the save, the attribute delete and the attribute inserts all
            // run in this one transaction and are committed together.
            trx = session.beginTransaction();

            // 1. Check if it is dupliated.
            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig.duplicateName", new Object[]{name}, bsession);
            }

            // 2. Get the attributes, which are saved individually
            Set<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = textSearchConfig.getBtextSearchConfigAttrs();
            // 3. Detach the attributes from the config
            textSearchConfig.setBtextSearchConfigAttrs(null);

            // Some fields needed to be initialized
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());

            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            // A null or negative id means create. The id is cleared so Hibernate assigns one, and
            // the creator fields are set only here. An id of 0 takes neither this branch nor the
            // update-only steps, so its createdBy is left as given and no old attributes are
            // deleted.
            if (textSearchConfigId == null
                || textSearchConfigId < 0L) {
                // this is create, so set the ID to null
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

            // 4. Save search configuration criteria condition only(w/o attributes)
            session.saveOrUpdate(textSearchConfig);

            // 5. Delete old tsca for updating
            if (textSearchConfigId != null
                    && textSearchConfigId > 0L) {
                DataAccessHelper.sessionDelete(session,
    	            "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
        	        "id", textSearchConfig.getTextSearchConfigId());
            }

            // 6. Flush previous operations before saving the new tsca.
            session.flush();

            // 7. Save new tsca for updating
            // --- Set texSearch relationship and save them ---->
            if(textSearchConfigAttrsHashSet != null && textSearchConfigAttrsHashSet.size() > 0){
                Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator = textSearchConfigAttrsHashSet.iterator();
                BtextSearchConfigAttr textSearchConfigAttr = null;
                // Initialize currentfkTextSearchConfig, set to create, therefore not to get persistent object from db
                BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
                while(textSearchConfigAttrsIterator.hasNext()){
                    textSearchConfigAttr = textSearchConfigAttrsIterator.next();

                    // 5-1. Set text search attribute id to null for saving.
                    textSearchConfigAttr.setTextSearchConfigAttrId(null);

                    // 5-2. Link the attribute to its text search config.
                    textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
                    // A null synonym indicator or search type code defaults to 0.
                    if(textSearchConfigAttr.getSynonymInd() == null) textSearchConfigAttr.setSynonymInd(new Long(0));
                    if(textSearchConfigAttr.getSearchTypeCode() == null) textSearchConfigAttr.setSearchTypeCode(new Long(0));
                    
                    // 5-3. save child tsca object one by one
                   session.saveOrUpdate(textSearchConfigAttr);
                }
                // The set is restored only when it was non-empty. Otherwise the returned config
                // keeps a null attribute set.
                textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
            }
            // <---- Set texSearch relationship and save them ---

            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                // An exception thrown here replaces any exception already leaving the try or catch
                // block.
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return textSearchConfig;
    }

    /**
     * Create or updates a CustomTextSearchConfigObject object.
     *
     * @param customTextSearchConfigObj whose attribute values will be used
     * to create or update the CustomTextSearchConfigObject in the database.
     * @param bsession user info
     * @return object created or updated with full attributes.
     */
    public CustomTextSearchConfigObject storeCustomTextSearchConfig
                (CustomTextSearchConfigObject customTextSearchConfigObj, 
            		 Bsession bsession)
        throws CatalogException {

        if (customTextSearchConfigObj == null 
        		|| customTextSearchConfigObj.getTextSearchConfig() == null) {
            getLogger().severe("empty object");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.emptyObj", new Object[] {}, bsession);
        }

        BtextSearchConfig textSearchConfig = customTextSearchConfigObj.getTextSearchConfig();
        // 0. Check name
        String name = textSearchConfig.getName();
        if(name == null || name.equals("")){
            getLogger().severe("No name.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.noName", new Object[] {}, bsession);
        }

        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
        // 0-1. Check permission
        if(textSearchConfigId != null && textSearchConfigId > 0L){
            long curUserId = bsession.getBuser().getUserId();
            // Unlike storeTextSearchConfig, only user id 1 skips the creator check here. System
            // users get no exemption.
            if(curUserId != 1){
                BtextSearchConfig storedTextSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
                if(curUserId != storedTextSearchConfig.getCreatedBy()){
                    getLogger().severe("No save permission for the textSearchConfig object, its id is " + textSearchConfigId);
                    throw new CatalogException("repository.facade",
                        "repository.facade.error.storeTextSearchConfig.noSavePermission", new Object[] {}, bsession);
                }
            }
        }
 
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // 1. Check if it is dupliated.
            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig.duplicateName", new Object[]{name}, bsession);
            }
            
            // 2. Try to check whether the textsearch by advanced SQL str could be saved or not 
            if (EnvironmentManager.getInstance()
	        		.getConfig("advancedItemSearchCondition.enabled", "false").equals("true")
	        		&& textSearchConfig.getAdvancedInd() != null
	        		&& textSearchConfig.getAdvancedInd() == 1L) {
            	if (textSearchConfig.getAdvancedSql() == null
            			|| textSearchConfig.getAdvancedSql().equals("")) {
            		throw new CatalogException("repository.facade",
            	            "repository.facade.error.storeTextSearchConfig.noAdvancedSqlStr", new Object[] {name}, bsession);
            	}
            } else {
            	// In every other case advancedInd is forced to 0, so a request for advanced mode
            	// with the setting off is stored as a normal search. A normal search must have at
            	// least one ordered attribute.
            	textSearchConfig.setAdvancedInd(new Long(0));
            	
            	if ((customTextSearchConfigObj.getOrderedTextSearchConfigAttrs() == null)
                		||(customTextSearchConfigObj.getOrderedTextSearchConfigAttrs().size() == 0)) {
                		throw new CatalogException("repository.facade",
                	            "repository.facade.error.storeTextSearchConfig.noAttrs", new Object[] {name}, bsession);
                	}
            }
            
            // 3. Detach the attributes from the config
            textSearchConfig.setBtextSearchConfigAttrs(null);

            // Some fields needed to be initialized
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());

            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            if (textSearchConfigId == null
                || textSearchConfigId < 0L) {
                // this is create, so set the ID to null
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

            // 4. Save search configuration criteria condition only(w/o attributes)
            session.saveOrUpdate(textSearchConfig);
            
            // 5. Delete old tsca for updating
            if (textSearchConfigId != null
                    && textSearchConfigId > 0L) {
                DataAccessHelper.sessionDelete(session,
    	            "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
        	        "id", textSearchConfig.getTextSearchConfigId());
            }

            // 6. Flush previous operations before saving the new tsca.
            session.flush();

            // 7. Save new tsca for updating
            // --- Set texSearch relationship and save them ---->
            
            
            Collection<BtextSearchConfigAttr> textSearchConfigAttrs = customTextSearchConfigObj.getOrderedTextSearchConfigAttrs();
            if(textSearchConfigAttrs != null && textSearchConfigAttrs.size() > 0){
                Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator = textSearchConfigAttrs.iterator();
                BtextSearchConfigAttr textSearchConfigAttr = null;
                // Initialize currentfkTextSearchConfig, set to create, therefore not to get persistent object from db
                BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
                while(textSearchConfigAttrsIterator.hasNext()){
                    textSearchConfigAttr = textSearchConfigAttrsIterator.next();

                    // 5-1. Set text search attribute id to null for saving.
                    textSearchConfigAttr.setTextSearchConfigAttrId(null);

                    // 5-2. Link the attribute to its text search config.
                    textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
                    if(textSearchConfigAttr.getSynonymInd() == null) textSearchConfigAttr.setSynonymInd(new Long(0));
                    if(textSearchConfigAttr.getSearchTypeCode() == null) textSearchConfigAttr.setSearchTypeCode(new Long(0));
                    
                    // 5-3. save child tsca object one by one
                   session.saveOrUpdate(textSearchConfigAttr);
                }
            }

            // <---- Set texSearch relationship and save them ---

            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        // Returns the wrapper. Its config's attribute set was cleared in step 3 and stays null.
        return customTextSearchConfigObj;
    }
    

    /**
     * Deletes single textSearchConfig using a given id.
     * @param textSearchConfigId
     * @param bsession containing information about the caller
     * @throws CatalogException
     * @return succeed or not
     */
    public boolean deleteTextSearchConfig (Long textSearchConfigId, Bsession bsession) 
        throws CatalogException {

        // null or invalid ID check
        if (textSearchConfigId == null) {
            throw new CatalogException ("repository.facade", "repository.facade.error.deleteTextSearchConfig.emptyId", new Object[] {}, bsession);
        }
        else if (textSearchConfigId < 0) {
            throw new CatalogException ("repository.facade", "repository.facade.error.deleteTextSearchConfig.invalidId", new Object[] {textSearchConfigId.toString()}, bsession);
        }

        // Proceed further only if the caller is a superuser or the creator of the object.
        long curUserId = bsession.getBuser().getUserId();
        // The rule matches the update path: only user id 1 or the creator may delete. The lookup
        // runs before the transaction opens.
        if(curUserId != 1){
            BtextSearchConfig textSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
            if(curUserId != textSearchConfig.getCreatedBy()){
                getLogger().severe("No delete permission for the textSearchConfig object, its id is " + textSearchConfigId);
                throw new CatalogException("repository.facade",
                    "repository.facade.error.deleteTextSearchConfig.noPermission", 
                    new Object[] {textSearchConfigId}, bsession);
            }
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // Attributes are deleted before the config so no attribute row is left pointing at a
            // removed config.
            DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId", 
             "id", textSearchConfigId);
            DataAccessHelper.sessionDelete(session, "from BtextSearchConfig tsc where tsc.textSearchConfigId", 
             "id", textSearchConfigId);
            
            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.deleteTextSearchConfig", new Object[] {textSearchConfigId, e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade",
                    "repository.facade.error.deleteTextSearchConfig", new Object[] {textSearchConfigId, e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return true;
    }


	/**
	 * Returns true when another config in the same profile or master-repository scope already has
	 * this name. It runs inside the caller's session and transaction, so it sees that
	 * transaction's state.
	 */
	private static boolean checkDuplicateTextSearchName(BtextSearchConfig textSearchConfig, Session session) throws Exception {
		Long masterId = null;
		Long profileId = null;
		Long curId = textSearchConfig.getTextSearchConfigId();

		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append(textSearchConfig.getPrimaryKeyName());
		sqlBuf.append(" from ");
		sqlBuf.append(textSearchConfig.getEntityName());
		sqlBuf.append(" as obj where obj.name = :obj_name and ( ");

		// A profile-level config clashes with a same-named config on that profile or on any master
		// repository under that profile.
		if (textSearchConfig.getBprofile() != null) {
			profileId = textSearchConfig.getBprofile()
					.getProfileId();
			sqlBuf.append(" obj.bprofile");
			sqlBuf.append(".profileId = :obj_profileId ");
			// Also based on the profile level search, need to search master
			// level
			sqlBuf.append(" or obj.bmasterRepository");
			sqlBuf.append(".masterRepositoryId");
			sqlBuf.append(" in ( select mast.masterRepositoryId");
			sqlBuf.append(" from BmasterRepository mast where mast.");
			sqlBuf.append("bprofile.");
			sqlBuf.append("profileId = :mast_profileId ))) ");
		} else if (textSearchConfig.getBmasterRepository() != null) {
			profileId = textSearchConfig.getBmasterRepository().getBprofile().getProfileId();
			masterId = textSearchConfig.getBmasterRepository()
					.getMasterRepositoryId();
			sqlBuf.append(" obj.bmasterRepository");
			sqlBuf.append(".masterRepositoryId = :obj_masterId");
			sqlBuf.append(" or obj.bprofile");
			sqlBuf.append(".profileId = :obj_profileId )");
		}

		Query query = session.createQuery(sqlBuf.toString());

		query.setParameter("obj_name", textSearchConfig.getName());
		// Parameters are bound under the same branch that built the query text, so each named
		// parameter in the string gets a value. obj_profileId and mast_profileId both take the
		// same profile id.
		if (textSearchConfig.getBprofile() != null) {
			query.setParameter("obj_profileId", profileId);
			query.setParameter("mast_profileId", profileId);
		} else if (textSearchConfig.getBmasterRepository() != null) {
			query.setParameter("obj_masterId", masterId);
			query.setParameter("obj_profileId", profileId);
		}
		List<Long> duplicateList = query.list();

		int duplicateListSize = 0;
		if (duplicateList != null) {
			duplicateListSize = duplicateList.size();
		}
		if (duplicateListSize > 0) {
            // A config without a positive id is being created, so any row that already uses the
            // name is a duplicate.
            if(curId == null || curId < 0)
                return true;
            else {
                // An existing config is only a duplicate of another config, not of itself
                Long id = null;
                if (duplicateList != null) {
                    Iterator<Long> duplicateIterator = duplicateList.iterator();
                    while (duplicateIterator.hasNext()) {
                        id = duplicateIterator.next();
                        // duplicateList holds Long values and curId.longValue() is a primitive, so
                        // id is unboxed and compared by value, not by reference. Any match other
                        // than the config's own id counts as a duplicate. With curId 42, [42] is
                        // not a duplicate but [42, 57] is.
                        if (id != curId.longValue())
                            return true;
                    }
                }
            }
		}
		return false;
	}
    
}
