package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for publication XML attributes and publication history. Each method opens its own session
 * or connection and releases it with closeIfLocal.
 */
public class PubFacade {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private SessionFactory factory;

	/* 
	 * This method is used to get the List of BpubXmlAttr of a PubContextMapRep
	 * that are not linked to any PubCmRepLinkrel
	 */
	public List<BpubXmlAttr> getPubXmlAttrListForPubMapRep(
			final Long pubMapRepId, final Bsession pSession)
			throws Exception {
		
		
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			// The session comes from the factory, and closeIfLocal in the finally block releases
			// it.
			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			// A null id becomes an IS NULL test instead of "= null", so it matches attributes that
			// have no map rep.
			if (pubMapRepId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", " IS NULL", pubMapRepId);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", pubMapRepId);
			}
			searchCriteria.setGroupSameKeys(true);
			searchCriteriaList.add(searchCriteria);
			
			// This criterion is always added. The result therefore never includes attributes tied
			// to a PubCmRepLinkrel.
			searchCriteria = new SearchCriteria(
					"bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
			searchCriteria.setGroupSameKeys(true);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			// A CatalogException is rethrown unchanged. Any other exception is wrapped under the
			// getXmlAttrList message key with a single empty argument.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			// Close failures are only logged, so they neither hide the query result nor replace an
			// exception already being thrown.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}

	
	/* 
	 * This method is used to get All List of BpubXmlAttr based on the PubContextMapRep
	 */
	public List<BpubXmlAttr> getAllPubXmlAttrListForPubMapRep(
			final Long pubMapRepId, final Bsession pSession)
			throws Exception {
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			// The link filter is added only when no id is given. With an id, both linked and
			// unlinked attributes of that map rep are returned.
			if (pubMapRepId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", " IS NULL", pubMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", pubMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}
	
	/* 
	 * This method is used to get All List of BpubXmlAttr based on the PubContext
	 */
	public List<BpubXmlAttr> getAllPubXmlAttrListForPubConext(
			final Long pubContextId, final Bsession pSession)
			throws Exception {
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			// This follows the same rule as getAllPubXmlAttrListForPubMapRep, but matches through
			// the context that owns the map rep.
			if (pubContextId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.bpubContext.pubContextId", " IS NULL", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.bpubContext.pubContextId", "=", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}	
	
	/*
	 * This method is used to get the List of BpubXmlAttr based on the PubrepLinkRel
	 * if the pubRepLinkRelId is not null then Based on that BpubXmlAttrs will return
	 * otherwise will be retrived by using pubContextMapRepId and pubRepLinkRel id will be null
	 * 
	 */
	public List<BpubXmlAttr> getPubXmllAttrListForPubRepLinkRel(
			final Long pubRepLinkRelId, final Long pubContextMapRepId,
			final Bsession pSession) throws Exception {

		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria searchCriteria = null;

			// A negative id is handled the same as a missing one. In that case the result is the
			// unlinked attributes of the given map rep.
			if (pubRepLinkRelId == null || pubRepLinkRelId.intValue() < 0) {
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=",
						pubContextMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
			} else {
				// When a link id is given, only that link is matched. pubContextMapRepId is
				// ignored.
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", "=", pubRepLinkRelId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
			}

			final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			final SortCriteria sortCriteria = new SortCriteria("columnPosition");
			sortCriteria.setAscending();
			sortList.add(sortCriteria);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList, sortList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}

	
	/**
	 * Collects the workflow properties of a publish file and looks up the
	 * master repository; no workflow is started, so this always returns false.
	 */
	public boolean sendPublishToWorkFlow(
			final Long migrationDistNameId, final String publicationName,
			final BpubContext pubContext, final PubSpecObj pubSpecObj,
			final PubDamInfo damInfo, final String publishFileName,
			final Bsession pSession)
			throws Exception {

		final HashMap<String, String> propertyMap = new HashMap<String, String>();
		final String paramSeperator = "|";

		try {

			propertyMap.put("publicationName", publicationName);
			propertyMap.put("publicationContextName", pubContext.getName());
			propertyMap.put("publicationContextDesc", pubContext.getDescription());

			String imageContextList = null;
			if (pubSpecObj.getImageContextHash() != null) {

				final Iterator<String> iter = pubSpecObj.getImageContextHash().keySet().iterator();

				while (iter.hasNext()) {
					final String imageContext = iter.next();

					// The first entry is taken without a separator. An absent or empty source
					// leaves the joined value null.
					if (imageContextList == null) {
						imageContextList = imageContext;
					} else {
						imageContextList = new StringBuilder().append(imageContextList).append(paramSeperator).append(imageContext).toString();
					}
				}
			}

			propertyMap.put("publicationImageContext", imageContextList);

			String imageTypeList = null;
			String inputFilePathList = null;

			if (pubSpecObj.getImageTypeSet() != null) {
				final Iterator<String> iter = pubSpecObj.getImageTypeSet().iterator();

				while (iter.hasNext()) {
					final String imageType = iter.next();
					if (imageTypeList == null) {
						imageTypeList = imageType;
					} else {
						imageTypeList = new StringBuilder().append(imageTypeList).append(paramSeperator).append(imageType).toString();
					}

					// Folder Path for each Image Type
					String imageInputFilePath = null;

					// damInfo may be null, and a type may be missing from its hash. Both cases
					// give an empty path.
					if (damInfo != null
							&& damInfo.getImageTypeHash() != null
							&& damInfo.getImageTypeHash().get(imageType) != null) {
						final HashMap<String, String> pathHash = (HashMap<String, String>) damInfo.getImageTypeHash().get(imageType);
						imageInputFilePath = (String) pathHash.get("inputAbsoluteFilePath");
					}

					// Every image type adds an entry here, using an empty string when it has no
					// input path. This keeps the two lists aligned. For example, types A and B
					// where only B has path /p give "A|B" and "|/p".
					String inputFilePath = "";

					if (imageInputFilePath != null) {
						inputFilePath = imageInputFilePath;
					}

					if (inputFilePathList == null) {
						inputFilePathList = inputFilePath;
					} else {
						inputFilePathList = new StringBuilder().append(inputFilePathList).append(paramSeperator).append(inputFilePath).toString();
					}
				}
			}

			propertyMap.put("publicationImageType", imageTypeList);
			propertyMap.put("publicationImageInputFilePath",
					inputFilePathList);
			// pubContext, pubSpecObj and pSession are dereferenced without checks and must not be
			// null.
			propertyMap.put("initiatedBy", pSession.getBuser().getLogin());
			propertyMap.put("publicationFileName", publishFileName);

			// Any exception from this lookup propagates through the catch below.
			RepositoryFacade.getInstance().getMasterDetail(migrationDistNameId, pSession);

			return false;
		} catch (final Exception ex) {
			logger.severe(new StringBuilder().append("EXCEPTION: ").append(ex.getMessage()).toString());
			logger.severe(new StringBuilder().append(" - EXCEPTION: ").append(ex.getMessage()).toString(), ex);
			throw ex;
		}
	}

	/**
	 * Returns one page of the publications that include the given item. Every filter is optional,
	 * and the total count is taken before the page is read.
	 */
	public PagedArrayList<Bpublication> getPublicationItemHistoryPagedList(
			Long itemId,
			Long currentPage,
			Long rowsPerPage,
			Date fromDate,
			Date toDate,
			String who,
			Long publicationType,
			String sortBy,
			boolean sortAsc,
			Bsession pSession)
			throws Exception {
		logger.log(Level.INFO, "Enter");

		PagedArrayList<Bpublication> returnObj = new PagedArrayList<Bpublication>();
		PreparedStatement st = null;
		ResultSet rs = null;
		Connection conn = null;
		CustomDbConnection customConnection = null;

		try
		{
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			String query = null;
			long count = 0L;
			Bpublication pub = null;

			query = "SELECT COUNT(DISTINCT p.PUBLICATION_ID) AS cnt " 
				+ "FROM  B_PUBLICATION_DETAIL AS pd INNER JOIN B_PUBLICATION AS p " 
				+ "ON pd.PUBLICATION_ID = p.PUBLICATION_ID " 
				+ "WHERE (pd.ITEM_ID = ?) ";
			if (publicationType != null) {
				query += " AND (p.TYPE = ?) ";
			}
			if (who != null) {
				query += " AND (p.CREATED_BY_LOGIN = ?) ";
			}
			if (fromDate != null) {
				query += " AND (p.CREATION_DATE >= ?) ";
			}
			if (toDate != null) {
				query += " AND (p.CREATION_DATE <= ?) ";
				}

			// The placeholders are bound in the same order the optional clauses were appended:
			// item, type, login, from, to. A new filter must be added in the same position in both
			// queries and in both binding blocks, or the values shift onto the wrong "?".
			int parameterIndex = 1;

			st = conn.prepareStatement(query);
			// itemId is unboxed here, so a null itemId throws. The error surfaces as a
			// CatalogException.
			st.setLong(parameterIndex++, itemId);
			if (publicationType != null)
				st.setLong(parameterIndex++, publicationType);
			if (who != null)
				st.setString(parameterIndex++, who);
			if (fromDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			if (toDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			rs = st.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					// COUNT returns a single row. A NULL result is treated as 0.
					count = rs.getLong(1);
					if (rs.wasNull()) {
						count = 0;
					}
				}
				rs.close();
			}
			st.close();
			// Each read ends with a commit so the connection is not left with an open transaction.
			conn.commit();

			// A missing page defaults to 1 and a missing page size defaults to 0. The pager is set
			// up even when count is 0, so callers get page data along with an empty list.
			returnObj.setPages(count, ((currentPage == null ? 1L : currentPage.longValue())), (rowsPerPage == null ? 0L : rowsPerPage.longValue()));

			// The page query runs only when the item has at least one publication. Otherwise the
			// list stays empty.
			if (count > 0L)
			{
				// sortBy is put into the SQL text, so only a plain column name is accepted
				boolean sortByColumn = sortBy != null && sortBy.trim().matches("[A-Za-z_][A-Za-z0-9_]*");

				query = "with PagedPublication as ( "
					+ " SELECT DISTINCT  p.PUBLICATION_ID, p.NAME, p.TYPE, p.HIERARCHY_ID, p.LAYOUT_NAME, "
					+ " p.FILE_PATH, p.JOB_ID, p.CREATED_BY_LOGIN, p.CREATION_DATE, "
					+ " row_number() over (order by ";

				if (sortByColumn) {
					query += "p." + sortBy;
				} else {
					query += "p.PUBLICATION_ID";
				}
				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}
				query += " ) as RowNumber  " 
					+ " FROM  B_PUBLICATION_DETAIL AS pd INNER JOIN  B_PUBLICATION AS p ON pd.PUBLICATION_ID = p.PUBLICATION_ID "
					+ "\tWHERE  (pd.ITEM_ID = ?) ";

				if (publicationType != null) {
					query += " AND (p.TYPE = ?) ";
				}
				if (who != null) {
					query += " AND (p.CREATED_BY_LOGIN = ?) ";
				}
				if (fromDate != null) {
					query += " AND (p.CREATION_DATE >= ?) ";
				}
				if (toDate != null) {
					query += " AND (p.CREATION_DATE <= ?) ";
				}
					
				// The outer ORDER BY uses the bare column name because it sorts the CTE's output.
				// A sortBy that is not one of the selected columns makes this statement fail, and
				// the failure is reported as a CatalogException.
				query += ") select * from PagedPublication where ";
				query += "RowNumber between ? and ? ";
				query += "order by ";
				if (sortByColumn) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}
				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}
				
			logger.log(Level.INFO, "query=" + query);
			
			// The bindings restart at 1 for the second statement. The two trailing placeholders
			// are the RowNumber bounds, so they must be bound after every filter value.
			parameterIndex = 1;
			st = conn.prepareStatement(query);
			st.setLong(parameterIndex++, itemId);
			if (publicationType != null)
				st.setLong(parameterIndex++, publicationType);
			if (who != null)
				st.setString(parameterIndex++, who);
			if (fromDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			if (toDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			// BETWEEN is inclusive on both ends, so these bounds come from setPages. For example,
			// page 2 with 10 rows per page is expected to give rows 11 through 20.
			st.setLong(parameterIndex++, returnObj.getStartRow());
			st.setLong(parameterIndex++, returnObj.getEndRow()); 
			rs = st.executeQuery();
			if (rs != null) {
				while (rs.next()) {
    				pub = new Bpublication();

    				// Indexes 1 to 9 follow the CTE's SELECT list. The RowNumber column that
    				// "select *" also returns is never read. The wasNull checks leave fields null
    				// instead of storing 0 or a placeholder.
    				long longVal = rs.getLong(1);
    				if (!rs.wasNull())
    				{
    					pub.setPublicationId(new Long(longVal));
    				}

    				String strVal = rs.getString(2);
    				if (!rs.wasNull())
    				{
    					pub.setName(strVal);
    				}

    				longVal = rs.getLong(3);
    				if (!rs.wasNull())
    				{
    					pub.setType(new Long(longVal));
    				}
					
    				longVal = rs.getLong(4);
    				if (!rs.wasNull())
    				{
    					pub.setHierarchyId(new Long(longVal));
    				}
					
    				strVal = rs.getString(5);
    				if (!rs.wasNull())
    				{
    					pub.setLayoutName(strVal);
    				}
					
    				strVal = rs.getString(6);
    				if (!rs.wasNull())
    				{
    					pub.setFilePath(strVal);
    				}
					
    				longVal = rs.getLong(7);
    				if (!rs.wasNull())
    				{
    					pub.setJobId(new Long(longVal));
    				}
					
    				strVal = rs.getString(8);
    				if (!rs.wasNull())
    				{
    					pub.setCreatedByLogin(strVal);
    				}

    				Timestamp ts = rs.getTimestamp(9);
    				if (!rs.wasNull())
    				{
    					pub.setCreationDate(ts);
    				}

    				returnObj.add(pub);
    			}
    			rs.close();
    		}
    			st.close();
    			conn.commit();
    		}
		} 
		catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			}
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, pSession);
		} finally {
			// These closes run even after the success path has already closed the objects. JDBC
			// treats closing an already closed ResultSet or Statement as a no-op, and close errors
			// are ignored so they cannot replace the original exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception exception) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception exception) {
				}
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception exception) {
			}
		}
		logger.info("Exit");

		return returnObj;
	}
}
