/*
 * Caches format attribute definitions from the database in static maps and serves lookups from
 * them. getInstance and reloadFormatAttrIdToFormatAttrMap call initializeAttrMap, which creates
 * any missing containers and then calls repopulateFormatAttrIdToFormatAttrMap. That method runs
 * one joined query ordered by profile id, builds each BformatAttr graph through the do* helpers
 * that share a moving column cursor, and files it into a global id map, an "F_"+id map and a set
 * of per-profile tables. Profile lookups go through getLocked, which takes the same class lock as
 * the reload. Several other methods skip the cache and query b_format_attr directly for one id or
 * name.
 */
package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SessionFactory;

/**
 * This will hold the format attributes in memory for use by the model objects.
 *
 */
public class FmtAttrManager implements Serializable {
	/**
	 * Set by the constructor; the reload method reads its own local factory from DataAccessManager
	 * instead.
	 */
	private static SessionFactory factory;
	/**
	 * Global format attribute id to object map, filled for every row, including rows whose profile
	 * id is null. It is a ConcurrentHashMap, so getFormatAttrObj reads it without taking the class
	 * lock.
	 */
	private static ConcurrentHashMap<Long, BformatAttr> formatAttrIdToFormatAttrMap = null;
	/**
	 * Keyed by "F_" plus the format attribute id, so attribute 42 is stored under "F_42";
	 * getFormatAttrObj(String) trims field names down to this form.
	 */
	private static HashMap<String, BformatAttr> fnameToFormatAttrMap = null;
	/**
	 * Per profile, maps each attribute name to its "F_"+id key, so a name whose id is 42 maps to
	 * "F_42".
	 */
	private static HashMap<Long, HashMap<String, String>> profileFaNameToFnameMap = null;
	/**
	 * Per profile, format attribute id to object; the same objects as the global map, split by
	 * profile.
	 */
	private static HashMap<Long, HashMap<Long, BformatAttr>> profileFormatAttrMap = null;
	/**
	 * Per profile, attributes in query row order; each profile's rows come together because the
	 * query sorts by profile id.
	 */
	private static HashMap<Long, ArrayList<BformatAttr>> profileFormatAttrListMap = null;
	/**
	 * Per profile, attribute name to object; with duplicate names in one profile the later row
	 * wins.
	 */
	private static HashMap<Long, HashMap<String, BformatAttr>> profileFormatAttrNameMap = null;
	/**
	 * Per profile, restricted name to object; a null restricted name is stored under the null key.
	 */
	private static HashMap<Long, HashMap<String, BformatAttr>> profileFormatAttrRestrictedNameMap = null;
	/**
	 * Per profile, primary key sequence number to object, filled only for rows whose pkey sequence
	 * number is above zero.
	 */
	private static HashMap<Long, HashMap<Integer, BformatAttr>> profilePriKeyMap = null;
	/**
	 * Per profile, only the attributes whose repeatable indicator is above zero, keyed by format
	 * attribute id.
	 */
	private static HashMap<Long, HashMap<Long, BformatAttr>> profileRepeatFormatAttrMap = null;
	/**
	 * Created by initializeAttrMap but filled nowhere in this class.
	 */
	private static HashMap<Long, HashMap<String, BformatAttr>> profileCalculatedFormatAttrMap = null;
	/**
	 * Per profile, the attributes that carry a code set, in row order.
	 */
	private static HashMap<Long, ArrayList<BformatAttr>> profileCodeSetAttrList = null;
	/**
	 * Per profile, only the attributes whose custom widget indicator is above zero, keyed by
	 * format attribute id.
	 */
	private static HashMap<Long, HashMap<Long, BformatAttr>> profileCustomWidgetTypeMap = null;

