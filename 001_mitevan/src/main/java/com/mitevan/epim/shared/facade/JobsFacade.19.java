package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private int firstTimeSyncInSQLServer(List<BrepositoryFmtAttrMapping> fmtAttrMappingList,
			BmasterRepository masterRep,
			HashMap<String, BviewColumn> viewColMap,
			String viewName, long numberOfItems, int syncInBatchSize,
			Long jobId, BjobHistory syncInHistoryVO, Session s,
			Transaction trx, String taxNodeValue,
			ImportOptionsObj importOptions, Connection conn,
			PrintWriter logFileWriter, String fullLogFileName, Bsession bsession)
			throws Exception {
		int tpId = masterRep.getBtradingPartnerByOwnerTradingPartnerId()
				.getTradingPartnerId().intValue();
		int codeSetId = 0;
		int numPriKeys = 0;

		boolean abortFlag = false;
		String xmlElements = "\n(Select ";
		String priKeyString = "";
		String priKeyGrpStr = "";
		boolean firstPriKey = true;
		ArrayList<BviewColumn> priKeyCols = new ArrayList<BviewColumn>();

		// The unit description column is only used when the derive indicator
		// digit is set and a unit description attribute is mapped.
		String unitDescColName = "null";
		String pkColOrderString = "";

		ArrayList<?> unitDescInfoList = getUnitDescColName(fmtAttrMappingList);

		HashMap<Long, Long> linkRelSync = importOptions.getLinkRelSync();
		
		importOptions.getTabColInfo();
		
		Iterator<?> famIter = fmtAttrMappingList.iterator();
		// Unit description data is used only when the derive digit is above zero and a mapping was
		// found. Index 0 holds the column name and index 1 holds the code set id as a Long.
		if (masterRep.getDeriveIndicatorDigitInd() != null
				&& masterRep.getDeriveIndicatorDigitInd().intValue() > 0
				&& unitDescInfoList.size() > 0) {
			unitDescColName = (String) unitDescInfoList.get(0);
			codeSetId = ((Long) unitDescInfoList.get(1)).intValue();
		}// if

		String tpGTINPrefix = masterRep
				.getBtradingPartnerByOwnerTradingPartnerId().getGtinPrefix();

		String startSeqStr = getSqlServerStartingSequenceValue(tpId, conn);

		boolean sequencePriKey = false;
		boolean haveSequenceAttr = false;
		int startSequence = 0;
		// A null or non-numeric start value leaves the offset at 0, so the sequence input becomes
		// (P1.ID+0).
		try {
			startSequence = new Long(startSeqStr).intValue();
		} catch (Exception ignored) {
		}

		
		while (famIter.hasNext()) {
			BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) famIter
					.next();
			BformatAttr formatAttr = (BformatAttr) fmtAttrMapping
					.getBformatAttr();
			// View columns are keyed as F_<format attribute id>, e.g. id 42 gives F_42.
			String name = "F_" + formatAttr.getFormatAttrId().intValue();
			int pkeySeqNum = 0;
			String formatAttrDataType = formatAttr.getDataType();
			BviewColumn viewCol = (BviewColumn) viewColMap.get(name);

			pkeySeqNum = getPKeySeqNum(formatAttr);
			boolean isIntPriKey = false;
			if (formatAttr.getDataType().contains("INT"))
				isIntPriKey = true;
			// determine the primary keys
			if (pkeySeqNum > 0) {
				numPriKeys++;

				String pStr = name;

				// strip leading zeros from integer key values
				if (isIntPriKey) {
					// Strips leading zeros. For '00123', PATINDEX finds the first non-'0' at
					// position 3, giving '123'. The appended '.' makes an all-zero value such as
					// '000' match at position 4, giving ''.
					pStr = "SUBSTRING(" + name
							+ ", PATINDEX('%[^0]%', " + name
							+ "+'.'), LEN(" + name + "))";
				}
				if (EPIMUtility.isSeqGenFormatAttr(formatAttr)
						&& masterRep.getAutoGtinInd().intValue() == 1) {
					// if the ID is not in the view, then we will just supply a ''
					if (!attrIsInView(viewCol)) {
						pStr = "''";
					}
					sequencePriKey = true;
					haveSequenceAttr = true;
					pStr = getSequenceProcCall(masterRep, pStr,
							unitDescColName, tpGTINPrefix, tpId, codeSetId,
							false, "(P1.ID+" + startSequence + ")");
				}
				
				if (attrIsInView(viewCol) || sequencePriKey) {
					if (firstPriKey) {
						priKeyString = "dbo.epim_convert_xml_special_chars("
								+ pStr + ") as " + "PK_COL_" + pkeySeqNum;

						// Only columns that exist in the view go into the GROUP BY list. A
						// sequence-only key has no source column.
						if (attrIsInView(viewCol)) {
							priKeyGrpStr = name;
						}

						pkColOrderString = "PK_COL_" + pkeySeqNum;
						firstPriKey = false;
					} else {
						priKeyString = priKeyString
								+ ", dbo.epim_convert_xml_special_chars("
								+ pStr + ") as " + "PK_COL_" + pkeySeqNum;

						if (attrIsInView(viewCol)) {
							priKeyGrpStr = priKeyGrpStr + ", " + name;
						}
						pkColOrderString = pkColOrderString + ", " + "PK_COL_"
								+ pkeySeqNum;
					}
				}
			}

			// This may add null for a key attribute that is absent from the view.
			if (pkeySeqNum > 0) {
				priKeyCols.add(viewCol);
			}

			// if an attribute is found in the view
			if (attrIsInView(viewCol)) {
				if (EPIMUtility.isSeqGenFormatAttr(formatAttr)
						&& masterRep.getAutoGtinInd().intValue() == 1) {
					haveSequenceAttr = true;
					xmlElements = addCommaIfNeeded(xmlElements)
							+ getSequenceProcCall(masterRep, name,
									unitDescColName, tpGTINPrefix, tpId,
									codeSetId, false, "(P1.ID+"
											+ startSequence + ")") + " as \""
							+ name + "\"";
				} else {
					String partialValue = name;
					// wrap media and boolean values in their conversion functions
					if (formatAttrDataType.equals("MEDIA"))
						partialValue = "dbo.epim_convert_media_value("+name+")";
					else if (formatAttrDataType.equals("BOOLEAN"))
						partialValue = "dbo.epim_convert_boolean_value("+name+")";


					// The default replaces a null source value. Single quotes are stripped because
					// the default is embedded as a SQL literal.
					if (viewCol.getDefaultValue() != null) {

						String dv = EPIMUtility.parseDefaultValue(
								viewCol.getDefaultValue(), bsession);
						if (formatAttrDataType.equals("MEDIA")) {
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_null_value("
									+ partialValue + ","
									+ "dbo.epim_convert_media_value('"
									+ stripSingleQuotes(dv) + "')) as \""
									+ name + "\"";
						} else if (isDateTime(formatAttrDataType)
								&& sourceColIsTimestamp(conn, syncInHistoryVO.getBjob().getBview().getFqname(), partialValue)) {
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_null_value(CONVERT(VARCHAR(19), "
									+ partialValue
									+ ", 101) + ' ' + CONVERT(VARCHAR(19), "
									+ partialValue
									+ ", 108) as "
									+ partialValue
									+ ","
									+ "'"
									+ stripSingleQuotes(dv)
									+ "') as \""
									+ name + "\"";
						} else if (formatAttrDataType.equalsIgnoreCase("VARCHAR"))
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_null_value(dbo.epim_convert_xml_special_chars("
									+ partialValue + ")," + "'"
									+ stripSingleQuotes(dv) + "') as \"" + name
									+ "\"";
						else
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_null_value("
									+ partialValue + "," + "'"
									+ stripSingleQuotes(dv) + "') as \"" + name
									+ "\"";
					} else {
						if (formatAttrDataType.equals("MEDIA")
								||  formatAttrDataType.equals("BOOLEAN"))
							xmlElements = addCommaIfNeeded(xmlElements)
									+ partialValue +" as \""
									+ name + "\"";
						else if (isDateTime(formatAttrDataType)
								&& sourceColIsTimestamp(conn, viewName, partialValue)) {
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "CONVERT(VARCHAR(19), " + partialValue
									+ ", 101) + ' ' + CONVERT(VARCHAR(19), "
									+ partialValue + ", 108) as \""
									+ name + "\"";
						} else if (formatAttrDataType.equalsIgnoreCase("VARCHAR"))
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_xml_special_chars("
									+ name + ") as \"" + name + "\"";
						else
							xmlElements = addCommaIfNeeded(xmlElements)
									+ name + " as \"" + name + "\"";
					}
				}
				// Rewrites the first occurrence of the column name so integer keys also lose
				// leading zeros inside the XML.
				if (pkeySeqNum > 0 && isIntPriKey)
					xmlElements = xmlElements.replaceFirst(
							name,
							"SUBSTRING("
									+ name
									+ ", PATINDEX('%[^0]%', "
									+ name
									+ "+'.'), LEN(" + name + "))");
			} else if (EPIMUtility.isSeqGenFormatAttr(formatAttr)
					&& masterRep.getAutoGtinInd().intValue() == 1) {
				haveSequenceAttr = true;
				xmlElements = addCommaIfNeeded(xmlElements)
						+ getSequenceProcCall(masterRep, "''",
								unitDescColName, tpGTINPrefix, tpId,
								codeSetId, true, "(P1.ID+" + startSequence
										+ ")") + " as \"" + name + "\"";
			} else {
				// When the attribute is not in the view, the view column default is used first,
				// then the mapping default. With neither, no element is emitted.
				if (viewCol != null && viewCol.getDefaultValue() != null) {
					String dv = EPIMUtility.parseDefaultValue(
							viewCol.getDefaultValue(), bsession);
					if (formatAttrDataType.equals("MEDIA"))
						xmlElements = addCommaIfNeeded(xmlElements)
								+ "dbo.epim_convert_media_value('"
								+ (stripSingleQuotes(dv)) + "') as \"" + name
								+ "\"";
					else
						xmlElements = addCommaIfNeeded(xmlElements) + "'"
								+ (stripSingleQuotes(dv)) + "' as \"" + name
								+ "\"";
				} else {
					if (fmtAttrMapping.getAttrDefault() != null) {
						String dv = EPIMUtility.parseDefaultValue(
								fmtAttrMapping.getAttrDefault(), bsession);
						if (formatAttrDataType.equals("MEDIA"))
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "dbo.epim_convert_media_value('"
									+ (stripSingleQuotes(dv)) + "') as \""
									+ name + "\"";
						else
							xmlElements = addCommaIfNeeded(xmlElements)
									+ "'" + (stripSingleQuotes(dv))
									+ "' as \"" + name + "\"";
					}

				}
			}

		}

		// Correlated subquery that yields one XML document per item, rooted at Item.
		xmlElements += " from " + viewName + " (nolock) P2";
		if (haveSequenceAttr) {
			xmlElements += ", " + viewName + "_IDENT (nolock) ";
		}

		xmlElements += " WHERE P2.ID = P1.ID";

		if (haveSequenceAttr) {
			xmlElements += " and epimv_id = (P1.ID+0)";
		}

		xmlElements += " FOR XML PATH(''), root ('Item')) as attr_data";

		// Pads the select and column lists to exactly five key columns with NULL. The numbering
		// starts at numPriKeys+1, so it relies on the key sequence numbers being 1..numPriKeys.
		// For example, 2 keys add NULL as PK_COL_3..PK_COL_5.
		if (numPriKeys < 5) {
			for (int i = numPriKeys; i < 5; i++) {
				priKeyString = addCommaIfNeeded(priKeyString) + " NULL as "
						+ "PK_COL_" + (i + 1);
				pkColOrderString = addCommaToPkOrderStrIfNeeded(pkColOrderString)
						+ " PK_COL_" + (i + 1);
			}
		}

		// generate the identity values for the sequence generated attributes
		
		if (haveSequenceAttr) {
			// Fills the viewName_IDENT table that both FROM clauses join on epimv_id. It is
			// committed before any batch runs and dropped only after all batches.
			String cmd = "{call epim_generate_first_time_sync_identities(?,?,?,?)}";

			if (tpGTINPrefix == null)
				tpGTINPrefix = "";

			CallableStatement stmt = conn.prepareCall(cmd);
			stmt.setString(1, viewName);
			stmt.setInt(2, tpId);
			// numberOfItems is narrowed to int here.
			stmt.setInt(3, new Long(numberOfItems).intValue());
			stmt.setString(4, tpGTINPrefix);

			stmt.execute();
			stmt.close();
			conn.commit();
		}

		String msgId = envMgr.getConfig("dsn.syncData.defaultMsgId");
		String transId = envMgr.getConfig("dsn.syncData.defaultTransId");
		String stateUpdateMsg = envMgr.getConfig("dsn.syncData.defaultStateUpdateMsg");
		String externalSessionInfo = bsession.getExternalSessionInfo();
		String statusColStr = "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE,";

		if (externalSessionInfo != null)
			statusColStr += "EXTERNAL_SESSION_INFO,";


		// take the master rep and slam in the column names for the results of
		// the select
		String insertStr =  composeFirstTimeSyncInsertStr(statusColStr, pkColOrderString,
				masterRep.getMasterRepositoryId().intValue(), externalSessionInfo, msgId, transId,
				bsession.getBuser().getUserId().intValue(), stateUpdateMsg, priKeyString,
				bsession.getSecurityContextValue());


		// construct the next part of the select stmt
		String fromClause = " from " + viewName + " (nolock) P1";
		if (haveSequenceAttr) {
			fromClause += ", " + viewName + "_IDENT (nolock) ";
		}

		fromClause = fromClause + " WHERE P1.ID >= x";

		if (haveSequenceAttr) {
			fromClause += " and epimv_id = (P1.ID+0)";
		}

		// GROUP BY must include the key columns and identity_val because the select list uses them
		// outside any aggregate.
		fromClause = fromClause + " group by P1.ID ";

		if (priKeyGrpStr != null && priKeyGrpStr.length() > 1)
			fromClause = fromClause + ", " + priKeyGrpStr;

		if (haveSequenceAttr) {
			fromClause += ",identity_val ";
		}

		fromClause += " order by P1.ID";


		int topNum = syncInBatchSize; // num records to get
		int beginRow = 1;
		// Built once for the log line. Each loop pass rebuilds it with its own start row.
		String finalSql = composeFinalFirstTimeSyncInsertStr ( insertStr, xmlElements, fromClause, statusColStr, pkColOrderString,
				topNum,  beginRow);


		// For example, 1200 items with batch size 500 gives 3 passes. An exact multiple such as
		// 1000/500 still gives 3 passes. A batch size of zero throws ArithmeticException.
		long loopTimes = numberOfItems / syncInBatchSize + 1;
		int processingCount = 0;


		getLogger().info(finalSql);

		PreparedStatement prepSt1 = null;

		for (long i = 0; i < loopTimes; i++) {
			finalSql = composeFinalFirstTimeSyncInsertStr ( insertStr, xmlElements, fromClause, statusColStr, pkColOrderString,
					(i + 1) * syncInBatchSize, i * syncInBatchSize + 1);

			prepSt1 = conn.prepareStatement(finalSql);
			int paramIdx = 1;
			// Parameters are bound in the order of the "?" markers in
			// composeFirstTimeSyncInsertStr: the optional external session info, then message id,
			// transaction id and state update message.
			if (externalSessionInfo != null)
				prepSt1.setString(paramIdx++, externalSessionInfo);
			prepSt1.setString(paramIdx++, msgId);
			prepSt1.setString(paramIdx++, transId);
			prepSt1.setString(paramIdx++, stateUpdateMsg);

			// limit each batch to the batch size
			prepSt1.setMaxRows(syncInBatchSize);
			// check if its time to stop processing
			abortFlag = checkAbortStatus(jobId);
			if (abortFlag)
				break;

			// History written here counts only the batches already finished. The abort check above
			// runs first, so an abort leaves processingCount at the completed batches, and that is
			// saved after the loop.
			if (i > 0) { // update every time except first
				syncInHistoryVO.setNumInserts(new Long(processingCount));
				syncInHistoryVO.setProcessingCount(new Long(processingCount));
				trx = s.beginTransaction();
				s.saveOrUpdate(syncInHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			// Each batch insert is committed separately, so a failure keeps the earlier batches.
			trx = s.beginTransaction();
			prepSt1.execute();

			DataAccessHelper.commitHibernateTrx(trx);

			// With 1200 items and size 500, the count reads 500, then 1000, then 1200 on the last
			// pass. When there are fewer items than the batch size, it is set straight to
			// numberOfItems.
			if (numberOfItems >= syncInBatchSize
					&& i != (loopTimes - 1)) {
				processingCount += syncInBatchSize; // batch size
			} else {
				// last batch, or fewer items than the batch size
				processingCount = (int) numberOfItems;
			}

		} // for loop

		if (prepSt1 != null)
			prepSt1.close();

		// update the processing count with the number of items we just inserted
		numberOfItems = processingCount;

		// update history with insert counts
		syncInHistoryVO.setNumInserts(new Long(numberOfItems));
		syncInHistoryVO.setProcessingCount(new Long(numberOfItems));

		trx = s.beginTransaction();
		s.saveOrUpdate(syncInHistoryVO);
		DataAccessHelper.commitHibernateTrx(trx);

		if (haveSequenceAttr) {
			String cmd = "{call epim_drop_plt(?)}";
			CallableStatement stmt = conn.prepareCall(cmd);
			stmt.setString(1, viewName + "_IDENT");
			stmt.execute();
			stmt.close();
		}
		
		// Link relationships are handled only after every item is inserted and the identity table
		// is dropped.
		if (linkRelSync != null) {
			trx = s.beginTransaction();
			syncInHandleLinkRelationships(linkRelSync, masterRep,
					priKeyCols, taxNodeValue, conn, bsession);

			DataAccessHelper.commitHibernateTrx(trx);
		}
		
		// Returns the number of key attributes, not the number of rows inserted.
		return numPriKeys;
	}
	
	// insertStr + xmlElements + fromClause
	private static String composeFinalFirstTimeSyncInsertStr (String insertStr, String xmlElements, String fromClause,
			String statusColStr, String pkColOrderString, long topNum, long beginRow ) throws Exception
	{
		String sql = insertStr + xmlElements + fromClause;
		String beginRowClause = "WHERE P1.ID >= "+beginRow;
		// Only the lower bound is filled in per pass. For example, pass i=2 with batch size 500
		// gives "WHERE P1.ID >= 1001". The placeholder "WHERE P1.ID >= x" sits only in fromClause,
		// and fromClause comes after insertStr and xmlElements, whose "WHERE P2.ID = P1.ID" does
		// not match it.
		sql = sql.replaceFirst("WHERE P1.ID >= x", beginRowClause);
		
		return sql;
	}

	private static String composeFirstTimeSyncInsertStr(
			String statusColStr, String pkColOrderString, int repoId, String externalSessionInfo,
			String msgId, String transId, int userId,
			String stateUpdateMsg, String priKeyString, long securityContextValue) throws Exception
	{
		// The column list must line up one-to-one with the SELECT list built below. The list ends
		// with a trailing comma so that the xmlElements subquery, appended next, supplies
		// ATTR_DATA.
		String insertStr = "INSERT into B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID,HAS_ERROR_IND,IS_DUPLICATE,SYNC_ACTION,SYNC_ACTION_DELETE,"
				+ statusColStr
				+ "MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,CREATION_DATETIME,CREATED_BY,"
				+ "ATTR_LAST_UPDATE_DATETIME,ATTR_LAST_UPDATE_BY,STATE_UPDATE_MSG,MODIFY_ACTION,"
				+ pkColOrderString + ", PLT_ITEM_ID, SECURITY_CONTEXT_VALUE, ATTR_DATA) " + "SELECT "
				+ +repoId + " as REPOSITORY_ID," + -1 + " as HAS_ERROR_IND,"
				+ "0 as IS_DUPLICATE," + "0 as SYNC_ACTION,"
				+ "0 as SYNC_ACTION_DELETE," + 1
				+ " as RECORD_STATE," + 0 + " as PRODUCTION_STATE,"
				+ "" + 0 + " as WORKFLOW_STATE";

		if (externalSessionInfo != null)
			insertStr += ",? as EXTERNAL_SESSION_INFO";

		insertStr += ","
				+ "? as MESSAGE_ID,"
				+ "? as TRANSACTION_ID,"
				+ DataAccessHelper.getDateSQL() + " as STATE_UPDATE_TIME,"
				+ DataAccessHelper.getDateSQL() + " as CREATION_DATETIME,"
				+ +userId + " as CREATED_BY,"
				+ DataAccessHelper.getDateSQL() + " as ATTR_LAST_UPDATE_DATETIME,"
				+ +userId + " as ATTR_LAST_UPDATE_BY,"
				+ "? as STATE_UPDATE_MSG," + "'"
				+ "create" + "' as MODIFY_ACTION,"
				+ priKeyString + ",ID as PLT_ITEM_ID," +securityContextValue
				+ " as SECURITY_CONTEXT_VALUE,";
				
		return insertStr;
	}
	
	
	
}
