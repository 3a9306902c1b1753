package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.gson.Gson;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Reads a JSON sync-in document one root record at a time, caches that record and its nested child
 * records by node name, stores them, and returns a per-node status JSON.
 */
public class CatalogSyncInEngine
{
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
    protected Bsession bsession;

    private class JsonRecord {
        /**
         * Keyed by parent node short name; the value is the parent's record number as a string, or
         * "null" if that parent had no number yet.
         */
        HashMap <String, String> parentRecIdMap = new HashMap<String, String>(); // recId in parent node
        Long adjustedRecId = null;
        long thisRecId = 0;
        Long thisItemId = null;
        HashMap <String, HashMap<String, String> > recordValues = null;    // attr -> language -> value
        CustomRepositoryItem thisCri = null;
        Long importStatus = null;
        String statusMsg = "";
        String senderUID = "";
    }

    private class JsonNode {
        String nodeName = "";
        HashMap <String,JsonRecord> recordList = null;    // recid, jsonrecord
    }
    private class JsonNodeStatus {
        String nodeName = "";
        ArrayList <JsonRecordStatus> recordList = null;
    }


    private class StateAttrValues {
        String itemIdStr = "";
        String uidStr = "";
    }


    private class JSONHandler {
        private Connection conn = null;
        private BimportConfig importConfig = null;
        private ImportOptionsObj importOptions = null;
        private CustomDbConnection customConnection = null;
        /**
         * Holds only the current root record and the children parsed under it; it is cleared after
         * every root record is stored.
         */
        private HashMap <String, JsonNode> nodeValuesMap = new HashMap(); // this is a cache for a brief time of records to be excuted at the first entry point
        private HashMap <String, ICDNodeObj> lrICDNodeMap = null;
        /**
         * Node name to the record number currently being parsed for that node; child records read
         * their parent's number from here.
         */
        private HashMap <String, Long>currentRecordNumMap = null;
        private HashMap <String, JsonNodeStatus> nodeStatusMap = new HashMap();
        private HashMap <Long, BimportConfigDetail> icdIdIcdMap = null;
        private String rootNodeName = "";
        private String defaultLangExt = "en";
        private String currentAttrName = null;
        private String currentRecordTag = null;
        private  JsonNodeStatus rootNodeStatus;
        private BmasterRepository rootRepository;


        private String recordTag;
        private String senderUIDTag;
        private String errSectionTag;
        private String dataSectionTag;
        private String stateSectionTag;
        private String catDataSectionTag;
        PreparedStatement savedSetSt;

