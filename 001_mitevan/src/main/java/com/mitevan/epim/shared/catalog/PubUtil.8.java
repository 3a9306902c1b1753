package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class PubUtil {
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
	protected static EPIMLogger logger = PubUtil.logManager.getLogger("com.mitevan.epim.io"); 
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	public static int MAX_ITEM_NUM_TO_FETCH = 1000;
	private static int EXCEL_ROW_LIMIT = 1048575;	
	
	/**
	 * Clears the info for this node and then recurses through its child, parents and extended
	 * nodes. Accessory nodes and their reverse nodes are visited only when isAccessory is false.
	 * Recursion stops at any node without link info or item info.
	 */
	public void clearItemInfo(PubRepLinkrelNode node, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, boolean isAccessory) {
		if (node == null)
			return;
		BpubCmRepLinkrel linkrel = node.getPubCmRepLinkrel();
		if (repLinkRelInfoHash == null || linkrel == null) return;
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
		if (repLinkrelInfoObj == null) return;
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
		if (itemInfo == null) return;
		itemInfo.clearPubItemInfoObj(true);
		clearItemInfo(node.getChildNode(), repLinkRelInfoHash, isAccessory);
		if (! isAccessory) {
			Iterator<PubRepLinkrelNode> iter = node.getAccessoryLinkNodeList().iterator();
			PubRepLinkrelNode accNode;
			while (iter.hasNext()) {
				accNode = iter.next();
				clearItemInfo(accNode, repLinkRelInfoHash, isAccessory);
				
				clearItemInfo(accNode.getReverseAccessoryLinkNode(), repLinkRelInfoHash, isAccessory);
			}
		}
		if (node.getParentLinkNodeList() != null) {
			Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
			PubRepLinkrelNode parentNode;
			while (iter.hasNext()) {
				parentNode = iter.next();
				clearItemInfo(parentNode, repLinkRelInfoHash, isAccessory);
			}
		}
		if (node.getExtenedLinkNodeList() != null) {
			Iterator<PubRepLinkrelNode> iter = node.getExtenedLinkNodeList().iterator();
			PubRepLinkrelNode extNode;
			while (iter.hasNext()) {
				extNode = iter.next();
				clearItemInfo(extNode, repLinkRelInfoHash, isAccessory);
			}
		}
	}
	
	/**
	 * Every entry must carry both a main and an accessory item info, since both are cleared
	 * without a null check.
	 */
	public void clearItemInfo(HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) {
		if (repLinkRelInfoHash == null) return;
		Iterator<String> iter = repLinkRelInfoHash.keySet().iterator();
		String shortName;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		while (iter.hasNext()) {
			shortName = iter.next();
			repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			itemInfo = repLinkrelInfoObj.getMainItem();
			itemInfo.clearPubItemInfoObj(false);
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
			itemInfo.clearPubItemInfoObj(false);
		}
	}
	
	/**
	 * Returns false only when, with stored parents reused, a parent node with a filter condition
	 * has no parents. Every other path returns true.
	 */
	private boolean getParentItems(CustomRepositoryItem curItem, PubRepLinkrelNode pubRepLinkrelNode,
			PublishJobSettingObj jobSettingObj, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, 
			boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, 
			boolean allNodeOnParentList, Bsession bsession) throws CatalogException, Exception { 
		if (pubRepLinkrelNode == null || pubRepLinkrelNode.getParentLinkNodeList() == null) return true;
		
		// With no current item, the cached info for this node and every node reachable from it is
		// cleared. This way no earlier item's values remain for this pass.
		if (curItem == null) {
			clearItemInfo(pubRepLinkrelNode, repLinkRelInfoHash, isAccessory);
			return true;
		}
		
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		
		Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getParentLinkNodeList().iterator();
		BpubCmRepLinkrel parentLinkrel;
		List<CustomRepositoryItem> linkedItems;
		CustomRepositoryItemList parentItemList;
		BlinkRelationship linkRelationship;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		PubRepLinkrelNode parentPubRepLinkrelNode;
		while (iter.hasNext()) {
			parentPubRepLinkrelNode = iter.next();
			parentLinkrel = parentPubRepLinkrelNode.getPubCmRepLinkrel();
			linkRelationship = parentPubRepLinkrelNode.getLinkToUse();
			repLinkrelInfoObj = repLinkRelInfoHash.get(parentLinkrel.getShortName());
			itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			if (itemInfo == null) continue;
			linkedItems = null;
			
			// The first pass fetches parents and stores them on the info object. A pass with
			// allNodeOnParentList set reads that stored list instead of fetching again.
			if (! allNodeOnParentList) {			
				parentItemList = rlf_.getLinkedParentItemList(
						curItem, linkRelationship, 
						parentPubRepLinkrelNode.getXmlAttrUserPreference(), false, 
						null, parentPubRepLinkrelNode.getTextSearchConfigList(),
						parentPubRepLinkrelNode.getSavedSetListAsSavedSet(),
						pubSpecObj.getPendingAsOfDate(), false, bsession);
				// Fetched parents are kept only when no pending-as-of date is set, and they get
				// pending request values applied first. Otherwise the node's linked list is set to
				// null.
				if (pubSpecObj.getPendingAsOfDate() == null && parentItemList != null) {
					pendingRequestFacade.applyPendingValueToItemList(parentItemList.getItemsCustomRepostoryItemList(), 
							jobSettingObj.getPendingRequestJobObjSetId(),	bsession);
					linkedItems = parentItemList.getItemsCustomRepostoryItemList();
				}
				itemInfo.setLinkedItemList(linkedItems);
			} else {
				linkedItems = itemInfo.getLinkedItemList();
			}
			// When parents are reused, an empty list ends the whole search at once, and later
			// parent nodes are not visited. The result is false only if that parent node has a
			// filter condition. When parents are fetched, an empty list just skips the recursion.
			if (linkedItems == null || linkedItems.size() == 0) {
				if (allNodeOnParentList) {
					if (nodeHasFilterCondition(parentPubRepLinkrelNode))
						return false;
					else
						return true;
				}
			} else {
				boolean parentSearchOk;
				Iterator<CustomRepositoryItem> iter2 = linkedItems.iterator();
				CustomRepositoryItem parentItem;
				while (iter2.hasNext()) {
					parentItem = iter2.next();
					BmasterRepository repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository();
					storePublicationDetail(jobSettingObj.getPublication(), 
							repo.getRepositoryId(), repo.getName(),
							parentItem.getItemId(), publicationDeatilItemIdSet, null, 
							null, bsession);
					// Walks up the parent chain from each parent item. A false from any level
					// stops the search immediately and is passed back up.
					parentSearchOk = getParentItems(parentItem, parentPubRepLinkrelNode, 
							jobSettingObj, repLinkRelInfoHash, isAccessory, publicationDeatilItemIdSet, allNodeOnParentList, 
							bsession);
					if (!parentSearchOk) return false;
				}
			}
			// Image info is gathered for every parent node that has item info, even when no
			// parents were found.
			getImageInfoForLink(repLinkrelInfoObj, pubRepLinkrelNode, jobSettingObj, isAccessory, publicationDeatilItemIdSet, bsession);
		}
		return true;
	}	
	
	private void getExtendedItems(CustomRepositoryItem curItem, PubRepLinkrelNode pubRepLinkrelNode,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bpublication publication, boolean isAccessory, String pendingAsOfDate,
			HashSet<Long> publicationDeatilItemIdSet,
			Bsession bsession) throws CatalogException, Exception { 
		
		if (pubRepLinkrelNode.getExtenedLinkNodeList() == null) return;
		
		Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getExtenedLinkNodeList().iterator();
		PubRepLinkrelNode extNode;
		BpubCmRepLinkrel extendedLinkrel;
		PubRepLinkrelInfoObj repLinkrelInfoObj;
		PubItemInfoObj itemInfo;
		BlinkRelationship linkRelationship;
		CustomRepositoryItem extItem;
		CustomRepositoryItemList extLinkItemList; 
		HashMap<String, CustomRepositoryItem> extendedHash;
		while (iter.hasNext()) {
			extNode = iter.next();
			extendedLinkrel = extNode.getPubCmRepLinkrel();
			repLinkrelInfoObj = repLinkRelInfoHash.get(extendedLinkrel.getShortName());
			itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			if (itemInfo == null) continue;
			
			// A missing item or link clears the stored list, so no extended items are published
			// for this node.
			if (curItem == null || extNode == null || extNode.getLinkToUse() == null) {
				itemInfo.setLinkedItemList(null);
				continue;
			}
			
			linkRelationship = extNode.getLinkToUse();
			extLinkItemList = rlf_.getLinkedChildItemList(curItem, linkRelationship, 
					extNode.getXmlAttrUserPreference(), 
					false, null, null, null, pendingAsOfDate, false, 
					1, MAX_ITEM_NUM_TO_FETCH, bsession);
			
			if (extLinkItemList == null || extLinkItemList.getItems() == null) {
				itemInfo.setLinkedItemList(null);
			} else {
				itemInfo.setLinkedItemList(extLinkItemList.getItemsCustomRepostoryItemList());
				// Extended items are keyed by the value of the configured extended attribute.
				// Items without that attribute are left out. For duplicate values, the later item
				// replaces the earlier one.
				extendedHash = new HashMap<String, CustomRepositoryItem>();
				String extendedRepAttrNameFname = repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrNameFname();
				CustomFormatAttrValue attrName;
				HashMap<String, CustomFormatAttrValue> extDataMap;
				Iterator<CustomRepositoryItem> extIter = itemInfo.getLinkedItemList().iterator();
				while (extIter.hasNext()) {
					extItem = extIter.next();
					extDataMap = extItem.getItemMap();
					attrName = extDataMap.get(extendedRepAttrNameFname);		
					if (attrName != null) {
						
						extendedHash.put(attrName.getValue(), extItem);
					}
				}
				itemInfo.setExtItemHash(extendedHash);
			}
		}
	}
	
	/***************
	 * Writes all rows of a database table to the publication output. Columns named in
	 * delColNames are left out; the configured column name prefix is stripped from the headers.
	 * 
	 * @param pubSpecObj
	 * @param pubContext
	 * @param tableName
	 * @param delColNames
	 * @param fullPathDirToZip
	 * @param pubOutput
	 * @param logFileWriter
	 * @param bsession
	 * @throws Exception
	 */
	private void createFileFromTable(PubSpecObj pubSpecObj, BpubContext pubContext, String tableName, Set<String> delColNames,
			String fullPathDirToZip, PubOutput pubOutput,
			PrintWriter logFileWriter,
			Bsession bsession) throws Exception {
		
		CsvWriter csvWriter = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String columnNamePrefix = env.getConfig("publish.table.column.name.prefix");
		
		writeLog(logFileWriter, "Create csv file from table " + tableName);
		
		CustomDbConnection customConnection = null;		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			// closing brackets are doubled so the name stays one quoted identifier
			stmt = conn.prepareStatement("select * from  [" + (tableName == null ? null : tableName.replace("]", "]]")) + "]");
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			List<String> headerList = new ArrayList<String> ();
			List<String> csvHeaderList = new ArrayList<String> ();
			Set<String> removedCol = new HashSet<String> ();
			String header;
			String csvHeader;
			
			for(int i = 0 ; i < numberOfColumns ; i++){
				header = rsmd.getColumnName(i + 1);
				// Column names are matched exactly as the driver reports them.
				if (delColNames != null && delColNames.contains(header)) {
					writeLog(logFileWriter, "Remove " + header + " from CSV file.");
					removedCol.add(header);
				} else {					
					headerList.add(header);
					csvHeader = null;					
					// The prefix setting must be configured, because startsWith throws on null.
					// For example, prefix "C_" turns column "C_SKU" into header "SKU".
					if (header.startsWith(columnNamePrefix)) {
						csvHeader = header.substring(columnNamePrefix.length());
					} else {
						csvHeader = header;
					}
					csvHeaderList.add(csvHeader);
				}
			}
			// Names that were asked to be removed but never appeared are only logged, and the
			// export still goes ahead.
			if (delColNames != null) {
				Iterator<String> iter = delColNames.iterator();
				String col;
				while (iter.hasNext()) {
					col = iter.next();
					if (! removedCol.contains(col))
						writeLog(logFileWriter, "Column " + col + " not found.  It is not removed from CSV file.");
				}
			}
			// The header line is written before any data rows.
			initOutputFile(pubOutput, pubSpecObj, pubContext, fullPathDirToZip, pubOutput.getFileName(), csvHeaderList, logFileWriter, null, bsession);
			
			while (rs.next()) {
				ArrayList<String> valueList = new ArrayList<String>();
				Iterator<String> iter = headerList.iterator();				
				while (iter.hasNext()) {
					header = iter.next();			
					// Values are read by the original column name, not the stripped header, so the
					// two lists stay aligned by position.
					valueList.add(rs.getString(header));
				}
				outputDataLineToFile(valueList, pubContext, pubOutput);
			}			
		} catch (Exception e) {			
			// Callers receive a RemoteException that carries only the message of the original
			// failure.
			throw new RemoteException (e.getMessage());
		} finally {
			// Resources are closed in the order result set, statement, then connection. Errors
			// raised while closing are ignored so they cannot replace the original exception.
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				try {
					if (customConnection != null) customConnection.closeIfLocal();
				} catch (Exception ee) {};
			} catch (Exception eee) {}
			try {
				if (csvWriter != null) csvWriter.close();
			} catch (Exception eee) {}
		}
	}
	
	private void outputDataLineToCsv(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		// A null or empty list writes nothing, so no blank record appears.
		if (outputList == null || outputList.size() == 0) return;	
		
		CsvWriter csvWriter = pubOutput.getCsvWriter();
		String[] outputArray = outputList.toArray(new String[outputList.size()]);
		csvWriter.writeRecord(outputArray);
		// Each record is flushed as soon as it is written, so the file always holds every line
		// output so far.
		csvWriter.flush();
	}
	
	private void outputDataLineToXls(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		if (outputList == null || pubOutput == null || pubOutput.getXlsWriter() == null) return;	
		WritableWorkbook writer = pubOutput.getXlsWriter();
		int col = 0;
		int row = pubOutput.getNextRow();
		Iterator<String> iter = outputList.iterator();
		// XLS output always goes to the first sheet and is never split across sheets.
		WritableSheet curSheet = writer.getSheet(0);
		String data;
		while (iter.hasNext()) {
			data = iter.next();
			curSheet.addCell(new Label(col++, row, data));
		}
	}	
	
	// Starts a new sheet with a header row once the current sheet passes the row limit.
	private void outputDataLineToXlsx(ArrayList<String> outputList, PubOutput pubOutput) throws Exception {
		if (outputList == null || pubOutput == null || pubOutput.getXlsxWriter() == null) return;	
		SXSSFWorkbook writer = pubOutput.getXlsxWriter();
		
		int col = 0;		
		int sheetNum = pubOutput.getSheetNum();
		int curRowNum = pubOutput.getNextRow();
		
		
		// Format rules are looked up under the empty key. When none exist, headers come from the
		// plain column header list and no cell styles are set.
		PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = pubOutput.getPubExcel2007FormatRulesObj("");
		
		List<String> outputColumnList = pubOutput.getOutputColumnHeaderList();
		Iterator<String> iter;
		
		// The test uses '>' with a limit of 1048575, so row indexes up to 1048575 are written on
		// the current sheet. That is 1,048,576 rows, the most an xlsx sheet can hold; the next row
		// starts a new sheet.
		if (curRowNum > EXCEL_ROW_LIMIT) {
			sheetNum = pubOutput.getNextSheetNum();
			
			writer.createSheet("Sheet_" + sheetNum);
						
			// The number from getNextSheetNum is used directly as the workbook sheet index, so
			// sheet numbers must stay in step with the order sheets are created.
			Sheet curSheet = writer.getSheetAt((int)sheetNum);
			Row newHeaderRow = curSheet.createRow(0);
			int headerCol = 0;
			
			if (pubExcel2007FormatRulesObj != null) {
				Cell curCell = null;
				
				ArrayList<CustomPubXmlAttr> columnAttrList = 
					pubOutput.getCustomOutputColumnOrder() ;
				BpubXmlAttr pubXmlAttr = null; 
				BformatAttr fmtAttr = null; 
				CustomPubXmlAttr customPubXmlAttr = null;
				for (int i = 0; i < columnAttrList.size(); i++) { 
					customPubXmlAttr = columnAttrList.get(i);
					pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
					fmtAttr = null;
					if (pubXmlAttr != null) {
						fmtAttr = pubXmlAttr.getBformatAttr();
					}
					curCell = newHeaderRow.createCell(headerCol++);			
					curCell.setCellValue(customPubXmlAttr.getHeader());	
					
					if (fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId() > 0) {
						//set style
						if (pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd() == 1) {
							curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
						} else {						
							// = 1: Required
							if (customPubXmlAttr.getLanguage() == null) {
								if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd() == 1) {
									// special formatting
									if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalRequiredStyle);
									} else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalRequiredStyle);
									} else {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormatRequired);
									}
								} else {
									// special formatting
									if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalStyle);
									} else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalStyle);
									} else {
										curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
									}
								}
							} else {
								curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
							}
						}
					} else {
						curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
					}
				}				
			} else {
				iter = outputColumnList.iterator();
				String header;
				while (iter.hasNext()) {
					header = iter.next();			
					newHeaderRow.createCell(headerCol++)
						.setCellValue(header);	
				}
			}
			
			// Row numbering restarts for the new sheet. The header just written occupies row 0, so
			// the next data row is fetched again rather than reusing the old count.
			pubOutput.resestRow();
			curRowNum = pubOutput.getNextRow();
		}
		
		Sheet curSheet = writer.getSheetAt((int)sheetNum);
		Row curRow = curSheet.createRow(curRowNum);		
				
		String data;
		if (pubExcel2007FormatRulesObj != null) {
			Cell dataCell = null;
			
			ArrayList<CustomPubXmlAttr> columnAttrList = 
				pubOutput.getCustomOutputColumnOrder() ;
			CustomPubXmlAttr customPubXmlAttr = null;
			BpubXmlAttr pubXmlAttr = null;
			 
			// This loop is driven by the configured columns, not by outputList. outputList must
			// hold at least one value per column, and any extra values are not written.
			for (int i = 0; i < columnAttrList.size(); i++) { 
				customPubXmlAttr = columnAttrList.get(i);
				pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
				data = outputList.get(i);
				
				// Null values are written as empty text.
				if (data == null)
					data = "";
							
				dataCell = curRow.createCell(col++);
				dataCell.setCellValue(data);

				// A styling failure is only logged. The cell keeps its value and the rest of the
				// row is still written.
				try {
					if (pubXmlAttr.getBformatAttr() != null && pubXmlAttr.getBformatAttr().getBdynAssoc() != null
							&& pubXmlAttr.getBformatAttr().getSpecialFunctionInd() != null) {
						pubXmlAttr.getBformatAttr().getSpecialFunctionInd().longValue();
					}
					//set style
					if (pubXmlAttr.getBformatAttr() != null && 
							pubXmlAttr.getBformatAttr().getFormatAttrId() != null && 
							pubXmlAttr.getBformatAttr().getFormatAttrId() > 0) {
						
						// = 1: Required
						if (pubXmlAttr.getBformatAttr().getNullInd() != null && pubXmlAttr.getBformatAttr().getNullInd() == 1) {
							// special formatting
							if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("DATE")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalRequiredStyle);
							} else if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("TIMESTAMP")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalRequiredStyle);
							} else {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormatRequired);
							}
						} else {
							// special formatting
							if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("DATE")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.dateCellNormalStyle);
							} else if (pubXmlAttr.getBformatAttr().getDataType().equalsIgnoreCase("TIMESTAMP")) {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.timestampCellNormalStyle);
							} else {
								dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10NormalFormat);
							}
						}
					} else {
						// Data cells with no format attribute get the bold style, while header
						// cells without one get the normal style.
						dataCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
					}
				} catch (Exception e) {
					logger.severe(e);
				}
			}
		} else {
					
			Iterator<String> it = outputList.iterator();
			while (it.hasNext()) {
				data = it.next();
				
				if (data == null)
					data = "";
						
				curRow.createCell(col++).setCellValue(data);
			}
		}
			
	}

}
