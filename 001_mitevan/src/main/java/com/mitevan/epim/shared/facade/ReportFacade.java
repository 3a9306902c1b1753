/*
 * Builds tabular report data for one repository: image and link coverage counts, validation status
 * counts (optionally broken down by an attribute's values or code-set owners), validation-level
 * counts, a histogram of attribute updates per date interval, attribute value/count pairs, the
 * publication contexts that use an attribute, and item summaries ranked by how many search default
 * values they match. Most report methods follow the same sequence. They resolve the repository and
 * its security context, and when a text search applies they fill a temporary saved set with the
 * matching item ids. That set's id goes to a stored procedure or ad hoc SQL on a
 * CustomDbConnection, and the rows are turned into lists of strings. The temporary set is deleted
 * afterwards. Database failures are logged and rethrown as CatalogException, and connections are
 * released through closeIfLocal.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepoItemSummary;
import com.mitevan.epim.shared.model.extensions.CustomReportAttr;
import com.mitevan.epim.shared.model.extensions.CustomReportGroupingAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.hibernate.SessionFactory;

/**
 * The Class ReportFacade.
 */
public class ReportFacade extends BaseFacade {
	/**
	 * Hibernate session factory fetched once per instance in the constructor; it is left null if
	 * DataAccessManager.getFactory throws.
	 */
	private SessionFactory factory;
	
	/** The Constant AUDIT_COMPONENT. */
	private static final String AUDIT_COMPONENT = "report.facade";

	/** The instance_. */
	private static ReportFacade instance_ = new ReportFacade();

	/** The env. */
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	/** The repository data facade. */
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
			.getNewInstance();

	/** The repository facade. */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade
			.getNewInstance();
	
	/** The repository link facade. */
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade
			.getNewInstance();


