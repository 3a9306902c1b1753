package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes publication contexts to a delimited export file. The separator and row delimiter are read
 * from config once, when the class loads, so changing either setting needs a restart.
 */
public class CatalogExportEngine {
	protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
	protected Bsession bsession;
	// read fieldSeparator from config, the default fieldSeparator is ","
	protected static final String fieldSeparator = getSpecialChar(CatalogExportEngine.env.getConfig("export.fieldSeparator", ","));
	// read rowDelimeter from config, the default rowDelimeter is CRLF
	protected static final String rowDelimeter = getSpecialChar(CatalogExportEngine.env.getConfig("export.rowDelimeter", CatalogExportEngine.CRLF));

	
	/**
	 * Writes a header row, then one row per combination of this context with each of its
	 * repositories, links and xml attrs, then one row per mapping detail. Each row is written as
	 * soon as it is built. A null context group, or a null master repository on any map rep,
	 * throws a NullPointerException. Failures in lookups are logged or printed and the export
	 * continues.
	 */
	private void doExportPubContextToCsvFile(PrintWriter exportWriter, BpubContext pubContext, CatalogPublishEngine pubEngine, HashMap<Long, String> itemStateIdToNameMap, Bsession session)
		throws Exception {
		long startTime = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		// The header has 53 columns in six groups: context 13, root repository 9, link 10, xml
		// attr 9, mapping 4 and detail 8. Every data row writer below must append its fields in
		// this order.
		sb.append(CatalogExportEngine.format("pubContextGroupName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("name"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("description"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyCodeSetName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("extendedCodeSetName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("iconRepositoryName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("customCalloutClass"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("pubTypeCode"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyLocationInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("aliasFormatInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("validationLevelInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("previewStyleMapName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoTexonomyLinkName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoImageFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoImageMaxCount"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoShortName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoDynAssocName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoSplitFileInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoUuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoDynControlAttrList"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("repoDataLinkName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("typeCode"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("shortName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("imageFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("imageMaxCount"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("splitFileInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dynAssocName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("uuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("prevUuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dynControlAttrList"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrProfileName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnPosition"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnType"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnAlias"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageContextName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageContextPriority"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageTypeName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrAttrTypeInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("codeSetNodeValue"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("defaultRootInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("styleMapName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("extendedNodeValue"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementDisplayName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementFormula"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("sqlFormula"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("formulaInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dataRequiredInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("seqNum"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("iconPriorityList"));
		// The last column has no trailing separator, only the row delimiter.
		sb.append(rowDelimeter);
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// The 13 context fields each end with a separator, so this buffer can be put in front of
		// every data row unchanged.
		StringBuffer pubContextBuf = new StringBuffer();
		StringBuffer pubContextMapRepBuf = null;
		StringBuffer pubCmRepLinkrelBuf = null;
		StringBuffer pubCmXmlAttrBuf=null;
		StringBuffer pubContextMappingBuf = null;
		StringBuffer pubMappingDetailBuf = null;
		// 28 blank fields (9 repository, 10 link and 9 xml attr) fill the gap in rows that come
		// from mappings.
		StringBuffer pubContextMapRepNoValBuf = new StringBuffer();
		for (int i = 0; i < 28; i++) {
			pubContextMapRepNoValBuf.append("");
			pubContextMapRepNoValBuf.append(fieldSeparator);
		}
		// Ten blank fields, one for each link column, for rows that have no link.
		StringBuffer pubCmRepLinkrelEmptyBuf = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			pubCmRepLinkrelEmptyBuf.append("");
			pubCmRepLinkrelEmptyBuf.append(fieldSeparator);
		}
		
		// Nine blank fields, one for each xml attr column, for rows that have no xml attr.
		StringBuffer pubCmRepXmlAttrEmptyBuf = new StringBuffer();
		for (int i = 0; i < 9; i++) {
			pubCmRepXmlAttrEmptyBuf.append("");
			pubCmRepXmlAttrEmptyBuf.append(fieldSeparator);
		}

		// Twelve blank fields for the 4 mapping and 8 detail columns, used in rows that come from
		// repositories.
		StringBuffer pubContextMappingNoValBuf = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			pubContextMappingNoValBuf.append("");
			pubContextMappingNoValBuf.append(fieldSeparator);
		}

		// The context must have a group; it is read here with no null check.
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getBpubContextGroup().getName()));
		pubContextBuf.append(fieldSeparator);
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getName()));
		pubContextBuf.append(fieldSeparator);
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getDescription()));
		pubContextBuf.append(fieldSeparator);
		BformatAttr taxonomyFmtAttr = pubContext.getBformatAttr();
		String taxonomyFmtAttrName = "";
		if (taxonomyFmtAttr != null) {
			taxonomyFmtAttrName = taxonomyFmtAttr.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyFmtAttrName));
		pubContextBuf.append(fieldSeparator);
		BcodeSet taxonomyCodeSet = pubContext.getBcodeSetByTaxonomyCodeSetId();
		String taxonomyCodeSetName = "";
		if (taxonomyCodeSet != null) {
			taxonomyCodeSetName = taxonomyCodeSet.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyCodeSetName));
		pubContextBuf.append(fieldSeparator);
		BcodeSet extendedCodeSet = pubContext.getBcodeSetByExtendedCodeSetId();
		String extendedCodeSetName = "";
		if (extendedCodeSet != null) {
			extendedCodeSetName = extendedCodeSet.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(extendedCodeSetName));
		pubContextBuf.append(fieldSeparator);
		String iconRepoName = "";
		if (pubContext.getBmasterRepository() != null) {
			iconRepoName = pubContext.getBmasterRepository().getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(iconRepoName));
		pubContextBuf.append(fieldSeparator);
		String customCalloutClass = "";
		if (pubContext.getCustomCalloutClass() != null) {
			customCalloutClass = pubContext.getCustomCalloutClass();
		}
		pubContextBuf.append(CatalogExportEngine.format(customCalloutClass));
		pubContextBuf.append(fieldSeparator);
		// A null type code is exported as "0", not as an empty field like the other optional
		// values.
		String typeCode = String.valueOf(0);
		if (pubContext.getTypeCode() != null) {
			typeCode = pubContext.getTypeCode().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(typeCode));
		pubContextBuf.append(fieldSeparator);
		String taxonomyLocationInd = "";
		if (pubContext.getTaxonomyLocationInd() != null) {
			taxonomyLocationInd = pubContext.getTaxonomyLocationInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyLocationInd));
		pubContextBuf.append(fieldSeparator);
		String aliasFormatIndStr = "";
		if (pubContext.getAliasFormatInd() != null) {
			aliasFormatIndStr = pubContext.getAliasFormatInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(aliasFormatIndStr));
		pubContextBuf.append(fieldSeparator);
		String validationLevelInd = "";
		if (pubContext.getValidationLevelInd() != null) {
			validationLevelInd = pubContext.getValidationLevelInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(validationLevelInd));
		pubContextBuf.append(fieldSeparator);
		String previewStyleMapName = "";
		if (pubContext.getBstyleMap() != null) {
			previewStyleMapName = pubContext.getBstyleMap().getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(previewStyleMapName));
		pubContextBuf.append(fieldSeparator);

