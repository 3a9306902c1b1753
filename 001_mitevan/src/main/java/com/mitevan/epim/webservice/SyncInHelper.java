/*
 * Holds the settings for one sync-in job and converts them to and from a flat XML string. There
 * are three ways to build it: the no-argument constructor keeps the field defaults, the
 * six-argument constructor sets the repository, view and saved-set values, and the String
 * constructor reads each child of the root element into the matching field. toXml writes most
 * fields back as child elements of a `syncInHelper` root, so its output can be passed straight
 * back to the String constructor. The getters and setters read and replace the same fields that
 * the parser and toXml use, with no other shared state.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;

import java.util.List;
import java.util.logging.Level;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Each field initializer below is the value a setting keeps when the parsed XML has no element for
 * it. An element that is present but blank can give a different value from this default.
 */
public class SyncInHelper {
	/**
	 * An instance field initializer runs before any constructor body, so the String constructor
	 * can already log through getLogger while it parses.
	 */
	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
	/**
	 * Shared by every instance; the parsing constructor uses it only to fetch the localized text
	 * for its invalid-XML error.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private Repository repository;
	private long viewId;
	/**
	 * Set from the treatDataAsNew argument of the six-argument constructor, and from the
	 * `recreatePLT` element when parsing.
	 */
	private boolean recreatePLT = false;
	private boolean saveAsSet = false;
	private String savedSetName = "";
	private String savedSetDescription = "";

	/**
	 * Read and written under the `SYNC_IN_KEEP_DATA_IND` tag and exposed through
	 * getKeepRepoValues/setKeepRepoValues; a blank or "null" element sets it to false.
	 */
	private boolean keepRepoValueWhenImportValueIsNull =  false;  
	private String filename = "";
	/**
	 * Parsed as a long and narrowed to int; a blank or "null" element gives 0.
	 */
	private int allowExternalTriggers = 0; 
	/**
	 * Defaults to true when the element is absent, but a present element that is blank or "null"
	 * turns it off; performPKColUpdate and performSequenceGen follow the same rule.
	 */
	private boolean performDuplicateCheckIfNullPrimaryKeyValue = true;
	private boolean extendedDataInOneRowFormat = false;
	/**
	 * A blank or "null" element sets this and extendedAttrTaxonomyNode to null rather than back to
	 * "", so the getters can return null after a parse.
	 */
	private String extendedAttrTaxonomyName = "";
	private String extendedAttrTaxonomyNode = "";
	/**
	 * Nullable. toXml writes a null as the text "null", and the parser turns that text back into
	 * null, so null survives a round trip; extendedAttrViewId works the same way.
	 */
	private Long extendedAttrLinkRelationshipId = null;
	private Long extendedAttrViewId = null;
	private boolean validateAfterSyncInd = false;
	/**
	 * Parsed with Integer.parseInt, so a non-numeric value such as "two" makes the whole parse
	 * fail.
	 */
	private int worksheet = 0;
	private boolean performPKColUpdate = true;
	private boolean performSequenceGen = true;
	/**
	 * toXml passes this through XMLUtils.parseString2, and the parser passes it through
	 * XMLUtils.substituteXmlSpecialChars unless it is blank or "null".
	 */
	private String jdbcDataSourceWhereClause = null;  //null is the default value
	
	/**
	 * Parsed with no blank check, so an empty or "null" `importConfigId` element makes the String
	 * constructor throw.
	 */
	private long importConfigId = 0;
	
	private boolean validateImportFileColumnCount  = false;
	
	private boolean validateBusinessKeysData  = false;
	
	
	private boolean validateImportFileNonPKData = false;
	/**
	 * Parsed as a long and narrowed to int like allowExternalTriggers; a blank value gives 0.
	 */
	private int shouldProceedOption = 0; 
	private boolean shouldProduceExportOfErrors = false;
	private String errorFileName = "";
	private boolean shouldProduceSavedSetOfRemovedItems = false;
	private String removedItemsSavedSetName = "";
	private boolean shouldDisallowNullPK = false; 
	private boolean shouldCreateOnly = false; 
	private boolean shouldUpdateOnly = false;

	
	private boolean validateImportFileRequiredAttr = false;
	/**
	 * Only an absent element keeps this true; a blank or "null" `addItemToSavedSet` element sets
	 * it to false.
	 */
	private boolean addItemToSavedSet = true;  //default to put items into SavedSet
	
	/**
	 * Written by toXml without escaping; a null set here comes back from a round trip as the
	 * four-character string "null", because the parser does not map that text to null.
	 */
	private String encodingOption = "DEFAULT";
	private String languageExt = "en";
	
	/**
	 * Taken from the XML as is, with no blank or "null" check, and written back unescaped.
	 */
	private String syncToLanguage = "";

	private boolean checkForChangedDataBeforeUpdate = false;
	private boolean shouldIgnoreWhiteSpace = false;

	/**
	 * Like the other three flags defaulting to true below, a blank or "null" element sets this to
	 * false.
	 */
	private boolean shouldFormatDate = true; //do the formatting of date by default
	private boolean shouldScanHtml = true; //do HTML scrubbing by default
	private boolean shouldScanXml = true;  //do XML scrubbing by default
	
	/**
	 * Only the exact text "null" is read back as null, which matches how toXml renders a null
	 * value.
	 */
	private String userToRunJobAs = null;