	/** The fmt attr manager. */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Instantiates a new report facade.
	 */
	private ReportFacade() {
		try {
			// Any exception from the lookup is swallowed, so building a ReportFacade never fails
			// here and the shared instance below can be created during class loading.
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Gets the single instance of ReportFacade.
	 * 
	 * @return single instance of ReportFacade
	 */
	public static ReportFacade getInstance() {
		// Returns the single instance created when the class loads; the static facades and
		// managers it uses are shared by every ReportFacade.
		return instance_;
	}

	/**
	 * Creates a fresh instance on each call; it still shares the static facades and fmtAttrManager
	 * with the singleton.
	 */
	public static ReportFacade getNewInstance() {
		return new ReportFacade();
	}

	/**
	 * Returns DAM link report.
	 * 
	 * @param repostoryName
	 *            the repostory name
	 * @param imageContext
	 *            the image context
	 * @param maxCount
	 *            the max count
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the dam link report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList<ArrayList<String>> getDamLinkReport(String repostoryName,
			String imageContext, int maxCount, Bsession bsession) throws Exception {
		// Delegates with no text search and no saved set, so a temporary saved set is built only
		// if the repository has a context security clause.
		Long textSearchConfigId = null;
		Long savedSetId = null;
		return getDamLinkReport(repostoryName, imageContext,
				maxCount, textSearchConfigId, savedSetId, bsession);
	}

	/**
	 * The rows are produced by a stored procedure that takes the repository name, image context,
	 * row limit and an optional saved set id; zero means no saved set.
	 */
	public ArrayList<ArrayList<String>> getDamLinkReport(String repostoryName,
			String imageContext, int maxCount, Long textSearchConfigId,
			Long savedSetId, Bsession bsession) throws Exception {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		// Zero is the value sent to the procedure when there is neither a temporary set nor a
		// supplied saved set.
		Long thisSavedSetId = new Long(0);

		// allow saved item list context for report -- start
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		// The repository is looked up by name only to get its numeric id; the second lookup by id
		// returns the MasterRepositoryObject that the security and item-list calls need.
		BmasterRepository mrep = repositoryFacade.getMasterRepository(
				repostoryName, bsession);
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
				mrep.getMasterRepositoryId(), bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM,
				bsession);
		BsavedSet tempSavedSet = null;
		// A text search or a context security clause forces the items to be resolved in Java and
		// copied into a temporary saved set. Without either, a caller-supplied saved set id is
		// passed through unchanged.
		if (textSearchConfigId != null || contextSecStr != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			if (textSearchConfigId != null) {
				// The text search configuration is loaded only when an id was supplied; otherwise
				// tsc stays null and getItemIdList receives no search.
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				// In this branch the supplied saved set is not handed to the procedure. It is
				// loaded as an object and passed to getItemIdList as an extra filter.
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			// The timestamp suffix makes the temporary set name unique only to the second; two
			// reports started in the same second get the same name.
			String fileDateExt = composeFileDateExtension();
			String ssName = "StatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((mrep.getMasterRepositoryId()));
			// The full user record for the session user is loaded so that the saved set can be
			// owned by that user.
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			// The shared and temporary flags are stored as Long values of 1.
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			// The null argument after savedSet and the null userPreference mean no extra list
			// restriction and no user sort or column preferences are passed.
			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			// When no items match, nothing is added, but the empty temporary set's id is still
			// used, so the procedure sees an empty item scope rather than no scope.
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			// The temporary set's id replaces any caller saved set id for the procedure call.
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else {
			// No search and no security: the caller's saved set id is used directly, and it stays
			// 0 when savedSetId is null.
			if (savedSetId != null) {
				thisSavedSetId = savedSetId;
			}
		}
		// allow saved item list context for report -- end

		CallableStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// The procedure takes four positional inputs; the saved set id is narrowed to int, so
			// ids above Integer.MAX_VALUE would wrap.
			st = conn.prepareCall("{call epim_image_link_counts(?,?,?,?)}");
			st.setString(1, repostoryName);
			st.setString(2, imageContext);
			st.setInt(3, maxCount);
			// intValue narrows the Long id, for example 5000000000 would not fit and would wrap to
			// a different int.
			st.setInt(4, thisSavedSetId.intValue());
			st.execute();
			rs = st.executeQuery();

			if (rs != null) {
				// Each result row becomes five strings: label, image count, item count, percentage
				// and total count.
				while (rs.next()) {
					ArrayList<String> dataRow = new ArrayList<String>();

					String dataLabel = rs.getString(1);
					// wasNull reports on the column read just before it, so each check must
					// directly follow its own getter.
					if (rs.wasNull()) {
						dataLabel = "";
					}
					dataRow.add(dataLabel);

					// A SQL NULL count is reported as "0" rather than left empty.
					Long imageCount = new Long(rs.getLong(2));
					if (rs.wasNull()) {
						imageCount = new Long(0);
					}
					dataRow.add(String.valueOf(imageCount));

					Long itemCount = new Long(rs.getLong(3));
					if (rs.wasNull()) {
						itemCount = new Long(0);
					}
					dataRow.add(String.valueOf(itemCount));

					// The percentage is formatted with Float.toString, so 12.5 becomes "12.5" and
					// NULL becomes "0.0".
					Float pct = new Float(rs.getFloat(4));
					if (rs.wasNull()) {
						pct = new Float(0);
					}
					dataRow.add(String.valueOf(pct));

					Long totalCount = new Long(rs.getLong(5));
					if (rs.wasNull()) {
						totalCount = new Long(0);
					}
					dataRow.add(String.valueOf(totalCount));

					returnList.add(dataRow);
				}

				// The result set and statement are closed here on success and closed again in
				// finally, where a second close failure is ignored.
				rs.close();
			}

			st.close();
			// The commit ends the transaction opened on this connection before it is released.
			conn.commit();
		} catch (Exception e) {
			// Every failure in the query phase is logged at SEVERE and wrapped in a
			// CatalogException carrying the session, the audit component and an empty argument
			// array.
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] msgArgs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
			// Close failures during cleanup are ignored so that they do not hide the original
			// exception.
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
			try {
				if (customConnection != null) {
					// closeIfLocal lets CustomDbConnection decide whether this connection is
					// closed here or left open for an outer owner.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		// allow saved item list context for report -- start
		try {
			// The temporary set is deleted only when it was stored and received a positive id; any
			// error while deleting is discarded so that the report rows are still returned.
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		// allow saved item list context for report -- end

		getLogger().log(Level.INFO, "Exit");
		// The list is empty, not null, when the procedure returns no rows.
		return returnList;
	}

	/**
	 * Returns link report for a specific repository.
	 * 
	 * @param repostoryId
	 *            the repostory id
	 * @param linkId
	 *            the link id
	 * @param maxCount
	 *            the max count
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the repo link report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList<ArrayList<String>> getRepoLinkReport(long repostoryId,
			long linkId, int maxCount, Bsession bsession) throws Exception {
		// Delegates with no text search and no saved set; a temporary set is still built if the
		// repository has a context security clause.
		Long textSearchConfigId = null;
		Long savedSetId = null;
		return getRepoLinkReport(repostoryId, linkId,
				maxCount, textSearchConfigId, savedSetId, bsession);
	}

	/**
	 * Same scoping flow as the DAM link report, but the procedure counts items per link
	 * relationship, and the repository is identified by id rather than by name.
	 */
	public ArrayList<ArrayList<String>> getRepoLinkReport(long repostoryId,
			long linkId, int maxCount, Long textSearchConfigId,
			Long savedSetId, Bsession bsession) throws Exception {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		Long thisSavedSetId = new Long(0);

		// allow saved item list context for report -- start
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		// The repository id is boxed once for the lookup; the primitive value is reused later as a
		// procedure parameter.
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
				new Long(repostoryId), bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM,
				bsession);
		BsavedSet tempSavedSet = null;
		// A text search or context security clause sends the item selection through a temporary
		// saved set; otherwise the caller's saved set id is used as given.
		if (textSearchConfigId != null || contextSecStr != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			if (textSearchConfigId != null) {
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			String fileDateExt = composeFileDateExtension();
			String ssName = "StatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((new Long(repostoryId)));
			// The user owning the temporary set is reloaded from its id so that a complete Buser
			// is stored with the set.
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			// Items are selected with the optional text search and caller saved set as filters; a
			// null list or empty item list leaves the temporary set empty.
			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			// From here on the procedure is scoped to the temporary set, not the caller's set.
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else {
			if (savedSetId != null) {
				thisSavedSetId = savedSetId;
			}
		}
		// allow saved item list context for report -- end

		CallableStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Inputs are repository id, link id, row limit and saved set id; the id is narrowed to
			// int as in the DAM report.
			st = conn.prepareCall("{call epim_link_relationship_counts(?,?,?,?)}");
			st.setLong(1, repostoryId);
			st.setLong(2, linkId);
			st.setInt(3, maxCount);
			st.setInt(4, thisSavedSetId.intValue());

			st.execute();
			rs = st.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					// Row layout: label, link count, item count, percentage, total count; NULL
					// text becomes "" and NULL numbers become zero.
					ArrayList<String> dataRow = new ArrayList<String>();

					String dataLabel = rs.getString(1);
					if (rs.wasNull()) {
						dataLabel = "";
					}
					dataRow.add(dataLabel);

					Long linkCount = new Long(rs.getLong(2));
					if (rs.wasNull()) {
						linkCount = new Long(0);
					}
					dataRow.add(String.valueOf(linkCount));

					Long itemCount = new Long(rs.getLong(3));
					if (rs.wasNull()) {
						itemCount = new Long(0);
					}
					dataRow.add(String.valueOf(itemCount));

					Float pct = new Float(rs.getFloat(4));
					if (rs.wasNull()) {
						pct = new Float(0);
					}
					dataRow.add(String.valueOf(pct));

					// The total count is carried on every row as reported by the procedure; it is
					// not summed here.
					Long totalCount = new Long(rs.getLong(5));
					if (rs.wasNull()) {
						totalCount = new Long(0);
					}
					dataRow.add(String.valueOf(totalCount));

					returnList.add(dataRow);
				}

				rs.close();
			}

			st.close();
			// Commit only after all rows have been read into returnList.
			conn.commit();
		} catch (Exception e) {
			// Log the error and throw Exception
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());

			Object[] msgArgs = new Object[0];
			// Any failure, including from row conversion, surfaces as a CatalogException with the
			// original exception attached.
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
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

			try {
				if (customConnection != null) {
					// Connection release is attempted even after an exception; a failure here is
					// rethrown from finally.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		// allow saved item list context for report -- start
		try {
			// Cleanup of the temporary set runs after the connection is released, through a new
			// SavedSetFacade, and its own errors are ignored.
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		// allow saved item list context for report -- end

		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/**
	 * Compose file date extension.
	 * 
	 * @return the string
	 */
	private static String composeFileDateExtension() {
		// The suffix is year_month_day__hour_minute_second with no zero padding, and the month
		// gets 1 added because Calendar months start at zero.
		Calendar rightNow = Calendar.getInstance();
		return rightNow.get(Calendar.YEAR) + "_"
				+ (rightNow.get(Calendar.MONTH) + 1) + "_"
				+ rightNow.get(Calendar.DATE) + "__"
				+ rightNow.get(Calendar.HOUR_OF_DAY) + "_"
				+ rightNow.get(Calendar.MINUTE) + "_"
				+ rightNow.get(Calendar.SECOND);
	}

	/**
	 * Returns Repository Status Report.
	 * 
	 * @param repostoryid
	 *            the repostoryid
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the repository status report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public OrderedHashMap<String, ArrayList<ArrayList<String>>> getRepositoryStatusReport(
			Long repostoryid, Bsession bsession) throws Exception {
		// Delegates with no text search, no grouping attribute and no saved set, so the returned
		// map holds only the "Total" entry.
		Long textSearchConfigId = null;
		Long savedSetId = null;
		CustomReportGroupingAttr crga = null;
		return getRepositoryStatusReport(repostoryid, textSearchConfigId,
				crga, savedSetId, bsession);
	}

	/**
	 * Returns Repository Status Report.
	 * 
	 * @param repostoryid
	 *            the repostoryid
	 * @param textSearchConfigId
	 *            the text search config id
	 * @param crga
	 *            the crga
	 * @param savedSetId
	 *            the saved set id
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the repository status report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public OrderedHashMap<String, ArrayList<ArrayList<String>>> getRepositoryStatusReport(
			Long repostoryid, Long textSearchConfigId,
			CustomReportGroupingAttr crga, Long savedSetId, Bsession bsession) throws Exception {
		// This list holds the repository-wide rows first; inside the grouping loop the variable is
		// replaced by a new list for each group.
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		// Keys are "Total" first, then each grouping value in the order the grouping query returns
		// them.
		OrderedHashMap<String, ArrayList<ArrayList<String>>> returnMap = new OrderedHashMap<String, ArrayList<ArrayList<String>>>();
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		Long thisSavedSetId = new Long(0);

		// item security subquery; stays null when there is no item security
		String itemSecuritySQL = null;
		// The repository object supplies both the context security clause and the item security
		// clause used below.
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repostoryid, bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM, bsession);

		// When item security applies, it is turned into a subquery of permitted item ids and
		// passed as text to the procedure instead of being resolved into a saved set. For
		// repository 12 the subquery starts "select s12.item_id from B_SNAPSHOT_12 s12", followed
		// by getItemSecurityRepoStr and the where clause.
		String itemSecurityTextSearchStr = repositoryDataFacade
				.getWhereClauseForItemSecurity(mro, bsession);
		if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
			itemSecuritySQL = "select s" + mro.getMasterRepository()
					.getMasterRepositoryId() + ".item_id ";
			itemSecuritySQL += " from B_SNAPSHOT_" + mro.getMasterRepository()
					.getMasterRepositoryId() + " s" + mro.getMasterRepository()
					.getMasterRepositoryId() + mro.getItemSecurityRepoStr(bsession);
			itemSecuritySQL += " where " + itemSecurityTextSearchStr;
		}

		BsavedSet tempSavedSet = null;
		// Zero ids are treated the same as null, so callers may send 0 for "no search" or "no
		// saved set".
		if (textSearchConfigId != null && textSearchConfigId == 0) {
			textSearchConfigId = null;
		}
		if (savedSetId != null && savedSetId == 0) {
			savedSetId = null;
		}
		// Unlike the link reports, only a text search builds a temporary set here, because context
		// and item security are handed to the procedure as strings.
		if (textSearchConfigId != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			// This inner check is always true because the enclosing branch already requires a
			// non-null textSearchConfigId.
			if (textSearchConfigId != null) {
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			String fileDateExt = composeFileDateExtension();
			// The same name prefix as the other status reports is used; the set is removed again
			// after the counts are read.
			String ssName = "StatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((repostoryid));
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			// The supplied saved set, if any, acts as a filter for the text search result that
			// populates the temporary set.
			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else if (savedSetId != null) {
			thisSavedSetId = savedSetId;
		}

		CallableStatement st = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// parameterIndex advances after each bind, so inputs take positions 1 to 4 and outputs
			// take 5 to 19, matching the 19 placeholders in the call.
			int parameterIndex = 1;

			getLogger().log(Level.INFO, "Enter");
			// The procedure signature has 4 inputs and 15 BIGINT outputs; adding or removing a
			// placeholder shifts every getLong index read below.
			st = conn
					.prepareCall("{call epim_repository_counts_with_security(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// Input 1 is the repository id.
			st.setLong(parameterIndex++, repostoryid);

			// if there is context security, set this into the procedure
			// otherwise set it to null
			if (contextSecStr == null || contextSecStr.length() == 0) {
				// An empty or absent context clause is sent as SQL NULL rather than as an empty
				// string.
				st.setNull(parameterIndex++, java.sql.Types.VARCHAR);
			}
			else {
				st.setString(parameterIndex++, contextSecStr);
			}
			//item security is in a list of item ids, instead of a clause
			if (itemSecuritySQL == null || itemSecuritySQL.length() == 0) {
				// An absent item security subquery is likewise sent as SQL NULL.
				st.setNull(parameterIndex++, java.sql.Types.VARCHAR);
			}
			else {
				st.setString(parameterIndex++, itemSecuritySQL);
			}
			// Input 4 is the saved set scope; 0 means the whole repository.
			st.setLong(parameterIndex++, thisSavedSetId);

			// registering output parameters in proc epim_repository_counts_with_security
			// since the first parameter was the repoId
			// and the second parameter is the context
			// and the third parameter is the item security
			// and the fourth parameter is the item saved set,
			// the first default output parameter is number 5
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);

			// The counts come back only through output parameters; no result set is read.
			st.execute();

			// Output 5 is the total item count and output 6 the stage/production indicator.
			// Outputs 8 to 12 and 16 feed the rows below; the remaining outputs are registered but
			// not read here.
			long total = st.getLong(5);
			long stageProdInd = st.getLong(6);

			long valid = st.getLong(8);
			long warning = st.getLong(9);
			long severe = st.getLong(10);
			long notValidated = st.getLong(11);
			long validInProd = st.getLong(12);
			long validNotInProd = st.getLong(16);

			// The statement is closed and the transaction committed before the grouping queries
			// reuse the same connection.
			st.close();
			conn.commit();

			// With the indicator at 1, valid items are split into valid in production (sequence
			// "1") and valid not in production ("2"). Otherwise a single valid row ("0") is
			// emitted. Severe, warning and not validated always use "3", "4" and "5".
			if (stageProdInd == 1) {
				// Labels are resolved through the session locale; each row also carries the
				// repository total so that the caller can derive proportions.
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.valid.prod", bsession),
						validInProd, total, "1");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.valid.not.prod", bsession),
						validNotInProd, total, "2");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.severe", bsession),
						severe, total, "3");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.warning", bsession),
						warning, total, "4");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.not.validated", bsession),
						notValidated, total, "5");
			} else {
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.valid", bsession), valid,
						total, "0");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.severe", bsession),
						severe, total, "3");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.warning", bsession),
						warning, total, "4");
				addDataListRow(returnList, env.getMessageByLocale(
						"report.repository.status.label.not.validated", bsession),
						notValidated, total, "5");
			}

			// The repository-wide rows are stored under the literal key "Total", which the
			// grouping loop could also produce if a group value were "Total".
			returnMap.put("Total", returnList);

			// Grouping runs only when a grouping attribute is supplied, and it reuses the
			// connection and total from the procedure call.
			if (crga != null) {
				// both the grouping query and the per-group counts use this FROM clause
				String fromClause = " FROM B_SNAPSHOT_" + repostoryid.intValue() + " snap";
				//if there is a saved set - join from B_SAVED_SET_ITEM
				if (thisSavedSetId > 0) {
					// The saved set table is added to the FROM list only when the report is scoped
					// to a saved set.
					fromClause += ", B_SAVED_SET_ITEM ssi";
				}

				// The clause starts with a space and then " AND ", so it can follow an existing
				// condition; for saved set 7 it becomes "  AND ssi.item_id=snap.item_id AND
				// ssi.saved_set_id=7".
				String ssWhereClause = " ";
				if (thisSavedSetId > 0) {
					ssWhereClause += " AND ssi.item_id=snap.item_id AND ssi.saved_set_id=" + thisSavedSetId.intValue();
				}

				// Snapshot columns are named F_ plus the format attribute id, for example F_42 for
				// attribute 42.
				String groupFName = "F_"
						+ crga.getFormatAttrId().intValue();
				// top(groupsCount) together with the later ORDER BY count desc keeps only the most
				// populated groups.
				String sql = "SELECT top(" + crga.getGroupsCount() + ") COUNT(*) as count, ";

				String ownerClause = "";
				// With the owner operator, items are grouped by the code set owner of their coded
				// value rather than by the raw value, which requires the attribute to have a code
				// set.
				if (crga.getUseOwnerOperator()) {
					fromClause += ", B_CODE_SET_DETAIL csd ";

					BformatAttr fa = fmtAttrManager.getFormatAttrObj(crga
							.getFormatAttrId());
					// An attribute without a code set cannot be grouped by owner; the exception
					// thrown here is caught by the outer catch and rewrapped with the session.
					if (fa.getBcodeSet() == null) {
						getLogger().log(Level.SEVERE,"attribute (" + fa.getName()
								+ ") has no code set");
						Object[] msgArgs = new Object[0];
						throw new CatalogException(AUDIT_COMPONENT,
								"admin.facade.error.getUserList", msgArgs,
								null);
					}
					int csId = fa.getBcodeSet().getCodeSetId()
							.intValue();
					// For code set 5 and column F_42 this yields " csd.CODE_SET_ID=5 and
					// F_42=csd.CODE ", which joins each item's value to its code set detail row.
					ownerClause = " csd.CODE_SET_ID=" + csId
							+ " and " + groupFName + "=csd.CODE ";

					sql += "csd.owner " + fromClause + " WHERE "
							+ ownerClause + ssWhereClause
							+ " GROUP BY csd.owner ";
				} else {
					// "WHERE 1=1" gives ssWhereClause's leading AND something to attach to when no
					// owner clause exists.
					sql += groupFName + fromClause + " WHERE 1=1" + ssWhereClause
							+ " GROUP BY " + groupFName;
				}

				sql += " ORDER BY count desc";
				getLogger().log(Level.INFO, "grouping SQL: " + sql);

				// Column 1 of each grouping row is the count and column 2 the grouping value,
				// either the owner or the attribute value.
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();

				// The master repository item table is added only after the grouping query is
				// built, so it affects only the per-group count queries.
				fromClause += ", B_MASTER_REPOSITORY_ITEM mri ";

				// The grouping value becomes the only "?" placeholder, bound by getCount. In the
				// owner case the clause turns into " and  csd.CODE_SET_ID=5 and F_42=csd.CODE  and
				// csd.owner=?"; otherwise the empty ownerClause becomes " and F_42=?".
				if (crga.getUseOwnerOperator()) {
					ownerClause = " and " + ownerClause + " and csd.owner=?";
				} else {
					ownerClause += " and " + groupFName + "=?";
				}

				// restricts the per-group counts to this repository and grouping value
				String itemWhereClause = " and mri.repository_id=" + repostoryid.intValue()
						+ " and mri.item_id=snap.item_id " + ownerClause;

				// Every per-group query shares this select list, and each query returns a single
				// count.
				String selectClause = "SELECT COUNT(*) ";
				int thisCount = 0;
				// Each group runs one count query per status bucket. The total passed to every row
				// is the repository-wide total from the procedure, not the group size.
				while (rs.next()) {
					returnList = new ArrayList<ArrayList<String>>();
					String groupingValue = rs.getString(2);

					if (stageProdInd == 1) {
						// Valid in production means RECORD_STATE 0 with no error; valid not in
						// production means any other RECORD_STATE with no error.
						thisCount = getCount(conn, selectClause, fromClause,
								" WHERE (RECORD_STATE=0 AND HAS_ERROR_IND=0) ",
								ssWhereClause, itemWhereClause, groupingValue);
						addDataListRow(
								returnList,
								env.getMessageByLocale(
										"report.repository.status.label.valid.prod",
										bsession), thisCount, total, "1");

						thisCount = getCount(conn, selectClause, fromClause,
								" WHERE (RECORD_STATE<>0 AND HAS_ERROR_IND=0) ",
								ssWhereClause, itemWhereClause, groupingValue);
						addDataListRow(
								returnList,
								env.getMessageByLocale(
										"report.repository.status.label.valid.not.prod",
										bsession), thisCount, total, "2");
					} else {
						// Without the production split, every item whose HAS_ERROR_IND is 0 counts
						// as valid.
						thisCount = getCount(conn, selectClause, fromClause,
								" WHERE HAS_ERROR_IND=0 ", ssWhereClause,
								itemWhereClause, groupingValue);
						addDataListRow(returnList, env.getMessageByLocale(
								"report.repository.status.label.valid", bsession),
								thisCount, total, "0");
					}

					// HAS_ERROR_IND 3 is counted under the severe label, 1 under warning, and 2 or
					// NULL under not validated, mirroring the procedure's buckets.
					thisCount = getCount(conn, selectClause, fromClause,
							" WHERE HAS_ERROR_IND=3 ", ssWhereClause,
							itemWhereClause, groupingValue);
					addDataListRow(returnList, env.getMessageByLocale(
							"report.repository.status.label.severe", bsession),
							thisCount, total, "3");

					thisCount = getCount(conn, selectClause, fromClause,
							" WHERE HAS_ERROR_IND=1 ", ssWhereClause,
							itemWhereClause, groupingValue);
					addDataListRow(returnList, env.getMessageByLocale(
							"report.repository.status.label.warning", bsession),
							thisCount, total, "4");

					thisCount = getCount(conn, selectClause, fromClause,
							" WHERE (HAS_ERROR_IND=2 OR HAS_ERROR_IND IS NULL) ",
							ssWhereClause, itemWhereClause, groupingValue);
					addDataListRow(returnList, env.getMessageByLocale(
							"report.repository.status.label.not.validated",
							bsession), thisCount, total, "5");

					// Each group's rows are stored under its grouping value after its four or five
					// buckets have been added.
					returnMap.put(groupingValue, returnList);
				}
			}
		} catch (Exception e) {
			// Log the error and throw Exception
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());

			Object[] msgArgs = new Object[0];
			// Failures in both the procedure and the grouping queries end up here with the
			// original cause attached.
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
			// Each resource is closed independently so that one close failure does not skip the
			// others.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}

			if (rs2 != null) {
				try {
					rs2.close();
				} catch (Exception e) {
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}

			if (stmt2 != null) {
				try {
					stmt2.close();
				} catch (Exception e) {
				}
			}

			try {
				if (customConnection != null) {
					// The connection is released last, after every statement and result set on it
					// has been closed.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		try {
			// The temporary set exists only when a text search was used; deletion errors are
			// ignored.
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		getLogger().log(Level.INFO, "Exit");
		return returnMap;
	}

	
	/**
	 * Same security and scoping setup as the status report, but the procedure returns counts per
	 * validation rule level, and the result is a map holding only "Total".
	 */
	public OrderedHashMap<String, ArrayList<ArrayList<String>>> getRepositoryValidationLevelStatusReport(
				Long repostoryid, Long textSearchConfigId, Long savedSetId, Bsession bsession) throws Exception {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		OrderedHashMap<String, ArrayList<ArrayList<String>>> returnMap = new OrderedHashMap<String, ArrayList<ArrayList<String>>>();
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		Long thisSavedSetId = new Long(0);

		// item security subquery; stays null when there is no item security
		String itemSecuritySQL = null;
		// The repository object is needed for both the context clause and the item security
		// subquery.
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repostoryid, bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM, bsession);

		String itemSecurityTextSearchStr = repositoryDataFacade
				.getWhereClauseForItemSecurity(mro, bsession);
		// Item security becomes a subquery over B_SNAPSHOT_<id> with alias s<id>, in the same form
		// the status report builds.
		if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
			itemSecuritySQL = "select s" + mro.getMasterRepository()
					.getMasterRepositoryId() + ".item_id ";
			itemSecuritySQL += " from B_SNAPSHOT_" + mro.getMasterRepository()
					.getMasterRepositoryId() + " s" + mro.getMasterRepository()
					.getMasterRepositoryId() + mro.getItemSecurityRepoStr(bsession);
			itemSecuritySQL += " where " + itemSecurityTextSearchStr;
		}

		// Zero ids are normalized to null so that 0 and null mean the same thing.
		if (textSearchConfigId != null && textSearchConfigId == 0) {
			textSearchConfigId = null;
		}
		if (savedSetId != null && savedSetId == 0) {
			savedSetId = null;
		}

		BsavedSet tempSavedSet = null;
		// Only a text search triggers a temporary saved set; security is passed to the procedure
		// as text.
		if (textSearchConfigId != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			if (textSearchConfigId != null) {
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			String fileDateExt = composeFileDateExtension();
			// This report names its temporary set with a prefix of its own, followed by the same
			// timestamp suffix.
			String ssName = "ValidationLevelStatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((repostoryid));
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			// The temporary set id takes precedence over any caller saved set id.
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else if (savedSetId != null) {
			thisSavedSetId = savedSetId;
		}

		CallableStatement st = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Inputs fill positions 1 to 4, and the seven outputs then occupy positions 5 to 11.
			int parameterIndex = 1;

			getLogger().log(Level.INFO, "Enter");
			// 11 placeholders: repository id, context clause, item security subquery, saved set
			// id, then seven BIGINT outputs.
			st = conn.prepareCall("{call epim_repository_validation_level_counts_with_security(?,?,?,?,?,?,?,?,?,?,?)}");
			st.setLong(parameterIndex++, repostoryid);

			// if there is context security, set this into the procedure
			// otherwise set it to null
			if (contextSecStr == null || contextSecStr.length() == 0) {
				st.setNull(parameterIndex++, java.sql.Types.VARCHAR);
			}
			else {
				st.setString(parameterIndex++, contextSecStr);
			}
			//item security is in a list of item ids, instead of a clause
			if (itemSecuritySQL == null || itemSecuritySQL.length() == 0) {
				st.setNull(parameterIndex++, java.sql.Types.VARCHAR);
			}
			else {
				st.setString(parameterIndex++, itemSecuritySQL);
			}
			st.setLong(parameterIndex++, thisSavedSetId);

			// registering output parameters in proc epim_repository_validation_level_counts_with_security
			// since the first parameter was the repoId
			// and the second parameter is the context
			// and the third parameter is the item security
			// and the fourth parameter is the item saved set,
			// the first default output parameter is number 5
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);
			st.registerOutParameter(parameterIndex++, java.sql.Types.BIGINT);

			// All results come back through the registered output parameters.
			st.execute();

			// Output 5 is the total, outputs 6 to 10 are levels 1 to 5, and output 11 is the
			// not-validated count.
			long total = st.getLong(5);
			long level1 = st.getLong(6);
			long level2 = st.getLong(7);
			long level3 = st.getLong(8);
			long level4 = st.getLong(9);
			long level5 = st.getLong(10);
			long notValidated = st.getLong(11);

			st.close();
			conn.commit();

			// Levels beyond the configured count are not shown separately but are folded into the
			// final row. With 3 configured levels, rows appear for levels 1 to 3, and the last row
			// holds level4 + level5 + notValidated under sequence "6".
			int validationLevelSize = EPIMConstants.getValidationRuleLevels().size();
			long xTotal = 0;
			// Level 1 is always reported, even if the configured level list were empty.
			addDataListRow(returnList, EPIMConstants.getValidationRuleLevelStr(1, bsession), level1, total, "1");
			if (validationLevelSize > 1) {
				addDataListRow(returnList, EPIMConstants.getValidationRuleLevelStr(2, bsession), level2, total, "2");
			}
			else {
				xTotal += level2;
			}
			if (validationLevelSize > 2) {
				addDataListRow(returnList, EPIMConstants.getValidationRuleLevelStr(3, bsession), level3, total, "3");
			}
			else {
				xTotal += level3;
			}
			if (validationLevelSize > 3) {
				addDataListRow(returnList, EPIMConstants.getValidationRuleLevelStr(4, bsession), level4, total, "4");
			}
			else {
				xTotal += level4;
			}
			if (validationLevelSize > 4) {
				addDataListRow(returnList, EPIMConstants.getValidationRuleLevelStr(5, bsession), level5, total, "5");
			}
			else {
				xTotal += level5;
			}
			// Not-validated items are always part of the final row, whatever the level count.
			xTotal += notValidated;
			// If no localized message is found, the label falls back to "Not Valid".
			addDataListRow(returnList, env.getMessageByLocale(
					"report.repository.status.label.error.all.levels", bsession, "Not Valid"),
					xTotal, total, "6");

			// No grouping is done for this report, so "Total" is the only key.
			returnMap.put("Total", returnList);
		} catch (Exception e) {
			// Log the error and throw Exception
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());

			Object[] msgArgs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
			if (rs != null) {
				// rs and stmt are never assigned in this method, so only st and the connection
				// have anything to release.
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

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		try {
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		getLogger().log(Level.INFO, "Exit");
		return returnMap;
	}

	/**
	 * Adds a DataListRow.
	 * 
	 * @param dataList
	 *            the data list
	 * @param label
	 *            the label
	 * @param thisNum
	 *            the this num
	 * @param totalNum
	 *            the total num
	 * @param seqNum
	 *            the seq num
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private static void addDataListRow(ArrayList<ArrayList<String>> dataList,
			String label, long thisNum, long totalNum, String seqNum) throws Exception {
		// Each row is [label, count, total, sequence]; for example ("Severe", 3, 40, "3") becomes
		// ["Severe", "3", "40", "3"]. No percentage is computed here.
		ArrayList<String> dataRow = new ArrayList<String>();
		dataRow.add(label);
		dataRow.add(String.valueOf(thisNum));
		dataRow.add(String.valueOf(totalNum));
		dataRow.add(seqNum);

		dataList.add(dataRow);
	}

	/**
	 * Returns count for given parameters.
	 * 
	 * @param conn
	 *            the conn
	 * @param selectClause
	 *            the select clause
	 * @param fromClause
	 *            the from clause
	 * @param whereClause
	 *            the where clause
	 * @param ssWhereClause
	 *            the saved set where clause
	 * @param itemWhereAnd
	 *            the item where and
	 * @param groupingValue
	 *            the grouping value
	 * 
	 * @return the count
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private int getCount(Connection conn, String selectClause,
			String fromClause, String whereClause, String ssWhereClause, String itemWhereAnd,
			String groupingValue) throws Exception {
		// Returns zero only when the query itself yields zero; any SQL error propagates to the
		// caller's catch.
		int cnt = 0;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The parts are concatenated without separators, so each part must supply its own
			// leading space and keyword. A typical result is "SELECT COUNT(*)  FROM B_SNAPSHOT_12
			// snap, B_MASTER_REPOSITORY_ITEM mri  WHERE HAS_ERROR_IND=1  and mri.repository_id=12
			// and mri.item_id=snap.item_id  and F_42=?".
			String qry = selectClause + fromClause + whereClause + ssWhereClause
					+ itemWhereAnd;

			getLogger().log(Level.INFO, "grouping SQL: " + qry);

			st = conn.prepareStatement(qry);
			// itemWhereAnd carries the only placeholder, so the grouping value is always bound at
			// index 1.
			st.setString(1, groupingValue);
			rs = st.executeQuery();
			// COUNT(*) without GROUP BY always returns exactly one row, so the first row is read
			// without checking next's result.
			rs.next();
			cnt = rs.getInt(1);
		} catch (Exception e) {
			// The exception is rethrown unchanged; the finally block still closes the statement
			// and result set.
			throw e;
		} finally {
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
		}

		return cnt;
	}

	/**
	 * Returns Repository touched interval report.
	 * 
	 * @param repostoryId
	 *            the repostory id
	 * @param interval
	 *            the interval
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 * @param selWho
	 *            the sel who
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the repo touched interval report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList<ArrayList<String>> getRepoTouchedIntervalReport(
			long repostoryId, String interval, Date start, Date end,
			Long selWho, Bsession bsession) throws Exception {
		// Delegates with no text search and no saved set; a context security clause still produces
		// a temporary saved set.
		Long textSearchConfigId = null;
		Long savedSetId = null;
		return getRepoTouchedIntervalReport(repostoryId, interval,
				start, end, textSearchConfigId, savedSetId, selWho, bsession);
	}

	/**
	 * Counts items whose last attribute update falls between start and end, bucketed by the number
	 * of interval units between each update and the database's current date, with zero-filled
	 * buckets for quiet intervals.
	 */
	public ArrayList<ArrayList<String>> getRepoTouchedIntervalReport(
			long repostoryId, String interval, Date start, Date end,
			Long textSearchConfigId, Long savedSetId, Long selWho, Bsession bsession)
			throws Exception {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		
		// Remains 0 unless a temporary or caller saved set scopes the query.
		Long thisSavedSetId = new Long(0);

		// allow saved item list context for report -- start
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
				new Long(repostoryId), bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM,
				bsession);
		BsavedSet tempSavedSet = null;
		// A text search or context security clause routes item selection through a temporary saved
		// set, as in the other count reports.
		if (textSearchConfigId != null || contextSecStr != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			if (textSearchConfigId != null) {
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			String fileDateExt = composeFileDateExtension();
			String ssName = "StatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((new Long(repostoryId)));
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			// The temporary set id is the one joined into the update query below.
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else {
			if (savedSetId != null) {
				thisSavedSetId = savedSetId;
			}
		}
		// allow saved item list context for report -- end

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// the interval is a date part name and becomes part of the SQL text
			if (interval == null || !interval.matches("[A-Za-z_]+")) {
				throw new Exception("Invalid interval: " + interval);
			}
			// For SQL dialects with DATEDIFF the interval is its first argument. On PostgreSQL a
			// per-interval function named with the lowercased interval is called instead, and the
			// current-date expression is cast to date.
			String dateDiffStr = "DATEDIFF(" + interval + ",";
			String dateStr = DataAccessHelper.getDateSQL();
			if (DataAccessHelper.isPostgreSQL) {
				dateDiffStr = "epim_datediff_" + interval.toLowerCase() + "(";
				dateStr += "::date";
			}
			// One statement computes three differences: start to end, start to the current date,
			// and end to the current date. Only the last two are read.
			String query1 = "SELECT " + dateDiffStr
					+ "?,?) as intervalNum, " + dateDiffStr
					+ "?," + dateStr + ") as startIntervalNum, " + dateDiffStr
					+ "?," + dateStr + ") as endIntervalNum";
			st = conn.prepareStatement(query1);

			// Parameters 1 and 3 are the start time and 2 and 4 the end time, matching the
			// placeholder order in query1.
			st.setTimestamp(1, new Timestamp(start.getTime()));
			st.setTimestamp(2, new Timestamp(end.getTime()));
			st.setTimestamp(3, new Timestamp(start.getTime()));
			st.setTimestamp(4, new Timestamp(end.getTime()));
			rs = st.executeQuery();

			// These defaults of 1 apply only if the query returns no row; otherwise the last row
			// read wins.
			int startIntervalNum = 1;
			int endIntervalNum = 1;
			if (rs != null) {
				while (rs.next()) {
					startIntervalNum = rs.getInt(2);
					endIntervalNum = rs.getInt(3);
				}
				rs.close();
			}
			st.close();

			// throw exception if the start date is after the end date
			OrderedHashMap<Integer, Long> mapCount = new OrderedHashMap<Integer, Long>();
			// The numbers count units back from today, so an earlier date has a larger number.
			// With a start 10 days ago and an end 3 days ago, the values are 10 and 3, and a start
			// later than the end gives endIntervalNum > startIntervalNum, which is rejected.
			if (endIntervalNum > startIntervalNum) {
				throw new Exception("Start date must be less than end date");
			}
			// Prefills one zero bucket per interval from start down to end, so intervals without
			// updates still produce a row; the example above gives the 8 keys 10 through 3.
			for (int i = startIntervalNum; i >= endIntervalNum; i--) {
				mapCount.put(new Integer(i), new Long(0));
			}

			// The same date difference is applied to each item's last update time, cast to date on
			// PostgreSQL so that the time of day does not shift the bucket.
			String aldStr = "ATTR_LAST_UPDATE_DATETIME";
			if (DataAccessHelper.isPostgreSQL) {
				aldStr += "::date";
			}
			String query = "SELECT " + dateDiffStr + aldStr + ","
					+ dateStr + ") as intervalNum, "
					+ " COUNT(*) as ItemCount "
					+ " FROM  B_MASTER_REPOSITORY_ITEM ";

			// With a saved set, the item table gets alias i and is joined to the saved set items;
			// otherwise the WHERE starts directly.
			if (thisSavedSetId.intValue() > 0) {
				query += "i, B_SAVED_SET_ITEM ssi WHERE i.item_id=ssi.item_id AND ssi.saved_set_id="
						+ thisSavedSetId.intValue() + " AND ";
			} else {
				query += " WHERE ";
			}
			// The repository id is parameter 1; the start and end bounds are inlined as text
			// produced by DateUtility.convertToInputDateFormat.
			query += " (REPOSITORY_ID = ?) "
					+ " and (ATTR_LAST_UPDATE_DATETIME IS NOT NULL) "
					+ " and ATTR_LAST_UPDATE_DATETIME >= '"
					+ DateUtility.convertToInputDateFormat(start) + "'"
					+ " and ATTR_LAST_UPDATE_DATETIME <= '"
					+ DateUtility.convertToInputDateFormat(end) + "' ";

			// The updater filter adds a second placeholder only when selWho is given, which is why
			// binding at index 2 is conditional.
			if (selWho != null) {
				query += " AND LAST_UPDATE_BY=? ";
			}
			// Grouping uses the exact same expression as the select list so that the database
			// accepts intervalNum as a grouped column.
			query += " GROUP BY " + dateDiffStr + aldStr + ","
					+ dateStr + ") " + " ORDER by intervalNum";
			st = conn.prepareStatement(query);
			st.setLong(1, repostoryId);
			if (selWho != null) {
				st.setLong(2, selWho);
			}
			rs = st.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					// A NULL interval number, which the IS NOT NULL filter should exclude, would
					// be counted under bucket 0.
					int intervalNum = rs.getInt(1);
					if (rs.wasNull()) {
						intervalNum = 0;
					}

					long itemCount = rs.getLong(2);
					if (rs.wasNull()) {
						itemCount = 0;
					}

					// This overwrites the prefilled zero for an interval that has updates.
					mapCount.put(new Integer(intervalNum), new Long(itemCount));
				}
				rs.close();
			}

			st.close();
			conn.commit();

			// Each output row is [interval number, item count], in the map's key order; a missing
			// count is written as "0".
			Iterator<Integer> iterator = mapCount.getKeyList().iterator();
			while (iterator.hasNext()) {
				Integer intervalNum = iterator.next();

				Long itemCount = mapCount.get(intervalNum);
				String itemCountStr = "0";
				if (itemCount != null) {
					itemCountStr = itemCount.toString();
				}

				ArrayList<String> dataRow = new ArrayList<String>();
				dataRow.add(intervalNum.toString());
				dataRow.add(itemCountStr);

				returnList.add(dataRow);
			}
		} catch (Exception e) {
			// Log the error and throw Exception
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());

			Object[] msgArgs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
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

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		try {
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/**
	 * Returns the Count Report.
	 * 
	 * The first column is the report attribute value. The second column is
	 * the value of the count attribute.
	 * 
	 * @param repostoryId
	 *            the repostory id
	 * @param reportAttr
	 *            the report attr
	 * @param countAttr
	 *            the count attr
	 * @param maxCount
	 *            the max count
	 * @param bsession
	 *            the bsession
	 * 
	 * @return the count report
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList<ArrayList<String>> getCountReport(long repostoryId,
			CustomReportAttr reportAttr, long countAttr, int maxCount,
			Bsession bsession) throws Exception {
		// Delegates with no text search and no saved set; a context security clause can still
		// cause a temporary saved set.
		Long textSearchConfigId = null;
		Long savedSetId = null;
		return getCountReport(repostoryId, reportAttr, countAttr,
				maxCount, textSearchConfigId, savedSetId, bsession);
	}

	/**
	 * Lists the report attribute's value next to the count attribute's value for each item, sorted
	 * by the count value descending and limited to maxCount rows. A report attribute from another
	 * profile is reached through a link relationship join.
	 */
	public ArrayList<ArrayList<String>> getCountReport(long repostoryId,
			CustomReportAttr reportAttr, long countAttr, int maxCount, Long textSearchConfigId,
			Long savedSetId, Bsession bsession) throws Exception {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		
		Long thisSavedSetId = new Long(0);

		// allow saved item list context for report -- start
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
				new Long(repostoryId), bsession);

		// context security clause; null when there are no security restrictions
		String contextSecStr = repositoryDataFacade.getSecurityContextClause(
				mro, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM,
				bsession);
		BsavedSet tempSavedSet = null;
		// As in the link reports, a text search or context security clause moves item selection
		// into a temporary saved set.
		if (textSearchConfigId != null || contextSecStr != null) {
			tempSavedSet = new BsavedSet();

			BtextSearchConfig tsc = null;
			if (textSearchConfigId != null) {
				tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(
						textSearchConfigId, bsession);
			}

			BsavedSet savedSet = null;
			if (savedSetId != null) {
				savedSet = ssFacade
						.getSavedSet(savedSetId, true, bsession);
			}

			String fileDateExt = composeFileDateExtension();
			String ssName = "StatusReport_" + fileDateExt;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add((new Long(repostoryId)));
			Buser user = AdminFacade.getNewInstance().getUser(bsession.getBuser().getUserId(), false, bsession);

			tempSavedSet.setBuser(user);
			tempSavedSet.setSharedInd(new Long(1));
			tempSavedSet.setName(ssName);
			tempSavedSet.setDescription(ssName);
			tempSavedSet.setTemporaryInd(new Long(1));

			// this method also stores the repoIds in the saved set
			tempSavedSet = ssFacade.storeSavedSet(tempSavedSet, repoIdList, bsession);

			BuserPreference userPreference = null;

			CustomRepositoryItemList repoList = repositoryDataFacade
					.getItemIdList(mro, userPreference, tsc, savedSet, null, bsession);
			if (repoList != null && repoList.getItems() != null
					&& repoList.getItems().size() > 0) {
				ssFacade.addItemsToSavedSet(repoList.getItems(),
						tempSavedSet.getSavedSetId(), bsession);
			}
			thisSavedSetId = tempSavedSet.getSavedSetId();
		} else {
			if (savedSetId != null) {
				thisSavedSetId = savedSetId;
			}
		}
		// allow saved item list context for report -- end

		Long thisProfileId = mro.getMasterRepository().getBprofile().getProfileId();

		// Both attribute definitions are loaded up front: the report attribute's profile decides
		// whether a join is needed, and the count attribute's data type decides how its values are
		// formatted.
		BformatAttr reportFA = fmtAttrManager.getFormatAttrObj(reportAttr
				.getFormatAttrId());
		BformatAttr countFA = fmtAttrManager.getFormatAttrObj(new Long(countAttr));

		String joinCondition = "";
		// A report attribute belonging to a different profile than the repository lives in the
		// linked parent repository's snapshot, which is then joined through the link's join
		// conditions.
		if (reportFA.getBprofile().getProfileId().intValue() != thisProfileId
				.intValue()) {
			BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(
					reportAttr.getLinkRelationshipId(), true, bsession);
			// If the link relationship cannot be found, joinCondition stays empty and the query
			// reads only this repository's snapshot.
			if (lr != null) {
				Long parentRepId = lr.getBmasterRepository()
						.getMasterRepositoryId();

				Set<BlinkJoinCondition> joinCondSet = lr
						.getBlinkJoinConditions();
				// The join targets B_SNAPSHOT_<parent repository id>, with the ON conditions
				// appended below.
				joinCondition = " JOIN B_SNAPSHOT_" + parentRepId.intValue()
						+ " ON ";

				boolean first = true;
				Iterator<BlinkJoinCondition> iter = joinCondSet.iterator();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();

					Long parentFmtAttrId = null;
					if (ljc.getBformatAttrByParentFormatAttrId() != null) {
						parentFmtAttrId = ljc
								.getBformatAttrByParentFormatAttrId()
								.getFormatAttrId();
					}
					Long childFmtAttrId = null;
					if (ljc.getBformatAttrByChildFormatAttrId() != null) {
						childFmtAttrId = ljc
								.getBformatAttrByChildFormatAttrId()
								.getFormatAttrId();
					}

					// Conditions that name neither a parent nor a child attribute are skipped and
					// also do not consume the first-condition flag.
					if (parentFmtAttrId == null && childFmtAttrId == null) {
						continue;
					}

					// The flag puts " AND " only between conditions, never before the first one.
					if (first) {
						first = false;
					} else {
						joinCondition += " AND ";
					}

					// A missing parent side compares a literal join value with the child column,
					// for example "'X'=F_20". A missing child side does the reverse, for example
					// "F_10='X'". Both sides present give "F_10=F_20".
					if (parentFmtAttrId == null) {
						joinCondition += "'" + ljc.getJoinValue() + "'=F_"
								+ childFmtAttrId;
					} else if (childFmtAttrId == null) {
						joinCondition += "F_" + parentFmtAttrId + "='"
								+ ljc.getJoinValue() + "'";
					} else {
						joinCondition += "F_" + parentFmtAttrId + "=F_"
								+ childFmtAttrId;
					}
				}
			}
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// The report and count attributes are selected from the snapshot aliased i, and the
			// link join, if any, follows directly.
			String query = "SELECT F_"
					+ reportAttr.getFormatAttrId().intValue() + " as sourceAttr, F_"
					+ countAttr + " as countAttr FROM  B_SNAPSHOT_"
					+ repostoryId + " as i " + joinCondition;

			// With a saved set, the snapshot rows are restricted by joining to the saved set's
			// items.
			if (thisSavedSetId.intValue() > 0) {
				query += " JOIN B_SAVED_SET_ITEM ssi ON i.item_id=ssi.item_id WHERE ssi.saved_set_id="
						+ thisSavedSetId.intValue() + " ";
			}

			query += " ORDER BY countAttr DESC";
			// The ordered query is passed to DataAccessHelper, which adds the dialect's row limit
			// for maxCount.
			query = DataAccessHelper.insertTopOrLimitClause(maxCount, query);

			st = conn.prepareStatement(query);
			rs = st.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					// A NULL report value is shown as an empty string.
					String reportAttrVal = rs.getString(1);
					if (rs.wasNull())
						reportAttrVal = "";

					// Count attributes of any other data type keep the default "0" for every row.
					String countAttrValStr = "0";
					// Integer types are read as long; a NULL value leaves "0".
					if (countFA.getDataType().equalsIgnoreCase("BIGINT")
							|| countFA.getDataType().equalsIgnoreCase("INTEGER")
							|| countFA.getDataType().equalsIgnoreCase("SMALLINT")) {
						long countAttrVal = rs.getLong(2);
						if (!rs.wasNull()) {
							countAttrValStr = String.valueOf(countAttrVal);
						}
					} else if (countFA.getDataType().equalsIgnoreCase("CURRENCY")
							|| countFA.getDataType().equalsIgnoreCase("DECIMAL")) {
						// Currency and decimal values are cut to whole numbers by the long cast,
						// which truncates toward zero: 12.9 becomes "12" and -3.7 becomes "-3".
						double dblVal = rs.getDouble(2);
						if (!rs.wasNull()) {
							countAttrValStr = String.valueOf((long) dblVal);

							int decimalPosition = countAttrValStr.indexOf(".");
							if (decimalPosition >= 0) {
								countAttrValStr = countAttrValStr.substring(0,
										decimalPosition);
							}
						}
					} else if (countFA.getDataType().equalsIgnoreCase("DATE")
							|| countFA.getDataType().equalsIgnoreCase("DATETIME")
							|| countFA.getDataType().equalsIgnoreCase("TIMESTAMP")) {
						// Date-like values are formatted as MM/dd/yyyy HH:mm:ss in the server's
						// default time zone, and a NULL value becomes an empty string.
						Date dt = rs.getTimestamp(2);
						if (dt != null) {
							Format formatter = new SimpleDateFormat(
									"MM/dd/yyyy HH:mm:ss");
							countAttrValStr = formatter.format(dt);
						} else {
							countAttrValStr = "";
						}
					}

					ArrayList<String> dataRow = new ArrayList<String>();
					// Each row is [report attribute value, formatted count value].
					dataRow.add(String.valueOf(reportAttrVal));
					dataRow.add(countAttrValStr);

					returnList.add(dataRow);
				}
				rs.close();
			}

			st.close();
			conn.commit();
		} catch (Exception e) {
			// Log the error and throw Exception
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());

			Object[] msgArgs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"admin.facade.error.getUserList", msgArgs, e, bsession);
		} finally {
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

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
		}

		// allow saved item list context for report -- start
		try {
			if (tempSavedSet != null && tempSavedSet.getSavedSetId() != null
					&& tempSavedSet.getSavedSetId().intValue() > 0) {
				SavedSetFacade.getNewInstance().deleteSavedSet(tempSavedSet, bsession);
			}
		} catch (Exception e) {
		}
		// allow saved item list context for report -- end

		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/**
	 * Finds the publication contexts whose XML attribute mappings use the given format attribute,
	 * returning name-to-id pairs plus the total number of such contexts; startRow and endRow
	 * select a page, and 0 for both means all rows up to a configured cap.
	 */
	public CustomSnapshotValueList getListOfTempaltesAttributeUsedIn(BmasterRepository repo, BformatAttr formatAttr, int startRow, int endRow, Bsession bsession)
			throws CatalogException {
		ResultSet rs = null;
		PreparedStatement st = null;
		// This stays empty and is passed as the list's attribute name.
		String formatAttrFname  = "";
 		// The TreeMap orders results by context name, and duplicate names keep only the last id
 		// read.
 		TreeMap<String, Long> resultMap = new TreeMap<String, Long>();
		CustomSnapshotValueList returnList = null;
		
		// The cap comes from configuration with a default of 5000; a non-numeric setting throws
		// NumberFormatException before any query runs.
		int filterMax = Integer.parseInt(getEnvironmentMgr().getConfig(
				"filter.distinct.search.value.limit", "5000"));
		
		// A missing repository or attribute returns null rather than an empty list, and no
		// connection is opened.
		if ( repo == null || formatAttr == null ) return null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.FINE,
					"Enter - repoName: " + repo.getName() + ", AttrName: "
							+ formatAttr.getName());

			String qry  = "";
			// Unpaged mode returns at most filterMax distinct name/id pairs, ordered by name.
			if ( startRow == 0 && endRow == 0){ //no paging info, get all available rows
				qry = (new StringBuilder ( "SELECT DISTINCT top(").append(filterMax).append(") pc.NAME, pc.PUB_CONTEXT_ID ")				
				.append("FROM B_PUB_CONTEXT AS pc INNER JOIN B_PUB_CONTEXT_MAP_REP AS pcmr ON ")
				.append("\tpc.PUB_CONTEXT_ID = pcmr.PUB_CONTEXT_ID INNER JOIN ")
				.append("   B_PUB_XML_ATTR AS pxa ON pcmr.PUB_CONTEXT_MAP_REP_ID = pxa.PUB_CONTEXT_MAP_REP_ID ")
				.append("WHERE     (pxa.FORMAT_ATTR_ID = ?) ORDER BY pc.NAME").toString());			
			}
			else{ //has paging info
				// Paged mode numbers the grouped contexts by name starting at 1 and keeps rows
				// with rowNum between startRow and endRow inclusive, so 1 and 25 return the first
				// 25; the Cnt column is not read.
				qry = new StringBuilder ( "SELECT * FROM (SELECT DISTINCT pc.NAME, pc.PUB_CONTEXT_ID, count(*) as Cnt, row_number() over  (order by pc.name) as rowNum FROM B_PUB_CONTEXT AS pc INNER JOIN B_PUB_CONTEXT_MAP_REP AS pcmr ON \tpc.PUB_CONTEXT_ID = pcmr.PUB_CONTEXT_ID INNER JOIN    B_PUB_XML_ATTR AS pxa ON pcmr.PUB_CONTEXT_MAP_REP_ID = pxa.PUB_CONTEXT_MAP_REP_ID WHERE     (pxa.FORMAT_ATTR_ID = ?) GROUP BY pc.name, pc.PUB_CONTEXT_ID) x WHERE x.rowNum>=").append(startRow).append(" and x.rowNum<=").append(endRow).toString();					
			}
			

			getLogger().log(Level.FINE, "query: " + qry);
			st = conn.prepareStatement(qry);			
			st.setLong(1,formatAttr.getFormatAttrId()); 
			
			rs = st.executeQuery();

			while (rs.next()) {
				String value = rs.getString(1);
				// Rows with a NULL name are skipped, as are rows with a NULL id.
				if (rs.wasNull())
					value = null;
				
				long lvalue = rs.getLong(2);
				if (!rs.wasNull() && value != null) {						
					resultMap.put(value, new Long (lvalue ));
				}
			}
			
			rs.close();
			st.close();
			
			//query to get total number of object using the format attribute 
			qry = "select count(*) from (SELECT DISTINCT pc.NAME, pc.PUB_CONTEXT_ID FROM B_PUB_CONTEXT AS pc INNER JOIN B_PUB_CONTEXT_MAP_REP AS pcmr ON \tpc.PUB_CONTEXT_ID = pcmr.PUB_CONTEXT_ID INNER JOIN    B_PUB_XML_ATTR AS pxa ON pcmr.PUB_CONTEXT_MAP_REP_ID = pxa.PUB_CONTEXT_MAP_REP_ID WHERE     (pxa.FORMAT_ATTR_ID = ?)) x";	
			
			getLogger().log(Level.FINE, "count query: " + qry);
			// The count query repeats the same joins and filter without paging or the cap, so
			// totalCount can exceed the number of rows returned.
			st = conn.prepareStatement(qry);			
			st.setLong(1,formatAttr.getFormatAttrId()); 
			
			rs = st.executeQuery();
			
			// Stays 0 if the count query returns no row.
			int totalCount = 0;
			while (rs.next()){
				totalCount = rs.getInt(1);				
			}
			
			rs.close();
			st.close();
			
			// The map is already sorted by name when it is wrapped, and the total is set
			// separately.
			returnList = new CustomSnapshotValueList(formatAttrFname, resultMap);
			returnList.setTotalCount(totalCount);			

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// The attribute name is the only message argument; formatAttr is known to be non-null
			// here because of the early return.
			Object[] msgArgs = { formatAttr.getName() };
			throw new CatalogException(AUDIT_COMPONENT,
					"repository.data.facade.error.getItem", msgArgs, e, bsession);
		} finally {
			// Unlike the report methods above, close failures in this cleanup are logged instead
			// of ignored or rethrown.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				getLogger()
						.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ex) {
				getLogger()
						.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}

	/**
	 * Counts the attributes in the search configuration, giving 0 when the configuration or its
	 * attribute set is null.
	 */
	private static int getSearchAttrCount(BtextSearchConfig tsc) {
		int retValue = 0;
		
		if (tsc != null && tsc.getBtextSearchConfigAttrs() != null) {
			retValue = tsc.getBtextSearchConfigAttrs().size();
		}
		
		return retValue;
	}
	
	// item attributes have attribute name in key
	private static int getItemSearchAttrCount(CustomRepositoryItem cri, BtextSearchConfig tsc) {
		// Counts how many of the configuration's attributes have an item value equal, ignoring
		// case, to that attribute's default value. With defaults "Red" for F_5 and "Large" for
		// F_9, an item with F_5 "red" and F_9 "Small" scores 1.
		int retValue = 0;
		
		if (cri != null && tsc != null && tsc.getBtextSearchConfigAttrs() != null) {
			HashMap<String, CustomFormatAttrValue> itemMap = cri.getItemMap();
			
			Iterator<BtextSearchConfigAttr> tscIter = tsc.getBtextSearchConfigAttrs().iterator();
			while (tscIter.hasNext()) {
				BtextSearchConfigAttr tsca = tscIter.next();
				// Item values are looked up by the key F_ plus the format attribute id.
				String fName = "F_" + tsca.getBformatAttr().getFormatAttrId().intValue();
				CustomFormatAttrValue cfav = itemMap.get(fName);
				// Attributes missing from the item, or whose value is null, do not count.
				if (cfav != null && cfav.getValue() != null && cfav.getValue().equalsIgnoreCase(tsca.getDefaultValue())) {
					retValue += 1;
				}
			}
		}
		else {
			// A missing item, configuration or attribute set scores 0.
			return retValue;
		}

		return retValue;
	}

	/**
	 * Runs the search configuration as a paged item query and wraps every matching item with its
	 * count of default-value matches, sorted with the most matches first.
	 */
	public ArrayList<CustomRepoItemSummary> getItemSummaryCountReport(long repostoryId,
				BtextSearchConfig tsc, BuserPreference userPref, Bsession bsession) throws Exception {
		// returnList can still be empty list, not null
		ArrayList<CustomRepoItemSummary> returnList = new ArrayList<CustomRepoItemSummary>();

		// if the search configuration has no attributes
		// return blank list - no need to do any more processing
		int searchAttrCount = getSearchAttrCount(tsc);
		// A configuration with no attributes, or a null configuration, returns an empty list
		// without touching the repository.
		if (searchAttrCount == 0) {
			return returnList;
		}

		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
				new Long(repostoryId), bsession);
		// The catalog is resolved from the repository's profile and passed to every item list
		// call.
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mro.getMasterRepository().getBprofile(), bsession);
		Long profileId = mro.getMasterRepository().getBprofile().getProfileId();
		