		// export pubContextMapReps
		boolean hasMapRepInfoFlag = true;
		// The flag turns false only when the context has no map reps. It decides whether the
		// fallback row at the end is needed.
		if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
			
			Iterator<BpubContextMapRep>iterator=pubContext.getBpubContextMapReps().iterator();
			BpubContextMapRep pubContextMapRep=null;
			BlinkRelationship linkRelationship=null;
			BpubCmRepLinkrel pubCmRepLinkrel=null;
			String linkName="";
			String imageFmtAttrName="";
			String imageMaxCountStr="";
			String repShortName="";
			String repDynAsscoName="";
			String repSplitFileIndStr="";
			String linkDynAsscoName="";
			String linkSplitFileIndStr="";
			BformatAttr fmtAttr=null;
			String uuid=null;
			String dynCtrlAttrList=null;
			String prevUuid=null;
			
			// These working variables are declared outside the loop, so each one is reset before
			// it is filled. Without the reset, a null value would carry over the previous map
			// rep's value.
			while (iterator.hasNext()) {
				pubContextMapRepBuf = new StringBuffer();
				pubContextMapRep = iterator.next();
				// Every map rep must have a master repository, or a NullPointerException ends the
				// export.
				pubContextMapRepBuf.append(CatalogExportEngine.format(pubContextMapRep.getBmasterRepository().getName()));
				pubContextMapRepBuf.append(fieldSeparator);
				linkRelationship = pubContextMapRep.getBlinkRelationship();
				linkName = "";
				if (linkRelationship != null) {
					linkName = linkRelationship.getName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(linkName));
				pubContextMapRepBuf.append(fieldSeparator);
				imageFmtAttrName = "";
				fmtAttr = pubContextMapRep.getBformatAttr();
				if (fmtAttr != null) {
					imageFmtAttrName = fmtAttr.getName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(imageFmtAttrName));
				pubContextMapRepBuf.append(fieldSeparator);
				imageMaxCountStr = "";
				if (pubContextMapRep.getImageMaxCount() != null) {
					imageMaxCountStr = pubContextMapRep.getImageMaxCount().toString();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(imageMaxCountStr));
				pubContextMapRepBuf.append(fieldSeparator);
				repShortName = "";
				if (pubContextMapRep.getShortName() != null) {
					repShortName = pubContextMapRep.getShortName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repShortName));
				pubContextMapRepBuf.append(fieldSeparator);
				repDynAsscoName = "";
				if (pubContextMapRep.getDynAssocId() != null) {
					// A failed dyn assoc lookup is logged and leaves the column empty, so one bad
					// id does not stop the export.
					try {
						BdynAssoc dynAssoc= ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), session);
						if (dynAssoc != null) {
							repDynAsscoName = dynAssoc.getName();
						}
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repDynAsscoName));
				pubContextMapRepBuf.append(fieldSeparator);
				repSplitFileIndStr = "";
				if (pubContextMapRep.getSplitFileInd() != null) {
					repSplitFileIndStr = pubContextMapRep.getSplitFileInd().toString();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repSplitFileIndStr));
				pubContextMapRepBuf.append(fieldSeparator);
				uuid = "";
				if (pubContextMapRep.getUuid() != null) {
					uuid = pubContextMapRep.getUuid();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(uuid));
				pubContextMapRepBuf.append(fieldSeparator);
				dynCtrlAttrList = "";
				if (pubContextMapRep.getDynControlAttrList() != null) {
					dynCtrlAttrList = pubContextMapRep.getDynControlAttrList();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(dynCtrlAttrList));
				pubContextMapRepBuf.append(fieldSeparator);
				
				
				pubCmXmlAttrBuf = new StringBuffer();
				Set<BpubXmlAttr>pubXmlAttrSet=pubContextMapRep.getBpubXmlAttrs();
				Iterator<BpubXmlAttr>xmlAttrSetIterator=null;
				BpubXmlAttr curXmlAttr=null;
				// collect the xml attrs that belong to no center link into rootRepoXmlAttrList
				ArrayList<BpubXmlAttr>rootRepoXmlAttrList=new ArrayList<BpubXmlAttr>();
				// A null or empty xml attr set leaves rootRepoXmlAttrList empty, which leads to
				// the single blank-xml row below.
				if(pubXmlAttrSet!=null&&pubXmlAttrSet.size()>0){
					xmlAttrSetIterator=pubXmlAttrSet.iterator();
					curXmlAttr=null;
					while (xmlAttrSetIterator.hasNext()) {
						curXmlAttr = xmlAttrSetIterator.next();
						if (curXmlAttr.getBpubCmRepLinkrel() == null) {
							rootRepoXmlAttrList.add(curXmlAttr);
						}
					}
				}
				
				// Writes one row per root xml attr. If there are none, one row with blank xml attr
				// fields still records the repository. The link columns stay blank in both cases.
				if(rootRepoXmlAttrList.size()>0){
					xmlAttrSetIterator=rootRepoXmlAttrList.iterator();
					while (xmlAttrSetIterator.hasNext()) {
						pubCmXmlAttrBuf = new StringBuffer();
						curXmlAttr = xmlAttrSetIterator.next();
						doExportPubXmlAttrToCsvBuf(curXmlAttr, itemStateIdToNameMap, pubCmXmlAttrBuf);
						sb = new StringBuffer();
						sb.append(pubContextBuf.toString());
						sb.append(pubContextMapRepBuf.toString());
						sb.append(pubCmRepLinkrelEmptyBuf.toString());
						sb.append(pubCmXmlAttrBuf.toString());
						sb.append(pubContextMappingNoValBuf.toString());
						sb.append(CatalogExportEngine.rowDelimeter);
						writeExportFile(sb.toString(), exportWriter);
						flushExportFile(exportWriter);
					}
				}else{
					sb = new StringBuffer();
					sb.append(pubContextBuf.toString());
					sb.append(pubContextMapRepBuf.toString());
					sb.append(pubCmRepLinkrelEmptyBuf.toString());
					sb.append(pubCmRepXmlAttrEmptyBuf.toString());
					sb.append(pubContextMappingNoValBuf.toString());
					sb.append(CatalogExportEngine.rowDelimeter);
					writeExportFile(sb.toString(), exportWriter);
					flushExportFile(exportWriter);
				}
				
				// export pubCmRepLinkrel info
				if (pubContextMapRep.getBpubCmRepLinkrels() != null && pubContextMapRep.getBpubCmRepLinkrels().size() > 0) {
					// For each link, writes one row per xml attr of that link, or one row with
					// blank xml fields if it has none. The repository fields are repeated in every
					// row.
					Iterator<BpubCmRepLinkrel> linkrelsIterator = pubContextMapRep.getBpubCmRepLinkrels().iterator();
					while (linkrelsIterator.hasNext()) {
						pubCmRepLinkrelBuf = new StringBuffer();
						pubCmRepLinkrel = linkrelsIterator.next();
						linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
						linkName = "";
						if (linkRelationship != null) {
							linkName = linkRelationship.getName();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(pubCmRepLinkrel.getTypeCode()));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(pubCmRepLinkrel.getShortName()));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						imageFmtAttrName = "";
						fmtAttr = pubCmRepLinkrel.getBformatAttr();
						if (fmtAttr != null) {
							imageFmtAttrName = fmtAttr.getName();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(imageFmtAttrName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						imageMaxCountStr = "";
						if (pubCmRepLinkrel.getImageMaxCount() != null) {
							imageMaxCountStr = pubCmRepLinkrel.getImageMaxCount().toString();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(imageMaxCountStr));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						linkSplitFileIndStr = "";
						if (pubCmRepLinkrel.getSplitFileInd() != null) {
							linkSplitFileIndStr = pubCmRepLinkrel.getSplitFileInd().toString();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkSplitFileIndStr));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						linkDynAsscoName = "";
						if (pubCmRepLinkrel.getDynAssocId() != null) {
							try {
								// This lookup fails the same way as the one for the repository: it
								// is logged and the column stays empty.
								BdynAssoc dynAssoc= ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), session);
								if (dynAssoc != null) {
									linkDynAsscoName = dynAssoc.getName();
								}
							} catch (Exception ex) {
								logger.severe(ex);
							}
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkDynAsscoName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						uuid = "";
						if (pubCmRepLinkrel.getUuid() != null) {
							uuid = pubCmRepLinkrel.getUuid();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(uuid));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						prevUuid = "";
						if (pubCmRepLinkrel.getPrevUuid() != null) {
							prevUuid = pubCmRepLinkrel.getPrevUuid();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(prevUuid));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						dynCtrlAttrList = "";
						if (pubCmRepLinkrel.getDynControlAttrList() != null) {
							dynCtrlAttrList = pubCmRepLinkrel.getDynControlAttrList();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(dynCtrlAttrList));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						
						// These are the xml attrs attached to this link. The ones with no link
						// were written above as root rows.
						pubXmlAttrSet=pubCmRepLinkrel.getBpubXmlAttrs();
						xmlAttrSetIterator=null;
						curXmlAttr=null;
						
						if(pubXmlAttrSet!=null&&pubXmlAttrSet.size()>0){
							xmlAttrSetIterator=pubXmlAttrSet.iterator();
							curXmlAttr=null;
							while (xmlAttrSetIterator.hasNext()) {
								pubCmXmlAttrBuf = new StringBuffer();
								curXmlAttr = xmlAttrSetIterator.next();
								doExportPubXmlAttrToCsvBuf(curXmlAttr, itemStateIdToNameMap, pubCmXmlAttrBuf);
								sb = new StringBuffer();
								sb.append(pubContextBuf.toString());
								sb.append(pubContextMapRepBuf.toString());
								sb.append(pubCmRepLinkrelBuf.toString());
								sb.append(pubCmXmlAttrBuf.toString());
								sb.append(pubContextMappingNoValBuf.toString());
								sb.append(CatalogExportEngine.rowDelimeter);
								writeExportFile(sb.toString(), exportWriter);
								flushExportFile(exportWriter);
								
							}
						}else{
							sb = new StringBuffer();
							sb.append(pubContextBuf.toString());
							sb.append(pubContextMapRepBuf.toString());
							sb.append(pubCmRepLinkrelBuf.toString());
							sb.append(pubCmRepXmlAttrEmptyBuf.toString());
							sb.append(pubContextMappingNoValBuf.toString());
							sb.append(CatalogExportEngine.rowDelimeter);
							writeExportFile(sb.toString(), exportWriter);
							flushExportFile(exportWriter);
						}
						
						
					}
				} else {
					// A map rep with no links gets a further row with blank link and xml attr
					// fields.
					sb = new StringBuffer();
					sb.append(pubContextBuf.toString());
					sb.append(pubContextMapRepBuf.toString());
					sb.append(pubCmRepLinkrelEmptyBuf.toString());
					sb.append(pubCmRepXmlAttrEmptyBuf.toString());
					sb.append(pubContextMappingNoValBuf.toString());
					sb.append(CatalogExportEngine.rowDelimeter);
					writeExportFile(sb.toString(), exportWriter);
					flushExportFile(exportWriter);
					
				}
			}
		} else {
			hasMapRepInfoFlag = false;
		}

		// export pubContextMappings
		ArrayList<BpubContextMapping> pcMappingList=null;
		try {
			// If the lookup throws, pcMappingList stays null and no mapping rows are written. The
			// fallback row is then used only when there were no map reps either.
			pcMappingList = (ArrayList<BpubContextMapping>) PubFacade.getInstance().getPubContextMappingList(pubContext, false, session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (pcMappingList != null && pcMappingList.size() > 0) {
			// Export pcMappingList into csv file in batches of 200 mappings
			int batchSize=200;
			int pos=0;
			int totalNum=pcMappingList.size();
			
			// Starts as an empty map, so a failure in the first batch lookup leaves every detail
			// lookup returning null.
			HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap= new HashMap<Long, ArrayList<BpubMappingDetail>>();
			Iterator<BpubContextMapping> iterator=pcMappingList.iterator();
			BpubContextMapping pcMapping=null;
			BpubMappingDetail pubMappingDetail = null;
			ArrayList<BpubContextMapping> tmpMapingList= new ArrayList<BpubContextMapping>();
			
			// This cache lives across all batches, so each style map's design elements are loaded
			// at most once per context.
			HashMap<String, HashMap<Long, BdesignElement>> styleMapNameToDesignElementMapMap= new HashMap<String, HashMap<Long, BdesignElement>>();
			HashMap<Long, BdesignElement>designElementMap=null;
			while(iterator.hasNext()){
				pcMapping=iterator.next();
				tmpMapingList.add(pcMapping);
				pos++;
				// A batch is processed when pos reaches a multiple of 200 or the last mapping. For
				// 450 mappings, that gives batches of 200, 200 and 50.
				if (pos % batchSize != 0 && pos != totalNum)
					continue;
				
				try{
					// If this throws, the map from the previous batch (or the initial empty map)
					// stays in place. Mappings not found in it get the empty detail row.
					pcMappingIdToDetailListMap=PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, session);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				BstyleMap styleMap=null;
				String styleMapName="";
				String  extTaxonamyNodeVal="";
				Iterator<BpubContextMapping>mappingInfoIterator=tmpMapingList.iterator();
				BpubContextMapping pubContextMapping=null;
				BdesignElement designElement=null;
				String elementName="";
				String sqlFormula=null;
				String formulaInd=null;
				String dataRequiredInd=""; 
				String seqNum="";
				while(mappingInfoIterator.hasNext()){
					pubContextMappingBuf=new StringBuffer();
					pubContextMapping=mappingInfoIterator.next();
					pubContextMappingBuf.append(CatalogExportEngine.format(pubContextMapping.getCodeSetNodeValue()));
					pubContextMappingBuf.append(fieldSeparator);
					// Only a value of exactly 1 is exported as "1". Null and every other value are
					// exported as "0".
					if(pubContextMapping.getDefaultRootInd()!=null&&pubContextMapping.getDefaultRootInd().longValue()==1){
						pubContextMappingBuf.append("1");
						pubContextMappingBuf.append(fieldSeparator);
					}else{
						pubContextMappingBuf.append("0");
						pubContextMappingBuf.append(fieldSeparator);
					}
					designElementMap=null;
					styleMap=pubContextMapping.getBstyleMap();
					styleMapName="";
					if(styleMap!=null){
						styleMapName=styleMap.getName();
						designElementMap=styleMapNameToDesignElementMapMap.get(styleMapName);
						// The map is cached before loading. If the load fails, the empty map stays
						// cached and that style map is not tried again.
						if(designElementMap==null){
							designElementMap=new HashMap<Long, BdesignElement>();
							styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
							try{
								// The full style map is loaded with the bsession field, not the
								// session argument, to read its design elements.
								styleMap=PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(),bsession);
	                            BdesignElement deObj = null;
	                            Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
	                            while(iter.hasNext()){
	                            	deObj = iter.next();
	                                designElementMap.put(deObj.getDesignElementId(),deObj);
	                            }
								
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
					// A mapping without a style map gets an empty map, so the size check below
					// sees 0 design elements and skips addMissingEmptyElementDetailMapping.
					if(designElementMap==null){
						designElementMap=new HashMap<Long, BdesignElement>();
					}
					pubContextMappingBuf.append(CatalogExportEngine.format(styleMapName));
					pubContextMappingBuf.append(fieldSeparator);
					extTaxonamyNodeVal = pubContextMapping.getExtendedNodeValue();
					if (extTaxonamyNodeVal == null) {
						extTaxonamyNodeVal = "";
					}
					pubContextMappingBuf.append(CatalogExportEngine.format(extTaxonamyNodeVal));
					pubContextMappingBuf.append(fieldSeparator);

					// export pubMappingDetailList info
					ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
					if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
						// The call happens only when a non-empty detail list is shorter than the
						// style map's design elements. It must come before the iterator is taken,
						// because changing an ArrayList after taking its iterator makes the next
						// call to next() throw a ConcurrentModificationException.
						if (pubMappingDetailList.size() < designElementMap.size()) {
							addMissingEmptyElementDetailMapping(pubContext,pubContextMapping,pubMappingDetailList,designElementMap,bsession);
						}
						Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
						while (mappingDetailIterator.hasNext()) {
							pubMappingDetail = mappingDetailIterator.next();
							pubMappingDetailBuf = new StringBuffer();
							designElement = pubMappingDetail.getBdesignElement();
							elementName = "";
							if (designElement != null) {
								elementName = designElement.getElementName();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(elementName));
							pubMappingDetailBuf.append(fieldSeparator);
							pubMappingDetailBuf.append(CatalogExportEngine.format(pubMappingDetail.getElementDisplayName()));
							pubMappingDetailBuf.append(fieldSeparator);
							String formula = CatalogExportEngine.convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula());
							pubMappingDetailBuf.append(CatalogExportEngine.format(formula));
							pubMappingDetailBuf.append(fieldSeparator);
							sqlFormula = "";
							if (pubMappingDetail.getSqlFormula() != null) {
								sqlFormula = pubMappingDetail.getSqlFormula();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(sqlFormula));
							pubMappingDetailBuf.append(fieldSeparator);
							formulaInd = "";
							if (pubMappingDetail.getFormulaInd() != null) {
								formulaInd = pubMappingDetail.getFormulaInd().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(formulaInd));
							pubMappingDetailBuf.append(fieldSeparator);
							// A null data-required flag is exported as "0".
							dataRequiredInd = "0";
							if (pubMappingDetail.getDataRequiredInd() != null) {
								dataRequiredInd = pubMappingDetail.getDataRequiredInd().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(dataRequiredInd));
							pubMappingDetailBuf.append(fieldSeparator);
							seqNum = "";
							if (pubMappingDetail.getSeqNum() != null) {
								seqNum = pubMappingDetail.getSeqNum().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(seqNum));
							pubMappingDetailBuf.append(fieldSeparator);
							pubMappingDetailBuf.append(CatalogExportEngine.format(pubMappingDetail.getIconPriorityList()));

							sb = new StringBuffer();
							sb.append(pubContextBuf.toString());
							// Mapping rows leave the 28 repository, link and xml attr columns
							// blank, so the mapping and detail values line up under their headers.
							sb.append(pubContextMapRepNoValBuf.toString());
							sb.append(pubContextMappingBuf.toString());
							sb.append(pubMappingDetailBuf.toString());
							sb.append(CatalogExportEngine.rowDelimeter);
							writeExportFile(sb.toString(), exportWriter);
							flushExportFile(exportWriter);
						}
					} else {
						// A mapping with no details gets one row of 8 blank detail fields (7
						// separators), matching the detail row layout.
						pubMappingDetailBuf = new StringBuffer();
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));

						sb = new StringBuffer();
						sb.append(pubContextBuf.toString());
						sb.append(pubContextMapRepNoValBuf.toString());
						sb.append(pubContextMappingBuf.toString());
						sb.append(pubMappingDetailBuf.toString());
						sb.append(CatalogExportEngine.rowDelimeter);
						writeExportFile(sb.toString(), exportWriter);
						flushExportFile(exportWriter);
					}
				}
				// A new list starts the next batch, so no mapping from the current batch is
				// written twice.
				tmpMapingList=new ArrayList<BpubContextMapping>();
			} 
		} else if (!hasMapRepInfoFlag) {
			sb = new StringBuffer();
			sb.append(pubContextBuf.toString());
			sb.append(pubContextMapRepNoValBuf.toString());
			sb.append(pubContextMappingNoValBuf.toString());
			sb.append(CatalogExportEngine.rowDelimeter);
			writeExportFile(sb.toString(), exportWriter);
			flushExportFile(exportWriter);
		}
		// The logged time is in milliseconds and covers the header and all rows of this context.
		logger.fine(new StringBuilder("pubContext Export to csv file: Ptime = ").append(System.currentTimeMillis() - startTime).toString());
	}

}