	private boolean shouldReMapTemplateColumns = true;
	/**
	 * JSON description of the dependent jobs; only written to XML when not empty.
	 */
	private String dependentJobJsonStr = null;
	
	/**
	 * fieldDelimiter and textQualifier are written only when non-empty, and a blank or "null"
	 * element parses back to "", so the empty value survives a round trip.
	 */
	private String fieldDelimiter = "";
	private String textQualifier = "";
	
	/**
	 * The only field whose parse failure is caught locally: a bad number logs a stack trace and
	 * leaves 0 instead of failing the constructor.
	 */
	private long exchangePubContextId = 0;

	/**
	 * Leaves every field at its declared default; repository stays null, so toXml omits the
	 * `repository` element.
	 */
	public SyncInHelper() {
	  //EMPTY
	}
	
	/**
	 * Sets only these six fields and leaves the rest at their defaults. No statement here throws,
	 * despite the declared Exception.
	 */
	public SyncInHelper(Repository rep,long viewId, boolean treatDataAsNew,
			  boolean useSavedSet, String savedSetName, String savedSetDescription) throws Exception {
		
		this.repository = rep;
		this.viewId = viewId;
		
		this.recreatePLT = treatDataAsNew;
		this.saveAsSet = useSavedSet;
		this.savedSetName = savedSetName;
		this.savedSetDescription = savedSetDescription;

	}