		// always include dynamic attributes
		boolean includeAllDynAttr = true;
		
		BsavedSet savedSet = null;
		BtextSearchConfig lsc = null;
		BtextSearchConfig ssc = null;
		boolean doTextMarkUp = false;
		SearchCriteria singleFilter = null;
		SortCriteria singleSort = null;
		
		// Only the first call asks for the total row count (1); later batch calls pass 0 and rely
		// on the total from this first call.
		int getTotalInd = 1;
		int startRow = 1;
		// The first window covers rows 1 to 200.
		int endRow = 200;
		
		int totalItems = 0;

		HashMap<Long, AttrSecurityObject> attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap
				(mro.getMasterRepository().getRepositoryId(), 0, bsession);
		
		// An empty attribute security map is replaced with null before it is passed to
		// getUserItemList.
		if (attrSecurityMap != null && attrSecurityMap.size() == 0) {
			attrSecurityMap = null;
		}

		List<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
		// The one configuration is wrapped in a list because getUserItemList accepts several.
		tscList.add(tsc);
		
		CustomRepositoryItemList criList = repositoryDataFacade.getUserItemList(mro, baseCatalog, profileId, userPref,
				includeAllDynAttr, savedSet, 
				null, tscList, lsc, ssc, 
				doTextMarkUp, singleFilter, singleSort, getTotalInd,
				startRow, endRow, attrSecurityMap, bsession, false);
		
