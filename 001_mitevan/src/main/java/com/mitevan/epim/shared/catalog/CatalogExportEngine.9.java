package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;

public class CatalogExportEngine
{              
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();

	private Long jobId;

	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;
		
	protected boolean exportItemStateField = true;
	
	protected String dbOutputTableName = null;
		
	protected final static String fieldSeparator;
	protected final static String rowDelimeter;

	protected final static String exportItemStateFieldsToInclude;

	
	/**
	 * "1" adds an extra attachment indicator column after each media value.
	 */
	protected String attachmentIndicator = "0"; //used to provide attachment indicator column
	
	protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;
	protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;

	
	static {

		// Separators come from configuration through getSpecialChar, defaulting to a comma and
		// CRLF. They are fixed for the life of the class.
		fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));

		rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));

		exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
		
	}	


	/*
		This method constructs the parameterized Insert statement for the database output table. It is called for database output.
	 */
	
	private PreparedStatement constructDBInsert(ArrayList<String> additionalColumnNames, HashMap<Long, String> extendedAttrColumns, 
			Connection conn) throws Exception {
		PreparedStatement st = null;
		try {
			// Column order here must match the binding order in exportDBItemData exactly: the item
			// id (state -106) first, then the sixteen state columns, then the attributes, then the
			// extended columns. Reordering one side shifts every later parameter.
			String sql = "INSERT INTO " + dbOutputTableName + " (" + EPIMUtility.getItemStateName(-106);
			String valuesSql = "?";
			if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
				sql += ", " + EPIMUtility.getItemStateName(-100);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-117);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-118);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-141);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-142);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-143);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-144);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-145);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-101);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-111);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-104);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-105);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-107);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-108);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-115);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-116);
				valuesSql += ", ?";
			}

			//add the attributeIDs and their associated histories
			if (exportAttributeList != null) {
				Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
				while (iter.hasNext()) {
					CustomFormatAttrLanguage cfal = iter.next();
					BformatAttr attr = cfal.getFormatAttr();		
					// Attribute -106 is skipped because the item id column is already the first
					// column; listing it again would name the column twice.
					if (attr.getFormatAttrId().intValue() != -106) {
						sql += ", " + "[" + attr.getName() + "]";
						valuesSql += ", ?";
					}
				}
			}

			//additional columns from division linked level data
			if (additionalColumnNames != null) {
				Iterator<String> iterator = additionalColumnNames.iterator();
				while (iterator.hasNext()) {
					String attrName  = iterator.next();
					sql += ", " + "[" + attrName + "]";
					valuesSql += ", ?";
				}
			}
			//extended attributes
			if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
				// Extended columns follow this map's key iteration order. The same map, unchanged,
				// must be passed to exportDBItemData so the parameters line up with these column
				// names.
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					sql += ", " + "[" + value + "]";
					valuesSql += ", ?";
				}
			}
			sql += ") VALUES (" + valuesSql + ")";
			st = conn.prepareStatement(sql);

		} catch (Exception e) {
			throw e;
		}
		return st;
	}

	
	
	protected void exportDBItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter,
			ArrayList<String> additionalColumnNames, ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnValues,
			HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData, 
			PreparedStatement st, Connection conn) throws Exception {
		try {

			int index = 1;

			if (st != null) {
				st.setLong(index++, itemData.getItemId());
				if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
					st.setInt(index++, itemData.getHasErrorInd());
					// Null indicators are written as 0, so these columns never receive a SQL null
					// from this path.
					if (itemData.getOverallErrorInd() != null) {
						st.setInt(index++, itemData.getOverallErrorInd());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getValidationLevelInd() != null) {
						st.setInt(index++, itemData.getValidationLevelInd());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd1() != null) {
						st.setInt(index++, itemData.getHasErrorInd1());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd2() != null) {
						st.setInt(index++, itemData.getHasErrorInd2());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd3() != null) {
						st.setInt(index++, itemData.getHasErrorInd3());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd4() != null) {
						st.setInt(index++, itemData.getHasErrorInd4());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd5() != null) {
						st.setInt(index++, itemData.getHasErrorInd5());
					} else {
						st.setInt(index++, 0);
					}
					st.setInt(index++, itemData.getIsDuplicate());
					st.setInt(index++, itemData.getRecordState());
					st.setTimestamp(index++, itemData.getCreationDatetime());
					st.setTimestamp(index++, itemData.getLastUpdateDatetime());
					st.setInt(index++, itemData.getCreatedBy());
					st.setInt(index++, itemData.getLastUpdateBy());
					st.setTimestamp(index++, itemData.getAttrLastUpdateDatetime());
					st.setInt(index++, itemData.getAttrLastUpdateBy());
				}

				//add the attribute data and accompanying history columns
				if (exportAttributeList != null) {
					boolean doInsert = true;
					Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
					while (iter.hasNext()) {
						CustomFormatAttrLanguage cfal = iter.next();
						BformatAttr attr = cfal.getFormatAttr();
						String languageExt = getLanguageExt(cfal.getLanguage());
						String dataType = "";
						Object attrVal = null;
						if (attr.getFormatAttrId().intValue() > 0) {					
							dataType = attr.getDataType();						
							attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, dataType, null, languageExt);
							doInsert = true;							
						} else {
							doInsert = false;
							// The item id (-106) was already bound at index 1, so it neither binds
							// a value nor advances the index here.
							if (attr.getFormatAttrId().intValue() != -106) {								
								doInsert = true;								
								dataType = EPIMUtility.getItemStateDataType(attr.getFormatAttrId().intValue());
								attrVal = getItemStateObjectData(attr.getFormatAttrId(), itemData, conn);
								if (attrVal instanceof Long) {
									attrVal = new Integer(attrVal.toString());
								}
								if (attrVal instanceof Timestamp) {
									// The Timestamp is handed on as a java.util.Date, and Long
									// values are narrowed to Integer, before being bound as item
									// state parameters.
									long milliseconds = ((Timestamp) attrVal).getTime() + (((Timestamp) attrVal).getNanos() / 1000000);
									attrVal = new Date(milliseconds);
								}	
							}
						}
						if (doInsert) {
							repositoryItemFacade.setStatementParam(st, attrVal, dataType, index, attr.getRepeatSeparator());
							index++;
						}
					}
				}

				if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
					HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
					if (dataMap != null) {					
						// Every extended value is bound as VARCHAR, whatever its source type.
						String dataType = "VARCHAR";
						Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
						while (iter.hasNext()) {
							Long colNum = iter.next();
							String colName = extendedAttrColumns.get(colNum);
							String value = dataMap.get(colName);							
							repositoryItemFacade.setStatementParam(st, value, dataType, index, ",");
							index++;
						}
					}
				}

			}

			if (st != null) {
				st.execute();
			}

			// The commit runs once per item, even when no statement was passed, so each row is
			// committed on its own.
			conn.commit();

		} catch (Exception e) {
			throw e;
		}

	}
	
	private void exportItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter,
			HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap, ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumns, 
			HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData, boolean useMultipleOutputFiles,
			Session session, Connection conn) throws Exception {

		StringBuffer topSb = new StringBuffer();
		// Header columns depend on the settings: six item fields when state fields are exported or
		// "All" is configured, only the item id for "ItemId", and none otherwise.
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			//common item attributes
			topSb.append(format(itemData.getItemId()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getRepositoryId()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getHasErrorInd()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getIsDuplicate()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getRecordState()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getProductionState()));
			topSb.append(fieldSeparator);
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			topSb.append(format(itemData.getItemId()));
			topSb.append(fieldSeparator);
		}

		BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);

		//add the attributeIDs and their associated history column attributes
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();	
				String languageExt = getLanguageExt(cfal.getLanguage());
				boolean included = true;
				if (attr.getFormatAttrId().intValue() > 0) {
					// When the job's dynamic attribute settings exclude this attribute, its
					// trailing separator is skipped too, so the column disappears from the row
					// rather than being left empty.
					included = okToInclude(dynamicAttr, attr);
					if (included) {
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);

						if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
							topSb.append(format(attrVal));
						} else {
							if (attrVal != null && attrVal.toString().length() != 0) {
								topSb.append(getMediaData(attrVal.toString()));
							} else {
								// An empty media value still takes its columns: one separator for
								// the value, plus one more when the attachment indicator column is
								// enabled.
								topSb.append(fieldSeparator);
								if (attachmentIndicator.equals("1")) {
									topSb.append(fieldSeparator);
								}
							}
						}

					}
				} else {
					// Non-positive ids are item state fields. They are always written, because
					// included stays true for them.
					topSb.append(getItemStateData(attr.getFormatAttrId(), 1, itemData, conn));
				}
				if (included) {
					topSb.append(fieldSeparator);
				}				

			}
		}

		//append extended attribute fields.
		StringBuffer extSb = new StringBuffer();
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {			
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {					
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					extSb.append(format(value));
					extSb.append(fieldSeparator);
				}
			}
		}

		//Dynamic Multiple Output File Logic
		StringBuffer dynSb = new StringBuffer();
		if (dynamicAttr != null) {
			
			Hashtable <String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().
				getFileWriterMap(jobId);
			
			Object attrVal = getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
			if (attrVal != null && attrVal.toString().length() > 0) {

				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance()
																	.getDynamicControlValueMap(jobId);

				//switch to the writer for this dynamic value
				exportFileWriter = getDynamicFileWriter(attrVal.toString(), fileWriterMap, dynamicAttr, 
						dynamicControlValueMap);
	
				//decrement main file count
				ExportJobSetting.getInstance().decrementItemCountInMainFile(jobId);				
				
				//If the attribute value is not assigned to any attribute then no value needs to be 
				//added to the header of the file
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());				
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList) {
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					
					//Get language export options
					String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);					
					
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							String langExtToUse = null;
							BformatAttr fa = it.next();							
							// Only attributes flagged as multi-language (indicator 1) use the
							// job's selected language extension; all others are read without one.
							if (fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1) {
								langExtToUse = langExt;
							}
							Object dynAttrVal = getItemDataVal(fa.getFormatAttrId(), itemData, null, null, langExtToUse);
							if (!fa.getDataType().equalsIgnoreCase("MEDIA")) {
								//add the dynamic attribute value
								dynSb.append(format(dynAttrVal));
							} else {
								if (dynAttrVal != null && dynAttrVal.toString().length() != 0) {
									dynSb.append(getMediaData(dynAttrVal.toString()));
								} else {
									// This mirrors the empty media handling in the main attribute
									// loop so dynamic rows keep the same column count.
									dynSb.append(fieldSeparator);
									if (attachmentIndicator.equals("1")) {
										dynSb.append(fieldSeparator);
									}
								}
							}
							// Every field, including the last, is followed by a separator, so each
							// row ends with a separator before the row delimiter.
							dynSb.append(fieldSeparator);
							
						}
					}

				}
			}
		}


		StringBuffer sb = new StringBuffer(topSb.toString());		

		//add additional column data
		OrderedHashMap<Long, ArrayList<String>> additionalColumnRowMap = null;		
		boolean doAdditionalCols = false;
		if (additionalColumns != null && additionalColumns.size() > 0) {
			// Only the first map in the list is used. Each of its ordered values becomes one
			// output line.
			additionalColumnRowMap = additionalColumns.get(0);
			doAdditionalCols = true;
		}
		if (additionalColumnRowMap == null || additionalColumnRowMap.size() <= 0) {
			additionalColumnRowMap = new OrderedHashMap<Long, ArrayList<String>>();
			// This placeholder row applies only when no additional columns were given;
			// doAdditionalCols stays false, so the else branch writes a single line.
			additionalColumnRowMap.put(new Long(0), new ArrayList<String>());
		}

		Iterator<ArrayList<String>> additionalColumnRowIterator = additionalColumnRowMap.getOrderedValueList().iterator();
		ArrayList<String> curAdditionalColumnList = null;
		if (doAdditionalCols) {
			//write one line per row in additionalColumnValues
			while (additionalColumnRowIterator.hasNext()) {
				//start each row from the common item columns only
				sb.setLength(topSb.length());
				curAdditionalColumnList = additionalColumnRowIterator.next();
				if (curAdditionalColumnList != null && curAdditionalColumnList.size() > 0) {
					Iterator<String> iterator = curAdditionalColumnList.iterator();
					while (iterator.hasNext()) {
						String attrValue = iterator.next();
						sb.append(format(attrValue));
						sb.append(fieldSeparator);
					}
				}
				//add export value for extended attributes
				sb.append(extSb.toString());
				
				//add export value for dynamic attributes
				sb.append(dynSb.toString());

				sb.append(rowDelimeter);
				writeExportFile(sb.toString(), exportFileWriter);					
			}
		} else {
			topSb.append(extSb.toString());
			
			//add dynamic column data
			topSb.append(dynSb.toString());

			if (linkedLevelMap != null && linkedLevelMap.size() > 0) {
				StringBuffer linkedDataBuf = new StringBuffer();
				// Level order keys are read as 1 through size, so the order map must hold every
				// key in that range without gaps.
				for (int i = 1; i <= linkedLevelOrderMap.size(); i++) {
					BuserPrefLevel upl = linkedLevelOrderMap.get(new Long(i));
					List<BformatAttr> linkedAttrList = linkedLevelMap.get(upl);
					// The linked-level prefix is built from the link relationship id; for id 7 it
					// is "L_7:".
					String prefix = "L_" + upl.getBlinkRelationship().getLinkRelationshipId().intValue() + ":";
					Iterator<BformatAttr> iterA = linkedAttrList.iterator();
					while (iterA.hasNext()) {
						BformatAttr attr = iterA.next();						
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, prefix, null);
						linkedDataBuf.append(format(attrVal));
						linkedDataBuf.append(fieldSeparator);
					}
				}
				topSb.append(linkedDataBuf.toString());
				topSb.append(rowDelimeter);
				writeExportFile(topSb.toString(), exportFileWriter);
			} else {
				topSb.append(rowDelimeter);
				writeExportFile(topSb.toString(), exportFileWriter);
			}
		}

		// Link data goes to separate per-relationship writers, and only when any exist.
		if (exportLinksFileWriterMap != null && exportLinksFileWriterMap.size() > 0) {
			exportLinkData(itemData, exportLinksFileWriterMap, session);
		}
	}
	
}
