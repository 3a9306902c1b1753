package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.Session;

/**
 * Writes export headers (workbook, text, XML, JSON or a new database table) and XML item records,
 * using the settings held on the instance.
 */
public class CatalogExportEngine {	
	
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	protected static final String CRLF = System.getProperty("line.separator");
	/**
	 * Used to perform operations through the EWS repository facade
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	
	/**
	 * Used to perform operations on repository links
	 */
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
	
	/**
	 * Session.
	 */
	protected Bsession 	bsession;
	/**
	 * master and detail repositories.
	 */
	protected MasterDetailObject masterDetailObject;
	
	/**
	 * Used to store information about what attributes for the master and detail to export
	 */
	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;
	
	/**
	 * Used to determine if the additional itemState fields should be included or not
	 */
	protected boolean exportItemStateField = true;
	
	
	/**
	 * Used to store the table name to export to
	 */
	protected String dbOutputTableName = null;
	
	
	/**
	 * Read once when the class loads, so configuration changes take effect only after a restart.
	 */
	protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));
	protected static final String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
	
	/**
	 * Used to add the export header to the database export.
	 */
	protected void exportDBHeader(String dbTableName, ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns) throws Exception{
		logger.log(Level.FINE, "Enter - dbTableName: " + dbTableName);
		CustomDbConnection customConnection = null;
		PreparedStatement stmt = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Every column clause ends in ", ", so the closing PRIMARY KEY clause needs no
			// trailing-comma handling.
			String sql = "create table " + dbTableName + "(";
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			
			// Item id column first, then the item state columns
			sql = sql + constructColumnSql(-106, maxCharSize, bsession) + ", ";
			// The item state columns are added when the flag is set or the configuration says
			// "All".
			if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {								
				sql = sql + constructColumnSql(-100, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-117, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-118, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-141, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-142, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-143, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-144, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-145, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-101, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-111, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-104, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-105, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-107, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-108, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-115, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-116, maxCharSize, bsession) + ", ";
			}
			//If there are fields selected to export, add them here
			if(exportAttributeList != null){
				Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
				while(iter.hasNext()){
					CustomFormatAttrLanguage cfal = iter.next();
					BformatAttr attr = cfal.getFormatAttr();
					// -106 is already the first column, and adding it again would put a duplicate
					// column in the create statement.
					if(attr.getFormatAttrId().intValue() != -106){
						
						sql = sql + constructColumnSql(attr.getFormatAttrId().intValue(), maxCharSize, bsession) + ", ";
					}
				}
			}
			
			if (additionalColumns != null) {
				Iterator<String> iterator = additionalColumns.iterator();
				while (iterator.hasNext()) {
					String dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
					String attrName = iterator.next();
					// Names are wrapped in square brackets, with any "]" doubled first, so "a]b"
					// becomes "[a]]b]".
					sql = sql + "[" + quoteBracketIdentifier(attrName) + "] " + dataType;
					// SQL Server columns are VARCHAR(MAX). Other databases use the configured
					// maximum varchar length, e.g. "(4000)" when that length is 4000.
					if (DataAccessHelper.isSQLServer ) {

						sql = sql + "(MAX), ";
						
					} else {
						sql = sql + "(" + maxCharSize + "), ";
					}
				}
			}
			
			if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()){
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					//Add the extended attribute columns also
					String dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
					sql = sql + "[" + quoteBracketIdentifier(value) + "] " + dataType;
					if (DataAccessHelper.isSQLServer ) {

						sql = sql + "(MAX), ";
						
					} else {
						sql = sql + "(" + maxCharSize + "), ";
					}
				}
			}

			// The table is keyed on the item state name of -106, the column always created first.
			sql = sql + " PRIMARY KEY (" + EPIMUtility.getItemStateName(-106) + "))";
			logger.log(Level.FINE, "\nSQL Statement: " + sql);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();
				
			logger.log(Level.FINE, "Exit");
		} catch (Exception e) {							
			// The exception is rethrown unchanged. The finally block still closes the statement
			// and connection, and errors raised while closing are dropped.
			throw e;				
		} finally  {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception f) {}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception f) {}
		}
	}

	/**
	 * Escapes a column name for use inside square bracket delimiters.
	 */
	private static String quoteBracketIdentifier(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	/**
	 * Used to add the export header to the file
	 */
	protected void exportHeader(Long jobId, int fileType, WritableWorkbook wwWriter, SXSSFWorkbook curXSSFWorkbookWriter, PrintWriter pWriter, HashMap<BlinkRelationship, PrintWriter> linksWriterMap, 
			ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns, Session session, BformatAttr dynamicAttr, boolean mainWriterAlreadyDone) throws Exception{
		// File types: 1 is an old-style workbook, 4 is a streaming Excel 2007 workbook, 2 is XML,
		// 3 is a database table and 9 is JSON. Any other value uses the PrintWriter header.
		if(fileType == 1){			
			exportHeader(wwWriter, additionalColumns, extendedAttrColumns, dynamicAttr);
		} else if (fileType == 4) {

			exportHeaderExcel2007(jobId, curXSSFWorkbookWriter, additionalColumns, extendedAttrColumns, dynamicAttr);

		} else if (fileType == 2) {
			 exportXmlHeader(pWriter, masterDetailObject.getMasterRepository().getName() );
		} else if(fileType == 3){
			exportDBHeader(dbOutputTableName, additionalColumns, extendedAttrColumns);
		} else if (fileType == 9) {
			exportHeaderJSON(pWriter, mainWriterAlreadyDone);
		} else {
			exportHeader(pWriter, additionalColumns, extendedAttrColumns, dynamicAttr, mainWriterAlreadyDone);
		}
		
		// Link headers are written after the main header for every file type, but only when a
		// links map is passed.
		if( linksWriterMap != null )
			exportLinksHeader( linksWriterMap, session );
	}	
	
	/**
	 * Identify the primary key for the repository and store the attribute names
	 */
	private HashMap<Long,String> getPrimaryKeyAttrList( BmasterRepository repo ) throws Exception { 
		HashMap<Long,String> priKeyList = new HashMap<Long,String>();
		List<BrepositoryFmtAttrMapping> rfamList = repositoryFacade.getRepositoryFormatAttrMappingList( repo.getMasterRepositoryId() , false, bsession );
        // If the lookup with false returns null, it is retried with true. If that also returns
        // null, the iterator call below throws.
        if(rfamList == null){
        	rfamList = repositoryFacade.getRepositoryFormatAttrMappingList( repo.getMasterRepositoryId() , true, bsession );
        }
        Iterator<BrepositoryFmtAttrMapping> attrIter = rfamList.iterator();
        while(attrIter.hasNext()){
        	BrepositoryFmtAttrMapping rfam = attrIter.next();
            // Only attributes with a sequence number above zero are key parts. The map is keyed by
            // that number, so a repeated number keeps the last name.
            if(rfam.getBformatAttr().getPkeySeqNum() != null && rfam.getBformatAttr().getPkeySeqNum() > 0){
            	priKeyList.put(rfam.getBformatAttr().getPkeySeqNum(),
					rfam.getBformatAttr().getName() );
            }
        }
        return priKeyList;
	}
	
	/**
	 * Identify the primary key value set for the repository item and store it in a key list
	 */
	private HashMap<Long,String> getPrimaryKeyValueList( CustomRepositoryItem item ) throws Exception { 
		HashMap<Long,String> priKeyList = new HashMap<Long,String>();
		MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession );
		Iterator<Long> attrIter = masterDetailObject.getFormatAttrMap().keySet().iterator();
		while( attrIter.hasNext()) {
			Long faId = attrIter.next();
			BformatAttr fa = (BformatAttr)masterDetailObject.getFormatAttrMap().get(faId);
			if(fa.getPkeySeqNum() != null && fa.getPkeySeqNum() > 0){
				// Item values are keyed as "F_" plus the attribute id, e.g. "F_42" for attribute
				// 42.
				CustomFormatAttrValue cfav = (CustomFormatAttrValue)item.getItemMap().get("F_" + fa.getFormatAttrId());
				priKeyList.put(fa.getPkeySeqNum(), cfav.getValue());
			}
		}
		return priKeyList;
	}
	
	/**
	 * Return the child repo (the last one in the link's child list)
	 */
	private BmasterRepository getChildLinkRep( BlinkRelationship lr, Session session ) throws Exception {
		// Returns null when the child list is null or empty.
		BmasterRepository returnValue = null;
		List<BlinkChildRepository> childRepSet = repositoryLinkFacade.getLinkChildRepositoryList( lr.getLinkRelationshipId(), bsession );
		if(childRepSet != null){
			Iterator<BlinkChildRepository> childIter = childRepSet.iterator();
			// Each pass overwrites the result, so the last child in the list is returned.
			while (childIter.hasNext()) {			
				BlinkChildRepository childRepLink = childIter.next();
				BmasterRepository childRep = childRepLink.getBmasterRepository();
				returnValue = childRep;
			}
			return returnValue;
		}
		else
			return returnValue;
	}
	
	/**
	 * Write out the export links header
	 * @param linksWriterMap
	 * @param session
	 * @throws Exception
	 */
	protected void exportLinksHeader( HashMap<BlinkRelationship, PrintWriter> linksWriterMap, Session session ) throws Exception{
		StringBuffer sb = new StringBuffer();
		HashMap<Long,String> parentPriKeyList = null;
		if( linksWriterMap != null && linksWriterMap.size() > 0 ) {
			Iterator<BlinkRelationship> iter = linksWriterMap.keySet().iterator();
			while( iter.hasNext() ) {
				// One buffer is reused for every link, so it is cleared before each header row.
				sb.setLength(0);
				BlinkRelationship lr = iter.next();
				PrintWriter writer = linksWriterMap.get(lr);
				//Identify the primary keys for each of the repositories in the link set for the record
				if( parentPriKeyList == null || parentPriKeyList.size() == 0 ) {
					BmasterRepository parentRepo = lr.getBmasterRepository();
					parentPriKeyList = getPrimaryKeyAttrList( parentRepo );
				}
				
				BmasterRepository childRepo = getChildLinkRep(lr, session);
				HashMap<Long,String> childPriKeyList = getPrimaryKeyAttrList( childRepo );
				
				// Names are fetched by sequence numbers 1 to size, so a gap in the numbering gives
				// a null name. With keys {1:"SKU", 2:"Region"} and link "L", this writes "L_SKU"
				// and "L_Region", each followed by the field separator.
				for( int i = 0; i < parentPriKeyList.size(); i++ ) {
					String colName = parentPriKeyList.get(new Long(i+1));
					sb.append( format(lr.getName()+"_"+colName) );
					sb.append( fieldSeparator );
				}
				for( int i = 0; i < childPriKeyList.size(); i++ ) {
					String colName = childPriKeyList.get(new Long(i+1));
					sb.append( format(childRepo.getName()+"_"+colName) );
					sb.append( fieldSeparator );
				}
				// The last column also keeps its trailing separator before the row delimiter.
				sb.append(rowDelimeter);
				writeExportFile(sb.toString(),writer);
				// Each link file is flushed right after its header row.
				flushExportFile(writer);
			}			
		}
	}
	
	/**
	 * Used to add the header to the export file
	 */
	protected void exportHeader(WritableWorkbook exportFileWriter1, ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns, BformatAttr dynamicAttr) throws WriteException, IOException{
		
		
		// Header layout is handled by the shared job settings, which receive the item state flag
		// and mode along with the column lists.
		ExportJobSetting.getInstance().exportHeader(exportFileWriter1, exportItemStateField, 
				exportItemStateFieldsToInclude, exportAttributeList, additionalColumns,extendedAttrColumns, dynamicAttr);
			
		

	}

	/**
	 * Export header for excel 2007
	 * 
	 * @param exportFileWriter1
	 * @param additionalColumns
	 * @param extendedAttrColumns
	 * @param dynamicAttr
	 * @throws WriteException
	 * @throws IOException
	 */
	protected void exportHeaderExcel2007(Long jobId, SXSSFWorkbook exportFileWriter1, ArrayList<String> additionalColumns, HashMap<Long, String> extendedAttrColumns, BformatAttr dynamicAttr)
			throws WriteException, IOException {

		ExportJobSetting.getInstance().exportHeaderExcel2007(jobId, exportFileWriter1, exportItemStateField, exportItemStateFieldsToInclude, exportAttributeList, additionalColumns, extendedAttrColumns,
				dynamicAttr, null);
	}
	
	/**
	 * Used to save item for XML
	 * @param itemData
	 * @param exportFileWriter1
	 * @throws Exception
	 */
	protected void exportXMLItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter1, ArrayList<String> additionalColumnNames, ArrayList<OrderedHashMap<Long,ArrayList<String>>> additionalColumnValues, HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData,  boolean useMultipleOutputFiles, Connection conn) throws Exception{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<Item>");
		sb.append(CRLF);
		// "All" mode, or the flag, writes six fixed item fields before the attributes.
		if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "ItemId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getItemId()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "RepositoryId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getRepositoryId()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "HasErrorInd"));
			sb.append(XMLUtils.formatElement("Value", itemData.getHasErrorInd()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "IsDuplicate"));
			sb.append(XMLUtils.formatElement("Value", itemData.getIsDuplicate()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "RecordStateString"));
			sb.append(XMLUtils.formatElement("Value", itemData.getRecordStateString()));
			sb.append("</Field>");
			sb.append(CRLF);	
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "StateUpdateMsg"));
			sb.append(XMLUtils.formatElement("Value", itemData.getStateUpdateMsg()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			
		}
		else if( !exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId") ){
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "ItemId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getItemId()));
			sb.append("</Field>");
			sb.append(CRLF);
		}
		
		if(exportAttributeList != null){
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while(iter.hasNext()){
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				String languageExt = getLanguageExt(cfal.getLanguage());				
				// Positive ids are repository attributes. Zero and negative ids are item state
				// fields, and each is written under the name "ItemState".
				if(attr.getFormatAttrId() > 0){
					Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);
					if (attr.getDataType().equalsIgnoreCase("MEDIA")) {
						
						// Media values pass through getMediaData only when present. A null or
						// empty value gives an empty Value element.
						if (attrVal != null && attrVal.toString().length() != 0) {
							sb.append("<Field>");
							sb.append(XMLUtils.formatElement("Name", attr.getName()));
							sb.append(XMLUtils.formatElement("Value", getMediaData(attrVal.toString())));
							sb.append("</Field>");
							sb.append(CRLF);
						} else {
							sb.append("<Field>");
							sb.append(XMLUtils.formatElement("Name", attr.getName()));
							sb.append(XMLUtils.formatElement("Value", ""));
							sb.append("</Field>");
							sb.append(CRLF);
						}
						
					} else {
						
						sb.append("<Field>");
						sb.append(XMLUtils.formatElement("Name", attr.getName()));
						sb.append(XMLUtils.formatElement("Value", attrVal));
						sb.append("</Field>");
						sb.append(CRLF);
					}
				}
				else{
					sb.append("<Field>");
					sb.append(XMLUtils.formatElement("Name", "ItemState"));
					sb.append(XMLUtils.formatElement("Value", getItemStateData(attr.getFormatAttrId(), 1, itemData, conn)));
					sb.append("</Field>");
					sb.append(CRLF);
				}
			}
		}
		if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
			// An item with no entry in the extended data gets no extended fields at all, not empty
			// ones.
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if( dataMap!= null ) {
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					sb.append("<Field>");
					sb.append(XMLUtils.formatElement("Name", colName));
					sb.append(XMLUtils.formatElement("Value", value));
					sb.append("</Field>");
					sb.append(CRLF);
				}
			}
		}
		sb.append("</Item>");
		sb.append(CRLF);
		
		// The record is written but not flushed here.
		writeExportFile(sb.toString(), exportFileWriter1);
	}
		
	
	
}
