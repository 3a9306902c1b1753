/*
 * Reads an XML file of brick, attType and attValue elements from a configured folder and turns it
 * into a stored BdynAssoc plus per-brick attribute maps, all persisted through ProfileFacade.
 * read() first builds and stores the association for the given code set and profile, then streams
 * the document with StAX. Start elements record the current brick code, attribute name and
 * code/description pairs. The end of an attType builds one map entry and adds any missing code set
 * details through setUpDynCodeSetValues, and the end of a brick saves that brick's batch. Any
 * exception after the association object exists triggers doRollback, which deletes the
 * association, the attributes listed for it in createdAttrsMap and the code sets under the import
 * code set type.
 */
package com.mitevan.epim.shared.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.stax2.XMLInputFactory2;

public class DynamicAttrXmlImport
{

    /**
     * Compared with equals against element local names, so matching is exact and case-sensitive.
     */
    private static final String BRICK_TAG      = "brick";
    private static final String ATT_TYPE_TAG   = "attType";
    private static final String ATT_VALUE_TAG  = "attValue";
    /**
     * Appended to the association name to form the code set type name, e.g. "Colors" becomes
     * "Colors Import Code Sets".
     */
    private static final String CODE_SET_EXTENSION = " Import Code Sets";
    
    /**
     * Created on the first call to read and reused by every later call.
     */
    private static XMLInputFactory2      factory   = null;
    private static ProfileFacade         pf        = ProfileFacade.getInstance();
    private static EnvironmentManager    envMgr    = EnvironmentManager.getInstance();
    /**
     * Keyed by association name; doRollback reads the attributes for that name, and read clears
     * and removes the entry in its finally block so nothing carries over to the next import.
     */
    private static Hashtable<String,HashMap<String,Battr>> createdAttrsMap = new Hashtable<String,HashMap<String,Battr>>();
    private static String                JBOSS_PATH  = envMgr.getConfig("codeSet.input.path");
    
