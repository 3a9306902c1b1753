package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.mitevan.epim.shared.util.StringUtils;
import com.google.gson.Gson;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DsnFacade extends BaseFacade {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	enum xssfDataType {
		BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER,
	}
	
	/**
	 * SAX handler for one sheet's XML. It collects each row's cell values in column order, filling
	 * gaps with blanks. Rows from the start row through the stop row go to processXls2007DataRow,
	 * or for import config to processXls2007DataRowForImportConfig.
	 */
	private static class SheetHandler extends DefaultHandler {
		private ReadOnlySharedStringsTable sst;
		private StylesTable stylesTable;
		private String lastContents;
		private boolean nextIsString;
		private List<String> rowData = null;
		private StringBuffer rowDataDilimitedStrBuf = null;
		private CustomReadXlsxFileDataRowParamObj paramObj = null;
		private long startRowNum = 0;

		private xssfDataType nextDataType;

		private short formatIndex;
		private String formatString;
		private final DataFormatter formatter;
		private SimpleDateFormat simpleDateFormatter = null;
		private SimpleDateFormat simpleDateTimeFormatter = null;
		private long curRowNum = 0;
		private String curColRef = "A";
		
		public SheetHandler(StylesTable styles,
				ReadOnlySharedStringsTable sst, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj) {
			this.sst = sst;
			this.stylesTable = styles;
			this.startRowNum = startRowNum;
			this.paramObj = paramObj;
			this.nextDataType = xssfDataType.NUMBER;
			this.formatter = new DataFormatter();
			simpleDateFormatter = new SimpleDateFormat(EnvironmentManager.getInstance().getConfig("epim.external.date.format"));
			simpleDateTimeFormatter = new SimpleDateFormat(EnvironmentManager.getInstance().getConfig("epim.external.timestamp.format"));
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if (name.equals("row")) {
				curRowNum++;
				rowData = new ArrayList<String>();
				rowDataDilimitedStrBuf = null;
				curColRef = "A";
			} else if (name.equals("c")) {
				String cellType = attributes.getValue("t");
				if (cellType != null && cellType.equals("s")) {
					nextIsString = true;
				} else {
					nextIsString = false;
				}

				// Set up defaults.
				this.nextDataType = xssfDataType.NUMBER;
				// With no style, formatIndex stays -1 and formatString null, so a number passes
				// through as its raw text.
				this.formatIndex = -1;
				this.formatString = null;
				String cellStyleStr = attributes.getValue("s");

				if ("b".equals(cellType)) {
					nextDataType = xssfDataType.BOOL;
				} else if ("e".equals(cellType)) {
					nextDataType = xssfDataType.ERROR;
				}

				else if ("inlineStr".equals(cellType)) {
					nextDataType = xssfDataType.INLINESTR;
				} else if ("s".equals(cellType)) {
					nextDataType = xssfDataType.SSTINDEX;
				} else if ("str".equals(cellType)) {
					nextDataType = xssfDataType.FORMULA;
				} else if (cellStyleStr != null) {
					// It's a number, but almost certainly one
					// with a special style or format
					int styleIndex = Integer.parseInt(cellStyleStr);
					XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
					this.formatIndex = style.getDataFormat();
					this.formatString = style.getDataFormatString();
					if (this.formatString == null) {
						this.formatString = BuiltinFormats
								.getBuiltinFormat(formatIndex);
					}
				}

				String newColRef = attributes.getValue("r"); // "A3"
				int colRefDistance = getDistance(curColRef, newColRef);
					
				// Cell refs carry the row number (for example "C3"), so after the first cell
				// curColRef holds a full ref, while each row starts from the bare "A". From that
				// start one extra blank is added here: a first cell at distance d from "A" gets d
				// blanks before it, while a later gap of distance d gets d-1.
				if (colRefDistance >= 1 && curColRef.equalsIgnoreCase("A")) {
					rowData.add("");
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append("");
				}

				// Fill in empty values for the cells skipped before this one
				while (colRefDistance > 1) {
					rowData.add("");
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append("");
					colRefDistance--;
				}
				curColRef = newColRef;
			}

			// Clear contents cache
			lastContents = "";
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if ("v".equals(name)) {
				// Process the value contents as required.
				// Do now, as characters() may be called more than once

				if (lastContents == null)
					lastContents = "";

				String thisCellStr = "";
				Date date = null;
				switch (nextDataType) {
				case BOOL:
					thisCellStr = "FALSE";
					// Empty contents count as FALSE, and any first character other than '0' counts
					// as TRUE.
					if (lastContents.length() > 0) {
						char first = lastContents.charAt(0);
						thisCellStr = (first == '0') ? "FALSE" : "TRUE";
					}
					break;

				case ERROR:
					thisCellStr = "ERROR:" + lastContents;
					break;

				case FORMULA:
					// A formula result is taken as it is.
					thisCellStr = lastContents;
					break;

				case INLINESTR:
					XSSFRichTextString rtsi = new XSSFRichTextString(
							lastContents);
					thisCellStr = rtsi.toString();
					break;

				case SSTINDEX:
					String sstIndex = lastContents;
					try {
						// A non-numeric index is logged and leaves the cell empty.
						int idx = Integer.parseInt(sstIndex);
						XSSFRichTextString rtss = new XSSFRichTextString(
								sst.getEntryAt(idx));
						thisCellStr = rtss.toString();
					} catch (NumberFormatException ex) {
						System.err.println("Failed to parse SST index '"
								+ sstIndex + "': " + ex.toString());
					}
					break;

				case NUMBER:
					String n = lastContents;
					if (this.formatString != null) {
						// Formats 14 and 22 are the built-in date and date-time formats. They are
						// written with the configured external date and timestamp patterns instead
						// of the Excel format. If parsing fails, the cell stays empty.
						if (this.formatIndex == 14) {
							try {
								date = DateUtil.getJavaDate(Double
										.parseDouble(n));
								thisCellStr = simpleDateFormatter.format(date);
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								break;
							}
						}

						if (this.formatIndex == 22) {
							try {
								date = DateUtil.getJavaDate(Double
										.parseDouble(n));
								thisCellStr = simpleDateTimeFormatter
										.format(date);
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								break;
							}
						}

						// Any other styled number goes through DataFormatter. A value here that is
						// not a number throws out of the handler.
						thisCellStr = this.formatter.formatRawCellContents(
								Double.parseDouble(n), this.formatIndex,
								this.formatString);
					} else {
						thisCellStr = n;
					}
					break;

				default:
					thisCellStr = "(TODO: Unexpected type: " + nextDataType
							+ ")";
					break;
				}

				if (startRowNum != -1 && curRowNum >= startRowNum) {
					lastContents = thisCellStr;
					// Only rows in range swap in the converted text. Clearing nextIsString stops
					// the "c" end from reading that text as a shared-string index again.
					nextIsString = false;
				}
			} else if (name.equals("row")) {
				// A start row of -1 means data begins at the row whose first cell starts with the
				// begin row marker. That row and every later one are then in range.
				if (startRowNum == -1) {
					// Start processing rows only once the begin row marker is found.
					String cellVal = rowData.get(0);
					if (cellVal != null
							&& cellVal.startsWith(paramObj.fileDef
									.getBeginRowMarker())) {
						startRowNum = curRowNum;
					}
				}

				// The stop row is inclusive. curRowNum counts the row elements seen, not the
				// sheet's own row numbers, so rows absent from the XML are not counted.
				if (startRowNum != -1
						&& curRowNum >= startRowNum
						&& (paramObj.fileDef.getStopRow() == null || curRowNum <= paramObj.fileDef
								.getStopRow().intValue())) {
					try {

						boolean isEmptyDataRow = true;
						Iterator<String> rowDataIter = rowData.iterator();
						String cellStr = "";
						while (rowDataIter.hasNext()) {
							cellStr = rowDataIter.next();
							if (cellStr != null && !cellStr.equals("")) {
								isEmptyDataRow = false;
								break;
							}
						}

						// Rows whose cells are all empty are skipped entirely, so
						// previousRowValues keeps the last non-empty row.
						if (isEmptyDataRow)
							return;

						if (!paramObj.isImportConfig) {
							getInstance().processXls2007DataRow(rowData, curRowNum, this.rowDataDilimitedStrBuf,
									paramObj);
						} else {
							getInstance().processXls2007DataRowForImportConfig(rowData,
									curRowNum, this.rowDataDilimitedStrBuf,
									paramObj);

							// keep track of previous row values
							HashMap<Long, String> prevRowValues = new HashMap<Long, String>();
							// Keys are 1-based column positions, so the first cell is key 1.
							int col = 0;
							String curCell = "";
							for (Iterator<String> iterator = rowData.iterator(); iterator
									.hasNext();) {
								col++;
								curCell = iterator.next();
								prevRowValues.put((long) col, curCell);
							}

							// reset previous row values
							paramObj.previousRowValues = prevRowValues;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (name.equals("c")) {
				if (startRowNum != -1 && curRowNum >= startRowNum) {
					if (this.nextIsString) {
						int idx = Integer.parseInt(lastContents);
						lastContents = new XSSFRichTextString(sst.getEntryAt(idx))
								.toString();
						nextIsString = false;
					}
					
					// Trim the value when white space is to be ignored
					if (lastContents != null && paramObj.options.getShouldIgnoreWhiteSpace())
						lastContents = lastContents.trim();
					
					rowData.add(lastContents);

					// Values are joined with commas as they are, and a comma inside a value is not
					// escaped.
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append(lastContents);
				}
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// One value may arrive in several pieces. startElement resets lastContents so each
			// element starts empty.
			lastContents += new String(ch, start, length);
		}
	}
	
	/**
	 * Sends item snapshot messages only when item topic messages are enabled and the repository is
	 * configured. Errors while publishing are logged and not thrown.
	 */
	private void publishSnapshotItemTopicMsg (int action, BmasterRepository repo, int msgBatchSize, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList) throws Exception
	{
		if (!envMgr.isAmpqItemTopicMsgEnabled()) {
		    return;
		}
		
		if ( recordMsgDetailObjList == null || recordMsgDetailObjList.size() <= 0 ) {
			return;
		}

		String repoName = repo.getName();
		// The key "allrepositories" turns publishing on for every repository; otherwise the
		// repository name must be in the map.
		if (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(repoName) != null) {
			getLogger().info("Before DSN-Snapshot AMQP Item Topic Message for" + repoName + " recordMsgDetailObjList size = " + recordMsgDetailObjList.size());
		    try {
		    	// Only lists longer than msgBatchSize are split; a list of exactly msgBatchSize
		    	// goes as one message. With 25 items and a batch size of 10 the chunks are 0-9,
		    	// 10-19 and 20-24. msgBatchSize must be at least 1, otherwise start never moves
		    	// forward.
		    	if ( recordMsgDetailObjList.size() > msgBatchSize ) {
		    		//send messages in smaller chunks
		    		int start = 0;
		    		int end = msgBatchSize - 1;
		    		int totalItems = recordMsgDetailObjList.size();
		    		if ( end > totalItems-1 )end = totalItems-1;
		    		while ( start < totalItems ) {
				    	try {
							// The routing key is the prefix, the repository id, a dot, and the
							// action.
							String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
							//Composing the message
							RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
							
							for ( int i = start; i <= end; i++) { 
								messageObj.getItemList().add(recordMsgDetailObjList.get(i));	
							}
							Gson gson = new Gson();
							String jsonStrMsg = gson.toJson(messageObj);
							getLogger().info("DSN-Snapshot -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);
							AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);	
				    	}
		    			catch (Exception e) { }	 		            
		    			
			    		// A failed chunk is dropped without logging, and the later chunks are
			    		// still sent.
			    		start = end+1;
			    		end = end + msgBatchSize;
			    		if ( end > totalItems-1 )end = totalItems-1;
		    		}
		    	} else {
					String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
					//Composing the message
					RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
					messageObj.setItemList(recordMsgDetailObjList);
					Gson gson = new Gson();
					String jsonStrMsg = gson.toJson(messageObj);
					
					getLogger().info("DSN-Snapshot -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);
					AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
		    	}
			} catch (Exception amqpException) {
				getLogger().severe(amqpException);
			}
		}
	}
		
	/*get the item snapshot data list*/
	private void getBatchAttrDataWithTopicData(List<Long> itemIdList, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, boolean msgIncludeDataInd, Connection conn)	throws Exception {
		if (itemIdList == null || itemIdList.size() == 0)
			return;

		try {
			String sqlStr  = "";
			if (msgIncludeDataInd) {
				// Rows come back in the database's order, not the order of itemIdList, and ids
				// with no row are left out.
				sqlStr = "select item_id, attr_data, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, GLOBAL_IND from b_master_repository_item where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			} else {
				sqlStr = "select item_id, attr_data from b_master_repository_item where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			}
			PreparedStatement st = conn.prepareStatement(sqlStr);
			
			ResultSet rs = st.executeQuery();

			String attrData = "";
			long itemId = 0;
			RecordMsgDetailObj recordMsgDetailObj = null;
			while (rs.next()) {
				itemId = rs.getLong(1);
				attrData = rs.getString(2);
				
				try {
					if (msgIncludeDataInd) {
						recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), attrData);
						// The entry is added before its fields are set. If a later read fails, for
						// example on a null timestamp, the entry stays in the list partly filled
						// and the error is dropped.
						recordMsgDetailObjList.add(recordMsgDetailObj);
						recordMsgDetailObj.setRecordState(getLongFromResultSet (rs, "RECORD_STATE"));
						recordMsgDetailObj.setProductionState(getLongFromResultSet (rs, "PRODUCTION_STATE"));
						recordMsgDetailObj.setWorkflowState(getLongFromResultSet (rs, "WORKFLOW_STATE"));
						recordMsgDetailObj.setGlobalInd(getLongFromResultSet (rs, "GLOBAL_IND"));
						
						recordMsgDetailObj.setCreatedBy(getLongFromResultSet (rs, "CREATED_BY"));
						recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(rs.getTimestamp("CREATION_DATETIME").getTime()));
						recordMsgDetailObj.setLastUpdateBy(getLongFromResultSet (rs, "LAST_UPDATE_BY"));
						recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("LAST_UPDATE_DATETIME").getTime()));
						recordMsgDetailObj.setAttrLastUpdateBy(getLongFromResultSet (rs, "ATTR_LAST_UPDATE_BY"));
						recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME").getTime()));
					} else{
						recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
						recordMsgDetailObjList.add(recordMsgDetailObj);
					}
				} catch (Exception ex) {
				}
			}
			rs.close();
			st.close();
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads the column as an int and returns it as text. SQL NULL gives an empty string, not "0".
	 */
	private static String getLongFromResultSet (ResultSet rs, String colName) throws Exception {
		String retVal = "";
		int intVal = rs.getInt(colName);
		if (rs.wasNull()) {
			retVal = "";
		} else {
			retVal = String.valueOf(intVal);
		}
		return retVal;
	}
	
}