	/**
	 * Any failure to get the factory is swallowed, leaving the static factory field unchanged.
	 */
	private FmtAttrManager() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
		}
	}

	/**
	 * Lazily created singleton; it stays null while initialization keeps failing.
	 */
	private static FmtAttrManager instance_ = null;

	/**
	 * Loads the maps before the instance exists, so a returned instance always follows one
	 * completed load attempt. If loading throws, the message is printed, null is returned and the
	 * next call tries again. The null check itself is not synchronized, so two threads arriving
	 * together can both run the load.
	 */
	public static FmtAttrManager getInstance() {
		if (instance_ == null) {
			try {
				initializeAttrMap(true);
				instance_ = new FmtAttrManager();
			} catch (Exception e) {
				System.err.println("FmtAttrManager not initialized properly." + e.getMessage());
			}
		}
		return instance_;
	}

	/**
	 * Forces a reload of all format attribute maps from the database.
	 */
	public void reloadFormatAttrIdToFormatAttrMap() throws Exception {
		// forceReload is true, so the database query always runs, even when the maps are already
		// filled.
		initializeAttrMap(true);
	}

	/**
	 * Creates each container only when it is still null. This keeps the same map objects across
	 * reloads and guarantees the clear() calls in repopulate find non-null maps. It is static
	 * synchronized, so it shares one class lock with repopulate and getLocked.
	 */
	private static synchronized void initializeAttrMap(boolean forceReload) throws Exception {
		//check if we already initialized this before.
		if (formatAttrIdToFormatAttrMap == null) {
			formatAttrIdToFormatAttrMap = new ConcurrentHashMap<Long, BformatAttr>();
		}
		if (fnameToFormatAttrMap == null) {
			fnameToFormatAttrMap = new HashMap<String, BformatAttr>();
		}
		if (profileFormatAttrListMap == null) {
			profileFormatAttrListMap = new HashMap<Long, ArrayList<BformatAttr>>();
		}
		if (profileFormatAttrMap == null) {
			profileFormatAttrMap = new HashMap<Long, HashMap<Long, BformatAttr>>();
		}
		if (profilePriKeyMap == null) {
			profilePriKeyMap = new HashMap<Long, HashMap<Integer, BformatAttr>>();
		}
		if (profileRepeatFormatAttrMap == null) {
			profileRepeatFormatAttrMap = new HashMap<Long, HashMap<Long, BformatAttr>>();
		}
		if (profileFormatAttrNameMap == null) {
			profileFormatAttrNameMap = new HashMap<Long, HashMap<String, BformatAttr>>();
		}
		if (profileFormatAttrRestrictedNameMap == null) {
			profileFormatAttrRestrictedNameMap = new HashMap<Long, HashMap<String, BformatAttr>>();
		}
		if (profileCalculatedFormatAttrMap == null) {
			profileCalculatedFormatAttrMap = new HashMap<Long, HashMap<String, BformatAttr>>();
		}
		if (profileCodeSetAttrList == null) {
			profileCodeSetAttrList = new HashMap<Long, ArrayList<BformatAttr>>();
		}
		if (profileCustomWidgetTypeMap == null) {
			profileCustomWidgetTypeMap = new HashMap<Long, HashMap<Long, BformatAttr>>();
		}
		if (profileFaNameToFnameMap == null) {
			profileFaNameToFnameMap = new HashMap<Long, HashMap<String, String>>();
		}


		// With forceReload false, the query runs only while the global id map is empty; a filled
		// cache is left as it is.
		if (formatAttrIdToFormatAttrMap.isEmpty() || forceReload) {
			repopulateFormatAttrIdToFormatAttrMap();
		}
	}

	/**
	 * Returns the live per-profile map, not a copy, or null when the profile had no rows in the
	 * last load.
	 */
	public HashMap<Long, BformatAttr> getFormatAttrIdMap(Long profileId) throws Exception {
		return getLocked(profileFormatAttrMap, profileId);
	}

	public HashMap<String, String> getFaNameToFnameMap(Long profileId) {
		return getLocked(profileFaNameToFnameMap, profileId);
	}

	public HashMap<Long, BformatAttr> getCustomWidgetTypeMap(Long profileId) throws Exception {
		return getLocked(profileCustomWidgetTypeMap, profileId);
	}

	public ArrayList<BformatAttr> getFormatAttrList(Long profileId) throws Exception {
		return getLocked(profileFormatAttrListMap, profileId);
	}

	public HashMap<Integer, BformatAttr> getProfilePriKeyMap(Long profileId) {
		return getLocked(profilePriKeyMap, profileId);
	}

	public ArrayList<BformatAttr> getProfileCodeSetAttrList(Long profileId) {
		return getLocked(profileCodeSetAttrList, profileId);
	}

	/**
	 * Returns the live outer map directly, without the class lock, so a reader can see it while a
	 * reload is rewriting it.
	 */
	public HashMap<Long, HashMap<Long, BformatAttr>> getAllProfileFormatAttrMap() {
		return profileFormatAttrMap;
	}

	public HashMap<Long, BformatAttr> getRepeatFormatAttrMap(Long profileId) {
		return getLocked(profileRepeatFormatAttrMap, profileId);
	}

	/**
	 * A null profile returns null before the session is used. The language comes from the session
	 * first and falls back to the environment's default language.
	 */
	public HashMap<Long, BformatAttr> getFormatAttrIdMap(Long profileId, Bsession bsession) throws Exception {
		if (profileId == null) {
			return null;
		}
		// When neither the session nor the default language yields a language, languageId stays
		// null and is passed on as null.
		Long languageId = DataAccessHelper.getLanguageId(bsession);
		if (languageId == null) {
			Blanguage lang = EnvironmentManager.getInstance().getDefLanguageObj();
			if (lang != null) {
				languageId = lang.getLanguageId();
			}
		}
		return getFormatAttrIdMap(profileId, languageId);
	}

	/**
	 * The lookup is keyed by profile id alone, so any languageId gives the same map.
	 */
	public HashMap<Long, BformatAttr> getFormatAttrIdMap(Long profileId, Long languageId) throws Exception {
		return getLocked(profileFormatAttrMap, profileId);
	}

	/**
	 * Exact, case-sensitive match on the attribute name as loaded from the database.
	 */
	public BformatAttr getFormatAttrObjByName(Long profileId, String attrName) throws Exception {
		HashMap<String, BformatAttr> nameTable = getLocked(profileFormatAttrNameMap, profileId);
		return nameTable.get(attrName);
	}

	/**
	 * Looks the name up in the restricted-name table instead of the plain name table.
	 */
	public BformatAttr getFormatAttrObjByRestrictedName(Long profileId, String attrName) throws Exception {
		HashMap<String, BformatAttr> nameTable = getLocked(profileFormatAttrRestrictedNameMap, profileId);
		return nameTable.get(attrName);
	}

	/**
	 * Returns the first name that starts with the given prefix, or null when the profile has no
	 * name table or nothing matches. HashMap key order is unspecified, so when several names share
	 * the prefix, which one is returned is not defined.
	 */
	public BformatAttr getFormatAttrObjByNameBeginsWith(Long profileId, String attrName) throws Exception {
		BformatAttr fa = null;
		HashMap<String, BformatAttr> nameTable = getLocked(profileFormatAttrNameMap, profileId);
		if (nameTable != null) {
			boolean done = false;
			Iterator<String> iter = nameTable.keySet().iterator();
			// done stops the scan at the first match, so the remaining keys are never examined.
			while (iter.hasNext() && !done) {
				String aName = iter.next();
				if (aName.startsWith(attrName)) {
					done = true;
					fa = nameTable.get(aName);
				}
			}
		}
		return fa;
	}

	/**
	 * Returns the live global map, which repopulate clears and refills in place.
	 */
	public ConcurrentHashMap<Long, BformatAttr> getFormatAttrIdToFormatAttrMap() {
		return formatAttrIdToFormatAttrMap;
	}

	/**
	 * Synchronizes on the class, so a read waits for any running initializeAttrMap or repopulate
	 * to finish. A key that is not present yields null.
	 */
	private static synchronized <K, V> V getLocked(HashMap<K, V> map, K key) {
		return map.get(key);
	}

	/**
	 * Returns null for a null result set. Otherwise it reads the column as a long and uses wasNull
	 * to tell a SQL NULL from a stored 0, so 0 becomes Long 0 and NULL becomes null.
	 */
	private static Long getLongRsValue(ResultSet rs, int colNum) throws Exception {
		Long retValue = null;
		if (rs == null) {
			return retValue;
		}
		long value = rs.getLong(colNum);
		if (!rs.wasNull()) {
			retValue = new Long(value);
		}
		return retValue;
	}

	/**
	 * Reloads all format attribute maps from the database.
	 * @throws Exception
	 */
	public static synchronized void repopulateFormatAttrIdToFormatAttrMap() throws Exception {
		// All four resources are declared outside the try so the finally block can release
		// whichever of them were actually opened.
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// A fresh factory lookup on each reload; the static factory field is not used here.
			SessionFactory factory = DataAccessManager.getFactory();

			chSession = new CustomHibernateSession(factory);
			// The Hibernate session is opened here and released through closeIfLocal in finally,
			// together with the JDBC connection.
			chSession.getSession();
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Only these five maps are emptied up front; the remaining per-profile maps are
			// updated by put for each profile found.
			formatAttrIdToFormatAttrMap.clear();
			fnameToFormatAttrMap.clear();
			profileFormatAttrMap.clear();
			profileFormatAttrNameMap.clear();
			profileFormatAttrListMap.clear();
			StringBuffer sqlBuf = new StringBuffer(" select obj.format_Attr_Id, obj.name,obj.data_Type, obj.attribute_Size, obj.sequence_Num, obj.master_Core_Ind, ");
			sqlBuf.append("obj.column_Default, obj.pkey_Seq_Num, obj.repeatable_Ind, obj.repeat_Separator, ");
			sqlBuf.append("obj.hierarchy_Ind, obj.null_Ind, ba.attr_Id, obj.profile_Id, ");
			sqlBuf.append("obj.code_Set_Id, cs.name, cs.description, cs.standard, cs.seeded_ind, cs.parent_code_set_id, cs.cached_ind, ");
			sqlBuf.append("cs.delimiter, cs.path_code, cs.num_levels, cs.uuid, cs.owner_use_ind, cs.multi_lang_support_ind, cs.cs_metadata_repo_id, cs.all_languages, ");
			sqlBuf.append("obj.static_Ind, obj.special_Function_Ind, obj.attribute_Precision, ");
			sqlBuf.append("obj.attribute_Scale, obj.decimal_Padding_Ind, obj.bus_Key_Seq_Num, obj.bus_Key_Dups_Ind, obj.bus_Key_Group_Id, ");
			sqlBuf.append("obj.uuid, obj.restricted_Name, obj.multi_Lang_Support_Ind, obj.all_Languages, obj.attr_Security_Owner_Ind, ");
			sqlBuf.append("ba.name, ba.code_set_id, ba.description, ba.seeded_ind, ba.data_type, ba.attribute_size, ba.attribute_precision, ");
			// Column order in this SELECT is a contract with the loop below: every read advances
			// colNum by one, and each do* helper reads its fixed block of columns and returns the
			// next position. Adding, removing or moving a column means changing the matching read
			// in the same order.
			sqlBuf.append("ba.attribute_scale, ba.radix, obj.custom_Widget_Ind, obj.custom_Widget_Details, obj.seq_Gen_Ind, obj.dyn_Attr_Ind, obj.attr_Group_Id, ag.name, ag.description, ag.sequence_num, ag.group_type_code, ag.seeded_ind, ag.collapsed_ind, ag.uuid, ag.all_languages, obj.assoc_Group_Id, asg.name, asg.description, asg.seeded_ind, obj.description, obj.dyn_Assoc_Id, dyn.code_set_id, dyn.name, dyn.description, dyn.inherit_ind, dyn.dyn_assoc_id_sync_from, cst.code_Set_Type_Id, cst.name, cst.hierarchy_Ind, cst.sequence_Num, at.attr_tab_id, at.name, at.description, at.sequence_Num, at.seeded_ind, at.tab_type_code, at.uuid, at.all_languages from B_format_Attr as obj ");
			// Inner join, so a format attribute without a b_attr row is never loaded. The other
			// joins are left joins, so their columns come back NULL when no related row exists.
			sqlBuf.append("join b_attr ba on obj.attr_id = ba.attr_id ");
			sqlBuf.append("left join b_code_set cs on obj.code_set_id = cs.code_set_id ");
			sqlBuf.append("left join b_code_set_type cst on cs.code_set_type_id = cst.code_set_type_id ");
			sqlBuf.append("left join b_attr_group ag on ag.attr_group_id = obj.attr_group_id ");
			sqlBuf.append("left join b_attr_tab at on ag.attr_tab_id = at.attr_tab_id ");
			sqlBuf.append("left join b_assoc_group asg on asg.assoc_group_id = obj.assoc_group_id ");
			sqlBuf.append("left join b_dyn_assoc dyn on dyn.dyn_assoc_id = obj.dyn_assoc_id ");
			// Sorting by profile is what lets the loop build one profile's tables at a time and
			// store them whenever the profile id changes.
			sqlBuf.append("order by obj.profile_Id");

			st = conn.prepareStatement(sqlBuf.toString());
			rs = st.executeQuery();
			// colNum is reset to 1 at the start of every row.
			int colNum = 1;
			BformatAttr fmtAttr = null;
			// 0 means no profile has been seen yet; it keeps the first row from storing an empty
			// set of tables.
			long prevProfileId = 0;
			// Working tables for the profile currently being read; they are handed to the static
			// maps and replaced whenever the profile id changes.
			HashMap<Long, BformatAttr> attrMap = new HashMap<Long, BformatAttr>();
			ArrayList<BformatAttr> attrList = new ArrayList<BformatAttr>();
			HashMap<String, BformatAttr> attrNameMap = new HashMap<String, BformatAttr>();
			HashMap<String, BformatAttr> attrRestrictedNameMap = new HashMap<String, BformatAttr>();
			HashMap<Integer, BformatAttr> priKeyMap = new HashMap<Integer, BformatAttr>();
			HashMap<Long, BformatAttr> repeatMap = new HashMap<Long, BformatAttr>();
			HashMap<String, String> faNameToFnameMap = new HashMap<String, String>();
			HashMap<Long, BformatAttr> customWidgetTypeMap = new HashMap<Long, BformatAttr>();
			ArrayList<BformatAttr> codeSetAttrList = new ArrayList<BformatAttr>();
			while (rs.next()) {
				colNum = 1;
				fmtAttr = new BformatAttr();
				// Columns 1 to 14 are read inline. The base attribute and the profile are new
				// objects carrying only their ids at this point.
				fmtAttr.setFormatAttrId(getLongRsValue(rs, colNum++));
				fmtAttr.setName(rs.getString(colNum++));
				fmtAttr.setDataType(rs.getString(colNum++));
				fmtAttr.setAttributeSize(getLongRsValue(rs, colNum++));
				fmtAttr.setSequenceNum(getLongRsValue(rs, colNum++));
				fmtAttr.setMasterCoreInd(getLongRsValue(rs, colNum++));
				fmtAttr.setColumnDefault(rs.getString(colNum++));
				fmtAttr.setPkeySeqNum(getLongRsValue(rs, colNum++));
				fmtAttr.setRepeatableInd(getLongRsValue(rs, colNum++));
				fmtAttr.setRepeatSeparator(rs.getString(colNum++));
				fmtAttr.setHierarchyInd(getLongRsValue(rs, colNum++));
				fmtAttr.setNullInd(getLongRsValue(rs, colNum++));
				Long attrId = getLongRsValue(rs, colNum++);
				Battr attr = new Battr();
				attr.setAttrId(attrId);
				// The Battr is attached now, and doAttrValues fills in its other fields later
				// through the same reference.
				fmtAttr.setBattr(attr);
				Long profileId = getLongRsValue(rs, colNum++);
				Bprofile profile = new Bprofile();
				profile.setProfileId(profileId);
				fmtAttr.setBprofile(profile);

				// Reads columns 15 to 29 and returns 30, where the static indicator column begins.
				colNum = doCodeSetValues(rs, fmtAttr, colNum);

				fmtAttr.setStaticInd(getLongRsValue(rs, colNum++));
				fmtAttr.setSpecialFunctionInd(getLongRsValue(rs, colNum++));
				fmtAttr.setAttributePrecision(getLongRsValue(rs, colNum++));
				fmtAttr.setAttributeScale(getLongRsValue(rs, colNum++));
				fmtAttr.setDecimalPaddingInd(getLongRsValue(rs, colNum++));
				fmtAttr.setBusKeySeqNum(getLongRsValue(rs, colNum++));
				fmtAttr.setBusKeyDupsInd(getLongRsValue(rs, colNum++));
				// A business key group object is created only when the column is not NULL, so
				// getBbusKeyGroup stays null otherwise.
				Long busKeyGroupId = getLongRsValue(rs, colNum++);
				if (busKeyGroupId != null) {
					fmtAttr.setBbusKeyGroup(new BbusKeyGroup());
					fmtAttr.getBbusKeyGroup().setBusKeyGroupId(busKeyGroupId);
				}
				fmtAttr.setUuid(rs.getString(colNum++));
				fmtAttr.setRestrictedName(rs.getString(colNum++));
				fmtAttr.setMultiLangSupportInd(getLongRsValue(rs, colNum++));
				fmtAttr.setAllLanguages(rs.getString(colNum++));
				fmtAttr.setAttrSecurityOwnerInd(getLongRsValue(rs, colNum++));

				// Fills the Battr already attached to fmtAttr from the nine ba.* columns.
				colNum = doAttrValues(rs, attr, colNum);

				fmtAttr.setCustomWidgetInd(getLongRsValue(rs, colNum++));
				fmtAttr.setCustomWidgetDetails(rs.getString(colNum++));
				fmtAttr.setSeqGenInd(getLongRsValue(rs, colNum++));
				fmtAttr.setDynAttrInd(getLongRsValue(rs, colNum++));

				// The attribute group is read before the tab, and doAttrTabValues depends on that
				// order because it sets the tab on this group.
				colNum = doAttrGroupValues(rs, fmtAttr, profileId, colNum);
				colNum = doAssocGroupValues(rs, fmtAttr, colNum);

				fmtAttr.setDescription(rs.getString(colNum++));

				colNum = doDynAssocValues(rs, fmtAttr, colNum);
				colNum = doCodeSetTypeValues(rs, fmtAttr, colNum);
				// The last block of the row; after it, colNum has passed every selected column.
				colNum = doAttrTabValues(rs, fmtAttr, profileId, colNum);

				// Global entries are written whatever the profile id is, so rows with a null
				// profile are still found by id and by "F_" name.
				formatAttrIdToFormatAttrMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				fnameToFormatAttrMap.put("F_" + fmtAttr.getFormatAttrId(), fmtAttr);
				// Rows without a profile id are logged and left out of every per-profile table.
				if (profileId != null) {
					// A change of profile stores the finished tables under the previous id and
					// starts fresh ones. For rows with profiles 3, 3, 7, the tables for 3 are
					// stored when the first 7 row arrives, and 7 is stored after the loop.
					if ((profileId.longValue() != prevProfileId) && (prevProfileId != 0)) {
						profileFormatAttrMap.put(new Long(prevProfileId), attrMap);
						attrMap = new HashMap<Long, BformatAttr>();
						profileFormatAttrListMap.put(new Long(prevProfileId), attrList);
						attrList = new ArrayList<BformatAttr>();
						profileFormatAttrNameMap.put(new Long(prevProfileId), attrNameMap);
						attrNameMap = new HashMap<String, BformatAttr>();
						profileFormatAttrRestrictedNameMap.put(new Long(prevProfileId), attrRestrictedNameMap);
						attrRestrictedNameMap = new HashMap<String, BformatAttr>();
						profilePriKeyMap.put(new Long(prevProfileId), priKeyMap);
						priKeyMap = new HashMap<Integer, BformatAttr>();
						profileRepeatFormatAttrMap.put(new Long(prevProfileId), repeatMap);
						repeatMap = new HashMap<Long, BformatAttr>();
						profileCodeSetAttrList.put(new Long(prevProfileId), codeSetAttrList);
						codeSetAttrList = new ArrayList<BformatAttr>();
						profileCustomWidgetTypeMap.put(new Long(prevProfileId), customWidgetTypeMap);
						customWidgetTypeMap = new HashMap<Long, BformatAttr>();
						profileFaNameToFnameMap.put(new Long(prevProfileId), faNameToFnameMap);
						faNameToFnameMap = new HashMap<String, String>();
					}

					attrMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
					attrList.add(fmtAttr);
					attrNameMap.put(fmtAttr.getName(), fmtAttr);
					attrRestrictedNameMap.put(fmtAttr.getRestrictedName(), fmtAttr);
					// The value is the same "F_"+id string used as the key in
					// fnameToFormatAttrMap.
					faNameToFnameMap.put(fmtAttr.getName(), "F_" + fmtAttr.getFormatAttrId().longValue());
					// Sequence numbers of zero or below, or NULL, mean the attribute is not part
					// of the primary key; the key is the sequence number narrowed to int.
					if ((fmtAttr.getPkeySeqNum() != null) && (fmtAttr.getPkeySeqNum().intValue() > 0)) {
						priKeyMap.put(new Integer(fmtAttr.getPkeySeqNum().intValue()), fmtAttr);
					}
					if ((fmtAttr.getRepeatableInd() != null) && (fmtAttr.getRepeatableInd().intValue() > 0)) {
						repeatMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
					// doCodeSetValues set the code set to null when code_Set_Id was NULL, so only
					// attributes with a code set are added.
					if (fmtAttr.getBcodeSet() != null) {
						codeSetAttrList.add(fmtAttr);
					}
					if ((fmtAttr.getCustomWidgetInd() != null) && (fmtAttr.getCustomWidgetInd().intValue() > 0)) {
						customWidgetTypeMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
					// Updated only for rows that have a profile, so a null-profile row never
					// triggers a profile switch.
					prevProfileId = profileId;
				} else {
					System.err.println("profileId is null for the format Attr name = "+fmtAttr.getName()+" id = "+fmtAttr.getFormatAttrId());
				}
			}

				// Flushes the last profile, which the loop never stores itself. These five tables
				// are stored only when non-empty.
				if (attrMap.size() > 0) {
					profileFormatAttrMap.put(new Long(prevProfileId), attrMap);
				}
				if (attrList.size() > 0) {
					profileFormatAttrListMap.put(new Long(prevProfileId), attrList);
				}
				if (attrNameMap.size() > 0) {
					profileFormatAttrNameMap.put(new Long(prevProfileId), attrNameMap);
				}
				if (attrRestrictedNameMap.size() > 0) {
					profileFormatAttrRestrictedNameMap.put(new Long(prevProfileId), attrRestrictedNameMap);
				}
				if (priKeyMap.size() > 0) {
					profilePriKeyMap.put(new Long(prevProfileId), priKeyMap);
				}
				// These four are stored unconditionally; when no row had a profile, prevProfileId
				// is still 0 and empty containers are stored under key 0.
				profileRepeatFormatAttrMap.put(new Long(prevProfileId), repeatMap);
				profileCodeSetAttrList.put(new Long(prevProfileId), codeSetAttrList);
				profileCustomWidgetTypeMap.put(new Long(prevProfileId), customWidgetTypeMap);
				profileFaNameToFnameMap.put(new Long(prevProfileId), faNameToFnameMap);
		} catch (Exception e) {
			// The trace is printed and the same exception is rethrown, so callers such as
			// getInstance still see the failure.
			e.printStackTrace();
			throw e;
		} finally {
			// Result set and statement close failures are ignored. Session and connection close
			// failures are rethrown, and a failure closing the session skips closing the
			// connection.
			if (rs != null) {
				try {

					rs.close();
				} catch (Exception e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}

	/**
	 * Reads nine columns in SELECT order: name, code set id, description, seeded indicator, data
	 * type, size, precision, scale and radix. The base attribute's code set carries only its id.
	 */
	private static int doAttrValues(ResultSet rs, Battr attr, int cNum) throws Exception {
		int colNum = cNum;
		attr.setName(rs.getString(colNum++));
		Long csId = getLongRsValue(rs, colNum++);
		if (csId != null) {
			BcodeSet cs = new BcodeSet();
			cs.setCodeSetId(csId);
			attr.setBcodeSet(cs);
		}
		attr.setDescription(rs.getString(colNum++));
		attr.setSeededInd(getLongRsValue(rs, colNum++));
		attr.setDataType(rs.getString(colNum++));
		attr.setAttributeSize(getLongRsValue(rs, colNum++));
		attr.setAttributePrecision(getLongRsValue(rs, colNum++));
		attr.setAttributeScale(getLongRsValue(rs, colNum++));
		attr.setRadix(getLongRsValue(rs, colNum++));
		return colNum;
	}

	/**
	 * All four columns are always read so the cursor stays aligned. The type is attached only when
	 * the format attribute has a code set and the type id is not NULL.
	 */
	private static int doCodeSetTypeValues(ResultSet rs, BformatAttr fmtAttr, int cNum) throws Exception {
		int colNum = cNum;
		Long csTypeId = getLongRsValue(rs, colNum++);
		String csTypeName = rs.getString(colNum++);
		Long csTypeHierInd = getLongRsValue(rs, colNum++);
		Long csTypeSeqNum = getLongRsValue(rs, colNum++);
		if (fmtAttr.getBcodeSet() != null && csTypeId != null) {
			BcodeSetType cst = new BcodeSetType();
			cst.setCodeSetTypeId(csTypeId);
			cst.setName(csTypeName);
			cst.setHierarchyInd(csTypeHierInd);
			cst.setSequenceNum(csTypeSeqNum);
			fmtAttr.getBcodeSet().setBcodeSetType(cst);
		}
		return colNum;
	}

	/**
	 * Reads six columns. The dynamic association and its code set stub are built only when the
	 * association id is not NULL, otherwise the values are discarded.
	 */
	private static int doDynAssocValues(ResultSet rs, BformatAttr fmtAttr, int cNum) throws Exception {
		int colNum = cNum;
		Long dynAssocId = getLongRsValue(rs, colNum++);
		Long csId = getLongRsValue(rs, colNum++);
		String name = rs.getString(colNum++);
		String desc = rs.getString(colNum++);
		Long iInd = getLongRsValue(rs, colNum++);
		Long syncId = getLongRsValue(rs, colNum++);
		if (dynAssocId != null) {
			BdynAssoc dynAssoc = new BdynAssoc();
			dynAssoc.setDynAssocId(dynAssocId);
			if (csId != null) {
				BcodeSet cs = new BcodeSet();
				cs.setCodeSetId(csId);
				dynAssoc.setBcodeSet(cs);
			}
			dynAssoc.setName(name);
			dynAssoc.setDescription(desc);
			dynAssoc.setInheritInd(iInd);
			dynAssoc.setDynAssocIdSyncFrom(syncId);
			fmtAttr.setBdynAssoc(dynAssoc);
		}
		return colNum;
	}

	/**
	 * Reads four columns and attaches an association group only when its id is not NULL.
	 */
	private static int doAssocGroupValues(ResultSet rs, BformatAttr fmtAttr, int cNum) throws Exception {
		int colNum = cNum;
		Long assocAttrGroupId = getLongRsValue(rs, colNum++);
		String name = rs.getString(colNum++);
		String desc = rs.getString(colNum++);
		Long sInd = getLongRsValue(rs, colNum++);
		if (assocAttrGroupId != null) {
			BassocGroup assocGroup = new BassocGroup();
			assocGroup.setAssocGroupId(assocAttrGroupId);
			assocGroup.setName(name);
			assocGroup.setDescription(desc);
			assocGroup.setSeededInd(sInd);
			fmtAttr.setBassocGroup(assocGroup);
		}
		return colNum;
	}

	/**
	 * Reads eight columns and builds a tab only when its id is not NULL, stamping it with the
	 * row's profile id.
	 */
	private static int doAttrTabValues(ResultSet rs, BformatAttr fmtAttr, Long profileId, int cNum) throws Exception {
		int colNum = cNum;
		Long attrTabId = getLongRsValue(rs, colNum++);
		String name = rs.getString(colNum++);
		String desc = rs.getString(colNum++);
		Long seqNum = getLongRsValue(rs, colNum++);
		Long sInd = getLongRsValue(rs, colNum++);
		String ttc = rs.getString(colNum++);
		String uuid = rs.getString(colNum++);
		String lang = rs.getString(colNum++);
		if (attrTabId != null) {
			BattrTab at = new BattrTab();
			at.setAttrTabId(attrTabId);
			at.setName(name);
			at.setDescription(desc);
			at.setSequenceNum(seqNum);
			at.setSeededInd(sInd);
			at.setTabTypeCode(ttc);
			at.setUuid(uuid);
			at.setAllLanguages(lang);
			at.setProfileId(profileId);
			// The tab is joined through the attribute group's tab id, so a tab id can only be
			// present when the group row exists, and doAttrGroupValues has already set the group.
			fmtAttr.getBattrGroup().setBattrTab(at);
		}
		return colNum;
	}

	/**
	 * Reads nine columns in SELECT order; group_type_code comes before seeded_ind. The group is
	 * set only when its id is not NULL and carries the row's profile id.
	 */
	private static int doAttrGroupValues(ResultSet rs, BformatAttr fmtAttr, Long profileId, int cNum) throws Exception {
		int colNum = cNum;
		Long attrGroupId = getLongRsValue(rs, colNum++);
		String name = rs.getString(colNum++);
		String desc = rs.getString(colNum++);
		Long seqNum = getLongRsValue(rs, colNum++);
		String gtc = rs.getString(colNum++);
		Long sInd = getLongRsValue(rs, colNum++);
		Long cInd = getLongRsValue(rs, colNum++);
		String uuid = rs.getString(colNum++);
		String lang = rs.getString(colNum++);
		if (attrGroupId != null) {
			BattrGroup attrGroup = new BattrGroup();
			attrGroup.setAttrGroupId(attrGroupId);
			attrGroup.setProfileId(profileId);
			attrGroup.setName(name);
			attrGroup.setDescription(desc);
			attrGroup.setSequenceNum(seqNum);
			attrGroup.setGroupTypeCode(gtc);
			attrGroup.setSeededInd(sInd);
			attrGroup.setCollapsedInd(cInd);
			attrGroup.setUuid(uuid);
			attrGroup.setAllLanguages(lang);
			fmtAttr.setBattrGroup(attrGroup);
		}
		return colNum;
	}

	/**
	 * Reads all fifteen code set columns before deciding, so the cursor stays aligned. A NULL code
	 * set id explicitly sets the code set to null.
	 */
	private static int doCodeSetValues(ResultSet rs, BformatAttr fmtAttr, int cNum) throws Exception {
		int colNum = cNum;
		Long codeSetId = getLongRsValue(rs, colNum++);
		String csName = rs.getString(colNum++);
		String csDesc = rs.getString(colNum++);
		String csStd = rs.getString(colNum++);
		Long csSeedInd = getLongRsValue(rs, colNum++);
		Long csParentCsId = getLongRsValue(rs, colNum++);
		Long csCacheInd = getLongRsValue(rs, colNum++);
		String csDelim = rs.getString(colNum++);
		Long csPathCode = getLongRsValue(rs, colNum++);
		Long csNumLevels = getLongRsValue(rs, colNum++);
		String csUuid = rs.getString(colNum++);
		Long csOwnerUseInd = getLongRsValue(rs, colNum++);
		Long csMLSupportInd = getLongRsValue(rs, colNum++);
		Long csMetaRepoId = getLongRsValue(rs, colNum++);
		String csLang = rs.getString(colNum++);
		if (codeSetId == null) {
			fmtAttr.setBcodeSet(null);
		} else {
			BcodeSet codeSet = new BcodeSet();
			codeSet.setCodeSetId(codeSetId);
			codeSet.setName(csName);
			codeSet.setDescription(csDesc);
			codeSet.setStandard(csStd);
			codeSet.setSeededInd(csSeedInd);
			codeSet.setParentCodeSetId(csParentCsId);
			codeSet.setCachedInd(csCacheInd);
			codeSet.setDelimiter(csDelim);
			codeSet.setPathCode(csPathCode);
			codeSet.setNumLevels(csNumLevels);
			codeSet.setUuid(csUuid);
			codeSet.setOwnerUseInd(csOwnerUseInd);
			codeSet.setMultiLangSupportInd(csMLSupportInd);
			codeSet.setCsMetadataRepoId(csMetaRepoId);
			codeSet.setAllLanguages(csLang);
			fmtAttr.setBcodeSet(codeSet);
		}
		return colNum;
	}

	/**
	 * Queries the database directly, bypassing the cache, for the format attribute with
	 * seq_gen_ind = 1 in the profile. It returns the id from the last row read, or 0 when no row
	 * matches.
	 */
	public int getFormatAttrIdForGTIN(Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = "select format_attr_id from b_format_attr";
			String withNoLock = "";
			// On SQL Server the NOLOCK table hint goes right after the table name; on other
			// databases the string stays empty, leaving only extra spaces in the SQL.
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			sql = sql+" "+withNoLock+" where seq_gen_ind=1 and profile_id=?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, profileId);
			ResultSet rs = pst.executeQuery();
			int formatAttrId = 0;
			// Each row overwrites the previous one, so with several matches the last row the
			// database returns wins.
			while (rs.next()) {
				formatAttrId = rs.getInt(1);
			}
			rs.close();
			pst.close();
			return formatAttrId;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Same pattern as the seq_gen_ind lookup, matching the literal attribute name SeqNumber in the
	 * profile; returns 0 when none is found.
	 */
	public int getFormatAttrIdForSeqNumber(Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = "select format_attr_id from b_format_attr";
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}

			sql = sql + " " + withNoLock + " where name='SeqNumber' and profile_id=?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, profileId);
			ResultSet rs = pst.executeQuery();
			int formatAttrId = 0;
			while (rs.next()) {
				formatAttrId = rs.getInt(1);
			}
			rs.close();
			pst.close();
			return formatAttrId;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Same pattern, matching the literal attribute name Status in the profile; returns 0 when none
	 * is found.
	 */
	public int getFormatAttrIdForStatus(Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = "select format_attr_id from b_format_attr";
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}

			sql = sql + " " + withNoLock + " where name='Status' and profile_id=?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, profileId);
			ResultSet rs = pst.executeQuery();
			int formatAttrId = 0;
			while (rs.next()) {
				formatAttrId = rs.getInt(1);
			}
			rs.close();
			pst.close();
			return formatAttrId;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns the name of the last matching row for the special function indicator and profile, or
	 * the initial value when no row matches; no NOLOCK hint is added here.
	 */
	public String getFormatAttrNameForSpecialFunction(long specialFunctionInd, Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = "select name from b_format_attr where special_function_ind=? and profile_id=?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, specialFunctionInd);
			pst.setLong(2, profileId);
			ResultSet rs = pst.executeQuery();
			String formatAttrName = "";
			while (rs.next()) {
				formatAttrName = rs.getString(1);
			}
			rs.close();
			pst.close();
			return formatAttrName;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Finds the last matching format attribute id in the database and then resolves it through the
	 * cache with getFormatAttrObj.
	 */
	public BformatAttr getFormatAttrObjForSpecialFunction(long specialFunctionInd, Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			long otherValue = 0;
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			String sql = "select format_attr_id from b_format_attr "+withNoLock+" where profile_id=? and ";
			// Indicators 2 and 25 each match both values. For 25, otherValue becomes 2 and the
			// query binds 25 and 2; for 2, it binds 2 and 25. Any other indicator leaves
			// otherValue at 0, and only two parameters are bound.
			if ((specialFunctionInd != 25L) && (specialFunctionInd != 2L)) {
				sql = sql + "special_function_ind=?";
			} else {
				sql = sql + "(special_function_ind=? or special_function_ind=?)";
				otherValue = 25L;
				if (specialFunctionInd == 25L) {
					otherValue = 2L;
				}
			}
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, profileId);
			pst.setLong(2, specialFunctionInd);
			if (otherValue > 0L) {
				pst.setLong(3, otherValue);
			}
			ResultSet rs = pst.executeQuery();
			int formatAttrId = 0;
			while (rs.next()) {
				formatAttrId = rs.getInt(1);
			}
			rs.close();
			pst.close();
			// With no matching row the id stays 0; getFormatAttrObj does not retry for ids that
			// are not positive and returns whatever the cache holds under 0.
			return getFormatAttrObj(new Long(formatAttrId));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Same query and 2/25 pairing as getFormatAttrObjForSpecialFunction, but every matching row is
	 * resolved through the cache and added in result order. An empty list means no match, and an
	 * id missing from the cache adds null.
	 */
	public List<BformatAttr> getFormatAttrObjsForSpecialFunction(long specialFunctionInd, Long profileId) throws Exception {
		CustomDbConnection customConnection = null;
		List<BformatAttr> faList = new ArrayList<BformatAttr>();
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			long otherValue = 0;
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			String sql = "select format_attr_id from b_format_attr "+withNoLock+" where profile_id=? and ";
			if ((specialFunctionInd != 25L) && (specialFunctionInd != 2L)) {
				sql = sql + "special_function_ind=?";
			} else {
				sql = sql + "(special_function_ind=? or special_function_ind=?)";
				otherValue = 25L;
				if (specialFunctionInd == 25L) {
					otherValue = 2L;
				}

			}
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setLong(1, profileId);
			pst.setLong(2, specialFunctionInd);
			if (otherValue > 0L) {
				pst.setLong(3, otherValue);
			}
			ResultSet rs = pst.executeQuery();
			int formatAttrId = 0;
			while (rs.next()) {
				formatAttrId = rs.getInt(1);
				BformatAttr fa = getFormatAttrObj(new Long(formatAttrId));
				faList.add(fa);
			}
			rs.close();
			pst.close();
			return faList;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Looks the id up in the global cache and triggers a load first when the cache is empty. A
	 * null id returns null.
	 */
	public BformatAttr getFormatAttrObj(Long attrId) throws Exception {
		//check if the map is loaded or not
		if ((formatAttrIdToFormatAttrMap == null) || (formatAttrIdToFormatAttrMap.size() == 0)) {
			initializeAttrMap(false);
		}
		BformatAttr thisFa = null;
		if (attrId != null) {
			thisFa = formatAttrIdToFormatAttrMap.get(attrId);
		}
		// The second initializeAttrMap(false) reloads only when the global map is empty, so a miss
		// on a filled cache returns null without querying again.
		if ((thisFa == null) && (attrId != null) && (attrId.intValue() > 0)) {
			initializeAttrMap(false);
			thisFa = formatAttrIdToFormatAttrMap.get(attrId);
		}
		return thisFa;
	}

	/**
	 * Accepts field names such as "F_123_EN", trims them to the "F_123" key and looks that up. A
	 * null name throws NullPointerException at indexOf, and a null map returns null.
	 */
	public BformatAttr getFormatAttrObj(String attrName) throws Exception {
		if (fnameToFormatAttrMap != null) {
			int firstUnderscorePosition = attrName.indexOf("_");
			// The search starts two characters after the first underscore. For "F_123_EN" the
			// first underscore is at 1 and the second at 5, so substring(0, 5) gives "F_123". A
			// name with no second underscore, such as "F_12", is used whole.
			int secondUnderscorePosition = attrName.indexOf("_", firstUnderscorePosition + 2);
			if (secondUnderscorePosition > -1) {
				attrName = attrName.substring(0, secondUnderscorePosition);
			}
			return getLocked(fnameToFormatAttrMap, attrName);
		}
		return null;
	}

	/**
	 * Returns null when the id is null or not found in the cache.
	 */
	public String getFormatAttrDataType(Long attrId) throws Exception {
		String retVal = null;
		if (attrId != null) {
			BformatAttr obj = getFormatAttrObj(attrId);
			if (obj != null) {
				retVal = obj.getDataType();
			}
		}
		return retVal;
	}

	/**
	 * Returns 0 when the attribute or its seq gen indicator is missing, so callers cannot tell
	 * absent from zero.
	 */
	public int getFormatAttrSeqGenInd(Long attrId) throws Exception {
		int retValue = 0;
		BformatAttr obj = getFormatAttrObj(attrId);
		if ((obj != null) && (obj.getSeqGenInd() != null)) {
			retValue = obj.getSeqGenInd().intValue();
		}
		return retValue;
	}

	/**
	 * Returns null both when the attribute is unknown and when its repeatable indicator is NULL.
	 */
	public Long getFormatAttrRepeatableInd(Long attrId) throws Exception {
		BformatAttr obj = getFormatAttrObj(attrId);
		if (obj != null) {
			return obj.getRepeatableInd();
		}
		return null;
	}

	/**
	 * Resolves the name through the "F_"+id map, so language suffixes after the second underscore
	 * are ignored.
	 */
	public String getFormatAttrDataType(String attrName) throws Exception {
		String dataType = null;
		BformatAttr obj = getFormatAttrObj(attrName);
		if (obj != null) {
			dataType = obj.getDataType();
		}
		return dataType;
	}

	/**
	 * Returns the stored column_Default, or null when the attribute is unknown.
	 */
	public String getFormatAttrDefaultValue(Long attrId) throws Exception {
		String value = null;
		BformatAttr obj = getFormatAttrObj(attrId);
		if (obj != null) {
			value = obj.getColumnDefault();
		}
		return value;
	}

	/**
	 * Same as the id form, resolved through the trimmed "F_" name instead.
	 */
	public String getFormatAttrDefaultValue(String attrName) throws Exception {
		String value = null;
		BformatAttr obj = getFormatAttrObj(attrName);
		if (obj != null) {
			value = obj.getColumnDefault();
		}
		return value;
	}

	/**
	 * Returns null for a null id and for an id missing from the cache.
	 */
	public String getFormatAttrName(Long attrId) throws Exception {
		String value = null;
		if (attrId != null) {
			BformatAttr obj = getFormatAttrObj(attrId);
			if (obj != null) {
				value = obj.getName();
			}
		}
		return value;
	}

	/**
	 * Looks up the trimmed key but passes the untrimmed name to EPIMUtility. When it returns a
	 * language extension, that is appended after a space, so a base name "Color" becomes "Color "
	 * plus the extension.
	 */
	public String getFormatAttrName(String attrName) throws Exception {
		String name = null;
		BformatAttr bfa = getFormatAttrObj(attrName);
		if (bfa != null) {
			name = bfa.getName();
			String langExt = EPIMUtility.getLanguageNameFromFName(attrName);

			if (langExt != null) {
				name = name + " " + langExt;
			}
		}
		return name;
	}

	/**
	 * Returns the id of the format attribute's own code set (obj.code_Set_Id), not the base
	 * attribute's.
	 */
	public Long getFormatAttrCodeSetId(Long attrId) throws Exception {
		BformatAttr bfa = getFormatAttrObj(attrId);
		if ((bfa != null) && (bfa.getBcodeSet() != null)) {
			return bfa.getBcodeSet().getCodeSetId();
		}
		return null;
	}

	/**
	 * Same as the id form, resolved through the "F_" name lookup.
	 */
	public Long getFormatAttrCodeSetId(String attrName) throws Exception {
		BformatAttr bfa = getFormatAttrObj(attrName);
		if ((bfa != null) && (bfa.getBcodeSet() != null)) {
			return bfa.getBcodeSet().getCodeSetId();
		}
		return null;
	}

	/**
	 * The argument is a format attribute id; the result is the id of the linked base attribute, or
	 * null when the format attribute is not cached.
	 */
	public Long getAttrId(Long attrId) throws Exception {
		BformatAttr obj = getFormatAttrObj(attrId);
		if ((obj != null) && (obj.getBattr() != null)) {
			return obj.getBattr().getAttrId();
		}
		return null;
	}

	/**
	 * Resolves the field name through the "F_" map and returns the linked base attribute id, or
	 * null.
	 */
	public Long getAttrId(String attrName) throws Exception {
		BformatAttr obj = getFormatAttrObj(attrName);
		if ((obj != null) && (obj.getBattr() != null)) {
			return obj.getBattr().getAttrId();
		}
		return null;
	}
}
