/*
 * Base for CustomExternalFunction implementations. Both validation methods cast the item to
 * CustomRepositoryItem and delegate to the catalog that CatalogFactory returns for the
 * master-detail object's profile and the session. Both doWork overloads throw until a subclass
 * overrides the one it is called through.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;

import java.sql.Connection;
import java.util.List;

import org.hibernate.Session;

public abstract class BaseExternalFunction implements CustomExternalFunction {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	public EPIMLogger getLogger() {
		return logger;
	}
	
	/**
	 * An item that is not a CustomRepositoryItem makes the cast throw ClassCastException; the
	 * result comes straight from the catalog's validateItem.
	 */
	public boolean validateItem(ItemObject currentItem, MasterDetailObject masterDetailObj, Bsession curSession) throws CatalogException {
		CustomRepositoryItem criObj = (CustomRepositoryItem)currentItem;
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObj.getBProfile(), curSession);
		return baseCatalog.validateItem(criObj, masterDetailObj, curSession);
	}
	
	/**
	 * Returns whatever validateFormatItemDataType returns, which need not be the object passed in
	 * as currentItem.
	 */
	public ItemObject validateAttributeFormat(ItemObject currentItem, MasterDetailObject masterDetailObj, Bsession curSession) throws CatalogException {
		CustomRepositoryItem criObj = (CustomRepositoryItem)currentItem;
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObj.getBProfile(), curSession);
		criObj = baseCatalog.validateFormatItemDataType(criObj, masterDetailObj, curSession);
		
		return criObj;
	}
	
	/**
	 * Throws on every call; neither overload delegates to the other, so each must be overridden
	 * separately.
	 */
	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List<RepositoryItemDiff> diffList) throws Exception {
		throw new Exception("doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList) is not implemented.");
	}
	
	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List<RepositoryItemDiff> diffList, Session session, Connection conn) throws Exception {
		throw new Exception("doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList, Session session, Connection conn) is not implemented.");
	}

}
