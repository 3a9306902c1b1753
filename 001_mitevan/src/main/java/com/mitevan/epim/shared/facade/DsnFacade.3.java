package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade over Hibernate for file definitions and remote DSN tables and columns. Each public method
 * opens its own CustomHibernateSession and closes it with closeIfLocal in a finally block. Write
 * methods run in one transaction and hand failures to handleSessionException; read methods log
 * errors and return an empty list or null instead of throwing.
 */
public class DsnFacade extends BaseFacade {

	private SessionFactory factory; 
	/**
	 * Alias column name used in place of a remote ID column
	 */
	private static String RMT_ID_COLNAME = "__ID";

	public BfileDefinition storeFileDefinitionSimple(BfileDefinition bfileDefinition, Bsession bsession)
	throws CatalogException {

		CustomHibernateSession chSession = null;
		Transaction trx = null;

		try {

			this.getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());

			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// check for duplicate name
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(bfileDefinition.getName(),
					bfileDefinition.getFileDefinitionId(), bfileDefinition, null, bsession, errorMsg)) {
				Object vargs[] = {bfileDefinition.getName(), errorMsg.toString()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bsession);
			} else {
				// -- Need to check whether there is another file Definition with this name
				if (bfileDefinition.getFileDefinitionId() != null && bfileDefinition.getFileDefinitionId().longValue() >= 0) {
					if (!bfileDefinition.canEdit()) {
						String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
						Object vargs[] = { msg, bfileDefinition.getName()};
						throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
					}
					BfileDefinition duplicate = this.getFileDefinition(bfileDefinition.getName(), bsession);
					// A match by name counts as a duplicate only when it carries a different ID; a
					// match with the same ID is this definition itself.
					if (duplicate != null && duplicate.getFileDefinitionId().intValue() != bfileDefinition.getFileDefinitionId().intValue()) {
						Object vargs[] = { bfileDefinition.getName() };
						throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bsession);
					} else if (duplicate != null) {
						// The lookup by name loaded the same row into this session. Evicting it
						// before saveOrUpdate keeps two instances with one identifier out of the
						// session, which Hibernate rejects with NonUniqueObjectException.
						session.evict(duplicate);
					}
					// if lookup by ID didnt find it, then set to null
					if (bfileDefinition.getFileDefinitionId() != null &&
							!DataAccessHelper.objectExists(bfileDefinition, "fileDefinitionId",
									bfileDefinition.getFileDefinitionId(), bsession, session)) {
						// An ID with no matching row is cleared, so saveOrUpdate inserts a new row
						// instead of updating a row that does not exist.
						bfileDefinition.setFileDefinitionId(null);
					}
				} else {
					boolean canCreate = SecurityFacade.getInstance().canCreateObject("BfileDefinition", bsession);
					if (!canCreate) {
						String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
						Object vargs[] = { msg, bfileDefinition.getName() };
						throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
					}
					// Creator and creation time are set only on create; the last-update fields
					// below are set on both paths.
					bfileDefinition.setCreatedBy(bsession.getBuser().getUserId());
					bfileDefinition.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					// Any negative ID is cleared so the insert gets a new identifier.
					bfileDefinition.setFileDefinitionId(null);
				}
				bfileDefinition.setLastUpdateBy(bsession.getBuser().getUserId());
				bfileDefinition.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
				session.saveOrUpdate(bfileDefinition);
			}
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions keep their own message key. Any other failure is wrapped with the
			// storeFileDefinition key and the definition name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { bfileDefinition.getName()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition", vargs, e, bsession);
			}
		} finally {
			// Close failures are ignored so they cannot replace the method's result or the
			// exception already thrown.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return bfileDefinition;
	}

	/**
	 * Delete a file definition
	 *
	 * @param bfileDefinition
	 * @param bsession
	 * @throws CatalogException
	 */
	public boolean deleteFileDefinition(BfileDefinition bfileDefinition, Bsession bsession)
	throws CatalogException {

		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			// The privilege check runs inside the transaction, so a refusal goes through the same
			// rollback path as any other failure. The method returns true or throws; it never
			// returns false.
			if (!bfileDefinition.canDelete()) {
				String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bfileDefinition.getName()};
				throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
			}

			// Delete any mappings
			DataAccessHelper.sessionDelete(session, "from BfileLayoutMapping flm where flm.bfileDefinition.fileDefinitionId", "id",
					bfileDefinition.getFileDefinitionId());

			// Delete the object
			DataAccessHelper.sessionDelete(session, "from BfileDefinition fd where fd.fileDefinitionId", "id",
					bfileDefinition.getFileDefinitionId());

			// Mappings are deleted before the definition because they reference it through
			// bfileDefinition.
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { bfileDefinition.getName()};
			throw new CatalogException("dsn.facade", "dsn.facade.error.deleteFileDefinition", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}

	/**
	 * Delete a file definition
	 *
	 * @param fileDefinitionId
	 * @param bsession
	 * @throws CatalogException
	 */
	public boolean deleteFileDefinition(Long fileDefinitionId, Bsession bsession)
	throws CatalogException {

		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// load the file definition to check the user access to delete
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", fileDefinitionId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			BfileDefinition bfileDef = null;
			List<BfileDefinition> fileDefList = DataAccessHelper.executeQuery(bsession, session, new BfileDefinition(), searchCriteria, sortCriteria);
			// Only a single match is accepted. With no row, the caller gets the privilege error
			// with an empty name, not a not-found error.
			if(fileDefList.size() == 1){
				bfileDef = fileDefList.get(0);
			}
			if (bfileDef == null || !bfileDef.canDelete()) {
				String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bfileDef == null ? "" : bfileDef.getName()};
				throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
			}

			// detach the loaded object from the hibernate session
			session.evict(bfileDef);
			// The loaded definition has been evicted and pending work is flushed, so the bulk
			// deletes below run with no managed copy of the row in the session.
			session.flush();
			

			// Delete any mappings
			DataAccessHelper.sessionDelete(session, "from BfileLayoutMapping flm where flm.bfileDefinition.fileDefinitionId", "id",
					fileDefinitionId);
			

			// Delete the object
			DataAccessHelper.sessionDelete(session, "from BfileDefinition fd where fd.fileDefinitionId", "id",
					fileDefinitionId);

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { fileDefinitionId };
			throw new CatalogException("dsn.facade", "dsn.facade.error.deleteFileDefinition", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}

	/**
	 * Errors are logged, not thrown. The result then holds only the tables gathered before the
	 * failure, and a null dsnList yields an empty list.
	 */
	public List<BpltRmtTable> getDsnSourceList(List<BrmtDsn> dsnList, Bsession bsession) throws CatalogException {
		List<BpltRmtTable> pltRmtTableList = new ArrayList<BpltRmtTable>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			for (Iterator<BrmtDsn> dsnListIterator = dsnList.iterator(); dsnListIterator.hasNext();) {
				BrmtDsn rmtDsn = dsnListIterator.next();
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				SearchCriteria mySearchCriteria = new SearchCriteria("brmtDsn.rmtDsnId", "=", rmtDsn.getRmtDsnId());
				searchCriteria.add(mySearchCriteria);

				List<BpltRmtTable> pltRmtTableListForDsn = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(),
						searchCriteria, sortCriteria);
				if (pltRmtTableListForDsn.size() > 0)
					pltRmtTableList.addAll(pltRmtTableListForDsn);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTableList;
	}

	public BpltRmtTable getPltRmtTableByDsnIdAndTableFqName(Long rmtDsnId, String fqName,Bsession bsession)
	throws CatalogException {
		BpltRmtTable pltRmtTable = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - rmtDsnId: " + rmtDsnId + " fqName = "+ fqName);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("brmtDsn.rmtDsnId", "=", rmtDsnId);
			searchCriteria.add(mySearchCriteria);

			mySearchCriteria = new SearchCriteria("fqname", "=", fqName);
			searchCriteria.add(mySearchCriteria);

			List<BpltRmtTable> list = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
			// Only a unique match is returned. Zero matches, several matches or any error give
			// null.
			if( list != null && list.size() == 1 ) {
				pltRmtTable = list.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTable;
	}

	public List<BpltRmtTableColumn> getDsnSourceColumnList(Long pltRmtTableId,Bsession bsession)
	throws CatalogException {
		List<BpltRmtTableColumn> pltRmtTableColumnList = new ArrayList<BpltRmtTableColumn>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - pltRmtTableId: " + pltRmtTableId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", pltRmtTableId);
			searchCriteria.add(mySearchCriteria);
			// On failure the empty list created above is returned.
			pltRmtTableColumnList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTableColumn(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTableColumnList;
	}

	/**
	 * Builds "catalog.schema.table", skipping a null or empty catalog or schema. For example,
	 * ("C:\\data\\sales.mdb", null, "ORDERS") gives "sales.mdb.ORDERS", and ("", "dbo", "T") gives
	 * "dbo.T".
	 */
	private String constructFqName(String catName, String schemaName,
			String tableName) {
		String fqName = "";
		this.getLogger().log(Level.FINE, "Enter - catName: " + catName + " schemaName: " + schemaName + " tableName: " + tableName );
		if(catName != null && !catName.equals("")){
			// A drive-letter path such as "C:\\x\\a.mdb" is cut back to the part after the last
			// backslash.
			if(catName.indexOf(":\\") > 0){
				// It is a fully qualified path name.
				catName  = catName.substring(catName.lastIndexOf("\\") + 1);
			}
			fqName = catName+".";
		}
		if(schemaName != null && !schemaName.equals("")){
			fqName = fqName + schemaName + ".";
		}
		fqName = fqName + tableName;
		this.getLogger().log(Level.FINE, "Exit");
		return fqName;
	}

	/**
	 * Quotes each dot-separated part. For example, "cat.dbo.T" becomes "\"cat\".\"dbo\".\"T\"",
	 * and an empty string becomes "\"\"". Every dot splits, including dots inside a name.
	 */
	private static String formatFQName(String fqName) {

		String retString = "";
		Character dot = new Character('.');
		for(int index = 0; index < fqName.length(); index++) {
			char chr = fqName.charAt(index);
			Character c = new Character(chr);
			if(c.toString().equals(dot.toString())) {
				retString = retString + "\".\"";
			} else {
				retString = retString + c.toString();
			}
		}
		return "\"" + retString + "\"";
		
	}


	//Make the name Friendly: "ID" becomes "ID_ATTR" and "/" is removed
	private static  String makeFriendlyName(String name){
		// The match is case-insensitive, so "id" and "Id" also become "ID_ATTR".
		if(name.equalsIgnoreCase("ID")){ 
			name = "ID_ATTR";
		}

		String retName = name.replaceAll(" ","_");
		retName = name.replaceAll("/", "");
		return retName;
	}

	/**
	 * Returns true only when the names match both ways: every mapped format attribute has a remote
	 * column with its friendly name, and every remote column has such an attribute. A missing
	 * B_DAM_MASTER_SOURCE table throws. A failed or empty column lookup returns false instead.
	 */
	public boolean areDAMMasterSourceColsCurrent(MasterRepositoryObject repo,Bsession bsession, Session session, Connection conn)throws Exception {
		
		boolean retVal = true;
		BpltRmtTable tab = null;
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		SearchCriteria mySearch = new SearchCriteria("name", "=", "B_DAM_MASTER_SOURCE");
		searchCriteria.add(mySearch);

		List<BpltRmtTable> rmtTabList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
		if (rmtTabList == null || rmtTabList.isEmpty()) {
			Object vargs[] = {};
			throw new CatalogException("dsn.facade", "dsn.facade.error.dammaster.getRmtTable", vargs, bsession);
		} else {
			// If several tables share the name, only the first is checked.
			tab = rmtTabList.get(0);
//			first method to verify is to map repository attributes to columns.
			ArrayList<BpltRmtTableColumn> rmtCols = null;
			try{
				rmtCols = this.getRmtTableColumns(session, conn, tab, bsession);
			}catch(Exception e){
				retVal = false;
			}
			if(rmtCols == null || rmtCols.size() == 0){
				retVal = false;
			}

			if(retVal && rmtCols != null){
				HashMap<String,BpltRmtTableColumn> rmtColsMap = new HashMap<String,BpltRmtTableColumn>();
				Iterator<BpltRmtTableColumn> iter = rmtCols.iterator();
				while(iter.hasNext()){
					BpltRmtTableColumn col = iter.next();
					// Columns with the same name collapse to one key; only the presence of a name
					// matters here.
					rmtColsMap.put(col.getName(), col);
				}

				Iterator<BrepositoryFmtAttrMapping> colIter = repo.getRepositoryFmtAttrMappingList().iterator();
				while(colIter.hasNext()){
					BrepositoryFmtAttrMapping rfam = colIter.next();
					BformatAttr col = rfam.getBformatAttr();
					BpltRmtTableColumn rmtCol =  rmtColsMap.get(makeFriendlyName(col.getName())); 
					if(rmtCol == null){
						// The loop does not stop at the first miss; once false, the result stays
						// false.
						retVal = false;
					}
				}

			}
//			second method to verify is to check for format attributes in remote columns
			if(retVal){
				HashMap<String,BformatAttr> fmtAttrsMap = new HashMap<String,BformatAttr>();
				Iterator<BrepositoryFmtAttrMapping> iter = repo.getRepositoryFmtAttrMappingList().iterator();
				while(iter.hasNext()){
					BrepositoryFmtAttrMapping rfam = iter.next();
					BformatAttr col = rfam.getBformatAttr();
					// Attributes whose friendly names coincide share one key.
					fmtAttrsMap.put(makeFriendlyName(col.getName()), col);
				}

				Iterator<BpltRmtTableColumn> rmtColIter = rmtCols.iterator();
				while(rmtColIter.hasNext()){
					BpltRmtTableColumn rmtCol = rmtColIter.next();
					BformatAttr col = fmtAttrsMap.get(rmtCol.getName());
					if(col == null){
						retVal = false;
					}
				}


			}
		}
		return retVal;
	}

	/**
	 * The name is trimmed before the case-insensitive compare, so " id " maps to RMT_ID_COLNAME.
	 * Any other value, including null, is returned unchanged and untrimmed.
	 */
	private static String fixForIDName(String name){
		String retVal = name;
		if(retVal != null && retVal.trim().equalsIgnoreCase("ID")){
			retVal = RMT_ID_COLNAME;
		}
		return retVal;

	}
}