		// Items are read only when the first call reports a positive total; getTotalRows is
		// assumed non-null on a non-null list.
		if (criList != null && criList.getTotalRows().intValue() > 0) {
			getLogger().log(Level.INFO, "Enter");
			
			Iterator<?> iter;
			totalItems = criList.getTotalRows().intValue();
			iter = criList.getItems().iterator();
			while (iter.hasNext()) {
				CustomRepositoryItem cri = (CustomRepositoryItem) iter.next();

				int thisSearchAttrCount = getItemSearchAttrCount(cri, tsc);
				CustomRepoItemSummary cris = new CustomRepoItemSummary(cri, thisSearchAttrCount);
				returnList.add(cris);				
			}
			
			// after the first fetch of 200 rows, fetch the rest in batches
			if (totalItems > 200) {
				// Later windows start one past the previous end and reach 200 further. With 450
				// items the windows are 1-200, 201-401 and 402-602, and the loop stops when
				// startRow reaches 603.
				startRow = (endRow + 1);
				endRow = (startRow + 200);

				// A null batch ends the loop early; an empty batch only advances the window.
				while (criList != null &&
						startRow <= totalItems) {
					
					criList = repositoryDataFacade.getUserItemList(mro, baseCatalog, profileId, userPref,
							includeAllDynAttr, savedSet, 
							null, tscList, lsc, ssc, 
							doTextMarkUp, singleFilter, singleSort, 0,
							startRow, endRow, attrSecurityMap, bsession, false);
					
					// now add to the list
					if (criList != null && criList.getItems() != null && criList.getItems().size() > 0) {
						getLogger().log(Level.INFO, "Enter next batch of items");
						
						iter = criList.getItems().iterator();
						while (iter.hasNext()) {
							CustomRepositoryItem cri = (CustomRepositoryItem) iter.next();
							
							int thisSearchAttrCount = getItemSearchAttrCount(cri, tsc);
							CustomRepoItemSummary cris = new CustomRepoItemSummary(cri, thisSearchAttrCount);
							returnList.add(cris);				
						}
					}
					// The window advances whether or not the batch returned items, so the loop
					// always ends once startRow passes totalItems.
					startRow = (endRow + 1);
					endRow = (startRow + 200);
				}
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		
		if (returnList != null) {
			// Collections.sort is stable, so items with the same match count keep the order in
			// which they were fetched.
			Collections.sort(returnList, new Comparator<CustomRepoItemSummary>() {
				// compare CustomRepoItemSummary objects in returnList based on countOfSearchAttrValuesFound
				@Override
				public int compare(CustomRepoItemSummary o1, CustomRepoItemSummary o2) {
					// A null element is ordered as if it had zero matches.
					int num1 = (o1 == null) ? 0 : o1.getCountOfSearchAttrValuesFound();
					int num2 = (o2 == null) ? 0 : o2.getCountOfSearchAttrValuesFound();
					
					// Subtracting the first count from the second sorts in descending order;
					// counts are bounded by the number of search attributes, so the difference
					// cannot overflow.
					return (num2 - num1);
				}
			});        
		}

		return returnList;
	}
}
