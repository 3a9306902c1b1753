/*
 * Reads, stores, deletes, exports and imports user preferences for repositories, together with
 * their display attributes, sort attributes, repository filters, linked attribute groups and
 * levels. Reads take one of two paths. Some use Hibernate through DataAccessHelper.executeQuery.
 * Others use plain JDBC on the B_USER_PREFERENCE tables and map each column onto a setter by hand.
 * Writes run in a Hibernate transaction that deletes the stored child rows and inserts the
 * supplied collections; for users other than system users, read permission on each attribute is
 * checked against SecurityFacade maps. Every public method opens its own CustomHibernateSession
 * and/or CustomDbConnection, releases it with closeIfLocal in finally, and wraps failures in
 * CatalogException under a message code. Export writes a loaded preference as XML, and import
 * reads that XML back, resolves the names to objects and stores the result.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPrefLinkAttrGroup;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.model.extensions.FilterNameObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.UserPrefDisplayAttrXmlObj;
import com.mitevan.epim.shared.model.extensions.UserPrefLinkAttrGroupXmlObj;
import com.mitevan.epim.shared.model.extensions.UserPrefSortAttrXmlObj;
import com.mitevan.epim.shared.model.extensions.UserPrefXmlObj;
import com.mitevan.epim.shared.model.extensions.UserPreferenceNameObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class UserPreferenceFacade extends BaseFacade
{
	/**
	 * Hibernate factory used by every method that opens a CustomHibernateSession. It is set in the
	 * constructor; if DataAccessManager.getFactory throws, the exception is swallowed and the
	 * field stays null.
	 */
	private SessionFactory factory;
	/**
	 * Component key passed to CatalogException by getUserPreferenceList; the other methods pass
	 * the same literal "userPreference.facade" directly.
	 */
	private final static String AUDIT_COMPONENT = "userPreference.facade";
	// Couple of Private Instances
	private static UserPreferenceFacade instance_ = new UserPreferenceFacade();
	/**
	 * Static fields initialize in textual order, so instance_ is constructed before fmtAttrManager
	 * and af_ are assigned; the constructor touches neither, so this order does not matter.
	 * getUserPreference(Long, boolean, Bsession) declares a local with the same name that shadows
	 * this field.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * Shared AdminFacade that the JDBC list readers use to load the Buser owning each preference
	 * row.
	 */
	private static AdminFacade af_ = AdminFacade.getNewInstance();

	/**
	 * Private, so instances come only from getInstance or getNewInstance.
	 */
	private UserPreferenceFacade()
	{
		try
		{
			factory = DataAccessManager.getFactory();
		}
		catch (Exception e)
		{

		}
	}
	/**
	 * Returns the one eagerly created shared instance; every caller gets the same object and the
	 * same factory.
	 */
	public static UserPreferenceFacade getInstance()
	{
		return instance_;
	}

	/**
	 * Builds a separate instance that performs its own factory lookup; the class keeps no per-call
	 * state in its fields, so it behaves like the shared one.
	 */
	public static UserPreferenceFacade getNewInstance()
	{
		return new UserPreferenceFacade();
	}

	/*
	 * BEGIN: getUserPreferenceList
	 */
	public List<BuserPreference> getUserPreferenceList(Long userId, Long groupId,
			Long masterRepositoryId, Bsession bsession) throws CatalogException
	{
		// Reads preferences through Hibernate, filtered by whichever of userId and
		// masterRepositoryId are non-null and ordered by name. With both null, no criteria are
		// added and the query is unrestricted. groupId takes no part in the query; it only
		// replaces userId as the first message argument when an error is reported.
		List<BuserPreference> userPreferenceList = new ArrayList<BuserPreference>();
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger()
					.log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(
							" groupId: ").append(groupId).append(" masterRepositoryId: ").append(
							masterRepositoryId).toString());
			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			// Each non-null argument adds one equality criterion on a property path of
			// BuserPreference.
			if (userId != null)
			{
				SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			}
			if (masterRepositoryId != null)
			{
				SearchCriteria mySearchCriteria = new SearchCriteria(
						"bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
				searchCriteria.add(mySearchCriteria);
			}
			// Populate a list of sort criteria objects
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			// Results come back sorted on the preference's name property.
			SortCriteria mySortCriteria = new SortCriteria("name");
			sortCriteria.add(mySortCriteria);
			userPreferenceList = DataAccessHelper.executeQuery(bsession, session,
					new BuserPreference(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			// Message arguments default to {userId, masterRepositoryId}; a non-null groupId
			// overwrites the first slot.
			Object[] vargs =
			{ userId, masterRepositoryId };
			if (groupId != null)
			{
				vargs[0] = groupId;
			}
			throw new CatalogException(UserPreferenceFacade.AUDIT_COMPONENT,
					"userPreference.facade.error.getUserPreferenceList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					// The session is released in finally, so this happens on both the normal and
					// the error path.
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				// A failure while releasing is wrapped as well. An exception thrown from finally
				// replaces any exception already leaving the try block, so when both fail the
				// caller sees this one.
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userId, masterRepositoryId };
				if (groupId != null)
				{
					vargs[0] = groupId;
				}
				throw new CatalogException(UserPreferenceFacade.AUDIT_COMPONENT,
						"userPreference.facade.error.getUserPreferenceList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userPreferenceList;
	}

	/*
	 * END: getUserPreferenceList
	 */

	/*
	 * BEGIN: getUserPreferenceList for repo
	 */
	public List<BuserPreference> getRepoUserPrefList(Long masterRepositoryId,
			Long customerRepositoryId, Bsession bsession) throws CatalogException
	{
		// Reads preferences with plain JDBC instead of Hibernate. The rows visible to the session
		// user are their own plus every global one, optionally narrowed to a master repository or,
		// failing that, a customer repository. Each row is mapped by hand onto a new
		// BuserPreference; display, sort and filter children are not loaded.
		List<BuserPreference> userPreferenceList = new ArrayList<BuserPreference>();
		// The session user must be present, because its id is bound into the query and compared
		// with each row's owner.
		Long userId = bsession.getBuser().getUserId();

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userId: ").append(userId).append(
							" masterRepositoryId: ").append(masterRepositoryId).append(
							" customerRepositoryId: ").append(customerRepositoryId).toString());
			// repId is the repository actually filtered on. The master id wins when both are
			// given, the customer id is used only when the master id is null, and with both null
			// the query has no repository clause.
			Long repId = null;
			StringBuffer sql = new StringBuffer("SELECT * from B_USER_PREFERENCE WHERE ");
			if (masterRepositoryId != null)
			{
				repId = masterRepositoryId;
				sql.append("MASTER_REPOSITORY_ID = ? AND ");
			}
			else if (customerRepositoryId != null)
			{
				repId = customerRepositoryId;
				sql.append("CUSTOMER_REPOSITORY_ID = ? AND ");
			}
			// Example: masterRepositoryId 5 and session user 7 give "SELECT * from
			// B_USER_PREFERENCE WHERE MASTER_REPOSITORY_ID = ? AND (USER_ID = ? OR GLOBAL_IND = 1)
			// ", with 5 bound first and 7 second.
			sql.append("(USER_ID = ? OR GLOBAL_IND = 1) ");
			String qry = sql.toString();
			// idx is the next placeholder position. It moves past the repository placeholder only
			// when one was appended, so the user id lands on position 1 or 2.
			int idx = 1;
			st = conn.prepareStatement(qry);
			if (repId != null)
			{
				st.setLong(idx++, repId);
			}
			st.setLong(idx, userId);
			// The repository is loaded once for repId, and the same object is attached to every
			// row below.
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repId,
					bsession);

			rs = st.executeQuery();
			while (rs.next())
			{
				BuserPreference userPref = new BuserPreference();
				// JDBC getInt returns 0 for SQL NULL. Each wasNull test therefore tells a stored
				// value from a missing one, and a NULL column leaves the matching Long property
				// null.
				int uId = rs.getInt("USER_ID");
				if (!rs.wasNull())
				{
					// A row owned by the session user reuses the session's Buser. Because of the
					// query, rows of other owners can only be global preferences; their owners are
					// loaded through af_ without detail. A NULL owner leaves the user unset.
					userPref.setBuser(uId == userId.intValue() ? bsession.getBuser() : af_.getUser(
							new Long(uId), false, bsession));
				}
				userPref.setBmasterRepository(masterRep);
				userPref.setName(rs.getString("NAME"));
				userPref.setDescription(rs.getString("DESCRIPTION"));
				int typeCode = rs.getInt("TYPE_CODE");
				if (!rs.wasNull())
				{
					userPref.setTypeCode(new Long(typeCode));
				}
				userPref.setUserPreferenceId(new Long(rs.getInt("USER_PREFERENCE_ID")));
				int favPrefInd = rs.getInt("FAVORITE_PREFERENCE_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoritePreferenceInd(new Long(favPrefInd));
				}
				int rpp = rs.getInt("ROWS_PER_PAGE");
				if (!rs.wasNull())
				{
					userPref.setRowsPerPage(new Long(rpp));
				}
				int globalInd = rs.getInt("GLOBAL_IND");
				if (!rs.wasNull())
				{
					userPref.setGlobalInd(new Long(globalInd));
				}
				int validInd = rs.getInt("VALID_IND");
				if (!rs.wasNull())
				{
					userPref.setValidInd(new Long(validInd));
				}
				int favDEInd = rs.getInt("FAVORITE_DETAILED_EDITOR_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoriteDetailedEditorInd(new Long(favDEInd));
				}
				// User Preference Grid Properties
				userPref.setPagerRowsPerPage(rs.getString("PAGER_ROWS_PER_PAGE"));
				int displayImageInd = rs.getInt("DISPLAY_IMAGE_IND");
				if (!rs.wasNull())
				{
					userPref.setDisplayImageInd(new Long(displayImageInd));
				}
				int imageSize = rs.getInt("IMAGE_SIZE");
				if (!rs.wasNull())
				{
					userPref.setImageSize(new Long(imageSize));
				}
				int wwInd = rs.getInt("WORD_WRAP_IND");
				if (!rs.wasNull())
				{
					userPref.setWordWrapInd(new Long(wwInd));
				}
				// Text columns such as ALL_LANGUAGES are copied as they are; getString already
				// returns null for SQL NULL.
				userPref.setAllLanguages(rs.getString("ALL_LANGUAGES"));

				long codesetDescriptionInd = rs.getLong("CODESET_DESCRIPTION_IND");
				if (!rs.wasNull())
				{
					userPref.setCodesetDescriptionInd(codesetDescriptionInd);
				}

				userPreferenceList.add(userPref);
			}
			// Closing here and again in finally is harmless, because JDBC close on an already
			// closed statement or result set has no effect.
			rs.close();
			st.close();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			// The error message carries userId and a repository id; a non-null
			// customerRepositoryId replaces masterRepositoryId in the second slot.
			Object[] vargs =
			{ userId, masterRepositoryId };
			if (customerRepositoryId != null)
			{
				vargs[1] = customerRepositoryId;
			}
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getRepoUserPrefList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				// Each JDBC resource is closed in its own try, so a failure closing one still lets
				// the others close; these close errors are ignored.
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (customConnection != null)
				{
					// Only a failure to release the connection is turned into a CatalogException
					// here.
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userId, masterRepositoryId };
				if (customerRepositoryId != null)
				{
					vargs[1] = customerRepositoryId;
				}
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getRepoUserPrefList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userPreferenceList;
	}

	/*
	 * END: getUserPreferenceList for repo
	 */

	/*
	 * BEGIN: getUserPreference
	 */
	public BuserPreference getUserPreference(Long userPreferenceId, Bsession bsession)
			throws CatalogException
	{
		// Default overload: loads the preference together with its display, sort and linked-group
		// children.
		return getUserPreference(userPreferenceId, true, bsession);
	}

	public BuserPreference getUserPreference(Long userPreferenceId, boolean getDetail,
			Bsession bsession) throws CatalogException
	{
		// Builds one preference from B_USER_PREFERENCE by id over JDBC and resolves its owner and
		// repository through other facades. With getDetail it then reads the three child tables
		// and keeps only the display and sort attributes the session user may read; system users
		// see all of them. Returns null for a null id or when no row matches.
		BuserPreference userPref = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		// The null check comes before the connection is opened, so a null id causes no database
		// work.
		if (userPreferenceId == null)
		{
			return null;
		}
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			getLogger()
					.log(Level.INFO,
							new StringBuilder("Enter - userPreferenceId: ").append(
									userPreferenceId).toString());
			boolean systemUser = false;
			// System users bypass every attribute-security test in the detail section below.
			if (DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				systemUser = true;
			}
			AdminFacade adminFacade = AdminFacade.getInstance();
			List<BuserPreference> userPreferenceList = new ArrayList<BuserPreference>();
			StringBuffer sql = new StringBuffer(
					"SELECT * from B_USER_PREFERENCE WHERE USER_PREFERENCE_ID="
							+ userPreferenceId.intValue());
			st = conn.prepareStatement(sql.toString());
			rs = st.executeQuery();
			// Only the first row is used. If there is none, userPref stays null, the detail block
			// is skipped and null is returned.
			if (rs.next())
			{
				userPref = new BuserPreference();
				int uId = rs.getInt("USER_ID");
				// A USER_ID of zero, which is also what getInt returns for NULL, leaves the owner
				// unset. The user is taken from DataCacheManager first and is loaded through
				// AdminFacade without detail only on a cache miss.
				if (uId > 0)
				{
					Buser user = DataCacheManager.getUser(new Long(uId));
					if (user == null)
					{
						// not in the cache, load it
						user = adminFacade.getUser(new Long(uId), false, bsession);
					}
					userPref.setBuser(user);
				}
				// The full repository object is loaded through RepositoryFacade and its embedded
				// BmasterRepository is attached; an id of zero leaves the repository unset.
				int mrId = rs.getInt("MASTER_REPOSITORY_ID");
				if (mrId > 0)
				{
					RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
					MasterRepositoryObject mro = repositoryFacade.getMasterRepository(new Long(
							mrId), bsession);
					userPref.setBmasterRepository(mro.getMasterRepository());
				}
				userPref.setName(rs.getString("NAME"));
				userPref.setDescription(rs.getString("DESCRIPTION"));
				int typeCode = rs.getInt("TYPE_CODE");
				if (!rs.wasNull())
				{
					userPref.setTypeCode(new Long(typeCode));
				}
				userPref.setUserPreferenceId(new Long(rs.getInt("USER_PREFERENCE_ID")));
				int favPrefInd = rs.getInt("FAVORITE_PREFERENCE_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoritePreferenceInd(new Long(favPrefInd));
				}
				int rpp = rs.getInt("ROWS_PER_PAGE");
				if (!rs.wasNull())
				{
					userPref.setRowsPerPage(new Long(rpp));
				}
				int globalInd = rs.getInt("GLOBAL_IND");
				if (!rs.wasNull())
				{
					userPref.setGlobalInd(new Long(globalInd));
				}
				// This reader also maps GRID_VIEW_TYPE, IMAGE_VARIANT and the link-display
				// indicators, which getRepoUserPrefList does not read.
				int gridViewType = rs.getInt("GRID_VIEW_TYPE");
				if (!rs.wasNull())
				{
					userPref.setGridViewType(new Long(gridViewType));
				}
				int validInd = rs.getInt("VALID_IND");
				if (!rs.wasNull())
				{
					userPref.setValidInd(new Long(validInd));
				}
				int favDEInd = rs.getInt("FAVORITE_DETAILED_EDITOR_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoriteDetailedEditorInd(new Long(favDEInd));
				}
				// User Preference Grid Properties
				userPref.setPagerRowsPerPage(rs.getString("PAGER_ROWS_PER_PAGE"));
				int displayImageInd = rs.getInt("DISPLAY_IMAGE_IND");
				if (!rs.wasNull())
				{
					userPref.setDisplayImageInd(new Long(displayImageInd));
				}
				int imageSize = rs.getInt("IMAGE_SIZE");
				if (!rs.wasNull())
				{
					userPref.setImageSize(new Long(imageSize));
				}
				int wwInd = rs.getInt("WORD_WRAP_IND");
				if (!rs.wasNull())
				{
					userPref.setWordWrapInd(new Long(wwInd));
				}
				// User Preference Image Variant
				String imageVariant = rs.getString("IMAGE_VARIANT");
				if (!rs.wasNull())
				{
					userPref.setImageVariant(imageVariant);
				}
				// User Preference Display Link Attribute-Values.
				long rlInd = rs.getLong("DISPLAY_LINK_REL_ID");
				if (!rs.wasNull())
				{
					userPref.setDisplayLinkRelId(new Long(rlInd));
				}
				long dispInd = rs.getLong("LINKED_ATTR_DISPLAY_IND");
				if (!rs.wasNull())
				{
					userPref.setLinkedAttrDisplayInd(new Long(dispInd));
				}
				long acaInd = rs.getLong("ADD_CATEGORY_ATTRIBUTES_IND");
				if (!rs.wasNull())
				{
					userPref.setAddCategoryAttributesInd(new Long(acaInd));
				}
				userPref.setAllLanguages(rs.getString("ALL_LANGUAGES"));
				userPreferenceList.add(userPref);

				long codesetDescriptionInd = rs.getLong("CODESET_DESCRIPTION_IND");
				if (!rs.wasNull())
				{
					userPref.setCodesetDescriptionInd(codesetDescriptionInd);
				}
			}
			// The statement and result set are closed before they are reassigned for each child
			// query; the finally block only sees the last pair.
			rs.close();
			st.close();

			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
			// The detail section needs a found row and getDetail set to true. For non-system users
			// it reads the preference's repository to get the security map, so
			// MASTER_REPOSITORY_ID must then be set.
			if (userPref != null && getDetail)
			{
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				// For non-system users the map holds the per-attribute security of the
				// preference's repository, fetched with type argument 0. For system users it stays
				// empty, and the systemUser flag short-circuits every lookup.
				if (!systemUser)
				{
					attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
							userPref.getBmasterRepository().getMasterRepositoryId(), 0, bsession);
				}
				// Caches one security map per linked repository id, so each linked repository is
				// queried at most once per call.
				HashMap<Long, HashMap<Long, AttrSecurityObject>> linkedRepoSecurityMap = new HashMap<Long, HashMap<Long, AttrSecurityObject>>();
				List<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
				FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
				String daSql = "SELECT * FROM B_USER_PREF_DISPLAY_ATTR WHERE USER_PREFERENCE_ID="
						+ userPreferenceId.intValue();

				st = conn.prepareStatement(daSql);
				rs = st.executeQuery();
				while (rs.next())
				{
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setUserPrefDisplayAttrId(new Long(rs.getInt("USER_PREF_DISPLAY_ATTR_ID")));
					upda.setBuserPreference(userPref);
					// Positive FORMAT_ATTR_ID values are resolved through FmtAttrManager; zero or
					// NULL leaves BformatAttr unset at this point.
					int faId = rs.getInt("FORMAT_ATTR_ID");
					if (faId > 0)
					{
						BformatAttr attr = fmtAttrManager.getFormatAttrObj(new Long(faId));
						upda.setBformatAttr(attr);
					}
					upda.setSeqNum(new Long(rs.getInt("SEQ_NUM")));
					int dw = rs.getInt("DISPLAY_WIDTH");
					if (!rs.wasNull())
					{
						upda.setDisplayWidth(new Long(dw));
					}
					int ai = rs.getInt("ALIGNMENT_IND");
					if (!rs.wasNull())
					{
						upda.setAlignmentInd(new Long(ai));
					}
					int isc = rs.getInt("ITEM_STATE_COLUMN");
					if (!rs.wasNull())
					{
						upda.setItemStateColumn(new Long(isc));
					}
					// Link relationships are loaded without detail (false). They later route an
					// attribute that is unreadable here to its linked repository's security.
					int lrId = rs.getInt("LINK_RELATIONSHIP_ID");
					if (lrId > 0)
					{
						BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(new Long(
								lrId), false, bsession);
						upda.setBlinkRelationship(lr);
					}

					// Only a positive LANGUAGE_ID attaches a language.
					int langId = rs.getInt("LANGUAGE_ID");
					if (langId > 0)
					{
						Blanguage lang = adminFacade.getLanguage(new Long(langId), bsession);
						upda.setBlanguage(lang);
					}
					userPrefDisplayAttrList.add(upda);
				}
				rs.close();
				st.close();
				Set<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = userPrefDisplayAttrList
						.iterator();
				// The kept set is built in one pass; an attribute is kept when any of the rules
				// below allows it.
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator.next();
					// Attributes attached to a level are left out of the preference's own display
					// set.
					if (userPrefDisplayAttr.getBuserPrefLevel() == null)
					{
						// Item-state columns (negative ITEM_STATE_COLUMN) receive a synthetic
						// BformatAttr in this call, so the security lookup below may find no entry
						// for them.
						userPrefDisplayAttr = this.setBformatAttrForDisplayAttr(userPrefDisplayAttr);

						AttrSecurityObject securityObj = null;
						if (userPrefDisplayAttr.getBformatAttr() != null)
						{
							securityObj = attrSecurityMap.get(userPrefDisplayAttr.getBformatAttr()
									.getFormatAttrId());
						}
						// Example: a non-system user, attribute 42 not readable in this
						// repository's map, no item-state column, but linked through a
						// relationship to repository 9. The map for 9 is fetched once and cached,
						// and the attribute is kept when entry 42 there allows reading. Attributes
						// that match none of the branches are dropped silently.
						if (systemUser || (securityObj != null && securityObj.getCanRead()))
						{
							userPrefDisplayAttrSet.add(userPrefDisplayAttr);
						}
						else if (userPrefDisplayAttr.getItemStateColumn() != null
								&& userPrefDisplayAttr.getItemStateColumn().intValue() < 0)
						{
							userPrefDisplayAttrSet.add(userPrefDisplayAttr);
						}
						else if (!systemUser && securityObj == null
								&& userPrefDisplayAttr.getBlinkRelationship() != null)
						{
							// this is a linked repository attr
							// check security of the linked repository
							Long linkedRepoId = userPrefDisplayAttr.getBlinkRelationship()
									.getBmasterRepository().getMasterRepositoryId();
							HashMap<Long, AttrSecurityObject> linkedAttrSecMap = linkedRepoSecurityMap
									.get(linkedRepoId);
							if (linkedAttrSecMap == null)
							{
								linkedAttrSecMap = SecurityFacade.getInstance()
										.getAttrSecurityMap(linkedRepoId, 0, bsession);
								linkedRepoSecurityMap.put(linkedRepoId, linkedAttrSecMap);
							}
							// On this branch BformatAttr must be set, because its id is the key
							// into the linked repository's map.
							securityObj = linkedAttrSecMap.get(userPrefDisplayAttr.getBformatAttr()
									.getFormatAttrId());
							if (securityObj != null && securityObj.getCanRead())
							{
								userPrefDisplayAttrSet.add(userPrefDisplayAttr);
							}
						}
					}
				}
				// A HashSet keeps no order; the seqNum read from each row is what carries column
				// position.
				userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);

				List<BuserPrefSortAttr> userPrefSortAttrList = new ArrayList<BuserPrefSortAttr>();
				String dsSql = "SELECT * FROM B_USER_PREF_SORT_ATTR WHERE USER_PREFERENCE_ID="
						+ userPreferenceId.intValue();

				st = conn.prepareStatement(dsSql);
				rs = st.executeQuery();
				while (rs.next())
				{
					BuserPrefSortAttr upsa = new BuserPrefSortAttr();
					upsa.setUserPrefSortAttrId(new Long(rs.getInt("USER_PREF_SORT_ATTR_ID")));
					upsa.setBuserPreference(userPref);
					int faId = rs.getInt("FORMAT_ATTR_ID");
					if (faId > 0)
					{
						BformatAttr attr = fmtAttrManager.getFormatAttrObj(new Long(faId));
						upsa.setBformatAttr(attr);
					}
					upsa.setSeqNum(new Long(rs.getInt("SEQ_NUM")));
					upsa.setAscDescCode(rs.getString("ASC_DESC_CODE"));
					int isc = rs.getInt("ITEM_STATE_COLUMN");
					if (!rs.wasNull())
					{
						upsa.setItemStateColumn(new Long(isc));
					}
					int lrId = rs.getInt("LINK_RELATIONSHIP_ID");
					if (lrId > 0)
					{
						BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(new Long(
								lrId), false, bsession);
						upsa.setBlinkRelationship(lr);
					}
					userPrefSortAttrList.add(upsa);
				}
				rs.close();
				st.close();

				// Sort attributes follow a different rule from display attributes. Item-state
				// sorts are always kept, entries without a positive format attribute id are
				// dropped, and the rest need read permission unless the user is a system user.
				Set<BuserPrefSortAttr> userPrefSortAttrSet = new HashSet<BuserPrefSortAttr>();
				if (userPrefSortAttrList.size() > 0)
				{
					Iterator<BuserPrefSortAttr> userPrefSortAttrIterator = userPrefSortAttrList
							.iterator();
					while (userPrefSortAttrIterator.hasNext())
					{
						BuserPrefSortAttr userPrefSortAttr = userPrefSortAttrIterator.next();
						if (userPrefSortAttr.getItemStateColumn() != null
								&& userPrefSortAttr.getItemStateColumn() < 0)
						{
							// Example: ITEM_STATE_COLUMN -3 yields a BformatAttr with id -3 and
							// the name and data type that EPIMUtility reports for -3.
							BformatAttr fa = new BformatAttr();
							fa.setFormatAttrId(userPrefSortAttr.getItemStateColumn());
							fa.setName(EPIMUtility.getItemStateName(userPrefSortAttr
									.getItemStateColumn().intValue()));
							fa.setDataType(EPIMUtility.getItemStateDataType(userPrefSortAttr
									.getItemStateColumn().intValue()));
							userPrefSortAttr.setBformatAttr(fa);
							userPrefSortAttrSet.add(userPrefSortAttr);
							continue;
						}
						// An entry reaches this test without a BformatAttr when FORMAT_ATTR_ID was
						// zero or NULL and the row is not an item-state column; such rows are
						// dropped.
						if (userPrefSortAttr.getBformatAttr() == null
								|| userPrefSortAttr.getBformatAttr().getFormatAttrId() == null
								|| userPrefSortAttr.getBformatAttr().getFormatAttrId() <= 0)
						{
							continue;
						}
						AttrSecurityObject securityObj = attrSecurityMap.get(userPrefSortAttr
								.getBformatAttr().getFormatAttrId());
						if (systemUser || (securityObj != null && securityObj.getCanRead()))
						{
							userPrefSortAttrSet.add(userPrefSortAttr);
						}
					}
				}
				userPref.setBuserPrefSortAttrs(userPrefSortAttrSet);
				/** Get User Preference Linked Attribute Group Assignments. */
				Set<BuserPrefLinkAttrGroup> userPrefLinkGroupList = new HashSet<BuserPrefLinkAttrGroup>();
				String linkGroupSql = "SELECT * FROM B_USER_PREF_LINK_ATTR_GROUP WHERE USER_PREFERENCE_ID="
						+ userPreferenceId.intValue();

				st = conn.prepareStatement(linkGroupSql);
				rs = st.executeQuery();
				// Linked attribute groups have no security filter; every row is kept, with or
				// without its group.
				ProfileFacade profileFacade = ProfileFacade.getInstance();
				while (rs.next())
				{
					BuserPrefLinkAttrGroup upda = new BuserPrefLinkAttrGroup();

					upda.setUserPrefLinkAttrGroupId(new Long(rs
							.getInt("USER_PREF_LINK_ATTR_GROUP_ID")));
					upda.setBuserPreference(userPref);
					// ATTR_GROUP_ID is read as a long; only positive ids are looked up.
					long groupId = rs.getLong("ATTR_GROUP_ID");
					if (groupId > 0)
					{
						try
						{
							BattrGroup attr = profileFacade.getAttrGroup(new Long(groupId),
									bsession);
							upda.setBattrGroup(attr);
						}
						catch (Exception e)
						{
							// the attribute group could not be found; keep the entry without it
						}
					}
					userPrefLinkGroupList.add(upda);
				}
				rs.close();
				st.close();

				userPref.setBuserPrefLinkAttrGroups(userPrefLinkGroupList);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one raised inside another facade, is wrapped with the id as
			// message argument; nothing partly built is returned.
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ userPreferenceId };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userPreferenceId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userPref;
	}

	public BuserPreference getUserPreference(String attrName, String uuid, Bsession bsession)
			throws Exception
	{
		// Looks up one preference by name through DataAccessHelper.locateObject, which also
		// receives uuid. Any failure, including a failure releasing the session, is logged and
		// null is returned instead of an exception.
		BuserPreference retObj = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - ").append(attrName).toString());

			// The search map pairs the mapped property "name" with the value wrapped in a
			// CustomValueObject.
			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			CustomValueObject cvo = new CustomValueObject(attrName);
			searchMap.put("name", cvo);
			retObj = (BuserPreference) DataAccessHelper.locateObject(new BuserPreference(),
					searchMap, uuid, bsession, session);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return retObj;
	}

	public List<BuserPrefLevel> getUserPreferenceLevelList(Long userPreferenceId, Bsession bsession)
			throws CatalogException
	{
		// Loads the levels of a preference through Hibernate and fills each level's display
		// attributes, resolved with setBformatAttrForDisplayAttr. A null or non-positive id
		// returns a new empty list without opening a session.
		List<BuserPrefLevel> userPrefLevelList = null;
		CustomHibernateSession chSession = null;
		if (userPreferenceId == null || userPreferenceId <= 0)
		{
			return new ArrayList<BuserPrefLevel>();
		}
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userPreferenceId: ").append(userPreferenceId)
							.toString());
			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria(
					"buserPreference.userPreferenceId", "=", userPreferenceId);
			searchCriteria.add(mySearchCriteria);
			// No sort criteria are passed for levels, so they come back in whatever order
			// executeQuery returns.
			userPrefLevelList = DataAccessHelper.executeQuery(bsession, session,
					new BuserPrefLevel(), searchCriteria, null);
			Iterator<BuserPrefLevel> levelIter = userPrefLevelList.iterator();
			while (levelIter.hasNext())
			{
				BuserPrefLevel bUserPrefLevel = levelIter.next();
				// Populate a list of search criteria objects
				searchCriteria = new ArrayList<SearchCriteria>();
				// One extra query per level, ordered by seqNum, so n levels cost n+1 queries.
				mySearchCriteria = new SearchCriteria("buserPrefLevel.userPrefLevelId", "=",
						bUserPrefLevel.getUserPrefLevelId());
				searchCriteria.add(mySearchCriteria);
				// Populate a list of sort criteria objects
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				SortCriteria sortCri = new SortCriteria("seqNum");
				sortCriteria.add(sortCri);
				List<BuserPrefDisplayAttr> userPrefDisplayAttrList = DataAccessHelper.executeQuery(
						bsession, session, new BuserPrefDisplayAttr(), searchCriteria, sortCriteria);
				// Desposite the format attributes for each of the display
				// attributes now.
				Set<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = userPrefDisplayAttrList
						.iterator();
				// Unlike getUserPreference, no security check applies here. An entry is kept when
				// it resolved to a format attribute or is an item-state column, and is dropped
				// otherwise.
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator.next();
					userPrefDisplayAttr = this.setBformatAttrForDisplayAttr(userPrefDisplayAttr);
					if (userPrefDisplayAttr.getBformatAttr() != null)
					{
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
					else if (userPrefDisplayAttr.getItemStateColumn() != null
							&& userPrefDisplayAttr.getItemStateColumn().intValue() < 0)
					{
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
				}
				// Replaces the level's display set with the filtered one; the level objects in the
				// returned list are changed in place.
				bUserPrefLevel.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ userPreferenceId };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userPreferenceId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userPrefLevelList;
	}

	public List<BuserPrefDisplayAttr> getDisplayAttrsForLevel(BuserPrefLevel upl, Bsession bsession)
			throws CatalogException
	{
		// Queries the display attributes of one level in seqNum order.
		// setBformatAttrForDisplayAttr changes each entry in place, so the returned list keeps
		// seqNum order and carries the resolved format attributes, including entries that resolved
		// to none. upl must be non-null, because its id is read for logging before the query.
		List<BuserPrefDisplayAttr> daList = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userPreferenceLevelId: ").append(
							upl.getUserPrefLevelId()).toString());
			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("buserPrefLevel.userPrefLevelId",
					"=", upl.getUserPrefLevelId());
			searchCriteria.add(mySearchCriteria);
			// Populate a list of sort criteria objects
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria sortCri = new SortCriteria("seqNum");
			sortCriteria.add(sortCri);
			daList = DataAccessHelper.executeQuery(bsession, session,
					new BuserPrefDisplayAttr(), searchCriteria, sortCriteria);
			// Desposite the format attributes for each of the display
			// attributes now.
			if (daList.size() >= 1)
			{
				Set<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = daList.iterator();
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator.next();
					userPrefDisplayAttr = this.setBformatAttrForDisplayAttr(userPrefDisplayAttr);
					if (userPrefDisplayAttr.getBformatAttr() != null)
					{
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
					else if (userPrefDisplayAttr.getItemStateColumn() != null
							&& userPrefDisplayAttr.getItemStateColumn().intValue() < 0)
					{
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ upl.getUserPrefLevelId() };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ upl.getUserPrefLevelId() };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return daList;
	}

	public BuserPrefDisplayAttr setBformatAttrForDisplayAttr(
			BuserPrefDisplayAttr userPrefDisplayAttr) throws Exception
	{
		// Works in place and returns the same object; null comes back as null.
		if (userPrefDisplayAttr != null)
		{
			// A positive formatAttrId is resolved through FmtAttrManager; a zero, negative or null
			// id leaves BformatAttr as it was.
			if (userPrefDisplayAttr.getFormatAttrId() != null
					&& userPrefDisplayAttr.getFormatAttrId().intValue() > 0)
			{
				BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(userPrefDisplayAttr
						.getFormatAttrId());
				userPrefDisplayAttr.setBformatAttr(fa);
			}
			// This runs after the lookup above, so when both apply the item-state attribute
			// replaces the looked-up one. Example: itemStateColumn -3 gives a BformatAttr with id
			// -3, named by EPIMUtility.getItemStateName(-3) and typed by getItemStateDataType(-3).
			if (userPrefDisplayAttr.getItemStateColumn() != null
					&& userPrefDisplayAttr.getItemStateColumn().intValue() < 0)
			{
				BformatAttr fa = new BformatAttr();
				fa.setFormatAttrId(userPrefDisplayAttr.getItemStateColumn());
				fa.setName(EPIMUtility.getItemStateName(userPrefDisplayAttr.getItemStateColumn()
						.intValue()));
				fa.setDataType(EPIMUtility.getItemStateDataType(userPrefDisplayAttr
						.getItemStateColumn().intValue()));
				userPrefDisplayAttr.setBformatAttr(fa);
			}
		}
		return userPrefDisplayAttr;
	}

	public BuserPreference getUserPreference(String userPreferenceName, Long repositoryId,
			int repositoryType, Bsession bsession) throws CatalogException
	{
		// Finds a preference by exact name within one master repository.
		BuserPreference bUserPreference = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userPreferenceName: ").append(userPreferenceName)
							.toString());
			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", userPreferenceName);
			searchCriteria.add(mySearchCriteria);
			// add repository search criteria to retrieve the user preferences
			// of the given repository
			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
					repositoryId);
			searchCriteria.add(mySearchCriteria);

			// Populate a list of sort criteria objects
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BuserPreference> userPreferenceList = DataAccessHelper.executeQuery(bsession,
					session, new BuserPreference(), searchCriteria, sortCriteria);
			// A result is returned only when exactly one row matches; no match and several matches
			// both give null. The store methods rely on this: a single match whose id differs from
			// the preference being saved counts as a duplicate name.
			if (userPreferenceList.size() == 1)
			{
				bUserPreference = userPreferenceList.get(0);
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ userPreferenceName };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userPreferenceName };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bUserPreference;
	}

	public BuserPreference storeUserPrefLevels(BuserPreference buserPreference,
			Collection<BuserPrefLevel> userPrefLevelList, Bsession bsession)
			throws CatalogException
	{
		// Replaces all levels of a preference, and their display attributes, with the given
		// collection in one Hibernate transaction. Levels are saved as new rows. A second pass
		// rewrites each level's link to its previous level from the caller's ids to the generated
		// ids.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter ");
			if (buserPreference != null)
				getLogger().log(Level.INFO,
						new StringBuilder(" - buserPreference: ").append(buserPreference.getName())
								.toString());
			// if the Collection is EMPTY, DO NOT DELETE THE PLACES
			if (userPrefLevelList == null || userPrefLevelList.size() == 0)
			{
				// Returning before beginTransaction means no transaction is opened in this case.
				return buserPreference;
			}
			trx = session.beginTransaction();
			// Without a stored preference id there is nothing to delete, and the levels are simply
			// inserted.
			if (buserPreference != null && buserPreference.getUserPreferenceId() != null)
			{
				// DELETE UserPrefDisplayAttr for the SPECIFIC LEVELS
				DataAccessHelper.sessionDelete(session,
						"from BuserPrefDisplayAttr upda "
								+ "where upda.buserPrefLevel.userPrefLevelId"
								+ " is not null and upda.buserPreference.userPreferenceId",
						"id", buserPreference.getUserPreferenceId());
				// DELETE USER PREF LEVEL
				DataAccessHelper.sessionDelete(session,
						"from BuserPrefLevel upl where upl.buserPreference.userPreferenceId",
						"id", buserPreference.getUserPreferenceId());
				// The flush sends the two deletes to the database before any inserts are queued in
				// the same session.
				session.flush();
			}
			// Maps each level's caller-side id to the id that is generated when the level is
			// inserted.
			HashMap<Long, Long> userPrefLevelIdMap = new HashMap<Long, Long>();
			Iterator<BuserPrefLevel> userPrefLevelIterator = userPrefLevelList.iterator();
			while (userPrefLevelIterator.hasNext())
			{
				BuserPrefLevel userPrefLevel = userPrefLevelIterator.next();
				// The caller's id is kept before it is cleared. Clearing it makes saveOrUpdate
				// insert a new row, and the old value becomes the key in userPrefLevelIdMap.
				Long tempUserPrefLevelId = userPrefLevel.getUserPrefLevelId();
				Set<BuserPrefDisplayAttr> updaList = userPrefLevel.getBuserPrefDisplayAttrs();
				// The display set is taken off the level while the level is saved. Each entry is
				// then saved on its own after being pointed at the saved level, and the set is put
				// back at the end of the iteration.
				userPrefLevel.setBuserPrefDisplayAttrs(null);
				userPrefLevel.setUserPrefLevelId(null);
				userPrefLevel.setBuserPreference(buserPreference);
				// Force level
				session.saveOrUpdate(userPrefLevel);

				// Read right after saveOrUpdate, which gives the new level its generated id.
				userPrefLevelIdMap.put(tempUserPrefLevelId, userPrefLevel.getUserPrefLevelId());

				if (updaList != null && updaList.size() > 0)
				{
					Iterator<BuserPrefDisplayAttr> updaIter = updaList.iterator();
					while (updaIter.hasNext())
					{
						BuserPrefDisplayAttr upda = updaIter.next();
						// Display attributes are also inserted as new rows, tied to both the
						// preference and the new level.
						upda.setUserPrefDisplayAttrId(null);
						upda.setBuserPreference(buserPreference);
						upda.setBuserPrefLevel(userPrefLevel);
						if (upda.getBformatAttr() != null
								&& upda.getBformatAttr().getFormatAttrId() != null)
						{
							// A negative format attribute id marks an item-state column: it moves
							// to itemStateColumn and formatAttrId is cleared, while a positive id
							// is copied into formatAttrId. Example: a BformatAttr with id -3
							// stores itemStateColumn -3 and no formatAttrId.
							if (upda.getBformatAttr().getFormatAttrId().intValue() < 0)
							{
								upda.setItemStateColumn(upda.getBformatAttr().getFormatAttrId());
								upda.setFormatAttrId(null);
							}
							else
							{
								upda.setFormatAttrId(upda.getBformatAttr().getFormatAttrId());
							}
						}
						session.saveOrUpdate(upda);
					}
				}
				userPrefLevel.setBuserPrefDisplayAttrs(updaList);
			}

			// need to update previous UserPrefLevelIds for each level, to be
			// able to create levels in order.
			userPrefLevelIterator = userPrefLevelList.iterator();
			// Example: levels sent with ids 101 and 102, where 102 points back to 101, are
			// inserted as, say, 5001 and 5002. This pass finds 101 in the map and sets 102's
			// previous id to 5001. A previous id that is not in the map is left unchanged.
			while (userPrefLevelIterator.hasNext())
			{
				BuserPrefLevel userPrefLevel = userPrefLevelIterator.next();
				if (userPrefLevel.getPrevUserPrefLevelId() != null)
				{
					Long realUserPrefLevelId = userPrefLevelIdMap.get(userPrefLevel
							.getPrevUserPrefLevelId());
					if (realUserPrefLevelId != null)
					{
						userPrefLevel.setPrevUserPrefLevelId(realUserPrefLevelId);
						session.saveOrUpdate(userPrefLevel);
					}
				}
			}

			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			try
			{
				// Passes the open transaction to DataAccessHelper.handleSessionException, or null
				// when the failure came before beginTransaction; a failure there is only logged.
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(
						new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			// CatalogExceptions raised inside keep their own message code; any other failure is
			// wrapped as a store error naming the preference.
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ buserPreference == null ? "" : buserPreference.getName() };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ buserPreference == null ? "" : buserPreference.getName() };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return buserPreference;
	}

	/*
	 * END: storeUserPrefLevels

	 * BEGIN: storeUserPreference
	 */
	public BuserPreference storeUserPreference(BuserPreference buserPreference,
			Collection<BuserPrefDisplayAttr> userPrefDisplayAttrList,
			Collection<BuserPrefSortAttr> userPrefSortAttrList,
			Collection<BrepositoryFilter> repositoryFilterList, Bsession bsession)
			throws CatalogException
	{
		// Convenience form without linked attribute groups. Passing null there still deletes the
		// preference's existing linked groups and adds none.
		return storeUserPreference(buserPreference, userPrefDisplayAttrList, userPrefSortAttrList,
				repositoryFilterList, null, bsession);
	}

	public BuserPreference storeUserPreference(BuserPreference buserPreference,
			Collection<BuserPrefDisplayAttr> userPrefDisplayAttrList,
			Collection<BuserPrefSortAttr> userPrefSortAttrList,
			Collection<BrepositoryFilter> repositoryFilterList,
			Collection<BattrGroup> linkedGroupList, Bsession bsession) throws CatalogException
	{
		// Checks and saves a preference with its display attributes, sort attributes, filters and
		// linked attribute groups in one Hibernate transaction, replacing the children stored
		// before. The checks come first: a unique name in the repository, unique filter names,
		// ownership, and for non-system users read permission on the attributes used. After the
		// commit it creates database indexes on the repository's snapshot table for the sort
		// columns, over the JDBC connection.
		Transaction trx = null;
		CallableStatement st = null;

		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			// A null preference returns null; the connection and session already opened are still
			// released in finally.
			if (buserPreference == null)
			{
				return null;
			}
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - buserPreference: ").append(
							buserPreference.getName()).toString());
			trx = session.beginTransaction();

			// before saving perform following checks.
			// 1) duplicate check.
			// 2) see if accessible attributes are used in the filter.
			boolean duplicateObj = false;
			HashMap<String, String> attrMap = null;

			// Without a master repository the first duplicate check is skipped and repId stays
			// null for the second one.
			Long repId = null;
			int repType = 0;
			if (buserPreference.getBmasterRepository() != null)
			{
				repId = buserPreference.getBmasterRepository().getMasterRepositoryId();
				SearchCriteria parentSC = new SearchCriteria();
				parentSC.setKey("masterRepositoryId");
				parentSC.setOperator("=");
				parentSC.setValue(repId);

				StringBuffer errorMsg = new StringBuffer();
				// doCheckObjectDuplicateName receives the name, the current id and the parent
				// criterion masterRepositoryId = repId. Its explanation goes into errorMsg, which
				// becomes the second message argument.
				duplicateObj = DataAccessHelper.doCheckObjectDuplicateName(buserPreference
						.getName(), buserPreference.getUserPreferenceId(), buserPreference,
						parentSC, bsession, errorMsg);

				if (duplicateObj)
				{
					Object[] vargs =
					{ buserPreference.getName(), errorMsg.toString() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.storeUserPreference.duplicate", vargs,
							bsession);
				}
			}
			// if id is found on the object get the repository id and check if it
			// is unique
			if (buserPreference.getUserPreferenceId() != null)
			{
				// Second check, for preferences that already have an id: a single preference with
				// the same name in the repository but a different id is a duplicate.
				BuserPreference duplicate = this.getUserPreference(buserPreference.getName(), repId,
						repType, bsession);
				if (duplicate != null
						&& duplicate.getUserPreferenceId().intValue() != buserPreference
								.getUserPreferenceId().intValue())
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.storeUserPreference.duplicate", vargs,
							bsession);
				}

				// an id that is not stored yet means a new preference
				boolean exists = DataAccessHelper.objectExists(buserPreference, "userPreferenceId",
						buserPreference.getUserPreferenceId(), bsession, session);
				if (!exists)
				{
					buserPreference.setUserPreferenceId(null);
				}
			}

			// Check for duplicate filter
			Collection<String> filterNameCollection = new ArrayList<String>();
			// Filter names must be unique within the supplied list. contains compares with equals,
			// so two null names also clash. Example: filters named A, B, A fail on the third.
			if (repositoryFilterList != null)
			{
				Iterator<BrepositoryFilter> repFilterIter = repositoryFilterList.iterator();
				while (repFilterIter.hasNext())
				{
					BrepositoryFilter filter = repFilterIter.next();
					if (filterNameCollection.contains(filter.getName()))
					{
						Object[] vargs =
						{ buserPreference.getName() };
						throw new CatalogException("userPreference.facade",
								"userPreference.facade.error.storeUserPreference.duplicateFilter",
								vargs, bsession);
					}
					else
					{
						filterNameCollection.add(filter.getName());
					}
				}
			}
			// Only the preference's owner or a system user may save it; the preference must carry
			// a non-null Buser.
			Buser curUser = bsession.getBuser();
			if (buserPreference.getBuser().getUserId().intValue() != curUser.getUserId()
					.intValue())
			{
				if (!DataAccessHelper.isSystemUser(curUser, bsession))
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.modifyUserPreference", vargs, bsession);
				}
			}

			/*
			 * BEGIN: Add Index To B_SNAPSHOT
			 */
			int profileId = getProfileId(buserPreference.getBmasterRepository(), conn);

			// Only users other than the system user are checked against the
			// security for attributes and filters.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				// The security map is taken for the preference's repository, so a save by a
				// non-system user needs getBmasterRepository to be set.
				Long repositoryId = null;
				int repositoryType = 0;
				repositoryId = buserPreference.getBmasterRepository().getMasterRepositoryId();

				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> securityHash = securityFacade
						.getAttrSecurityMap(repositoryId, repositoryType, bsession);
				// Make Sure that the displays, sorts & filters have atleast read
				// permission
				// Filter Display Attributes
				ArrayList<BuserPrefDisplayAttr> noAccessDispAttrs = new ArrayList<BuserPrefDisplayAttr>();
				// The check reads the sets held on buserPreference itself, not the collections
				// passed as arguments, which are what gets saved below.
				if (buserPreference.getBuserPrefDisplayAttrs() != null)
				{
					Iterator<BuserPrefDisplayAttr> iter = buserPreference
							.getBuserPrefDisplayAttrs().iterator();
					while (iter.hasNext())
					{
						BuserPrefDisplayAttr displayAttr = iter.next();
						// Only attributes with a positive format attribute id are checked, so
						// item-state columns, which have negative ids, pass.
						if (displayAttr.getBformatAttr() != null
								&& displayAttr.getBformatAttr().getFormatAttrId().intValue() > 0)
						{
							AttrSecurityObject attrSecurityObject = securityHash
									.get(displayAttr.getBformatAttr().getFormatAttrId());
							if (attrSecurityObject == null || !attrSecurityObject.getCanRead())
							{
								noAccessDispAttrs.add(displayAttr);
							}
						}
					}
				}
				// Filter Attributes
				ArrayList<BrepositoryFilter> noAccessFilterAttrs = new ArrayList<BrepositoryFilter>();
				if (buserPreference.getBrepositoryFilters() != null)
				{
					ProfileFacade profileFacade = ProfileFacade.getInstance();
					// The map from attribute names to view column names comes from the
					// repository's profile. It is kept in attrMap so later code in this method can
					// reuse it.
					attrMap = profileFacade.getFormatAttrNameViewNameMap(new Long(profileId),
							bsession);
					Iterator<BrepositoryFilter> iter = buserPreference.getBrepositoryFilters()
							.iterator();
					while (iter.hasNext())
					{
						BrepositoryFilter filter = iter.next();
						// hasAccessToAttrInFilter returns false when any attribute named in the
						// filter's where clause is unreadable.
						boolean status = hasAccessToAttrInFilter(filter, curUser, securityHash,
								attrMap);
						if (!status && noAccessFilterAttrs != null)
						{
							noAccessFilterAttrs.add(filter);
						}
					}
				}

				// Create bulk error message
				String noAccessList = null;
				// Same per-linked-repository cache as in getUserPreference.
				HashMap<Long, HashMap<Long, AttrSecurityObject>> linkedRepoSecurityMap = new HashMap<Long, HashMap<Long, AttrSecurityObject>>();
				// Display attributes that failed the repository check are checked again here.
				// Those with a link relationship are looked up in their linked repository's map
				// and named in the message when unreadable there; those without one add nothing to
				// the message.
				if (noAccessDispAttrs != null && noAccessDispAttrs.size() > 0)
				{
					Iterator<BuserPrefDisplayAttr> iter = noAccessDispAttrs.iterator();
					while (iter.hasNext())
					{
						BuserPrefDisplayAttr display = iter.next();
						if (display.getBlinkRelationship() != null)
						{
							// if there is a linkrelationhip, then do query from
							// linked repository.

							Long linkedRepoId = display.getBlinkRelationship()
									.getBmasterRepository().getMasterRepositoryId();
							HashMap<Long, AttrSecurityObject> linkedAttrSecMap = linkedRepoSecurityMap
									.get(linkedRepoId);
							if (linkedAttrSecMap == null)
							{
								linkedAttrSecMap = SecurityFacade.getInstance()
										.getAttrSecurityMap(linkedRepoId, 0, bsession);
								linkedRepoSecurityMap.put(linkedRepoId, linkedAttrSecMap);
							}

							AttrSecurityObject securityObj = linkedAttrSecMap.get(display
									.getBformatAttr().getFormatAttrId());
							if (securityObj == null || !securityObj.getCanRead())
							{
								// Names are appended as 'Name' with a leading space. Example:
								// refused items Color and MyFilter give " 'Color' 'MyFilter'". The
								// error is raised only when this string is non-null.
								noAccessList = (noAccessList == null ? "" : noAccessList) + " '"
										+ display.getBformatAttr().getName() + "'";
							}

						}
					}
				}
				// Every filter that failed its check is named.
				for (BrepositoryFilter filter : noAccessFilterAttrs)
				{
					noAccessList = (noAccessList == null ? "" : noAccessList) + " '"
							+ filter.getName() + "'";
				}
				if (noAccessList != null)
				{
					Object[] vargs =
					{ buserPreference.getName(), noAccessList };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.storeUserPreference.dispAttrAcess",
							vargs, bsession);
				}
			}
			// set allLanguages to null to save 'space' but to pass the
			// verification on the client side
			if (buserPreference.getAllLanguages() != null)
			{
				// Example: an allLanguages value of "  " is stored as null, while any non-blank
				// value is kept as it is.
				if (buserPreference.getAllLanguages().trim().length() == 0)
				{
					buserPreference.setAllLanguages(null);
				}
			}
			// Saving here gives a new preference its id, which the child rows, the favorite reset
			// and the index names below all use.
			session.saveOrUpdate(buserPreference);
			// if favoritePreferenceInd is 1 then set it to 0 for all the other
			// preferences for this user
			// if favoriteDetailedEditorInd is 1 then set it to 0 for all the
			// other preferences for this user
			boolean clearOtherPrefFavoritePreferenceIndFlag = false;
			// Favorite flags are exclusive per user and repository. Setting either one to 1 here
			// resets the same flag to 0 on the user's other preferences in the same repository.
			// Example: saving preference 12 with favoritePreferenceInd 1 sets it to 0 on
			// preferences 9 and 15 of the same user and repository.
			if (buserPreference.getFavoritePreferenceInd() != null
					&& buserPreference.getFavoritePreferenceInd().intValue() == 1)
			{
				clearOtherPrefFavoritePreferenceIndFlag = true;
			}
			boolean clearOtherPrefFavoriteDetailedEditorIndFlag = false;
			if (buserPreference.getFavoriteDetailedEditorInd() != null
					&& buserPreference.getFavoriteDetailedEditorInd().intValue() == 1)
			{
				clearOtherPrefFavoriteDetailedEditorIndFlag = true;
			}
			if ((clearOtherPrefFavoritePreferenceIndFlag || clearOtherPrefFavoriteDetailedEditorIndFlag))
			{
				// Populate a list of search criteria objects
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria mySearchCriteria;
				Buser user = buserPreference.getBuser();
				if (user != null)
				{
					mySearchCriteria = new SearchCriteria("buser.userId", "=", user.getUserId());
					searchCriteria.add(mySearchCriteria);
				}
				BmasterRepository masterRepository = buserPreference.getBmasterRepository();
				if (masterRepository != null)
				{
					mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId",
							"=", masterRepository.getMasterRepositoryId());
					searchCriteria.add(mySearchCriteria);
				}
				// Populate a list of sort criteria objects
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				List<BuserPreference> userPreferenceList = DataAccessHelper.executeQuery(bsession,
						session, new BuserPreference(), searchCriteria, sortCriteria);
				Iterator<BuserPreference> userPrefIterator = userPreferenceList.iterator();
				while (userPrefIterator.hasNext())
				{
					BuserPreference userPreference = userPrefIterator.next();
					// The saved preference itself is skipped by comparing ids.
					if (userPreference.getUserPreferenceId().intValue() != buserPreference
							.getUserPreferenceId().intValue())
					{
						if (clearOtherPrefFavoritePreferenceIndFlag)
						{
							userPreference.setFavoritePreferenceInd(new Long(0));
						}
						if (clearOtherPrefFavoriteDetailedEditorIndFlag)
						{
							userPreference.setFavoriteDetailedEditorInd(new Long(0));
						}
						session.saveOrUpdate(userPreference);
					}
				}
			}
			// Only display attributes without a level are replaced; level attributes are managed
			// by storeUserPrefLevels and survive this delete.
			DataAccessHelper
					.sessionDelete(
							session,
							"from BuserPrefDisplayAttr upda where upda.buserPreference.userPreferenceId = "
									+ buserPreference.getUserPreferenceId() + " and upda."
									+ "buserPrefLevel" + "."
									+ "userPrefLevelId" + " is null");
			if (userPrefDisplayAttrList != null)
			{
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = userPrefDisplayAttrList
						.iterator();
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator
							.next();
					// Each entry is inserted as a new row, and the same negative-id rule as in
					// storeUserPrefLevels moves item-state ids into itemStateColumn.
					userPrefDisplayAttr.setUserPrefDisplayAttrId(null);
					userPrefDisplayAttr.setBuserPreference(buserPreference);
					if (userPrefDisplayAttr.getBformatAttr() != null
							&& userPrefDisplayAttr.getBformatAttr().getFormatAttrId() != null)
					{
						if (userPrefDisplayAttr.getBformatAttr().getFormatAttrId().intValue() < 0)
						{
							userPrefDisplayAttr.setItemStateColumn(userPrefDisplayAttr
									.getBformatAttr().getFormatAttrId());
							userPrefDisplayAttr.setFormatAttrId(null);
						}
						else
						{
							userPrefDisplayAttr.setFormatAttrId(userPrefDisplayAttr.getBformatAttr()
									.getFormatAttrId());
						}
					}
					session.saveOrUpdate(userPrefDisplayAttr);
				}
			}
			// All sort attributes of the preference are replaced.
			DataAccessHelper.sessionDelete(session,
					"from BuserPrefSortAttr upsa where upsa.buserPreference.userPreferenceId",
					"id", buserPreference.getUserPreferenceId());
			if (userPrefSortAttrList != null)
			{
				Iterator<BuserPrefSortAttr> userPrefSortAttrIterator = userPrefSortAttrList
						.iterator();
				while (userPrefSortAttrIterator.hasNext())
				{
					BuserPrefSortAttr userPrefSortAttr = userPrefSortAttrIterator
							.next();
					userPrefSortAttr.setUserPrefSortAttrId(null);
					userPrefSortAttr.setBuserPreference(buserPreference);
					if (userPrefSortAttr.getBformatAttr() != null
							&& userPrefSortAttr.getBformatAttr().getFormatAttrId() != null)
					{
						// For sorts, a negative id moves into itemStateColumn and the BformatAttr
						// itself is removed, while a positive id clears itemStateColumn; display
						// attributes keep their BformatAttr instead. Because of this, the index
						// step after the commit skips item-state sorts.
						if (userPrefSortAttr.getBformatAttr().getFormatAttrId().intValue() < 0)
						{
							userPrefSortAttr
									.setItemStateColumn(userPrefSortAttr.getBformatAttr()
											.getFormatAttrId());
							userPrefSortAttr.setBformatAttr(null);
						}
						else
						{
							userPrefSortAttr.setItemStateColumn(null);
						}
					}
					session.saveOrUpdate(userPrefSortAttr);
				}
			}
			// Filters, and below them linked groups, are likewise deleted and inserted again; a
			// null collection leaves the preference with none.
			DataAccessHelper.sessionDelete(session,
					"from BrepositoryFilter rf where rf.buserPreference.userPreferenceId", "id",
					buserPreference.getUserPreferenceId());
			if (repositoryFilterList != null)
			{
				Iterator<BrepositoryFilter> repositoryFilterIterator = repositoryFilterList
						.iterator();
				while (repositoryFilterIterator.hasNext())
				{
					BrepositoryFilter repositoryFilter = repositoryFilterIterator
							.next();
					repositoryFilter.setRepositoryFilterId(null);
					repositoryFilter.setBuserPreference(buserPreference);
					session.saveOrUpdate(repositoryFilter);
				}
			}
			DataAccessHelper
					.sessionDelete(session,
							"from BuserPrefLinkAttrGroup rf where rf.buserPreference.userPreferenceId",
							"id", buserPreference.getUserPreferenceId());
			if (linkedGroupList != null)
			{
				for (BattrGroup ag : linkedGroupList)
				{
					// Each group is wrapped in a new link row, so ids on previously loaded link
					// rows are not reused.
					BuserPrefLinkAttrGroup lag = new BuserPrefLinkAttrGroup();
					lag.setBattrGroup(ag);
					lag.setBuserPreference(buserPreference);
					session.saveOrUpdate(lag);
				}
			}

			// The child rows are committed before any DDL is run on the JDBC connection.
			DataAccessHelper.commitHibernateTrx(trx);

			// The index step reads the master repository id, so the repository must be set.
			Long repoId = buserPreference.getBmasterRepository().getMasterRepositoryId();
			if (userPrefSortAttrList != null)
			{

				Iterator<BuserPrefSortAttr> userPrefSortAttrIterator = userPrefSortAttrList
						.iterator();
				while (userPrefSortAttrIterator.hasNext())
				{
					BuserPrefSortAttr userPrefSortAttr = userPrefSortAttrIterator.next();

					Long userPrefId = buserPreference.getUserPreferenceId();
					if (userPrefSortAttr.getBformatAttr() != null)
					{
						Long fAttrId = userPrefSortAttr.getBformatAttr().getFormatAttrId();

						// Example: preference 12, attribute 345 and repository 7 give index
						// PREF_12_F_345 on B_SNAPSHOT_7 (F_345). On SQL Server the statement is
						// prefixed with an existence check on sysindexes; on PostgreSQL "if not
						// exists" follows CREATE INDEX; elsewhere it is a plain CREATE INDEX.
						String name = "PREF_" + userPrefId.intValue() + "_F_"
								+ fAttrId.intValue();
						String sql = "";
						String existsStr = "";
						if (DataAccessHelper.isSQLServer)
						{
							sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '"
									+ name + "') ";
						}
						if (DataAccessHelper.isPostgreSQL)
						{
							existsStr = " if not exists ";
						}
						sql = sql + "CREATE INDEX " + existsStr + name + " ON "
								+ "B_SNAPSHOT_" + repoId + " ( F_"
								+ fAttrId.intValue() + " )";
						getLogger().log(Level.FINE, new StringBuilder("\nSQL Statement: ").append(
								sql).toString());
						PreparedStatement stmt = conn.prepareStatement(sql);
						stmt.execute();
						stmt.close();
					}
				}
			}
			if (repositoryFilterList != null)
			{
				Iterator<BrepositoryFilter> repositoryFilterIterator = repositoryFilterList
						.iterator();
				ProfileFacade profileFacade = ProfileFacade.getInstance();
				while (repositoryFilterIterator.hasNext())
				{
					BrepositoryFilter repositoryFilter = repositoryFilterIterator
							.next();
					if (attrMap == null)
					{
						attrMap = profileFacade.getFormatAttrNameViewNameMap(new Long(profileId),
								bsession);
					}
					ArrayList<Long> attrIdList = getFilterFormatAttrIdList(repositoryFilter
							.getWhereClause(), attrMap);
					Iterator<Long> it = attrIdList.iterator();
					while (it.hasNext())
					{
						Long l = it.next();
					}
				}
			}
			/*
			 * END: Add Index To B_SNAPSHOT_XXX
			 */
			AdminFacade adminFacade = AdminFacade.getInstance();
			// Calls AdminFacade.resetSearchableFmtAttrs once the changes are stored.
			adminFacade.resetSearchableFmtAttrs();
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(
						new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ buserPreference.getName() };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
		}
		finally
		{
			// Close JDBC objects
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ buserPreference.getName() };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return buserPreference;
	}

	/*
	 * END: storeUserPreference
	 */

	/*
	 * BEGIN: storeUserPreferenceSimple
	 */

	public BuserPreference storeUserPreferenceSimple(BuserPreference buserPreference,
			Bsession bsession) throws CatalogException
	{
		// Saves only the preference row. It runs the same name, existence and ownership checks as
		// storeUserPreference, but no attribute-security check, and it changes no children,
		// favorite flags or indexes. The preference must be non-null and carry its owner.
		CallableStatement st = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Transaction trx = null;
		try
		{
			customConnection = new CustomDbConnection();
			customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - buserPreference: ").append(
							buserPreference.getName()).toString());
			trx = session.beginTransaction();
			boolean duplicateObj = false;
			Long repId = null;
			int repType = 0;
			if (buserPreference.getBmasterRepository() != null)
			{
				repId = buserPreference.getBmasterRepository().getMasterRepositoryId();
				SearchCriteria parentSC = new SearchCriteria();
				parentSC.setKey("masterRepositoryId");
				parentSC.setOperator("=");
				parentSC.setValue(repId);

				StringBuffer errorMsg = new StringBuffer();
				duplicateObj = DataAccessHelper.doCheckObjectDuplicateName(buserPreference
						.getName(), buserPreference.getUserPreferenceId(), buserPreference,
						parentSC, bsession, errorMsg);

				if (duplicateObj)
				{
					Object[] vargs =
					{ buserPreference.getName(), errorMsg.toString() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.storeUserPreference.duplicate", vargs,
							bsession);
				}
			}
			// if id is found on the object get the repository id and check if it
			// is unique
			if (buserPreference.getUserPreferenceId() != null)
			{
				// Same second duplicate check as storeUserPreference: one same-named preference in
				// the repository with a different id blocks the save.
				BuserPreference duplicate = this.getUserPreference(buserPreference.getName(), repId,
						repType, bsession);
				if (duplicate != null
						&& duplicate.getUserPreferenceId().intValue() != buserPreference
								.getUserPreferenceId().intValue())
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.storeUserPreference.duplicate", vargs,
							bsession);
				}

				// an id that is not stored yet means a new preference
				boolean exists = DataAccessHelper.objectExists(buserPreference, "userPreferenceId",
						buserPreference.getUserPreferenceId(), bsession, session);
				if (!exists)
				{
					buserPreference.setUserPreferenceId(null);
				}
			}

			Buser curUser = bsession.getBuser();
			if (buserPreference.getBuser().getUserId().intValue() != curUser.getUserId()
					.intValue())
			{
				if (!DataAccessHelper.isSystemUser(curUser, bsession))
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.modifyUserPreference", vargs, bsession);
				}
			}
			// The save and the commit are the only writes this method makes.
			session.saveOrUpdate(buserPreference);

			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(
						new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ buserPreference.getName() };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
		}
		finally
		{
			// Close JDBC objects
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ buserPreference.getName() };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.storeUserPreference", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return buserPreference;
	}

	/*
	 * END: storeUserPreference Simple
	 */
	/*
	 * BEGIN: hasAccessToAttrInFilter
	 */

	private boolean hasAccessToAttrInFilter(BrepositoryFilter filter, Buser user,
			HashMap<Long, AttrSecurityObject> securityHash, HashMap<String, String> attrMap)
			throws Exception
	{
		// Security Part. If the user is not Super User (1), then do security
		// check for each attr in the filter.
		if (filter == null || user.getUserId().intValue() == 1)
		{
			return true;
		}

		// Access is also allowed when the where clause is null or empty. Otherwise every format
		// attribute id parsed from the clause must have a readable entry in securityHash. Example:
		// a clause naming attributes that map to F_57 and F_60 needs both 57 and 60 readable; one
		// missing entry returns false at once.
		String whereClause = filter.getWhereClause();
		if (whereClause == null || whereClause.length() == 0)
		{
			// if whereclause is null, then it is OK
			return true;
		}
		ArrayList<Long> formatAttrList = getFilterFormatAttrIdList(whereClause, attrMap);
		Iterator<Long> iter = formatAttrList.iterator();
		while (iter.hasNext())
		{
			Long formatAttrId = iter.next();

			// A missing entry counts as no access.
			AttrSecurityObject attrSecurityObject = securityHash.get(formatAttrId);
			if (attrSecurityObject == null || !attrSecurityObject.getCanRead())
			{
				return false;
			}
		}
		return true;
	}

	/*
	 * END: hasAccessToAttrInFilter
	 */

	/*
	 * BEGIN: getFilterFormatAttrIdList
	 */

	// From filter perspective assume that attribute names are always within
	// "double quotes" in SQL
	private ArrayList<Long> getFilterFormatAttrIdList(String whereClause, HashMap<String, String> attrMap)
			throws Exception
	{
		// Extracts format attribute ids from a filter's where clause. The clause is split on
		// whitespace. A token that starts with a double quote opens an attribute name, and the
		// following tokens are joined to it with single spaces until one ends with a double quote.
		// The name is translated through attrMap to a view column name, which getFormatAttrId
		// turns into an id.
		ArrayList<Long> returnList = new ArrayList<Long>();

		String attrQualifier = "\"";
		getLogger().log(Level.INFO,
				new StringBuilder("Enter - whereClause: ").append(whereClause).toString());
		StringTokenizer st = new StringTokenizer(whereClause);
		while (st.hasMoreTokens())
		{
			String attr = "";
			String token = st.nextToken();
			if (token.trim().startsWith(attrQualifier))
			{
				// means we trap attribute
				boolean moreTokens;
				// Example: "Unit Price" > 10 splits into "Unit, Price", >, 10. The first token
				// does not end with a quote, so Price" is appended and the name becomes Unit
				// Price. If attrMap maps it to F_57, the list gets 57; a repeated name gives a
				// repeated id.
				if (token.trim().endsWith(attrQualifier))
				{
					// A one-token name such as "Color" is cut between its first and last quote.
					attr = token.substring(token.indexOf(attrQualifier) + 1, token
							.lastIndexOf(attrQualifier));
					moreTokens = false;
				}
				else
				{
					attr = token.substring(token.indexOf(attrQualifier) + 1, token.length());
					moreTokens = true;
				}

				// skip tokens if necessary
				while (st.hasMoreTokens() && moreTokens)
				{
					token = st.nextToken();
					// A name ends only at a token whose last character is the quote, so the
					// closing quote must be followed by whitespace or the end of the clause.
					if (token.trim().endsWith(attrQualifier))
					{
						// The closing token adds only the text before its last quote.
						attr = attr + " "
								+ token.substring(0, token.lastIndexOf(attrQualifier));
						moreTokens = false;
					}
					else
					{
						attr = attr + " " + token;
					}
				}
				String viewColName = attrMap.get(attr);
				attr = viewColName;
				// only add the attr to list if it is formatAttribute - i.e. not
				// staticAtribute.
				if (viewColName != null)
					returnList.add(getFormatAttrId(viewColName));
			}
			else
			{
				attr = token;
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/*
	 * END: getFilterFormatAttrIdList
	 */

	/*
	 * BEGIN: getFormatAttrId
	 */
	private Long getFormatAttrId(String colName) throws Exception
	{
		// Removes the first "F_" and parses the rest: "F_57" gives 57. A remainder that is not a
		// number throws NumberFormatException.
		Long fmtAttrId = new Long(0);
		getLogger().log(Level.INFO,
				new StringBuilder("Enter - colName: ").append(colName).toString());
		fmtAttrId = new Long(colName.replaceFirst("F_", ""));
		getLogger().log(Level.INFO, "Exit");
		return fmtAttrId;
	}

	/*
	 * END: getFormatAttrId
	 */
	/*
	 * BEGIN: getProfileId
	 */
	private static int getProfileId(BmasterRepository masterRepository, Connection conn)
			throws Exception
	{
		// Reads the PROFILE_ID of the repository with a direct query on the given connection, and
		// closes its own statement and result set. On SQL Server the WITH (NOLOCK) table hint
		// reads without taking shared locks. The repository and its id must be non-null.
		int profileId;
		String sql = "";
		String withNoLock = "";
		if (DataAccessHelper.isSQLServer)
		{
			withNoLock = "WITH (NOLOCK)";
		}
		sql = "select PROFILE_ID from B_MASTER_REPOSITORY " + withNoLock
				+ " where MASTER_REPOSITORY_ID = "
				+ masterRepository.getMasterRepositoryId().intValue();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		rs.next();

		profileId = rs.getInt(1);

		rs.close();
		stmt.close();
		return profileId;
	}

	/*
	 * END: getProfileId
	 */
	/*
	 * BEGIN: Delete User Preference Levels
	 */
	private void deleteUserPrefLevels(BuserPreference buserPreference, Bsession bsession,
			Connection conn) throws Exception
	{
		// Removes a preference's levels over JDBC. Temporary text-search configs referenced by the
		// levels go first, then the levels' display attributes, then the levels; finally the
		// connection is committed.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - buserPreference: ").append(
							buserPreference.getName()).toString());
			TextSearchFacade tsFacade = TextSearchFacade.getNewInstance();
			String sql;
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer)
			{
				withNoLock = "WITH (NOLOCK)";
			}

			// get the text search config seq id's for the user levels
			sql = "select text_search_config_id from b_user_pref_level " + withNoLock
					+ " where user_preference_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setLong(1, buserPreference.getUserPreferenceId());
			rs = ps.executeQuery();
			// Each level's config is loaded and deleted only when its temporaryInd is 1; other
			// configs stay in place.
			while (rs.next() == true)
			{
				// delete the temporary text search configs now
				int tsConfigId = rs.getInt(1);
				BtextSearchConfig ts = tsFacade.getTextSearchConfigById(new Long(tsConfigId),
						bsession);
				if (ts != null && ts.getTemporaryInd() != null
						&& ts.getTemporaryInd().intValue() == 1)
				{
					tsFacade.deleteTextSearchConfig(new Long(tsConfigId), bsession);
				}
			}
			if (rs != null)
			{
				rs.close();
			}
			ps.close();

			// delete user defined level attributes
			sql = "delete from b_user_pref_display_attr "
					+ "where user_pref_level_id in "
					+ "(select user_pref_level_id from b_user_pref_level where user_preference_id = ?)";
			// Display attributes are deleted before the levels because the subquery finds them
			// through the level ids, which must still exist.
			ps = conn.prepareStatement(sql);
			ps.setLong(1, buserPreference.getUserPreferenceId());
			ps.execute();
			ps.close();
			// delete user defined levels
			sql = "delete from b_user_pref_level where user_preference_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setLong(1, buserPreference.getUserPreferenceId());
			ps.execute();
			ps.close();
			// This commit runs on the JDBC connection before deleteUserPreference opens its
			// Hibernate transaction, so the levels stay deleted even if the later deletes fail.
			conn.commit();

			getLogger().log(
					Level.INFO,
					new StringBuilder("Exit - buserPreference: ").append(buserPreference.getName())
							.toString());
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			// Logged and rethrown unchanged, for the caller to wrap.
			throw e;
		}
		finally
		{

			// close JDBC objects
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/*
	 * END: Delete User Preference Levels
	 */
	/*
	 * BEGIN: deleteUserPreference
	 */
	public boolean deleteUserPreference(BuserPreference buserPreference, Bsession bsession)
			throws CatalogException
	{
		// Deletes a preference in three stages. First its levels go over JDBC, then the two
		// database views named after its id are dropped. Last, its filters, display and sort
		// attributes, linked groups and the preference row are deleted inside one Hibernate
		// transaction. The session user must own the preference or be a system user. Returns true
		// on success; any failure throws.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			/*
			 * BEGIN: Delete VIEWS
			 */
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
					new StringBuilder("Enter - buserPreference: ").append(buserPreference.getName())
							.toString());
			Buser curUser = bsession.getBuser();
			if (buserPreference.getBuser().getUserId().intValue() != curUser.getUserId()
					.intValue())
			{
				if (!DataAccessHelper.isSystemUser(curUser, bsession))
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.modifyUserPreference", vargs, bsession);
				}
			}
			// Delete User Preference Levels
			deleteUserPrefLevels(buserPreference, bsession, conn);
			PreparedStatement ps = null;
			String ifExistsStr = "";
			// Example: for preference 12 the statements are DROP VIEW EPIM_USER_PREF_V12 and DROP
			// VIEW EPIM_USER_PREF_SV12, with IF EXISTS added on PostgreSQL; a failure of either is
			// ignored.
			if (DataAccessHelper.isPostgreSQL)
			{
				ifExistsStr = " IF EXISTS ";
			}
			try
			{
				ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + " EPIM_USER_PREF_V"
						+ buserPreference.getUserPreferenceId().intValue());
				ps.execute();
			}
			catch (Exception e)
			{
				// the view may not exist
			}
			try
			{
				ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + " EPIM_USER_PREF_SV"
						+ buserPreference.getUserPreferenceId().intValue());
				ps.execute();
			}
			catch (Exception e)
			{
				// the view may not exist
			}
			if (ps != null)
			{
				ps.close();
			}

			/*
			 * END: Delete VIEWS
			 */
			trx = session.beginTransaction();
			// Delete all related records
			// UserPrefernce Repository Filters
			DataAccessHelper.sessionDelete(session,
					"from BrepositoryFilter rf where rf.buserPreference.userPreferenceId", "id",
					buserPreference.getUserPreferenceId());
			// UserPrefernce Repository Display Attributes
			DataAccessHelper.sessionDelete(session,
					"from BuserPrefDisplayAttr upda where upda.buserPreference.userPreferenceId",
					"id", buserPreference.getUserPreferenceId());
			// UserPrefernce Repository Sort Attributes
			DataAccessHelper.sessionDelete(session,
					"from BuserPrefSortAttr upsa where upsa.buserPreference.userPreferenceId",
					"id", buserPreference.getUserPreferenceId());
			// Linked groups.
			DataAccessHelper.sessionDelete(session,
					"from BuserPrefLinkAttrGroup upsa where upsa.buserPreference.userPreferenceId",
					"id", buserPreference.getUserPreferenceId());
			// flush it to execute sql delete immediately
			session.flush();
			// Now delete the user prefernce
			DataAccessHelper.sessionDelete(session,
					"from BuserPreference up where up.userPreferenceId", "id", buserPreference
							.getUserPreferenceId());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(
						new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ buserPreference.getName() };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.deleteUserPreference", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				// Unlike the other error paths, a failure releasing the session reports no message
				// arguments.
				Object[] vargs = new Object[0];
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.deleteUserPreference", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/*
	 * End: deleteUserPreference
	 */

	public boolean deleteUserPreference(Long userPreferenceId, Bsession bsession)
			throws CatalogException
	{
		// Loads the full preference by id, including its children, and checks ownership before
		// delegating to the object overload, which checks ownership again. A CatalogException from
		// the load or the check is rethrown to the caller.
		BuserPreference buserPreference = null;
		try
		{
			Buser curUser = bsession.getBuser();
			buserPreference = this.getUserPreference(userPreferenceId, bsession);
			if (buserPreference.getBuser().getUserId().intValue() != curUser.getUserId()
					.intValue())
			{
				if (!DataAccessHelper.isSystemUser(curUser, bsession))
				{
					Object[] vargs =
					{ buserPreference.getName() };
					throw new CatalogException("userPreference.facade",
							"userPreference.facade.error.modifyUserPreference", vargs, bsession);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
		}
		return deleteUserPreference(buserPreference, bsession);
	}

	/*
	 * BEGIN: getUserPrefLite
	 */
	public BuserPreference getUserPrefLite(Long userPreferenceId, Bsession bsession)
			throws CatalogException
	{
		// Hibernate read of one preference by id that loads only its display attributes, in seqNum
		// order, filtered by read security unless the session user is a system user. Returns null
		// when no single preference matches. Failures inside are logged, and the preference,
		// possibly without its display set, is returned instead of an exception.
		BuserPreference bUserPreference = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userPreferenceId: ").append(userPreferenceId)
							.toString());
			boolean systemUser = false;
			if (DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				systemUser = true;
			}
			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("userPreferenceId", "=",
					userPreferenceId);
			searchCriteria.add(mySearchCriteria);
			// Populate a list of sort criteria objects
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BuserPreference> userPreferenceList = DataAccessHelper.executeQuery(bsession,
					session, new BuserPreference(), searchCriteria, sortCriteria);
			// Exactly one match is required; otherwise null is returned.
			if (userPreferenceList.size() == 1)
			{
				bUserPreference = userPreferenceList.get(0);
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				if (!systemUser)
				{
					// For non-system users the preference's repository must be set to fetch its
					// security map.
					attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
							bUserPreference.getBmasterRepository().getMasterRepositoryId(), 0,
							bsession);
				}
				// Populate a list of search criteria objects
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("buserPreference.userPreferenceId", "=",
						userPreferenceId);
				searchCriteria.add(mySearchCriteria);
				// Populate a list of sort criteria objects
				SortCriteria sortCri = new SortCriteria("seqNum");
				// The sort list created empty above is reused here to order the display attributes
				// by seqNum.
				sortCriteria.add(sortCri);
				List<BuserPrefDisplayAttr> userPrefDisplayAttrList = DataAccessHelper
						.executeQuery(bsession, session, new BuserPrefDisplayAttr(), searchCriteria,
								sortCriteria);
				// Desposite the format attributes for each of the display
				// attributes now.
				Set<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = userPrefDisplayAttrList
						.iterator();
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator.next();
					userPrefDisplayAttr = this.setBformatAttrForDisplayAttr(userPrefDisplayAttr);
					// Each display attribute must have resolved to a BformatAttr here, because its
					// id is the security key.
					AttrSecurityObject securityObj = attrSecurityMap.get(userPrefDisplayAttr
							.getBformatAttr().getFormatAttrId());
					if (systemUser || (securityObj != null && securityObj.getCanRead()))
					{
						// Populate a list of search criteria objects
						searchCriteria = new ArrayList<SearchCriteria>();
						// Kept attributes get their BformatAttr read again through Hibernate by
						// id. The object set by setBformatAttrForDisplayAttr remains when that
						// query does not return exactly one row.
						mySearchCriteria = new SearchCriteria("formatAttrId", "=",
								userPrefDisplayAttr.getBformatAttr().getFormatAttrId());
						searchCriteria.add(mySearchCriteria);
						List<BformatAttr> formatAttrList = DataAccessHelper.executeQuery(bsession,
								session, new BformatAttr(), searchCriteria,
								new ArrayList<SortCriteria>());
						if (formatAttrList.size() == 1)
						{
							userPrefDisplayAttr.setBformatAttr(formatAttrList.get(0));
						}
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
				}
				bUserPreference.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userPreferenceId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bUserPreference;
	}

	/*
	 * END: getUserPrefLite
	 */

	public BuserPreference getUserPrefLiteByName(String userPreferenceName,
			Long masterRepostoryId, Bsession bsession) throws CatalogException
	{
		// Same as getUserPrefLite, but looks the preference up by name within a master repository
		// and also loads its sort attributes. Failures are logged with a stack trace and are not
		// thrown.
		BuserPreference bUserPreference = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userPreferenceName: ").append(userPreferenceName)
							.toString());

			boolean systemUser = false;
			if (DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				systemUser = true;
			}

			// Populate a list of search criteria objects
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", userPreferenceName);
			searchCriteria.add(mySearchCriteria);

			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
					masterRepostoryId);
			searchCriteria.add(mySearchCriteria);

			// Populate a list of sort criteria objects
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BuserPreference> userPreferenceList = DataAccessHelper.executeQuery(bsession,
					session, new BuserPreference(), searchCriteria, sortCriteria);
			if (userPreferenceList.size() == 1)
			{
				bUserPreference = userPreferenceList.get(0);
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				if (!systemUser)
				{
					attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
							bUserPreference.getBmasterRepository().getMasterRepositoryId(), 0,
							bsession);
				}
				// Populate a list of search criteria objects
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("buserPreference.userPreferenceId", "=",
						bUserPreference.getUserPreferenceId());
				searchCriteria.add(mySearchCriteria);
				// Populate a list of sort criteria objects
				SortCriteria sortCri = new SortCriteria("seqNum");
				// The empty sort list is reused to order display attributes, and a separate list
				// orders sort attributes below.
				sortCriteria.add(sortCri);
				List<BuserPrefDisplayAttr> userPrefDisplayAttrList = DataAccessHelper
						.executeQuery(bsession, session, new BuserPrefDisplayAttr(), searchCriteria,
								sortCriteria);
				// Desposite the format attributes for each of the display
				// attributes now.
				Set<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
				Iterator<BuserPrefDisplayAttr> userPrefDisplayAttrIterator = userPrefDisplayAttrList
						.iterator();
				while (userPrefDisplayAttrIterator.hasNext())
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = userPrefDisplayAttrIterator.next();
					userPrefDisplayAttr = this.setBformatAttrForDisplayAttr(userPrefDisplayAttr);
					AttrSecurityObject securityObj = attrSecurityMap.get(userPrefDisplayAttr
							.getBformatAttr().getFormatAttrId());
					if (systemUser || (securityObj != null && securityObj.getCanRead()))
					{
						// Populate a list of search criteria objects
						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("formatAttrId", "=",
								userPrefDisplayAttr.getBformatAttr().getFormatAttrId());
						searchCriteria.add(mySearchCriteria);
						List<BformatAttr> formatAttrList = DataAccessHelper.executeQuery(bsession,
								session, new BformatAttr(), searchCriteria,
								new ArrayList<SortCriteria>());
						if (formatAttrList.size() == 1)
						{
							userPrefDisplayAttr.setBformatAttr(formatAttrList.get(0));
						}
						userPrefDisplayAttrSet.add(userPrefDisplayAttr);
					}
				}
				bUserPreference.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
				// Populate a list of search criteria objects
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("buserPreference.userPreferenceId", "=",
						bUserPreference.getUserPreferenceId());
				searchCriteriaList.add(mySearchCriteria);
				// Populate a list of sort criteria objects
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
				sortCri = new SortCriteria("seqNum");
				sortCriteriaList.add(sortCri);
				// Execute the query
				List<BuserPrefSortAttr> userPrefSortAttrList = DataAccessHelper.executeQuery(
						bsession, session, new BuserPrefSortAttr(), searchCriteriaList,
						sortCriteriaList);
				// Both child sets are HashSets, so the seqNum on each entry is what carries order.
				Set<BuserPrefSortAttr> userPrefSortAttrSet = new HashSet<BuserPrefSortAttr>();
				Iterator<BuserPrefSortAttr> userPrefSortAttrIter = userPrefSortAttrList.iterator();
				while (userPrefSortAttrIter.hasNext())
				{
					BuserPrefSortAttr userPrefDisplayAttr = userPrefSortAttrIter.next();
					boolean shouldAdd = false;
					// Sort attributes without a format attribute are kept without a check; the
					// rest need read permission unless the user is a system user.
					if (userPrefDisplayAttr.getBformatAttr() == null)
					{
						shouldAdd = true;
					}
					else
					{
						AttrSecurityObject securityObj = attrSecurityMap
								.get(userPrefDisplayAttr.getBformatAttr().getFormatAttrId());
						if (systemUser || (securityObj != null && securityObj.getCanRead()))
						{
							shouldAdd = true;
						}
					}
					if (shouldAdd)
					{
						userPrefSortAttrSet.add(userPrefDisplayAttr);
					}
				}
				bUserPreference.setBuserPrefSortAttrs(userPrefSortAttrSet);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userPreferenceName };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getUserPreference", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bUserPreference;
	}

	public List<BuserPreference> getUserPreferenceList(String userPreferenceName,
			Long repostoryId, Bsession bsession) throws CatalogException
	{
		// JDBC reader for one master repository. It returns the session user's own non-global
		// preferences plus all global ones, optionally narrowed to one exact name. Unlike
		// getRepoUserPrefList, the repository is required, and every row's owner is loaded through
		// af_, including the session user's own.
		List<BuserPreference> userPreferenceList = new ArrayList<BuserPreference>();
		Long userId = bsession.getBuser().getUserId();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - userId: ").append(userId).append(
							" masterRepositoryId: ").append(repostoryId).toString());
			StringBuffer sql = new StringBuffer("SELECT * from B_USER_PREFERENCE WHERE ");
			sql.append("MASTER_REPOSITORY_ID = ? AND ");
			// Example: repository 5, user 7 and name "Daily" bind 5, 7 and "Daily" in that order;
			// a null or empty name leaves out the name clause and its placeholder.
			sql.append("((USER_ID = ? and GLOBAL_IND=0 ) OR GLOBAL_IND = 1)");
			if (userPreferenceName != null && userPreferenceName.length() != 0)
			{
				sql.append(" and name = ?");
			}
			String qry = sql.toString();
			int idx = 1;
			st = conn.prepareStatement(qry);
			// The repository id is unboxed for setLong, so it must be non-null.
			st.setLong(idx++, repostoryId);
			st.setLong(idx++, userId);
			if (userPreferenceName != null && userPreferenceName.length() != 0)
			{
				st.setString(idx++, userPreferenceName);
			}
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repostoryId,
					bsession);

			rs = st.executeQuery();
			while (rs.next())
			{
				BuserPreference userPref = new BuserPreference();
				userPref.setBmasterRepository(masterRep);
				userPref.setName(rs.getString("NAME"));
				userPref.setDescription(rs.getString("DESCRIPTION"));
				int uId = rs.getInt("USER_ID");
				if (!rs.wasNull())
				{
					Buser bu = af_.getUser(new Long(uId), false, bsession);
					userPref.setBuser(bu);
				}
				int typeCode = rs.getInt("TYPE_CODE");
				if (!rs.wasNull())
				{
					userPref.setTypeCode(new Long(typeCode));
				}
				userPref.setUserPreferenceId(new Long(rs.getInt("USER_PREFERENCE_ID")));
				int favPrefInd = rs.getInt("FAVORITE_PREFERENCE_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoritePreferenceInd(new Long(favPrefInd));
				}
				int rpp = rs.getInt("ROWS_PER_PAGE");
				if (!rs.wasNull())
				{
					userPref.setRowsPerPage(new Long(rpp));
				}
				int globalInd = rs.getInt("GLOBAL_IND");
				if (!rs.wasNull())
				{
					userPref.setGlobalInd(new Long(globalInd));
				}
				int validInd = rs.getInt("VALID_IND");
				if (!rs.wasNull())
				{
					userPref.setValidInd(new Long(validInd));
				}
				int favDEInd = rs.getInt("FAVORITE_DETAILED_EDITOR_IND");
				if (!rs.wasNull())
				{
					userPref.setFavoriteDetailedEditorInd(new Long(favDEInd));
				}
				// User Preference Grid Properties
				userPref.setPagerRowsPerPage(rs.getString("PAGER_ROWS_PER_PAGE"));
				int displayImageInd = rs.getInt("DISPLAY_IMAGE_IND");
				if (!rs.wasNull())
				{
					userPref.setDisplayImageInd(new Long(displayImageInd));
				}
				int imageSize = rs.getInt("IMAGE_SIZE");
				if (!rs.wasNull())
				{
					userPref.setImageSize(new Long(imageSize));
				}
				userPref.setImageVariant(rs.getString("IMAGE_VARIANT"));

				int wwInd = rs.getInt("WORD_WRAP_IND");
				if (!rs.wasNull())
				{
					userPref.setWordWrapInd(new Long(wwInd));
				}

				int gridViewType = rs.getInt("GRID_VIEW_TYPE");
				if (!rs.wasNull())
				{
					userPref.setGridViewType(new Long(gridViewType));
				}
				long acaInd = rs.getLong("ADD_CATEGORY_ATTRIBUTES_IND");
				if (!rs.wasNull())
				{
					userPref.setAddCategoryAttributesInd(new Long(acaInd));
				}

				long codesetDescriptionInd = rs.getLong("CODESET_DESCRIPTION_IND");
				if (!rs.wasNull())
				{
					userPref.setCodesetDescriptionInd(codesetDescriptionInd);
				}

				long linkAttrDisInd = rs.getLong("LINKED_ATTR_DISPLAY_IND");
				if (!rs.wasNull())
				{
					userPref.setLinkedAttrDisplayInd(linkAttrDisInd);
				}
				userPref.setAllLanguages(rs.getString("ALL_LANGUAGES"));
				userPreferenceList.add(userPref);
			}
			rs.close();
			st.close();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ userId, repostoryId };
			// Errors reuse the message code of getRepoUserPrefList.
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getRepoUserPrefList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ userId, repostoryId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getRepoUserPrefList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userPreferenceList;
	}

	public Collection<UserPreferenceNameObject> getPreferenceNameListByProfileId(Long profileId,
			Bsession bsession) throws CatalogException
	{
		// Lists name entries for the preferences in every master repository of a profile that the
		// session user may see: all of them for a system user, otherwise their own plus the global
		// ones. For non-system users the repository query itself is privilege-checked through
		// executeQuery's last argument. Empty results return the empty list.
		ArrayList<UserPreferenceNameObject> prefObjectList = new ArrayList<UserPreferenceNameObject>();
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - profileId: ").append(profileId).toString());
			boolean checkPriv = true;
			if (DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				checkPriv = false;
			}
			// Get list of repositories
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
			searchCriteriaList.add(searchCriteria);

			List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession,
					session, new BmasterRepository(), searchCriteriaList, null, checkPriv);
			ArrayList<BuserPreference> userPrefList = new ArrayList<BuserPreference>();
			// for each repostory, add the user preferences to the list
			if (masterRepositoryList == null)
			{
				return prefObjectList;
			}
			Iterator<BmasterRepository> iter = masterRepositoryList.iterator();
			while (iter.hasNext())
			{
				BmasterRepository repo = iter.next();
				// Preferences come from each repository's getBuserPreferences collection, not from
				// a separate query.
				Iterator<BuserPreference> prefIter = repo.getBuserPreferences().iterator();
				while (prefIter.hasNext())
				{
					BuserPreference userPref = prefIter.next();
					userPrefList.add(userPref);
				}
			}
			if (userPrefList.size() == 0)
			{
				return prefObjectList;
			}
			// add only the to-be-listed user prefs to the preference name list
			Iterator<BuserPreference> iter1 = userPrefList.iterator();
			while (iter1.hasNext())
			{
				BuserPreference userPref = iter1.next();
				// Java gives && higher precedence than ||, so this reads !checkPriv || ownedByUser
				// || (globalInd != null && globalInd != 0), and the null check guards only the
				// global test. Example: a non-system user sees another user's preference only when
				// its globalInd is non-zero.
				if (!checkPriv || userPref.getBuser().getUserId().equals(bsession.getBuser()
						.getUserId())	|| userPref.getGlobalInd() != null && userPref.getGlobalInd().intValue() != 0)
				{
					UserPreferenceNameObject prefObject = new UserPreferenceNameObject();
					// The id is exposed as a string, and a missing repository gives an empty
					// repository name.
					prefObject.setUserPreferenceId(String.valueOf(userPref.getUserPreferenceId()));
					prefObject.setUserPreferenceName(userPref.getName());
					prefObject.setGlobalInd(userPref.getGlobalInd());
					if (userPref.getBmasterRepository() != null)
					{
						prefObject.setMasterRepositoryName(userPref.getBmasterRepository().getName());
					}
					else
					{
						prefObject.setMasterRepositoryName("");
					}
					// not supported yet ...
					prefObject.setCustomerRepositoryName("");
					prefObjectList.add(prefObject);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ profileId };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getPreferenceNameList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ profileId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getPreferenceNameList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return prefObjectList;
	}

	public Collection<FilterNameObject> getFilterNameListByProfileId(Long profileId,
			Bsession bsession) throws CatalogException
	{
		// Applies the same visibility rule as getPreferenceNameListByProfileId but lists filters
		// instead of preferences. Here an empty repository list, or no preferences at all, returns
		// null instead of an empty list; visible preferences without filters are skipped.
		ArrayList<FilterNameObject> filterObjectList = new ArrayList<FilterNameObject>();
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - profileId: ").append(profileId).toString());
			boolean checkPriv = true;
			if (DataAccessHelper.isSystemUser(bsession.getBuser()))
			{
				checkPriv = false;
			}
			// Get list of repositories
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
			searchCriteriaList.add(searchCriteria);

			List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession,
					session, new BmasterRepository(), searchCriteriaList, null, checkPriv);
			ArrayList<BuserPreference> userPrefList = new ArrayList<BuserPreference>();
			// for each repostory, add the user preferences to the list
			if (masterRepositoryList == null)
			{
				return null;
			}
			Iterator<BmasterRepository> iter = masterRepositoryList.iterator();
			while (iter.hasNext())
			{
				BmasterRepository repo = iter.next();
				Iterator<BuserPreference> prefIter = repo.getBuserPreferences().iterator();
				while (prefIter.hasNext())
				{
					BuserPreference userPref = prefIter.next();
					userPrefList.add(userPref);
				}
			}
			if (userPrefList.size() == 0)
			{
				return null;
			}
			// filters are stored one per userPreference --- so go ahead and add
			// the filter of each preference to the filterObjectList
			Iterator<BuserPreference> iter1 = userPrefList.iterator();
			while (iter1.hasNext())
			{
				BuserPreference userPref = iter1.next();
				if (!checkPriv
						|| userPref.getBuser().getUserId().equals(bsession.getBuser().getUserId())
						|| (userPref.getGlobalInd() != null && userPref.getGlobalInd().intValue() != 0))
				{
					Set<BrepositoryFilter> filterSet = userPref.getBrepositoryFilters();
					if (filterSet == null || filterSet.size() == 0)
					{
						continue;
					}
					Iterator<BrepositoryFilter> filterIter = filterSet.iterator();
					// Only the first filter that the set's iterator returns is reported for each
					// preference.
					if (filterIter.hasNext())
					{
						BrepositoryFilter filter = filterIter.next();
						FilterNameObject filterObject = new FilterNameObject();
						filterObject.setFilterId(String.valueOf(filter.getRepositoryFilterId()));
						filterObject.setFilterName(filter.getName());
						filterObject.setUserPreferenceName(userPref.getName());
						if (userPref.getBmasterRepository() != null)
						{
							filterObject.setMasterRepositoryName(userPref.getBmasterRepository()
									.getName());
						}
						else
						{
							filterObject.setMasterRepositoryName("");
						}
						// not supported yet ...
						filterObject.setCustomerRepositoryName("");
						filterObjectList.add(filterObject);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
			Object[] vargs =
			{ profileId };
			throw new CatalogException("userPreference.facade",
					"userPreference.facade.error.getFilterNameList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ profileId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getFilterNameList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return  filterObjectList;
	}

	public BrepositoryFilter getRepositoryFilterById(Long filterId, Bsession bsession)
			throws CatalogException
	{
		// Returns the filter with this id when exactly one matches, otherwise null. Query failures
		// are logged and give null; only a failure releasing the session throws.
		BrepositoryFilter retVal = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					new StringBuilder("Enter - fitlerId: ").append(filterId).toString());

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria sc = new SearchCriteria("repositoryFilterId", "=", filterId);
			searchCriteria.add(sc);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BrepositoryFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
					new BrepositoryFilter(), searchCriteria, sortCriteria);
			if (filterList.size() == 1)
			{
				retVal = filterList.get(0);
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage())
					.toString());
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =
				{ filterId };
				throw new CatalogException("userPreference.facade",
						"userPreference.facade.error.getRepositoryFilterById", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return retVal;
	}

	/*
	 * Begin externalizing methods
	 */
	/*
	 * Begin migrate out a userPreference.
	 */
	public void migrateOutUserPref(Long userPrefId, Bsession bsession, StringBuffer errorMsg)
			throws Exception
	{
		// Exports one preference as XML. The full preference is loaded, turned into a
		// UserPrefXmlObj, serialized with ObjectXmlConvertor and written as UTF-8 into the
		// directory configured as export.output.path. Failures are appended to errorMsg instead of
		// being thrown.
		ArrayList<String> exportFileNameList = new ArrayList<String>();
		EnvironmentManager envMgr = EnvironmentManager.getInstance();
		try
		{

			// Get the userPref Obj
			BuserPreference upObj = getUserPreference(userPrefId, bsession);
			// Convert userPref to XML Obj
			UserPrefXmlObj upXmlObj = new UserPrefXmlObj();
			upXmlObj.loadObject(upObj, bsession);

			// Convert xmlObj to String - parse to xml string
			String xmlString = ObjectXmlConvertor.toXml(upXmlObj);

			// Write XMl to a file
			getLogger().fine("xmlString = " + xmlString);
			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			String icName = upObj.getName();

			// The file name is the preference name with '/', ' ' and '.' replaced by '_', plus
			// ".xml". Example: "Sales view 2.0" becomes Sales_view_2_0.xml. Names that differ only
			// in those characters write the same file, and FileOutputStream overwrites the earlier
			// export.
			icName = icName.replace('/', '_');
			icName = icName.replace(' ', '_');
			icName = icName.replace('.', '_');
			icName += ".xml";
			exportFileNameList.add(icName);
			filePath += icName;
			// Create the file
			try
			{
				FileOutputStream out = new FileOutputStream(filePath);
				BufferedWriter exportFileWriter = new BufferedWriter(new OutputStreamWriter(out,
						"UTF-8"));

				exportFileWriter.write(xmlString);
				exportFileWriter.flush();
				// Closing the writer also closes out, so the later out.close has no further
				// effect.
				exportFileWriter.close();

				// Close the file
				out.close();
			}
			catch (IOException ioe)
			{
				// IO errors name the target file in errorMsg.
				getLogger().severe(ioe);
				errorMsg.append("Fail to write to the file: " + filePath + ", the exception: "
						+ ioe.getMessage());
			}
		}
		catch (Exception ex)
		{
			getLogger().severe(ex);
			errorMsg.append(ex.getMessage());
		}

	}

	/*
	 * End - migrate out a userPreference.
	 */
	/*
	 * Begin - migrateInUserPreference *the file must be located on the server
	 */
	public StringBuffer migrateInUserPreference(String fullFileName, String newName,
			Bsession bsession, StringBuffer errorMsg) throws Exception
	{
		// Imports a preference from an XML file on the server. The file is read whole,
		// deserialized into a UserPrefXmlObj, converted with its names resolved back to objects,
		// renamed to newName and stored as a new preference. Conversion problems are appended to
		// errorMsg and nothing is stored; other failures are logged and rethrown. Returns the same
		// errorMsg buffer.
		try
		{
			// read the file and create the XmlObject representation,
			// then import it.
			StringBuffer dataBuf = new StringBuffer();

			InputStream stream = new FileInputStream(fullFileName);
			int bytesRead = 0;
			final int BUFFER_SIZE = 8192;
			byte[] tmpBuffer = new byte[BUFFER_SIZE];
			// Reads in 8192-byte chunks until read returns -1 and appends each chunk as text.
			while ((bytesRead = stream.read(tmpBuffer, 0, BUFFER_SIZE)) != -1)
			{
				String tempStr = new String(tmpBuffer, 0, bytesRead);
				dataBuf.append(tempStr);
				tempStr = null;
			}
			stream.close();
			// ... deserialize the stuff
			UserPrefXmlObj xmlObj = new UserPrefXmlObj();
			xmlObj = (UserPrefXmlObj) ObjectXmlConvertor.toObject(dataBuf.toString());


			StringBuffer errBuf = new StringBuffer();
			// convertUserPrefFromXmlObj reports problems in errBuf instead of throwing, so an
			// empty errBuf is the success test below. The exported name is then replaced by
			// newName, so the duplicate-name check in storeUserPreference applies to the new name.
			BuserPreference newUserPref = convertUserPrefFromXmlObj(xmlObj, bsession, errBuf);
			// store it under the new name
			newUserPref.setName(newName);
			if (errBuf.toString().equals(""))
			{
				// Linked groups are unwrapped to their BattrGroups because storeUserPreference
				// builds new link rows from them. No filters are imported, so the new preference
				// gets none.
				ArrayList<BattrGroup> linkedGroups = new ArrayList<BattrGroup>();
				for (BuserPrefLinkAttrGroup lag : newUserPref.getBuserPrefLinkAttrGroups())
				{
					linkedGroups.add(lag.getBattrGroup());
				}
				// The owner resolved from the file's login must be the session user unless the
				// session user is a system user; otherwise storeUserPreference refuses the save.
				// The negative placeholder ids set during conversion are cleared there before the
				// child rows are inserted.
				storeUserPreference(newUserPref, newUserPref.getBuserPrefDisplayAttrs(),
						newUserPref.getBuserPrefSortAttrs(), new ArrayList<BrepositoryFilter>(),
						linkedGroups, bsession);
			}
			else
			{
				errorMsg.append(errBuf.toString());
			}

		}
		catch (Exception ex)
		{
			getLogger().severe(ex);
			throw ex;
		}
		return errorMsg;
	}

	/*
	 * End - migrate in a userPreference.
	 */
	/**
	 * Resolves the link relationship name to a link relationship.
	 */
	private BlinkRelationship resolveLinkRelationship(String lrName, Bsession bsession,
			StringBuffer errBuf)
	{
		// Returns null for a null or empty name. A lookup failure is logged at FINE, appended to
		// errBuf and also yields null, so errBuf is the only way to tell the two cases apart.
		BlinkRelationship retVal = null;
		if (lrName != null && !lrName.equals(""))
		{
			try
			{
				retVal = RepositoryLinkFacade.getInstance().getLinkRelationship(lrName, bsession);
			}
			catch (Exception ex)
			{
				getLogger().fine(ex.getMessage());
				errBuf.append(ex.getMessage());
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Resolve the master repository name to a master repository.
	 */
	private BmasterRepository resolveMasterRepository(String name, Bsession bsession, StringBuffer errBuf)
	{
		// Same contract as resolveLinkRelationship, looking the repository up by name through
		// RepositoryFacade.
		BmasterRepository retVal = null;
		if (name != null && !name.equals(""))
		{
			try
			{
				retVal = RepositoryFacade.getInstance().getMasterRepository(name, bsession);
			}
			catch (Exception ex)
			{
				getLogger().fine(ex.getMessage());
				errBuf.append(ex.getMessage());
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Resolve the user by login.
	 */
	private Buser resolveUser(String login, Bsession bsession, StringBuffer errBuf)
	{
		// Same contract, looking the user up by login through AdminFacade.
		Buser retVal = null;
		if (login != null && !login.equals(""))
		{
			try
			{
				retVal = AdminFacade.getInstance().getUser(login, bsession);
			}
			catch (Exception ex)
			{
				getLogger().fine(ex.getMessage());
				errBuf.append(ex.getMessage());
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	private Blanguage resolveLanguage(String name, Bsession bsession, StringBuffer errBuf)
	{
		// Same contract, looking the language up by name through AdminFacade.
		Blanguage retVal = null;
		if (name != null && !name.equals(""))
		{
			try
			{
				retVal = AdminFacade.getInstance().getLanguage(name, bsession);
			}
			catch (Exception ex)
			{
				getLogger().fine(ex.getMessage());
				errBuf.append(ex.getMessage());
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	private BattrGroup resolveAttrGroup(String name, Long profileId, Bsession bsession,
			StringBuffer errBuf)
	{
		// Resolves the group name within the given profile, with the same null and errBuf
		// contract.
		BattrGroup retVal = null;
		if (name != null && !name.equals(""))
		{
			try
			{

				retVal = ProfileFacade.getInstance().getAttrGroup(name,profileId, bsession);
			}
			catch (Exception ex)
			{
				getLogger().fine(ex.getMessage());
				errBuf.append(ex.getMessage());
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Converts from a userpreference xmlObject to a userPreferenceObject
	 */
	public BuserPreference convertUserPrefFromXmlObj(UserPrefXmlObj xmlObj, Bsession bsession,
			StringBuffer errBuf)
	{
		// Rebuilds an unsaved BuserPreference from its XML form by resolving names back to
		// objects: the owner's login, the repository, link relationships, format attributes,
		// languages and attribute groups. Problems are collected in errBuf instead of being
		// thrown. On an unexpected exception the partly filled preference is still returned, with
		// the message added to errBuf. No database writes happen here.
		BuserPreference up = null;
		try
		{
			up = new BuserPreference();
			Buser u = this.resolveUser(xmlObj.getUserLogin(), bsession, errBuf);
			// Resolve the UserPref Links
			BmasterRepository mr = this.resolveMasterRepository(xmlObj.getMasterRepositoryName(),
					bsession, errBuf);
			// The preference-level link relationship is stored only as its id, in
			// displayLinkRelId.
			BlinkRelationship upLr = this.resolveLinkRelationship(xmlObj.getDisplayLinkRelName(),
					bsession, errBuf);

			// Transfer Basic Userpref Properties
			up.setName(xmlObj.getName());
			up.setBuser(u);
			up.setValidInd(xmlObj.getValidInd());
			up.setTypeCode(xmlObj.getTypeCode());
			up.setImageSize(xmlObj.getImageSize());
			up.setGlobalInd(xmlObj.getGlobalInd());
			up.setWordWrapInd(xmlObj.getWordWrapInd());
			up.setDescription(xmlObj.getDescription());
			up.setRowsPerPage(xmlObj.getRowsPerPage());
			up.setAllLanguages(xmlObj.getAllLanguages());
			up.setImageVariant(xmlObj.getImageVariant());
			up.setGridViewType(xmlObj.getGridViewType());
			up.setDisplayImageInd(xmlObj.getDisplayImageInd());
			up.setPagerRowsPerPage(xmlObj.getPagerRowsPerPage());
			up.setBmasterRepository(mr);
			up.setFavoritePreferenceInd(xmlObj.getFavoritePreferenceInd());
			up.setFavoriteDetailedEditorInd(xmlObj.getFavoriteDetailedEditorInd());
			if (upLr != null)
			{
				up.setDisplayLinkRelId(upLr.getLinkRelationshipId());
			}

			// ---------------
			// BEGIN: Display
			// Attr-------------
			UserPrefSortAttrXmlObj upsaXmlObj = null;
			UserPrefDisplayAttrXmlObj updaXmlObj = null;
			UserPrefLinkAttrGroupXmlObj uplagXmlObj = null;

			// BEGIN: BuserPrefDisplayAttrs
			ArrayList<BuserPrefDisplayAttr> updaList = new ArrayList<BuserPrefDisplayAttr>();
			ArrayList<UserPrefDisplayAttrXmlObj> updaXmlObjList = xmlObj
					.getUserPrefDisplayAttrList();
			// Placeholder ids start at the negated current time in milliseconds and count down, so
			// entries within one list get distinct negative ids. Example: a clock reading of T ms
			// gives -T, -T-1, -T-2.
			long updaId = -(System.currentTimeMillis());
			for (int i = 0; i < updaXmlObjList.size(); i++)
			{
				updaXmlObj = updaXmlObjList.get(i);

				BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
				upda.setUserPrefDisplayAttrId(new Long(updaId));
				updaId--;
				// Get the master Repository
				// Either want to resolve by format AttrName
				// Or by item state attr
				BmasterRepository masterRep = null;
				BlinkRelationship lr = this.resolveLinkRelationship(updaXmlObj.getLinkRelName(),
						bsession, errBuf);
				// Format attribute names are resolved in the link relationship's repository when
				// the item has one, otherwise in the preference's repository; with neither, an
				// error is noted.
				if (lr != null)
				{
					upda.setBlinkRelationship(lr);
					masterRep = lr.getBmasterRepository();
				}
				else if (mr != null)
				{
					masterRep = mr;
				}
				else
				{
					errBuf.append(" No repository name provided.");
				}
				// An item-state column is taken as it is and needs no format attribute lookup.
				if (updaXmlObj.getItemStateColumn() != null)
				{
					upda.setItemStateColumn(updaXmlObj.getItemStateColumn());
				}
				else
				{
					// Names are looked up in DataCacheManager's name-to-attribute map for the
					// chosen repository. When no repository was chosen, this lookup throws and the
					// outer catch ends the conversion.
					HashMap<String, BformatAttr> fmtAttrNameToObjMap = DataCacheManager
							.getRepoFaNameBFAMap(masterRep.getMasterRepositoryId());
					BformatAttr tmpFmtAttr = fmtAttrNameToObjMap.get(updaXmlObj
							.getFormatAttrName());
					if (tmpFmtAttr != null)
					{
						upda.setBformatAttr(tmpFmtAttr);
					}
					else
					{
						errBuf.append(" Fail to find a format attr for the given name: "
								+ updaXmlObj.getFormatAttrName());
					}
				}

				// Resolve the language if necessary
				Blanguage lang = this.resolveLanguage(updaXmlObj.getLanguageName(), bsession,
						errBuf);
				upda.setBlanguage(lang);
				upda.setSeqNum(updaXmlObj.getSeqNum());
				upda.setDisplayWidth(updaXmlObj.getDisplayWidth());
				upda.setAlignmentInd(updaXmlObj.getAlignmentInd());
				// attrTypeInd is copied for display attributes only; sort attributes carry
				// ascDescCode instead.
				upda.setAttrTypeInd(updaXmlObj.getAttrTypeInd());
				updaList.add(upda);
			}
			// END: BuserPrefDisplayAttrs
			// BEGIN:BBuserPrefSortAttrs
			ArrayList<BuserPrefSortAttr> upsaList = new ArrayList<BuserPrefSortAttr>();
			ArrayList<UserPrefSortAttrXmlObj> upsaXmlObjList = xmlObj.getUserPrefSortAttrList();
			long upsaId = -(System.currentTimeMillis());
			for (int i = 0; i < upsaXmlObjList.size(); i++)
			{
				upsaXmlObj = upsaXmlObjList.get(i);

				BuserPrefSortAttr upsa = new BuserPrefSortAttr();
				upsa.setUserPrefSortAttrId(new Long(upsaId));
				upsaId--;
				// Get the master Repository
				// Either want to resolve by format AttrName
				// Or by item state attr
				BmasterRepository masterRep = null;
				BlinkRelationship lr = this.resolveLinkRelationship(upsaXmlObj.getLinkRelName(),
						bsession, errBuf);
				if (lr != null)
				{
					upsa.setBlinkRelationship(lr);
					masterRep = lr.getBmasterRepository();
				}
				else if (mr != null)
				{
					masterRep = mr;
				}
				else
				{
					errBuf.append(" No repository name provided.");
				}
				if (upsaXmlObj.getItemStateColumn() != null)
				{
					upsa.setItemStateColumn(upsaXmlObj.getItemStateColumn());
				}
				else
				{
					HashMap<String, BformatAttr> fmtAttrNameToObjMap = DataCacheManager
							.getRepoFaNameBFAMap(masterRep.getMasterRepositoryId());
					BformatAttr tmpFmtAttr = fmtAttrNameToObjMap.get(upsaXmlObj
							.getFormatAttrName());
					if (tmpFmtAttr != null)
					{
						upsa.setBformatAttr(tmpFmtAttr);
					}
					else
					{
						errBuf.append(" Fail to find a format attr for the given name: "
								+ upsaXmlObj.getFormatAttrName());
					}
				}

				// Resolve the language if necessary
				Blanguage lang = this.resolveLanguage(upsaXmlObj.getLanguageName(), bsession,
						errBuf);
				upsa.setBlanguage(lang);
				upsa.setSeqNum(upsaXmlObj.getSeqNum());
				upsa.setAscDescCode(upsaXmlObj.getAscDescCode());
				upsaList.add(upsa);

			}
			// END:BuserPrefSortAttrs
			// BEGIN: Attribute Group Additions
			ArrayList<BuserPrefLinkAttrGroup> uplagList = new ArrayList<BuserPrefLinkAttrGroup>();
			ArrayList<UserPrefLinkAttrGroupXmlObj> uplagXmlObjList = xmlObj
					.getUserPrefLinkAttrGroupList();
			long uplagId = -(System.currentTimeMillis());
			for (int i = 0; i < uplagXmlObjList.size(); i++)
			{
				uplagXmlObj = uplagXmlObjList.get(i);

				BuserPrefLinkAttrGroup uplag = new BuserPrefLinkAttrGroup();
				uplag.setUserPrefLinkAttrGroupId(new Long(uplagId));

				uplagId--;
				// Resolve the attribute group within the repository's profile
				Bprofile profile  = up.getBmasterRepository().getBprofile();
				// Attribute groups are resolved in the profile of the preference's repository, so
				// a linked group needs that repository to have been resolved.
				BattrGroup ag = this.resolveAttrGroup(uplagXmlObj.getAttrGroupName(), profile.getProfileId(),
						bsession, errBuf);
				if (ag != null)
				{
					uplag.setBattrGroup(ag);
				}
				else
				{
					errBuf.append(" No attr group for name found: "
							+ uplagXmlObj.getAttrGroupName());
				}
				uplagList.add(uplag);

			}
			// END: Attribute Group Additions
			up.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>(updaList));
			// The lists become HashSets, so the seqNum copied onto each entry is what carries its
			// order.
			up.setBuserPrefSortAttrs(new HashSet<BuserPrefSortAttr>(upsaList));
			up.setBuserPrefLinkAttrGroups(new HashSet<BuserPrefLinkAttrGroup>(uplagList));
			// END: Display Attr------------
		}
		catch (Exception ex)
		{
			getLogger().severe(ex);
			errBuf.append(" Fail to convert a userPreference xml obj. The exception message: "
					+ ex.getMessage());
		}

		return up;
	}

}
