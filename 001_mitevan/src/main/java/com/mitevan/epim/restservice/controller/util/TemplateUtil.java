package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import java.util.Comparator;
import org.apache.struts.util.LabelValueBean;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.Collections;
import java.util.Iterator;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatternFormatting;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFFont;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateWithSecurityDTO;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import org.apache.poi.xssf.streaming.SheetDataWriter;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.LinkrelNode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.restservice.model.ExportFileLayoutBasicDTO;
import com.mitevan.epim.restservice.model.ExportFileLayoutDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportLinkrelNode;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import com.mitevan.epim.restservice.model.ImportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ImportTemplateBasicDTO;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgXmlObj;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgColumnXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgDetailXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgLinkXmlObj;
import org.springframework.beans.BeanUtils;
import org.springframework.web.multipart.MultipartFile;
import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BdesignElement;
import jxl.Workbook;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.Bprofile;
import java.io.IOException;
import java.nio.charset.Charset;
import org.apache.poi.ss.usermodel.Cell;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Bproperty;

/**
 * Holds the comparators and export settings used by the template controllers. The comparators are
 * inner, not static, classes, so each needs a TemplateUtil instance; the PubXmlAttr one calls
 * getPubXmlAttrImage on it.
 */
public class TemplateUtil extends BaseUtil {
    // Comparator to sort Format attributes based on the format attribute name
	private class FormatAttrNameComparator implements Comparator<BformatAttr>{
		private boolean isSortOrderAscending = true;
		
		public FormatAttrNameComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
		@Override
		public int compare(BformatAttr obj1, BformatAttr obj2) {
			int retValue = 0;
			// Any exception, such as a null element, is swallowed and leaves 0, so the two entries
			// count as equal. A null name sorts after every named entry when ascending and before
			// when descending. Names are compared ignoring case.
			try {
				BformatAttr attr1 = obj1;
				BformatAttr attr2 = obj2;
				if(attr1.getName() == null){
					retValue = 1;
				}
				else if(attr2.getName() == null){
					retValue = -1;
				}
				else{
					retValue = (attr1.getName().compareToIgnoreCase(attr2.getName()));
				}
			}
			catch (Exception e) {
			}
			// Negating flips the whole order, including where null names go.
			if( ! this.isSortOrderAscending)
				return -retValue;
			else
				return retValue;
		}
	}
	
    // Comparator to sort Import config details based on the order number values
	private class ImportConfigDetailOrderNumComparator implements Comparator<BimportConfigDetail>{
		private boolean isSortOrderAscending = true;
		
		public ImportConfigDetailOrderNumComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
		@Override
		public int compare(BimportConfigDetail obj1, BimportConfigDetail obj2) {
			int retValue = 0;
			try {
				BimportConfigDetail icDetail1 = obj1;
				BimportConfigDetail icDetail2 = obj2;
				// Entries without an order number go last when ascending. With both numbers set,
				// the higher number comes first in ascending mode, e.g. 5 before 2.
				if(icDetail1.getImportOrderNum() == null){
					retValue = 1;
				}
				else if(icDetail2.getImportOrderNum() == null){
					retValue = -1;
				}
				else{
					retValue = -1;
					if (icDetail1.getImportOrderNum() <= icDetail2.getImportOrderNum()){
						retValue = 1;
					}
				}
			}
			catch (Exception e) {
			}
			if( ! this.isSortOrderAscending)
				return -retValue;
			else
				return retValue;
		}
	}
	
    // Comparator to sort the code set details based on the sequence numbers
	private class CodeSetDetailListSqlComparator implements Comparator<BcodeSetDetail>{
		private boolean isSortOrderAscending = true;
		
		public CodeSetDetailListSqlComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
        @Override
        public int compare(BcodeSetDetail obj1, BcodeSetDetail obj2) {
			int retValue = 1;
			try {
				BcodeSetDetail codeSetDetail1 = obj1;
				BcodeSetDetail codeSetDetail2 = obj2;
		
				// Entries with a sequence number sort before those without, and the numbers run
				// low to high when ascending, e.g. 2 before 7. Numbers are compared by longValue,
				// so two Long objects holding the same value count as equal.
				if ((codeSetDetail1.getSequenceNum() != null)
				        && (codeSetDetail2.getSequenceNum() != null)) {
					if (codeSetDetail1.getSequenceNum().longValue() == codeSetDetail2.getSequenceNum().longValue()) {
						retValue = 0;
					} else if (codeSetDetail1.getSequenceNum() < codeSetDetail2.getSequenceNum()) {
						retValue = -1;
					}
				} else if (codeSetDetail2.getSequenceNum() == null) {
					retValue = -1;
				}
			} catch (Exception e) {
			}
			if( ! this.isSortOrderAscending)
				return -retValue;
			else
				return retValue;
        }
    }
	
	protected class LabelValueBeanComparator implements Comparator<LabelValueBean>{
		
		@Override
		public int compare(LabelValueBean lvBean1, LabelValueBean lvBean2) {
			// Null labels sort first, and any exception, such as a null bean, gives 1. This
			// comparator has no descending mode and ignores case.
			try {
				if(lvBean1.getLabel() == null){
					return -1;
				}
				else if(lvBean2.getLabel() == null){
					return 1;
				}
				else{
					return lvBean1.getLabel().compareToIgnoreCase(lvBean2.getLabel());
				}
			}
			catch(Exception e){
				return 1;
			}
		}
	}
    // Comparator to sort User Preference Display Attr objects based on the
    // sequence number values
	private class PrefDisplayAttrSeqNumComparator implements Comparator<BuserPrefDisplayAttr>{
		private boolean isSortOrderAscending = true;
		
		public PrefDisplayAttrSeqNumComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
		@Override
		public int compare(BuserPrefDisplayAttr obj1, BuserPrefDisplayAttr obj2) {
			int retValue = 0;
			try {
				BuserPrefDisplayAttr dAttr1 = obj1;
				BuserPrefDisplayAttr dAttr2 = obj2;
				// Entries without a sequence number sort first when ascending. Otherwise the lower
				// number comes first, e.g. 2 before 7.
				if(dAttr1.getSeqNum() == null){
					retValue = -1;
				}
				else if(dAttr2.getSeqNum() == null){
					retValue = 1;
				}
				else{
					retValue = 1;
					if (dAttr1.getSeqNum() <= dAttr2.getSeqNum()){
						retValue = -1;
					}
				}
			}
			catch (Exception e) {
			}
			if( ! this.isSortOrderAscending)
				return -retValue;
			else
				return retValue;
		}
	}
	
    /**
     * Comparator to sort Bpub Xml Attr based on the column position attribute
     */
	private class PubXmlAttrComparator implements Comparator<BpubXmlAttr>{
		private boolean isSortOrderAscending = true;// default
		private String sortColumn = null;
		/**
		 * Passed to getPubXmlAttrImage when an attribute has no format attribute and its image
		 * label stands in for the name.
		 */
		boolean rootIsDamMaster = false;
		
		/**
		 * Sorting can be done on the columns shown on the middle panel on the 
		 * screen. The sort column values can be the values of Name, Alias 
		 * or Source
		 * 
		 * @param isAscending 	The sort order
		 * @param sortCol	The sort column
		 * @param rootIsDamMaster1	Is the the repository that is root of the selected context map a DAM repository ?
		 */		
		public PubXmlAttrComparator(boolean isAscending, String sortCol, boolean rootIsDamMaster1) {
			this.isSortOrderAscending = isAscending;
			this.sortColumn = sortCol;
			this.rootIsDamMaster = rootIsDamMaster1;
		}
		
		@Override
		public int compare(BpubXmlAttr xmlAttr1, BpubXmlAttr xmlAttr2) {			
			int retValue = 1;	
			// Handle all null checks here
			if(xmlAttr1 == null){
				if(xmlAttr2 == null){
					return 0;
				}
				else{
					return (isSortOrderAscending) ? -1 : 1;
				}
			}
			else{
				if(xmlAttr2 == null){
					return (isSortOrderAscending) ? 1 : -1;
				}
			}
			
			// A null sort column means column-position order. Positions are compared by longValue,
			// so equal values held in different Long objects tie.
			if(this.sortColumn == null){
			
				//In case the user did not select any sort column.
				//In this case we will sort by the column position
				// values.
				Long cp1 = xmlAttr1.getColumnPosition();
				Long cp2 = xmlAttr2.getColumnPosition();
				// First compare based on column position values.
				if(cp1 == null){
					if(cp2 == null){
						retValue = 0;
					}
					else{
						retValue = (isSortOrderAscending) ? -1 : 1;
					}
				}
				else{						
					if(cp2 == null){
						retValue = (isSortOrderAscending) ? 1 : -1;
					}
					else{
						retValue = (isSortOrderAscending) ? -1 : 1;
						if(cp1.longValue() == cp2.longValue()){
							retValue = 0;
						}
						else if(cp1 > cp2){
							retValue = (isSortOrderAscending) ? 1 : -1 ;						
						}
					}
				}
				
				// If the column positions tie, the names decide. The key is "shortName_attrName",
				// with "A" used when there is no link relation or its short name is null or empty,
				// so a root attribute gives e.g. "A_Color". An attribute without a format
				// attribute uses the label from getPubXmlAttrImage instead. Keys are compared
				// case-sensitively.
				if(retValue == 0){
					// still have to compare. The situation arises
					// either because both column position values are
					// not set, or both column position values are equal.
					
					String shortName1 = "A";
					if(xmlAttr1.getBpubCmRepLinkrel() != null){
						shortName1 = xmlAttr1.getBpubCmRepLinkrel().getShortName();
					}
					else{
						xmlAttr1.getBpubContextMapRep();
					}
					String curName1 = "";
					if(xmlAttr1.getBformatAttr() != null){
						if(shortName1 != null && ! shortName1.equals(""))
							curName1 = shortName1 + "_" + xmlAttr1.getBformatAttr().getName();
						else
							curName1 = "A" + "_" + xmlAttr1.getBformatAttr().getName();
					}
					else{
						LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr1, shortName1, new Long(1), rootIsDamMaster, true);
						curName1 = imageLVBean.getLabel();
					}
					
					String shortName2 = "A";
					if(xmlAttr2.getBpubCmRepLinkrel() != null){
						shortName2 = xmlAttr2.getBpubCmRepLinkrel().getShortName();
					}
					else{
						xmlAttr2.getBpubContextMapRep();
					}
					String curName2 = "";
					if(xmlAttr2.getBformatAttr() != null){
						if(shortName2 != null && ! shortName2.equals(""))
							curName2 = shortName2 + "_" + xmlAttr2.getBformatAttr().getName();
						else
							curName2 = "A" + "_" + xmlAttr2.getBformatAttr().getName();						
					}
					else{
						LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr2, shortName2, new Long(1), this.rootIsDamMaster, true);
						curName2 = imageLVBean.getLabel();
					}
					
					retValue = curName1.compareTo(curName2);						
					return (this.isSortOrderAscending) ? retValue : -1 * retValue;
				}
				else{
					if( ! this.isSortOrderAscending)
						return -retValue;
					else
						return retValue;
				}
			}
			
			// The sort column is matched ignoring case, so "name" works too. This branch compares
			// only the format attribute name or image label, case-sensitively, with no short-name
			// prefix.
			if(this.sortColumn.equalsIgnoreCase("Name")){										
				String shortName1 = null;
				if(xmlAttr1.getBpubCmRepLinkrel() != null){
					shortName1 = xmlAttr1.getBpubCmRepLinkrel().getShortName();
				}
				else{
					xmlAttr1.getBpubContextMapRep();
				}
				String curName1 = "";
				if(xmlAttr1.getBformatAttr() != null){
					curName1 = xmlAttr1.getBformatAttr().getName();
				}
				else{
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr1, shortName1, new Long(1), rootIsDamMaster, true);
					curName1 = imageLVBean.getLabel();
				}
				
				String shortName2 = null;
				if(xmlAttr2.getBpubCmRepLinkrel() != null){
					shortName2 = xmlAttr2.getBpubCmRepLinkrel().getShortName();
				}
				else{
					xmlAttr2.getBpubContextMapRep();
				}
				String curName2 = "";
				if(xmlAttr2.getBformatAttr() != null){
					curName2 = xmlAttr2.getBformatAttr().getName();
				}
				else{
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr2, shortName2, new Long(1), rootIsDamMaster, true);
					curName2 = imageLVBean.getLabel();
				}
				
				retValue = curName1.compareTo(curName2);						
				return (this.isSortOrderAscending) ? retValue : -1 * retValue;
			}
			else if(this.sortColumn.equalsIgnoreCase("Source")){
				// recreate the Name display string and then do 
				// string compare
				String source1 = "";
				// The Source key is "source.name", e.g. "S1 (Rel).Color_S1" for a linked attribute
				// and "Repo (Root).Color" for a root one. With neither a link relation nor a
				// context map rep, the source stays empty and the key starts with ".".
				String shortName1 = null;
				if(xmlAttr1.getBpubCmRepLinkrel() != null){
					shortName1 = xmlAttr1.getBpubCmRepLinkrel().getShortName();
					source1 = xmlAttr1.getBpubCmRepLinkrel().getShortName() + " (" +
							xmlAttr1.getBpubCmRepLinkrel().getBlinkRelationship().getName() +
							")";
				}
				else if(xmlAttr1.getBpubContextMapRep() != null){
					source1 = xmlAttr1.getBpubContextMapRep().getBmasterRepository().getName() + " (Root)";
				}
				String curName1 = "";
				if(xmlAttr1.getBformatAttr() != null){
					if(shortName1 != null && ! shortName1.equals(""))
						curName1 = xmlAttr1.getBformatAttr().getName() + "_" + shortName1;
					else
						curName1 = xmlAttr1.getBformatAttr().getName();
				}
				else{
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr1, shortName1, new Long(1), rootIsDamMaster, true);
					curName1 = imageLVBean.getLabel();
				}
				
				String source2 = "";
				String shortName2 = null;
				if(xmlAttr2.getBpubCmRepLinkrel() != null){
					shortName2 = xmlAttr2.getBpubCmRepLinkrel().getShortName();
					source2 = xmlAttr2.getBpubCmRepLinkrel().getShortName() + " (" +
							xmlAttr2.getBpubCmRepLinkrel().getBlinkRelationship().getName() +
							")";
				}
				else if(xmlAttr2.getBpubContextMapRep() != null){
					source2 = xmlAttr2.getBpubContextMapRep().getBmasterRepository().getName() + " (Root)";
				}
				String curName2 = "";
				if(xmlAttr2.getBformatAttr() != null){
					if(shortName2 != null && ! shortName2.equals(""))
						curName2 = xmlAttr2.getBformatAttr().getName() + "_" + shortName2;
					else
						curName2 = xmlAttr2.getBformatAttr().getName();
				}
				else{
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr2, shortName2, new Long(1), rootIsDamMaster, true);
					curName2 = imageLVBean.getLabel();
				}
				curName1 = source1 + "." + curName1;
				curName2 = source2 + "." + curName2;
				
				retValue = curName1.compareTo(curName2);						
				return (this.isSortOrderAscending) ? retValue : -1 * retValue;
			}
			else if(this.sortColumn.equalsIgnoreCase("Alias")){
				
				// Null aliases go last when ascending and first when descending; two nulls are
				// equal. Aliases are compared case-sensitively.
				if(xmlAttr1.getColumnAlias() == null && xmlAttr2.getColumnAlias() == null)
					return 0;
				
				if(xmlAttr1.getColumnAlias() == null && xmlAttr2.getColumnAlias() != null)
					return (this.isSortOrderAscending) ? 1 : -1;
					
				if(xmlAttr1.getColumnAlias() != null && xmlAttr2.getColumnAlias() == null)
					return (this.isSortOrderAscending) ? -1 : 1;
					
				retValue = xmlAttr1.getColumnAlias().compareTo(xmlAttr2.getColumnAlias());						
				return (this.isSortOrderAscending) ? retValue : -1 * retValue;
			}
			else{
				// Any other sort column throws, which ends the whole sort, not just this one
				// comparison.
				throw new RuntimeException("Sort column " + this.sortColumn + " is invalid");
			}
		}
	}
	
    // Comparator to sort Import config column objects based on the column
    // position values
	// If the column position values are null, then compare by name
	private class importConfigColumnSeqNumAndNameComparator implements Comparator<BimportConfigColumn>{
		private boolean isSortOrderAscending = true;
		
		public importConfigColumnSeqNumAndNameComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
		@Override
		public int compare(BimportConfigColumn obj1, BimportConfigColumn obj2) {
			int retValue = 0;
			try {
				BimportConfigColumn icCol1 = obj1;
				BimportConfigColumn icCol2 = obj2;
				// With both positions set, the higher position comes first when ascending, e.g. 5
				// before 2. Equal positions fall back to the format attribute name, ignoring case.
				// Entries without a position sort after those with one. An exception, such as a
				// null format attribute, leaves 0.
				if(icCol1.getColumnPosition() != null && icCol2.getColumnPosition() != null){
					if (icCol1.getColumnPosition() < icCol2.getColumnPosition()){
						retValue = 1;
					}
					else if (icCol1.getColumnPosition() > icCol2.getColumnPosition()){
						retValue = -1;
					}
					else{
						retValue = icCol1.getBformatAttr().getName().compareToIgnoreCase(icCol2.getBformatAttr().getName());
					}
				}
				else if (icCol1.getColumnPosition() == null && icCol2.getColumnPosition() != null){
					retValue = 1;				
				}
				else if (icCol1.getColumnPosition() != null && icCol2.getColumnPosition() == null){
					retValue = -1;				
				}
				else{
					retValue = icCol1.getBformatAttr().getName().compareToIgnoreCase(icCol2.getBformatAttr().getName());
				}
			}
			catch (Exception e) {
			}
			if( ! this.isSortOrderAscending)
				return -retValue;
			else
				return retValue;
		}
	}
	
	// restUtil object to have access to certain util functions
	private RestServiceUtil restUtil = new RestServiceUtil();

	// Default Row delimiter
    private final char DEFAULT_ROW_DELIMITER = '\n';
	
	// EPIM security facade
    private SecurityFacade sf_ = SecurityFacade.getInstance();

	// EPIM profile facade
    private ProfileFacade pf_ = ProfileFacade.getInstance();
   
    // EPIM Repository facade
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
   
    // EPIM RepositoryLink facade
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

	// EPIM UserPreferenceFacade Facade
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();

    // EPIM Import Config Facade
    private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();

	// EPIM Pub Facade object
	private PubFacade pubf_ = PubFacade.getNewInstance();
	
	// CRLF
	private final String CRLF = System.getProperty("line.separator");
	
	/**
	 * A configured value of "/t", "/n", "/r" or "/r/n" in any case becomes the real control
	 * character, so the properties file can hold escapes as plain text.
	 */
	private final String fieldSeparator = getSpecialChar(envMgr.getConfig("export.fieldSeparator", ","));
	// Export Text qualifier
	private final String textQualifier = getSpecialChar(envMgr.getConfig("export.textQualifier", "\""));
	// Export Row Delimeter
	private final String rowDelimeter = getSpecialChar(envMgr.getConfig("export.rowDelimeter", CRLF));
	/**
	 * These settings are read once per TemplateUtil instance, when it is constructed. The row
	 * delimiter above falls back to the platform line separator held in CRLF, "\n" on Linux and
	 * "\r\n" on Windows.
	 */
	private final String rowDelimeterReplace = getSpecialChar(envMgr.getConfig("export.rowDelimeter.replace", " "));

	/**
	 * These two settings have no default. If one is unset, string concatenation writes the word
	 * "null" into the media header.
	 */
	private final String mediaUniqueIdenditifierHeader = envMgr.getConfig("export.mediaHeader.uniqueIdentifier");

	// Export Media Meta Data Header
	private final String mediaMetaDataHeader = envMgr.getConfig("export.mediaHeader.metaData");

	// The pub util object
	protected static PubUtil pubUtil = new PubUtil();
	
	// Constants used for export layout column type
	private final String EXPORT_FILE_LAYOUT_COLUMN_NAME = "Name";
	/**
	 * These are the values the PubXmlAttr comparator accepts as its sort column, matched ignoring
	 * case.
	 */
	private final String EXPORT_FILE_LAYOUT_COLUMN_ALIAS = "Alias";
	private final String EXPORT_FILE_LAYOUT_COLUMN_SOURCE = "Source";

			

    // Generates a sample template file (CSV, XLS or XLSX) from a user preference, an import config or a repository.
    public List<String> generateSampleFileFromUserPref(Long repsoitoryId, Long userPrefId, Long importConfigId, Long extTaxonomyId, List<String> selTaxCodes, String fileExt, boolean withXlsxFormat, String encoding, boolean splitFile, Bsession bs) throws Exception
    {
        List<String> fileNameList = new ArrayList<String>();
        String partFileName = "Global";
        ArrayList<String> diaplayAttrIdList = new ArrayList<String>();
        ArrayList<String> displayStaticAttrIdList = new ArrayList<String>();
        HashMap<String, BformatAttr> repoAttrMap = new HashMap<String, BformatAttr>();
        HashMap<Long, BimportConfigColumn> bImportColumnObj = new HashMap<Long, BimportConfigColumn>();
        // Tells the header writers whether the attributes came from a preference (or the
        // repository) or from an import config.
        boolean isPrefFlag = true;
        HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
        HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = new HashMap<String, ArrayList<BformatAttr>>();

        // An id of null or 0 counts as absent, so a user preference and an import config may not
        // both be given.
        if ((userPrefId != null) && (userPrefId.intValue() != 0) && (importConfigId != null) && (importConfigId.intValue() != 0))
            throw new InvalidParamException("User perference Id and import config Id cannot both be specified.");
        
        // A missing format defaults to CSV before validation, so null never reaches the checks
        // below.
        if ((fileExt == null) || (fileExt.length() == 0))
        {
            fileExt = "csv";
        }
        
        if (!(fileExt.equalsIgnoreCase("csv") || fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx")))
        {
            throw new InvalidParamException("Format " + fileExt + " is not supported");
        }

        // Zero counts the same as null, so at least one id must be non-zero.
        if (((repsoitoryId == null) || (repsoitoryId.intValue() == 0)) && ((userPrefId == null) || (userPrefId.intValue() == 0)) && ((importConfigId == null) || (importConfigId.intValue() == 0)))
        {
            throw new InvalidParamException("At least one of the following is requared: Repository Id, User perference Id or Import Config Id.");
        }
        else
        {
            // Only one of the two can reach here because of the earlier check, so this order never
            // has to choose between them.
            if ((userPrefId != null) && (userPrefId.intValue() != 0))
            {
                BuserPreference userPref = upf_.getUserPreference(userPrefId, bs);
                if (userPref == null)
                {
                    throw new ObjNotFoundException("User Preference", userPrefId);
                }
                else
                {
                    partFileName = userPref.getName();
                    // A given repository id must match the preference's own repository; when
                    // omitted, it is taken from the preference.
                    if ((repsoitoryId != null) && (repsoitoryId.intValue() != 0))
                    {
                        if (repsoitoryId.intValue() != userPref.getBmasterRepository().getRepositoryId().intValue())
                        {
                            throw new InvalidParamException("Repository Id " + repsoitoryId + " does not match the repository in User Preference with Id " + userPrefId);
                        }
                    }
                    else
                    {
                        repsoitoryId = userPref.getBmasterRepository().getRepositoryId();
                    }
                    
                    getOutputInfoFromPref(repsoitoryId, userPref, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bs);
                }
            }
            else if ((importConfigId != null) && (importConfigId.intValue() != 0))
            {
                isPrefFlag = false;
                BimportConfig importConfig = icf_.getImportConfig(importConfigId, bs);
                if (importConfig == null)
                {
                    throw new ObjNotFoundException("Import Config", importConfigId);
                }
                else
                {
                    partFileName = importConfig.getName();
                    // the repository marked as start repository in the import config
                    Long icRepoId = null;
                    if (importConfig.getBimportConfigDetails() != null)
                    {
                        for (BimportConfigDetail detail : importConfig.getBimportConfigDetails())
                        {
                            // If several details are flagged as the start repository, the last one
                            // in iteration order wins.
                            if ((detail.getStartRepositoryInd() != null) && detail.getStartRepositoryInd().intValue() == 1)
                            {
                                icRepoId = detail.getBmasterRepository().getRepositoryId();
                            }
                        }
                    }

                    // Same rule as for preferences: an explicit repository id must equal the
                    // config's start repository, otherwise the start repository is used.
                    if ((repsoitoryId != null) && (repsoitoryId.intValue() != 0))
                    {
                        if (repsoitoryId.intValue() != icRepoId.longValue())
                        {
                            throw new InvalidParamException("Repository Id " + repsoitoryId + " does not match the repository in Import Config with Id " + importConfigId);
                        }
                    }
                    else
                    {
                        repsoitoryId = icRepoId;
                    }
    
                    getOutputInfoFromImportConfig(repsoitoryId, importConfig, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bImportColumnObj, bs);
                }
            }
            else
            {
                // Only a repository id was given, so attributes come from the repository with no
                // preference, and the file name part stays "Global".
                getOutputInfoFromPref(repsoitoryId, null, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bs);
            }
        }

        String startFileName = "Template_" + partFileName;
        // Blank or "DEFAULT" falls back to the configured default.encoding, and to WINDOWS-1251
        // when that is not set.
        if ((encoding == null) || (encoding.length() == 0) || encoding.equalsIgnoreCase("DEFAULT"))
            encoding = envMgr.getConfig("default.encoding", "WINDOWS-1251");
        else
        {
            // Only these names pass, compared case-insensitively; anything else is rejected before
            // any file or directory is created.
            if (!(encoding.equalsIgnoreCase("UTF-8") 
                || encoding.equalsIgnoreCase("UTF-16") 
                || encoding.equalsIgnoreCase("UTF-16BE") 
                || encoding.equalsIgnoreCase("UTF-16LE") 
                || encoding.equalsIgnoreCase("US-ASCII") 
                || encoding.equalsIgnoreCase("WINDOWS-1251") 
                || encoding.equalsIgnoreCase("ISO-8859-1") 
                || encoding.equalsIgnoreCase("MacRoman")))
            {
                throw new InvalidParamException("Encoding " + encoding + " is not supported");
            }
        }

        // Sanitized here because the name is also used in the work directory path below.
        startFileName = FileUtility.getValidFileName(startFileName);
        String exportOutputPath1 = envMgr.getConfig("export.output.path");
        File outputDir = new File(exportOutputPath1);
        outputDir.mkdirs();
        // The millisecond timestamp keeps concurrent requests for the same template from sharing a
        // work directory.
        String tStamp = String.valueOf(System.currentTimeMillis());
        // per-request working directory, used for split files before they are zipped
        String exportOutputPath = exportOutputPath1 + "/" + startFileName + "_" + tStamp + "/";
        outputDir = new File(exportOutputPath);
        outputDir.mkdirs();
        
        File theFile = null;
        String fullPathZipFileName = "";
        
        String fileName = "";
        if (fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx"))
        {
            // Splitting needs both the flag and at least one taxonomy code; with an empty or null
            // code list a single file is written even when splitFile is true.
            if (splitFile && ((selTaxCodes != null) && (selTaxCodes.size() > 0)))
            {
                String curFileName = startFileName;

                for(String curTaxonomy : selTaxCodes)
                {
                    // Each file is named after its taxonomy code, sanitized again because the code
                    // may hold characters not allowed in file names.
                    curFileName = FileUtility.getValidFileName(startFileName + "_" + curTaxonomy);
                    theFile = FileUtility.generateFile(exportOutputPath, curFileName, fileExt, false, "_");
                    fileName = theFile.getName();

                    List<String> curSelCodes = new ArrayList<String>();
                    curSelCodes.add(curTaxonomy);

                    // Copied per taxonomy so each file's dynamic attributes are added to a fresh
                    // list and do not pile up in the shared list across iterations.
                    ArrayList<String> curDisplayAttrIdList = new ArrayList<String>();
                    curDisplayAttrIdList.addAll(diaplayAttrIdList);
                    
                    ArrayList<BformatAttr> dynAttrList = taxonomyNodeToDynAttrListMap.get(curTaxonomy);
                    if (dynAttrList != null && dynAttrList.size() > 0)
                    {
                        for (int j = 0; j < dynAttrList.size(); j++)
                        {
                            BformatAttr dynAttr = dynAttrList.get(j);
                            curDisplayAttrIdList.add(dynAttr.getFormatAttrId().toString());
                        }
                    }

                    // withXlsxFormat only matters for XLSX; the XLS writer does not take it.
                    if (fileExt.equalsIgnoreCase("xls"))
                        exportXLSHeader(curSelCodes, isPrefFlag, theFile, encoding, curDisplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                    else
                        exportXLSX2007Header(withXlsxFormat, curSelCodes, isPrefFlag, theFile, encoding, curDisplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                }
                String fullPathDirToZip = exportOutputPath;
                // The zip is written to the parent export path, not into the directory being
                // zipped, and gets its own timestamp, e.g. "Template_Global_<millis>.zip".
                fileName = startFileName + "_" + String.valueOf(System.currentTimeMillis()) + ".zip";
                fullPathZipFileName = exportOutputPath1 + "/" + fileName;
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                
                // A failed cleanup is only printed, so the zip name is still returned and the work
                // directory may remain.
                try
                {
                    FileUtility.deleteFile(fullPathDirToZip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A single file goes straight into the export path, with a unique name from the
                // utility, not into the per-request directory.
                theFile = FileUtility.generateUniqueFile(exportOutputPath1, startFileName, fileExt);
                fileName = theFile.getName();

                if (fileExt.equalsIgnoreCase("xls"))
                    exportXLSHeader(selTaxCodes, isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                else
                    exportXLSX2007Header(withXlsxFormat, selTaxCodes, isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
            }
        }
        else
        {
            if (splitFile && ((selTaxCodes != null) && (selTaxCodes.size() > 0)))
            {
                String curFileName = startFileName;
                for(String curTaxonomy : selTaxCodes)
                {
                    curFileName = FileUtility.getValidFileName(startFileName + "_" + curTaxonomy);
                    theFile = FileUtility.generateFile(exportOutputPath, curFileName, fileExt, false, "_");
                    fileName = theFile.getName();

                    List<String> curSelCodes = new ArrayList<String>();
                    curSelCodes.add(curTaxonomy);

                    ArrayList<String> curDisplayAttrIdList = new ArrayList<String>();
                    curDisplayAttrIdList.addAll(diaplayAttrIdList);

                    ArrayList<BformatAttr> dynAttrList = taxonomyNodeToDynAttrListMap.get(curTaxonomy);
                    if (dynAttrList != null && dynAttrList.size() > 0)
                    {
                        for (int j = 0; j < dynAttrList.size(); j++)
                        {
                            BformatAttr dynAttr = dynAttrList.get(j);
                            curDisplayAttrIdList.add(dynAttr.getFormatAttrId().toString());
                        }
                    }
                    
                    exportCSVHeader(isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, bs);
                }
                
                String fullPathDirToZip = exportOutputPath;
                fileName = startFileName + "_" + String.valueOf(System.currentTimeMillis()) + ".zip";
                fullPathZipFileName = exportOutputPath1 + "/" + fileName;
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                
                try
                {
                    FileUtility.deleteFile(fullPathDirToZip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                theFile = FileUtility.generateUniqueFile(exportOutputPath1, startFileName, fileExt);
                fileName = theFile.getName();
                exportCSVHeader(isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, bs);
            }
        }
        
        // The list always holds exactly one name, either the zip or the single template, relative
        // to export.output.path.
        fileNameList.add(fileName);
        
        return fileNameList;
    }    

    // Builds the display attribute id lists from a user preference and the repository's attributes.
    private void getOutputInfoFromPref(Long repoId, BuserPreference selUserPrefObj,
    								   Long codeSetId,
    								   List<String> selCodes, 
    								   ArrayList<String> diaplayAttrIdList,
    								   ArrayList<String> displayStaticAttrIdList,
    								   HashMap<String, BformatAttr> repoAttrMap,
									   HashMap<String, 
									   			OrderedHashMap<String, 
									   			BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap,
									   HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, Bsession bs) throws Exception {

    	// Acts as the set of attribute ids already placed. Every step that checks it adds an id to
    	// the display list at most once.
    	HashMap<String, String> diaplayAttrIdMap = new HashMap<String, String>();
    	
    	BuserPrefDisplayAttr displayAttr = null;
    	
    	ArrayList<BuserPrefDisplayAttr> diaplayAttrObjList = new ArrayList<BuserPrefDisplayAttr>();
    	ArrayList<BuserPrefDisplayAttr> displayDynAttrList = new ArrayList<BuserPrefDisplayAttr>();
    	ArrayList<BformatAttr> displayDynAttrList2 = new ArrayList<BformatAttr>();

    	if (selUserPrefObj != null && selUserPrefObj.getBuserPrefDisplayAttrs() != null) {
    		Iterator<BuserPrefDisplayAttr> iterator = selUserPrefObj.getBuserPrefDisplayAttrs().iterator();
    		while (iterator.hasNext()) {
    			
    			displayAttr = iterator.next();
    			// Skips link-relationship entries and attributes without a positive id. A
    			// staticInd other than 1, including null, counts as dynamic.
    			if (displayAttr.getBlinkRelationship() == null && displayAttr.getBformatAttr() != null && 
    				displayAttr.getBformatAttr().getFormatAttrId() != null && displayAttr.getBformatAttr().getFormatAttrId() > 0) {
    	    			if (displayAttr.getBformatAttr().getStaticInd() != null && displayAttr.getBformatAttr().getStaticInd().longValue() == 1) {
    	    				diaplayAttrObjList.add(displayAttr);
    	    			} else {
    	    				displayDynAttrList.add(displayAttr);
    	    				displayDynAttrList2.add(displayAttr.getBformatAttr());    	    				
    	    			}
    	    			diaplayAttrIdMap.put(displayAttr.getBformatAttr().getFormatAttrId().toString(),"1");
    			}
    		}
    		
    		// Only static preference attributes are listed here, in sequence order. Dynamic ones
    		// are held back and appended at the end, name-sorted together with code-derived ones.
    		Collections.sort(diaplayAttrObjList, new PrefDisplayAttrSeqNumComparator(true));
    		for (int i=0; i < diaplayAttrObjList.size(); i++) {
    			displayAttr = diaplayAttrObjList.get(i);
    			diaplayAttrIdList.add(displayAttr.getBformatAttr().getFormatAttrId().toString());
    			displayStaticAttrIdList.add(displayAttr.getBformatAttr().getFormatAttrId().toString());
    		}
  
    	}
    	
    		
    	BformatAttr fmtAttr = null;
    	String faId = null;
    	    	
    	HashMap<String, BformatAttr> staticAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, BformatAttr> dynAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, BformatAttr> pkAttrMap = new HashMap<String, BformatAttr>();
    		
        boolean needDynAttrsInd = false;
        if ((codeSetId == null || codeSetId.intValue() == 0) && (selCodes != null && selCodes.size() > 0)) {
 	       throw new InvalidParamException("Code set Id required for taxanomyCodeList");
        }
        // Together with the check above, a code set id of 0 is rejected whether or not codes are
        // given. A null id with no codes passes and leaves dynamic lookup off.
        if ((codeSetId != null && codeSetId.intValue() == 0) && (selCodes == null || selCodes.size() == 0)) { 
        	throw new InvalidParamException("taxanomyCodeList is required for Code set Id " + codeSetId);
        }
        // Dynamic attributes are gathered only when both a non-zero code set id and at least one
        // code are present.
        if (codeSetId != null && codeSetId.intValue() != 0 && (selCodes != null && selCodes.size() > 0)) { 
        	needDynAttrsInd = true;
        }
    	
        MasterRepositoryObject masterRepoObj = RepositoryFacade.getInstance().getMasterRepository(repoId, bs);
		List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		BrepositoryFmtAttrMapping repoAttrMaping = null;
		Iterator<BrepositoryFmtAttrMapping> repoAttrMappingIter = curList.iterator();
		BformatAttr dynCtrlAttr = null;
		
    	ArrayList<BformatAttr> allStaticAttrObjList = new ArrayList<BformatAttr>();
	    while (repoAttrMappingIter.hasNext()) {
	    	
	    	repoAttrMaping = repoAttrMappingIter.next();
 
	   		fmtAttr = repoAttrMaping.getBformatAttr();
	   		faId = fmtAttr.getFormatAttrId().toString();
	   		// special function 25 with a dynamic association marks the dynamic control attribute
	   		if (fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25) {
	   			// If several mappings qualify, the last one in the mapping list wins.
	   			dynCtrlAttr = fmtAttr;
	   		}	   		
	   		repoAttrMap.put(faId, fmtAttr);
	   		
	   		// Primary key attributes are inserted at index 0, ahead of everything listed so far.
	   		// Key attributes A then B in mapping order leave the list starting B, A.
	   		if (fmtAttr.getPkeySeqNum() != null && fmtAttr.getPkeySeqNum() > 0) {
	   			pkAttrMap.put(faId, fmtAttr);
	   			if (diaplayAttrIdMap.get(faId) == null) { 
	   				diaplayAttrIdMap.put(faId, "1");
	   				diaplayAttrIdList.add(0, faId);
	   			}
	   		}
	   		if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 1) {

	   			staticAttrMap.put(faId, fmtAttr);    			
	   			// Without a preference, every static attribute is listed. With one, only the
	   			// preference's static attributes appear.
	   			if (selUserPrefObj == null && diaplayAttrIdMap.get(faId) == null) {
	   				diaplayAttrIdMap.put(faId, "1");
	   				allStaticAttrObjList.add(fmtAttr);
	   			}
	   		} else {
	   			dynAttrMap.put(faId, fmtAttr);
	   		}
  
	    }
	    
		if (selUserPrefObj == null) {
		    Collections.sort(allStaticAttrObjList, new FormatAttrNameComparator(true));
  			for (int i=0; i < allStaticAttrObjList.size(); i++) {
	    			fmtAttr = allStaticAttrObjList.get(i);
	    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    			displayStaticAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    		}
		}
		
  
		ArrayList<BformatAttr> dynAttrList = new ArrayList<BformatAttr>();

		if (needDynAttrsInd && dynCtrlAttr != null) {
			if (repoAttrMap.get(dynCtrlAttr.getFormatAttrId().toString()) == null) {
				diaplayAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
				repoAttrMap.put(dynCtrlAttr.getFormatAttrId().toString(), dynCtrlAttr);
			}

	    	ArrayList<BformatAttr> curCodeDynAttrList = null;
	  
			// Deduplication runs across all codes through diaplayAttrIdMap. An attribute shared by
			// two codes is recorded only under the first code in taxonomyNodeToDynAttrListMap.
			for (String selCode : selCodes) {

				curCodeDynAttrList = new ArrayList<BformatAttr>();

				
				BdynAssocAttrMap dynAssocAttrMap = null;
	    	    // With inheritInd 1, attributes of each parent code are gathered before the code's
	    	    // own.
	    	    if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
	       	    
	                	List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(new Long(codeSetId.longValue()), selCode, bs);
	    				if (pCodeList != null && pCodeList.size() > 0) {	
	    					Iterator<BcodeSetDetail> iterator = pCodeList.iterator();
	    					BcodeSetDetail pDetail = null;    					
	    					while (iterator.hasNext()) {
	    						pDetail = iterator.next();
	    						List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), pDetail.getCode(), bs);
	    						if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	    							Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	    							while(dynAssocAttrMapIter.hasNext()) {
	    								dynAssocAttrMap = dynAssocAttrMapIter.next();
	    			    	    		if (diaplayAttrIdMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	    			    	    			diaplayAttrIdMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(),"1"); 
	    			    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	    			    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	    			    	    		}
	    		    					
	    		    				}
	    						}
	    					}
	    	    	
	    	        	}
	          }
		
			
				List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), selCode, bs);
				if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
					Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
					while(dynAssocAttrMapIter.hasNext()) {
						dynAssocAttrMap = dynAssocAttrMapIter.next();
		    	    		if (diaplayAttrIdMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
		    	    			diaplayAttrIdMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(),"1"); 
		    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
		    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
		    	    		}
						
					}
				}

   				// Every code gets an entry, possibly an empty list. A code repeated in selCodes
   				// overwrites its earlier entry with an empty list, because its attributes are
   				// already marked.
   				taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);
    				
			}
		}
				
		if (dynAttrList.size() > 0) {
			displayDynAttrList2.addAll(dynAttrList);
		}
    	
		// Dynamic attributes always follow all static and key attributes in the display list. Only
		// the code-derived list is passed to getCtrlDynAttrsCodeSetDetailMap.
		if (displayDynAttrList2.size() > 0) {
		    Collections.sort(displayDynAttrList2, new FormatAttrNameComparator(true));
			getCtrlDynAttrsCodeSetDetailMap(dynCtrlAttr, selCodes, dynAttrList, ctrlDynAttrsCodeSetDetailMap, bs);
  			for (int i=0; i < displayDynAttrList2.size(); i++) {
	    			fmtAttr = displayDynAttrList2.get(i);
	    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    		}
		}
    	
    }

    // Builds the display attribute id lists from the columns of an import configuration.
    private void getOutputInfoFromImportConfig(Long repositoryId, BimportConfig importCfgObj,
                                               Long codeSetId,
                                               List<String> selCodes,
                                               ArrayList<String> diaplayAttrIdList,
                                               ArrayList<String> displayStaticAttrIdList,
                                               HashMap<String, BformatAttr> repoAttrMap,
                                               HashMap<String, OrderedHashMap<String, 
                                                            BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap,
                                               HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
                                               HashMap<Long, BimportConfigColumn> bImportColumnObj, Bsession bs) throws Exception {
    	
    	BformatAttr dynCtrlAttr = null;
    	
    	ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();
    	BimportConfigDetail icDetailObj = null;
    	BimportConfigDetail rootRepoIcDetailObj = null;
    	BimportConfigColumn icCol = null;
    	ArrayList<BimportConfigColumn> icColumnList = new ArrayList<BimportConfigColumn>();
		
		BformatAttr dynAttr = checkForDynamicAttributes(repositoryId, bs);
		
    	if (importCfgObj.getBimportConfigDetails() != null) {
    		Iterator<BimportConfigDetail> iterator = importCfgObj.getBimportConfigDetails().iterator();
    		while (iterator.hasNext()) {
    			
    			icDetailObj = iterator.next();
    			// A detail with a positive start repository flag is the root. If several are
    			// flagged, the last one wins.
    			if (icDetailObj.getStartRepositoryInd() != null && icDetailObj.getStartRepositoryInd() > 0) {
    				rootRepoIcDetailObj = icDetailObj;
    			} else {
    				icDetailList.add(icDetailObj);
    			}
    		}
    		
    		Collections.sort(icDetailList, new ImportConfigDetailOrderNumComparator(true));
    		// The root detail goes first, followed by the other details in comparator order.
    		icDetailList.add(0, rootRepoIcDetailObj);
  
    	}   		
 
    	// Output is grouped per detail: each detail's static columns come first, then its dynamic
    	// attributes.
    	for (int i=0; i < icDetailList.size(); i++) { 
    		
			icDetailObj = icDetailList.get(i);
			icColumnList = new ArrayList<BimportConfigColumn>();
			ArrayList<BimportConfigColumn> mappedDynAttrList = new ArrayList<BimportConfigColumn>();
			ArrayList<BformatAttr> dynAttrList = new ArrayList<BformatAttr>();
    		if (icDetailObj.getBimportConfigColumns() != null && icDetailObj.getBimportConfigColumns().size() > 0) {
    	    	Iterator<BimportConfigColumn> icColIterator = icDetailObj.getBimportConfigColumns().iterator();
    	    	while(icColIterator.hasNext()) {
    	    		icCol = icColIterator.next();    	    	    			
    	       		if (icCol.getBformatAttr() != null && icCol.getBformatAttr().getFormatAttrId() != null && 
    	        		icCol.getBformatAttr().getFormatAttrId() > 0) {

    	       			if (icCol.getBformatAttr().getStaticInd() != null && icCol.getBformatAttr().getStaticInd().longValue() == 1) {
    	       				icColumnList.add(icCol);
    	       			} else {
        	       			mappedDynAttrList.add(icCol);
    	       			}
    	    			// Only columns with a source column name are recorded in bImportColumnObj,
    	    			// keyed by column id. Every valid column still registers its attribute in
    	    			// repoAttrMap.
    	    			if (icCol.getSourceColumnName() != null) {
    	    				bImportColumnObj.put(icCol.getImportConfigColumnId(), icCol);
    	    			}
    	       			repoAttrMap.put(icCol.getBformatAttr().getFormatAttrId().toString(), icCol.getBformatAttr());
    	    		 }
    	    	}
    	    	Collections.sort(icColumnList, new importConfigColumnSeqNumAndNameComparator(true));
    	  		for (int j=0; j < icColumnList.size(); j++) {
    	    			icCol = icColumnList.get(j);
    	    			diaplayAttrIdList.add(icCol.getBformatAttr().getFormatAttrId().toString());
    	    			displayStaticAttrIdList.add(icCol.getBformatAttr().getFormatAttrId().toString());
    	    		}
    	  		
    	  		Collections.sort(mappedDynAttrList, new importConfigColumnSeqNumAndNameComparator(true));
        		// The control attribute is looked up per detail only until one is set. After that
        		// it is kept for all later details. The else branch clears it so the next detail
        		// tries again.
        		if (dynAttr != null && dynCtrlAttr == null && selCodes != null && selCodes.size() > 0) {
 
        			BmasterRepository repo = icDetailObj.getBmasterRepository();
        			 
                	dynCtrlAttr = getDynCtrlAttr(repo, bs);
            		if (dynCtrlAttr != null && dynCtrlAttr.getFormatAttrId().longValue() == dynAttr.getFormatAttrId().longValue()) {
            			    			   			
		    			BcodeSet codeSet = dynCtrlAttr.getBcodeSet();
		    			// On a code set mismatch dynCtrlAttr stays set. No later detail looks
		    			// again, and no code-derived attributes are gathered.
		    			if (codeSet.getCodeSetId().longValue() == codeSetId.longValue()) {
	            			// Unlike the preference path, the control attribute is also listed as
	            			// static here.
	            			if (repoAttrMap.get(dynCtrlAttr.getFormatAttrId().toString()) == null) {
	            				diaplayAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
	            				displayStaticAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
	            				repoAttrMap.put(dynCtrlAttr.getFormatAttrId().toString(), dynCtrlAttr);
	            			}
	            			
	            			ArrayList<BformatAttr> curCodeDynAttrList = new ArrayList<BformatAttr>();
	            			BdynAssocAttrMap dynAssocAttrMap = null;
	        				for (String selCode : selCodes) { 
            	    
		            			curCodeDynAttrList = new ArrayList<BformatAttr>();
		            			dynAssocAttrMap = null;
	
	            	    	    if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
	            	    	    
	            	                List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(new Long(codeSetId.longValue()), selCode, bs);
	            	    				if (pCodeList != null && pCodeList.size() > 0) {	
	            	    					Iterator<BcodeSetDetail> pIterator = pCodeList.iterator();
	            	    					BcodeSetDetail pDetail = null;
	            	    					while (pIterator.hasNext()) {
	            	    						pDetail = pIterator.next();
	            	    						// Uses dynAttr's association. Its id equals the
	            	    						// control attribute's, as checked above.
	            	    						List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynAttr.getBdynAssoc().getDynAssocId(), pDetail.getCode(), bs);
	            	    						if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	            	    							Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	            	    							while(dynAssocAttrMapIter.hasNext()) {
	            	    								dynAssocAttrMap = dynAssocAttrMapIter.next();
	            	    			    	    		// Deduplicates against repoAttrMap, so an attribute
	            	    			    	    		// already mapped by a column, or gathered earlier,
	            	    			    	    		// is not added again.
	            	    			    	    		if (repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	            	    			    	    			repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
	            	    			    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    			    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    			    	    		}
	            	    		    					
	            	    		    				}
	            	    						}
	            	    					}
	            	    	    	
	            	    	        	}
	            	          }
	            	    	    
	            	    	    List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), selCode, bs);
	            	    	    if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	            	    			Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	            	    			while(dynAssocAttrMapIter.hasNext()) {
	            	    				dynAssocAttrMap = dynAssocAttrMapIter.next();
	            	    	    		if (repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	            	    	    			repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
	            	    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    	    		}
	            							
	            	    			}
	            	    		}
	
	               				taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);

	        				}
            			}
            		} else {
            			dynCtrlAttr = null; 
            		}
        		}
    	  	}
    		// Column-mapped dynamic attributes merge with code-derived ones. The merged list is
    		// then name-sorted.
    		if (mappedDynAttrList.size() > 0) {
    			for (int j=0; j < mappedDynAttrList.size(); j++) {
    				icCol = mappedDynAttrList.get(j);
    				dynAttrList.add(icCol.getBformatAttr());
    			}
    		}
			if (dynAttrList.size() > 0) {
			    Collections.sort(dynAttrList, new FormatAttrNameComparator(true));
  			    BformatAttr fmtAttr = null;
  			    
  				// Runs once per detail that has dynamic attributes. dynCtrlAttr may be null here
  				// for a detail processed before the control attribute was found.
  				getCtrlDynAttrsCodeSetDetailMap(dynCtrlAttr, selCodes, dynAttrList, ctrlDynAttrsCodeSetDetailMap, bs);
  			    for (int k=0; k < dynAttrList.size(); k++) {
  			    	fmtAttr = dynAttrList.get(k);
  		    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
  		    	}
			}
    	  		
    	 }
    }

	/**
	 * Writes an XLS template to theFile. The "Template" sheet holds one header cell per displayed
	 * attribute and 5000 styled, validated data rows. A "Lists" sheet is added only for code-set
	 * dropdowns, and a "CatalogAttrs" sheet only for a dynamically associated attribute. Throws if
	 * theFile cannot be written.
	 */
	private void exportXLSHeader(List<String> selCodes, Boolean isPrefFlag, File theFile, String encodingName,
    		ArrayList<String> diaplayAttrIdList, HashMap<String, BformatAttr> repoAttrMap,
			HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
			boolean splitFileFlag, HashMap<Long,BimportConfigColumn>bImportColumnObj,
			Bsession bs) throws Exception
	{
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet templateSheet = workbook.createSheet("Template");
		HSSFSheet listsSheet = null;
		HSSFSheet catalogSheet = null;

		HSSFFont arial10Bold = workbook.createFont();
		HSSFFont arial10BoldRequired = workbook.createFont();
		HSSFFont arial10Normal = workbook.createFont();
		HSSFFont arial10NormalRequired = workbook.createFont();

		arial10Bold.setFontHeightInPoints((short)10);
		arial10Bold.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		arial10BoldRequired.setFontHeightInPoints((short)10);
		arial10BoldRequired.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		arial10Normal.setFontHeightInPoints((short)10);
		arial10Normal.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);

		arial10NormalRequired.setFontHeightInPoints((short)10);
		arial10NormalRequired.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);

		HSSFCellStyle arial10BoldFormat = workbook.createCellStyle();
		HSSFCellStyle arial10BoldFormatRequired = workbook.createCellStyle();
		HSSFCellStyle arial10NormalFormat = workbook.createCellStyle();
		HSSFCellStyle arial10NormalFormatRequired = workbook.createCellStyle();

		arial10BoldFormat.setFont(arial10Bold);		
		arial10BoldFormat.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10BoldFormat.setAlignment(HSSFCellStyle.ALIGN_CENTER);		
		arial10BoldFormat.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormat.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderRight(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderTop(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10BoldFormatRequired.setFont(arial10BoldRequired);		
		arial10BoldFormatRequired.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		arial10BoldFormatRequired.setFillForegroundColor((short) 45);		
		arial10BoldFormatRequired.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10BoldFormatRequired.setAlignment(HSSFCellStyle.ALIGN_CENTER);		
		arial10BoldFormatRequired.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10NormalFormat.setFont(arial10Normal);		
		arial10NormalFormat.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10NormalFormat.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		arial10NormalFormat.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormat.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderRight(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderTop(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10NormalFormatRequired.setFont(arial10NormalRequired);		
		arial10NormalFormatRequired.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		arial10NormalFormatRequired.setFillForegroundColor((short) 45);		
		arial10NormalFormatRequired.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10NormalFormatRequired.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		arial10NormalFormatRequired.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		
        // These config patterns become Excel number formats for DATE and TIMESTAMP cells.
        String dateFormatStr = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
        String timestampFormatStr = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
        HSSFDataFormat dataFormat = workbook.createDataFormat();
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);
		HSSFCellStyle dateCellNormalStyle = workbook.createCellStyle();		
		dateCellNormalStyle.setDataFormat(dateFormatShort);
		dateCellNormalStyle.setFont(arial10Normal);
		dateCellNormalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		dateCellNormalStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		dateCellNormalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle dateCellNormalRequiredStyle = workbook.createCellStyle();		
		dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		dateCellNormalRequiredStyle.setFont(arial10NormalRequired);		
		dateCellNormalRequiredStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		dateCellNormalRequiredStyle.setFillForegroundColor((short) 45);		
		dateCellNormalRequiredStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		dateCellNormalRequiredStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		dateCellNormalRequiredStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle timestampCellNormalStyle = workbook.createCellStyle();		
		timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalStyle.setFont(arial10Normal);		
		timestampCellNormalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		timestampCellNormalStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		timestampCellNormalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle timestampCellNormalRequiredStyle = workbook.createCellStyle();		
		timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalRequiredStyle.setFont(arial10NormalRequired);		
		timestampCellNormalRequiredStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45);		
		timestampCellNormalRequiredStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		timestampCellNormalRequiredStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		timestampCellNormalRequiredStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		
        int templateRowIdx = 0;
        int templateCol = 0;
        
		HSSFRow header_row = templateSheet.createRow(templateRowIdx);

		HSSFSheetConditionalFormatting condFormatting = templateSheet.getSheetConditionalFormatting();
		// -1 means no taxonomy column was found. It blocks the shading step.
		int taxonomyColumn = -1;
		HashMap<Integer, BformatAttr> dynColumnMap = new HashMap<Integer, BformatAttr>();
		HashMap<Long, String> codeSet = new HashMap<Long, String>();
		// Next free column on the Lists sheet.
		int maxCSCol = 0;
		
		if (diaplayAttrIdList != null) {
			String fmtAttrId = "";
			BformatAttr fmtAttr = null;
			for (int i = 0; i < diaplayAttrIdList.size(); i++) {
		    	fmtAttrId = diaplayAttrIdList.get(i);
				fmtAttr = repoAttrMap.get(fmtAttrId);
				String srcAttrName = null;
				
				if(bImportColumnObj != null && ! bImportColumnObj.isEmpty()){
					for (Map.Entry<Long, BimportConfigColumn> entry : bImportColumnObj.entrySet()){
						// Long.valueOf throws NumberFormatException on a non-numeric id, but only
						// when import columns are given. With no break, the last match in map
						// iteration order wins.
						if(entry.getValue().getBformatAttr().getFormatAttrId().equals(Long.valueOf(fmtAttrId))){
							srcAttrName = entry.getValue().getSourceColumnName();
						}
					}
				}
				
				// Skip MEDIA attributes
                if (fmtAttr != null && (fmtAttr.getFormatAttrId().intValue() > 0) && !fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
                	HSSFCell header_cell = header_row.createCell(templateCol);
                	// A source column name from the import configuration replaces the attribute
                	// name as header.
                	if(srcAttrName != null && ! srcAttrName.isEmpty()){
                		header_cell.setCellValue(srcAttrName);
                	} else {
                		header_cell.setCellValue(fmtAttr.getName());
                	}
                	
                	// nullInd 1 marks a required attribute, shown with the filled style.
                	if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1) {
                		// Required
                    	header_cell.setCellStyle(arial10BoldFormatRequired);
                	}
                	else {
           		    	header_cell.setCellStyle(arial10BoldFormat);
                	}
                	
       		    	// Rows 1..5000 (0-based) are the data area. The validations use the same
       		    	// range, and the conditional formatting uses A1 rows 1..5001. Change all of
       		    	// them together.
       		    	for (int jRowIdx = 1; jRowIdx < 5001; jRowIdx++) {
	            		// Reuse a row created while handling an earlier column. Calling createRow
	            		// on an existing index replaces that row and drops the cells already
	            		// placed in it.
	            		HSSFRow jRow = templateSheet.getRow(jRowIdx);
	            		if (jRow == null) {
	            			jRow = templateSheet.createRow(jRowIdx);
	            		}

	            		HSSFCell jCol = jRow.getCell(templateCol);
	            		if (jCol == null) {
	            			jCol = jRow.createCell(templateCol);
	            		}

	            		if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1) {
	        		    	if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
		        		    	jCol.setCellStyle(dateCellNormalRequiredStyle);
	        		    	}
	        		    	else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
		        		    	jCol.setCellStyle(timestampCellNormalRequiredStyle);
	        		    	}
	        		    	else {
		        		    	jCol.setCellStyle(arial10NormalFormatRequired);
	        		    	}
	            		}
	            		else {
	        		    	if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
		        		    	jCol.setCellStyle(dateCellNormalStyle);
	        		    	}
	        		    	else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
		        		    	jCol.setCellStyle(timestampCellNormalStyle);
	        		    	}
	        		    	else {
		        		    	jCol.setCellStyle(arial10NormalFormat);
	        		    	}
	            		}
           		    }
                	
                	if (fmtAttr.getDataType().equalsIgnoreCase("INTEGER") || 
        		    	fmtAttr.getDataType().equalsIgnoreCase("BIGINT") || 
        		    	fmtAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
                		
    		    	    // SMALLINT takes -32768..32767, INTEGER the 32-bit and BIGINT the 64-bit range.
    		    	    // Empty cells are allowed.
    		    	    String[] bounds = PubUtil.wholeNumberBounds(fmtAttr.getDataType());
    		    	    DVConstraint numericDVConstraint =
    		    	        DVConstraint.createNumericConstraint(DVConstraint.ValidationType.INTEGER,
    		    	            DVConstraint.OperatorType.BETWEEN, bounds[0], bounds[1]);

    		    	    CellRangeAddressList numericCellAddressList =
    		    	        new CellRangeAddressList(1, 5000, templateCol, templateCol);

    		    	    HSSFDataValidation numericDataValidation =
    		    	        new HSSFDataValidation(numericCellAddressList,
    		    	            numericDVConstraint);

    		    	    numericDataValidation.setEmptyCellAllowed(true);
    		    	    numericDataValidation.setSuppressDropDownArrow(true);
    		    	    numericDataValidation.createErrorBox("Invalid input.", " Please enter an integer number. ");
    		    	    templateSheet.addValidationData(numericDataValidation);
                		
                	}
                	
                	if (fmtAttr.getDataType().equalsIgnoreCase("DECIMAL")) {
                		
    		    	    // Decimal input is bounded by the 32-bit int range.
    		    	    DVConstraint numericDVConstraint =
    		    	        DVConstraint.createNumericConstraint(DVConstraint.ValidationType.DECIMAL,
    		    	            DVConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647");

    		    	    CellRangeAddressList numericCellAddressList =
    		    	        new CellRangeAddressList(1, 5000, templateCol, templateCol);

    		    	    HSSFDataValidation numericDataValidation =
    		    	        new HSSFDataValidation(numericCellAddressList,
    		    	            numericDVConstraint);

    		    	    numericDataValidation.setEmptyCellAllowed(true);
    		    	    numericDataValidation.setSuppressDropDownArrow(true);
    		    	    numericDataValidation.createErrorBox("Invalid input.", " Please enter a decimal number. ");
    		    	    templateSheet.addValidationData(numericDataValidation);
                	}

                	// Marks the taxonomy column. If several attributes qualify, the last one wins.
                	// CatalogAttrs is rewritten from row 0 each time.
                	if (fmtAttr.getBdynAssoc() != null && taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
	                	taxonomyColumn = templateCol;
				    	if (catalogSheet == null) {
				    		catalogSheet = workbook.createSheet("CatalogAttrs");			    
				    	}

				    	int catalogRowIdx = 0;
		                int catalogComdCol = 0;
		                int catalogTaxCodeCol = 1;
		                int catalogDynAttrCol = 2;

		        		HSSFRow catalogRow = catalogSheet.getRow(catalogRowIdx);
	            		if (catalogRow == null) {
	            			catalogRow = catalogSheet.createRow(catalogRowIdx);
	            		}

	            		HSSFCell catalogComdCell = catalogRow.createCell(catalogComdCol);
	            		catalogComdCell.setCellValue("Comd");
	            		catalogComdCell.setCellStyle(arial10BoldFormat);
	            		
	                	HSSFCell catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
	            		catalogTaxCodeCell.setCellValue(fmtAttr.getName());
	            		catalogTaxCodeCell.setCellStyle(arial10BoldFormat);

	                	HSSFCell catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
			    		catalogDynAttrCell.setCellValue("Catlog Attrs");
	            		catalogDynAttrCell.setCellStyle(arial10BoldFormat);
			    		
				    	ArrayList<BformatAttr> dynAttrList = null;
				    	BformatAttr dynFmtAttr = null;
				    	String comdColStr = "";
				    	// With no selected codes, CatalogAttrs holds only its header row.
				    	if (selCodes != null && selCodes.size() > 0) {
							for (String taxonomyCode : selCodes) {
								dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
								if (dynAttrList != null && dynAttrList.size() > 0) {
									for (int j = 0; j < dynAttrList.size(); j++) {
										dynFmtAttr = dynAttrList.get(j);
										// This key must match the VLOOKUP key built below:
										// taxonomy code, "_", attribute name, e.g. "T100_Color".
										// The lookup uses the header cell's text, so a header
										// replaced by a source column name will not match.
										comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();

										catalogRowIdx++;
						        		catalogRow = catalogSheet.getRow(catalogRowIdx);
					            		if (catalogRow == null) {
					            			catalogRow = catalogSheet.createRow(catalogRowIdx);
					            		}

					            		catalogComdCell = catalogRow.createCell(catalogComdCol);
					            		catalogComdCell.setCellValue(comdColStr);
					            		catalogComdCell.setCellStyle(arial10NormalFormat);

					                	catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
					            		catalogTaxCodeCell.setCellValue(taxonomyCode);
					            		catalogTaxCodeCell.setCellStyle(arial10NormalFormat);

					                	catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
					            		catalogDynAttrCell.setCellValue(dynFmtAttr.getName());
					            		catalogDynAttrCell.setCellStyle(arial10NormalFormat);
										
									}
								}
							}
                    	}
                	}
                	
                	if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null) {
                        if (listsSheet == null) {
                    		listsSheet = workbook.createSheet("Lists");			    
                        }
    	        	    String formula = null;
					    	
    	        	    // Attributes sharing a code set reuse one Lists column through this
    	        	    // formula cache.
    	        	    if (codeSet.containsKey(fmtAttr.getBcodeSet().getCodeSetId())) {
					    	formula = codeSet.get(fmtAttr.getBcodeSet().getCodeSetId());
					    }
    	        	    else { 
    	        	    	// A preloaded list, keyed by format attribute id, takes precedence.
    	        	    	// The fetch is only a fallback, and a CatalogException leaves the
    	        	    	// attribute without a dropdown.
    	        	    	OrderedHashMap<String, BcodeSetDetail> validCodes = ctrlDynAttrsCodeSetDetailMap.get(fmtAttr.getFormatAttrId().toString());
    	        	    	if (validCodes == null) {
	        	    			try{
	        	    				validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(fmtAttr.getBcodeSet().getCodeSetId(), false, bs);
	        	    			} catch(CatalogException e){
	        	    			}
        	    			}
        	    	    		if (validCodes != null && validCodes.size() > 0) {
        	    				int listsRowIdx = 0;
        	    				int listsCol = maxCSCol;
        	    				String listsColLetter = CellReference.convertNumToColString(listsCol);
        	    				
        	    				HSSFRow listsRow = listsSheet.getRow(listsRowIdx);
        	    				if (listsRow == null) {
        	    					listsRow = listsSheet.createRow(listsRowIdx);
        	    				}
        	    				
        	    				HSSFCell listsCell = listsRow.createCell(listsCol);
        	    				listsCell.setCellValue(fmtAttr.getName());
        	    				listsCell.setCellStyle(arial10BoldFormat);
        	    				
								// A dynamically associated attribute lists the selected taxonomy
								// codes rather than the code set values. The code set only has to
								// be non-empty.
								if (fmtAttr.getBdynAssoc() == null) {
	        	    				for (Map.Entry<String, BcodeSetDetail> entry : validCodes.entrySet()) {
	        	    					listsRowIdx++;
	        	    					listsRow = listsSheet.getRow(listsRowIdx);
	        	    					if (listsRow == null) {
	        	    						listsRow = listsSheet.createRow(listsRowIdx);
	        	    					}
	        	    					
	        	    					listsCell = listsRow.createCell(listsCol);
	        	    					listsCell.setCellValue(entry.getKey());
	        	    					listsCell.setCellStyle(arial10NormalFormat);
	        	    				}								
								}
								else {
									if (selCodes != null && selCodes.size() > 0) {
										for (String taxonomyCode : selCodes) {
        	    					listsRowIdx++;
        	    					listsRow = listsSheet.getRow(listsRowIdx);
        	    					if (listsRow == null) {
        	    						listsRow = listsSheet.createRow(listsRowIdx);
        	    					}
        	    					
        	    					listsCell = listsRow.createCell(listsCol);
        	    					listsCell.setCellValue(taxonomyCode);
        	    					listsCell.setCellStyle(arial10NormalFormat);
										}
	                    	}
								}
	    	    				
								// Values start under the header. Example: Lists column A with 3
								// values gives listsRowIdx 3 and "'Lists'!$A$2:$A$4".
								formula = "'Lists'!$" + listsColLetter + "$2:$" + listsColLetter + "$" + (listsRowIdx + 1);
								codeSet.put(fmtAttr.getBcodeSet().getCodeSetId(),formula);
								// Advanced only when a column was written, so maxCSCol is both the
								// next free Lists column and the count to autosize.
								maxCSCol++;
        	    			}
    	        	    }
					    
    	        	    if (formula != null && formula.length() > 0) {
			    		    DVConstraint dvConstraint = DVConstraint.createFormulaListConstraint(formula);	    		 
			    		    CellRangeAddressList addressList = new CellRangeAddressList(1, 5000, templateCol, templateCol);

			    		    HSSFDataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);	    		    
			    		    dataValidation.setEmptyCellAllowed(true);
			    		    dataValidation.setShowPromptBox(true);
			    		    // false shows the in-cell dropdown arrow for the list. The numeric
			    		    // validations pass true to hide it.
			    		    dataValidation.setSuppressDropDownArrow(false);
			    		    dataValidation.createErrorBox("Invalid input !!", " Must match valid code set list ");

			    		    templateSheet.addValidationData(dataValidation);
			        	}
    	        	}

                	// staticInd 0 marks a column whose applicability depends on the row's taxonomy
                	// code. Those columns get conditional shading below.
                	if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 0) {
                		dynColumnMap.put(new Integer(templateCol), fmtAttr);
                	}
                	
                	templateCol++;
                }
			}
		}
		
		// Shading needs a single-file export, a CatalogAttrs sheet, a taxonomy column and at least
		// one dynamic column.
		if (!splitFileFlag && catalogSheet != null && taxonomyColumn >= 0 && dynColumnMap.size() > 0) {
			String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn);
			// Sentinel above any column index, replaced by the first entry.
			int minDynCol = 500000;
			int maxDynCol = -1;
			// HashMap order is unspecified. Only per-column rules and the min/max are derived, so
			// order does not matter.
			for (Map.Entry<Integer, BformatAttr> dynEntry : dynColumnMap.entrySet()) {
				HSSFRow jRow = templateSheet.getRow(0);
           		if (jRow == null) {
           			jRow = templateSheet.createRow(0);
           		}
           		HSSFCell jCol = jRow.getCell(dynEntry.getKey().intValue());
           		if (jCol == null) {
           			jCol = jRow.createCell(dynEntry.getKey().intValue());
           		}
           		// Replaces the styles set earlier for this column, including the required fill and
           		// the date/timestamp number formats, so only the conditional shading colors it.
           		jCol.setCellStyle(arial10BoldFormat);

        		for (int jRowIdx = 1; jRowIdx < 5001; jRowIdx++) {
       				jRow = templateSheet.getRow(jRowIdx);
              		if (jRow == null) {
              			jRow = templateSheet.createRow(jRowIdx);
              		}
              		jCol = jRow.getCell(dynEntry.getKey().intValue());
              		if (jCol == null) {
              			jCol = jRow.createCell(dynEntry.getKey().intValue());
              		}
            		jCol.setCellStyle(arial10NormalFormat);
           	    }
				String dAttrColLetter = CellReference.convertNumToColString(dynEntry.getKey().intValue());

				// For each data row, look up "<taxonomy cell>_<this column's header>" in
				// CatalogAttrs column A. The taxonomy reference has no row anchor, so it moves
				// with the row, while $1 pins the header row. Example: with taxonomy in B and this
				// column in E, row 7 tests B7&"_"&E$1. A hit means the attribute applies to that
				// taxonomy code, so the cell is shaded orange; a miss shades it grey.
				String cformula = "IF(ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)";
				HSSFConditionalFormattingRule cfrole = condFormatting.createConditionalFormattingRule(cformula);
				
				HSSFPatternFormatting fillPattern = cfrole.createPatternFormatting();
				if (dynEntry.getValue().getNullInd() != null && dynEntry.getValue().getNullInd().intValue() == 1) {
					fillPattern.setFillBackgroundColor(IndexedColors.ORANGE.index);
				}
				else {
					fillPattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
				}

				// Complement of the rule above: a miss greys the cell.
				String cformula2 = "ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE))";
				HSSFConditionalFormattingRule cfrole2 = condFormatting.createConditionalFormattingRule(cformula2);
				
				HSSFPatternFormatting fillPattern2 = cfrole2.createPatternFormatting();
				fillPattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
				
			    // The range starts at A1 row 1, so the header cell is shaded too.
			    CellRangeAddress[] dataRange = {CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + "5001")};
				condFormatting.addConditionalFormatting(dataRange, cfrole, cfrole2);

				if (dynEntry.getKey().intValue() < minDynCol) {
					minDynCol = dynEntry.getKey().intValue();
				}
				if (dynEntry.getKey().intValue() > maxDynCol) {
					maxDynCol = dynEntry.getKey().intValue();
				}
			}
			
			if (minDynCol > maxDynCol) {
				minDynCol = maxDynCol;
			}
			String minDynColLetter = CellReference.convertNumToColString(minDynCol);
			String maxDynColLetter = CellReference.convertNumToColString(maxDynCol);
			
			// A blank taxonomy cell greys the whole block from the first to the last dynamic
			// column. That includes any static columns lying between them.
			String cformula = "COUNTBLANK($" + taxonomyColLetter + "1)=1";
			HSSFConditionalFormattingRule cfrole = condFormatting.createConditionalFormattingRule(cformula);
			
			HSSFPatternFormatting fillPattern = cfrole.createPatternFormatting();
			fillPattern.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
            
		    CellRangeAddress[] dataRange = {CellRangeAddress.valueOf(minDynColLetter + "1:" + maxDynColLetter + "5001")};
			condFormatting.addConditionalFormatting(dataRange, cfrole);
		}
		
		// Autosize after all cells exist, since it measures content present at call time.
		for (int i = 0; i < templateCol; i++) {
			templateSheet.autoSizeColumn(i);
		}
		// Keeps the header row visible while scrolling.
		templateSheet.createFreezePane(0, 1);

		if (listsSheet != null) {
			for (int i = 0; i < maxCSCol; i++) {
				listsSheet.autoSizeColumn(i);
			}
			listsSheet.createFreezePane(0, 1);
		}

		if (catalogSheet != null) {
			// CatalogAttrs always has exactly three columns: key, taxonomy code and attribute
			// name.
			for (int i = 0; i < 3; i++) {
				catalogSheet.autoSizeColumn(i);
			}
			catalogSheet.createFreezePane(0, 1);
		}

        FileOutputStream out = new FileOutputStream(theFile);
        workbook.write(out);
        out.close();
		if(workbook != null){
			try{
				// A failure while closing the workbook is ignored, because the file has already
				// been written.
				workbook.close();
			}catch(Exception err){}
		}
		
	}

    /**
     * Writes only the CSV header line to theFile, as built by addAttrsToHeader.
     */
    private void exportCSVHeader(boolean isPrefFlag, File theFile, String encoding,
     		ArrayList<String> diaplayAttrIdList, HashMap<String, BformatAttr> repoAttrMap,
			Bsession bs)
     throws Exception {
        FileOutputStream out = new FileOutputStream(theFile);
        PrintWriter exportFileWriter = null;
        try {
        	// The true argument turns on autoflush for println calls. The explicit flush below
        	// covers print.
        	exportFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, encoding)), true);
        }
        catch (UnsupportedEncodingException e) {
        	getLogger().severe(MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", bs), encoding));
        	exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
        }

        StringBuffer sb = new StringBuffer();
        sb = addAttrsToHeader(isPrefFlag, sb, diaplayAttrIdList, repoAttrMap);
        exportFileWriter.print(sb.toString());
        exportFileWriter.flush();
        exportFileWriter.close();
    }

	/**
	 * Writes an import template workbook to theFile. It always creates a "Template" sheet with one
	 * header column per displayed attribute and 5000 pre-styled blank rows. When
	 * withXlsxFormatFlag is set it also adds numeric and code-list validations, a "Lists" sheet,
	 * "List_POS_n" sheets for large code sets, a "CatalogAttrs" lookup sheet and conditional
	 * coloring of dynamic-attribute columns. A null diaplayAttrIdList yields only an empty header
	 * row. Each attribute's getDataType() must be non-null, since it is compared with
	 * equalsIgnoreCase before anything else checks it.
	 */
	private void exportXLSX2007Header(boolean withXlsxFormatFlag, List<String> selCodes, boolean isPrefFlag, File theFile, String encodingName,
	ArrayList<String> diaplayAttrIdList, 
	HashMap<String, BformatAttr> repoAttrMap, 
	HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, 
	HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, 
	boolean splitFileFlag,
	HashMap<Long, BimportConfigColumn> bImportColumnObj, 
	Bsession bs
	) throws Exception{
		
		// Create a Excel Workbook.  For XSSF, file extension is xlsx, HSSF is xls 
		SXSSFWorkbook workbook = new SXSSFWorkbook();
		Sheet mainSheet = workbook.createSheet("Template");
		SXSSFSheet codeSetListSheet = null;
		Sheet catalogAttrsSheet = null;
		
		XSSFFont arial10Bold = (XSSFFont) workbook.createFont();
		XSSFFont arial10BoldRequired = (XSSFFont) workbook.createFont();
		XSSFFont arial10Normal = (XSSFFont) workbook.createFont();
		XSSFFont arial10NormalRequired = (XSSFFont) workbook.createFont();

		arial10Bold.setFontHeightInPoints((short) 10);
		arial10Bold.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

		arial10BoldRequired.setFontHeightInPoints((short) 10);
		arial10BoldRequired.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

		arial10Normal.setFontHeightInPoints((short) 10);
		arial10Normal.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);
		
		arial10NormalRequired.setFontHeightInPoints((short) 10);
		arial10NormalRequired.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL); 

		
		// Styles are built once and shared by every cell. A workbook holds a limited number of
		// cell styles, so creating one per cell across 5000 rows would exceed it. The Required
		// variants differ from the others only by the solid fill that marks mandatory attributes.
		XSSFCellStyle arial10BoldFormat = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10BoldFormatRequired = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10NormalFormat = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10NormalFormatRequired = (XSSFCellStyle) workbook.createCellStyle();
		
		arial10BoldFormat.setFont(arial10Bold);
		arial10BoldFormat.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10BoldFormat.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		arial10BoldFormat.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setBottomBorderColor((short) 55);
		arial10BoldFormat.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setLeftBorderColor((short) 55);
		arial10BoldFormat.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setRightBorderColor((short) 55);
		arial10BoldFormat.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setTopBorderColor((short) 55);		
		
		arial10BoldFormatRequired.setFont(arial10BoldRequired);
		arial10BoldFormatRequired.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		arial10BoldFormatRequired.setFillForegroundColor((short) 45);
		arial10BoldFormatRequired.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10BoldFormatRequired.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		arial10BoldFormatRequired.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setBottomBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setLeftBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setRightBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setTopBorderColor((short) 55);
		
		
		arial10NormalFormat.setFont(arial10Normal);
		arial10NormalFormat.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10NormalFormat.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		arial10NormalFormat.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setBottomBorderColor((short) 55);
		arial10NormalFormat.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setLeftBorderColor((short) 55);
		arial10NormalFormat.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setRightBorderColor((short) 55);
		arial10NormalFormat.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setTopBorderColor((short) 55);		

		arial10NormalFormatRequired.setFont(arial10NormalRequired);
		arial10NormalFormatRequired.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		arial10NormalFormatRequired.setFillForegroundColor((short) 45);
		arial10NormalFormatRequired.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10NormalFormatRequired.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		arial10NormalFormatRequired.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setBottomBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setLeftBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setRightBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setTopBorderColor((short) 55);
		
		
		// Date and timestamp display patterns come from configuration, with these defaults.
		// getFormat registers the pattern in the workbook and returns its index for the styles
		// below.
		String dateFormatStr = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
		String timestampFormatStr = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
		XSSFDataFormat dataFormat = (XSSFDataFormat)workbook.createDataFormat();
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);
		
		XSSFCellStyle dateCellNormalStyle = (XSSFCellStyle) workbook.createCellStyle();
		dateCellNormalStyle.setDataFormat(dateFormatShort);
		dateCellNormalStyle.setFont(arial10Normal);
		dateCellNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		dateCellNormalStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		dateCellNormalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setBottomBorderColor((short) 55);
		dateCellNormalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setLeftBorderColor((short) 55);
		dateCellNormalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setRightBorderColor((short) 55);
		dateCellNormalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setTopBorderColor((short) 55);

		XSSFCellStyle dateCellNormalRequiredStyle = (XSSFCellStyle) workbook.createCellStyle();
		dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		dateCellNormalRequiredStyle.setFont(arial10NormalRequired);
		dateCellNormalRequiredStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		dateCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		dateCellNormalRequiredStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		dateCellNormalRequiredStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		dateCellNormalRequiredStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setRightBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setTopBorderColor((short) 55);

		
		XSSFCellStyle timestampCellNormalStyle = (XSSFCellStyle) workbook.createCellStyle();
		timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalStyle.setFont(arial10Normal);
		timestampCellNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		timestampCellNormalStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		timestampCellNormalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setBottomBorderColor((short) 55);
		timestampCellNormalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setLeftBorderColor((short) 55);
		timestampCellNormalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setRightBorderColor((short) 55);
		timestampCellNormalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setTopBorderColor((short) 55);

		XSSFCellStyle timestampCellNormalRequiredStyle = (XSSFCellStyle) workbook.createCellStyle();
		timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalRequiredStyle.setFont(arial10NormalRequired);
		timestampCellNormalRequiredStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		timestampCellNormalRequiredStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		timestampCellNormalRequiredStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		timestampCellNormalRequiredStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setRightBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setTopBorderColor((short) 55);

	
		SheetConditionalFormatting condFormatting = mainSheet.getSheetConditionalFormatting(); 
		Long taxonomyColumn = null;
		HashMap<Long, BformatAttr> dynColumnMap = new HashMap<Long, BformatAttr>();
	
		// mainCol counts only kept columns, not list positions: attributes that are missing, have
		// no positive id, or are MEDIA get no column. The header, sample-row and validation loops
		// apply the same filter, so a column index means the same attribute in all three. Changing
		// the filter in one loop shifts the others.
		int mainRowIdx = 0;
		int mainCol = 0;
		SXSSFRow headerRow = (SXSSFRow)mainSheet.createRow(mainRowIdx);
		HashMap<Long, String> codeSet = new HashMap<Long, String>();
		int maxCSCol = 0;
		if(null != diaplayAttrIdList){

			BformatAttr fmtAttr = null;
			String fmtAttrId = "";
			SXSSFCell hCell = null;
			for(int i=0;i<diaplayAttrIdList.size();i++){
				fmtAttrId = diaplayAttrIdList.get(i);
				fmtAttr = repoAttrMap.get(fmtAttrId);
				String srcAttrName = null;
				System.out.println("bImportColumnObj Test :"+ bImportColumnObj);
				
				// If several import columns map to this attribute, the last one iterated supplies
				// the header text. fmtAttrId must parse as a long and every import column must
				// carry a format attribute, or this loop throws.
				if(bImportColumnObj != null && !bImportColumnObj.isEmpty()){
				for (Map.Entry<Long, BimportConfigColumn> entry : bImportColumnObj.entrySet()) {
					if(entry.getValue().getBformatAttr().getFormatAttrId().equals(Long.valueOf(fmtAttrId))){
						srcAttrName = entry.getValue().getSourceColumnName();
					}
					
				}
				}
				if (fmtAttr != null && 
						fmtAttr.getFormatAttrId() != null && 
						fmtAttr.getFormatAttrId().longValue() > 0 && 
						!fmtAttr.getDataType().equalsIgnoreCase("MEDIA"))
				{
					// Records the column of an attribute with a dynamic association. The
					// validation loop may overwrite it, and the last such column wins.
					if (fmtAttr.getBdynAssoc() != null) {
						taxonomyColumn = new Long(mainCol);
					}
					//track dynamic attributes for template coloring
					if(fmtAttr.getStaticInd() == null || 
							fmtAttr.getStaticInd().longValue() == 0) {
						dynColumnMap.put(new Long(mainCol), fmtAttr);
					}
					hCell = headerRow.createCell(mainCol);
					
					if(srcAttrName != null && !srcAttrName.isEmpty()){
					hCell.setCellValue(srcAttrName);
					}else{
						hCell.setCellValue(fmtAttr.getName());
					}
					
					// NullInd 1 marks a required attribute, whose header gets the filled style.
					if (fmtAttr.getNullInd() != null && 
							fmtAttr.getNullInd().longValue() == 1) {
						hCell.setCellStyle(arial10BoldFormatRequired);
					}
					else {
						hCell.setCellStyle(arial10BoldFormat);
					}
					mainCol++;
				}
			}
			
			//write sample records			
			int dataRowIdx = 1;
			SXSSFRow dataRow = null;
			SXSSFCell dCell = null;
			
			// Creates data rows 1 to 5000 (zero-based), the same rows covered by every validation
			// range below, so styled cells and validated cells line up.
			while (dataRowIdx < 5001) {
				dataRow = (SXSSFRow)mainSheet.createRow(dataRowIdx);						
				mainCol = 0;
				for(int j=0;j<diaplayAttrIdList.size();j++){
					fmtAttrId = diaplayAttrIdList.get(j);
					fmtAttr = repoAttrMap.get(fmtAttrId);
					if (fmtAttr != null && 
							fmtAttr.getFormatAttrId() != null && 
							fmtAttr.getFormatAttrId().longValue() > 0 && 
							!fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
						dCell = dataRow.createCell(mainCol);
						mainCol++;
						if (fmtAttr.getNullInd() != null && 
								fmtAttr.getNullInd().longValue() == 1) {
							
							if(fmtAttr.getDataType().equalsIgnoreCase("DATE")){
								dCell.setCellStyle(dateCellNormalRequiredStyle);
							}
						else if(fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")){
							dCell.setCellStyle(timestampCellNormalRequiredStyle);
						}
						else{
								dCell.setCellStyle(arial10NormalFormatRequired);
						}
						}
						else {
							if(fmtAttr.getDataType().equalsIgnoreCase("DATE")){
								dCell.setCellStyle(dateCellNormalStyle);
							}
						else if(fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")){
							dCell.setCellStyle(timestampCellNormalStyle);
						}
						else{
								dCell.setCellStyle(arial10NormalFormat);
						}
						}
						
					}
				}//all major columns
				dataRowIdx++;
			}
			
			
			if (withXlsxFormatFlag) {
				//write code set lists and column validations
				String formula = "";
				long codeListSheetUniqNum = 0;
				XSSFDataValidation dataValidation = null;
				XSSFDataValidationConstraint dvConstraint = null;
				CellRangeAddressList addressList = null;
				boolean isNewSheet = false;
				String newSheetName = "";
				// Starts at -1 because it is incremented before use, so the first kept attribute
				// lands on column 0, as in the header loop.
				mainCol = -1;
				HashMap<Long, String> codeSetToFormulaMap = new HashMap<Long, String>();
				// The name "Lists" is written into the list formulas below, so renaming the sheet
				// means changing them too.
				codeSetListSheet = workbook.createSheet("Lists");
	
				int listRowNum = 0;
				int listCol = 0;
				SXSSFSheet curCodeSetListSheet = codeSetListSheet;
				for(int j=0;j<diaplayAttrIdList.size();j++){
					fmtAttrId = diaplayAttrIdList.get(j);
					fmtAttr = repoAttrMap.get(fmtAttrId);
					if (fmtAttr != null && 
							fmtAttr.getFormatAttrId() != null && 
							fmtAttr.getFormatAttrId().longValue() > 0 && 
							!fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
						mainCol++;
						
						//validation for integer
						if(fmtAttr.getDataType().equalsIgnoreCase("INTEGER")||
								fmtAttr.getDataType().equalsIgnoreCase("BIGINT") ||
								fmtAttr.getDataType().equalsIgnoreCase("SMALLINT")
								){
						// Integer-like types get a whole-number check in their own range. Blank cells
						// stay allowed so optional rows can be left empty.
						String[] bounds = PubUtil.wholeNumberBounds(fmtAttr.getDataType());
						dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
								.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
										DataValidationConstraint.OperatorType.BETWEEN, bounds[0], bounds[1]);
						addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
						
						dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
						dataValidation.setSuppressDropDownArrow(true);
						dataValidation.setShowErrorBox(true);
						dataValidation.setEmptyCellAllowed(true);
						dataValidation.createErrorBox("Invalid input.", " Please enter an integer number. ");
						
						mainSheet.addValidationData(dataValidation);
						}
						
						//validation for decimal
						if(fmtAttr.getDataType().equalsIgnoreCase("DECIMAL")){
						dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
								.createNumericConstraint(DataValidationConstraint.ValidationType.DECIMAL,
										DataValidationConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647");
						addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
						
						dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
						dataValidation.setSuppressDropDownArrow(true);
						dataValidation.setShowErrorBox(true);
						dataValidation.setEmptyCellAllowed(true);
						dataValidation.createErrorBox("Invalid input.", " Please enter a decimal number. ");
						
						mainSheet.addValidationData(dataValidation);
						}
						
						if (fmtAttr.getBdynAssoc() != null && 
								taxonomyNodeToDynAttrListMap != null &&
								taxonomyNodeToDynAttrListMap.size() > 0) {
							// Only set here when taxonomy mappings exist. With an empty or null
							// map, the value recorded by the header loop is kept.
							taxonomyColumn = new Long(mainCol);
							//found a taxonomy column so create the catalog attrs sheet
							if (catalogAttrsSheet == null) {
								catalogAttrsSheet = (Sheet)workbook.createSheet("CatalogAttrs");
							}
							// The row counter restarts at 0 for each taxonomy column. A second
							// taxonomy column therefore rewrites the same CatalogAttrs rows rather
							// than appending after them.
							int catalogRowNum = 0;
							int catalogComdCol = 0;
							int catalogTaxCodeCol = 1;
							int catalogDynAttrCol = 2;
							// Reuses an existing row instead of creating it again, so cells
							// already written to that row are kept.
							SXSSFRow catalogRow = (SXSSFRow)catalogAttrsSheet.getRow(catalogRowNum);
							if (catalogRow == null) {
								catalogRow = (SXSSFRow)catalogAttrsSheet.createRow(catalogRowNum);
							}
							SXSSFCell catalogComdCell = catalogRow.createCell(catalogComdCol);
							catalogComdCell.setCellValue("Comd");
							catalogComdCell.setCellStyle(arial10BoldFormat);
							
							SXSSFCell catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
							catalogTaxCodeCell.setCellValue(fmtAttr.getName());
							catalogTaxCodeCell.setCellStyle(arial10BoldFormat);
							
							SXSSFCell catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
							catalogDynAttrCell.setCellValue("Catlog Attrs");
							catalogDynAttrCell.setCellStyle(arial10BoldFormat);
							
							if (catalogAttrsSheet != null) {
								ArrayList<BformatAttr> dynAttrList = null;
								BformatAttr dynFmtAttr = null;
								String comdColStr = "";
								if (selCodes!= null &&
										selCodes.size() > 0) {
									for (String taxonomyCode : selCodes) {
										dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
										if (dynAttrList != null && dynAttrList.size() > 0) {
											for (int m = 0; m < dynAttrList.size(); m++) {
												dynFmtAttr = dynAttrList.get(m);
												// The key is taxonomyCode + "_" + attribute name, so
												// code "A1" with attribute "Color" gives "A1_Color".
												// The conditional formulas build the same key from
												// the row's taxonomy cell and the column header,
												// then VLOOKUP it in column A of this sheet.
												comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();
												//write comd
												catalogRowNum++;
												catalogRow = (SXSSFRow)catalogAttrsSheet.getRow(catalogRowNum);
												if (catalogRow == null) {
													catalogRow = (SXSSFRow)catalogAttrsSheet.createRow(catalogRowNum);
												}
												catalogComdCell = catalogRow.createCell(catalogComdCol);
												catalogComdCell.setCellValue(comdColStr);
												catalogComdCell.setCellStyle(arial10NormalFormat);
												//write taxonomy code
												catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
												catalogTaxCodeCell.setCellValue(taxonomyCode);
												catalogTaxCodeCell.setCellStyle(arial10NormalFormat);
												//write dyn attr name
												catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
												catalogDynAttrCell.setCellValue(dynFmtAttr.getName());
												catalogDynAttrCell.setCellStyle(arial10NormalFormat);
											}//all dyn attrs
										}
									}//all selected categories
								}
							}//catalog attrs sheet
						}
						
						if(fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null) {
							
							isNewSheet = false;
							
							formula = null;
							if (codeSet.containsKey(fmtAttr.getBcodeSet().getCodeSetId())) {
								formula = codeSet.get(fmtAttr.getBcodeSet().getCodeSetId());
							}
							else {
								//create list data
								OrderedHashMap<String, BcodeSetDetail> validCodes = null;
								// A CatalogException leaves validCodes null, so the column gets no
								// list validation and the export continues.
								try {
									validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(fmtAttr.getBcodeSet().getCodeSetId(), false, bs);
								}
								catch (CatalogException e) {
								}
								if (validCodes != null && validCodes.size() > 0) {
									listRowNum = 0;
									listCol = maxCSCol;
									curCodeSetListSheet = codeSetListSheet;
									// Code sets of 100 or more codes get a sheet of their own,
									// named from the main column index; each column is visited
									// once, so the name is unique. Smaller sets share "Lists", one
									// column each, with maxCSCol advancing after each.
									if (validCodes.size() >= 100) {
										//large code sets get their own list sheet
										listCol = 0;
										isNewSheet = true;
										codeListSheetUniqNum = mainCol;
										newSheetName = "List_POS_" + String.valueOf(codeListSheetUniqNum);
										
										curCodeSetListSheet = workbook.createSheet(newSheetName);
									}
									String listColLetter = CellReference.convertNumToColString(listCol);
									//write header
									SXSSFRow listCurRow = curCodeSetListSheet.getRow(listRowNum);
									if (listCurRow == null) {
										listCurRow = curCodeSetListSheet.createRow(listRowNum);
									}
									SXSSFCell listCurCell = listCurRow.createCell(listCol);
									listCurCell.setCellValue(fmtAttr.getName());
									listCurCell.setCellStyle(arial10BoldFormat);
									
									//write codes
									ArrayList<BcodeSetDetail> detailCodeList = validCodes.getOrderedValueList();
									Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
									BcodeSetDetail detail = null;
									while (codeIterator.hasNext()) {
										detail = codeIterator.next();
										if (detail != null &&  
												detail.getCode() != null && 
												!detail.getCode().equals("")) {
											// For the taxonomy column, codes flagged as navigation
											// elements are left out of the list and cannot be
											// picked from the drop-down. Null or empty codes are
											// always skipped.
											if (fmtAttr.getBdynAssoc() != null &&
													(detail.getNavigationElementInd() != null &&
													detail.getNavigationElementInd().longValue() == 1)) {
												continue;
											}
											else {
												listRowNum++;
												listCurRow = curCodeSetListSheet.getRow(listRowNum);
												if (listCurRow == null) {
													listCurRow = curCodeSetListSheet.createRow(listRowNum);
												}
												listCurCell = listCurRow.createCell(listCol);
												listCurCell.setCellValue(CatalogExportEngine.formatExcel(detail.getCode()));
												listCurCell.setCellStyle(arial10NormalFormat);
											}
										}
									}
									if (isNewSheet) {
										// listRowNum is the zero-based index of the last code row,
										// so +1 gives the 1-based last row. For example, three
										// codes in column A give $A$2:$A$4. If every code was
										// skipped, the range runs from row 2 to row 1.
										formula = "'" + newSheetName + "'!$" + listColLetter + "$2:$" + listColLetter + "$" + (listRowNum + 1);
										codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
									}
									else {
										formula = "'Lists'!$" + listColLetter + "$2:$" + listColLetter + "$" + (listRowNum + 1);
										codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
										// Only shared-sheet lists consume a Lists column;
										// own-sheet lists always use column A of their sheet.
										maxCSCol++;
									}
								}

							}
							//create list validation					
							if (formula != null && formula.length() > 0) {
								// A failure building the list validation is logged with the
								// attribute name and column, and the export continues without it.
								try {
									dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
											.createFormulaListConstraint(formula);
									addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
									dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
									dataValidation.setEmptyCellAllowed(true);
									dataValidation.setShowPromptBox(true);
									dataValidation.setSuppressDropDownArrow(true);
									dataValidation.createErrorBox("Invalid input !!", " Must match valid code set list ");
						
									mainSheet.addValidationData(dataValidation);
								}
								catch(Exception ex) {
									getLogger().severe(" fmtAttr name = " + fmtAttr.getName() + " s1Col = " + mainCol);
									getLogger().severe(ex);
								}
							}
						}
					}
				}//all major columns
				
				//Add Formatting
				if (!splitFileFlag && catalogAttrsSheet != null && taxonomyColumn != null && taxonomyColumn.longValue() >= 0 && dynColumnMap.size() > 0) {
					// Coloring is added only for an unsplit file that has a CatalogAttrs sheet, a
					// taxonomy column and at least one dynamic column, because the formulas
					// reference both CatalogAttrs and the taxonomy column.
					String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn.intValue());
					String dAttrColLetter = "";
					String cformula = "";
					condFormatting = mainSheet.getSheetConditionalFormatting();
					int minDynCol = 500000;
					int maxDynCol = -1;
					for (Map.Entry<Long, BformatAttr> de : dynColumnMap.entrySet()) {
						dAttrColLetter = CellReference.convertNumToColString(de.getKey().intValue());
						// $X1 is row-relative and $Y$1 is fixed, so each row looks up its own
						// taxonomy value joined with the column's header. A hit colors the cell
						// orange, or light orange when the attribute is optional. A miss colors it
						// grey through the second rule.
						cformula = "IF(ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)"; //formula for condition1
						ConditionalFormattingRule cfRule = condFormatting.createConditionalFormattingRule(cformula);
						PatternFormatting fillPattern = cfRule.createPatternFormatting();
						if (de.getValue().getNullInd() != null && de.getValue().getNullInd().intValue() == 1) {
							fillPattern.setFillBackgroundColor(IndexedColors.ORANGE.index);
						}
						else {
							fillPattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
						}
						
						cformula = "ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE))"; //formula for condition2
						ConditionalFormattingRule cfRule2 = condFormatting.createConditionalFormattingRule(cformula);
						PatternFormatting fillPattern2 = cfRule2.createPatternFormatting();
						fillPattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);		
						
						// The range starts at row 1, so the header row is colored by the same
						// rules as the data rows.
						CellRangeAddress[] dataRange = new CellRangeAddress[] { CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + String.valueOf(5001)) };
						condFormatting.addConditionalFormatting(dataRange, cfRule, cfRule2);
						if (de.getKey().intValue() < minDynCol) {
							minDynCol = de.getKey().intValue();
						}
						if (de.getKey().intValue() > maxDynCol) {
							maxDynCol = de.getKey().intValue();
						}
					}
					
					if (minDynCol > maxDynCol) {
						minDynCol = maxDynCol;
					}
					String minDynColLetter = CellReference.convertNumToColString(minDynCol);
					String maxDynColLetter = CellReference.convertNumToColString(maxDynCol);
					// Greys the whole span from the leftmost to the rightmost dynamic column in
					// any row whose taxonomy cell is blank. The span also covers any static
					// columns lying between them.
					cformula = "COUNTBLANK($" + taxonomyColLetter + "1)=1";
					ConditionalFormattingRule cfRule = condFormatting.createConditionalFormattingRule(cformula);
					PatternFormatting fillPattern = cfRule.createPatternFormatting();
					fillPattern.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
					CellRangeAddress[] dataRange = new CellRangeAddress[] {
						      CellRangeAddress.valueOf(minDynColLetter + "1:" + maxDynColLetter + "5001")
						    };
					condFormatting.addConditionalFormatting(dataRange, cfRule);
				}

			}//with xlsx format
		}
		
		//freezepanes
		mainSheet.createFreezePane(0, 1);

		//freezepanes
		if (codeSetListSheet != null) {
			// Like the main sheet, the Lists and CatalogAttrs sheets freeze their first row so the
			// header stays in view. List_POS_n sheets get no freeze pane.
			codeSetListSheet.createFreezePane(0, 1);
		}

		//freezepanes
		if (catalogAttrsSheet != null) {
			catalogAttrsSheet.createFreezePane(0, 1);
		}
		
		//Write the workbook in file system
		FileOutputStream out = new FileOutputStream(theFile);
		workbook.write(out);
		out.close();
		
		
		// SXSSF keeps flushed rows in temporary files, which are removed once the workbook is
		// written. A failure here does not fail the export, because the file is already complete.
		try{
			//delete temporary xlsx files
			deleteSXSSFTempFiles(workbook);
		}catch(Exception e){
			
		}
	}

	/**
	 * Fills ctrlDynAttrsCodeSetDetailMap, keyed by format attribute id as a string. The control
	 * attribute gets the subtree of every selected taxonomy node. Each dependent attribute with a
	 * codeset gets the codes allowed by its subsets, merged across all selected nodes. Nothing is
	 * added when ctrlAttr is null or no nodes are selected.
	 */
	private void getCtrlDynAttrsCodeSetDetailMap(BformatAttr ctrlAttr, List<String> selTaxonomyNodes, ArrayList<BformatAttr> dynAttrList, HashMap<String,OrderedHashMap<String,BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, Bsession bs) throws Exception {
		if (ctrlAttr == null || selTaxonomyNodes == null || selTaxonomyNodes.size() <= 0) {
			return;
		}
		Long dynAssocId = null;
		BcodeSet taxonomy = ctrlAttr.getBcodeSet();
		dynAssocId = ctrlAttr.getBdynAssoc().getDynAssocId();

		// get all taxonomy details map
		OrderedHashMap<String,BcodeSetDetail> taxonomyDetailMap = null;
		try {
			taxonomyDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(taxonomy.getCodeSetId(), false, bs);
		} catch (CatalogException e) {
			e.printStackTrace();
		}

		// get sub tree by selected taxonomy nodes
		OrderedHashMap<String,BcodeSetDetail> taxonomySubTreeMap = new OrderedHashMap<String,BcodeSetDetail>();
		// Registered before the loop, so each node's subtree is added into the same map object
		// already stored under the control attribute.
		ctrlDynAttrsCodeSetDetailMap.put(ctrlAttr.getFormatAttrId().toString(), taxonomySubTreeMap);
		BdynAssocAttrMap dynAssocAttrMapObj = null;
		BdynCodeSetSubset dynCodeSetSubset = null;
		String formatAttrId = "";
		OrderedHashMap<String, BcodeSetDetail> validCodes = null;
		for (String taxonomyCodeStr : selTaxonomyNodes) {
			getCodesetSubTreeMap(taxonomyCodeStr, taxonomyDetailMap, taxonomySubTreeMap);

			// get valid codes for each dependent attributes of ctrl dyn attribute
			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, taxonomyCodeStr, bs);
			if (dynCodeSetSubsetMap != null && dynCodeSetSubsetMap.size() > 0) {
				for (Iterator<BdynAssocAttrMap> iterator = dynCodeSetSubsetMap.keySet().iterator(); iterator.hasNext(); ) {
					dynAssocAttrMapObj = iterator.next();
					formatAttrId = dynAssocAttrMapObj.getBformatAttr().getFormatAttrId().toString();
					validCodes = ctrlDynAttrsCodeSetDetailMap.get(formatAttrId);

					// process if the attribute has a codeset
					BcodeSet codeSet = dynAssocAttrMapObj.getBformatAttr().getBcodeSet();
					if (codeSet != null) {
						OrderedHashMap<String, BcodeSetDetail> allCodes = pf_.getCodeSetDetailMap(codeSet.getCodeSetId(), false, bs);
						List<BdynCodeSetSubset> subCodeList = dynCodeSetSubsetMap.get(dynAssocAttrMapObj);
						if (subCodeList != null && subCodeList.size() > 0) {
							// get all valid codes
							if (validCodes == null) {
								// Created on first use and stored at once, so codes allowed under
								// later taxonomy nodes are added to the same map. A code repeated
								// across nodes keeps one entry.
								validCodes = new OrderedHashMap<String, BcodeSetDetail>();
								ctrlDynAttrsCodeSetDetailMap.put(formatAttrId, validCodes);
							}
							for (Iterator<BdynCodeSetSubset> subCodeListIterator = subCodeList.iterator(); subCodeListIterator.hasNext(); ) {
								dynCodeSetSubset = subCodeListIterator.next();
								// A subset code missing from the full codeset is still stored,
								// with a null detail.
								validCodes.put(dynCodeSetSubset.getCodeSetDetailCode(), allCodes.get(dynCodeSetSubset.getCodeSetDetailCode()));
							}
						} else {
							// get all codes
							validCodes = allCodes;
						}
					}
				}
			}
		}
	}

	private BformatAttr getDynCtrlAttr(BmasterRepository repo, Bsession bs) throws Exception {
		MasterRepositoryObject repoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getRepositoryId(), bs);

		// get attributes
		List<BrepositoryFmtAttrMapping> mappingList = repoObj.getRepositoryFmtAttrMappingList();
		BrepositoryFmtAttrMapping mapping = null;
		BformatAttr fmtAttr = null;
		for (Iterator<BrepositoryFmtAttrMapping> iterator = mappingList.iterator(); iterator.hasNext(); ) {
			mapping = iterator.next();
			fmtAttr = mapping.getBformatAttr();
			// Only an attribute with a dynamic association and special function indicator 25
			// qualifies. The first match in mapping order is returned, and null when none matches.
			if (fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25L) {
				return fmtAttr;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk that adds the selected code, then each child subtree in comparator order.
	 * An unknown code adds nothing. Parent codes must form a tree, or the recursion never ends.
	 */
	private void getCodesetSubTreeMap(String selectedCodeSetDetailCode, OrderedHashMap<String,BcodeSetDetail> curCodeSetDetailMap, OrderedHashMap<String,BcodeSetDetail> codeSetSubTreeMap) {
		BcodeSetDetail detail = curCodeSetDetailMap.get(selectedCodeSetDetailCode);

		if (detail == null) {
			return;
		}

		codeSetSubTreeMap.put(selectedCodeSetDetailCode, detail);

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(curCodeSetDetailMap, selectedCodeSetDetailCode);

		if (childList == null || childList.size() <= 0)
			return;

		int i = 0;
		for (i = 0; i < childList.size(); i++) {
			detail = childList.get(i);
			getCodesetSubTreeMap(detail.getCode(), curCodeSetDetailMap, codeSetSubTreeMap);
		}
	}

	/**
	 * Returns the children of a code, sorted. "!EMPTY!" yields no children. "NULL" in any case, or
	 * "", selects root entries, whose parent code is null or empty. A null or empty map yields an
	 * empty list, never null.
	 */
	public ArrayList<BcodeSetDetail> getCodeSetDetailListByParentCode(OrderedHashMap<String,BcodeSetDetail> curCodeSetDetailMap, String codeSetDetailLevelParentCode) {
		ArrayList<BcodeSetDetail> codeSetDetailListByParentCode = new ArrayList<BcodeSetDetail>();
		String parentCode = codeSetDetailLevelParentCode;

		if (parentCode != null && parentCode.equals("!EMPTY!"))
			return codeSetDetailListByParentCode;

		if (parentCode != null && (parentCode.equalsIgnoreCase("NULL") || parentCode.equals(""))) {
			parentCode = null;
		}

		if (curCodeSetDetailMap == null || curCodeSetDetailMap.size() <= 0) {
			return codeSetDetailListByParentCode;
		}

		BcodeSetDetail codeSetDetail = null;
		String curParentCode = null;

		for (Iterator<BcodeSetDetail> iterator = curCodeSetDetailMap.getOrderedValueList().iterator(); iterator.hasNext();) {
			codeSetDetail = iterator.next();
			if (codeSetDetail == null)
				continue;
			curParentCode = codeSetDetail.getParentCode();
			if (parentCode == null) {
				if (curParentCode == null || curParentCode.equals(""))
					codeSetDetailListByParentCode.add(codeSetDetail);
			} else {
				if (curParentCode != null && curParentCode.equals(parentCode))
					codeSetDetailListByParentCode.add(codeSetDetail);
			}
		}

		Collections.sort(codeSetDetailListByParentCode, new CodeSetDetailListSqlComparator(true));
		return codeSetDetailListByParentCode;
	}

	/**
	 * With a null encoding the writer uses the platform default charset.
	 */
	private static OutputStreamWriter createOSW(FileOutputStream out, String encoding) throws UnsupportedEncodingException {
		if (encoding != null)
			return new OutputStreamWriter(out, encoding);
		return new OutputStreamWriter(out);
	}

	/**
	 * Appends one header column per display attribute id found in repoAttrMap. Unknown ids add no
	 * column. A separator goes only between written columns, so there is no leading or trailing
	 * separator. A MEDIA attribute takes two columns. For example, "Image" with headers "Id" and
	 * "Meta" gives Image Id,Image Meta.
	 */
	private StringBuffer addAttrsToHeader(boolean isPrefFlag, StringBuffer sb, ArrayList<String> diaplayAttrIdList, HashMap<String,BformatAttr> repoAttrMap) {
		BformatAttr fmtAttr = null;
		String fmtAttrIdStr = "";
		boolean isFirstOneInd = true;
		for (Iterator<String> iterator = diaplayAttrIdList.iterator(); iterator.hasNext(); ) {
			fmtAttrIdStr = iterator.next();
			fmtAttr = repoAttrMap.get(fmtAttrIdStr); 
			if (fmtAttr == null) {
				continue;
			}
			if (isFirstOneInd) {
				isFirstOneInd = false;
			} else {
				sb.append(fieldSeparator);
			}

			if (!fmtAttr.getDataType().equalsIgnoreCase("MEDIA"))
				sb.append(format(fmtAttr.getName()));
			else {
				sb.append(format(fmtAttr.getName() + " " + mediaUniqueIdenditifierHeader));
				sb.append(fieldSeparator);
				sb.append(format(fmtAttr.getName() + " " + mediaMetaDataHeader));
			}
		}
		return sb;
	}

	private static String getSpecialChar(String str) {
		String returnStr = "";
		if (str != null) {
			returnStr = str;
			if (str.equalsIgnoreCase("/r/n"))
				return "\r\n";
			if (str.equalsIgnoreCase("/n"))
				return "\n";
			if (str.equalsIgnoreCase("/r"))
				return "\r";
			if (str.equalsIgnoreCase("/t"))
				return "\t";
		}
		return returnStr;
	}

	/**
	 * Removes the temp files that SXSSF sheets write to disk. It reads the library's private
	 * "_writer" and "_fd" fields, so a rename of those fields in POI makes this throw
	 * NoSuchFieldException. A failed delete is ignored.
	 */
	private void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws NoSuchFieldException, IllegalAccessException {
		int numberOfSheets = workbook.getNumberOfSheets();
		for (int i = 0; i < numberOfSheets; i++) {
			Sheet sheetAt = workbook.getSheetAt(i);
			if (sheetAt instanceof SXSSFSheet) {
				SheetDataWriter sdw = (SheetDataWriter) getPrivateAttribute(sheetAt, "_writer");
				File f = (File) getPrivateAttribute(sdw, "_fd");
				try {
					f.delete();
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not at its superclasses.
	 */
	private Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {
		Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
		declaredField.setAccessible(true);
		Object get = declaredField.get(containingClass);
		return get;
	}

	/**
	 * Null or empty gives "". Row delimiters are replaced first so a value cannot break a row. The
	 * value is quoted only if it contains the separator or the qualifier, and inner qualifiers are
	 * doubled. With the defaults, a,"b" becomes "a,""b""". replaceAll reads its first argument as
	 * a regular expression.
	 */
	private String format(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString().replaceAll(rowDelimeter,rowDelimeterReplace);
			int fsIndex = returnText.indexOf(fieldSeparator);
			int tqIndex = returnText.indexOf(textQualifier);
			if (fsIndex >= 0 || tqIndex >= 0) {
				returnText = textQualifier + returnText.replaceAll(textQualifier,textQualifier + textQualifier) + textQualifier;
			}
		}
		return returnText;
	}

	private BformatAttr checkForDynamicAttributes(Long repositoryId, Bsession bs) throws Exception {
		BformatAttr dynamicAttr = null;
		MasterDetailObject mdo = rf_.getMasterDetail(repositoryId, bs);
		Long formatAttrId;
		BformatAttr battr;
		for (Iterator<Long> iter = mdo.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
			formatAttrId = iter.next();
			battr = mdo.getFormatAttrMap().get(formatAttrId);
			// Uses the same rule as getDynCtrlAttr, but over the master detail's format attribute
			// map, in key order.
			if (battr.getBdynAssoc() != null && battr.getSpecialFunctionInd() != null && battr.getSpecialFunctionInd().longValue() == 25L) {
				dynamicAttr = battr;
				break;
			}
		}

		return dynamicAttr;
	}

	//Generate sample xml file
	public InputStreamResource generateSampleFileFromPubContext(Long pubContextId, HttpHeaders headers, Bsession bs) throws Exception{
		List<String> diaplayAttrIdList = new ArrayList<String>();
		ArrayList<String> itemIdListFromTxtFile = new ArrayList<String>();
		HashMap<String,String> displayAttributeNameMap = new HashMap<String, String>();
		HashMap<String,BformatAttr> repoAttrMap = new HashMap<String,BformatAttr>();
		HashMap<String,BformatAttr> displayAttributeFormatAttrMap = new HashMap<String,BformatAttr>();

		// The id must be non-null and positive. Otherwise the else branch rejects the request.
		if(pubContextId != null && pubContextId.intValue() > 0){
			BpubContext pubContext = pubf_.getPubContext(pubContextId, false, bs);

			if (pubContext == null) {
				throw new InvalidParamException("Pub Context not found for Id " + pubContextId);
			}
			
			String fileExt = null;

			// Only type code 23 is supported, and it is written as xml. Every other type is
			// rejected below.
			int typeCode = pubContext.getTypeCode().intValue();
			switch (typeCode) {
				case 23:
					fileExt = "xml";
					break;
				default:
					break;
			}
			if (fileExt == null) {
				throw new InvalidParamException("File format for pubContext " + pubContext.getName() +" is not supported");
			}
			
			String startFileName = "Template_" + pubContext.getName();
			String encoding = null;
			if (encoding == null || encoding.length() == 0 || encoding.equalsIgnoreCase("DEFAULT")) {
				encoding = envMgr.getConfig("default.encoding", "WINDOWS-1251");
			}else if(!(	  		 encoding.equalsIgnoreCase("UTF-8") 
						||  	 encoding.equalsIgnoreCase("UTF-16")
			  			|| 		 encoding.equalsIgnoreCase("UTF-16BE")
						|| 		 encoding.equalsIgnoreCase("UTF-16LE")
						|| 		 encoding.equalsIgnoreCase("US-ASCII")
						|| 		 encoding.equalsIgnoreCase("WINDOWS-1251")
						|| 		 encoding.equalsIgnoreCase("ISO-8859-1")
						|| 		 encoding.equalsIgnoreCase("MacRoman")
				)) {
				throw new InvalidParamException("Encoding " + encoding +" is not supported");
			}
			
			startFileName = FileUtility.getValidFileName(startFileName);
			String exportOutputPath = this.envMgr.getConfig("export.output.path") + "/temp"; 
			File outputDir = new File(exportOutputPath);
			// The directory is created before a unique file name is chosen inside it.
			outputDir.mkdirs();
			File outFile = FileUtility.generateUniqueFile(exportOutputPath, startFileName, fileExt);
			
			String originalFileName = outFile.getName();		
		
			PubSpecObj pubSpecObj = new PubSpecObj(); 
		    pubSpecObj.setPublicationContextId(pubContextId);
		    pubSpecObj.setOutputTemplate(true);
		    pubSpecObj.setOutputNullAttrValue(true);	    
		    StringBuffer outputBuf = new StringBuffer();
			CatalogPublishEngine publishEngine = new CatalogPublishEngine(bs);
			// The publish runs with no item id, with the template and null-value flags set on the
			// spec. The result is collected in outputBuf, not written straight to the file.
			publishEngine.publishItem((String) null, pubSpecObj, outputBuf, bs);
			
			BufferedWriter outWriter = new BufferedWriter (new FileWriter(outFile));
			outWriter.write(outputBuf.toString()); 
			outWriter.flush();
			outWriter.close();

			headers.setContentType(MediaType.APPLICATION_XML);
			headers.set("Content-Disposition","attachment; filename=\"" + originalFileName + "\"");
			headers.set("charset", "utf-8");
			// Read after the writer is closed, so the length matches the bytes on disk.
			headers.setContentLength(outFile.length());
			
			// The stream is left open for the resource consumer to read and close.
			return new InputStreamResource(new FileInputStream(outFile));
		} else {
			throw new InvalidParamException("Pub Context ID must be specified.");
		}
		
	}

    /*
	* Get existing export template with object liteload
	*
	**/
    public ExportTemplateDTO getExportTemplateById(Long templateId, Bsession bs) throws Exception{
        //get export template by id,
        BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
        if(bObj == null){
            throw new ObjNotFoundException("Export Template", templateId);
        }
        //get object dto
        ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
        // Falls back to the base name when the session language has no entry. Appending "" turns
        // the stored value into a String.
        obj.setName(obj.getNameMlang().get(bs.getLanguage()) == null? bObj.getName() : obj.getNameMlang().get(bs.getLanguage()) + "");
        obj.setDescription(obj.getDescMlang().get(bs.getLanguage()) == null? bObj.getDescription() : obj.getDescMlang().get(bs.getLanguage()) + "");
        return obj;
    }

	/*
	* Get existing export template
	*
	**/
	public List<ExportTemplateDTO> getExportTemplateList(String name, Long typeCode, boolean detail, Bsession bs) throws Exception{
		//get export template list by name or typecode
		List<BpubContext> bObjList = null;
		List<ExportTemplateDTO> objList = null;
		// With an empty name, all contexts are listed, filtered by typeCode. Otherwise there is a
		// single lookup by name. The negated detail flag is passed on.
		if(name == null || name.length() == 0){
			//get template list if no name is given
			bObjList = pubf_.getPubContextList(null, typeCode, "name", !detail, bs);
		} else {
			//get one template by name
			BpubContext bObj = pubf_.getPubContext(name, !detail, bs);
			if(bObj!= null){
				bObjList = new ArrayList<BpubContext>();
				bObjList.add(bObj);
			}
		}
		// Returns null, not an empty list, when nothing is found. Callers must handle null.
		if(bObjList == null || bObjList.size() == 0){
			return objList;
		}		
		//get obj dto list
		objList = new ArrayList<ExportTemplateDTO>();
		for(BpubContext bObj : bObjList){
			// Contexts whose group type is null or 3 are never returned.
			if(bObj.getBpubContextGroup().getGroupType() == null
					|| bObj.getBpubContextGroup().getGroupType().longValue() == 3L){
				continue;
			}
			// The type filter also applies to a context found by name.
			if(typeCode != null && typeCode.intValue() != bObj.getTypeCode().intValue()){
				continue;
			}
			ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}
		
		return objList;
	}

	/*
	* Get existing export templates the current user has rights on to create jobs
	* @param name
	* @param detail
	* @param bs
	* @return list of ExportTemplateWithSecurityDTO with edit accessibility
	**/
	public List<ExportTemplateWithSecurityDTO> getExportTemplateListWithSecurityLogin(String name, boolean detail, Bsession bs) throws Exception{
		//get export template list by name for current user.
		List<BpubContext> bObjList = null;
		List<ExportTemplateWithSecurityDTO> objList = null;
		boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bs);
		// Only "true", in any case, turns custom XML on. Any other value, or an unset property,
		// leaves it off.
		String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled", "false");
		boolean enableCustomXML = Boolean.parseBoolean(isXMLCustomEnabled);
		
        if(name == null || name.length() == 0){
			//get template list for a user, should not include context group of system type.
			bObjList = pubf_.getPubContextList(null, !detail, bs);
		} else {
			//get one template by name
			BpubContext bObj = pubf_.getPubContext(name, !detail, bs);
			if(bObj!= null){
				bObjList = new ArrayList<BpubContext>();
				bObjList.add(bObj);
			}
		}
		if(bObjList == null || bObjList.size() == 0){
			return objList;
		}		
		//get obj dto list
		objList = new ArrayList<ExportTemplateWithSecurityDTO>();
		BpubContext bObj;
		for (Iterator<BpubContext> iter = bObjList.iterator(); iter.hasNext();) {
			bObj = iter.next();
			// A null type code counts as 0, which no type filter below excludes.
			int typeCode = bObj.getTypeCode() == null  ? 0 : bObj.getTypeCode().intValue();
			if(bObj.getBpubContextGroup().getGroupType() == null
					|| bObj.getBpubContextGroup().getGroupType().longValue() == 3L
					|| (typeCode == 11
					|| typeCode == 12
					|| typeCode == 21)
					|| (typeCode == 13 && !enableCustomXML)){
				continue;
			}
			//skip type codes 11, 12 and 21, and 13 unless custom XML is enabled
			ExportTemplateWithSecurityDTO obj = ObjCopyUtil.copyObjWithSecurity(bObj, isSystemUser);
			objList.add(obj);
		}
		
		return objList;
	}

	//Delete Export template.
	public void DeleteExportTemplateById(Long templateId, Bsession bs) throws Exception{
		//Check if template id exists or not.
		boolean existFlag = pubf_.isExistPubContext(templateId, bs);
		// Existence is checked first so a missing id raises ObjNotFoundException before any delete
		// is attempted.
		if(!existFlag){
			throw new ObjNotFoundException("Export Template", templateId);
		}
		pubf_.deletePubContext(templateId, bs);
	}

	public ExportTemplateNodeDTO getExportTemplateNodeTree(Long templateId, boolean selectedOnly, Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if(bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		BmasterRepository repo = null;
		// The repository is taken only when there is exactly one map rep. Otherwise a null
		// repository is passed on.
		if(bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1) {
			BpubContextMapRep mapRep = bObj.getBpubContextMapReps().iterator().next();
			if(mapRep != null) {
				repo = mapRep.getBmasterRepository();
			}
		}
		
		HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
		CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
		rootLinkrelObj.setSelected(true);
		
		markExportTemplateNodeTree(rootLinkrelObj, bs);
		// selectedOnly decides whether unselected nodes are carried into the returned DTO tree.
		return ObjCopyUtil.copyObj(rootLinkrelObj, selectedOnly, null, true, bs);
	}

	public void markExportTemplateNodeTree(CustomLinkrelObj rootLinkrelObj, Bsession bs) throws Exception {
		LinkrelNode linkRelRoot = buildExportNodeTree(rootLinkrelObj.getPubContext(), bs);
		if(linkRelRoot == null || rootLinkrelObj == null) {
			return;
		}
		
		// The root is always selected, whatever the stored tree holds.
		rootLinkrelObj.setSelected(true);
		markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, true, false, false, bs);
	}

	public LinkrelNode buildExportNodeTree(BpubContext pubContext, Bsession bs) throws Exception {
		if(pubContext == null || pubContext.getBpubContextMapReps() == null) {
			return null;
		}
		
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		BpubContextMapRep pubContextMapRep = null;

		// With several map reps, the one used is whichever the iterator returns last.
		while(iter.hasNext()){
			pubContextMapRep = iter.next();
		}

		if(pubContextMapRep == null || pubContextMapRep.getBpubCmRepLinkrels() == null) {
			return null;
		}
		
		if(pubContextMapRep == null || pubContextMapRep.getBpubCmRepLinkrels() == null) {
			return null;
		}
		
		HashMap<String, HashSet<BpubCmRepLinkrel>> prevUUIDHash = new HashMap<String, HashSet<BpubCmRepLinkrel>> ();
		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
			// Link records are grouped by their prev UUID. Records whose prev UUID matches no node
			// reached from the root are never attached to the tree.
			HashSet<BpubCmRepLinkrel> linkRelSet = prevUUIDHash.get(pubCmRepLinkrel.getPrevUuid());
			if(linkRelSet == null) {
				linkRelSet = new HashSet<BpubCmRepLinkrel>();
				prevUUIDHash.put(pubCmRepLinkrel.getPrevUuid(), linkRelSet);
			}
			linkRelSet.add(pubCmRepLinkrel);
		}
		
		LinkrelNode rootNode = new LinkrelNode();
		MasterRepositoryObject repo = rf_.getMasterRepository(pubContextMapRep.getBmasterRepository().getRepositoryId(), bs);
		rootNode.setLinkedRepo(repo);
		// The root takes the map rep's UUID, so top-level links are those whose prev UUID equals
		// it.
		rootNode.setUuid(pubContextMapRep.getUuid());
		
		addNodeToTreeUseUuid(rootNode, prevUUIDHash, bs);
		return rootNode;
	}

	private void addNodeToTreeUseUuid(LinkrelNode curNode, HashMap<String, HashSet<BpubCmRepLinkrel>> prevUUIDHash, Bsession bs) throws Exception {
		if(curNode == null || prevUUIDHash == null) {
			return;
		}
		
		HashSet<BpubCmRepLinkrel> linkRelSet = prevUUIDHash.get(curNode.getUuid());
		if(linkRelSet == null) {
			return;
		}
		
		// Removing the entry before recursing attaches each prev UUID's children only once, so the
		// recursion ends even when prev UUIDs form a cycle.
		prevUUIDHash.remove(curNode.getUuid());
		Iterator<BpubCmRepLinkrel> linkIter = linkRelSet.iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
			BlinkRelationship linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
			MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepo(), bs);
			LinkrelNode newNode = new LinkrelNode();
			newNode.setLinkRelationship(pubCmRepLinkrel.getBlinkRelationship());
			newNode.setLinkedRepo(repo);
			newNode.setLinkrel(pubCmRepLinkrel);
			newNode.setUuid(pubCmRepLinkrel.getUuid());
			
			if(linkRelationship != null) {
				if(curNode.getLinkPath() == null) {
					// A link path is the comma-joined link relationship IDs from the top level
					// down. For example, a child reached by ID 12 gets "12", and its own child
					// reached by ID 34 gets "12,34".
					newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString());
				} else {
					newNode.setLinkPath(curNode.getLinkPath() + "," + linkRelationship.getLinkRelationshipId());
				}
			} else {
				// A node without a link relationship gets a null path, so its children start a
				// fresh path from their own ID.
				newNode.setLinkPath(null);
			}
			
			curNode.getLinkNodeList().add(newNode);
			addNodeToTreeUseUuid(newNode, prevUUIDHash, bs);
		}
	}

	public void markExportTemplateNode(LinkrelNode linkNode, CustomLinkrelObj uiNode, boolean markSelected,
			boolean toDto, boolean checkSplitInd, boolean getRelFromLinkNode, Bsession session) throws Exception {
		// The recursion stops at nodes that have no children.
		if(linkNode == null || linkNode.getLinkNodeList() == null || linkNode.getLinkNodeList().size() == 0) {
			return;
		}
		
		// A UI node with neither parent nor child entries has nothing to match against, so its
		// subtree is left unmarked.
		if(uiNode == null || (uiNode.getChildNodeMap() == null || uiNode.getChildNodeMap().size() == 0) &&
				(uiNode.getParentNodeMap() == null || uiNode.getParentNodeMap().size() == 0)) {
			return;
		}
		
		HashMap<String, BpubCmRepLinkrel> linkPathToPubCMRepLinkrelObjMap = new HashMap<String, BpubCmRepLinkrel>();
		Iterator iterator = linkNode.getLinkNodeList().iterator();
		/**
		 * For every node in the template linkrel tree find the matching UI representation
		 * and mark it.
		 */
		while(iterator.hasNext()) {
			LinkrelNode curLinkNode = (LinkrelNode)iterator.next();
			if(curLinkNode.getLinkPath() == null) {
				// A child without a link path stops the scan of all its remaining siblings, not
				// just itself.
				break;
			}
			boolean found = false;
			/**
			 * See if it is a parent node or a child node.
			 */
			if(uiNode.getParentNodeMap() != null) {
				// Parent entries are searched first. The child map is tried only when no parent
				// entry has the same link path.
				Iterator parentIter = uiNode.getParentNodeMap().values().iterator();
				while(parentIter.hasNext()) {
					CustomLinkrelObj curUiNode = (CustomLinkrelObj)parentIter.next();
					
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())) {
						if(markSelected) {
							curUiNode.setSelected(true);
						}
												
						if(toDto) {
							BpubCmRepLinkrel linkRel = curLinkNode.getLinkrel();
							// In DTO mode the UI node always receives a linkrel, using an empty
							// placeholder when the template node has none.
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
							}
							(curUiNode).setLinkRel(linkRel);
						} else {
							BpubCmRepLinkrel linkRel = curUiNode.getLinkRel();
							// Otherwise the UI node's own linkrel is kept, unless
							// getRelFromLinkNode asks for the template node's linkrel instead. The
							// DTO data is then copied into whichever linkrel ends up attached.
							if(getRelFromLinkNode) {
								linkRel = curLinkNode.getLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							DtoCopyUtil.copyObj((ExportTemplateNodeDTO)curLinkNode.getNodeObj(), linkRel, 
									curUiNode.getCurNodeRepo(), checkSplitInd, session);
						}
						
						linkPathToPubCMRepLinkrelObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
						found = true;
						markExportTemplateNode(curLinkNode, curUiNode, markSelected, toDto, checkSplitInd, getRelFromLinkNode, session);
						break;
					}
				}
			}
			/**
			 * This is a child node.
			 */
			if(!found && uiNode.getChildNodeMap() != null) {
				Iterator<CustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
				while(uiIter.hasNext()) {
					CustomLinkrelObj curUiNode = uiIter.next();
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())) {
						if(markSelected) {
							curUiNode.setSelected(true);
						}
						
						if(toDto) {
							BpubCmRepLinkrel linkRel = curLinkNode.getLinkrel();
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
							}
							(curUiNode).setLinkRel(linkRel);
						} else {
							BpubCmRepLinkrel linkRel = curUiNode.getLinkRel();
							if(getRelFromLinkNode) {
								linkRel = curLinkNode.getLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							DtoCopyUtil.copyObj((ExportTemplateNodeDTO)curLinkNode.getNodeObj(), linkRel, 
									curUiNode.getCurNodeRepo(), checkSplitInd, session);
						}
						linkPathToPubCMRepLinkrelObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
						found = true;
						markExportTemplateNode(curLinkNode, curUiNode, markSelected, toDto, checkSplitInd, getRelFromLinkNode, session);
						break;
					}
				}
			}
			
			// Every template node must match a UI node by link path. One unmatched node fails the
			// whole call.
			if(!found) {
				throw new InvalidParamException("Template node with link ID " + 
					curLinkNode.getLinkRelationship().getLinkRelationshipId() + " is not a valid node");
			}
		}
	}

	public void createExportTemplate(ExportTemplateDTO newObj, Bsession bs) throws Exception {
		// The checks run in order, so only the first missing or invalid field is reported.
		if(newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
			throw new InvalidParamException("Template name is null");
		} else if(newObj.getTypeCode() == null) {
			throw new InvalidParamException("Template type is null");
		} else {
			LinkedHashMap<Long, String> templateTypeHash = EPIMConstants.getPubContextTypeHash();
			if(!templateTypeHash.keySet().contains(newObj.getTypeCode())) {
				throw new InvalidParamException("Template type " + newObj.getTypeCode() + " is invalid");
			} else if(newObj.getTemplateGroupId() == null) {
				throw new InvalidParamException("Template group ID is null");
			} else if(newObj.getRepositoryId() == null) {
				throw new InvalidParamException("Repository ID is null");
			}
		}
		
		MasterDetailObject mdo = rf_.getMasterDetail(newObj.getRepositoryId(), bs);
		if(mdo == null) {
			throw new ObjNotFoundException("Repository", newObj.getRepositoryId());
		}
		
		BpubContext bObj = new BpubContext();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// A null ID makes the store create a new template rather than update one.
		bObj.setPubContextId(null);
		
		BpubContextMapRep mapRep = new BpubContextMapRep();
		DtoCopyUtil.copyObj(newObj, mapRep, bs);
		mapRep.setBmasterRepository(mdo.getMasterRepository());
		mapRep.setUuid(DataAccessHelper.generateUUID());
		HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap =
				new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		// A new template starts with a single map rep and no link relations.
		pubContextRepToLinkRelationsMap.put(mapRep, new ArrayList<BpubCmRepLinkrel>());
		
		Long id = pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap, 
				null, null, false, bs);
		// The generated ID is written back so the caller can read it from the DTO.
		newObj.setTemplateId(id);
	}

	public void updateExportTemplate(Long templateId, ExportTemplateDTO newObj, Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if(bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		} else if(newObj.getName() == null || newObj.getName().length() == 0) {
			throw new InvalidParamException("Template name is null");
		} else if(newObj.getTypeCode() == null) {
			throw new InvalidParamException("Template type is null");
		} else if(newObj.getTypeCode().longValue() != bObj.getTypeCode()) {
			throw new InvalidParamException("Template type cannot be chaged");
		} else if(bObj.getBcodeSetByTaxonomyCodeSetId() == null) {
			if(newObj.getCodeSetId() != null) 
				throw new InvalidParamException("Codeset in export template cannot be chaged");
		} else if(newObj.getCodeSetId() == null || 
		    newObj.getCodeSetId().longValue() != bObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId().longValue()) {
			throw new InvalidParamException("Codeset cannot be chaged");
		}
		if(newObj.getRepositoryId() == null) {
			throw new InvalidParamException("Repository ID is null");
		}
		
		BmasterRepository repo = null;
		BpubContextMapRep mapRep = null;
		if(bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1) {
			mapRep = bObj.getBpubContextMapReps().iterator().next();
			if(mapRep != null) {
				repo = mapRep.getBmasterRepository();
			}
		}
		
		// The template must have exactly one map rep with a repository, and the request must name
		// that same repository.
		if(repo == null) {
			throw new InvalidParamException("Template " + bObj.getName() +
					" is invalid because it does not have a repository");
		} else if(repo.getRepositoryId().longValue() != newObj.getRepositoryId().longValue()) {
			throw new InvalidParamException("Repository in a template cannot be chaged");
		}
		
		// For a session language other than English, the stored name and description win, so only
		// English sessions can rename or redescribe a template.
		if(bs.getLanguage()!=null && !bs.getLanguage().trim().equalsIgnoreCase("en")){
		    newObj.setName(bObj.getName());
		    newObj.setDescription(bObj.getDescription());
		}
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		refactorColumnAlias(bs,bObj,mapRep);
		// The ID is set after the copy so a value copied from the DTO cannot replace it.
		bObj.setPubContextId(templateId);
		pubf_.storePubContext(bObj, bs);
        
	}

	/**
	 * Resets the column aliases of the XML attributes of the template. For image attributes the
	 * short name of the owning class (or "Root") is first stripped from the existing column alias.
	 * @param bs
	 * @param bObj
	 * @param mapRep
	 */
	public void refactorColumnAlias(Bsession bs,BpubContext bObj,BpubContextMapRep mapRep){
		// A map rep with no XML attributes leaves nothing to alias.
		if(mapRep.getBpubXmlAttrs() == null || mapRep.getBpubXmlAttrs().size() <= 0)
			return;
			
		for(BpubXmlAttr xmlAttr:mapRep.getBpubXmlAttrs()){
			
			// Formatted and item-state attributes get their alias rebuilt without stripping. Image
			// attributes get the short name stripped first.
			if(xmlAttr.getBformatAttr()!=null || xmlAttr.getItemStateColumn() !=null){
				String shortName = (xmlAttr.getBpubCmRepLinkrel() == null)?
						(mapRep.getShortName()):(xmlAttr.getBpubCmRepLinkrel().getShortName());
				// A missing or empty short name falls back to "Root".
				if(shortName == null || shortName.equals("")){
					shortName = "Root";
				}
				setColumnAliasForTemplate(bs, bObj, xmlAttr,shortName,false);
			}
			else if(xmlAttr.getImageContextPriority() !=null & (xmlAttr.getImageContextName() != null & xmlAttr.getImageTypeName() != null) &&
						xmlAttr.getColumnAlias() != null){
				
				String shortName = (xmlAttr.getBpubCmRepLinkrel() == null)?
						(mapRep.getShortName()):(xmlAttr.getBpubCmRepLinkrel().getShortName());
		
				if(shortName == null || shortName.equals("")){
					shortName = "Root";
				}
				if(xmlAttr.getColumnAlias().startsWith(shortName)){
					// String.replace removes every occurrence, not just the first. For example,
					// "Root_Main_Image" becomes "Main_Image" here, and "Main_Image_Root" becomes
					// "Main_Image" in the else branch.
					xmlAttr.setColumnAlias(xmlAttr.getColumnAlias().replace(new StringBuilder().append(shortName).append("_")
							.toString(), ""));
				}
				else{
				xmlAttr.setColumnAlias(xmlAttr.getColumnAlias().replace(new StringBuilder().append("_").append(shortName)
								.toString(), ""));
				}			
				setColumnAliasForTemplate(bs, bObj, xmlAttr,shortName,true);
			}
			
			
		}
	}

    /**
     * This method creates a tree of selected and non-selected repositories as
     * specified by the ExportTemplateNodeDTO object. It performs a pairwise
     * comparison to the current tree in the database and applies the differences 
     * to the db objects.
     * 
     * @param templateId The id of the export template
     * @param newObj An export template node tree with the new values
     * @param bs A BSession object
     * 
     * @throws Exception Any exception thrown
     */
	public void updateExportTemplateNodeTree(Long templateId, ExportTemplateNodeDTO newObj, Bsession bs) throws Exception
	{
		// Unsaved link relations (id null or 0) get -1, -2, -3 and so on in list order, so no two
		// share an id and none is 0 or positive.
		long id = -1;
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Export Template", templateId);
		BmasterRepository repo = null;
		BpubContextMapRep mapRep = null;
		// Exactly one map rep is required. None, several, or one without a repository leaves repo
		// null and fails below, so mapRep is non-null from here on.
		if (bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1)
		{
			mapRep = bObj.getBpubContextMapReps().iterator().next();
			if (mapRep != null) repo = mapRep.getBmasterRepository();
		}
		if (repo == null) throw new InvalidParamException("Template does not have a repository attached to it");
		
        boolean rootIsDamMaster = false;
        if("DAM_MASTER".equals(mapRep.getBmasterRepository().getBprofile().getFormatTypeCode()))
            rootIsDamMaster = true;
        else
            rootIsDamMaster = false;
        boolean checkSplitInd = false;
        // The split-file rule applies only to type codes 3, 4 and 5. Any other or a null type code
        // skips it in validation and copying.
        if (bObj.getTypeCode() != null && (bObj.getTypeCode().intValue() == 3 || bObj.getTypeCode().intValue() == 4 || bObj.getTypeCode().intValue() == 5))
            checkSplitInd = true;
		// Validate that new export template obj has only one splitFileInd set
		this.validateExportTemplate(newObj, checkSplitInd);
		
		HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();

		CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
		rootLinkrelObj.setSelected(true);
		
		// Retrieves the existing publication context
		LinkrelNode pubConextLinkRelRoot = this.buildExportNodeTree(rootLinkrelObj.getPubContext(), bs);
		// Marks the rootLinkrelObj as selected
		if (rootLinkrelObj != null) rootLinkrelObj.setSelected(true);
		// The existing selection is marked onto rootLinkrelObj first and the new tree second, both
		// on the same object. The list gathered below reflects both passes, so it must be built
		// after them.
		this.markExportTemplateNode(pubConextLinkRelRoot, rootLinkrelObj, false, false, checkSplitInd, true, bs);
		
		// Build the new node tree
		LinkrelNode linkRelRoot = this.buildExportNodeTree(newObj, bs);
		this.markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, false, checkSplitInd, false, bs);
		
		// Produce a list of all selected nodes which will be persisted to the DB
		ArrayList<BpubCmRepLinkrel> selectedNodeList = new ArrayList<BpubCmRepLinkrel>();
		// The root itself is never added to the list, only selected non-root nodes. Its values go
		// onto mapRep through the copy below.
		this.getNodeListFromTree(rootLinkrelObj, selectedNodeList, mapRep);
		
		// Apply root values to root node
		DtoCopyUtil.copyObj(newObj, mapRep, repo, checkSplitInd, bs);
        
        HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
        pubContextRepToLinkRelationsMap.put(mapRep, selectedNodeList);
       
        // Attributes with a null column position get positions after the highest one found
        long maxPos = 0;
        boolean hasNullPos = false; // A flag to mark if any of the column positions in the mapRep attribute is NULL
        
        if(mapRep.getBpubXmlAttrs() != null){
            for (BpubXmlAttr xmlAttr : mapRep.getBpubXmlAttrs())
            {
                // Set column positions as they are brought in.
                if (xmlAttr.getColumnPosition() == null)
                    hasNullPos = true;
                else if (xmlAttr.getColumnPosition().intValue() > maxPos)
                    maxPos = xmlAttr.getColumnPosition().intValue();
            }
        }
        
        Iterator<BpubCmRepLinkrel> linkRelationshipIterator = null;  
        BpubCmRepLinkrel linkRelDetails = null;
       
        HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
        // This scan must finish before any position is assigned, so that maxPos covers root and
        // link relation attributes alike and new positions never repeat an existing one.
        if (selectedNodeList != null) {
            for (BpubCmRepLinkrel linkRel : selectedNodeList)
            {
                List<BpubXmlAttr> xmlAttrList = null;
                if (linkRel.getBpubXmlAttrs() != null)
                {
                    // The attributes are copied into a new list that serves as the value stored
                    // for this link relation in the map passed to storePubContext.
                    xmlAttrList = new ArrayList<BpubXmlAttr>();
                    xmlAttrList.addAll(linkRel.getBpubXmlAttrs());
                }
                if (linkRel.getPubCmRepLinkrelId() == null
                        || linkRel.getPubCmRepLinkrelId().intValue() == 0)
                    // Give unsaved link relations a temporary negative id
                    linkRel.setPubCmRepLinkrelId(id--);
                pubCmLinkRelToXmlAttrMap.put(linkRel, xmlAttrList);
                // Set column positions as they are brought in.
                if (xmlAttrList != null)
                {
                    for (BpubXmlAttr xmlAttr : xmlAttrList)
                    {
                        if (xmlAttr.getColumnPosition() == null)
                            hasNullPos = true;
                        else if (xmlAttr.getColumnPosition().intValue() > maxPos)
                            maxPos = xmlAttr.getColumnPosition().intValue();
                    }
                }
            }
        }
        
        // Loop through the mapRep attributes to check NULLs i.e. the root level node
        if(hasNullPos && mapRep.getBpubXmlAttrs() != null){
            for (BpubXmlAttr xmlAttr : mapRep.getBpubXmlAttrs()) 
            {
                if(xmlAttr.getColumnPosition() == null) xmlAttr.setColumnPosition(++maxPos);
                // Format and item state attributes always get a rebuilt alias. Image attributes
                // need priority, context name and type name, and get a generated label when they
                // have no alias. Other attributes keep their alias.
                if (xmlAttr.getBformatAttr() != null || xmlAttr.getItemStateColumn() != null) // Format attribute or item state column
                    setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), false);
                else
                {
                    if (xmlAttr.getImageContextPriority() != null && (xmlAttr.getImageContextName() != null & xmlAttr.getImageTypeName() != null))
                    {
                        if (xmlAttr.getColumnAlias() != null) {
                            setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), true);
                        }
                        else {
                            String newAlias = "";
                            LabelValueBean lvBean = getPubXmlAttrImage(xmlAttr, null, bObj.getAliasFormatInd(), rootIsDamMaster, false);
                            newAlias = lvBean.getLabel();
                            xmlAttr.setColumnAlias(newAlias);
                            if (xmlAttr.getColumnAlias() != null) {
                                setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), true);
                            }
                        }
                    }
                }
            }
        }
        
        // Keys come from a HashMap, so the order in which link relations receive new positions
        // does not follow selectedNodeList. Root attributes are always numbered before any link
        // relation's attributes.
        if(hasNullPos && pubCmLinkRelToXmlAttrMap != null){
            linkRelationshipIterator = pubCmLinkRelToXmlAttrMap.keySet().iterator();
            while(linkRelationshipIterator.hasNext()){
                linkRelDetails = linkRelationshipIterator.next();
                if(linkRelDetails != null && pubCmLinkRelToXmlAttrMap.get(linkRelDetails) != null){
                    for (BpubXmlAttr xmlAttrList : pubCmLinkRelToXmlAttrMap.get(linkRelDetails)) {
                        if (xmlAttrList != null) {
                            if(xmlAttrList.getColumnPosition() == null) xmlAttrList.setColumnPosition(++maxPos); //set maxPos using the column position for everything which is NULL. 
                            if (xmlAttrList.getBformatAttr() != null || xmlAttrList.getItemStateColumn() != null)
                                setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), false);
                            else
                            {
                                if (xmlAttrList.getImageContextPriority() != null && (xmlAttrList.getImageContextName() != null & xmlAttrList.getImageTypeName() != null))
                                {
                                    if (xmlAttrList.getColumnAlias() != null) 
                                        setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), true);
                                    else {
                                        String newAlias = "";
                                        LabelValueBean lvBean = getPubXmlAttrImage(xmlAttrList, null, bObj.getAliasFormatInd(), rootIsDamMaster, false);
                                        newAlias = lvBean.getLabel();
                                        xmlAttrList.setColumnAlias(newAlias);
                                        if (xmlAttrList.getColumnAlias() != null) {
                                            setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } // End of if for linkRelToXmlAttrMap != null
        
        // The root map rep and its selected link relations are passed together with the attribute
        // lists collected above.
        pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap,
        		pubCmLinkRelToXmlAttrMap, null, false, bs);
	}

    /**
     * Builds the alias from the existing alias, or else from the format attribute's name in the
     * session language or the item state display name. It then adds the source short name
     * according to the template's alias format.
     */
    private void setColumnAliasForTemplate(Bsession bs, BpubContext bObj, BpubXmlAttr xmlAttr, String shortName, boolean imageFormatValue){
        
        StringBuffer newAliasBuf = new StringBuffer();
        
        if(imageFormatValue){
            newAliasBuf.append(xmlAttr.getColumnAlias());
        }
        else if (xmlAttr.getBformatAttr() != null)
        {
            if(xmlAttr.getColumnAlias() == null)
                newAliasBuf.append(xmlAttr.getBformatAttr().getName(
                        bs.getLanguage()));
            else
                newAliasBuf.append(xmlAttr.getColumnAlias());
            //Check and add the Owner/Description types to the attribute names
            if (xmlAttr.getAttrTypeInd() != null)
            {
                // Indicator 2 appends " owner" and 1 appends " description", so "Price" with 2
                // becomes "Price owner".
                if (xmlAttr.getAttrTypeInd().intValue() == 2)
                {
                    newAliasBuf.append(" ").append("owner");
                }
                if (xmlAttr.getAttrTypeInd().intValue() == 1)
                {
                    newAliasBuf.append(" ").append("description");
                }
            }
        }
        else if (xmlAttr.getItemStateColumn() != null)
        {
            if(xmlAttr.getColumnAlias() == null)
                newAliasBuf.append(EPIMUtility.getItemStateDisplayName(
                                xmlAttr.getItemStateColumn().intValue(), bs));
            else
                newAliasBuf.append(xmlAttr.getColumnAlias());
        }
        
        String newAlias = "";
        String source = shortName;
        // A null or empty short name is shown as "Root".
        if (shortName == null || shortName.equals(""))
            source = "Root";
        // Format 1 prefixes and 2 suffixes the source. For example, "Color" from "SKU" becomes
        // "SKU_Color" or "Color_SKU". A null or other value leaves the alias without a source.
        if (bObj.getAliasFormatInd() != null) {
            if (bObj.getAliasFormatInd().intValue() == 2) {
                newAliasBuf.append("_").append(source);
            }
            if (bObj.getAliasFormatInd().intValue() == 1) {
                newAliasBuf.insert(0, source + "_");
            }
        }
        newAlias = newAliasBuf.toString();
        xmlAttr.setColumnAlias(newAlias);
        newAliasBuf = null;
    }

    /**
     * This method validates the given ExportTemplateNodeDTO tree for 
     * correct setting of either the SplitFileInd or not. It will throw 
     * an exception if a node has the SplitFileInd set while the root
     * already has it set.
     * 
     * @param root The root obj of the tree
     * @param checkSplitInd If the SplitFileInd is to be checked
     * 
     * @throws Exception Any exception thrown
     */
    private void validateExportTemplate(
    		ExportTemplateNodeDTO root, boolean checkSplitInd)
    		throws Exception
    {
        boolean splitIndSet = false;
        // Only a non-null, non-zero indicator counts as set, and only when split checking applies.
        if (checkSplitInd && root.getSplitFileInd() != null && root.getSplitFileInd() != 0)
        	splitIndSet = true;
        
        // Recurse through children
        if (root.getLinkedNodeList() != null)
        {
        	for (ExportTemplateNodeDTO node : root.getLinkedNodeList())
        		this.validateExportTemplateNode(node, splitIndSet, checkSplitInd);
        }
    }

    /**
     * This method validates the given node and then recurses to all its 
     * children if necessary.
     *  
     * @param node The given node
     * @param checkSplitInd If the SplitFileInd is to be checked
     * @param splitIndSet If the SplitFileInd is already set
     * 
     * @throws Exception Any exception thrown
     */
    private void validateExportTemplateNode(
    		ExportTemplateNodeDTO node, boolean checkSplitInd, boolean splitIndSet)
    		throws Exception
    {
    	// Null entries in a child list are ignored rather than rejected.
    	if (node == null) return;
    	if (checkSplitInd && splitIndSet && node.getSplitFileInd() != null && node.getSplitFileInd() != 0)
    		throw new InvalidParamException("SplitFileInd cann't be set twice in a template");
    	
    	// Only selected nodes need a short name. Unselected ones may leave it empty.
    	if (node.isSelected())
    	{
    		// A selected node needs a short name
    		if (node.getShortName() == null || node.getShortName().length() == 0)
    			throw new ObjRequiredException("Short Name", "Repository -", node.getRepoName());
    	}
    	
    	// Recurse to children
    	if (node.getLinkedNodeList() != null)
    	{
    		for (ExportTemplateNodeDTO linkedNode : node.getLinkedNodeList())
    			this.validateExportTemplateNode(linkedNode, checkSplitInd, splitIndSet);
    	}
    }

	/**
	 * This method builds a LinkrelNode tree off the given templateNode. The nodes in the tree
	 * will be populated with the link relationship information but not the relationship 
	 * information.
	 * 
	 * @param templateNode The given DTO
	 * @param bs A BSession object
	 * @return The corresponding LinkrelNode
	 * 
	 * @throws Exception Any exception thrown
	 */
	public LinkrelNode buildExportNodeTree(ExportTemplateNodeDTO templateNode, Bsession bs) throws Exception
	{
		// The returned root is an empty holder without a link relationship. Its children are the
		// first-level selected links. A null DTO yields null.
		LinkrelNode rootNode = new LinkrelNode();
		if (templateNode == null) return null;
		this.addTemplateNodeToTree(rootNode, templateNode, bs);
		return rootNode;
	}

	private void addTemplateNodeToTree(
			LinkrelNode parentLinkNode, ExportTemplateNodeDTO curTemplateNode, Bsession bs)
			throws Exception
	{
        if (parentLinkNode == null || curTemplateNode == null
                        || curTemplateNode.getLinkedNodeList() == null
                        || curTemplateNode.getLinkedNodeList().size() == 0)
        return;
        for (ExportTemplateNodeDTO templateNode : curTemplateNode
                        .getLinkedNodeList())
        {
        	// An unselected node is skipped together with its whole subtree, so selected
        	// descendants below it never reach the tree.
        	if (!templateNode.isSelected())
        		continue;
        	// Retrieve the corresponding LinkRelationship.
        	if (templateNode.getLinkId() == null)
        		throw new InvalidParamException("Link ID on a selected node is null");
        	BlinkRelationship linkRelationship = rlf_.getLinkRelationship(
        			templateNode.getLinkId(), true, bs);
        	if (linkRelationship == null)
        		throw new ObjNotFoundException("Link", templateNode.getLinkId());
        	// Make sure this link has been setup for export (bit 8 of the general display indicator)
        	int gdiBitMask = (linkRelationship.getGeneralDisplayInd() == null ? 0 : linkRelationship.getGeneralDisplayInd().intValue());
        	// A null indicator counts as 0 and is rejected. For example, 12 (8 + 4) passes the
        	// test and 7 fails it.
        	if ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_EXPORT) == 0)
        		throw new InvalidParamException("Link '" + linkRelationship.getName()
        				+ "' with Id " + linkRelationship.getLinkRelationshipId()
        				+ " is not setup for Export.");
        	
        	LinkrelNode newNode = new LinkrelNode();
        	newNode.setLinkRelationship(linkRelationship);
        	newNode.setNodeObj(templateNode);
        	if (linkRelationship != null)
                {
                    // The holder node has no path, so first-level links start the path with their
                    // own id. Deeper links append theirs, comma-separated, e.g. "12" then "12,37".
                    if (parentLinkNode.getLinkPath() == null)
                    	newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString()); // Set root id
                    else
                        newNode.setLinkPath(parentLinkNode.getLinkPath() + "," + linkRelationship.getLinkRelationshipId());
                } else
                    newNode.setLinkPath(null);
        	parentLinkNode.getLinkNodeList().add(newNode);
        	this.addTemplateNodeToTree(newNode, templateNode, bs);
        }	
	}

	/**
	 * This method is used to get all selected link relations from the tree into a list. An
	 * exception is thrown if a selected node follows a node that is not selected.
	 * 
	 * @param uiNode	The given UI Node
	 * @param selectedNodeList The List of nodes
	 * @param contextMapRep The map rep whose uuid is used as previous uuid for nodes below the root
	 * @return whether the tree is valid
	 */
	public boolean getNodeListFromTree(CustomLinkrelObj uiNode,
			ArrayList<BpubCmRepLinkrel> selectedNodeList, BpubContextMapRep contextMapRep) throws Exception
	{
		boolean validTree = true;
        if (uiNode == null)
            return validTree;
        // The root node is treated as selected.
        if (uiNode.isRoot())
            uiNode.setSelected(true);
        else if (uiNode.isSelected())
        {
            // A selected node must follow a selected node, so the link path stays unbroken from
            // the root.
            if (uiNode.getPrevNode() != null && !uiNode.getPrevNode().isSelected())
            	throw new InvalidParamException("Link '" + uiNode.getLinkRelationship().getName()
            			+ "' does not have a valid link path");
            
            BpubCmRepLinkrel linkRel = uiNode.getLinkRel();
            if (linkRel.getUUIDValue() == null)	linkRel.setUuid(DataAccessHelper.generateUUID());
            // An existing previous uuid is kept. Otherwise a node directly under the root takes
            // the map rep's uuid and a deeper node takes its predecessor's link relation uuid.
            if (linkRel.getPrevUuid() == null && uiNode.getPrevNode() != null)
            {
                if (uiNode.getPrevNode().isRoot())
                {
                    if (contextMapRep != null)
                        linkRel.setPrevUuid(contextMapRep.getUuid());
                } else if (uiNode.getPrevNode().getLinkRel() != null)
                    linkRel.setPrevUuid(uiNode.getPrevNode().getLinkRel().getUuid());
            }

            selectedNodeList.add(linkRel);
        }
        // Each node is listed before its parent-map and child-map subtrees, and parent-map
        // subtrees come first.
        Iterator<CustomLinkrelObj> uiIter;
        CustomLinkrelObj curUiNode;
        if (uiNode.getParentNodeMap() != null)
        {
            uiIter = uiNode.getParentNodeMap().values().iterator();
            while (uiIter.hasNext())
            {
                curUiNode = uiIter.next();
                if (!this.getNodeListFromTree(curUiNode, selectedNodeList, contextMapRep))
                	validTree = false;
            }
        }
        if (uiNode.getChildNodeMap() != null)
        {
            uiIter = uiNode.getChildNodeMap().values().iterator();
            while (uiIter.hasNext())
            {
                curUiNode = uiIter.next();
                if (!this.getNodeListFromTree(curUiNode, selectedNodeList, contextMapRep))
                	validTree = false;
            }
        }
        return validTree;
	}

	  public ArrayList<ExportFileLayoutDTO> getExportTemplateFileLayout(Long pubContextId, String sortBy, boolean sortAsc, Bsession bs) throws Exception {
		  	ArrayList<ExportFileLayoutDTO> objList = new ArrayList<ExportFileLayoutDTO>();
	        BpubContext bObj = pubf_.getPubContext(pubContextId, true, bs);

	        if (bObj == null) {
	            throw new ObjNotFoundException("Export Template", pubContextId);
	        }
	        
	        if(!templateHasFileLayout(bObj)){
	           throw new InvalidParamException("Template '" + bObj.getName() + "' does not have file layout");	            	
	        }

	        BpubContextMapRep mapRep = null;
	        if(bObj.getBpubContextMapReps()!=null && bObj.getBpubContextMapReps().size()==1){
	        	mapRep = bObj.getBpubContextMapReps().iterator().next();

	        	if (mapRep != null ) {
		            mapRep.getBmasterRepository();
	        	}
	        }
	        
	        // type code 23 is the XML exchange export
	        boolean isExchangeXMLTYpe = false;
	        if(bObj.getTypeCode() != null && bObj.getTypeCode().intValue() == 23){
	        	isExchangeXMLTYpe = true;
	        }	        
	        boolean rootIsDamMaster = false;
	        // A DAM master root changes both the sort and the image labels, which then drop the
	        // priority.
	        if("DAM_MASTER".equals(mapRep.getBmasterRepository().getBprofile().getFormatTypeCode()))
	        	rootIsDamMaster = true;
	        else
	        	rootIsDamMaster = false;
	        
	        List<BpubXmlAttr> xmlAttrSet = pubf_.getAllPubXmlAttrListForPubMapRep(mapRep.getPubContextMapRepId(), bs);

	        // Returns null, not an empty list, when the map rep has no attributes.
	        if ((xmlAttrSet == null) || (xmlAttrSet.size() == 0)) {
	             return null;
	        }
	        
	        ArrayList<BpubXmlAttr> pubXmlAttrList = new ArrayList<BpubXmlAttr>(xmlAttrSet);
	        // Sorting has to come before the loop, because the fallback column positions are
	        // handed out in this order.
	        Collections.sort(pubXmlAttrList, new PubXmlAttrComparator(sortAsc, sortBy, rootIsDamMaster));
	        
	        
        	StringBuffer  newAliasBuf = null;
    		String        newAlias = "";
    		int preColPos = 0;
    		
	        for (BpubXmlAttr xmlAttr: pubXmlAttrList) {
	        	// An alias is built only when none is stored. A stored alias is kept as it is.
	        	if((xmlAttr.getColumnAlias() == null) || xmlAttr.getColumnAlias().equals("")){
	        		
    				newAliasBuf = new StringBuffer();
    				newAlias = "";   				
    				String source = "";
    				if (xmlAttr.getBpubCmRepLinkrel() != null) {
    					source = xmlAttr.getBpubCmRepLinkrel().getShortName();
    				}
    				else if (xmlAttr.getBpubContextMapRep() != null) {
    					source = xmlAttr.getBpubContextMapRep().getShortName();
    					// A map rep with no short name is labelled Root. A link relationship with
    					// no short name gets no source part at all.
    					if(source==null)
    						source = "Root";
    				}	 				
    				if(xmlAttr.getBformatAttr() != null){
    					newAliasBuf.append(xmlAttr.getBformatAttr().getName(bs.getLanguage()));
    					if(xmlAttr.getAttrTypeInd() != null){
    						if(xmlAttr.getAttrTypeInd().intValue() == 2){
        				    	newAliasBuf.append(" ");
    							newAliasBuf.append("owner");
    						}
    						if(xmlAttr.getAttrTypeInd().intValue() == 1){
        				    	newAliasBuf.append(" ");
    							newAliasBuf.append("description");
    						}
    					}

    					// An alias format of 2 appends "_source" and 1 prefixes "source_". With
    					// name Color and source Sku, that gives Color_Sku or Sku_Color. Any other
    					// value, or an empty or null source, leaves the name alone.
    					if(source != null && !source.equals("") && bObj.getAliasFormatInd() != null){
    						if (bObj.getAliasFormatInd().intValue() == 2) {
    							newAliasBuf.append("_");
    				        	newAliasBuf.append(source);
    						}
    						if (bObj.getAliasFormatInd().intValue() == 1) {
    				        	newAliasBuf.insert(0, source + "_");
    						}
    					}
    					newAlias = newAliasBuf.toString();
    					newAliasBuf = null;

    				}else if(xmlAttr.getItemStateColumn() !=null){
    					newAliasBuf.append(EPIMUtility.getItemStateDisplayName(xmlAttr.getItemStateColumn().intValue(), bs));
    					if(source != null && !source.equals("") && bObj.getAliasFormatInd() != null){
    						if (bObj.getAliasFormatInd().intValue() == 2) {
    				        	newAliasBuf.append("_");
    				        	newAliasBuf.append(source);
    						}
    						if (bObj.getAliasFormatInd().intValue() == 1) {
    				        	newAliasBuf.insert(0, source + "_");
    						}
    					}
    					newAlias = newAliasBuf.toString();
    					newAliasBuf = null;
    					
    				}else{
        				
    					// With no format attribute and no item state column, the attribute is
    					// taken to be an image column, and its alias comes from the image context.
    					LabelValueBean lvBean = getPubXmlAttrImage(xmlAttr, source, bObj.getAliasFormatInd(), rootIsDamMaster, true);
    					
    					newAlias = lvBean.getLabel();
    				}
    				// For the XML exchange type the generated alias is thrown away, so the DTO
    				// alias below stays empty. For other types it is set on the attribute, which
    				// the DTO then reads.
    				if(!isExchangeXMLTYpe)
    					xmlAttr.setColumnAlias(newAlias);
	        	}
	        	// Attributes without a stored position get a running counter that counts only
	        	// those attributes, in sorted order. For example, stored positions null, 5, null
	        	// give 1, 5, 2.
	        	Long colPos =  null;
	        	if(xmlAttr.getColumnPosition() != null)
	        		colPos =  xmlAttr.getColumnPosition();
	        	else
	        		colPos = Long.valueOf(++preColPos);
	        	
				String source = "";
    		    String shortName = null;

				if (xmlAttr.getBpubCmRepLinkrel() != null) {
				    		shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
							source = xmlAttr.getBpubCmRepLinkrel().getShortName() + " (" + xmlAttr.getBpubCmRepLinkrel().getBlinkRelationship().getName() + ")";
				}	

				else if (xmlAttr.getBpubContextMapRep() != null) {
					shortName =  xmlAttr.getBpubContextMapRep().getShortName();
					if(shortName == null)
						shortName = "";
					// A map rep with a null or empty short name is shown as "Root (repository
					// name)".
					if(!shortName.equals("")){
						source =  shortName + " (" + xmlAttr.getBpubContextMapRep().getBmasterRepository().getName(bs.getLanguage()) + ")";
					}
					else{
						source = "Root" + " (" +  xmlAttr.getBpubContextMapRep().getBmasterRepository().getName(bs.getLanguage()) + ")";
					}        			
				}			
				
				String curName = "";
				if(xmlAttr.getBformatAttr() != null){
					curName = xmlAttr.getBformatAttr().getName(bs.getLanguage());
					if(xmlAttr.getAttrTypeInd() != null){
						if(xmlAttr.getAttrTypeInd().intValue() == 2){
							curName += " owner";
						}
						else if(xmlAttr.getAttrTypeInd().intValue() == 1){
							curName += " description";
						}
					}
				}else if(xmlAttr.getItemStateColumn() !=null){
					curName += EPIMUtility.getItemStateDisplayName(xmlAttr.getItemStateColumn().intValue(), bs);
				}else{
					// Because checkShortName is false, the short name and the indicator passed
					// here are ignored, so the name never carries a source part.
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr, shortName, xmlAttr.getAttrTypeInd(), rootIsDamMaster, false);
					curName = imageLVBean.getLabel();
				}
				
				ExportFileLayoutDTO fileLayout = new ExportFileLayoutDTO();
				fileLayout.setName(curName);
				fileLayout.setAlias(xmlAttr.getColumnAlias());
				fileLayout.setSource(source);
				fileLayout.setColPos(colPos);
				fileLayout.setTemplateAttrId(xmlAttr.getPubXmlAttrId());
				fileLayout.setAttributeId(xmlAttr.getBformatAttr() == null ? null: xmlAttr.getBformatAttr().getFormatAttrId());
				objList.add(fileLayout);
	        }
	        return objList;
	 }

	 /**
	  * Builds imageName_imageType_Image_priority, or imageName_Image_Caption_priority for column
	  * type 2. For example, Main, Thumb and priority 1 give Main_Thumb_Image_1. With no priority
	  * it is All, and under a DAM master root the priority is left off. The bean value is the
	  * attribute id, which must be non-null.
	  */
	 protected LabelValueBean getPubXmlAttrImage(BpubXmlAttr xmlAttr, String shortName, Long aliasFormatInd, boolean rootIsDamMaster, boolean checkShortName){
		 	StringBuffer imageLabelBuf = new StringBuffer();
			
	    	String imageName = xmlAttr.getImageContextName();
			String imagePriority = "All";
			if (xmlAttr.getImageContextPriority() != null)
				imagePriority = xmlAttr.getImageContextPriority().toString();

			imageLabelBuf.append(imageName);
			if(xmlAttr.getColumnType()!=null && xmlAttr.getColumnType().intValue() == 2){
				imageLabelBuf.append("_Image_Caption_");
			}else{
				String imageType = xmlAttr.getImageTypeName();
				if (imageType == null || imageType.equals("")) {
					imageType = "Unknown";       				
				}
				imageLabelBuf.append("_");
				imageLabelBuf.append(imageType);	
				imageLabelBuf.append("_Image_");
			}
			
			if(!rootIsDamMaster)
				imageLabelBuf.append(imagePriority);
			
			if(checkShortName){
				if(shortName != null && !shortName.equals("") && aliasFormatInd != null){
					if (aliasFormatInd.intValue() == 2) {
						imageLabelBuf.append("_");
			        	imageLabelBuf.append(shortName);
					}
					if (aliasFormatInd.intValue() == 1) {
			        	imageLabelBuf.insert(0, shortName + "_");
					}
				}
			}
			
			return new LabelValueBean(imageLabelBuf.toString(),xmlAttr.getPubXmlAttrId().toString());

	 }

		private boolean templateHasFileLayout(BpubContext pubContext) {
  
     	// A file layout needs a type code, a group whose type is 0 or 1, and one of the type codes
     	// listed below.
     	if ((pubContext == null) || (pubContext.getTypeCode() == null))
           return false;
    	 
        if ((pubContext.getBpubContextGroup() == null) ||
        	 (pubContext.getBpubContextGroup().getGroupType()==null))
        	return false;
    	 
        // only group types 0 and 1 have a file layout
        if (pubContext.getBpubContextGroup().getGroupType().intValue() != 0
        		&& pubContext.getBpubContextGroup().getGroupType().intValue() != 1)
        	return false;

        // template type codes that have a file layout
        switch (pubContext.getTypeCode().intValue()) {
           case 1:
           case 2:
           case 3:
           case 4:
           case 5:
           case 11:
           case 12:
           case 13:
           case 22:
           case 23:
        	   return true;
      	   default:
           return false;
        }
     }

	  public void updateExportTemplateFileLayout(Long pubContextId, ArrayList<ExportFileLayoutBasicDTO> newObjList, Bsession bs) throws Exception {
	        ArrayList<ExportFileLayoutBasicDTO> objList = new ArrayList<ExportFileLayoutBasicDTO>();
	        BpubContext bObj = pubf_.getPubContext(pubContextId, true, bs);

	        if (bObj == null) {
	            throw new ObjNotFoundException("Export Template", pubContextId);
	        }
	        if(!templateHasFileLayout(bObj)){
	           throw new InvalidParamException("Template '" + bObj.getName() + "' does not have file layout");	            	
	        }
	        
	        
	        // A null or empty list stores nothing.
	        if ((newObjList == null) || (newObjList.size() == 0)) {
	             return;
	        }
	        
	        // Attributes are looked up across the whole template, so an id from any of its map
	        // reps resolves.
	        HashMap<Long,BpubXmlAttr> xmlAttrHash = new HashMap<Long,BpubXmlAttr>();
	        
	        List<BpubXmlAttr> xmlAttrList =  pubf_.getAllPubXmlAttrListForPubConext(pubContextId, bs);
	        if(xmlAttrList != null){
	        	for(BpubXmlAttr xmlAttr: xmlAttrList){
	        		xmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
	        	}
	        }
	        BpubXmlAttr xmlAttr = null;
	        // Every DTO must carry an id that belongs to this template. A missing or unknown id
	        // throws before anything is stored, though attributes copied before it have already
	        // been changed in memory. When an id repeats, the later DTO's values are the ones
	        // kept.
	        for(ExportFileLayoutBasicDTO newObj: newObjList){
	        	if(newObj.getTemplateAttrId() ==  null){
				throw new InvalidParamException("Template attribute is null");
	        	}
	        	xmlAttr =  xmlAttrHash.get(newObj.getTemplateAttrId()); 
	        	if(xmlAttr == null)
				throw new ObjNotFoundException("Template attribute", newObj.getTemplateAttrId());
	        	
	        	DtoCopyUtil.copyObj(newObj, xmlAttr);
	        }
	        
	        // The whole attribute list is stored, including attributes the request did not touch.
	        pubf_.storePubContextXmlAttrList(bObj, xmlAttrList, bs);
	        return;
	    }

	    /**
	     * Codes are output file type codes, and the list order is the display order. Groups 0 and
	     * 1 get the full list, 2 gets spreadsheet and CSV, 4 gets XML exchange, and 3 or any other
	     * value gets an empty list.
	     */
	    public List<LabelValueSimpleDTO> getExportTemplateOutputFileType(long pubContextGroupType) {
	        List<LabelValueSimpleDTO> rtnObj = new ArrayList<LabelValueSimpleDTO>();
	        if(pubContextGroupType == 0L || pubContextGroupType == 1L){
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(4L),"XLS"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(5L),"XLSX"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(3L),"CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(0L),"InDesign CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(2L),"Mapped CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(1L),"XML"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(22L),"JSON"));
		        String isDigitalRiverEnabled = envMgr.getConfig("publish.digitalriver.xml.enabled", "false");
		        String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled", "false");
		        
		        // The flag counts only when it is exactly "true". When it is unset it defaults to
		        // "false".
		        if (isDigitalRiverEnabled.equals("true"))
		        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(12L),"Digital River XML"));
		        if (isXMLCustomEnabled.equals("true"))
		        {
			        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(13L),"Custom XML"));
		        }
	        }
	        else if(pubContextGroupType == 2L){
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(4L),"XLS"));
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(5L),"XLSX"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(3L),"CSV"));

	        }else if(pubContextGroupType == 3L){
	        	//No op
	        }
	        else if(pubContextGroupType == 4L)
	        {
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(23L),"XML Exchange"));
	        }
	        
	        return rtnObj;
	    }

	    /**
	     * Same codes as getExportTemplateOutputFileType, keyed by their string form, plus PREVIEW
	     * and the DemandWare option. The insertion order is the display order.
	     */
	    public LinkedHashMap<String,String> getOutputFileTypes(long pubContextGroupType) {
	        LinkedHashMap<String,String> rtnObj = new LinkedHashMap<String,String>();
	        if(pubContextGroupType == 0L || pubContextGroupType == 1L){
		        rtnObj.put(String.valueOf(4),"XLS");
		        rtnObj.put(String.valueOf(5),"XLSX");
		        rtnObj.put(String.valueOf(3),"CSV");
		        rtnObj.put(String.valueOf(0),"InDesign CSV");
		        rtnObj.put(String.valueOf(2),"Mapped CSV");
		        rtnObj.put(String.valueOf(1),"XML");
		        rtnObj.put(String.valueOf(22),"JSON");
		        rtnObj.put(String.valueOf(21),"PREVIEW");
		        // These lookups pass no default. Only the exact string "true" turns an option on.
		        String isDemandWareEnabled = envMgr.getConfig("publish.demandware.xml.enabled");
		        String isDigitalRiverEnabled = envMgr.getConfig("publish.digitalriver.xml.enabled");
		        String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled");     

		        if (isDemandWareEnabled.equals("true"))
		        	rtnObj.put(String.valueOf(11),"DemandWare XML");
		        if (isDigitalRiverEnabled.equals("true"))
		        	rtnObj.put(String.valueOf(12),"Digital River XML");
		        if (isXMLCustomEnabled.equals("true"))
		        {
			        	rtnObj.put(String.valueOf(13),"Custom XML");
		        }
	        }
	        else if(pubContextGroupType == 2L){
	        	rtnObj.put(String.valueOf(4),"XLS");
	        	rtnObj.put(String.valueOf(5),"XLSX");
		        rtnObj.put(String.valueOf(3),"CSV");

	        }else if(pubContextGroupType == 3L){
	        	//No op
	        }
	        else if(pubContextGroupType == 4L)
	        {
	        	rtnObj.put(String.valueOf(23),"XML Exchange");
	        }
	        
	        return rtnObj;
	    }

	  /**
	   * Returns a one-element list. A null id throws InvalidParamException and an unknown one
	   * throws ObjNotFoundException.
	   */
	  public  ArrayList<ExportTemplateGroupDTO> getPubContextGroupList(Long pubContextGroupId, Bsession bs) throws Exception {
		  	ArrayList<BpubContextGroup> bpubGroupList = new ArrayList<BpubContextGroup>();
	        ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
	        if(pubContextGroupId != null){
	        	BpubContextGroup bObj = pubf_.getPubContextGroup(pubContextGroupId,bs);
	        	if(bObj == null)
	        		throw new ObjNotFoundException("Export Template Group", pubContextGroupId);
	        	rtnObj.add(ObjCopyUtil.copyObj(bObj));
	        	
	        }
	        else
	        	throw new InvalidParamException("pubContextGroupId "+pubContextGroupId+" is invalid");
	        return rtnObj;
	    }

	  public  ArrayList<ExportTemplateGroupDTO> getPubContextGroupList(Bsession bs) throws Exception {
		  	ArrayList<BpubContextGroup> bpubGroupList = new ArrayList<BpubContextGroup>();
	        ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
	        // The cast assumes the facade returns an ArrayList, otherwise ClassCastException.
	        bpubGroupList = (ArrayList<BpubContextGroup>)pubf_.getPubContextGroupList(bs);
	        
	        // Groups with a null type are skipped along with type 3.
	        for(BpubContextGroup curbpubContextGroup : bpubGroupList){
	        	
	        	// group type 3 is left out of the list
	        	if (curbpubContextGroup.getGroupType() != null)
	                if (curbpubContextGroup.getGroupType().longValue() != 3L){
	                rtnObj.add(ObjCopyUtil.copyObj(curbpubContextGroup));
	        	}
	        	
	        }
	        return rtnObj;
	    }

	  public  ArrayList<ExportStyleGroupDTO> getStyleGroupList(Bsession bs) throws Exception {
	        
		  	ArrayList<BstyleMapGroup> bstyleMapGroupList = new ArrayList<BstyleMapGroup>();
	        ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
	        bstyleMapGroupList = (ArrayList<BstyleMapGroup>)pubf_.getStyleMapGroupList(bs);
	        
	        for(BstyleMapGroup curbStyleMapGroup : bstyleMapGroupList){
	        	
	        	rtnObj.add(ObjCopyUtil.copyObj(curbStyleMapGroup));
	        	
	        }
	        return rtnObj;
	    }

	  /**
	   * Returns a one-element list. A null id throws InvalidParamException and an unknown one
	   * throws ObjNotFoundException.
	   */
	  public  ArrayList<ExportStyleGroupDTO> getStyleGroupList(Long styleMapGroupId, Bsession bs) throws Exception {
		  	ArrayList<BstyleMapGroup> bstyleMapGroupList = new ArrayList<BstyleMapGroup>();
	        ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
	        if(styleMapGroupId != null){
	        	BstyleMapGroup bObj = pubf_.getStyleMapGroup(styleMapGroupId,bs);
	        	if(bObj == null)
	        		throw new ObjNotFoundException("Export Style Map Group", styleMapGroupId);
	        	rtnObj.add(ObjCopyUtil.copyObj(bObj));
	        	
	        }
	        else
	        	throw new InvalidParamException("styleMapGroupId "+styleMapGroupId+" is invalid");
	        
	        return rtnObj;
	    }

	  /**
	   * Always stores a new group. A null result from the store throws InvalidParamException.
	   */
	  public void storeStyleMapGroupBy(ExportStyleGroupDTO styleMapGroup, Bsession bs) throws Exception{

				  //Convert the ExportStyleGroupDTO object to a BstyleMapGroup object
				  BstyleMapGroup styleGroup = new BstyleMapGroup();				  
				  DtoCopyUtil.copyObj(styleMapGroup, styleGroup,bs);
				  
				  //Clear the id so a new group is stored even if the request carried one
				  styleGroup.setStyleMapGroupId(null);
				  
				  BstyleMapGroup storedObj = pubf_.storeStyleMapGroup(styleGroup, bs);
				  if(storedObj== null)
					  throw new InvalidParamException("could not store StyleMapGroup");

	  }

	  /**
	   * Loads the existing group for this id, copies the DTO fields onto it and stores it. A
	   * missing group throws InvalidParamException rather than ObjNotFoundException.
	   */
	  public void updateStyleMapGroupBy(ExportStyleGroupDTO styleMapGroup, long styleMapId, Bsession bs) throws Exception{

				  BstyleMapGroup bStyleMapGroup = new BstyleMapGroup();
				  
				  bStyleMapGroup = pubf_.getStyleMapGroup(Long.valueOf(styleMapId),bs);
				  
		          if (bStyleMapGroup == null)
		        	  throw new InvalidParamException("StyleMapGroup does not exist for id "+styleMapId);
		          
		          DtoCopyUtil.copyObj(styleMapGroup, bStyleMapGroup,bs);
		          
				  
				  BstyleMapGroup storedObj = pubf_.storeStyleMapGroup(bStyleMapGroup, bs);
				  if(storedObj== null)
					  throw new InvalidParamException("could not store StyleMapGroup");

	  }

	  /**
	   * Returns the list the facade's delete gives back. An unknown id throws
	   * InvalidParamException.
	   */
	  public ArrayList<String> deleteStyleMapGroupById(long styleMapGroupId, Bsession bs) throws Exception{
				  
				  BstyleMapGroup bStyleMapGroup = pubf_.getStyleMapGroup(Long.valueOf(styleMapGroupId),bs);
				  ArrayList<String> rtnObj = new ArrayList<String>();
		          if (bStyleMapGroup != null)
		          {
					  rtnObj = (ArrayList<String>)pubf_.deleteStyleMapGroup(bStyleMapGroup,bs);
					  return rtnObj;
		          }
				  else
					  throw new InvalidParamException("Could not delete export styleMap group");
						

	  }

	  /**
	   * The false flag is passed to the facade as it stands, and each map is copied to a DTO in
	   * the order returned.
	   */
	  public  ArrayList<ExportStyleMapDTO> getStyleMapList(Bsession bs) throws Exception {
	        
		  	ArrayList<BstyleMap> bstyleMapList = new ArrayList<BstyleMap>();
	        ArrayList<ExportStyleMapDTO> rtnObj = new ArrayList<ExportStyleMapDTO>();
	        bstyleMapList = (ArrayList<BstyleMap>)pubf_.getStyleMapList(false, bs);
	        
	        for(BstyleMap curbStyleMap : bstyleMapList){
	        	
	        	rtnObj.add(ObjCopyUtil.copyObj(curbStyleMap));
	        	
	        }
	        return rtnObj;
	    }

	/**
	 * Gets a specified Export style Map
	 *
	 * @param styleMapId  the input styleMapId
	 * @return DTO Object with ArrayList model Objects
	 * @throws Exception
	 */
	public ArrayList<ExportStyleMapDTO> getStyleMapById(Long styleMapId, Bsession bs) throws Exception{
		ArrayList<ExportStyleMapDTO>objList = new ArrayList<ExportStyleMapDTO>();
		ArrayList<ExportStyleMapDTO>rtnObj = new ArrayList<ExportStyleMapDTO>();
		// A null id is an invalid parameter and an unknown id is not found; on success the list
		// holds exactly one style map.
		if(styleMapId != null) {
			BstyleMap bObj = pubf_.getStyleMap(styleMapId, bs);
			if(bObj == null){
				throw new ObjNotFoundException("Export Style Map ", styleMapId);
			}
			rtnObj.add(ObjCopyUtil.copyObj(bObj));
			return rtnObj;
		}
		else{
			throw new InvalidParamException("styleMapId " + styleMapId + " is invalid");
		}
	}

    /**
     * Store a new styleMap in the styleMapgroup referenced by the DTO
     *
     * @param styleMapDto  the input styleMap
     * @throws Exception
     */
    public void storeStyleMapBy(ExportStyleMapDTO styleMapDto, Bsession bs) throws Exception{
		BstyleMap styleMap = new BstyleMap();
		BstyleMapGroup bObj = pubf_.getStyleMapGroup(styleMapDto.getBstyleMapGroupId(), bs);
		DtoCopyUtil.copyObj(styleMap, styleMapDto, bs);
		// The id is cleared after copying so that storing creates a new style map rather than
		// writing over one named by the DTO.
		styleMap.setStyleMapId(null);
		styleMap.setBstyleMapGroup(bObj);
		
        Long storedObj = pubf_.storeStyleMap(styleMap,new ArrayList(styleMap.getBdesignElements()), bs);
        if(storedObj == null){
            throw new InvalidParamException("could not store StyleMapGroup");
        }
    }

    /**
     * Update the styleMap identified by id, if the styleMap exists
     *
     * @param styleMap
     * @param styleMapId  the input styleMap id
     * @throws Exception
     */
    public void updateStyleMapBy(ExportStyleMapDTO styleMap, long styleMapId, Bsession bs) throws Exception{
		BstyleMap bStyleMap =  new BstyleMap();
		bStyleMap = pubf_.getStyleMap(styleMapId, bs);
		if(bStyleMap == null){
			throw new InvalidParamException("StyleMap does not exist for id " + styleMapId);
		}
		DtoCopyUtil.copyObj(bStyleMap, styleMap, bs);
		Long storedObj = pubf_.storeStyleMap(bStyleMap,new ArrayList(bStyleMap.getBdesignElements()), bs);
		// Update treats both null and 0 as a failed store, while create checks only for null.
		if((storedObj == null) || (storedObj == 0)){
			throw new InvalidParamException("could not store StyleMap");
		}
    }

	/**
	 * Delete styleMap id
	 * @param styleMapId the input styleMap id
	 * @return DTO Object with ArrayList model Objects
	 * @throws Exception
	 */
	public ArrayList<String> deleteStyleMapById(long styleMapId, Bsession bs) throws Exception{
		BstyleMap bStyleMap = pubf_.getStyleMap(styleMapId, bs);
		ArrayList<String> rtnObj = new ArrayList<String>(); 
        if (bStyleMap != null)
        {
		 	rtnObj = (ArrayList<String>)pubf_.deleteStyleMap(bStyleMap.getStyleMapId(), bs);	
			return rtnObj;
        }
        else
        {
			throw new InvalidParamException("Could not delete export styleMap");
		}
    }

	/**
	 * Get export template mapping by the node value
	 * 
	 * @param pubContextId
	 * @param codeValue
	 * @param rootInd
	 * @param detail
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ExportTemplateMappingDTO> getExportTemplateMappingList(Long pubContextId, String codeValue,
			boolean rootInd, boolean detail, Bsession bs) throws Exception {
		ArrayList<ExportTemplateMappingDTO> objList = new ArrayList<ExportTemplateMappingDTO>();
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		// The root flag overrides any code value the caller passed.
		if (rootInd) {
			codeValue = "root";
		}
		BpubContextMapping mapping = pubf_.getPubContextMapping(pubContext, codeValue, detail, false, bs);
		// A node without a mapping yields an empty list rather than an exception.
		if (mapping == null) {
			return objList;
		}

		// A default root mapping is returned with no node value, so callers see it as the root
		// rather than as a code set node.
		if ((mapping.getDefaultRootInd() != null) && (mapping.getDefaultRootInd() == 1)) {
			mapping.setCodeSetNodeValue(null);
		}

		ExportTemplateMappingDTO obj = ObjCopyUtil.copyObj(mapping, detail);
		objList.add(obj);

		// Formulas are rewritten to display names only in detail mode, and one publish engine
		// serves every detail row of the mapping.
		if (detail && (obj.getMappingDetailList() != null) && (obj.getMappingDetailList().size() != 0)) {
			CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
			for (ExportTemplateMappingDetailDTO mapDetail : obj.getMappingDetailList()) {
				String formula = this.convertFormulaToDisplayName(pubEngine, mapDetail.getFormula());
				mapDetail.setFormula(formula);
			}
			return objList;
		}
		return objList;
	}

	/**
	 * Converts a formula to its display form using the publish engine
	 * @param pubEngine
	 * @param inFormula
	 * @return
	 * @throws Exception
	 */
	private static String convertFormulaToDisplayName(CatalogPublishEngine pubEngine, String inFormula) throws Exception {
		
		// A null engine or formula is passed back unchanged, so rows without a formula stay null.
		if((pubEngine == null) || (inFormula == null)) {
			return inFormula;
		}
		
		return pubEngine.getDisplayFormula(inFormula);
	}

	public List<String> getExportTemplateMappingPreviewVariableList (Long pubContextId, String vtlString, Bsession bs) throws Exception{
		List<String> objList = null;
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		
		CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
		HashMap<String, String> attrMap = pubEngine.getVariableFromFormula(pubContext, vtlString);
		// No variables in the formula gives null, not an empty list. The names come from a
		// HashMap, so their order is not fixed.
		if ((attrMap == null) || (attrMap.size() == 0)) {
			return null;
		}
		objList = new ArrayList<>(attrMap.keySet());
			
		return objList;
	}

	public ArrayList<String> deletePubContextGroupById(long pubContextGroupId, Bsession bs) throws Exception{
		BpubContextGroup bpubGroup = pubf_.getPubContextGroup(pubContextGroupId, bs);
		ArrayList<String> rtnObj = new ArrayList<String>();
		if (bpubGroup != null)
        {
		 	rtnObj = (ArrayList<String>)pubf_.deletePubContextGroup(bpubGroup, bs);	
			return rtnObj;
        }
        else
        {
			throw new InvalidParamException("Could not delete export template group");
		}
	}

	public String getExportTemplateMappingPreview(Long pubContextId, String vtlString, HashMap<String,String> attrValueMap, Bsession bs) throws Exception {
		String obj = null;
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		
		CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
		
		pubEngine.getVariableFromFormula(pubContext, vtlString);
		
		List<String> retList = pubEngine.getValueForFormula(vtlString, attrValueMap);
		// Only the first evaluated value is returned; null is returned when the engine gives no
		// list.
		if (retList != null) 
			obj = retList.get(0);
		return obj;
	}

	/**
	 * createExportTemplateMapping: Create a map object for the export template 
	 * @param templateId 
	 * @param newObj
	 * @throws Exception
	 */
	public void createExportTemplateMapping(Long templateId, ExportTemplateMappingDTO newObj, Bsession bs) throws Exception {
		
		if (templateId == null) {
			throw new InvalidParamException("Template ID is null");
		}
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		String codeValue = newObj.getCodeValue();
		if (newObj.isRootInd()) {
			codeValue = "root";
		} else {
			// A non-root node must exist in the template's taxonomy code set; the error names that
			// code set.
			BcodeSetDetail code = pf_.getCodeSetDetail(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(), newObj.getCodeValue(), bs);
			if (code == null) {
				throw new InvalidParamException("Code value '" + newObj.getCodeValue() + "' is invalid in code set '" + pubContext.getBcodeSetByTaxonomyCodeSetId().getName() + "'");
			}
		}
		
		// Each node may hold at most one mapping per template, so a second create for the same
		// node is rejected.
		BpubContextMapping mapping = pubf_.getPubContextMapping(pubContext, codeValue, false, false, bs);
		if (mapping != null) {
			throw new InvalidParamException("Mapping (ID=" + mapping.getPubContextMappingId() + ") already exist for node '" + codeValue + "'");
		}
		
		BpubContextMapping bObj = new BpubContextMapping();
		// The id is cleared before copying so the copied entity carries no id and storing makes a
		// new mapping.
		newObj.setTemplateMappingId(null);
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setBpubContext(pubContext);
		// The detail rows are handed to the facade as a separate list, taken from the entity after
		// the DTO copy.
		ArrayList<BpubMappingDetail> detailList = new ArrayList<>(bObj.getBpubMappingDetails());
		bObj = pubf_.storePubContextMapping(pubContext, bObj, detailList, bs);
		// The caller's DTO gets the stored id back, and its detail list is cleared so the response
		// carries no detail rows.
		newObj.setTemplateMappingId(bObj.getPubContextMappingId());
		newObj.setMappingDetailList(null);

	}

	/**
	 * updateExportTemplateMapping: Update a map object for the export template 
	 * @param templateId 
	 * @param newObj
	 * @throws Exception
	 */
	public void updateExportTemplateMapping(Long templateId, Long mappingId, ExportTemplateMappingDTO newObj, Bsession bs) throws Exception {
		
		if (templateId == null) {
			throw new InvalidParamException("Template ID is null");
		}
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		String codeValue = newObj.getCodeValue();
		if (newObj.isRootInd()) {
			codeValue = "root";
		} else {
			BcodeSetDetail code = pf_.getCodeSetDetail(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(), newObj.getCodeValue(), bs);
			if (code == null) {
				throw new InvalidParamException("Code value '" + newObj.getCodeValue() + "' is invalid in code set '" + pubContext.getBcodeSetByTaxonomyCodeSetId().getName() + "'");
			}
		}
		
		// The mapping is found by its node code value, not by mappingId. Moving a mapping to a
		// node that has no mapping throws not found, and moving it onto a node owned by another
		// mapping is rejected below.
		BpubContextMapping bObj = pubf_.getPubContextMapping(pubContext, codeValue, false, false, bs);
	
		if (bObj == null) {
			throw new ObjNotFoundException("Template mapping", mappingId, "Export Template", pubContext.getName());
		}

		if ((bObj!= null) && (bObj.getPubContextMappingId().intValue() != mappingId.intValue())) {
			throw new InvalidParamException("Mapping (ID=" + bObj.getPubContextMappingId() + ") already exist for node '" + codeValue + "'");
		}
		
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setBpubContext(pubContext);
		ArrayList<BpubMappingDetail> detailList = new ArrayList<>(bObj.getBpubMappingDetails());
		bObj = pubf_.storePubContextMapping(pubContext, bObj, detailList, bs);
		newObj.setTemplateMappingId(bObj.getPubContextMappingId());
		newObj.setMappingDetailList(null);

	}

	public ExportTemplateMappingDTO getExportTemplateMappingById(Long templateId, Long mappingId, boolean detail, Bsession bs) throws Exception {
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		BpubContextMapping bObj = pubf_.getPubContextMappingById(templateId, mappingId, detail, bs);
		
		return ObjCopyUtil.copyObj(bObj, detail);
	}

	public void deleteExportTemplateMappingById(Long templateId, Long mappingId, Bsession bs) throws Exception {
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		// Existence is checked first so that a missing mapping is reported as not found rather
		// than left to the delete call.
		BpubContextMapping bObj = pubf_.getPubContextMappingById(templateId, mappingId, false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Template mapping", mappingId);
		}
		
		pubf_.deleteSinglePubContextMapping(pubContext, mappingId, bs);
	}

	public ExportTemplateGroupDTO getPubContextGroupByName(String groupName, Bsession bs) throws Exception {
		BpubContextGroup bpubGroup = pubf_.getPubContextGroup(groupName, bs);
		ExportTemplateGroupDTO rtnObj = new ExportTemplateGroupDTO();
		rtnObj = ObjCopyUtil.copyObj(bpubGroup);
		return rtnObj;
		
	}

	public void storePubContextGroupBy(ExportTemplateGroupDTO pubContextGroup, Bsession bs) throws Exception {
		BpubContextGroup bpubGroup = new BpubContextGroup();
		DtoCopyUtil.copyObj(pubContextGroup, bpubGroup, bs);
		// The id is cleared after the copy so that storing always creates a new group.
		bpubGroup.setPubContextGroupId(null);
		
		BpubContextGroup storedObj = pubf_.storePubContextGroup(bpubGroup,bs);
		if (storedObj == null) {
			throw new InvalidParamException("could not store pubContextGroup");
		}
	}

    public void updatePubContextGroupBy(ExportTemplateGroupDTO pubContextGroup, long pubContextId, Bsession bs) throws Exception
    {  
    	BpubContextGroup bpubGroup = new BpubContextGroup();
    	
    	bpubGroup = pubf_.getPubContextGroup(pubContextId, bs);
    	
    	if (bpubGroup == null) {
    		throw new InvalidParamException("pubContextGroup does not exist for id " + pubContextId);
    	}
    	
    	DtoCopyUtil.copyObj(pubContextGroup, bpubGroup, bs);
    	BpubContextGroup storedObj = pubf_.storePubContextGroup(bpubGroup, bs);
    	if (storedObj == null) {
            throw new InvalidParamException("could not store pubContextGroup");
        }
    }

    /**
     * Returns an empty map for a null or empty id, and null when the repository or its attribute
     * mapping list is missing. Any exception, including a non-numeric id, is logged and swallowed,
     * so the caller gets whatever was collected before the failure. Keys are "<code set name> -
     * <association name>" mapped to the association id as text, e.g. "Color - Shades" -> "12"; a
     * repeated key keeps the last id seen.
     */
    public HashMap<String, String> getDynAssocList(String curRepoId, Bsession bs) {
    	HashMap<String, String> retList = new HashMap<>();
    	if (curRepoId == null || curRepoId.length() == 0) {
    		return retList;
    	}
    	try {
	    	Long masterRepositoryId = new Long(curRepoId);
	    	MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(masterRepositoryId, bs);					
			
	    	if (masterRepositoryObj != null && masterRepositoryObj.getRepositoryFmtAttrMappingList() != null) {
				Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
				BformatAttr battr = null;
				BcodeSet codeSet = null;
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping mapping = iter.next();
					battr = mapping.getBformatAttr();
					codeSet = battr.getBcodeSet();
					// Only attributes that carry both a code set and a dynamic association with an
					// id contribute an entry; all others are skipped silently.
					if (codeSet != null && battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null) {
						retList.put(codeSet.getName() + " - " + battr.getBdynAssoc().getName(),battr.getBdynAssoc().getDynAssocId().toString());
					}
				}
			} else {
				return null;
			}
	    	
    	} catch (Exception ex) {
			// CatalogException keeps its cause chain in nested messages, which carry more than
			// getMessage alone.
			if (ex instanceof CatalogException) 
				getLogger().severe(((CatalogException)ex).getNestedMessages());
			else
				getLogger().severe(ex.getMessage());
		}
		return retList;
    }

	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPage(String rootRepoIdCheck, Long pubContextId, Bsession bs) throws Exception {
		HashMap<String, String> curRepoDynAssocList = new HashMap<String,String>();
		HashMap<String, String> splitFileRepoLinkList = new HashMap<String,String>();
		HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
		ArrayList<Long> rootRepoDynAssocIds = new ArrayList<Long>();
		BpubContextMapRep pcmr = new BpubContextMapRep();
		String rootRepoId = rootRepoIdCheck;
		// For example, "45_7" becomes "45"; an id without an underscore is kept as it is.
		if(rootRepoId.indexOf("_")!=-1){ //Remove suid information in rootRepoId
			rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
		}
		HashMap<String, String> linkedBPubMappingDetailObjMap = new HashMap<String,String>();			
		BpubContext pubContext = new BpubContext();
		pubContext = pubf_.getPubContext(pubContextId, false, bs);
		// Only the first map rep of the template is used, or null when the template has none.
		pcmr = (pubContext.getBpubContextMapReps().iterator().hasNext()? pubContext.getBpubContextMapReps().iterator().next():null);
		
		BmasterRepository rootRepo = null;
		// The repository already attached to the template is reused only when its id matches the
		// requested root; otherwise a lite copy is loaded.
		if (pcmr != null && pcmr.getBmasterRepository().getRepositoryId().toString().equals(rootRepoId)) {
			rootRepo = pcmr.getBmasterRepository();
		}
		if(rootRepo == null) {
			rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
		}
		String curRepoLinkId = "";
		HashMap<String, String> rootRepoDynAssocList = getDynAssocList(rootRepoId, bs);
		if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() >0) {
			// Link ids are the stripped repository id plus "_0", e.g. "45" becomes "45_0". The
			// root entry is listed only when the repository has at least one dynamic association.
			curRepoLinkId = rootRepoId+"_0";
			splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
			splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
			if (pcmr != null && pcmr.getSplitFileInd() != null) {
				pcmr.getSplitFileInd().longValue();
			}
		}

		if(splitFileRepoLinkList.size() > 0) { 
			if(pcmr.getSplitFileInd() != null){
				curRepoLinkId.equals("");
			}
			curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
		} 
		HashMap<String, String> checkBox = new HashMap<String, String>();
		if(pcmr.getSplitFileInd()==null){
			checkBox.put("isChecked", "");
		}else{
			checkBox.put("isChecked", pcmr.getSplitFileInd().toString());
		}
		
		HashMap<String, HashMap<String, String>>rtnObj = new HashMap<String,HashMap<String,String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList",splitFileRepoLinkList);
		rtnObj.put("checkBox",checkBox);
		
		return rtnObj;
	}

	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPagebyRepoId(String rootRepoIdCheck, Bsession bs) throws Exception {
		HashMap<String, String> curRepoDynAssocList = new HashMap<String,String>();
		HashMap<String, String> splitFileRepoLinkList = new HashMap<String,String>();
		HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
		ArrayList<Long> rootRepoDynAssocIds = new ArrayList<Long>();
		String rootRepoId = rootRepoIdCheck;
		if(rootRepoId.indexOf("_")!=-1){ //Remove suid information in rootRepoId
			rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
		}
		HashMap<String, String> linkedBPubMappingDetailObjMap = new HashMap<String,String>();			

		long masterRepoId = Long.valueOf(rootRepoIdCheck);
		BmasterRepository rootRepo = rf_.getMasterRepositoryLite(masterRepoId, bs);
		if(rootRepo == null) {
			rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
		}
		String curRepoLinkId = "";
		HashMap<String, String> rootRepoDynAssocList = getDynAssocList(rootRepoId, bs);
		if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() >0) {
			curRepoLinkId = rootRepoId+"_0";
			splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
			splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
		}

		if(splitFileRepoLinkList.size() > 0) { 
			curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
		} 	
		HashMap<String, HashMap<String, String>>rtnObj = new HashMap<String,HashMap<String,String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList",splitFileRepoLinkList);
		
		return rtnObj;
	}

	/**
	 * Codes are fixed: Prefix 1, Suffix 2, None 0. Keys are localized labels, and the
	 * LinkedHashMap keeps this display order; two labels that translate alike would collapse into
	 * one entry.
	 */
	public HashMap<String, Integer> getFileAliasFormatType(Bsession bs) {
		LinkedHashMap<String, Integer> rtnMap = new LinkedHashMap<String, Integer>();
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.Prefix", bs), 1);
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.Suffix", bs), 2);
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.None", bs), 0);
		return rtnMap;
	}

	public ArrayList<String> getImageTypeCodeList(Bsession bs) throws Exception{
		
		ArrayList<String> imageTypeCodeList = new ArrayList<String>();
		String systemDefined = envMgr.getConfig("dam.varints.attr.name.systemDefined");
		// Falls back to "SystemDefined" when the config key is missing or empty.
		if (systemDefined == null || systemDefined.length()==0) 
	        systemDefined = "SystemDefined";
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			PreparedStatement prepSt = null;
			ResultSet rs = null;
			MasterRepositoryObject damVariantsRepo = null;
			String queryStr = null;
			// Image types come from a DAM_VARIANTS repository only when exactly one exists; none
			// or several gives an empty list.
			List<BmasterRepository> repoList = rf_.getRepositoryListByProfileType("DAM_VARIANTS", bs);
			if (repoList == null || repoList.size() == 0) {
				return imageTypeCodeList; //have no repository defined to return image types
			}
			else if (repoList.size() > 1) {
				return imageTypeCodeList;  //more than one repository defined of DAM_VARIANTS repository type
			}
			else {
				BmasterRepository repo = repoList.get(0);
				damVariantsRepo = rf_.getMasterRepository(repo.getMasterRepositoryId(),bs);
			}

            String variantFmtAttrFName = null;    // variant format attribute F_XXX
            BformatAttr fmtAttr = rdf_.findSpecialFunctionFmtAttr(damVariantsRepo, 36L);

            //if varient type format attribute not present then just return embty list
            if (fmtAttr == null)
                return imageTypeCodeList;
            
            // Column names are "F_" plus the format attribute id, so id 123 gives F_123. The table
            // is "B_SNAPSHOT_" plus the repository id.
            variantFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();

            String nameFmtAttrFName = null;  //name format attribute F_XXX
            fmtAttr = rdf_.findSpecialFunctionFmtAttr(damVariantsRepo, 5L);

            //if name format attribute is not present then just return empty list
            if (fmtAttr == null)
                return imageTypeCodeList;
            
            nameFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();

            // Any query failure is swallowed, so callers get an empty or partly filled list
            // instead of an exception.
            try{
                String tableName = "B_SNAPSHOT_" + damVariantsRepo.getMasterRepository().getRepositoryId();
 
                queryStr = "SELECT distinct " + nameFmtAttrFName + " as " + nameFmtAttrFName + 
                            " FROM " + tableName + " WHERE " + variantFmtAttrFName + "=?";
                prepSt = conn.prepareStatement(queryStr);
                // Only the variant value is bound as a parameter; the column and table names are
                // built from numeric ids.
                prepSt.setString(1, systemDefined);
                
                rs = prepSt.executeQuery();
                while (rs.next()){
                    String typeName = rs.getString(nameFmtAttrFName);
                    imageTypeCodeList.add(typeName);
                }
                
            }
            catch(Exception e){
            }
            finally{
                if (rs != null)
                    rs.close();
                if (prepSt != null)
                    prepSt.close();
                try{
                    if (customConnection != null){ 
                        // The connection is closed through closeIfLocal in every case, and a
                        // failure while closing is ignored.
                        customConnection.closeIfLocal();
                    }
                }catch(Exception ex){
                }
            }
		}catch(Exception e){
		}
        imageTypeCodeList.size();		
		return imageTypeCodeList;
	}

	public ArrayList<String> getImageContextCodeList(Bsession bs) throws Exception{
		
		ArrayList<String> imageContextCodeList = new ArrayList<String>();

		try{
			PreparedStatement prepSt = null;
			ResultSet rs = null;
			MasterRepositoryObject damLinkRepo = null;
			String queryStr = null;

			// Contexts come from a DAM_LINK repository only when exactly one exists; none or
			// several gives an empty list.
			List<BmasterRepository> repoList = rf_.getRepositoryListByProfileType("DAM_LINK", bs);
			if (repoList == null || repoList.size() == 0) {
				return imageContextCodeList; //have no repository defined to return image context
			}
			else if (repoList.size() > 1) {
				return imageContextCodeList;  //more than one repository defined of DAM Link repository type
			}
			else {
				BmasterRepository repo = repoList.get(0);
				damLinkRepo = rf_.getMasterRepository(repo.getMasterRepositoryId(),bs);
			}

            String imageContext = null;  //image context format attribute F_XXX
            BformatAttr fmtAttr = rdf_.findSpecialFunctionFmtAttr(damLinkRepo, 48L);

            //if image context format attribute not present then lets just return embty list
            if (fmtAttr == null)
                return imageContextCodeList;

            imageContext = "F_" + fmtAttr.getFormatAttrId().intValue();
            CustomDbConnection customConnection = null;
            try{
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();

                String tableName = "B_SNAPSHOT_" + damLinkRepo.getMasterRepository().getRepositoryId();
                
                // DISTINCT together with the null filter returns each non-null context value once.
                queryStr = "SELECT distinct " + imageContext + " FROM " + tableName + " where " + imageContext + " is not null";
                prepSt = conn.prepareStatement(queryStr);
                
                rs = prepSt.executeQuery();
                while (rs.next()){
                    String typeName = rs.getString(imageContext);
                    imageContextCodeList.add(typeName);
                }
            }
            catch(Exception e){
            }
            finally{
					if (rs != null)
						rs.close();
					if (prepSt != null)
						prepSt.close();
				try{
					if (customConnection != null)
						customConnection.closeIfLocal();
					}catch(Exception ex){
                    }
            }
		}catch(Exception e){
		}

        imageContextCodeList.size();		
		return imageContextCodeList;
	}

	public ArrayList<String> getImagePriorityCodeList(String pubTypeCode){
		
		ArrayList<String> imagePriorityCodeList = new ArrayList<String>();
		// The result is "1" to "50", preceded by "ALL" for the listed publication type codes, so
		// it holds 50 or 51 entries. A null code never gets "ALL".
		int maxPriority = 50;
		
		if(String.valueOf(1).equals(pubTypeCode) 
				|| String.valueOf(23).equals(pubTypeCode) 
				|| String.valueOf(22).equals(pubTypeCode) 
				|| String.valueOf(11).equals(pubTypeCode) 
				|| String.valueOf(12).equals(pubTypeCode) 
				|| String.valueOf(13).equals(pubTypeCode)){
			imagePriorityCodeList.add("ALL");
		}
		
		for (int i = 1; i <= maxPriority; i++) {
			imagePriorityCodeList.add(String.valueOf(i));
		}

		return imagePriorityCodeList;
	}

	/**
	 * Null beans sort first when ascending and last when descending. Non-null beans must have
	 * non-null labels.
	 */
	private class LabelValueBeanLabelComparator implements Comparator<Object> {

		private boolean isSortOrderAscending = true;

		public LabelValueBeanLabelComparator(boolean isAscending) {
			isSortOrderAscending = isAscending;
		}

        @Override
        public int compare(Object obj1, Object obj2) {
            
            int retValue = 1;
            LabelValueBean lvBean1 = (LabelValueBean) obj1;
            LabelValueBean lvBean2 = (LabelValueBean) obj2;

            if (lvBean1 == null) {
                if (isSortOrderAscending)
                    return -1;
                else
                    return 1;
            } else if (lvBean2 == null) {
                if (isSortOrderAscending)
                    return 1;
                else
                    return -1;
            }
                
            retValue = lvBean1.getLabel().compareTo(lvBean2.getLabel());
            if(retValue == 0)
            	retValue = 1;
            
            if (!isSortOrderAscending) {
                retValue = -retValue;
            }
            
            return retValue;
        }
	}	

	public HashMap<String,ArrayList<String>> getImageContextTypePriority(String pubTypeCode,Bsession bs) throws Exception{
	
		//ImageContextList,ImageTypeList,ImagePriorityList
		HashMap<String, ArrayList<String>> rtnMap= new HashMap<String, ArrayList<String>>();
		
		// Every lookup error is caught inside these methods, so all three keys are always present,
		// each with a list that may be empty.
		rtnMap.put("ImageContextList", getImageContextCodeList(bs));
		rtnMap.put("ImageTypeList", getImageTypeCodeList(bs));
		rtnMap.put("ImagePriorityList", getImagePriorityCodeList(pubTypeCode));
		
		return rtnMap;

	}

	public ImportTemplateDTO getImportTemplateById(Long templateId, Boolean detail, Bsession bs) throws Exception{
		
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj == null){
			// Throws instead of returning null when no template has this id.
			throw new ObjNotFoundException("Import Template",templateId);
		}
		return ObjCopyUtil.copyObj(bObj,detail);
	}

	public List<ImportTemplateDTO> getImportTemplateList(String templateName, Boolean detail, Bsession bs) throws Exception{
		
		List<ImportTemplateDTO> objList = new ArrayList<ImportTemplateDTO>();
		
		if(templateName == null || templateName.length()==0){ //if templateName is empty then return all templates
			
			List<BimportConfig> bObjList = null;
			// detail is unboxed here, so a null value throws NullPointerException. True loads full
			// configs; false loads only root repository detail.
			if(detail)
				bObjList = icf_.getImportConfigList(false, detail, bs);
			else
				bObjList = icf_.getImportConfigListWithOnlyRootRepoDetail(bs);
			
			if(bObjList != null){
				for (BimportConfig bObj : bObjList) {
					ImportTemplateDTO obj = ObjCopyUtil.copyObj(bObj,detail);
					objList.add(obj);
				}
			}
			
		}else{ //if templateName is provided then get only that template
			BimportConfig bObj = icf_.getImportConfig(templateName, bs);
			// A named lookup returns the template only when its type code is null or 0; otherwise
			// the list stays empty.
			if(bObj != null&&(bObj.getTypeCode()==null||bObj.getTypeCode()==0)){
				ImportTemplateDTO obj = ObjCopyUtil.copyObj(bObj,detail);
				objList.add(obj);
			}
		}
		
		return objList;
	}

	public ImportTemplateNodeDTO getImportTemplateNodeTree(Long templateId,Bsession bs)throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj == null){
			// Throws instead of returning null when no template has this id.
			throw new ObjNotFoundException("Import",templateId);
		}
		
		if(bObj.getBimportConfigDetails()==null||bObj.getBimportConfigDetails().size()==0)
			return null;
		
		BmasterRepository rootRepo = null; //starting repository of the selected import template
		for(BimportConfigDetail cfgDetail:bObj.getBimportConfigDetails()){
			// Only the first detail whose start indicator is exactly 1 becomes the root, while the
			// tree builder treats any positive indicator as root.
			if(cfgDetail.getStartRepositoryInd()!=null&&cfgDetail.getStartRepositoryInd()==1){
				rootRepo = cfgDetail.getBmasterRepository();
				break;
			}
			
		}
		
		if(rootRepo==null)
			return null;
		
		TemplateCustomLinkrelObj templateRootLinkrelObj = new TemplateCustomLinkrelObj(bs, rootRepo, null, true, false, bObj, null); 
		// The marking below only selects descendants, so the root has to be selected here.
		templateRootLinkrelObj.setSelected(true); //make the root selected to be in line with the node process logic
		
		TemplateCustomImportCfgObj templateCustomImportCfgObj = new  TemplateCustomImportCfgObj(bObj,bs);
		templateCustomImportCfgObj.setTemplateRootRepoLinkObj(templateRootLinkrelObj); //set root repositor as TemplateCustomLinkrelObj
		
		HashMap<String,BimportConfigLink> linkPathToImportConfigLinkObjMap = new HashMap<String,BimportConfigLink>(); //import config link
		
		ImportLinkrelNode linkRelRoot = this.buildImportLinkRelTree(templateCustomImportCfgObj,bs); //link tree of the selected import
		
		// Returns null when the template has no details, no root repository, or no link tree.
		if(linkRelRoot!=null
				&&templateCustomImportCfgObj.getTemplateRootRepoLinkObj()!=null){
			
			//recursively populate template custom link object tree to find out all nodes in template tree that should be selected
			markImportTemplateNode(linkRelRoot, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), linkPathToImportConfigLinkObjMap);
			
			if(templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap()!=null){
				// The root repository's detail is stored under "0:" plus its repository id, so
				// repository id 7 gives the key "0:7".
				BimportConfigDetail importDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:"+rootRepo.getRepositoryId());
				BimportConfigLink rootLink = new BimportConfigLink();
				rootLink.setBimportConfigDetail(importDetail); //make startRepositoryInd available
				templateRootLinkrelObj.setLinkRel(rootLink);
			}
			
			return ObjCopyUtil.copyObj(templateRootLinkrelObj);
		}
		
		return null;
	}

	/**
	 * Compare the template link tree with the import custom link object tree.
	 * find out all nodes in the template link tree that should be selected.
	 * 
	 * @param linkNode
	 * @param uiNode
	 * @param linkPathToImportConfigLinkObjMap
	 */
	private void markImportTemplateNode(ImportLinkrelNode linkNode,TemplateCustomLinkrelObj uiNode,HashMap<String,BimportConfigLink> linkPathToImportConfigLinkObjMap){
		
		if(linkNode==null||linkNode.getLinkNodeList()==null||linkNode.getLinkNodeList().size()==0)
			return;
		
		// There is nothing to match when the UI node has neither child nor parent nodes.
		if(uiNode==null||((uiNode.getChildNodeMap()==null||uiNode.getChildNodeMap().size()==0)&(uiNode.getParentNodeMap()==null||uiNode.getParentNodeMap().size()==0)))
			return;
		
		Iterator<ImportLinkrelNode> iter = linkNode.getLinkNodeList().iterator();
		while(iter.hasNext()){
			ImportLinkrelNode curLinkNode = iter.next();
			// A null link path ends the scan of all remaining children of linkNode, not just this
			// one.
			if(curLinkNode.getLinkPath()==null)
				break;
			
			// Matching is by link path only. The parent map is searched before the child map, and
			// only the first match is selected, given the link, pointed back to uiNode and walked
			// recursively.
			boolean found = false;
			if(uiNode.getParentNodeMap()!=null){
				Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getParentNodeMap().values().iterator();
				while(uiIter.hasNext()){
					TemplateCustomLinkrelObj curUiNode = uiIter.next();
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())){
						curUiNode.setSelected(true);
						curUiNode.setLinkRel(curLinkNode.getLinkrel());
						curUiNode.setPrevNode(uiNode);
						linkPathToImportConfigLinkObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
						found = true;
						markImportTemplateNode(curLinkNode,curUiNode,linkPathToImportConfigLinkObjMap);
						break;
					}
				}
			}
			if(!found){
				if(uiNode.getChildNodeMap()!=null){
					Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
					while(uiIter.hasNext()){
						TemplateCustomLinkrelObj curUiNode = uiIter.next();
						if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())){
							curUiNode.setSelected(true);
							curUiNode.setLinkRel(curLinkNode.getLinkrel());
							curUiNode.setPrevNode(uiNode);
							linkPathToImportConfigLinkObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
							markImportTemplateNode(curLinkNode,curUiNode,linkPathToImportConfigLinkObjMap);
							break;
						}
					}
				}
			}
		}
	
	  
	}

	/**
	 * Build a ImportLinkrelNode tree of the received importCfgObj
	 * 
	 * @param templateCustomImportCfgObj -- import template object
	 * @param bs
	 * @return tree root node
	 * @throws Exception
	 */
	private ImportLinkrelNode buildImportLinkRelTree(TemplateCustomImportCfgObj templateCustomImportCfgObj,Bsession bs)throws Exception{
		
		if(templateCustomImportCfgObj.getImportConfig()==null)
			return null;
		
		if(templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap()==null)
				return null;	
		

		
		// pick up import config details
		Iterator<BimportConfigDetail> iter = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().values().iterator();
		BimportConfigDetail icDetail = null;
		BimportConfigLink icLink = null;
		BmasterRepository rootRepo = null;
		ArrayList<BimportConfigLink> selImportCfgLinkList = new ArrayList<BimportConfigLink>(); //list of import config link
		
		
		while(iter.hasNext()){
			icDetail = iter.next();
			// If several details carry a positive start indicator, the last one iterated becomes
			// the root.
			if(icDetail.getStartRepositoryInd()!=null&&icDetail.getStartRepositoryInd()>0){ //root repository
				rootRepo = icDetail.getBmasterRepository();
				icLink = null;
			}else{
				// A non-root detail must have at least one link. Only the first is used, and its
				// relationship is reloaded through RepositoryLinkFacade before the tree is built.
				icLink = icDetail.getBimportConfigLinks().iterator().next(); //only need the top one, should has only one
				
				//fill link relationship
				BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(icLink.getBlinkRelationship().getLinkRelationshipId(), true, bs);
				icLink.setBlinkRelationship(linkRelationship);
				selImportCfgLinkList.add(icLink);
			}
		}
		
		ImportLinkrelNode rootNode = new ImportLinkrelNode();
		if(rootRepo!=null){
			MasterRepositoryObject repo = RepositoryFacade.getInstance().getMasterRepository(rootRepo.getRepositoryId(), bs);
			rootNode.setLinkedRepo(repo);
		}
		
		
		Set<BimportConfigLink> linkRelLeft = new HashSet<BimportConfigLink>();
		Set<BimportConfigLink> ListToProcess = new HashSet<BimportConfigLink>(selImportCfgLinkList);
		
		// Loop here in case we have non-trivial tree structure but the list could not be ordered
		// in a way to conform natural creation order.  I.e. some list elements reference some other
		// elements that are not created yet.
		
		while(true) { 
			Iterator<BimportConfigLink> iter2 = ListToProcess.iterator();			
			while(iter2.hasNext()) {
				BimportConfigLink curIcLink = iter2.next();
				// addNodeToTree() should return true, otherwise, probably we have some inconsistent data in the database
				boolean found = this.addNodeToTree(rootNode, curIcLink,bs);
				if(!found) {
					linkRelLeft.add(curIcLink);
				}
			}
			
			// Stop when everything is placed or when a pass places nothing, so the loop always
			// ends; links that can never be attached are left out of the tree.
			if((linkRelLeft.size()==0)||(linkRelLeft.size()==ListToProcess.size())) {
				break; // we are done
			}
			else { // otherwise we need loop again
				ListToProcess = linkRelLeft;
				linkRelLeft = new HashSet<BimportConfigLink>();
			}
			
		}
        
		return rootNode;
	}

	/**
	 * Add the node represented by 'icLinkToAdd' to the linkrel tree by attaching it to a node in 
	 * the received linkrel tree.
	 * 
	 * @param curNode -- current linkrel node in the linkrel tree
	 * @param icLinkToAdd -- import config link to be add into the linkrel tree as node
	 * @return whether the node is added to tree succesfully
	 * @throws Exception
	 */
	private boolean addNodeToTree(ImportLinkrelNode curNode, BimportConfigLink icLinkToAdd, Bsession bs) throws Exception {
		
		boolean found = false;
		if(curNode == null || icLinkToAdd == null)
			return found;

		BlinkRelationship linkRelationship = icLinkToAdd.getBlinkRelationship();
        
		//get the repository according to icLinkToAdd and curNode
		MasterRepositoryObject repo = RepositoryDataFacade.getInstance().getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepo(),bs);
		
		if(repo != null){ //if found map to curNode
			ImportLinkrelNode newNode = new ImportLinkrelNode();
            
			// The link path is the comma-joined chain of link relationship ids. A relationship
			// with id 34 under a node with path "12" gets "12,34"; under a parent with no path it
			// gets just "34".
			newNode.setLinkRelationship(icLinkToAdd.getBlinkRelationship());
			newNode.setLinkedRepo(repo);
			newNode.setLinkrel(icLinkToAdd);
            
			//build the link path from the parent node's link path
			if(linkRelationship != null)
				if(curNode.getLinkPath() == null)
					newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString());					
				else	
					newNode.setLinkPath(curNode.getLinkPath()+","+linkRelationship.getLinkRelationshipId());
			else{
				// markImportTemplateNode stops scanning a sibling list when it reaches a node with
				// a null path.
				newNode.setLinkPath(null); //set null to break immediately
			}


			curNode.getLinkNodeList().add(newNode);
			found = true;
		}else{
			List<ImportLinkrelNode> children = curNode.getLinkNodeList();
			// A leaf that cannot take the link reports failure, so the caller tries the next
			// sibling or defers the link to a later pass.
			if(children.size()==0)
				return false;
			Iterator<ImportLinkrelNode> it = children.iterator();
			while (it.hasNext()) {				
				ImportLinkrelNode child = it.next();
				found = this.addNodeToTree(child, icLinkToAdd,bs); //search the link rel tree to find the position to add current icLinkToAdd
				if(found)
					break;
			}        		     
		}

		return found; 
	}	

  public void createImportTemplate(ImportTemplateBasicDTO newObj, Long repositoryId, Bsession bs) throws Exception {
		
		if(newObj==null || null==newObj.getName() || newObj.getName().length()==0){
			throw new InvalidParamException("Template name is null");
		}
		
		if(newObj.getTypeCode()==null){
			throw new InvalidParamException("Template type is null");
		}
		
		if(repositoryId==null){
			throw new InvalidParamException("Repository ID is null");
		}
		
		MasterDetailObject mdo = rf_.getMasterDetail(repositoryId, bs);
		if(null == mdo){
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		BimportConfig bObj = new BimportConfig();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is cleared so the store creates a new record.
		bObj.setImportConfigId(null);
		
		
		BimportConfigDetail configDetail = new BimportConfigDetail();
		configDetail.setBmasterRepository(mdo.getMasterRepository());
		// A new template starts with one detail: the given repository as root, at import order 0.
		configDetail.setStartRepositoryInd(1L);
		configDetail.setImportOrderNum(0L);
		bObj.setBimportConfigDetails(new HashSet<BimportConfigDetail>());
		bObj.getBimportConfigDetails().add(configDetail);
		icf_.storeImportConfig(bObj, bs);
		// The generated id is passed back to the caller through the DTO.
		newObj.setTemplateId(bObj.getImportConfigId());
	}

	public void updateImportTemplate(Long templateId, ImportTemplateBasicDTO newObj, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(null == bObj){
			throw new ObjNotFoundException("Import Template", templateId);
		}
		
		if(newObj.getName()==null || newObj.getName().length()==0){
			throw new InvalidParamException("Template name is null");
		}
		
		if(newObj.getTypeCode()==null){
			throw new InvalidParamException("Template type is null");
		}else if(bObj.getTypeCode()!=null && newObj.getTypeCode().longValue()!=bObj.getTypeCode().longValue()){
			throw new InvalidParamException("Template type cannot be changed");
		}
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id from the path is set again after the copy, so the stored record keeps it whatever
		// the copy set.
		bObj.setImportConfigId(templateId);
		icf_.storeSimpleImportConfig(bObj, bs);

	}

	public void deleteImportTemplateById(Long templateId, Bsession bs) throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		// The lookup first makes a missing template raise ObjNotFoundException before anything is
		// deleted.
		if(null == bObj){
			throw new ObjNotFoundException("Import Template", templateId);
		}
		
		icf_.deleteImportConfig(templateId, bs);
		
		
	}

	public boolean updateImportTemplateNodeTree(Long templateId,	ImportTemplateNodeDTO newObj, Bsession bs) throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj==null){
			getLogger().severe("No importConfig found for the id:" + templateId);
	        throw new ObjNotFoundException("Import", templateId);
		}
		
		if(bObj.getBimportConfigDetails()==null || bObj.getBimportConfigDetails().size()==0){
			getLogger().severe("No importConfigDetail object found");
	        throw new Exception("No importConfigDetail object found");
		}
		
		BmasterRepository rootRepo = null;
        // The first detail with start indicator 1 is the root of the tree.
        for (Iterator i=bObj.getBimportConfigDetails().iterator(); i.hasNext();) {
          BimportConfigDetail cfgDetail = (BimportConfigDetail)i.next();
          if ((cfgDetail.getStartRepositoryInd() != null) && (cfgDetail.getStartRepositoryInd().intValue() == 1)) {
            rootRepo = cfgDetail.getBmasterRepository();
            break;
          }
        }
        
        if(rootRepo==null){
        	getLogger().severe("No rootRepo found");
            throw new Exception("No rootRepo found");
        }
        
        TemplateCustomLinkrelObj templateRootLinkrelObj = new TemplateCustomLinkrelObj(bs, rootRepo, null, true, false, bObj, null);
        templateRootLinkrelObj.setSelected(true);

        TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(bObj, bs);
        templateCustomImportCfgObj.setTemplateRootRepoLinkObj(templateRootLinkrelObj);
        
            if (templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap() != null) {
              // The root detail is keyed "0:" plus the root repository id, matching the key built
              // in the update step.
              BimportConfigDetail importDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:" + rootRepo.getRepositoryId());

              BimportConfigLink rootLink = new BimportConfigLink();
              rootLink.setBimportConfigDetail(importDetail);

              templateRootLinkrelObj.setLinkRel(rootLink);
            }
         
            ArrayList<String> scanedImportConfigNodeComdIdList = new ArrayList<String>();
            ArrayList<String> selectedImportConfigNodeComdIdList = new ArrayList<String>();

        // Selection state is cleared before the scan, so only the nodes in this request count as
        // selected.
        templateCustomImportCfgObj.clearSortedSelRepoCombIdList();
        templateCustomImportCfgObj.getCheckboxValueMap().clear();

          scanUpdateImportConfigDetailLinkColoumInfo(newObj, null, templateCustomImportCfgObj, bs, scanedImportConfigNodeComdIdList, selectedImportConfigNodeComdIdList);
          
          StringBuffer errBuf = new StringBuffer();
          // Nothing is stored unless validation passes; on failure the collected messages are
          // thrown, so this method never returns false.
          boolean validFlag = doValidateTemplateImportConfig(templateCustomImportCfgObj, errBuf, bs);

          if (validFlag) {
            boolean isCopyForImport = false;
            storeTemplateImportConfig(templateCustomImportCfgObj, isCopyForImport,bs);
            return true;
          }

          getLogger().severe("Validate ImportTemplateNodeTree failed, the error message: "+errBuf.toString());
          throw new Exception("Validate ImportTemplateNodeTree failed, the error message: "+errBuf.toString());
		
	}

    private void scanUpdateImportConfigDetailLinkColoumInfo(ImportTemplateNodeDTO newObj, Long prevLinkId, TemplateCustomImportCfgObj templateCustomImportCfgObj, Bsession bsession, ArrayList<String> scanedImportConfigNodeComdIdList, ArrayList<String> selectedImportConfigNodeComdIdList) throws Exception
    {
      String comdId = "";
      boolean isRoot = false;

      if (newObj.getLinkId() == null) {
        isRoot = true;
      }

      if ((isRoot) || (newObj.getLinkId() != null)) {
        if (!isRoot) {
          comdId = newObj.getLinkId() + ":" + newObj.getRepoName();
          if (newObj.isSelected()) {
            selectedImportConfigNodeComdIdList.add(comdId);
          }
        }
        else {
          // The root is always treated as selected; scan ids use the repository name, unlike the
          // repository ids used in the maps.
          comdId = "0:" + newObj.getRepoName();
          selectedImportConfigNodeComdIdList.add(comdId);
        }
      }

      scanedImportConfigNodeComdIdList.add(comdId);

      // Unselected nodes are recorded as scanned, but neither they nor their children are applied.
      if (!newObj.isSelected())
        return;
      updateImportLinkDetailColumnData(newObj, prevLinkId, templateCustomImportCfgObj, bsession);

      ArrayList linkedNodeList = newObj.getLinkedNodeList();
      if ((linkedNodeList == null) || (linkedNodeList.size() <= 0)) {
        return;
      }

      ImportTemplateNodeDTO linkedNode = null;
      Iterator linkedNodeIter = linkedNodeList.iterator();

      while (linkedNodeIter.hasNext()) {
        linkedNode = (ImportTemplateNodeDTO)linkedNodeIter.next();

        // Unselected children are skipped outright and are not even added to the scanned list.
        if (!linkedNode.isSelected())
          continue;
        // The current node's link id becomes the child's previous link id; for the root this is
        // null.
        scanUpdateImportConfigDetailLinkColoumInfo(linkedNode, newObj.getLinkId(), templateCustomImportCfgObj, bsession, scanedImportConfigNodeComdIdList, selectedImportConfigNodeComdIdList);
      }
    }

    private void updateImportLinkDetailColumnData(ImportTemplateNodeDTO curNodeObj, Long nodePrevLinkId, TemplateCustomImportCfgObj templateCustomImportCfgObj, Bsession bsession)
    throws Exception
    {
      // Columns created in this call get negative ids counting down from the negated clock, e.g.
      // -T, -T-1, -T-2, so each stays distinct within one call.
      long newId = -System.currentTimeMillis();

      boolean repositoryReplacementFlag = false;
      if ((templateCustomImportCfgObj != null) && (templateCustomImportCfgObj.getImportConfig().getRepositoryReplacementInd() != null) && (templateCustomImportCfgObj.getImportConfig().getRepositoryReplacementInd().longValue() == 1L))
      {
        repositoryReplacementFlag = true;
      }

      String repoName = curNodeObj.getRepoName();
      BmasterRepository repoObj = RepositoryFacade.getInstance().getMasterRepository(repoName, bsession);
      String repoId = repoObj.getRepositoryId().toString();

      BimportConfigDetail icDetail = null;
      String combId = "";

      // A node without a link id is the root; its combined id is "0:" plus the repository id, e.g.
      // "0:42".
      if (curNodeObj.getLinkId() == null) {
        combId = "0:" + repoId;
        templateCustomImportCfgObj.getSortedSelRepoCombIdList().add(combId);
        icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
        if (icDetail == null) {
          icDetail = new BimportConfigDetail();
          icDetail.setImportConfigDetailId(new Long(-System.currentTimeMillis()));
          icDetail.setBimportConfig(templateCustomImportCfgObj.getImportConfig());

          try {
            icDetail.setBmasterRepository(repoObj);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().put(combId, icDetail);
        }
        icDetail.setShortName(curNodeObj.getShortName());
        icDetail.setStartRepositoryInd(new Long(1L));
        icDetail.setInactiveStatusValue(curNodeObj.getInactiveStatusValue());
        templateCustomImportCfgObj.getSelCombIdToRepoObjMap().put(combId, icDetail.getBmasterRepository());
      }
      else {
        // Linked nodes use "linkId:repositoryId", e.g. "7:42", so the same repository reached
        // through two links gets two entries.
        combId = curNodeObj.getLinkId().toString() + ":" + repoId;
        templateCustomImportCfgObj.getSortedSelRepoCombIdList().add(combId);
        templateCustomImportCfgObj.getCheckboxValueMap().put(curNodeObj.getLinkId().toString(), "1");

        String tmpPrevLinkId = "";
        if (nodePrevLinkId != null) {
          tmpPrevLinkId = nodePrevLinkId.toString();
        }

        boolean isParentRepo = false;

        // A link already in the template is reused; otherwise a new link and detail pair is built
        // and registered in every lookup map.
        BimportConfigLink icLink = templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId);
        BlinkRelationship link = null;
        icDetail = null;

        if (icLink == null) {
          icLink = new BimportConfigLink();
          icLink.setImportConfigLinkId(new Long(-System.currentTimeMillis()));

          link = RepositoryLinkFacade.getInstance().getLinkRelationship(curNodeObj.getLinkId(), bsession);
          if(link==null){
        	  throw new ObjNotFoundException("Link", curNodeObj.getLinkId());
          }
          icLink.setBlinkRelationship(link);

          if (link.getBmasterRepository().getRepositoryId().toString().equals(repoId)) {
            isParentRepo = true;
          }

          templateCustomImportCfgObj.getLinkRelationIdToLinkRelationObjMap().put(curNodeObj.getLinkId().toString(), link);

          icDetail = new BimportConfigDetail();
          icDetail.setImportConfigDetailId(new Long(-System.currentTimeMillis()));
          icDetail.setBimportConfig(templateCustomImportCfgObj.getImportConfig());
          icDetail.setBmasterRepository(repoObj);
          
          templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().put(combId, icDetail);

          HashSet linkSet = new HashSet();
          ArrayList linkList = new ArrayList();
          linkList.add(icLink);
          linkSet.addAll(linkList);
          icDetail.setBimportConfigLinks(linkSet);

          icLink.setBimportConfigDetail(icDetail);
          templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().put(combId, icLink);
          templateCustomImportCfgObj.getSelCombIdToRepoObjMap().put(combId, icDetail.getBmasterRepository());
          templateCustomImportCfgObj.getCheckboxValueMap().put(curNodeObj.getLinkId().toString(), "1");
        }
        else
        {
          link = icLink.getBlinkRelationship();

          if (link.getBmasterRepository().getRepositoryId().toString().equals(repoId)) {
            isParentRepo = true;
          }

          // A known link must already have its detail under the same combined id.
          icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
          if (icDetail == null) {
        	  getLogger().severe("ImportCfgDetail object not found for the combId: "+combId );
              throw new Exception("ImportCfgDetail object not found for the combId: "+combId);
          }
        }

        // Only the root detail carries start indicator 1; every linked detail is reset to 0.
        icDetail.setStartRepositoryInd(new Long(0L));
        icDetail.setInactiveStatusValue(curNodeObj.getInactiveStatusValue());

        // When the link's own repository is this node's repository, the link points back to this
        // node's detail as its parent.
        if (isParentRepo)
        {
          icLink.setParentIcdId(icDetail.getImportConfigDetailId());
        } else {
          BimportConfigDetail parentIcDetail = null;

          if ((tmpPrevLinkId != null) && (!tmpPrevLinkId.equals("")))
            parentIcDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkId(tmpPrevLinkId);
          else {
            // With no previous link id (a child of the root), the parent is the root detail.
            parentIcDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:" + templateCustomImportCfgObj.getRootRepoId().toString());
          }

          if (parentIcDetail != null) {
            icLink.setParentIcdId(parentIcDetail.getImportConfigDetailId());
          }
        }

        // A blank short name falls back to the repository name and is written back into the DTO.
        if ((curNodeObj.getShortName() == null) || (curNodeObj.getShortName().length() == 0)) {
          curNodeObj.setShortName(repoObj.getName());
        }

        icDetail.setShortName(curNodeObj.getShortName());
        icLink.setShortName(curNodeObj.getShortName());

      }

      if (icDetail != null) {
        HashMap fmtAttrMap = templateCustomImportCfgObj.getFormatAttrMap(repoObj.getRepositoryId());
        // The cached format attributes are used first, and the database is read only when that
        // cache is empty.
        if ((fmtAttrMap == null) || (fmtAttrMap.size() <= 0)) {
          fmtAttrMap = templateCustomImportCfgObj.getFormatAttrMapFromDB(repoObj.getRepositoryId(), bsession);
        }

        ArrayList templateAttrList = curNodeObj.getTemplateAttrList();

        HashMap<String, HashMap<String, BimportConfigColumn>> combIdToImportConfigColumnObjMapMap = templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap();

        if ((templateAttrList != null) && (templateAttrList.size() > 0))
        {
          HashMap fmtAttrIdToImportConfigColumnObjMap = templateCustomImportCfgObj.getfmtAttrIdToImportConfigColumnObjMap(combId);

          if (fmtAttrIdToImportConfigColumnObjMap == null) {
            fmtAttrIdToImportConfigColumnObjMap = new HashMap();
            combIdToImportConfigColumnObjMapMap.put(combId, fmtAttrIdToImportConfigColumnObjMap);
          }

          String fmtAttrIdStr = null;
          HashMap oldMappedMap = new HashMap();
          Iterator fmtAttrIdIter = fmtAttrIdToImportConfigColumnObjMap.keySet().iterator();
          while (fmtAttrIdIter.hasNext()) {
            fmtAttrIdStr = (String)fmtAttrIdIter.next();
            oldMappedMap.put(fmtAttrIdStr, fmtAttrIdStr);
          }

          Iterator templateAttrIter = templateAttrList.iterator();
          ImportTemplateAttrDTO tempAttrDTO = null;
          BimportConfigColumn icColumn = null;
          Long fmtAttrId = null;
          String srcColName = "";
          String defVal = "";
          Long alternativeKeyInd = null;
          Long overrideOptionInd = null;

          long srcColNameMappedCount = 0L;
          long alternatePkeySeqNum = 1L;

          Long icColumnId = null;
          String icColumnIdStr = null;
          while (templateAttrIter.hasNext()) {
            tempAttrDTO = (ImportTemplateAttrDTO)templateAttrIter.next();

            icColumnIdStr = "";
            icColumnId = tempAttrDTO.getImportTemplateAttrId();
            if (icColumnId != null) {
              icColumnIdStr = icColumnId.toString();
            }

            fmtAttrId = tempAttrDTO.getAttributeId();
            fmtAttrIdStr = fmtAttrId.toString();

            // Existing columns are looked up by the DTO's template attribute id, not by its
            // attribute id; a DTO without that id always gets a new column.
            icColumn = (BimportConfigColumn)fmtAttrIdToImportConfigColumnObjMap.get(icColumnIdStr);

            // Whatever is left in oldMappedMap after the loop was not sent in this request and is
            // dropped below.
            oldMappedMap.remove(icColumnIdStr);

            srcColName = tempAttrDTO.getSourceColumnName();
            defVal = tempAttrDTO.getDefaultValue();
            if (defVal == null) {
              defVal = "";
            }
            alternativeKeyInd = tempAttrDTO.getAlternatePkeyInd();
            overrideOptionInd = tempAttrDTO.getOverrideOptionInd();

            getLogger().fine("srcColName=" + srcColName + " defVal= " + defVal + " alternativeKeyInd = " + alternativeKeyInd);

            if (((srcColName == null) || (srcColName.equals(""))) && ((defVal == null) || (defVal.equals(""))))
            {
              fmtAttrIdToImportConfigColumnObjMap.remove(fmtAttrId);
            }
            else {
              if ((srcColName != null) && (!srcColName.equals(""))) {
                srcColNameMappedCount += 1L;
              }

              if (icColumn == null) {
                icColumn = new BimportConfigColumn();
                icColumn.setImportConfigColumnId(new Long(newId));
                newId -= 1L;

                // A positive attribute id refers to a format attribute; zero or negative is stored
                // as an item state column id instead.
                if (fmtAttrId.longValue() > 0L)
                  icColumn.setBformatAttr((BformatAttr)fmtAttrMap.get(fmtAttrId));
                else {
                  icColumn.setItemStateColumnId(fmtAttrId);
                }

                // New columns are keyed by their own negative id string, so a later lookup by
                // template attribute id can find them.
                fmtAttrIdToImportConfigColumnObjMap.put(icColumn.getImportConfigColumnId().toString(), icColumn);
              }

              icColumn.setSourceColumnName(srcColName);
              icColumn.setDefaultValue(defVal);
              icColumn.setColumnPosition(tempAttrDTO.getColumnPosition());
              // Alternate key numbers are reassigned on every update: flagged attributes get 1, 2,
              // 3 in list order and all others get 0.
              icColumn.setAlternatePkeyInd(new Long(0L));

              if ((alternativeKeyInd != null) && (alternativeKeyInd.longValue() > 0L)) {
                icColumn.setAlternatePkeyInd(new Long(alternatePkeySeqNum));
                alternatePkeySeqNum += 1L;
              }
              // Override is kept only when the template has repository replacement on and the
              // attribute asks for it; otherwise it is cleared.
              icColumn.setOverrideOptionInd(null);

              if (repositoryReplacementFlag
                && (overrideOptionInd != null) && (overrideOptionInd.longValue() == 1L))
              {
                icColumn.setOverrideOptionInd(new Long(1L));
              }

              icColumn.setLanguageExt(null);

              if ((tempAttrDTO.getLanguageExt() != null) && (!tempAttrDTO.getLanguageExt().equals("")))
              {
                icColumn.setLanguageExt(tempAttrDTO.getLanguageExt());
              }
            }
          }
          if (oldMappedMap.size() > 0) {
            Iterator idIterator = oldMappedMap.keySet().iterator();
            while (idIterator.hasNext()) {
              fmtAttrIdStr = (String)idIterator.next();
              fmtAttrIdToImportConfigColumnObjMap.remove(fmtAttrIdStr);
            }
          }
          // Counts only attributes mapped to a source column; attributes that have only a default
          // value are not counted.
          templateCustomImportCfgObj.setRepoMappedColumnCount(combId, new Long(srcColNameMappedCount));
        }
        else {
          // A node without attributes leaves a null column map for its combined id.
          combIdToImportConfigColumnObjMapMap.put(combId, null);
        }
      }
    }

    /**
     * Returns false if any error was appended. Each combination id is processed in the order of
     * getSortedSelRepoCombIdList, and that order is written back as the import order.
     */
    private boolean doValidateTemplateImportConfig(TemplateCustomImportCfgObj templateCustomImportCfgObj, StringBuffer errBuf, Bsession devbsession) 
    {        
    	boolean retFlag = true;
    	// Counts every mapped column across all combinations. This includes columns without a
    	// source column name, since the count is taken before that check.
    	long totalMappedCount = 0l;

        String combId = "";   

        ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
        
        boolean hasKeyMappedFalg = false;
        
        BimportConfigDetail icDetail = null;
        BimportConfigLink icLink = null;
        BimportConfigColumn icColumn = null;
        String linkName = "";
        String targetRepoName = "";
        String targetRepoAttrName = "";
        String uniqStr = "";
        
        BmasterRepository repo = null;
    
        // Keyed by parentRepoId_parentFormatAttrId, for example "12_345". The value is the message
        // reported if that join attribute is never mapped.
        HashMap<String, String> parentRepoIdJoinAttrIdToMsgMap = new HashMap<String, String>(); 
        
    	// Records every target attribute mapped in any selected repository, with keys in the same
    	// form as parentRepoIdJoinAttrIdToMsgMap so the two can be matched.
    	HashMap<String, String> mappedRepoIdAttrIdMap = new HashMap<String, String>(); //key: repoId_formatAttrId
    	
    	// These maps are keyed by repository id, so a repository selected under several
    	// combinations keeps only the last combination written.
    	HashMap<Long, String> mappedRepoIdMap = new HashMap<Long, String>(); //key: repoId, Long
    	HashMap<Long, String> potetialProblemRepoIdToComdIdHashMap = new HashMap<Long, String>(); //key: repoId, Long
    	HashMap<Long, HashMap<String, String>> potetialProblemMappingRepoIdErrHashMap = new HashMap<Long, HashMap<String, String>>(); //key: repoId, Long
    	
        for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
            combId = sortedSelRepoCombIdList.get(i);
            
            icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId); 
            // The import order is the zero-based position in the sorted list.
            icDetail.setImportOrderNum(new Long(i));

            linkName = "";
            // A start repository has no link and is labelled "Root". Every other combination takes
            // its label from the link relationship, or an empty string if it has no link.
            if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
            	linkName = "Root";
            } else {
	            icLink = templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
	            if (icLink != null) {
	            	linkName = icLink.getBlinkRelationship().getName();
	            	
	            		// If the join conditions cannot be read, the exception is only printed,
	            		// and this link then adds no join-attribute requirement.
	            		try {
	            		
	            		//get the join attr for the relationship
	                    Long parentRepoId = icLink.getBlinkRelationship().getBmasterRepository().getRepositoryId();
	                    List<BlinkJoinCondition> linkJoinConditionList = RepositoryLinkFacade.getInstance().getLinkJoinConditionList
	                                           (icLink.getBlinkRelationship().getLinkRelationshipId(), false, devbsession);
	                    if (linkJoinConditionList != null && linkJoinConditionList.size() > 0) {
	                        //parent join has to be mapped
	                        BlinkJoinCondition  linkJoinCond = null;
	                        Iterator<BlinkJoinCondition> linkJoinConditionIter = linkJoinConditionList.iterator();
	                        BformatAttr pFmtAttr = null;
	                        while (linkJoinConditionIter.hasNext()) {
	                        	linkJoinCond = linkJoinConditionIter.next();
	                            pFmtAttr = linkJoinCond.getBformatAttrByParentFormatAttrId();
	                            // Conditions without a parent attribute place no mapping
	                            // requirement on the parent.
	                            if (pFmtAttr == null) { continue; }
	                            		                            
	                            parentRepoIdJoinAttrIdToMsgMap.put(parentRepoId.toString() + "_" + pFmtAttr.getFormatAttrId().toString(), 
	                            		"For the parent repository "
	                            		+ icLink.getBlinkRelationship().getBmasterRepository().getName()
	                            		+ " of the link " + linkName + " the join attribute " + pFmtAttr.getName() + " needs to be mapped.");
	                        } //end while (linkJoinConditionIter.hasNext
	                    } // end if (linkJoinConditionList != null && linkJoinConditionList.size() > 0)
                    
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
	            }
            } //end if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0)
            
            repo = icDetail.getBmasterRepository();            
            targetRepoName = repo.getName();
            if (repo.getBrepositoryGroup() != null && repo.getBrepositoryGroup().getName() != null) {
            	targetRepoName = repo.getBrepositoryGroup().getName() + " - " + repo.getTabName();
            }

            // Check if a target attribute is
            // mapped from multiple columns in the source tables
            // Check to see if the key attributes have been mapped
            hasKeyMappedFalg = false;            
            HashMap<String, String> srcColMappedInfoMap = new HashMap<String, String>();
            HashMap<String, String> srcColErrorMappedInfoMap = new HashMap<String, String>();                         
            HashMap<String, BimportConfigColumn> icColMap = templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap().get(combId);                                                              
            String srcAttrName = "";            
            String multiAttrNames = "";
            String targetAttrLangExt = "";
            ArrayList<BimportConfigColumn> mappedKeyICColumnList = new ArrayList<BimportConfigColumn>();
            if (icColMap != null && icColMap.size() > 0) {
                Iterator<BimportConfigColumn> icColIterator = icColMap.values().iterator();
                while (icColIterator.hasNext()) {
                	icColumn = icColIterator.next();
                	
                	// A column counts as mapped only when it targets an attribute or an item state
                	// column.
                	if ( (icColumn.getBformatAttr() == null) && (icColumn.getItemStateColumnId() == null) ) {
                		continue;
                	}
                	
                	totalMappedCount++;
                	
                	// Any positive alternate key indicator marks the column as part of the key.
                	if ( (icColumn.getAlternatePkeyInd() != null) && (icColumn.getAlternatePkeyInd().longValue() > 0) ) {
                		hasKeyMappedFalg = true;
                		mappedKeyICColumnList.add(icColumn);
                	}
                	                	
                	targetAttrLangExt = icColumn.getLanguageExt();                	
                	targetRepoAttrName = "";
                	if (icColumn.getBformatAttr() != null) {
                		targetRepoAttrName = icColumn.getBformatAttr().getName();
                		mappedRepoIdAttrIdMap.put(repo.getRepositoryId().toString() + "_" + icColumn.getBformatAttr().getFormatAttrId().toString(), "1");
                	} else if (icColumn.getItemStateColumnId() != null) {
                		targetRepoAttrName = icColumn.getItemStateColumnId().toString();
                	}
                	
                	// Identifies one target within this repository, link and language. For
                	// example, "Sku", "Product", "Root" and "en" give "Sku(Product_Root)_en", and
                	// a null language ext gives a trailing "_null".
                	uniqStr = targetRepoAttrName + "(" + targetRepoName + "_" + linkName + ")_" + targetAttrLangExt;
                	
                	// Check to see if more than one attribute has been
                    // mapped. We only allow one
                	srcAttrName = icColumn.getSourceColumnName();
                	// Columns without a source name are still counted above, but they cannot
                	// collide.
                	if (srcAttrName == null || srcAttrName.equals("")) { continue; }
                	
                	// The first source for a target is remembered. Later sources are gathered into
                	// a list, for example A, then B gives "A, B", then C gives "A, B, C".
                	if (srcColMappedInfoMap.get(uniqStr) == null) {
                		srcColMappedInfoMap.put(uniqStr, srcAttrName);
                	} else {
                		multiAttrNames = srcColErrorMappedInfoMap.get(uniqStr);
                		if (multiAttrNames != null && !multiAttrNames.equals("")) {
                			multiAttrNames += ", " + srcAttrName;
                		} else {
                			multiAttrNames = srcColMappedInfoMap.get(uniqStr) + ", " + srcAttrName;
                		}                    		
                		srcColErrorMappedInfoMap.put(uniqStr, multiAttrNames);
                	}
                } //end while
                
                // sort the key fields based on the alternate pkey ind                    
                if (mappedKeyICColumnList.size() > 0) {                	
                    // Only columns with a positive indicator are in this list, so unboxing never
                    // meets null.
                    Collections.sort(mappedKeyICColumnList, new Comparator<BimportConfigColumn>() {
        				@Override
        			    public int compare(BimportConfigColumn o1, BimportConfigColumn o2) {                				
        					if (o1.getAlternatePkeyInd() <= o2.getAlternatePkeyInd()) {
        	                    return -1;
        	                }
        	                return 1;
        	            }
        			});
                    // Renumbers the key order without gaps, for example indicators 5, 2, 9 become
                    // 2→1, 5→2, 9→3.
                    for (int j = 0; j < mappedKeyICColumnList.size(); j++) {
                    	mappedKeyICColumnList.get(j).setAlternatePkeyInd(new Long(j+1));
                    }
                }
                
                // A repository is valid on its own only if it has a key mapped and no target has
                // more than one source. Anything else is deferred so it can be checked against its
                // parents.
                if (hasKeyMappedFalg && srcColErrorMappedInfoMap.size() <= 0) {                	
                	mappedRepoIdMap.put(repo.getRepositoryId(), combId);                	
                } else {                	
                	potetialProblemRepoIdToComdIdHashMap.put(repo.getRepositoryId(), combId);
                	
                	if (srcColErrorMappedInfoMap.size() > 0) {
                		potetialProblemMappingRepoIdErrHashMap.put(repo.getRepositoryId(), srcColErrorMappedInfoMap); 
                	}
                }
            
            } else {
            	// A combination with no mapped columns has no key, so it always goes to the
            	// deferred check.
            	potetialProblemRepoIdToComdIdHashMap.put(repo.getRepositoryId(), combId);
            }   
        
        } //end for (int i = 0; i < sortedSelRepoCombIdList.size(); i++)
        
        if (potetialProblemRepoIdToComdIdHashMap.size() > 0) {        	
        	
        	HashMap<Long, HashMap<Long, BmasterRepository>> parentRepoIdHashMap = new HashMap<Long, HashMap<Long, BmasterRepository>>();
        	HashMap<Long, HashMap<Long, BmasterRepository>> childRepoIdHashMap = new HashMap<Long, HashMap<Long, BmasterRepository>>();
        	
        	// get repoHashMaps
        	getParentRepoHashMap(templateCustomImportCfgObj, parentRepoIdHashMap, childRepoIdHashMap, devbsession);
        	
        	Long repoId = null;
        	Long pRepoId = null;
        	icDetail = null;
        	boolean isValid = false;
        	long startValidCount = mappedRepoIdMap.size();
        	long updatedValidCount = startValidCount;
        	// Fixed-point pass: a deferred repository becomes valid once every parent recorded for
        	// it is valid. Each pass can unlock children of the repositories accepted in the
        	// previous one. The loop stops when a pass adds nothing. This always ends, because
        	// mappedRepoIdMap only grows and is bounded by the selected repositories.
        	while (true) {
        		startValidCount = updatedValidCount;
	        	
	        	for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();) {
	        		repoId = iterator.next();
	        		combId = potetialProblemRepoIdToComdIdHashMap.get(repoId);
	        		HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(repoId);
	        		isValid = true;
	        		if (curPMap != null && curPMap.size() > 0) {
	        			Iterator<Long> pIdIter = curPMap.keySet().iterator();
		        		while (pIdIter.hasNext()) {
		        			pRepoId = pIdIter.next();
		        			if (mappedRepoIdMap.get(pRepoId) == null) {
		        				isValid = false;
		        			}
		        		}
	        		} else {
	        			// With no recorded parent there is nothing to inherit validity from, so
	        			// the repository stays invalid.
	        			isValid = false;
	        		}
	        		if (isValid) { 
	        			mappedRepoIdMap.put(repoId, combId); 
	        		}	    	        		
	        	}
	        	
	        	// check if another batch run can yield new repos that are valid
	        	updatedValidCount = mappedRepoIdMap.size();
	        	// No progress means the set is final. Every deferred repository still not in
	        	// mappedRepoIdMap is reported once.
	        	if (updatedValidCount == startValidCount) {        
	        		//there will be no more repos that will be valid
	                //do final check to see which repository has not been mapped properly
	        		for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();) {
	        			repoId = iterator.next();
	        			combId = potetialProblemRepoIdToComdIdHashMap.get(repoId);
	            		icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
	            		if (mappedRepoIdMap.get(repoId) == null) {
	            			// collect the parent repositories that are not mapped
	            			HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(repoId);
	            			StringBuffer pInvalidBuf = null;
	            			BmasterRepository pRepo = null;
	            			if (curPMap != null && curPMap.size() > 0) {
	                			Iterator<Long> pIdIter = curPMap.keySet().iterator();
			            		while (pIdIter.hasNext()) {
			            			pRepoId = pIdIter.next();
			            			// Only the parents that are still invalid are listed,
			            			// separated by ", ".
			            			if (mappedRepoIdMap.get(pRepoId) == null) {
			            				if (pInvalidBuf == null) { pInvalidBuf = new StringBuffer(); }
			            				else { pInvalidBuf.append(", "); }
			            				pRepo = curPMap.get(pRepoId);
			            				pInvalidBuf.append(pRepo.getName());
			            			}
			            		}
	                		}
			            		
	                		linkName = "";
		                    if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
		                    	linkName = "Root";
		                    } else {
		        	            icLink = templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
		        	            if (icLink != null) {
		        	            	linkName = icLink.getBlinkRelationship().getName();
		        	            }
		                    }
		                    
		                    repo = icDetail.getBmasterRepository();            
		                    targetRepoName = repo.getName();
		                    if (repo.getBrepositoryGroup() != null && repo.getBrepositoryGroup().getName() != null) {
		                    	targetRepoName = repo.getBrepositoryGroup().getName() + " - " + repo.getTabName();
		                    }
		                    
		                    if (pInvalidBuf != null) {
	                            errBuf.append(" ");
	                            errBuf.append(" The target repository [" + targetRepoName + "] has the following parent(s): [" + pInvalidBuf.toString() + "] with the invalid mappings. ");
		                    }
		                    	
	            			
	            			// Duplicate-source errors take precedence. Only when there are none is
	            			// the missing key reported.
	            			HashMap<String, String> srcColErrorMappedInfoMap = potetialProblemMappingRepoIdErrHashMap.get(repo.getRepositoryId());
		                    if (srcColErrorMappedInfoMap != null && srcColErrorMappedInfoMap.size() > 0) {
		                    	retFlag = false;
	                            errBuf.append(" ");
		                    	String srcName = "";
		                    	for (Iterator<String> iterator2 = srcColErrorMappedInfoMap.keySet().iterator(); iterator2.hasNext();) {
		                    		uniqStr = iterator2.next();
		                    		srcName = srcColErrorMappedInfoMap.get(uniqStr);
		                    		errBuf.append(" ");
		                    		errBuf.append("The target attribute [" + uniqStr + "] is mapped to multiple source repository attributes: [" + srcName + "]");
		                    	} //end for (Iterator<String> iterator2 = srcColErrorMappedInfoMap.keySet().iterator(); iterator2.hasNext();)
		                    	
		                    } else {                          	
		                    	retFlag = false;
		                        //Alert to user that the specific
		                        //repositories don't have the key attributes mapped
		                    	errBuf.append(" No key attribute mapped for the target repository [" + targetRepoName + "]. ");
		                    }
	            		} //end if (mappedRepoIdMap.get(repoId) == null)
	        		} //end for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();)
	        		
	        		// Leaves the while (true) loop after the final report.
	        		break;
		        	
	        	} // end if ( updatedValidCount = startValidCount);
	        	
        	} // end while (true)        	
        	
        	// now do final layer verification for the join attributes
        	if (parentRepoIdJoinAttrIdToMsgMap.size() > 0) {                          	
                Iterator<String> iter = parentRepoIdJoinAttrIdToMsgMap.keySet().iterator();
                String repoIdAttrIdStr = "";
                while(iter.hasNext()) {
                	repoIdAttrIdStr = iter.next();

                	// A parent join attribute must be mapped somewhere in the selection, not only
                	// in the parent's own combination.
                	if (mappedRepoIdAttrIdMap.get(repoIdAttrIdStr) == null) {
                		retFlag = false;
                        errBuf.append(" ");
                        errBuf.append(parentRepoIdJoinAttrIdToMsgMap.get(repoIdAttrIdStr));
                	}
                }
        	} 
        } // end if (potetialProblemRepoIdToComdIdHashMap.size() > 0)
        
      	// A missing type code is treated as "0", which is subject to the column limit.
      	String typeCode = String.valueOf(0);
		if (templateCustomImportCfgObj.getImportConfig().getTypeCode() != null) {
			typeCode = templateCustomImportCfgObj.getImportConfig().getTypeCode().toString();
		}
		// *****
		// by now all known errors have been accounted for
		// check if the total mapped count exceeds max allow column count (1022)
		if (   ( (typeCode == null) || !typeCode.equals(String.valueOf(99)))
			&& totalMappedCount > 1022L)  {
        	retFlag = false;
            errBuf.append(" The total mapped attribute count " 
            		+ totalMappedCount 
            		+ " exceeds the table column max size " 
            		+ 1022L);
        }
        
        return retFlag;
    }

    // create parent and child repository maps
    @SuppressWarnings("unchecked")
	private void getParentRepoHashMap(TemplateCustomImportCfgObj templateCustomImportCfgObj, HashMap<Long, HashMap<Long, BmasterRepository>> parentRepoIdHashMap, HashMap<Long, HashMap<Long, BmasterRepository>> childRepoIdHashMap, Bsession devbsession) {    	

    	ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
    	
        BimportConfigDetail icDetail = null;
        BimportConfigLink icLink = null;
        String combId = "";
        
        BmasterRepository pRepo = null;
        BmasterRepository cRepo = null;
        BlinkChildRepository linkChildRepository = null;        
        
        // Any exception stops the whole build. It is only printed, and the maps keep whatever was
        // added before it.
        try {
        	
        	for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
                combId = sortedSelRepoCombIdList.get(i);
                
                icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId); 
                
                icLink = null;
                if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
                	//okay
                } else {
    	            icLink = templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
                }
                if (icLink != null && icLink.getBlinkRelationship() != null) {                	
	            	pRepo = icLink.getBlinkRelationship().getBmasterRepository();
	            	
	            	List<BlinkChildRepository> linkChildRepositoryList = 
	            			RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(icLink.getBlinkRelationship(), devbsession);
	            	if (linkChildRepositoryList != null) {	            
		                for (Iterator<BlinkChildRepository> iterator = linkChildRepositoryList.iterator(); iterator.hasNext();) {
		                    linkChildRepository = iterator.next();
		                
		                    cRepo = linkChildRepository.getBmasterRepository();
		                    // A child reached through several links collects all of those parents.
		                    // Repeated pairs overwrite the same entry.
		                    HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(cRepo.getRepositoryId());
		                    if (curPMap == null) {
		                    	curPMap = new HashMap<Long, BmasterRepository>();
		                    	parentRepoIdHashMap.put(cRepo.getRepositoryId(), curPMap);
		                    }
		                    
		                    // add the parent to the current parent map                    
		                    curPMap.put(pRepo.getRepositoryId(), pRepo);
		                    
		                    // add the child to the current child map
		                    HashMap<Long, BmasterRepository> curCMap = childRepoIdHashMap.get(pRepo.getRepositoryId());
		                    if (curCMap == null) {
		                    	curCMap = new HashMap<Long, BmasterRepository>();
		                    	childRepoIdHashMap.put(pRepo.getRepositoryId(), curCMap);
		                    }
		                    
		                    curCMap.put(cRepo.getRepositoryId(), cRepo);
		                } // end for
	            	} //end if (linkChildRepositoryList != null)
                } // end if 
            } // end for

        } catch (Exception ex) {
        	ex.printStackTrace();
        } 
    }

	/**
	 * Copies a template's import config and its selected details, links and columns, and stores
	 * them; returns the stored config id. Any failure is rethrown as a plain Exception that keeps
	 * only the message.
	 */
	public Long storeTemplateImportConfig(TemplateCustomImportCfgObj templateCustomImportCfgObj, boolean isCopyForImport, Bsession bsession) throws Exception {
		try {
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList = new ArrayList<>();

			String rootUuid = DataAccessHelper.generateUUID();
			StringBuffer errMsg = new StringBuffer();

			HashMap<String, String> invalidNodeLinkIdToNameMap = new HashMap<>();
			//before calling verifyLinkTree, clear the uuid of each selected import config detail
			clearTemplateImportConfigDetailUUID(templateCustomImportCfgObj);

			// Every error is collected before throwing, so the message lists all invalid links,
			// not just the first.
			if(!verifyLinkTree(templateCustomImportCfgObj, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ){
				getLogger().severe("inlvalid links: " + errMsg.toString());
				throw new Exception(errMsg.toString());
			}

			BimportConfig importConfig = templateCustomImportCfgObj.getImportConfig();
			
			boolean isExchangeJob = false;
			// Type code 7 marks an exchange job; such jobs keep their id, name and details as
			// given.
			if(importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() == 7) {
				isExchangeJob = true;
			}
			// Shared by the config and file definition names, e.g. "Orders" becomes
			// "Orders_<millis>_Job".
			String suffix = "_" + String.valueOf(System.currentTimeMillis()) + "_Job";
			
			if(isCopyForImport && !isExchangeJob) {
				// A negative id built from the clock keeps the copy apart from the stored template
				// it came from.
				importConfig.setImportConfigId(new Long(-System.currentTimeMillis()));
				importConfig.setName(importConfig.getName() + suffix);
				if(importConfig.getTypeCode() == null || importConfig.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD) {
					importConfig.setTypeCode(new Long(EPIMConstants.IMPORT_CONFIG_TYPE_CODE_TEMPORARY));
				} else if(importConfig.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_CATEGORY) {
					importConfig.setTypeCode(new Long(EPIMConstants.IMPORT_CONFIG_TYPE_CODE_CATEGORY_JOB));
				}
				importConfig.setAllLanguages(null);
			}
			
			BfileDefinition bfileDefinition = importConfig.getBfileDefinition();
			if(bfileDefinition != null) {
				
				
				if(isCopyForImport) {
					// Clearing the id and linked collections makes the store add a new file
					// definition rather than change the template's.
					bfileDefinition.setFileDefinitionId(null);
					bfileDefinition.setBfileLayoutMappings(null);
					bfileDefinition.setBimportConfigs(null);
					bfileDefinition.setBrmtDsns(null);
					
					bfileDefinition.setName(bfileDefinition.getName() + suffix);
				}
				DsnFacade.getInstance().storeFileDefinition(bfileDefinition, null, bsession);
				importConfig.setBfileDefinition(bfileDefinition);
			}
			
			
			
			
			if(!isExchangeJob) {
			
				String combId = "";
				ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
				ArrayList<BimportConfigDetail> icDetailList = new ArrayList<>();
				Random rnd = new Random();
				//beging to create newId
				long newId = - Math.abs(rnd.nextLong());
				//end to create newId
				Long oldId = null;
				Long newParentIcdId = null;
				HashMap<Long, Long> detailOldToNewIdMap = new HashMap<>();
	
				ArrayList<BimportConfigLink> needNewParentIcdIdIcLinkList = new ArrayList<>();
				for(int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
	
					combId = sortedSelRepoCombIdList.get(i);
					BimportConfigDetail icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
					oldId = icDetail.getImportConfigDetailId();
					
					
					// Null or positive ids are replaced; the old id stays in detailOldToNewIdMap
					// so links can find their parent's new id.
					if(icDetail.getImportConfigDetailId() == null || icDetail.getImportConfigDetailId() > 0) {
						icDetail.setImportConfigDetailId(new Long(newId));
						newId -= 1;
					}
					detailOldToNewIdMap.put(oldId, icDetail.getImportConfigDetailId());
	
					icDetail.setStartRepositoryInd(new Long(0));
					if(templateCustomImportCfgObj.getRootRepoId().longValue() == icDetail.getBmasterRepository().getRepositoryId().longValue()) {
						icDetail.setStartRepositoryInd(new Long(1));
						// The root detail takes rootUuid because verifyLinkTree sets that as the
						// prevUuid of nodes directly under the root.
						icDetail.setUuid(rootUuid);
					}
					// Import order follows the position in the sorted selection list, starting at
					// 0.
					icDetail.setImportOrderNum(new Long(i));
	
					// Reset before use so a detail never keeps links from the template.
					icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>());
	
					BimportConfigLink curIcLink = templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId);
					if(curIcLink != null) {
						if(curIcLink.getImportConfigLinkId() == null || curIcLink.getImportConfigLinkId() > 0) {
							curIcLink.setImportConfigLinkId(new Long(newId));
							newId -= 1;
						}
						oldId = curIcLink.getParentIcdId();
						newParentIcdId = detailOldToNewIdMap.get(oldId);
	
						if(newParentIcdId != null) {
							curIcLink.setParentIcdId(newParentIcdId);
						} else {
							// The parent detail may come later in the sorted list, so this link is
							// resolved after the loop.
							needNewParentIcdIdIcLinkList.add(curIcLink);
						}
	
						ArrayList<BimportConfigLink> icLinkList = new ArrayList<>();
						icLinkList.add(curIcLink);
						icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>(icLinkList));
					}
	
					//create importconfig column map
					icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>());
					HashMap<String, BimportConfigColumn> icColMap = templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap().get(combId);
					ArrayList<BimportConfigColumn> mappedIcColList = new ArrayList<>();
					if(icColMap != null && icColMap.size() > 0) {
						Iterator<BimportConfigColumn> icColIterator = icColMap.values().iterator();
						BimportConfigColumn icColumn = null;
						while(icColIterator.hasNext()) {
							icColumn = icColIterator.next();
							// Only columns mapped to a format attribute or an item state column
							// are kept; the rest are dropped from the copy.
							if(icColumn.getBformatAttr() != null || icColumn.getItemStateColumnId() != null) {
								if(icColumn.getImportConfigColumnId() == null || icColumn.getImportConfigColumnId() > 0) {
									icColumn.setImportConfigColumnId(new Long(newId));
									newId -= 1;
								}
								mappedIcColList.add(icColumn);
							}
						}
	
						icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>(mappedIcColList));
						EPIMLogger.getLogger("mappedIcColList in import Template : " + icDetail.getBimportConfigColumns().size());
					}
					icDetailList.add(icDetail);
				}
	
	
				if(needNewParentIcdIdIcLinkList.size() > 0) {
					Iterator<BimportConfigLink> iterator = needNewParentIcdIdIcLinkList.iterator();
					BimportConfigLink curIcLink = null;
					while(iterator.hasNext()) {
						curIcLink = iterator.next();
						oldId = curIcLink.getParentIcdId();
						newParentIcdId = detailOldToNewIdMap.get(oldId);
	
						if(newParentIcdId != null) {
							curIcLink.setParentIcdId(newParentIcdId);
						} else {
							// The parent was not among the selected details, so the link keeps no
							// parent id.
							curIcLink.setParentIcdId(null);
						}
					}
				}
	
				importConfig.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));
			}
			ImportConfigFacade.getInstance().storeImportConfig(importConfig, bsession);

			return importConfig.getImportConfigId();
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new Exception("Fail to save the import config, the error message:  " + ex.getMessage());
		}
	}

	/**
	 * Clears the uuid of every selected import config detail before the link tree is verified.
	 *
	 * @param templateCustomImportCfgObj
	 */
	private static void clearTemplateImportConfigDetailUUID(TemplateCustomImportCfgObj templateCustomImportCfgObj) {
		String combId = "";
		ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
		for(int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
			combId = sortedSelRepoCombIdList.get(i);
			BimportConfigDetail icDetail = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
			icDetail.setUuid(null);
		}
	}

	/**
	 * Walks the link tree from uiNode through both parent and child maps. It gives selected
	 * details uuids and prevUuids and returns false if any selected link's previous link is not
	 * selected. Children are still visited after a failure so all errors are reported.
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj templateCustomImportCfgObj, TemplateCustomLinkrelObj uiNode, ArrayList<TemplateCustomLinkrelObj> selectedNodeList,
			String rootUuid, StringBuffer errMsg, HashMap<String, String> invalidNodeLinkIdToNameMap) {

		boolean validTree = true;
		if(uiNode == null) {
			return validTree;
		}
		// The root is always treated as selected.
		if(uiNode.isRoot()) {
			selectedNodeList.add(uiNode);
			uiNode.setSelected(true);
		} else if(uiNode.isSelected()) {

			if(uiNode.getPrevNode() != null && !uiNode.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiNode.getLinkRelationship().getName() + "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiNode.getLinkRelationship().getLinkRelationshipId().toString(), uiNode.getLinkRelationship().getName());
			}//validate to make sure link path is valid

			BimportConfigLink linkRel = uiNode.getLinkRel();			
			BimportConfigDetail icDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkObj(linkRel);

			if(icDetail == null) {
				// A selected node with no matching detail is deselected and checked no further.
				uiNode.setSelected(false);
			} else {
				if(icDetail.getUuid() == null) {
					icDetail.setUuid(DataAccessHelper.generateUUID());
				}

				if(uiNode.getPrevNode() != null) {
					if( uiNode.getPrevNode().isRoot()) {
						icDetail.setPrevUuid(rootUuid);
						selectedNodeList.add(uiNode);
					} else if(uiNode.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkObj(uiNode.getPrevNode().getLinkRel());
						if(prevIcDetail == null) {
							validTree = false;
							errMsg.append("Link [" + uiNode.getLinkRelationship().getName()
									+ "] does not have the previous link [" + uiNode.getPrevNode().getLinkRelationship().getName()
									+ "] selectd. ");
							invalidNodeLinkIdToNameMap.put(uiNode.getLinkRelationship().getLinkRelationshipId().toString(), uiNode.getLinkRelationship().getName());
						} else {
							if(prevIcDetail.getUuid() == null) {
								prevIcDetail.setUuid(DataAccessHelper.generateUUID());
							}
							icDetail.setPrevUuid(prevIcDetail.getUuid());
							selectedNodeList.add(uiNode);
						}
					}
				}
			}
		}

		// Unselected nodes are not checked but are still walked, since selected nodes can lie
		// beyond them.
		if(uiNode.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getParentNodeMap().values().iterator();
			TemplateCustomLinkrelObj curUiNode = null;
			while(uiIter.hasNext()) {
				curUiNode = uiIter.next();
				if(!verifyLinkTree(templateCustomImportCfgObj, curUiNode, selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ) {
					validTree = false;
				}
			}
		}
		if(uiNode.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
			TemplateCustomLinkrelObj curUiNode = null;
			while(uiIter.hasNext()) {
				curUiNode = uiIter.next();
				if(!verifyLinkTree(templateCustomImportCfgObj, curUiNode, selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Exports a pub context to a file in the configured output folder and returns that path.
	 */
	public String exportExportTemplate(Long templateId, String fileName, String fileType,  Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		if((fileType == null) || (fileType.equals(""))) {
			throw new ObjRequiredException("FileType");
		}

		if((fileName == null) || (fileName.equals(""))) {
			throw new ObjRequiredException("FileName");
		}
		boolean found = false;
		for (int i = 0; i < EPIMConstants.EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST.length; i++) {
            // The type is matched case-insensitively, but the extension check below is
            // case-sensitive, so "r.CSV" with type "csv" becomes "r.CSV.csv".
            if (EPIMConstants.EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST[i].equalsIgnoreCase(fileType)) {
                found = true;
                break;
            }
        }
		if (!found) {
			throw new Exception("fileType " + fileType + " is invalid.");
		}

		HashMap<String, String> exportInfoMap = new HashMap<>();
		exportInfoMap.put("BpubContext", templateId.toString());
		exportInfoMap.put(EPIMConstants.FILE_TYPES, fileType);

		if(fileName != null && !fileName.endsWith("." + fileType)) {
			// "report" with type "csv" becomes "report.csv".
			fileName = fileName + "." + fileType;
		}
		String outputPath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
		// Rejects names that would resolve outside the output folder, such as "../x.csv".
		if (!isInsideFolder(outputPath, fileName)) {
			throw new Exception("fileName " + fileName + " is invalid.");
		}
		exportInfoMap.put(EPIMConstants.FILE_Name, fileName);

		String exportInfoXmlString = StringUtils.constructAdditionalXmlDataFromStrings(exportInfoMap);
		boolean result = pubf_.exportPubContext(templateId, exportInfoXmlString, bs);
		if(!result) {
			throw new Exception("Fail to export the given pub context " + bObj.getName());
		}
		fileName = outputPath + fileName;
		return fileName;
		
		
		
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. A name that resolves to
	 * the folder itself is rejected. A null or empty folder means the current directory.
	 */
	private static boolean isInsideFolder(String folder, String name) throws java.io.IOException {
		File baseDir = new File((folder == null || folder.isEmpty()) ? "." : folder).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
	}

	/**
	 * The whole export is held in memory before being returned as a stream.
	 */
	public InputStreamResource exportExportTemplateToStream(Long templateId, Bsession bs) throws Exception {
        boolean result = true;
        BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Export Template", templateId);
        }
        

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
        try {
            result = pubf_.exportPubContextToStream(byteArrayOutputStream, templateId, bs);
            if (!result) {
                throw new Exception("Fail to export the given pub context " + bObj.getName());
            }
        } catch (Exception ex) {
            // A false result and any thrown error are both reported as a CatalogException carrying
            // the template name and message.
            result = false;
            getLogger().severe(ex.getMessage());
            getLogger().severe(ex);
            Object[] vargs = { bObj.getName(), ex.getMessage() };
            throw new CatalogException("catalog.export",
                    "catalog.error.export.pubContext", vargs, bs);
        }

        byte[] bytes = byteArrayOutputStream.toByteArray();

        InputStream inputStream = new ByteArrayInputStream(bytes);
        return new InputStreamResource(inputStream);
    }

	/**
	 * Builds the import config XML in memory; nothing is written to disk here.
	 */
	public InputStreamResource exportImportTemplateToStream(Long templateId, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if (bObj == null) {
            throw new ObjNotFoundException("Import Template", templateId);
        }

        ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
        icXmlObj.loadObject(bObj);
        String xmlString = ObjectXmlConvertor.toXml(icXmlObj);
        getLogger().fine("xmlString = " + xmlString);
        
        String fileName = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
        String icName = bObj.getName();
        // Slashes, spaces and dots become underscores, e.g. "My Cfg.v2" becomes "My_Cfg_v2.xml".
        icName = icName.replace('/', '_');
        icName = icName.replace(' ', '_');
        icName = icName.replace('.', '_');
        icName = icName + ".xml";
        fileName = fileName + icName;
        
    	// Used only to take the bare file name for the resource.
    	File file = new File(fileName);
    	
    	InputStream targetStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
    	
    	return new InputStreamResource(targetStream, file.getName());
	}

	/**
	 * Writes the import config XML as UTF-8 into the output folder, replacing any file of the same
	 * name, and returns the full path.
	 */
	public String exportImportTemplate(Long templateId, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if (bObj == null) {
            throw new ObjNotFoundException("Import Template", templateId);
        }

        ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
        icXmlObj.loadObject(bObj);
        String xmlString = ObjectXmlConvertor.toXml(icXmlObj);
        getLogger().fine("xmlString = " + xmlString);
        
        String fileName = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
        String icName = bObj.getName();
        icName = icName.replace('/', '_');
        icName = icName.replace(' ', '_');
        icName = icName.replace('.', '_');
        icName = icName + ".xml";
        fileName = fileName + icName;
        
        FileOutputStream out = new FileOutputStream(fileName);        
        BufferedWriter exportFileWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        exportFileWriter.write(xmlString);
        exportFileWriter.flush();
        exportFileWriter.close();
        out.close();
		
		return fileName;
	}

	public ImportTemplateBasicDTO importImportConfigTemplate(MultipartFile uploadfile, String name, String desc,
			Bsession curSession) throws Exception {
		ImportTemplateBasicDTO newImportTemplateBasic = null;
		try {
			// =========================================
			// Read the data into a string buffer
			// =========================================
			StringBuffer dataBuf = new StringBuffer();
			int bytesRead = 0;
			byte tmpBuffer[] = new byte[8192];
			InputStream stream = uploadfile.getInputStream();
			while ((bytesRead = stream.read(tmpBuffer, 0, 8192)) != -1) {
				dataBuf.append(new String(tmpBuffer, 0, bytesRead));
			}// end while
			stream.close();

			// Get a xml object
			ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
			icXmlObj = (ImportCfgXmlObj) ObjectXmlConvertor.toObject(dataBuf.toString());

			StringBuffer errBuf = new StringBuffer();
			BimportConfig newImportConfig = convertImportConfigFromXmlObj(icXmlObj, errBuf, curSession);
			newImportConfig.setName(name);
			if (desc != null) {
				newImportConfig.setDescription(desc);
			} else {
				newImportConfig.setDescription(null);
			}

			if (errBuf.toString().equals("")) {
				newImportConfig = ImportConfigFacade.getInstance().storeImportConfig(newImportConfig, curSession);

				// Copy the import configuration to a DTO before returning
				newImportTemplateBasic = new ImportTemplateBasicDTO();
				BeanUtils.copyProperties(newImportConfig, newImportTemplateBasic);
				newImportTemplateBasic.setLangHashInDto(newImportConfig);
				newImportTemplateBasic.setTemplateId(newImportConfig.getImportConfigId());
				newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition() == null ? null
						: newImportConfig.getBfileDefinition().getFileDefinitionId());
				newImportTemplateBasic.setValidationInd(newImportConfig.getImportValidationInd());
				newImportTemplateBasic.setValidationClasspath(newImportConfig.getCustomValidationClasspath());
				newImportTemplateBasic.setCalloutClasspath(newImportConfig.getImportCalloutClasspath());
				newImportTemplateBasic.setReplaceRepoInd(newImportConfig.getRepositoryReplacementInd());
				if (newImportConfig.getBfileDefinition() != null) {
					newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition().getFileDefinitionId());
				}
				return newImportTemplateBasic;
			} else {
				throw new Exception(errBuf.toString());
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw new Exception(
					(envMgr.getMessageByLocale("error.import.template.failed", curSession)) + ex.getMessage());
		}

	}

	public ImportTemplateBasicDTO importImportConfigTemplate(InputStream uploadfile, String name, String desc,
			Bsession curSession) throws Exception {
		ImportTemplateBasicDTO newImportTemplateBasic = null;
		try {
			// =========================================
			// Read the data into a string buffer
			// =========================================
			StringBuffer dataBuf = new StringBuffer();
			int bytesRead = 0;
			byte tmpBuffer[] = new byte[1024 * 1024];
			while ((bytesRead = uploadfile.read(tmpBuffer, 0, 1024 * 1024)) != -1) {
				dataBuf.append(new String(tmpBuffer, 0, bytesRead));
			} // end while
			uploadfile.close();

			// Get a xml object
			ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
			icXmlObj = (ImportCfgXmlObj) ObjectXmlConvertor.toObject(dataBuf.toString());

			StringBuffer errBuf = new StringBuffer();
			BimportConfig newImportConfig = convertImportConfigFromXmlObj(icXmlObj, errBuf, curSession);
			newImportConfig.setName(name);
			if (desc != null) {
				newImportConfig.setDescription(desc);
			} else {
				newImportConfig.setDescription(null);
			}
			if (errBuf.toString().equals("")) {
				newImportConfig = ImportConfigFacade.getInstance().storeImportConfig(newImportConfig, curSession);
				// Copy the import configuration to a DTO before returning
				newImportTemplateBasic = new ImportTemplateBasicDTO();
				BeanUtils.copyProperties(newImportConfig, newImportTemplateBasic);
				newImportTemplateBasic.setLangHashInDto(newImportConfig);
				newImportTemplateBasic.setTemplateId(newImportConfig.getImportConfigId());
				newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition() == null ? null
						: newImportConfig.getBfileDefinition().getFileDefinitionId());
				newImportTemplateBasic.setValidationInd(newImportConfig.getImportValidationInd());
				newImportTemplateBasic.setValidationClasspath(newImportConfig.getCustomValidationClasspath());
				newImportTemplateBasic.setCalloutClasspath(newImportConfig.getImportCalloutClasspath());
				newImportTemplateBasic.setReplaceRepoInd(newImportConfig.getRepositoryReplacementInd());
				if (newImportConfig.getTypeCode() != null) {
					newImportTemplateBasic.setTypeCode(newImportConfig.getTypeCode());
				} else {
					newImportTemplateBasic.setTypeCode(0L);
				}
				if (newImportConfig.getBfileDefinition() != null) {
					newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition().getFileDefinitionId());
				}
				return newImportTemplateBasic;
			} else {
				throw new Exception(errBuf.toString());
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw new Exception(
					(envMgr.getMessageByLocale("error.import.template.failed", curSession)) + ex.getMessage());
		}
	}

	public BimportConfig convertImportConfigFromXmlObj(ImportCfgXmlObj icXmlObj, StringBuffer errBuf,
			Bsession curSession) {
		BimportConfig importConfig = null;
		try {
			importConfig = new BimportConfig();
			importConfig.setName(icXmlObj.getName());
			importConfig.setDescription(icXmlObj.getDescription());
			importConfig.setTypeCode(icXmlObj.getTypeCode());
			importConfig.setImportValidationInd(icXmlObj.getImportValidationInd());
			importConfig.setCustomValidationClasspath(icXmlObj.getCustomValidationClasspath());
			importConfig.setImportCalloutClasspath(icXmlObj.getImportCalloutClasspath());

			// File Definition
			if (icXmlObj.getFileDefinitionName() != null && !icXmlObj.getFileDefinitionName().equals("")) {
				BfileDefinition fileDefinition = null;
				// search for an existing file definition
				try {
					fileDefinition = DsnFacade.getInstance().getFileDefinition(icXmlObj.getFileDefinitionName(),
							curSession);
				} catch (Exception ex) {
					getLogger().fine(ex.getMessage());
					ex.printStackTrace();
				}

				if (fileDefinition == null) {
					fileDefinition = new BfileDefinition();
					fileDefinition.setName(icXmlObj.getFileDefinitionName());
				}
				fileDefinition.setFormatTypeCode(icXmlObj.getFormatTypeCode());
				fileDefinition.setFieldDelimiter(icXmlObj.getFieldDelimiter());
				fileDefinition.setRecordDelimiter(icXmlObj.getRecordDelimiter());
				fileDefinition.setTextQualifier(icXmlObj.getTextQualifier());
				fileDefinition.setBeginRowMarker(icXmlObj.getBeginRowMarker());
				fileDefinition.setStartRow(icXmlObj.getStartRow());
				fileDefinition.setStopRow(icXmlObj.getStopRow());
				fileDefinition.setEndRowMarker(icXmlObj.getEndRowMarker());
				fileDefinition.setIgnoreWhiteSpaceInd(icXmlObj.getIgnoreWhiteSpaceInd());
				fileDefinition.setSeededInd(icXmlObj.getSeededInd());
				fileDefinition.setFirstRowHeaderInd(icXmlObj.getFirstRowHeaderInd());
				fileDefinition.setDeleteAfterSyncInd(icXmlObj.getDeleteAfterSyncInd());

				try {
					DsnFacade.getInstance().storeFileDefinition(fileDefinition, null, curSession);
					importConfig.setBfileDefinition(fileDefinition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} // end if file definition

			// Look up rmt dsn
			if (icXmlObj.getRmtDsnName() != null && !icXmlObj.getRmtDsnName().equals("")) {
				try {
					BrmtDsn dsn = DsnFacade.getInstance().getDsn(icXmlObj.getRmtDsnName(), curSession);
					if (dsn != null) {
						importConfig.setBrmtDsn(dsn);
						// look up remote table
						if (icXmlObj.getPltRmtTableFqName() != null && !icXmlObj.getPltRmtTableFqName().equals("")) {
							try {
								BpltRmtTable pltRmtTable = DsnFacade.getInstance()
										.getPltRmtTableByDsnIdAndTableFqName(dsn.getRmtDsnId(),
												icXmlObj.getPltRmtTableFqName(), curSession);
								if (pltRmtTable != null) {
									importConfig.setBpltRmtTable(pltRmtTable);
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
			}

			importConfig.setRepositoryReplacementInd(icXmlObj.getRepositoryReplacementInd());

			// ---------------------------------------------
			// Import Config Details
			// ---------------------------------------------
			ImportCfgDetailXmlObj icDetailXmlObj = null;
			ImportCfgLinkXmlObj icLinkXmlObj = null;
			ImportCfgColumnXmlObj icColumnXmlObj = null;

			// Each detail can have a list of links
			ArrayList<ImportCfgDetailXmlObj> icDetailXmlObjList = icXmlObj.getImportCfgDetailList();
			ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();
			BimportConfigDetail icDetail = null;
			long icDetailId = -System.currentTimeMillis();
			for (int i = 0; i < icDetailXmlObjList.size(); i++) {
				icDetailXmlObj = icDetailXmlObjList.get(i);
				icDetail = new BimportConfigDetail();
				// assign a negative long import config detail id
				icDetail.setImportConfigDetailId(new Long(icDetailId));
				icDetailId--;

				// get format name to format attr map, and assign the master repository for
				// this detail
				HashMap<String, BformatAttr> fmtAttrNameToObjMap = new HashMap<String, BformatAttr>();
				if (icDetailXmlObj.getMasterRepositoryName() != null
						&& !icDetailXmlObj.getMasterRepositoryName().equals("")) {
					try {
						BmasterRepository repoObj = RepositoryFacade.getInstance()
								.getMasterRepository(icDetailXmlObj.getMasterRepositoryName(), curSession);
						if (repoObj != null) {
							icDetail.setBmasterRepository(repoObj);
							// get the format name to format attr map for this repository profile
							fmtAttrNameToObjMap = loadFormatAttrNameToObjMap(repoObj.getBprofile().getProfileId(),
									curSession);
						} else {
							errBuf.append((envMgr.getMessageByLocale("error.import.repo.notfound", curSession))
									+ icDetailXmlObj.getMasterRepositoryName() + ".");
						}
					} catch (Exception ex) {
						getLogger().severe(ex);
						errBuf.append((envMgr.getMessageByLocale("error.import.repo.notfound", curSession))
								+ icDetailXmlObj.getMasterRepositoryName() + ". The Exception: " + ex.getMessage());
					}
				} else {
					errBuf.append((envMgr.getMessageByLocale("error.import.repo.name.notprovided", curSession)));
				}

				// Assign the start repository indicator
				icDetail.setStartRepositoryInd(icDetailXmlObj.getStartRepositoryInd());
				icDetail.setImportOrderNum(icDetailXmlObj.getImportOrderNum());

				icDetail.setExtendedAttrEndColName(icDetailXmlObj.getExtendedAttrEndColName());
				icDetail.setExtendedAttrStartColName(icDetailXmlObj.getExtendedAttrStartColName());
				icDetail.setExtendedImportTypeCode(icDetailXmlObj.getExtendedImportTypeCode());
				icDetail.setOldContentsViewName(icDetailXmlObj.getOldContentsViewName());
				icDetail.setNewContentsViewName(icDetailXmlObj.getNewContentsViewName());
				icDetail.setChangeNotifyValue(icDetailXmlObj.getChangeNotifyValue());
				icDetail.setInactiveStatusValue(icDetailXmlObj.getInactiveStatusValue());

				// ---------------------------------------------
				// Links
				// ---------------------------------------------
				icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>());
				ArrayList<ImportCfgLinkXmlObj> icLinkXmlObjList = icDetailXmlObj.getImportCfgLinkXmlObjList();
				ArrayList<BimportConfigLink> icLinkList = new ArrayList<BimportConfigLink>();
				BimportConfigLink icLink = null;
				if (icLinkXmlObjList != null && icLinkXmlObjList.size() > 0) {
					long newLinkId = -System.currentTimeMillis();
					Iterator<ImportCfgLinkXmlObj> icLinkXmlObjIterator = icLinkXmlObjList.iterator();
					while (icLinkXmlObjIterator.hasNext()) {
						icLinkXmlObj = icLinkXmlObjIterator.next();
						icLink = new BimportConfigLink();
						icLinkList.add(icLink);
						icLink.setImportConfigLinkId(new Long(newLinkId));
						newLinkId--;
						if (icLinkXmlObj.getLinkRelationshipName() != null
								&& !icLinkXmlObj.getLinkRelationshipName().equals("")) {
							try {
								BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance()
										.getLinkRelationship(icLinkXmlObj.getLinkRelationshipName(), curSession);
								if (linkRelationship != null) {
									icLink.setBlinkRelationship(linkRelationship);
								} else {
									errBuf.append(" No link found for the given name: "
											+ icLinkXmlObj.getLinkRelationshipName() + ".");
								}
							} catch (Exception ex) {
								getLogger().severe(ex);
								errBuf.append(" Fail to find a link for the given name: "
										+ icLinkXmlObj.getLinkRelationshipName() + ". The Exception: "
										+ ex.getMessage());
							}

						} else {
							errBuf.append(" No link name provided.");
						}
					} // end while
					icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>(icLinkList));
				} // end if

				icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>());
				ArrayList<ImportCfgColumnXmlObj> icColumnXmlObjList = icDetailXmlObj.getImportCfgColumnXmlObjList();

				if (icColumnXmlObjList != null && icColumnXmlObjList.size() > 0) {
					BimportConfigColumn icColumn = null;
					ArrayList<BimportConfigColumn> icColumnList = new ArrayList<BimportConfigColumn>();
					long newColId = -System.currentTimeMillis();
					Iterator<ImportCfgColumnXmlObj> icColXmlObjIterator = icColumnXmlObjList.iterator();
					while (icColXmlObjIterator.hasNext()) {
						icColumnXmlObj = icColXmlObjIterator.next();
						icColumn = new BimportConfigColumn();
						icColumnList.add(icColumn);
						// assign a negative long import config column id
						icColumn.setImportConfigColumnId(new Long(newColId));
						newColId--;

						icColumn.setSourceColumnName(icColumnXmlObj.getSourceColumnName());
						icColumn.setDefaultValue(icColumnXmlObj.getDefaultValue());
						icColumn.setItemStateColumnId(icColumnXmlObj.getItemStateColumnId());
						icColumn.setAlternatePkeyInd(icColumnXmlObj.getAlternatePkeyInd());
						icColumn.setOverrideOptionInd(icColumnXmlObj.getOverrideOptionInd());

						if (icColumnXmlObj.getFormatAttrName() != null && !icColumnXmlObj.getFormatAttrName().equals("")) {
							BformatAttr tmpFmtAttr = fmtAttrNameToObjMap
									.get(icColumnXmlObj.getFormatAttrName());
							if (tmpFmtAttr != null) {
								icColumn.setBformatAttr(tmpFmtAttr);
							} else {
								errBuf.append((envMgr.getMessageByLocale("error.import.formatAttr.notfound", curSession))
										+ icColumnXmlObj.getFormatAttrName());
							}
						}
						// no language unless the xml object gives one
						icColumn.setLanguageExt(null);
						if (icColumnXmlObj.getLanguageExt() != null && !icColumnXmlObj.getLanguageExt().equals("")) {
							icColumn.setLanguageExt(icColumnXmlObj.getLanguageExt());
						}
					} // end while
					icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>(icColumnList));
				} // end if
				icDetailList.add(icDetail);
			} // end for
			importConfig.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));

			return importConfig;
		} catch (Exception ex) {
			getLogger().severe(ex);
			errBuf.append(" Fail to convert a import config xml obj. The exception message: " + ex.getMessage());
		}
		return importConfig;
	}

	private HashMap<String, BformatAttr> loadFormatAttrNameToObjMap(Long profileId, Bsession curSession) {
		// Get the format name to format attr map
		HashMap<String, BformatAttr> formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
		ArrayList<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
		BformatAttr fmtAttr = null;
		try {
			fmtAttrList = (ArrayList<BformatAttr>) ProfileFacade.getInstance().getFormatAttrList(profileId, false,
					curSession);
			Iterator<BformatAttr> iterator = fmtAttrList.iterator();
			fmtAttr = null;
			while (iterator.hasNext()) {
				fmtAttr = iterator.next();
				formatAttrNameToObjMap.put(fmtAttr.getName(), fmtAttr);
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
		}
		return formatAttrNameToObjMap;
	}

	/**
	 * Imports an export template from an uploaded CSV or XLS file: reads the header and mapping rows,
	 * resolves referenced objects and stores the resulting publishing context.
	 */
	public ExportTemplateDTO importExportTemplate(MultipartFile uploadfile, ExpTemplateImportParamDTO importParam, Bsession bs) throws Exception {
		// These maps are filled by the parsing helpers and then handed together to
		// storePubContext.
		HashMap <BpubContextMapRep,ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap <BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		HashMap <BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap <BpubCmRepLinkrel, List<BpubXmlAttr>>();
		HashMap <BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap = new HashMap <BpubContextMapping, ArrayList<BpubMappingDetail>>();
		
		BpubContext pubContextObjForImport = new BpubContext();
		
    	//Set the Group 
		try{
			// Any failure here is reported as an invalid group id. That includes a missing group
			// or a null group type.
			BpubContextGroup group = PubFacade.getInstance().getPubContextGroup(new Long(importParam.getGroupId()), bs);
			importParam.setPubContextGroupType(group.getGroupType().toString());
			pubContextObjForImport.setBpubContextGroup(group);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Invalid template group id: " + importParam.getGroupId() + " Exception: " + ex.getMessage());
		}
		
		String name = importParam.getName();
        // A name that is already taken, or whose lookup throws, gets a millisecond suffix, as in
        // "Orders" becoming "Orders_Imported_<millis>". A null or empty name gets a generated
        // "Import_Template_<millis>" name instead.
        if ( name != null && !name.equals("")){
			try {
				BpubContext tmpPubContext = PubFacade.getInstance().getPubContext(name, true, bs);
				if (tmpPubContext != null){
					name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
				}
			} catch (Exception ex) {
				getLogger().fine(ex.getMessage());
				name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
			}
        }else{
        	name = "Import_Template_" + String.valueOf(System.currentTimeMillis());
        }

		
		pubContextObjForImport.setName(name);
		pubContextObjForImport.setDescription(importParam.getDesc());
		
		ArrayList <String> delimitedHeaderNameList = new ArrayList <String>();
		HashMap <String, Long> delimitedHeaderNameToPosMap = new HashMap <String, Long>();
		int pubImportStartRow =0;
		CsvReader pubImportCsvReader = null;
		ArrayList <String> firstRowDataListForPubContextMapRepInfo = new ArrayList <String>();
		Workbook pubContextImportXslWorkbook = null;
		StringBuffer pubImportMappingStartRowStringBuf = new StringBuffer();
		if (importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("csv")){
			//Parse Delimited import input file header
			StringBuffer pubImportStartRowNumBuf= new StringBuffer();
			pubImportCsvReader = parseDelimitedImportFileHeaderForPubContext(uploadfile,importParam, delimitedHeaderNameList,
	    		delimitedHeaderNameToPosMap,pubImportStartRowNumBuf);
			// For CSV there is no empty check, so an empty start-row buffer makes parseInt throw a
			// NumberFormatException.
			pubImportStartRow = Integer.parseInt(pubImportStartRowNumBuf.toString());
			pubImportStartRow = doImportPubContextMapRepInfoFromCsvFile(pubImportCsvReader, pubImportStartRow, importParam,delimitedHeaderNameList,
				delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,pubImportMappingStartRowStringBuf,pubContextRepToLinkRelationsMap,
				pubCmLinkRelToXmlAttrMap,bs);
		}else 	if (importParam.getFileType() != null &&  importParam.getFileType().equalsIgnoreCase("xls")){
			//Parse XLS import input file header
			StringBuffer pubImportStartRowNumBuf= new StringBuffer();
			pubContextImportXslWorkbook = parseXlsImportFileHeaderForPubContext(uploadfile,importParam, delimitedHeaderNameList,
		    		delimitedHeaderNameToPosMap,pubImportStartRowNumBuf);
			// This check runs before parseInt so that an XLS file with no map rep section fails
			// with the localized message instead of a NumberFormatException.
			if (pubImportStartRowNumBuf.length()==0){
				throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound",bs,"No pub context map rep info found"));
			}
			
			pubImportStartRow=Integer.parseInt(pubImportStartRowNumBuf.toString());
			pubImportStartRow = doImportPubContextMapRepInfoFromXlsFile(pubContextImportXslWorkbook, pubImportStartRow, importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,pubImportMappingStartRowStringBuf,pubContextRepToLinkRelationsMap,
					pubCmLinkRelToXmlAttrMap,bs);
		}

		// Any file type other than csv or xls parses nothing. It ends here with the same error as
		// a file that has no map rep rows.
		if (pubContextRepToLinkRelationsMap.size() <=0){
			throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound",bs,"No pub context map rep info found"));
		}
		
		// A start row of -1 means the file has no mapping section. The mapping map then stays
		// empty and no mapping details are stored.
		if (pubImportStartRow!= -1){// Import Mapping section section
			//Parse Mapping Info section
			if ((importParam.getFileType() != null) && importParam.getFileType().equalsIgnoreCase("csv")){
				pubContextMappingToMapDetailsMap = doImportPubContextMappingInfoFromCsvFile(pubImportCsvReader, pubImportStartRow,importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap,pubImportMappingStartRowStringBuf, bs);
			}else{
				pubContextMappingToMapDetailsMap = doImportPubContextMappingInfoFromXlsFile(pubContextImportXslWorkbook, pubImportStartRow,importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap,pubImportMappingStartRowStringBuf,bs);
			}
		}

		// The reader and the workbook are not used after this point. They are closed before the
		// remaining lookups, which can throw.
		closePubContexdtImportInputStream(pubImportCsvReader,pubContextImportXslWorkbook);
		BmasterRepository rootRepo = null;
		// Context-level settings come from the first map rep row only. Without that row they keep
		// their defaults and no repository id is set on the result.
		if (firstRowDataListForPubContextMapRepInfo != null && firstRowDataListForPubContextMapRepInfo.size() > 0){
			//Populate export template object from firstRowDataListForPubContextMapRepInfo
			BpubContextMapRep pubContextMapRep = pubContextRepToLinkRelationsMap.keySet().iterator().next();
	    	rootRepo = pubContextMapRep.getBmasterRepository();
			// Taxonomy CodeSet
			String taxonomyCodeSetName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyCodeSetName");
			if(taxonomyCodeSetName!=null&&!taxonomyCodeSetName.equals("")){
				//Taxonomy Format Attr
				String taxonomyFmtAttrName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyFmtAttrName");
				// The format attr is cleared first, so an empty taxonomyFmtAttrName leaves the
				// context with none.
				pubContextObjForImport.setBformatAttr(null);
				if(taxonomyFmtAttrName!=null&&!taxonomyFmtAttrName.equals("")){
					BformatAttr formatAttr = null;
					try{
						// A format attr that cannot be found or loaded is fatal. Code sets and the
						// icon repository are more lenient: a failed lookup for them is only
						// logged.
						formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName((pubContextMapRep.getBmasterRepository().getBprofile().getProfileId()), taxonomyFmtAttrName);
					} catch (Exception ex){
						getLogger().severe(ex.getMessage());
						getLogger().severe(ex);
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrForTaxonomyFmtAttr1", bs, "Error retrieving the format attr for the taxonomyFmtAttrName ") + taxonomyFmtAttrName + envMgr.getMessageByLocale("layoutmgr.error.part2Profile",bs," and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					if(formatAttr==null){
						getLogger().severe("No format attr found for the taxonomyFmtAttrName " + taxonomyFmtAttrName + " and profile " + pubContextMapRep.getBmasterRepository().getBprofile().getName());
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrFoundForTaxFmtAttrName1", bs, "No format attr found for the taxonomyFmtAttrName ") + taxonomyFmtAttrName + envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ")+ pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					// Only the id is copied into a fresh BformatAttr, so the context refers to the
					// format attr by id alone.
					pubContextObjForImport.setBformatAttr(new BformatAttr());
					pubContextObjForImport.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
				}

				//Taxonomy CodeSet
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(null);
				BcodeSet codeSet = null;
				try{
					codeSet = ProfileFacade.getInstance().getCodeSet(taxonomyCodeSetName, bs);
				}catch(Exception ex){
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				// Even when the lookup failed, a BcodeSet with a null id is attached rather than
				// null.
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByTaxonomyCodeSetId().setCodeSetId(codeSet == null ? null : codeSet.getCodeSetId());
			}
			// EXT CodeSet
			String extendedCodeSetName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "extendedCodeSetName");
			if(extendedCodeSetName!=null&&!extendedCodeSetName.equals("")){
				//EXT CodeSet
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(null);
				BcodeSet codeSet = null;
				try{
					codeSet = ProfileFacade.getInstance().getCodeSet(extendedCodeSetName, bs);
				}catch(Exception ex){
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByExtendedCodeSetId().setCodeSetId(codeSet == null ? null : codeSet.getCodeSetId());
			}
			
			//Icon repository name
			String iconRepositoryName= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "iconRepositoryName");
			// An unknown repository name or a failed lookup leaves the icon repository null.
			// Neither case raises an error.
			if(iconRepositoryName!=null&&!iconRepositoryName.equals("")){
	    		pubContextObjForImport.setBmasterRepository(null);
		    	BmasterRepository masterRepository = null;
		    	try{
		    		masterRepository = RepositoryFacade.getInstance().getMasterRepository(iconRepositoryName, bs);
		    	}catch(Exception ex){
		    		masterRepository = null;
		    		getLogger().severe(ex.getMessage());
					getLogger().severe(ex);

		    	}
		    	pubContextObjForImport.setBmasterRepository(masterRepository);
			}
			
			// Custom Callout Class
			String customCalloutClass=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "customCalloutClass");
			// These fields are copied as read, even when empty or null.
			pubContextObjForImport.setCustomCalloutClass(customCalloutClass);
		
			// Custom Callout Config
			String customCalloutConfigJsonStr=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "customCalloutConfigJsonStr");
			pubContextObjForImport.setCustomCalloutConfigJsonStr(customCalloutConfigJsonStr);
			

			// pub type code
			Long typeCodeLong= new Long(0);
			try{
				String typeCode=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "pubTypeCode");
				if (typeCode ==null||typeCode.equals("")){
					typeCode=String.valueOf(0);
				}
				typeCodeLong=new Long(typeCode);
			}catch(Exception ex){
				getLogger().severe(ex);
				typeCodeLong = new Long(0);
			}
			pubContextObjForImport.setTypeCode(typeCodeLong);
			
			
			//Taxonomy LocationInd
			Long taxonomyLocationInd = null;
			// Empty or non-numeric values leave this indicator null. The same applies to
			// aliasFormatInd and validationLevelInd.
			try{
				String taxonomyLocationIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyLocationInd");
				if (taxonomyLocationIndStr!=null &&  ! taxonomyLocationIndStr.equals("")){
					taxonomyLocationInd = new Long(taxonomyLocationIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				taxonomyLocationInd = null;
			}
			pubContextObjForImport.setTaxonomyLocationInd(taxonomyLocationInd);
			
			//Alias Format Ind
			Long aliasFormatInd = null;
			try{
				String aliasFormatIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "aliasFormatInd");
				if (aliasFormatIndStr!=null&&  !aliasFormatIndStr.equals("")){
					aliasFormatInd = new Long(aliasFormatIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				aliasFormatInd = null;
			}
			pubContextObjForImport.setAliasFormatInd(aliasFormatInd);
			
			//Delimiter
			String delimiter= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "delimiter");
			pubContextObjForImport.setDelimiter(delimiter);
			
			//Qualifier
			String qualifier=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "qualifier");
			pubContextObjForImport.setQualifier(qualifier);
			
			// ValidationLevelInd
			Long validationLevelInd = null;
			try{
				String validationLevelIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "validationLevelInd");
				if (validationLevelIndStr!=null &&  ! validationLevelIndStr.equals("")){
					validationLevelInd = new Long(validationLevelIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				validationLevelInd = null;
			}
			pubContextObjForImport.setValidationLevelInd(validationLevelInd);
			
			// A style map name that is not found leaves the style map null. Any exception during
			// the lookup, however, aborts the whole import.
			try{
				pubContextObjForImport.setBstyleMap(null);
				String previewStyleMapName= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "previewStyleMapName");	
				if (previewStyleMapName!=null&&  !previewStyleMapName.equals("")){
		    		BstyleMap previewStyleMap = PubFacade.getInstance().getStyleMap(previewStyleMapName, bs);
					if(previewStyleMap!=null){
						pubContextObjForImport.setBstyleMap(previewStyleMap);
					}
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				throw new Exception("Exception: " + ex.getMessage());
			}
		}
		
		try{
			CatalogPublishEngine pubEngine = null;
	    	// The publish engine is built only when the type code is null or 0, or the group type
	    	// is 2. In every other case the engine stays null and the mapping formulas below are
	    	// stored exactly as imported.
	    	if (pubContextObjForImport.getTypeCode()==null ||pubContextObjForImport.getTypeCode().intValue() ==0 || 2 == pubContextObjForImport.getBpubContextGroup().getGroupType().intValue() ){
	    			pubContextObjForImport.setBpubContextMapReps(pubContextRepToLinkRelationsMap.keySet());
	        		if (pubContextRepToLinkRelationsMap.size() >0){
	        			// Only the first map rep gets its link relations attached for the engine.
	        			// The size check is always true here, because an empty map already threw
	        			// above.
	        			BpubContextMapRep pubContextMapRep = pubContextObjForImport.getBpubContextMapReps().iterator().next();
	        			ArrayList <BpubCmRepLinkrel> linkrelList = pubContextRepToLinkRelationsMap.get(pubContextMapRep) ;
	        			pubContextMapRep.setBpubCmRepLinkrels(new HashSet <BpubCmRepLinkrel>(linkrelList));
	    				pubEngine = new CatalogPublishEngine(pubContextObjForImport, bs);
	        		}
	    	}
	    	Iterator <BpubContextMapping> pubContextMappingiterator = pubContextMappingToMapDetailsMap.keySet().iterator();
	    	while(pubContextMappingiterator.hasNext()){
	    		BpubContextMapping pubContextMapping = pubContextMappingiterator.next();
	    		ArrayList <BpubMappingDetail> mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
	    		if (mappingDetailList == null){
	    			continue;
	    		}
	    		// Design elements of this mapping's style map, keyed by id. The loop below removes
	    		// each id that an imported detail already covers.
	    		HashMap <Long, BdesignElement> designElementMap = new HashMap <Long, BdesignElement>();
	    		if (pubContextMapping.getBstyleMap() != null && pubContextMapping.getBstyleMap().getBdesignElements() != null){
	    			BdesignElement deObj = null;
	    			for (Iterator <BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator(); iterator.hasNext();){
	    				deObj = iterator.next();
	    				designElementMap.put(deObj.getDesignElementId(), deObj);
	    			}
	    		}
	    		
	    		Iterator <BpubMappingDetail> iter =  mappingDetailList.iterator();
	    		while (iter.hasNext()){
	    			BpubMappingDetail pubMappingDetail = iter.next();
	    			pubMappingDetail.getElementFormula();
	    			String formula = pubMappingDetail.getElementFormula();
	    			if (pubEngine!=null){
	    				formula = pubEngine.getFnameFormula(pubMappingDetail.getElementFormula());
	    			}
	    			pubMappingDetail.setElementFormula(formula);
	    			// Every mapping detail must carry a design element, or this line throws a
	    			// NullPointerException.
	    			designElementMap.remove(pubMappingDetail.getBdesignElement().getDesignElementId());
	    		}
	    		// Any design element of the style map that no imported detail referenced is added
	    		// as a blank detail. The result is that each element of the style map ends up with
	    		// exactly one mapping detail.
	    		if (designElementMap.size() >0){
	    			//add the not included design elements to mapping details
	    			String sqlFormula = null;
	    			Long formulaInd = null;
	    			Long dataReqInd = null;
	    			BdesignElement deObj = null;
	    			for (Iterator <BdesignElement> iterator = designElementMap.values().iterator(); iterator.hasNext();){
	    				deObj = iterator.next();
		    			BpubMappingDetail pmd = new BpubMappingDetail (deObj, pubContextMapping,"","", null, sqlFormula,formulaInd,dataReqInd, deObj.getElementSeqNum());
		    			mappingDetailList.add(pmd);
	    			}
	    		}
	    	}
			// The context, its reps, link relations, XML attributes and mapping details are all
			// stored in a single call.
			PubFacade.getInstance().storePubContext(pubContextObjForImport,pubContextRepToLinkRelationsMap,
	    			pubCmLinkRelToXmlAttrMap,
	    			pubContextMappingToMapDetailsMap,true, bs);
			// The DTO is copied after the store. The repository id comes from the first map rep's
			// repository.
			ExportTemplateDTO exportTemplateDTO = ObjCopyUtil.copyObj(pubContextObjForImport);
			if (rootRepo != null)
				exportTemplateDTO.setRepositoryId(rootRepo.getRepositoryId());
			return exportTemplateDTO;
		} catch (Exception ex){
			// The exception is rethrown unchanged after printing, so callers see the original type
			// and message.
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Import a Template into ePIM from an InputStream input. 
	 * @param uploadfile InputStream input
	 * @param importParam   template import parameters
	 * @param bs    Bsession object for the current session
	 * @return the imported template
	 * @throws Exception throw if error occurs
	 */
	public ExportTemplateDTO importExportTemplateInputStream(InputStream uploadfile, ExpTemplateImportParamDTO importParam, Bsession bs) throws Exception {

		// These maps are filled by the xls parse and passed together to storePubContext. Each
		// key's list holds that key's children.
		HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
		HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();

		BpubContext pubContextObjForImport = new BpubContext();

		//retrieve the group object
		try {
			// Any failure, including a group with no group type, is reported as an invalid group
			// id.
			BpubContextGroup group = PubFacade.getInstance().getPubContextGroup((new Long(importParam.getGroupId())),bs);
			importParam.setPubContextGroupType(group.getGroupType().toString());
			pubContextObjForImport.setBpubContextGroup(group);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Invalid template group id: " + importParam.getGroupId()+ " Exception: " +  ex.getMessage());
		}

		//template name exists., rename to <name>_Imported_<timestamp>
		String name = importParam.getName();
		// A blank or missing name becomes "Import_Template_" plus the current milliseconds. An
		// existing name gets "_Imported_" plus milliseconds appended.
		if (name != null && !name.equals("")) {
			try {

				BpubContext tmpPubContext = PubFacade.getInstance().getPubContext(name,true, bs);
				if (tmpPubContext != null) {
					name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
				}
			} catch (Exception ex) {
				getLogger().fine(ex.getMessage());
				name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
			}

		} else {
			name = "Import_Template_" + String.valueOf(System.currentTimeMillis());
		}
		pubContextObjForImport.setName(name);

		pubContextObjForImport.setDescription(importParam.getDesc());

		//retrieve the column map header
		ArrayList<String> delimitedHeaderNameList = new ArrayList<String>();
		HashMap<String, Long> delimitedHeaderNameToPosMap = new HashMap<String, Long>();
		int pubImportStartRow = 0;
		CsvReader pubImportCsvReader = null;
		ArrayList<String> firstRowDataListForPubContextMapRepInfo = new ArrayList<String>();
		Workbook pubContextImportXslWorkbook = null;
		StringBuffer pubImportMappingStartRowStringBuf = new StringBuffer();
		// Only xls input is parsed, and the file type match ignores case.
		if ( importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("xls")) {
			StringBuffer pubImportStartRowNumBuf = new StringBuffer();
			pubContextImportXslWorkbook = this.parseXlsImportFileHeaderForPubContextInputStream(uploadfile, importParam, delimitedHeaderNameList, delimitedHeaderNameToPosMap, pubImportStartRowNumBuf);
			// An empty buffer means the header parse found no map rep block, so there is no start
			// row to parse.
			if (pubImportStartRowNumBuf.length() == 0) {
				throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound", bs, "No pub context map rep info found"));
			}
			pubImportStartRow = Integer.parseInt(pubImportStartRowNumBuf.toString());
			// get pub context map rep info
			pubImportStartRow = this.doImportPubContextMapRepInfoFromXlsFile(pubContextImportXslWorkbook,
						pubImportStartRow, importParam, delimitedHeaderNameList,
						delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, pubImportMappingStartRowStringBuf,
						pubContextRepToLinkRelationsMap, pubCmLinkRelToXmlAttrMap,  bs);
			
		}

		// Any file type other than xls, including null, leaves this map empty and ends the import
		// here.
		if (pubContextRepToLinkRelationsMap.size() <= 0) {
			throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound", bs, "No pub context map rep info found"));
		}

		// A start row of -1 skips the mapping import. The mapping map then stays empty, and the
		// template is stored with no mapping details.
		if (pubImportStartRow != -1 && importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("xls")) {
			pubContextMappingToMapDetailsMap = this.doImportPubContextMappingInfoFromXlsFile(pubContextImportXslWorkbook, 
						pubImportStartRow, importParam, delimitedHeaderNameList, delimitedHeaderNameToPosMap, 
						pubImportMappingStartRowStringBuf,
						bs);
			
		}
									
		this.closePubContexdtImportInputStream( pubImportCsvReader,
				pubContextImportXslWorkbook);
		
		//set BpubContext fields

		BmasterRepository rootRepo = null;
		if (firstRowDataListForPubContextMapRepInfo != null && firstRowDataListForPubContextMapRepInfo.size() > 0) {
			
			// Only the first key of the map rep map is read here. HashMap gives no order, so with
			// more than one map rep the root repository and the taxonomy profile come from
			// whichever key iterates first.
			BpubContextMapRep pubContextMapRep  = pubContextRepToLinkRelationsMap.keySet().iterator().next();
			rootRepo = pubContextMapRep.getBmasterRepository();
			//taxonomyCodeSetName
			String taxonomyCodeSetName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyCodeSetName");
			// The taxonomy format attr is resolved only when a taxonomy code set name is given.
			if (taxonomyCodeSetName != null && !taxonomyCodeSetName.equals("")) {

				String taxonomyFmtAttrName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,"taxonomyFmtAttrName");
				pubContextObjForImport.setBformatAttr(null);
				if(taxonomyFmtAttrName != null && !taxonomyFmtAttrName.equals("")) {
					BformatAttr formatAttr = null;
					try {
						// A failed lookup or a null result aborts the import. A missing code set,
						// by contrast, is only logged.
						formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName(pubContextMapRep.getBmasterRepository().getBprofile().getProfileId(), taxonomyFmtAttrName);
					} catch (Exception ex) {
						getLogger().severe(ex.getMessage());
						getLogger().severe(ex);
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrForTaxonomyFmtAttr1", bs, "Error retrieving the format attr for the taxonomyFmtAttrName ") + taxonomyFmtAttrName+ envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					if (formatAttr == null) {
						getLogger().severe("No format attr found for the taxonomyFmtAttrName " + taxonomyFmtAttrName + " and profile " + pubContextMapRep.getBmasterRepository().getBprofile().getName());
						
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrFoundForTaxFmtAttrName1", bs, "No format attr found for the taxonomyFmtAttrName ") + taxonomyFmtAttrName+ envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					// A new object carrying only the id is set, not the one found.
					pubContextObjForImport.setBformatAttr(new BformatAttr());
					pubContextObjForImport.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
				}

				
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(null);
				BcodeSet codeSet = null;
				
				// A failed code set lookup is not fatal. The context still gets a BcodeSet, but
				// its id is null.
				try {
					codeSet = ProfileFacade.getInstance().getCodeSet(taxonomyCodeSetName,bs);
				} catch (Exception ex) {
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByTaxonomyCodeSetId().setCodeSetId(codeSet==null? null: codeSet.getCodeSetId());

			}
			
			String extendedCodeSetName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "extendedCodeSetName");
			if (extendedCodeSetName != null && !extendedCodeSetName.equals("")) {

				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(null);
				BcodeSet codeSet = null;
				
				try {
					codeSet = ProfileFacade.getInstance().getCodeSet(extendedCodeSetName,bs);
				} catch (Exception ex) {
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByExtendedCodeSetId().setCodeSetId(codeSet==null? null: codeSet.getCodeSetId());

			}
			
			//iconRepositoryName
			String iconRepositoryName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "iconRepositoryName");
			// A failed lookup is logged and leaves the icon repository null.
			if (iconRepositoryName != null && !iconRepositoryName.equals("")) {

				pubContextObjForImport.setBmasterRepository(null);
				BmasterRepository masterRepository = null;
				
				try {
					masterRepository = RepositoryFacade.getInstance().getMasterRepository(iconRepositoryName, bs);
				} catch (Exception ex) {
					masterRepository = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBmasterRepository(masterRepository);
			}
			
			//customCalloutClass
			String customCalloutClass = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "customCalloutClass");
			// These values are copied as read, so a blank cell clears the field.
			pubContextObjForImport.setCustomCalloutClass(customCalloutClass);
			
			//customCalloutConfigJsonStr
			String customCalloutConfigJsonStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "customCalloutConfigJsonStr");
			pubContextObjForImport.setCustomCalloutConfigJsonStr(customCalloutConfigJsonStr);
			
			//typeCode
			Long typeCodeLong = new Long(0);
			// A blank or unparseable type code falls back to 0. For example, "abc" gives 0, which
			// also enables the publish engine below.
			try {
				String typeCode = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "pubTypeCode");
				if (typeCode == null || typeCode.equals("")) {
					typeCode = String.valueOf(0);
				}
				 typeCodeLong  = new Long(typeCode);
			} catch (Exception ex) {
				getLogger().severe(ex);
				typeCodeLong = new Long(0);
			}
			pubContextObjForImport.setTypeCode(typeCodeLong);
				
			//taxonomyLocationInd,  aliasFormatInd,
			Long taxonomyLocationInd = null;
			// Unlike the type code, a blank or unparseable indicator becomes null, not 0.
			try {
				String taxonomyLocationIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "taxonomyLocationInd");
				if (taxonomyLocationIndStr != null && !taxonomyLocationIndStr.equals("")) {
					taxonomyLocationInd  = new Long(taxonomyLocationIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				taxonomyLocationInd = null;
			}
			pubContextObjForImport.setTaxonomyLocationInd(taxonomyLocationInd);
				
			Long aliasFormatInd = null;
			try {
				String aliasFormatIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "aliasFormatInd");
				if (aliasFormatIndStr != null && !aliasFormatIndStr.equals("")) {
					aliasFormatInd = new Long(aliasFormatIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				aliasFormatInd = null;
			}
			pubContextObjForImport.setAliasFormatInd(aliasFormatInd);
			//delimiter,
			String delimiter = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "delimiter");
			pubContextObjForImport.setDelimiter(delimiter);
			
			//qualifier, 
			String qualifier = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "qualifier");
			pubContextObjForImport.setQualifier(qualifier);
			
			//validationLevelInd, 
			Long validationLevelInd = null;
			try {
				String validationLevelIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "validationLevelInd");
				if (validationLevelIndStr != null && !validationLevelIndStr.equals("")) {
					validationLevelInd = new Long(validationLevelIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				validationLevelInd = null;
			}
			pubContextObjForImport.setValidationLevelInd(validationLevelInd);
			
			//previewStyleMapName
			try {
				pubContextObjForImport.setBstyleMap(null);
				String previewStyleMapName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "previewStyleMapName");
				if (previewStyleMapName != null && !previewStyleMapName.equals("")) {
					
					BstyleMap previewStyleMap = PubFacade.getInstance().getStyleMap(previewStyleMapName, bs);
					if (previewStyleMap != null) {
						pubContextObjForImport.setBstyleMap(previewStyleMap);
					}
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				
				throw new Exception("Exception: " + ex.getMessage());
			}

		}
		
		
		try {

			CatalogPublishEngine pubEngine = null;
			// The publish engine is built only when the type code is null or 0, or the group type
			// is 2. Only the first map rep from the key set gets its link relations attached
			// before the engine is created; without an engine, element formulas are stored as
			// read.
			if (pubContextObjForImport.getTypeCode() == null || pubContextObjForImport.getTypeCode().intValue() == 0 ||
				2 == pubContextObjForImport.getBpubContextGroup().getGroupType().intValue())
			{
				pubContextObjForImport.setBpubContextMapReps(pubContextRepToLinkRelationsMap.keySet());
				if (pubContextRepToLinkRelationsMap.size() > 0) {
					BpubContextMapRep pubContextMapRep  = pubContextObjForImport.getBpubContextMapReps().iterator().next();
					ArrayList<BpubCmRepLinkrel> linkrelList = pubContextRepToLinkRelationsMap.get(pubContextMapRep);
					pubContextMapRep.setBpubCmRepLinkrels(new HashSet<BpubCmRepLinkrel>(linkrelList));
					pubEngine = new CatalogPublishEngine(pubContextObjForImport, bs);
				}				
			}
			
			//resolve the element formulas and add empty details for design elements without a mapping
			Iterator<BpubContextMapping> pubContextMappingiterator = pubContextMappingToMapDetailsMap.keySet().iterator();
			while (pubContextMappingiterator.hasNext()) {
				BpubContextMapping pubContextMapping = pubContextMappingiterator.next();
				ArrayList<BpubMappingDetail> mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
				// Mappings with no detail list are skipped. No blank details are added for them.
				if (mappingDetailList == null) {
					continue;
				}
				
				//design ele map
				HashMap<Long, BdesignElement> designElementMap = new HashMap<Long, BdesignElement>();
				if (pubContextMapping.getBstyleMap() != null
						&& pubContextMapping.getBstyleMap().getBdesignElements() != null) {

					BdesignElement deObj = null;
					Iterator<BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator();
					while (iterator.hasNext()) {
						deObj = iterator.next();
						designElementMap.put(deObj.getDesignElementId(), deObj);
					}
				}				
				
				Iterator<BpubMappingDetail> iter = mappingDetailList.iterator();
				while (iter.hasNext()) {
					BpubMappingDetail pubMappingDetail = iter.next();
					pubMappingDetail.getElementFormula();
					String formula = pubMappingDetail.getElementFormula();
					
					if (pubEngine != null) {
						formula = pubEngine.getFnameFormula(pubMappingDetail.getElementFormula());
					}

					pubMappingDetail.setElementFormula(formula);
				
					// Each design element that already has a detail is removed from the map.
					// Whatever is left has no mapping in the file.
					designElementMap.remove(pubMappingDetail.getBdesignElement().getDesignElementId());
				}
				
				// Each unmapped design element gets a blank detail with empty strings, a null SQL
				// formula and indicators, and its own sequence number. The detail is added to the
				// list held in the map, so it is stored too.
				if (designElementMap.size() > 0) {
					String sqlFormula = null;
					Long formulaInd = null;
					Long dataReqInd = null;
					BdesignElement deObj = null;
					
					Iterator<BdesignElement> iterator = designElementMap.values().iterator();
					while (iterator.hasNext()) {
						deObj = iterator.next();
						
						BpubMappingDetail pmd = new BpubMappingDetail(deObj, pubContextMapping, "", "",
								null, sqlFormula, formulaInd, dataReqInd, deObj.getElementSeqNum());
						mappingDetailList.add(pmd);
					}
				
					
				}
			}

			PubFacade.getInstance().storePubContext(pubContextObjForImport, 
					pubContextRepToLinkRelationsMap, pubCmLinkRelToXmlAttrMap, pubContextMappingToMapDetailsMap,  
					true, bs);
			
			// The repository id is set only when the first data row was present, since rootRepo is
			// taken from that block.
			ExportTemplateDTO exportTemplateDTO = ObjCopyUtil.copyObj(pubContextObjForImport);
			if (rootRepo != null) {
				exportTemplateDTO.setRepositoryId(rootRepo.getRepositoryId());
			}
						
			return exportTemplateDTO;
			
		} catch (Exception ex) {

			// The same exception is rethrown after printing, so callers see the original type and
			// message.
			ex.printStackTrace();
			
			throw ex;
			
		}
		
		

	}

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

			int row = curPubImportStartRow;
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

  /**
   * Returns "" when the header has no such column or the row is shorter than the column's
   * position, so a missing field reads the same as an empty one.
   */
  private String getImportPubContextFieldVal(HashMap<String,Long> delimitedHeaderNameToPosMap , ArrayList<String> colDataList, String fieldName)
  {
    Long pos = (delimitedHeaderNameToPosMap.get(fieldName));
    String val = "";
    if(pos != null && pos.intValue() < colDataList.size())
    {
      val = colDataList.get(pos.intValue());
    }
    return val;
  }

  private void checkSourceFileInBase(String sourcePath, String sourceFileName) throws IOException
  {
    File baseDir = new File(sourcePath).getCanonicalFile();
    File sourceFile = new File(sourceFileName).getCanonicalFile();
    // getCanonicalFile resolves "..", "." and symbolic links before the check, so a name like
    // "../x" cannot climb out of the base. Path.startsWith compares whole name parts, so a base of
    // "/data" does not accept "/data2/x".
    if(!sourceFile.toPath().startsWith(baseDir.toPath()))
    {
      throw new IOException("Source file is outside the base directory: " + sourceFileName);
    }
  }

  /**
   * Reads up to the header row and fills the header list and name-to-position map. Appends the
   * header's 1-based row number to pubImportStartRowNumBuf. Returns null if opening failed, since
   * all exceptions are caught here; the caller owns and closes the returned reader.
   */
  private CsvReader parseDelimitedImportFileHeaderForPubContext(MultipartFile uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap,
      StringBuffer pubImportStartRowNumBuf
      )
  {
    
    CsvReader pubImportCsvReader  = null;
    
    try
    {
      String escapeTextQualifier = importParam.getTextQualifier();

      // The header row is 1-based; null or non-positive values mean the first row.
      long headerRowNumber = 1;
      
      if(importParam.getHeaderRowNum() != null )
      {
        headerRowNumber = importParam.getHeaderRowNum().longValue();

        if(headerRowNumber <= 0)
        {
          headerRowNumber = 1;
        }
      }
  
          
      String startLineType = importParam.getStartLineType();
      String stopLineType = importParam.getStopLineType();
      
      if( "Text".equals(startLineType) )
      {
        importParam.getStartLineText();
      }else
      {
        if(importParam.getStartLineNum() != null && importParam.getStartLineNum().longValue() > 2)
        {
          importParam.getStartLineNum().intValue();
        }
      }
      

      if( "Text".equals(stopLineType) )
      {
        importParam.getStopLineText();
      }else if("Number".equals(stopLineType))
      {
        if(importParam.getStopLineNum() != null)
        {
          importParam.getStopLineNum().intValue();
        }
      }

      ////////parse field delimiter
      String fieldDelimiter = importParam.getFieldDelimiter();
            
      // "Tab" and "Comma" are matched case-insensitively; any other text is used as given.
      if("Tab".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf('\t');
      }else if("Comma".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf(',');
      }
      
      // A null or empty delimiter falls back to comma. Only the first character goes to CsvReader,
      // while the whole string goes to the header parser.
      if(fieldDelimiter == null || fieldDelimiter.equals(""))
      {
        fieldDelimiter = String.valueOf(',');
      }
            

      String.valueOf('\n');

      //////// open input file
      char delimeterChar = fieldDelimiter.charAt(0);
      Charset inputCharSet = null;
      String encodingType = "utf-8";

      try
      {
        
        // UTF-8 is supported on every Java platform, so this lookup does not fail in practice.
        inputCharSet = Charset.forName(encodingType);
      }
      catch(Exception ex)
      {
        getLogger().severe("Unsupported encoding"+encodingType);
        ex.printStackTrace();
      } 
      
      // File source type "0" reads the uploaded file; any other value reads a file under the
      // configured base directory.
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubImportCsvReader =   new CsvReader(uploadfile.getInputStream(), delimeterChar, inputCharSet);
         
        
      }else
      {
        String sourcePath  = envMgr.getConfig("dsn.file.base.directory.copy");  
         
        String sourceFileName = "";
         
        // Adds exactly one '/' between the base directory and the file name.
        if(sourcePath.charAt(sourcePath.length()-1) != '/')
        {
          sourceFileName = sourcePath + "/" + importParam.getSourceFileName();
        }else
        {
          sourceFileName = sourcePath + importParam.getSourceFileName();        
        }
        
        checkSourceFileInBase(sourcePath, sourceFileName);
        
        pubImportCsvReader =   new CsvReader(sourceFileName, delimeterChar, inputCharSet);         
      }
      ////////locate field header row
              
      pubImportCsvReader.readRecord();
      
      String sInputLine = pubImportCsvReader.getRawRecord();

      int row = 1; // header row starts at 1
      // With a header row number of 3, three records are read and row ends at 3. If the file ends
      // or hits an empty line first, the last line read is taken as the header and row is smaller.
      while (sInputLine != null && !sInputLine.equals("") && row < headerRowNumber)
      {
        pubImportCsvReader.readRecord();
        sInputLine = pubImportCsvReader.getRawRecord();
        row++;
      }
      ////////get header contents
      FileUtility.parseDelimitedHeaderRow(sInputLine, fieldDelimiter, escapeTextQualifier, delimitedHeaderNameToPosMap, delimitedHeaderNameList);
            
      pubImportStartRowNumBuf.append(String.valueOf(row));
    }  
    catch(Exception ex)
    {
      ex.printStackTrace();
    }  
    return pubImportCsvReader;
  }

  /**
   * Each close sits in its own try block, so a failure closing the reader does not skip closing
   * the workbook. Either argument may be null.
   */
  private void closePubContexdtImportInputStream(CsvReader pubImportCsvReader, Workbook pubContextImportXslWorkbook)
  {
      
          try
          {
            if(pubImportCsvReader != null)
            {
              pubImportCsvReader.close();
            }
            pubImportCsvReader = null;
          }catch(Exception ex)
          {
            ex.printStackTrace();
          }
          
          
          try
          {
            if(pubContextImportXslWorkbook != null)
            {
              pubContextImportXslWorkbook.close();
      
            }
            
            pubContextImportXslWorkbook = null;
            
          }catch(Exception ex)
          {
            ex.printStackTrace();
          }
  }

  private HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> doImportPubContextMappingInfoFromCsvFile(CsvReader pubImportCsvReader, 
      int curPubImportStartRow, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList, 
      HashMap<String,Long> delimitedHeaderNameToPosMap, 
      StringBuffer pubImportMappingStartRowStringBuf,
      Bsession bsession)
  {
    int pubImportStartRow = curPubImportStartRow;
   
    long startTime = System.currentTimeMillis();
    
    HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>
        pubContextMappingInfoMap = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();
         
    ArrayList<String> colDataList = null;
        
    String codeSetNodeValue = "";
    String styleMapName = "";
    String extendedNodeValue = "";
    String elementName = "";
    String elementDisplayName = "";
    String elementFormula = "";
    String sqlFormula = "";
    String formulaInd = "";
    String dataRequiredInd =  "";
    String seqNum =  "";
    String iconPriorityList = "";

    HashMap<String, BstyleMap> styleNameToObjMap = new HashMap<String, BstyleMap>();
    HashMap<String, HashMap<String, BdesignElement> > styleNameToElementObjMapMap = new HashMap<String, HashMap<String, BdesignElement> >();
    
    BpubContextMapping pubContextMapping = null;
    ArrayList<BpubMappingDetail> pubMappingDetailList = null;
    boolean  importedPubContextMappingFlag = false;
     
    // temporary negative ids for mappings that are not stored yet
    long uniqId = - (System.currentTimeMillis());
    
    String defCodeSetNodeRootIndVal = "";
    long defRootInd = 0;
    BpubContextMapping defRootPubContextMapping = null;
    HashMap<String, BpubContextMapping> nodeValToPubMapingObjMap = new HashMap<String, BpubContextMapping>();
      
    BdesignElement matchedDesignElement = null;
    HashMap<String, BdesignElement>	 curElementNameToObjMap  = null;  
    try
    {
      String escapeTextQualifier = importParam.getTextQualifier();
      
          
      String startLineType = importParam.getStartLineType();
      String stopLineType = importParam.getStopLineType();
      
      if( "Text".equals(startLineType) )
      {
        importParam.getStartLineText();
      }else
      {
        if(importParam.getStartLineNum() != null )
        {
          importParam.getStartLineNum().intValue();
        }
      }
      

      if( "Text".equals(stopLineType) )
      {
        importParam.getStopLineText();
      }else if("Number".equals(stopLineType))
      {
        if(importParam.getStopLineNum() != null)
        {
          importParam.getStopLineNum().intValue();
        }
      }

      ////////parse field delimiter
      String fieldDelimiter = importParam.getFieldDelimiter();
            
      if("Tab".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf('\t');
      }else if("Comma".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf(',');
      }
      
      if(fieldDelimiter == null || fieldDelimiter.equals(""))
      {
        fieldDelimiter = String.valueOf(',');
      }
            

      String.valueOf('\n');         
   
     
      int row = pubImportStartRow;
      
      // The buffer holds the raw text of the first data line, already read by the caller, not a
      // row number. The loop stops at the first null or empty raw line, so a blank line ends the
      // import.
      String sInputLine = pubImportMappingStartRowStringBuf.toString();
      

      while (sInputLine != null && !sInputLine.equals(""))
      {
        colDataList = new ArrayList<String>();
                
        ////////split columns in main info

        FileUtility.parseDelimitedRowDataString(sInputLine, fieldDelimiter, escapeTextQualifier, colDataList);
                
        if( colDataList == null || colDataList.size() <= 0 )
        {
          getLogger().severe("doImportPubContextMappingInfoFromCsvFile empty line: ["+sInputLine+"] row = "+String.valueOf(row));

          pubImportCsvReader.readRecord();
          sInputLine = pubImportCsvReader.getRawRecord();
          row++;
          continue;
        }

        codeSetNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "codeSetNodeValue");
        
        
        defCodeSetNodeRootIndVal = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "defaultRootInd");
        defRootInd = 0;
        boolean isSyndication = false;   
        
        // Group type "2" makes every row a default root row. Such rows skip the style map step and
        // always add a detail, with or without an element name.
        if(String.valueOf(2).equals(importParam.getPubContextGroupType()) )
        {
          defRootInd = 1;   
          isSyndication = true;
        }else if(defCodeSetNodeRootIndVal != null && defCodeSetNodeRootIndVal.equals("1")  )
        {
          defRootInd = 1;   
        }
        
        
        // Rows with no node value are kept only as default root rows; others are logged and
        // skipped, but still advance the row counter.
        if(codeSetNodeValue == null || codeSetNodeValue.equals("") )
        {
            if(defRootInd == 1)
            {
              codeSetNodeValue = "";
            }else
            {
              getLogger().severe("doImportPubContextMappingInfoFromCsvFile Invalid line: ["+sInputLine +"] row = "+String.valueOf(row));

              pubImportCsvReader.readRecord();
              sInputLine = pubImportCsvReader.getRawRecord();
              row++;
              continue;
            }
        }
        
        styleMapName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "styleMapName");

        extendedNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "extendedNodeValue");

        elementName =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementName");

        elementDisplayName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementDisplayName");

        elementFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementFormula");

        sqlFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "sqlFormula");        

        formulaInd =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "formulaInd");

        dataRequiredInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "dataRequiredInd");

        seqNum =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "seqNum");
        
        iconPriorityList =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "iconPriorityList");
        
        importedPubContextMappingFlag = false;
        
        // Rows are grouped into mappings by codeSetNodeValue. Consecutive rows reuse the current
        // mapping. A value seen earlier is found again through nodeValToPubMapingObjMap, and all
        // default root rows share defRootPubContextMapping.
        if(pubContextMapping == null)
        {

          pubContextMapping = new BpubContextMapping();

          // Temporary ids count down from the negated start time, for example -1700000000000, then
          // -1700000000001, so each new mapping in one import gets a distinct negative id.
          pubContextMapping.setPubContextMappingId( new Long(uniqId) );
          
          uniqId--;
               
          pubMappingDetailList = new ArrayList<BpubMappingDetail>();
        
          pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);
          if(defRootInd == 1)
          {
            defRootPubContextMapping = pubContextMapping;
          }else
          {
            nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
          }
        }else if(!codeSetNodeValue.equals(pubContextMapping.getCodeSetNodeValue()))
        {
          if(defRootInd != 1)
          {
            pubContextMapping = nodeValToPubMapingObjMap.get(codeSetNodeValue);
          }else
          {
            pubContextMapping = defRootPubContextMapping;
          }
          
          if(pubContextMapping == null)
          {
            pubContextMapping = new BpubContextMapping();

            pubContextMapping.setPubContextMappingId( new Long(uniqId) );
            
            uniqId--;
                 
            pubMappingDetailList = new ArrayList<BpubMappingDetail>();
          
            pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);
            if(defRootInd == 1)
            {
              defRootPubContextMapping = pubContextMapping;
            }else
            {
              nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
            }
          }else
          {
            pubMappingDetailList =  pubContextMappingInfoMap.get(pubContextMapping);
            importedPubContextMappingFlag = true;
          }
        }else
        {
          importedPubContextMappingFlag = true;
        }      
              
        // Only the row that creates a mapping sets its node value, root flag, extended node value
        // and style map. Later rows for the same mapping contribute only detail rows.
        if(!isSyndication && !importedPubContextMappingFlag)
        {
          pubContextMapping.setCodeSetNodeValue(codeSetNodeValue);
          
          pubContextMapping.setDefaultRootInd(new Long(defRootInd) );
                  
          pubContextMapping.setExtendedNodeValue(extendedNodeValue);
                    
          // Style maps are cached by name, so each distinct name is fetched from PubFacade once
          // per import.
          BstyleMap styleMap = styleNameToObjMap.get(styleMapName);
          
          if( styleMap == null )
          { 
            try
            {  
              styleMap =  PubFacade.getInstance().getStyleMap(styleMapName, bsession);
              
              styleNameToObjMap.put(styleMapName, styleMap);
            }catch(Exception ex)
            {
              // A failed or empty style map lookup ends the import early. The caller gets only the
              // mappings collected up to that row.
              getLogger().severe(ex.getMessage());
              getLogger().severe(ex);
              return pubContextMappingInfoMap;
            }          
          }
          if( styleMap == null  )
          {
            getLogger().severe( "No style map found for the given style map: " + styleMapName);
            return pubContextMappingInfoMap;
          }
            
          pubContextMapping.setBstyleMap(styleMap);
        }
        
        
        if(isSyndication || (elementName != null && !elementName.equals("") ) )
        {
    
          if( !isSyndication && pubContextMapping.getBstyleMap() == null  )
          {
            getLogger().severe( "No style map found for element " + elementName);
            return pubContextMappingInfoMap;
          }
          
          BpubMappingDetail pubMappingDetail = new BpubMappingDetail();
          
          if(pubMappingDetailList != null)
          {
            pubMappingDetailList.add(pubMappingDetail);
          }
             
          if(!isSyndication)  
          {
            curElementNameToObjMap = styleNameToElementObjMapMap.get(elementName);
                  
            if(curElementNameToObjMap == null)
            {
              curElementNameToObjMap = new HashMap<String, BdesignElement>();
                    
              styleNameToElementObjMapMap.put(elementName, curElementNameToObjMap);
                    
              if(pubContextMapping.getBstyleMap().getBdesignElements() != null)
              {
                Iterator<BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator();
              
                BdesignElement designElement = null;
              
                while (iterator.hasNext()) 
                {
                  designElement = iterator.next();
                  // If two design elements share a name, the later one wins.
                  curElementNameToObjMap.put(designElement.getElementName(), designElement);
                }
              }
            }          
      
            matchedDesignElement = curElementNameToObjMap.get(elementName);
      
            // When the element name has no match in the style map, the detail is still added,
            // without a design element.
            if(matchedDesignElement != null)
            {
              pubMappingDetail.setBdesignElement(matchedDesignElement);
            }
          }
          
          pubMappingDetail.setElementDisplayName(elementDisplayName);
          
          pubMappingDetail.setElementFormula(elementFormula);
          
          pubMappingDetail.setSqlFormula(sqlFormula);
          
          // A non-numeric formulaInd leaves the value unset. dataRequiredInd and seqNum fall back
          // to 0 when empty or non-numeric, since new Long("") throws NumberFormatException.
          if(formulaInd != null && !formulaInd.equals(""))
          {
            try
            {
              pubMappingDetail.setFormulaInd(new Long(formulaInd));
            }catch(Exception ex)
            {
            }
          }
                
          try
          {
            pubMappingDetail.setDataRequiredInd(new Long(dataRequiredInd));
          }catch(Exception ex)
          {
            pubMappingDetail.setDataRequiredInd( new Long(0) );
          }
          
          try
          {
            pubMappingDetail.setSeqNum(new Long(seqNum));
          }catch(Exception ex)
          {
            pubMappingDetail.setSeqNum(new Long(0));
          }
          
          pubMappingDetail.setIconPriorityList(iconPriorityList);
        }
              
        pubImportCsvReader.readRecord();
        sInputLine = pubImportCsvReader.getRawRecord();
        row++;
      }//end of while loop
  
      getLogger().fine("PTime=" +(System.currentTimeMillis() - startTime) +" rows = "+String.valueOf(row));    
    }  
    catch(Exception ex)
    {
      ex.printStackTrace();
    }  
    getLogger().fine("pubContextMappingInfoMap size ="+String.valueOf(pubContextMappingInfoMap.size()));    
    return pubContextMappingInfoMap;
  }

///xls import
  private Workbook parseXlsImportFileHeaderForPubContext(MultipartFile uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap ,
      StringBuffer pubImportStartRowNumBuf) throws Exception
  {    
    Workbook pubContextImportXslWorkbook = null;
    
    try
    {
      
      int headerRowNumber = 0;
      
      try
      {
        // Converts the 1-based header row to a 0-based index, for example 3 becomes 2. A null
        // value, 0 or 1 all give index 0.
        headerRowNumber = importParam.getHeaderRowNum().intValue();
  
        if( --headerRowNumber < 0 )
        {
          headerRowNumber = 0;
        }
      }catch(Exception ex)
      {
        ex.printStackTrace();
        headerRowNumber = 0;
      }
      
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubContextImportXslWorkbook =  Workbook.getWorkbook(uploadfile.getInputStream());                 
      }else
      {
        String sourcePath  = envMgr.getConfig("dsn.file.base.directory.copy");  
        
        String sourceFileName = "";
        
        if(sourcePath.charAt(sourcePath.length()-1) != '/')
        {
          sourceFileName = sourcePath + "/" + importParam.getSourceFileName();
        }else
        {
          sourceFileName = sourcePath + importParam.getSourceFileName();        
        }
        
        checkSourceFileInBase(sourcePath, sourceFileName);
        
        File sourceFile = new File(sourceFileName);
        
        pubContextImportXslWorkbook =  Workbook.getWorkbook(sourceFile);
      }
      
      jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);

      jxl.Cell[] record = null;
    
      int rowCount  = s.getRows();
      
      // The workbook is closed before throwing, since the caller never receives it on this path.
      if(headerRowNumber >= rowCount)
      {
        getLogger().severe("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
        pubContextImportXslWorkbook.close();
        throw new Exception("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
      }          
      for(int row = 0; row < rowCount; row++)
      {
        if(row >= headerRowNumber)
        {
          if(row == headerRowNumber)
          {
            record = s.getRow(row);
            
            if(record != null )
            {
              String val = "";
              for(int col = 0; col < record.length; col++)
              {
                val = record[col].getContents();
                
                delimitedHeaderNameList.add(val);
                
                // With duplicate header names, the list keeps both, but the map points to the
                // later column.
                delimitedHeaderNameToPosMap.put(val, new Long(col));
              }
            }
                  
          }else
          {
            // Appends the 0-based index of the first row after the header, which equals the
            // header's 1-based number. Nothing is appended when the header is the last row.
            pubImportStartRowNumBuf.append(String.valueOf(row));
           
            break;
          }
        }     
      }//end of for
    }catch(Exception ex)
    {
      ex.printStackTrace();
      getLogger().severe("Error: "+ex.getMessage());
      try
      {
        if(pubContextImportXslWorkbook != null)
        {
          pubContextImportXslWorkbook.close();
        }
      } catch(Exception expp)
      {
        
      }
      
      throw ex;
    }
    return pubContextImportXslWorkbook;
    
  }

  ///xls import
  private Workbook parseXlsImportFileHeaderForPubContextInputStream(InputStream uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap ,
      StringBuffer pubImportStartRowNumBuf) throws Exception
  {    
    Workbook pubContextImportXslWorkbook = null;
    
    try
    {
      
      int headerRowNumber = 0;
      
      try
      {
        headerRowNumber = importParam.getHeaderRowNum().intValue();
  
        if( --headerRowNumber < 0 )
        {
          headerRowNumber = 0;
        }
      }catch(Exception ex)
      {
        ex.printStackTrace();
        headerRowNumber = 0;
      }
      
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubContextImportXslWorkbook =  Workbook.getWorkbook(uploadfile);                 
      }
      
      jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);

      jxl.Cell[] record = null;
    
      int rowCount  = s.getRows();
      
      if(headerRowNumber >= rowCount)
      {
        getLogger().severe("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
        pubContextImportXslWorkbook.close();
        throw new Exception("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
      }          
      for(int row = 0; row < rowCount; row++)
      {
        if(row >= headerRowNumber)
        {
          if(row == headerRowNumber)
          {
            record = s.getRow(row);
            
            if(record != null )
            {
              String val = "";
              for(int col = 0; col < record.length; col++)
              {
                val = record[col].getContents();
                
                delimitedHeaderNameList.add(val);
                
                delimitedHeaderNameToPosMap.put(val, new Long(col));
              }
            }
                  
          }else
          {
            pubImportStartRowNumBuf.append(String.valueOf(row));
           
            break;
          }
        }     
      }//end of for
    }catch(Exception ex)
    {
      ex.printStackTrace();
      getLogger().severe("Error: "+ex.getMessage());
      try
      {
        if(pubContextImportXslWorkbook != null)
        {
          pubContextImportXslWorkbook.close();
        }
      } catch(Exception expp)
      {
        
      }
      
      throw ex;
    }
    return pubContextImportXslWorkbook;
    
  }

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
			headerRowNumber=importParam.getHeaderRowNum().intValue();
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
			jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);
			jxl.Cell[] record = null;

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
			BpubContextMapRep mapRep = bObj.getBpubContextMapReps().iterator().next();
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
		return ObjCopyUtil.copyObj(rootLinkrelObj, selectedOnly, null, true, bs);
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
		return ObjCopyUtil.copyObjToFolder(pc);
	}

	/**
	 * Builds a one-line CSV header from the import config's sorted columns and returns it in
	 * memory; the generated file name is appended to the caller's list.
	 */
	public InputStreamResource exportImportConfigTemplateHeaderFile(Long importConfigId, ArrayList<String> exportFileNameList, Bsession bs) throws CatalogException {
		BimportConfig importConfig = icf_.getImportConfigWithRootRepoDetail(importConfigId, bs);
		TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(importConfig, bs);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			ArrayList<BimportConfigColumn> icColumnList = templateCustomImportCfgObj.refreshSortedColumnObjList(null);

			BimportConfig icObj = templateCustomImportCfgObj.getImportConfig();
			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			String icName = icObj.getName();
			// Example: "My Cfg/v1.2" becomes "My_Cfg_v1_2_<millis>.csv".
			icName = icName.replace('/', '_');
			icName = icName.replace(' ', '_');
			icName = icName.replace('.', '_');
			icName = icName +"_"+System.currentTimeMillis() + ".csv";
			exportFileNameList.add(icName);
			filePath = filePath + icName;

			PrintWriter exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos, "UTF-8")), true);

			// Write column header
			String delimeter = ",";
			// The header always uses a double quote here, not the configured export.textQualifier.
			String textQualifier = "\"";
			StringBuffer headerLineBuf = null;
			BimportConfigColumn icColumn = null;
			HashMap<String,String> exportedColumnMap = new HashMap<String,String>();
			String srcColName = "";

			for (int i = 0; i < icColumnList.size(); i++) {
				icColumn = icColumnList.get(i);
				srcColName = icColumn.getSourceColumnName();

				// Repeated source column names are written once, keeping the first position.
				if (exportedColumnMap.get(srcColName) == null) {
					exportedColumnMap.put(srcColName, srcColName);

					if (headerLineBuf == null)
						headerLineBuf = new StringBuffer();
					else
						headerLineBuf.append(delimeter);
					headerLineBuf.append(StringUtils.formatString(srcColName, delimeter, textQualifier));
				}
			}
			// With no columns, the output is a single empty line rather than nothing.
			exportFileWriter.println((headerLineBuf == null) ? "" : headerLineBuf.toString());
			exportFileWriter.flush();
			exportFileWriter.close();
		} catch(Exception ex){
			// Any failure is only logged, so the caller still gets a resource, possibly holding no
			// bytes.
			getLogger().severe(ex);
		}

		byte[] bytes = baos.toByteArray();
		InputStream inputStream = new ByteArrayInputStream(bytes);
		return new InputStreamResource(inputStream);
	}
}
