package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that loads master repository items and wraps each as a CustomRepositoryItem. The wrapper
 * carries an attribute map filtered by attribute security and has its edit and delete flags
 * narrowed by the repository's permissions. Most methods log and swallow failures, so callers get
 * null or an empty list rather than an exception.
 */
public class RepositoryDataFacade extends BaseFacade {

	private SessionFactory factory;

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Opens a session around the four-argument overload and passes no MasterDetailObject. Lookup
	 * failures are logged and give null. Only a failure while closing the session throws, with a
	 * blank message argument.
	 */
	public CustomRepositoryItem getSnapshotItem(ArrayList<SearchCriteria> searchCriteria,
			MasterRepositoryObject repository, Bsession bsession) throws CatalogException {

		CustomRepositoryItem returnItem = null;

		CustomHibernateSession chSession = null;

		try {
			
			getLogger().log(Level.FINE, "Enter");

			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			returnItem = getSnapshotItem(searchCriteria, null, repository, bsession);
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

		} finally {

			try {

				if (chSession != null) {
					chSession.closeIfLocal();
				}

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { " " };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, e,
						bsession);
			}
		}
		
		getLogger().log(Level.FINE, "Exit");
		return returnItem;
	}

	/**
	 * Does not open a session itself. Any failure is logged and the result is null, the same as
	 * when no snapshot item matches.
	 */
	public CustomRepositoryItem getSnapshotItem(ArrayList<SearchCriteria> searchCriteria, MasterDetailObject mdo,
			MasterRepositoryObject repository, Bsession bsession) throws CatalogException {

		CustomRepositoryItem returnItem = null;

		try {
			getLogger().log(Level.FINE, "Enter");

			BmasterRepositoryItem item = BmasterRepositoryItem.getSnapshotItem(bsession, null, searchCriteria, repository
					.getMasterRepository().getMasterRepositoryId());

			if (item != null) {
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository
						.getMasterRepository().getMasterRepositoryId(), 0, bsession);
				HashMap<String, CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession,
						attrSecurityMap, null, mdo, false);
				returnItem = new CustomRepositoryItem(item);
				returnItem.setItemMap(itemMap);
				returnItem.setSummaryFieldsMap(itemMap, bsession);
				returnItem.setIsMasterRepItem(true);

				if (!repository.getMasterRepository().canEdit()) {
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				}

				if (!repository.getMasterRepository().canDeleteItems()) {
					returnItem.setDeletable(false);
					returnItem.setDelistable(false);
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		}

		getLogger().log(Level.FINE, "Exit");

		return returnItem;
	}

	/**
	 * Returns an empty list, never null, when nothing matches or loading fails. The attribute
	 * security map is fetched once for the repository and reused for every item.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<CustomRepositoryItem> getSnapshotItems(ArrayList<SearchCriteria> searchCriteria,
			MasterRepositoryObject repository, Bsession bsession) throws CatalogException {

		ArrayList<CustomRepositoryItem> returnItemList = new ArrayList<CustomRepositoryItem>();

		try {
			getLogger().log(Level.FINE, "Enter");

			ArrayList<BmasterRepositoryItem> itemList = BmasterRepositoryItem.getSnapshotItems(bsession, null,
					searchCriteria, repository.getMasterRepository().getMasterRepositoryId());

			if (itemList != null) {
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository
						.getMasterRepository().getMasterRepositoryId(), 0, bsession);
				for (Iterator<BmasterRepositoryItem> iter = itemList.iterator(); iter.hasNext();) {
					BmasterRepositoryItem item = iter.next();
					HashMap<String, CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession,
							attrSecurityMap);
					CustomRepositoryItem returnItem = new CustomRepositoryItem(item);
					returnItem.setItemMap(itemMap);
					returnItem.setSummaryFieldsMap(itemMap, bsession);
					returnItem.setIsMasterRepItem(true);

					if (!repository.getMasterRepository().canEdit()) {
						returnItem.setIsEditable(false);
						returnItem.setStateEditable(false);
						returnItem.setStateTransitionEditable(false);
					}

					if (!repository.getMasterRepository().canDeleteItems()) {
						returnItem.setDeletable(false);
						returnItem.setDelistable(false);
					}

					returnItemList.add(returnItem);
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		}

		getLogger().log(Level.FINE, "Exit");
		return returnItemList;
	}

	/**
	 * The overloads below default savedSetList to null and fromSyncIn to false before delegating
	 * to the full version.
	 */
	public ArrayList<CustomRepositoryItem> getItems(HashMap<Long, String> priKeysMap,
			MasterRepositoryObject repository, boolean useAlternateKeys, HashMap<Long, String> priKeyNames,
			String pendingAsOfDate, Bsession bsession) throws CatalogException {
		ArrayList<BsavedSet> savedSetList = null;
		boolean fromSyncIn = false;
		return getItems(priKeysMap, repository, useAlternateKeys, priKeyNames, pendingAsOfDate, bsession, savedSetList, fromSyncIn);
	}
	
	public ArrayList<CustomRepositoryItem> getItems(HashMap<Long, String> priKeysMap,
			MasterRepositoryObject repository, boolean useAlternateKeys, HashMap<Long, String> priKeyNames,
			String pendingAsOfDate, Bsession bsession, boolean fromSyncIn) throws CatalogException {
		ArrayList<BsavedSet> savedSetList = null;
		return getItems(priKeysMap, repository, useAlternateKeys, priKeyNames, pendingAsOfDate, bsession, savedSetList, fromSyncIn);
	}
	
	public ArrayList<CustomRepositoryItem> getItems(HashMap<Long, String> priKeysMap,
			MasterRepositoryObject repository, boolean useAlternateKeys, HashMap<Long, String> priKeyNames,
			String pendingAsOfDate, Bsession bsession, ArrayList<BsavedSet> savedSetList) throws CatalogException {
		boolean fromSyncIn = false;
		return getItems(priKeysMap, repository, useAlternateKeys, priKeyNames, pendingAsOfDate, bsession, savedSetList, fromSyncIn);
	}

	/**
	 * Builds one "=" criterion per primary-key entry plus a repositoryId criterion, so an item
	 * must match every given key within this repository. On failure the list built so far is
	 * returned, which may be partial or empty.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<CustomRepositoryItem> getItems(HashMap<Long, String> priKeysMap,
			MasterRepositoryObject repository, boolean useAlternateKeys, HashMap<Long, String> priKeyNames,
			String pendingAsOfDate, Bsession bsession, ArrayList<BsavedSet> savedSetList, boolean fromSyncIn) throws CatalogException {

		CustomRepositoryItem returnItem = null;
		CustomHibernateSession chSession = null;
		ArrayList <CustomRepositoryItem> returnList = new ArrayList <CustomRepositoryItem>();

		Transaction trx = null;
		String priKeys = "";

		try {
			getLogger().log(Level.FINE, "Enter");
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			String colName = "";
			
			Set<Long> keys = priKeysMap.keySet();
			for(Iterator<Long> keyIter = keys.iterator(); keyIter.hasNext(); ) {
				
				// Each key goes through getColNameToUse, so useAlternateKeys and priKeyNames
				// decide which column it is matched against.
				int key = keyIter.next().intValue();
				colName = getColNameToUse(key, useAlternateKeys, priKeyNames);

				SearchCriteria sCri = null;
				String keyValue = priKeysMap.get(new Long(key));

				// escape single quotes in the key value
				if (keyValue != null) {
					keyValue = keyValue.replaceAll("'", "''");
				}

				sCri = new SearchCriteria(colName, "=", keyValue);

				searchCriteria.add(sCri);
				
				// priKeys is the comma-joined list of escaped key values, used only as the
				// error-message argument. For example, "A" and "O'Brien" give "A, O''Brien". A
				// null first value leaves it empty, so the next value is written without a leading
				// comma.
				if (priKeys.length() == 0) {
					priKeys = keyValue == null? "" : keyValue;
				} else {
					priKeys += ", " + keyValue;
				}
			}
			
			SearchCriteria sCri = new SearchCriteria("repositoryId", "=", repository.getMasterRepository().getMasterRepositoryId());
			searchCriteria.add(sCri);

			SecurityFacade securityFacade = SecurityFacade.getInstance();
			HashMap<Long, AttrSecurityObject> attrSecurityMap = 
				securityFacade.getAttrSecurityMap(repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
			
			ArrayList <BmasterRepositoryItem> itemList = BmasterRepositoryItem.getItems(bsession, searchCriteria, 
						useAlternateKeys, repository.getMasterRepository().getMasterRepositoryId(), savedSetList);
			for(Iterator<BmasterRepositoryItem> iter = itemList.iterator(); iter.hasNext(); ) {
				BmasterRepositoryItem item = iter.next();
				HashMap <String, CustomFormatAttrValue> itemMap = null; 
				// Sync-in loads use the import variant of the attribute map. Other callers get the
				// regular map.
				if(fromSyncIn) {
					itemMap =constructItemDataHashMapForImport(repository, item, bsession, attrSecurityMap);
				}
				else {
					itemMap = constructItemDataHashMap(repository, item, bsession, attrSecurityMap);
				}
					
				returnItem = new CustomRepositoryItem(item);
				returnItem.setItemMap(itemMap);
				returnItem.setSummaryFieldsMap(itemMap, bsession);
				returnItem.setIsMasterRepItem(true);
				
				returnList.add(returnItem);
			}
			
			// Pending values are applied only for a non-empty date, and only after every item is
			// assembled, so they are laid over the loaded maps.
			if ( (pendingAsOfDate != null) && (pendingAsOfDate.length() != 0) ) {
				
				Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet <BtextSearchConfigAttr>();
				// This config exists only in memory, to hand the date to
				// applyPendingValueToItemList as a single attribute's default value.
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setSearchTypeCode(new Long(-200));
				searchConfigAttr.setDefaultValue(pendingAsOfDate);
				searchConfigAttr.setTextSearchConfigAttrId(new Long(-1));
				
				searchConfigAttrSet.add(searchConfigAttr);
				
				BtextSearchConfig textSearchConfig = new BtextSearchConfig();
				textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
				
				PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
				pendingRequestFacade.applyPendingValueToItemList(returnList, textSearchConfig, bsession);
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

		} finally {

			try {

				if (trx != null) {
					trx.commit();
				}

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { priKeys };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, e,
						bsession);
			}

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}

	public CustomRepositoryItem getItem(Long itemId, MasterRepositoryObject repository,
			Bsession bsession) throws CatalogException {
		return this.getItem (itemId, repository, false, bsession, false);
	}
	public CustomRepositoryItem getItem(Long itemId, MasterRepositoryObject repository,
			Bsession bsession, boolean forREST) throws CatalogException {
		return this.getItem (itemId, repository, false, bsession, forREST);
	}
	
	public CustomRepositoryItem getItem(Long itemId, MasterRepositoryObject repository, 
			boolean checkRecLock, Bsession bsession) throws CatalogException{
		return this.getItem(itemId, repository, checkRecLock, bsession, false);
	}

	/**
	 * Resolves the repository from its id, then loads without a record-lock check. The result is
	 * null on any failure, including an unknown repository.
	 */
	public CustomRepositoryItem getItem(Long itemId, Long repositoryId, Bsession bsession) throws CatalogException {
		CustomRepositoryItem returnItem = null;
		
		try {
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject repository = repositoryFacade.getMasterRepository(repositoryId, bsession);
			
			returnItem = this.getItem(itemId, repository, false, bsession, false);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		}

		getLogger().log(Level.FINE, "Exit");
		return returnItem;
	}
	
	/**
	 * With a null repository the search uses itemId alone, and the repository is then resolved
	 * from the item's own repositoryId. Exceptions are logged and swallowed. A failure after
	 * returnItem is built still returns that partly prepared item.
	 */
	@SuppressWarnings("unchecked")
	public CustomRepositoryItem getItem(Long itemId, MasterRepositoryObject repository, 
			boolean checkRecLock, Bsession bsession, boolean forREST) throws CatalogException {

		CustomRepositoryItem returnItem = null;

		CustomHibernateSession chSession = null;

		try {
			getLogger().log(Level.FINE, "Enter - itemId: " + itemId);

			chSession = new CustomHibernateSession(factory);
			chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

			SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
			searchCriteria.add(sCri1);
			
			if(repository != null) {
				SearchCriteria sCri2 = new SearchCriteria("repositoryId", "=", repository.getMasterRepository()
						.getMasterRepositoryId());
				
				searchCriteria.add(sCri2);
			}

			BmasterRepositoryItem item = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);

			if (item != null) {
				
				if (repository == null) {
					RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
					repository = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
				}
				
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository
						.getMasterRepository().getMasterRepositoryId(), 0, bsession);
				HashMap<String, CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession,
						attrSecurityMap, forREST);
				returnItem = new CustomRepositoryItem(item);
				returnItem.setItemMap(itemMap);
				returnItem.setSummaryFieldsMap(itemMap, bsession);
				returnItem.setIsMasterRepItem(true);

				BaseCatalog baseCatalog = null;

				// The profile's format type may be unset. In that case it is looked up by profile
				// id, because the catalog that sets status strings and editable state is chosen by
				// it.
				String formatTypeCode = repository.getMasterRepository().getBprofile().getFormatTypeCode();
				if (formatTypeCode == null) {
					formatTypeCode = getProfileFormatTypeCode(repository.getMasterRepository().getBprofile().getProfileId(), bsession);
				}
				
				baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);

		        baseCatalog.setStatusStrings(returnItem, bsession);
		        baseCatalog.setItemEditableState(returnItem, repository.getMasterRepository(), 
		        		fmtAttrManager.getFormatAttrIdMap(repository.getMasterRepository().getBprofile().getProfileId(), (Long) null));
			}

			if (returnItem != null) {
				// Repository edit permission takes precedence. The record lock is checked only
				// when the repository allows edits, checkRecLock is set, and reclock is non-null
				// and non-zero.
				if ( (repository != null) && (!repository.getMasterRepository().canEdit()) ) {
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				} else if (checkRecLock && (item != null) && (item.getReclock() != null) 
						&& (item.getReclock().intValue() != 0)) {
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				}

				// This runs after the repository and lock checks. For global items it alone
				// decides isEditable and can set it back to true. The state and transition flags
				// keep their earlier values.
				if (returnItem.getGlobalInd() == 1) {
					if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
						returnItem.setIsEditable(true);
					} else if (DataAccessHelper.userHasSecurityContextItemPermission( bsession, returnItem)) {
						returnItem.setIsEditable(true);
					} else {
						returnItem.setIsEditable(false);
					}
				}
				
				if ( (repository != null) && (!repository.getMasterRepository().canDeleteItems()) ) {
					returnItem.setDeletable(false);
					returnItem.setDelistable(false);
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
		} finally {
			
			// A close failure here is only logged at WARNING and does not replace the result.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "EXCEPTION: " + e.getMessage());
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return returnItem;
	}

}
