/*
 * Carries the settings for a validation run. These are the repository and saved set, an option
 * code, an output file type, a dynamic attribute check flag, a correction file flag with its type
 * code, and a report level. Values come from the constructors and setters, or from parsing an XML
 * string. toXml writes every field back out under the element names that parse reads. After
 * parsing, a requested correction file with type code 0 is given type 1.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class ValidateHelper {
	
	private EPIMLogger logger = EPIMLogManager.getInstance()
    .getLogger("com.mitevan.epim.ejb");
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * Until set, repository and savedSet are null. The other fields default to 0 for the output
	 * type, true for the dynamic check, false for the correction file, 0 for the type code and 1
	 * for the report level.
	 */
	private Repository repository;
	private SavedSet savedSet;
	private long optionCode;
	private long outputFileType = 0;
	private boolean doDynamicAttrCheck = true;
	private boolean buildCorrectionFile = false;
	private long buildCorrectionFileTypeCode = 0;
	private long reportValidationLevel = 1;
	
    public ValidateHelper() {

    }
    /**
     * Only the repository, option code and saved set are set here; every other field keeps its
     * default.
     */
    public ValidateHelper(Repository rep, long optionCode, SavedSet savedSet) throws Exception {
        repository = rep;
        this.optionCode = optionCode;
        this.savedSet = savedSet;
        
    }   
    /**
     * The int output type is widened to long.
     */
    public ValidateHelper(Repository rep, long optionCode, SavedSet savedSet, int ofType) throws Exception {
        repository = rep;
        this.optionCode = optionCode;
        this.savedSet = savedSet;
        this.outputFileType = ofType;
        
    }   
    
    
    /**
     * A null XML string leaves all defaults in place. A parse failure is logged and rethrown with
     * the localized message followed by the raw XML. In that case the correction-type defaulting
     * below is not reached.
     */
    public ValidateHelper(String validateHelperXML, Bsession bsession) throws Exception {
        if(validateHelperXML != null) {
            try {
                ItemData id = new ItemData(validateHelperXML);
                Document currentDoc = id.getDoc();
                List currentChildren = currentDoc.getContent();
                Iterator it = currentChildren.iterator();
                Content thisContent;
                Element attr;
                List currentAttrs;
                while(it.hasNext()){
                    thisContent = (Content)it.next();
                    if(thisContent instanceof Element){
                        Element elem =  (Element)thisContent;
                        currentAttrs = elem.getChildren();
                        Iterator it2 = currentAttrs.iterator();
                        while(it2.hasNext()) {
                            attr = (Element)it2.next();
                            getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                             // A parsed repository always gets its master indicator set to true. A
                             // missing or non-numeric repositoryId makes new Long throw, which
                             // aborts the whole parse.
                             if(attr.getName().equals("repository")) {
                                Repository repo = new Repository();
                                repo.setRepositoryId(new Long(attr.getAttributeValue("repositoryId")));
                                repo.setName(attr.getAttributeValue("name"));
                                repo.setMasterIndicator(true);
                                repository = repo;
                            } else if(attr.getName().equals("savedSet")) {
                                SavedSet ss = new SavedSet();
                                ss.setSavedSetId(new Long(attr.getAttributeValue("savedSetId")));
                                ss.setName(attr.getAttributeValue("name"));
                                savedSet = ss;
                            } else if(attr.getName().equals("optionCode")) {
                                // Unlike the type code and report level, a non-numeric option code
                                // or output file type is not caught locally. For example,
                                // <optionCode>abc</optionCode> makes the constructor throw.
                                optionCode =  new Long(attr.getValue());
                            } else if(attr.getName().equals("outputFileType")) {
                                outputFileType =  new Long(attr.getValue());
                            } else if(attr.getName().equals("doDynamicAttrCheck")) {
                                // new Boolean(String) gives true only for "true" in any letter
                                // case. Every other text, including empty, yields false without an
                                // error.
                                doDynamicAttrCheck =  new Boolean(attr.getValue());
                            } else if(attr.getName().equals("buildCorrectionFile")) {
                            	buildCorrectionFile =  new Boolean(attr.getValue());
                            } else if(attr.getName().equals("buildCorrectionFileTypeCode")) {
                                // A missing or unparsable type code falls back to 0 instead of
                                // failing the parse.
                                buildCorrectionFileTypeCode = 0L;
                                try{
                                	buildCorrectionFileTypeCode =  Long.parseLong(attr.getValue());
                                }catch(Exception e){
                                	buildCorrectionFileTypeCode = 0L;
                                }
                            } else if(attr.getName().equals("VALIDATIONJOBREPORTLEVEL")) {
                            	// An empty or unparsable level falls back to 1. For example,
                            	// <VALIDATIONJOBREPORTLEVEL>x</VALIDATIONJOBREPORTLEVEL> gives 1,
                            	// and "3" gives 3.
                            	reportValidationLevel = 1L;
                            	String reportValidationLevelStr = attr.getValue();
                            	if(reportValidationLevelStr != null && !reportValidationLevelStr.equals("")){
	                            	try{
	                            		reportValidationLevel = Long.parseLong(reportValidationLevelStr);
	                            	}catch(Exception e){
	                            		reportValidationLevel = 1L;
	                            	}
                            	}
                            } 
                            
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().severe(
                        envMgr.getMessageByLocale("ssb.item.ValidateHelper.invalidXml",
                        bsession) + validateHelperXML);
                throw new Exception(
                        envMgr.getMessageByLocale("ssb.item.ValidateHelper.invalidXml",
                        bsession) + validateHelperXML);
            }
            // This runs only after the whole document has been read, so element order does not
            // matter. For example, buildCorrectionFile true with a type code of "x" parses to 0
            // and then becomes 1. The setters do not apply this rule.
            if(buildCorrectionFile) {
            	if(buildCorrectionFileTypeCode == 0) {
            		buildCorrectionFileTypeCode = 1;
            	}
            }
        }
    }


	
	
	public Repository getRepository() {
		return repository;
	}
	public void setRepository(Repository rep) {
		this.repository = rep;
	}
	
	public SavedSet getSavedSet() {
		return savedSet;
	}
	public void setSavedSet(SavedSet ss) {
		this.savedSet = ss;
	}
	
	public boolean getDoDynamicAttrCheck() {
		return doDynamicAttrCheck;
	}
	public void setDoDynamicAttrCheck(boolean value) {
		this.doDynamicAttrCheck = value;
	}
	
	public long getOptionCode() {
		return optionCode;
	}
	public void setOptionCode(long value) {
		this.optionCode = value;
	}
	
	public long getOutputFileType() {
		return outputFileType;
	}
	public void setOutputFileType(long value) {
		this.outputFileType = value;
	}
	
	/**
	 * Repository and saved set are written as empty elements with attributes, and every scalar
	 * field is always written. The result for defaults with option code 2 is
	 * <ValidateHelper><optionCode>2</optionCode><outputFileType>0</outputFileType>…<VALIDATIONJOBREPORTLEVEL>1</VALIDATIONJOBREPORTLEVEL></ValidateHelper>.
	 */
	public String toXml() {
        StringBuffer str = new StringBuffer();

        str.append("<ValidateHelper>");
        // The element is skipped when the field is null, so parsing this output leaves repository
        // null. A null name is written as the text null.
        if(repository != null) {
            str.append("<repository name=\"" +
                    forValidXMLString(repository.getName()) + "\""
                    + " repositoryId=\"" + repository.getRepositoryId()+ "\"" + "/>");
        }
        if(savedSet != null){
            str.append("<savedSet name=\"" +
                    forValidXMLString(savedSet.getName()) + "\""
                    + " savedSetId=\"" + savedSet.getSavedSetId()+ "\"" + "/>");
        }
        // Numbers and booleans are written through string concatenation, such as true or false,
        // which is the form the parser reads back.
        str.append("<optionCode>" + optionCode + "</optionCode>");
        str.append("<outputFileType>" + outputFileType + "</outputFileType>");
        str.append("<doDynamicAttrCheck>" + doDynamicAttrCheck + "</doDynamicAttrCheck>");
        str.append("<buildCorrectionFile>" + buildCorrectionFile + "</buildCorrectionFile>");
        str.append("<buildCorrectionFileTypeCode>" + buildCorrectionFileTypeCode + "</buildCorrectionFileTypeCode>");
        str.append("<VALIDATIONJOBREPORTLEVEL>" + reportValidationLevel + "</VALIDATIONJOBREPORTLEVEL>");
        
        str.append("</ValidateHelper>");
                
        return str.toString();
    }
    
	
	protected EPIMLogger getLogger() {
		return logger;
	}
    
	/**
	 * This works the same as UpdateProductHelper.forValidXMLString. It escapes the characters < >
	 * " ' and &, so O'Neil becomes O&#039;Neil, and it returns null or "" unchanged.
	 */
	public static String forValidXMLString( String source ) {
		if(source == null || source.equals("")) return source;
		int len = source.length();
		StringBuffer dest = new StringBuffer( len );
		  char c = source.charAt(0);
		  for ( int i = 0 ; i < len ; i++ )  {
		    c = source.charAt(i);
		    if ( c == '<' ) {
		      dest.append( "&lt;" );
		    } else if ( c == '>' ) {
		      dest.append( "&gt;" );
		    } else if ( c == '"' ) {
		      dest.append( "&quot;" );
		    } else if ( c == '\'' ) {
		      dest.append( "&#039;" );
		    } else if ( c == '&' ) {
		      dest.append( "&amp;" );
		    } else {
		      dest.append( c );
		    }
		  }
		  return dest.toString();
	    }


	public boolean getBuildCorrectionFile() {
		return buildCorrectionFile;
	}
	/**
	 * Setting the flag here does not change a type code of 0 to 1; only the XML constructor
	 * applies that default.
	 */
	public void setBuildCorrectionFile(boolean buildCorrectionFile) {
		this.buildCorrectionFile = buildCorrectionFile;
	}
	public long getBuildCorrectionFileTypeCode() {
		return buildCorrectionFileTypeCode;
	}
	public void setBuildCorrectionFileTypeCode(long buildCorrectionFileTypeCode) {
		this.buildCorrectionFileTypeCode = buildCorrectionFileTypeCode;
	}
	public long getReportValidationLevel() {
		return reportValidationLevel;
	}
	public void setReportValidationLevel(long reportValidationLevel) {
		this.reportValidationLevel = reportValidationLevel;
	}
}
