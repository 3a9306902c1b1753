package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jxl.Workbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

public class TemplateUtil extends BaseUtil{
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	
	
	/**
	 * Reads the published context map section from the first sheet, one row after the header
	 * onward, into the caller's maps. It stops at the first row whose rootRepoName is empty and
	 * returns that row index, or curPubImportStartRow if the sheet ends first. Lookup failures for
	 * a root repository, link relationship, child repository or required format attribute abort
	 * the whole import.
	 */
	private int doImportPubContextMapRepInfoFromXlsFile(Workbook pubContextImportXslWorkbook, int curPubImportStartRow, ExpTemplateImportParamDTO importParam, ArrayList<String> delimitedHeaderNameList, HashMap<String, Long> delimitedHeaderNameToPosMap, ArrayList<String> firstRowDataListForPubContextMapRepInfo, StringBuffer pubImportMappingStartRowStringBuf, HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap, HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap, Bsession bsession) throws Exception {
		
		if (firstRowDataListForPubContextMapRepInfo != null) {
			firstRowDataListForPubContextMapRepInfo.clear();
		}
		
		int pubImportStartRow = curPubImportStartRow;
		
		String rootRepoName = "";
		String rootRepoTexonomyLinkName = "";
		String rootRepoImageFmtAttrName = "";
		String rootRepoImageMaxCount = "";
		String rootRepoShortName = "";
		String rootRepoDynAssocName = "";
		String rootRepoSplitFileInd = "";
		String rootRepoUuid = "";
		String rootRepoDynControlAttrList = "";
		String rootRepoDynControlAttrCSDescInd = "";
		
		String repoDataLinkName = "";
		String typeCode = "";
		String shortName = "";
		String imageFmtAttrName = "";
		String imageMaxCount = "";
		String splitFileInd = "";
		String dynAssocName = "";
		String uuid = "";
		String prevUuid = "";
		String dynControlAttrList = "";

		//xml attribute related variables
		String xmlAttrProfileName = "";
		String xmlAttrFmtAttrName = "";
		String xmlAttrColumnPosition = "";
		String xmlAttrColumnType = "";
		String xmlAttrColumnAlias = "";
		String xmlAttrImageContextName = "";
		String xmlAttrImageContextPriority = "";
		String xmlAttrImageTypeName = "";
		String xmlAttrAttrTypeInd = "";
		
		BpubContextMapRep pubContextMapRep = null;
		
		ArrayList<BpubCmRepLinkrel> pubCMRepLinkrelList = null;
		
		boolean importedPubContextMapRepFlag = false;
		// temporary negative ids for the newly imported objects
		long uniqId = 0 - System.currentTimeMillis();
		
		BpubXmlAttr xmlAttr = null;
		
		HashMap<String, HashMap<String, BformatAttr>> profileNameToFormatAttrMapMap = new HashMap<String, HashMap<String, BformatAttr>>();
		ArrayList<BpubXmlAttr> pubXmlAttrList1 = null;
		
		HashMap<String, BpubCmRepLinkrel> linkNameTopubCmRepLinkrelMap = new HashMap<String, BpubCmRepLinkrel>();
		
		
		try{
			HashMap<String, Long> itemStateNameToIdMap = new HashMap<String, Long>();

			// A failure here is only printed, and the import continues with an empty item state
			// map.
			try{
				ArrayList<BformatAttr> itemStateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList(bsession);
				
				Iterator<BformatAttr> iterator = itemStateFormatAttrList.iterator();
			   	BformatAttr fmtAttr = null;
			   	while (iterator.hasNext()) {
			   		fmtAttr  = iterator.next();
			   		itemStateNameToIdMap.put(fmtAttr.getName(), fmtAttr.getFormatAttrId());
			   	}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		// The header row number is 1-based and is turned into a 0-based sheet index; zero,
		// negative or unreadable values mean index 0. For example, 3 gives index 2, so data is
		// read from index 3.
		int headerRowNumber=0;
		try{
			headerRowNumber=importParam.getHeaderRowNum();
			headerRowNumber--;
			if(headerRowNumber<0){
				headerRowNumber=0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			headerRowNumber=0;
		}
		
		ArrayList<String> colDataList =  null;
		// Only the first sheet is read.
		jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);
	    jxl.Cell[] record = null;
        int rowCount=s.getRows();
		for (int row = headerRowNumber+1; row< rowCount; row++) {
			colDataList = null;
			colDataList = new ArrayList<String>();
			record = s.getRow(row);
			// Rows the sheet reports as null are skipped and do not end the section.
			if(record == null) {
				continue;
			}
           	
			// Cell contents are kept as strings in column order; fields are picked out by header
			// name through delimitedHeaderNameToPosMap.
			for (int col = 0; col < record.length; col ++) {
				String val= record[col].getContents();
				colDataList.add(val);
			}
			
			/*******  Begin published context map rep info *************/
			
			if (firstRowDataListForPubContextMapRepInfo.size()<=0){
					firstRowDataListForPubContextMapRepInfo.addAll(colDataList);
			}
			
					rootRepoName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoName");
					if (rootRepoName== null || rootRepoName.equals("")) {
								// the row without root repository ends the published context map info
								pubImportStartRow = row;
								break;
					}
				
					rootRepoTexonomyLinkName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoTexonomyLinkName");
					rootRepoImageFmtAttrName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoImageFmtAttrName");
					rootRepoImageMaxCount = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoImageMaxCount");
					rootRepoShortName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoShortName");
					rootRepoDynAssocName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoDynAssocName");
					rootRepoSplitFileInd = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoSplitFileInd");
					rootRepoUuid = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoUuid");
					rootRepoDynControlAttrList = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoDynControlAttrList");
					rootRepoDynControlAttrCSDescInd = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "rootRepoDynControlAttrCSDescInd");
					
					/*******  End published context map rep info *************/
					
					
					/*******  Begin published context map linkrel info *************/
					
				
					repoDataLinkName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "repoDataLinkName");
					typeCode = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "typeCode");
					shortName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "shortName");
					imageFmtAttrName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "imageFmtAttrName");
					imageMaxCount = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "imageMaxCount");
					splitFileInd = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "splitFileInd");
					dynAssocName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "dynAssocName");
					uuid = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "uuid");
					prevUuid = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "prevUuid");
					dynControlAttrList = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "dynControlAttrList");
					
	
				
					
					/*******  Begin published context map repository xml attribute info  *************/
					xmlAttrProfileName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrProfileName");
					xmlAttrFmtAttrName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrFmtAttrName");
					xmlAttrColumnPosition = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrColumnPosition");
					xmlAttrColumnType = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrColumnType");
					xmlAttrColumnAlias = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrColumnAlias");
					xmlAttrImageContextName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrImageContextName");
					xmlAttrImageContextPriority = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrImageContextPriority");
					xmlAttrImageTypeName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrImageTypeName");
					xmlAttrAttrTypeInd = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, colDataList, "xmlAttrAttrTypeInd");
							
					xmlAttr = null;
					// An xml attribute is built only when the row gives a format attribute name or
					// an image context name; otherwise the row adds no attribute.
					if ((xmlAttrFmtAttrName != null && !xmlAttrFmtAttrName.equals("")) || (xmlAttrImageContextName != null && !xmlAttrImageContextName.equals("")) ){
						xmlAttr = new BpubXmlAttr();

						xmlAttr.setPubXmlAttrId(new Long(uniqId));		
						uniqId--;	
						xmlAttr.setColumnAlias(xmlAttrColumnAlias);
						
						try{
							// An empty or non-numeric column position throws in the Long
							// constructor and falls back to 1.
							xmlAttr.setColumnPosition( new Long(xmlAttrColumnPosition));
						} catch (Exception ex) {
							xmlAttr.setColumnPosition( new Long(1));
						}
						
						if (xmlAttrAttrTypeInd != null && !xmlAttrAttrTypeInd.equals("")) {
							try{
								xmlAttr.setAttrTypeInd( new Long(xmlAttrAttrTypeInd));
							} catch (Exception ex) {
								//ignore the invalid attr type indicator
							}
						}

						
						// Without a format attribute name this is an image column: type 2, or 1
						// when the sheet says 1. With a name it is a format attribute column: type
						// 0, or 3 when the sheet says 3.
						if (xmlAttrFmtAttrName == null || xmlAttrFmtAttrName.equals("")) {
							xmlAttr.setColumnType(new Long(2));
							
							if(xmlAttrColumnType!=null && xmlAttrColumnType.equals(String.valueOf(1))) {
								xmlAttr.setColumnType(new Long(1));
							} 
							
							xmlAttr.setImageContextName(xmlAttrImageContextName);
							
							xmlAttr.setImageContextPriority(null);
							// An empty priority leaves it null; a non-numeric one becomes 1 and is
							// logged.
							if (xmlAttrImageContextPriority != null && !xmlAttrImageContextPriority.equals("")) {
								try{
									xmlAttr.setImageContextPriority( new Long(xmlAttrImageContextPriority));
								} catch (Exception ex) {
									xmlAttr.setImageContextPriority( new Long(1));
									this.getLogger().severe(ex);
								}
							}
							
							xmlAttr.setImageTypeName(null);
							if (xmlAttrImageTypeName != null && !xmlAttrImageTypeName.equals("")) {
								xmlAttr.setImageTypeName(xmlAttrImageTypeName);
							}
							
						} else {
							xmlAttr.setColumnType(new Long(0));
							
										// Column type 3 is an item state column whose id comes
										// from the map built at the start. An unknown name, or a
										// failed item state fetch, leaves itemStateColumn null.
										if(xmlAttrColumnType!=null && xmlAttrColumnType.equals(String.valueOf(3))){
											xmlAttr.setColumnType(new Long(3));
											Long itemStateColumn = itemStateNameToIdMap.get(xmlAttrFmtAttrName);
											xmlAttr.setItemStateColumn(itemStateColumn);
											
										} else {
										
											// Format attributes are cached per profile name and
											// fetched only once. If the fetch fails, an empty map
											// is still cached, so later attributes of that profile
											// are not retried and each is only logged as not
											// found.
											HashMap<String, BformatAttr> formatAttrNameToObjMap = profileNameToFormatAttrMapMap.get(xmlAttrProfileName);
											if (formatAttrNameToObjMap == null) {
												formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
												//get all format attributes with the given profile name
												try {
													Bprofile profile = ProfileFacade.getInstance().getProfile( xmlAttrProfileName, bsession);
													List<BformatAttr> fmtAttrList = ProfileFacade.getInstance().getFormatAttrList( profile.getProfileId(), false , bsession);
													if (fmtAttrList != null) {										
														Iterator<BformatAttr> fmtAttrIterator = fmtAttrList.iterator();
														BformatAttr curFmtAttr = null;
														while (fmtAttrIterator.hasNext()) {
															curFmtAttr  = fmtAttrIterator.next();
															formatAttrNameToObjMap.put( curFmtAttr.getName(), curFmtAttr);
														
														}									
													}
												} catch (Exception ex){
													this.getLogger().severe(ex);
												}
												profileNameToFormatAttrMapMap.put(xmlAttrProfileName, formatAttrNameToObjMap);
											}
											
											BformatAttr fmtAttr = formatAttrNameToObjMap.get(xmlAttrFmtAttrName);
											// A missing format attribute is only logged; the xml
											// attribute is kept with a null BformatAttr.
											if (fmtAttr == null) {
												this.getLogger().severe( "No format attribute found for the given name = " + xmlAttrFmtAttrName + " and the profile name =  " + xmlAttrProfileName);
											}
											xmlAttr.setBformatAttr(fmtAttr);
										}
						
						}
						
			
				}
				
					/*******  End published context map repository xml attribute info  *************/
					
					
					
					
					
					/*******************  Begin to construct objects base on values retrieve from the current round of Excel file  *****************/

					importedPubContextMapRepFlag = false;
					// Consecutive rows with the same root repository name share one map rep; a new
					// one is started on the first row or when the name changes. Rows for one root
					// repository must therefore be contiguous, since a name that reappears later
					// starts a second map rep. Only a new map rep is looked up and filled from
					// this row's root columns; rows that repeat the current name set the flag and
					// skip that step.
					if (pubContextMapRep == null) {
						pubContextMapRep = new BpubContextMapRep();		
						
						pubContextMapRep.setPubContextMapRepId(new Long(uniqId));		
						uniqId--;
		
						pubCMRepLinkrelList = new ArrayList<BpubCmRepLinkrel>();
						pubContextRepToLinkRelationsMap.put(pubContextMapRep, pubCMRepLinkrelList);
						
				} else if ( pubContextMapRep.getBmasterRepository() == null ) {
						importedPubContextMapRepFlag = false;
				} else if ( !rootRepoName.equals(pubContextMapRep.getBmasterRepository().getName()) ) {
					pubContextMapRep = new BpubContextMapRep();		
					
					pubContextMapRep.setPubContextMapRepId(new Long(uniqId));		
					uniqId--;
					
					pubCMRepLinkrelList = new ArrayList<BpubCmRepLinkrel>();
					pubContextRepToLinkRelationsMap.put(pubContextMapRep, pubCMRepLinkrelList);
					
				} else {
					importedPubContextMapRepFlag = true;
				}
			// Root repository, profile and taxonomy link failures throw, which aborts the import
			// through the outer catch.
			if (importedPubContextMapRepFlag == false) {


					/************************   Begin  pubContextMapRep  ********************************/
				
	
					BmasterRepository rootRepo = null;
					try{
						rootRepo = RepositoryFacade.getInstance().getMasterRepository(rootRepoName, bsession);
					} catch (Exception ex) {
						this.getLogger().severe(ex.getMessage());
						this.getLogger().severe(ex);
						throw new Exception ("Error retrieving the given root repository " + rootRepoName);
					}
					
					if (rootRepo == null) {
							this.getLogger().severe("No repository found for the given root repository: " + rootRepoName);
							throw new Exception ("No repository found for the given root repository: " + rootRepoName );
					}
					
					if (rootRepo.getBprofile() == null || rootRepo.getBprofile().getProfileId() == null) {
							this.getLogger().severe("No profile found for the given root repository: " + rootRepoName);
							throw new Exception ("No profile found for the given root repository: " + rootRepoName );
					}
					
				
					pubContextMapRep.setBmasterRepository(rootRepo);
				    
					
					
					if (rootRepoTexonomyLinkName != null && !rootRepoTexonomyLinkName.equals("")) {
						
							
							BlinkRelationship linkRelationship = null;
							try{
									linkRelationship = RepositoryFacade.getInstance().getLinkRelationship( rootRepoTexonomyLinkName, bsession);
							} catch (Exception e){
									this.getLogger().severe(  "No link relationship found for the rootRepoTexonomyLinkName " +  rootRepoTexonomyLinkName);
									throw new Exception( "No link relationship found for the rootRepoTexonomyLinkName " +  rootRepoTexonomyLinkName);
							}

							if (linkRelationship == null){
									this.getLogger().severe(  "No link relationship found for the rootRepoTexonomyLinkName: " +  rootRepoTexonomyLinkName);
									throw new Exception( "No link relationship found for the rootRepoTexonomyLinkName: " +  rootRepoTexonomyLinkName);
							}
				        
					        pubContextMapRep.setBlinkRelationship(linkRelationship);
				        	
					}
					
					
			        if (rootRepoImageFmtAttrName != null && !rootRepoImageFmtAttrName.equals("")) {
			        	
			        	BformatAttr formatAttr = null;
						try {
			        		formatAttr = ProfileFacade.getInstance().getFormatAttr(rootRepoImageFmtAttrName, rootRepo.getBprofile().getName(), bsession);
			        	} catch (Exception ex) {
			        		this.getLogger().severe(ex.getMessage());
			        		this.getLogger().severe(ex);
			        		throw new Exception ("Error retrieving the format attr for the rootRepoImageFmtAttrName " + rootRepoImageFmtAttrName + " and profile " + rootRepo.getBprofile().getName());
			        	}
			        	
			        	if (formatAttr == null) {
			        			this.getLogger().severe("No format attr found for the rootRepoImageFmtAttrName " + rootRepoImageFmtAttrName + " and profile " + rootRepo.getBprofile().getName());
			        			throw new Exception("No format attr found for the rootRepoImageFmtAttrName " + rootRepoImageFmtAttrName + " and profile " + rootRepo.getBprofile().getName());
			        	}
			        	
			        	// Only the id is carried over, on a fresh BformatAttr.
			        	pubContextMapRep.setBformatAttr( new BformatAttr());
			        	pubContextMapRep.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
			        }

				
				    // The count defaults to 0; a non-numeric value is logged and leaves 0.
				    pubContextMapRep.setImageMaxCount(new Long(0));	
			        if (rootRepoImageMaxCount != null && !rootRepoImageMaxCount.equals("")) {
				    	try {
				    		pubContextMapRep.setImageMaxCount(new Long(rootRepoImageMaxCount));	
				    		
				    	} catch (Exception ex) {
				    		this.getLogger().severe(ex.getMessage());
				    		this.getLogger().severe(ex);
				    	}
				    }
				    
				    pubContextMapRep.setShortName( "");  //reset to empty
				    if (rootRepoShortName != null && !rootRepoShortName.equals("") ) {
				    	pubContextMapRep.setShortName( rootRepoShortName);
				    } 
				    
				    
					  // The dyn assoc is cleared first; a failed lookup is logged and leaves it
					  // null.
					  pubContextMapRep.setDynAssocId(null);
			        if (rootRepoDynAssocName != null && !rootRepoDynAssocName.equals("")) {
			        		try {
			        			BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite( rootRepoDynAssocName, bsession);
			        			pubContextMapRep.setDynAssocId(dynAssoc.getDynAssocId());
			        		} catch (Exception ex) {
			        			this.getLogger().severe(ex);
			        		}
			        }
			        
			        
			        
			        
				    pubContextMapRep.setSplitFileInd(null);
				    if (rootRepoSplitFileInd != null && !rootRepoSplitFileInd.equals("")) {
				    	try {
				    		pubContextMapRep.setSplitFileInd(new Long(rootRepoSplitFileInd));	
				    		
				    	} catch (Exception ex) {
				    		this.getLogger().severe(ex);
				    	}
				    }
			        
				    pubContextMapRep.setUuid( "");  //reset to empty
					// Only null is replaced; an empty cell keeps the empty value.
					if (rootRepoUuid!=null) {
						pubContextMapRep.setUuid( rootRepoUuid);
				    }
					
					pubContextMapRep.setDynControlAttrList( rootRepoDynControlAttrList);
				    if (rootRepoDynControlAttrCSDescInd != null && !rootRepoDynControlAttrCSDescInd.equals("")) {
				    	try {
				    		pubContextMapRep.setDynAttrCsDescInd(new Long(rootRepoDynControlAttrCSDescInd));	
				    		
				    	} catch (Exception ex) {
				    		this.getLogger().severe(ex);
				    	}
				    }
					
				    /************************   End  pubContextMapRep  ********************************/
				    				
			}
			
			
			// A row with a link name describes a link relation of the current map rep; a row
			// without one attaches its xml attribute to the root repository itself.
			if (repoDataLinkName!= null && !repoDataLinkName.equals("")) {
							
				BpubCmRepLinkrel pubCmRepLinkrel = null;

				if (repoDataLinkName!=null && !repoDataLinkName.equals("")) {
					// linkNameTopubCmRepLinkrelMap lives for the whole call, so a link name
					// already seen, even under an earlier root repository, reuses its existing
					// link relation instead of creating one.
					pubCmRepLinkrel = linkNameTopubCmRepLinkrelMap.get(repoDataLinkName);
				}
				
				if ( pubCmRepLinkrel==null && pubCMRepLinkrelList != null ) {
									
						
						pubCmRepLinkrel = new BpubCmRepLinkrel();		
						
						pubCmRepLinkrel.setPubCmRepLinkrelId(new Long(uniqId));		
						uniqId--;	
						
						linkNameTopubCmRepLinkrelMap.put( repoDataLinkName, pubCmRepLinkrel);
						
						pubCMRepLinkrelList.add(pubCmRepLinkrel);	
						
						BlinkRelationship linkRelationship = null;
						try{
								linkRelationship = RepositoryFacade.getInstance().getLinkRelationship( repoDataLinkName, bsession);
						} catch (Exception e){
								this.getLogger().severe(  "No link relationship found for the repoDataLinkName " +  repoDataLinkName);
								throw new Exception( "No link relationship found for the repoDataLinkName " +  repoDataLinkName);
						}
						
						
						if (linkRelationship == null){
								this.getLogger().severe(  "No link relationship found for the repoDataLinkName: " +  repoDataLinkName);
								throw new Exception( "No link relationship found for the repoDataLinkName: " +  repoDataLinkName);
						}
			        
						
						/************************  Begin to set the values for pubCmRepLinkrel properties  ***********************/
						
						pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
						
						
						pubCmRepLinkrel.setTypeCode( typeCode);
						
						pubCmRepLinkrel.setShortName( shortName);
						
						
						if (imageFmtAttrName != null && !imageFmtAttrName.equals("")) {

				        	BformatAttr formatAttr = null;
				        	
				        	BlinkChildRepository linkChildRepo =  null;
			        		List<BlinkChildRepository> chileRepolist = null;
			        		try {
			        			chileRepolist = this.rlf_.getLinkChildRepositoryList(linkRelationship.getLinkRelationshipId(), bsession);
			        		} catch (Exception ex) {
			        			this.getLogger().severe("Error getting LinkChildRepositoryList for link relationship repoDataLinkName: " + repoDataLinkName);
			        			this.getLogger().severe(ex);
			        			throw new Exception("Error getting LinkChildRepositoryList for link relationship repoDataLinkName: " + repoDataLinkName);
			        		}
			        		// Only the first child repository of the link is used to find the
			        		// profile for the image format attribute.
			        		if ( chileRepolist!=null && chileRepolist.size()>0) {
			        			linkChildRepo = chileRepolist.get(0);
			        		}
			        		if (linkChildRepo == null) {
			        			this.getLogger().severe("No child repository for link relationship repoDataLinkName: " + repoDataLinkName);
			        			throw new Exception("No child repository for link relationship repoDataLinkName: " + repoDataLinkName);
			        		}
			        		
				        	
				        	try {
				        		formatAttr = ProfileFacade.getInstance().getFormatAttr(imageFmtAttrName, linkChildRepo.getBmasterRepository().getBprofile().getName(), bsession);
				        	} catch (Exception ex) {
				        		this.getLogger().severe(ex.getMessage());
				        		this.getLogger().severe(ex);
				        		throw new Exception ("Error retrieving the format attr for the imageFmtAttrName " + imageFmtAttrName + " and profile " + linkChildRepo.getBmasterRepository().getBprofile().getName());
				        	}
				        	
				        	if (formatAttr == null) {
				        			this.getLogger().severe("No format attr found for the rootRepoImageFmtAttrName " + imageFmtAttrName + " and profile " + linkChildRepo.getBmasterRepository().getBprofile().getName());
				        			throw new Exception("No format attr found for the rootRepoImageFmtAttrName " + imageFmtAttrName + " and profile " + linkChildRepo.getBmasterRepository().getBprofile().getName());
				        	}
				        	
				        	// This writes the image format attribute onto the map rep, not onto
				        	// the link relation.
				        	pubContextMapRep.setBformatAttr( new BformatAttr());
				        	pubContextMapRep.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
						}   //if (imageFmtAttrName != null && !imageFmtAttrName.equals("")) {
						
						
						
					    // No empty check here: an empty or non-numeric count throws and silently
					    // keeps the default 0.
					    pubCmRepLinkrel.setImageMaxCount(new Long(0));
				    	try {
				    		pubCmRepLinkrel.setImageMaxCount( new Long( imageMaxCount ) );	
				    		
				    	} catch (Exception ex) {
				    		//ignore the exception
				    	}
						
				        
					    pubCmRepLinkrel.setSplitFileInd(null);
					    if (splitFileInd != null && !splitFileInd.equals("")) {
					    	try {
					    		pubCmRepLinkrel.setSplitFileInd(new Long( splitFileInd));	
					    		
					    	} catch (Exception ex) {
					    		this.getLogger().severe(ex);
					    	}
					    }
						
						
				        pubCmRepLinkrel.setDynAssocId( null);
				        if (dynAssocName != null && !dynAssocName.equals("") ) {
				        		try {
				        			
				        			BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite( dynAssocName, bsession);
				        			if (dynAssoc != null) {
				        					pubCmRepLinkrel.setDynAssocId(dynAssoc.getDynAssocId());
				        			}
				        		} catch (Exception ex) {
				        			this.getLogger().severe(ex);
				        		}
				        }
				        
						
				        pubCmRepLinkrel.setUuid( uuid);

				        pubCmRepLinkrel.setPrevUuid( prevUuid);
				        
				        pubCmRepLinkrel.setDynControlAttrList( dynControlAttrList);

						/************************   End to set the values for pubCmRepLinkrel properties  ***********************/

						if (pubCmRepLinkrel.getPubCmRepLinkrelId() == null) {
							this.getLogger().severe(" # - pubCmRepLinkrel.getPubCmRepLinkrelId() returns null for the repoDataLinkName = " + repoDataLinkName);
						}
						
						
						// Each new link relation gets its own empty attribute list registered in
						// the caller's map, and later rows append to it.
						pubXmlAttrList1 = new ArrayList<BpubXmlAttr>();
						pubCmLinkRelToXmlAttrMap.put( pubCmRepLinkrel, pubXmlAttrList1);
						

				} 
					
				
				// The attribute goes into pubXmlAttrList1, which is the list of the link relation
				// most recently created in this call, not the list looked up for an existing link
				// name.
				if (xmlAttr != null && pubXmlAttrList1 != null) {
					xmlAttr.setBpubCmRepLinkrel(pubCmRepLinkrel);
										
					pubXmlAttrList1.add(xmlAttr);	
					
				}
				
						
			} else {
							
					
					// xml attribute of the root repository itself
					
								if (xmlAttr != null) {
									
									xmlAttr.setBpubCmRepLinkrel( null);
									xmlAttr.setBpubContextMapRep( pubContextMapRep);

									// The cast requires the stored attribute collection to be a
									// HashSet or null; any other collection type throws
									// ClassCastException.
									HashSet<BpubXmlAttr> pubXmlAttrHashSet = (HashSet<BpubXmlAttr>) pubContextMapRep.getBpubXmlAttrs();
									if (pubXmlAttrHashSet == null) {
										pubXmlAttrHashSet = new HashSet<BpubXmlAttr>();
										pubContextMapRep.setBpubXmlAttrs( pubXmlAttrHashSet);
									}
									
									pubXmlAttrHashSet.add(xmlAttr);
								
									
								}
							
							
			}
			
			/*******************  END - Begin to construct objects base on values retrieve from the current round of Excel file  *****************/
										
				
		}

		
		
		} catch (Exception ex) {
			this.getLogger().severe(ex.getMessage());
			this.getLogger().severe(ex);
			throw ex;
		}
		
		return pubImportStartRow;
     }


};