    /**
     * Always returns 0; every failure is written to logFileWriter instead. The writer is closed in
     * the finally block, so the caller cannot log to it afterwards. A rollback runs only if an
     * exception escapes once the association object has been built.
     */
    public static int read(String fileName, String dynAssocName, Long codeSetId, Long profileId, Long inheritInd, PrintWriter logFileWriter, Bsession bsession)
    {
        XMLStreamReader parser = null;
        BdynAssoc dynAssoc = null;
        BcodeSetType subSetCodeSetType = null;
        int retCode = 0;
        
        InputStream in = null;
        
        try
        {
            if (factory == null)
            {
                factory = new WstxInputFactory();
                // Turns off external entity resolution, so DOCTYPE references are not fetched from
                // outside the file.
                factory.setProperty(XMLInputFactory2.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            }
            String basePath = new StringBuilder(String.valueOf(JBOSS_PATH)).append("/").toString();
            String fullFileName = new StringBuilder(basePath).append(fileName).toString();
            // A name such as "../other.xml" resolves outside the base folder and raises an
            // IOException here; dynAssoc is still null then, so the catch logs it without a
            // rollback.
            if (!isInsideFolder(new File(basePath), new File(fullFileName)))
            {
                throw new IOException(new StringBuilder("Invalid import file name: ").append(fileName).toString());
            }
            in = new FileInputStream(fullFileName);
            parser = factory.createXMLStreamReader(in);

            String codeSetDetailCode = "";
            String dynAttrName = "";
            int eventType;
            String localName = "";
            String attrValue = "";
            // Code to description pairs for the current attType; a new map is made at each attType
            // start so values never leak into the next attribute.
            OrderedHashMap<String,String> dynAttrCodeSetValues = new OrderedHashMap<String,String>();
            // Batch of map entries for the current brick, each with its subset values; flushed and
            // cleared when the brick ends.
            HashMap<BdynAssocAttrMap,ArrayList<BdynCodeSetSubset>> dynAssocAttrMaps = new HashMap<BdynAssocAttrMap,ArrayList<BdynCodeSetSubset>>();
            // Counts down to give temporary negative ids -1, -2 and so on within one brick, and is
            // reset after each brick.
            int  daamId = 0;
            boolean hasError = false;
            
            writeLog(logFileWriter, new StringBuilder("BEGIN Import of Dynamic Attributes for: ").append(dynAssocName)
                    .append(" from file: ").append(fileName).append("\n").toString()
            );
            
            dynAssoc = new BdynAssoc();
            dynAssoc.setName(dynAssocName);
            dynAssoc.setInheritInd(inheritInd);

            BcodeSet codeSet = pf.getCodeSet(codeSetId, bsession);
            dynAssoc.setBcodeSet(codeSet);
            
            boolean dynAttrOnlyFlag = true;
            Bprofile profile = null;
            // Resolves attType names to the profile's format attributes; if two attributes share a
            // name, the last one iterated wins.
            HashMap<String,BformatAttr> fmtAttrNameToObj = new HashMap<String,BformatAttr>();
            try
            {
                profile = pf.getProfile(profileId, dynAttrOnlyFlag, bsession);
                if ((profile != null) && (profile.getBformatAttrs() != null) && (profile.getBformatAttrs().size() > 0))
                {
                    Iterator<BformatAttr> iterator = profile.getBformatAttrs().iterator();
                    BformatAttr fmtAttr = null;
                    while (iterator.hasNext())
                    {
                        fmtAttr = iterator.next();
                        fmtAttrNameToObj.put(fmtAttr.getName(), fmtAttr);
                    }
                }
                dynAssoc.setBprofile(profile);
            }
            catch (Exception e)
            {
                // A bad profile skips storing and parsing, but the END line is still logged and
                // read still returns 0.
                hasError = true;
                writeLog(logFileWriter, new StringBuilder("Invalid profileId ").append(profileId).toString());
            }
            
            if (!hasError)
            try
            {
                dynAssoc.setBprofile(profile);
                // The stored object replaces the local one, so every map entry built later
                // references the persisted association.
                dynAssoc = pf.storeDynAssoc(dynAssoc, bsession);
            }
            catch (Exception e)
            {
                hasError = true;
                String[] errorArgs = { dynAssocName, e.getMessage() };
                // The locale message holds {0} and {1} placeholders, which the three-argument
                // writeLog fills in.
                writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.dynAssocSave", bsession), errorArgs);
            }
            
            if (!hasError)
            {
                // Only start and end element events are handled; text, comments and other events
                // fall through the switch.
                for(eventType = parser.next(); eventType != XMLStreamConstants.END_DOCUMENT; eventType = parser.next())
                {
                    switch(eventType)
                    {
                        case XMLStreamConstants.START_ELEMENT:
                            localName = parser.getLocalName();
                            int attrCount = parser.getAttributeCount();
                            // An element with no attributes changes nothing on start, so a brick
                            // without attributes keeps the previous brick's code.
                            if (attrCount > 0)
                            {
                                // Attribute 0 is the brick code for a brick and the code for an
                                // attValue.
                                attrValue = parser.getAttributeValue(0);
                                if (isBrick(localName)) codeSetDetailCode = attrValue;
                                if (isAttType(localName))
                                {
                                    dynAttrName = parser.getAttributeValue(1);  //attType attr value = name; 0=id
                                    dynAttrCodeSetValues = new OrderedHashMap<String,String>();
                                }
                                if (isAttValue(localName))
                                {
                                    // Maps the code to the description in attribute 1; a repeated
                                    // code keeps the last description.
                                    dynAttrCodeSetValues.put(attrValue, parser.getAttributeValue(1));
                                }
                            }
                            break;
                            
                        case XMLStreamConstants.END_ELEMENT:
                            localName = parser.getLocalName();                        
                            if (isBrick(parser.getLocalName()))
                            {
                                //store DAAMs
                                try
                                {
                                    // A failed save is only logged and the import goes on; the
                                    // info line below is still written and the batch is still
                                    // cleared.
                                    pf.storeDynAssocAttrMap(dynAssocAttrMaps, bsession);
                                }
                                catch (Exception e)
                                {
                                    String[] errorArgs = { codeSetDetailCode, e.getMessage() };
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.dynAttrMapSave", bsession), errorArgs);
                                }
                                String attrNames = getAttrNamesList(dynAssocAttrMaps);
                                String[] infoArgs = { codeSetDetailCode, attrNames };
                                writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.info.storedDynAssocAttrMap", bsession), infoArgs);
                                dynAssocAttrMaps.clear();
                                daamId = 0;
                            }
                            else
                            {
                                if (isAttType(localName))
                                {
                                    // The code set type is fetched or created at most once per
                                    // read, and only after an attType that has values; once it is
                                    // set, doRollback also removes the code sets under it.
                                    if ((dynAttrCodeSetValues.size() > 0) && (subSetCodeSetType == null))
                                    {
                                        String cstName = new StringBuilder(String.valueOf(dynAssocName)).append(CODE_SET_EXTENSION).toString();
                                        subSetCodeSetType = pf.getCodeSetType(cstName, bsession);
                                        // A type left by an earlier import with the same
                                        // association name is reused rather than created again.
                                        if (subSetCodeSetType == null)
                                        {
                                            subSetCodeSetType = new BcodeSetType();
                                            subSetCodeSetType.setName(cstName);
                                            subSetCodeSetType.setHierarchyInd(new Long(0));
                                            pf.storeCodeSetType(subSetCodeSetType, bsession);
                                        }
                                    }
                                    
                                    BformatAttr dynFmtAttr = fmtAttrNameToObj.get(dynAttrName);

                                    // Names missing from the profile are logged and skipped; no
                                    // map entry is made for them.
                                    if (dynFmtAttr == null)
                                    {
                                        writeLog(logFileWriter, new StringBuilder("Invalid dynAttrName ").append(dynAttrName).toString());
                                    }
                                    else
                                    {
                                        // Decrement first so the first entry of each brick gets id
                                        // -1.
                                        daamId--;
                                        BdynAssocAttrMap dynAssocAttrMap = new BdynAssocAttrMap();
                                        dynAssocAttrMap.setBdynAssoc(dynAssoc);
                                        dynAssocAttrMap.setCodeSetDetailCode(codeSetDetailCode);
                                        dynAssocAttrMap.setDynAssocAttrMapId(new Long(daamId));
                                        dynAssocAttrMap.setBformatAttr(dynFmtAttr);
                                        // Any exception thrown here is not caught inside the loop,
                                        // so it ends the parse and reaches the outer catch, which
                                        // rolls back.
                                        ArrayList<BdynCodeSetSubset> dynCodeSetValues = setUpDynCodeSetValues(dynFmtAttr, dynAttrCodeSetValues, bsession);
                                        dynAssocAttrMaps.put(dynAssocAttrMap, dynCodeSetValues);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            
            // Also written when hasError stopped the import early.
            writeLog(logFileWriter, new StringBuilder("END Import of Dynamic Attributes for: ").append(dynAssocName)
                    .append(" from file: ").append(fileName).append("\n").toString()
            );
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String[] errorArgs = { fileName, e.getMessage() };
            writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.import", bsession), errorArgs);
            if (dynAssoc != null)
            {
                doRollback(logFileWriter, dynAssoc, subSetCodeSetType, bsession);
            }
        }
        catch (FactoryConfigurationError f)
        {
            // FactoryConfigurationError is an Error, not an Exception, so it needs its own catch
            // to get the same logging and rollback.
            String [] errorArgs = { fileName, f.getMessage() };
            writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.factory", bsession), errorArgs);
            if (dynAssoc != null)
            {
                doRollback(logFileWriter, dynAssoc, subSetCodeSetType, bsession);
            }
        }
        finally
        {
            try
            {
                if (parser != null) parser.close();
                if (logFileWriter != null) logFileWriter.close();
                // Runs after any rollback has used the entry, whatever the outcome.
                HashMap<String,Battr> attrsMap = createdAttrsMap.get(dynAssocName);
                if (attrsMap != null)  attrsMap.clear();
                createdAttrsMap.remove(dynAssocName);
            }
            catch (Exception e1)
            {
                String[] errorArgs = { fileName, e1.getMessage() };
                writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.cleanup", bsession), errorArgs);
            }
            if (in != null)
            {
                // Closed last; a failure to close is ignored.
                try { in.close(); } catch (IOException e1) {}
            }
        }
        return retCode;        
    }
    
    /**
     * Works in a fixed order: association, then recorded attributes, then code sets under the
     * import type. Items the facade reports as still used by a profile are logged as failures, and
     * the other steps go on. Any exception stops the remaining steps and is logged under the
     * cleanup message.
     */
    private static void doRollback(PrintWriter logFileWriter, BdynAssoc dynAssoc, BcodeSetType subSetCodeSetType, Bsession bsession)
    {
        String dynAssocName = dynAssoc.getName();
        try
        {
            HashMap<String, Battr> dynAttrsMap = createdAttrsMap.get(dynAssoc.getName());
            writeLog(logFileWriter, "\nAttempting to rollback dynAssoc creation...");
            pf.deleteDynAssoc(dynAssoc, bsession);
            writeLog(logFileWriter, "Rollback dynAssoc completed.");
            ArrayList<Battr> attrList = null;
            if (dynAttrsMap != null)
            {
                writeLog(logFileWriter, "\nAttempting to rollback attribute creation...");
                attrList = new ArrayList<Battr>();
                attrList.addAll(dynAttrsMap.values());
                // Returns the attributes that could not be removed; a null or empty list means
                // nothing was blocked.
                List<Battr> dependencyList = pf.rollbackAttrsForDynAssoc(attrList, bsession);
                if ((dependencyList != null) && (dependencyList.size() > 0))
                {
                    Iterator<Battr> it = dependencyList.iterator();
                    while( it.hasNext() )
                    {
                        Battr attr = it.next();
                        writeLog(logFileWriter, new StringBuilder("ERROR:  Rollback of attribute [").append(attr.getName()).append("] failed; it has been used by a profile.").toString());
                    }
                }
                writeLog(logFileWriter, "Rollback attributes completed.");
            }
             
            if (subSetCodeSetType != null)
            {
                writeLog(logFileWriter, "\nAttempting to rollback codeSet creation...");
                // Same contract as the attribute rollback, applied to code sets of the given type.
                List<BcodeSet> dependencyList = pf.rollbackCodeSetsForDynAssoc(subSetCodeSetType, bsession);
                if ((dependencyList != null) && (dependencyList.size() > 0))
                {
                    Iterator<BcodeSet> it = dependencyList.iterator();
                    while( it.hasNext() )
                    {
                        BcodeSet cs = it.next();
                        writeLog(logFileWriter, new StringBuilder("ERROR:  Rollback of codeSet [").append(cs.getName()).append("] failed; it has been used by a profile.").toString());
                    }
                }
                writeLog(logFileWriter, "Rollback codeSets completed.");
            }
        }
        catch (Exception e1)
        {
            String[] errorArgs = { dynAssocName, e1.getMessage() };
            writeLog(logFileWriter, envMgr.getMessageByLocale("dynAttrImport.error.cleanup", bsession), errorArgs);
        }
    }
    
    /**
     * Joins each key's attribute name with ", ", e.g. names A and B give "A, B"; an empty map
     * gives "". The order follows HashMap iteration, not the file order.
     */
    private static String getAttrNamesList(HashMap<BdynAssocAttrMap, ?> dynAssocAttrMaps) throws Exception
    {
        String nameList = "";
        boolean first = true;
        BdynAssocAttrMap bDAAM;
        Iterator<BdynAssocAttrMap> iter = dynAssocAttrMaps.keySet().iterator();
        while (iter.hasNext())
        {
            bDAAM = iter.next();
            if (first) { first=false; } else { nameList = new StringBuilder(nameList).append(", ").toString(); }
            nameList = new StringBuilder(nameList).append(bDAAM.getBattr().getName()).toString();
        }
        return nameList;
    }

    /**
     * A null writer turns logging off for both writeLog overloads.
     */
    private static void writeLog(PrintWriter logFileWriter, String msg)
    {
        if (logFileWriter != null)
        {
            logFileWriter.println(msg);
        }
    }
    
    /**
     * Replaces {0}, {1} and so on with params by index, e.g. "Save failed for {0}: {1}" with {"X",
     * "boom"} gives "Save failed for X: boom". params must not be null because its length is read.
     */
    public static void writeLog(PrintWriter logFileWriter, String msg, String[] params)
    {
        if (logFileWriter != null)
        {
            String resolvedMsg = msg;
            String replaceToken = "";
            for (int i=0;i<params.length;i++)
            {
                replaceToken = new StringBuilder("{").append(i).append("}").toString();
                resolvedMsg = StringUtils.replace(resolvedMsg, replaceToken, params[i]);
            }
            logFileWriter.println(resolvedMsg);
        }
    }
    
    /**
     * Canonical paths resolve ".." and links before the prefix test. The separator is added so
     * that a base of /data/in does not accept /data/input/x.xml.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Exact, case-sensitive match on the local name; isAttType and isAttValue work the same way.
     */
    private static boolean isBrick(String name)
    {
        if (name.equals(BRICK_TAG)) return true;
        return false;
    }
    
    private static boolean isAttType(String name)
    {
        if (name.equals(ATT_TYPE_TAG)) return true;
        return false;
    }
    
    private static boolean isAttValue(String name)
    {
        if (name.equals(ATT_VALUE_TAG)) return true;
        return false;
    }
    
    /**
     * Returns one more than the sequence number of the list's last element, or 1 for a null or
     * empty list; it relies on the last element holding the highest number. For example, a last
     * sequence of 7 gives 8.
     */
    private static int getLastExistingCsdSeqNum(List<BcodeSetDetail> csdList) throws Exception
    {
        int seqNum = 1;
        if ((csdList != null) && (csdList.size() > 0))
        {
            BcodeSetDetail csd = csdList.get(csdList.size()-1);
            seqNum = csd.getSequenceNum().intValue() + 1;
        }
        return seqNum;
    }
    
    /**
     * Adds every input code the attribute's code set lacks, then returns one subset per input
     * code, whether new or existing. Empty or null input returns an empty list with no store. If
     * the attribute has no code set id, nothing is stored but the subsets are still built. Store
     * failures are rethrown to read.
     */
    private static ArrayList<BdynCodeSetSubset> setUpDynCodeSetValues(BformatAttr dynFmtAttr, HashMap<String,String> dynAttrCodeSetValues, Bsession bsession) throws Exception
    {
        ArrayList<BdynCodeSetSubset> dynCodeSetValues = new ArrayList<BdynCodeSetSubset>();
        if ((dynAttrCodeSetValues != null) && (dynAttrCodeSetValues.size() > 0))
        {        
            ArrayList<Bproperty> codeSetDetailPropertyList = new ArrayList<Bproperty>();
            ArrayList<CustomPropertyRuleObject> codeSetDetailCostomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
            // One pair of empty property and rule lists, shared by every new detail in this call.
            ArrayList<ArrayList<?>> detailCodePropertyAndRuleList = new ArrayList<ArrayList<?>>();
            detailCodePropertyAndRuleList.add(codeSetDetailPropertyList);
            detailCodePropertyAndRuleList.add(codeSetDetailCostomPropertyRuleList);
            
            try
            {
                List<BcodeSetDetail> existingDetailCodeList = null;
                BcodeSetDetail detailObj = null;
                if ((dynFmtAttr.getBcodeSet() != null) && (dynFmtAttr.getBcodeSet().getCodeSetId() != null))
                {
                    existingDetailCodeList = pf.getCodeSetDetailList(dynFmtAttr.getBcodeSet().getCodeSetId(), bsession);
                    int seqNum = getLastExistingCsdSeqNum(existingDetailCodeList);
                    HashMap<String,BcodeSetDetail> curCodeSetDetailMap = new HashMap<String,BcodeSetDetail>();
                    if (existingDetailCodeList != null)
                    {
                        Iterator<BcodeSetDetail> detailIterator = existingDetailCodeList.iterator();
                        while(detailIterator.hasNext())
                        {
                            detailObj = detailIterator.next();
                            // Indexes existing details by code; only the presence of a code is
                            // checked later.
                            curCodeSetDetailMap.put(detailObj.getCode(), detailObj);
                        }
                    }
                    
                    HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> newDetailCodeMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
                    // Temporary negative ids -1, -2, ... mark details not yet persisted.
                    int fakeId = -1;
                    String code="";
                    String desc="";
                    BcodeSetDetail csDetail;
                    Iterator<String> iterator = dynAttrCodeSetValues.keySet().iterator();
                    while (iterator.hasNext())
                    {
                        code = iterator.next();
                        desc = dynAttrCodeSetValues.get(code);
                        detailObj = curCodeSetDetailMap.get(code);
                        // Codes that already exist are left as they are; their descriptions are
                        // not updated from the file.
                        if (detailObj == null)
                        {
                            csDetail = new BcodeSetDetail();
                            csDetail.setCode(code);
                            csDetail.setDescription(desc);
                            // For example, with a last existing sequence of 7, two new codes get 8
                            // and 9.
                            csDetail.setSequenceNum(new Long(seqNum++));
                            csDetail.setCodeSetDetailId(new Long(fakeId--));
                            newDetailCodeMap.put(csDetail, detailCodePropertyAndRuleList);
                        }
                    }
                    
                    if (newDetailCodeMap.size() > 0)
                    {
                        try
                        {
                            // All new details for this attribute are saved in one call.
                            pf.storeCodeSetDetail(dynFmtAttr.getBcodeSet(), newDetailCodeMap, bsession);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
            
            //BdynCodeSetSubset
            String csDetailCode;
            BdynCodeSetSubset dcss;            
            // Subsets carry only the code; read pairs them with their map entry when it adds them
            // to the batch.
            Iterator<String> iter = dynAttrCodeSetValues.keySet().iterator();
            while (iter.hasNext())
            {
                csDetailCode = iter.next();
                dcss = new BdynCodeSetSubset();
                dcss.setCodeSetDetailCode(csDetailCode);
                dynCodeSetValues.add(dcss);
            }
            return dynCodeSetValues;
        }
        return dynCodeSetValues;
    }
}