	/**
	 * A null string skips parsing entirely and leaves all defaults. Otherwise each child of the
	 * root element is matched by exact, case-sensitive name. Unknown names are ignored, and if a
	 * name repeats, the last occurrence wins.
	 */
	public SyncInHelper(String SyncInHelperXML, Bsession bsession) throws Exception {
		//if there is no Request data, return
		if (SyncInHelperXML != null) {
			try {
				// ItemData parses the string; any parse error here goes to the catch below like
				// every other failure in this block.
				ItemData id = new ItemData(SyncInHelperXML); 
				Document currentDoc = id.getDoc();
			
				// The document's top-level content holds the root element along with any comments
				// or processing instructions. The root's own name is never checked, so any root
				// tag is accepted.
				List<Content> currentChildren = currentDoc.getContent();

				for (Content currentElement : currentChildren) {
					
					// Non-element nodes at the top level, such as comments, carry no settings and
					// are skipped.
					if (!(currentElement instanceof Element)) {
					  continue;
					}

					Element elem = (Element) currentElement;
					
					// Only direct children of the root are read; nested elements below them are
					// never visited.
					List<Element> currentAttrs = elem.getChildren();
					
					for (Element attr : currentAttrs) {
											
						// Logs every element's name and raw value at FINE, including strings such
						// as the JDBC where clause, before any branch handles them.
						getLogger().log(Level.FINE,"currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
	
						if (attr.getName().equals("repository")) {
							
							// The repository is rebuilt only from the `name` and `repositoryId`
							// attributes. A missing repositoryId gives new Long(null), which
							// throws and aborts the parse.
							Repository repo = new Repository();
							repo.setRepositoryId(new Long((attr.getAttributeValue("repositoryId"))));
							repo.setName(attr.getAttributeValue("name"));
							// Set to true for every parsed repository; the XML carries no master
							// flag for this.
							repo.setMasterIndicator(true);
							this.repository = repo;
	
						}
						else if (attr.getName().equals("recreatePLT")) { //boolean flag
						  
						  // new Boolean(String) is true only for "true" in any letter case. For
						  // example, "TRUE" gives true, while "yes" or "1" give false without
						  // raising an error.
						  recreatePLT =  new Boolean(attr.getValue());
						  
						} 
						else if (attr.getName().equals("viewId")) { //long
						  
						  // No blank check: an empty `viewId` element throws NumberFormatException
						  // and the constructor fails.
						  viewId =  new Long(attr.getValue());
						  
						} 
						else if (attr.getName().equals("saveAsSet")) { //boolean flag
						  
						  saveAsSet =  new Boolean(attr.getValue());
						  
						} 
						else if (attr.getName().equals("savedSetName")) { //String 
						
						  String thisStr = attr.getValue();
						  // An empty value leaves the field as it was, "" by default, instead of
						  // resetting it; filename and errorFileName follow the same rule.
						  if (thisStr != null && thisStr.length() > 0) {
							  savedSetName =  XMLUtils.substituteXmlSpecialChars(thisStr);
						  }
						  
						} 
						else if (attr.getName().equals("savedSetDescription")) { //String
						  
						  String thisStr = attr.getValue();
						  if (thisStr != null && thisStr.length() > 0) {
							  savedSetDescription =  XMLUtils.substituteXmlSpecialChars(thisStr);
						  }
						  
						}
						else if (attr.getName().equals("filename")) { //String
						  
						  String thisStr = attr.getValue();
						  if (thisStr != null && thisStr.length() > 0) {
							  filename =  XMLUtils.substituteXmlSpecialChars(thisStr);
						  }
						  
						} 
						else if (attr.getName().equals("SYNC_ALLOW_CUSTOM_TRIGGERS")) { 
								  
							// "null" is compared ignoring case, so "NULL" also means unset. A
							// value such as "3" gives 3, and a non-numeric value throws to the
							// outer catch.
							if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							   allowExternalTriggers = 0;  //default is no triggers
								
							} else {
								// intValue keeps only the low 32 bits; for example, 4294967297
								// becomes 1.
								allowExternalTriggers =  new Long(attr.getValue()).intValue();
							}
							
						
						}
						else if (attr.getName().equals("SYNC_IN_KEEP_DATA_IND")) { //treat Null as REPLACE by default
							
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 keepRepoValueWhenImportValueIsNull = false; 
							
							} else {
								keepRepoValueWhenImportValueIsNull = new Boolean(attr.getValue());
								
							}
								  
						} 
						else if (attr.getName().equals("SYNC_PERFORM_DUPLICATE_FOR_NULL_PK")) {
							
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 // Blank or "null" switches this off even though the field
								 // defaults to true.
								 performDuplicateCheckIfNullPrimaryKeyValue = false; 
							
							} else {
								performDuplicateCheckIfNullPrimaryKeyValue = new Boolean(attr.getValue());
								
							}
								  
						} 
						else if (attr.getName().equals("SYNC_IN_PERFORM_PK_COL_UPDATE_IND")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 performPKColUpdate = false; 
								
							} else {
								performPKColUpdate = new Boolean(attr.getValue());
								
							}
									  
						} 
						else if (attr.getName().equals("SYNC_IN_PERFORM_SEQUENCE_GEN_IND")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 performSequenceGen = false; 
								
							} else {
								performSequenceGen = new Boolean(attr.getValue());
								
							}
									  
						} 
						else if (attr.getName().equals("_EXTENDED_DATA_IN_ONE_ROW")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 extendedDataInOneRowFormat = false; 
								
							} else {
								extendedDataInOneRowFormat = new Boolean(attr.getValue());
								
							}
									  
						} 
						else if (attr.getName().equals("_EXTENDED_ATTR_TAX_NAME")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 // Maps a blank value to null, not to the "" default, so the
								 // getter can return null after parsing.
								 extendedAttrTaxonomyName = null; 
								
							} else {
								extendedAttrTaxonomyName = attr.getValue();
								
							}
									  
						}  
						else if (attr.getName().equals("_EXTENDED_ATTR_TAX_NODE")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 extendedAttrTaxonomyNode = null; 
								
							} else {
								extendedAttrTaxonomyNode = attr.getValue();
								
							}
									  
						} 
						else if (attr.getName().equals("_EXTENDED_LINK_REL_ID")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 extendedAttrLinkRelationshipId = null; 
								
							} else {
								// Only a non-blank value reaches new Long, so "null" yields a null
								// Long and "12" yields 12.
								extendedAttrLinkRelationshipId = new Long(attr.getValue());
								
							}
									  
						}
						else if (attr.getName().equals("_EXTENDED_VIEW_ID")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 extendedAttrViewId = null; 
								
							} else {
								extendedAttrViewId = new Long(attr.getValue());
								
							}
									  
						} 
						else if (attr.getName().equals("_VALIDATE_AFTER_SYNC")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 validateAfterSyncInd = false; 
								
							} else {
								validateAfterSyncInd = new Boolean(attr.getValue());
								 
							}
									  
						} 
						else if (attr.getName().equals("SYNC_EXCEL_WORKSHHET_NUM")) {
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 worksheet = 0; //default to the first worksheet 
								
							} else {
								
								// Blank or "null" already took the branch above, so only a value
								// that is present but non-numeric can fail here.
								worksheet = Integer.parseInt(attr.getValue());
								 
							}
									  
						} 
						else if (attr.getName().equals("SYNC_JDBC_WHERE_CLAUSE")) { 
										  
							 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
								 jdbcDataSourceWhereClause = null; 
								
							} else {
								jdbcDataSourceWhereClause =  XMLUtils.substituteXmlSpecialChars(attr.getValue());
								 
							}
									  
						}  
						else if (attr.getName().equals("importConfigId")) { 
										
							// Unlike the other numeric settings, this has no blank guard and no
							// local catch.
							importConfigId = new Long(attr.getValue());
		
						} 
						else if (attr.getName().equals("exchangePubContextId")) {
						  // A failure here is caught locally: it prints the stack trace and falls
						  // back to 0, and parsing carries on with the next element.
						  try {
										
						    exchangePubContextId = new Long(attr.getValue());
						    
	            } catch(Exception ex) {
	              ex.printStackTrace();
	              exchangePubContextId = 0;
	            }
	            
	          } else if (attr.getName().equals("validateImportFileNonPKData")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 validateImportFileNonPKData = false; 
									
								} else {
									validateImportFileNonPKData = new Boolean(attr.getValue());
									 
								}
	
						
					}  else if (attr.getName().equals("validateImportFileColumnCount")) { 
						  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 validateImportFileColumnCount = false; 
									
								} else {
									validateImportFileColumnCount = new Boolean(attr.getValue());
									 
								}
	
						
					} 
					else if (attr.getName().equals("validateImportFileRequiredAttr")) { 
						  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 validateImportFileRequiredAttr = false; 
									
								} else {
									validateImportFileRequiredAttr = new Boolean(attr.getValue());
									 
								}
	
						
					}  
					else if (attr.getName().equals("addItemToSavedSet")) { 
						  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 // A blank element turns this off, even though the field
									 // default puts items into the saved set.
									 addItemToSavedSet = false; 
									
								} else {
									addItemToSavedSet = new Boolean(attr.getValue());
									 
								}
	
						
					}
					else if (attr.getName().equals("SYNC_ENCODING")) { 
									
						// Assigned as read, so an empty element replaces the "DEFAULT" default
						// with "". languageExt, removedItemsSavedSetName, syncToLanguage and
						// userToRunJobAs (but for "null") are also taken without a blank check.
						encodingOption = attr.getValue();
							
						} 
					else if (attr.getName().equals("languageExt")) { 
						
						// Taken verbatim; an empty element replaces the "en" default with "".
						languageExt = attr.getValue();
							
						}
					else if (attr.getName().equals("validateImportFileNonPKData")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 validateImportFileNonPKData = false; 
									
								} else {
									validateImportFileNonPKData = new Boolean(attr.getValue());
									 
								}
	
						
					} else if (attr.getName().equals("validateBusinessKeysData")) {
						  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 validateBusinessKeysData = false; 
									
								} else {
									validateBusinessKeysData = new Boolean(attr.getValue());
									 
								}
	
						
					} else if (attr.getName().equals("shouldDisallowNullPK")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldDisallowNullPK = false; 
									
								} else {
									shouldDisallowNullPK = new Boolean(attr.getValue());
									 
								}
	
						
					} else if (attr.getName().equals("shouldCreateOnly")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldCreateOnly = false; 
									
								} else {
									shouldCreateOnly = new Boolean(attr.getValue());
									 
								}
	
						
					} else if (attr.getName().equals("shouldUpdateOnly")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldUpdateOnly = false; 
									
								} else {
									shouldUpdateOnly = new Boolean(attr.getValue());
									 
								}
	
						
					} 
					else if (attr.getName().equals("shouldProceedOption")) {
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldProceedOption = 0; 
									
								} else {
									// The long-to-int narrowing gives 5 for "5"; a non-numeric
									// value aborts the whole parse.
									shouldProceedOption =  new Long(attr.getValue()).intValue();
									 
								}
	
						
					} else if (attr.getName().equals("shouldProduceExportOfErrors")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldProduceExportOfErrors = false; 
									
								} else {
									shouldProduceExportOfErrors = new Boolean(attr.getValue());
									 
								}
	
						
					} else if (attr.getName().equals("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME")) { 
						  
							  // A blank value leaves errorFileName unchanged; anything else goes
							  // through XMLUtils.substituteXmlSpecialChars before being stored.
							  String thisStr = attr.getValue();
							  if (thisStr != null && thisStr.length() > 0) {
								  errorFileName =  XMLUtils.substituteXmlSpecialChars(thisStr);
							  }
							 
						} 
					else if (attr.getName().equals("shouldProduceSavedSetOfRemovedItems")) { 
							  
								 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
									 shouldProduceSavedSetOfRemovedItems = false; 
									
								} else {
									shouldProduceSavedSetOfRemovedItems = new Boolean(attr.getValue());
									 
								}
						} 
					else if (attr.getName().equals("checkForChangedDataBeforeUpdate")) { 
						  
						 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 checkForChangedDataBeforeUpdate = false; 
							
						} else {
							checkForChangedDataBeforeUpdate = new Boolean(attr.getValue());							 
						}
					} 
					else if (attr.getName().equals("shouldIgnoreWhiteSpace")) { 
									  
						 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 shouldIgnoreWhiteSpace = false; 
							
						} else {
							shouldIgnoreWhiteSpace = new Boolean(attr.getValue());							 
						}
					}
					else if (attr.getName().equals("removedItemsSavedSetName")) { 
								
						// Stored without a blank check or substitution; toXml passes it through
						// XMLUtils.parseString2 when writing.
						removedItemsSavedSetName = attr.getValue();
											
					}  
					else if (attr.getName().equals("syncToLanguage")) { 
												
						syncToLanguage =  attr.getValue();
										
					}
					else if (attr.getName().equals("shouldFormatDate")) { 
						
						if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 // An explicit blank turns date formatting off; only an absent element
							 // keeps the default of true.
							 shouldFormatDate = false; 
							
						} else {
							shouldFormatDate = new Boolean(attr.getValue());
							 
						}
					} 
					else if (attr.getName().equals("shouldScanHtml")) { 
						
						if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 shouldScanHtml = false; 
							
						} else {
							shouldScanHtml = new Boolean(attr.getValue());
							 
						}
					} 
					else if (attr.getName().equals("shouldScanXml")) { 
						
						if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 shouldScanXml = false; 
							
						} else {
							shouldScanXml = new Boolean(attr.getValue());
							 
						}
					} 
					else if (attr.getName().equals("shouldReMapTemplateColumns")) { 
						
						if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 shouldReMapTemplateColumns = false; 
							
						} else {
							shouldReMapTemplateColumns = new Boolean(attr.getValue());
							 
						}
					} 
					else if (attr.getName().equals("userToRunJobAs")) { 
												
						// Only the exact lowercase "null" becomes null, and "" is kept as the
						// empty string.
						userToRunJobAs = "null".equals(attr.getValue()) ? null : attr.getValue();
										
					} 
					else if (attr.getName().equals("DEPENDENT_JOB_JSON_STRING")) { 
								  
						 // JDOM returns the text already unescaped, so this is the original JSON
						 // even though toXml escaped it.
						 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 dependentJobJsonStr = null; 
							
						} else {
							dependentJobJsonStr =  attr.getValue();
							 
						}
										
					}
					else if (attr.getName().equals("textQualifier")) { 
								  
						 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 // Reset to "" rather than null, which keeps the getter non-null after
							 // a parse.
							 textQualifier = ""; 
							
						} else {
							textQualifier =  attr.getValue();
							 
						}
										
					}
					else if (attr.getName().equals("fieldDelimiter")) { 
								  
						 if ((attr.getValue() == null) || (attr.getValue().equalsIgnoreCase("null")) || (attr.getValue().equals("")) ) {
							 fieldDelimiter = "";
							
						} else {
							fieldDelimiter =  attr.getValue();
							 
						}
										
					}
	
		
					}// for
				}//for
			} catch (Exception e) { 
				// Any exception from the parse or a number conversion ends here. The error is
				// logged at SEVERE with the localized message followed by the raw input XML.
				getLogger().severe(envMgr.getMessageByLocale("ssb.item.syncInHelper.invalidXml",bsession)  + SyncInHelperXML); 
			  // The new exception carries only the message text and the XML; parsing stops at the
			  // first failure, so the fields are left partly assigned.
			  throw new Exception(envMgr.getMessageByLocale("ssb.item.syncInHelper.invalidXml",bsession)  + SyncInHelperXML); 
			}
		} // if

	} // ctr

	public boolean getPerformDuplicateCheckIfNullPrimaryKeyValue(){
		return performDuplicateCheckIfNullPrimaryKeyValue;
	}
	
	public void setPerformDuplicateCheckIfNullPrimaryKeyValue(boolean ind) {
		this.performDuplicateCheckIfNullPrimaryKeyValue = ind;
	}

	/**
	 * The getter and setter names differ from the field; both map to
	 * keepRepoValueWhenImportValueIsNull, which is written under `SYNC_IN_KEEP_DATA_IND`.
	 */
	public boolean getKeepRepoValues() {
		return this.keepRepoValueWhenImportValueIsNull;
	}
	
	public void setKeepRepoValues(boolean ind) {
		this.keepRepoValueWhenImportValueIsNull = ind;
	}
	
	public boolean getRecreatePLT() {
		return this.recreatePLT;
	}
	
	public void setRecreatePLT(boolean ind) {
		this.recreatePLT = ind;
	}
	public int getAllowExternalTriggers() {
		return this.allowExternalTriggers;
	}
	
	/**
	 * Any int is accepted here; the parser is the only place that turns a blank value into 0.
	 */
	public void setAllowExternalTriggers(int ind) {
		this.allowExternalTriggers = ind;
	}
	
	
	/**
	 * Null when built with the no-argument constructor or when the XML had no `repository`
	 * element.
	 */
	public Repository getRepository() {
		return repository;

	}

	public void setRepository(Repository rep) {
		repository = rep;
	}

	public long getViewId() {
		return viewId;
	}

	public void setViewId(long id) {
		viewId = id;
	}
	
	public long getImportConfigId() {
		return importConfigId;
	}

	public void setImportConfigId(long id) {
		importConfigId = id;
	}

	public boolean getSaveAsSet() {
		return saveAsSet;
	}

	public void setSaveAsSet(boolean ind) {
		saveAsSet = ind;
	}

	public String getSavedSetName() {
		return savedSetName;
	}

	/**
	 * No substitution is applied here, unlike the parser path, which passes non-empty names
	 * through XMLUtils.substituteXmlSpecialChars.
	 */
	public void setSavedSetName(String ind) {
		savedSetName = ind;
	}

	public String getJdbcDataSourceWhereClause() {
		return jdbcDataSourceWhereClause;
	}

	public void setJdbcDataSourceWhereClause(String ind) {
		jdbcDataSourceWhereClause = ind;
	}
	
	public String getSavedSetDescription() {
		return savedSetDescription;
	}

	public void setSavedSetDescription(String ind) {
		savedSetDescription = ind;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String value) {
		filename = value;
	}
	
	public String getSyncToLanguage() {
		return syncToLanguage;
	}

	public void setSyncToLanguage(String value) {
		syncToLanguage = value;
	}
	
	public boolean getExtendedDataInOneRowFormat() {
		return extendedDataInOneRowFormat;
	}

	public void setExtendedDataInOneRowFormat(boolean ind) {
		extendedDataInOneRowFormat = ind;
	}
	public String getExtendedAttrTaxonomyName() {
		return extendedAttrTaxonomyName;
	}

	public void setExtendedAttrTaxonomyName(String value) {
		extendedAttrTaxonomyName = value;
	}
	
	public String getExtendedAttrTaxonomyNode() {
		return extendedAttrTaxonomyNode;
	}

	public void setExtendedAttrTaxonomyNode(String value) {
		extendedAttrTaxonomyNode = value;
	}
	
	/**
	 * May be null; toXml then writes "null", which the parser maps back to null.
	 */
	public Long getExtendedAttrLinkRelationshipId() {
		return extendedAttrLinkRelationshipId;
	}

	public void setExtendedAttrLinkRelationshipId(Long value) {
		extendedAttrLinkRelationshipId = value;
	}
	
	public Long getExtendedAttrViewId() {
		return extendedAttrViewId;
	}

	public void setExtendedAttrViewId(Long value) {
		extendedAttrViewId = value;
	}
	
	public boolean getValidateAfterSyncInd() {
		return validateAfterSyncInd;
	}

	public void setValidateAfterSyncInd(boolean ind) {
		validateAfterSyncInd = ind;
	}

	public boolean getPerformPKColUpdate() {
		return performPKColUpdate;
	}

	public void setPerformPKColUpdate(boolean ind) {
		performPKColUpdate = ind;
	}
	public boolean getPerformSequenceGen() {
		return performSequenceGen;
	}

	public void setPerformSequenceGen(boolean ind) {
		performSequenceGen = ind;
	}
	public boolean getValidateImportFileColumnCount() {
		return validateImportFileColumnCount;
	}

	public void setValidateImportFileColumnCount(boolean ind) {
		validateImportFileColumnCount= ind;
	}
	public boolean getValidateImportFileRequiredAttr() {
		return validateImportFileRequiredAttr;
	}

	public void setValidateImportFileRequiredAttr(boolean ind) {
		validateImportFileRequiredAttr = ind;
	}

	public boolean getAddItemToSavedSet() {
		return addItemToSavedSet;
	}
	public void setAddItemToSavedSet(boolean ind) {
		addItemToSavedSet = ind;
	}	

	public boolean getShouldDisallowNullPK() {
		return shouldDisallowNullPK;
	}
	public void setShouldDisallowNullPK(boolean ind) {
		shouldDisallowNullPK = ind;
	}	

	public boolean getShouldCreateOnly() {
		return shouldCreateOnly;
	}
	public void setShouldCreateOnly(boolean ind) {
		shouldCreateOnly = ind;
	}	
	public boolean getCheckForChangedDataBeforeUpdate() {
		return checkForChangedDataBeforeUpdate;
	}
	public void setCheckForChangedDataBeforeUpdate(boolean ind) {
		this.checkForChangedDataBeforeUpdate = ind;
	}
	public boolean getShouldIgnoreWhiteSpace() {
		return shouldIgnoreWhiteSpace;
	}
	public void setShouldIgnoreWhiteSpace(boolean ind) {
		this.shouldIgnoreWhiteSpace = ind;
	}
	
	public boolean getShouldUpdateOnly() {
		return shouldUpdateOnly;
	}
	public void setShouldUpdateOnly(boolean ind) {
		shouldUpdateOnly = ind;
	}	
	
	public boolean getValidateImportFileNonPKData() {
		return validateImportFileNonPKData;
	}
	public void setValidateImportFileNonPKData(boolean ind) {
		validateImportFileNonPKData = ind;
	}	
	
	public boolean getValidateBusinessKeysData() {
		return validateBusinessKeysData;
	}
	public void setValidateBusinessKeysData(boolean validateBusinessKeysData) {
		this.validateBusinessKeysData = validateBusinessKeysData;
	}	
	
	
	public void setShouldProduceExportOfErrors(boolean ind) {
		shouldProduceExportOfErrors = ind;
	}	
	public boolean getShouldProduceExportOfErrors() {
		return shouldProduceExportOfErrors;
	}	
	
	public void setShouldProduceSavedSetOfRemovedItems(boolean ind) {
		shouldProduceSavedSetOfRemovedItems = ind;
	}	
	public boolean getShouldProduceSavedSetOfRemovedItems() {
		return shouldProduceSavedSetOfRemovedItems;
	}	

	public int getShouldProceedOption() {
		return shouldProceedOption;
	}
	/**
	 * Stored as given; toXml writes the int as is, and the parser narrows it from a long.
	 */
	public void setShouldProceedOption(int value) {
		shouldProceedOption = value;
	}
	public boolean getShouldFormatDate() {
		return shouldFormatDate;
	}

	public void setShouldFormatDate(boolean value) {
		shouldFormatDate =  value;
	}
	
	public boolean getShouldReMapTemplateColumns() {
		return shouldReMapTemplateColumns;
	}

	public void setShouldReMapTemplateColumns(boolean value) {
		shouldReMapTemplateColumns =  value;
	}
	
	public boolean getShouldScanHtml() {
		return shouldScanHtml;
	}

	public void setShouldScanHtml(boolean value) {
		shouldScanHtml =  value;
	}
	
	/**
	 * Null unless set or parsed; a null value is serialized as the text "null".
	 */
	public String getUserToRunJobAs() {
	return userToRunJobAs;
	}
	
	public void setUserToRunJobAs(String value) {
		userToRunJobAs =  value;
	}
	
	public boolean getShouldScanXml() {
		return shouldScanXml;
	}

	public void setShouldScanXml(boolean value) {
		shouldScanXml =  value;
	}

	public String getErrorFileName() {
		return errorFileName;
	}
	public void setErrorFileName(String value) {
		errorFileName = value;
	}
	
	public String getEncodingOption() {
		return encodingOption;
	}
	/**
	 * A null set here comes back after toXml and parsing as the string "null", not as null.
	 */
	public void setEncodingOption(String value) {
		encodingOption = value;
	}	
	
	public String getLanguageExt() {
		return languageExt;
	}
	public void setLanguageExt(String value) {
		languageExt = value;
	}	

	public String getRemovedItemsSavedSetName() {
		return removedItemsSavedSetName;
	}
	public void setRemovedItemsSavedSetName(String value) {
		removedItemsSavedSetName = value;
	}	
	
	/**
	 * Writes the `syncInHelper` root and one child per setting, using the same tag names the
	 * String constructor matches. Null object fields are rendered as the text "null". The
	 * repository, dependent-job JSON, textQualifier and fieldDelimiter are written only when
	 * present.
	 */
	public String toXml() {
		StringBuffer str = new StringBuffer();
		String keepTag = "SYNC_IN_KEEP_DATA_IND";
		String allowTag = "SYNC_ALLOW_CUSTOM_TRIGGERS";
		String performTag = "SYNC_PERFORM_DUPLICATE_FOR_NULL_PK";
		String extended1RowTag = "_EXTENDED_DATA_IN_ONE_ROW";
		String extendedTaxNameTag = "_EXTENDED_ATTR_TAX_NAME";
		String extendedTaxNodeTag = "_EXTENDED_ATTR_TAX_NODE";
		String extendedViewIdTag = "_EXTENDED_VIEW_ID";
		String extendedLinkRelIdTag = "_EXTENDED_LINK_REL_ID";
		String validateAfterSyncTag = "_VALIDATE_AFTER_SYNC";
		String workSheetSyncTag = "SYNC_EXCEL_WORKSHHET_NUM";
		String performPKUpdTag = "SYNC_IN_PERFORM_PK_COL_UPDATE_IND";
		String performSeqGenTag = "SYNC_IN_PERFORM_SEQUENCE_GEN_IND";
		String jdbcWhereTag = "SYNC_JDBC_WHERE_CLAUSE";
		String dependentJobJsonStrTag = "DEPENDENT_JOB_JSON_STRING";
		// The root tag name is not checked on parse; the child tag strings above are, so each must
		// match its branch exactly.
		str.append("<syncInHelper>");

		// Omitted entirely when there is no repository, so a round trip keeps repository null.
		if (this.repository != null) {
			// The name is escaped for use inside a double-quoted attribute; a null name becomes
			// the literal attribute value "null".
			str.append("<repository name=\"" + escapeXmlText((this.repository).getName())+ "\"" + " repositoryId=\"" + (this.repository).getRepositoryId() + "\"/>");
		}
		str.append("<recreatePLT>" + recreatePLT + "</recreatePLT>");
		str.append("<viewId>" + viewId + "</viewId>");
		str.append("<saveAsSet>" + saveAsSet + "</saveAsSet>");
		// The three name and description strings are passed through XMLUtils.parseString2 here,
		// the write-side counterpart to the substituteXmlSpecialChars call in the parser.
		str.append("<savedSetName>" + XMLUtils.parseString2(savedSetName) + "</savedSetName>");
		str.append("<savedSetDescription>" + XMLUtils.parseString2(savedSetDescription) + "</savedSetDescription>");
		str.append("<filename>" + XMLUtils.parseString2(filename) + "</filename>");
		
		str.append("<" + allowTag + ">" + allowExternalTriggers + "</" + allowTag + ">");
		
		str.append("<" + keepTag + ">" + keepRepoValueWhenImportValueIsNull + "</" + keepTag + ">");
		str.append("<" + performTag + ">" + performDuplicateCheckIfNullPrimaryKeyValue + "</" + performTag + ">");
		str.append("<" + extended1RowTag + ">" + extendedDataInOneRowFormat + "</" + extended1RowTag + ">");  //defaults to false
		// Written without escaping; a null taxonomy name or node appears as "null", which the
		// parser reads back as null.
		str.append("<" + extendedTaxNameTag + ">" + extendedAttrTaxonomyName + "</" + extendedTaxNameTag + ">");
		str.append("<" + extendedTaxNodeTag + ">" + extendedAttrTaxonomyNode + "</" + extendedTaxNodeTag + ">");
		// Long.toString or "null" by concatenation, either of which the parser accepts.
		str.append("<" + extendedLinkRelIdTag + ">" + extendedAttrLinkRelationshipId + "</" + extendedLinkRelIdTag + ">");
		str.append("<" + extendedViewIdTag + ">" + extendedAttrViewId + "</" + extendedViewIdTag + ">");
		str.append("<" + validateAfterSyncTag + ">" + validateAfterSyncInd + "</" + validateAfterSyncTag + ">");  //defaults to false
		// The int is written as digits, so Integer.parseInt can read it back.
		str.append("<" + workSheetSyncTag + ">" + worksheet + "</" + workSheetSyncTag + ">");  //defaults to 0
		
		str.append("<" + performPKUpdTag + ">" + performPKColUpdate + "</" + performPKUpdTag + ">");
		str.append("<" + performSeqGenTag + ">" + performSequenceGen + "</" + performSeqGenTag + ">");
		// A null where clause goes through XMLUtils.parseString2 like the other strings escaped
		// here.
		str.append("<" + jdbcWhereTag + ">" + XMLUtils.parseString2(jdbcDataSourceWhereClause) + "</" + jdbcWhereTag + ">");
		
		// Always a number here, which matters because the parser has no blank guard for this
		// element.
		str.append("<importConfigId>" + importConfigId + "</importConfigId>");  //defaults to 0
		
		str.append("<exchangePubContextId>" + exchangePubContextId + "</exchangePubContextId>");
		
		str.append("<validateImportFileColumnCount>" + validateImportFileColumnCount + "</validateImportFileColumnCount>"); 
		str.append("<validateImportFileRequiredAttr>" + validateImportFileRequiredAttr + "</validateImportFileRequiredAttr>");  //defaults to false
		str.append("<addItemToSavedSet>" + addItemToSavedSet + "</addItemToSavedSet>");
		str.append("<validateImportFileNonPKData>" + validateImportFileNonPKData + "</validateImportFileNonPKData>");  //defaults to false
		str.append("<shouldDisallowNullPK>" + shouldDisallowNullPK + "</shouldDisallowNullPK>");  //defaults to false
		str.append("<shouldCreateOnly>" + shouldCreateOnly + "</shouldCreateOnly>");  //defaults to false
		str.append("<shouldUpdateOnly>" + shouldUpdateOnly + "</shouldUpdateOnly>");  //defaults to false
		str.append("<shouldProceedOption>" + shouldProceedOption + "</shouldProceedOption>");  //defaults to 0
		str.append("<shouldProduceExportOfErrors>" + shouldProduceExportOfErrors + "</shouldProduceExportOfErrors>");  
		str.append("<" + "IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME" + ">" + 
		XMLUtils.parseString2(errorFileName) + "</" + "IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME" + ">");
		
		// Written raw; an empty encoding produces an empty element, which the parser stores as "".
		str.append("<" + "SYNC_ENCODING" + ">" + encodingOption + "</" + "SYNC_ENCODING" + ">");
		
		str.append("<shouldProduceSavedSetOfRemovedItems>" + shouldProduceSavedSetOfRemovedItems + "</shouldProduceSavedSetOfRemovedItems>");
		str.append("<removedItemsSavedSetName>" + XMLUtils.parseString2(removedItemsSavedSetName) + "</removedItemsSavedSetName>");
		str.append("<validateBusinessKeysData>" + validateBusinessKeysData + "</validateBusinessKeysData>");

		// Appears a second time in the output with the same value, so parsing both occurrences
		// leaves the same result.
		str.append("<shouldDisallowNullPK>" + shouldDisallowNullPK + "</shouldDisallowNullPK>");
		str.append("<syncToLanguage>" + syncToLanguage + "</syncToLanguage>"); 
		str.append("<checkForChangedDataBeforeUpdate>" + checkForChangedDataBeforeUpdate + "</checkForChangedDataBeforeUpdate>"); 
		str.append("<shouldIgnoreWhiteSpace>" + shouldIgnoreWhiteSpace + "</shouldIgnoreWhiteSpace>");
		str.append("<shouldFormatDate>" + shouldFormatDate + "</shouldFormatDate>");
		str.append("<shouldScanHtml>" + shouldScanHtml + "</shouldScanHtml>");
		str.append("<shouldScanXml>" + shouldScanXml + "</shouldScanXml>");
		str.append("<shouldReMapTemplateColumns>" + shouldReMapTemplateColumns + "</shouldReMapTemplateColumns>");
		// A null user gives the text "null", which the parser's "null" check turns back into null.
		str.append("<userToRunJobAs>" + userToRunJobAs + "</userToRunJobAs>");
		str.append("<languageExt>" + languageExt + "</languageExt>");
		
		// Escaped with escapeXmlText so that quotes and angle brackets in the JSON do not break
		// the element; the parser gets the unescaped text back from JDOM.
		if ((dependentJobJsonStr != null)&&(!dependentJobJsonStr.equals(""))) {
			str.append("<" + dependentJobJsonStrTag + ">" + escapeXmlText(dependentJobJsonStr) + "</" + dependentJobJsonStrTag + ">");
		}
	
		// Skipped when empty, so the parser's "" default stands in for it; when written, it is not
		// escaped.
		if ((textQualifier != null)&&(!textQualifier.equals(""))) {
		  str.append("<textQualifier>" + textQualifier + "</textQualifier>");
		}
		
		if ((fieldDelimiter != null)&&(!fieldDelimiter.equals(""))) {
		  str.append("<fieldDelimiter>" + fieldDelimiter + "</fieldDelimiter>");
		}

		// The closing tag must match the opening one at 951 for ItemData to parse the string.
		str.append("</syncInHelper>");
		
		return str.toString();

	}
	
	/**
	 * Protected, so subclasses can supply a different logger; the parsing constructor logs only
	 * through this method.
	 */
	protected EPIMLogger getLogger() {
		return logger;
	}
	
	/**
	 * Used for the repository name attribute and the dependent-job JSON; null passes through as
	 * null.
	 */
	private static String escapeXmlText(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	
	public int getWorksheet() {
		return worksheet;
	}
	
	public void setWorksheet(int worksheet) {
		// Any int is stored; the parser's blank case is the only path that forces 0.
		this.worksheet = worksheet;
	}
	
	
	/**
	 * @return the dependentJobJsonStr
	 */
	public String getDependentJobJsonStr() {
		return dependentJobJsonStr;
	}
	/**
	 * @param dependentJobJsonStr the dependentJobJsonStr to set
	 */
	public void setDependentJobJsonStr(String dependentJobJsonStr) {
		// An empty string set here is treated the same as null by toXml and is not written.
		this.dependentJobJsonStr = dependentJobJsonStr;
	}

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(String fieldDelimiter) {
    // An empty delimiter is left out of toXml and parses back as "".
    this.fieldDelimiter = fieldDelimiter;
  }

  public String getTextQualifier() {
    return textQualifier;
  }

  public void setTextQualifier(String textQualifier) {
    this.textQualifier = textQualifier;
  }

  public long getExchangePubContextId() {
    return exchangePubContextId;
  }

  public void setExchangePubContextId(long exchangePubContextId) {
    // Always written by toXml, so the value survives a round trip unless it fails to parse as a
    // number.
    this.exchangePubContextId = exchangePubContextId;
  }
	
}// class
