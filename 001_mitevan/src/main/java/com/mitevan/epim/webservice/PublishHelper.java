/*
 * Gathers publication options from a loosely typed parameter map and renders them as a
 * publicationSpecification XML string. The map constructor checks each value's type, throws on a
 * mismatch, and turns single values into one-element lists. The setters store values with no
 * checks. toXml then reads the fields in a fixed order, escapes string values through
 * forValidXMLString, and resolves a "DEFAULT" output encoding from EnvironmentManager
 * configuration. setTextSearchListFromTSC is another way to fill the search list: it loads each
 * config by id under the system user session and drops temporary ones.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class PublishHelper {

	/**
	 * Instance logger, used by setTextSearchListFromTSC to report rejected or unreadable search
	 * configs and handed out through getLogger.
	 */
	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.ejb");

	/**
	 * Shared by all instances and read only in toXml, to resolve the output encoding when the
	 * caller asks for "DEFAULT".
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	private PubContext pubContext;
	private String dataType;
	private String savedSetDataType;
	private Long printHierarchyId;
	private String pendingValueDate;
	private String outputEncoding;
	private String outputNullAttrValue;
	private String createImagePackage;
	private ArrayList<String> imageTypeList;
	private ArrayList<String> imageContextList;
	private String createTableForOutput;
	private String outputAllItem;
	private String scriptFile;
	private ArrayList<Long> savedSetIdList;
	private ArrayList<BtextSearchConfig> textSearchList;
	private String encodingOption = "DEFAULT";
	/**
	 * A primitive, so it holds 0 until setTransmissionId is called, and toXml writes it out in
	 * either case.
	 */
	private long transmissionId;

	// key can be Long or String. depending on either the langId was passed or ext
	// was
	private ArrayList<Object> langList = null;// key can be langId or ext.

	/**
	 * Leaves every option unset, so setPubContext must be called before toXml, which reads the
	 * context id without a null check.
	 */
	public PublishHelper() throws Exception {
		// does nothing. Serves as no-arg constructor.
	}

	/**
	 * Each key is optional. An absent or null value leaves its field unset, a value of the wrong
	 * type throws an Exception naming the key, and keys not listed here are ignored.
	 */
	public PublishHelper(PubContext pubContext, HashMap<String, Object> paramHash) throws Exception {

		// With a null map the object keeps the given pubContext and empty options.
		this.pubContext = pubContext;
		if (paramHash == null)
			return;

		// get the value
		Object obj;

		// key can be Long or String. depending on either the langId was passed or ext
		// was
		obj = paramHash.get("language");
		// A single Long or String is wrapped in a new one-element list, for example "en" becomes
		// ["en"]. An ArrayList is stored as the same reference and its element types are not
		// checked here.
		if (obj != null) {
			if (!(obj instanceof Long) && !(obj instanceof String)) {
				if (!(obj instanceof ArrayList)) {
					throw new Exception("Value for key language has to be Long, String or ArrayList of Long/String");
				} else
					this.langList = (ArrayList<Object>) obj; // Object means Long or String
			} else {
				// create new ArrayList and add this element
				this.langList = new ArrayList<Object>();
				this.langList.add(obj);
			}
		}
		// get the dataType
		obj = paramHash.get("dataType");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key dataType has to be String");
			this.dataType = (String) obj;
		}

		// get the savedSetDataType
		obj = paramHash.get("savedSetType");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key savedSetType has to be String");
			this.savedSetDataType = (String) obj;
		}

		// get the printHeirarcy
		obj = paramHash.get("printHierarchy");
		// Only a Long is accepted, so an Integer id such as 5 throws rather than being widened.
		if (obj != null) {
			if (!(obj instanceof Long))
				throw new Exception("Value for key printHierarchy has to be Long");
			this.printHierarchyId = (Long) obj;
		}

		// get the pending value
		obj = paramHash.get("pendingValuesAsOfDate");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key pendingValuesAsOfDate has to be String");
			this.pendingValueDate = (String) obj;
		}

		// get the outputEncoding
		obj = paramHash.get("outputEncoding");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key outputEncoding has to be String");
			this.outputEncoding = (String) obj;
		}

		// get the outputNullAttrValue
		obj = paramHash.get("outputNullAttrValue");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key outputNullAttrValue has to be String");
			this.outputNullAttrValue = (String) obj;
		}

		// get the image types
		obj = paramHash.get("imagetype");
		// A String becomes a one-element list. An ArrayList is kept as the same object and its
		// elements are not checked to be Strings.
		if (obj != null) {
			if (obj instanceof String) {
				this.imageTypeList = new ArrayList<String>();
				this.imageTypeList.add((String) obj);
			} else {
				if (!(obj instanceof ArrayList))
					throw new Exception("Value for key imagetype has to be String or ArrayList of String");
				this.imageTypeList = (ArrayList<String>) obj;
			}
		}

		// get the imageContext
		obj = paramHash.get("imagecontext");
		if (obj != null) {
			if (obj instanceof String) {
				this.imageContextList = new ArrayList<String>();
				this.imageContextList.add((String) obj);
			} else {
				if (!(obj instanceof ArrayList))
					throw new Exception("Value for key imagecontext has to be String or ArrayList of String");
				this.imageContextList = (ArrayList<String>) obj;
			}
		}

		// get the createImagePackage
		obj = paramHash.get("createImageZip");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key createImageZip has to be String");
			this.createImagePackage = (String) obj;
		}

		// get the textSearch
		obj = paramHash.get("search");
		// Accepts one BtextSearchConfig or an ArrayList of them. Only the container type is
		// checked, not the element types.
		if (obj != null) {
			if (obj instanceof BtextSearchConfig) {
				this.textSearchList = new ArrayList<BtextSearchConfig>();
				this.textSearchList.add((BtextSearchConfig) obj);
			} else {
				if (!(obj instanceof ArrayList))
					throw new Exception(
							"Value for key search has to be BtextSearchConfig or ArrayList of BtextSearchConfig objects");
				this.textSearchList = (ArrayList<BtextSearchConfig>) obj;
			}
		}

		// get the savedSet list
		obj = paramHash.get("savedSet");
		// A single Long becomes a one-element list. Any ArrayList is stored as the same reference.
		if (obj != null) {
			if (obj instanceof Long) {
				this.savedSetIdList = new ArrayList<Long>();
				this.savedSetIdList.add((Long) obj);
			} else {
				if (!(obj instanceof ArrayList))
					throw new Exception("Value for key savedSet has to be Long or ArrayList of Long");
				this.savedSetIdList = (ArrayList<Long>) obj;
			}
		}

		// get the createTableForOutput flag
		obj = paramHash.get("toTable");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key toTable has to be String");
			this.createTableForOutput = (String) obj;
		}

		obj = paramHash.get("scriptFile");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key scriptFile has to be String");
			this.scriptFile = (String) obj;
		}

		// get the output All Item Indicator
		obj = paramHash.get("allItemsInd");
		if (obj != null) {
			if (!(obj instanceof String))
				throw new Exception("Value for key allItemsInd has to be String");
			this.outputAllItem = (String) obj;
		}

	}

	/**
	 * Elements are appended in a fixed order, so changing the order changes the document the
	 * consumer receives. dataType and savedSetType are written even when unset; because
	 * forValidXMLString returns null for null, the attribute text becomes "null".
	 */
	public String toXml() {
		StringBuffer pubSpecBuf = new StringBuffer();
		pubSpecBuf.append("<publicationSpecification>");// start of pubspec
		// add pub context information
		pubSpecBuf.append(
				"<publicationContext publicationContextId=\"" + pubContext.getPubContextId() + "\">" + "</publicationContext>");

		// add language information
		// if langId exist use it otherwise ext will be used.
		if (this.langList != null && this.langList.size() != 0) {
			// iterate through each and add.
			Iterator<Object> iter = this.langList.iterator();
			// Long entries produce an Id attribute and String entries an escaped ext attribute.
			// Entries of any other type are passed over without output.
			while (iter.hasNext()) {
				Object lang = iter.next();
				if (lang instanceof Long) {
					pubSpecBuf.append("<language Id=\"" + lang + "\"" + ">" + "</language>");
				} else if (lang instanceof String) {
					pubSpecBuf.append("<language ext=\"" + forValidXMLString((String) lang) + "\"" + ">" + "</language>");
				}
			}
		}

		// add datatype information
		pubSpecBuf.append("<dataType type=\"" + forValidXMLString(this.dataType) + "\">" + "</dataType>");

		// add savedSet datatype information
		pubSpecBuf.append("<savedSetType type=\"" + forValidXMLString(this.savedSetDataType) + "\">" + "</savedSetType>");

		// add printHierarchy information if any
		if (this.printHierarchyId != null) {
			pubSpecBuf.append("<printHierarchy Id=\"" + this.printHierarchyId + "\">");
			pubSpecBuf.append("</printHierarchy>");
		}

		// An empty date string is treated like no date, and the element is omitted.
		if (this.pendingValueDate != null && !this.pendingValueDate.equals("")) {
			pubSpecBuf.append("<pendingValuesAsOfDate>");
			pubSpecBuf.append(forValidXMLString(this.pendingValueDate));
			pubSpecBuf.append("</pendingValuesAsOfDate>");
		}

		// if outputEncoding is passed as string "DEFAULT", the encoding follows the
		// environment variable 'publish.output.encoding'; for a pubContext of type
		// code 0 it follows 'publish.output.encoding.indesign' instead, falling back
		// to UTF-16
		if (this.outputEncoding != null && this.outputEncoding.trim().length() != 0) {
			// A null or blank outputEncoding omits the element. Any value other than "DEFAULT" (in
			// any case) is written escaped as given. For example, "default" with type code "1"
			// reads publish.output.encoding, falling back to US-ASCII. With type code "0" it reads
			// the indesign key instead.
			String encoding = this.outputEncoding;
			if (encoding.equalsIgnoreCase("DEFAULT")) {
				encoding = env.getConfig("publish.output.encoding", "US-ASCII");
				if (String.valueOf(0).equals(this.pubContext.getTypeCode())) {
					encoding = env.getConfig("publish.output.encoding.indesign", "UTF-16");
					// Covers a configured value that is present but blank, which the default
					// argument of getConfig does not replace.
					if (encoding == null || encoding.trim().equals("") || encoding.trim().equals(" ")) {
						encoding = "UTF-16";
					}
				}
			}
			pubSpecBuf.append("<outputEncoding>");
			pubSpecBuf.append(forValidXMLString(encoding));
			pubSpecBuf.append("</outputEncoding>");
		}

		if (outputNullAttrValue != null) {
			// "1" or "yes" in any letter case gives yes, and any other non-null value gives no. A
			// null value writes no element.
			if (outputNullAttrValue.equals("1") || outputNullAttrValue.equalsIgnoreCase("yes")) {
				pubSpecBuf.append("<outputNullAttrValue>yes</outputNullAttrValue>");
			} else {
				pubSpecBuf.append("<outputNullAttrValue>no</outputNullAttrValue>");
			}
		}

		// add image stuff if any.
		pubSpecBuf.append("<image>");
		String code = "";
		if (this.imageTypeList != null) {
			Iterator<String> iter = this.imageTypeList.iterator();
			while (iter.hasNext()) {
				code = iter.next();
				pubSpecBuf.append("<type name=\"" + forValidXMLString(code) + "\">");
				pubSpecBuf.append("</type>");
			}
		}
		if (this.imageContextList != null) {
			Iterator<String> iter = this.imageContextList.iterator();
			while (iter.hasNext()) {
				code = iter.next();
				pubSpecBuf.append("<context name=\"" + forValidXMLString(code) + "\">" + "</context>");
			}
		}
		if (this.createImagePackage != null) {
			// Unlike outputNullAttrValue, "yes" is matched case-sensitively here, so "YES" yields
			// no.
			if (this.createImagePackage.equals("1") || this.createImagePackage.equals("yes")) {
				pubSpecBuf.append("<createImageZip>yes</createImageZip>");
			} else {
				pubSpecBuf.append("<createImageZip>no</createImageZip>");
			}
		}
		pubSpecBuf.append("</image>");

		// add the search criteria if any.
		if (this.textSearchList != null && this.textSearchList.size() != 0) {
			// The list is turned into XML by the shared utility. An empty list writes nothing.
			String xmlStr = EPIMUtility.convertTextSearchConfigListToXmlStr(this.textSearchList);
			pubSpecBuf.append(xmlStr);
		}

		// add saved Set list if any.
		if (this.savedSetIdList != null) {
			Iterator<Long> iter = this.savedSetIdList.iterator();
			while (iter.hasNext()) {
				Long savedSetId = iter.next();
				pubSpecBuf.append("<savedSet Id=\"" + savedSetId + "\">" + "</savedSet>");
			}
		}

		// add output section
		pubSpecBuf.append("<output>");
		// all output is into a file only
		pubSpecBuf.append("<toFile>yes</toFile>");
		if (this.createTableForOutput != null) {
			// Like createImageZip, this matches "1" or the lowercase "yes". Any other non-null
			// value writes no.
			if (this.createTableForOutput.equals("1") || this.createTableForOutput.equals("yes")) {
				pubSpecBuf.append("<toTable>yes</toTable>");
			} else {
				pubSpecBuf.append("<toTable>no</toTable>");
			}
		}
		pubSpecBuf.append("</output>");

		// A blank or whitespace-only script path omits the element.
		if (scriptFile != null && scriptFile.trim().length() != 0) {
			pubSpecBuf.append("<scriptFile>" + forValidXMLString(this.scriptFile) + "</" + "scriptFile" + ">");
		}

		// Only a true value ("1" or lowercase "yes") writes the element. Any other value omits it
		// rather than writing no.
		if (this.outputAllItem != null && (this.outputAllItem.equals("1") || this.outputAllItem.equals("yes"))) {
			pubSpecBuf.append("<allItemsInd>");
			pubSpecBuf.append("yes");
			pubSpecBuf.append("</allItemsInd>");
		}

		// The element name is spelled transmisionId. Keep it exactly as written, since the reader
		// of this document matches it by name.
		pubSpecBuf.append("<transmisionId>");
		pubSpecBuf.append(transmissionId);
		pubSpecBuf.append("</transmisionId>");

		pubSpecBuf.append("</publicationSpecification>");
		return pubSpecBuf.toString();
	}

	protected EPIMLogger getLogger() {
		return logger;
	}

	// Replaces occurrences of <, >, ", ', and & with &lt;,
	// &gt;, &quot;, &#039; and &amp;, respectively.
	public static String forValidXMLString(String source) {
		// Null and the empty string are returned as they are, so callers that concatenate the
		// result get the text "null" for a null input. For example, a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		if (source == null || source.equals(""))
			return source;
		int len = source.length();
		StringBuffer dest = new StringBuffer(len);
		char c = source.charAt(0);
		for (int i = 0; i < len; i++) {
			c = source.charAt(i);
			if (c == '<') {
				dest.append("&lt;");
			} else if (c == '>') {
				dest.append("&gt;");
			} else if (c == '"') {
				dest.append("&quot;");
			} else if (c == '\'') {
				dest.append("&#039;");
			} else if (c == '&') {
				dest.append("&amp;");
			} else {
				dest.append(c);
			}
		}

		return dest.toString();
	}

	public PubContext getPubContext() {
		return pubContext;
	}

	public void setPubContext(PubContext pubContext) {
		this.pubContext = pubContext;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getSavedSetDataType() {
		return savedSetDataType;
	}

	public void setSavedSetDataType(String savedSetDataType) {
		this.savedSetDataType = savedSetDataType;
	}

	public Long getPrintHierarchyId() {
		return printHierarchyId;
	}

	public void setPrintHierarchyId(Long printHierarchyId) {
		this.printHierarchyId = printHierarchyId;
	}

	public String getPendingValueDate() {
		return pendingValueDate;
	}

	public void setPendingValueDate(String pendingValueDate) {
		this.pendingValueDate = pendingValueDate;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	public String getOutputNullAttrValue() {
		return outputNullAttrValue;
	}

	public void setOutputNullAttrValue(String outputNullAttrValue) {
		this.outputNullAttrValue = outputNullAttrValue;
	}

	public String getCreateImagePackage() {
		return createImagePackage;
	}

	public void setCreateImagePackage(String createImagePackage) {
		this.createImagePackage = createImagePackage;
	}

	public ArrayList<String> getImageTypeList() {
		return imageTypeList;
	}

	public void setImageTypeList(ArrayList<String> imageTypeList) {
		this.imageTypeList = imageTypeList;
	}

	public ArrayList<String> getImageContextList() {
		return imageContextList;
	}

	public void setImageContextList(ArrayList<String> imageContextList) {
		this.imageContextList = imageContextList;
	}

	public String getCreateTableForOutput() {
		return createTableForOutput;
	}

	public void setCreateTableForOutput(String createTableForOutput) {
		this.createTableForOutput = createTableForOutput;
	}

	public String getOutputAllItem() {
		return outputAllItem;
	}

	public void setOutputAllItem(String outputAllItem) {
		this.outputAllItem = outputAllItem;
	}

	public String getScriptFile() {
		return scriptFile;
	}

	public void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}

	public ArrayList<Long> getSavedSetIdList() {
		return savedSetIdList;
	}

	public void setSavedSetIdList(ArrayList<Long> savedSetIdList) {
		this.savedSetIdList = savedSetIdList;
	}

	public ArrayList<BtextSearchConfig> getTextSearchList() {
		return textSearchList;
	}

	public void setTextSearchList(ArrayList<BtextSearchConfig> textSearchList) {
		this.textSearchList = textSearchList;
	}

	public String getEncodingOption() {
		return encodingOption;
	}

	public void setEncodingOption(String encodingOption) {
		this.encodingOption = encodingOption;
	}

	public long getTransmissionId() {
		return transmissionId;
	}

	public void setTransmissionId(long transmissionId) {
		this.transmissionId = transmissionId;
	}

	public ArrayList<Object> getLangList() {
		return langList;
	}

	public void setLangList(ArrayList<Object> langList) {
		this.langList = langList;
	}

	/**
	 * Each TextSearchConfig is looked up by id. A lookup that returns null is skipped without
	 * logging. A config whose temporaryInd is 1 is logged and skipped. The field is assigned only
	 * after the loop finishes, so an exception leaves the previous list in place. A null or empty
	 * input sets an empty list, which toXml treats as no search.
	 */
	public void setTextSearchListFromTSC(ArrayList<TextSearchConfig> textSearchList) throws Exception {
		ArrayList<BtextSearchConfig> newTscList = new ArrayList<BtextSearchConfig>();
		if (textSearchList != null && textSearchList.size() > 0) {
			Iterator<TextSearchConfig> iter = textSearchList.iterator();
			while (iter.hasNext()) {
				TextSearchConfig tsc = iter.next();
				Long tscId = new Long(tsc.getTextSearchConfigId());
				try {
					BtextSearchConfig btsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(tscId,
							DataAccessHelper.getSystemUserSession());
					if (btsc != null) {
						// The null check comes first because comparing a null Integer with 1 would
						// unbox it and throw.
						if (btsc.getTemporaryInd() != null && btsc.getTemporaryInd() == 1) {
							logger.log(Level.SEVERE, "invalid textSearchConfig because of temporaryInd: " + tscId);
						} else {
							newTscList.add(btsc);
						}
					}
				} catch (Exception e) {
					// Any failure during the lookup is logged and rethrown as a new Exception that
					// carries only the id. The original exception is not attached as its cause.
					logger.log(Level.SEVERE, "invalid textSearchConfigId: " + tscId);
					throw new Exception("invalid textSearchConfigId: " + tscId);
				}
			}
		}
		this.textSearchList = newTscList;
	}
}
