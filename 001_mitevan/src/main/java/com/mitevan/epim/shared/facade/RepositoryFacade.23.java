package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Maintains the per-repository snapshot tables and the friendly views over them. Each method
 * branches on DataAccessHelper.isPostgreSQL between SQL Server-style syntax (sysobjects,
 * dbo.[name]) and PostgreSQL syntax.
 */
public class RepositoryFacade extends BaseFacade {

	ProfileFacade profileFacade = ProfileFacade.getInstance ();

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance ();

	/**
	 * Creates or reconciles one language table per non-default language. snapshotColumns may hold
	 * BformatAttr or BrepositoryFmtAttrMapping elements. A single commit at the end covers the
	 * work for every language.
	 */
	private void storeSnapshotTableHandleMultiLanguages (
			Bsession bsession, BmasterRepository repository, List<Blanguage> langList, 
			ArrayList <?> snapshotColumns, 
			HashMap<Long,?> currentRepeatableColumnMap,
			HashMap<Long,Long> indexedFAmap,
			Connection conn
			) throws Exception {

		ArrayList <String> processedSnapshotColumns =  new ArrayList <String> (); 
		PreparedStatement stmt = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sql = null;

		try {
			Long repositoryId = repository.getMasterRepositoryId();

			Iterator<Blanguage> iter = langList.iterator();
			while (iter.hasNext()) {
				Blanguage lang = (Blanguage) iter.next();
				boolean isDefaultLanguage = false;
				// The default language is skipped, so it never gets a language extension table.
				if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
					isDefaultLanguage  = true;
				}
				if (isDefaultLanguage) {
					continue;
				}

				boolean exists = doesSnapshotTableExist(repositoryId, "_" + lang.getExtension(), conn);
				if (!exists) {

					// create the table using columns from repositoryFormatAttributeMapping...
					// with translatable columns (B_FORMAT_ATTR.MULTI_LANG_SUPPORT_IND)
					createSnapshotLanguageExtTable (repositoryId, snapshotColumns, lang, bsession, conn);

				} else {
					// check the current table columns with the list of snapshot columns...
					// first check for extra columns that need to be removed...
					// check for columns whose format changed
					// check for MULTI_LANG_SUPPORT_IND columns that don't exist

					ArrayList <BformatAttr> foundFaList = new ArrayList <BformatAttr> ();

					// "where 1=0" returns no rows, only the column metadata. Hyphens in the
					// extension become underscores: repository 12 with extension "en-US" reads
					// B_SNAPSHOT_12_en_US.
					sql = "SELECT * FROM B_SNAPSHOT_" + repository.getMasterRepositoryId() + "_" + lang.getExtension().replace("-", "_") + " where 1=0";
					st = conn.prepareStatement (sql);
					rs = st.executeQuery();
					ResultSetMetaData rsMetadata = rs.getMetaData();
					int numColumns = rsMetadata.getColumnCount();

					for (int i = 1; i < numColumns + 1; i++) {
						String columnName = rsMetadata.getColumnName(i);
						// ITEM_ID is not a format attribute column, so it is never dropped or
						// altered.
						if (columnName.equalsIgnoreCase("ITEM_ID")) {
							continue;
						}
						BformatAttr foundFa = findSnapshotColumn (snapshotColumns, columnName);
						// A column with no matching snapshot attribute is dropped from the
						// language table.
						if (foundFa == null) {
							processedSnapshotColumns.add(columnName);
							dropSnapshotLanguageColumn (repository.getMasterRepositoryId(), columnName, conn, lang.getExtension(), bsession);
						} else {
							// Records attributes that already have a column, so the add pass below
							// only adds the missing ones.
							foundFaList.add(foundFa);

							String columnTypeName = rsMetadata.getColumnTypeName(i);
							int columnPrecision = rsMetadata.getPrecision(i);
							int columnScale = rsMetadata.getScale(i);

							boolean isCurrentlyRepeatable = determineIfRepeatable (foundFa.getFormatAttrId(), currentRepeatableColumnMap);
							boolean shouldAlter = shouldAlterSnapshotColumn (rsMetadata, i, foundFa, columnTypeName, columnPrecision, columnScale, isCurrentlyRepeatable, indexedFAmap, bsession);
							if (shouldAlter) {
								processedSnapshotColumns.add(columnName);								
								sql = constructAlterModifyTableSQL (repositoryId, foundFa, columnTypeName, columnPrecision, conn, bsession, "_" + lang.getExtension());

								if (sql != null && sql.length() >  0) {
									stmt = conn.prepareStatement (sql);
									stmt.execute();
									stmt.close();
								}
							}

						}
					}

					// new translatable columns, add them...
					if (snapshotColumns != null && snapshotColumns.size() > 0) {
						Iterator<?> iter2 = snapshotColumns.iterator();
						while (iter2.hasNext()) {

							Object iterObj = (Object) iter2.next();

							BformatAttr col = null;

							if (iterObj instanceof BformatAttr) {
								col = (BformatAttr) iterObj;
							} else {	
								BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
								col = rfam.getBformatAttr();
							}

							// Only attributes with MULTI_LANG_SUPPORT_IND = 1 get a column in a
							// language table.
							if (col.getMultiLangSupportInd() != null && col.getMultiLangSupportInd().intValue() == 1) {

								// Snapshot columns are named F_<formatAttrId>. For example,
								// attribute 42 maps to F_42.
								String colFName = "F_" + col.getFormatAttrId();
								BformatAttr foundFa = findSnapshotColumn (foundFaList, colFName);
								if (foundFa == null) {

									sql = constructAlterAddTableSQL(repositoryId, col, conn, bsession, "_" + lang.getExtension());
									if (sql != null && sql.length() >  0) {
										stmt = conn.prepareStatement (sql);
										stmt.execute();
										stmt.close();
									}

								}

							}
						}
					}
				}
			}

			if (st != null) {
				st.close();
			}
			conn.commit ();
		} catch (Exception ee) {

			throw ee;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ig) {

			}

		}

	}


	/**
	 * Doubles single quotes for use inside a '...' SQL literal, so a'b becomes a''b. Null passes
	 * through as null.
	 */
	private static String quoteLiteral (String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Doubles ']' for use inside a [ ] identifier, so x]y becomes x]]y.
	 */
	private static String bracketName (String value) {
		return value == null ? null : value.replace("]", "]]");
	}

	/**
	 * Doubles '"' for use inside a PostgreSQL double-quoted identifier.
	 */
	private static String quoteName (String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * A null or empty map gives false. Keys are compared by intValue, not by Long equality.
	 * formatAttrId must be non-null whenever the map has entries.
	 */
	private static boolean determineIfRepeatable (Long formatAttrId, HashMap<Long,?> currentRepeatableColumnMap) {
		boolean found  = false;
		if (currentRepeatableColumnMap != null && currentRepeatableColumnMap.size() > 0) {
			Iterator<Long> iter = currentRepeatableColumnMap.keySet().iterator() ;
			while (!found && iter.hasNext()) {
				Long fId = iter.next ();
				if (formatAttrId.intValue() == fId.intValue()) {
					found = true;
				}
			}
		} 
		return found;
	}	



	/**
	 * Builds the main friendly view, then the key-value view, then one view per non-default
	 * language when languagesUsed is true. The view is named after the tab name, or after the
	 * repository name when snapshot.view.use.repo.name is "1".
	 */
	private void callFriendlyView (BmasterRepository repository, boolean languagesUsed, List <Blanguage> langList, Bsession bsession, Connection conn) throws Exception {

		String cmd = null;

		CallableStatement st = null;
		PreparedStatement prepSt = null;

		try {

			MasterRepositoryObject mro = getMasterRepository (repository.getMasterRepositoryId(), bsession);
			String viewName = mro.getMasterRepository().getTabName();
			String viewType = envMgr.getConfig ("snapshot.view.use.repo.name", "0");
			if (viewType != null && viewType.equals ("1")) { // use repo name instead of tabname
				viewName = mro.getMasterRepository().getName();
			}

			String useRestrictedNameStr = envMgr.getConfig ("snapshot.view.use.restricted.name", "0");
			int useRestrictedName = 0;
			// Only "1" (after trimming) enables restricted names. Any other value, including null,
			// leaves 0.
			if (useRestrictedNameStr != null && useRestrictedNameStr.trim().equals ("1")) {
				useRestrictedName = 1;
			}


			// The non-PostgreSQL procedure takes a third argument, the restricted-name flag. The
			// PostgreSQL one takes two.
			if (!DataAccessHelper.isPostgreSQL) {
				cmd = "{call epim_create_friendly_view(?,?,?)}";
				st = conn.prepareCall (cmd);
				st.setString(1, viewName);
				st.setString(2, mro.getMasterRepository().getName());
				st.setInt(3, useRestrictedName);

				st.execute();

				ResultSet rs = st.getResultSet ();
				rs.next ();
				// Drains any further result sets from the procedure before the commit.
				while (st.getMoreResults ()) {
					System.out.println ("rs");
				}
				conn.commit();
				st.close();
			} else {
				cmd = "{call epim_create_friendly_view(?,?)}";
				st = conn.prepareCall (cmd);
				st.setString(1, viewName);
				st.setString(2, mro.getMasterRepository().getName());

				st.execute();
				conn.commit();
				st.close ();				
			}

			createFriendlyKVView (repository, bsession, conn);
			if (languagesUsed) {

				cmd = "{call epim_create_friendly_lang_view(?,?,?,?)}";
				// One callable statement is reused for all languages. Its parameters are
				// overwritten on each pass.
				st = conn.prepareCall (cmd);

				Iterator <Blanguage> iter	 = langList.iterator();
				while (iter.hasNext()) {

					Blanguage lang = (Blanguage) iter.next();
					boolean isDefaultLanguage = false;
					if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
						isDefaultLanguage  = true;
					}
					if (isDefaultLanguage) {
						continue;
					}


					// Produces language views such as MyView_en_US. The same hyphen-to-underscore
					// rule applies to the suffix argument.
					String langViewName = viewName + "_" + lang.getExtension().replace("-", "_");
					st.setString(1, langViewName);
					st.setString(2, "_" + lang.getExtension().replace("-", "_"));
					st.setString(3, mro.getMasterRepository().getName());
					st.setInt(4, useRestrictedName);

					st.execute();
					conn.commit();

				}
				st.close();						
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception ig) {

			}

		}
	}


	/**
	 * Runs only when the repository does not use the snapshot key-value column and
	 * IncludeSnapshotKvInd is 1. It creates B_SNAPSHOT_<id>_KV if it is absent, then drops and
	 * recreates the <viewName>_KV view over it.
	 */
	private void createFriendlyKVView (BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {

		PreparedStatement prepSt = null;

		try {

			MasterRepositoryObject mro = getMasterRepository (repository.getMasterRepositoryId(), bsession);
			if (!mro.getUseSnapshotKeyValueColumn()) {

				if (repository.getIncludeSnapshotKvInd() != null && repository.getIncludeSnapshotKvInd().intValue() == 1) {
					boolean kvExists = doesSnapshotKeyValueTableExist (repository.getMasterRepositoryId(), conn);
					if (!kvExists) {
						createSnapshotKVTable (repository, bsession, conn);
					}

					String viewName = mro.getMasterRepository().getTabName();
					String viewType = envMgr.getConfig ("snapshot.view.use.repo.name", "0");
					if (viewType != null && viewType.equals ("1")) { // use repo name instead of tabname
						viewName = mro.getMasterRepository().getName();
					}

					String snapKVTableName = "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue() + "_KV";
					String kvName = viewName + "_KV";

					// The view is dropped first so that CREATE VIEW does not fail on an existing
					// view. The name is escaped as a literal for the lookup and as a bracketed
					// identifier for the drop.
					String sql = "if exists(SELECT name from sysobjects where name='" + quoteLiteral (kvName) + "' and type = 'V') drop view dbo.[" + bracketName (kvName) + "];  ";				
					if (DataAccessHelper.isPostgreSQL) {
						sql = "drop view if exists \"" + quoteName (kvName) + "\";  ";
					}
					prepSt = conn.prepareStatement (sql);
					prepSt.execute();
					prepSt.close();


					sql = "CREATE VIEW dbo.[" + bracketName (kvName) + "] AS SELECT ITEM_ID as InternalRecordId, "
							+ "KeyName" + ", "
							+ "KeyRestrictedName" + ", "
							+ "KeyValue" + ", "
							+ "KeySequence"
							+ " FROM " + snapKVTableName;
					if (DataAccessHelper.isPostgreSQL) {
						sql = "CREATE OR REPLACE VIEW dbo.[" + bracketName (kvName) + "] AS SELECT ITEM_ID as InternalRecordId, "
								+ "KeyName" + ", "
								+ "KeyRestrictedName" + ", "
								+ "KeyValue" + ", "
								+ "KeySequence"
								+ " FROM " + snapKVTableName;
					}
					prepSt = conn.prepareStatement (sql);
					prepSt.execute();
					conn.commit ();

					prepSt.close();			
				}


			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception ig) {

			}

		}
	}


	/**
	 * Drops views under both the old tab name and the repository name, committing each drop, then
	 * rebuilds them through callFriendlyView.
	 */
	private void recreateFriendlyView (String oldTabName, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {

		String cmd = null;

		PreparedStatement st = null;

		try {
			cmd = "if exists (select name from sysobjects where name = '" + quoteLiteral (oldTabName) + "' and type = 'V') ";
			cmd += "drop view dbo.[" + bracketName (oldTabName) + "]";
			if (DataAccessHelper.isPostgreSQL) {
				cmd = "drop view if exists \"" + quoteName (oldTabName) + "\"";
			}

			st = conn.prepareStatement (cmd);
			st.execute();
			conn.commit();
			st.close();

			cmd = "if exists (select name from sysobjects where name = '" + quoteLiteral (repository.getName()) + "' and type = 'V') ";
			cmd += "drop view dbo.[" + bracketName (repository.getName()) + "]";
			if (DataAccessHelper.isPostgreSQL) {
				cmd = "drop view if exists \"" + quoteName (repository.getName()) + "\"";
			}

			st = conn.prepareStatement (cmd);
			st.execute();
			conn.commit();

			List <Blanguage> langList = null;
			boolean languagesUsed = false;
			// Languages are loaded only when SnapshotLangInd is 1. Otherwise langList stays null
			// and is not read.
			if ((repository.getSnapshotLangInd () != null) &&
					(repository.getSnapshotLangInd().intValue() == 1)) {
				languagesUsed = true;
			}

			if (languagesUsed) {
				AdminFacade adminFacade = AdminFacade.getNewInstance();
				langList = adminFacade.getLanguageList(bsession); 
			}

			callFriendlyView (repository, languagesUsed, langList, bsession, conn);

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

		}
	}

	/**
	 * Opens its own connection and drops every view that depends on B_SNAPSHOT_<id>. PostgreSQL
	 * finds these views through the pg_depend and pg_rewrite catalogs. Other databases use
	 * sp_depends.
	 */
	public static void dropDependentViews (BmasterRepository repository, Bsession bsession) throws Exception {
		

		CallableStatement cmd = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection ();
			Connection conn = customConnection.getConnection();


			if (DataAccessHelper.isPostgreSQL) {
				String cmdSql = "SELECT distinct dependent_view.relname as dependent_view "
						+ "FROM pg_depend "
						+ "JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid "
						+ "JOIN pg_class as dependent_view ON pg_rewrite.ev_class = dependent_view.oid "
						+ "JOIN pg_class as source_table ON pg_depend.refobjid = source_table.oid "
						+ "JOIN pg_attribute ON pg_depend.refobjid = pg_attribute.attrelid "
						+ "    AND pg_depend.refobjsubid = pg_attribute.attnum "
						+ "JOIN pg_namespace dependent_ns ON dependent_ns.oid = dependent_view.relnamespace "
						+ "JOIN pg_namespace source_ns ON source_ns.oid = source_table.relnamespace "
						+ "WHERE source_table.relname ilike ? "
						+ "AND pg_attribute.attnum > 0 ";
				cmd = conn.prepareCall (cmdSql);
				cmd.setString(1, "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue());

				boolean hasResultSet = cmd.execute();
				if (hasResultSet) {
					rs = cmd.getResultSet();
					while (rs.next()) {
						String name = rs.getString(1);
						
						String sql = "drop view if exists \"" + quoteName (name) + "\"";
						st = conn.prepareStatement (sql);
						st.execute();
						conn.commit();
					}		
				}
			} else {

				String cmdSql = "{? = call dbo.sp_depends(?)}";
				cmd = conn.prepareCall (cmdSql);
				cmd.registerOutParameter(1, java.sql.Types.INTEGER);
				cmd.setString(2, "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue());

				boolean hasResultSet = cmd.execute();
				if (hasResultSet) {
					rs = cmd.getResultSet();
					while (rs.next()) {
						String name = rs.getString(1);
						String type = rs.getString(2);

						// sp_depends lists every kind of dependent object. Only rows typed "view"
						// are dropped.
						if (type.equalsIgnoreCase ("view")) {

							String sql = "";
							try {
								int dotPos = name.indexOf(".");
								// Only the part after the first dot is bracketed: dbo.my]view
								// becomes dbo.[my]]view].
								if (dotPos > 0) {
									String first = name.substring(0, dotPos);
									name = first + ".[" + bracketName (name.substring(dotPos + 1)) + "]"; 
								}

								sql = "drop view " + name;
								st = conn.prepareStatement (sql);
								st.execute();
								conn.commit();
							} catch (Exception e) {

								// A failed drop is printed and skipped, so the remaining views are
								// still attempted.
								System.out.println ("error attempting to drop view: " + sql);

							}
						}
					}		
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (cmd != null) {
					cmd.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (st != null) {
					st.close ();
				}
			} catch (Exception ig) {

			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal ();
				}
			} catch (Exception ig) {
				// Unlike the other close failures, a failure to release the connection is
				// rethrown.
				throw ig;
			}			
		}


	}


	/**
	 * The first matching rule decides, in this order: a type mismatch; an attribute becoming
	 * repeatable while the column precision is under 100000; a column that was repeatable and no
	 * longer is, with precision over 100000; a VARCHAR size mismatch; a DECIMAL precision or scale
	 * mismatch.
	 */
	private static boolean shouldAlterSnapshotColumn(ResultSetMetaData rsMetadata, int i, BformatAttr foundFa, String columnTypeName,
			int columnPrecision, int columnScale, 
			boolean isCurrentlyRepeatable,
			HashMap<Long,Long> indexedFAmap,
			Bsession bsession) throws Exception {

		boolean different = false;

		String varcharLeaveAloneSizeStr = envMgr.getConfig ("snapshot.varchar.leave.alone.max", "250");
		String snapshotProfileSyncStr = envMgr.getConfig ("snapshot.profile.sync", "true");
		
		boolean snapshotProfileSync = true;
		if (snapshotProfileSyncStr.trim().equalsIgnoreCase ("false")) {
			snapshotProfileSync = false;
		}

		
		// A non-numeric snapshot.varchar.leave.alone.max throws NumberFormatException.
		int varcharLeaveAloneSize = (new Long (varcharLeaveAloneSizeStr)).intValue();
		
		boolean changingToRepeatable = false;
		if (foundFa.getRepeatableInd() != null && foundFa.getRepeatableInd().intValue() == 1) {
			changingToRepeatable = true;
		}
		boolean isIndexed = false;
		if (indexedFAmap.containsKey (foundFa.getFormatAttrId())) {
			isIndexed = true;
		}
		
		int columnType = rsMetadata.getColumnType(i);
		
		String faColType = foundFa.getDataType();
		// If the data type is missing, the attribute is reloaded. The size, precision and scale
		// checks below then read from the reloaded object.
		if (faColType == null) {
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			foundFa = profileFacade.getFormatAttr (foundFa.getFormatAttrId(), bsession);
			faColType = foundFa.getDataType();			
		}

		// Maps the JDBC column type into the profile's type names so it can be compared with
		// faColType.
		String dbColType = DataAccessHelper.convertColumnDataType(columnType, faColType);
		
		if (!dbColType.equalsIgnoreCase(faColType)) {
			different = true;
		} else if (changingToRepeatable && columnPrecision < 100000) {
			different = true;
		} else if (isCurrentlyRepeatable && (! changingToRepeatable) && columnPrecision > 100000) {
			different = true;
		} else if (dbColType.equals ("VARCHAR") && columnPrecision != foundFa.getAttributeSize().intValue()) {
			if (snapshotProfileSync) { // always force the column to the profile size
	  			different = true;
			} else if (foundFa.getAttributeSize().intValue() < varcharLeaveAloneSize) {
	  			different = true;
			} else if (isIndexed) {
	  			different = true;
			} else if (
					(columnPrecision < varcharLeaveAloneSize) && 
					(foundFa.getAttributeSize().intValue() >= DataAccessHelper.getMaxVarcharLength())
					) {
	  			different = true;
			}
		} else if (dbColType.equals ("DECIMAL")) {
			// A null precision or scale counts as 0. DECIMAL(10,0) therefore matches an attribute
			// with neither value set only if the column precision is 0.
			int faPrecision = 0;
			int faScale = 0;
			if (foundFa.getAttributePrecision() != null) {
				faPrecision = foundFa.getAttributePrecision().intValue();	
			}
			if (foundFa.getAttributeScale() != null) {
				faScale = foundFa.getAttributeScale().intValue();
			}
			if (columnPrecision != faPrecision ||
					columnScale != faScale) {
				different = true;
			}
		}

		return different;
	}
	
	

	
	public void deleteSnapshotTable (Long repositoryId) throws Exception {
		
		getLogger().log (Level.FINE, "Enter - repository ID: " + repositoryId);
		CustomDbConnection customConnection = null;
		try {
			getLogger().log (Level.FINE, "Enter");
			customConnection = new CustomDbConnection ();			
			Connection conn = customConnection.getConnection();

			String ifExistsStr = "";
			String cascadeStr = "";
			// On PostgreSQL, IF EXISTS tolerates tables that are already gone, and CASCADE also
			// drops dependent views.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
				cascadeStr = " CASCADE";
			}
			
			// Drops the key-value table first, then the main table, then the validation table.
			String sql = "DROP TABLE " + ifExistsStr + "B_SNAPSHOT_" + repositoryId + "_KV" + cascadeStr;
			PreparedStatement stmt = conn.prepareStatement (sql);
			stmt.execute();
			stmt.close ();

			sql = "DROP TABLE " + ifExistsStr + "B_SNAPSHOT_" + repositoryId + cascadeStr;
			stmt = conn.prepareStatement (sql);
			stmt.execute();
			conn.commit ();
			stmt.close ();

			sql = "DROP TABLE " + ifExistsStr + "B_SNAP_VALIDATION_" + repositoryId + cascadeStr;
			stmt = conn.prepareStatement (sql);
			stmt.execute();
			stmt.close ();
		}catch (Exception e) {
			
		} finally {
			if (customConnection != null) {
				customConnection.closeIfLocal ();			
			}
		}

		getLogger().log (Level.FINE, "Exit");
	}	
	
}
