package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {


	/*
	 * gets the DAM info and compares the repository with the DAM repositories
	 * master repository items carry the path themselves, otherwise a query is done
	 */
	public String getPrimaryImagePath(CustomRepositoryItem item, Bsession bsession, BmasterRepository repository,
			HashMap<String, String> otherVals) {
		this.getLogger().log(Level.INFO, "Enter");
		String primaryImagePath = null;
		String mediaType = null;
		// A null map is replaced by a local one, so the media type found is then not visible to
		// the caller.
		if (otherVals == null) {
			otherVals = new HashMap<String, String>();
		}
		// The key is set at the start and again on every return, so a caller-supplied map always
		// ends up with a "mediaType" entry, which may be null.
		otherVals.put("mediaType", mediaType);

		CustomDbConnection customConnection = null;
		try {
			this.getLogger().log(Level.FINE, "Enter");

			// find out if the item is from DAM repositories - master/link
			PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
			// Without valid DAM info, both the path and the media type stay null.
			if (damInfo == null || !damInfo.isValid()) {
				// no usable DAM info, nothing to look up
			} else if (repository.getRepositoryId()
					.equals(damInfo.getMasterRepo().getMasterRepository().getMasterRepositoryId())) {
				// item from master repository
				HashMap<String, CustomFormatAttrValue> dataMap = item.getItemMap();
				CustomFormatAttrValue attrValue = dataMap.get(damInfo.getDamMasterAttrFilePath());
				if (attrValue != null) {
					primaryImagePath = attrValue.getValue();
				}
				attrValue = dataMap.get(damInfo.getDamMasterAttrMediaType());
				if (attrValue != null) {
					mediaType = attrValue.getValue();
				}
				// get file path value - this should be good enough for master repository
			} else if (repository.getRepositoryId()
					.equals(damInfo.getLinkRepo().getMasterRepository().getMasterRepositoryId())) {
				// item is from link repository
				HashMap<String, CustomFormatAttrValue> dataMap = item.getItemMap();

				// The join value must be non-blank. A missing or blank value skips the query and
				// returns null for both values.
				CustomFormatAttrValue attrValue = dataMap.get(damInfo.getLinkToMasterJoinAttrFNameInLink());
				// if the join attribute does not have a value, no point in doing query
				if (attrValue != null && attrValue.getValue() != null && attrValue.getValue().trim().length() > 0) {
					// query on master with the join attribute value
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
					PreparedStatement st = null;
					ResultSet rs = null;

					try {
						// query should get FilePath and MediaType from master repo
						String queryStr = "SELECT dMaster." + damInfo.getDamMasterAttrFilePath() + " as FilePath";
						// The MediaType column is selected only when a media type attribute is
						// configured. The reads below check the same condition and must stay in
						// step with it, because reading an unselected column fails.
						if (damInfo.getDamMasterAttrMediaType() != null) {
							queryStr += ", dMaster." + damInfo.getDamMasterAttrMediaType() + " as MediaType";
						}
						queryStr += " FROM " + damInfo.getDamMasterSnapShotTableName() + " dMaster WHERE"
								+ " dMaster." + damInfo.getLinkToMasterJoinAttrFNameInMaster() + "=?";
						this.getLogger().log(Level.INFO, "query=" + queryStr);

						st = conn.prepareStatement(queryStr);
						st.setString(1, attrValue.getValue());

						rs = st.executeQuery();
						primaryImagePath = null;
						if (rs != null) {
							while (rs.next()) {
								// FilePath and MediaType each keep their first non-null value over
								// all rows, so the two can come from different rows. The query has
								// no ORDER BY, so which row is first depends on the database.
								if (primaryImagePath == null) {
									primaryImagePath = rs.getString("FilePath");
									if (rs.wasNull()) {
										primaryImagePath = null;
									}
								}
								if (damInfo.getDamMasterAttrMediaType() != null && mediaType == null) {
									mediaType = rs.getString("MediaType");
									if (rs.wasNull()) {
										mediaType = null;
									}
								}
							}
							rs.close();
							rs = null;
						}
						st.close();
						st = null;
						conn.commit();
					} catch (Exception e) {
						this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem",
								new Object[0], e, bsession);
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
							}
							rs = null;
						}
						if (st != null) {
							try {
								st.close();
							} catch (Exception e) {
							}
							st = null;
						}
						try {
							if (customConnection != null) {
								customConnection.closeIfLocal();
							}
						} catch (Exception e) {
						}
					}

				} else {
					primaryImagePath = null;
					mediaType = null;
				}
			} else {
				// else it is some other repository
				ArrayList<String> itemPKValueList = this.getPkValueList(item, bsession);
				if (itemPKValueList == null || itemPKValueList.size() == 0) {
					otherVals.put("mediaType", mediaType);
					return primaryImagePath;
				}

				/*
				 * we are going to search for context based on staging/prod
				 * ids base on current repository id
				 * if repository is part of 1:1, we need to use staging
				 * repo context
				 */
				// assume current repos is staging
				Long repoId;
				String repoName;
				repoId = repository.getMasterRepositoryId();
				repoName = repository.getName();

				// special case for 1:1 rep
				if (repository.getStagingProductionInd() != null && repository.getStagingProductionInd().intValue() == 2
						&& repository.getStagingProdPartnerRepoId() != null) {
					// repository is prod side, use information for staging
					repoId = repository.getStagingProdPartnerRepoId();
					RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
					BmasterRepository stageRepo = repositoryFacade.getMasterRepositoryLite(repoId, bsession);
					if (stageRepo != null) {
						repoName = stageRepo.getName();
					}
				}
				
				ArrayList<String> paramList = new ArrayList<String>();
				String keyStr = "";
				// At most five PK values are used and any extras are ignored. A null or empty
				// value becomes "is null" and binds no parameter, so paramList stays in step with
				// the placeholders. For example, PK values [A, "", C] give "pk1=? and pk2 is null
				// and pk3=?" with params [A, C].
				for (int i = 0; i < 5 && i < itemPKValueList.size(); i++) {
					String pValue = itemPKValueList.get(i);
					if (keyStr.length() != 0) {
						keyStr += " and ";
					}
					switch (i+1) {
					case 1:
						if (pValue != null && pValue.length() != 0) {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk1() + "=?";
						} else {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk1() + " is null";
						}
						break;
					case 2:
						if (pValue != null && pValue.length() != 0) {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk2() + "=?";
						} else {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk2() + " is null";
						}
						break;
					case 3:
						if (pValue != null && pValue.length() != 0) {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk3() + "=?";
						} else {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk3() + " is null";
						}
						break;
					case 4:
						if (pValue != null && pValue.length() != 0) {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk4() + "=?";
						} else {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk4() + " is null";
						}
						break;
					case 5:
						if (pValue != null && pValue.length() != 0) {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk5() + "=?";
						} else {
							keyStr += "dLink." + damInfo.getDamLinkAttrFNamePk5() + " is null";
						}
						break;
					}
					if (pValue != null && pValue.length() != 0) {
						paramList.add(pValue);
					}
				}
				if (paramList.size() == 0 || (paramList.size() == 1 && paramList.get(0).equals(""))) {
					// nothing to query without key values
					otherVals.put("mediaType", mediaType);
					return primaryImagePath;
				}

				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				PreparedStatement st = null;
				ResultSet rs = null;
				try {
					// The inner join to B_CODE_SET_DETAIL drops link rows whose context is not in
					// the image context code set. Rows sort by code set sequence, then by
					// priority, and a null priority sorts as 99999, after any real priority below
					// that.
					String queryStr = "SELECT dLink." + damInfo.getDamLinkAttrFNameContext() + " as Context"
							+ " ,dLink." + damInfo.getDamLinkAttrFNamePriority() + " as Priority"
							+ " ,dMaster." + damInfo.getDamMasterAttrFilePath() + " as FilePath";
					if (damInfo.getDamMasterAttrMediaType() != null) {
						queryStr += ", dMaster." + damInfo.getDamMasterAttrMediaType() + " as MediaType";
					}
					queryStr += " ,dLink.ITEM_ID as linkItemId ,dMaster.ITEM_ID as masterItemId"
							+ " FROM " + damInfo.getDamLinkSnapShotTableName() + " dLink, "
							+ damInfo.getDamMasterSnapShotTableName() + " dMaster, B_CODE_SET_DETAIL csd WHERE"
							+ " dLink." + damInfo.getLinkToMasterJoinAttrFNameInLink() + "="
							+ "dMaster." + damInfo.getLinkToMasterJoinAttrFNameInMaster() + " and"
							+ " dLink." + damInfo.getDamLinkAttrFNameRepoName() + "=?"
							+ " and " + keyStr
							+ " and csd.CODE=dLink." + damInfo.getDamLinkAttrFNameContext()
							+ " and csd.CODE_SET_ID=" + damInfo.getImageContextgCodeSetId()
							+ " ORDER BY csd.SEQUENCE_NUM, COALESCE(dLink." + damInfo.getDamLinkAttrFNamePriority() + ", 99999)";
						
					this.getLogger().log(Level.INFO, "query=" + queryStr);

					st = conn.prepareStatement(queryStr);
					// The repo-name placeholder comes before the ones in keyStr, so it must be
					// bound first. Changing the order of the WHERE clause means changing this
					// binding.
					st.setString(1, repoName);
					int i = 2;  // first index has repo name, pk values are from next index
					for (int j = 0; j < paramList.size(); j++) {
						String p = paramList.get(j);
						if (p != null) {
							st.setString(i++, p);
						}
					}
					rs = st.executeQuery();
					if (rs != null) {
						String tempPrimaryImagePath = null;
						String tempMediaType = null;
						String defaultContext = damInfo.getDefaultContext();
						if (defaultContext == null) {
							defaultContext = "";
						}
						// rows are ordered by context sequence and priority, the first one is used
						if (rs.next()) {
							String context = rs.getString("Context");
							if (rs.wasNull()) {
								context = null;
							}
							Long pri = new Long(rs.getLong("Priority"));
							if (rs.wasNull()) {
								pri = null;
							}
							String path = rs.getString("FilePath");
							if (rs.wasNull()) {
								path = null;
							}
							String mType = null;
							if (damInfo.getDamMasterAttrMediaType() != null) {
								mType = rs.getString("MediaType");
								if (rs.wasNull()) {
									mType = null;
								}
							}
							tempPrimaryImagePath = path;
							tempMediaType = mType;
						}
						// When no row matches, both values become null.
						primaryImagePath = tempPrimaryImagePath;
						mediaType = tempMediaType;
						rs.close();
						rs = null;
					}
					st.close();
					st = null;
					conn.commit();
				} catch (Exception e) {
					this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem",
							new Object[0], e, bsession);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) {
						}
						rs = null;
					}
					if (st != null) {
						try {
							st.close();
						} catch (Exception e) {
						}
						st = null;
					}
					try {
						if (customConnection != null) {
							customConnection.closeIfLocal();
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// Every failure in the lookup is logged here and swallowed, including the
			// CatalogException thrown by the inner blocks. The caller then gets a null path, and
			// mediaType is set to whatever was read before the failure.
			this.getLogger().log(Level.SEVERE, e.getMessage());
		} finally {
			// This close also covers a failure in getConnection. That happens before the inner try
			// starts, so the inner finally never runs for it.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		this.getLogger().log(Level.INFO, "Exit");

		otherVals.put("mediaType", mediaType);
		return primaryImagePath;
	}
	
	/**
	 * Builds the column name and the map key for one item state column. With a null repoId the
	 * column is just the state name and the key is "F_" plus the code, e.g. "F_-105". Otherwise
	 * the column is the optional link prefix and id, then colNamePrefix, repoId and the state
	 * name, and the key gains the repo alias and id.
	 */
	private static CustomFormatAttrValue getCustomFormatAttrValueForStateColumn(Long stateCol, String colNamePrefix,
			Long repoId, String linkPrefix, Long linkId, ResultSet rs) throws Exception {
		String textValue = null;
		// SimpleDateFormat is not thread-safe, so a new one is made on each call. Dates keep only
		// month-day-year.
		SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd-yyyy");
		String attrName = "";
		if (repoId == null) {
			attrName = EPIMUtility.getItemStateName(stateCol.intValue());
		} else {
			if (linkId != null) {
				attrName = linkPrefix + linkId;
			}
			attrName += colNamePrefix + repoId + EPIMUtility.getItemStateName(stateCol.intValue());
		}
		// State codes are grouped by how their column is read, and a code not listed here gives a
		// null value. In the int groups SQL NULL reads as 0, so the text is "0". The long group
		// turns NULL into "".
		switch (stateCol.intValue()) {
		// specify date
		case -122:
		case -115:
		case -105:
		case -104:
			Timestamp d1 = rs.getTimestamp(attrName);
			if (d1 != null) {
				textValue = formatDate.format(d1);
			} else {
				textValue = null;
			}
			break;
		// specify integer
		case -145:
		case -144:
		case -143:
		case -142:
		case -141:
		case -119:
		case -117:
		case -113:
		case -112:
		case -111:
			int i1 = rs.getInt(attrName);
			textValue = String.valueOf(i1);
			break;
		case -106:
		case -101:
			int i2 = rs.getInt(attrName);
			textValue = String.valueOf(i2);
			break;
		// long
		case -116:
		case -108:
		case -107:
			Long l1 = new Long(rs.getLong(attrName));
			if (!rs.wasNull()) {
				textValue = String.valueOf(l1);
			} else {
				textValue = "";
			}
			break;
		case -100:
			int i3 = rs.getInt(attrName);
			textValue = String.valueOf(i3);
			break;
		// string
		case -802:
		case -121:
		case -120:
		case -103:
		case -102:
			textValue = rs.getString(attrName);
			break;
		default:
			break;
		}
		String value = textValue;
		// key will be prefixed with the repository alias and id
		String key = "";
		// for state cols, repo will be present only for repository items
		// link items will not have value for state columns
		if (repoId != null) {
			key += EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId;
		} 
		// state attrs are keyed with "F_" (F followed by _ as fake item attribute)
		key += "F_" + stateCol.intValue();
		CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, value);
		return formatAttrValue;
	}
	
	/*
	 * this is meant to take resultset and get the value for it
	 * colNamePrefix is used to build the column name and the key of the value
	 */
	private static CustomFormatAttrValue getCustomFormatAttrValueForAttr(BformatAttr formatAttr, String colNamePrefix,
			Long repoId, ResultSet rs, HashMap<Long, AttrSecurityObject> attrSecurityMap,
			BlinkRelationship linkRelationship, boolean readonly, Integer callFrom) throws Exception {
		SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat formatDateTime = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		String textValue = null;
		Long formatAttrId = formatAttr.getFormatAttrId();
		if (attrSecurityMap != null) {
			if (!attrSecurityMap.containsKey(formatAttrId)) {
				return null;
			}
		}
		String attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId
				+ colNamePrefix + formatAttrId;
		String dataType = formatAttr.getDataType();
		// repeat attribute will have true datatype in metadata, but data will be varchar
		if (formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1) {
			dataType = "VARCHAR";
		}
		// DATE is matched exactly and drops the time of day. Any other type name containing "TIME"
		// keeps it.
		if (dataType.equalsIgnoreCase("DATE")) {
			Timestamp d = rs.getTimestamp(attrName);
			if (d != null) {
				textValue = formatDate.format(d);
			} else {
				textValue = null;
			}
		} else if (dataType.toUpperCase().indexOf("TIME") >= 0) {
			Timestamp d1 = rs.getTimestamp(attrName);
			if (d1 != null) {
				textValue = formatDateTime.format(d1);
			} else {
				textValue = null;
			}
		} else if (dataType.equalsIgnoreCase("DECIMAL")
				|| dataType.equalsIgnoreCase("numeric")
				|| dataType.equalsIgnoreCase("CURRENCY")) {
			// SQL NULL gives "" rather than null. Doubles print in Java form, so 10000000 becomes
			// "1.0E7".
			double d1 = rs.getDouble(attrName);
			if (!rs.wasNull()) {
				textValue = String.valueOf(d1);
			} else {
				textValue = "";
			}
		} else if (dataType.equalsIgnoreCase("INTEGER")
				|| dataType.equalsIgnoreCase("SMALLINT")
				|| dataType.equalsIgnoreCase("BOOLEAN")) {
			// both int/boolean lowered to string value
			int i1 = rs.getInt(attrName);
			if (!rs.wasNull()) {
				textValue = String.valueOf(i1);
			} else {
				textValue = "";
			}
		} else if (dataType.equalsIgnoreCase("BIGINT")) {
			long l1 = rs.getLong(attrName);
			if (!rs.wasNull()) {
				textValue = String.valueOf(l1);
			} else {
				textValue = "";
			}
		} else {
			textValue = rs.getString(attrName);
		}
		String value = textValue;
		String key = null;
		// key is prefixed with the link alias and id,
		// and for repository attrs also with the repository alias and id
		if (callFrom != null && callFrom.intValue() == 1) {
			key = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + colNamePrefix + formatAttrId;
		} else {
			key = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId
					+ colNamePrefix + formatAttrId;
		}
		CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, value);
		formatAttrValue.setLinkRelationship(linkRelationship);
		// Editability is set only for writable calls that have a security entry for the attribute.
		if (attrSecurityMap != null && !readonly) {
			AttrSecurityObject aso = attrSecurityMap.get(formatAttrId);
			if (aso != null) {
				formatAttrValue.setIsEditable(aso.getCanWrite());
			}
		}
		return formatAttrValue;
	}

}
