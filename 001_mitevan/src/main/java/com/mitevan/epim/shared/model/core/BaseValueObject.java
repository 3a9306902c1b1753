/*
 * Abstract serializable base for value objects that tracks edit and delete flags and a map of
 * pending attribute changes, decodes a permission bitmask, and defines identity from the primary
 * key and entity name that subclasses supply. New objects draw negative keys from one counter
 * shared by every instance. Translations of name, title, description and tab name are kept as one
 * XML string read through getAllLanguages and written through setAllLanguages. Readers parse that
 * XML into org.json objects, unwrap the Doc root, then pick a tag and a language; writers rebuild
 * the whole Doc from the tag map in EPIMConstants. The base getAllLanguages returns "" and
 * setAllLanguages does nothing, so the translation methods only have an effect where a subclass
 * overrides both. Charset re-encoding helpers complete the class.
 */
package com.mitevan.epim.shared.model.core;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.json.XML;

public abstract class BaseValueObject implements java.io.Serializable {
	private static EPIMLogger loggerIO = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	public final static String NATURAL_KEY_DELIMITER = "|";
	/**
	 * Static, so one counter is shared by all instances and all subclasses; getClientPrimaryKey
	 * moves it down from 0 to -1, -2 and so on.
	 */
	private static int startingPrimaryKeyValue = 0;

	private boolean hasChanged;
	private boolean shouldDelete;
	/**
	 * Created lazily on first use, so it stays null until addAttributeChange or
	 * getAttributeChanges is called or a map is set from outside.
	 */
	private HashMap<String, Object> attributeChanges;
	/**
	 * Bitmask read by the canX methods; null means no restriction, so every canX check returns
	 * true.
	 */
	private Integer permittedOperation;
	private String serverUID;
	protected String uuid = "";
	private boolean hasAccessToAllObjects;
	protected String naturalKey;
	protected String createdByLogin;
	protected String lastUpdateByLogin;

	public BaseValueObject() {
		hasChanged = false;
		shouldDelete = false;
		// Access to all objects is granted by default until a caller clears it.
		hasAccessToAllObjects = true;
	}

	public boolean hasAccessToAllObjects() {
		return hasAccessToAllObjects;
	}

	public void setHasAccessToAllObjects(boolean hasAccess) {
		hasAccessToAllObjects = hasAccess;
	}

	public void setHasChanged(boolean changed) {
		hasChanged = changed;
	}

	public boolean hasChanged() {
		return hasChanged;
	}

	public void setIsDeleted(boolean deleted) {
		shouldDelete = deleted;

	}

	public boolean isDeletedObject() {
		return shouldDelete;
	}

