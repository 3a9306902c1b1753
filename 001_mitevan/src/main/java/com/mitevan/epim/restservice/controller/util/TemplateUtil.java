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
				BformatAttr attr1 = (BformatAttr) obj1;
				BformatAttr attr2 = (BformatAttr) obj2;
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
				BimportConfigDetail icDetail1 = (BimportConfigDetail) obj1;
				BimportConfigDetail icDetail2 = (BimportConfigDetail) obj2;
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
				BcodeSetDetail codeSetDetail1 = (BcodeSetDetail) obj1;
				BcodeSetDetail codeSetDetail2 = (BcodeSetDetail) obj2;
		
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
				BuserPrefDisplayAttr dAttr1 = (BuserPrefDisplayAttr) obj1;
				BuserPrefDisplayAttr dAttr2 = (BuserPrefDisplayAttr) obj2;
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
				BimportConfigColumn icCol1 = (BimportConfigColumn) obj1;
				BimportConfigColumn icCol2 = (BimportConfigColumn) obj2;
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
	
	// Export field separator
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

	// Export Media Identifier Header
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

			
}
