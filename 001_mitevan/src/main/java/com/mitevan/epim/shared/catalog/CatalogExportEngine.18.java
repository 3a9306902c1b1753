package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.streaming.SheetDataWriter;

public class CatalogExportEngine {
	
	protected Bsession bsession = null;
	
	
	
	/**
	 * Writes one pub context to the first sheet of the workbook. Row 0 holds the header, then one
	 * row per root-repository XML attribute, per link-relation XML attribute and per mapping
	 * detail, in that order. An entity with no children still gets one row, with nulls for the
	 * missing parts.
	 */
	private void doExportPubContextToExcelFile(
			WritableWorkbook exportExcelFileWriter, BpubContext pubContext,
			CatalogPublishEngine pubEngine,
			HashMap<Long, String> itemStateIdToNameMap, Bsession bsession)
			throws Exception {

		WritableSheet s1 = exportExcelFileWriter.getSheet(0);
		int row = 0;
		int col = 0;
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10,
				WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(
				arial10ptBold);
		// Header labels start at column 0 and advance with col++. Each data row below resets col
		// to 0 and bumps row before it is written.
		s1.addCell(new Label(col++, row, "pubContextGroupName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "name", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "description", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "taxonomyFmtAttrName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "taxonomyCodeSetName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "extendedCodeSetName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "iconRepositoryName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "customCalloutClass",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "customCalloutConfigJsonStr",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "pubTypeCode", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "taxonomyLocationInd",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "aliasFormatInd", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "delimiter", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "qualifier", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "validationLevelInd", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "previewStyleMapName",
				arial10BoldFormat));

		s1.addCell(new Label(col++, row, "rootRepoName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoTexonomyLinkName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoImageFmtAttrName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoImageMaxCount",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoShortName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoDynAssocName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoSplitFileInd",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoUuid", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoDynControlAttrList",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "rootRepoDynControlAttrCSDescInd",
				arial10BoldFormat));

		s1.addCell(new Label(col++, row, "repoDataLinkName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "typeCode", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "shortName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "imageFmtAttrName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "imageMaxCount", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "splitFileInd", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "dynAssocName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "uuid", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "prevUuid", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "dynControlAttrList", arial10BoldFormat));

		s1.addCell(new Label(col++, row, "xmlAttrProfileName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrFmtAttrName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrColumnPosition",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrColumnType", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrColumnAlias", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrImageContextName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrImageContextPriority",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrImageTypeName",
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, "xmlAttrAttrTypeInd", arial10BoldFormat));

		s1.addCell(new Label(col++, row, "codeSetNodeValue", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "defaultRootInd", arial10BoldFormat));

		s1.addCell(new Label(col++, row, "styleMapName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "extendedNodeValue", arial10BoldFormat));

		s1.addCell(new Label(col++, row, "elementName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "elementDisplayName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "elementFormula", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "sqlFormula", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "formulaInd", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "dataRequiredInd", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "seqNum", arial10BoldFormat));
		s1.addCell(new Label(col++, row, "iconPriorityList", arial10BoldFormat));
		// Starting here we've gotta do hierarchical data
		BpubContextMapRep pubContextMapRep = null;

		boolean hasPubContextMapRepsFlag = true;
		if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
			Iterator<BpubContextMapRep> pubContextMapRepsIterator = pubContext.getBpubContextMapReps().iterator();
			while (pubContextMapRepsIterator.hasNext()) {

				pubContextMapRep = (BpubContextMapRep) pubContextMapRepsIterator.next();
				Set<BpubXmlAttr> pubXmlAttrSet = pubContextMapRep.getBpubXmlAttrs();
				Iterator<BpubXmlAttr> xmlAttrSetIterator = null;
				BpubXmlAttr curXmlAttr = null;
				// Attributes with no link relation belong to the root repository. They are written
				// before any link-relation rows of the same rep.
				ArrayList<BpubXmlAttr> rootRepoXmlAttrList = new ArrayList<BpubXmlAttr>();
				// One counter per rep, shared by its root attributes and all of its link-relation
				// attributes. It restarts at 0 for the next rep. Rows with no XML attribute get
				// null instead.
				AtomicInteger columnPosIndex = new AtomicInteger(0);
				if (pubXmlAttrSet != null && pubXmlAttrSet.size() > 0) {
					xmlAttrSetIterator = pubXmlAttrSet.iterator();

					while (xmlAttrSetIterator.hasNext()) {
						curXmlAttr = (BpubXmlAttr) xmlAttrSetIterator.next();
						if (curXmlAttr.getBpubCmRepLinkrel() == null) {
							rootRepoXmlAttrList.add(curXmlAttr);
						}
					}


				}
				if (rootRepoXmlAttrList.size() > 0) {
					xmlAttrSetIterator = rootRepoXmlAttrList.iterator();
					while (xmlAttrSetIterator.hasNext()) {
						++row;
						col = 0;
						curXmlAttr = xmlAttrSetIterator.next();
						doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, null, curXmlAttr, null, null,
								pubEngine, col, row, s1, itemStateIdToNameMap, columnPosIndex);
					}
				} else {


					++row;
					col = 0;

					doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, null, null, null, null,
							pubEngine, col, row, s1, itemStateIdToNameMap, null);
				}

				if (pubContextMapRep.getBpubCmRepLinkrels() != null && pubContextMapRep.getBpubCmRepLinkrels().size() > 0) {
					BpubCmRepLinkrel pubCmRepLinkrel = null;
					Iterator<BpubCmRepLinkrel> pubCmRepLinkrelsIterator = pubContextMapRep.getBpubCmRepLinkrels().iterator();
					while (pubCmRepLinkrelsIterator.hasNext()) {
						pubCmRepLinkrel = (BpubCmRepLinkrel) pubCmRepLinkrelsIterator.next();
						pubXmlAttrSet = pubCmRepLinkrel.getBpubXmlAttrs();
						xmlAttrSetIterator = null;
						curXmlAttr = null;
						if (pubXmlAttrSet != null && pubXmlAttrSet.size() > 0) {
							xmlAttrSetIterator = pubXmlAttrSet.iterator();
							curXmlAttr = null;

							while (xmlAttrSetIterator.hasNext()) {
								++row;
								col = 0;
								curXmlAttr = xmlAttrSetIterator.next();
								doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, pubCmRepLinkrel, curXmlAttr, null, null,
										pubEngine, col, row, s1, itemStateIdToNameMap, columnPosIndex);
							}


						} else {

							++row;
							col = 0;

							doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, pubCmRepLinkrel, null, null, null,
									pubEngine, col, row, s1, itemStateIdToNameMap, null);
						}
					}
				}

			}
		} else {
			// Used further down, so that a context with neither reps nor mappings still gets a
			// single row.
			hasPubContextMapRepsFlag = false;
		}

		//  OK last thing is get and write the mapping data
		//		  this will be already merged in the other data which essentially repeats

		ArrayList<BpubContextMapping> pcMappingList = null;
		// A failure here, including a cast failure if the facade returns another list type, is
		// printed. The list then stays null, and the mapping section is skipped.
		try {
			pcMappingList = (ArrayList) PubFacade.getInstance().getPubContextMappingList(pubContext, false, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (pcMappingList != null && pcMappingList.size() > 0) {


			// Details are fetched for 200 mappings at a time rather than one by one. With 450
			// mappings, the fetches happen at pos 200, 400 and 450. The pos == totalNum test
			// flushes the last partial batch.
			int batchSize = 200;
			int pos = 0;
			int totalNum = pcMappingList.size();
			HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
			Iterator<BpubContextMapping> iterator = pcMappingList.iterator();
			BpubContextMapping pcMapping = null;
			BpubMappingDetail pubMappingDetail = null;
			BstyleMap styleMap = null;
			String styleMapName = null;
			ArrayList<BpubContextMapping> tmpMapingList = new ArrayList<BpubContextMapping>();
			HashMap<String,HashMap<Long,BdesignElement>> styleMapNameToDesignElementMapMap = new HashMap<String,HashMap<Long,BdesignElement>>();
			HashMap<Long,BdesignElement> designElementMap = null;
			while (iterator.hasNext()) {

				pcMapping = (BpubContextMapping) iterator.next();
				tmpMapingList.add(pcMapping);
				pos++;

				// process it as specified by batchsize
				if ((pos % batchSize != 0) && (pos != totalNum)) {
					continue;
				}

				try {
					pcMappingIdToDetailListMap = PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, bsession);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Iterator<BpubContextMapping> mappingInfoIterator = tmpMapingList.iterator();
				BpubContextMapping pubContextMapping = null;

				while (mappingInfoIterator.hasNext()) {
					pubContextMapping = mappingInfoIterator.next();
					ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
					// Reset for every mapping, so a mapping without a style map never reuses the
					// previous mapping's design elements.
					designElementMap = null;
					styleMap = pubContextMapping.getBstyleMap();
					styleMapName = "";
					if (styleMap != null) {
						styleMapName = styleMap.getName();
						// The cache is keyed by style map name. The empty map is cached before
						// loading, so if loading fails it stays empty for that name and is not
						// retried.
						designElementMap = styleMapNameToDesignElementMapMap.get(styleMapName);
						if (designElementMap == null) {
							designElementMap = new HashMap<Long,BdesignElement>();
							styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
							try {
								styleMap = PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(), this.bsession);
								BdesignElement deObj = null;
								Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
								while (iter.hasNext()) {
									deObj = (BdesignElement) iter.next();
									designElementMap.put(deObj.getDesignElementId(), deObj);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}								
						}
					}
					// An empty map makes the size test below false, so no blank details are added.
					if (designElementMap == null) {
						designElementMap = new HashMap<Long,BdesignElement>();
					}
					if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {

						// This must run before the iterator below is created. It appends to the
						// same ArrayList, and appending during iteration would throw
						// ConcurrentModificationException.
						if (pubMappingDetailList.size() < designElementMap.size()) {
							addMissingEmptyElementDetailMapping(pubContext, pubContextMapping, pubMappingDetailList, designElementMap, this.bsession);
						}


						Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
						while (mappingDetailIterator.hasNext()) {

							pubMappingDetail = (BpubMappingDetail) mappingDetailIterator.next();

							++row;
							col = 0;

							doExportPubContextDetailInfoToXls(pubContext, null, null, null, pubContextMapping,
									pubMappingDetail, pubEngine, col, row, s1, itemStateIdToNameMap, null);

						}

					} else {
						// A mapping with no details still gets one row.
						++row;
						col = 0;

						doExportPubContextDetailInfoToXls(pubContext, null, null, null, pubContextMapping, null,
								pubEngine, col, row, s1, itemStateIdToNameMap, null);

					}



				}
				// Start a fresh batch. The mappings already exported are not fetched again.
				tmpMapingList = new ArrayList<BpubContextMapping>();
			}

		} else if (!hasPubContextMapRepsFlag) {// otherwise if no Reps, nor Mappings, then just write the thing

			++row;
			col = 0;
			doExportPubContextDetailInfoToXls(pubContext, null, null, null, null, null, pubEngine, col, row, s1,
					itemStateIdToNameMap, null);

		}

	}

	/**
	 * Reads a field declared directly on the object's runtime class. Inherited fields are not
	 * searched, so they throw NoSuchFieldException.
	 */
	public Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {
		 Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
		 declaredField.setAccessible(true);
		 Object get = declaredField.get(containingClass);
		 return get;
	}
	
	/**
	 * Deletes the temp file behind each streamed sheet by reading POI's private _writer and _fd
	 * fields. This depends on those field names; if either is missing, NoSuchFieldException
	 * propagates. Sheets that are not SXSSFSheet are skipped.
	 */
	public void deleteSXSSFTempFiles( SXSSFWorkbook workbook ) throws NoSuchFieldException, IllegalAccessException {
	     int numberOfSheets = workbook.getNumberOfSheets();
	     for( int i = 0; i < numberOfSheets; i++ ) {
	         Sheet sheetAt = workbook.getSheetAt( i );
	         if( sheetAt instanceof SXSSFSheet ) {
	             SheetDataWriter sdw = (SheetDataWriter) getPrivateAttribute( sheetAt, "_writer" );
	             File f = (File) getPrivateAttribute( sdw, "_fd" );
	             try {
	            	 // File.delete reports failure by returning false, which is ignored. Any
	            	 // exception is swallowed, so cleanup never aborts the caller.
	            	 f.delete();
	             } catch (Exception e){
	            	 
	             }

	         }
	     }
	}	
	
	/**
	 * If the engine or the formula is null, the input is returned unchanged.
	 */
	private static String convertFormulaToDisplayName( CatalogPublishEngine pubEngine, String inFormula ) throws Exception {
		if (pubEngine != null && inFormula != null) {
			{
					String formula = pubEngine.getDisplayFormula(inFormula);
				return formula;
			}
			
		} 
	
		return inFormula;
	}


	/**
	 * Appends a blank detail for every design element of the style map that has no detail yet. It
	 * then stores the mapping, but only if something was added. The caller's list is changed in
	 * place, so the new details are exported with the rest. Errors are printed and not thrown.
	 */
	private static void addMissingEmptyElementDetailMapping(BpubContext pubContext,
			BpubContextMapping pubContextMapping, ArrayList<BpubMappingDetail> pubMappingDetailList,
			HashMap<Long, BdesignElement> designElementMap, Bsession bsession) {

		// With no existing details, nothing is filled in. The caller writes a single row for such
		// mappings.
		if (pubMappingDetailList == null || pubMappingDetailList.size() <= 0)
			return;
		try {
			BpubMappingDetail pubMappingDetail = null;
			BdesignElement designElement = null;
			Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
			if (pubMappingDetailList.size() < designElementMap.size()) {
				// Holds the design element ids that already have a detail. Details without a
				// design element are ignored.
				HashMap<Long, Long> mappedDeIdMap = new HashMap<Long, Long>();
				while (mappingDetailIterator.hasNext()) {
					pubMappingDetail = (BpubMappingDetail) mappingDetailIterator.next();
					designElement = pubMappingDetail.getBdesignElement();
					if (designElement != null) {
						mappedDeIdMap.put(designElement.getDesignElementId(), designElement.getDesignElementId());
					}
				}
				Iterator<BdesignElement> deIter = designElementMap.values().iterator(); 
				boolean addedFlag = false;
				while (deIter.hasNext()) {
					designElement = (BdesignElement) deIter.next();
					if (mappedDeIdMap.get(designElement.getDesignElementId()) == null) {

						addedFlag = true;
						String newsqlFormula = null;
						Long newformulaInd = null;
						Long dataReqInd = null;
						// Blank name and display values, null formulas and indicators, and the
						// element's own sequence number.
						BpubMappingDetail newDetail = new BpubMappingDetail(designElement, pubContextMapping, "", 
								"", null, newsqlFormula, newformulaInd, dataReqInd, designElement.getElementSeqNum());

						pubMappingDetailList.add(newDetail);
					}
				}
				if (addedFlag) {
					// we'll try storing it
					try {
						PubFacade.getInstance().storePubContextMapping(pubContext, pubContextMapping, pubMappingDetailList, bsession);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}




	
	
}
