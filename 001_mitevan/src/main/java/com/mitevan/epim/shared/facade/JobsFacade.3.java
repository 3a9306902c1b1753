package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

public class JobsFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private void recordSavedSetImportOptions(
		PrintWriter logFileWriter,
		Bview bView, 
		ImportOptionsObj importOptions,
		Bjob job,
		String errorFileName,
		String importFileName,
		JobXmlObj jobXmlObj,
		Bsession bsession,
		Session session) throws Exception
	{
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance(); 
		String repName = "";
		String jobFileName = "";
		getLogger().log(Level.INFO, "Enter ");

		writeLog(logFileWriter,"Begin SyncIn: ");
		if (jobXmlObj != null)  {
			jobFileName = jobXmlObj.getFileName();
		}
		if (bView != null) {
			// The view must have a master repository, since its name and id are read without a
			// null check.
			repName = bView.getBmasterRepository().getName();
			writeLog(logFileWriter,"    View: " + bView.getName()
				+ " (ViewId: " + bView.getViewId().intValue()
				+ ") (Repository: " + repName + ")");
		}
		
		if (importOptions != null) {
			writeLog(logFileWriter,"    Worksheet Number (for Excel input only): " + importOptions.getWorksheet());
			writeIfNotNull(logFileWriter,importOptions.getSavedSetName(), "    SavedSet: " + importOptions.getSavedSetName());
		}
		// The job file name stays empty, not null, when there is no job XML.
		writeIfNotNull(logFileWriter,jobFileName, "    Job FileName: " + jobFileName);
		writeIfNotNull(logFileWriter,errorFileName,   "    Error FileName: " + errorFileName);
		writeIfNotNull(logFileWriter,importFileName,  "    Import FileName: " + importFileName);
		writeLog(logFileWriter,"\n ");
			
		if (bView != null) {
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
					bView.getBmasterRepository().getMasterRepositoryId(), bsession);
			HashMap<Long,BformatAttr> attrFormatAttrMap = new HashMap<Long,BformatAttr>();
			Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				// Keyed by the attribute id behind each format attribute, so the F_ id in a
				// column's physical name resolves to a format attribute name.
				attrFormatAttrMap.put(rfam.getBformatAttr().getBattr().getAttrId(), rfam.getBformatAttr());
			}

            HashMap<Long, String> attrSourceColNameMap = determineSourceColNames(bView, bsession, session);
            HashMap<String, BformatAttr> dbTableFmtAttrMap = new HashMap<String, BformatAttr>();
            String viewTypeCode = getViewTypeCode(bView, bsession, session);
            
			writeLog(logFileWriter,"    Mapped Columns: ");
			List<BpltRmtTableColumn> cols = getMappedCols(
					bView.getViewId(), 
					bsession,
					session,
					viewTypeCode,
					dbTableFmtAttrMap);

			if (cols != null) {
				Iterator<BpltRmtTableColumn> iter2 = cols.iterator();
				while (iter2.hasNext()){
					BpltRmtTableColumn column = iter2.next();
					// Only file-based views log their column mappings; viewTypeCode must not be
					// null here.
					if (viewTypeCode.equals("File")) {
						writeLog(logFileWriter,"        COLUMN NAME: " + 
								getSourceColName(attrSourceColNameMap, column.getPhysicalName()) +
								" MAPPED TO: " + 
								getFaName(attrFormatAttrMap, column.getPhysicalName()));
					}
				}
			}
			writeLog(logFileWriter,"\n ");
		}
		
		getLogger().log(Level.INFO, "Exit");
	}

	private HashMap<Long, String> determineSourceColNames(
			Bview bView, 			
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger().log(Level.INFO, "Enter");

		String sql = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		HashMap<Long, String> attrSourceColNameMap = new HashMap<Long, String>();
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// A null view gives an empty map.
			if (bView != null) {
				// Rows come ordered by column position, but they are keyed by attribute id, so an
				// attribute mapped twice keeps its last position's name and the map keeps no
				// order.
				sql = "SELECT flm.source_column_name, flm.attr_id " +
				"from B_FILE_LAYOUT_MAPPING flm, B_FILE_DEFINITION fd, B_RMT_DSN rd, B_PLT_RMT_TABLE prt, B_PROJECTION_SOURCE ps " +
				"WHERE ps.view_id = " + bView.getViewId().intValue() + " " +
				"AND ps.source_table_id = prt.plt_rmt_table_id AND prt.rmt_dsn_id = rd.rmt_dsn_id AND " +
				"rd.file_definition_id = fd.file_definition_id AND flm.file_definition_id = fd.file_definition_id " + 
				"order by flm.column_position";

				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					int attrId = rs.getInt(2);
					attrSourceColNameMap.put(new Long(attrId), name);
				}
			}
			getLogger().log(Level.INFO, "Exit");

			return attrSourceColNameMap;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Result set and statement are closed before the connection is released, and close
			// failures are ignored so that the release still runs.
			if (rs != null) { try { rs.close(); } catch (Exception e) {} }
			if (st != null) { try { st.close(); } catch (Exception e) {} }
			if (null != customConnection) {			
				customConnection.closeIfLocal(); 
			}				
		}
	}

	private String determineMultiRepoList(
			BimportConfig ic, 			
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger().log(Level.INFO, "Enter");

		String sql = null;
		ResultSet rs = null;
		String repoList = "";
		PreparedStatement st = null;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			if (ic != null) {
				sql = "SELECT repo.name from B_IMPORT_CONFIG_DETAIL icd, B_MASTER_REPOSITORY repo where repo.master_repository_id = icd.master_repository_id "
					+ "and icd.import_config_id = "
					+ ic.getImportConfigId().intValue()
					+ " order by import_order_num";
			}
			
			if (sql != null) {
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				int cnt = 1;
				while (rs.next()) {
					String name = rs.getString(1);
					// Builds "1: RepoA, 2: RepoB" in import order; returns an empty string when ic
					// is null or has no details.
					if (cnt > 1)
						repoList += ", ";
					repoList += cnt + ": " + name;
					cnt++;
				}
			}
			getLogger().log(Level.INFO, "Exit");

			return repoList;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {} }
			if (st != null) { try { st.close(); } catch (Exception e) {} }
			if (null != customConnection) {			
				customConnection.closeIfLocal(); 
			}			
		}
	}

	private boolean determineIfAllowExternalTriggers(
			String value) throws Exception {
		getLogger().log(Level.INFO, "Enter");

		// Without a value the environment setting applies; 1 forces true, 2 forces false, and any
		// other number keeps the environment setting.
		boolean retValue = envMgr.isAllowEventHandler();
		if (value != null) {
			int val = getIntValue(value);
			if (val == 1)
				retValue = true;
			if (val == 2)
				retValue = false;
		}
		
		getLogger().log(Level.INFO, "Exit");

		return retValue;
	}

	private boolean determineIfAlternatePKeys(
			Bjob job, 	
			Long importConfigId,
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger().log(Level.INFO, "Enter");

		String sql = null;
		ResultSet rs = null;
		boolean found = false;
		PreparedStatement st = null;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The job's view takes precedence over importConfigId; when neither is set no query
			// runs and the result is false.
			if (job.getBview() != null) {
				sql = "SELECT count(*) from B_VIEW_COLUMN where VIEW_ID = "
					+ job.getBview().getViewId().intValue()
					+ " AND alternate_pkey_ind > 0";
			}
			else if (importConfigId != null) {
				sql = "SELECT count(*) from B_IMPORT_CONFIG_COLUMN where IMPORT_CONFIG_DETAIL_ID in " +
						"(select import_config_detail_id from B_IMPORT_CONFIG_DETAIL where IMPORT_CONFIG_ID = "
					+ importConfigId.intValue()
					+ ") AND alternate_pkey_ind > 0";
			}
			
			if (sql != null) {
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0)
						found = true;
				}
			}
			
			getLogger().log(Level.INFO, "Exit");
			
			return found;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {} }
			if (st != null) { try { st.close(); } catch (Exception e) {} }
			if (null != customConnection) {			
				customConnection.closeIfLocal(); 
			}			
		}
	}

	private boolean doAnyDataChecking(ImportOptionsObj options)
	{
		boolean returnVal = false;

		getLogger().log(Level.INFO, "Enter ");

		// True if any one of the three checks is enabled; options must not be null.
		if (options.getShouldCheckColumnCount() 
			||	options.getShouldCheckColumnDataType() 
			|| options.getShouldCheckForNonPriKeyErrorValues())
			returnVal = true;

		getLogger().log(Level.INFO, "Exit");

		return returnVal;
	}

	private String getFaName(HashMap<Long,BformatAttr> attrFormatAttrMap, String physicalAttrName) throws Exception 
	{
		String retValue = "";
		getLogger().log(Level.INFO, "Enter - physicalAttrName " + physicalAttrName);
		
		if (physicalAttrName != null) {
			if (physicalAttrName.startsWith("\"F_")) {
				// Strips the leading quote plus "F_" and the trailing quote, so "\"F_42\"" gives
				// 42; a name without that trailing quote or with non-digits after F_ throws
				// NumberFormatException. An id missing from the map yields an empty string, not
				// null.
				Long attrId =  new Long(physicalAttrName.substring(3, physicalAttrName.length() - 1));
				BformatAttr fa = attrFormatAttrMap.get(attrId);
				if (fa != null)
					retValue =  fa.getName();
			}
			else
				retValue = physicalAttrName;
		}
		getLogger().log(Level.INFO, "Exit");
		
		return retValue;
	}

	private String getSourceColName(HashMap<Long,String> attrMap, String physicalAttrName) throws Exception 
	{
		String retValue = physicalAttrName;
		getLogger().log(Level.INFO, "Enter - physicalAttrName " + physicalAttrName);
		if (physicalAttrName != null && physicalAttrName.startsWith("\"F_")) {
			Long attrId = EPIMUtility.getFormatAttrIdFromFName(stripDoubleQuotes(physicalAttrName));
			// Returns null when the attribute has no row in the file layout mapping, and that null
			// is printed into the log line.
			retValue = attrMap.get(attrId);
		}
		else if (physicalAttrName != null)
			retValue = physicalAttrName.substring(1, physicalAttrName.length() - 1);
		
		getLogger().log(Level.INFO, "Exit");
		
		return retValue;
	}

	private String getRepoSourceColName(String physicalAttrName) throws Exception 
	{
		String retValue = physicalAttrName;
		getLogger().log(Level.INFO, "Enter - physicalAttrName " + physicalAttrName);
		if (physicalAttrName != null && physicalAttrName.startsWith("\"F_")) {
			Long attrId = EPIMUtility.getFormatAttrIdFromFName(stripDoubleQuotes(physicalAttrName));
			// Same quote handling as getSourceColName, but the name comes from the format
			// attribute manager instead of the file layout map.
			retValue = FmtAttrManager.getInstance().getFormatAttrName(attrId);
		}
		else if (physicalAttrName != null)
			retValue = physicalAttrName.substring(1, physicalAttrName.length() - 1);
		
		getLogger().log(Level.INFO, "Exit");
		
		return retValue;
	}

	private boolean listContainsId(ArrayList<Long> aList, Long id) 
	{
		boolean found = false;
		// A null list or null id counts as not found.
		if (aList != null && id != null) {
			Iterator<Long> iter = aList.iterator();
			while (!found && iter.hasNext()) {
				Long anId = iter.next();
				// Compared by longValue because == on two Long objects compares references, not
				// values.
				if (anId.longValue() == id.longValue())
					found = true;
			}
		}
		return found;
	}

	private Long getSavedSetId(
			ImportOptionsObj opts, 
			String savedSetDesc, 
			BimportConfig bic,
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger()
			.log(Level.INFO, "Enter - savedSetName " + opts.getSavedSetName());
		
		Long retValue = null;

		String savedSetName = opts.getSavedSetName();
		Long repoId = null;

		ArrayList<Long> allRepoIdList = new ArrayList<Long>();
		// repoId is taken from the detail with import order 1 and is used only for the lookup by
		// name; every detail's repository goes into allRepoIdList.
		if (bic != null && bic.getBimportConfigDetails() != null) {
			Iterator<BimportConfigDetail> iter = bic.getBimportConfigDetails().iterator();
			while (iter.hasNext()) {
				BimportConfigDetail icd = iter.next();
				if (icd.getImportOrderNum() != null && icd.getImportOrderNum().intValue() == 1)
					repoId = icd.getBmasterRepository().getMasterRepositoryId();
				allRepoIdList.add(icd.getBmasterRepository().getMasterRepositoryId());
			}
		}

		SavedSetFacade _ssFacade = SavedSetFacade.getNewInstance();
		// Only positive ids are looked up here; a stored id is returned only after missing
		// repositories are added to it.
		if (opts.getSavedSetId() != null && opts.getSavedSetId() > 0) {
			BsavedSet thisSS = _ssFacade.getSavedSet(opts.getSavedSetId(), bsession);
			// If SS found in DB then use it regardless of import doAppend setting
			if (thisSS != null) {
				opts.setSavedSetName(thisSS.getName());
				addAllReposToSavedSet(
						thisSS,
						allRepoIdList,
						_ssFacade,
						bsession);
				return opts.getSavedSetId();
			}
		}
		
		if (savedSetName != null) {
			boolean createSS = true;
			
			BsavedSet savedSet =
				SavedSetFacade.getNewInstance().getSavedSet(savedSetName, repoId, bsession);

			// if savedSet found then only use it if user specified doAppend setting.
			// Otherwise we need to create a new savedset 
			if (savedSet != null 
					&& opts.isAddItemToSavedSet()) {
				retValue = savedSet.getSavedSetId();
				addAllReposToSavedSet(
						savedSet,
						allRepoIdList,
						_ssFacade,
						bsession);
				createSS = false;
			}

			// The new set is shared, owned by the session user, and covers all repositories of the
			// import configuration.
			if (createSS) {
				BsavedSet bss = new BsavedSet();

				// The new saved set covers every repository of the import configuration.
				ArrayList<Long> repoIdList = new ArrayList<Long>();
				Iterator<Long> allRepoIter = allRepoIdList.iterator();
				while (allRepoIter.hasNext()) {
					Long aRepoId = allRepoIter.next();
					repoIdList.add(aRepoId);
				}
				bss.setBuser(bsession.getBuser());
				bss.setSharedInd(new Long(1));
				bss.setName(savedSetName);			
				bss.setDescription(savedSetDesc);			
	
				savedSet = 
					SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
				retValue = savedSet.getSavedSetId();
				opts.setSavedSetName(savedSet.getName());
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		
		// Null when no saved set name was given and no saved set id resolved.
		return retValue;
	}

	// determines if any repos for import config are not in saved set and then adds them if not found 
	private void addAllReposToSavedSet(
			BsavedSet thisSS,
			ArrayList<Long> allRepoIdList,
			SavedSetFacade _ssFacade,
			Bsession bsession
	) throws Exception {
		
		ArrayList<Long> ssRepoIdList = new ArrayList<Long>();
		Iterator<BsavedSetRepo> iter = thisSS.getBsavedSetRepos().iterator();
		while (iter.hasNext()) {
			BsavedSetRepo ssr = iter.next();
			ssRepoIdList.add(ssr.getBmasterRepository().getMasterRepositoryId());
		}
		
		RepositoryFacade _rFacade = RepositoryFacade.getNewInstance();
		Iterator<Long> allRepoIter = allRepoIdList.iterator();
		while (allRepoIter.hasNext()) {
			Long aRepoId = allRepoIter.next();
			// Only repositories not already in the saved set are added, so calling this repeatedly
			// adds nothing twice.
			if (!listContainsId(ssRepoIdList, aRepoId)) {
				// Add the missing repository to the saved set
				BmasterRepository repo = _rFacade.getMasterRepositoryLite(aRepoId, bsession);
				_ssFacade.addRepoToSavedSet(repo, thisSS.getSavedSetId(), bsession);	
			}
		}
	}

	private Long getSavedSetId(
			ImportOptionsObj opts, 
			String savedSetDesc, 
			Bjob job,
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger()
			.log(Level.INFO, "Enter - savedSetName " + opts.getSavedSetName());
		
		AdminFacade adminFacade = AdminFacade.getNewInstance();

		Long retValue = null;

		String savedSetName = opts.getSavedSetName();
		Long repoId = null;
		if (job.getBmasterRepository() != null)
			repoId = job.getBmasterRepository().getMasterRepositoryId();
		
		// Unlike the import configuration variant, there is no positive id check here, and a found
		// set is returned without adding repositories.
		if (opts.getSavedSetId() != null) {
			BsavedSet thisSS = 
				SavedSetFacade.getNewInstance().getSavedSet(opts.getSavedSetId(), bsession);
			// If SS found in DB then use it regardless of import doAppend setting
			if (thisSS != null) {
				opts.setSavedSetName(thisSS.getName());
				return opts.getSavedSetId();
			}
		}
		
		if (savedSetName != null) {
			boolean createSS = true;
			
			BsavedSet savedSet =
				SavedSetFacade.getNewInstance().getSavedSet(savedSetName, repoId, bsession);

			// if savedSet found then only use it if user specified doAppend setting.
			// or there are no items in savedSet.
			if (savedSet != null) {
				if (opts.isAddItemToSavedSet()) {
					retValue = savedSet.getSavedSetId();
					createSS = false;
				}
				else {
					List<Long> ssItemList = 
						SavedSetFacade.getNewInstance().getItemIdsBySavedSetId(savedSet.getSavedSetId(), bsession);
					if (ssItemList == null || ssItemList.size() == 0) {
						// if no items then add to this set
						retValue = savedSet.getSavedSetId();
						createSS = false;						
					}
				}
			}

			if (createSS) {
				BsavedSet bss = new BsavedSet();

				ArrayList<Long> repoIdList = new ArrayList<Long>();
				// The new set is empty of repositories when the job has none, and it is owned by
				// the job's user, not the session user.
				if (job.getBmasterRepository() != null)
					repoIdList.add(job.getBmasterRepository().getMasterRepositoryId());

				Buser user = adminFacade.getUser(job.getUserId(), false, bsession);
				
				bss.setBuser(user);
				bss.setSharedInd(new Long(1));
				bss.setName(savedSetName);			
				bss.setDescription(savedSetDesc);			
	
				savedSet = 
					SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
				retValue = savedSet.getSavedSetId();
				opts.setSavedSetName(savedSet.getName());
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		
		return retValue;
	}

	private Long getSavedSetId(
			ImportOptionsObj opts, 
			String savedSetDesc, 
			Long repoId,
			Bsession bsession, 
			Session session
	) throws Exception {
		getLogger()
			.log(Level.INFO, "Enter - savedSetName " + opts.getSavedSetName());

		AdminFacade adminFacade = AdminFacade.getNewInstance();
		
		Long retValue = null;

		String savedSetName = opts.getSavedSetName();
		
		if (savedSetName != null) {
			boolean createSS = true;
			
			BsavedSet savedSet =
				SavedSetFacade.getNewInstance().getSavedSet(savedSetName, repoId, bsession);

			// if savedSet found then only use it if user specified doAppend setting.
			// or there are no items in savedSet.
			if (savedSet != null) {
				if (opts.isAddItemToSavedSet()) {
					retValue = savedSet.getSavedSetId();
					createSS = false;
				}
				else {
					List<Long> ssItemList = 
						SavedSetFacade.getNewInstance().getItemIdsBySavedSetId(savedSet.getSavedSetId(), bsession);
					if (ssItemList == null || ssItemList.size() == 0) {
						// if no items then add to this set
						retValue = savedSet.getSavedSetId();
						createSS = false;						
					}
				}
			}

			if (createSS) {
				BsavedSet bss = new BsavedSet();

				ArrayList<Long> repoIdList = new ArrayList<Long>();
				// repoId goes into the list as given, even when it is null.
				repoIdList.add(repoId);
				
				// The owner is the session user, fetched again by id.
				Buser user = adminFacade.getUser(bsession.getBuser().getUserId(), false, bsession);
				bss.setBuser(user);
				bss.setSharedInd(new Long(1));
				bss.setName(savedSetName);			
				bss.setDescription(savedSetDesc);			
	
				savedSet = 
					SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
				retValue = savedSet.getSavedSetId();
				opts.setSavedSetName(savedSet.getName());
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		
		return retValue;
	}

	// Looks up the key, falling back to the repository-specific key "<key>_<repoId>"
	private static String retrieveDataHashValuePerRepo(
		String key, 
		Long repoId,
		HashMap<String, ?> dataHash) throws Exception 
	{
		String retValue = (String)dataHash.get(key);
		// A blank or whitespace-only value also falls back. Example: key "x" with repoId 7 looks
		// up "x_7"; a null repoId looks up "x_null". A non-String value throws ClassCastException.
		if (retValue == null || retValue.trim().length() == 0) {
			retValue = (String)dataHash.get(key + "_" + repoId);
		}
		return retValue;
	}

}
