package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.FileUtility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TemplateUtil extends BaseUtil {
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

	/**
	 * Reads publication map rows from the reader and fills the two caller maps. Each row with a
	 * root repository name adds to them. It returns the row number of the first row without one,
	 * after appending that row's raw text to the buffer. It returns -1 when input ends, the stop
	 * line is passed, or a lookup fails. Objects added before a failure stay in the caller's maps.
	 */
	private int doImportPubContextMapRepInfoFromCsvFile(CsvReader pubImportCsvReader,
			int curPubImportStartRow,
			ExpTemplateImportParamDTO importParam,
			ArrayList<String> delimitedHeaderNameList,
			HashMap<String, Long> delimitedHeaderNameToPosMap,
			ArrayList<String> firstRowDataListForPubContextMapRepInfo,
			StringBuffer pubImportMappingStartRowStringBuf,
			HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap,
			HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap,
			Bsession bsession) {

		int pubImportStartRow = curPubImportStartRow;

		String rootRepoName, rootRepoTexonomyLinkName;
		String rootRepoImageFmtAttrName, rootRepoImageMaxCount, rootRepoShortName,
		rootRepoDynAssocName, rootRepoSplitFileInd,
		rootRepoUuid, rootRepoDynControlAttrList;

		rootRepoName = rootRepoTexonomyLinkName = "";
		rootRepoImageFmtAttrName = rootRepoImageMaxCount = rootRepoShortName =
				rootRepoDynAssocName = rootRepoSplitFileInd = rootRepoUuid = rootRepoDynControlAttrList = "";

		String repoDataLinkName; // DATA Link Name
		String typeCode, shortName, imageFmtAttrName, imageMaxCount,
		splitFileInd, dynAssocName, uuid, prevUuid, dynControlAttrList;

		repoDataLinkName = typeCode = shortName = imageFmtAttrName =
				imageMaxCount = splitFileInd =
				dynAssocName = uuid = prevUuid = dynControlAttrList = "";

		String xmlAttrProfileName,
		xmlAttrFmtAttrName, xmlAttrColumnPosition, xmlAttrColumnType,
		xmlAttrColumnAlias, xmlAttrImageContextName, xmlAttrImageContextPriority,
		xmlAttrImageTypeName;
		xmlAttrProfileName = xmlAttrFmtAttrName = xmlAttrColumnPosition =
				xmlAttrColumnType = xmlAttrColumnAlias = xmlAttrImageContextName =
				xmlAttrImageContextPriority = xmlAttrImageTypeName = "";

		String xmlAttrAttrTypeInd = "";

		BpubContextMapRep pubContextMapRep = null;
		ArrayList<BpubCmRepLinkrel> pubCMRepLinkrelList = null;
		boolean importedPubContextMapRepFlag = false;

		// Temporary ids start at minus the current millis and count down, so every object built in
		// one call gets its own negative id. For example, 1,000,000 gives -1,000,000, then
		// -1,000,001, and so on.
		long uniqId = - System.currentTimeMillis();

		HashMap<String, Long> itemStateNameToIdMap = new HashMap<String, Long>();
		{
			// populate the itemStateNameToIdMap
			try {
				// If the item state list cannot be loaded, the map stays empty and the import
				// continues.
				ArrayList<BformatAttr> itemStateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList(bsession);
				BformatAttr fmtAttr = null;
				for(Iterator it = itemStateFormatAttrList.iterator(); it.hasNext(); ) {
					fmtAttr = (BformatAttr)it.next();
					itemStateNameToIdMap.put(fmtAttr.getName(), fmtAttr.getFormatAttrId());
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			String escapeTextQualifier = importParam.getTextQualifier();
			long headerRowNumber = -1;
			if(importParam.getHeaderRowNum() != null && importParam.getHeaderRowNum() > 1) {
				headerRowNumber = importParam.getHeaderRowNum();
			}
			int startLineNum = -1;
			String startLineTextStr = "";
			int stopLineNum = -1;
			String stopLineTextStr = "";

			String startLineType = importParam.getStartLineType();
			String stopLineType = importParam.getStopLineType();

			if("Text".equals(startLineType)) {
				startLineTextStr = importParam.getStartLineText();
			}else {
				if(importParam.getStartLineNum() != null && importParam.getStartLineNum() > 2) {
					startLineNum = importParam.getStartLineNum().intValue();
				}
			}

			if("Text".equals(stopLineType)) {
				stopLineNum = 0;
				stopLineTextStr = importParam.getStopLineText();
			}else if("Number".equals(stopLineType) &&
					importParam.getStopLineNum() != null) {
				stopLineNum = importParam.getStopLineNum().intValue();
			}

			boolean stopLienTextEmptyFlag = false;
			if(stopLineTextStr == null || stopLineTextStr.trim().equals("")) {
				stopLienTextEmptyFlag = true;
			}

			String fieldDelimiter = importParam.getFieldDelimiter();
			if("Tab"
					.equalsIgnoreCase(fieldDelimiter)) { // for tab delimiter
				// Tab and Comma are mapped to their characters. Any other text is used as the
				// delimiter as given.
				fieldDelimiter = String.valueOf((char)9);
			}else if("Comma"
					.equalsIgnoreCase(fieldDelimiter)) { // for comma delimiter
				fieldDelimiter = String.valueOf((char)44);
			}

			// A missing or empty delimiter falls back to a comma.
			if(fieldDelimiter == null || fieldDelimiter.equals("")) {
				fieldDelimiter = String.valueOf((char)44); // for comma delimiter
			}

			String returnDelimiter = String.valueOf((char)10);

			int row = (int) curPubImportStartRow;
			// From here on, -1 is returned unless a row without a root repository name is found.
			// Before this point an exception returns the caller's start row unchanged.
			pubImportStartRow = -1;

			{ // loop through the lines
				// row counts records read, so after this read it is the number of the current
				// record.
				pubImportCsvReader.readRecord();
				String sInputLine = pubImportCsvReader.getRawRecord();
				row++;

				// i is used only in the log line.
				int i = row;
				HashMap<String, BpubCmRepLinkrel> linkNameTopubCmRepLinkrelMap = new HashMap<String, BpubCmRepLinkrel>();
				BpubXmlAttr xmlAttr = null;
				HashMap<String, Long> profileNameToIdMap = new HashMap<String, Long>();

				ArrayList<BpubXmlAttr> pubXmlAttrList = null;
				// The loop ends at end of input (null) or at the first blank raw record.
				while(sInputLine != null && !sInputLine.equals("")) {
					getLogger().fine("i = " + i + " sInputLine = " + sInputLine);
					i++;

					// A stopLineNum of -1 means no limit, and a positive value stops once row
					// passes it. A value of 0 means stop by text. In that case the first row
					// containing the text becomes the limit, so that row is still imported and the
					// next one breaks. For example, text found on row 7 imports row 7, and row 8
					// ends the loop.
					if(stopLineNum >= 0) {
						if(stopLineNum > 0) {
							if(row >  stopLineNum) {
								break;
							}
						}else { // stopLineNum == 0
							if(!stopLienTextEmptyFlag && sInputLine.indexOf(stopLineTextStr) != -1) {
								stopLineNum = row;
							}
						}
					}

					ArrayList<String> colDataList = new ArrayList<String>();
					FileUtility.parseDelimitedRowDataString(sInputLine, fieldDelimiter, escapeTextQualifier, colDataList);

					{
						if (colDataList != null && colDataList.size() > 0) {
							// Only the first non-empty parsed row is copied into the caller's
							// list.
							if(firstRowDataListForPubContextMapRepInfo.size() <= 0) {
								firstRowDataListForPubContextMapRepInfo.addAll(colDataList); // this is the first line. set it to template
							}
						}else { // empty row, skip it
							pubImportCsvReader.readRecord();
							sInputLine = pubImportCsvReader.getRawRecord();
							row++;
							continue;
						}

						rootRepoName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
								colDataList,
								"rootRepoName");
						// Only rows naming a root repository belong to this section. The first row
						// without one hands control back to the caller at line 612.
						if(rootRepoName != null && !rootRepoName.equals("")) {
							// we detect a new pubContextMap Repository; create a new BpubContextMapRep
							rootRepoTexonomyLinkName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoTexonomyLinkName");
							rootRepoImageFmtAttrName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoImageFmtAttrName");
							rootRepoImageMaxCount = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoImageMaxCount");
							rootRepoShortName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoShortName");
							rootRepoDynAssocName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoDynAssocName");
							rootRepoSplitFileInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoSplitFileInd");
							rootRepoUuid = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoUuid");
							rootRepoDynControlAttrList = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"rootRepoDynControlAttrList");

							//-- The link attribute
							repoDataLinkName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"repoDataLinkName");
							typeCode = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"typeCode");
							shortName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"shortName");
							imageFmtAttrName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"imageFmtAttrName");
							imageMaxCount = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"imageMaxCount");
							splitFileInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"splitFileInd");
							dynAssocName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"dynAssocName");
							uuid = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"uuid");
							prevUuid = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"prevUuid");
							dynControlAttrList = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"dynControlAttrList");

							//-- the xml attribute
							xmlAttrProfileName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrProfileName");
							xmlAttrFmtAttrName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrFmtAttrName");
							xmlAttrColumnPosition = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrColumnPosition");
							xmlAttrColumnType = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrColumnType");
							xmlAttrColumnAlias = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrColumnAlias");
							xmlAttrImageContextName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrImageContextName");
							xmlAttrImageContextPriority = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrImageContextPriority");
							xmlAttrImageTypeName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrImageTypeName");
							xmlAttrAttrTypeInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap,
									colDataList,
									"xmlAttrAttrTypeInd");
							xmlAttr = null;
							// An xml attribute is built only when a format attribute or image
							// context is named. When both are given, the format attribute wins and
							// the row is treated as a field column.
							if((xmlAttrFmtAttrName != null && !xmlAttrFmtAttrName.equals("") ) ||
									(xmlAttrImageContextName != null && !xmlAttrImageContextName.equals(""))) {
								// column type: 0 (field), 3 (item state), 2 (image), 1 (image with column type code 1)
								xmlAttr = new BpubXmlAttr();
								xmlAttr.setPubXmlAttrId(new Long(uniqId));
								uniqId--;

								xmlAttr.setColumnAlias(xmlAttrColumnAlias);

								try {
									// An empty or non-numeric position falls back to 1.
									xmlAttr.setColumnPosition(new Long(xmlAttrColumnPosition));
								}catch(Exception ex) {
									xmlAttr.setColumnPosition(new Long(1));
								}

								if(xmlAttrFmtAttrName != null && !xmlAttrFmtAttrName.equals("")) {
									xmlAttr.setColumnType(new Long(0L));
									// Column type "3" marks an item state column resolved through
									// the map built at the start. If that load failed, the id is
									// null.
									if(xmlAttrColumnType != null && xmlAttrColumnType.equals(String.valueOf(3))) {
										xmlAttr.setColumnType(new Long(3L));
										Long itemStateColumn = itemStateNameToIdMap.get(xmlAttrFmtAttrName);
										xmlAttr.setItemStateColumn(itemStateColumn);
									}else { // normal text column
										// Profile ids are cached per call. An unknown profile name
										// is logged and a null profile id is passed to the format
										// attribute lookup.
										Long profileId = profileNameToIdMap.get(xmlAttrProfileName);
										if(profileId == null) {
											Bprofile profileObj = ProfileFacade.getInstance().getProfile(xmlAttrProfileName, bsession);
											if(profileObj == null) {
												getLogger().severe("Invalid xml attribute profile name: " + xmlAttrProfileName);
											}else {
												profileId = profileObj.getProfileId();
												profileNameToIdMap.put(xmlAttrProfileName, profileId ); // cache it for later find
											}
										}
										BformatAttr fmtAttr = FmtAttrManager.getInstance().getFormatAttrObjByName(profileId, xmlAttrFmtAttrName);
										if(fmtAttr == null) {
											getLogger().severe("No format attribute found for the given name = " +
													xmlAttrFmtAttrName + " and the profile name =  " + xmlAttrProfileName);
										}
										xmlAttr.setBformatAttr(fmtAttr);
									}
									// Stays null unless the column holds a parsable number; bad
									// values are silently ignored.
									xmlAttr.setAttrTypeInd(null);
									if(xmlAttrAttrTypeInd != null && !xmlAttrAttrTypeInd.equals("")) {
										try {
											xmlAttr.setAttrTypeInd(new Long(xmlAttrAttrTypeInd));
										}catch(Exception ex) {}
									}
								}else { // it is image
									// Image columns default to type 2; the text "1" selects type
									// 1.
									xmlAttr.setColumnType(new Long(2L));
									if(xmlAttrColumnType != null && xmlAttrColumnType.equals(String.valueOf(1))) {
										xmlAttr.setColumnType(new Long(1L));
									}
									xmlAttr.setImageContextName(xmlAttrImageContextName);
									xmlAttr.setImageContextPriority(null);
									if(xmlAttrImageContextPriority != null && !xmlAttrImageContextPriority.equals("")) {
										try {
											xmlAttr.setImageContextPriority(new Long(xmlAttrImageContextPriority));
										}catch(Exception ex) {
											xmlAttr.setImageContextPriority(new Long(1));
											getLogger().severe(ex);
										}
									}

									xmlAttr.setImageTypeName(null);
									if(xmlAttrImageTypeName != null && !xmlAttrImageTypeName.equals("")) {
										xmlAttr.setImageTypeName(xmlAttrImageTypeName);
									}
								}
							}

							// do publication map import
							// We need to Look for the following:
							// First look for root repo; then link attr, and then xml attr.
							importedPubContextMapRepFlag = false;
							// A new map repository starts on the first row or when the root
							// repository name changes. Consecutive rows with the same name reuse
							// it and skip re-resolving the root columns. Rows for one repository
							// must be contiguous, or a second entry is created.
							if(pubContextMapRep == null) { // create a new object
								pubContextMapRep = new BpubContextMapRep();
								pubContextMapRep.setPubContextMapRepId(new Long(uniqId));
								uniqId--;

								pubCMRepLinkrelList = new ArrayList<BpubCmRepLinkrel>();
								pubContextRepToLinkRelationsMap.put(pubContextMapRep, pubCMRepLinkrelList);
							}else {
								// to check the root repository so we decide whether we need to
								// import pubContext Map first
								if(pubContextMapRep.getBmasterRepository() == null) {
									// we still need a repository for this pubContextMapRep
									importedPubContextMapRepFlag = false;
								}else {
									if(!rootRepoName.equals(pubContextMapRep.getBmasterRepository().getName())) {
										// ready to import repository cross pubContextMap
										pubContextMapRep = new BpubContextMapRep();
										pubContextMapRep.setPubContextMapRepId(new Long(uniqId));
										uniqId--;

										pubCMRepLinkrelList = new ArrayList<BpubCmRepLinkrel>();
										pubContextRepToLinkRelationsMap.put(pubContextMapRep, pubCMRepLinkrelList);
									}else {
										importedPubContextMapRepFlag = true;
									}
								}
							}

							// Root repository columns are read only when the map repository is
							// new. On continuation rows they are ignored.
							if(!importedPubContextMapRepFlag) {
								BmasterRepository rootRepo = null;
								try {
									rootRepo = RepositoryFacade.getInstance().getMasterRepository(rootRepoName, bsession);
								}catch(Exception ex) {
									getLogger().severe(ex.getMessage());
									getLogger().severe(ex);
									// Returns -1 here, because pubImportStartRow was reset before
									// the loop.
									return pubImportStartRow;
								}
								if( rootRepo == null) {
									getLogger().severe("No repository found for the given root repository: " + rootRepoName);
									return pubImportStartRow;
								}

								if(rootRepo.getBprofile() == null ||
										rootRepo.getBprofile().getProfileId() == null) {
									getLogger().severe("No profile found for the given root repository: " + rootRepoName);
									return pubImportStartRow;
								}
								pubContextMapRep.setBmasterRepository(rootRepo);

								if(rootRepoTexonomyLinkName != null && !rootRepoTexonomyLinkName.equals("")){
									// we have a texonomy relationship link; include that in the pubContextMapRep
									BlinkRelationship linkRelationship = null;
									try{
										linkRelationship = RepositoryFacade.getInstance().getLinkRelationship(rootRepoTexonomyLinkName, bsession);
									}catch(Exception ex) {
										getLogger().severe("No link relationship found for the rootRepoTexonomyLinkName " + rootRepoTexonomyLinkName);
										return pubImportStartRow;
									}
									if(linkRelationship == null) {
										getLogger().severe("No link relationship found for the rootRepoTexonomyLinkName: " + rootRepoTexonomyLinkName);
										return pubImportStartRow;
									}

									pubContextMapRep.setBlinkRelationship(linkRelationship);
								}

								if(rootRepoImageFmtAttrName != null && !rootRepoImageFmtAttrName.equals("")) {
									BformatAttr formatAttr = null;
									try {
										formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName(
												rootRepo.getBprofile().getProfileId(), rootRepoImageFmtAttrName);
									}catch(Exception ex) {
										getLogger().severe(ex.getMessage());
										getLogger().severe(ex);
										return pubImportStartRow;
									}
									if(formatAttr == null) {
										getLogger().severe("No format attr found for the rootRepoImageFmtAttrName " + rootRepoImageFmtAttrName + " and profile " + rootRepo.getBprofile().getName());
										return pubImportStartRow;
									}

									pubContextMapRep.setBformatAttr(new BformatAttr());
									pubContextMapRep.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
								}

								// Defaults to 0; an unparsable value is logged and left at 0.
								pubContextMapRep.setImageMaxCount(new Long(0));
								if(rootRepoImageMaxCount != null && !rootRepoImageMaxCount.equals("")) {
									try {
										pubContextMapRep.setImageMaxCount(new Long(rootRepoImageMaxCount));
									}catch(Exception ex) {
										getLogger().severe(ex.getMessage());
										getLogger().severe(ex);
									}
								}

								pubContextMapRep.setShortName("");
								if(rootRepoShortName != null && !rootRepoShortName.equals("")) {
									pubContextMapRep.setShortName(rootRepoShortName);
								}

								// A missing or unknown dyn assoc name leaves the id null; lookup
								// errors are logged without stopping the import.
								pubContextMapRep.setDynAssocId(null);
								if(rootRepoDynAssocName != null && !rootRepoDynAssocName.equals("")) {
									try {
										BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(rootRepoDynAssocName, bsession);
										if(dynAssoc != null) {
											pubContextMapRep.setDynAssocId(dynAssoc.getDynAssocId());
										}
									}catch(Exception ex) {
										getLogger().severe("Fail to find Dyn Assoc for the given name " + rootRepoDynAssocName + " The exception: " + ex.getMessage());
										getLogger().severe(ex);
									}
								}

								// Stays null unless the column holds a parsable number.
								pubContextMapRep.setSplitFileInd(null);
								if(rootRepoSplitFileInd != null && !rootRepoSplitFileInd.equals("")) {
									try {
										pubContextMapRep.setSplitFileInd(new Long(rootRepoSplitFileInd));
									}catch(Exception ex) {
										getLogger().severe(ex);
									}
								}
								pubContextMapRep.setUuid(rootRepoUuid);
								pubContextMapRep.setDynControlAttrList(rootRepoDynControlAttrList);
							}

							//--- Constructing pubCmRepLinkrel up to here
							if(repoDataLinkName != null && !repoDataLinkName.equals("") ) {
								// processing the repo data link & xml attribute
								BpubCmRepLinkrel pubCmRepLinkrel = null;
								if(repoDataLinkName != null && !repoDataLinkName.equals("")) {
									// Link relations are looked up by name in a map kept for the
									// whole call, not per map repository.
									pubCmRepLinkrel = linkNameTopubCmRepLinkrelMap.get(repoDataLinkName);
								}

								// A new link relation is created, added to the current
								// repository's list, and resolved only on the first row naming it.
								if(pubCmRepLinkrel == null && pubCMRepLinkrelList != null) {
									pubCmRepLinkrel = new BpubCmRepLinkrel();
									pubCmRepLinkrel.setPubCmRepLinkrelId(new Long(uniqId));
									uniqId--;

									linkNameTopubCmRepLinkrelMap.put(repoDataLinkName, pubCmRepLinkrel);

									// set the following only import new link relationship
									pubCMRepLinkrelList.add(pubCmRepLinkrel);

									BlinkRelationship linkRelationship = null;
									try{
										linkRelationship = RepositoryFacade.getInstance().getLinkRelationship(repoDataLinkName, bsession);
									}catch(Exception ex) {
										getLogger().severe("No link relationship found for the repoDataLinkName " + repoDataLinkName);
										// Any failure resolving the link relationship ends the
										// import with -1.
										return pubImportStartRow;
									}
									if(linkRelationship == null) {
										getLogger().severe("No link relationship found for the repoDataLinkName: " + repoDataLinkName);
										return pubImportStartRow;
									}
									pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
									pubCmRepLinkrel.setTypeCode(typeCode);
									pubCmRepLinkrel.setShortName(shortName);

									if(imageFmtAttrName != null && !imageFmtAttrName.equals("")) {
										BformatAttr formatAttr = null;
										BlinkChildRepository linkChildRepo = null;
										List<BlinkChildRepository> chileRepolist = null;
										try {
											chileRepolist = rlf_.getLinkChildRepositoryList(linkRelationship.getLinkRelationshipId(), bsession);
										}catch(Exception ex) {
											getLogger().severe("Error getting LinkChildRepositoryList for link relationship repoDataLinkName: " + repoDataLinkName);
											getLogger().severe(ex);
											return pubImportStartRow;
										}
										if(chileRepolist != null && chileRepolist.size() > 0) {
											// Only the first child repository of the link is used
											// to find the image format attribute's profile.
											linkChildRepo = chileRepolist.get(0);
										}
										if(linkChildRepo == null) {
											getLogger().severe("No child repository for link relationship repoDataLinkName: " + repoDataLinkName);
											return pubImportStartRow;
										}

										try {
											formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName(
													linkChildRepo.getBmasterRepository().getBprofile().getProfileId(), imageFmtAttrName);
										}catch(Exception ex) {
											getLogger().severe(ex.getMessage());
											getLogger().severe(ex);
											return pubImportStartRow;
										}
										if(formatAttr == null) {
											getLogger().severe("No format attr found for the rootRepoImageFmtAttrName " + imageFmtAttrName + " and profile " + linkChildRepo.getBmasterRepository().getBprofile().getName());
											return pubImportStartRow;
										}
										pubContextMapRep.setBformatAttr(new BformatAttr());
										pubContextMapRep.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
									}

									pubCmRepLinkrel.setImageMaxCount(new Long(0));
									// An empty or non-numeric image max count leaves 0 without
									// logging.
									try {
										pubCmRepLinkrel.setImageMaxCount(new Long(imageMaxCount));
									}catch(Exception ex) {}

									pubCmRepLinkrel.setSplitFileInd(null);
									if(splitFileInd != null && !splitFileInd.equals("")) {
										try {
											pubCmRepLinkrel.setSplitFileInd(new Long(splitFileInd));
										}catch(Exception ex) {
											getLogger().severe(ex);
										}
									}

									pubCmRepLinkrel.setDynAssocId(null);

									if(dynAssocName != null && !dynAssocName.equals("")) {
										try {
											BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(dynAssocName, bsession);
											if(dynAssoc != null) {
												pubCmRepLinkrel.setDynAssocId(dynAssoc.getDynAssocId());
											}
										}catch(Exception ex) {
											getLogger().severe("Fail to find Dyn Assoc for the given name: " + dynAssocName + " The exception: " + ex.getMessage());
											getLogger().severe(ex);
										}
									}
									pubCmRepLinkrel.setUuid(uuid);
									pubCmRepLinkrel.setPrevUuid(prevUuid);
									pubCmRepLinkrel.setDynControlAttrList(dynControlAttrList);

									if(pubCmRepLinkrel.getPubCmRepLinkrelId() == null) {
										getLogger().severe(" - pubCmRepLinkrel.getPubCmRepLinkrelId() returns null for the repoDataLinkName = " + repoDataLinkName);
									}

									// A fresh xml attribute list is registered only when a new
									// link relation is created.
									pubXmlAttrList = new ArrayList<BpubXmlAttr>();

									pubCmLinkRelToXmlAttrMap.put(pubCmRepLinkrel, pubXmlAttrList);
								}

								//--- Constructing pubCmRepLinkrel end

								// if there is an xml attribute, add it to the current link relation's list
								if(xmlAttr != null && pubXmlAttrList != null && pubCmRepLinkrel != null) {
									if(pubCmRepLinkrel.getPubCmRepLinkrelId() == null) {
										getLogger().severe(" --- pubCmRepLinkrel.getPubCmRepLinkrelId() returns null for the repoDataLinkName = " + repoDataLinkName);
									}
									xmlAttr.setBpubCmRepLinkrel(pubCmRepLinkrel);
									pubXmlAttrList.add(xmlAttr);
								}
							}
							else if(xmlAttr != null) {
								// do root repository level xml attibute
								xmlAttr.setBpubCmRepLinkrel(null);
								xmlAttr.setBpubContextMapRep(pubContextMapRep);

								// add into the set
								HashSet<BpubXmlAttr> pubXmlAttrHashSet = (HashSet<BpubXmlAttr>)pubContextMapRep.getBpubXmlAttrs();
								if(pubXmlAttrHashSet == null) {
									pubXmlAttrHashSet = new HashSet<BpubXmlAttr>();
									pubContextMapRep.setBpubXmlAttrs(pubXmlAttrHashSet);
								}
								pubXmlAttrHashSet.add(xmlAttr);
							}

							// get the next row
							pubImportCsvReader.readRecord();
							sInputLine = pubImportCsvReader.getRawRecord();
							row++;
						}else {
							// Hands back the row number and raw text of the first row outside the
							// section so the caller can continue from it.
							pubImportStartRow = row;
							pubImportMappingStartRowStringBuf.append(sInputLine);
							return pubImportStartRow;
						}
					}
				}
			}
		}catch(Exception ex) {
			// Any other exception is printed and the method returns the current pubImportStartRow.
			ex.printStackTrace();
		}
		return pubImportStartRow;
	}

}
