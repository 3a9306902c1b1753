package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import org.apache.struts.util.LabelValueBean;

public class TemplateUtil extends BaseUtil {

	protected class LabelValueBeanComparator implements Comparator<LabelValueBean> {
		@Override
		public int compare(LabelValueBean lvBean1, LabelValueBean lvBean2) {
			try {
				//A label may be null; null labels sort first
				if (lvBean1.getLabel() == null) {
					return -1;
				}
				if (lvBean2.getLabel() == null) {
					return 1;
				}
				// Labels compare case-insensitively, so "abc" and "ABC" are equal.
				return lvBean1.getLabel().compareToIgnoreCase(lvBean2.getLabel());

			}
			catch (Exception e) {
			}

			return 1;	//if got error, always treat o1 is greater
		}

	}

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private PubFacade pubf_ = PubFacade.getNewInstance();

	/*
	 * Reads the publishing context mappings from the spread sheet without saving them in the database.
	 */
	private HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> doImportPubContextMappingInfoFromXlsFile(Workbook pubContextImportXslWorkbook,
			int curPubImportStartRow, ExpTemplateImportParamDTO importParam, ArrayList<String> delimitedHeaderNameList,
			HashMap<String, Long> delimitedHeaderNameToPosMap, StringBuffer pubImportMappingStartRowStringBuf,
			Bsession bsession) throws Exception {
		int pubImportStartRow = curPubImportStartRow;	//The row to start look at the publishing context mapping sheet
		HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingInfoMap = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();

		ArrayList<String> colDataList = null;
		String codeSetNodeValue = "";
		String styleMapName = "";
		String extendedNodeValue = "";
		String elementName = "";
		String elementDisplayName = "";
		String elementFormula = "";
		String sqlFormula = "";
		String formulaInd = "";
		String dataRequiredInd = "";
		String seqNum = "";
		String iconPriorityList = "";

		HashMap<String, BstyleMap> styleNameToObjMap = new HashMap<String, BstyleMap>();
		HashMap<String, HashMap<String, BdesignElement>> styleNameToElementObjMapMap =
			new HashMap<String, HashMap<String, BdesignElement>>();
		BpubContextMapping pubContextMapping = null;
		ArrayList<BpubMappingDetail> pubMappingDetailList = null;
		boolean importedPubContextMappingFlag = false;
		// Temporary mapping ids count down from the negated current time, e.g. -T, then -T-1,
		// -T-2, so every mapping built in one call gets a distinct negative id.
		long uniqId = -System.currentTimeMillis();
		String defCodeSetNodeRootIndVal = "";
		long defRootInd = 0;
		BpubContextMapping defRootPubContextMapping = null;
		HashMap<String, BpubContextMapping> nodeValToPubMapingObjMap = new HashMap<String, BpubContextMapping>();
		BdesignElement matchedDesignElement = null;
		HashMap<String, BdesignElement> curElementNameToObjMap = null;

		try {
			// Only the first sheet of the workbook is read, starting at the row the caller passes
			// in.
			Sheet s = pubContextImportXslWorkbook.getSheet(0);
			Cell[] record = null;

			int rowCount = s.getRows();

			for (int row = pubImportStartRow; row < rowCount; row++) {
				colDataList = new ArrayList<String>();
				record = s.getRow(row);

				if (record == null) {
					continue;
				}

				for (int col = 0; col < record.length; col++) {
					String val = record[col].getContents();
					colDataList.add(val);
				}

				codeSetNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, 
						"codeSetNodeValue");

				defCodeSetNodeRootIndVal = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList,
						"defaultRootInd");

				defRootInd = 0;

				boolean isSyndication = false;

				// Group type "2" is the syndication case. Every row then counts as the default
				// root, and no style map is looked up for it.
				if (String.valueOf(2).equals(importParam.getPubContextGroupType())) {
					defRootInd = 1;
					isSyndication = true;
				} else if (defCodeSetNodeRootIndVal != null && defCodeSetNodeRootIndVal.equals("1")) {
					defRootInd = 1;
				}

				// Rows with no code set node value are skipped unless they belong to the default
				// root mapping.
				if ((codeSetNodeValue == null || codeSetNodeValue.equals(""))) {
					if (defRootInd == 1) {
						//The default root mapping may have no code set node value
						codeSetNodeValue = "";
					} else {
						continue; //ignore
					}
				}

				styleMapName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "styleMapName");
				extendedNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "extendedNodeValue");

				elementName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "elementName");
				elementDisplayName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "elementDisplayName");
				elementFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "elementFormula");
				sqlFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "sqlFormula");

				formulaInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "formulaInd");
				dataRequiredInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "dataRequiredInd");
				seqNum = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList, "seqNum");
				iconPriorityList = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, colDataList,"iconPriorityList");

				importedPubContextMappingFlag = false;

				// Rows are grouped into mappings. A row with the same node value as the previous
				// row extends that mapping. Any other value is looked up in
				// nodeValToPubMapingObjMap. All default-root rows share defRootPubContextMapping.
				if (pubContextMapping == null) {
					pubContextMapping = new BpubContextMapping();
					pubContextMapping.setPubContextMappingId(new Long(uniqId));
					uniqId = uniqId - 1;
					pubMappingDetailList = new ArrayList<BpubMappingDetail>();
					pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);

					if (defRootInd == 1) {
						defRootPubContextMapping = pubContextMapping;
					} else {
						// Only non-root mappings are indexed by node value. The default root
						// mapping is tracked separately.
						nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
					}

				} else if (!codeSetNodeValue.equals(pubContextMapping.getCodeSetNodeValue())) {
					//look up if the mapping matchs the existing one with the same code set node value
					if (defRootInd != 1) {
						pubContextMapping = nodeValToPubMapingObjMap.get(codeSetNodeValue);
					} else {
						//use the default one
						pubContextMapping = defRootPubContextMapping;
					}

					if (pubContextMapping == null) {
						pubContextMapping = new BpubContextMapping();
						pubContextMapping.setPubContextMappingId(new Long(uniqId));
						uniqId = uniqId - 1;
						pubMappingDetailList = new ArrayList<BpubMappingDetail>();
						pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);
						
						if (defRootInd == 1) {
							defRootPubContextMapping = pubContextMapping;
						} else {
							nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
						}
					} else {
						// Reusing an earlier mapping also switches back to that mapping's own
						// detail list, so the new detail is not added to the previous row's list.
						pubMappingDetailList = pubContextMappingInfoMap.get(pubContextMapping);
						// The flag means the header fields were already taken from the first row
						// of this mapping. Later rows only add details.
						importedPubContextMappingFlag = true;
					}
				} else {
					//Already imported the publishing context
					importedPubContextMappingFlag = true;
				}

				if (!isSyndication && !importedPubContextMappingFlag) {
					pubContextMapping.setCodeSetNodeValue(codeSetNodeValue);
					pubContextMapping.setDefaultRootInd(new Long(defRootInd));
					pubContextMapping.setExtendedNodeValue(extendedNodeValue);

					//Look up the style map, loading it on first use
					BstyleMap styleMap = styleNameToObjMap.get(styleMapName);
					if (styleMap == null) {
						try {
							//get the style map information from database
							styleMap = PubFacade.getInstance().getStyleMap(styleMapName, bsession);
							styleNameToObjMap.put(styleMapName, styleMap);
						} catch (Exception ex) {
							getLogger().severe(ex.getMessage());
							getLogger().severe(ex);
							throw new Exception("Error retrieving the given style map " + styleMapName);
						}
					}
					if (styleMap == null) {
						getLogger().severe("No style map found for the given style map: " + styleMapName);
						throw new Exception("No style map found for the given style map: " + styleMapName);
					}

					pubContextMapping.setBstyleMap(styleMap);
				}

				// In syndication every row produces a detail, even one with no element name.
				// Otherwise a row without an element name only defines or extends the mapping.
				if (isSyndication || (elementName != null && !elementName.equals(""))) {

					if (!isSyndication && pubContextMapping.getBstyleMap() == null) {
						getLogger().severe("No style map found for element " + elementName);
						throw new Exception("No style map found for element " + elementName);
					}

					BpubMappingDetail pubMappingDetail = new BpubMappingDetail();

					if (pubMappingDetailList != null) {
						pubMappingDetailList.add(pubMappingDetail);
					}

					if (!isSyndication) {
						//Find the right element object
						curElementNameToObjMap = styleNameToElementObjMapMap.get(elementName);
						if (curElementNameToObjMap == null) {
							curElementNameToObjMap = new HashMap<String, BdesignElement>();
							styleNameToElementObjMapMap.put(elementName, curElementNameToObjMap);

							if (pubContextMapping.getBstyleMap().getBdesignElements() != null) {
								Iterator<BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator();
								BdesignElement designElement;

								while (iterator.hasNext()) {
									designElement = iterator.next();

									curElementNameToObjMap.put(designElement.getElementName(), designElement);
								}
							}

						}

						matchedDesignElement = curElementNameToObjMap.get(elementName);

						// An element name not found in the style map leaves the detail without a
						// design element, and no error is raised.
						if (matchedDesignElement != null) {
							pubMappingDetail.setBdesignElement(matchedDesignElement);
						}
					}

					pubMappingDetail.setElementDisplayName(elementDisplayName);

					pubMappingDetail.setElementFormula(elementFormula);
					pubMappingDetail.setSqlFormula(sqlFormula);

					// An empty or non-numeric formula indicator is left unset.
					if (formulaInd != null && !formulaInd.equals("")) {
						try {
							pubMappingDetail.setFormulaInd(new Long(formulaInd));
						} catch (Exception ex) {

						}
					}

					// A missing or non-numeric value defaults to 0, e.g. "" or "x" becomes 0.
					try {
						pubMappingDetail.setDataRequiredInd(new Long(dataRequiredInd));
					} catch (Exception e) {
						pubMappingDetail.setDataRequiredInd(new Long(0));
					}

					try {
						pubMappingDetail.setSeqNum(new Long(seqNum));
					} catch (Exception e) {
						pubMappingDetail.setSeqNum(new Long(0));
					}

					pubMappingDetail.setIconPriorityList(iconPriorityList);
				}


			}//end loop

			return pubContextMappingInfoMap;

		} catch (Exception ex) {
			// The stack trace is printed here and the same exception is still passed to the
			// caller.
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Builds the attribute names offered for VTL mapping, with label and value equal. Static
	 * attributes come first, sorted, followed by the dynamic ones, sorted. For a code set
	 * attribute "Color" with two levels in syndication mode, the entries are Color.code,
	 * Color.description, Color.description.1 and Color.description.2. If the code set uses owners,
	 * Color.owner follows. Each code set property adds Color.property.<name>.
	 */
	public List<KeyValueDTO> getFmtAttrListForVtlMapping(Long repositoryId, boolean forSyndication, Bsession bs)
			throws Exception {
		boolean previewTempFlag = false;

		ArrayList<LabelValueBean> availableAttrList = new ArrayList<LabelValueBean>();

		MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);

		// An unknown repository id is reported as not found rather than returning an empty list.
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}

		HashMap<String, String> dynAssocAttrIdToNameMap = null;
		boolean filterOnDynAttrOnlyFlag = false;

		List<BrepositoryFmtAttrMapping> fmList = repo.getRepositoryFmtAttrMappingList();

		for (BrepositoryFmtAttrMapping mapping : fmList) {
			BformatAttr fa = mapping.getBformatAttr();

			if (fa.getBdynAssoc() != null) {
			}
		}

		if (!filterOnDynAttrOnlyFlag) {
			String beanValue;
			String beanName;
			ArrayList<LabelValueBean> dynAttrList = new ArrayList<LabelValueBean>();

			for (BrepositoryFmtAttrMapping mapping : fmList) {
				BformatAttr fa = mapping.getBformatAttr();

				beanValue = fa.getName(bs.getLanguage());
				beanName = fa.getName(bs.getLanguage());

				if (previewTempFlag) {
					//In preview mode only searchable attributes are listed, keyed by format attribute id
					if (mapping.getSearchableInd() != null && mapping.getSearchableInd().intValue() == 1) {
						availableAttrList.add(new LabelValueBean(beanName, fa.getFormatAttrId().toString()));
					}
				} else {
					// The ".code" suffix is added only for syndication. Otherwise the plain
					// attribute name stands for the code.
					if (fa.getBcodeSet() != null && forSyndication) {
						beanName = fa.getName(bs.getLanguage()) + "." + "code";
						beanValue = beanValue + "." + "code";
					}

					if (fa.getStaticInd() != null && fa.getStaticInd().intValue() == 1) {
						availableAttrList.add(new LabelValueBean(beanName, beanValue));
					} else {
						dynAttrList.add(new LabelValueBean(beanName, beanValue));
					}

					if (fa.getBcodeSet() != null) {
						beanName = fa.getName(bs.getLanguage()) + "." + "description";
						beanValue = fa.getName(bs.getLanguage()) + "." + "description";

						if (fa.getStaticInd() != null && fa.getStaticInd().intValue() == 1) {
							availableAttrList.add(new LabelValueBean(beanName, beanValue));
						} else {
							dynAttrList.add(new LabelValueBean(beanName, beanValue));
						}

						// Hierarchy indicators 1 and 3 add one numbered description entry per code
						// set level.
						if (fa.getBcodeSet().getBcodeSetType().getHierarchyInd() != null &&
							(fa.getBcodeSet().getBcodeSetType().getHierarchyInd().intValue() == 1 ||
									fa.getBcodeSet().getBcodeSetType().getHierarchyInd().intValue() == 3)) {
							//There could be multiple parent like description levels if it is hierarchical codeset
							BcodeSet tmpCodeSet = 
									pf_.getCodeSetNoDetails(fa.getBcodeSet().getCodeSetId(), bs);

							if (tmpCodeSet.getBcodeSetLevels() != null) {
								Iterator<BcodeSetLevel> iter = tmpCodeSet.getBcodeSetLevels().iterator();
								BcodeSetLevel level = null;

								// Levels are numbered from 1 in the order the code set returns
								// them.
								int i = 1;
								while (iter.hasNext()) {
									level = iter.next();

									beanName = fa.getName(bs.getLanguage()) + "." +
											"description"
											+ "." + i;
									beanValue = fa.getName(bs.getLanguage()) + "." +
											"description"
											+ "." + i;

									if (fa.getStaticInd() != null && fa.getStaticInd().intValue() == 1) {
										availableAttrList.add(new LabelValueBean(beanName, beanValue));
									} else {
										dynAttrList.add(new LabelValueBean(beanName, beanValue));
									}

									i++;
								}
							}
						}

						if (fa.getBcodeSet().getOwnerUseInd() != null
								&& fa.getBcodeSet().getOwnerUseInd().longValue() == 1) {
							beanName = fa.getName(bs.getLanguage()) + "." +
									"owner";
							beanValue = fa.getName(bs.getLanguage()) + "." +
									"owner";

							if (fa.getStaticInd() != null && fa.getStaticInd().intValue() == 1) {
								availableAttrList.add(new LabelValueBean(beanName, beanValue));
							} else {
								dynAttrList.add(new LabelValueBean(beanName, beanValue));
							}
						}

						//Find the code set properties
						List<Bproperty> codeSetPropertyList = 
								PropertyFacade.getInstance().getPropertyList("BcodeSet",
										fa.getBcodeSet().getCodeSetId(), "sequenceNum", true, true, bs);

						Iterator<Bproperty> iter = codeSetPropertyList.iterator();
						Bproperty prop;

						while (iter.hasNext()) {
							prop = iter.next();

							beanName = fa.getName(bs.getLanguage()) + "." +
									"property" + "." +
									prop.getPropertyName();

							beanValue = fa.getName(bs.getLanguage()) + "." +
									"property" + "." +
									prop.getPropertyName();

							if (fa.getStaticInd() != null && fa.getStaticInd().intValue() == 1) {
								availableAttrList.add(new LabelValueBean(beanName, beanValue));
							} else {
								dynAttrList.add(new LabelValueBean(beanName, beanValue));
							}
						}
					}
				}
			}

			// Sorting is case-insensitive, and entries with a null label go first.
			Collections.sort(availableAttrList, new LabelValueBeanComparator());

			Collections.sort(dynAttrList, new LabelValueBeanComparator());

			if (!previewTempFlag) {
				// Appending after both sorts keeps every static attribute ahead of every dynamic
				// one.
				availableAttrList.addAll(dynAttrList);
			}

		} else {
			//This repository is dynamic
			if (dynAssocAttrIdToNameMap != null && dynAssocAttrIdToNameMap.size() > 0) {
				Iterator<String> iterator = dynAssocAttrIdToNameMap.keySet().iterator();
				String fmtAttrId = "";

				String beanValue = "";
				String beanName = "";
				BformatAttr fa = null;

				while (iterator.hasNext()) {
					fmtAttrId = iterator.next();
					beanName = dynAssocAttrIdToNameMap.get(fmtAttrId);
					beanValue = beanName;

					if (fa != null) {
						if (fa.getBcodeSet() != null) {
							if (forSyndication) {
								beanName = beanName + " " + "code";
								beanValue = beanValue + "." + "code";
							}

						}
					}

					availableAttrList.add(new LabelValueBean(beanName, beanValue));
				}

				Collections.sort(availableAttrList, new LabelValueBeanComparator());
			}
		}

		List<KeyValueDTO> objList = new ArrayList<KeyValueDTO>();
		KeyValueDTO obj = null;
		for (LabelValueBean bObj : availableAttrList) {
			// Each bean becomes a KeyValueDTO in the same order as the sorted list.
			obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}

		return objList;
	}

	/**
	 * Returns the attribute tree of an export template, or only its selected nodes when
	 * selectedOnly is true.
	 */
	public ExportTemplateNodeDTO getExportTemplateAttributeNodeTree(Long templateId, boolean selectedOnly, Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		BmasterRepository repo = null;
		// A repository is used only when the template maps exactly one repository. With none or
		// several, the tree is built with a null repository.
		if (bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1) {
			BpubContextMapRep mapRep = (BpubContextMapRep) bObj.getBpubContextMapReps().iterator().next();
			if (mapRep != null) {
				repo = mapRep.getBmasterRepository();
			}
		}
		HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
		// repoLinkHash starts empty for each call and is handed to the node tree built from the
		// template.
		CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
		rootLinkrelObj.setSelected(true);
		// The root is selected and the tree is marked before copying, so the selectedOnly filter
		// sees the final marks.
		markExportTemplateNodeTree(rootLinkrelObj, bs);
		ExportTemplateNodeDTO obj = ObjCopyUtil.copyObj(rootLinkrelObj, selectedOnly, null, true, bs);
		return obj;
	}

	/**
	 * Moves the template into the given group and returns it in folder form. An unknown template
	 * id is reported as not found before anything is moved.
	 */
	public ExportTemplateGroupDTO movePubContext(Long templateId, Long pubContextGroupId, Bsession bs) throws Exception {
		BpubContext pc = pubf_.getPubContext(templateId, true, bs);
		if (pc == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		pubf_.movePubContext(pubContextGroupId, pc, bs);
		ExportTemplateGroupDTO obj = ObjCopyUtil.copyObjToFolder(pc);
		return obj;
	}
}
