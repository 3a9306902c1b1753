package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import jxl.write.Label;
import jxl.write.WritableSheet;

/**
 * Catalog export engine. Includes helpers that write publishing context
 * details and XML attribute rows into CSV buffers and Excel sheets.
 */
public class CatalogExportEngine {
    
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    
    /**
     * Session passed to the dynamic association lookups.
     */
    protected Bsession bsession;
    /**
     * Read once when the class loads, from export.fieldSeparator with "," as the default. A
     * changed setting only takes effect after the class is loaded again.
     */
    protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));

	/**
	 * Appends the nine XML attribute fields in the same order as the XML attribute section of the
	 * spreadsheet row. Every field, including the last, is followed by fieldSeparator, so the
	 * buffer ends with a separator. Unlike the spreadsheet version, a missing column position
	 * stays empty here and no counter is used.
	 */
	private static void doExportPubXmlAttrToCsvBuf(BpubXmlAttr curXmlAttr, HashMap<Long, String> itemStateIdToNameMap, StringBuffer pubCmXmlAttrBuf) {
		String val = "";
		// The profile is read through the format attribute, and its profile is assumed to be
		// present whenever the format attribute is.
		if (curXmlAttr.getBformatAttr() != null) {
			val = curXmlAttr.getBformatAttr().getBprofile().getName();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		// The format attribute name wins. The item state name is only looked up when there is no
		// format attribute, and an unknown state id gives an empty string.
		if (curXmlAttr.getBformatAttr() != null) {
			val = curXmlAttr.getBformatAttr().getName();
		}
		else if (curXmlAttr.getItemStateColumn() != null) {
    		val = itemStateIdToNameMap.get(curXmlAttr.getItemStateColumn());
    		if (val == null) {
				val = "";
    		}
	    }
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);
		
		val = "";
		if (curXmlAttr.getColumnPosition() != null) {
			val = curXmlAttr.getColumnPosition().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		// A missing column type is exported as "0", not as an empty field.
		val = "0";
		if (curXmlAttr.getColumnType() != null) {
			val = curXmlAttr.getColumnType().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getColumnAlias();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getImageContextName();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		if (curXmlAttr.getImageContextPriority() != null) {
			val = curXmlAttr.getImageContextPriority().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getImageTypeName();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		if (curXmlAttr.getAttrTypeInd() != null) {
			val = curXmlAttr.getAttrTypeInd().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);
	}
	
	/**
	 * Writes one spreadsheet row section by section and returns the next free column. Each section
	 * always writes a fixed number of cells, real or blank, so columns line up across rows: 16 for
	 * the publishing context, 10 for map repos, 10 for relationship repos, 9 for XML attributes, 4
	 * for mapping and 8 for mapping detail. Starting at column 0, a complete row returns 57.
	 */
	private int doExportPubContextDetailInfoToXls(BpubContext pubContext, BpubContextMapRep pubContextMapRep,
			BpubCmRepLinkrel pubCmRepLinkrel, BpubXmlAttr pubXmlAttr, BpubContextMapping pubContextMapping, BpubMappingDetail pubMappingDetail,
			CatalogPublishEngine pubEngine, int startCol, int row, WritableSheet sheet, HashMap<Long, String> itemStateIdToNameMap,
			AtomicInteger columnPosIndex)
			throws Exception {
		
        String val;
        int col = startCol;
		try {
	        // write all info into the Excel sheet
			// PUBLISHING CONTEXT
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getBpubContextGroup().getName()))); // context group
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getName()))); // name
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getDescription()))); // description
			
			val = "";
			if (pubContext.getBformatAttr() != null) {
				val = pubContext.getBformatAttr().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // file name
			
			val = "";
			if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
				val = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy code set
			
			val = "";
			if (pubContext.getBcodeSetByExtendedCodeSetId() != null) {
				val = pubContext.getBcodeSetByExtendedCodeSetId().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // extended code set
			
			val = "";
			if (pubContext.getBmasterRepository() != null) {
				val = pubContext.getBmasterRepository().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository
			
			val = "";
			if (pubContext.getCustomCalloutClass() != null) {
				val = pubContext.getCustomCalloutClass();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // callout name
			
			val = "";
			// Callout properties are exported only when the callout class name contains
			// AMQPPublishRPCClientCallout and the JSON string is non-empty. For any other callout
			// this cell is blank.
			if (pubContext.getCustomCalloutConfigJsonStr() != null
					&& !pubContext.getCustomCalloutConfigJsonStr().equals("")
					&& pubContext.getCustomCalloutClass() != null
					&& pubContext.getCustomCalloutClass().indexOf("AMQPPublishRPCClientCallout") != -1)
			{
				val = pubContext.getCustomCalloutConfigJsonStr();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // callout properties
			
			// A missing type code is exported as "0". The other missing indicators in this section
			// export as empty.
			val = String.valueOf(0);
			if (pubContext.getTypeCode() != null) {
				val = pubContext.getTypeCode().toString();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // type ind
			
			val = "";
			if (pubContext.getTaxonomyLocationInd() != null) {
				val = pubContext.getTaxonomyLocationInd().toString();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy location ind
			
			val = "";
			if (pubContext.getAliasFormatInd() != null) {
				val = pubContext.getAliasFormatInd().toString();
			}
			// Alias format indicator.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getDelimiter() != null) {
				val = pubContext.getDelimiter();
			}
			// Delimiter.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getQualifier() != null) {
				val = pubContext.getQualifier();
			}
			// Qualifier.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getValidationLevelInd() != null) {
				val = pubContext.getValidationLevelInd().toString();
			}
			// Validation level indicator.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getBstyleMap() != null) {
				val = pubContext.getBstyleMap().getName();
			}
			// Style map.
			sheet.addCell(new Label(col++, row, formatExcel(val)));

			// CONTEXT MAP REPOS
			if (pubContextMapRep == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // repository
				sheet.addCell(new Label(col++, row, formatExcel(""))); // relationship
				sheet.addCell(new Label(col++, row, formatExcel(""))); // file name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image max count
				sheet.addCell(new Label(col++, row, formatExcel(""))); // short name
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
			}
			else {
				val = "";
				if (pubContextMapRep.getBmasterRepository() != null) {
					val = pubContextMapRep.getBmasterRepository().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository
				
				val = "";
				if (pubContextMapRep.getBlinkRelationship() != null) {
					val = pubContextMapRep.getBlinkRelationship().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context rel
				
				val = "";
				if (pubContextMapRep.getBformatAttr() != null) {
					val = pubContextMapRep.getBformatAttr().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context attr
				
				val = "";
				if (pubContextMapRep.getImageMaxCount() != null) {
					val = pubContextMapRep.getImageMaxCount().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context max count
				
				val = "";
				if (pubContextMapRep.getShortName() != null) {
					val = pubContextMapRep.getShortName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context short name
				
				val = "";
				if (pubContextMapRep.getDynAssocId() != null) {
					// A failed lookup of the dynamic association is logged and leaves the cell
					// blank, so the row keeps its column count. The lookup uses this instance's
					// bsession.
					try {
						BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), bsession);
						if (dynAssoc != null) {
							val = dynAssoc.getName();
					    }
			        }
			        catch (Exception ex) {
			        	logger.severe(ex);
			        }
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dynamic association
				
				val = "";
				if (pubContextMapRep.getSplitFileInd() != null) {
					val = pubContextMapRep.getSplitFileInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // split file
				
				val = "";
				if (pubContextMapRep.getUuid() != null) {
					val = pubContextMapRep.getUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // uuid
				
				val = "";
				if (pubContextMapRep.getDynControlAttrList() != null) {
					val = pubContextMapRep.getDynControlAttrList();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dyn control attributes
				
				val = "";
				if (pubContextMapRep.getDynAttrCsDescInd() != null) {
					val = pubContextMapRep.getDynAttrCsDescInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // Dyn Attr Code Set for Item Attributes
			}
			
			// relationship repositories per context
			if (pubCmRepLinkrel == null) {
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
			}
			else {
				val = "";
				if (pubCmRepLinkrel.getBlinkRelationship() != null) {
					val = pubCmRepLinkrel.getBlinkRelationship().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // relationship
				sheet.addCell(new Label(col++, row, formatExcel(pubCmRepLinkrel.getTypeCode()))); // type ind
				sheet.addCell(new Label(col++, row, formatExcel(pubCmRepLinkrel.getShortName()))); // short name
				
				val = "";
				if (pubCmRepLinkrel.getBformatAttr() != null) {
					val = pubCmRepLinkrel.getBformatAttr().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				val = "";
				if (pubCmRepLinkrel.getImageMaxCount() != null) {
					val = pubCmRepLinkrel.getImageMaxCount().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // max count
				
				val = "";
				if (pubCmRepLinkrel.getSplitFileInd() != null) {
					val = pubCmRepLinkrel.getSplitFileInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // split file
				
				val = "";
				if (pubCmRepLinkrel.getDynAssocId() != null) {
					// A failed lookup here is handled the same way: it is logged and the cell is
					// left blank, so the column count is kept.
					try {
						BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), bsession);
						if (dynAssoc != null) {
							val = dynAssoc.getName();
					    }
			        }
			        catch (Exception ex) {
			        	logger.severe(ex);
			        }
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dynamic association
				
				val = "";
				if (pubCmRepLinkrel.getUuid() != null) {
					val = pubCmRepLinkrel.getUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // uuid
				
				val = "";
				if (pubCmRepLinkrel.getPrevUuid() != null) {
					val = pubCmRepLinkrel.getPrevUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // previous uuid
				
				val = "";
				if (pubCmRepLinkrel.getDynControlAttrList() != null) {
					val = pubCmRepLinkrel.getDynControlAttrList();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // Dyn Control Rel-Attrs
				
			}
			
			// XML ATTRIBUTES
			if (pubXmlAttr == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // profile
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute
				sheet.addCell(new Label(col++, row, formatExcel(""))); // position
				sheet.addCell(new Label(col++, row, formatExcel(""))); // column type
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image context name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image context priority
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image type
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute type ind
			}
			else {
				val = "";
				// The profile is taken from the format attribute's profile, which is assumed to be
				// present whenever the format attribute is.
				if (pubXmlAttr.getBformatAttr() != null) {
					val = pubXmlAttr.getBformatAttr().getBprofile().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // profile
				
				val = "";
				// The format attribute name takes priority. The item state name is used only
				// without one, and an unknown state id leaves the cell empty.
				if (pubXmlAttr.getBformatAttr() != null) {
					val = pubXmlAttr.getBformatAttr().getName();
				}
				else if (pubXmlAttr.getItemStateColumn() != null) {
		    		val = itemStateIdToNameMap.get(pubXmlAttr.getItemStateColumn());
		    		if (val == null) {
			    		val = "";
		    		}
			    }
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				val = "";
				if (pubXmlAttr.getColumnPosition() != null) {
					val = pubXmlAttr.getColumnPosition().toString();
				}
				else {
					// With no stored position, the next value of the shared counter is used
					// instead. Because the same AtomicInteger is passed for every row, generated
					// positions run on from one row to the next. For example, a counter starting
					// at 0 gives 1, then 2.
					val = String.valueOf(columnPosIndex.incrementAndGet());
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // position
				
				// A missing column type is exported as "0", the same default as the CSV export.
				val = "0";
				if (pubXmlAttr.getColumnType() != null) {
					val = pubXmlAttr.getColumnType().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // column type
				
				val = pubXmlAttr.getColumnAlias();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val)));
				
				val = pubXmlAttr.getImageContextName();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image context name
				
				val = "";
				if (pubXmlAttr.getImageContextPriority() != null) {
					val = pubXmlAttr.getImageContextPriority().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image context priority
				
				val = pubXmlAttr.getImageTypeName();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image type
				
				val = "";
				if (pubXmlAttr.getAttrTypeInd() != null) {
					val = pubXmlAttr.getAttrTypeInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute type ind
			}
			
			// MAPPING
			if (pubContextMapping == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // node name (from tax code set)
				sheet.addCell(new Label(col++, row, formatExcel(""))); // default root
				sheet.addCell(new Label(col++, row, formatExcel(""))); // style
				sheet.addCell(new Label(col++, row, formatExcel(""))); // extended node value
			}
			else {
				sheet.addCell(new Label(col++, row, formatExcel(pubContextMapping.getCodeSetNodeValue()))); // node name (from tax code set)
				
				// Only a stored value of exactly 1 exports as "1". Null and every other value
				// export as "0".
				if (pubContextMapping.getDefaultRootInd() != null && pubContextMapping.getDefaultRootInd().longValue() == 1L) {// default root
					sheet.addCell(new Label(col++, row, formatExcel("1")));
				}
				else {
					sheet.addCell(new Label(col++, row, formatExcel("0")));
				}
				
				val = "";
				if (pubContextMapping.getBstyleMap() != null) {
					val = pubContextMapping.getBstyleMap().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // style
				
				val = "";
				if (pubContextMapping.getExtendedNodeValue() != null) {
					val = pubContextMapping.getExtendedNodeValue();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // extended node value
				
			}
			
			// MAPPING DETAIL
			if (pubMappingDetail == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute
				sheet.addCell(new Label(col++, row, formatExcel(""))); // display name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // formula
				sheet.addCell(new Label(col++, row, formatExcel(""))); // sqlFormula
				sheet.addCell(new Label(col++, row, formatExcel(""))); // formula Ind
				sheet.addCell(new Label(col++, row, formatExcel(""))); // required ind
				sheet.addCell(new Label(col++, row, formatExcel(""))); // seq num
				sheet.addCell(new Label(col++, row, formatExcel(""))); // icon priority list
			}
			else {
				val = "";
				if (pubMappingDetail.getBdesignElement() != null) {
					val = pubMappingDetail.getBdesignElement().getElementName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getElementDisplayName()))); // display name
				
				// The formula cell holds the result of convertFormulaToDisplayName, while the SQL
				// formula next to it is written as stored.
				String formula = convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula());
				sheet.addCell(new Label(col++, row, formatExcel(formula))); // formula
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getSqlFormula()))); // sqlFormula
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getFormulaInd()))); // formula Ind
				
				// A missing required indicator is exported as "0".
				val = "0";
				if (pubMappingDetail.getDataRequiredInd() != null) {
					val = pubMappingDetail.getDataRequiredInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // required ind
				
				val = "";
				if (pubMappingDetail.getSeqNum() != null) {
					val = pubMappingDetail.getSeqNum().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // seq num

				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getIconPriorityList()))); // icon priority list
			}
		}
		catch (Exception ex) {
			logger.severe(ex);
		}
		return col;
	}
}
