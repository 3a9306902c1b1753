package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryFacade extends BaseFacade {

	public String constructCreateTableSQL(Long repositoryId, ArrayList<?> cols, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "CREATE TABLE B_SNAPSHOT_" + repositoryId + " (";
		// Whatever constructSnapshotDataLastUpdateSql returns follows "NOT NULL," directly. It
		// must be one column definition with no trailing comma, because every later part starts
		// with ", ".
		sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL," + constructSnapshotDataLastUpdateSql();
		if (cols != null && cols.size() > 0) {
			Iterator<?> colIter = cols.iterator();
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			getLogger().log(Level.FINE, "\nNEW Columns:");
			while (colIter.hasNext()) {
				Object obj = colIter.next();
				if (obj != null) {
					BformatAttr col = null;
					// The list may mix repository mappings and plain attributes; null entries are
					// skipped.
					if (obj instanceof BrepositoryFmtAttrMapping) {
						col = ((BrepositoryFmtAttrMapping) obj).getBformatAttr();
					} else {
						col = (BformatAttr) obj;
					}
					String colSql = constructColumnSql(col, maxCharSize, bsession);
					// Column SQL that is null or a single character adds no column.
					if (colSql != null && colSql.length() > 1) {
						sql += ", " + colSql;
					}
				}
			}
		}
		sql += ", PRIMARY KEY (" + "ITEM_ID" + "))";
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}
	
	public String constructCreateTableSQLLanguage(Long repositoryId, ArrayList<?> cols, Blanguage lang, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "";
		if (lang != null && lang.getExtension() != null) {
			// Hyphens are not allowed in unquoted table names, so repository 5 and extension
			// "en-US" give B_SNAPSHOT_5_en_US.
			sql += "CREATE TABLE B_SNAPSHOT_" + repositoryId + "_" + lang.getExtension().replace("-", "_") + " (";
			sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";
			if (cols != null && cols.size() > 0) {
				Iterator<?> colIter = cols.iterator();
				int maxCharSize = DataAccessHelper.getMaxVarcharLength();
				getLogger().log(Level.FINE, "\nNEW Columns:");
				while (colIter.hasNext()) {
					Object iterObj = colIter.next();
					BformatAttr col = null;
					if (iterObj instanceof BformatAttr) {
						col = (BformatAttr) iterObj;
					} else {
						BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
						col = rfam.getBformatAttr();
					}
					// Only attributes whose multi-language indicator is 1 get a column in the
					// language table.
					if (col.getMultiLangSupportInd() != null && col.getMultiLangSupportInd().intValue() == 1) {
						String colSql = constructColumnSql(col, maxCharSize, bsession);
						if (colSql != null && colSql.length() > 1) {
							sql += ", " + colSql;
						}
					}
				}
			}
			sql += ", PRIMARY KEY (" + "ITEM_ID" + "))";
			getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
			getLogger().log(Level.FINE, "Exit");
		}
		// Returns an empty string when lang or its extension is null.
		return sql;
	}


	public String constructCreateTableKeyValueSQL(Long repositoryId) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "CREATE TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " (";
		sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";
		sql += ", " + "KeyName" + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(255) NOT NULL";
		sql += ", " + "KeyRestrictedName" + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(255) NULL";
		sql += ", " + "KeyValue" + " " + DataAccessHelper.convertColumnDataType("VARCHAR");
		// SQL Server needs an explicit (MAX) for an unbounded VARCHAR; the other dialects use the
		// converted type without a size.
		if (DataAccessHelper.isSQLServer) {
			sql += "(MAX)";
		}
		sql += " NULL";
		sql += ", " + "KeySequence" + " " + DataAccessHelper.convertColumnDataType("INTEGER") + " NULL";
		// Each item holds at most one value per key name.
		sql += ", PRIMARY KEY (" + "ITEM_ID" + ", " + "KeyName" + "))";
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public String constructAlterAddTableSQL(Long repositoryId, BformatAttr col, Connection conn, Bsession bsession) throws Exception {
		return constructAlterAddTableSQL(repositoryId, col, conn, bsession, "");
	}

	public String constructAlterAddTableSQL(Long repositoryId, BformatAttr col, Connection conn, Bsession bsession, String ext) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
		// ext is appended as is, so callers include the separator: repository 5 with "_en-US"
		// gives B_SNAPSHOT_5_en_US. An empty ext targets the base table.
		if (ext != null && ext.trim().length() > 0) {
			sql += ext.replace("-", "_");
		}
		sql += " ADD ";
		int maxCharSize = DataAccessHelper.getMaxVarcharLength();
		String colSql = constructColumnSql(col, maxCharSize, bsession);
		if (colSql != null && colSql.length() > 1) {
			sql += colSql;
		} else {
			// An empty string means there is nothing to execute.
			sql = "";
		}
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public String constructAlterModifyTableSQL(Long repositoryId, BformatAttr col, String columnTypeName, int columnPrecision, Connection conn, Bsession bsession) throws Exception {
		return constructAlterModifyTableSQL(repositoryId, col, columnTypeName, columnPrecision, conn, bsession, "");
	}

	public String constructAlterModifyTableSQL(Long repositoryId, BformatAttr col, String columnTypeName, int columnPrecision, Connection conn, Bsession bsession, String ext)
			throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "";
		boolean canModify = false;
		String dataType = col.getDataType();
		// Only widening within the same type is done in place: the stored type must match the
		// attribute's converted type and the current precision must be below the new size. Any
		// other change drops the column and adds it again, so its data is lost.
		if (columnTypeName.equalsIgnoreCase(DataAccessHelper.convertColumnDataType(dataType)) && columnPrecision < col.getAttributeSize().intValue()) {
			canModify = true;
		}
		if (canModify) {
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
			if (ext != null && ext.trim().length() > 0) {
				sql += ext.replace("-", "_");
			}
			// SQL Server and PostgreSQL use ALTER COLUMN; other databases use MODIFY.
			if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
				sql += " ALTER COLUMN ";
			} else {
				sql += " MODIFY ";
			}
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			String colSql = constructColumnSql(col, maxCharSize, bsession);
			if (colSql != null && colSql.length() > 1) {
				sql += colSql;
			} else {
				sql = "";
			}
			if (DataAccessHelper.isPostgreSQL) {
				String fName = "F_" + col.getFormatAttrId().longValue();
				// PostgreSQL needs TYPE between the column name and its type in ALTER COLUMN, so
				// it is inserted after F_<formatAttrId>, e.g. "F_42 VARCHAR(80)" becomes "F_42
				// TYPE  VARCHAR(80)".
				sql = sql.replace(fName, fName + " TYPE ");
			}
		} else {
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
			if (ext != null && ext.trim().length() > 0) {
				sql += ext.replace("-", "_");
			}
			sql += " DROP COLUMN " + "F_" + col.getFormatAttrId();
			// The DROP runs here on the caller's connection and any failure is ignored, so a
			// missing column still proceeds to the ADD. Only the ADD statement is returned for the
			// caller to execute.
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			} catch (Exception e) {
				if (stmt != null) {
					stmt.close();
				}
			}
			sql = constructAlterAddTableSQL(repositoryId, col, conn, bsession, ext);
		}
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public boolean doesValidationSnapshotTableExist(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A failed probe is rolled back only to this savepoint, so work done earlier in the same
		// transaction is kept.
		Savepoint savepoint = conn.setSavepoint();
		try {
			// "where 1=0" returns no rows; the query only shows that the table can be read.
			String sql = "SELECT * FROM B_SNAP_VALIDATION_" + repositoryId + " where 1=0";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
		} catch (Exception e) {
			if (conn != null && savepoint != null) {
				conn.rollback(savepoint);
			}
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	public boolean doesSnapshotTableExist(Long repositoryId, Connection conn) throws Exception {
		return doesSnapshotTableExist(repositoryId, "", conn);
	}

	public boolean doesSnapshotTableExist(Long repositoryId, String ext, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String tableName = "B_SNAPSHOT_" + repositoryId;
			String sql = "SELECT * FROM " + tableName + ext.replace("-", "_") + " where 1=0";
			if (DataAccessHelper.isPostgreSQL) {
				// On PostgreSQL existence is read from pg_tables rather than by letting a query
				// fail. ilike matches case-insensitively, because unquoted table names are stored
				// in lower case.
				sql = "select tablename from pg_tables where tablename ilike '" + tableName + ext.replace("-", "_") + "'";
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
			if (DataAccessHelper.isPostgreSQL) {
				// The catalogue query always succeeds, so only a returned row means the table
				// exists.
				if (rs.next()) {
					rs.getString(1);
					if (rs.wasNull()) {
						exists = false;
					}
				} else {
					exists = false;
				}
			}
		} catch (Exception e) {
			// A failing query is taken to mean the table does not exist.
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}
	
	public boolean doesSnapshotKeyValueTableExist(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String tableName = "B_SNAPSHOT_" + repositoryId + "_KV";
			String sql = "SELECT * FROM " + tableName + " where 1=0";
			if (DataAccessHelper.isPostgreSQL) {
				sql = "select tablename from pg_tables where tablename ilike '" + tableName + "'";
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
			if (DataAccessHelper.isPostgreSQL) {
				if (rs.next()) {
					rs.getString(1);
					if (rs.wasNull()) {
						exists = false;
					}
				} else {
					exists = false;
				}
			}
			rs.close();
			stmt.close();
			// An existing key-value table may lack KeySequence; it is added in place rather than
			// recreating the table.
			if (exists && DataAccessHelper.isPostgreSQL) {
				// Add the sequence column if necessary.
				sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " ADD COLUMN IF NOT EXISTS " + "KeySequence" + " BIGINT NULL";
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				rs.close();
				stmt.close();				
			}
			else if (exists && DataAccessHelper.isSQLServer) {
				// Add the sequence column if necessary.
				boolean sequenceExists = true;
				// SQL Server has no IF NOT EXISTS for ADD column, so the column is probed with a
				// zero-row select and added only when the probe fails.
				try {
					sql = "SELECT " + "KeySequence" + " FROM B_SNAPSHOT_" + repositoryId + "_KV" + " where 1=0";
					stmt = conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					rs.close();
					stmt.close();
				} catch (Exception e) {
					sequenceExists = false;
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				}
				if (!sequenceExists) {
					sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " ADD "  + "KeySequence" + " BIGINT NULL";			
					stmt = conn.prepareStatement(sql);
					stmt.execute();
					stmt.close();
				}
			}			
		} catch (Exception e) {
			// Errors are ignored; exists keeps the value reached so far.
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	/**
	 * Returns false on every path; the effect that matters is that KEY_VALUE_JSON exists on the
	 * snapshot table afterwards.
	 */
	public boolean ensureSnapshotKeyValueColumnExists(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (DataAccessHelper.isPostgreSQL) {
			String sql;
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + " ADD COLUMN IF NOT EXISTS " + "KEY_VALUE_JSON" + " text NULL";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
		} else {
			try {
				String sql = "SELECT " + "KEY_VALUE_JSON" + " FROM B_SNAPSHOT_" + repositoryId + " where 1=0";
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				rs.close();
				stmt.close();
			} catch (Exception e) {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				// Every non-PostgreSQL database takes this branch with SQL Server type syntax. It
				// commits, while the PostgreSQL branch leaves the commit to the caller.
				String sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + " ADD " + "KEY_VALUE_JSON" + " NVARCHAR(max) NULL";
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				conn.commit();
				stmt.close();
			}

		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	/**
	 * Matches the column name F_<formatAttrId> without regard to case and returns the first match,
	 * or null when none matches or the list is null or empty.
	 */
	private static BformatAttr findSnapshotColumn(ArrayList<?> snapshotColumns, String columnName) throws Exception {
		boolean found = false;
		BformatAttr returnFa = null;
		if (snapshotColumns != null && snapshotColumns.size() > 0) {
			Iterator<?> iter = snapshotColumns.iterator();
			while (iter.hasNext() && !found) {
				Object iterObj = iter.next();
				BformatAttr fa = null;
				if (iterObj instanceof BformatAttr) {
					fa = (BformatAttr) iterObj;
				} else {
					BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
					fa = rfam.getBformatAttr();
				}
				String faName = "F_" + fa.getFormatAttrId();
				if (faName.equalsIgnoreCase(columnName)) {
					found = true;
					returnFa = fa;
				}
			}
		}
		return returnFa;
	}

	/**
	 * Crude method of checking for at least 1 record.
	 */
	private static boolean repositoryHasItems(Long repositoryId, Connection conn) throws Exception {
		boolean hasItems = false;
		int num = 0;

		// Dialects differ: rownum for the default, TOP 1 for SQL Server, limit 1 for PostgreSQL.
		// SQL Server reads ROW_NUMBER, which is 1 for the first row; the others read ITEM_ID, so
		// an item with ID 0 or less counts as no items.
		String sql = "SELECT ITEM_ID FROM " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId + " and rownum < 2";
		if (DataAccessHelper.isSQLServer) {
			sql = "SELECT TOP 1 ROW_NUMBER() OVER (ORDER BY ITEM_ID) AS ROW FROM";
			sql += " " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId;
		}
		if (DataAccessHelper.isPostgreSQL) {
			sql = "select item_id from " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId + " limit 1";
		}
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			num = rs.getInt(1);
		}
		if (rs != null) {
			rs.close();
		}
		stmt.close();
		if (num > 0) {
			hasItems = true;
		}
		return hasItems;
	}

	public void ensureValidationSnapshotTableExists(Long repositoryId, Connection conn) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		try {
			boolean vExists = doesValidationSnapshotTableExist(repositoryId, conn);
			if (!vExists) {
				long repoId = repositoryId.longValue();
				String vSql = "CREATE TABLE B_SNAP_VALIDATION_" + repoId + " (";
				vSql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL, ";
				// The trailing ", " here is what separates the last column from PRIMARY KEY.
				vSql += "Message" + " " + DataAccessHelper.convertColumnDataType("TEXT") + ", " + "ValidationDate" + " " + DataAccessHelper.convertColumnDataType("DATETIME") + ", ";
				vSql += " PRIMARY KEY (" + "ITEM_ID" + "))";
				getLogger().log(Level.FINE, "sql: " + vSql);
				stmt = conn.prepareStatement(vSql);
				stmt.execute();
				stmt.close();
				// The CREATE is committed at once, so later checks on this connection see the
				// table.
				conn.commit();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Creates the snapshot table for the repository using its relational columns.
	 * @param bsession
	 * @param repository
	 * @return
	 * @throws Exception
	 */
	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository) throws Exception {
		List<BrepositoryFmtAttrMapping> snapshotColumns = getMasterRepoRelationalColumns(repository.getMasterRepositoryId(), bsession);
		// The cast requires the returned list to be an ArrayList; any other List type throws
		// ClassCastException.
		return storeSnapshotTable(bsession, repository, (ArrayList<?>) snapshotColumns);
	}

	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns) throws Exception {

		HashMap<Long, ?> currentRepeatableColumnMap = null;
		// Both shorter overloads pass "2" as the fourth argument.
		return storeSnapshotTable(bsession, repository, snapshotColumns, Integer.toString(2), currentRepeatableColumnMap);
	}

	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<BformatAttr> snapshotColumns, HashMap<Long, ?> currentRepeatableColumnMap)
			throws Exception {
		return storeSnapshotTable(bsession, repository, snapshotColumns, Integer.toString(2), currentRepeatableColumnMap);
	}

	public void createSnapshotLanguageExtTable(Long repoId, ArrayList<?> snapshotColumns, Blanguage lang, Bsession bsession, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			String sql = constructCreateTableSQLLanguage(repoId, snapshotColumns, lang, bsession);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			// Committed right after creation so the table exists before any rows are written.
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

}
