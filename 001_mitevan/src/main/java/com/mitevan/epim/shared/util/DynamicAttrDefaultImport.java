/*
 * Imports a CSV file that defines a dynamic association: it creates and saves the association,
 * then turns each data row into an attribute mapping, optional code-set subset values and an
 * optional sequence number. importFile drives the whole run and writes progress and errors to the
 * optional log writer, which it closes on exit. It first collects the profile's dynamic format
 * attributes by name, then saves the association, and only then reads the file, because each
 * mapping points at the saved association. setUpDynCodeSetValues adds missing subset codes to an
 * attribute's code set, and sortBdaamSequence orders the per-code sequence lists before they are
 * saved.
 */
package com.mitevan.epim.shared.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdaamSequence;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DynamicAttrDefaultImport
{
    /**
     * Suffix appended to the association name to form the name of the code set type that is looked
     * up or created for imported subsets.
     */
    private static final String CODE_SET_EXTENSION = " Import Code Sets";

    private static ProfileFacade profileFacade = ProfileFacade.getInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    
    /**
     * Base directory read once from configuration when the class loads; every input file name is
     * resolved relative to it.
     */
    private static String JBOSS_PATH = envMgr.getConfig("codeSet.input.path");
    
    /**
     * This method accepts a comma delimited input csv file. It is laid out as follows:
     * headerRow1: headerCode | formatAttrName | dynValues (string list separated by commas) | sequenceNum (optional)
     * rows: 
     * header1 | retailSize| r,h,v,n | 1
     * This routine assumes that the formatAttrNames listed are valid format Attribute names, and will be skipped if they are not valid.
     * The sequenceNum is optional, and will be ignored if no number is specified, or the number is not valid
     * Each combination of headerCode and formatAttrName is imported only once; repeated rows are skipped.
     * @param fileName the name of the input csv file with the listed format defined above.
     * @param dynAssocName The name of the Dynamic Association that will be created by importing the file
     * @param description The description of the Dynamic Association to be created
     * @param codeSetId the ID of the codeset applied to the Dynamic Association that will be created
     * @param profileId The profile id for the dynamic association that will be created
     * @param logFileWriter A file writer that can capture log information in the form of any messages, errors, etc that 
     * for the import process.  If this is NULL, then the log writer will not be used.
     */
    public static int importFile(String fileName, String dynAssocName, String description, Long codeSetId, Long profileId, Long inheritInd, PrintWriter logFileWriter, Bsession bsession)
    {
        // create the dynAssocAttrMaps Hashmap
        BdynAssoc dynAssoc = null;
        
        // Looked up or created at most once per run, on the first row whose third column holds
        // subset values; later rows reuse it.
        BcodeSetType subSetCodeSetType = null;
        
        try 
        {
            // For example, a base of "/data/in" and the file "attrs.csv" give
            // "/data/in/attrs.csv".
            String fullFileName = JBOSS_PATH + "/" + fileName;
            
            HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> dynAssocAttrMaps = new HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>>();
            boolean hasError = false;
            // Counts down to give each new mapping a distinct negative ID within this run: -1 for
            // the first mapping, -2 for the second, and so on.
            int daamId = 0;
            String log =  "BEGIN Import of Dynamic Attributes for: " + dynAssocName + " from file: " + fileName + "\n";
            
            writeLog(logFileWriter, log);
            
            // insert the new dynAssoc
            dynAssoc = new BdynAssoc();
            dynAssoc.setName(dynAssocName);
            dynAssoc.setDescription(description);
            dynAssoc.setInheritInd(inheritInd);
            
            BcodeSet codeSet = profileFacade.getCodeSet(codeSetId, bsession);
            dynAssoc.setBcodeSet(codeSet);
            
            // Passed to getProfile when the profile is loaded, together with the profile ID and
            // session.
            boolean dynAttrOnlyFlag = true;
            
            Bprofile profile = null;
            
            // The attributes will be grouped by code.  This means one code may have multiple attributes associate with it.
            // KEY: attributeName; VALUE BformatAttr
            // FORMAT_SPEC_ATTRIBUTE_NAME | FORMAT_SPEC_ATTRIBUTE_OBJECT...
            HashMap<String, BformatAttr> fmtAttrNameToObj = new HashMap<String, BformatAttr>();
            
            // Map the attributeObjects to code.
            HashMap<String, ArrayList<BdaamSequence>> codeToDaamSequenceListMap = new HashMap<String, ArrayList<BdaamSequence>>();
            
            try {
                Iterator<BformatAttr> iterator = null;
                
                profile = profileFacade.getProfile(profileId, dynAttrOnlyFlag, bsession);
                
                // If the profile carries no format attributes, the attribute list is loaded by
                // profile ID instead; if both are empty, the name map stays empty and every row is
                // later logged as an invalid attribute.
                if ( profile != null && profile.getBformatAttrs() != null && profile.getBformatAttrs().size() > 0 ) {
                    iterator = profile.getBformatAttrs().iterator();
                }
                else {
                    List<BformatAttr> attList = profileFacade.getFormatAttrList(profileId, bsession);
                    
                    if ( attList != null ) {
                        iterator = attList.iterator();
                    }
                }
                if ( iterator != null ) {
                    BformatAttr fmtAttr = null;

                    //Collect subset of attributes we only care for these 
                    while ( iterator.hasNext() ) {
                        fmtAttr = iterator.next();

                        // An attribute is kept when its static indicator is null or at most 0, or
                        // when its dynamic indicator is 1. For example, static 1 with dynamic 1 is
                        // kept, and static 1 with dynamic 0 is skipped. A later attribute with the
                        // same name replaces an earlier one.
                        if ( fmtAttr.getStaticInd() == null || fmtAttr.getStaticInd() <= 0 || (fmtAttr.getDynAttrInd() != null && fmtAttr.getDynAttrInd() == 1)  ) {
                            // We only want dynamic attributes
                            fmtAttrNameToObj.put(fmtAttr.getName(), fmtAttr);
                        }
                    }
                }

                dynAssoc.setBprofile(profile);
            }
            catch(Exception e) {
                hasError = true;
                writeLog(logFileWriter,  "Invalid profileId " + profileId);
            }

            //If a dynamic association with the same name already exists, for example 'Quantity', change to 'Quantity_MapImport'
            try {
                // The name is checked only once, so "Quantity" becomes "Quantity_MapImport"
                // whether or not that name is taken as well.
                BdynAssoc dupilcate = profileFacade.getDynAssocLite(dynAssoc.getName(), bsession);

                if ( dupilcate != null ) {
                    dynAssoc.setName(dynAssoc.getName() + "_MapImport");
                }
                
                // The returned object replaces the local one, so every mapping built below refers
                // to the saved association.
                dynAssoc = profileFacade.storeDynAssoc( dynAssoc, bsession);
            }
            catch( Exception e ) {
                e.printStackTrace();
                hasError = true;
                String[] vargs={dynAssocName, e.getMessage()};
                
                writeLog(logFileWriter,envMgr.getMessageByLocale("dynAttrImport.error.dynAssocSave", bsession), vargs);
            }
            
            // Rows are read only when both the profile load and the association save succeeded.
            if ( !hasError ) {
                // Now that the dynAssoc has been saved, we can add the dynAttrMaps
                
                // Key: codeSetDetailCode value MappedAttrMap
                // MappedAttrMap KEY: attributeName Value: "1" as a marker
                // code code - attributeName is mapped only once.
                HashMap<String, HashMap<String, String>> codeToMappedAttrMapMap = new HashMap<String, HashMap<String, String>>();
                // Tracks the attribute names already seen for each code, so each code and
                // attribute pair is handled at most once per file.
                HashMap<String, String> curMappedAttrMap = null;
                CsvReader csvreader = null;

                Charset charset;
                try {
                    charset = Charset.forName("utf-8");
                } catch (Exception e) {
                    charset =  Charset.forName("ISO-8859-1");
                }

                // The stream is handed to the CSV reader, and closing the reader after the loop
                // releases it.
                FileInputStream fis =new FileInputStream(fullFileName);

                csvreader = new CsvReader(fis, charset);

                //column delimiter
                csvreader.setDelimiter(',');

                //text qualifier
                String textQualifier = "\"";

                csvreader.setTextQualifier(textQualifier.charAt(0));
                // The first row is consumed as headers. Columns are then read through the header
                // name at each position, so only the position of a column matters, not its title.
                csvreader.readHeaders();
                String[] inputHeaders = csvreader.getHeaders();
                String headerCode = null;
                BformatAttr dynFmtAttr = null;
                String dynAttrName = null;

                int colSize = inputHeaders.length;

                while (csvreader.readRecord()) {
                    headerCode = null;
                    
                    // for every line in the file do something
                    if ( colSize >= 1 ) {
                        headerCode = csvreader.get(inputHeaders[0]);
                        
                        // headerCode = XX, 
                        if ( headerCode != null && headerCode.trim().length() != 0 ) {
                            dynFmtAttr = null;
                            dynAttrName = null;
                            
                            if ( colSize >= 2 ) {
                                dynAttrName = csvreader.get(inputHeaders[1]);
                            }
                            
                            if ( dynAttrName != null && !dynAttrName.equals("") ) {
                                // e.g. code = XX => retailSize => { ... }
                                curMappedAttrMap = codeToMappedAttrMapMap.get(headerCode);
                                
                                if ( curMappedAttrMap == null ) {
                                    curMappedAttrMap = new HashMap<String, String>();

                                    codeToMappedAttrMapMap.put(headerCode, curMappedAttrMap);
                                }

                                // The pair is marked as seen before the attribute is validated, so
                                // a repeated row with an invalid name is skipped silently after
                                // the first one is logged.
                                if ( curMappedAttrMap.get(dynAttrName) == null  ) {
                                    curMappedAttrMap.put(dynAttrName, "1");

                                    dynFmtAttr = fmtAttrNameToObj.get(dynAttrName);

                                    if ( dynFmtAttr == null ) {
                                        writeLog(logFileWriter,  "Invalid dynAttrName " + dynAttrName);

                                        // Skips the rest of the row, so no mapping, subsets or
                                        // sequence are recorded for an attribute name that is not
                                        // in the profile's dynamic set.
                                        continue;
                                    }

                                    // If dynAttrCodeSetValues is not empty, then the the format attribute must be linked to a code set 
                                    OrderedHashMap<String, String> dynAttrCodeSetValues = new OrderedHashMap<String, String>();
                                    String subSetCodeValue;

                                    if ( colSize >= 3 ) {
                                        subSetCodeValue = csvreader.get(inputHeaders[2]);

                                        if (subSetCodeValue != null && subSetCodeValue.trim().length() != 0) {
                                            // Splits on commas while keeping quoted parts
                                            // together. The tokens become map keys, so a repeated
                                            // value such as "r,h,r" gives only two subset codes.
                                            Vector<String> valueTokens = StringUtils.parseString(subSetCodeValue, ",", "\"");
                                            
                                            for (Iterator<String> iter = valueTokens.iterator(); iter.hasNext();) {
                                                String codeValue = iter.next();
                                                
                                                dynAttrCodeSetValues.put(codeValue, "");
                                            }
                                        }
                                    }
                                    
                                    // if dynAttrCodeSetValues is not empty, then look up or create the code set type for the imported subsets
                                    if ( dynAttrCodeSetValues.size() > 0 && subSetCodeSetType == null ) {
                                        String cstName = dynAssocName + CODE_SET_EXTENSION;
                                        
                                        subSetCodeSetType = profileFacade.getCodeSetType( cstName, bsession );
                                        
                                        if ( subSetCodeSetType == null ) {
                                            subSetCodeSetType = new BcodeSetType();
                                            
                                            subSetCodeSetType.setName(cstName);
                                            subSetCodeSetType.setHierarchyInd(new Long(0));
                                            
                                            profileFacade.storeCodeSetType( subSetCodeSetType, bsession );
                                        }
                                    }

                                    // Subset values count only when the attribute has a code set;
                                    // otherwise they are cleared and logged, and the mapping is
                                    // still created with an empty subset list.
                                    if ( dynAttrCodeSetValues != null && dynAttrCodeSetValues.size() > 0 && (dynFmtAttr.getBcodeSet() == null) ) {
                                        // Since the dynAttrCodeSetValues are not empty, but the assoicated format attr has no code set, then we ignore the dynAttrCodeSetValues
                                        dynAttrCodeSetValues = new OrderedHashMap<String, String>();
                                        
                                        writeLog(logFileWriter,  "Error: the dyn Attr:" + dynFmtAttr.getName() + " has no codeset assigned, but for the node: " + headerCode + " the dynAttrCodeSetValues is not empty. The dynAttrCodeSetValues is ignored.");
                                    }

                                    // create the daam Sequence, if defined
                                    if ( colSize >= 4 ) {
                                        String seqNumValue = csvreader.get(inputHeaders[3]);
                                        
                                        // A blank cell, the text "NULL" in any case, or a value
                                        // that is not a number, such as "1a", silently records no
                                        // sequence for this row.
                                        if ( seqNumValue != null && seqNumValue.trim().length() != 0 && !seqNumValue.equalsIgnoreCase("NULL") ) {
                                            Long seqNum = null;
                                            
                                            try {
                                                seqNum = new Long(seqNumValue);
                                            }
                                            catch (Exception e) {;}

                                            if ( seqNum != null ) {
                                                BdaamSequence daam = new BdaamSequence();

                                                daam.setCodeSetDetailCode(headerCode);

                                                // The sequence entry refers to a bare mapping that
                                                // holds only the format attribute ID; together with
                                                // the code, that ID identifies the mapping.
                                                BdynAssocAttrMap aNewDaam = new BdynAssocAttrMap();
                                                BformatAttr aNewFa = new BformatAttr();

                                                aNewFa.setFormatAttrId(dynFmtAttr.getFormatAttrId());
                                                aNewDaam.setBformatAttr(aNewFa);

                                                daam.setBdynAssocAttrMap(aNewDaam);
                                                daam.setSeqNum(seqNum);

                                                ArrayList<BdaamSequence> daamList = codeToDaamSequenceListMap.get(headerCode);

                                                if ( daamList == null ) {
                                                    daamList = new ArrayList<BdaamSequence>();
                                                }

                                                daamList.add(daam);

                                                // Appends to this code's list; each list is sorted
                                                // by sequence number only after the whole file has
                                                // been read.
                                                codeToDaamSequenceListMap.put(headerCode, daamList);
                                            }
                                        }
                                    }

                                    daamId--;

                                    BdynAssocAttrMap dynAssocAttrMap = new BdynAssocAttrMap();

                                    dynAssocAttrMap.setBdynAssoc(dynAssoc);
                                    dynAssocAttrMap.setCodeSetDetailCode(headerCode);
                                    dynAssocAttrMap.setDynAssocAttrMapId(new Long(daamId));
                                    dynAssocAttrMap.setBformatAttr(dynFmtAttr);

                                    // setup dynamic codeSetValues
                                    ArrayList<BdynCodeSetSubset> dynCodeSetValues = setUpDynCodeSetValues(dynFmtAttr, dynAttrCodeSetValues, bsession);

                                    dynAssocAttrMaps.put(dynAssocAttrMap, dynCodeSetValues);
                                }
                            }
                        }
                    }
                }

                // All mappings are collected first and saved together after the file is closed.
                csvreader.close();

                try {
                    // The mappings must be stored before the sequences, because each sequence
                    // refers to a mapping by code and format attribute ID.
                    profileFacade.storeDynAssocAttrMap(dynAssocAttrMaps, bsession);

                    // process the codeToDaamSequenceListMap, if not null and not empty
                    if ( codeToDaamSequenceListMap != null && codeToDaamSequenceListMap.size() > 0 ) {
                        // go through every one of the lists and sort them accordingly
                        HashMap<String, List<BdaamSequence>> newMap = new HashMap<String, List<BdaamSequence>>();
                        
                        for (Iterator<String> iter = codeToDaamSequenceListMap.keySet().iterator(); iter.hasNext();) {
                            String key = iter.next();
                            ArrayList<BdaamSequence> aList = codeToDaamSequenceListMap.get(key);

                            sortBdaamSequence( aList );
                            
                            newMap.put(key, aList);
                        }
                        
                        // Passed as true with the sorted per-code lists to storeDaamSequenceMap.
                        boolean clearAllFlag = true;

                        // this will update the main Sequenence List using the New Map as the key
                        profileFacade.storeDaamSequenceMap(dynAssoc, newMap, clearAllFlag, bsession);
                    }
                }
                catch(Exception e) {
                    // headerCode still holds the first column of the last row read, so the logged
                    // code is not necessarily the one that failed.
                    String[] vargs={headerCode, e.getMessage()};

                    writeLog(logFileWriter,envMgr.getMessageByLocale("dynAttrImport.error.dynAttrMapSave", bsession), vargs);
                }

                // The summary is logged even when the save above failed, because that exception is
                // caught and the run goes on.
                String codeAttrNames = getCodeAttrNameList(dynAssocAttrMaps);
                String[] vargs={codeAttrNames};

                writeLog(logFileWriter,envMgr.getMessageByLocale("dynAttrImport.info.storedDynAssocAttrMap", bsession), vargs);
            }

            log =  "END Import of Dynamic Attributes for: " + dynAssocName + " from file: " + fileName + "\n";

            writeLog(logFileWriter, log);
        }
        catch (Exception e) {
            e.printStackTrace();

            String[] vargs={fileName, e.getMessage()};

            writeLog(logFileWriter,envMgr.getMessageByLocale("dynAttrImport.error.import", bsession), vargs);
        }
        finally {
            // The caller's writer is always closed here, so it cannot be used again after the
            // import returns.
            try {
                // close the file
                if (logFileWriter != null ) {
                    logFileWriter.close();
                }
            }
            catch (Exception e) {;}
        }
        
        // Returns 0 on every path; outcomes appear only in the log.
        return 0;
    }

    /**
     * Sorts a list in place in ascending sequence-number order; a null list is left alone.
     */
    private static void sortBdaamSequence(ArrayList<BdaamSequence> aList) {
        if ( aList != null ) {
            Collections.sort(aList, new Comparator<BdaamSequence>() {
                public int compare(BdaamSequence o1, BdaamSequence o2) {
                    // Null entries sort before all others, and two nulls compare as equal.
                    if ( o1 == null ) {
                        if ( o2 == null ) {
                            return 0;
                        }
                        else {
                            return -1;
                        }
                    }
                    else if ( o2 == null ) {
                        return 1;
                    }

                    // A missing sequence number is treated as 99999999, so entries numbered 3,
                    // none and 1 end up in the order 1, 3, none.
                    Long l1 = (o1.getSeqNum()== null)? new Long(99999999) : o1.getSeqNum();
                    Long l2 = (o2.getSeqNum()== null)? new Long(99999999) : o2.getSeqNum();

                    return l1.compareTo(l2);
                }
            });
        }
    }

    /**
     * Builds a bracketed pair list for the log, for example "[XX,retailSize], [YY,color]",
     * following the map's iteration order; an empty map gives "".
     */
    private static String getCodeAttrNameList(HashMap<BdynAssocAttrMap, ?> dynAssocAttrMaps) throws Exception {
        String nameList = "";
        boolean first = true;
        
        Iterator<BdynAssocAttrMap> iter = dynAssocAttrMaps.keySet().iterator();
        
        while ( iter.hasNext() ) {
            BdynAssocAttrMap bDAAM = iter.next();
            // Puts the separator before every entry except the first, so the list has no trailing
            // comma.
            if ( first ) {
                first = false;
            }
            else {
                nameList += ", ";
            }
            
            nameList += "[" + bDAAM.getCodeSetDetailCode() + "," + bDAAM.getBformatAttr().getName() + "]";
        }
        
        return nameList;
    }

    private static void writeLog(PrintWriter logFileWriter, String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }
    
    /**
     * Fills in numbered placeholders: "{0}" gets the first parameter, "{1}" the second, and so on.
     * For example, "Save of {0} failed: {1}" with "Size" and "timeout" gives "Save of Size failed:
     * timeout". Nothing is written when the writer is null.
     */
    public static void writeLog(PrintWriter logFileWriter, String msg, String[] params){
        if (logFileWriter != null) {
            String resolvedMsg = msg;
            String replaceToken = "";

            for(int i=0;i<params.length;i++){
                replaceToken = "{"+i+"}";
                resolvedMsg = StringUtils.replace(resolvedMsg, replaceToken, params[i]);
            }

            logFileWriter.println(resolvedMsg);
        }
    }

    /**
     * Returns the next free sequence number, taken from the last element of the list rather than
     * the largest value. A last detail numbered 7 gives 8, and an empty or null list gives 1.
     */
    private static int getLastExistingCsdSeqNum(List<BcodeSetDetail> csdList) throws Exception {
        int seqNum = 1;
        
        if ( csdList != null && csdList.size() > 0 ) {
            BcodeSetDetail csd = csdList.get(csdList.size()-1);
            
            seqNum = csd.getSequenceNum().intValue() + 1;
        }

        return seqNum;
    }

    /**
     * Returns one subset entry per value key, holding only the code. Before that, it stores in the
     * attribute's code set every value that the set does not hold yet. Errors while storing are
     * printed and not rethrown, so the subset list is returned either way.
     */
    private static ArrayList<BdynCodeSetSubset> setUpDynCodeSetValues(BformatAttr dynFmtAttr, HashMap<String, String> dynAttrCodeSetValues, Bsession bsession) throws Exception {
        ArrayList<BdynCodeSetSubset> dynCodeSetValues = new ArrayList<BdynCodeSetSubset>();

        // if the subsetvalues are not null AND not empty, then create a list
        if ( dynAttrCodeSetValues != null && dynAttrCodeSetValues.size() > 0 ) {
            ArrayList<Bproperty> codeSetDetailPropertyList = new ArrayList<Bproperty>();
            ArrayList<CustomPropertyRuleObject> codeSetDetailCostomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
            // Holds two empty lists, one of properties and one of rule objects; every new detail
            // below is stored with this same pair.
            ArrayList<ArrayList<?>> detailCodePropertyAndRuleList = new ArrayList<ArrayList<?>>();

            // create a code set detail for every subset value not yet in the assigned code set.

            detailCodePropertyAndRuleList.add(codeSetDetailPropertyList);
            detailCodePropertyAndRuleList.add(codeSetDetailCostomPropertyRuleList);

            try {
                if ( dynFmtAttr.getBcodeSet() != null && dynFmtAttr.getBcodeSet().getCodeSetId() != null ) {
                    BcodeSetDetail detailObj = null;

                    List<BcodeSetDetail> existingDetailCodeList = profileFacade.getCodeSetDetailList(dynFmtAttr.getBcodeSet().getCodeSetId(), bsession);
                    int seqNum = getLastExistingCsdSeqNum(existingDetailCodeList);
                    // Maps existing detail codes to their details, so a value already present in
                    // the code set is not added again.
                    HashMap<String, BcodeSetDetail> curCodeSetDetailMap = new HashMap<String, BcodeSetDetail>();

                    if ( existingDetailCodeList != null ) {
                        for (Iterator<BcodeSetDetail> detailIterator = existingDetailCodeList.iterator(); detailIterator.hasNext();) {
                            detailObj = detailIterator.next();
                            curCodeSetDetailMap.put(detailObj.getCode(), detailObj);
                        }
                    }
                    
                    HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> newDetailCodeMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
                    
                    // New details get IDs -1, -2 and so on, and sequence numbers that continue
                    // from the last existing detail. With a last number of 7, the new codes "h"
                    // and "v" get 8 and 9.
                    int fakeId = -1;

                    String desc;
                    
                    for (Iterator<String> iterator = dynAttrCodeSetValues.keySet().iterator(); iterator.hasNext();) {
                        String code = iterator.next();
                        // The import puts an empty string for every value, so new details are
                        // created with an empty description.
                        desc = dynAttrCodeSetValues.get(code);
                        
                        detailObj = curCodeSetDetailMap.get(code);
                        
                        if ( detailObj == null ) {
                            BcodeSetDetail csDetail = new BcodeSetDetail();

                            csDetail.setCode(code);
                            csDetail.setDescription(desc);
                            csDetail.setSequenceNum(new Long(seqNum++));
                            csDetail.setCodeSetDetailId(new Long(fakeId--));

                            newDetailCodeMap.put(csDetail, detailCodePropertyAndRuleList);
                        }
                    }
                    
                    // Calls the store only when at least one code is new; a failure is printed,
                    // and the subset list is still built.
                    if ( newDetailCodeMap.size() > 0 ) {
                        try {
                            profileFacade.storeCodeSetDetail(dynFmtAttr.getBcodeSet(), newDetailCodeMap, bsession);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            
            // Subset entries are built from every value, whether it was already in the code set or
            // just added.
            for (Iterator<String> iter = dynAttrCodeSetValues.keySet().iterator(); iter.hasNext();) {
                String csDetailCode = iter.next();
                BdynCodeSetSubset dcss = new BdynCodeSetSubset();

                dcss.setCodeSetDetailCode(csDetailCode);

                dynCodeSetValues.add(dcss);
            }
            
            return dynCodeSetValues;
        }
        
        return dynCodeSetValues;
    }
}
