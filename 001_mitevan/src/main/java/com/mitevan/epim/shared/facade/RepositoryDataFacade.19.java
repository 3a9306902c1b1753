package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ExtendedAttributeRepoInfo;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryDataFacade extends BaseFacade {
	private SessionFactory factory;

	private static String getPkString(Long itemId, String pkCol1, String pkCol2,
			String pkCol3, String pkCol4, String pkCol5,
			MasterRepositoryObject masterRep) throws Exception {
		HashMap<Long, String> pkNameMap = null;

		if (masterRep != null) {
			pkNameMap = masterRep.getPkNameMap();
			if (pkNameMap == null) {
				pkNameMap = new HashMap<Long, String>();
				List<BrepositoryFmtAttrMapping> fmtAttrMappingList = masterRep
						.getRepositoryFmtAttrMappingList();
				Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList
						.iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping fam = iter.next();

					BformatAttr formatAttr = fam.getBformatAttr();
					Long pkSeqNum = formatAttr.getPkeySeqNum();
					if (pkSeqNum != null && pkSeqNum.intValue() > 0) {
						pkNameMap.put(pkSeqNum, formatAttr.getName());
					}
				}

				masterRep.setPkNameMap(pkNameMap);
			}

			String pkString = "ItemId: <" + itemId.longValue() + "> ";
			String pkColName = "";
			String pkColValue = "";
			for (int i = 1; i <= 5; i++) {
				pkColName = pkNameMap.get(new Long(i));
				if (pkColName != null) {
					if (i == 1) {
						pkColValue = pkCol1;
					} else if (i == 2) {
						pkColValue = pkCol2;
					} else if (i == 3) {
						pkColValue = pkCol3;
					} else if (i == 4) {
						pkColValue = pkCol4;
					} else if (i == 5) {
						pkColValue = pkCol5;
					}

					pkString += ", " + pkColName + ": <" + pkColValue + "> ";
				}
			}

			return pkString;
		} else {
			throw new Exception("masterRep is not defined");
		}
	}

	public CustomRepositoryItemList getItemIdList(
			MasterRepositoryObject masterRepositoryObj,
			BuserPreference userPreference,
			ArrayList<SearchCriteria> searchCriteria, String startWhereClause,
			BsavedSet savedSet, BpendingRequest pendingRequest,
			String textSearchWhereClause, int startRow, int endRow,
			Bsession bsession) throws CatalogException {

		// define common parameters:

		String repositoryName = null;

		CustomRepositoryItemList result = new CustomRepositoryItemList();
		getLogger().log(Level.FINE, "Enter");

		repositoryName = masterRepositoryObj.getMasterRepository().getName();

		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Code to get security info
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession
					.getBuser());

			if (!isSystemUser) {
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(
						masterRepositoryObj.getMasterRepository()
								.getMasterRepositoryId(), 0, bsession);
			}

			// Build the where-clause including user prefs and security:
			String whereClause = getRepositoryWhereClause(masterRepositoryObj,
					userPreference, startWhereClause, savedSet, pendingRequest,
					textSearchWhereClause, null, attrSecurityMap, false, true,
					bsession);

			// Use the system default sort-order for the underlying DB:
			String sortClause = null;

			String snapShotTableName = getSnapShotTableName(masterRepositoryObj);

			ArrayList<Long> itemIdList = retrieveItemIdList(snapShotTableName,
					masterRepositoryObj.getMasterRepository()
							.getRepositoryId(), startRow, endRow, whereClause,
					sortClause, conn, bsession);
			int count = getRecordCount(conn, snapShotTableName,
					masterRepositoryObj, whereClause, bsession);

			result.setItems(itemIdList);
			result.setTotalRows(new Long(count));

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { repositoryName };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItemList", vargs, e,
					bsession);
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return result;
	}

	public ArrayList<String> getExtendedAttrNameList(
			MasterRepositoryObject masterRepositoryObj,
			BlinkRelationship linkRel, String taxonomyNodeValue,
			Bsession bsession) throws CatalogException {

		// define common parameters:

		String repositoryName = null;

		ArrayList<String> nameList = new ArrayList<String>();
		getLogger().log(Level.FINE, "Enter");

		if (masterRepositoryObj == null || linkRel == null
				|| taxonomyNodeValue == null || taxonomyNodeValue.length() == 0) {
			return null;
		}

		repositoryName = masterRepositoryObj.getMasterRepository().getName();

		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			chSession = new CustomHibernateSession(this.factory);
			chSession.getSession();

			ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(
					bsession);
			MasterRepositoryObject eMro = extendedDefinitionRepoInfo
					.getRepoObj();
			if (eMro == null) {
				String str = "No ExtendedDefinition repository has been defined for the system";
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}

			String nodeName = "";
			BformatAttr bfa = extendedDefinitionRepoInfo
					.getTaxonomyNodeFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the TAXONOMY_NODE attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}
			nodeName = "F_" + new StringBuilder().append(
					bfa.getFormatAttrId().intValue()).toString();

			String taxName = "";
			String taxValue = "";
			bfa = extendedDefinitionRepoInfo.getTaxonomyFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the TAXONOMY_NAME attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}

			String attrName = "";
			bfa = extendedDefinitionRepoInfo.getAttributeNameFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the EXTENDED_ATTR_NAME attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}
			attrName = "F_" + new StringBuilder().append(
					bfa.getFormatAttrId().intValue()).toString();

			String snap = "B_SNAPSHOT_"
					+ new StringBuilder().append(
							eMro.getMasterRepository().getMasterRepositoryId()
									.intValue()).toString();
			String sql = "select " + attrName + " from " + snap + " where "
					+ taxName + " = '"
					+ DataAccessHelper.replaceSingleQuote(taxValue) + "'";
			if (taxonomyNodeValue != null) {
				sql += " and " + nodeName + " = '"
						+ DataAccessHelper.replaceSingleQuote(taxonomyNodeValue)
						+ "'";
			}
			sql += "  order by ITEM_ID";
			nameList = retrieveExtAttrNameList(sql, bsession);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { repositoryName };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItemList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return nameList;
	}

	public HashMap<String, HashMap<String, String>> getExtendedAttrNameGroupList(
			MasterRepositoryObject masterRepositoryObj,
			BlinkRelationship linkRel, String taxonomyNodeValue,
			Bsession bsession) throws CatalogException {

		// define common parameters:

		String repositoryName = null;

		HashMap<String, HashMap<String, String>> nameList = new HashMap<String, HashMap<String, String>>();
		getLogger().log(Level.FINE, "Enter");

		if (masterRepositoryObj == null || linkRel == null
				|| taxonomyNodeValue == null || taxonomyNodeValue.length() == 0) {
			return null;
		}

		repositoryName = masterRepositoryObj.getMasterRepository().getName();

		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(
					bsession);
			MasterRepositoryObject eMro = extendedDefinitionRepoInfo
					.getRepoObj();
			if (eMro == null) {
				String str = "No ExtendedDefinition repository has been defined for the system";
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}

			String nodeName = "";
			BformatAttr bfa = extendedDefinitionRepoInfo
					.getTaxonomyNodeFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the TAXONOMY_NODE attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}
			nodeName = "F_" + new StringBuilder().append(
					bfa.getFormatAttrId().intValue()).toString();

			String taxName = "";
			String taxValue = "";
			bfa = extendedDefinitionRepoInfo.getTaxonomyFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the TAXONOMY_NAME attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}

			String attrName = "";
			bfa = extendedDefinitionRepoInfo.getAttributeNameFmtAttrObj();
			if (bfa == null) {
				String str = "No attribute has been defined as the EXTENDED_ATTR_NAME attribute for Repository: "
						+ eMro.getMasterRepository().getName();
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}
			attrName = "F_" + new StringBuilder().append(
					bfa.getFormatAttrId().intValue()).toString();

			// extended def attr sort order
			boolean extDefAttrSortExists = true;
			String extDefAttrSort = "";
			BformatAttr bfaExtDefAttrSort = extendedDefinitionRepoInfo
					.getFmtAttrObjByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_SEQ_NUM);
			if (bfaExtDefAttrSort == null) {
				extDefAttrSortExists = false;
			} else {
				extDefAttrSort = "F_"
						+ new StringBuilder().append(
								bfaExtDefAttrSort.getFormatAttrId().intValue())
								.toString();
			}

			// is extended def attr part of a group?
			boolean extDefGroupExists = true;
			String extDefGroup = "";
			BformatAttr bfaExtDefGroup = extendedDefinitionRepoInfo
					.getFmtAttrObjByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP);
			if (bfaExtDefGroup == null) {
				extDefGroupExists = false;
			} else {
				extDefGroup = "F_"
						+ new StringBuilder().append(
								bfaExtDefGroup.getFormatAttrId().intValue())
								.toString();
			}

			// if extended def group exists, is there a sort order for the
			// group?
			boolean extDefGroupSortExists = false;
			String extDefGroupSort = "";
			if (extDefGroupExists) {
				BformatAttr bfaExtDefGroupSort = extendedDefinitionRepoInfo
						.getFmtAttrObjByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP_SORT);
				if (bfaExtDefGroupSort == null) {
					extDefGroupSortExists = false;
				} else {
					extDefGroupSortExists = true;
					extDefGroupSort = "F_"
							+ new StringBuilder().append(
									bfaExtDefGroupSort.getFormatAttrId()
											.intValue()).toString();
				}
			}

			// if extended attribute is linked to this extended definition, get
			// its details.
			String sql = "";
			boolean extendedAttributeExists = false; // assume no extended
														// attr repo
			String linkedExtAttrName = "";
			String linkedExtAttrGroupSeqName = "";
			String linkedExtAttrGroupName = "";
			MasterRepositoryObject eAMro = null;
			if (!extDefGroupExists) { // process the extended attr linked only
										// if there no group found
				extendedAttributeExists = true;
				ExtendedAttributeRepoInfo extendedAttributeRepoInfo = new ExtendedAttributeRepoInfo(
						bsession);
				eAMro = extendedAttributeRepoInfo.getRepoObj();
				if (eAMro == null) {
					extendedAttributeExists = false;
				}
				if (extendedAttributeExists) {
					BformatAttr bfaExtLinkAttrName = extendedAttributeRepoInfo
							.getAttributeNameFmtAttrObj();
					if (bfaExtLinkAttrName == null) {
						extendedAttributeExists = false;
					} else {
						linkedExtAttrName = "F_"
								+ new StringBuilder().append(
										bfaExtLinkAttrName.getFormatAttrId()
												.intValue()).toString();
					}
				}
				if (extendedAttributeExists) {
					BformatAttr bfaExtLinkAttrGroupName = extendedAttributeRepoInfo
							.getAttributeGroupObj();
					if (bfaExtLinkAttrGroupName == null) {
						extendedAttributeExists = false;
					} else {
						linkedExtAttrGroupName = "F_"
								+ new StringBuilder().append(
										bfaExtLinkAttrGroupName
												.getFormatAttrId().intValue())
										.toString();
					}
				}
				if (extendedAttributeExists) {
					BformatAttr bfaExtLinkAttrGroupSeqName = extendedAttributeRepoInfo
							.getFmtAttrObjByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_GROUP_SORT);
					if (bfaExtLinkAttrGroupSeqName == null) {
						extendedAttributeExists = false;
					} else {
						linkedExtAttrGroupSeqName = "F_"
								+ new StringBuilder().append(
										bfaExtLinkAttrGroupSeqName
												.getFormatAttrId().intValue())
										.toString();
					}
				}
			}

			// build select statement
			if (extDefGroupExists) { // the attrs have a group string
				String snap = "B_SNAPSHOT_"
						+ new StringBuilder().append(
								eMro.getMasterRepository()
										.getMasterRepositoryId().intValue())
								.toString();
				if (!extDefGroupSortExists) {
					extDefGroupSort = "null";
				}
				if (!extDefAttrSortExists) {
					extDefAttrSort = "null";
				}
				sql = "select " + attrName + ", " + extDefAttrSort + ", "
						+ extDefGroup + ", " + extDefGroupSort + "  from "
						+ snap + " where " + taxName + " = '"
						+ DataAccessHelper.replaceSingleQuote(taxValue) + "'";
				if (taxonomyNodeValue != null) {
					sql += " and " + nodeName + " = '"
							+ DataAccessHelper
									.replaceSingleQuote(taxonomyNodeValue)
							+ "'";
				}
				sql += "  order by ITEM_ID";
			} else if (extendedAttributeExists && eAMro != null) { // try to get
																	// the extended
																	// attribute
																	// group
																	// information
																	// from
																	// linked
																	// extended
																	// attr
				String snap = "B_SNAPSHOT_"
						+ new StringBuilder().append(
								eMro.getMasterRepository()
										.getMasterRepositoryId().intValue())
								.toString();
				String snap2 = "B_SNAPSHOT_"
						+ new StringBuilder().append(
								eAMro.getMasterRepository()
										.getMasterRepositoryId().intValue())
								.toString();
				if (!extDefAttrSortExists) {
					extDefAttrSort = "null";
				}
				sql = "select e." + attrName + ", e." + extDefAttrSort
						+ ", a." + linkedExtAttrGroupName + ", a."
						+ linkedExtAttrGroupSeqName + "  from " + snap
						+ " e LEFT OUTER JOIN " + snap2 + " a ON " + "e."
						+ attrName + " = a." + linkedExtAttrName + " where e."
						+ taxName + " = '"
						+ DataAccessHelper.replaceSingleQuote(taxValue) + "'";
				if (taxonomyNodeValue != null) {
					sql += " and e." + nodeName + " = '"
							+ DataAccessHelper
									.replaceSingleQuote(taxonomyNodeValue)
							+ "'";
				}
				sql += "  order by e.ITEM_ID";
			} else { // return attr name (and attr seq if it exists) and null
						// values for extended attribute group.
				String snap = "B_SNAPSHOT_"
						+ new StringBuilder().append(
								eMro.getMasterRepository()
										.getMasterRepositoryId().intValue())
								.toString();
				if (!extDefAttrSortExists) {
					extDefAttrSort = "null";
				}
				sql = "select " + attrName + ", " + extDefAttrSort
						+ ", null, null  from " + snap + " where " + taxName
						+ " = '"
						+ DataAccessHelper.replaceSingleQuote(taxValue) + "'";
				if (taxonomyNodeValue != null) {
					sql += " and " + nodeName + " = '"
							+ DataAccessHelper
									.replaceSingleQuote(taxonomyNodeValue)
							+ "'";
				}
				sql += "  order by ITEM_ID";
			}

			// Execute the query and collect the attribute details.
			PreparedStatement pst = null;
			ResultSet rs = null;

			setDataBaseOptimizer(conn);

			getLogger().log(Level.FINE, "querys: " + sql);
			pst = conn.prepareStatement(sql);

			rs = pst.executeQuery();

			while (rs.next()) {

				HashMap<String, String> detailMap = new HashMap<String, String>();
				// order returned results to match select stmt
				String name = rs.getString(1); // get extended attribute name
				if (rs.wasNull())
					name = "";

				// the sequence may not be readable as a long, so fall back to
				// the raw column value.
				try {
					long attrSeq = rs.getLong(2);
					if (rs.wasNull())
						attrSeq = 9999;

					detailMap.put("attributeSort", String.valueOf(attrSeq));
				} catch (Exception e) {
					Object attrSeq = rs.getObject(2);
					if (rs.wasNull())
						attrSeq = "9999";

					detailMap.put("attributeSort", String.valueOf(attrSeq));
				}

				String group = rs.getString(3); // get extended attribute group
				if (rs.wasNull())
					group = "";

				detailMap.put("group", group);

				try {
					long groupSeq = rs.getLong(4);
					if (rs.wasNull())
						groupSeq = 9999;

					detailMap.put("groupSort", String.valueOf(groupSeq));
				} catch (Exception e) {
					Object groupSeq = rs.getObject(4);
					if (rs.wasNull())
						groupSeq = "9999";

					detailMap.put("groupSort", String.valueOf(groupSeq));
				}

				nameList.put(name, detailMap);
			}

			rs.close();
			pst.close();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { repositoryName };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItemList", vargs, e,
					bsession);
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return nameList;
	}

}