        /**
         * thisItemId must be non-null. The caller owns itemIdSt and only the result set is closed
         * here. Returns the first column of the first row, or null when no row matches.
         */
        private Long determineIfValidItemId(JsonRecord aRec, PreparedStatement itemIdSt) throws Exception {
            Long itemId = null;
            ResultSet rs = null;
            logger.log(Level.FINE, "enter ");
            try {
                setLongOrNull(itemIdSt, new Long(1), aRec.thisItemId.toString());
                rs = itemIdSt.executeQuery();
                if (rs.next()){
                    long id = rs.getLong(1);
                    //if an item id already exists, we should use it for this record, or change the unique id if the user specifies new
                    itemId = new Long(id);
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                if (rs != null ) {
                    try { rs.close();} catch (Exception e) {};
                }
            }
            logger.log(Level.FINE, "exit ");
            return itemId;
        }


        /**
         * Binds each primary key column at positions 1..n, reading getPriKeyNames by Long
         * position. Values come only from the defaultLangExt language. Returns the matching item
         * id, or null when no row matches.
         */
        private Long determineIfInsert(HashMap <String, HashMap<String, String> > rowValues, PreparedStatement existsSt, TableColumnInfo tci, BformatAttr seqFmtAttr)  throws Exception {
            Long itemId = null;
            ResultSet rs = null;
            logger.log(Level.FINE, "enter ");
            try {
                int numPkeys = tci.getPriKeyNames().size();
                for (int i=1; i<=numPkeys; ++i) {

                    Long key = new Long(i);
                    String pkName = (String) tci.getPriKeyNames().get(key);
                    String attrName = (String) tci.getColumnFnameNameMap().get(pkName);
                    HashMap <String, String> attrValues = rowValues.get(attrName);
                    if (seqFmtAttr != null) {
                        // Column name of the sequence attribute, e.g. format attr id 42 gives
                        // "F_42".
                        String seqFmtAttrFname = "F_" +seqFmtAttr.getFormatAttrId().longValue();
                        // A missing value for the sequence key column returns null before any
                        // query runs, so the record is handled as a new item.
                        if (seqFmtAttrFname.equals(pkName) && attrValues == null) {
                            //user needs to specify empty new unique id value to indicate an insert  - it's a user error, return null id
                            return itemId;
                        }
                    }
                    String value = (String)attrValues.get(defaultLangExt);
                    String dataType = fmtAttrManager.getFormatAttrDataType(pkName);
                    logger.log(Level.FINE, "attrName: "+attrName+" value: "+value+" dataType: "+dataType);
                    // BIGINT and INTEGER keys are bound as numbers; every other type is bound as
                    // text.
                    if (dataType.equals("BIGINT") || dataType.equals("INTEGER")) {
                        setLongOrNull(existsSt, key, value);
                    } else {
                        setStringOrNull(existsSt,key, value);
                    }

                }
                rs = existsSt.executeQuery();
                if (rs.next()){
                    long id = rs.getLong(1);
                    //if an item id already exists, we should use it for this record, or change the unique id if the user specifies new
                    itemId = new Long(id);
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                if (rs != null ) {
                    try { rs.close();} catch (Exception e) {};
                }
            }
            logger.log(Level.FINE, "exit ");
            return itemId;
        }

        /**
         * A blank or null value binds -5, not SQL NULL, so the query compares the column against
         * -5. A non-numeric value throws NumberFormatException.
         */
        private void setLongOrNull(PreparedStatement st, Long position, String value) throws Exception {
            if (value != null &&  value.trim().length() != 0) {
                Long val = new Long(value);
                st.setLong(position.intValue(), val.longValue());
            } else {
                st.setLong(position.intValue(), -5);
            }
        }

        /**
         * Whitespace-only counts as empty and binds SQL NULL; any other value is bound untrimmed.
         */
        private void setStringOrNull(PreparedStatement st, Long position, String value) throws Exception {
            if (value != null && value.trim().length() != 0) {
                st.setString(position.intValue(),  value);
            } else {
                st.setNull(position.intValue(), java.sql.Types.VARCHAR);
            }
        }

        /**
         * Returns {"node":[statuses],...} with one key per node seen. Key order follows HashMap
         * iteration, so it is unspecified.
         */
        public String parse(JsonParser jsonParser) throws Exception {
            StringBuffer jsonStatus = new StringBuffer();
            logger.log(Level.FINE, "enter ");
            try {
                customConnection = new CustomDbConnection();
                conn = customConnection.getConnection();

                boolean done = false;
                BsavedSet ss = null;
                // Every repository in the import config is added to the saved set if it is not
                // already a member. This happens before any record is read.
                if (importOptions.getSavedSetId() != null) {

                    savedSetSt = constructSavedSetForUpdatesSt(conn);
                    ss =  SavedSetFacade.getInstance().getSavedSet(importOptions.getSavedSetId(), false, bsession);
                    ArrayList<Long> ssRepoList = new ArrayList();
                    if (ss.getBsavedSetRepos() != null) {
                        Iterator <BsavedSetRepo>iter = ss.getBsavedSetRepos().iterator();
                        while (iter.hasNext()) {
                            BsavedSetRepo ssr = iter.next();
                            ssRepoList.add(ssr.getBmasterRepository().getMasterRepositoryId());
                        }
                    }

                    Iterator <BimportConfigDetail>iter = importConfig.getBimportConfigDetails().iterator();
                    while (iter.hasNext()) {
                        BimportConfigDetail icd = iter.next();
                        if (!ssRepoList.contains(icd.getBmasterRepository().getMasterRepositoryId())) {
                            SavedSetFacade.getInstance().addRepoToSavedSet(icd.getBmasterRepository(), importOptions.getSavedSetId(), bsession);
                        }
                    }
                }

                // Each pass consumes two tokens, one in the condition and one in the body, so
                // tagName is the field reached after the pair.
                while (!done && !jsonParser.isClosed() &&
                       (jsonParser.nextToken() != JsonToken.END_OBJECT)) {
                    jsonParser.nextToken();
                    String tagName = jsonParser.getCurrentName();
                    //handle section
                    if (jsonParser.getCurrentToken() == null) {
                        continue;
                    }
                    if (tagName.equals("n")) {
                        //"n " shorthand XML node names:
                        //this a root-node name like "ORef"
                        //root-node names are special because we only handle them one at a time
                        jsonParser.nextToken();
                        String nodeName = jsonParser.getText();
                        this.rootNodeName = nodeName;
                        // The root status list is replaced for each root node name met.
                        this.rootNodeStatus.nodeName = this.rootNodeName;
                        this.rootNodeStatus.recordList = new ArrayList();
                        parseNode(jsonParser, nodeName);
                        jsonParser.nextToken();
                        String section = jsonParser.getCurrentName();
                        // An "md" section after the root node ends the whole parse.
                        if (section!= null && section.equalsIgnoreCase("md")) {
                            done = true;
                        }
                    }
                }
                // Runs once, after all root records are stored; ss is null when no saved set id
                // was given.
                if (this.importOptions.getShouldValidateAfterSyncIn() ) {
                    jobsFacade.createValidateExchangeTemplateJob(this.rootRepository, ss, this.importConfig.getImportConfigId(), bsession);
                }
                int i=0;
                jsonStatus.append("{");
                Iterator iter = this.nodeStatusMap.keySet().iterator();
                while (iter.hasNext()) {
                    String aNode = (String)iter.next();
                    JsonNodeStatus nodeStatus = this.nodeStatusMap.get(aNode);
                    if (i>0) {
                        jsonStatus.append(",");
                    }
                    i++;
                    jsonStatus.append("\""+aNode+"\":");
                    Gson gson = new Gson();

                    jsonStatus.append(gson.toJson(nodeStatus.recordList));
                }
                jsonStatus.append("}");
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage());
                throw e;
            }
            finally {
                // Close errors are swallowed so they cannot hide an exception already thrown. The
                // connection is closed only if it was opened locally.
                try {
                    if (savedSetSt != null) {
                        savedSetSt.close();
                    }
                } catch (Exception e) {}
                try {
                    if (customConnection != null) {
                        customConnection.closeIfLocal();
                    }
                } catch (Exception e) {}
            }
            logger.log(Level.FINE, "exit: "+jsonStatus);
            return jsonStatus.toString();
        }

        /**
         * Advances the parser and logs the token reached at FINE.
         */
        private JsonToken nextToken(JsonParser jsonParser) throws Exception {
            JsonToken token = jsonParser.nextToken();
            logger.log(Level.FINE, "token: "+composeTokenString(token, jsonParser));
            return token;
        }

        /**
         * Field names and strings give their text, other tokens their literal form, and a null
         * token (end of input) gives "".
         */
        private String composeTokenString(JsonToken token, JsonParser jsonParser) throws Exception {
            String retValue = "";
            if (token != null) {
                if (token == JsonToken.FIELD_NAME || token == JsonToken.VALUE_STRING) {
                    retValue = jsonParser.getText();
                } else {
                    retValue = token.asString();
                }
            }
            return retValue;
        }


        /**
         * Can run recursively from parseRecord for linked child nodes. It reuses the cached
         * JsonNode for a name already seen in this root record.
         */
        public JsonNode parseNode(JsonParser jsonParser, String nodeName) throws Exception {
            logger.log(Level.FINE, "node: "+nodeName);
            this.currentRecordTag = nodeName;
            Long recordNum = new Long(0);
            boolean done = false;
            JsonNode jsonNode = (JsonNode) this.nodeValuesMap.get(nodeName);
            if (jsonNode== null) {
                jsonNode = new JsonNode();
                jsonNode.recordList = new HashMap(); //recid, noderecord
                jsonNode.nodeName = nodeName;
                this.nodeValuesMap.put(nodeName, jsonNode);
                //prepop the node stats obj
                JsonNodeStatus ns = (JsonNodeStatus) this.nodeStatusMap.get(nodeName);
                if (ns == null) {
                    ns = new JsonNodeStatus();
                    ns.nodeName = nodeName;
                    ns.recordList = new ArrayList();
                    this.nodeStatusMap.put(nodeName, ns);
                }
            }
            ICDNodeObj thisNodeObj = this.lrICDNodeMap.get(nodeName);
            // A node name absent from the import config's node map stops the import with a
            // CatalogException.
            if (thisNodeObj == null) {
                logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncInJson.error.invalidNode",
                        bsession));
                Object[] vargs = {nodeName};
                throw new CatalogException("catalog.syncIn", "catalog.syncInJson.error.invalidNode", vargs, bsession);
            }
            BimportConfigDetail icd = thisNodeObj.getIcd();
            Long profileId = icd.getBmasterRepository().getBprofile().getProfileId();
            while (!done && jsonParser.nextToken() != JsonToken.END_OBJECT && jsonParser.getCurrentToken() != JsonToken.END_ARRAY && !jsonParser.isClosed()) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME && (jsonParser.getCurrentName().equalsIgnoreCase("md"))) {
                    done = true;
                    break;
                }
                nextToken(jsonParser);
                if (!jsonParser.isClosed()) {
                    // The "s" wrapper carries nothing used here, so its token is skipped.
                    if (jsonParser.getCurrentName().equalsIgnoreCase("s")) {
                        //skip this "s" folder
                        nextToken(jsonParser);
                    }
                    if (jsonParser.getCurrentName().equalsIgnoreCase(this.recordTag)) {
                        JsonToken thisToken = nextToken(jsonParser);
                        while (!done && thisToken != JsonToken.END_ARRAY) {
                            // The number is published before parseRecord so nested child records
                            // can pick it up as their parent id.
                            recordNum = getNextRecordNum(jsonNode.nodeName);
                            this.currentRecordNumMap.put(jsonNode.nodeName, recordNum);
                            JsonRecord aRec = parseRecord(jsonParser, recordNum.intValue(), jsonNode.nodeName, profileId);
                            //have to reset this, because if there are any nested nodes, this gets reset in the rec under then
                            this.currentRecordTag = jsonNode.nodeName;
                            if (aRec.recordValues != null) {
                                setParentRecordIds(aRec, nodeName);
                                jsonNode.recordList.put(""+recordNum, aRec);
                            } else {
                                //reset recId since we found no values for the record
                                recordNum = new Long(recordNum.longValue()-1);
                                this.currentRecordNumMap.put(jsonNode.nodeName, recordNum);
                            }
                            if (jsonNode.nodeName.equalsIgnoreCase(this.rootNodeName)) {
                                // Each root record is flushed together with its children, then the
                                // cache is reset, so memory holds one root record at a time.
                                storeNodeRecords();
                                //we are done with this set of records - just did a root node - go to next
                                this.nodeValuesMap.clear();
                                jsonNode = new JsonNode();
                                jsonNode.recordList = new HashMap(); //recid, noderecord
                                jsonNode.nodeName = nodeName;
                                this.nodeValuesMap.put(nodeName, jsonNode);
                            }
                            thisToken = nextToken(jsonParser);
                            if (thisToken == JsonToken.FIELD_NAME) {
                                String section = jsonParser.getCurrentName();
                                if (section.equalsIgnoreCase("md")) {
                                    done = true;
                                }
                            }
                            if (jsonParser.isClosed()) {
                                done = true;
                            }
                        }
                    }
                } else {
                        done = true;
                }
            }
            return jsonNode;
        }

        /**
         * For each link relation where this node is the child, stores the parent node's current
         * record number. For example, a child parsed under ORef record 3 gets {"ORef":"3"}.
         */
        private void setParentRecordIds(JsonRecord aRec, String nodeName) throws Exception {
            logger.log(Level.FINE, "setParentRecordIds: "+nodeName);
            if (aRec == null) {
                return;
            }
            ICDNodeObj thisNodeObj = this.lrICDNodeMap.get(nodeName);
            if (thisNodeObj == null) {
                return;
            }
            ArrayList <Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
            if (lrListIamChildIn != null && lrListIamChildIn.size()>0) {
                Iterator <Long>childIter = lrListIamChildIn.iterator();
                while (childIter.hasNext()) {
                    Long lrId = (Long)childIter.next();
                    Long parentIcdId = (Long)thisNodeObj.getLinkRelParentIcdMap().get(lrId);
                    BimportConfigDetail parentIcd = (BimportConfigDetail) this.icdIdIcdMap.get(parentIcdId);
                    String parentNodeName = parentIcd.getShortName();
                    aRec.parentRecIdMap.put(parentNodeName, ""+this.currentRecordNumMap.get(parentNodeName));
                }
            }
        }


        /**
         * Reads the sections of one record until the record's closing brace or the end of the
         * record array. Sections are state, data, association groups, errors and links.
         */
        private JsonRecord parseRecord(JsonParser jsonParser, int recordNum, String nodeName, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter: "+nodeName);
            JsonRecord jsonRecord = new JsonRecord();
            jsonRecord.thisRecId = recordNum;
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != null && thisToken != JsonToken.END_OBJECT && thisToken != JsonToken.END_ARRAY) {


                if (jsonParser.getCurrentToken() ==JsonToken.START_OBJECT) {
                    thisToken = nextToken(jsonParser);
                }
                String section = jsonParser.getCurrentName();
                logger.log(Level.FINE, "section: "+section);
                if (section.equalsIgnoreCase(this.stateSectionTag) ) {
                   StateAttrValues sav = parseStateAttrs(jsonParser);
                   // ITEM_ID must be numeric here; other text throws NumberFormatException.
                   if (sav.itemIdStr != null && sav.itemIdStr.length() >0) {
                       jsonRecord.thisItemId = new Long(sav.itemIdStr);
                   }
                   if (sav.uidStr != null && sav.uidStr.length() >0) {
                       jsonRecord.senderUID = sav.uidStr;
                   }
                    thisToken = nextToken(jsonParser);
                }else if (section.equalsIgnoreCase(this.dataSectionTag) || section.equalsIgnoreCase(this.catDataSectionTag) ) {
                    parseAttrs(jsonParser, jsonRecord, profileId);
                    thisToken = nextToken(jsonParser);
                }
                else if (section.equalsIgnoreCase("g")) {
                    //parse association-groups
                    thisToken = nextToken(jsonParser);
                    // A null "g" value means the record has no association groups.
                    if (thisToken != JsonToken.VALUE_NULL) {
                        while (thisToken != JsonToken.END_ARRAY) {
                            parseAssocGroups(jsonParser, jsonRecord, profileId);
                            thisToken = nextToken(jsonParser);
                        }
                    }
                    thisToken = nextToken(jsonParser);
                }
                else if (section.equalsIgnoreCase(this.errSectionTag) ) {
                    // Error content is read past and discarded.
                    parseErrs(jsonParser);
                    thisToken = nextToken(jsonParser);
                }
                else if ((section.equalsIgnoreCase("l"))) {
                    thisToken = nextToken(jsonParser); //move past l
                    //now parse the relations associated with this node-record
                    thisToken = nextToken(jsonParser); //move to start { of first rel array
                    if ( thisToken == JsonToken.END_ARRAY) {
                        //no rels for this node
                    } else {
                        while (thisToken != JsonToken.END_ARRAY ) {
                            thisToken = nextToken(jsonParser); //move past rel name
                            thisToken = nextToken(jsonParser); //move to start { of rel contents for first link
                            String nm = jsonParser.getText();
                            parseNode(jsonParser, nm);
                            thisToken = nextToken(jsonParser); //move past rel name
                        }
                    }
                    thisToken = nextToken(jsonParser); //move past l
                }
            }
            logger.log(Level.FINE, "exit: "+nodeName);
            return jsonRecord;
        }

        /**
         * Keeps only ITEM_ID and the sender UID tag; other state attributes are read past. Either
         * field stays "" when absent.
         */
        private StateAttrValues parseStateAttrs(JsonParser jsonParser) throws Exception {
            String itemIdStr = "";
            String uidStr = "";
            StateAttrValues retVal = new StateAttrValues();
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is at the state attr array start
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != JsonToken.END_ARRAY) {
                thisToken = nextToken(jsonParser);
                while (thisToken != JsonToken.END_OBJECT && thisToken != JsonToken.END_ARRAY){
                    thisToken = nextToken(jsonParser);
                    if (jsonParser.getCurrentName().equals("n")) {
                        thisToken = nextToken(jsonParser);
                        String stateAttr = jsonParser.getText();
                        // Two tokens lead from the "n" value to the attribute's value.
                        thisToken = nextToken(jsonParser);
                        thisToken = nextToken(jsonParser);
                        if (stateAttr.equals("ITEM_ID")) {
                            itemIdStr = jsonParser.getText();
                            retVal.itemIdStr = itemIdStr;
                        } else if (stateAttr.equals(this.senderUIDTag)) {
                            uidStr = jsonParser.getText();
                            retVal.uidStr = uidStr;
                        }
                    }
                    thisToken = nextToken(jsonParser);
                }
            }
            logger.log(Level.FINE, "exit ");
            return retVal;
        }

        /**
         * Skips tokens up to the first END_OBJECT.
         */
        private void parseErrs(JsonParser jsonParser) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is the next node of error info - at err
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != JsonToken.END_OBJECT){
                thisToken = nextToken(jsonParser);
            }
            logger.log(Level.FINE, "exit ");
        }
        /**
         * Group attributes go into the same record as its ordinary data, so a group attribute with
         * the same name as a data attribute lands on the same key.
         */
        private void parseAssocGroups(JsonParser jsonParser, JsonRecord jsonRecord, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            JsonToken thisToken = jsonParser.getCurrentToken();
            if (thisToken != JsonToken.START_OBJECT) {
                thisToken = nextToken(jsonParser);
            }
            while (thisToken != JsonToken.END_OBJECT){
                thisToken = nextToken(jsonParser);
                thisToken = nextToken(jsonParser);
                String name = jsonParser.getText();
                logger.log(Level.FINE, "parse assocGroup: "+name);
                thisToken = nextToken(jsonParser);  //should be at the d obj now {
                parseAttrs(jsonParser, jsonRecord, profileId);

                thisToken = nextToken(jsonParser); //here should be a , or a }
                if (thisToken == JsonToken.FIELD_NAME) {
                    //assume a ,
                    thisToken = nextToken(jsonParser);
                }
            }
            logger.log(Level.FINE, "exit ");
        }


        /**
         * Expects the parser just before the attribute array. Each entry's name is kept in
         * currentAttrName while parseAttrContents reads it.
         */
        private void parseAttrs(JsonParser jsonParser, JsonRecord jsonRecord, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is at the attr array start
            JsonToken thisToken = nextToken(jsonParser);
            thisToken = nextToken(jsonParser);
                while (thisToken != JsonToken.END_ARRAY){
                    thisToken = nextToken(jsonParser);
                    thisToken = nextToken(jsonParser);
                    String name = jsonParser.getText();
                    this.currentAttrName = name;
                    parseAttrContents(jsonParser, jsonRecord, name, profileId);
                    logger.log(Level.FINE, "parse attr: "+name);
                    thisToken = nextToken(jsonParser);
                }

            logger.log(Level.FINE, "exit ");
        }


    }
}