	/**
	 * Negative keys are the ones getClientPrimaryKey hands out, so any key below zero counts as
	 * new, while zero and positive keys do not.
	 */
	public boolean isNewObject() {
		if (getPrimaryKeyValue() < 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A second call with the same attribute name overwrites the earlier value; each call also
	 * marks the object as changed.
	 */
	public void addAttributeChange(String attributeName, Object value) {
		if (attributeChanges == null) {
			attributeChanges = new HashMap<String, Object>();
		}
		attributeChanges.put(attributeName, value);
		setHasChanged(true);

	}
	public HashMap<String, Object> getAttributeChanges() {
		if (attributeChanges == null) {
			attributeChanges = new HashMap<String, Object>();
		}
		return attributeChanges;
	}
	public void setAttributeChanges(HashMap<String, Object> attrChanges) {
		attributeChanges = attrChanges;
	}

	/**
	 * Replaces the map only when one already exists, so a never-used object keeps a null map; the
	 * hasChanged flag is left as it was.
	 */
	public void resetAttributesChanges() {
		if (attributeChanges != null) {
			attributeChanges = new HashMap<String, Object>();
		}

	}

	public Integer getPermittedOperation() {
		return permittedOperation;
	}
	public void setPermittedOperation(Integer permittedOp) {
		permittedOperation = permittedOp;
	}
	/**
	 * Each permission check tests one bit: read 0x1, edit 0x2, create 0x4, delete 0x8, sync-in
	 * 0x10, view 0x20, add items 0x40, delete items 0x80, edit media 0x100, delete media 0x200,
	 * edit metadata 0x4000. For example 0x23 makes canRead, canEdit and canView true and canCreate
	 * false.
	 */
	public boolean canRead() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 1) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canView() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x20) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canEdit() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 2) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canCreate() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 4) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canDelete() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 8) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canSyncIn() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x10) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canSyncOut() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 1) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canEditMedia() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x100) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canDeleteMedia() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x200) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canAddItems() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x40) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canDeleteItems() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x80) > 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean canEditMetaData() {
		if (permittedOperation == null) {
			return true;
		} else if ((permittedOperation.intValue() & 0x4000) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only exactly 1 maps to true; null, 0, 2 or any other value give false.
	 */
	public static final boolean intToBool(Integer intValue) {
		if (intValue == null) {
			return false;
		} else if (intValue.intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static final Integer boolToInt(boolean booleanValue) {
		if (booleanValue) {
			return new Integer(1);
		} else {
			return new Integer(0);
		}
	}

	/**
	 * Two nulls count as equal, and one null against a value counts as different; otherwise the
	 * int values are compared.
	 */
	public static boolean isDifferent(Integer oldValue, Integer newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		} else if (oldValue == null || newValue == null) {
			return true;
		} else if (oldValue.intValue() != newValue.intValue()) {
			return true;
		}

		return false;
	}

	/**
	 * When oldValue is set and newValue is null, equals returns false, so the values are reported
	 * as different.
	 */
	public static boolean isDifferent(String oldValue, String newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		} else if (oldValue == null) {
			return true;
		} else {
			return (!oldValue.equals(newValue));
		}
	}

	/**
	 * After the null checks, XOR is true exactly when one value is true and the other false.
	 */
	public static boolean isDifferent(Boolean oldValue, Boolean newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		} else if (oldValue == null || newValue == null) {
			return true;
		} else {
			return (oldValue ^ newValue);
		}

	}

	/**
	 * The class-level lock guards the static counter across instances, since the instance lock
	 * alone would not. Once the counter reaches Integer.MIN_VALUE it resets to 0, so the next key
	 * handed out is -1 instead of overflowing to a positive value.
	 */
	protected synchronized Integer getClientPrimaryKey() {
		synchronized (BaseValueObject.class) {
			if (startingPrimaryKeyValue == Integer.MIN_VALUE) {
				startingPrimaryKeyValue = 0;
			}
			startingPrimaryKeyValue -= 1;
			return new Integer(startingPrimaryKeyValue);
		}
	}

	/**
	 * Boxes the subclass key into a new Long, so the result is never null.
	 */
	private Long getPrimaryKey() {
		return new Long(this.getPrimaryKeyValue());
	}

	public abstract long getPrimaryKeyValue();

	public abstract String getUUIDValue();

	public abstract String getPrimaryKeyName();

	public abstract String getSQLPrimaryKeyName();

	public abstract String getEntityName();

	public String getObjectServerUID() {
		return this.serverUID;
	}

	public void setObjectServerUID(String sUID) {
		this.serverUID = sUID;
	}

	/**
	 * Compares only the boxed primary keys, not the entity names, so objects of different entities
	 * with the same key count as equal here, unlike in equals.
	 */
	public boolean equalsWithServer(BaseValueObject aBVOObject) {
		// objects are equal if they have the same primary key
		if (aBVOObject.getPrimaryKey() != null && getPrimaryKey() != null) {
			return ((aBVOObject.getPrimaryKey()).equals(getPrimaryKey()));
		} else {
			return false;
		}

	}

	/**
	 * Builds the fallback label from entity name and key, for example "Product:42"; getTabName,
	 * getTitle and toStringDebug build the same form.
	 */
	public String getName() {
		return this.getEntityName() + ":" + this.getPrimaryKey();
	}
	public void setName(String name) {
	}

	public String getTabName() {
		return this.getEntityName() + ":" + this.getPrimaryKey();
	}
	public void setTabName(String tabName) {
	}

	public String getTitle() {
		return this.getEntityName() + ":" + this.getPrimaryKey();
	}
	public void setTitle(String title) {
	}

	public String getDescription() {
		return "";
	}

	public String getAllLanguages() {
		return "";
	}
	public void setAllLanguages(String allLanguages) {
	}

	public void setDescription(String description) {
	}

	public String getNameDefault() {
		return null;
	}
	public String getDescriptionDefault() {
		return null;
	}

	/**
	 * Returns the language-to-text object for one tag. For example
	 * "<Doc><Name><en-US>X</en-US></Name></Doc>" parses to {"Doc":{"Name":{"en-US":"X"}}}, and
	 * with tag Name this yields {"en-US":"X"}. Returns null when there are no translations, when
	 * the XML cannot be parsed, or when the tag is missing or not an object.
	 */
	public JSONObject getLangJsonObjByTagName(String curTagName) {

		if (this.getAllLanguages() == null || this.getAllLanguages().equals("")) {
			return null;
		}

		// now we got
		// <Doc><Desc><en-US><![CDATA[New Desc]]></en-US></Desc><Name><en-US><![CDATA[SWGroup]]></en-US></Name></Doc>
		JSONObject allLangJSON = convertAllLangXML2JSON(this.getAllLanguages());

		// Now get rid of Doc tag

		if (allLangJSON != null && allLangJSON.has("Doc")) {
			// XML.toJSONObject keeps the root element as a key, so the Doc wrapper is removed
			// before the tag lookup.
			allLangJSON = allLangJSON.getJSONObject("Doc");
		}
		if (allLangJSON != null) {
			return getAllLangByTagName(allLangJSON, curTagName);
		}
		return null;
	}

	/**
	 * When languageExt matches the default language's extension, ignoring case, the plain getName
	 * value is used instead of the XML. Any other non-empty extension is looked up under the Name
	 * tag.
	 */
	public String getNameByLanguage(String languageExt) {
		String retValue = null;
		Blanguage defaultLang = envMgr.getDefLanguageObj();
		// equalsIgnoreCase returns false for a null languageExt, so a null argument falls through
		// to the next branch, which also skips it.
		if (defaultLang != null && defaultLang.getExtension().equalsIgnoreCase(languageExt)) {
			retValue = this.getName();
		} else if (languageExt != null && !languageExt.equals("") && this.getAllLanguages() != null
				&& !this.getAllLanguages().equals("")) {
			// now we got
			// <Doc><Desc><en-US><![CDATA[New Desc]]></en-US></Desc><Name><en-US><![CDATA[SWGroup]]></en-US></Name></Doc>
			JSONObject allLangJSON = convertAllLangXML2JSON(this.getAllLanguages());
			// Now get rid of Doc tag

			if (allLangJSON != null && allLangJSON.has("Doc")) {
				allLangJSON = allLangJSON.getJSONObject("Doc");
			}
			if (allLangJSON != null) {
				JSONObject nameLangJsonObj = getAllLangByTagName(allLangJSON, "Name");
				if (nameLangJsonObj != null) {
					retValue = getLangTranslationByLangExt(nameLangJsonObj, languageExt);
				}
			}
		}
		// An empty translation is reported as null, so callers need only test for null.
		if (retValue != null && retValue.equals("")) {
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Same lookup as getNameByLanguage, but it uses getTitle for the default language and the
	 * Title tag otherwise.
	 */
	public String getTitleByLanguage(String languageExt) {
		String retValue = null;
		Blanguage defaultLang = envMgr.getDefLanguageObj();
		if (defaultLang != null && defaultLang.getExtension().equalsIgnoreCase(languageExt)) {
			retValue = this.getTitle();
		} else if (languageExt != null && !languageExt.equals("") && this.getAllLanguages() != null
				&& !this.getAllLanguages().equals("")) {
			// now we got
			// <Doc><Desc><en-US><![CDATA[New Desc]]></en-US></Desc><Title><en-US><![CDATA[SWGroup]]></en-US></Title></Doc>
			JSONObject allLangJSON = convertAllLangXML2JSON(this.getAllLanguages());
			// Now get rid of Doc tag

			if (allLangJSON != null && allLangJSON.has("Doc")) {
				allLangJSON = allLangJSON.getJSONObject("Doc");
			}
			if (allLangJSON != null) {
				JSONObject nameLangJsonObj = getAllLangByTagName(allLangJSON, "Title");
				if (nameLangJsonObj != null) {
					retValue = getLangTranslationByLangExt(nameLangJsonObj, languageExt);
				}
			}
		}
		if (retValue != null && retValue.equals("")) {
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Same lookup as getNameByLanguage, but it uses getDescription for the default language and
	 * the Desc tag otherwise.
	 */
	public String getDescriptionByLanguage(String languageExt) {
		String retValue = null;
		Blanguage defaultLang = envMgr.getDefLanguageObj();
		if (defaultLang != null && defaultLang.getExtension().equalsIgnoreCase(languageExt)) {
			retValue = this.getDescription();
		} else if (languageExt != null && !languageExt.equals("") && this.getAllLanguages() != null
				&& !this.getAllLanguages().equals("")) {
			JSONObject allLangJSON = convertAllLangXML2JSON(this.getAllLanguages());
			if (allLangJSON != null && allLangJSON.has("Doc")) {
				allLangJSON = allLangJSON.getJSONObject("Doc");
			}
			if (allLangJSON != null) {
				JSONObject descLangJsonObj = getAllLangByTagName(allLangJSON, "Desc");
				if (descLangJsonObj != null) {
					retValue = getLangTranslationByLangExt(descLangJsonObj, languageExt);
				}
			}
		}
		if (retValue != null && retValue.equals("")) {
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Same lookup as getNameByLanguage, but it uses getTabName for the default language and the
	 * TabName tag otherwise.
	 */
	public String getTabNameByLanguage(String languageExt) {
		String retValue = null;
		Blanguage defaultLang = envMgr.getDefLanguageObj();
		if (defaultLang != null && defaultLang.getExtension().equalsIgnoreCase(languageExt)) {
			retValue = this.getTabName();
		} else if (languageExt != null && !languageExt.equals("") && this.getAllLanguages() != null
				&& !this.getAllLanguages().equals("")) {
			JSONObject allLangJSON = convertAllLangXML2JSON(this.getAllLanguages());
			if (allLangJSON != null && allLangJSON.has("Doc")) {
				allLangJSON = allLangJSON.getJSONObject("Doc");
			}
			if (allLangJSON != null) {
				JSONObject tabNameLangJsonObj = getAllLangByTagName(allLangJSON, "TabName");
				if (tabNameLangJsonObj != null) {
					retValue = getLangTranslationByLangExt(tabNameLangJsonObj, languageExt);
				}
			}
		}
		if (retValue != null && retValue.equals("")) {
			retValue = null;
		}
		return retValue;
	}

	public void setUuid(String str) {
		uuid = str;
	}

	/**
	 * Removes every double-quote character wherever it occurs, so "\"ab\"c" becomes "abc"; null
	 * stays null.
	 */
	public String stripDoubleQuotes(String value) {
		int ndx;
		String retValue = "";

		if (value == null) {
			return null;
		}
		for (ndx = 0; ndx < value.length(); ndx++) {
			char chr = value.charAt(ndx);
			if (chr != '"') {
				retValue += chr;
			}
		}

		return retValue;
	}

	/**
	 * getPrimaryKey always returns a non-null Long, so the hash is the key narrowed to int, which
	 * is consistent with equals comparing the key.
	 */
	public int hashCode() {
		Long primaryKey = getPrimaryKey();
		if (primaryKey != null) {
			return primaryKey.intValue();
		} else {
			return super.hashCode();
		}
	}

	/**
	 * Two objects are equal when they have the same entity name and the same primary key value.
	 * Two new objects of one entity therefore only collide if they share a client key.
	 */
	public boolean equals(Object aBVOObject) {
		// objects are equal if they have the same entity name and the same
		// primary key value

		if ((aBVOObject instanceof BaseValueObject) && (this.getEntityName().equals(((BaseValueObject) aBVOObject).getEntityName()))
				&& (this.getPrimaryKeyValue() == ((BaseValueObject) aBVOObject).getPrimaryKeyValue())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Each copyObject overload returns a new instance holding the same value, or null for null
	 * input; the byte array copy is element by element.
	 */
	public String copyObject(String source) {
		if (source == null)
			return null;
		return new String(source);
	}

	public Integer copyObject(Integer source) {
		if (source == null)
			return null;
		return new Integer(source.intValue());
	}

	public Double copyObject(Double source) {
		if (source == null) {
			return null;
		}
		return new Double(source.doubleValue());
	}

	public Date copyObject(Date source) {
		if (source == null)
			return null;
		return new Date(source.getTime());
	}
	public byte[] copyObject(byte[] source) {
		byte[] newArray = null;

		if (source == null)
			return newArray;
		newArray = new byte[source.length];
		for (int i = 0; i < source.length; i++) {
			newArray[i] = source[i];
		}

		return newArray;
	}

	public void setNaturalKey(String natKey) {
		this.naturalKey = natKey;
	}

	public String getTemporaryNaturalKey() {
		return this.naturalKey;
	}

	/**
	 * send back the 'natural' (human) key; the base class has none.
	 */
	public String getNaturalKey() {
		return null;
	}

	/**
	 * returns the natural key, falling back to the temporary natural key when
	 * getNaturalKey() gives none.
	 */
	public String resolveNaturalKey() {
		String natKey = this.getNaturalKey();

		if (natKey == null) {
			natKey = this.getTemporaryNaturalKey();
		}
		return natKey;
	}

	/**
	 * getter for createdByLogin.
	 */
	public String getCreatedByLogin() {
		return this.createdByLogin;
	}

	/**
	 * setter for createdByLogin.
	 * 
	 * @param login
	 */
	public void setCreatedByLogin(String login) {
		this.createdByLogin = login;
	}

	/**
	 * getter for lastUpdateByLogin
	 */
	public String getLastUpdateByLogin() {
		return this.lastUpdateByLogin;
	}

	/**
	 * setter for lastUpdateByLogin.
	 * 
	 * @param login
	 */
	public void setLastUpdateByLogin(String login) {
		this.lastUpdateByLogin = login;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the attributeChanges map, and it
	 * throws unless the concrete subclass implements Cloneable.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toStringDebug() {
		return this.getEntityName() + ":" + this.getPrimaryKey();
	}

	/**
	 * Static, so setDefaultCanonicalName changes the target charset for every instance; "8859_1"
	 * is Java's legacy name for ISO-8859-1.
	 */
	protected static String defaultCanonicalName = "8859_1";

	/**
	 * Transient, so it is not serialized; after deserialization it is null, and needsConversion
	 * returns false until it is set again.
	 */
	protected transient String encodingName = null;

	public static void setDefaultCanonicalName(String name) {
		defaultCanonicalName = name;
	}

	public static String getDefaultCanonicalName() {
		return defaultCanonicalName;
	}

	public void setEncodingName(String name) {
		encodingName = name;
	}

	public String getEncodingName() {
		return encodingName;
	}

	public boolean needsConversion() {
		if (encodingName != null)
			return true;
		else
			return false;
	}

	/**
	 * Encodes source into bytes with encodingName and decodes those bytes as the default charset;
	 * without an encodingName the string is returned unchanged.
	 */
	public String patchStringToDefaultEncoding(String source) throws java.io.IOException, UnsupportedEncodingException {
		if (this.needsConversion()) {
			return patchString(source, encodingName, defaultCanonicalName);
		}
		return source;
	}

	/**
	 * The reverse of patchStringToDefaultEncoding: encodes with the default charset and decodes
	 * with encodingName.
	 */
	public String patchStringFromDefaultEncoding(String source) throws java.io.IOException, UnsupportedEncodingException {
		if (this.needsConversion()) {
			return patchString(source, defaultCanonicalName, encodingName);
		}
		return source;
	}

	/**
	 * Re-reads the text in another charset: source is written to bytes using charset "from", then
	 * those bytes are read back as charset "to".
	 */
	public String patchString(String source, String from, String to) throws java.io.IOException, UnsupportedEncodingException {
		// Equal charset names skip the byte round trip and return source as it is.
		if (from.equals(to))
			return source;

		String ans = "";
		java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream(source.length());

		try {
			java.io.OutputStreamWriter outputWriter = new java.io.OutputStreamWriter(byteArrayOutputStream, from);

			try {
				outputWriter.write(source, 0, source.length());
				outputWriter.flush();

				byte[] bytes = byteArrayOutputStream.toByteArray();

				try {
					java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.InputStreamReader(
							new java.io.ByteArrayInputStream(bytes), to));

					// readLine stops at the first line terminator, so only the first line is
					// returned, and an empty source gives null.
					ans = bufferedReader.readLine();
				} catch (java.io.IOException e) {
					loggerIO.severe("InternationalizationHelper: IOException: BufferedReader " + e);
					throw e;
				}

			} catch (java.io.IOException se) {
				loggerIO.severe("InternationalizationHelper: IOException: OutputStreamWriter " + se);
				throw se;
			}

		} catch (UnsupportedEncodingException e) {
			loggerIO.severe("InternationalizationHelper: UnsupportedEncodingException: " + e);
			throw e;
		}

		return ans;
	}

	/**
	 * Upper-cases each letter and puts "_" before each upper-case letter after the first; the
	 * first character is always followed by "_". For example "ProductGroup" gives "P_" + "RODUCT"
	 * + "_G" + "ROUP" = "P_RODUCT_GROUP". Digits and other characters pass through unchanged.
	 */
	public String getSQLEntityName(String entityName) {
		int index;
		String retString = "";

		for (index = 0; index < entityName.length(); index++) {
			char chr = entityName.charAt(index);
			Character c = Character.valueOf(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase() + "_";
			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			} else {
				retString += c.toString();
			}

		}

		return retString;
	}

	/**
	 * Each getCanX method returns the same result as the matching canX check, under a get-prefixed
	 * name.
	 */
	public boolean getCanRead() {
		return this.canRead();
	}

	public boolean getCanView() {
		return this.canView();
	}

	public boolean getCanEdit() {
		return this.canEdit();
	}

	public boolean getCanCreate() {
		return this.canCreate();
	}

	public boolean getCanDelete() {
		return this.canDelete();
	}

	public boolean getCanSyncIn() {
		return this.canSyncIn();
	}

	public boolean getCanSyncOut() {
		return this.canSyncOut();
	}

	public boolean getCanEditMedia() {
		return this.canEditMedia();
	}

	public boolean getCanDeleteMedia() {
		return this.canDeleteMedia();
	}

	public boolean getCanAddItems() {
		return this.canAddItems();
	}

	public boolean getCanDeleteItems() {
		return this.canDeleteItems();
	}

	public boolean getCanEditMetaData() {
		return this.canEditMetaData();
	}

	public JSONObject convertAllLangXML2JSON(String XMLStr) {
		try {
			// null, "" and "<Doc/>" (any case) mean no translations and give null; parse errors
			// are swallowed and also give null.
			if (!(XMLStr == null || XMLStr.equals("") || (XMLStr.equalsIgnoreCase("<Doc/>")))) {
				return XML.toJSONObject(XMLStr);
			}
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Serializes a JSON object to XML with org.json; null input or a failure gives null.
	 */
	public String allLangJSONObj2XML(JSONObject curJSONObject) {
		try {
			String retVal = null;
			if (curJSONObject != null) {
				retVal = XML.toString(curJSONObject);
			}
			return retVal;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses JSON text first, then serializes it as allLangJSONObj2XML does; invalid JSON gives
	 * null.
	 */
	public String allLangJSONStr2XML(String curJSONObjectStr) {
		try {
			String retVal = null;
			if (curJSONObjectStr != null) {
				JSONObject descObj = new JSONObject(curJSONObjectStr);
				retVal = XML.toString(descObj);
			}
			return retVal;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * getJSONObject throws when the tag is missing or its value is not an object, for example an
	 * empty element parsed as a string; either case returns null here.
	 */
	public JSONObject getAllLangByTagName(JSONObject jsonObj, String tagName) {
		try {
			return jsonObj.getJSONObject(tagName);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * org.json get throws for a missing key, so an absent language is caught and returns null;
	 * toString turns non-string values, such as numbers the XML parser produced, into text.
	 */
	public String getLangTranslationByLangExt(JSONObject jsonObj, String langExt) {
		try {
			if (jsonObj == null) {
				return null;
			}
			Object langTransVal = jsonObj.get(langExt);
			if (langTransVal == null) {
				return null;
			} else {
				return langTransVal.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Stores one translation and rewrites the whole Doc. It does nothing unless the multi-language
	 * indicator is "1", and any failure leaves allLanguages unchanged.
	 */
	public void setLangTranslations(String curAttrName, String langExt, String curTransVal) {
		try {
			if (!envMgr.getMultiLangInd().equals("1")) {
				return;
			}
				
			StringBuffer allLangXmlBuf = new StringBuffer();
			JSONObject curTagJsonObj = null;
			Iterator<String> attrNameIterator = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.keySet().iterator();
			String attrName = "";
			String tagName = "";


			// An empty or unparsable XML string starts from an empty object, so the first
			// translation creates the Doc.
			JSONObject allLanguagesJSONObj = this.convertAllLangXML2JSON(this.getAllLanguages());

			if (allLanguagesJSONObj == null) {
				allLanguagesJSONObj = new JSONObject();
			}

			if (allLanguagesJSONObj != null && allLanguagesJSONObj.has("Doc")) {
				allLanguagesJSONObj = allLanguagesJSONObj.getJSONObject("Doc");
			}


			// The Doc is rebuilt only from the tags in OBJ_LANGUAGE_KEY_TAG_MAP, in its key order.
			// Other tags, and tags whose content is not an object, are dropped unless they belong
			// to the requested attribute.
			while (attrNameIterator.hasNext()) {
				attrName = attrNameIterator.next();
				tagName = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(attrName);
				curTagJsonObj = null;

				if (allLanguagesJSONObj.has(tagName)) {
					curTagJsonObj = getAllLangByTagName(allLanguagesJSONObj, tagName);
				}

				// only the requested attribute gets the new translation; the
				// translations of the other attributes are written back as they are
				if (attrName.equals(curAttrName)) {
					if (curTagJsonObj == null) {
						curTagJsonObj = new JSONObject();
					}
					if (curTagJsonObj.has(langExt)) {
						curTagJsonObj.remove(langExt);
					}
					curTagJsonObj.put(langExt, curTransVal);
				}
				// XML.toString of {"en-US":"X"} gives "<en-US>X</en-US>", which is then wrapped in
				// the tag; a tag that fails to serialize is silently left out.
				if (curTagJsonObj != null) {
					try {
						allLangXmlBuf.append("<" + tagName + ">");
						allLangXmlBuf.append(XML.toString(curTagJsonObj));
						allLangXmlBuf.append("</" + tagName + ">");
					} catch (Exception e) {
					}
				}
			}

			// The result is always wrapped in Doc, even when no tag was written, which gives
			// "<Doc></Doc>".
			this.setAllLanguages("<" + "Doc" + ">" + allLangXmlBuf.toString() + "</" + "Doc" + ">");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Merges translations for several attributes in one rewrite. The outer map goes from attribute
	 * name to a map of language extension to text. Existing translations for languages not
	 * supplied are kept; a non-null userEditlangExtSet limits which supplied languages are
	 * written. Failures are logged, and a failure before setAllLanguages leaves the stored XML
	 * unchanged.
	 */
	public void setAllLangTranslations(HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap, Set<String> userEditlangExtSet) {
		try {
			if (!envMgr.getMultiLangInd().equals("1")) {
				return;
			}

			StringBuffer allLangXmlBuf = new StringBuffer();
			JSONObject curTagJsonObj = null;

			JSONObject allLanguagesJSONObj = this.convertAllLangXML2JSON(this.getAllLanguages());

			if (allLanguagesJSONObj == null) {
				allLanguagesJSONObj = new JSONObject();
			} else {
				if (allLanguagesJSONObj.has("Doc")) {
					allLanguagesJSONObj = allLanguagesJSONObj.getJSONObject("Doc");
				}
			}

			Iterator<String> attrNameIterator = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.keySet().iterator();
			String attrName = "";
			String tagName = "";
			HashMap<String, String> curLangExtToTransValMap = null;
			Iterator<String> langExtIter = null;
			String langExt = "";
			String transVal = "";
			Object obj = null;

			while (attrNameIterator.hasNext()) {
				attrName = attrNameIterator.next();
				tagName = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(attrName);
				curTagJsonObj = null;

				if (allLanguagesJSONObj.has(tagName)) {
					obj = allLanguagesJSONObj.get(tagName);
					if (obj != null && obj instanceof JSONObject) {
						curTagJsonObj = (JSONObject) obj;
					}
				}

				curLangExtToTransValMap = attrNameTolangExtToTransValMap.get(attrName);
				if (curLangExtToTransValMap != null && curLangExtToTransValMap.size() > 0) {
					langExtIter = curLangExtToTransValMap.keySet().iterator();
					while (langExtIter.hasNext()) {
						langExt = langExtIter.next();
						// A null set means every supplied language is written; otherwise languages
						// outside the set are skipped.
						if ((userEditlangExtSet != null) && !userEditlangExtSet.contains(langExt)) {
							continue;
						}

						transVal = curLangExtToTransValMap.get(langExt);
						// A null translation is stored as an empty string, which the ByLanguage
						// readers later report as null.
						if (transVal == null) {
							transVal = "";
						}
						if (curTagJsonObj == null) {
							curTagJsonObj = new JSONObject();
						}
						if (curTagJsonObj.has(langExt)) {
							curTagJsonObj.remove(langExt);
						}
						curTagJsonObj.put(langExt, transVal);
					}
				}

				if (curTagJsonObj != null) {
					try {
						allLangXmlBuf.append("<" + tagName + ">");
						allLangXmlBuf.append(XML.toString(curTagJsonObj));
						allLangXmlBuf.append("</" + tagName + ">");
					} catch (Exception ex) {
						loggerIO.severe("setAllLangTranslations: " + EPIMUtility.getStackTrace(ex));
					}
				}
			}

			// Unlike setLangTranslations, an empty result clears allLanguages to null instead of
			// storing an empty Doc. The wrapper is added unless the text already starts with
			// "<Doc", which only happens when a tag name itself begins with Doc.
			String allLangStr = allLangXmlBuf.toString();
			if (allLangStr.equals("")) {
				allLangStr = null;
			} else if (!allLangStr.startsWith("<" + "Doc")) {
				allLangStr = "<" + "Doc" + ">" + allLangStr + "</" + "Doc" + ">";
			}
			this.setAllLanguages(allLangStr);
		} catch (Exception ex) {
			loggerIO.severe("setAllLangTranslations: " + EPIMUtility.getStackTrace(ex));
		}
	}

	/**
	 * Builds attribute name to language extension to text for every attribute in
	 * OBJ_LANGUAGE_KEY_TAG_MAP, with an empty inner map when an attribute has no translations.
	 * Returns null when multi-language is off or anything throws; the XML is parsed again for each
	 * attribute.
	 */
	public HashMap<String, HashMap<String, String>> getAllLangTranslations(boolean includeDefaultLang) {
		try {
			if (!envMgr.getMultiLangInd().equals("1")) {
				return null;
			}
			Blanguage defaultLang = envMgr.getDefLanguageObj();
			HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap = new HashMap<String, HashMap<String, String>>();
			JSONObject curTagJsonObj = null;
			Object langTransValObj = null;
			String langTransVal = null;
			String attrName = "";
			String tagName = "";
			String langExt = "";
			String[] langExtNames = null;
			HashMap<String, String> curLangExtToTransValMap = null;

			Iterator<String> attrNameIterator = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.keySet().iterator();
			while (attrNameIterator.hasNext()) {
				attrName = attrNameIterator.next();
				tagName = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(attrName);
				curTagJsonObj = this.getLangJsonObjByTagName(tagName);

				curLangExtToTransValMap = new HashMap<String, String>();
				if (curTagJsonObj != null) {
					langExtNames = JSONObject.getNames(curTagJsonObj);
					if (langExtNames != null && langExtNames.length > 0) {
						for (int i = 0; i < langExtNames.length; i++) {
							langExt = langExtNames[i];
							langTransVal = "";
							langTransValObj = curTagJsonObj.get(langExt);
							if (langTransValObj != null) {
								langTransVal = langTransValObj.toString();
							}
							curLangExtToTransValMap.put(langExt, langTransVal);
						}

					}
				}

				// The default language text comes from the plain getters only for the attributes
				// named name, description and tabName (any case); any other attribute gets no
				// default entry. A null default language makes this line throw, and the method
				// then returns null.
				if (includeDefaultLang && !curLangExtToTransValMap.containsKey(defaultLang.getExtension())) {
					if ("name".equalsIgnoreCase(attrName)) {
						curLangExtToTransValMap.put(defaultLang.getExtension(), this.getName());
					} else if ("description".equalsIgnoreCase(attrName)) {
						curLangExtToTransValMap.put(defaultLang.getExtension(), this.getDescription());
					} else if ("tabName".equalsIgnoreCase(attrName)) {
						curLangExtToTransValMap.put(defaultLang.getExtension(), this.getTabName());
					}
				}
				attrNameTolangExtToTransValMap.put(attrName, curLangExtToTransValMap);

			}
			return attrNameTolangExtToTransValMap;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads all translations with the default language included and returns the inner map for one
	 * attribute. It is null when multi-language is off, when the lookup fails, or when the
	 * attribute is not in the tag map.
	 */
	public HashMap<String, String> getLangTranslations(String attrName) {
		HashMap langHash = null;
		HashMap<String, HashMap<String, String>> allLangHash = this.getAllLangTranslations(true);
		if (allLangHash != null) {
			langHash = allLangHash.get(attrName);
		}
		return langHash;
	}
}
