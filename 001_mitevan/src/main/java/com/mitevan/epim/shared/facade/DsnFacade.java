package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.util.FileLayoutMappingComparator;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import org.hibernate.Query;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringMaxLengthComparator;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKeyEntry;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.DateUtility;
import java.util.Collections;
import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import java.util.TreeMap;
import jxl.Cell;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.io.File;
import java.util.Map;
import java.util.TimeZone;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import java.util.Vector;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import jxl.NumberCell;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.util.ExcelxUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import java.util.StringTokenizer;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.extensions.CustomPltRmtTable;
import com.mitevan.epim.shared.util.PltRmtTableColumnComparator;
import java.sql.DriverManager;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.util.MessageHelper;
import java.util.Calendar;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.io.InputStream;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.google.gson.Gson;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Facade for BrmtDsn records. Each method opens its own CustomHibernateSession and calls
 * closeIfLocal on it in finally, ignoring close errors so they cannot replace the method's result.
 */
public class DsnFacade extends BaseFacade {

	private SessionFactory factory;
	private final static String AUDIT_COMPONENT = "dsn.facade";

	enum xssfDataType {
		BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER,
	}

	private static DsnFacade instance_ = new DsnFacade();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    /**
     * One link facade instance is shared by every DsnFacade; it is used to reload link
     * relationships with their child repositories.
     */
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	private static String SQL_FOR_TABLE_USED_IN_VIEW = 
	    "select count(viewId) from Bview v " +
	    "where v.validInd = 1 " +
	    "and v.viewId in (select ps.bview.viewId " +
	    "from BprojectionSource ps, BpltRmtTable rt " +
	    "where ps.bpltRmtTable.pltRmtTableId = rt.pltRmtTableId and " +
	    "rt.fqname = :fqname)"; 
	private static String SQL_FOR_EXISTING_TABLE = 
	    "from BpltRmtTable pt " +
	    "where pt.fqname = :fqname";
    private static String SQL_FOR_VIEW_NAMES = "select distinct v.name from Bview v, BviewColumn vc where v.viewId = vc.bview.viewId AND vc.expressionString like ";
	/**
	 * Left open; callers append the escaped fqname and "%'".
	 */
	private static String SQL_FOR_VIEW_COLS_2								= "from BviewColumn vc where vc.expressionString like '%";
	private static String SQL_FOR_LOCAL_COLS = 	    
	    "from BpltRmtTableColumn rc " +  
	    "where rc.bpltRmtTable.fqname = :fqname";
    /**
     * HQL prefix that ends inside an open quote, so callers must append the fqname and a closing
     * quote. For fqname "A.B" this gives "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname
     * = 'A.B' order by SEQUENCE_NUM"; a quote inside the fqname breaks the query.
     */
    private static String SQL_FOR_LOCAL_COLS_QUOTED =
            "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname = '";
	/**
	 * Ends at the compared field and is passed to sessionDelete with the table's fqname.
	 */
	private static String SQL_FOR_DELETE_COLS								= "from BpltRmtTableColumn rc where rc.bpltRmtTable.pltRmtTableId IN (SELECT rt.pltRmtTableId FROM BpltRmtTable rt WHERE rt.fqname";
	private static String SQL_FOR_DELETE_TABS = "from BpltRmtTable rt where rt.fqname";
	private static String SQL_FOR_DELETE_PROJECTION_SOURCE = "from BprojectionSource ps where ps.projectionSourceId = ";
	/**
	 * Null until repopulateAllFormatAttrNamesMap first runs.
	 */
	private Hashtable<String,String> allFormatAttrNamesMap = null;
	/**
	 * Stays null until repopulateAllAttrsMap runs.
	 */
	private Hashtable<Long, Long> allAttrsMap = null;
	/**
	 * Marks a placeholder column whose parameter gets a generated "NULL" plus row value instead of
	 * row data.
	 */
	private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";
	/**
	 * Alias column name used in place of a remote ID column
	 */
	private static String RMT_ID_COLNAME = "__ID";
	/**
	 * Separator and qualifier used when rebuilding input lines and as the default delimiter.
	 */
	private static String COMMA = ",";
	private static String QUOTE = "\"";
	private static String PK_1_TOKEN = "_PK1_";
	private static String PK_2_TOKEN = "_PK2_";
	private static String PK_3_TOKEN = "_PK3_";
	private static String PK_4_TOKEN = "_PK4_";
	private static String PK_5_TOKEN = "_PK5_";
	/**
	 * Upper bound on entries in the per-run primary-key cache; past this size Caffeine evicts
	 * entries, so lookups only see the keys it still holds.
	 */
	private static long PK_CACHE_SIZE = 5000000;
	protected static String CLEAR_TEXT = DsnFacade.envMgr.getConfig("import.clear.text.string", "{clear}");
	/**
	 * CLEAR_TEXT must be initialised before this line, because constructAltClearText reads the
	 * static field rather than its argument. With the default "{clear}" the alternate form is
	 * "[clear]".
	 */
	protected static String ALT_CLEAR_TEXT = constructAltClearText(DsnFacade.CLEAR_TEXT);

	/**
	 * If the factory lookup throws, the exception is dropped and factory stays null.
	 */
	private DsnFacade() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
		}
	}

	public static DsnFacade getInstance() {
		return instance_;
	}

	/**
	 * Builds a separate instance with its own factory lookup instead of returning the shared one.
	 */
	public static DsnFacade getNewInstance() {
		return new DsnFacade();
	}

	// Retrieves all dsns sorted by name
	public List<BrmtDsn> getDsnList(Bsession bsession) throws CatalogException {
		List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// no search criteria: get all rmtDsn
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);

			dsnList = DataAccessHelper.executeQuery(bsession,
				session, new BrmtDsn(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}
		this.getLogger().log(Level.FINE, "Exit");
		return dsnList;
	}

	/**
	 * Returns null when no dsn or more than one dsn has this id, and also on any error.
	 */
	public BrmtDsn getDsn(Long dsnId, Bsession bsession)
		throws CatalogException {
		BrmtDsn bDsn = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE,
				"Enter - dsnId: " + dsnId);
			SearchCriteria mySearchCriteria;

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria(
				"rmtDsnId", "=", dsnId);
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// Get the dsn
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
				bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList.size() == 1) {
				bDsn = dsnList.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return bDsn;
	}

	/**
	 * Returns null when the name matches no dsn or more than one, and also on any error.
	 */
	public BrmtDsn getDsn(String dsnName, Bsession bsession)
		throws CatalogException {
		BrmtDsn bDsn = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - dsnName: " + dsnName);
			SearchCriteria mySearchCriteria;

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("name", "=", dsnName);
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// Get the dsn
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
				bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList.size() == 1) {
				bDsn = dsnList.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return bDsn;
	}

	/**
	 * Looks the dsn up by name together with uuid through locateObject; errors are logged and null
	 * is returned.
	 */
	public BrmtDsn getDsn(String attrName, String uuid, Bsession bsession)
		throws Exception {
		BrmtDsn retObj = null;
		CustomHibernateSession chSession = null;
		this.getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			this.getLogger().log(Level.INFO, "Enter - " + attrName);

			// create a search map with search criteria
			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			retObj = (BrmtDsn) DataAccessHelper.locateObject(new BrmtDsn(),
				searchMap, uuid, bsession, session);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
				this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + hibfEx.getMessage());
			}
		}
		this.getLogger().log(Level.INFO, "Exit");
		return retObj;
	}

	// Saves or Updates a dsn
	public BrmtDsn storeDsn(BrmtDsn bdsn, Bsession bsession)
		throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE,
				"Enter - bdsn: " + bdsn.getName());

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// The transaction starts before the checks, so a thrown check reaches
			// handleSessionException with the transaction open.
			trx = session.beginTransaction();
			// check for duplicate name
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(
				bdsn.getName(), bdsn.getRmtDsnId(), bdsn, null, bsession,
				errorMsg)) {
				Object vargs[] = { bdsn.getName(), errorMsg.toString() };
				throw new CatalogException(AUDIT_COMPONENT,
					"dsn.facade.error.storeDsn.duplicate", vargs, bsession);
			}

			// update or create
			if (bdsn.getRmtDsnId() == null || bdsn.getRmtDsnId() < 0) {
				// true create
				boolean canCreate = SecurityFacade.getInstance().canCreateObject(
					"BrmtDsn", bsession);
				if (canCreate == false) {
					String msg = getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.create", bsession);
					Object vargs[] = { msg, bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
				}
				// Creator and creation time are set only on create; the last-update fields below
				// are set on both paths.
				bdsn.setCreatedBy(bsession.getBuser().getUserId());
				bdsn.setCreationDatetime(new Timestamp(
					System.currentTimeMillis()));
			} else {
				if (!bdsn.canEdit()) {
					String msg = getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.edit", bsession);
					Object vargs[] = { msg, bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"facade.privilege.error", vargs, bsession);
				}
				// On edit, a different dsn that already holds this name blocks the save. Ids are
				// compared as int values, so two ids that differ only above the int range would
				// compare equal.
				BrmtDsn duplicate = this.getDsn(
					bdsn.getName(), bsession);
				if (duplicate != null
					&& duplicate.getRmtDsnId().intValue() != bdsn.getRmtDsnId().intValue()) {
					Object vargs[] = { bdsn.getName() };
					throw new CatalogException(AUDIT_COMPONENT,
						"dsn.facade.error.storeDsn.duplicate", vargs, bsession);
				} // check for duplicate name
				if (bdsn.getRmtDsnId() != null
					&& !DataAccessHelper.objectExists(
						bdsn, "rmtDsnId",
						bdsn.getRmtDsnId(), bsession, session)) {
					// An id that no longer matches a stored row is cleared, so saveOrUpdate
					// inserts the object as a new row instead of updating a missing one.
					bdsn.setRmtDsnId(null);
				}
			}
			bdsn.setLastUpdateBy(bsession.getBuser().getUserId());
			bdsn.setLastUpdateDatetime(new Timestamp(
				System.currentTimeMillis()));
			// update
			session.saveOrUpdate(bdsn);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
					"Session EXCEPTION:  " + ee.getMessage());
			}
			// Privilege and duplicate errors keep their own message key; any other exception is
			// wrapped under storeDsn.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object vargs[] = { bdsn.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
					"dsn.facade.error.storeDsn", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
		}
		this.getLogger().log(Level.FINE, "Exit");
		return bdsn;
	}

	/*
	 * deletes a dsn after removing its remote tables and their columns
	 */
	public boolean deleteDsn(BrmtDsn bdsn, Bsession bsession)
		throws CatalogException {
		// Always true when the method returns; every failure surfaces as a CatalogException
		// instead.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			this.getLogger().log(Level.FINE,
				"Enter - bdsn: " + bdsn.getName());

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			// privilege check for delete
			if (!bdsn.canDelete()) {
				String msg = getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bdsn.getName() };
				throw new CatalogException(AUDIT_COMPONENT,
					"facade.privilege.error", vargs, bsession);
			}
			// clean up from remote tables & cols
			try {
				// Columns are removed before their tables because this subquery finds them through
				// B_PLT_RMT_TABLE rows for the dsn; deleting the tables first would leave these
				// columns unmatched.
				String sql = new StringBuilder("delete from B_PLT_RMT_TABLE_COLUMN where PLT_RMT_TABLE_ID in ").
					append("(select PLT_RMT_TABLE_ID from B_PLT_RMT_TABLE where RMT_DSN_ID = ").append(
						bdsn.getRmtDsnId().intValue()).append(")").
					toString();
				st = conn.prepareStatement(sql);
				st.execute();
				st.close();

				sql = new StringBuilder("delete from B_PLT_RMT_TABLE where RMT_DSN_ID = ").
					append(bdsn.getRmtDsnId().intValue()).toString();
				st = conn.prepareStatement(sql);
				st.execute();
				st.close();

			} catch (Exception ee) {
				this.getLogger().log(Level.SEVERE,
					"unthrown EXCEPTION: " + ee.getMessage());
			}
			// proceed to delete
			session.delete(bdsn);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe(
					"Session EXCEPTION:  " + ee.getMessage());
			}
			// Every failure, including the privilege error above, is wrapped as a deleteDsn error;
			// unlike storeDsn, an incoming CatalogException is not rethrown as is.
			Object vargs[] = { bdsn.getName() };
			throw new CatalogException(AUDIT_COMPONENT,
				"dsn.facade.error.deleteDsn", vargs, e, bsession);
		} finally {
			// st is reused for both statements, so this closes whichever one was open when an
			// exception left the try.
			try {
				if (st != null)
					st.close();
			} catch (Exception jdbEx) {
			}
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception hibfEx) {
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}

		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}


    public boolean deleteDsn(Long dsnId, Bsession bSession) throws CatalogException
	{
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        try
        {
        	customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
        	getLogger().log(Level.FINE, "Enter - dsnId: " + dsnId);
        	
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
                                            
            ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("rmtDsnId", "=", dsnId);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();            
            BrmtDsn bdsn = null;
            List <BrmtDsn> dsnList = DataAccessHelper.executeQuery(bSession, session, new BrmtDsn(), searchCriteria, sortCriteria);
            // Zero or several matches leave bdsn null, which is reported as a privilege error with
            // an empty name.
            if(dsnList.size() == 1){
            	bdsn = dsnList.get(0);
            }
			if (bdsn==null || (!bdsn.canDelete())) {
        		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bSession);
     			Object[] vargs = {msg, bdsn==null?"":bdsn.getName()};
        		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
    		}

			// The loaded row is only needed for the privilege check, so it is detached and pending
			// changes are flushed before the plain SQL and the delete by query run.
			session.evict(bdsn);
			session.flush();
			
			//delete the cached plt tables for this connection
			ArrayList<Long> pltTableIds = new ArrayList<Long>();
			ArrayList<String> pltTableNames = new ArrayList<String>();
			
			// Only cached tables of this connection that no projection uses as a source are
			// selected; tables still referenced in b_projection_source are kept.
			String query = "select PLT_RMT_TABLE_ID from B_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source)";
			PreparedStatement st1 = conn.prepareStatement(query);
			ResultSet rs1 = st1.executeQuery();
			while (rs1.next()) {	
				int id = rs1.getInt(1);
				pltTableIds.add(new Long(id));
			}
			if (rs1!=null) rs1.close();
			st1.close();
			Iterator<Long> idIter = pltTableIds.iterator();
			while (idIter.hasNext()) {
				int id = (idIter.next()).intValue();
				// Physical tables are found by name prefix, e.g. id 12 gives the pattern
				// 'PLT_12%'.
				query = "select " + DataAccessHelper.getTableNameSelectString() + " like 'PLT_" + id + "%'";
				st1 = conn.prepareStatement(query);
				rs1 = st1.executeQuery();
				while (rs1.next()) {	
					String name = rs1.getString(1);
					pltTableNames.add(name);
				}
				if (rs1!=null) rs1.close();
				st1.close();
			}
			// Column rows go first, since their subquery reads b_PLT_RMT_TABLE; deleting the table
			// rows first would leave the columns unmatched.
			String sql = "delete from b_plt_rmt_table_column where plt_rmt_table_id IN (select PLT_RMT_TABLE_ID from b_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source))";
			PreparedStatement st = conn.prepareStatement(sql);
			st.execute();
			conn.commit();
			st.close();
			sql = "delete from b_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source)";
			st = conn.prepareStatement(sql);
			st.execute();
			conn.commit();
			st.close();
				
			//now delete the row
            DataAccessHelper.sessionDelete(session, "from BrmtDsn d where d.rmtDsnId", "id", dsnId);
            conn.commit();
            
            // The physical tables are dropped one name at a time, and only after the metadata and
            // the connection row are deleted and committed.
            String cmd = "{call epim_drop_plt(?)}";
            CallableStatement stmt = conn.prepareCall(cmd);
            Iterator<String> nameIter = pltTableNames.iterator();
            while (nameIter.hasNext()) {
            	String tName = nameIter.next();
            	stmt.setString(1, tName);
            	stmt.execute();
            }
            conn.commit();
            stmt.close();
            
            DataAccessHelper.commitHibernateTrx(trx);
        	
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
            try { DataAccessHelper.handleSessionException(trx);  }
            catch (Exception ee) { getLogger().severe("Session EXCEPTION:  " + ee.getMessage());  }           
            Object[] vargs = {dsnId};
            // Every failure is reported as a deleteDsn error carrying the id, including the
            // privilege error thrown above.
            throw new CatalogException("dsn.facade", "dsn.facade.error.deleteDsn", vargs, e, bSession);
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
            if(customConnection!=null){
            	try{
            		customConnection.closeIfLocal();
            	}catch(Exception e){
            		// Do nothing
            	}
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnValue;
	}	

	/**
	 * All file definitions sorted by name ascending; on failure the error is only logged and an
	 * empty list is returned.
	 */
	public List <BfileDefinition> getFileDefinitionList(Bsession bSession) throws CatalogException
	{
		List <BfileDefinition> fileDefinitionList = new ArrayList<BfileDefinition>();
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

        	ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria mySort = new SortCriteria("name");
            mySort.setAscending();
            sortCriteria.add(mySort);
            fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return fileDefinitionList;
	}

	/**
	 * Loads a definition by id along with its layout mappings; returns null when there is no
	 * single match or when an error is logged.
	 */
	public BfileDefinition getFileDefinition(Long fileDefinitionId, Bsession bSession) throws CatalogException
	{
		BfileDefinition bFileDefinition = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

            ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", fileDefinitionId);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BfileDefinition> fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
   			if (fileDefinitionList.size() == 1) 
   			{
   				bFileDefinition = fileDefinitionList.get(0);
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bfileDefinition", "=", bFileDefinition);
                searchCriteria.add (mySearchCriteria);
                SortCriteria sortCri = new SortCriteria("columnPosition");
            	// sortCriteria is still the empty list from the first query, so this mapping query
            	// sorts only by columnPosition.
            	sortCriteria.add(sortCri);
                List <BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bSession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);
                if (fileLayoutMappingList.size() > 0) 
                {
    				// The comparator decides the set order, and mappings it ranks equal are kept
    				// only once.
    				Set <BfileLayoutMapping> mappingSet = new TreeSet<BfileLayoutMapping>(new FileLayoutMappingComparator());
    				mappingSet.addAll (fileLayoutMappingList);
    				bFileDefinition.setBfileLayoutMappings (mappingSet);
                }
                else
                {
                	// The definition gets an empty set rather than null when it has no mappings.
                	bFileDefinition.setBfileLayoutMappings (new HashSet<BfileLayoutMapping>());        		                	
                }
   			}
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bFileDefinition;
	}

	/**
	 * Returns the definition whose name matches exactly, or null when there are none, several, or
	 * an error is logged.
	 */
	public BfileDefinition getFileDefinition(String fileDefinitionName, Bsession bSession) throws CatalogException
	{
		BfileDefinition bFileDefinition = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - fileDefinitionName: " + fileDefinitionName);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

        	ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", fileDefinitionName);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BfileDefinition> fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
   			if (fileDefinitionList.size() == 1) 
   			{
   				bFileDefinition = fileDefinitionList.get(0);
   			}
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bFileDefinition;
	}	

	/**
	 * Lookup by name together with uuid through DataAccessHelper.locateObject.
	 */
	public BfileDefinition getFileDefinition(String name, String uuid, Bsession bSession)throws Exception{
		BfileDefinition returnObj = null;
		CustomHibernateSession chSession = null;
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - " + name);
			HashMap <String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
	    	searchMap.put("name", new CustomValueObject(name));
	    	returnObj =  (BfileDefinition)DataAccessHelper.locateObject(new BfileDefinition(), searchMap, uuid, bSession, session);
	    }
		catch(Exception e){
	        // the failure is only logged; the caller gets null
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
	    }
	    finally{
	    	try { if (chSession != null) { chSession.closeIfLocal(); } }
	    	catch(Exception ex){
	    		getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());                  
	    	}
	    }
		
		getLogger().log(Level.INFO, "Exit");
		return returnObj;
	}

	/**
	 * Saves the definition and replaces its layout mappings with the given collection inside one
	 * transaction; the stored definition is returned.
	 */
	public BfileDefinition storeFileDefinition(BfileDefinition bfileDefinition, Collection<BfileLayoutMapping> bfileLayoutMappingList, Bsession bSession) throws CatalogException
	{
		BfileLayoutMapping fileLayoutMapping = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                
			// Clearing the session drops any cached instance with the same id, so saveOrUpdate
			// does not meet two instances of one row.
			session.clear();
            trx = session.beginTransaction();
   			StringBuffer errorMsg = new StringBuffer();
   			if (DataAccessHelper.doCheckObjectDuplicateName(bfileDefinition.getName(), bfileDefinition.getFileDefinitionId(), bfileDefinition, null, bSession, errorMsg)) {
    			Object[] vargs = {bfileDefinition.getName(), errorMsg.toString()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bSession);
    		}	   		                              
			// A non-null id of zero or more is treated as an edit; a null or negative id is
			// treated as a create.
			if ((bfileDefinition.getFileDefinitionId()!=null)&&(bfileDefinition.getFileDefinitionId()>=0)) {
                if (!(bfileDefinition.canEdit())) {
            		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bSession);
         			Object[] vargs = {msg, bfileDefinition.getName()};
            		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
                }
    			BfileDefinition duplicate = getFileDefinition(bfileDefinition.getName(), bSession);
    			// A definition with the same name but a different id is rejected; ids are compared
    			// as int values.
    			if ((duplicate!=null)&&(duplicate.getFileDefinitionId().intValue()!=bfileDefinition.getFileDefinitionId().intValue())) {
         			Object[] vargs = {bfileDefinition.getName()};
    				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bSession);
    			}
        		// If the name lookup loaded the same row into this session, evicting it keeps
        		// saveOrUpdate from seeing a second instance.
        		if (duplicate!=null) session.evict(duplicate);
                // An id that no longer exists in the table is cleared, so the definition is
                // inserted instead of updated.
                if ((bfileDefinition.getFileDefinitionId()!=null)&&(!DataAccessHelper.objectExists(bfileDefinition, "fileDefinitionId", bfileDefinition.getFileDefinitionId(), bSession, session))) {
                    bfileDefinition.setFileDefinitionId(null);
                }
			}
			else {
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BfileDefinition", bSession);
                if (!canCreate) {
            		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bSession);
         			Object[] vargs = {msg, bfileDefinition.getName()};
            		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
                }
				bfileDefinition.setCreatedBy(bSession.getBuser().getUserId());	        
				bfileDefinition.setCreationDatetime(new Timestamp(System.currentTimeMillis()));  
                bfileDefinition.setFileDefinitionId(null);
			}
			bfileDefinition.setLastUpdateBy(bSession.getBuser().getUserId());	        
			bfileDefinition.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));             
	        // delete the current layout mappings since these are always replaced by the new layout mappings
            session.saveOrUpdate(bfileDefinition);
	        // Deletion needs both a non-null incoming list and existing mappings on the
	        // definition; only incoming mappings with a positive id are deleted.
	        if (bfileLayoutMappingList != null && DataAccessHelper.setHasElements (bfileDefinition.getBfileLayoutMappings()))
			{
				Iterator <BfileLayoutMapping> flmIterator = bfileLayoutMappingList.iterator();
				while (flmIterator.hasNext()) {
					BfileLayoutMapping flm = flmIterator.next();
                    if (!(flm.getFileLayoutMappingId() == null || flm.getFileLayoutMappingId() <= 0))
                    {
						session.delete(flm);
    				}
				}
			}
			Set <BfileLayoutMapping> fileLayoutMappingSet = new HashSet<BfileLayoutMapping>();
			if(bfileLayoutMappingList!=null){
				Iterator <BfileLayoutMapping> fileLayoutMappingIterator = bfileLayoutMappingList.iterator();
				while (fileLayoutMappingIterator.hasNext()) {
					fileLayoutMapping = fileLayoutMappingIterator.next();
					// Each mapping's id is cleared, so every one is saved as a new row; a list of
					// three mappings gives three new rows.
					fileLayoutMapping.setFileLayoutMappingId(null);
					fileLayoutMapping.setBfileDefinition (bfileDefinition);
					session.saveOrUpdate(fileLayoutMapping);
					fileLayoutMappingSet.add(fileLayoutMapping);
				}
			}
			// The definition's set then holds exactly the mappings passed in, or is empty when the
			// list is null.
			bfileDefinition.setBfileLayoutMappings(fileLayoutMappingSet);
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
            try { DataAccessHelper.handleSessionException(trx);  }
            catch (Exception ee) { getLogger().severe("Session EXCEPTION:  " + ee.getMessage());  }           
            // CatalogExceptions such as duplicate or privilege errors reach the caller unchanged;
            // any other failure is wrapped as a storeFileDefinition error.
            if (e instanceof CatalogException) throw ((CatalogException)e);
			Object[] vargs = {bfileDefinition.getName()};
	        throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition", vargs, e, bSession);
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bfileDefinition;
	}

	public BfileDefinition storeFileDefinitionSimple(BfileDefinition bfileDefinition, Bsession bsession)
	throws CatalogException {

		CustomHibernateSession chSession = null;
		Transaction trx = null;

		try {

			this.getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());

			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// check for duplicate name
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(bfileDefinition.getName(),
					bfileDefinition.getFileDefinitionId(), bfileDefinition, null, bsession, errorMsg)) {
				Object vargs[] = {bfileDefinition.getName(), errorMsg.toString()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bsession);
			} else {
				// -- Need to check whether there is another file Definition with this name
				if (bfileDefinition.getFileDefinitionId() != null && bfileDefinition.getFileDefinitionId().longValue() >= 0) {
					if (!bfileDefinition.canEdit()) {
						String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
						Object vargs[] = { msg, bfileDefinition.getName()};
						throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
					}
					BfileDefinition duplicate = this.getFileDefinition(bfileDefinition.getName(), bsession);
					// A match by name counts as a duplicate only when it carries a different ID; a
					// match with the same ID is this definition itself.
					if (duplicate != null && duplicate.getFileDefinitionId().intValue() != bfileDefinition.getFileDefinitionId().intValue()) {
						Object vargs[] = { bfileDefinition.getName() };
						throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bsession);
					} else if (duplicate != null) {
						// The lookup by name loaded the same row into this session. Evicting it
						// before saveOrUpdate keeps two instances with one identifier out of the
						// session, which Hibernate rejects with NonUniqueObjectException.
						session.evict(duplicate);
					}
					// if lookup by ID didnt find it, then set to null
					if (bfileDefinition.getFileDefinitionId() != null &&
							!DataAccessHelper.objectExists(bfileDefinition, "fileDefinitionId",
									bfileDefinition.getFileDefinitionId(), bsession, session)) {
						// An ID with no matching row is cleared, so saveOrUpdate inserts a new row
						// instead of updating a row that does not exist.
						bfileDefinition.setFileDefinitionId(null);
					}
				} else {
					boolean canCreate = SecurityFacade.getInstance().canCreateObject("BfileDefinition", bsession);
					if (!canCreate) {
						String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
						Object vargs[] = { msg, bfileDefinition.getName() };
						throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
					}
					// Creator and creation time are set only on create; the last-update fields
					// below are set on both paths.
					bfileDefinition.setCreatedBy(bsession.getBuser().getUserId());
					bfileDefinition.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					// Any negative ID is cleared so the insert gets a new identifier.
					bfileDefinition.setFileDefinitionId(null);
				}
				bfileDefinition.setLastUpdateBy(bsession.getBuser().getUserId());
				bfileDefinition.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
				session.saveOrUpdate(bfileDefinition);
			}
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions keep their own message key. Any other failure is wrapped with the
			// storeFileDefinition key and the definition name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { bfileDefinition.getName()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition", vargs, e, bsession);
			}
		} finally {
			// Close failures are ignored so they cannot replace the method's result or the
			// exception already thrown.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return bfileDefinition;
	}

	/**
	 * Delete a file definition
	 *
	 * @param bfileDefinition
	 * @param bsession
	 * @throws CatalogException
	 */
	public boolean deleteFileDefinition(BfileDefinition bfileDefinition, Bsession bsession)
	throws CatalogException {

		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			// The privilege check runs inside the transaction, so a refusal goes through the same
			// rollback path as any other failure. The method returns true or throws; it never
			// returns false.
			if (!bfileDefinition.canDelete()) {
				String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bfileDefinition.getName()};
				throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
			}

			// Delete any mappings
			DataAccessHelper.sessionDelete(session, "from BfileLayoutMapping flm where flm.bfileDefinition.fileDefinitionId", "id",
					bfileDefinition.getFileDefinitionId());

			// Delete the object
			DataAccessHelper.sessionDelete(session, "from BfileDefinition fd where fd.fileDefinitionId", "id",
					bfileDefinition.getFileDefinitionId());

			// Mappings are deleted before the definition because they reference it through
			// bfileDefinition.
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { bfileDefinition.getName()};
			throw new CatalogException("dsn.facade", "dsn.facade.error.deleteFileDefinition", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}

	/**
	 * Delete a file definition
	 *
	 * @param fileDefinitionId
	 * @param bsession
	 * @throws CatalogException
	 */
	public boolean deleteFileDefinition(Long fileDefinitionId, Bsession bsession)
	throws CatalogException {

		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// load the file definition to check the user access to delete
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", fileDefinitionId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			BfileDefinition bfileDef = null;
			List<BfileDefinition> fileDefList = DataAccessHelper.executeQuery(bsession, session, new BfileDefinition(), searchCriteria, sortCriteria);
			// Only a single match is accepted. With no row, the caller gets the privilege error
			// with an empty name, not a not-found error.
			if(fileDefList.size() == 1){
				bfileDef = fileDefList.get(0);
			}
			if (bfileDef == null || !bfileDef.canDelete()) {
				String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, bfileDef == null ? "" : bfileDef.getName()};
				throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bsession);
			}

			// detach the loaded object from the hibernate session
			session.evict(bfileDef);
			// The loaded definition has been evicted and pending work is flushed, so the bulk
			// deletes below run with no managed copy of the row in the session.
			session.flush();
			

			// Delete any mappings
			DataAccessHelper.sessionDelete(session, "from BfileLayoutMapping flm where flm.bfileDefinition.fileDefinitionId", "id",
					fileDefinitionId);
			

			// Delete the object
			DataAccessHelper.sessionDelete(session, "from BfileDefinition fd where fd.fileDefinitionId", "id",
					fileDefinitionId);

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { fileDefinitionId };
			throw new CatalogException("dsn.facade", "dsn.facade.error.deleteFileDefinition", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return returnValue;
	}

	/**
	 * Errors are logged, not thrown. The result then holds only the tables gathered before the
	 * failure, and a null dsnList yields an empty list.
	 */
	public List<BpltRmtTable> getDsnSourceList(List<BrmtDsn> dsnList, Bsession bsession) throws CatalogException {
		List<BpltRmtTable> pltRmtTableList = new ArrayList<BpltRmtTable>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			for (Iterator<BrmtDsn> dsnListIterator = dsnList.iterator(); dsnListIterator.hasNext();) {
				BrmtDsn rmtDsn = dsnListIterator.next();
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				SearchCriteria mySearchCriteria = new SearchCriteria("brmtDsn.rmtDsnId", "=", rmtDsn.getRmtDsnId());
				searchCriteria.add(mySearchCriteria);

				List<BpltRmtTable> pltRmtTableListForDsn = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(),
						searchCriteria, sortCriteria);
				if (pltRmtTableListForDsn.size() > 0)
					pltRmtTableList.addAll(pltRmtTableListForDsn);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTableList;
	}

	public BpltRmtTable getPltRmtTableByDsnIdAndTableFqName(Long rmtDsnId, String fqName,Bsession bsession)
	throws CatalogException {
		BpltRmtTable pltRmtTable = null;
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - rmtDsnId: " + rmtDsnId + " fqName = "+ fqName);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("brmtDsn.rmtDsnId", "=", rmtDsnId);
			searchCriteria.add(mySearchCriteria);

			mySearchCriteria = new SearchCriteria("fqname", "=", fqName);
			searchCriteria.add(mySearchCriteria);

			List<BpltRmtTable> list = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
			// Only a unique match is returned. Zero matches, several matches or any error give
			// null.
			if( list != null && list.size() == 1 ) {
				pltRmtTable = list.get(0);
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTable;
	}

	public List<BpltRmtTableColumn> getDsnSourceColumnList(Long pltRmtTableId,Bsession bsession)
	throws CatalogException {
		List<BpltRmtTableColumn> pltRmtTableColumnList = new ArrayList<BpltRmtTableColumn>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.FINE, "Enter - pltRmtTableId: " + pltRmtTableId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", pltRmtTableId);
			searchCriteria.add(mySearchCriteria);
			// On failure the empty list created above is returned.
			pltRmtTableColumnList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTableColumn(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) { }
		}
		this.getLogger().log(Level.FINE, "Exit");
		return pltRmtTableColumnList;
	}

	/**
	 * Builds "catalog.schema.table", skipping a null or empty catalog or schema. For example,
	 * ("C:\\data\\sales.mdb", null, "ORDERS") gives "sales.mdb.ORDERS", and ("", "dbo", "T") gives
	 * "dbo.T".
	 */
	private String constructFqName(String catName, String schemaName,
			String tableName) {
		String fqName = "";
		this.getLogger().log(Level.FINE, "Enter - catName: " + catName + " schemaName: " + schemaName + " tableName: " + tableName );
		if(catName != null && !catName.equals("")){
			// A drive-letter path such as "C:\\x\\a.mdb" is cut back to the part after the last
			// backslash.
			if(catName.indexOf(":\\") > 0){
				// It is a fully qualified path name.
				catName  = catName.substring(catName.lastIndexOf("\\") + 1);
			}
			fqName = catName+".";
		}
		if(schemaName != null && !schemaName.equals("")){
			fqName = fqName + schemaName + ".";
		}
		fqName = fqName + tableName;
		this.getLogger().log(Level.FINE, "Exit");
		return fqName;
	}

	/**
	 * Quotes each dot-separated part. For example, "cat.dbo.T" becomes "\"cat\".\"dbo\".\"T\"",
	 * and an empty string becomes "\"\"". Every dot splits, including dots inside a name.
	 */
	private static String formatFQName(String fqName) {

		String retString = "";
		Character dot = new Character('.');
		for(int index = 0; index < fqName.length(); index++) {
			char chr = fqName.charAt(index);
			Character c = new Character(chr);
			if(c.toString().equals(dot.toString())) {
				retString = retString + "\".\"";
			} else {
				retString = retString + c.toString();
			}
		}
		return "\"" + retString + "\"";
		
	}

	//Make the name Friendly: "ID" becomes "ID_ATTR", spaces become "_" and "/" is removed
	private static  String makeFriendlyName(String name){
		// The match is case-insensitive, so "id" and "Id" also become "ID_ATTR".
		if(name.equalsIgnoreCase("ID")){ 
			name = "ID_ATTR";
		}

		String retName = name.replaceAll(" ","_");
		retName = retName.replaceAll("/", "");
		return retName;
	}

	/**
	 * Returns true only when the names match both ways: every mapped format attribute has a remote
	 * column with its friendly name, and every remote column has such an attribute. A missing
	 * B_DAM_MASTER_SOURCE table throws. A failed or empty column lookup returns false instead.
	 */
	public boolean areDAMMasterSourceColsCurrent(MasterRepositoryObject repo,Bsession bsession, Session session, Connection conn)throws Exception {
		
		boolean retVal = true;
		BpltRmtTable tab = null;
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		SearchCriteria mySearch = new SearchCriteria("name", "=", "B_DAM_MASTER_SOURCE");
		searchCriteria.add(mySearch);

		List<BpltRmtTable> rmtTabList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
		if (rmtTabList == null || rmtTabList.isEmpty()) {
			Object vargs[] = {};
			throw new CatalogException("dsn.facade", "dsn.facade.error.dammaster.getRmtTable", vargs, bsession);
		} else {
			// If several tables share the name, only the first is checked.
			tab = rmtTabList.get(0);
//			first method to verify is to map repository attributes to columns.
			ArrayList<BpltRmtTableColumn> rmtCols = null;
			try{
				rmtCols = this.getRmtTableColumns(session, conn, tab, bsession);
			}catch(Exception e){
				retVal = false;
			}
			if(rmtCols == null || rmtCols.size() == 0){
				retVal = false;
			}

			if(retVal && rmtCols != null){
				HashMap<String,BpltRmtTableColumn> rmtColsMap = new HashMap<String,BpltRmtTableColumn>();
				Iterator<BpltRmtTableColumn> iter = rmtCols.iterator();
				while(iter.hasNext()){
					BpltRmtTableColumn col = iter.next();
					// Columns with the same name collapse to one key; only the presence of a name
					// matters here.
					rmtColsMap.put(col.getName(), col);
				}

				Iterator<BrepositoryFmtAttrMapping> colIter = repo.getRepositoryFmtAttrMappingList().iterator();
				while(colIter.hasNext()){
					BrepositoryFmtAttrMapping rfam = colIter.next();
					BformatAttr col = rfam.getBformatAttr();
					BpltRmtTableColumn rmtCol =  rmtColsMap.get(makeFriendlyName(col.getName())); 
					if(rmtCol == null){
						// The loop does not stop at the first miss; once false, the result stays
						// false.
						retVal = false;
					}
				}

			}
//			second method to verify is to check for format attributes in remote columns
			if(retVal){
				HashMap<String,BformatAttr> fmtAttrsMap = new HashMap<String,BformatAttr>();
				Iterator<BrepositoryFmtAttrMapping> iter = repo.getRepositoryFmtAttrMappingList().iterator();
				while(iter.hasNext()){
					BrepositoryFmtAttrMapping rfam = iter.next();
					BformatAttr col = rfam.getBformatAttr();
					// Attributes whose friendly names coincide share one key.
					fmtAttrsMap.put(makeFriendlyName(col.getName()), col);
				}

				Iterator<BpltRmtTableColumn> rmtColIter = rmtCols.iterator();
				while(rmtColIter.hasNext()){
					BpltRmtTableColumn rmtCol = rmtColIter.next();
					BformatAttr col = fmtAttrsMap.get(rmtCol.getName());
					if(col == null){
						retVal = false;
					}
				}


			}
		}
		return retVal;
	}

	/**
	 * The name is trimmed before the case-insensitive compare, so " id " maps to RMT_ID_COLNAME.
	 * Any other value, including null, is returned unchanged and untrimmed.
	 */
	private static String fixForIDName(String name){
		String retVal = name;
		if(retVal != null && retVal.trim().equalsIgnoreCase("ID")){
			retVal = RMT_ID_COLNAME;
		}
		return retVal;

	}

	/**
	 * Reads the remote table's column list from JDBC metadata and builds unsaved column records. A
	 * name over the length limit gets a truncated, numbered physical name, while name and fqname
	 * keep the full text.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableColumns(Session session, Connection con, BpltRmtTable tab, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		boolean repositoryDSN = false;

		// keep track of duplicate column name count as a suffix to ensure uniqueness
		String dbType = "";
		int pltSuffix = new Integer(envMgr.getConfigProperty("plt.map.suffix")).intValue();
		// With plt.map.suffix = 2 this is 100, the limit checked against the stored counter for
		// one truncated prefix.
		int maxDuplicates = new Double(Math.pow(10, pltSuffix)).intValue();
		
		DecimalFormat numberFormatter = new DecimalFormat("00");
		
		String serverDialect = envMgr.getConfig("epim.connection.dialect");
		if (serverDialect.indexOf("SQLServer") >= 0) {
			dbType = "mssql.";
		} else if (serverDialect.indexOf("Oracle") >= 0) {
			dbType = "ora.";
		}
		
		// The key depends on the dialect, e.g. "plt.colsize.ora.max". An unrecognised dialect
		// reads "plt.colsize.max".
		int maxColNameLength = new Integer(envMgr.getConfigProperty("plt.colsize."+dbType+"max")).intValue();

		if (tab.getBrmtDsn() != null) {
			if (tab.getBrmtDsn().getDsnTypeCode() != null){
				if (tab.getBrmtDsn().getDsnTypeCode().equalsIgnoreCase("Repository")){
					repositoryDSN = true;
					
				}
			}
		}
		try {
			ArrayList<BpltRmtTableColumn> cols = new ArrayList<BpltRmtTableColumn>();
			String sql = "SELECT * from ";
			// MS Access style: the prefix and the part of fqname before the first dot form one
			// quoted name, then the rest as the quoted table. An fqname with no dot yields an
			// empty table name.
			if ((tab.getMsaccessPrefix() != null) && (!tab.getMsaccessPrefix().equals("")))	{
				sql += "\"" + tab.getMsaccessPrefix() + "\\";
				
				int dotIndex = tab.getFqname().indexOf('.');
				String dbName = "";
				String tableName = "";
				if (dotIndex == -1) { // no "."
					dbName = tab.getFqname();
				} else { // there is a ".", 
					dbName = tab.getFqname().substring(0, dotIndex );
					tableName = tab.getFqname().substring( dotIndex + 1 );
				}
				sql += dbName + "\".\""+ tableName+"\"";
			} else {
				String tName = formatFQName(tab.getFqname());
				sql += tName;
			}			
			// do not actually pull any data
			sql += " WHERE 1 = 0";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
			ResultSetMetaData md = ps.getMetaData();
			int numberOfColumns = md.getColumnCount();
			int idx = 0;
			Hashtable<String,Integer> truncatedCols = new Hashtable<String,Integer>();
			String colName = null;
			String localColName = null;
			while (idx < numberOfColumns) {
				idx++;
				colName = md.getColumnName(idx);
				colName = fixForIDName(colName);
				localColName = null;
				
				// quotes in column names are rejected: log a warning and throw
				if (colName.indexOf("\"") >= 0) {
					getLogger().log(Level.WARNING, "Quotes are not allowed in column names.  Quotes found in '" + colName.replaceAll("\\\"", "\"") + "' column." );
					throw new SQLException("Quotes are not allowed in column names.  Quotes found in '" + colName.replaceAll("\\\"", "\"") + "' column." );
				}
				
				// shorten column names that exceed the configured maximum length
				if (colName.trim().length() > maxColNameLength) {
					// Leaves pltSuffix characters for the duplicate counter. With max 30 and
					// suffix 2, a long name is cut to 28 characters: the first gets "00" and the
					// next with the same prefix gets "01".
					localColName = colName.substring(0,maxColNameLength-pltSuffix);
					Integer columnSuffix = truncatedCols.get(localColName);
					if (columnSuffix == null) {
						columnSuffix = new Integer(0);
					} else {
						// Throws once a truncated prefix's counter has reached maxDuplicates.
						if (columnSuffix.intValue() >= maxDuplicates) {
							throw new SQLException("Maximum number of duplicates has been reached.  Current maximum is set at " + 
									maxDuplicates + " duplicate columns");
						}
						columnSuffix = new Integer(columnSuffix.intValue()+1);
					}
					truncatedCols.put(localColName, columnSuffix);
					// append the zero-padded duplicate counter to the col name
					localColName += numberFormatter.format(columnSuffix);
				} else {
					localColName = colName;
				}
 
				int javaDataType = md.getColumnType(idx);
				int colSize = md.getColumnDisplaySize(idx);
				int nullInd = md.isNullable(idx);
    
				BpltRmtTableColumn col = new BpltRmtTableColumn();
				col.setBpltRmtTable(tab);
				// quoted so that the exact (case sensitive) db name is used
				col.setPhysicalName( "\"" + localColName.trim() + "\"");
				col.setName(colName.trim());
				col.setFqname(tab.getFqname() + "." + colName.trim());	
				col.setQuotedFqname( "\"" + tab.getFqname() + "." + colName.trim() + "\"");	
				String dataTypeStr = DataAccessHelper.constructDataType(javaDataType);
				col.setRmtDataType(dataTypeStr);
				String dataType = DataAccessHelper.convertColumnDataType(dataTypeStr);
				if (dataType != null && !dataType.equals("")) {
					col.setDataType(dataType);
				}
				col.setJdbcType(dataTypeStr);
				// JDBC metadata indexes start at 1, so sequence numbers start at 1.
				col.setSequenceNum(new Long(idx));
				col.setNullInd(new Long(nullInd));
				col.setColLength(new Long(colSize));
				
				// numeric types also carry precision and scale
				if (javaDataType == Types.DECIMAL
						|| javaDataType == Types.NUMERIC
						|| javaDataType == Types.DOUBLE
						|| javaDataType == Types.REAL
						|| javaDataType == Types.FLOAT
						|| javaDataType == Types.SMALLINT
						|| javaDataType == Types.TINYINT
						|| javaDataType == Types.INTEGER) {
					// Precision and scale are set only for these numeric types and stay unset for
					// others.
					col.setColPrecision(new Long(md.getPrecision(idx)));
					col.setColScale(new Long(md.getScale(idx)));
				}
				
				// for F_... columns of a repository DSN, store the attribute id in the description
				if (repositoryDSN && localColName.startsWith("F_")) {
					// Receives the possibly truncated and numbered name, not the remote column
					// name.
					String attrId = getAttrIdFromFormatAttrId(localColName, bsession, session);
					col.setDescription(attrId);
				}
			 
				cols.add(col);
			}
			ps.close();
			getLogger().log(Level.FINE,"Exit");
			return cols;
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns an empty string when no format attribute is found for the id parsed from the name.
	 */
	private String getAttrIdFromFormatAttrId(String colName, Bsession bsession, Session session) throws Exception{
		String returnId = "";
		
		getLogger().log(Level.FINE,"Enter - colName: " + colName);
		
		Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
		BformatAttr fAttr =  FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
		
		if (fAttr != null) {
			returnId = fAttr.getBattr().getAttrId().toString();
		}
		getLogger().log(Level.FINE,"Exit");			
		return returnId;
		
	}

	/**
	 * Replaces the whole map, keyed by format attribute id with the attribute id as value. With no
	 * search criteria it loads every format attribute.
	 */
	private void repopulateAllAttrsMap(Bsession bsession, Session session ) throws Exception{
		allAttrsMap = new Hashtable<Long,Long>();
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<BformatAttr> attrList = DataAccessHelper.executeQuery(bsession, session, new BformatAttr(), searchCriteria, sortCriteria);

		Iterator<BformatAttr> attrIterator = attrList.iterator();
		while (attrIterator.hasNext()) {
			BformatAttr attr = attrIterator.next();
			allAttrsMap.put(attr.getFormatAttrId(), attr.getBattr().getAttrId());
		}
	}

	/**
	 * Builds columns for a file-based DSN from its layout mappings. Each column is VARCHAR of
	 * length 4000 with physical name F_<attribute id>, numbered from 1 in query result order.
	 */
	private ArrayList<BpltRmtTableColumn> getFileColumns(Bsession bsession, Session session, BrmtDsn dsn, BpltRmtTable tab) throws Exception {
		getLogger().log(Level.FINE,"Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());
		int idx;
		try {
			ArrayList<BpltRmtTableColumn> cols = new ArrayList<BpltRmtTableColumn>();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());	
			searchCriteria.add(mySearchCriteria);
			List<BfileLayoutMapping> mappings = DataAccessHelper.executeQuery(bsession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);

			Iterator<BfileLayoutMapping> mapIterator = mappings.iterator();
			idx = 0;
			while (mapIterator.hasNext()) {
				idx++;
				BfileLayoutMapping map = mapIterator.next();
				String colName = map.getName().trim();
				int dataType = Types.VARCHAR;
    
				BpltRmtTableColumn col = new BpltRmtTableColumn();
				col.setBpltRmtTable(tab);
				col.setName(colName);
				col.setFqname(tab.getFqname() + "." + colName);	
				col.setQuotedFqname( "\"" +tab.getFqname() + "." + colName + "\"");	
				String dataTypeStr = DataAccessHelper.constructDataType(dataType);
				col.setRmtDataType(dataTypeStr);
				col.setColLength(new Long(4000));
				col.setDataType(dataTypeStr);
				col.setJdbcType(dataTypeStr);
				col.setSequenceNum(new Long(idx));
				String cName = "F_" + map.getBattr().getAttrId().intValue();
				col.setPhysicalName( "\"" + cName.trim() + "\"");
				cols.add(col);
			}

			getLogger().log(Level.FINE,"Exit");
			return cols;

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Each column is attached to tab before saving, even when it already points elsewhere.
	 */
	private void loadRmtTableColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> iter = cols.iterator();
		while (iter.hasNext()) {
			BpltRmtTableColumn col = iter.next();
			col.setBpltRmtTable(tab);
			session.saveOrUpdate(col);
		}
		getLogger().log(Level.FINE,"Exit");
	}

	/**
	 * Rebuilds the table record in a fixed order: delete its columns, note the view of each
	 * projection source and delete those sources, delete the table rows, drop PLT_<id>, then
	 * insert the table again with new columns. The projection sources are then recreated against
	 * the new table.
	 */
	private void deleteAndRecreateRmtTable(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Bsession bsession, Connection conn) throws Exception {
		ArrayList<BprojectionSource> projSources = new ArrayList<BprojectionSource>(); 
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_COLS, "id", tab.getFqname());
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		SearchCriteria sc = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", tab.getPltRmtTableId());	
		searchCriteria.add(sc);
		List<BprojectionSource> projectionSources = DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteria, sortCriteria);
		if (projectionSources != null) {
			Iterator<BprojectionSource> projIter = projectionSources.iterator();
			while (projIter.hasNext()) { 
				BprojectionSource ps = projIter.next();
				// Only the view is carried over. The new source gets its id on save and is linked
				// to the recreated table further down.
				BprojectionSource psNew = new BprojectionSource();
				psNew.setProjectionSourceId(null);
				psNew.setBview(ps.getBview());
				projSources.add(psNew);
				DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_PROJECTION_SOURCE, "id", ps.getProjectionSourceId());
			}
		}
		DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_TABS, "id", tab.getFqname());
		if (tab.getPltRmtTableId() != null) {
			try {
					String ifExistsStr = "";
					
					// Only PostgreSQL gets IF EXISTS. Other databases rely on the catch below when
					// the table is absent.
					if(DataAccessHelper.isPostgreSQL)
						ifExistsStr = " IF EXISTS ";

				    PreparedStatement st1 = conn
							.prepareStatement("DROP TABLE "+ ifExistsStr + "PLT_" + tab.getPltRmtTableId());
					st1.execute();
					st1.close();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			}
			// Clearing the id makes the next saveOrUpdate insert a new row. The physical name
			// below is built from the id that save assigns, so it must stay after that save.
			tab.setPltRmtTableId(null);
		}
		session.saveOrUpdate(tab);
		tab.setPhysicalName("PLT_" + tab.getPltRmtTableId());
		loadRmtTableColumns(session, tab, cols);
		// Saved a second time so the physical name set after the first save is included.
		session.saveOrUpdate(tab);
		if (projSources != null) {
			Iterator<BprojectionSource> projIter = projSources.iterator();
			while (projIter.hasNext()) { 
				BprojectionSource ps = projIter.next();
				ps.setBpltRmtTable(tab);
				session.saveOrUpdate(ps);
			}
		}
		getLogger().log(Level.FINE,"Exit");
	}

	/**
	 * File DSNs count only columns that disappeared. Other DSNs also count data type changes, and
	 * only for columns used in a view. The fqnames of the altered columns replace the content of
	 * alteredColsOut.
	 */
	private boolean hasAlteredColumns(BrmtDsn dsn, Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols, ArrayList<String> alteredColsOut) throws Exception {
		boolean returnVal = false;
		ArrayList<String> alteredCols = null;
		if (dsn.getDsnTypeCode().equals("File")) {
			alteredCols = getFileDefAlteredColumns(session, tab, rmtCols, locCols);		
		} else {
			alteredCols = getRmtTableAlteredColumns(session, tab, rmtCols, locCols);
		}
		alteredColsOut.clear();
		alteredColsOut.addAll(alteredCols);
		
		if (alteredCols != null && alteredCols.size() > 0) {
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * A local column is checked only if some view expression contains its fqname. It counts as
	 * altered when it is gone remotely, or when both data types are set and differ. A null local
	 * data type skips the type check.
	 */
	private ArrayList<String> getRmtTableAlteredColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols) throws Exception {
		ArrayList<String> alteredCols = new ArrayList<String>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		ArrayList<BpltRmtTableColumn> colsUsedInViews = new ArrayList<BpltRmtTableColumn>();
		Iterator<BpltRmtTableColumn> iter = locCols.iterator();
		while (iter.hasNext()) {
			BpltRmtTableColumn col = iter.next();
			// single quotes are doubled so the name stays inside the string literal
			Query query2 =
				session.createQuery(SQL_FOR_VIEW_COLS_2 + col.getFqname().replace("'", "''")+ "%'");
			List<BviewColumn> referencingViewCols = query2.list();
			if (referencingViewCols.size() > 0) { // if is used in view
				colsUsedInViews.add(col);
			}
		}
		Iterator<BpltRmtTableColumn> localIter = colsUsedInViews.iterator();
		while (localIter.hasNext()) {
			BpltRmtTableColumn localCol = localIter.next();
			Iterator<BpltRmtTableColumn> rmtIter = rmtCols.iterator();
			boolean found = false;
			while (rmtIter.hasNext() && !found) {
				BpltRmtTableColumn rmtCol = rmtIter.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
					if (localCol.getDataType() != null) {
						if (!rmtCol.getDataType().equals(localCol.getDataType())) {
							alteredCols.add(localCol.getFqname());
						}
					}
				}
			}
			if (!found) {
				alteredCols.add(localCol.getFqname());
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return alteredCols;
	}

	/**
	 * Every local column missing from the remote list counts, whether or not a view uses it.
	 */
	private ArrayList<String> getFileDefAlteredColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols) throws Exception {
		ArrayList<String> alteredCols = new ArrayList<String>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> localIter = locCols.iterator();
		while (localIter.hasNext()) {
			BpltRmtTableColumn localCol = localIter.next();
			Iterator<BpltRmtTableColumn> rmtIter = rmtCols.iterator();
			boolean found = false;
			while (rmtIter.hasNext() && !found) {
				BpltRmtTableColumn rmtCol = rmtIter.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				alteredCols.add(localCol.getFqname());
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return alteredCols;
	}

	/**
	 * Remote columns with no local fqname match are saved here as well as returned.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableAddedColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> localCols) throws Exception {
		ArrayList<BpltRmtTableColumn> addedCols = new ArrayList<BpltRmtTableColumn>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> rmtIt = rmtCols.iterator();

		while (rmtIt.hasNext()) {
			BpltRmtTableColumn rmtCol = rmtIt.next();
			Iterator<BpltRmtTableColumn> localIt = localCols.iterator();
			boolean found = false;
			while (localIt.hasNext() && !found) {		
				BpltRmtTableColumn localCol = localIt.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				rmtCol.setBpltRmtTable(tab);
				session.saveOrUpdate(rmtCol);
				addedCols.add(rmtCol);
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return addedCols;
	}

	/**
	 * Local columns with no remote fqname match are deleted here as well as returned.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableDeletedColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> localCols) throws Exception {
		ArrayList<BpltRmtTableColumn> deletedCols = new ArrayList<BpltRmtTableColumn>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> localIt = localCols.iterator();
		while (localIt.hasNext()) {
			BpltRmtTableColumn localCol = localIt.next();
			Iterator<BpltRmtTableColumn> rmtIt = rmtCols.iterator();
			boolean found = false;
			while (rmtIt.hasNext() && !found) {		
				BpltRmtTableColumn rmtCol = rmtIt.next();
				if (localCol.getFqname().equals(rmtCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				DataAccessHelper.sessionDelete(session, "from BpltRmtTableColumn rc where rc.pltRmtTableColumnId", "id", localCol.getPltRmtTableColumnId());
				deletedCols.add(localCol);
			}
		}
		getLogger().log(Level.FINE,"Exit");	
		return deletedCols;
	}

	private static String addQuotes(String name) throws Exception {
		// The name is wrapped as given; embedded double quotes are not doubled.
		return "\"" + name + "\"";	
	}

	private String getColNames(String colType, ArrayList<BpltRmtTableColumn> cols) throws Exception {
		return getColNames(colType, cols, true);
	}

    /*
     * Build a comma separated list of the logical name and physical name of all non-deleted columns in the 
     * plt-rmt-table.
     */
    private String getColNames(String colType, ArrayList<BpltRmtTableColumn> cols, boolean fixUpRmtId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - colType: " + colType);

        String colNames = "ID";
        BpltRmtTableColumn column;
        Iterator colIter = cols.iterator();
        while (colIter.hasNext())
        {
            column = (BpltRmtTableColumn) colIter.next();

            // Skip deleted (invalid) columns...
            if ((column.getDataType() != null) && !(column.getDataType().equals("")))
            {
                if (colType.equalsIgnoreCase("LOCAL"))
                {
                    if (fixUpRmtId)
                        colNames += (", " + fixUpRmtIDName(column.getPhysicalName()));
                    else
                        colNames += (", " + column.getPhysicalName());
                }
                else
                {
                    // Need to quote the name since it might match a key word in the database...
                    colNames += (", " + fixUpRmtIDName(addQuotes(column.getName())));
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");

        return colNames;
    }

    /*
     * If the name is __ID return ID instead.
     */
    private String fixUpRmtIDName(String name)
    {
        getLogger().log(Level.FINE, "Enter - name: " + name);

        String retVal = name;
        if (name.equalsIgnoreCase(RMT_ID_COLNAME) || name.equalsIgnoreCase("\"" + RMT_ID_COLNAME + "\""))
        {
            retVal = "ID";
        }

        return retVal;
    }

    /*
     * Retrieve the names of all views whose column expressions reference one of
     * the altered columns, and mark those views invalid.
     */
    private String getInvalidViewNames(Session session, Connection conn, ArrayList<String> alteredCols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter");

        String hql = SQL_FOR_VIEW_NAMES;
        String colName = "vc.expressionString";
        ArrayList<String> patterns = new ArrayList<String>();

        boolean firstCol = true;
        Iterator colIter = alteredCols.iterator();
        while (colIter.hasNext())
        {
            if (firstCol)
            {
                hql += ":col0";
                firstCol = false;
            }
            else
                hql += (" OR v.viewId = vc.bview.viewId AND " + colName + " like :col" + patterns.size());
            patterns.add("%" + (String) colIter.next() + "%");
        }
        if (patterns.isEmpty())
        {
            hql += ":col0";
            patterns.add("%%");
        }

        Query qry = session.createQuery(hql);
        for (int i = 0; i < patterns.size(); i++)
        {
            qry.setString("col" + i, patterns.get(i));
        }
        List views = qry.list();

        String vName;
        String viewNames = "";
        boolean firstName = true;
        Iterator viewIter = views.iterator();
        while (viewIter.hasNext())
        {
            vName = (String) viewIter.next();
            if (firstName)
            {
                viewNames = vName;
                firstName = false;
            }
            else
            {
                viewNames += (", " + vName);
            }

            // Mark view invalid...
            PreparedStatement st = conn.prepareStatement("UPDATE B_VIEW set VALID_IND = 0 WHERE NAME = ?");
            st.setString(1, vName);
            st.execute();
            st.close();
        }
        // Commit changes marking the view as invalid...
        conn.commit();

        getLogger().log(Level.FINE, "Exit");
        return viewNames;
    }

    /**
     * Update the B_PlT_RMT_TABLE_COLUMN physical name column for the
     * specified column. This is done to keep the model in sync with
     * the actual physical structure in the db.
     */
    private static void updatePltRmtTableColumnPhysicalName(BpltRmtTableColumn col, String physicalName,
            Connection conn) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            col.setPhysicalName(physicalName);

            st = conn.prepareStatement(
                    "UPDATE B_PLT_RMT_TABLE_COLUMN set PHYSICAL_NAME = ? WHERE PLT_RMT_TABLE_COLUMN_ID = "
                            + col.getPltRmtTableColumnId().intValue());
            st.setString(1, physicalName);

            st.execute();
            conn.commit();
        }
        catch (Exception e)
        {
            // At least we tried..
        }
        finally
        {
            if (st != null)
                st.close();
        }
    }

    /**
     * We need to ensure that the physical column names
     * on the plt-rmt-table are unique. Note that names with no
     * duplicates will be returned using the physical names
     * as designed. Names with duplicates however will be
     * renamed with an appended counter (for example "Name_N"
     * where N is a unique integer. This method returns a map
     * of name columns that map the plt-rmt-table-column-id
     * to the unique column name that should be used. If the
     * actual unique name differs from the existing physical 
     * name of the column on the plt-rmt-table, then the 
     * column phyisical name will be updated in the model.
     */
    private static HashMap<Long, String> constructUniqueColNamesMap(List<BpltRmtTableColumn> cols, Connection conn)
            throws Exception
    {
        HashMap<Long, String> uniqueColNames = new HashMap<Long, String>();
        HashMap<String, String> existingNamesMap = new HashMap<String, String>();

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();
        int count = 0;
        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            Long colId = col.getPltRmtTableColumnId();
            String uniqueName = col.getPhysicalName();

            String existingNameCount = existingNamesMap.get(uniqueName);
            if (existingNameCount == null)
            {
                uniqueColNames.put(colId, uniqueName);
                existingNamesMap.put(uniqueName, "1");
            }
            else
            {
                count = (new Long(existingNameCount)).intValue() + 1;
                existingNamesMap.put(uniqueName, count + "");

                String uniqueTemp = uniqueName.substring(0, uniqueName.length() - 1);
                uniqueName = uniqueTemp + "_" + count + "\"";

                // Update the model to reflect the new unique name...
                updatePltRmtTableColumnPhysicalName(col, uniqueName, conn);

                uniqueColNames.put(colId, uniqueName);
            }
        }

        return uniqueColNames;
    }

    private static boolean idColAlreadyDefined(List<BpltRmtTableColumn> cols) throws Exception
    {
        boolean found = false;
        if ((cols != null) && (cols.size() > 0))
        {
            Iterator<BpltRmtTableColumn> iter = cols.iterator();
            while (iter.hasNext() && !found)
            {
                BpltRmtTableColumn col = iter.next();
                if (col.getName().equalsIgnoreCase("ID") && col.getPhysicalName().equalsIgnoreCase("ID"))
                {
                    found = true;
                }
            }
        }

        return found;
    }

    /*
     * Construct a create table statement for the code set table described by
     * the specified import options, using the column names and data types
     * they hold.
     */
    public String constructCreateCodeSetTableSQL(ImportCodeSetOptionsObj importOptions, Connection conn, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - codeSet: " + importOptions.getCodeSetId());

        String identityId = "";

        if (DataAccessHelper.isSQLServer)
        {
            identityId = "ID BIGINT IDENTITY(1,1)";
        }
        else if (DataAccessHelper.isPostgreSQL)
        {
            identityId = "ID BIGSERIAL";
        }
        else
        {
            identityId = "ID NUMBER(38) ";
        }

        String sql = "CREATE TABLE " + importOptions.getDbTableName() + " (" + identityId;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        HashMap<Long, String> tableColNameMap = importOptions.getTableColNameMap();
        HashMap<Long, String> tableColDataTypeMap = importOptions.getTableColDataTypeMap();
        for (int i=1; i<=tableColNameMap.size(); i++)
        {
            String colName = tableColNameMap.get(new Long(i));
            String dataType = tableColDataTypeMap.get(new Long(i));
            sql += ", " + addBrackets(colName) + " " + (DataAccessHelper.isPostgreSQL ? dataType.replace("NVARCHAR", "VARCHAR") : dataType);
        }

        sql += ", PRIMARY KEY (ID)";
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    /*
     * Construct a create table statement for the specified importConfig object.
     * Note that all of the columns are NVARCHAR(MAX) (unbounded VARCHAR on PostgreSQL).
     */
    public String constructCreateTableSQL(BimportConfig importConfig, HashMap<String, String> attrNamesMap,
            Connection conn, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

        String identityId = "";

        if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL)
        {
            identityId = "ID BIGINT not null, ";
        }
        else
        {
            identityId = "ID NUMBER(38) not null,";
        }

        String tableName = "PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId;

        dropSyncInBatchTables(tableName, conn);

        conn.commit();

        String sql = "CREATE TABLE " + tableName + " (" + identityId;

        boolean firstCol = true;
        String col;
        String dataType;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        Iterator colIter = attrNamesMap.keySet().iterator();
        while (colIter.hasNext())
        {
            col = (String) colIter.next();
            dataType = DataAccessHelper.isPostgreSQL ? "VARCHAR" : "NVARCHAR";

            if (firstCol)
            {
                sql += col + " " + dataType;
                firstCol = false;
            }
            else
            {
                sql += (", " + col + " " + dataType);
            }

            sql += DataAccessHelper.isPostgreSQL ? "" : "(MAX)";
        }
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    public String constructCreateTableIndexSQL(BimportConfig importConfig, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

        String sql = "CREATE INDEX idx_";

        String pltTableName = "PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId;

        if (importConfig != null && importConfig.getBimportConfigDetails() != null)
        {

            sql = sql + pltTableName + "_ID ON " + pltTableName + "(ID) ";

            if (importConfig.getRepositoryReplacementInd() != null
                    && importConfig.getRepositoryReplacementInd().intValue() == 1)
            {

                Iterator<BimportConfigDetail> detailIter = importConfig.getBimportConfigDetails().iterator();
                while (detailIter.hasNext())
                {
                    BimportConfigDetail icd = detailIter.next();
                    if (icd.getBimportConfigColumns() != null)
                    {
                        String pkSql = "";
                        boolean first = true;
                        Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
                        while (colIter.hasNext())
                        {
                            BimportConfigColumn col = colIter.next();
                            BformatAttr fa = col.getBformatAttr();
                            if (fa != null && fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0)
                            {
                                if (first)
                                    first = false;
                                else
                                    pkSql += ",";

                                pkSql += " R0_" + "F_" + fa.getFormatAttrId().intValue();
                            }
                        }

                        if (pkSql.length() > 0)
                        {
                            // Example SQL..
                            // CREATE INDEX idx_PLT_CONFIG_117_9_ID ON PLT_CONFIG_117_9(ID) INCLUDE (R0_F_6269)

                            String covering = " INCLUDE (" + pkSql + ")";

                            sql += covering;
                        }

                        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
                    }

                }
            }
        }
        getLogger().log(Level.FINE, "Exit");

        return sql;
    }

    /*
     * Construct a create table statement for the specified pltRmtTables object,
     * using each non-deleted column's data type.
     */
    public String constructCreateTableSQL(BpltRmtTable tab, List<BpltRmtTableColumn> cols, Connection conn)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String identityId = "";

        // If the specified list of columns already contains the ID column then
        // there is no need to add it to the def'n...
        if (!idColAlreadyDefined(cols))
        {
            if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL)
            {
                identityId = "ID BIGINT, ";
            }
            else
            {
                identityId = "ID NUMBER(38),";
            }
        }

        // Drop the table if it already exists...
        String tableName = "PLT_" + tab.getPltRmtTableId();

        // Just in case one hasn't been dropped before.
        dropSyncInBatchTables(tableName, conn);
        dropSyncInBatchTables(tableName + "_TMP", conn);

        conn.commit();

        // Now build the creation statement.
        String sql = "CREATE TABLE " + tableName + " (" + identityId;

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();

        boolean firstCol = true;
        String dataType;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        // Construct a list of unique column names as some of the physical names
        // may not be unique which the db will bomb on.
        HashMap<Long, String> uniqueColNames = constructUniqueColNamesMap(cols, conn);

        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            dataType = col.getDataType();

            // Skip deleted (invalid) columns...
            if ((dataType != null) && !(dataType.equals("")))
            {
                String nameToUse = uniqueColNames.get(col.getPltRmtTableColumnId());

                // Use NVARCHAR instead of VARCHAR on SQL Server.
                if (dataType.toUpperCase().equals("VARCHAR") && (DataAccessHelper.isSQLServer))
                    dataType = "NVARCHAR";

                if (firstCol)
                {
                    sql += nameToUse + " " + dataType;
                    firstCol = false;
                }
                else
                {
                    sql += (", " + nameToUse + " " + dataType);
                }

                if (DataAccessHelper.isSQLServer && dataType != null && dataType.toUpperCase().indexOf("CHAR") >= 0)
                {
                    String colLengthStr = "MAX";
                    sql += ("(" + colLengthStr + ")");
                }
                else if (dataType != null
                        && (dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric")))
                {
                    Long colScale = col.getColScale();
                    Long colPrecision = col.getColPrecision();
                    if (colPrecision > 0)
                    {
                        // Default a zero scale to 2.
                        if (colScale == 0)
                        {
                            colScale = new Long(2);
                        }
                        sql += ("(" + colPrecision.intValue() + "," + colScale.intValue() + ")");
                    }
                }
                getLogger().log(Level.FINE,
                        col.getName() + " - JdbcType: " + col.getJdbcType() + " - DataType: " + dataType);
            }
            else
            {
                getLogger().log(Level.FINE,
                        "// Skipping " + col.getName() + " - JdbcType: " + col.getJdbcType() + " - DataType: "
                                + dataType);
            }
        }
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private String constructAlterAddTableSQL(BpltRmtTable tab, BpltRmtTableColumn col) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String dataType = col.getDataType();
        String sql = "";

        // Skip deleted (invalid) columns...
        if ((dataType != null) && !(dataType.equals("")))
        {
            sql = "ALTER TABLE " + "PLT_" + tab.getPltRmtTableId() + " ADD " + col.getPhysicalName() + " "
                    + dataType;

            if (dataType.toUpperCase().indexOf("CHAR") >= 0)
            {
                Long colLength = col.getColLength();
                if (colLength > 4000)
                    colLength = new Long(4000);
                sql += ("(" + colLength + ")");
            }
            else if (dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric"))
            {
                Long colScale = col.getColScale();
                Long colPrecision = col.getColPrecision();
                sql += ("(" + colPrecision + "," + colScale + ")");
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private String constructAlterDeleteTableSQL(BpltRmtTable tab, BpltRmtTableColumn col) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String sql = "ALTER TABLE " + "PLT_" + tab.getPltRmtTableId() + " DROP COLUMN " + col.getPhysicalName();

        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private void createTable(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        try
        {
            // Build the SQL statement to create the table and execute it.
            String createSQL = constructCreateTableSQL(tab, cols, conn);
            PreparedStatement st2 = conn.prepareStatement(createSQL);
            st2.execute();
            st2.close();
            conn.commit();

            // Create the same table with a _TMP suffix.
            String createTmpSQL = createSQL.replaceFirst(tab.getPhysicalName(), tab.getPhysicalName() + "_TMP");
            st2 = conn.prepareStatement(createTmpSQL);
            st2.execute();
            st2.close();
            conn.commit();

            getLogger().log(Level.FINE, "Exit");
        }
        catch (SQLException e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    private void addTableCols(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();
        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            String sql = constructAlterAddTableSQL(tab, col);

            PreparedStatement st2 = conn.prepareStatement(sql);
            st2.execute();

            // Also add the column to the corresponding _TMP table...
            String tmpSql = sql.replaceFirst(tab.getPltRmtTableId().toString(), tab.getPltRmtTableId().toString()
                    + "_TMP");
            st2 = conn.prepareStatement(tmpSql);
            st2.execute();
            st2.close();

            //check to see if there is a version table for this projection source that also needs to be updated. 
            String versionSql = "select version_num from b_projection_source where source_table_id = "
                    + tab.getPltRmtTableId().intValue() + " and version_num is not null";
            PreparedStatement versionSt = conn.prepareStatement(versionSql);
            ResultSet versionRs = versionSt.executeQuery();
            while (versionRs.next())
            {
                int versionNum = versionRs.getInt(1);
                String Vsql = sql.replaceFirst(tab.getPltRmtTableId().toString(), tab.getPltRmtTableId().toString()
                        + "_" + versionNum);
                st2 = conn.prepareStatement(Vsql);
                st2.execute();
                st2.close();

                tmpSql = Vsql.replaceFirst(tab.getPltRmtTableId().toString() + "_" + versionNum, tab
                        .getPltRmtTableId().toString()
                        + "_" + versionNum + "_TMP");
                st2 = conn.prepareStatement(tmpSql);
                st2.execute();
            }

            st2.close();
            versionSt.close();
        }
        conn.commit();

        getLogger().log(Level.FINE, "Exit");
    }

  /**
   * Translate the Where clause which may use REMOTE_ACCESS naming conventions
   * to EPIM naming conventions
   * 
   * @param pltRmtTable table whose columns are mapped
   * @param cols columns of the table
   * @param whereClause clause to translate
   * @return the translated clause, or an empty string if whereClause is null
   */
  private String translateWhereClause(BpltRmtTable pltRmtTable, ArrayList<BpltRmtTableColumn> cols, String whereClause) {
    getLogger().log(Level.INFO, "Enter - whereClause: " + whereClause);

    // create mapping of rmt expressions to epim PLT expressions
    Hashtable<String, String> expressionMap = new Hashtable<String, String>();
    String key = null;
    String value = null;
    String existingValue = null;

    Iterator<BpltRmtTableColumn> pltRmtTableColummIterator = cols.iterator();
    while (pltRmtTableColummIterator.hasNext()) {
      BpltRmtTableColumn pltRmtTableColumn = pltRmtTableColummIterator.next();

      key = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getName();
      value = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getPhysicalName();
      existingValue = expressionMap.get(key);
      if (existingValue == null) {
        expressionMap.put(key, value);
      }
    }

    // if you reference an unmapped attribute in the filter/WHERE clause
    // it will be set to NULL and the WHERE clause will ignore it
    expressionMap.put("NO_MAPPING", "NULL");

    // translate non-null whereClause statement
    if (whereClause != null) {
      Set<String> orderedKeySet = new TreeSet<String>(new StringMaxLengthComparator());
      Set<String> keySet = expressionMap.keySet();
      orderedKeySet.addAll(keySet);
      for (Iterator<String> keyIterator = orderedKeySet.iterator(); keyIterator.hasNext();) {
        String keyValue = keyIterator.next();
        whereClause = StringUtils.replace(whereClause, keyValue, expressionMap.get(keyValue));
      }
    } else {
      whereClause = "";
    }

    getLogger().log(Level.INFO, "Exit");
    return whereClause;
  }

  private void deleteTableCols(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());
    Iterator<BpltRmtTableColumn> colIter = cols.iterator();
    while (colIter.hasNext()) {
      BpltRmtTableColumn col = colIter.next();
      PreparedStatement st2 = conn.prepareStatement(constructAlterDeleteTableSQL(tab, col));
      st2.execute();
      st2.close();
    }
    conn.commit();
    getLogger().log(Level.FINE, "Exit");

  }

  /**
   * Create the PLT physical table if it does not already exist
   * 
   * @param conn
   * @param tab
   * @param versionNum
   * @param itemSyncRequired
   * @param cols
   * @param numberOfItems
   * @return the name of the table to load the remote data into
   * @throws Exception
   */
  private String retrievePhysicalTableName(Connection conn, BpltRmtTable tab, int versionNum, boolean itemSyncRequired, ArrayList<BpltRmtTableColumn> cols, int numberOfItems) throws Exception {
    PreparedStatement st2 = null;
    String fqName = tab.getPhysicalName();
    if (versionNum > 0) { // only do version logic if versionNum > 0
      fqName = fqName + "_" + versionNum;
      String existsSQL = "select table_name from all_tables where table_name = ?";
      if (DataAccessHelper.isSQLServer) {
        existsSQL = "select name from sysobjects where type='U' and name = ?";
      }
      PreparedStatement existsSt = conn.prepareStatement(existsSQL);
      existsSt.setString(1, fqName.toUpperCase());
      ResultSet existsRs = existsSt.executeQuery();
      if (!existsRs.next()) {
        String createSQL = constructCreateTableSQL(tab, cols, conn);
        createSQL = createSQL.replaceFirst(tab.getPhysicalName(), fqName);
        st2 = conn.prepareStatement(createSQL);
        st2.execute();
        st2.close();
        conn.commit();

        // also create tmp table
        String createTmpSQL = createSQL.replaceFirst(fqName, fqName + "_TMP");
        st2 = conn.prepareStatement(createTmpSQL);
        st2.execute();
        st2.close();
        conn.commit();
      }
      if (existsRs != null) {
        existsRs.close();
      }
      existsSt.close();
    }

    String countSQL = "SELECT count(*) from " + fqName;
    PreparedStatement countSt = conn.prepareStatement(countSQL);
    ResultSet countRs = countSt.executeQuery();
    if (countRs.next()) {
      int rowCount = countRs.getInt(1);
      countRs.close();
      countSt.close();
      if (rowCount > 0) {
        // If rows already exist in the table, no item sync is required and there are items,
        // then load remote data into TMP table
        if (!itemSyncRequired && numberOfItems > 0) {
          fqName = fqName + "_TMP";
        }
      }
    }
    return fqName;
  }

  /**
   * delete all rows from this PLT table before data is fetched from remote repository
   * 
   * @param tab
   * @throws Exception
   */
  private void cleanPltTmpTable(BpltRmtTable tab, int versionNum) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

    String sql;
    String tableName = "";
    Connection conn = DataAccessHelper.getCurrentConnection();

    PreparedStatement st = null;
    try {
      // PLT name
      tableName = tab.getPhysicalName() + "_" + versionNum;

      sql = "Truncate table " + tableName;

      st = conn.prepareStatement(sql);
      st.execute();
      st.close();

    } catch (Exception e) {
      getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage());
    } finally {
      conn.commit();
      if (st != null) {
        try {
          st.close();
        } catch (Exception ex) {
        }
      }
    }

    getLogger().log(Level.FINE, "Exit - tab: " + tab.getName());
  }

  /**
   * Code to fill the table in the database with data from MS ACCESS tables
   * 
   * @param tab
   * @param cols
   * @throws Exception
   */
  private void fillTableFromDBTable(Connection con, Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired, int versionNum, int numberOfItems, PrintWriter logFileWriter, String whereClause,
      ImportOptionsObj importOptions, BrmtDsn dsn) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

    String sql;
    String tableName = "";
    Connection conn = DataAccessHelper.getCurrentConnection();
    Date dt;
    HashMap<String, String> errorList = new HashMap<String, String>();
    ResultSet rs = null;
    ResultSet prepRs = null;
    PreparedStatement st = null;
    PreparedStatement st1 = null;
    PreparedStatement st3 = null;
    PreparedStatement stmt = null;
    PreparedStatement prepSt1 = null;
    try {
      stmt = null;

      sql = "SELECT ";

      if (tab.getFqname().startsWith("EPIM_REP_")) {
        sql = sql + getColNames("LOCAL", cols);
        sql = sql + " from ";
        sql = sql.replaceFirst("SELECT ID,", "SELECT ");

      } else {
        sql = sql + getColNames("REMOTE", cols);
        sql = sql + " from ";
        sql = sql.replaceFirst("SELECT ID,", "SELECT ");
      }

      // pad query string with fully-qualified table name
      String modifiedFQname = "";
      if (tab.getMsaccessPrefix() != null && !tab.getMsaccessPrefix().equals("")) {
        modifiedFQname = formatFQName(tab.getMsaccessPrefix() + "\\" + tab.getFqname());
      } else {
        modifiedFQname = formatFQName(tab.getFqname());
      }

      sql = sql + modifiedFQname;

      // apply filter if necessary
      if (whereClause != null && whereClause.trim().length() > 0) {

        if ("Repository".equals(dsn.getDsnTypeCode())) {

          // translate filter query to meet epim expectations
          whereClause = translateWhereClause(tab, cols, whereClause);
        }
        sql = sql + " WHERE " + whereClause;

      }

      HashMap<String, String> priKeys = new HashMap<String, String>();
      try {
        DatabaseMetaData md = con.getMetaData();
        ResultSet rsMd = md.getPrimaryKeys(null, null, tab.getName());
        int i = 0;
        while (rsMd.next()) {
          if (i == 0) {
            sql = sql + " ORDER BY ";
          } else {
            sql = sql + ",";
          }
          String colName = rsMd.getString("COLUMN_NAME");
          priKeys.put("[" + colName + "]", colName);
          getLogger().log(Level.INFO, "column " + colName + " is primary key of " + modifiedFQname);
          sql = sql + " [" + colName + "]";
          i++;
        }
        rsMd.close();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "cannot get primary keys for " + modifiedFQname);
      }

      // query to get total item count for this sync job
      String countSql = "select count(*) from " + modifiedFQname;
      if (whereClause != null && whereClause.trim().length() > 0) {
        countSql = countSql + " WHERE " + whereClause;
      }

      prepSt1 = con.prepareStatement(countSql);
      prepRs = prepSt1.executeQuery();
      prepRs.next();
      long totalCount = prepRs.getInt(1);
      prepRs.close();
      prepSt1.close();
      con.commit();

      // update b_job_history with total number of rows and set STATUS = SYNC_JOB_READ_RMT_DATA
      // 1. update total_items
      // 2. update status
      prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + totalCount + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
      prepSt1.execute();
      conn.commit();

      stmt = con.prepareStatement(sql);
      rs = stmt.executeQuery();

      tableName = retrievePhysicalTableName(conn, tab, versionNum, itemSyncRequired, cols, numberOfItems);
      // store remote view PLT name for later usage
      importOptions.setViewPltTableName(tableName);
      String deleteSQL = "DELETE FROM " + tableName;
      String insertSQL = "INSERT INTO " + tableName + " (" + getColNames("LOCAL", cols, false) + ") VALUES (?";

      Iterator<BpltRmtTableColumn> colIter = cols.iterator();
      while (colIter.hasNext()) {
        BpltRmtTableColumn column = colIter.next();
        if ((column.getDataType() != null) && (!column.getDataType().equals(""))) {
          String colName = column.getPhysicalName();
          colName = colName.replaceAll("\"", "");
          insertSQL += ",?";
        }
      }
      insertSQL = insertSQL + ")";

      st1 = conn.prepareStatement(deleteSQL);
      st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
      st1.execute();
      conn.commit();
      st1.close();

      boolean shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();

      boolean shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();

      HashMap<String, Long> colSizeHashMap = getActualColSize(tab, conn);
      boolean abort = JobsFacade.getInstance().checkAbortStatus(jobId);

      long numRows = 0;
      long rowsProcessed = 0;
      // get id and pk_value from pk columns
      HashMap<String, String> pkCols = getPkColumns(cols, jobId.intValue(), conn);
      HashMap<String, String> pkValues = new HashMap<String, String>();
      HashMap<Long, String> rowValues = new HashMap<Long, String>();
      // commit rmt data to plt every configured number of rows
      int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

      st = conn.prepareStatement(insertSQL);
      while (rs.next() && !abort) {
        numRows++;
        st.setLong(1, numRows + rowsProcessed);
        pkValues.clear();
        rowValues.clear();
        errorList.clear();

        // commit data after every numRowsPerCommit rows, also check for abort condition
        if (numRows == numRowsPerCommit) {
          rowsProcessed += numRows;
          numRows = 0;
          abort = JobsFacade.getInstance().checkAbortStatus(jobId);
          // update b_job_history with total number of rows processed so far
          st3.setLong(1, rowsProcessed);
          st3.setLong(2, jobId);
          st3.execute();
          conn.commit();
        }
        colIter = cols.iterator();
        int idx = 1;
        int colIndex;
        String pkNum = null;
        while (colIter.hasNext()) {
          BpltRmtTableColumn col = colIter.next();
          String colName = col.getPhysicalName();
          String colValue = "";
          colName = colName.replaceAll("\"", "");
          pkNum = pkCols.get(colName.substring(2));
          String dataType = col.getDataType();
          if ((dataType != null) && (!dataType.equals(""))) {
            idx++;
            try {
              colIndex = rs.findColumn(fixUpRmtIDName(col.getName().replaceAll("\\\"", "")));
            } catch (Exception e) {
              colIndex = rs.findColumn(fixUpRmtIDName(col.getPhysicalName().replaceAll("\\\"", "")));
            }

            if (col.getDataType().toUpperCase().indexOf("CHAR") >= 0) {
              String val;
              // handle properly date attributes present in the dsn
              if ((col.getRmtDataType().toUpperCase().indexOf("DATE") >= 0) || ((col.getRmtDataType().toUpperCase().indexOf("TIME") >= 0))) {
                val = getDateValue(rs, colIndex);
              } else {
                val = rs.getString(colIndex);
              }

              if (val == null) {
                val = "";
              }

              HashMap<Long, String> invalidChars = new HashMap<Long, String>();
              String strippedVal = EPIMUtility.scanForInvalidChars(val, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
              if ((invalidChars != null) && (invalidChars.size() > 0)) {

                getLogger().log(Level.SEVERE, "Column " + col.getName() + " has invalid characters - they have been stripped.  oldValue[ " + val + "]  newValue[" + strippedVal + "]");

                String errMsg = constructInvalidCharMsg(0, invalidChars, priKeys, col.getName(), val);
                writeLog(logFileWriter, errMsg);
              }

              val = strippedVal;
              if (pkNum != null) {
                pkValues.put(pkNum, val);
              }

              int thisColMaxLength = 4000;
              Long thisColMaxLengthLong = colSizeHashMap.get(col.getName());
              if (thisColMaxLengthLong != null) {
                thisColMaxLength = thisColMaxLengthLong.intValue();
              }

              getLogger().log(Level.FINE, "Column " + col.getName() + " max length: " + thisColMaxLength);

              if ((val != null) && (val.length() > thisColMaxLength)) {
                String originalValue = val;
                val = shortenStringValue(thisColMaxLength, val);
                getLogger().log(Level.FINE, "Column " + col.getName() + " is too long - will shorten purposely now to: " + val);

                String msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null);
                String logmsg = msg + idx + ", Attribute Name: " + col.getName();
                writeLog(logFileWriter, logmsg);

                errorList.put(colName, originalValue);
                if (val != null) {
                  colValue = val.trim();
                  st.setString(idx, val.trim());
                } else {
                  st.setString(idx, "");
                }

              } else if (val != null) {

                st.setString(idx, val.trim());
              } else {

                st.setString(idx, "");
              }
            } else if ((dataType.toUpperCase().indexOf("INT") >= 0) || (dataType.toUpperCase().indexOf("BIT") >= 0)) {
              int intVal = rs.getInt(colIndex);
              if (pkNum != null) {
                pkValues.put(pkNum, "" + intVal);
              }
              if (rs.wasNull()) {
                st.setNull(idx, Types.INTEGER);
              } else {
                colValue = "" + intVal;
                st.setInt(idx, intVal);
              }
            } else if (dataType.equalsIgnoreCase("real") || dataType.equalsIgnoreCase("double") || dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("number") || dataType.equalsIgnoreCase("float")) {
              double dblVal = rs.getDouble(colIndex);
              if (pkNum != null) {
                pkValues.put(pkNum, "" + dblVal);
              }
              if (rs.wasNull()) {
                st.setNull(idx, Types.DECIMAL);
              } else {
                colValue = "" + dblVal;
                st.setDouble(idx, dblVal);
              }
            } else if ((dataType.toUpperCase().indexOf("DATE") >= 0) || (dataType.toUpperCase().indexOf("TIME") >= 0)) {
              try {
                dt = rs.getTimestamp(colIndex);
                if (pkNum != null && dt != null) {
                  pkValues.put(pkNum, dt.toString() + "");
                }
                if (dt != null) {
                  Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                  formatter.format(dt);
                  Timestamp sqlDate = new Timestamp(dt.getTime());
                  st.setTimestamp(idx, sqlDate);
                  colValue = sqlDate.toString();
                } else {
                  st.setDate(idx, null);
                }
              } catch (Exception e) {
                getLogger().log(Level.FINE, "ERROR loading value - try loading as String");
              }
            }
          }
          rowValues.put(col.getSequenceNum(), colValue);
        } // while (colIter.hasNext()) {

        getLogger().log(Level.FINE, "\n *********** INSERT = " + insertSQL);
        try {
          st.execute();
        } catch (SQLException e) {
          writeLog(logFileWriter, "EXCEPTION during PLT data load, Row #: " + numRows + " Error: " + e.getMessage());
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        if (errorList.size() > 0) {
          writeToBSqlError(jobId, errorList, pkValues, rowValues, null, logFileWriter, numRows);
        }
      }
      if (damMasterSourceDSN(dsn)) {
        deleteDamMasterSourceData(dsn, tableName, conn);
      }

    } catch (SQLException e) {
      getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage());
      throw e;
    } finally {
      conn.commit();
      con.commit();
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
        }
      }
      if (prepRs != null) {
        try {
          prepRs.close();
        } catch (Exception ex) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception ex) {
        }
      }
      if (st1 != null) {
        try {
          st1.close();
        } catch (Exception ex) {
        }
      }
      if (st3 != null) {
        try {
          st3.close();
        } catch (Exception ex) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
        }
      }
      if (prepSt1 != null) {
        try {
          prepSt1.close();
        } catch (Exception ex) {
        }
      }
    }

    getLogger().log(Level.FINE, "Exit");
  }

	// Create INFO message string for logging during import process
	private static String constructInvalidCharMsg(long lineNum, HashMap<Long, String> invalidChars, HashMap<String, String> priKeys, String colName, String originalValue) throws Exception
	{

		String msg = "";

		if (invalidChars != null && invalidChars.size() > 0) {

			msg = "INFO: ";

			if (priKeys != null && priKeys.size() > 0) {

				msg += "Primary Key(s): ";

				Iterator<String> iter = priKeys.keySet().iterator();

				while (iter.hasNext()) {

					String keyName = iter.next();
					String keyValue = priKeys.get(keyName);

					msg += keyName + " [" + keyValue + "] ";
				}

				msg += ".  ";

			} else if (lineNum > 0) {
				msg += "Line Number: " + lineNum;
			}

			if (msg.length() > 6) {
				msg += ", ";
			}

			msg += " [" + colName + "] ";

			List<Long> keyList = new ArrayList<Long>(invalidChars.keySet());
			Collections.sort(keyList);

			StringBuffer origValue = new StringBuffer();
			int start = 0;

			for (int j = 0; j < keyList.size(); j++) {
				Long index = keyList.get(j);
				String invalidChar = invalidChars.get(index);

				// construct original value for message
				try {
					origValue.append(originalValue.substring(start, index.intValue()) + "**INVALID**");
					start = index.intValue() + 1;
				}
				catch (Exception e) {
					// skip positions that lie outside the value
				}

				StringBuffer hex = new StringBuffer();
				char[] raw = invalidChar.toCharArray();

				for (int i = 0; i < raw.length; i++) {
					if (raw[i] <= '\u000F') {
						hex.append("000");
					}
					else if (raw[i] <= '\u00FF') {
						hex.append("00");
					}
					else if (raw[i] <= '\u0FFF') {
						hex.append("0");
					}
					hex.append(java.lang.Integer.toHexString(raw[i]));
				}

				if (j > 0)
				{
					msg = msg + ", ";
				}
				msg = msg + " position: " + index + " invalidChar [" + hex.toString() + "] ";
			}

			// If no invalid characters were added to origValue because of an unexpected error
			// then assign original value to the origValue string
			if (origValue.length() == 0)
			{
				origValue.append(originalValue);
			}
			// Else get the remainder of the string that hasn't been added so far.
			else
			{
				origValue.append(originalValue.substring(start));
			}

			msg += "\n  Original Value: " + origValue.toString();
		}

		return msg;
	}

	private static String shortenStringValue (int thisColMaxLength, String val) {
		String returnVal = val;

		if (thisColMaxLength < 12) {
			returnVal = val.substring(0,thisColMaxLength - 1);
		} else {
			returnVal = val.substring(0,(thisColMaxLength/2)-5) + " ...";
		}

		return returnVal;
	}

	private static HashMap<String, Long> getActualColSize(BpltRmtTable tab, Connection conn) throws Exception {
		HashMap<String, Long> colSizeHashMap = new HashMap<String, Long>();

		String sql = "select * from " + tab.getPhysicalName() + " where 0=1";
		PreparedStatement st = conn.prepareStatement(sql);

		ResultSet rs = null;

		try {
			rs = st.executeQuery();
		}
		catch (Exception e) {
			return colSizeHashMap;
		}

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();

		boolean done = false;

		for (int i = 1; i <= numberOfColumns; i++) {
			if (done) {
				break;
			}

			String colName = rsMetaData.getColumnName(i);
			int colSize = rsMetaData.getColumnDisplaySize(i);

			colSizeHashMap.put(colName,new Long(colSize));
		}

		rs.close();
		st.close();

		return colSizeHashMap;
	}

	public String getDateValue(ResultSet rs, int colIndex) throws Exception{
		getLogger().log(Level.FINE,"Enter - colIndex: " + colIndex );

		String retValue = null;

		try {
			Date dt = rs.getTimestamp(colIndex);
			if (dt != null) {
				Format formatter;
				formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String s = formatter.format(dt);
				retValue = s;
			}
		}
		catch (Exception e) {
			getLogger().log(Level.FINE,"ERROR loading value - try loading as String");
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			retValue = rs.getString(colIndex);

		}

		getLogger().log(Level.FINE,"Exit");
		return retValue;
	}

	public String formatDateValue (String value, String dataType, Connection conn) throws Exception {
		getLogger().log(Level.FINE,"Enter - value: " + value);

		String retValue = value;

		try{
			if ( (retValue != null) && (retValue.trim().length() > 0) ) {
				if (dataType.contains("TIME")) {
					String dtFormat = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
					retValue = DateUtility.convertToSpecifiedDateFormat(retValue, dtFormat);
				} else if (dataType.contains("DATE")) {
					String dFormat = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
					retValue = DateUtility.convertToSpecifiedDateFormat(retValue, dFormat);
				}
			}
		}
		catch (Exception e) {
			getLogger().log(Level.FINE,"ERROR loading value ");
			getLogger().log(Level.FINE," .. HANDLED EXCEPTION: " + e.getMessage());
			throw e;

		}

		getLogger().log(Level.FINE,"Exit");

		return retValue;
	}

	private static BformatAttr getAssignedFormatAttr (String key, MasterRepositoryObject mro, MasterRepositoryObject linkedRelMro) throws Exception {
		BformatAttr retValue = null;
		boolean found = false;

		String keyValue = EPIMUtility.getFormatAttrIdStrFromFName(key);
		int keyInt = new Long(keyValue).intValue();

		// First check for a match on the repository's own attributes
		if (mro != null && mro.getRepositoryFmtAttrMappingList() != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();

			while (iter.hasNext() && !found) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				BformatAttr fa = rfam.getBformatAttr();

				// Attribute match
				if (fa.getBattr().getAttrId().intValue() == keyInt) {
					found = true;
					retValue = fa;
				}
			}
		}

		if (!found) {

			if ( (linkedRelMro != null) && (linkedRelMro.getRepositoryFmtAttrMappingList() != null) ) {
				Iterator<BrepositoryFmtAttrMapping> iter = linkedRelMro.getRepositoryFmtAttrMappingList().iterator();

				while (iter.hasNext() && !found) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					BformatAttr fa = rfam.getBformatAttr();

					// Attribute match
					if (fa.getBattr().getAttrId().intValue() == keyInt) {
						found = true;
						retValue = fa;
					}
				}
			}
		}

		return retValue;
	}

	private static HashMap<Long, String> constructColPositionToFnameMap (HashMap<String, BformatAttr> formatAttrMap, HashMap<String, Long> fileLayoutMappingMap)
	throws Exception
	{
		HashMap<Long, String> retMap = new HashMap<Long, String>();

		if (fileLayoutMappingMap != null) {
			Iterator<String> fileLayoutIter = fileLayoutMappingMap.keySet().iterator();

			//processing each attribute in the mapped column
			while (fileLayoutIter.hasNext()) {
				String key = fileLayoutIter.next();
				Long colPos = fileLayoutMappingMap.get(key);

				BformatAttr fa = formatAttrMap.get(key);

				if (fa != null) {
					retMap.put(colPos, "F_" + fa.getFormatAttrId());
				} else {
					retMap.put(colPos, null);
				}
			}

			return retMap;
		} else {
			return retMap;
		}
	}

	private String getFullFileName(String importFileName, BrmtDsn dsn) throws Exception {
		// Get file to be imported (copied to DB)
		String fullFileName = ""; // path and name


		if (importFileName == null) {
			// import file name to be obtained from dsn
			String dir = "";
			if (dsn.getServerFileInd().toString().equals("0")) {
				dir = envMgr.getConfig("dsn.file.base.directory.upload");
			}
			else {
				dir = envMgr.getConfig("dsn.file.base.directory.copy");
			}
			fullFileName = dir + "/" + dsn.getFileName();
		}
		else {
			fullFileName = importFileName;
		}

		return fullFileName;
	}

	private void fillTableFromFileNew(Bsession bsession, BrmtDsn dsn,
			Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired,
			int versionNum, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj options, Bview view, SyncInViewInfo sivi)
			throws Exception {
		getLogger().log(Level.FINE,"Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());

		String tableName = "";
		PreparedStatement prepSt1 = null;
		PreparedStatement st1 = null;

		TableColumnInfo tabColInfo = null;

		CustomDbConnection customConnection = null;

		try {

			BfileDefinition fileDef = getFileDefinition(dsn.getBfileDefinition().getFileDefinitionId(), bsession);

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Create batch table
			ImportUtil iUtil = new ImportUtil();
			tabColInfo = iUtil.createDataBatchTable(sivi, jobId , options, view, dsn, conn, bsession, session);

			options.setTabColInfo(tabColInfo);
			tableName = tabColInfo.getTableName();

			prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=0, STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
			prepSt1.execute();
			conn.commit();
			prepSt1.close();

			// Get file to be imported (copied to DB)
			String fullFileName = getFullFileName(importFileName, dsn);

			// Second, read from file and insert into batch table
			int numColumnsInHeader = 0;
			boolean useDataTypeInsert = false;

			if (fileDef.getFormatTypeCode().equals("Delimited")) {
				numColumnsInHeader = fillTableFromFileDelimited(fullFileName, fileDef, logFileWriter, jobId, conn, tabColInfo, options, useDataTypeInsert, null,bsession,session);
			} else if (fileDef.getFormatTypeCode().equals("EXCEL")) {
				numColumnsInHeader = fillTableFromFileExcel(fullFileName, fileDef, logFileWriter, jobId, conn, options, tabColInfo, useDataTypeInsert, null,bsession, session);
			} else if (fileDef.getFormatTypeCode().equals("EXCEL2007")) {
				numColumnsInHeader = fillTableFromFileExcel2007(fullFileName, fileDef, tabColInfo, logFileWriter, jobId,
				conn, options, useDataTypeInsert, null,bsession,session);
			}

			conn.commit();

			// Third, perform business key validation if required
			if (options.getShouldValidateBusinessKeysData()) {
				performBusinessKeyValidation (conn, tableName, view.getBmasterRepository(), tabColInfo.getColumnNamePositionMap(), jobId, options, logFileWriter, numColumnsInHeader, bsession, sivi);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (prepSt1 != null) {
				prepSt1.close();
			}

			if (st1 != null) {
				st1.close();
			}

			if (tabColInfo != null) {
				tabColInfo.closeInsertStatement();
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// Ignore errors here.
			}
		}

		getLogger().log(Level.FINE,"Exit");
	}

	private static boolean attrIsMapped (HashMap<String, Long> fileLayoutMappingHashMap, String fName) throws Exception
	{
		boolean retVal = false;

		if (fileLayoutMappingHashMap.containsKey(fName)) {
			retVal = true;
		}

		return retVal;
	}

	private static String constructKeyClause(SyncInViewInfo sivi, FmtAttrManager fmtAttrMgr) throws Exception {

		String clause = "";

		if (sivi.getPriKeyNames() != null)
		{

			Iterator<Long> iter = sivi.getPriKeyNames().keySet().iterator();

			while (iter.hasNext())
			{
				Long indx = iter.next();

				String fName = sivi.getPriKeyNames().get(indx);

				BformatAttr bfa = fmtAttrMgr.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(fName));
				String attrFname = "F_" + bfa.getBattr().getAttrId();

				clause = clause + " AND (COALESCE(" + fName + ",-999999) <> COALESCE(" + attrFname + ",-999999) ) ";
			}
			return clause;

		}
		else
			return clause;

	}

	private void performBusinessKeyValidation(Connection conn, String tableName, BmasterRepository masterRep, HashMap<String, Long> fileLayoutMappingHashMap, Long jobId, ImportOptionsObj importOptions, PrintWriter logFileWriter, int numColumnsInHeader, Bsession bsession, SyncInViewInfo sivi) throws Exception{
		FmtAttrManager fmtAttrMgr = FmtAttrManager.getInstance();

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		getLogger().log(Level.FINE,"Enter");

		try {

			HashMap<String, String> attrNameMap = new HashMap<String, String>();

			// get custom business key for given repository
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			CustomBusinessKey businessKey = repositoryFacade.getCustomBusinessKey(masterRep, bsession);

			// First, validate that the key is still valid for the given repository
			if (businessKey != null && EPIMUtility.validateCustomBusinessKey(masterRep, businessKey, bsession, fmtAttrMgr)) {

				boolean doInit = true;

				if (businessKey.getIndependentKeysMap () != null && businessKey.getIndependentKeysMap().size() > 0) {

					HashMap<Long, CustomBusinessKeyEntry> attrMap = businessKey.getIndependentKeysMap();

					int i = 0;
					int mapSize = attrMap.size();
					int numDone = 0;

					while (numDone < mapSize) {
						CustomBusinessKeyEntry cbke = attrMap.get(new Long (i+1));

						// If there is a custom business key entry for this index position
						if (cbke != null) {
							ArrayList<Long> paramList = new ArrayList<Long>();

							numDone = numDone + 1;

							BformatAttr bfa = cbke.getFormatAttr();
							String attrName = "F_" + bfa.getBattr().getAttrId();
							String fmtAttrName = "F_" + bfa.getFormatAttrId();

							// Attribute must be mapped in file layout mapping for validation
							if (DsnFacade.attrIsMapped (fileLayoutMappingHashMap, attrName)) {

								String selectText = "SELECT distinct ID";

								int handling = cbke.getHandling().intValue();

								// Continue building qry
								attrNameMap.put(bfa.getName(), bfa.getName());

								paramList.add(new Long(i+1));

								String qry = selectText + ", " + attrName + " from " + tableName + ", " + "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
								String keyClause = constructKeyClause(sivi,fmtAttrMgr);
								qry += " WHERE COALESCE(" + attrName + ",-999999) = COALESCE(" + fmtAttrName + ",-999999) " + keyClause;

								if (handling == 2) {
									qry += " AND " + attrName + " IS NOT NULL";
								} else if (handling == 1) {
									// Don't need to do anything with qry
								} else {
									Object[] vargs = {cbke.getHandling()};
									throw new CatalogException ("dsn.facade", "error.dsn.businessKey.keyHandling.invalid", vargs, bsession);
								}

								getLogger().log(Level.FINE,"qry = " + qry);

								produceBusinessKeySyncError (conn, qry, importOptions, tableName, fileLayoutMappingHashMap, attrNameMap, jobId, doInit, logFileWriter, attrMap, paramList, numColumnsInHeader);
							}
						}


						i=i+1;
					}
				}

				if (businessKey.getCombinedKeysMap () != null && businessKey.getCombinedKeysMap().size() > 0) {

					Iterator<String> combinedKeysMapIter = businessKey.getCombinedKeysMap().keySet().iterator();

					while (combinedKeysMapIter.hasNext()) {

						String groupName = combinedKeysMapIter.next();
						ArrayList<CustomBusinessKeyEntry> combinedKeysList = (ArrayList) businessKey.getCombinedKeysMap().get(groupName);

						HashMap<Long, CustomBusinessKeyEntry> attrMap = new HashMap<Long, CustomBusinessKeyEntry>();
						ArrayList<Long> paramList = new ArrayList<Long>();

						int i = 0;
						int mapSize = combinedKeysList.size();
						int numDone = 0;
						// position in the list, apart from the count of mapped entries in i
						int listIndex = 0;

						String qry="SELECT distinct ID,";
						String attrNameStr="";
						String attrWhereStr = "";


						while (numDone < mapSize && listIndex < mapSize) {

							CustomBusinessKeyEntry cbke = combinedKeysList.get(listIndex);
							listIndex = listIndex + 1;

							// If there is a custom business key entry for this index position
							if (cbke != null) {

								numDone = numDone + 1;

								BformatAttr bfa = cbke.getFormatAttr();
								String attrName = "F_" + bfa.getBattr().getAttrId();
								String fmtAttrName = "F_" + bfa.getFormatAttrId();

								// Attribute must be mapped in file layout mapping for validation
								if (DsnFacade.attrIsMapped (fileLayoutMappingHashMap, attrName)) {

									// Continue building grouped keys string
									attrNameMap.put(bfa.getName(), bfa.getName());

									paramList.add(cbke.getSequence());

									if (i > 0) {
										qry += ",";
										attrNameStr += ",";
										attrWhereStr += " AND ";
									}
									qry += attrName;
									attrNameStr += bfa.getName();
									attrWhereStr += " COALESCE(" + attrName + ",-999999) = COALESCE(" + fmtAttrName + ",-999999)";

									// Store entry in map, keyed by sequence
									attrMap.put(cbke.getSequence(), cbke);

									i = i+1;
								}
							}
						}

						if (i > 0) {
							String keyClause = constructKeyClause(sivi,fmtAttrMgr);
							qry +=  " from " + tableName + " , " + "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
							qry +=  " WHERE " + attrWhereStr + keyClause;

							getLogger().log(Level.FINE,"qry = " + qry);

							produceBusinessKeySyncError (conn, qry, importOptions, tableName, fileLayoutMappingHashMap, attrNameMap, jobId, doInit, logFileWriter, attrMap, paramList, numColumnsInHeader);
						}
					}
				}
			}

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Close result sets and statements
			if (rs != null) {
				rs.close();
			}

			if (st != null) {
				st.close();
			}

			if (rs2 != null) {
				rs2.close();
			}

			if (st2 != null) {
				st2.close();
			}
		}
	}

	//------------------------------------------------------------------------------
	private void produceBusinessKeySyncError( Connection conn,
			String qry, ImportOptionsObj importOptions, String tableName,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> attrNameMap, Long jobId,
			boolean doInit, PrintWriter logFileWriter,
			HashMap<Long, CustomBusinessKeyEntry> attrMap,
			ArrayList<Long> paramList, int numColumnsInHeader )
					throws Exception
	{
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String action = envMgr.getConfig(
				"sync.in.result.validateInput.text","Validate Input");
		String errorWithoutImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.without.import","ERROR WITHOUT DATA IMPORT");
		String IDListToDelete = "";

		try
		{
			getLogger().log(Level.FINE,"Enter");
			boolean first= true;
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();
			while(rs.next())
			{		
				importOptions.setShouldProduceExportOfErrors(true);
				int IDval = rs.getInt(1);

				if(first)
				{
					first = false;
				}
				else
				{
					IDListToDelete += ",";
				}
				IDListToDelete += IDval;

				// Column 1 of qry must be the row ID, and columns 2 onward must follow paramList
				// order, one value per attribute sequence number.
				int index = 2;
				Iterator<Long> iter = paramList.iterator();
				while(iter.hasNext())
				{
					String val = rs.getString(index);
					++index;
					Long attrSeqNum = iter.next();
					CustomBusinessKeyEntry cbke = attrMap.get(attrSeqNum);
					String attrName = cbke.getAttrName();
					// attrNameMap is shared across rows, so each row overwrites earlier values by
					// attribute name. The message also lists any keys the caller put in.
					attrNameMap.put(attrName,val);				
				}

				// Re-reads the full staged row so the original input line can be rebuilt for the
				// result entry.
				st2 = conn.prepareStatement("select * from "+tableName
						+" where ID = ?");
				st2.setInt(1,IDval);
				rs2 = st2.executeQuery();
				while(rs2.next())
				{
					int rowNum = rs2.getInt("ID");
					String sInputLine = reConstructInputLineFromPlt(
							fileLayoutMappingHashMap ,rs2,
							numColumnsInHeader);

					// Rows are reported as ID plus one, e.g. ID 4 appears as "Row 5".
					String msg = "Row "+(rowNum +1)+": ";
					Iterator<String> iter2 = attrNameMap.keySet().iterator();
					while(iter2.hasNext())
					{
						String attrFname = iter2.next();
						String attrvalue = attrNameMap.get(attrFname);
						msg += attrFname+" value <"+attrvalue+"> ";
					}

					msg += envMgr.getMessageByLocale(
									"jobs.facade.error.syncIn.businessKeys",null);
					EPIMUtility.addSyncInResultEntry(conn,jobId,
							rowNum + 1,
							action,null,null,null,null,
							errorWithoutImportStatus, 
							msg, sInputLine , null,null,null,doInit);
					// Only the first result entry passes the caller's doInit value; later entries
					// pass false. This is a local copy, so the caller's variable is unchanged.
					doInit = false;
					writeLog(logFileWriter,
							envMgr.getMessageByLocale(
									"jobs.facade.error.syncIn.businessKeyDuplicateRemoval",null)
									+(rowNum+1));
				}
				rs2.close();
				st2.close();

				// Runs once per row of qry and deletes every ID collected so far, then commits.
				// The flag above is set only when qry returns at least one row.
				st2= conn.prepareStatement("DELETE from "+tableName
						+" where ID in ("+IDListToDelete+")");
				st2.execute();
				conn.commit();

				st2.close();

			}

			getLogger().log(Level.FINE,"Exit");
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try { if ( rs != null ) rs.close(); } catch ( Exception ignore ) { }
			try { if ( st != null ) st.close(); } catch ( Exception ignore ) { }
			try { if ( rs2 != null ) rs2.close(); } catch ( Exception ignore ) { }
			// st2 may already be closed here, and closing a closed JDBC statement has no effect.
			try { if ( st2 != null ) st2.close(); } catch ( Exception ignore ) { }
		}
	}

	/**
	 * Creates a string (with ',' separators) representing an input file line
	 *
	 * @param fileLayoutMappingHashMap - a mapping of input file column to position in input file.
	 * @param rs - an input result set that has a record of values
	 * @param numColumnsInHeader - number of columns the line is padded to
	 * @return String csv input line to write to a log file.
	 */
	private static String reConstructInputLineFromPlt(
			HashMap<String, Long> fileLayoutMappingHashMap,
			ResultSet rs,int numColumnsInHeader) throws Exception
			{
		String result = "";
		HashMap<Long,String> valuePositionMap = new HashMap<Long,String>();
		// Starting at 1 means an empty mapping still emits one field. Positions with no mapped
		// column pass a null value to formatString.
		int maxPosition = 1;    
		Iterator<String> iter = fileLayoutMappingHashMap.keySet().iterator();
		while(iter.hasNext())
		{
			String colName = iter.next();
			String value = rs.getString(colName);
			Long colPosition = fileLayoutMappingHashMap.get(colName);
			valuePositionMap.put(colPosition, value);
			if(colPosition.intValue() > maxPosition)
			{
				maxPosition = colPosition.intValue();
			}
		}
		int i = 1;
		for(i = 1; i <= maxPosition; i++)
		{
			String value = valuePositionMap.get(new Long(i));
			if(i > 1)
			{
				result += COMMA;
			}
			result += StringUtils.formatString(value, COMMA,QUOTE);
		}
		// Get other columns to output, too...

		if ( i <= numColumnsInHeader )
		{
			// After the loop i is maxPosition + 1, so this pads to numColumnsInHeader fields. With
			// maxPosition 3 and 5 header columns it adds 2 commas, giving 5 fields.
			for ( int j=i; j<=numColumnsInHeader; j++ )
			{
				result += COMMA;
			}
			return result;
		}
		else
		{
			return( result );
		}
			}

	//---------------------------------------------------------------------------
	private static String reConstructInputLineFromRowValues(
			HashMap<Long,String> rowValues)
					throws Exception
	{
		StringBuffer resultBuf = new StringBuffer();
		int maxPosition = 1;
		if((rowValues != null ) && (rowValues.size() > 0))
		{
			// Emits positions 1 through size(). Keys must run 1..n without gaps for every value to
			// appear; a missing key within that range is written as an empty field.
			maxPosition = rowValues.size();
		}
		for(int i = 1; i <= maxPosition; i++)
		{
			if(i > 1)
			{
				resultBuf.append(COMMA);
			}
			Long key = new Long(i);
			String value = rowValues.get(key);
			if(value == null)
			{
				value = "";
			}
			resultBuf.append(StringUtils.formatString(value, COMMA,QUOTE));
		}
		return resultBuf.toString();
	}

	//   value designates the attributeName
	private HashMap<String,String> constructAutoSeqMap( ICDNodeObj[] icdNOA,
			Bsession bsession ) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		HashMap<String,String> returnMap = new HashMap<String,String>();
		int numIcds = icdNOA.length;
		for(int order = 1; order <= numIcds; order++)
		{
			ICDNodeObj icdNodeObj = icdNOA[order-1];
			BimportConfigDetail icd = icdNodeObj.getIcd();
			// Details with an extended import type code are skipped here and in the other map
			// builders.
			if(icd.getExtendedImportTypeCode() == null)
			{
				if(icd.getBimportConfigColumns() != null)
				{
					// The prefix uses the zero-based array index, e.g. the third node with column
					// X gives key "R2_X". The BimportConfig overload uses the import order number
					// instead.
					String levelStr = "R"+(order-1)+"_";
					String autoSeqFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(),
							bsession);
					if((autoSeqFname != null) && (autoSeqFname.length() > 0))
					{
						returnMap.put(levelStr+autoSeqFname,autoSeqFname);
					}
				}
			}
		}

		getLogger().log(Level.FINE,"Exit");
		return returnMap;
			}

	//--------------------------------------------------------------------
	private HashMap<String,String> constructAutoSeqMap( BimportConfig ic,
			Bsession bsession ) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		HashMap<String,String> returnMap = new HashMap<String,String>();
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = 
					ic.getBimportConfigDetails().iterator();

			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode()==null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						// The prefix comes from the stored import order number, e.g. order 1 and
						// column X gives "R1_X".
						String levelStr = "R"+icd.getImportOrderNum().intValue()+"_";
						String autoSeqFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
						if((autoSeqFname != null) && (autoSeqFname.length() > 0))
						{
							returnMap.put(levelStr+autoSeqFname,autoSeqFname);
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return returnMap;
			}

	//--------------------------------------------------------------------
	private HashMap<String,BformatAttr> constructColumnMap(BimportConfig ic, 
			HashMap<String,BformatAttr> columnMap)
	{
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								// Columns without a format attribute are skipped. A later detail
								// with the same source column name replaces the earlier entry.
								columnMap.put(icc.getSourceColumnName(),col);
							}
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return columnMap;
	}

	//--------------------------------------------------------------------
	private TreeMap<String,BformatAttr> constructColumnTreeMap(BimportConfig ic, TreeMap<String,BformatAttr> columnMap)
	{
		// Same rules as constructColumnMap, but the result is ordered by source column name.
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								columnMap.put(icc.getSourceColumnName(),col);
							}
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return columnMap;
	}

	//--------------------------------------------------------------------
	private void syncInConfigConstructKeyMaps( BimportConfig ic,
			Bsession bsession,
			HashMap<String,ArrayList<String>> priKeyMap,
			HashMap<String,ArrayList<String>> nonPriKeyMap
			) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter =  ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					String key = "R"+icd.getImportOrderNum().intValue();
					ArrayList<String> keyList = new ArrayList<String>();
					ArrayList<String> nonKeyList = new ArrayList<String>();
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								if((icc.getAlternatePkeyInd() != null)
										&& (icc.getAlternatePkeyInd().intValue() > 0))
								{
									// An alternate-key indicator above 0 marks a key column. Ids
									// are stored as "F_" plus the format attribute id, e.g. 17
									// gives "F_17".
									keyList.add("F_"+col.getFormatAttrId().intValue());
								}
								else
								{
									nonKeyList.add("F_"+col.getFormatAttrId().intValue());
								}
							}
						}
					}
					else
					{
						getLogger().log(Level.FINE,"There are no columns in this template: "
								+ icd.getBimportConfig().getName());
					}
					// Both maps get an entry for every qualifying level, with empty lists when the
					// template has no columns.
					priKeyMap.put(key, keyList);
					nonPriKeyMap.put(key,nonKeyList);
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
			}

	//--------------------------------------------------------------------
	private char getFieldDelimeter(BfileDefinition fileDef)
	{
		char retValue = COMMA.charAt(0);
		String delimiter = "Comma";
		if(fileDef != null)
		{
			delimiter = fileDef.getFieldDelimiter();
		}

		// Null, empty or "Comma" gives ','; any other value uses its first character, e.g. ";"
		// gives ';'.
		if( (delimiter == null) || (delimiter.equals("")) || (delimiter.equals("Comma")))
		{
			retValue = COMMA.charAt(0);
		}
		else
		{
			retValue = delimiter.charAt(0);
		}
		return retValue;
	}

	//--------------------------------------------------------------------
	private char getTextQualifier(BfileDefinition fileDef)
	{
		// Stays char 0 unless the file definition has a non-empty qualifier. With no file
		// definition the result is 0, not the quote.
		char retValue = (char)0;
		String escapeTextQualifier = QUOTE;
		if(fileDef != null)
		{
			escapeTextQualifier = fileDef.getTextQualifier();
			if((escapeTextQualifier != null) && (escapeTextQualifier.length() > 0))
			{
				retValue = escapeTextQualifier.charAt(0);
			}
		}
		return retValue;
	}

	//OUT: {name:position}, {position:name} 
	private void setHeaderMaps(CsvReader csvReader, 
			HashMap<Long,String> colPositionNameMap, 
			HashMap<String,Long> colNamePositionMap)
					throws Exception
	{
		String[] inputHeaders = csvReader.getHeaders();
		for ( int i=0; i<inputHeaders.length; i++ )
		{
			// Positions are one-based. Names are upper-cased only in the name-to-position map, so
			// headers differing only by case keep the later position.
			colPositionNameMap.put( new Long(i+1), inputHeaders[i] );
			colNamePositionMap.put( inputHeaders[i].toUpperCase(), new Long(i+1) );
		}
	}

	//IN: suppress empty cells or empty strings
	private HashMap<Long, String> getCsvRowValues( CsvReader csvReader,
			int numHeaderCols, ImportOptionsObj opts )
					throws Exception
	{
		// opts must not be null; it is read before any other check.
		boolean ignoreWhiteSpace = (opts).getShouldIgnoreWhiteSpace();
		HashMap<Long,String> retMap = new HashMap<Long,String>();
		if ( csvReader != null )
		{
			String[]values = csvReader.getValues();
			for ( int i=1; i<=values.length; i++ )
			{
				String value = values[i-1];
				if (ignoreWhiteSpace && value != null)
				{
					value = value.trim();
				}
				boolean addValue = true;
				// A sparse import drops empty values, which leaves gaps in the position keys and
				// skips the padding below.
				if (opts.getIsSparseImport())
				{
					if (value == null || value.length() == 0)
					{
						addValue = false;
					}
				}
				if (addValue)
				{
					retMap.put( new Long(i), value );
				}
			}
		}
		if (!opts.getIsSparseImport() && numHeaderCols > retMap.size())
		{
			// in Category and Sync In, we call this method with a larger csv because in those cases,
			// the template may have more columns than the input file.
			for ( int j=retMap.size(); j<numHeaderCols; j++ )
			{
				retMap.put( new Long(j+1), "" );
			}
			return retMap;
		}
		else 
		{
			return retMap;
		}
	}

	private HashMap<Long, String> getCsvRowValuesCategory( CsvReader csvReader,
			int numHeaderCols, boolean ignoreWhiteSpace )
			throws Exception
	{
		HashMap<Long,String> retMap = new HashMap<Long,String>();
		if ( csvReader != null )
		{
			String[]values = csvReader.getValues();
			for ( int i=1; i<=values.length; i++ )
			{
				String value = values[i-1];
				if (ignoreWhiteSpace && value != null)
				{
					value = value.trim();
				}
				// Unlike getCsvRowValues, empty values are always dropped and the row is never
				// padded.
				if (value != null && value.length() > 0)
				{
					retMap.put( new Long(i), value );
				}
			}
			return retMap;
		}
		else 
		{
			return retMap;
		}
 }

	private static int getNumImportConfigRepos(BimportConfig ic)
			throws Exception
	{
		int retVal = 0;
		if(ic != null)
		{
			// Returns 0 for a null config. A non-null config must have a non-null details
			// collection.
			retVal = ic.getBimportConfigDetails().size();
		}
		return retVal;
	}

	private void addSyncInResultEntry( Connection conn,
			PreparedStatement siroStmt, long totalRowsInserted, String msg, String sInputLine)
					throws Exception
	{
		getLogger().log(Level.FINE,"Enter");
		// siroStmt must take parameters in this order: row count, message, then input line.
		siroStmt.setLong(1, totalRowsInserted);
		siroStmt.setString(2, msg);
		siroStmt.setString(3, sInputLine);
		siroStmt.execute();
		getLogger().log(Level.FINE,"Exit");
	}

	//--------------------------------------------------------------------
	private boolean fillDataCheckForDone( BfileDefinition fileDef,
			long row, Cell[] record )
					throws Exception
	{
		boolean done = false;
		if(fileDef.getStopRow()!=null)
		{
			// The stop row itself is still processed. With a stop row of 10, row 10 continues and
			// row 11 is done.
			if(row > fileDef.getStopRow().longValue())
			{
				done = true;
			}
		}

		// The end marker is checked only against the first cell's text. It ends the read even when
		// the stop row is not yet reached.
		if(fileDef.getEndRowMarker() != null)
		{
			if(record != null)
			{
				if((record.length > 0) && (record[0].getContents() != null))
				{
					if(record[0].getContents().startsWith(fileDef.getEndRowMarker()))
					{
						done = true;
					}
				}
			}
		}
		return done;
	}

	/**
	 * Reads a legacy .xls sheet through jxl row by row and batches one insert per table in
	 * icdOrderMap order. Progress and commits happen every numRowsPerCommit rows. The st argument
	 * is reassigned to each table's own insert statement.
	 */
	private void fillDataTablesFromImportConfigExcel(String fullFileName, BfileDefinition fileDef, BimportConfig importConfig,
			OrderedHashMap<String, String> attrNamesMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
			ImportOptionsObj importOptions, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long, ICDNodeObj> icdOrderMap, Bsession bsession, Session session) throws Exception{
		getLogger().log(Level.FINE,"Enter");
		File file = new File(fullFileName);
		int startRow = 0;
		long siroRowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;

		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;

		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");

		SimpleDateFormat dateFormatter = new SimpleDateFormat(envMgr.getConfig("epim.external.date.format"));
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(envMgr.getConfig("epim.external.timestamp.format"));
		
		try{

		    // Dates are formatted in GMT so the rendered value does not shift with the server's
		    // time zone.
		    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		    dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			Workbook w = Workbook.getWorkbook(file);
			Sheet s = w.getSheet(importOptions.getWorksheet());

			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			} else {
				if (fileDef.getStartRow() != null) {
					// The configured start row is 1-based and jxl rows are 0-based; a start row of
					// 3 becomes index 2.
					startRow = fileDef.getStartRow().intValue() - 1;
				} else if (fileDef.getBeginRowMarker() != null) {
					//look for the record there is a defined keyword using beginRowMarker
					for (int row = 0; row < s.getRows(); row++) {
						Cell[] record = s.getRow(row);
						if (record != null && record.length > 0
								&& record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getBeginRowMarker())) {
							// The marker row itself becomes the first processed row. If no marker
							// is found and no stop row is set, startRow stays 0.
							startRow = row;
							break;
						}
						// The scan gives up once it passes the stop row without finding the
						// marker, and nothing is imported.
						if (fileDef.getStopRow() != null && fileDef.getStopRow().intValue() < row) {
							writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
							isInvalid = true;
							break;
						}
					}
				}
			}

			if (!isInvalid) {

				boolean doAnyDataChecking = false;
				if (importOptions.getShouldCheckColumnCount() || importOptions.getShouldCheckColumnDataType() ||
						importOptions.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
	
				// Checked before the loop so a job already aborted processes no rows.
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				int row = startRow;
				long rowsProcessed = 0;
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// Must be a positive integer: it is parsed without a default and used as a modulus
				// below.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				// Job id and the action and status texts are written into the SQL text. Only
				// parameters 1 to 3 (line number, message, source data) are bound per row.
				String siroSql = new StringBuilder("INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) " +
						"VALUES (").append(DataAccessHelper.getCurrentDateString())
						.append(",?,").append(jobId.longValue()).append(",'").append(syncInResultAction).append("','").append(syncInResultOkStatus).append("',?,?)").toString();
				siroStmt = conn.prepareStatement(siroSql);

				HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
				HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
	
				if (importOptions.getShouldCheckForNonPriKeyErrorValues() || importOptions.getShouldCheckColumnDataType()) {
					syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
				}
	
				HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
				if (importOptions.getShouldCheckColumnDataType() || importOptions.getShouldFormatDate()) {
					columnMap = constructColumnMap(importConfig, columnMap);
				}
	
				HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);
	
				HashMap<Long, String> previousRowValues = null;
				boolean doInit = true;

				// The header is always sheet row 0, whatever startRow is. It is logged as line 1
				// with doInit true, and later entries do not re-initialise.
				String headerRow = constructString(s.getRow(0));

				EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
				doInit = false;
				HashMap<Long, String> colPositionNameMap = null;
				colPositionNameMap = getFileRowValues(headerRow, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace(),-1);
				HashMap<String, Long> colNamePositionMap = getFileRowValuesReversed(headerRow, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace());

				boolean shouldScan = false;
				boolean shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();
				boolean shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();
	
				if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
					shouldScan = true;
				}

				Cache<String, String> pkCache = null;
				pkCache = Caffeine.newBuilder()
				      .maximumSize(PK_CACHE_SIZE)
				      .initialCapacity(1000)
				      .build();
				

				// Per-table arrays and lists are indexed by order - 1, so icdOrderMap must hold
				// orders 1..numIcds.
				int numIcds = icdOrderMap.size();
				ICDNodeObj[] icdNodeObjArray = new ICDNodeObj[numIcds];
				TableColumnInfo[] tciArray = new TableColumnInfo[numIcds];
				ArrayList<HashMap<Long,Long>> priKeySourceColMapList = new ArrayList<HashMap<Long,Long>>();
				ArrayList<HashMap<String, ColumnData>> columnDataMapList = new ArrayList<HashMap<String, ColumnData>>();

				//setup data specific to each table
				fillDataSetup(icdOrderMap, importConfigUpdatesTableMap, colNamePositionMap, 
							icdNodeObjArray, tciArray, priKeySourceColMapList, columnDataMapList, columnMap);

				int numColumnsInHeader = colNamePositionMap.size();

				long accumulatedProcessedSize = 0;
				for (; row < s.getRows() && !done; row++) {
					Cell[] record = s.getRow(row);
	
					rowsProcessed++;
					// Progress is counted in characters of the comma-joined row: cells "A" and
					// "12" add 4.
					accumulatedProcessedSize += constructString(record).length();
	
					// With numRowsPerCommit 100, the abort status is rechecked, progress is
					// written and a commit is made at rows 100, 200 and so on.
					if (rowsProcessed % numRowsPerCommit == 0) {
						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize);
						st3.setLong(2, jobId);
						st3.execute();
						conn.commit();
					}
	
					done = fillDataCheckForDone(fileDef, row, record);
	
					if (!done) {
						// Keys are 1-based column positions, matching colNamePositionMap.
						HashMap<Long, String> rowValues = new HashMap<Long, String>();
						if (record != null) {
							for (int col = 0; col < record.length; col++) {
								if (record[col].getType().equals(CellType.DATE)) {
									// Date cells with null contents are stored as null.
									if (record[col].getContents() == null) {
										rowValues.put((long) (col + 1), record[col].getContents());
									} else {
										// A displayed value of 10 characters or fewer is formatted
										// as a date, and a longer one as a timestamp.
										if (record[col].getContents().length() <= 10) {
											rowValues.put((long) (col + 1), dateFormatter.format(((DateCell) record[col]).getDate()));
										} else {
											rowValues.put((long) (col + 1), dateTimeFormatter.format(((DateCell) record[col]).getDate()));
										}
									}
								} else {								
    							    String cnts = record[col].getContents();									
    								// Trimming applies only to non-date cells.
    								if (importOptions.getShouldIgnoreWhiteSpace() && cnts != null) {
    									cnts = cnts.trim();
    								}
    								rowValues.put((long) (col + 1), cnts);
								}
							}
						}
					
						boolean insertRow = true;
						//scan for completely empty row
						insertRow = dataCheckForEmptyRow(importOptions, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
						if (insertRow && doAnyDataChecking) {
							insertRow = dataCheckResult(importOptions, rowValues, numColumnsInHeader, previousRowValues,
									colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap, conn, 
									jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, columnMap, importConfig, bsession, session, autoSequenceMap);
						} 
			
						if (insertRow) {
							//loop through each table and set the parameters and add to batch
							for (int order = 1; order <= numIcds; order++) {
								ICDNodeObj icdNodeObj = icdNodeObjArray[order - 1];
								Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
								TableColumnInfo tci = tciArray[order - 1];
								// st now refers to this table's statement.
								st = tci.getInsertStatement();
			
								HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, importConfigUpdatesTableMap);
								HashMap<String, ColumnData> columnDataMap = columnDataMapList.get(order - 1);
								HashMap<Long, Long> priKeySourceColMap = priKeySourceColMapList.get(order - 1);
			
								try {
									// A false result skips only this table's batch. Later tables
									// are still processed, and the result entry below is still
									// written.
									insertRow = setStatementParameters(totalRowsInserted, pMap, icdId, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
											shouldScanXmlInvalidChars, autoSequenceMap, colNamePositionMap, order - 1, pkCache, columnDataMap,
											priKeySourceColMap, importOptions, columnMap);
									if (insertRow) {
										st.addBatch();
										tci.incrementRowsInserted();
										totalRowsInserted++;
										// Each table flushes on its own once it has
										// numRowsPerCommit * 150 rows pending, e.g. 15,000 rows
										// when numRowsPerCommit is 100.
										if (tci.getRowsInserted() >= (numRowsPerCommit * 150)) {
											st.executeBatch();
											conn.commit();
											tci.setRowsInserted(0L);
										}
									}
								} catch (SQLException e) {
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
								}						
							}

							String msg = "";
							if (importConfig != null) {
								// Result lines are kept only when business keys are validated or
								// the config spans more than one repository.
								if (importOptions.getShouldValidateBusinessKeysData() || getNumImportConfigRepos(importConfig) > 1) {
									// LINE_NUM is the running count of table inserts, not the
									// sheet row. With two tables, the first data row logs 2.
									siroStmt.setLong(1, totalRowsInserted);
									siroStmt.setString(2, msg);
									siroStmt.setString(3, reConstructInputLineFromRowValues(rowValues));
									siroStmt.addBatch();
									siroRowsInserted++;
									if (siroRowsInserted >= (numRowsPerCommit * 200)) {
										siroStmt.executeBatch();
										conn.commit();
										siroRowsInserted = 0;
									} 		
								}
							}
						}
					}
				}

				//final commit for each table
				for (int order = 1; order <= numIcds; order++) {
					TableColumnInfo tci = tciArray[order - 1];
					st = tci.getInsertStatement();
					st.executeBatch();									
				}
				siroStmt.executeBatch();
				conn.commit();
			} 

			w.close();
 		} catch (Exception e){
 			// Rethrown unchanged. The finally block closes the statements and ignores failures
 			// while closing.
 			throw e;
 		} finally {
 			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					//do not care
				}
 			}

 			if (st3 != null) {
 				try {
 					st3.close();
 				} catch (Exception e1) {
 					//do not care
 				}
 			}
 			if (siroStmt != null) {
 				try {
 					siroStmt.close();
 				} catch (Exception e1) {
 					//do not care
 				}
 			}
 		}
		getLogger().log(Level.FINE,"Exit");
 	}

	/**
	 * Variant for .xlsx files. This method reads the header, builds the maps and the single insert
	 * statement, and commits once. The data rows are read and inserted by processXls2007RowList
	 * through paramObj.
	 */
	private void fillDataTablesFromImportConfigExcel2007(String fullFileName, BfileDefinition fileDef, BimportConfig importConfig,
			OrderedHashMap<String, String> attrNamesMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
			ImportOptionsObj importOptions, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long, ICDNodeObj> icdOrderMap, Bsession bsession, Session session) throws Exception{
		getLogger().log(Level.FINE,"Enter");
		long startRow = 0;
		long rowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;

		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;

		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");

		try{
			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			} else {
				if (fileDef.getStartRow() != null) {
					// Passed on as configured, without the minus-one adjustment of the jxl path.
					startRow = fileDef.getStartRow().intValue();
				} else if (fileDef.getBeginRowMarker() != null) {
					// -1 asks the row reader to search for the begin-row marker from the top.
					startRow = -1; //start looking for the first record from the top of the file
				}
			}

			if (!isInvalid) {

				boolean doAnyDataChecking = false;
				if (importOptions.getShouldCheckColumnCount() || importOptions.getShouldCheckColumnDataType() ||
						importOptions.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
	
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				long rowsProcessed = 0;
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				String siroSql = new StringBuilder("INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) " +
						"VALUES (").append(DataAccessHelper.getCurrentDateString())
						.append(",?,").append(jobId.longValue()).append(",'").append(syncInResultAction).append("','").append(syncInResultOkStatus).append("',?,?)").toString();
				siroStmt = conn.prepareStatement(siroSql);

				HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
				HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
	
				if (importOptions.getShouldCheckForNonPriKeyErrorValues() || importOptions.getShouldCheckColumnDataType()) {
					syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
				}
	
				HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
				if (importOptions.getShouldCheckColumnDataType() || importOptions.getShouldFormatDate()) {
					columnMap = constructColumnMap(importConfig, columnMap);
				}

				HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);

				boolean doInit = true;
				long headerRowNum=1;

				// The header row number defaults to 1, and zero or negative values are raised to
				// 1.
				if (fileDef.getFirstRowHeaderInd() != null) {
					headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
				}

				if (headerRowNum<=0){
					headerRowNum = 1;
				}

				ArrayList<String> headerRowNameList = new ArrayList<String>();
				HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>();

				CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
				customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
				
				HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();

				// Inverted map from position to name. Names that share a position keep only one
				// entry.
				for (Map.Entry<String, Long> e : columnNameToPosMap.entrySet()) {
					colPositionNameMap.put(e.getValue(), e.getKey());
				}
				
				String headerRow = constructExcel2007StringFromRowList(headerRowNameList);
				EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
				doInit = false;

				HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
				
				String name="";
				// Names are upper-cased and positions are 1-based list indexes. A null name is
				// skipped but still uses up its position, and a repeated name keeps its later
				// position.
				for (int i=0; i<headerRowNameList.size();i++){
					name = headerRowNameList.get(i);
					if (importOptions.getShouldIgnoreWhiteSpace() && name != null) {
						name = name.trim();
					}
					if (name != null) {
						colNamePositionMap.put(name.toUpperCase(), (long) (i + 1));
					}
				}
			
				// Built from the header columns before paramObj is filled, because paramObj
				// carries this statement.
				String insertSQL = composeImportConfigInsertStmt(importConfig, jobId, attrNamesMap, colNamePositionMap);
				st = conn.prepareStatement(insertSQL);

				int numColumnsInHeader = colNamePositionMap.size();

				long accumulatedProcessedSize = 0;

				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();

				// The counters and flags are passed in as their starting values.
				paramObj.setParamObjForImportConfig(fileDef, logFileWriter, jobId, st, conn, bsession, session,st3,siroStmt,
						rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit, numColumnsInHeader, totalRowsInserted, 
						doAnyDataChecking, colPositionNameMap, doInit, done, importConfig, attrNamesMap, importOptions, priKeyMap, nonPriKeyMap, autoSequenceMap,
						columnMap, colNamePositionMap);

				paramObj.initDataSetup(importConfigUpdatesTableMap, icdOrderMap);

				processXls2007RowList(fullFileName,startRow,paramObj);
			
				//final commit
				conn.commit();
				// Closed here and again in finally; closing a JDBC statement a second time has no
				// effect.
				st.close();

			} 

		} catch (Exception e){
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					//do not care
				}
			}

			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception e1) {
					//do not care
				}
			}
			if (siroStmt != null) {
				try {
					siroStmt.close();
				} catch (Exception e1) {
					//do not care
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
	}

	/**
	 * Joins cell contents with commas without quoting. An empty array gives "", and a cell with
	 * null contents adds "null".
	 */
	private static String constructString(Cell[] record) throws Exception{
		String retValue = "";
		for (int col = 0; col < record.length; col++) {
			if (col > 0) {
				retValue += ",";
			}
			retValue += record[col].getContents();
		}
		return retValue;
	}

	/**
	 * A null list gives an empty string. Null elements are appended as "null".
	 */
	private static String constructExcel2007StringFromRowList(List<String> record) throws Exception {
		
		if (record==null){return "";}		
		
		StringBuffer retValueBuf = new StringBuffer();
		String curCell = null;

		Iterator<String> iterator = record.iterator();
	    while (iterator.hasNext()) {
	    	curCell = iterator.next();
	        if (retValueBuf==null){
				retValueBuf = new StringBuffer();
			}else {
				retValueBuf.append(",");
			}
	        retValueBuf.append(curCell);  
	    }
		return retValueBuf.toString();
	}

	/**
	 * Finds the position of a source column by case-insensitive name match. Returns null when the
	 * map is null or nothing matches. If names repeat, the first one found in HashMap iteration
	 * order wins.
	 */
	private Long retrieveColPosition(HashMap<Long, String> colPositionNameMap, String sourceColName) throws Exception{
		Long colPosition = null;
		boolean found = false;
		getLogger().log(Level.FINE,"Enter");
		if (colPositionNameMap != null) {
			Iterator<Long> iter = colPositionNameMap.keySet().iterator();
			while(iter.hasNext() && !found) {
				Long key = iter.next();
				String name = colPositionNameMap.get(key);
				if (name != null  && name.equalsIgnoreCase(sourceColName)) {
					found = true;
					colPosition = key;
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return colPosition;
	}

	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> previousRowValues,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap,
			HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, Cell[] record, boolean doInit,
			HashMap<String, BformatAttr> columnMap, BimportConfig ic,
			Bsession bsession, Session session,
			HashMap<String, String> autoSequenceMap) throws Exception {
		// The spreadsheet cells are joined into one line only for the log and the result entry.
		// The checks themselves use rowValues.
		String sInputLine = this.constructString(record);
		return this.dataCheckResult(options, rowValues, numColumnsInHeader,
				previousRowValues, colPositionNameMap, attrNamesMap, priKeyMap,
				nonPriKeyMap, conn, jobId, rowNum, fileRowNum, logFileWriter,
				sInputLine, doInit, columnMap, ic, bsession, session, autoSequenceMap);
	}

	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> previousRowValues,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap,
			HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, String sInputLine, boolean doInit,
			HashMap<String, BformatAttr> columnMap, BimportConfig ic,
			Bsession bsession, Session session,
			HashMap<String, String> autoSequenceMap) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String warningStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.warning", "WARNING");
		String errorWithImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.with.import",
				"ERROR WITH DATA IMPORT");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Check if the number of columns is equal to the number of columns in
		// the header
		if (options.getShouldCheckColumnCount()) {
			// A column count mismatch always rejects the row, whatever the proceed option.
			if (columnCountProblem(rowValues, numColumnsInHeader)) {
				retValue = false;
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.columnNumberDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				// The result entry is numbered rowNum + 1 while the message shows fileRowNum, and
				// the two can differ.
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null,
						errorWithoutImportStatus, msg, sInputLine, null, null,
						doInit);
			}
		}

		// Check if the non-pri-key values are different for two consecutive
		// rows that have the same primary key
		if (options.getShouldCheckForNonPriKeyErrorValues()
				&& previousRowValues != null) {
			// A differing non-key value only produces a warning entry. retValue is left unchanged,
			// so the row is still imported. This check runs only when there is a previous row.
			if (nonPriKeyValueProblem(rowValues, previousRowValues,
					colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap,
					conn, jobId, rowNum, autoSequenceMap)) {
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.repeatedRowDataDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null, warningStatus,
						msg, sInputLine, null, null, doInit);
			}
		}

		// Check for the data types
		if (options.getShouldCheckColumnDataType()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (columnDataTypeProblem(rowValues, dataTypeErrorMap, ic,
					colPositionNameMap, columnMap, previousRowValues,
					attrNamesMap, priKeyMap, nonPriKeyMap, bsession, session)) {
				String status = errorWithImportStatus;
				// Only proceed options 1 and 2 reject the row. Any other option keeps retValue
				// true, so the row is still imported and recorded as an error with import.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.dataTypeError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null, status, msg,
						sInputLine, null, null, doInit);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks the data for an empty row
	private boolean dataCheckForEmptyRow(ImportOptionsObj options,
			String sInputLine, Connection conn, Long jobId, long rowNum,
			PrintWriter logFileWriter, int numColumnsInHeader,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Want to check for an empty row
		// if this is an empty row
		if (sInputLine == null || sInputLine.length() == 0) {
			retValue = false;
			// Flags that an export of the error rows should be produced.
			options.setShouldProduceExportOfErrors(true);
			// The message uses rowNum + 1 here, not a file row number.
			String msg = new StringBuilder("Row ")
					.append(rowNum + 1)
					.append(":")
					.append(" ")
					.append(envMgr.getMessageByLocale(
							"jobs.facade.error.syncIn.emptyRow", bsession))
					.toString();
			this.writeLog(logFileWriter, msg);
			String emptyLine = "";
			// Rebuilds a blank line with one comma fewer than the header's column count. For
			// example, 4 columns give ",,,". With one column or none the line stays empty.
			for (int i = 0; i < (numColumnsInHeader - 1); i++) {
				// add each delimiter
				emptyLine = emptyLine + "" + ",";
			}
			// doInit is always false for empty-row entries.
			EPIMUtility
					.addSyncInResultEntry(conn, jobId, rowNum + 1, action,
							null, null, null, null, null,
							errorWithoutImportStatus, msg, emptyLine, null,
							null, false);
			return retValue;
		}

		return retValue;
	}

	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> colPositionNameMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, Cell[] record, boolean doInit,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		// The spreadsheet cells are joined into one line only for the log and the result entry.
		// The checks themselves use rowValues.
		String sInputLine = this.constructString(record);
		return this.dataCheckResult(options, rowValues, numColumnsInHeader,
				colPositionNameMap, conn, jobId, rowNum, fileRowNum,
				logFileWriter, sInputLine, doInit, formatAttrMap,
				fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap,
				bsession, session);
	}

	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> colPositionNameMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, String sInputLine, boolean doInit,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String errorWithImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.with.import",
				"ERROR WITH DATA IMPORT");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Check if the number of columns is equal to the number of columns in
		// the header
		if (options.getShouldCheckColumnCount()) {
			// A column count mismatch always rejects the row, whatever the proceed option.
			if (columnCountProblem(rowValues, numColumnsInHeader)) {
				retValue = false;
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.columnNumberDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null,
						errorWithoutImportStatus, msg, sInputLine, null, null,
						null, doInit);
			}
		}

		// Check for the data types
		if (options.getShouldCheckColumnDataType()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (columnDataTypeProblem(rowValues, dataTypeErrorMap,
					colPositionNameMap, formatAttrMap,
					fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap,
					bsession, session)) {
				String status = errorWithImportStatus;
				// Only proceed options 1 and 2 reject the row. Otherwise the row is imported and
				// recorded as an error with import.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.dataTypeError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,action, null, 
						null, null, null, status, msg, sInputLine, null, null, null, doInit);
			}
		}

		// Check for required attributes
		if (options.getShouldCheckRequiredAttributes()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (requiredAttributeProblem(rowValues, dataTypeErrorMap,
					colPositionNameMap, formatAttrMap,
					fileLayoutMappingHashMap, bsession, session)) {
				String status = errorWithImportStatus;
				// Same proceed rule as the data type check. A missing required value rejects the
				// row only under options 1 and 2.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.requiredAttrError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, status, msg,
						sInputLine, null, null, null, doInit);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// in a readable format
	private static String constructErrorString(
			HashMap<String, String> dataTypeErrorMap) {
		String retValue = "";

		if (dataTypeErrorMap != null) {
			Iterator<String> iter = dataTypeErrorMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next();
				String value = dataTypeErrorMap.get(colName);
				// The separator is added once the text built so far is longer than one character.
				// Entries come out in HashMap order, which is not fixed.
				if (retValue.length() > 1)
					retValue = retValue + ", ";
				retValue = retValue + colName + ": " + value;
			}
		}

		return retValue;
	}

	// Joins the error messages into a single comma separated string
	private static String constructErrorString(Vector<String> errors) {
		String retValue = "";

		if (errors != null) {
			Iterator<String> iter = errors.iterator();
			while (iter.hasNext()) {
				String error = iter.next();
				// The same rule applies here: a first error of one character or none is joined to
				// the next one without ", ".
				if (retValue.length() > 1)
					retValue = retValue + ", ";
				retValue = retValue + error;
			}
		}

		return retValue;
	}

	// Checks the data type
	private boolean columnDataTypeProblem(HashMap<Long, String> rowValues, HashMap<String, String> dataTypeErrorMap,
			BimportConfig ic, HashMap<Long, String> colPositionNameMap, HashMap<String, BformatAttr> columnMap,
			HashMap<Long, String> previousRowValues, HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, 
			Bsession bsession, Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");
		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);

		// Find which repositories we need to check the data type columns for
		ArrayList<String> reposToDataType = new ArrayList<String>();
		// With no previous row, as on the first data row, every repository in priKeyMap is
		// checked. With null rowValues no repository is chosen, so nothing is validated below.
		if (rowValues != null && previousRowValues != null){
			// check repo 1 values for both records
			if (priKeyMap != null) {
				Iterator<String> iter = priKeyMap.keySet().iterator();
				while (iter.hasNext()) {
					// for each repository, check all the pri key elements
					String key = iter.next();
					ArrayList<String> priKeyList = priKeyMap.get(key);
					boolean priKeysAreSame = true;
					if (priKeyList != null) {
						Iterator<String> it = priKeyList.iterator();
						while (it.hasNext()) {
							// for each pri key, check the values
							String priKeyCol = it.next();
							// attrNamesMap is keyed by the repository key, an underscore and the
							// key column name. Key columns with no source column, or whose source
							// name contains DUMMY_COLUMN, have no value in the file and are left
							// out of the comparison.
							String attrNameToGet = key
									+ "_"
									+ priKeyCol;
							
							// uses this table to get the corresponding item
							// from the XL header
							String sourceColName = attrNamesMap.get(attrNameToGet);

							// ok what we need to do if to get the value for the column from
							// the current record and the prev record, and then check the
							// two of them for implicit or explcit nulls
							if (sourceColName != null
									&& sourceColName
											.contains(DUMMY_COLUMN) == false) {
								Long colPosition = retrieveColPosition(colPositionNameMap,
										sourceColName);
								String thisRowValue = rowValues.get(colPosition);
								String prevRowValue = previousRowValues
										.get(colPosition);

								// A repository is skipped only when every mapped key column
								// matches the previous row, ignoring case, and is not a null
								// sequence. A row that repeats the previous row's key is then not
								// validated again for that repository. If no key column maps to a
								// real source column, priKeysAreSame stays true and the repository
								// is skipped as well.
								if (theSame(thisRowValue, prevRowValue)&&(!DataAccessHelper.isNullSequence(priKeyCol, thisRowValue))) {
									// values are the same, this is ok

								} else {
									priKeysAreSame = false;
								}
							}
						}
					}

					if (priKeysAreSame == false) {
						reposToDataType.add(key);
					}
				}
			}
		}
		else if (rowValues != null && previousRowValues == null){
			// check for prikey empties
			if (priKeyMap != null) {
				Iterator<String> iter = priKeyMap.keySet().iterator();
				while (iter.hasNext()) {
					// for each repository, check all the pri key elements
					String key = iter.next();
					reposToDataType.add(key);
				}
			}
		}
		HashMap<String, String> colsToCheckMap = columnsToCheck(priKeyMap,nonPriKeyMap, reposToDataType);

		// Use the column map to verify the data type
		if (columnMap != null) {
			Iterator<String> iter = columnMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next();
				// get info on column
				BformatAttr bfa = columnMap.get(colName);
				// get the corresponding attr name
				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				// colsToCheckMap is keyed by the names held in priKeyMap and nonPriKeyMap, so
				// those lists must use the same "F_" plus format attribute id form. For id 42 the
				// lookup key is "F_42". A column whose name does not match is never checked.
				String colCheck = colsToCheckMap.get(attrName);
				if (colCheck != null) {
					if (rowValues != null) {
					Long position = retrieveColPosition(colPositionNameMap,colName);
					// get the value and check it
					String value = rowValues.get(position);
					// Values that DataAccessHelper treats as a null sequence are not validated.
					if (DataAccessHelper.isNullSequence(attrName, value) == false) {
						// now verify the value against the attribute definition
						CustomFormatAttrValue cfa = new CustomFormatAttrValue(
								attrName, value);
						try {
							// validateAttrData reports a failure by throwing. Any exception marks
							// the row, and the messages are taken from the error list gathered in
							// cfa.
							validator.validateAttrData(-1L, value, bfa, cfa,
									false, session);
						} catch (Exception e) {
							retValue = true;
							String errorStr = this
									.constructErrorString(cfa.getErrorList());
							dataTypeErrorMap.put(colName, errorStr);
						}
					}					
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks the data type
	private boolean columnDataTypeProblem(HashMap<Long, String> rowValues,
			HashMap<String, String> dataTypeErrorMap,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");
		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);

		if (rowValues != null && fileLayoutMappingHashMap != null) {
			Iterator<String> iter = fileLayoutMappingHashMap.keySet()
					.iterator();
			while (iter.hasNext()) {
				String attrFName = iter.next();
				Long colPosition = fileLayoutMappingHashMap.get(attrFName);
				String dataValue = rowValues.get(colPosition);
				
				// Every key of fileLayoutMappingHashMap needs an entry in formatAttrMap. Otherwise
				// bfa is null and getFormatAttrId throws.
				BformatAttr bfa = formatAttrMap.get(attrFName);
				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				if (DataAccessHelper.isNullSequence(attrName, dataValue) == false) {
					CustomFormatAttrValue cfa = new CustomFormatAttrValue(
							attrName, dataValue);
					try {
						validator.validateAttrData(-1L, dataValue, bfa, cfa,
								false, session);
					} catch (Exception e) {
						retValue = true;
						String errorStr = this.constructErrorString(cfa
								.getErrorList());
						// The error is keyed by the file column name for the position. A later
						// attribute mapped to the same position overwrites it.
						dataTypeErrorMap.put(
								colPositionNameMap.get(colPosition), errorStr);
					}

				}
				
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks if required attributes have values
	private boolean requiredAttributeProblem(HashMap<Long, String> rowValues,
			HashMap<String, String> dataTypeErrorMap,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap, Bsession bsession,
			Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");

		if (rowValues != null && fileLayoutMappingHashMap != null) {
			Iterator<String> iter = fileLayoutMappingHashMap.keySet()
					.iterator();
			while (iter.hasNext()) {
				String attrFName = iter.next();

				BformatAttr bfa = formatAttrMap.get(attrFName);
				Long colPosition = fileLayoutMappingHashMap.get(attrFName);
				String dataValue = rowValues.get(colPosition);

				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				// A value that is a null sequence does not trip the required check. Only a missing
				// or zero-length value does.
				if (DataAccessHelper.isNullSequence(attrName, dataValue) == false) {
					if (isRequiredAttr(bfa)) {
						if (dataValue == null || dataValue.length() == 0) {
							retValue = true;
							String errorStr = envMgr
									.getMessageByLocale(
											"catalog.validation.error.data.required",
											bsession);
							dataTypeErrorMap.put(
									colPositionNameMap.get(colPosition),
									errorStr);
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	/**
	 * A nullInd of 1 marks the attribute as required. A null or any other value means optional.
	 */
	private static boolean isRequiredAttr(BformatAttr bfa) {
		boolean retVal = false;
		if (bfa.getNullInd() != null && bfa.getNullInd().intValue() == 1)
			retVal = true;
		return retVal;
	}

	/**
	 * Case-insensitive comparison in which two nulls count as equal and null never equals a
	 * non-null value.
	 */
	private static boolean theSame(String thisValue, String thatValue) {
		boolean retValue = false;

		if (thisValue == null && thatValue == null) {
			retValue = true;
		} else if (thisValue == null && thatValue != null) {
			retValue = false;
		} else if (thisValue != null && thatValue == null) {
			retValue = false;
		} else if (thisValue != null
				&& thisValue.equalsIgnoreCase(thatValue) == true) {
			retValue = true;
		}

		return retValue;
	}

	// Collects the pri key and non-pri key columns of the given repositories
	private HashMap<String, String> columnsToCheck(HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, ArrayList<String> reposToDataType) {
		// Used as a set, with key and value both the column name. A column listed for several
		// repositories appears once.
		HashMap<String, String> retMap = new HashMap<String, String>();

		getLogger().log(Level.FINE, "Enter");

		if (reposToDataType != null) {
			Iterator<String> iter = reposToDataType.iterator();
			while (iter.hasNext()) {
				String key = iter.next();

				if (priKeyMap != null) {
					ArrayList<String> priKeyList = priKeyMap.get(key);
					if (priKeyList != null) {
						Iterator<String> pkeyIt = priKeyList.iterator();
						while (pkeyIt.hasNext()) {
							String priKeyCol = pkeyIt.next();
							retMap.put(priKeyCol,priKeyCol);
						}
					}
				}
				
				if (nonPriKeyMap != null) {
					ArrayList<String> nonPriKeyList = nonPriKeyMap.get(key);
					if (nonPriKeyList != null) {
						Iterator<String> npkeyIt = nonPriKeyList.iterator();
						while (npkeyIt.hasNext()) {
							String nonPriKeyCol = npkeyIt.next();
							retMap.put(nonPriKeyCol,nonPriKeyCol);
						}
					}
				}			
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retMap;
	}

    /**
     * Returns true when a row's column count differs from the header's, except for the one-short
     * case below, which this method also pads. A null row is never a problem.
     */
    private boolean columnCountProblem(HashMap<Long, String> rowValues, int numColumnsInHeader) {
        boolean retValue = false;
        getLogger().log(Level.FINE, "Enter");

        if (rowValues != null) {
            if (rowValues.size() != numColumnsInHeader) {
                retValue = true;

                // A row that is one column short is accepted when its last
                // value is empty; the missing last column is filled with "null".
                if (rowValues.size() == (numColumnsInHeader - 1)) {
                    // Keys are 1-based column positions, so size() is the key of the last value
                    // present. With a 5-column header, a row with keys 1 to 4 checks key 4 and
                    // gains key 5.
                    String lastValue = rowValues.get((long) rowValues.size());
                    if (lastValue == null || lastValue.equalsIgnoreCase("null")) {
                        retValue = false;
                        rowValues.put((long) numColumnsInHeader, "null");
                    }
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return retValue;
    }

    /**
     * Validate that non primary key columns have not changed when the primary keys equal those of the previous row.
     * Changed values are replaced with the previous row's value and reported; returns true if any were changed.
     */
    private boolean nonPriKeyValueProblem(HashMap<Long, String> rowValues, HashMap<Long, String> previousRowValues, HashMap<Long, String> colPositionNameMap,
            HashMap<String, String> attrNamesMap, HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
            Long jobId, long rowNum, HashMap<String, String> autoSequenceMap) throws Exception {
        boolean retValue = false;
        String errorStatus = envMgr.getConfig("sync.in.result.validateInput.status.error", "ERROR");
        String action = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");
        getLogger().log(Level.FINE, "Enter");

        // If any of these maps is null, nothing is checked and false is returned.
        if (rowValues != null && previousRowValues != null && priKeyMap != null && nonPriKeyMap != null) {
            Iterator<String> iter = priKeyMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();

                ArrayList<String> priKeyList = priKeyMap.get(key);
                boolean priKeysAreSame = true;
                // A null or empty key list leaves priKeysAreSame true, so the non-key columns are
                // compared anyway.
                if (priKeyList != null) {
                    Iterator<String> it = priKeyList.iterator();
                    while (it.hasNext()) {
                        String priKeyCol = it.next();
                        String attrNameToGet = key + "_" + priKeyCol;
                        String sourceColName = attrNamesMap.get(attrNameToGet);
                        // Source column names containing DUMMY_COLUMN are treated like a missing
                        // mapping.
                        if (sourceColName == null || sourceColName.contains(DUMMY_COLUMN)) {
                            // no real source column, so the key cannot be compared.
                            priKeysAreSame = false;
                            continue;
                        }
                        Long colPosition = retrieveColPosition(colPositionNameMap, sourceColName);
                        String thisRowValue = rowValues.get(colPosition);
                        String prevRowValue = previousRowValues.get(colPosition);

                        if (!areEqual(thisRowValue, prevRowValue)) {
                            priKeysAreSame = false;
                        } else {
                            // values are equal, check that the attrName identifies a potential
                            // auto-gen column. If it does, it does not count as a pri key.
                            String autoGenCol = autoSequenceMap.get(attrNameToGet);
                            if (autoGenCol != null)
                                priKeysAreSame = false;
                        }
                    }
                }
                if (priKeysAreSame) {
                    // then any non pri key columns must also be the same.
                    getLogger().log(Level.FINE, "PriKeysAreSame for row numbers: " + rowNum + " and " + (rowNum + 1));
                    boolean discrepancy = false;
                    ArrayList<String> npKeyList = nonPriKeyMap.get(key);
                    if (npKeyList != null) {
                        Iterator<String> npIter = npKeyList.iterator();
                        while (npIter.hasNext()) {
                            String npKeyCol = npIter.next();
                            String attrNameToGet = key + "_" + npKeyCol;
                            String sourceColName = attrNamesMap.get(attrNameToGet);
                            Long colPosition = retrieveColPosition(colPositionNameMap, sourceColName);
                            String thisRowValue = rowValues.get(colPosition);
                            String prevRowValue = previousRowValues.get(colPosition);

                            if (!areEqual(thisRowValue, prevRowValue)) {
                                discrepancy = true;
                                retValue = discrepancy;
                                // replace with the previous row's value.
                                rowValues.put(colPosition, prevRowValue);
                                String msg = "Value for " + sourceColName + " [" + thisRowValue + "] does not equal previous row value [" + prevRowValue
                                        + "]  Row #" + (rowNum + 1);
                                getLogger().log(Level.FINE, "NonPriKey discrepancy: " + msg);
                                EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1, action, null, null, null, null, null, errorStatus, msg, null, null, null);

                            }
                        }
                    }
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return retValue;
    }

    /**
     * Compares case-insensitively, so "abc" equals "ABC". Two nulls are equal, while null and a
     * value are not.
     */
    private static boolean areEqual(String thisValue, String prevValue) {
        boolean theSame = true;

        if (thisValue == null && prevValue == null)
            theSame = true;
        else if (thisValue == null && prevValue != null)
            theSame = false;
        else if (thisValue != null && prevValue == null)
            theSame = false;
        else if (thisValue != null && !thisValue.equalsIgnoreCase(prevValue))
            theSame = false;

        return (theSame);
    }

    /**
     * Reads a delimited file whose first line is the header. It skips leading lines by start row
     * or begin marker, then binds and inserts each record through st. Returns the number of header
     * columns.
     */
    private int fillTableFromFileDelimited(String fullFileName, BfileDefinition fileDef, ArrayList<BpltRmtTableColumn> cols,
            HashMap<String, BformatAttr> formatAttrMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
            HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap, ImportOptionsObj options, boolean useDataTypeInsert,
            PreparedStatement siroStmt, Bsession bsession, Session session) throws Exception {
        getLogger().log(Level.FINE, "Enter");

        long rowsInserted = 0;
        long totalRowsInserted = 0;
        PreparedStatement st3 = null;
        PreparedStatement errorSiroStmt = null;

        BufferedReader bufferedReader = null;
        BufferedInputStream buffIn = null;
        FileInputStream fin = null;

        String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
        String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");

        String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        String errorStatus2 = envMgr.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");
        int numColumnsInHeader = 0;
        EPIMInternalCatalogValidator validator = null;

        try {

            fin = new FileInputStream(fullFileName);
            buffIn = new BufferedInputStream(fin);
            bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(buffIn, options.getEncodingOption()));
            if (useDataTypeInsert) {
                validator = new EPIMInternalCatalogValidator(bsession);
            }
            long fileLength = 0;
            File f = new File(fullFileName);
            if (f != null) {
                fileLength = f.length();
            }
            // TOTAL_ITEMS holds the file size in bytes, not a row count; it is committed before
            // any row is read.
            st3 = conn.prepareStatement("update B_JOB_HISTORY " + "set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
            st3.execute();
            conn.commit();
            st3.close();

            CsvReader csvReader = new CsvReader(bufferedReader);
            char fieldDelimeter = getFieldDelimeter(fileDef);
            char textQualifier = getTextQualifier(fileDef);
            csvReader.setTextQualifier(textQualifier);
            csvReader.setDelimiter(fieldDelimeter);

            csvReader.readHeaders();

            boolean doInit = true;
            // Only this header entry is written with doInit true; every later entry is written
            // with false.
            EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus,
                    csvReader.getRawRecord(), null, null, null, doInit);
            doInit = false;

            HashMap<Long, String> colNamePositionMap = new HashMap<Long, String>();
            HashMap<String, Long> colNamePositionMapRev = new HashMap<String, Long>();
            setHeaderMaps(csvReader, colNamePositionMap, colNamePositionMapRev);

            numColumnsInHeader = colNamePositionMap.size();

            // The header is line 1, so the first data line is 2. With a start row of 4, the loop
            // below reads lines 2 and 3 and the read after the skipping returns line 4.
            long row = 2;
            boolean alreadyOnTheCorrectRecord = false;
            if (fileDefHasInvalidStartRowStopRow(fileDef))
                writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
            else if (fileDef.getBeginRowMarker() != null && fileDef.getEndRowMarker() != null && fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker()))
                writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
            else if (fileDef.getStartRow() != null) {
                long startRow = fileDef.getStartRow().intValue();
                boolean keepGoing = true;
                while (keepGoing && row < startRow) {
                    if (fileDef.getEndRowMarker() == null || (fileDef.getEndRowMarker() != null && !csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
                        keepGoing = csvReader.readRecord();
                        row++;
                    } else {
                        // end marker reached before the start row: stay on it so the load loop stops
                        keepGoing = false;
                        alreadyOnTheCorrectRecord = true;
                    }
                }

            } else if (fileDef.getBeginRowMarker() != null) {
                // A stop row below 2 leaves no data line to import; only a message is logged.
                if (fileDef.getStopRow() != null) {
                    if (fileDef.getStopRow().intValue() < row) {
                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                    }
                }

                boolean keepGoing = csvReader.readRecord();
                while (keepGoing) {
                    if (fileDef.getStopRow() == null || row < fileDef.getStopRow().intValue()) {
                        if (csvReader.getRawRecord().startsWith(fileDef.getBeginRowMarker())) {
                            // The row after the marker is the first data row: the load loop starts on it.
                            keepGoing = csvReader.readRecord();
                            row++;
                            alreadyOnTheCorrectRecord = keepGoing;
                            if (fileDef.getEndRowMarker() != null) {
                                if (csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                            }
                            break;
                        } else {
                            keepGoing = csvReader.readRecord();
                            row++;
                        }
                    } else {
                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                        break;
                    }
                }
            }

            boolean recordExists = alreadyOnTheCorrectRecord || csvReader.readRecord();
            if (recordExists) {

                boolean doAnyDataChecking = false;
                if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
                    doAnyDataChecking = true;
                }

                // realRow keeps the file line number, including skipped lines; row restarts at 1
                // and counts only data records.
                long realRow = row; // used to not count ignored rows.
                row = 1;

                boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
                long numRows = 0;
                long rowsProcessed = 0;
                st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
                // This must be a positive integer. With 0, numRows never matches, so abort and
                // progress are never checked inside the loop.
                int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
                long accumulatedProcessedSize = 0;
                while (recordExists && !done) {
                    numRows++;
                    // Progress is counted in bytes of each raw record, the same unit as the file
                    // length stored in TOTAL_ITEMS, so processing_count can be read against that
                    // total.
                    accumulatedProcessedSize = accumulatedProcessedSize + csvReader.getRawRecord().getBytes().length;
                    // The first statement parameter is the file line number minus one, so the
                    // first data line after a header on line 1 binds 1.
                    st.setLong(1, realRow - 1);
                    // Every numRowsPerCommit records read, whether inserted or not, the abort
                    // status is checked again and progress is written and committed. An abort
                    // stops processing from the current record on.
                    if (numRows == numRowsPerCommit) {
                        rowsProcessed += numRows;
                        numRows = 0;
                        done = JobsFacade.getInstance().checkAbortStatus(jobId);
                        st3.setLong(1, accumulatedProcessedSize);
                        st3.setLong(2, jobId);
                        st3.execute();
                        conn.commit();
                    }
                    // The stop row is inclusive. A line starting with the end marker ends the
                    // import and is not inserted.
                    if ((fileDef.getStopRow() != null && realRow > fileDef.getStopRow()) || (fileDef.getEndRowMarker() != null && csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
                        done = true;
                    }

                    // Once done is set, no further record is read and the loop ends.
                    if (!done) {
                        HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);

                        boolean insertRow = true;
                        // do data check
                        if (insertRow && doAnyDataChecking)
                            insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, colNamePositionMap, conn, jobId, totalRowsInserted, numRows,
                                    logFileWriter, csvReader.getRawRecord(), doInit, formatAttrMap, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, bsession,
                                    session);

                        boolean ok = true;
                        // set parameter and execute
                        if (insertRow) {
                            try {
                                boolean truncated = false;
                                // A data type failure fails only this row. It still advances
                                // totalRowsInserted, so later line numbers stay aligned, and it
                                // writes its own error entry instead of the regular one.
                                if (useDataTypeInsert) {
                                    try {
                                        truncated = setStatementParametersUsingDataTypes(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap,
                                                formatAttrMap, st, totalRowsInserted, logFileWriter, jobId, conn, validator, options, session);
                                    } catch (Exception e) {
                                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
                                        // fail row and continue
                                        ok = false;
                                        totalRowsInserted++;

                                        String siroSql = "INSERT INTO B_SYNC_IN_RESULT " + "(ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) "
                                                + "VALUES (" + DataAccessHelper.getCurrentDateString() + "," + "?" + "," + jobId.longValue() + ",'" + syncInResultAction2
                                                + "','" + errorStatus2 + "'," + "?" + ",?)";

                                        String msg = "Row " + totalRowsInserted + ": Invalid data type.";
                                        // Line number, message and raw record are bound as
                                        // parameters; only the job id and the two configured texts
                                        // are placed in the SQL text.
                                        errorSiroStmt = conn.prepareStatement(siroSql);
                                        errorSiroStmt.setLong(1, totalRowsInserted);
                                        errorSiroStmt.setString(2, msg);
                                        errorSiroStmt.setString(3, csvReader.getRawRecord());
                                        errorSiroStmt.execute();
                                        errorSiroStmt.close();
                                    }
                                } else
                                    truncated = setStatementParameters(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, st, totalRowsInserted,
                                            logFileWriter, jobId, conn, options, formatAttrMap);
                                // When ok is false the insert is skipped, and so is the regular
                                // result entry below, because the error entry was already written.
                                if (ok) {
                                    st.execute();
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    // Commits happen in batches of numRowsPerCommit inserted rows.
                                    // Rows after the last full batch are not committed in this
                                    // method.
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }
                                }
                            } catch (SQLException e) {
                                boolean truncatedData = fixDataTruncation(rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, st, totalRowsInserted,
                                        logFileWriter, jobId, conn, options, formatAttrMap);
                                if (truncatedData) {
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }
                                    writeLog(logFileWriter,
                                            envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", bsession) + totalRowsInserted);
                                } else {
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
                                }
                            }
                        }

                        if (siroStmt != null && ok) {
                            addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", csvReader.getRawRecord());
                        }

                        row++;
                        realRow++;

                        recordExists = csvReader.readRecord();
                    }

                }
                // The reader and the passed statement st are closed here only when at least one
                // data record was read.
                bufferedReader.close();
                st.close();
            }
        } catch (Exception e) {
            if (bufferedReader != null)
                bufferedReader.close();
            throw e;
        } finally {
            if (st3 != null) {
                try {
                    st3.close();
                } catch (Exception ignore) {
                }
            }
            if (errorSiroStmt != null) {
                try {
                    errorSiroStmt.close();
                } catch (Exception ignore) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {
                }
            }
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (Exception ignore) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ignore) {
                }
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return numColumnsInHeader;
    }

	/**
	 * Loads a delimited file into the table described by tabColInfo using the
	 * CSV reader and batched SQL inserts.
	 * 
	 * Rows before the start row or begin row marker are skipped, loading stops
	 * at the stop row or end row marker, and the job history is updated with
	 * the progress.
	 * 
	 * @param fullFileName the file to load
	 * @param fileDef the file definition holding delimiters and row limits
	 * @param logFileWriter the job log
	 * @param jobId the job id
	 * @param conn the JDBC connection to use
	 * @param tabColInfo the target table and its insert statement
	 * @param options import options
	 * @param siroStmt statement for sync-in result entries, may be null
	 * 
	 * @return the number of columns in the header row
	 */
	private int fillTableFromFileDelimited(String fullFileName, BfileDefinition fileDef, PrintWriter logFileWriter,
			Long jobId, Connection conn,
			TableColumnInfo tabColInfo, ImportOptionsObj options, boolean useDataTypeInsert,
			PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		long totalRowsInserted = 0;
		PreparedStatement st3 = null;
		PreparedStatement errorSiroStmt = null;
		BufferedReader bufferedReader = null;
		BufferedInputStream buffIn = null;
		FileInputStream fin = null;
		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header",
				"Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import",
				"ERROR WITHOUT DATA IMPORT");
				String errorStatus2 = envMgr.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");				
		int numColumnsInHeader = 0;
		EPIMInternalCatalogValidator validator = null;

		try {
			fin = new FileInputStream(fullFileName);
			buffIn = new BufferedInputStream(fin);
			bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(buffIn, options.getEncodingOption()));

			if (useDataTypeInsert) {
				validator = new EPIMInternalCatalogValidator(bsession);
			}

			// get the precompiled statement for this table
			PreparedStatement st = tabColInfo.getInsertStatement();

			// update the total items for the job history
			long fileLength = 0;
			File f = new File(fullFileName);
			if (f != null) {
				fileLength = f.length();
			}

			// TOTAL_ITEMS holds the file size in bytes, not a row count, and is committed at once
			// so progress can be shown against it.
			st3 = conn.prepareStatement(
					"update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
			st3.execute();
			conn.commit();
			st3.close();

			CsvReader csvReader = new CsvReader(bufferedReader);

			char fieldDelimeter = getFieldDelimeter(fileDef);
			char textQualifier = getTextQualifier(fileDef);
			csvReader.setTextQualifier(textQualifier);
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();

			boolean doInit = true;
			// The header is recorded as line 1, and doInit is true only for this first entry.
			EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader,
					null, null, null, null, null, syncInResultOkStatus,
					csvReader.getRawRecord(), null, null, null, doInit); // set up
			doInit = false; // entry for header row

			HashMap<Long, String> colNamePositionMap = new HashMap<Long, String>();
			HashMap<String, Long> colNamePositionMapRev = new HashMap<String, Long>();
			setHeaderMaps(csvReader, colNamePositionMap, colNamePositionMapRev);
			numColumnsInHeader = colNamePositionMap.size();

			// For each column in the file, figure out what column mapping to
			// table that this relates to
			// get the column data map - which holds objects which store the
			// content of a column for one row

			HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tabColInfo, options, colNamePositionMap,
					colNamePositionMapRev, tabColInfo.getFormatAttrMap());

			boolean alreadyOnTheCorrectRecord = false;

			// readHeaders has already consumed the first line, so the first data row is file row
			// 2.
			long row = 2; // beginning of data rows

			// This only logs. No rows are skipped, and the load still starts at the first data
			// row.
			if (this.fileDefHasInvalidStartRowStopRow(fileDef)) {
				// log error
				writeLog(logFileWriter,
						envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
			} else

			// identical begin and end markers are invalid
			if (fileDef.getBeginRowMarker() != null && fileDef.getEndRowMarker() != null
					&& fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker())) {
				writeLog(logFileWriter,
						envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
			} else

			// advance through the lines to beginning of the area
			// once we have got to the correct record, we know we can jump out
			// of this loop

			if (fileDef.getStartRow() != null) // have a start row # if TRUE
			{
				long startRow = fileDef.getStartRow().intValue();
				boolean keepGoing = true;
				while (keepGoing && row < startRow) {
					if (fileDef.getEndRowMarker() == null
							|| (fileDef.getEndRowMarker() != null
									&& !csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
						keepGoing = csvReader.readRecord();
						row++;
					} else {
						// end marker reached before the start row: stay on it so the load loop stops
						keepGoing = false;
						// The end marker is reached before the start row. Staying on it stops the
						// main loop at once, because the loop first tests the current record
						// against the end marker.
						alreadyOnTheCorrectRecord = true;
					}

				}
			}

			else if (fileDef.getBeginRowMarker() != null) {
				// A stop row before the first data row only logs; the search for the begin marker
				// still runs.
				if (fileDef.getStopRow() != null && fileDef.getStopRow() < row) {
					// issue log error
					writeLog(logFileWriter,
							envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
				}
				boolean keepGoing = csvReader.readRecord();

				while (keepGoing) {

					// The search for the begin marker gives up once the stop row is reached.
					if (fileDef.getStopRow() == null
							|| (fileDef.getStopRow() != null && row < fileDef.getStopRow())) {
						if (csvReader.getRawRecord().startsWith(fileDef.getBeginRowMarker())) {
							// The row right after the begin marker is the first data row. The
							// marker row itself is never loaded.
							keepGoing = csvReader.readRecord(); // we were
																// pointing
																// at
																// BegintRowMarker
							++row;
							if (keepGoing) {
								alreadyOnTheCorrectRecord = true;
							}
							if (fileDef.getEndRowMarker() != null
									&& csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker())) {
								alreadyOnTheCorrectRecord = false;
								writeLog(logFileWriter, envMgr
										.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
							}
							break;
						} else {
							keepGoing = csvReader.readRecord();
							row++;
						}
					} else {
						// issue log error
						writeLog(logFileWriter,
								envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
						keepGoing = false;
					}

				}
			}

			// character scanning options
			boolean shouldScan = false;
			boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();

			// Scanning is on when either character check is requested.
			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}

			String autoSequenceFname = getAutoGenColName(tabColInfo.getRepositoryId(), bsession);
			RepositoryItemFacade rif = RepositoryItemFacade.getInstance();

			// Main load loop

			boolean recordExists = true;
			// Each skipping branch leaves the reader on the record to load when it sets the flag;
			// otherwise the next record must be read first.
			if (alreadyOnTheCorrectRecord == false) {
				recordExists = csvReader.readRecord();
			}

			if (recordExists) {
				boolean doAnyDataChecking = false;

				if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType()
						|| options.getShouldCheckRequiredAttributes()) {
					doAnyDataChecking = true;
				}

				// realRow keeps the file row number for stop-row checks and statement parameters
				// from here on.
				long realRow = row;
				row = 1;
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				long numRows = 0;
				long rowsProcessed = 0;

				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// The setting must hold an integer, or parseInt throws and the load fails before
				// any row is read.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				long accumulatedProcessedSize = 0;

				while (recordExists && (done == false)) 
				{
					numRows++;
					// Bytes are counted in the platform default charset, so processing_count can
					// be compared with TOTAL_ITEMS, which holds the file length in bytes.
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;

					// Parameter 1 is the file row number minus one, so the first data row after
					// the header (file row 2) is stored as 1.
					st.setLong(1, (realRow - 1));

					// Progress is written and abort is checked only once every numRowsPerCommit
					// rows. An abort request can therefore let up to that many more rows be read.
					if (numRows == numRowsPerCommit) 
					{

						rowsProcessed += numRows;
						numRows = 0;

						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize);
						st3.setLong(2, jobId);

						st3.execute();
						conn.commit();
					}

					// The stop row is inclusive, since only rows with realRow above it end the
					// load. The row that starts with the end marker is never loaded.
					if (((fileDef.getStopRow() != null) && (realRow > fileDef.getStopRow()))
							|| ((fileDef.getEndRowMarker() != null)
									&& (csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker())))) 
					{
						done = true;
					}

					boolean insertRow = true;

					if (!done) 
					{
						HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);

						insertRow = true;

						if (insertRow && doAnyDataChecking) 
						{
							insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, colNamePositionMap,
									conn, jobId, totalRowsInserted, numRows, logFileWriter, csvReader.getRawRecord(),
									doInit, tabColInfo.getFormatAttrMap(), tabColInfo.getColumnNamePositionMap(),
									tabColInfo.getDataTypeMap(), bsession, session);
						}

						if (insertRow) 
						{
							if (useDataTypeInsert) 
							{
								try {
									insertRow = setStatementParametersUsingDataTypes(totalRowsInserted, tabColInfo,
											rowValues, shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
											autoSequenceFname, colNamePositionMapRev, columnDataMap, options, validator,
											logFileWriter, session, conn, rif);
								} catch (Exception e) // catch invalid data type
								{

									writeLog(logFileWriter, envMgr.getMessageByLocale(
											"jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:")
											+ totalRowsInserted);
									insertRow = false;
									// The rejected row still advances the counter, so row numbers
									// in later log lines and result entries keep moving.
									totalRowsInserted++;
									String siroSql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA)"
									+ " VALUES (" + DataAccessHelper.getCurrentDateString() + ",?," + jobId.longValue() + ","
									+ "'" + syncInResultAction2 + "','" + errorStatus2 + "',?,?)";
                                    String msg = "Row " + totalRowsInserted + ": Invalid data type.";
									errorSiroStmt = conn.prepareStatement(siroSql);
									errorSiroStmt.setLong(1,  totalRowsInserted);
									errorSiroStmt.setString(2, msg);
									errorSiroStmt.setString(3, csvReader.getRawRecord());
									errorSiroStmt.execute();
									errorSiroStmt.close();
								}
							} 
							else 
							{
								try
								{
								insertRow = setStatementParameters(totalRowsInserted, tabColInfo, rowValues, shouldScan,
										shouldScanHtmlControlChars, shouldScanXmlInvalidChars, autoSequenceFname,
										colNamePositionMapRev, columnDataMap, options);
								}
								catch (SQLException e)
								{
									writeLog(logFileWriter, envMgr.getMessageByLocale(
											"jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
									writeLog(logFileWriter,
											envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());	
								}
							}
						}
						
						if (insertRow)
						{
							st.addBatch();
							tabColInfo.incrementRowsInserted();
							totalRowsInserted++;

							// The batch is flushed and committed every numRowsPerCommit * 150
							// inserted rows. For example, 100 rows per commit gives a flush every
							// 15000 rows. The counter lives in tabColInfo and is reset after each
							// flush.
							if (tabColInfo.getRowsInserted() >= (numRowsPerCommit * 150)) {
								st.executeBatch();
								conn.commit();
								tabColInfo.setRowsInserted(0L);
							}
						}
					}
					
					if (siroStmt != null && insertRow)
					{
						addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", csvReader.getRawRecord());
					}

					row++;
					recordExists = csvReader.readRecord();
					realRow++;
				} // while more records in the CSV file

				// This sends the rows left over since the last flush; it does not commit them.
				st.executeBatch();
				bufferedReader.close();
				st.close();

			} // at least one data record
		} catch (Exception e) {
			// The reader is closed before the exception is rethrown, and finally closes every
			// stream again, ignoring errors.
			if (bufferedReader != null)
				bufferedReader.close();
			throw e;
		} finally {
			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception e) {
				}
			}
			if (errorSiroStmt != null) {
				try {
					errorSiroStmt.close();
				} catch (Exception e) {
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}
			if (buffIn != null) {
				try {
					buffIn.close();
				} catch (Exception e) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return numColumnsInHeader;
	}

	private static boolean isExtendedData(HashMap<String, BformatAttr> formatAttrMap) throws Exception {
		boolean retVal = false;
		if (formatAttrMap != null) {
			Iterator iter = formatAttrMap.keySet().iterator();
			while (iter.hasNext() && (!retVal)) {
				String key = (String) iter.next();
				// This is true when the last underscore is past index 3. For example, "ABCD_X" has
				// it at index 4 and counts, while "ABC_X" has it at index 3 and does not.
				int lastUnderscorePos = key.lastIndexOf("_");
				if (lastUnderscorePos > 3) {
					retVal = true;
				}

			}
		}
		return retVal;
	}

	private HashMap<Long, String> getTypeMap(HashMap<String, Long> fileLayoutMappingMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap) throws Exception {
		HashMap<Long, String> typeMap = new HashMap<Long, String>();
		if (fileLayoutMappingMap != null && fileLayoutMappingDataTypeMap != null) {
			Iterator typeIter = fileLayoutMappingDataTypeMap.keySet().iterator();
			while (typeIter.hasNext()) {
				String aCol = (String) typeIter.next();
				String aType = fileLayoutMappingDataTypeMap.get(aCol);
				// Only DECIMAL and CURRENCY columns are kept, matched ignoring case. Each data
				// type value must be non-null.
				if (aType.equalsIgnoreCase("DECIMAL") || aType.equalsIgnoreCase("CURRENCY")) {
					// A column with no position in fileLayoutMappingMap is stored under a null
					// key.
					Long colPosition = fileLayoutMappingMap.get(aCol);
					typeMap.put(colPosition, aType);
				}

			}
		}
		return typeMap;
	}

	private boolean isDecimalColumn(Long colNum, HashMap<Long, String> typeMap) throws Exception {
		boolean retVal = false;
		String typeVal = typeMap.get(colNum);
		// Any entry counts, so a CURRENCY column is also treated as decimal here.
		if (typeVal != null) {
			retVal = true;
		}
		return retVal;
	}

	private boolean isDecimalColumn(Long colNum, TableColumnInfo tci) throws Exception {
		boolean retVal = false;
		String fName = tci.getColumnPositionNameMap().get(colNum);

		String dataType = tci.getDataTypeMap().get(fName);
		// The match is case-sensitive and only for DECIMAL, unlike getTypeMap.
		if (dataType != null && dataType.equals("DECIMAL")) {
			retVal = true;
		}

		return retVal;
	}

    // Imports the rows of an Excel worksheet into the staging table and returns the number of header columns.
    private int fillTableFromFileExcel(String fullFileName, BfileDefinition fileDef, ArrayList<BpltRmtTableColumn> cols, 
                                        HashMap<String, BformatAttr> formatAttrMap, PrintWriter logFileWriter, Long jobId, 
                                        PreparedStatement insertStmt, Connection conn, ImportOptionsObj options, 
                                        HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap,
                                        boolean useDataTypeInsert, PreparedStatement siroStmt,
                                        Bsession bsession, Session session) throws Exception {

        getLogger().log(Level.FINE, "Enter");
        File file = new File(fullFileName);
        int i = 0;
        long totalRowsInserted = 0;

        boolean isInvalid = false;
        PreparedStatement jobHistoryStmt = null;
        PreparedStatement validateInputSiroStmt = null;
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat (envMgr.getConfig("epim.external.date.format"));
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat (envMgr.getConfig("epim.external.timestamp.format"));
        
        String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
        String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
        String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        String errorStatus2 = envMgr.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");
        
        // jxl builds DateCell values as GMT instants. Formatting in GMT keeps the text from
        // shifting by the server's zone offset.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        EPIMInternalCatalogValidator validator = null;
        
            int numColumnsInHeader = 0;
            boolean doAnyDataChecking = false;
            try {
                // The validator is needed only for data-type-aware parameter setting.
                if (useDataTypeInsert) {
                    validator = new EPIMInternalCatalogValidator(bsession);
                }
                long fileLength = 0;
                if (file != null) {
                    fileLength = file.length();
                }
                // TOTAL_ITEMS is the file size in bytes, but processing_count below is a running
                // total of characters in the row text. Progress therefore compares characters with
                // bytes. For example, a 20000-byte file may report 4500 after some rows.
                jobHistoryStmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
                jobHistoryStmt.execute();
                conn.commit();
                jobHistoryStmt.close();
                
                i=0;

                Workbook workbook = Workbook.getWorkbook(file);
                Sheet sheet = workbook.getSheet(options.getWorksheet());
                
                if (fileDefHasInvalidStartRowStopRow(fileDef)) {
                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
                    isInvalid = true;
                }
                else if (fileDef.getStartRow() != null) {
                    // The start row is 1-based and the sheet index is 0-based. For example, a
                    // start row of 3 begins reading at index 2.
                    i = fileDef.getStartRow().intValue()-1;   
                }
                else if (fileDef.getBeginRowMarker() != null) {  // find begin row marker
                    // This is the first row whose first cell starts with the marker. If there is
                    // no match and no stop row ends the search, reading starts at index 0.
                    for (int row=0; row<sheet.getRows(); row++) {
                        Cell [] record = sheet.getRow(row);  
                        if ((record != null) && (record.length > 0) && (record[0].getContents() != null) &&
                            (record[0].getContents().startsWith(fileDef.getBeginRowMarker()))) { // located begin row marker to start reading from
                            i = row;
                            break;
                        }
                        else if ((fileDef.getStopRow() != null) && (fileDef.getStopRow().intValue() < row)) {
                            writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                            isInvalid = true;
                            break;
                        }                            
                    }    
                }
                if (!isInvalid) {
                    HashMap<Long, String> typeMap = getTypeMap(fileLayoutMappingMap, fileLayoutMappingDataTypeMap);
                    
                    // checks if user selected any validation option and the data is not extended data
                    HashMap<String, Long> attrIds = new HashMap<String, Long>();                    
                    // Validation runs only when some check is selected and the data is not
                    // extended data. The empty-row check below always runs.
                    if ( (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) &&
                        (!isExtendedData(formatAttrMap)) ) {
                        doAnyDataChecking = true;
                    }
                    
                    // logic for processing input file rows
                    boolean rowValid = true;
                    boolean doInit = true;
                    // The header is always taken from sheet row 0, whatever start row or begin
                    // marker was found. The header's column count becomes the reference for the
                    // per-row checks.
                    String headerRow = constructString(sheet.getRow(0));
                    EPIMUtility.addSyncInResultEntry(conn,  jobId,  1L,  syncInResultActionHeader,  null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
                    doInit = false;
                    // -1 marks the header line as not being a data row.
                    HashMap<Long, String> colPositionNameMap = getFileRowValues(headerRow, fileDef, options.getShouldIgnoreWhiteSpace(), -1);
                    numColumnsInHeader = colPositionNameMap.size();
                    // If the job was already aborted, no rows are read.
                    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
                    // This clears the flag on the caller's options object, so column-count
                    // checking stays off after this method returns.
                    options.setShouldCheckColumnCount(false);
                    long rowsProcessed = 0;
                    long rowsInserted    = 0;
                    jobHistoryStmt = conn.prepareStatement ("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");    
                    // The setting must parse as a positive integer. A missing or non-numeric value
                    // throws NumberFormatException, and 0 makes the modulo below throw
                    // ArithmeticException.
                    int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
                    long accumulatedProcessedSize = 0;

                    
                    for (i = i; i < sheet.getRows(); i++) {
                        if (done) {
                            break;
                        }
                        Cell [] record = sheet.getRow(i);
                        rowsProcessed++;
                        String inputLine = constructString(record);
                        accumulatedProcessedSize += inputLine.length();

                        // Parameter 1 is the 1-based count of processed rows. It is set before any
                        // check, so rows that are skipped or rejected still use up a number.
                        insertStmt.setLong(1, rowsProcessed);     
                        // Every numRowsPerCommit processed rows (with 500: at rows 500, 1000, …),
                        // this checks for an abort, stores progress and commits. Processed rows
                        // include skipped and failed rows.
                        if ( (rowsProcessed % numRowsPerCommit) == 0) {
                            done = JobsFacade.getInstance().checkAbortStatus(jobId);
                            jobHistoryStmt.setLong(1, accumulatedProcessedSize);
                            jobHistoryStmt.setLong(2, jobId);
                            jobHistoryStmt.execute();
                            conn.commit();
                        }
                        
                        // The stop row is compared with the 0-based sheet index, so the row at
                        // that index is still read. With a stop row of 10, indices 0 to 10 (eleven
                        // rows) can be imported.
                        if ((fileDef.getStopRow() != null) && (i > fileDef.getStopRow().intValue())) {
                            done = true;
                            break;
                        }
                        if ((fileDef.getEndRowMarker() != null) &&
                            (record != null) && (record.length > 0) && (record[0].getContents() != null) &&
                            (record[0].getContents().startsWith(fileDef.getEndRowMarker()))) { // located last row marker to stop at
                            done = true;
                            break;
                        }                            
                        // This catches an abort found at the commit point above, so the current
                        // row is not inserted.
                        if (done) {
                            break;
                        }
                        HashMap<Long, String> rowValues = new HashMap<Long, String>();
                        if (record != null) {
                            // Cell values are keyed by 1-based column position to match the header
                            // map.
                            for (int col = 0; col < record.length; col++) { // iterate through each column getting values
                                boolean isDecimal = isDecimalColumn(new Long(col+1), typeMap);
                                if (record[col].getType().equals(CellType.DATE)){  
                                    // A date cell with null contents is stored as null, not
                                    // formatted.
                                    if (record[col].getContents() == null){
                                        rowValues.put(new Long(col+1), record[col].getContents());
                                    }
                                    else if (record[col].getContents().length() <= 10) {
                                        rowValues.put(new Long(col+1), dateFormatter.format(((DateCell) record[col]).getDate()));
                                    }
                                    else {
                                        rowValues.put(new Long(col+1), dateTimeFormatter.format(((DateCell) record[col]).getDate()));
                                    }
                                }
                                else if ( record[col].getType().equals(CellType.NUMBER) && (isDecimal == true) ) {
                                    Double contents = ((NumberCell) record[col]).getValue();
                                    rowValues.put(new Long(col+1), contents.toString());
                                }
                                else {
                                    // Non-date cells, and number cells outside decimal columns,
                                    // use the displayed text, trimmed only when whitespace is
                                    // ignored.
                                    String contents = record[col].getContents();
                                    if ((contents != null) && options.getShouldIgnoreWhiteSpace()) {
                                        contents = contents.trim();
                                    }
                                    rowValues.put(new Long(col+1), contents);
                                }
                            }
                        }
                        rowValid = true;
                        rowValid = dataCheckForEmptyRow(options, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
                        if ( (rowValid == true) && (doAnyDataChecking == true) ) {
                            rowValid = dataCheckResult(options, rowValues, numColumnsInHeader, colPositionNameMap, conn, jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, formatAttrMap, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, bsession, session);
                        }
                        boolean validateInputOk = true;
                        if (rowValid) {
                            try {
                                boolean truncatedData = false;
                                if (useDataTypeInsert) {
                                    try {
                                        truncatedData = setStatementParametersUsingDataTypes(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, formatAttrMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, validator, options, session);
                                    }
                                    catch (Exception exc) {
                                        // The row number in this log line is the count before the
                                        // increment, while msg below uses the count after it. So
                                        // one row shows as 4 here and 5 in the result table.
                                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
                                        
                                        validateInputOk = false;
                                        // The counter advances even though nothing was inserted,
                                        // so later row numbers still line up with the input rows.
                                        totalRowsInserted++;
                                        String validateInputSiroInsertStmt = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (" + 
                                                                  DataAccessHelper.getCurrentDateString() + "," +
                                                                  "?," +
                                                                  jobId.longValue() + "," +                                                                  
                                                                  "'" + syncInResultAction2 + "'," +
                                                                  "'" + errorStatus2 + "'," +
                                                                  "?," +
                                                                  "?)";
                                        String msg = "Row " + totalRowsInserted + ": Invalid data type.";
                                        validateInputSiroStmt = conn.prepareStatement(validateInputSiroInsertStmt);
                                        validateInputSiroStmt.setLong(1, totalRowsInserted);
                                        validateInputSiroStmt.setString(2, msg);
                                        validateInputSiroStmt.setString(3, "");
                                        validateInputSiroStmt.execute();
                                        validateInputSiroStmt.close();
                                    }
                                }
                                else {
                                    truncatedData = setStatementParameters(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, options, formatAttrMap);
                                }
                                if (validateInputOk) {
                                    insertStmt.execute();
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    // Commits here count inserts only, separately from the
                                    // processed-row commit above.
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }                                        
                                }
                            }
                            catch (SQLException exc) {
                                // A failed insert is retried through fixDataTruncation. If that
                                // returns true, the row counts as inserted and the truncation is
                                // logged; otherwise only the error is logged.
                                boolean truncatedData = fixDataTruncation(rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, options, formatAttrMap);
                                if (truncatedData) {
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }                                        
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", bsession) + totalRowsInserted);
                                }
                                else {
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + exc.getMessage());
                                }
                            }
                        }
                        // Rows already recorded as data type errors get no second entry. Rows that
                        // failed the checks or the insert still get one.
                        if (siroStmt != null) {
                            if (validateInputOk) {
                                addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", "");
                            }
                        }
                    }
                    // This closes the caller's insert statement, but only when start and stop were
                    // valid.
                    insertStmt.close();
                }
                workbook.close();
            }
            catch (Exception e) {
                throw e;                
            }            
            finally {
                // Close errors are swallowed so they cannot replace an exception already in
                // flight.
                if (jobHistoryStmt != null) {
                    try {
                        jobHistoryStmt.close();
                    }
                    catch (Exception e){}
                }
            }
        getLogger().log(Level.FINE, "Exit");
        // This returns 0 when start/stop settings were invalid or the stop row was passed before
        // the begin marker.
        return numColumnsInHeader;
    }

	/**
	 * Loads the rows of an Excel (XLS) file into the table of the given column info.
	 * 
	 * @param fullFileName
	 *            name of file to read
	 * @param fileDef
	 *            file definition
	 * @param logFileWriter
	 * @param jobId
	 * @param conn
	 * @param options
	 * @param tci
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return number of columns in the header row
	 * @throws Exception
	 */
	private int fillTableFromFileExcel(String fullFileName, BfileDefinition fileDef,
			PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options,
			TableColumnInfo tci, boolean useDataTypeInsert, PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception  {
		getLogger().log(Level.FINE, "Enter");
		
       	File file = new File(fullFileName);
    	int rownum = 0;
    	boolean isInvalid = false;
    	long totalRowsInserted = 0;
    	PreparedStatement st3 = null;
    	PreparedStatement errorSiroStmt = null;

    	SimpleDateFormat dateFormatter = new SimpleDateFormat(
				envMgr.getConfig("epim.external.date.format"));
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(
				envMgr.getConfig("epim.external.timestamp.format"));
		String syncInResultActionHeader = envMgr.getConfig(
				"sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction2 = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.without.import",
				"ERROR WITHOUT DATA IMPORT");
		String errorStatus2 = envMgr.getConfig(
				"sync.in.result.savedSetImport.status.error",
				"MATCHING DATA NOT FOUND");

		// Both formatters use GMT so the written value does not depend on the server's default
		// zone.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		int numColumnsInHeader = 0;
		
	    EPIMInternalCatalogValidator validator = null;
	    
    	try {
           	if (useDataTypeInsert) {
           		validator = new EPIMInternalCatalogValidator(bsession);
           	}

           	PreparedStatement st = tci.getInsertStatement();
			boolean shouldScan = false; 
			boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();

			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}
					
			String autoSequenceFname = getAutoGenColName(tci.getRepositoryId(), bsession);
			String stmtText = null;

			RepositoryItemFacade rif = RepositoryItemFacade.getInstance();

			final long fileLength;

	    	if (file == null) {
	    		fileLength = 0;
	    	} else {
	    		fileLength = file.length();
	    	}

	    	// TOTAL_ITEMS holds the file size, not a row count.
	    	stmtText = "update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id="+ jobId.intValue();
			st3 = conn.prepareStatement(stmtText);
	    	st3.execute();
	    	conn.commit();
	    	st3.close();
	    	
		
			// Get the workbook instance for XLS file
	    	Workbook w = Workbook.getWorkbook(file);
	 
	    	// Get the configured worksheet
	    	Sheet s = w.getSheet(options.getWorksheet());

	    	// error out on an invalid start or stop row
	    	if (fileDefHasInvalidStartRowStopRow(fileDef)) {
	    		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
	    		isInvalid = true;
	    	} else {
	    		if (fileDef.getStartRow() != null) {
	    			// The file definition's start row is 1-based and jxl rows are 0-based, so
	    			// start row 3 reads from index 2.
	    			rownum = fileDef.getStartRow().intValue()-1;
	    		} else  if (fileDef.getBeginRowMarker() != null) {
	    			for (int row = 0; row < s.getRows(); row++) {
	    			    Cell[] record = s.getRow(row);
	    			    // Only the first cell is matched, by prefix. The loop below starts at the
	    			    // marker row itself, so that row is read as data.
	    			    if (record != null && record.length>0 && record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getBeginRowMarker())) {
	    			    	rownum = row;
	    			    	break;
	    			    }
	    				// The stop row is compared with the 0-based index. If the marker is not
	    				// found before passing it, the load is marked invalid with no rows read.
	    				if (fileDef.getStopRow() != null && fileDef.getStopRow().intValue() < row) {
	    		    		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
	    		    		isInvalid = true;
	    					break;
	    				}
	    			}
	    	   		
	    		}
	    	}
	    	
	    	if (!isInvalid) {
	    		boolean doAnyDataChecking = false;	
	    		
		    	if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
		    		doAnyDataChecking = true;
		    	}
		    	
		    	boolean doInit = true;
		    	
		        // store first row as header row
		        Cell[] record = s.getRow(0);
			    // The header always comes from sheet row 0, whatever the start row or begin
			    // marker.
			    String headerRow = constructString(record);

	    		// doInit is true only for this first result entry; every later entry passes false.
	    		EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
	    		doInit = false;
			    
			    // Retrieve the header row and put that into the header maps
			    HashMap<Long, String> colPositionNameMap = getFileRowValues(headerRow, fileDef, options.getShouldIgnoreWhiteSpace(), -1);
			    
			    HashMap<String, Long> colNamePositionMap = getFileRowValuesReversed(colPositionNameMap); 
			    
			    numColumnsInHeader = colPositionNameMap.size();
			    HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, options, colPositionNameMap, colNamePositionMap, tci.getFormatAttrMap());
			 			    
			    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    
			    // turn off column count checking for the data rows
			    options.setShouldCheckColumnCount(false);
			    
			    long rowsProcessed = 0;
	    		stmtText = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(stmtText);
		    	// Must be a positive integer: a missing or non-numeric value fails parseInt, and
		    	// zero makes the modulo below throw ArithmeticException.
		    	int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
		    	long accumulatedProcessedSize = 0;
		    	
			    for (int row = rownum; row < s.getRows() && !done; row++) {	
				    record = s.getRow(row);
				    
				    rowsProcessed++;
		    		accumulatedProcessedSize += constructString(record).length();
					// Parameter 1 of the insert gets the 1-based count of rows read from the start
					// row.
					st.setLong(1, rowsProcessed);
					
					// Every numRowsPerCommit rows the abort flag is re-read and progress is stored
					// as characters read so far, the same kind of measure as the file length in
					// TOTAL_ITEMS.
					if (rowsProcessed%numRowsPerCommit == 0) {
			    		done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    		st3.setLong(1, accumulatedProcessedSize);
			    		st3.setLong(2, jobId);
			    		st3.execute();
			    		conn.commit();
					}
					
		    		// This runs after the progress update, so the row that ends the load is still
		    		// counted in rowsProcessed.
		    		if (fileDef.getStopRow() != null && row > fileDef.getStopRow().intValue()) {
		    			done = true;
		    		}
		    		
		    		// The end marker row ends the load and is not inserted.
		    		if (fileDef.getEndRowMarker() != null && record != null && record.length>0 && record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getEndRowMarker())) {
		    			done = true;
		    		}
					
				    if(!done){
				    	// Reset for each row
				    	HashMap<Long, String> rowValues = new HashMap<Long, String>();
					    if(record != null){
					    	for(int col=0;col< record.length; col++){
					    		// Column positions in rowValues and the decimal lookup are
					    		// 1-based.
					    		boolean isDecimal = isDecimalColumn(new Long(col+1), tci);
					    		if((record[col].getType()).equals(CellType.DATE)){
									if (record[col].getContents()==null) {
										rowValues.put((long) (col+1), record[col].getContents());
									} else if (record[col].getContents().length() <= 10 ) {
									    rowValues.put(new Long(col+1), dateFormatter.format(((DateCell)record[col]).getDate()));
									} else {
									    rowValues.put(new Long(col+1), dateTimeFormatter.format(((DateCell)record[col]).getDate()));
									}  
					    		} else if((record[col].getType()).equals(CellType.NUMBER) && isDecimal){
									// Decimal number cells use the stored double, not the
									// displayed text, so sheet formatting cannot round digits
									// away. Double.toString switches to exponent form at 10^7, so
									// 10000000 is written as "1.0E7".
									Double contents = ((NumberCell)record[col]).getValue();
								    rowValues.put((long) (col+1), contents.toString());
					    		} else {
									String contents = record[col].getContents();
									if (contents != null && options.getShouldIgnoreWhiteSpace()) {
										contents = contents.trim();
									}

									rowValues.put((long) (col+1), contents);
								}
							}
						}

						boolean insertRow = true;
						
					    // The empty-row check runs even when no other data checking is enabled.
					    insertRow = dataCheckForEmptyRow(options, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
					    
					    if (insertRow && doAnyDataChecking) {
							insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, tci.getColumnPositionNameMap(), conn, jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, tci.getFormatAttrMap(), tci.getColumnNamePositionMap(), tci.getDataTypeMap(), bsession, session);
						}
				
						boolean ok = true;
						
						if (insertRow) {
					    	try {
					    		if (useDataTypeInsert) {
					    			try {
							    		insertRow= setStatementParametersUsingDataTypes(totalRowsInserted, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
							    				shouldScanXmlInvalidChars, autoSequenceFname, tci.getColumnNamePositionMap(), columnDataMap, 
							    				options, validator, logFileWriter, session, conn, rif);
					    			} catch (Exception e) {
										// A row that fails typed parameter setting still advances
										// totalRowsInserted, so later line numbers keep their
										// place. ok=false prevents a second result entry for it.
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
										ok = false;
										totalRowsInserted++;
										// Entry into Sync In result table
										stmtText = "INSERT INTO B_SYNC_IN_RESULT (" +
											"ENTRY_TIMESTAMP, " +
											"LINE_NUM, " +
											"JOB_ID, " +
											"ACTION, " +
											"STATUS, " +
											"MESSAGE, " +
											"SOURCE_DATA" +
											") VALUES (" +
											DataAccessHelper.getCurrentDateString() + "," +
											"?," +  // line number
											jobId.longValue() + "," +
											"'" + syncInResultAction2 + "'," +
											"'" + errorStatus2 + "'," +
											"?," +  // message
											"?)";
										String msg = "Row " + totalRowsInserted + ": " + "Invalid data type.";
										// A new statement is prepared and closed for each failing
										// row.
										errorSiroStmt = conn.prepareStatement(stmtText);
										errorSiroStmt.setLong(1, totalRowsInserted);
										errorSiroStmt.setString(2, msg);
										errorSiroStmt.setString(3, "");								
										errorSiroStmt.execute();
										errorSiroStmt.close();

					    			}
					    		} else {
					    			try {
							    		insertRow = setStatementParameters(totalRowsInserted, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
							    				shouldScanXmlInvalidChars, autoSequenceFname, tci.getColumnNamePositionMap(), columnDataMap, 
							    				options);			
					    			} catch(SQLException e) {
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
									}
					    		}

						    	// The parameter setters can reject a row by returning false. It is
						    	// then neither batched nor counted.
						    	if( insertRow){
						    		st.addBatch();
						    		tci.incrementRowsInserted();
						    		totalRowsInserted++;
						    		// The batch is sent and committed only every
						    		// numRowsPerCommit*150 rows; with 100 rows per commit that is
						    		// every 15000 rows. The counter lives on tci and is reset
						    		// after each flush, so it counts rows since the last flush.
						    		if(tci.getRowsInserted()>=numRowsPerCommit*150){
						    			st.executeBatch();
						    			conn.commit();
						    			tci.setRowsInserted(0L);
						    		}
						    	}
					    	}catch(SQLException e){
								writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
								writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
					    	}
						}
						
						
						// Entry into Sync In result table
						if (siroStmt != null && ok) {
					    	addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", "");
						}
				    }
			    }
				// Sends the rows left below the flush threshold; this method issues no commit
				// after it.
				st.executeBatch();				
		    	st.close();
	    	} 

	    	w.close();
		} catch (Exception e) {
	    	throw e;
		} finally  {
			// st3 is reused for the progress updates, so it is closed here on every path. Errors
			// from close are ignored.
			if (st3 != null) {
				try {
					st3.close();		
				} catch (Exception e1) {
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		// Stays 0 when the start/stop settings are invalid.
		return numColumnsInHeader;
	}

  	/**
	 * Loads the rows of an Excel 2007 (XLSX) file through the given insert statement.
	 * 
	 * @param fullFileName
	 *            name of file to read
	 * @param fileDef
	 *            file definition
	 * @param cols
	 *            list of columns in definition
	 * @param formatAttrMap
	 * @param logFileWriter
	 * @param jobId
	 * @param st
	 * @param conn
	 * @param options
	 * @param fileLayoutMappingMap
	 * @param fileLayoutMappingDataTypeMap
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return number of columns in the header row
	 * @throws Exception
	 */
	private int fillTableFromFileExcel2007(String fullFileName, BfileDefinition fileDef,
			ArrayList<BpltRmtTableColumn> cols, HashMap<String, BformatAttr> formatAttrMap, 
			PrintWriter logFileWriter, Long jobId, PreparedStatement st, 
			Connection conn, ImportOptionsObj options, 
			HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap, 
			boolean  useDataTypeInsert, PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter");

       	File file = new File(fullFileName);
    	// Stays 0 when neither a start row nor a begin marker is defined.
    	long startRow = 0;
    	long rowsInserted = 0;
    	boolean isInvalid = false;
    	long totalRowsInserted = 0;
    	PreparedStatement st3 = null;
    	PreparedStatement errorSiroStmt = null;
    	String stmtText = null;
   		String syncInResultActionHeader = envMgr.getConfig(
				"sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.ok", "OK");

		int numColumnsInHeader = 0;
		EPIMInternalCatalogValidator validator = null;
		
    	try {
           	if (useDataTypeInsert) {
           		validator = new EPIMInternalCatalogValidator(bsession);
           	}
           	
	    	long fileLength = 0;
	    	if (file == null) {
	    		fileLength = 0;
	    	} else {
	    		fileLength = file.length();
	    	}
			stmtText = "update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id="+ jobId.intValue();
			st3 = conn.prepareStatement(stmtText);
	    	st3.execute();
	    	conn.commit();
	    	st3.close();
	    	
	    	
	    	// error out on an invalid start or stop row
	    	if (fileDefHasInvalidStartRowStopRow(fileDef)) {
	    		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
	    		isInvalid = true;
	    	} else {
	    		if (fileDef.getStartRow() != null) {
	    			// Unlike the XLS path, the 1-based start row is passed on unchanged to the row
	    			// reader.
	    			startRow = fileDef.getStartRow().intValue();
	    		} else  if (fileDef.getBeginRowMarker() != null) {
	    			// the start row is found by the row reader from the begin row marker
	    			startRow = -1;
	    		}
	    	}
	    	

	    	if (!isInvalid) {
	    		boolean doAnyDataChecking = false;	

	    		if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
	    			// Extended data turns off all column count, data type and required-attribute
	    			// checks.
	    			if (!isExtendedData(formatAttrMap)) {
	    				doAnyDataChecking = true;
	    			}
		    	}
		    	
		    	boolean doInit = true;
		    	// store the header row
		        long headerRowNum = 1;
		        if (fileDef.getFirstRowHeaderInd() != null) {
		        	headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
		        }
		        // Zero or negative header row settings fall back to the first row.
		        if (headerRowNum <= 0) {
		        	headerRowNum = 1;	// row counting is 1 based, row 0 becomes 1
		        }
		        ArrayList<String> headerRowNameList = new ArrayList<String>();
	    		// maps the header column names to their positions
	    		HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>(); 

	    		CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
	    		customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
	    		HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
				// Header names are keys in columnNameToPosMap, so a repeated name appears once
				// here and is counted once in numColumnsInHeader.
				for (Map.Entry<String,Long> e : columnNameToPosMap.entrySet()) {
					colPositionNameMap.put(e.getValue(), e.getKey());
				}
			    String headerRow = constructExcel2007StringFromRowList(headerRowNameList);

	    		EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
	    		doInit = false;
			    numColumnsInHeader = columnNameToPosMap.size();
			 			    
			    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    
			    // turn off column count checking for the data rows
			    options.setShouldCheckColumnCount(false);
			    
			    long rowsProcessed = 0;
	    		stmtText = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(stmtText);
		    	int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
		    	long accumulatedProcessedSize = 0;
				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();
				// Counters and flags are passed by value, so the locals here are not updated by
				// the row reader. errorSiroStmt is still null at this point.
				paramObj.setParamObjForSimpleImport(fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, options, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session, 	
						st3, errorSiroStmt, rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit, numColumnsInHeader, totalRowsInserted, doAnyDataChecking, colPositionNameMap, doInit, validator, done);
				processXls2007RowList(fullFileName, startRow, paramObj);
		    	// This closes the caller-supplied insert statement, on the success path only.
		    	st.close();
    		} 
    		

		} catch (Exception e) {
		    	throw e;
		} finally  {
			if (st3 != null) {
				try {
					st3.close();		
				} catch (Exception e1) {
				}
			}
			
			if (errorSiroStmt != null) {
				try {
					errorSiroStmt.close();		
				} catch (Exception e1) {
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return numColumnsInHeader;
	}

	/**
	 * loop through each record in the file and copy into table
	 * @param fullFileName
	 * @param fileDef
	 * @param tci
	 * @param logFileWriter
	 * @param jobId
	 * @param conn
	 * @param options
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return the number of columns in the header row
	 */
	private int fillTableFromFileExcel2007(String fullFileName, 
								BfileDefinition fileDef, 
								TableColumnInfo tci,
								PrintWriter logFileWriter, 
								Long jobId, 
								Connection conn,
								ImportOptionsObj options, 
								boolean useDataTypeInsert,
								PreparedStatement siroStmt, 
								Bsession bsession, 
								Session session) throws Exception {
		
		getLogger().log(Level.FINE, "Enter");
		
		File file = new File(fullFileName);
		// Stays 0 when neither a start row nor a begin row marker is set; -1 when the begin row
		// marker decides where data starts.
		long startRow = 0;
		long rowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;
		PreparedStatement st3  = null;
		PreparedStatement errorSiroStmt = null;
		
		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		
		int numColumnsInHeader = 0;
		
		EPIMInternalCatalogValidator validator = null;
		
		try	{
			PreparedStatement st = tci.getInsertStatement();
			
			options.getShouldScanHtmlControlChars();
			options.getShouldScanXmlInvalidChars();
			
			if(useDataTypeInsert){
				validator = new EPIMInternalCatalogValidator(bsession);
			}
			
			long fileLength = 0;
			if(file != null){
				fileLength = file.length();
			}
			
			// TOTAL_ITEMS receives the file size in bytes, not a row count. It is committed before
			// any row is read.
			st3 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
			st3.execute();
			
			conn.commit();
			st3.close();
			
			// When the start/stop settings are invalid, no header or data row is read and the
			// method returns 0.
			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			}
			else if (fileDef.getStartRow() != null) {
				startRow = fileDef.getStartRow().intValue();
			}
			else if (fileDef.getBeginRowMarker() != null) {
				startRow = -1;
			}
			
			if(!isInvalid){
				boolean doAnyDataChecking = false;
				
				if(options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()){
					doAnyDataChecking = true;
				}
				
				boolean doInit = true;
				
				// The header row number defaults to 1, and zero or negative values are raised to
				// 1.
				long headerRowNum = 1L;
				
			    if (fileDef.getFirstRowHeaderInd() != null) {
			        	headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
				}
			    if (headerRowNum <= 0L) {
			    	headerRowNum = 1L;
			    }
			    
			    // the header row is read both as a list of names and as a map of name => column position
			    ArrayList<String> headerRowNameList =  new ArrayList <String>();
			    HashMap<String, Long> columnNameToPosMap =  new HashMap <String, Long> ();
			    
			    CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
			    customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
			    
			    /*
			     * Reverse mapping of HEADERNAME => COLPOS into COLPOS => HEADERNAME
			     */
			    HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			    // If two header names map to the same position, the later entry overwrites the
			    // earlier one in the reversed map.
			    for (Map.Entry<String, Long> e : columnNameToPosMap.entrySet()) {
			    	colPositionNameMap.put(e.getValue(),  e.getKey()); 	}
			    
			    // populates the column data types and lengths held by tci
			    composeColumnDataMap(tci, options, colPositionNameMap, columnNameToPosMap, tci.getFormatAttrMap());
			    
			    String headerRow = constructExcel2007StringFromRowList(headerRowNameList);
			    
			    // The header is always recorded as result row 1, whatever headerRowNum is. doInit
			    // is true only for this first entry.
			    EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
			    doInit = false;
			    
			    // This counts distinct header names, so a name repeated in the header counts once.
			    numColumnsInHeader = columnNameToPosMap.size();
				
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				
				// This changes the caller's options object and stays in effect after the method
				// returns. doAnyDataChecking was already computed with the column count check
				// included.
				options.setShouldCheckColumnCount(false);
				
				long rowsProcessed = 0;
				String bjh_update_query = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(bjh_update_query);
				
				// The setting must parse as an int, otherwise NumberFormatException is thrown
				// before any data row is read.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				long accumulatedProcessedSize = 0;
				
				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();
				paramObj.setParamObjForSimpleImport(fileDef, null, null, logFileWriter, jobId, st, conn, options, null, null, useDataTypeInsert, 
							siroStmt, bsession, session, st3, errorSiroStmt, rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit,
							numColumnsInHeader, totalRowsInserted, doAnyDataChecking, colPositionNameMap, doInit, validator, done);
				paramObj.initDataSetup(tci, options);
				
				// the data rows are read and inserted by the xlsx row reader
				processXls2007RowList(fullFileName, startRow, paramObj);
				
				tci.closeInsertStatement();
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (st3 != null) { try {st3.close();} catch(Exception ee) {} st3 = null; }
			if (errorSiroStmt != null) { try {errorSiroStmt.close();} catch(Exception ee) {} errorSiroStmt = null; }
		}
		
		getLogger().log(Level.FINE, "Exit");
		// Returns 0 when the start/stop settings were invalid.
		return numColumnsInHeader;
	}

	/**
	 * Writes the errors of a row into B_SYNC_ERROR and B_SYNC_ERROR_VALUE
	 * @param jobId
	 * @param errorList
	 * @param pkValues
	 * @param rowValues
	 * @param fileLayoutMappingHashMap
	 * @param logFileWriter
	 * @param rowNum
	 * @throws Exception
	 */
	private static void writeToBSqlError(Long jobId, 
								HashMap<String, String> errorList, 
								HashMap<String, String> pkValues, 
								HashMap<Long, String> rowValues, 
								HashMap<String, Long> fileLayoutMappingHashMap, 
								PrintWriter logFileWriter, 
								long rowNum) throws Exception{
		boolean alreadyHaveFmtAttrId = true;
		
		CustomDbConnection customConnection = null;
		
		// Uses its own connection rather than the caller's. Every insert below is committed on its
		// own, so earlier error rows survive a later failure.
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		long repositoryId = 0;
		long viewId = 0;
		String repSql = "select master_repository_id, view_id from b_job where job_id=" + jobId.intValue();
		
		PreparedStatement prepSt1 = conn.prepareStatement(repSql);
		ResultSet rs = prepSt1.executeQuery();
		// If b_job has no row for the job, repository and view IDs stay 0. If it has several, the
		// last one wins.
		while(rs.next()){
			repositoryId = rs.getLong(1);
			viewId = rs.getInt(2);
		}
		
		if(rs != null) rs.close();
		prepSt1.close();
		
		// When no PK values are passed in, they are looked up from the row. Error keys of the form
		// "F_<n>" then hold attribute IDs that must be mapped to format_attr_id. When PK values
		// are passed in, "F_<n>" already holds the format_attr_id.
		if(pkValues == null || pkValues.size() < 1){
			alreadyHaveFmtAttrId = false;
			pkValues = getPKValues(rowValues, repositoryId, viewId, fileLayoutMappingHashMap, conn);
		}
		
		if(errorList != null && errorList.size() > 0){
			long syncErrorId = 0;
			
			// On non-SQL Server databases the ID comes from the sequence before the insert. On SQL
			// Server it is the identity returned by scope_identity() in the same batch.
			if(!DataAccessHelper.isSQLServer){
				syncErrorId = DataAccessHelper.getNextSequenceNumber(conn);

				String sql = "insert into B_SYNC_ERROR (SYNC_ERROR_ID, JOB_ID, REPOSITORY_ID, PLT_ITEM_ID, " +
						"PK_COL_1_VALUE, PK_COL_2_VALUE, PK_COL_3_VALUE, PK_COL_4_VALUE, PK_COL_5_VALUE) values (" + syncErrorId + ",?,?,?," +
						"?,?,?,?,?)";
				
				prepSt1 = conn.prepareStatement(sql);
				prepSt1.setLong(1, jobId);
				prepSt1.setLong(2, repositoryId);
				prepSt1.setLong(3, rowNum);
				// PK values are keyed by pkey sequence number as a string, "1" to "5". A missing
				// key writes NULL to that column.
				prepSt1.setString(4, pkValues.get("1"));
				prepSt1.setString(5, pkValues.get("2"));
				prepSt1.setString(6, pkValues.get("3"));
				prepSt1.setString(7, pkValues.get("4"));
				prepSt1.setString(8, pkValues.get("5"));
				prepSt1.execute();
				
				conn.commit();
				prepSt1.close();
			}else{
				String sql = "insert into B_SYNC_ERROR " +
						"(JOB_ID, REPOSITORY_ID, PLT_ITEM_ID, PK_COL_1_VALUE, " +
						"PK_COL_2_VALUE, PK_COL_3_VALUE, PK_COL_4_VALUE, PK_COL_5_VALUE" +
						") values (?,?,?,?,?,?,?,?" +
						") select scope_identity() ";
				if(prepSt1 != null) {
					try{prepSt1.close();}catch(Exception e){}
				}
				prepSt1 = conn.prepareStatement(sql);
				
				prepSt1.setLong(1, jobId);
				prepSt1.setLong(2, repositoryId);
				prepSt1.setLong(3, rowNum);
				prepSt1.setString(4, pkValues.get("1"));
				prepSt1.setString(5, pkValues.get("2"));
				prepSt1.setString(6, pkValues.get("3"));
				prepSt1.setString(7, pkValues.get("4"));
				prepSt1.setString(8, pkValues.get("5"));
				
				ResultSet identityResultSet = prepSt1.executeQuery();
				if(identityResultSet.next()){
					syncErrorId = identityResultSet.getInt(1);
				}

				conn.commit();
				prepSt1.close();
			}
		
			String sql = null;
			if(!DataAccessHelper.isSQLServer){
				sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_VALUE_ID, SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) " +
					  "values (hibernate_sequence.nextval,?,?,?)";
			}else{
				sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) values (?,?,?)";
			}
			
			prepSt1 = conn.prepareStatement(sql);
			
			Iterator<String> iter = errorList.keySet().iterator();
			while(iter.hasNext()){
				String colName = iter.next();
				String errorValue = errorList.get(colName);
				long fAttrId = 0;
				
				// A name that starts with "F_" but is not numeric after the prefix throws
				// NumberFormatException.
				if(alreadyHaveFmtAttrId && colName.startsWith("F_")){
					fAttrId = new Long(colName.replaceFirst("F_", "")).intValue();
				}else if(colName.startsWith("F_")){
					Long attrId = new Long(colName.replaceFirst("F_", ""));
					
					String fmtSql = "select format_attr_id from b_format_attr " + withNoLock + " where profile_id " +  
								  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
								  "and attr_id = " + attrId.intValue();
					PreparedStatement st1 = conn.prepareStatement(fmtSql);
					rs = st1.executeQuery();
					
					while(rs.next()){
						fAttrId = rs.getLong(1);
					}
					if(rs != null) rs.close();
					st1.close();
				}else{
					// Names without "F_" are matched by suffix on the view's expression_string.
					// "SKU" matches "T.SKU" but also "T.MYSKU", and % or _ in the name act as
					// wildcards. The last match wins, and no match leaves 0.
					String fmtSql = "select format_attr_id from b_view_column " + withNoLock + " where view_id = " + viewId + " and " +
								  "expression_string like ?";
					PreparedStatement st1 = conn.prepareStatement(fmtSql);
					st1.setString(1, "%" + colName);
					rs = st1.executeQuery();
					
					while(rs.next()){
						fAttrId = rs.getLong(1);
					}
					if(rs != null) rs.close();
					st1.close();
				}
				
				prepSt1.setLong(1, syncErrorId);
				prepSt1.setLong(2, fAttrId);
				// SQL Server receives the value as a plain string, other databases as a CLOB.
				if(DataAccessHelper.isSQLServer())
					prepSt1.setString(3, errorValue);
				else
					prepSt1.setObject(3, BmasterRepositoryItem.getCLOB(errorValue, conn));
				prepSt1.execute();
				
				conn.commit();
			}
		}
		
		prepSt1.close();
		
		try{
			// Errors while closing the connection are ignored.
			if(customConnection != null)
				customConnection.closeIfLocal();
		}catch(Exception ee){}
	}

	/**
	 * 
	 * @param jobId
	 * @param errorList
	 * @param pkValues
	 * @param rowValues
	 * @param fileLayoutMappingHashMap
	 * @param logFileWriter
	 * @param rowNum
	 * @param importConfig
	 * @throws Exception
	 */
	private static void writeToBSqlError(Long jobId, 
								HashMap<String, String> errorList, 
								HashMap<String, String> pkValues, 
								HashMap<Long, String> rowValues, 
								HashMap<String, Long> fileLayoutMappingHashMap, 
								PrintWriter logFileWriter, 
								long rowNum,
								BimportConfig importConfig) throws Exception{

		PreparedStatement prepSt1 = null;
		
		CustomDbConnection customConnection = null;
		
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();
		
		// Without PK values, only job, repository and row number identify the error.
		if(errorList != null && errorList.size() > 0){
			Iterator<String> iter = errorList.keySet().iterator();
			while(iter.hasNext()){
				String colName = iter.next();
				String errorValue = errorList.get(colName);
				
				int repositoryId = 0;
				Iterator<BimportConfigDetail> icdIter = importConfig.getBimportConfigDetails().iterator();
				while (icdIter.hasNext()) {
					BimportConfigDetail icd = icdIter.next();
					repositoryId = icd.getBmasterRepository().getMasterRepositoryId().intValue();
					
					Iterator<BimportConfigColumn> iccIter = icd.getBimportConfigColumns().iterator();
					while (iccIter.hasNext()) {
						BimportConfigColumn icc = iccIter.next();
						
						// Names match case-insensitively. A column that appears in several import
						// details produces one error row per match, each with that detail's
						// repository.
						if (icc.getSourceColumnName() != null && icc.getSourceColumnName().equalsIgnoreCase(colName)){
							long syncErrorId = 0;
							String sql = null;
							if(!DataAccessHelper.isSQLServer){
								syncErrorId = DataAccessHelper.getNextSequenceNumber(conn);

								sql = "insert into B_SYNC_ERROR (SYNC_ERROR_ID, JOB_ID, REPOSITORY_ID, PLT_ITEM_ID) values (" + syncErrorId + ",?,?,?)";
								
								prepSt1 = conn.prepareStatement(sql);
								prepSt1.setLong(1, jobId);
								prepSt1.setLong(2, repositoryId);
								prepSt1.setLong(3, rowNum);
								prepSt1.execute();
								
								conn.commit();
								prepSt1.close();
							}else{
								sql = "insert into B_SYNC_ERROR (JOB_ID, REPOSITORY_ID, PLT_ITEM_ID) values (?,?,?) select scope_identity() ";
								prepSt1 = conn.prepareStatement(sql);
								
								prepSt1.setLong(1, jobId);
								prepSt1.setLong(2, repositoryId);
								prepSt1.setLong(3, rowNum);
								
								ResultSet identityResultSet = prepSt1.executeQuery();
								if(identityResultSet.next()){
									syncErrorId = identityResultSet.getInt(1);
								}
			
								conn.commit();
								prepSt1.close();
							}
						
							sql = null;
							if(!DataAccessHelper.isSQLServer){
								sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_VALUE_ID, SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) " +
									  "values (hibernate_sequence.nextval,?,?,?)";
							}else{
								sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) values (?,?,?)";
							}
							
							prepSt1 = conn.prepareStatement(sql);
							
							long fAttrId = icc.getBformatAttr().getFormatAttrId();

							prepSt1.setLong(1, syncErrorId);
							prepSt1.setLong(2, fAttrId);
							
							if(DataAccessHelper.isSQLServer())
								prepSt1.setString(3, errorValue);
							else
								prepSt1.setObject(3, BmasterRepositoryItem.getCLOB(errorValue, conn));
							prepSt1.execute();
							
							conn.commit();
						}
					}
				}
			}
		}	
		
		if(prepSt1 != null) prepSt1.close();
		prepSt1 = null;
		
		try{
			if(customConnection != null)
				customConnection.closeIfLocal(); customConnection = null;
		}catch(Exception ee){}
	}

	/**
	 * gets the corresponding format_attr_id and pkey_seq_num from b_format_attr
	 * @param cols
	 * @param jobId
	 * @param conn
	 * @return map of format_attr_id => pkey_seq_num
	 * @throws Exception
	 */
	private static HashMap<String, String> getPkColumns(ArrayList<BpltRmtTableColumn> cols, int jobId, Connection conn) throws Exception{
		HashMap<String, String> returnMap = new HashMap<String, String>();
		//get all the pkeys from b_format_attr using the jobId and b_job table.
		PreparedStatement st1 = null;
		ResultSet rs = null;
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		String fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr " + withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " +
				  "(select master_repository_id from b_job " + withNoLock + " where job_id = " + jobId + ")) and " +
				  "pkey_seq_num is not null and pkey_seq_num > 0";
		st1 = conn.prepareStatement(fmtSql);
		rs = st1.executeQuery();
		
		while(rs.next()){
			long fmtAttrId = rs.getLong(1);
			long pkSeqNum = rs.getLong(2);
			returnMap.put(fmtAttrId + "", pkSeqNum + "");
		}
		
		if(rs != null) rs.close(); rs = null;
		st1.close();
		
		return returnMap;
	}

	/**
	 * check if the column is present in rowValues
	 * @param rowValues
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static boolean columnNotThere(HashMap<Long, String> rowValues, Long key) throws Exception{
		// Returns true when rowValues has no entry for the key.
		boolean returnValue = true;
		if(rowValues.keySet().contains(key)){
			returnValue = false;
		}
		return returnValue;
	}

	private static HashMap<String, String> getPKValues(HashMap<Long, String> rowValues, long repositoryId, long viewId, HashMap<String, Long> fileLayoutMappingHashMap, Connection conn) throws Exception{
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		long fmtAttrId = 0, attrId = 0;
		long pkSeqNum = 0;
		String expString = "";
		String value = "";
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		// Ordered by pkey_seq_num. The resulting map is keyed by that number as a string, so equal
		// sequence numbers overwrite each other.
		String sql = "select format_attr_id, attr_id, pkey_seq_num from b_format_attr " + withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
				  "and pkey_seq_num is not null and pkey_seq_num > 0 order by pkey_seq_num";
		PreparedStatement prepSt1 = conn.prepareStatement(sql);
		ResultSet rs = prepSt1.executeQuery();
		while(rs.next()){
			fmtAttrId = rs.getLong(1);
			attrId = rs.getLong(2);
			pkSeqNum = rs.getLong(3);
			value = "";
			// With a file layout, the column position comes from the "F_<attrId>" entry. A missing
			// entry throws inside the try, and the value stays "".
			if(fileLayoutMappingHashMap != null && fileLayoutMappingHashMap.size() > 0){
				try{
					int colIndex = fileLayoutMappingHashMap.get("F_" + attrId).intValue();
					
					value = rowValues.get((long)colIndex);
					value = substituteControlChars(value);
				}catch(Exception e){
					//the 'value' remains as empty string
				}
			}else{
				// Without a file layout, the row key is the text after the last '.' of the view
				// column expression, e.g. "T.12" gives 12. A non-numeric suffix is caught and the
				// value stays "".
				try{
					String qry = "select expression_string from b_view_column where view_id = " + viewId + " and format_attr_id = " + fmtAttrId;
					PreparedStatement p1 = conn.prepareStatement(qry);
					ResultSet rs1 = p1.executeQuery();
					while (rs1.next()) expString = rs1.getString(1);
					if(rs1 != null) rs1.close(); rs1 = null;
					p1.close();
					String expColumn = expString.substring(expString.lastIndexOf(".") + 1);
					value = rowValues.get(Long.valueOf(expColumn));
				}catch(Exception e){}
			}
			valuesMap.put(pkSeqNum + "", value);
		}
		
		if(rs != null) rs.close();
		prepSt1.close();
		
		// If attribute 1 is the only primary key, take the values of the master core columns instead
		if(valuesMap.size() == 1 && attrId == 1){
			sql = "select format_attr_id, attr_id, master_core_ind from b_format_attr " +  withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
				  "and master_core_ind is not null and master_core_ind > 0 and master_core_ind < 6 order by master_core_ind";
				  
			prepSt1 = conn.prepareStatement(sql);
			rs = prepSt1.executeQuery();
			
			while(rs.next()){
				fmtAttrId = rs.getLong(1);
				attrId = rs.getLong(2);
				pkSeqNum = rs.getLong(3);
				
				// Without a file layout, no master core values are collected and the single PK
				// value remains.
				if(fileLayoutMappingHashMap != null) {
					Long colIndex = fileLayoutMappingHashMap.get("F_" + attrId);
					value = rowValues.get(colIndex);
					value = substituteControlChars(value);
					valuesMap.put(pkSeqNum + "", value);
				}
				
			}
			if(rs != null) rs.close();
			prepSt1.close();
		}
		
		return valuesMap;
	}

	private boolean setStatementParametersUsingDataTypes(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap,
		HashMap<String, String> fileLayoutMappingDataTypeMap, HashMap<String, BformatAttr> formatAttrMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, EPIMInternalCatalogValidator validator, Session session)
		throws Exception {

		// A fresh ImportOptionsObj is used, so the scan flags are its defaults.
		ImportOptionsObj options = new ImportOptionsObj();
		return setStatementParametersUsingDataTypes(checkForTruncateError, rowValues, cols, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, formatAttrMap, st, rowNum, logFileWriter, jobId, conn, validator, options, session);
	}

	/**
	 * Fills the statement from the row using validation and typed binding. Nothing is truncated
	 * here, so the result is always false.
	 */
	private boolean setStatementParametersUsingDataTypes(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap, HashMap<String, BformatAttr> formatAttrMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, EPIMInternalCatalogValidator validator, ImportOptionsObj options, Session session)
		throws Exception {

		boolean truncated = false;
		// Always true here, so validation checks only the type.
		boolean checkTypeOnly = true;
		HashMap<String, String> errorList = new HashMap<String, String>();
		Iterator<BpltRmtTableColumn> colIter = cols.iterator();
		int idx = 1;

		RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

		while (colIter.hasNext()) {
			// The index is bumped before each use, so parameters are filled from position 2 onward
			// and position 1 is never set here. Every column in cols takes a position, even one
			// skipped for having no data type or no mapping. The statement's placeholders must
			// therefore follow the order of cols.
			idx++;
			BpltRmtTableColumn column = colIter.next();
			String dataType = column.getDataType();
			if (dataType != null && !dataType.equals("")) {
				String colName = column.getPhysicalName();

				// remove quotes from the physical col name
				colName = colName.replaceAll("\"", "");

				// formatAttrMap must hold every mapped column, or getFormatAttrId below throws.
				BformatAttr formatAttrObj = formatAttrMap.get(colName);

				Long mappingColIndex = fileLayoutMappingHashMap.get(colName);
				if (mappingColIndex != null) {

					// A column the row lacks is bound as "" rather than null.
					String value = rowValues.get(mappingColIndex);

					// test if the column is there in the row
					if (columnNotThere(rowValues, mappingColIndex)) {
						value = "";
					}

					HashMap<Long, String> invalidChars = new HashMap<Long, String>();
					HashMap<String, String> priKeys = new HashMap<String, String>();
					// Scanning always runs in this variant. priKeys stays empty, and row numbers
					// in messages are 1-based.
					String scannedValue = EPIMUtility.scanForInvalidChars(value, options.getShouldScanHtmlControlChars(), options.getShouldScanXmlInvalidChars(), invalidChars);
					if (invalidChars != null && invalidChars.size() > 0) {
						getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
						String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, column.getName(), value);
						writeLog(logFileWriter, errMsg);
					}
					value = scannedValue;

					String fmtAttrDataType = fileLayoutMappingDataTypeMap.get(colName);
					// fileLayoutMappingDataTypeMap must hold an entry for every mapped column,
					// because a missing one throws NullPointerException here, outside the try.
					if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
						try {
							value = formatDateValue(value, fmtAttrDataType, conn);
						} catch (Exception ex) {
							// A formatting failure is logged and the scanned value is bound as it
							// is.
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(column.getName()).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
						}
					}

					// now map the bfile column to fxx rmt table attrs
					String fName = new StringBuilder("F_").append(formatAttrObj.getFormatAttrId().intValue()).toString();

					// The attribute value is named F_ plus the format attribute id, e.g. F_12 for
					// id 12.
					CustomFormatAttrValue cfa = new CustomFormatAttrValue(fName, value);

					// do the attrValidation here too....
					Object obj = validator.validateAttrData(rowNum + 1, value, formatAttrObj, cfa, checkTypeOnly, session);

					// Binds the validated object rather than the raw string, using the attribute's
					// own data type and repeat separator.
					repositoryItemFacade.setStatementParam(st, obj, formatAttrObj.getDataType(), idx, formatAttrObj.getRepeatSeparator());

				}
			}
		}

		if (errorList.size() > 0) {
			writeToBSqlError(jobId, errorList, null, rowValues, fileLayoutMappingHashMap, logFileWriter, rowNum + 1);
		}

		return truncated;
	}

	private boolean setStatementParameters(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap, HashMap<String, String> fileLayoutMappingDataTypeMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> formatAttrMap)
		throws Exception {

		boolean truncated = false;
		HashMap<String, String> errorList = new HashMap<String, String>();
		Iterator<BpltRmtTableColumn> colIter = cols.iterator();
		int idx = 1;

		boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();
		boolean shouldFormatDate = options.getShouldFormatDate();
		boolean shouldScan = false;
		// Scanning is skipped entirely when both flags are off.
		if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
			shouldScan = true;
		}

		while (colIter.hasNext()) {
			// Same numbering as the data-typed variant. Position 1 is left alone, and each column
			// in cols, bound or not, takes the next position.
			idx++;
			BpltRmtTableColumn column = colIter.next();
			String dataType = column.getDataType();
			if (dataType != null && !dataType.equals("")) {
				String colName = column.getPhysicalName();

				// remove quotes from the physical col name
				colName = colName.replaceAll("\"", "");

				Long mappingColIndex = fileLayoutMappingHashMap.get(colName);
				if (mappingColIndex != null) {

					String value = rowValues.get(mappingColIndex);

					// test if the column is there in the row
					if (columnNotThere(rowValues, mappingColIndex)) {
						value = "";
					}

					String scannedValue = value;
					if (shouldScan) {
						HashMap<Long, String> invalidChars = new HashMap<Long, String>();
						HashMap<String, String> priKeys = new HashMap<String, String>();
						scannedValue = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
						if (invalidChars != null && invalidChars.size() > 0) {
							getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
							String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, column.getName(), value);
							writeLog(logFileWriter, errMsg);
						}
					}
					value = scannedValue;

					// check if too big for the column (max attr length 4000)
					if (checkForTruncateError && value != null && value.length() > 4000) {
						truncated = true;
						// Make a backup of the parameter
						String originalValue = value;
						// Truncate the value to 1995 characters and append " ..."
						value = new StringBuilder(value.substring(0, 1995)).append(" ...").toString();
						// Write log entry
						writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null))).append(idx).append(", Attribute Name: ").append(column.getName()).toString());
						// Keep a list of modified attributes
						errorList.put(colName, originalValue);
					}

					if (shouldFormatDate) {
						String fmtAttrDataType = fileLayoutMappingDataTypeMap.get(colName);
						// Needs an entry in fileLayoutMappingDataTypeMap for every mapped column
						// when date formatting is on.
						if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
							try {

								BformatAttr fa = formatAttrMap.get(colName);

								// With no format attribute for the column, the date is bound
								// unformatted.
								if (fa != null) {
									// Only non-repeatable date attributes (indicator null or 0)
									// are formatted, and pending work on conn is committed just
									// before each one. Repeatable date values are bound as
									// scanned.
									if (fa.getRepeatableInd() == null || fa.getRepeatableInd() == 0x0) {
										// not repeatable
										conn.commit();
										value = formatDateValue(value, fmtAttrDataType, conn);
									}
								}

							} catch (Exception ex) {
								// A formatting failure does not stop the row. It is logged with
								// the 1-based row number, and the value is bound unformatted.
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(column.getName()).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
							}
						}
					}

					st.setString(idx, value);
				}
			}
		}

		// Written once per row, after all parameters are set, with the untruncated originals.
		if (errorList.size() > 0) {
			writeToBSqlError(jobId, errorList, null, rowValues, fileLayoutMappingHashMap, logFileWriter, rowNum + 1);
		}

		// returns true if truncated attribute error, otherwise false
		return truncated;
	}

	// fills the parameters by attribute name and column position
	private boolean setStatementParameters(boolean checkForTruncateError, HashMap<String, Long> colNamePositionMap, HashMap<Long, String> rowValues, HashMap<String, String> autoSequenceMap, OrderedHashMap<String, String> attrNamesMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn,
		ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {

		boolean truncated = false;
		HashMap<String, String> errorList = new HashMap<String, String>();

		boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();
		boolean shouldFormatDate = options.getShouldFormatDate();
		boolean shouldScan = false;
		if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
			shouldScan = true;
		}

		Iterator<String> colIter = attrNamesMap.keySet().iterator();
		int idx = 1;
		while (colIter.hasNext()) {
			String physicalColName = colIter.next();
			String colName = attrNamesMap.get(physicalColName);

			boolean colIsPresent = isColPresent(colName, colNamePositionMap);

			if (colIsPresent) {
				// Here only columns found in colNamePositionMap take a position, starting at 2.
				// The placeholders must follow the order of attrNamesMap with absent columns left
				// out.
				idx++;

				// Fixed to VARCHAR, so the check below always passes and every value is bound as a
				// string.
				String dataType = "VARCHAR";

				if (colName.equals(DUMMY_COLUMN)) {
					// Bound as "NULL" plus the 1-based row number, e.g. "NULL5" for rowNum 4, with
					// no scanning, truncation or date formatting.
					String value = new StringBuilder("NULL").append(rowNum + 1).toString();
					st.setString(idx, value);
					continue;
				}

				if (dataType != null && !dataType.equals("")) {

					String value = "";

					// a missing or 0 column index means the column is not specified - the value stays ""
					Long colIndex = syncInConfigGetAttrColPos(colNamePositionMap, colName);

					// Column positions are 1-based, and 0 or null means the column is not in the
					// file.
					if (colIndex != null && colIndex > 0) {
						value = rowValues.get(colIndex);
						if (columnNotThere(rowValues, colIndex)) {
							value = "";
						}
					}

					String scannedValue = value;
					if (shouldScan) {
						HashMap<Long, String> invalidChars = new HashMap<Long, String>();
						HashMap<String, String> priKeys = new HashMap<String, String>();
						scannedValue = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
						if (invalidChars != null && invalidChars.size() > 0) {
							getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
							String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, colName, value);
							writeLog(logFileWriter, errMsg);
						}
					}
					value = scannedValue;

					// Runs after scanning and before the length check, so a blank auto-sequence
					// value becomes "NULL" plus the row and is then measured.
					value = adjustAutoSequence(value, physicalColName, rowNum + 1, autoSequenceMap);

					// check if too big for the column (max attr length 4000)
					if (checkForTruncateError && value != null && value.length() > 4000) {
						truncated = true;
						// Make a backup of the parameter
						String originalValue = value;
						// Truncate the value to 1995 characters and append " ..."
						value = new StringBuilder(value.substring(0, 1995)).append(" ...").toString();
						// Write log entry
						writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null))).append(idx).append(", Attribute Name: ").append(colName).toString());
						// Keep a list of modified attributes
						errorList.put(colName, originalValue);
					}

					if (shouldFormatDate) {

						BformatAttr fa = columnMap.get(colName);
						if (fa != null) {
							String fmtAttrDataType = fa.getDataType();
							if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
								try {

									if (fa != null) {
										// Non-repeatable only: pending work on conn is committed
										// before each date is formatted.
										if (fa.getRepeatableInd() == null || fa.getRepeatableInd() == 0x0) {
											// not repeatable
											conn.commit();
											value = formatDateValue(value, fmtAttrDataType, conn);
										}
									}

								} catch (Exception ex) {
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(colName).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
								}
							}
						}
					}

					st.setString(idx, value);
				}
			}
		}

		if (errorList.size() > 0) {
			// No layout mapping is passed because values here were located by attribute name.
			writeToBSqlError(jobId, errorList, null, rowValues, null, logFileWriter, rowNum + 1);
		}

		// returns true if truncated attribute error, otherwise false
		return truncated;
	}

	// truncates oversized values and executes the statement again
	private boolean fixDataTruncation(HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap, HashMap<String, String> fileLayoutMappingDataTypeMap, PreparedStatement st, long rowNum,
		PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> formatAttrMap) throws Exception {

		boolean truncatedData = false;

		try {

			// Refills every parameter with truncation on. The statement runs again only if some
			// value was cut. An SQLException is logged and reported as false, while other
			// exceptions propagate.
			truncatedData = setStatementParameters(true, rowValues, cols, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, st, rowNum, logFileWriter, jobId, conn, options, formatAttrMap);
			if (truncatedData) {
				// Run the SQL only if the attributes were truncated
				st.execute();
			}

		} catch (SQLException e) {
			truncatedData = false;
			writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dataTruncationError", null))).append(rowNum).append(", ERROR: ").append(e.getMessage()).toString());
		}
		return truncatedData;
	}

	// same, for parameters filled by attribute name
	private boolean fixDataTruncation(HashMap<Long, String> rowValues, HashMap<String, String> autoSequenceMap, HashMap<String, Long> colNamePositionMap, OrderedHashMap<String, String> attrNamesMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId,
		Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {

		boolean truncatedData = false;

		try {

			// Same as above, with parameters located by attribute name.
			truncatedData = setStatementParameters(true, colNamePositionMap, rowValues, autoSequenceMap, attrNamesMap, st, rowNum, logFileWriter, jobId, conn, options, columnMap);
			if (truncatedData) {
				// Run the SQL only if the attributes were truncated
				st.execute();
			}

		} catch (SQLException e) {
			truncatedData = false;
			writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dataTruncationError", null))).append(rowNum).append(", ERROR: ").append(e.getMessage()).toString());
		}
		return truncatedData;
	}

	/**
	 * A blank value becomes "NULL" plus rowNum when colName is an auto-sequence column. It also
	 * does so when colName minus its first three characters is in priKeyJoinToAutoGenList, which
	 * requires colName to be at least three characters long.
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap, ArrayList<String> priKeyJoinToAutoGenList) throws Exception {

		String retValue = value;
		if (autoSequenceMap.containsKey(colName)) {
			// if value is blank, assign null + line#
			if (retValue == null || retValue.length() == 0) {
				retValue = new StringBuilder("NULL").append(rowNum).toString();
			}
		} else {
			if (retValue == null || retValue.length() == 0) {
				// check if the column belongs to priKeyJoinToAutoGenList
				if (priKeyJoinToAutoGenList != null && priKeyJoinToAutoGenList.size() > 0) {
					String justFname = colName.substring(3);
					if (priKeyJoinToAutoGenList.contains(justFname)) {
						retValue = new StringBuilder("NULL").append(rowNum).toString();
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * If the passed in column is in the autoSequenceMap then it is used to adjust the value of the sequence column. Adjusting is done to avoid having null values in the sequence column.
	 * 
	 * @param value
	 * @param colName
	 * @param rowNum
	 * @param autoSequenceMap
	 * @return The adjusted value
	 * @throws Exception
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap) throws Exception {

		String retValue = value;
		// rowNum is used as passed. Callers here pass the 1-based row, so a blank at row index 0
		// becomes "NULL1".
		if (autoSequenceMap.containsKey(colName)) {
			// if value is blank, assign null + line#
			if (retValue == null || retValue.length() == 0) {
				retValue = new StringBuilder("NULL").append(rowNum).toString();
			}
		}
		return retValue;
	}

	/**
	 * Same rule for a single auto-sequence column name. A null name leaves every value unchanged.
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, String autoSequenceFname) throws Exception {

		String retValue = value;
		if (autoSequenceFname != null) {
			if (autoSequenceFname.equals(colName)) {
				// if value is blank, assign null + line#
				if (retValue == null || retValue.length() == 0) {
					retValue = new StringBuilder("NULL").append(rowNum).toString();
				}
			}
		}
		return retValue;
	}

	/**
	 * Escapes the five XML special characters, e.g. a<b becomes a&lt;b. An existing entity is
	 * escaped again, so &amp; becomes &amp;amp;. Null returns null.
	 */
	private static String substituteControlChars(String s) {
		StringBuffer sb = new StringBuffer();

		if (s == null)
			return null;

		for (int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);

			switch (c) {
				case '\'':
					sb.append("&apos;");
					break;
				case '\"':
					sb.append("&quot;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '&':
					sb.append("&amp;");
					break;

				default:
					sb.append(c);
					break;
			}
		}

		return sb.toString();
	}

	// reads the cell values of an xlsx (excel2007) row, keyed by column number starting at 1
	public HashMap<Long, String> getExcel2007FileRowValues(XSSFRow curRow, BfileDefinition fileDef, boolean ignoreWhiteSpace, int numHeaderCols) throws Exception {
		getLogger().log(Level.FINE, new StringBuilder("Enter  fileDef: ").append(fileDef.getName()).toString());
		HashMap<Long, String> rowValues = new HashMap<Long, String>();

		// POI counts columns from 0, the row values are keyed from 1
		int col = 1;
		XSSFCell curCell = null;
		String celVal = null;
		// Keys count from 1 at the row's first cell, not at column A, and each missing cell in the
		// range is stored as null.
		for (int cellNum = curRow.getFirstCellNum(); cellNum <= curRow.getLastCellNum(); cellNum++) {
			curCell = curRow.getCell(cellNum);
			celVal = null;
			if (curCell != null) {
				celVal = ExcelxUtils.getCellRawDataStringValue(curCell);
			}

			rowValues.put((long) col, celVal);
			col++;
		}
		/*
		 * when the header has more columns than this row, fill the remaining values with ""
		 */
		if (numHeaderCols > curRow.getLastCellNum()) {
			// fill with ""
			for (int j = curRow.getLastCellNum(); j < numHeaderCols; j++) {
				// Example: lastCellNum 3 and 5 header columns set keys 4 and 5 to "", replacing
				// anything the loop stored under key 4.
				rowValues.put((long) j + 1, "");
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return rowValues;
	}

	/**
	 * fileDef may be null, which means a comma delimiter and a double-quote qualifier.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, String> getFileRowValues(String sInputLine, BfileDefinition fileDef, boolean ignoreWhiteSpace, int numHeaderCols) throws Exception {
		getLogger().log(Level.FINE, "Enter - sInputLine: " + sInputLine);
		if (fileDef != null)
			getLogger().log(Level.FINE,"    fileDef: " + fileDef.getName());
		HashMap<Long, String> rowValues = new HashMap<Long, String>();
		int col = 1;
		String delimiter = "Comma";
		if (fileDef != null)
			delimiter = fileDef.getFieldDelimiter();
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		if (delimiter == null || delimiter.equals("") || delimiter.equals("Comma"))
			delimiter = COMMA;
		String escapeTextQualifier = QUOTE;
		if (fileDef != null)
			escapeTextQualifier = fileDef.getTextQualifier();
		if (escapeTextQualifier == null || escapeTextQualifier.equals(""))
			escapeTextQualifier = "\"";
		// Each character of the delimiter string is a delimiter and is returned as its own token.
		// Only "Comma", empty or null become a comma.
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;
			// A delimiter at the start of the line or after another delimiter is an empty field
			// stored as null. After a value it only separates. ",a,,b" gives null, a, null, b, and
			// a trailing delimiter adds no field.
			if (token.equals(delimiter)) {
				if ((lastToken.equals("")) || (lastToken.equals(delimiter))) {
					value = null;
				} else
					validToken = false;
			} else {
				if (token.trim().indexOf(escapeTextQualifier) >= 0)
					value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
				else
					value = token;
			}
			if (validToken) {
				if (ignoreWhiteSpace && value!=null)
					value = value.trim();
				rowValues.put(Long.valueOf(col), value);
				col++;
			}
		}
		
		//if the line being parsed doesn't have all the columns that are defined for the header, add blank fields.
		if (numHeaderCols > rowValues.size()){
			for (int j = rowValues.size(); j < numHeaderCols; j++){
				rowValues.put(Long.valueOf(j + 1), "");
			}
		}
		
		getLogger().log(Level.FINE, "Exit");
		return rowValues;
	}

	/**
	 * With duplicate values the surviving key depends on HashMap order. A null map gives an empty
	 * map.
	 */
	private HashMap<String, Long> getFileRowValuesReversed(HashMap<Long, String> map) throws Exception {
		HashMap<String, Long> retMap = new HashMap<String, Long>();
		if (map != null) {
			Iterator<Long> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String val = map.get(key);
				retMap.put(val, key);
			}
			return retMap;
		} else {
			return retMap;
		}
	}

	/**
	 * Maps upper-cased names to 1-based positions, and fileDef must be non-null. Empty fields use
	 * a position but are not stored, so "Id,,Name" gives ID=1 and NAME=3.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap<String, Long> getFileRowValuesReversed(String sInputLine, BfileDefinition fileDef, boolean ignoreWhiteSpace) throws Exception {
		getLogger().log(Level.FINE,"Enter - sInputLine: " + sInputLine + " fileDef: " + fileDef.getName());
		HashMap<String, Long> rowValues = new HashMap<String, Long>();
		int col = 1;
		String delimiter = fileDef.getFieldDelimiter();
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		if (delimiter == null || delimiter.equals("") || delimiter.equals("Comma"))
			delimiter = COMMA;
		String escapeTextQualifier = fileDef.getTextQualifier();
		if (escapeTextQualifier == null || escapeTextQualifier.equals(""))
			escapeTextQualifier = "\"";
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;
			if (token.equals(delimiter)) {
				if ((lastToken.equals("")) || (lastToken.equals(delimiter))) {
					value = null;
				} else
					validToken = false;
			} else {
				if (token.trim().indexOf(escapeTextQualifier) >= 0)
					value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
				else
					value = token;
			}
			if (validToken) {
				if (ignoreWhiteSpace && value!=null)
					value = value.trim();
				if(value!=null)
					rowValues.put(value.toUpperCase(), Long.valueOf(col));
				col++;
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return rowValues;
	}

	private String removeEscapeChars(String token, String escapeTextQualifier, String delimiter, StringTokenizer st) throws Exception {
		String retString = token;
		boolean moreTokens = false;
		getLogger().log(Level.FINE,"Enter - token: " + token + " escapeTextQualifier: " + escapeTextQualifier + " delimiter: " + delimiter + " st: " + st);
		int numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token.trim(), escapeTextQualifier);
		int numEndingEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
		if ((token.trim().length() > 1)&&(token.trim().endsWith(escapeTextQualifier))) {
			// Two trailing qualifiers after an opening one are an escaped qualifier, not a close.
			// The opener is dropped and reading continues.
			if ((numBeginningEscapes == 1 || numBeginningEscapes == 3) && numEndingEscapes == 2) {
				retString = token.substring(1, token.length());
				moreTokens = true;
			} else {
				moreTokens = false;
			}
		} else {
			// An odd leading run opens a field that contains the delimiter. Zero, two, or more
			// than three leading qualifiers leave the token whole.
			if (numBeginningEscapes == 0 || numBeginningEscapes == 2) {
				retString = token.substring(0, token.length());
				moreTokens = false;
			} else if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
				retString = token.substring((token.indexOf(escapeTextQualifier) + 1), token.length());
				moreTokens = true;
			}
		}
		// Reads further tokens, delimiters included, until one ends in a qualifier run other than
		// two. A run of two is an escaped qualifier, so only its last character is dropped and
		// reading continues. For 1,"a,b",2 this yields a,b.
		while (st.hasMoreTokens() && moreTokens) {
			token = st.nextToken();
			int numEndEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
			if (token.trim().endsWith(escapeTextQualifier)) {
				if (numEndEscapes != 2) {
					moreTokens = false;
					retString += token.substring(0, token.lastIndexOf(escapeTextQualifier));
				} else {
					retString += token.substring(0, token.lastIndexOf(escapeTextQualifier));
				}
			} else {
				retString += token;
			}
		}
		String escString = removeEscapedTextQualifiers(retString, escapeTextQualifier);
		getLogger().log(Level.FINE,"Exit: returnString = " + escString);
		return escString;
	}

	/**
	 * Strips one enclosing pair, then collapses doubled qualifiers, so "say ""hi""" becomes say
	 * "hi".
	 */
	private static String removeEscapedTextQualifiers(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		if (token.length() > 1) {
			Character firstChar = new Character(token.charAt(0));
			Character lastChar = new Character(token.charAt(token.length() - 1));
			if (firstChar.toString().equals(escapeTextQualifier) && lastChar.toString().equals(escapeTextQualifier)) {
				token = token.substring(1, token.length() - 1);
			}
		}
		boolean escapeAlreadyFound = false;
		String escString = "";
		for (int index = 0; index < token.length(); index++) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				if (escapeAlreadyFound) {
					escapeAlreadyFound = false;
				} else {
					escString += c.toString();
					escapeAlreadyFound = true;
				}
			} else {
				escString += c.toString();
				escapeAlreadyFound = false;
			}
		}
		return escString;
	}

	/**
	 * The first character is never counted, so a"" gives 2 and "" gives 1. Only a one-character
	 * qualifier can match here.
	 */
	private static int numberOfEndingEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		int index = token.length() - 1;
		boolean done = false;
		int quoteCount = 0;
		while (index > 0 && !done) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index--;
		}
		return quoteCount;
	}

	private static int numberOfBeginningEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		boolean done = false;
		int quoteCount = 0;
		int index = 0;
		while (index < token.length() && !done) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index++;
		}
		return quoteCount;
	}

	private void fillTable(Bsession bsession, Connection con, Session session, BrmtDsn dsn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired,
			int versionNum, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, Bview view, SyncInViewInfo sivi) throws Exception {
		getLogger().log(Level.FINE, "Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());
		// Only non-file DSNs clear the temp table first, when DeleteAfterSyncInd is 1, and on that
		// path view must be non-null.
		if ("File".equals(dsn.getDsnTypeCode()) ) 
			fillTableFromFileNew(bsession, dsn, session, tab, cols, jobId, itemSyncRequired, versionNum, numberOfItems, logFileWriter, importFileName, importOptions, view, sivi);
		else { 		
			if(view.getDeleteAfterSyncInd()!=null && view.getDeleteAfterSyncInd().intValue()==1)
				cleanPltTmpTable(tab, versionNum);
			fillTableFromDBTable(con, session, tab, cols, jobId, itemSyncRequired, versionNum, numberOfItems, logFileWriter, view.getWhereClause(), importOptions, dsn); 
		}//else
		getLogger().log(Level.FINE,"Exit");
	}

	@SuppressWarnings("unused")
	private static boolean damMasterSourceDSN(BrmtDsn dsn) throws Exception  {
		if (dsn != null && dsn.getName() != null && dsn.getName().equalsIgnoreCase("DAM_MASTER"))
			return true;
		else
			return false;
	}

	private void doChunks(int blockSize, long csId, long startIdVal, PreparedStatement updateSt, PreparedStatement repeatSt, Connection conn) throws Exception {
		ResultSet rs = null;
		long idVal = startIdVal;
		try {
			boolean done = false;
			rs = null;
			// Each pass updates ids in [idVal, idVal + blockSize) and commits, then jumps to the
			// next existing id, so gaps cost no empty passes. A failure leaves earlier chunks
			// committed.
			while (done == false) {
				updateSt.setLong(1, csId);
				updateSt.setLong(2, idVal);
				updateSt.setLong(3, idVal + blockSize);
				updateSt.execute();
				conn.commit();
				repeatSt.setLong(1, csId);
				repeatSt.setLong(2, idVal + blockSize);
				rs = repeatSt.executeQuery();
				if (rs.next()) {
					idVal = rs.getLong(1);
					// MIN over no rows is NULL, which getLong reads as 0 and which ends the loop.
					// A real id of 0 would end it too.
					if (idVal == 0) {
						done = true;
					}
					rs.close();
				} else
					done = true;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	private void updateCodeSetTableWithExistingCSDs(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj options) throws Exception {
		getLogger().log(Level.FINE, "Enter - codeSet: " + options.getCodeSetId());
		PreparedStatement updateSt = null;
		PreparedStatement repeatSt = null;
		ResultSet rs = null;
		int blockSize=10000;
		try {
			String withNoLock="";
			if(DataAccessHelper.isSQLServer){
				withNoLock = "WITH (NOLOCK)";
			}
			String sql = "UPDATE " + options.getDbTableName() + " SET Existing_CSD_Id = csd.code_set_detail_id " + "FROM B_CODE_SET_DETAIL csd WHERE csd.CODE = " + options.getDbTableName()
					+ ".CODE and csd.CODE_SET_ID = ? " + " and (csd.code_set_detail_id>=? and csd.code_set_detail_id<?) ";
			String beginSql = "Select MIN(code_set_detail_id) FROM B_CODE_SET_DETAIL " +withNoLock+ " WHERE code_set_id = ?";
			String repeatSql = "Select MIN(code_set_detail_id) FROM B_CODE_SET_DETAIL " +withNoLock+ " WHERE code_set_id = ? and code_set_detail_id >= ?";
			repeatSt = conn.prepareStatement(beginSql);
			repeatSt.setLong(1, options.getCodeSetId());
			rs = repeatSt.executeQuery();
			// MIN always returns a row. With no details, startId is 0 and one empty update runs
			// before the loop ends.
			rs.next();
			long startId = rs.getLong(1);
			rs.close();
			repeatSt.close();
			repeatSt = conn.prepareStatement(repeatSql);
			updateSt = conn.prepareStatement(sql);
			doChunks(blockSize, options.getCodeSetId(), startId, updateSt, repeatSt, conn);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
			if (updateSt != null) {
				try {
					updateSt.close();
				} catch (Exception e1) {
				}
			}
			if (repeatSt != null) {
				try {
					repeatSt.close();
				} catch (Exception e1) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	private void updateCodeSetTableWithDeletedCSDs(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj options) throws Exception {
		getLogger().log(Level.FINE, "Enter - codeSet: " + options.getCodeSetId());
		PreparedStatement updateSt = null;
		PreparedStatement repeatSt = null;
		ResultSet rs = null;
		try {
			// Adds each detail whose CODE is absent from the import table, flagged for deletion. A
			// NULL CODE in the import table makes NOT IN match nothing.
			String sql = "INSERT into " + options.getDbTableName() + " (code,[parent code], Existing_CSD_Id, Delete_This_Flag) " + "SELECT code,parent_code,code_set_detail_id, 1 FROM B_CODE_SET_DETAIL WHERE CODE_SET_ID=? and CODE not in ( "
					+ "SELECT CODE from " + options.getDbTableName() + " ) ";
			if (DataAccessHelper.isPostgreSQL) sql = sql.replace("[parent code]", "\"parent code\"");

			updateSt = conn.prepareStatement(sql);
			updateSt.setLong(1, options.getCodeSetId());
			updateSt.execute();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
			if (updateSt != null) {
				try {
					updateSt.close();
				} catch (Exception e1) {
				}
			}
			if (repeatSt != null) {
				try {
					repeatSt.close();
				} catch (Exception e1) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	 private void fillCodeSetTable(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj codeSetOptions ) throws Exception{
		    getLogger().log(Level.FINE, "Enter - codeSet: " + codeSetOptions.getCodeSetId() );
		    int rowsInserted = 0;
		    int totalRowsInserted = 0;    
		    PreparedStatement  st = null;
		    PreparedStatement  st3 = null;
		    BufferedReader bufferedReader = null;
			BufferedInputStream buffIn = null;
			FileInputStream fin = null;
		    int numColumnsInHeader = 0;
		    
		   try{ 
			   //if we can't open the file, quit
				fin = new FileInputStream(codeSetOptions.getImportFileName());
				buffIn = new BufferedInputStream(fin);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(buffIn,codeSetOptions.getEncodingOption()));  
		        
		        //get the file length to store as total items in B_JOB_HISTORY
		        long fileLength = 0;
		        File f = new File(codeSetOptions.getImportFileName());
		        if( f != null ) {
		        	fileLength = f.length();
		        }
		        
		        // TOTAL_ITEMS holds the file size in bytes, not a row count. processing_count is
		        // later filled with bytes read, so the two share one unit.
		        st3 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS="+fileLength+" where job_id="+jobId.intValue());
		        st3.execute();
		        conn.commit();
		        st3.close();
		          
		        //construct a dummy fileDef so that we can borrow code from the normal sync in
		        BfileDefinition dummyFileDef = new BfileDefinition();
		        
		        String delimiter = codeSetOptions.getDelimiter();
		        // An empty or null delimiter falls back to a comma. The text qualifier is always a
		        // double quote.
		        if( delimiter == null || delimiter.equals("")) {delimiter = COMMA;}
		        dummyFileDef.setFieldDelimiter(delimiter);
		        
		        dummyFileDef.setTextQualifier(QUOTE);
		        dummyFileDef.setName("dummyFileDef");
		        
		        //construct a map of col names to positions
		        String sInputLine = bufferedReader.readLine();
		        //parse the col names
		        HashMap<Long, String> colNamePositionMap = getFileRowValues(sInputLine, dummyFileDef, false, -1);
		        HashMap<String,Long> colNameAtPositionMap = new HashMap<String,Long>();
		        numColumnsInHeader = colNamePositionMap.size();
		        	
		        //convert the colNamePositionMap to a map of colNames to positions
		        HashMap<String, String> actualColToDetailCodeTableColNameMap = codeSetOptions.getActualColToDetailCodeTableColNameMap();
		        HashMap<String, String> pltColToDetailCodeTableColNameMap = codeSetOptions.getPltColToDetailCodeTableColNameMap();
		    		   	
		        String detailColName = "";
		        if( numColumnsInHeader > 0 ) {
		        	Iterator<Long> iter = colNamePositionMap.keySet().iterator();
		        	while( iter.hasNext() ) {
		        		Long pos = iter.next();
		        		String colName = colNamePositionMap.get(pos);
		        		colNameAtPositionMap.put(colName, pos);
		        		// The header text is matched exactly as spelled here, ignoring case. Its
		        		// position is also registered as "Is_Nav Ind" and "isNavInd", so those
		        		// table columns read this file column.
		        		if( colName.equalsIgnoreCase("Allow Assignmnet"))
		        		{
		        			codeSetOptions.setAllowAssignmentIndHerder(true);
		        			colNameAtPositionMap.put("Is_Nav Ind", pos);
		        			colNameAtPositionMap.put("isNavInd", pos);
		        		}
		        			
		        		// Only header columns that have an entry in the PLT map are copied into
		        		// the actual-column map. Other header columns are still kept for position
		        		// lookup.
		        		detailColName = pltColToDetailCodeTableColNameMap.get(colName);
		        			
		        		if (detailColName != null) {
		        			actualColToDetailCodeTableColNameMap.put(colName, detailColName);
		        		}
		        				
		        	}
		        }

		       codeSetOptions.setBatchSqlQueryInfo();
	    	
			    //now loop over the columns in the PLT table and build an prepared sql stmt for importing the data
				String tableName = codeSetOptions.getDbTableName();
				String colNames = "";
				String colValues = "";
				
				HashMap<Long, String> tableColNameMap = codeSetOptions.getTableColNameMap();
				HashMap<Long, String> tableColDataTypeMap = codeSetOptions.getTableColDataTypeMap();
				// Keys of tableColNameMap must run from 1 to size with no gaps. The same index i
				// is used as the placeholder index when binding. Three columns give "([A],[B],[C])
				// VALUES (?,?,?)".
				for( int i=1; i <= tableColNameMap.size(); i++ ) {
					String aCol = tableColNameMap.get(new Long(i));
					if( i > 1 ) {
						colNames = colNames+",";
						colValues = colValues+",";
					}
					colNames = colNames + addBrackets(aCol);
					colValues = colValues + "?";
				}// end for columns
				String sql = "INSERT INTO " + tableName + " (" + colNames + ") VALUES (" + colValues + ")";
				 
				st = conn.prepareStatement(sql);
		        
				//get the first data line after the header
		        sInputLine = bufferedReader.readLine();
		        int row = 1;
		        if( sInputLine != null) 
		        {
		        	
		        	  //
					//Data Inserts    
					//
				    JobsFacade.getInstance().checkAbortStatus(jobId);
				    
				    int numRows = 0;
				    int rowsProcessed = 0;
				    
				    st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
						
					// A missing or non-numeric setting throws here, before any row is inserted.
					// With 0, numRows never matches, so progress is never written, and each row
					// commits on its own.
					int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				    int accumulatedProcessedSize = 0;	// this is used to count how many bytes total are processed from the input file
				   
				    while( sInputLine != null ) {
				    	numRows++;
				    	
				    	//increment the processed size count by the size of the line
				    	accumulatedProcessedSize += sInputLine.getBytes().length;
						
				    	// Progress and the abort check run once per numRowsPerCommit lines read,
				    	// blank lines included. With 500, they run after lines 500, 1000, and so
				    	// on.
				    	if(numRows == numRowsPerCommit) {
				    		rowsProcessed += numRows;
				 	   		numRows = 0;
				 		   
				 	   		JobsFacade.getInstance().checkAbortStatus(jobId);
				 		   
				 	   		//update the processed byte count
				 	   		st3.setLong(1, accumulatedProcessedSize );
				 	   		st3.setLong(2, jobId );
				 	   		st3.execute();
				 	   		conn.commit();
						}
				    
						HashMap<Long, String> rowValues;
						rowValues = getFileRowValues(sInputLine, dummyFileDef, false, numColumnsInHeader );
						        				
				    	boolean insertRow = true;
				    	// Empty lines are parsed but never inserted, and they do not advance row.
				    	if( (sInputLine == null) || (sInputLine.length() == 0) ) {
				 	    	 	insertRow = false;
				    	}
				    	
				    	if( insertRow) 
				    	{
				    		//now loop through all the fields in this row and substitute the data into the matching 
				    		//columns in the sql prepared stmt
				    		try 
				    		{
				    			for (int i = 1; i <= tableColNameMap.size(); i++) 
				    			{
				    				String thisColName = tableColNameMap.get(new Long(i));
				    				String thisDataType = tableColDataTypeMap.get(new Long(i));
				    				// NVARCHAR is tested first. The "INT" substring test then also
				    				// matches BIGINT, SMALLINT and TINYINT.
				    				if( thisDataType.startsWith("NVARCHAR"))
				    				{
				    					String value = getCodeSetFileValueStr(thisColName, rowValues, colNamePositionMap, colNameAtPositionMap);
				    					st.setString(i, value);
				    				}else if(thisDataType.contains("INT")) {
				    					int value = getCodeSetFileValueInt(thisColName, rowValues, colNamePositionMap, colNameAtPositionMap);
				    					st.setInt(i, value);
				    				}
				    			}
				    			st.execute();
				    			rowsInserted++;
				    			totalRowsInserted++;
			    				if( rowsInserted >= numRowsPerCommit ) 
			    				{
			    					conn.commit();
			    					rowsInserted = 0;
			    				}
			    				
			    			} catch (SQLException e ) {
				    			writeLog( logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession ) + totalRowsInserted );
				    			writeLog( logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession ) + e.getMessage() );
				    		}
				    		row++;
				    	}// end if not empty line
				 	  
				    	//get next line from input file...
				    	sInputLine = bufferedReader.readLine();
				    } // end while file
				    bufferedReader.close();
				    st.close();		
	    		}
	    		        		
	    	} catch(Exception e) {
		       // The reader is closed before the rethrow. The finally block closes everything
		       // again and ignores any close errors.
		       if( bufferedReader != null ) {
				  bufferedReader.close();}
		       throw e;
	    	}finally {
	    	   if( st != null ) { try {st.close();} catch( Exception e) {}}
    		   if (st3 != null ) { try {st3.close();} catch( Exception e) {}}
	    	   if( bufferedReader != null ) { try {bufferedReader.close();} catch( Exception e) {}}
	    	   if( buffIn != null ) { try {buffIn.close();} catch( Exception e) {}}
	    	   if( fin != null ) { try {fin.close();} catch( Exception e) {}}
	      	} 
	    	getLogger().log(Level.FINE, "Exit");
	 }

	 /**
	  * removes all brackets ("[" or "]") from the ascii string passed in
	  * @param text -
	  * @return - text with the brackets stripped out of it
	  */
	 private String stripBrackets(final  String text){
		 String retStr = text;
		 if( retStr != null ) {
			 // Every bracket is removed, not just those at the ends, so "[a]b]" becomes "ab". Null
			 // is returned unchanged.
			 retStr = retStr.replace("[", "");
			 retStr = retStr.replace("]", "");
		 }
		 return retStr;
		 
	 }

	 private String getCodeSetFileValueStr( String thisColName, HashMap<Long, String> rowValues, HashMap<Long, String> colNamePositionMap, HashMap<String,Long> colNameAtPositionMap ) throws Exception {
		 String retValue = "";
		 // A table column with no matching header column yields "" here and 0 from
		 // getCodeSetFileValueInt.
		 Long colPos = colNameAtPositionMap.get(stripBrackets(thisColName));
		 if( colPos != null ) {
			 retValue = rowValues.get(colPos);
		 }
		 return retValue;
	 }

	 private int getCodeSetFileValueInt( String thisColName, HashMap<Long, String> rowValues, HashMap<Long, String> colNamePositionMap, HashMap<String,Long> colNameAtPositionMap ) throws Exception {
		 int retValue = 0;
		 Long colPos = colNameAtPositionMap.get(stripBrackets(thisColName));
		 if( colPos != null ) {
			 String strValue = rowValues.get(colPos);
			 try {
				 // The value is parsed as a long and then truncated to int, so out-of-range values
				 // wrap. For example, 4294967297 becomes 1.
				 Long aLongValue = new Long(strValue);
				 retValue = aLongValue.intValue();
			 }catch(Exception e) {
				 //we get here when we are trying to convert a string to an int, so handle the custom cases
				 if( thisColName.equalsIgnoreCase("Is Active") ) {
					 if( strValue.equalsIgnoreCase("active")) {
						 retValue = 1;
					 }else if( strValue.equalsIgnoreCase("inactive")) {
						 retValue = 0;
					 }else {
						 retValue = 2; //this is the special UNKNOWN case
					 }
				 }
			 }
		 }
		 return retValue;
	 }

	 private String addBrackets(final String text){
		 String retStr = text;
		 if( text != null && DataAccessHelper.isPostgreSQL ) {
			 // PostgreSQL quotes with double quotes; the lower-case name is the one its unquoted names fold to.
			 retStr = "\"" + text.toLowerCase() + "\"";
		 } else if( text != null ) {
			 // Wraps the name as a bracket-quoted identifier. Null is returned unchanged.
			 retStr = "["+retStr + "]";
		 }
		 return retStr;
		 
	 }

	private void deleteDamMasterSourceData(BrmtDsn dsn, String tableName, Connection conn) throws Exception 
	 {
		PreparedStatement st = null;
		 
		 //delete the B_DAM_MASTER_SOURCE rows whose filepath appears in the given table
		 try{
			 getLogger().log(Level.FINE, "Enter" );
			 
			//use an INNER JOIN instead of a subquery
			String sql = "delete dms from b_dam_master_source dms INNER JOIN " + tableName + " plt ON dms.filepath = plt.filepath";
			st = conn.prepareStatement(sql);
			st.execute();
		} catch (SQLException e ) {
			// SQL errors are logged only at FINE and not rethrown. The commit in finally runs
			// whether or not the delete succeeded.
			getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage() );
		}finally {
			conn.commit();
			if( st != null ) { try {st.close();} catch( Exception e) {}}
		} 		 
		 getLogger().log(Level.FINE, "Exit" );
	 }

	 /*
	  * Alters the columns of the PLT table to the data types of the mapped format attributes
	  * and adds an ITEM_ID column.
	  */
	 private void alterPLTDataTypes(BpltRmtTable tab, HashMap<String, BformatAttr> formatAttrMap, Bsession bsession, Connection conn ) throws Exception {
		 
		 getLogger().log(Level.FINE, "Enter -  tab: " + tab.getName() );
	
		 PreparedStatement st = null;
			
		 try
		 {	
			 // PostgreSQL folds unquoted names to lower case, so column keys are double-quoted
			 // there to keep their case. PostgreSQL also requires the word "type" before the new
			 // type.
			 String quote = "";
			 if( DataAccessHelper.isPostgreSQL ) {
				 quote = "\"";
			 }
			 
			 if (formatAttrMap != null)
			 {
				 RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				 Iterator<String> iter = formatAttrMap.keySet().iterator();
				 while (iter.hasNext())
				 {
					 String key = iter.next();
						 
					 BformatAttr bfa = formatAttrMap.get(key);
					 String dataTypeSql = repositoryFacade.constructColumnSql(bfa, 4000, bsession);
					 //remove name from beginning of string
					 int spacePos = dataTypeSql.indexOf(" ");
					 dataTypeSql = dataTypeSql.substring(spacePos);
					 
					 String sql = "ALTER TABLE " + tab.getPhysicalName() + " ALTER COLUMN "  + quote + key + quote;
					 if( DataAccessHelper.isPostgreSQL ) {
						 sql = sql + " type ";
					 }
					 
					sql = sql + dataTypeSql;
					// PostgreSQL has no implicit cast from text to bigint, so BIGINT targets need
					// an explicit USING conversion. Other types rely on the database's own cast.
					if( DataAccessHelper.isPostgreSQL && (dataTypeSql.trim().equalsIgnoreCase("BIGINT")) ) {
						sql = sql + " USING " + quote + key + quote+"::"+dataTypeSql;
					}
					
					st = conn.prepareStatement(sql);
					st.execute();
					st.close();
				}
		    }

			// This runs after every type change. On a table that already has ITEM_ID, this
			// statement throws.
			String sql = "ALTER TABLE " + tab.getPhysicalName() + " ADD ITEM_ID BIGINT";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
				
		 }catch (Exception e) {
				throw e;
		 } finally {
			 if(st != null) {try{st.close();}catch(Exception e){}}
		 }
		
	}

	 private void fillTableForSavedSetImport(Bsession bsession, Connection con, Session session, BrmtDsn dsn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, Bview view, SyncInViewInfo sivi )throws Exception
	 {
		 getLogger().log(Level.FINE, "Enter - dsn: " + dsn.getName() + " tab: " + tab.getName() );
		 String tableName = tab.getPhysicalName();
		 
		 PreparedStatement  prepSt1 = null;
		 PreparedStatement st1 = null;
		 PreparedStatement st = null;
		 PreparedStatement siroStmt = null;
		 CustomDbConnection  customConnection = null;
		 
		 try{	
			 	 BfileDefinition fileDef =  getFileDefinition( dsn.getBfileDefinition().getFileDefinitionId(), bsession );
			 	 
			 	 //use a separate connection for the import
			 	 customConnection = new CustomDbConnection();
				 Connection conn = customConnection.getConnection();
				
				 
				 // The total is reset to 0 and the status is moved to the read stage, and both are
				 // committed before any file is opened.
				 prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=0, STATUS = " + 
						 EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id="+jobId.intValue());
			
				 prepSt1.execute();
				 conn.commit();
				 prepSt1.close();
				 
				 if( DataAccessHelper.isPostgreSQL ) {
					 // Table names are lower-cased on PostgreSQL to match how it stores unquoted
					 // names.
					 tableName = tableName.toLowerCase();
				 }
				 
				 String colNms = getColNames("LOCAL", cols);
				 
				 String insertSQL = "INSERT INTO "+ tableName+" (";
				 //for sql server
				 if( DataAccessHelper.isSQLServer) {
					 // Double quotes are stripped from the column list on SQL Server.
					 colNms = colNms.replaceAll("\"", "");
				 }
				 // The first "?" plus one more for each column with a non-empty data type must
				 // equal the number of names from getColNames. For example, three typed columns
				 // and one untyped column give four placeholders.
				 insertSQL = insertSQL + colNms + ") VALUES (?";
				 
				 //get count of cols that will have values
				 Iterator<BpltRmtTableColumn> colIter = cols.iterator();
				
				 while( colIter.hasNext() ) {
					 BpltRmtTableColumn column = colIter.next();
					 
					 if( (column.getDataType() != null) && (!column.getDataType().equals("")) ) {
						insertSQL = insertSQL + ",?";	 
					 } 
				 }
					
				 insertSQL = insertSQL + ")";
				 st = conn.prepareStatement(insertSQL);
				 
				 String fullFileName ="";
				 if (importFileName == null)
				 {
					// When importFileName is given, it overrides both directories. Otherwise "0"
					// selects the upload directory and any other value selects the copy directory.
					if (dsn.getServerFileInd().toString().equals("0"))
					{
						String dir = envMgr.getConfig("dsn.file.base.directory.upload");
						fullFileName = dir + "/" + dsn.getFileName();
					}
					else
					{
						String dir = envMgr.getConfig("dsn.file.base.directory.copy");
						fullFileName = dir + "/"  + dsn.getFileName();
					}
					
				 }
				 else
				 {
					fullFileName = importFileName; 
				 }
				
				//First get all the file layout mapping for the file associated with this DSN.		
				 Set<BfileLayoutMapping> fileLayoutMapping = fileDef.getBfileLayoutMappings();
				 
				 HashMap<String,BformatAttr> formatAttrMap = new HashMap<String,BformatAttr> ();
				 HashMap<String,Long> existingColNamesMap = new HashMap<String,Long> ();
				 HashMap<String,Long> fileLayoutMappingHashMap = new HashMap<String,Long> ();
				 HashMap<String,String> fileLayoutMappingDataTypeMap = new HashMap<String,String> ();
				 RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				 MasterRepositoryObject mro = repositoryFacade.getMasterRepository(view.getBmasterRepository().getMasterRepositoryId(), bsession);
				 
				 int count = 0;
				
				 Iterator<BfileLayoutMapping> fileLayoutMappingIter = fileLayoutMapping.iterator();
				 while( fileLayoutMappingIter.hasNext() ) 
				 {

					 BfileLayoutMapping flm = fileLayoutMappingIter.next();
					 String key = "F_"+ flm.getBattr().getAttrId().intValue();
					 
					 count = 1;
					 if( fileLayoutMappingHashMap.get(key) != null ) {
						 //the same attribute is mapped more than once, so give each extra column a numbered key
						 Long countStr = existingColNamesMap.get(key);
						 if( countStr == null ) {countStr = 0L;}
						 count = countStr.intValue() + 1;
						 existingColNamesMap.put(key, Long.valueOf(count) );
						 // A repeated attribute gets a numbered key, starting at 2. For attribute
						 // 12 mapped three times, the keys are F_12, F_12_2 and F_12_3, and each
						 // is added as its own column.
						 key = "F_"+ flm.getBattr().getAttrId().intValue()+"_"+count;
						 formatAttrMap.put(key, getAssignedFormatAttr(key, mro, null ));
					 }else {
						 existingColNamesMap.put(key, Long.valueOf(count) );
						 formatAttrMap.put(key, getAssignedFormatAttr(key, mro, null ));
					 }
					 
					 //get the column positions
					 fileLayoutMappingHashMap.put(key, flm.getColumnPosition());
					 fileLayoutMappingDataTypeMap.put(key, flm.getBattr().getDataType() );
				} //end while
				 
				 //mapping requires a map of the colNames to positions	        
	        	 importOptions.setColPositionToFNameMap( constructColPositionToFnameMap( formatAttrMap, fileLayoutMappingHashMap ) );
				
				 // PostgreSQL will not change a column's type while a view depends on it, so the
				 // view is dropped here. If alterPLTDataTypes throws, the view is not recreated by
				 // this method.
				 if( DataAccessHelper.isPostgreSQL ) {//drop the view so the table can be altered
					 String sql = "drop view " + view.getFqname();
					 st1 = conn.prepareStatement(sql);
					 st1.execute();
					 conn.commit(); 
					 st1.close();
				 }
				 
				//alter the PLT table to have the types of the columns of the file
 				alterPLTDataTypes(tab, formatAttrMap, bsession, conn );

 				if( DataAccessHelper.isPostgreSQL ) {
 					//recreate the view from its stored definition
 					String sql = view.getSqlString();
 					st1 = conn.prepareStatement(sql);
 					st1.execute();
 					conn.commit(); 
 					st1.close();
 				}
				
 				String syncInResultAction = envMgr.getConfig( "sync.in.result.validateInput.text", "Validate Input" );
 				String syncInResultOkStatus = envMgr.getConfig( "sync.in.result.validateInput.status.ok", "OK" );
				
 				// The timestamp, job id, action and status are fixed in the SQL text. The three
 				// placeholders take the line number, message and source data, in that order.
 				String  siroSql = 	"INSERT INTO B_SYNC_IN_RESULT " +
 								  	"(ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA)" +
 								  	" VALUES (" + DataAccessHelper.getCurrentDateString()+"," + "?,"+jobId.longValue()+",'"+ syncInResultAction +"','"+syncInResultOkStatus+"'," +
 								  	"?,?)";
				
 				siroStmt = conn.prepareStatement( siroSql );
					
				//some initialization
				int numColumnsInHeader = 0;
				boolean useDataTypeInsert = true;
				// Format codes are compared case-sensitively. Any other code inserts nothing,
				// leaves numColumnsInHeader at 0, and still reaches the commit.
				if( fileDef.getFormatTypeCode().equals( "Delimited") ) {
					numColumnsInHeader = fillTableFromFileDelimited(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, importOptions, useDataTypeInsert, siroStmt, bsession, session );
				}else if( fileDef.getFormatTypeCode().equals( "EXCEL") ) {
					 numColumnsInHeader = fillTableFromFileExcel(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, importOptions, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session );
				 }else if( fileDef.getFormatTypeCode().equals( "EXCEL2007") ) {
					 numColumnsInHeader = fillTableFromFileExcel2007(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, importOptions, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session );
				 }
					 
					getLogger().log(Level.FINE, "numColumnsInHeader: " + numColumnsInHeader );
					
					conn.commit();
				
		 } catch(Exception e) {
			 throw e;
		 }finally {
			if (prepSt1 != null) { prepSt1.close();}
			if( st1 != null ) { st1.close();}
			if (st != null) { st.close();}
			if( siroStmt != null ) { try {siroStmt.close();}catch( Exception e){}}
			try {if(customConnection != null ) {customConnection.closeIfLocal();}}catch(Exception e ) {/*swallow...*/}
		 }
		 getLogger().log(Level.FINE, "Exit" );
	}

	 /**
	  * Replaces the spaces in the name with underscores ("_")
	  * @param name
	  * @return
	  */
	 private static String convertSpecialChars(String name) {
			
			String retString = name;
			// Only spaces are replaced. A null name throws NullPointerException.
			retString = name.replaceAll(" ", "_");
			
			return retString;
		}

		//overload without a table name pattern
		 public List<BpltRmtTable> getDsnSourceListLite( List<BrmtDsn> dsnList, Bsession bsession )throws CatalogException
		 {
			// Passes a null table name pattern to the three-argument form.
			return getDsnSourceListLite( dsnList, null, bsession );
		 }

	/**
	 * Builds one unsaved table entry per remote table or view, or one per File or Repository DSN;
	 * any ODBC DSN makes the whole call throw.
	 */
	public List<BpltRmtTable> getDsnSourceListLite(List<BrmtDsn> dsnList, String tableNamePattern, Bsession bsession) throws CatalogException {
		List<BpltRmtTable> pltRmtTableList =	new ArrayList<BpltRmtTable>();
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		try{
	    	customConnection  = new CustomDbConnection();
	    	customConnection.getConnection();
			getLogger().log(Level.FINE,"Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			for(Iterator<BrmtDsn> dsnListIterator = dsnList.iterator();dsnListIterator.hasNext();) {
				BrmtDsn dsn = dsnListIterator.next();
				if ("JDBC".equals(dsn.getDsnTypeCode()) || "ODBC".equals(dsn.getDsnTypeCode())) {
					String url = null;
					if ("JDBC".equals(dsn.getDsnTypeCode())) {
						Class.forName(dsn.getJdbcDriver()); 
						url = dsn.getConnectionUrl();			  
					} else {
						String msg = getEnvironmentMgr().getMessageByLocale("dsn.facade.error.getDsnSourceListLite.odbc", bsession, "ODBC data source not supported with jdk 1.8");
						getLogger().severe( msg ); 
						Object[] vargs = new Object[] { msg };
				    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, null, bsession);
					}
					Connection thisConn = DriverManager.getConnection(url, dsn.getRmtUser(), dsn.getRmtPassword());
					DatabaseMetaData dbmeta = thisConn.getMetaData();
					String tableTypes[] = { "TABLE", "VIEW" };
					// Null catalog and schema do not narrow the search; the pattern uses JDBC LIKE
					// wildcards.
					ResultSet rs = dbmeta.getTables(null, null, tableNamePattern, tableTypes);
					int id = 0;
					while (rs.next()) {
						try {
							String tableCat = rs.getString(1);	//may be null
							String tableSchem = rs.getString(2);	//may be null
							String tableName = rs.getString(3);
							String fqName = constructFqName( tableCat, tableSchem, tableName );
							BpltRmtTable tab = new BpltRmtTable();
							// The drive colon must follow at least one character; the prefix keeps
							// everything before the last backslash, so "C:\dir\A.mdb" gives
							// "C:\dir".
							if (tableCat != null && tableCat.indexOf(":\\") > 0) {	//for MS Access tables, the catalog is a file path like "C:\EWAdminApplication\Samples\Addressbook.mdb"
								tab.setMsaccessPrefix(tableCat.substring(0, tableCat.lastIndexOf("\\")));
							}
							tab.setFqname( fqName );
							tab.setName( tableName );
							tab.setBrmtDsn(dsn);
							tab.setValidInd(new Long(1));
							// Ids are negative and count down within one DSN, so its first three
							// tables get -1, -2 and -3; the counter restarts for each DSN, so ids
							// repeat across DSNs.
							tab.setPltRmtTableId(new Long(--id));
							pltRmtTableList.add(tab);
						} catch (Exception e) {
				    		getLogger().severe(getEnvironmentMgr().getMessageByLocale("process.failed.dsn.facade", bsession, "DsnFacade::loadDsnTablesLite failed") );
							getLogger().severe(e);
							Object[] vargs = new Object[] { e.getMessage() };
					    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
				    	}
					}
					rs.close();
					thisConn.close();
				} else if (dsn.getDsnTypeCode().equals("File")) {
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		    		

					SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());
					searchCriteria.add( mySearchCriteria );
					
					List<BfileDefinition> fileDefs = DataAccessHelper.executeQuery(bsession,session, new BfileDefinition(), searchCriteria, sortCriteria);
					String fileName = "";
					if (fileDefs.size() > 0) {
						// With no matching file definition the table name stays empty.
						fileName = convertSpecialChars(dsn.getName()) + "_" + fileDefs.get(0).getName(); 
					}
					BpltRmtTable tab = new BpltRmtTable();
					tab.setFqname( fileName );		
					tab.setName( fileName );  
					tab.setBrmtDsn(dsn);
					tab.setValidInd(new Long(1));
					// File and Repository DSNs always yield exactly one table, with id -1.
					tab.setPltRmtTableId(new Long(-1));
					pltRmtTableList.add(tab);
				} else if (dsn.getDsnTypeCode().equals("Repository")) {
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		    		
					SearchCriteria mySearchCriteria = new SearchCriteria("masterRepositoryId", "=", dsn.getBmasterRepository().getMasterRepositoryId());
					searchCriteria.add( mySearchCriteria );
					
					List<BmasterRepository> mRepos = DataAccessHelper.executeQuery(bsession,session, new BmasterRepository(), searchCriteria, sortCriteria);
					String systemViewName = "";
					if (mRepos.size() > 0) {
						systemViewName = mRepos.get(0).getSystemViewName(); 
						// replaceFirst rewrites only the first match, so "EPIM_REP_V12" becomes
						// "EPIM_REP_SV12"; with no matching repository the name stays empty.
						systemViewName = systemViewName.replaceFirst("EPIM_REP_V", "EPIM_REP_SV");
					}
					BpltRmtTable tab = new BpltRmtTable();
					tab.setFqname( systemViewName );		
					tab.setName( systemViewName );  
					tab.setBrmtDsn(dsn);
					tab.setValidInd(new Long(1));
					tab.setPltRmtTableId(new Long(-1));
					pltRmtTableList.add(tab);
				}
			}
		} catch( Exception e ) {
    		getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			// This comes from Class.forName on an unknown JDBC driver class.
			if( e instanceof ClassNotFoundException ){
				Object[] vargs = new Object[] { " Class Not Found: " + e.getMessage()};
		    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
			}
			Object[] vargs = new Object[] {e.getMessage() } ;
	    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
    	}finally{
       	 // Close errors are swallowed so they cannot replace the exception already being thrown.
       	 try{
         	if(chSession != null)
         		chSession.closeIfLocal();
         }catch(Exception ex){}
         try{
         	if(customConnection!=null)
         		customConnection.closeIfLocal();
         }catch(Exception ex){}


     
		}
		getLogger().log(Level.FINE,"Exit");
		return pltRmtTableList;
	}

	/**
	 * Returns the columns with a null or empty data type, the same ones setColumnsForLoadedTable
	 * leaves out.
	 */
	private ArrayList<BpltRmtTableColumn> checkForUnmappedDataTypes(ArrayList<BpltRmtTableColumn> rmtCols) throws Exception {
		getLogger().log(Level.FINE,"Enter");
		ArrayList<BpltRmtTableColumn> unmappedCols = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> colIter = rmtCols.iterator(); colIter.hasNext(); ) {
			BpltRmtTableColumn col = colIter.next();
			if (col.getDataType() == null || col.getDataType().equals("")) {
				unmappedCols.add(col);
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return unmappedCols;
	}

	/**Loads the columns of the given tables, allowing no null data types.
	 * On failure the error is logged and an empty list is returned.
	 */
	public ArrayList<CustomPltRmtTable> loadDsnTables(ArrayList<BpltRmtTable>pltRmtTables,Bsession bsession) throws CatalogException {
		getLogger().log(Level.FINE,"Enter");
		ArrayList<CustomPltRmtTable> returnTables = new ArrayList<CustomPltRmtTable>();
		try {
			// Any exception is logged and swallowed here, so callers get an empty list rather than
			// a CatalogException.
			returnTables = loadDsnTables(false,pltRmtTables,bsession);
		} catch ( Exception e ) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
		}
		getLogger().log(Level.FINE,"Exit");
		return returnTables;
	}

	/**
	 * Two columns give "Column: T.A DataType: X, Column: T.B DataType: Y"; an empty list gives "".
	 */
	private String getUnmappedColsErrorMsg(ArrayList<BpltRmtTableColumn> unmappedCols) throws Exception {
		String errorMsg = "";
		boolean first = true;
				
		getLogger().log(Level.FINE,"Enter");
		for (Iterator<BpltRmtTableColumn> uColIter = unmappedCols.iterator(); uColIter.hasNext(); ) {
			BpltRmtTableColumn c = uColIter.next();
			if (first) {
				first = false;
				errorMsg = "Column: " + c.getFqname() + " DataType: " + c.getRmtDataType();
			} else {
				errorMsg += ", Column: " + c.getFqname() + " DataType: " + c.getRmtDataType();
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return errorMsg;
	}

	private BpltRmtTable setColumnsForLoadedTable(BpltRmtTable tab, List<BpltRmtTableColumn> localCols) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		ArrayList<BpltRmtTableColumn> definedCols = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> cIter = localCols.iterator(); cIter.hasNext(); ) {	//make sure only the columns with defined data types are written to the database model
			BpltRmtTableColumn c = cIter.next();
			if (c.getDataType() != null && ! c.getDataType().equals("")) {
				definedCols.add(c);
			}
		}
		// Order follows the comparator, and columns it judges equal collapse into one.
		Set<BpltRmtTableColumn> columnSet = new TreeSet<BpltRmtTableColumn>( new PltRmtTableColumnComparator() );
		columnSet.addAll(definedCols);
		tab.setBpltRmtTableColumns( columnSet );			
		getLogger().log(Level.FINE,"Exit");
		return tab;				
	}

	/**
	 * Replaces the map wholesale; format attribute 42 gets key "F_42". Every format attribute must
	 * have a Battr.
	 */
	private void repopulateAllFormatAttrNamesMap(Bsession bsession,Session session) throws Exception {
		allFormatAttrNamesMap = new Hashtable<String,String>();
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<BformatAttr> formatAttrList = DataAccessHelper.executeQuery(bsession,session,new BformatAttr(), searchCriteria, sortCriteria);
		for (Iterator<BformatAttr> formatAttrIterator = formatAttrList.iterator();formatAttrIterator.hasNext();) {
			BformatAttr formatAttr = formatAttrIterator.next();
			allFormatAttrNamesMap.put("F_" + formatAttr.getFormatAttrId(), formatAttr.getBattr().getName());
		}
	}

	/**
	 * Returns the name of the first attribute with this id, or "" when the list is null or has no
	 * match; attrId must be non-null once the list has entries.
	 */
	private static String getAttrName(List<Battr> attrList, Long attrId) throws Exception {
		String retValue = "";
		if (attrList != null){
			Iterator<Battr> iter = attrList.iterator();
			boolean found = false;
			while (iter.hasNext() && !found){
				Battr anAttr = iter.next();
				if (anAttr.getAttrId().longValue() == attrId.longValue()){
					found = true;
					retValue = anAttr.getName();
				}
			}
		}
		return retValue;
	}

	private static ArrayList<BpltRmtTableColumn> translateReposDsnColumnNames(List<Battr> attrList,ArrayList<BpltRmtTableColumn> rmtCols, Bsession bsession,Session session) throws Exception {
		ArrayList<BpltRmtTableColumn> retList = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> it = rmtCols.iterator(); it.hasNext();) {
			BpltRmtTableColumn col = it.next();
			String colName = col.getName();
			// Drops the first and last characters, so "\"F_7\"" gives "F_7"; this assumes a
			// closing quote.
			if (colName.startsWith("\"")) {		//some databases (SQL Server, e.g.) surround the column name with quotes
				colName = colName.substring(1, colName.length()-1);
			}
			// Columns without the "F_" prefix, or with no known format attribute, pass through
			// unchanged.
			if (colName.startsWith("F_")) {	// It's a format attribute
				BformatAttr fmtAttr = FmtAttrManager.getInstance().getFormatAttrObj(colName);
				if (fmtAttr != null) {
					String attrName = getAttrName(attrList,fmtAttr.getBattr().getAttrId());
					// colName is used as a regular expression and every occurrence in the fqname
					// is replaced; when getAttrName finds no match, attrName is "" and the name is
					// blanked.
					col.setFqname(col.getFqname().replaceAll(colName, attrName));
					col.setName(attrName);
				}
			} 
			retList.add(col);
		}
		return retList;
	}

	/**
	 * Loads each requested remote table into a local PLT_ table and returns one status entry per
	 * table. Status 0 means loaded, 1 means a view conflict or load error, and 2 or 3 mean
	 * unmapped data types. A failure on one table is caught and reported without stopping the
	 * others. Failures outside the loop are logged and the transaction handed to
	 * handleSessionException, so the caller gets the list built so far rather than an exception.
	 */
	public ArrayList<CustomPltRmtTable> loadDsnTables(boolean allowNullDataTypes, ArrayList<BpltRmtTable> pltRmtTables, 
    		                                          Bsession bsession) throws CatalogException { 
		
		ArrayList<CustomPltRmtTable> returnTables = new ArrayList();	
		Transaction trx = null;
		
		CustomPltRmtTable customTab = null;
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;
		Connection conn = null;
		
		try { 
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();
			trx = session.beginTransaction();
			getLogger().log(Level.FINE, "Enter - allowNullDataTypes: " + allowNullDataTypes);
			ArrayList<String> alteredCols = new ArrayList();	
			ArrayList<BpltRmtTableColumn> addedCols = new ArrayList();
			ArrayList<BpltRmtTableColumn> deletedCols = new ArrayList();
			
			List<BpltRmtTableColumn> localCols = new ArrayList();
	    	
			// These flags are reset for every table. They decide whether the table is created, or
			// whether columns are added or dropped, once the existing-table checks are done.
			boolean createTable = false;
			boolean addTableCols = false;
			boolean deleteTableCols = false;
			boolean newTable = false;
			
			// Loop through the requested tables
			Iterator<BpltRmtTable> iter = pltRmtTables.iterator();
			while (iter.hasNext()) {
				
				BpltRmtTable tab = iter.next();
				// Reset per-table state
				customTab = null;
				createTable = false;
				addTableCols = false;
				deleteTableCols = false;
				newTable = false;
				
				try {
					
					tab.getFqname();
					// Bound as a parameter in the HQL queries below
					String fqname = tab.getFqname();
					
				    BrmtDsn dsn = getDsn(tab.getBrmtDsn().getRmtDsnId(),bsession);
				
				    // Establish connection and get remote columns and metadata
				    ArrayList<BpltRmtTableColumn> rmtCols = new ArrayList<BpltRmtTableColumn>(); 
				    if (dsn.getDsnTypeCode().equals("JDBC")) {	
				    	Class.forName(dsn.getJdbcDriver()); 
				    	String url = dsn.getConnectionUrl();
				    	// Read the remote columns over a separate connection, then return to the local one
				    	conn = DriverManager.getConnection(url,dsn.getRmtUser(),dsn.getRmtPassword()); 			    	
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);	
				    	conn.close();			    	
				    	conn = customConnection.getConnection();
					}							
					// This is a separate if rather than an else-if, but the type codes differ, so
					// at most one branch fills rmtCols. For any other type code rmtCols stays
					// empty.
					if (dsn.getDsnTypeCode().equals("ODBC")) {		
						Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
						String url = "jdbc:odbc:"+dsn.getConnectionUrl();
				    	conn = DriverManager.getConnection(url,dsn.getRmtUser(),dsn.getRmtPassword()); 
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);	
				    	conn.close();
				    	conn = customConnection.getConnection();
				    } else if (dsn.getDsnTypeCode().equals("Repository")) {
				    	// A Repository DSN is read over the local connection, and its column names
				    	// are then mapped through the profile's attributes.
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);
				    	List<Battr> attrList = ProfileFacade.getInstance().getAttrList(bsession, dsn.getBmasterRepository().getBprofile().getProfileId());
				    	// Call a helper method to modify the column names, if necessary
				    	rmtCols = translateReposDsnColumnNames(attrList, rmtCols, bsession, session);						    		
					} else if (dsn.getDsnTypeCode().equals("File")) {
						rmtCols = getFileColumns(bsession, session, dsn, tab);					
					}
									
				
				    ArrayList<BpltRmtTableColumn> unmappedCols = checkForUnmappedDataTypes(rmtCols);	
					if (unmappedCols.size() > 0 & !allowNullDataTypes) {
						String errorMsg = getUnmappedColsErrorMsg(unmappedCols);
						Object[] vargs = {tab.getFqname(),errorMsg};	
						CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableUnmappedDataTypes", vargs, bsession);					    
						customTab = new CustomPltRmtTable(tab);
						// Status 3 means every remote column lacks a mapped data type, and status
						// 2 means only some do. Either way the table is reported but not loaded.
						if (unmappedCols.size() == rmtCols.size()) {
							customTab.setStatus(3); // All columns unmapped
						} else {
							customTab.setStatus(2); // Some columns unmapped
						}
						customTab.setDescription(ce.getMessage());
						returnTables.add(customTab);												
					} else {
						String qrySql = SQL_FOR_EXISTING_TABLE + 
						                " and pt.brmtDsn.rmtDsnId = :rmtDsnId";			    	
				    		Query qry = session.createQuery(qrySql);	
				    		qry.setParameter("fqname", fqname);
				    		qry.setParameter("rmtDsnId", tab.getBrmtDsn().getRmtDsnId());
				    		List tabResult = qry.list();
				    		
				 		    // Table already exists
				    		if (tabResult.size() > 0) {
				    			tab.setPltRmtTableId(((BpltRmtTable)tabResult.get(0)).getPltRmtTableId());
				    		    addIdColumn(conn,tab);
				    			tab.setPhysicalName(((BpltRmtTable)tabResult.get(0)).getPhysicalName());
				    			Query query1 = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                       " order by SEQUENCE_NUM");
				    			query1.setParameter("fqname", fqname);
				    		    localCols = query1.list();					    	
				    
				    			// Check whether any view uses this table
				    			String qrySql1 = SQL_FOR_TABLE_USED_IN_VIEW;
				    			qry = session.createQuery(qrySql1);	
				    			qry.setParameter("fqname", fqname);
				    			List viewResult = qry.list();
				    		
				    			if (((Number) viewResult.get(0)).longValue() == 0) {
				    				// No view is used to this table. So re-create the table.
				    				DataAccessHelper.commitHibernateTrx(trx);
				    				trx = session.beginTransaction();	
				    				deleteAndRecreateRmtTable(session,tab,rmtCols,bsession, conn);
				    				DataAccessHelper.commitHibernateTrx(trx);
				    				trx = session.beginTransaction();	
				    				// Since table has been re-created, reget the new local cols
							    	    Query query = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                           " order by SEQUENCE_NUM");
							    	    query.setParameter("fqname", fqname);
							    	    localCols = query.list();
				    				Object[] vargs = {tab.getFqname()};	
				    				CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
				    				customTab = new CustomPltRmtTable(tab);
				    				customTab.setStatus(0);
				    				customTab.setDescription(ce.getMessage());
				    				returnTables.add(customTab);
				    				createTable = true;
				    			} else {
				    				// may need to add/delete cols
				    				boolean alteredColumns = hasAlteredColumns(dsn,session,tab,rmtCols,localCols,alteredCols);     

				    				if (!alteredColumns) {
				    					Object[] vargs = {tab.getFqname()};	
						    		    CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
						    		    customTab = new CustomPltRmtTable(tab);
						    		    customTab.setStatus(0);
						    		    customTab.setDescription(ce.getMessage());
						    		    returnTables.add(customTab);
						    		    addedCols = getRmtTableAddedColumns(session,tab,rmtCols,localCols);
						    		    if (addedCols.size() > 0) {
						    		    	addTableCols = true;
						    		    }
						    		    deletedCols = getRmtTableDeletedColumns(session,tab,rmtCols,localCols);
						    		    if (deletedCols.size() > 0) {
						    		      deleteTableCols = true;
						    		    }
					    		    } else {		
				    					// Columns used by existing views have changed.
				    					// Find the related views and give the caller an error message.
							    		String viewNames = getInvalidViewNames(session,conn,alteredCols);
							    		Object[] vargs = {tab.getFqname(),viewNames};	
							    		CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableInvalidView", vargs,bsession);	
							    		customTab = new CustomPltRmtTable(tab);
							    		customTab.setStatus(1);
							    		customTab.setDescription(ce.getMessage());
							    		returnTables.add(customTab);
				    				}
				    			}
				    		} else {		      										
					    		// Table is new	    		    
					    		newTable = true;
								// A null ID makes the first save assign a new one. The physical
								// name is built from that ID (ID 42 gives PLT_42), so a second
								// save is needed to store the name.
								tab.setPltRmtTableId(null);	
								session.saveOrUpdate(tab);  // Needed to get the Table ID
								tab.setPhysicalName("PLT_"+tab.getPltRmtTableId());					
								session.saveOrUpdate(tab);
								loadRmtTableColumns(session,tab,rmtCols);
								createTable = true;
								Object[] vargs = {tab.getFqname()};	
								CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
								customTab = new CustomPltRmtTable(tab);
					    		customTab.setStatus(0);
					    		customTab.setDescription(ce.getMessage());
								returnTables.add(customTab);
				    		    			    
				    		}

				    		// Create the table or apply added and deleted columns.
						    if (createTable) {
						    	createTable(session,conn,tab,rmtCols);
						    	if (newTable) {
						    		// Since table has been created, reget the new local cols
						    		Query query = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                           " order by SEQUENCE_NUM");
						    		query.setParameter("fqname", fqname);
						    		localCols = query.list();
						    	}
						    }
						    if (addTableCols) {
						    	addTableCols(session,conn,tab,addedCols);	
						    	// localCols is kept in step with the column changes just applied,
						    	// because setColumnsForLoadedTable works from this list.
						    	localCols.addAll(addedCols);
						    }
						    if (deleteTableCols) {
						    	deleteTableCols(session,conn,tab,deletedCols);
						    	localCols.removeAll(deletedCols);
						    }		
						    tab = setColumnsForLoadedTable(tab,localCols);					    			    			
					    }

					// Commits once per table, so tables loaded before a later failure stay
					// committed.
					DataAccessHelper.commitHibernateTrx(trx);

				} catch (Exception e) {  
					// a failure while reading the remote columns leaves conn on the remote source
					if (conn != customConnection.getConnection()) {
						conn.close();
						conn = customConnection.getConnection();
					}
					StackTraceElement[] st = e.getStackTrace();
					String stackTrace = "";
					for (int j=0;j<st.length;j++) {
						stackTrace += st[j].toString() + "\n";
					}
					
					getLogger().log(Level.SEVERE, "ERROR LOADING TABLE: " + e.getMessage() + 
	                   "\nStackTrace: " + stackTrace);	
				    // A load error is reported as status 1 under the invalid-view message, with
				    // "ERROR LOADING TABLE" as the detail.
				    Object[] vargs = {tab.getFqname(),"ERROR LOADING TABLE"};
				    CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableInvalidView", vargs,bsession);	
				    CustomPltRmtTable customTab2 = new CustomPltRmtTable(tab);
				    customTab2.setStatus(1);
			    	customTab2.setDescription(ce.getMessage());			     
			    	// customTab is reset to null for each table, so if the failure came before a
			    	// status entry was added, nothing is removed. Otherwise the table's earlier
			    	// status entry is replaced, leaving exactly one entry per table in the result.
			    	returnTables.remove(customTab);
			    	returnTables.add(customTab2);
				}				
			}			
		} catch (Exception e) {  
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e) {}
			
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnTables;		
	}	

	/**
	 * Makes sure PLT_<id> has an ID column, adding it to both the table and its _TMP copy when
	 * missing. The column name is compared ignoring case.
	 */
	public void addIdColumn(Connection conn,BpltRmtTable tab) throws Exception {
		// Table names follow PLT_<id>. A negative ID loses its minus sign, so -7 maps to PLT_7.
		String table_name = "PLT_"+tab.getPltRmtTableId();
		if (tab.getPltRmtTableId().intValue()<0) {
			table_name = table_name.replaceFirst("-","");
		}
		// The 0=1 filter returns no rows but still yields column metadata. If the query fails, the
		// table is taken as absent and nothing is altered.
		String sql = "select * from " + table_name + " where 0=1";
		PreparedStatement st =  conn.prepareStatement(sql);
		
		ResultSet rs =  null;
		try {
			//If query fails, then there is no table matched
			rs= st.executeQuery();
		} catch (Exception e) {
			return;
		}
		
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		boolean done = false;
		for (int i=1; i<=numberOfColumns && !done; i++) {
			String colName = rsMetaData.getColumnName(i);
			if (colName.equalsIgnoreCase("ID")){
				done = true;
			}
		}
		rs.close();	
		st.close();
		if (!done) {
			String identityId = "";
			// The column type depends on the database: BIGINT on SQL Server and NUMBER(38)
			// otherwise.
			if (DataAccessHelper.isSQLServer) {
				identityId = "ID BIGINT ";	
			} else {
			     identityId = "ID NUMBER(38)";
			}
	
			sql = "ALTER TABLE " + table_name + " add " + identityId;
			st =  conn.prepareStatement(sql);
			try {
				st.execute();   //might fail if id exists already.
			} catch (Exception e) {}			
			st.close();	
			// The companion _TMP table gets the same ID column. Errors here are ignored so that a
			// table that already has it does not stop the load.
			sql = "ALTER TABLE " + table_name + "_TMP" + " add " + identityId;
			st =  conn.prepareStatement(sql);
			try {
				st.execute();    //might fail if id exists already.
			} catch (Exception e) {}
			st.close();		
		}		
		conn.commit();
	}

	/** Builds a view column for each file layout mapping of the given format attributes
	 *  in the file definition of the table's DSN.
	 * @return List of BviewColumn objects
	 * @param formatAttrList
	 * @param pltRmtTable
	 * @param bsession
	 * @exception CatalogException
	 */
	public List<BviewColumn> getViewColumnList(Collection<BformatAttr> formatAttrList,
											BpltRmtTable pltRmtTable,
											Bsession bsession)
			throws CatalogException {
		
		// Returns one view column per file layout mapping that matches a format attribute and the
		// DSN's file definition. Errors, including the table-not-found case below, are only
		// logged, so the caller then gets the list as built so far, possibly empty.
		List<BviewColumn> viewColumnList = new ArrayList<BviewColumn>();
		CustomHibernateSession chSession = null;
		
		try {
	    	getLogger().log(Level.FINE, "Enter - pltRmtTable: " + pltRmtTable.getName());
	    	chSession = new CustomHibernateSession(factory);
	    	Session session = chSession.getSession();
			
			StringBuffer sql = new StringBuffer("from ");
			sql.append("BrmtDsn as rd ");
			sql.append("WHERE rd.rmtDsnId IN ");
			sql.append("(select prt.brmtDsn");
			sql.append(".rmtDsnId FROM ");
			sql.append("BpltRmtTable prt WHERE prt.");
			sql.append("pltRmtTableId");
			sql.append(" = :fa_pltRmtTableId");
			sql.append(")");

            Query query = session.createQuery(sql.toString());	
            query.setParameter("fa_pltRmtTableId",pltRmtTable.getPltRmtTableId());	
            List<BrmtDsn> rmtDsnList = query.list();
            BrmtDsn rmtDsn = new BrmtDsn();
            // Stays 0 when the DSN has no file definition, and 0 is then used as the filter value
            // in the mapping lookup.
            Long fileDefinitionId = new Long(0);
            // Exactly one DSN must own the table. Zero or several raise tableNotFound, which the
            // catch below turns into a log entry.
            if (rmtDsnList.size() == 1) {
	            rmtDsn = rmtDsnList.get(0);
	            if (rmtDsn.getBfileDefinition() != null) {
	            	fileDefinitionId = rmtDsn.getBfileDefinition().getFileDefinitionId();
	            }
	            Iterator<BformatAttr> formatAttrIterator = formatAttrList.iterator();
	    		while (formatAttrIterator.hasNext()) {
	    			BviewColumn viewColumn;
	    			BformatAttr formatAttr = formatAttrIterator.next();
	            	
	            	// Look up file_layout_mapping from attr ID
	            	ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();	
	            	ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
	            	SearchCriteria mySearchCriteria;							  
	
	       		mySearchCriteria = new SearchCriteria("battr.attrId", "=",formatAttr.getBattr().getAttrId());
	           		searchCriteria.add(mySearchCriteria);   
	
	           		mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=",fileDefinitionId);
	           		searchCriteria.add(mySearchCriteria);
	
	           		List<BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bsession, session, 
	           		                                                         new BfileLayoutMapping(),searchCriteria,sortCriteria);
	            
	           		if (fileLayoutMappingList.size() > 0){ 
	           			// One view column per file layout mapping
	           			for (int i=0; i<fileLayoutMappingList.size();i++) {
	           				BfileLayoutMapping flm = fileLayoutMappingList.get(i);
	           				getLogger().log(Level.FINEST, "getViewColumnList BfileLayoutMapping: "+flm.getName()); 
	
	           				viewColumn = new BviewColumn();	
	           				viewColumn.setName(formatAttr.getName());
	           				viewColumn.setBformatAttr(formatAttr);	
	           				String attrName = formatAttr.getBattr().getName();
	           				// The expression is "<table name>.<attribute name>", for example
	           				// ORDERS.price.
	           				viewColumn.setExpressionString(pltRmtTable.getName() + "." + attrName);
	           				viewColumnList.add(viewColumn);
	           			}
	               }	
	    		}
            } else {
            	Object[] vargs = {pltRmtTable.getPltRmtTableId()};
            	throw new CatalogException("dsn.facade", "dsn.facade.error.getViewColumnList.tableNotFound", vargs, bsession);
            }
		} catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());	
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e) {}
		}
		getLogger().log(Level.FINE, "Exit");
		return viewColumnList;
	}

    /**
     * Clears the TMP table for each of the remote tables corresponding to the passed view
     */
    public void cleanPltTableData(Bview bView, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        PreparedStatement countSt = null;
        ResultSet countRs = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());
            searchCriteria.add(mySearchCriteria);
            getLogger().log(Level.FINE, "searchCriteria viewid: " + bView.getViewId());

            List<BprojectionSource> projSourceList = null;

            try {
                projSourceList =
                        DataAccessHelper.executeQuery(bsession, session,
                                new BprojectionSource(), searchCriteria, sortCriteria);
            } catch (Exception e) {
                getLogger().log(
                        Level.SEVERE,
                        "Could not query BprojectionSource for: " + bView.getViewId() + "Msg: "
                                + e.getMessage());
            }

            if (projSourceList != null) {
                Iterator<BprojectionSource> psIter = projSourceList.iterator();
                while (psIter.hasNext()) {

                    BprojectionSource proj = psIter.next();
                    BpltRmtTable table = proj.getBpltRmtTable();

                    // only JDBC, ODBC and File sources get their TMP table
                    // truncated
                    BrmtDsn dsn = table.getBrmtDsn();
                    // Only these three type codes are processed; all others are skipped. A null
                    // type code throws, which ends the whole loop through the outer catch.
                    if (!dsn.getDsnTypeCode().equals("JDBC")
                            && !dsn.getDsnTypeCode().equals("ODBC")
                            && !dsn.getDsnTypeCode().equals("File")) {
                        continue;
                    }

                    // execute Stored procedure to truncate and
                    // copy
                    String countSQL =
                            "SELECT count(*) from " + table.getPhysicalName() + "_TMP";
                    // Counts rows in the staging table named physical name plus "_TMP", e.g.
                    // "ITEM" becomes "ITEM_TMP". The procedure runs only when that count is above
                    // zero.
                    countSt = conn.prepareStatement(countSQL);
                    countRs = countSt.executeQuery();
                    if (countRs.next()) {
                        int rowCount = countRs.getInt(1);
                        if (rowCount > 0) {
                            // Closed before the call. The finally block closes the last statement
                            // and result set again, and each close there is guarded.
                            countSt.close();
                            countRs.close();
                            getLogger().log(
                                    Level.FINE,
                                    "count(*) from " + table.getPhysicalName() + "_TMP: "
                                            + rowCount);
                            getLogger().log(Level.FINE,
                                    "Truncating " + table.getPhysicalName());
                            // JDBC call escape syntax. The procedure receives the bare physical
                            // name, without the _TMP suffix.
                            String cmd = "{call epim_truncate_and_copy(?)}";
                            CallableStatement stmt = conn.prepareCall(cmd);
                            stmt.setString(1, table.getPhysicalName());
                            stmt.execute();
                            // Commits each truncation on the JDBC connection right away. Tables
                            // already processed stay truncated even if a later table fails or the
                            // Hibernate transaction rolls back.
                            conn.commit();
                            stmt.close();
                        }
                    }
                }
            }
            DataAccessHelper.commitHibernateTrx(trx);
            getLogger().log(Level.FINE, "Exit");

        } catch (Exception e) {
            // Failures are logged and the session is handled, but nothing is rethrown. Callers
            // cannot tell whether the TMP tables were cleared.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
        } finally {
            try {
                if (countRs != null) {
                    countRs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (countSt != null) {
                    countSt.close();
                }
            } catch (Exception e) {
            }

            // Each close has its own try, so one failure does not skip the remaining closes.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Synchronize the passed view with the projection source tables.
     */
    public void syncViewData(Bview bView, Bsession bsession, Long jobId, int numberOfItems,
            PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions,
            SyncInViewInfo sivi) throws CatalogException {

        // Starts as the local connection, but JDBC and ODBC sources replace it for their own
        // projection; the replacement is closed and conn reset to the local connection after it.
        Connection conn = null;
        CustomHibernateSession chSession = null;
        ArrayList<BpltRmtTableColumn> rmtCols = new ArrayList<BpltRmtTableColumn>();
        List<BpltRmtTableColumn> localCols = new ArrayList<BpltRmtTableColumn>();
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // get all the projection sources for the passed in view.
            // Each projection
            // source points to a BpltRmtTable.

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());

            searchCriteria.add(mySearchCriteria);
            List<BprojectionSource> projSourceList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BprojectionSource(), searchCriteria, sortCriteria);
            Iterator<BprojectionSource> psIter = projSourceList.iterator();
            while (psIter.hasNext()) {
                BprojectionSource proj = psIter.next();
                // A null version number throws here, aborting the whole sync with a
                // CatalogException.
                int versionNum = proj.getVersionNum().intValue();

                BpltRmtTable table = proj.getBpltRmtTable();

                // *********************************
                // Local columns
                // *********************************

                Query query1 =
                        session.createQuery(SQL_FOR_LOCAL_COLS_QUOTED + table.getFqname()
                                + "' order by SEQUENCE_NUM");
                localCols = query1.list();
                // Runs on the local connection, before this projection's source can swap it.
                addIdColumn(conn, table);

                // *********************************
                // Remote source
                // *********************************

                BrmtDsn dsn = table.getBrmtDsn();

                if (dsn.getDsnTypeCode().equals("JDBC")) {
                    Class.forName(dsn.getJdbcDriver());
                    String url = dsn.getConnectionUrl();
                    conn = DriverManager.getConnection(url, dsn.getRmtUser(),
                            dsn.getRmtPassword());
                    // Only JDBC remotes get auto-commit turned off; the ODBC connection keeps its
                    // default.
                    conn.setAutoCommit(false);
                } else if (dsn.getDsnTypeCode().equals("File")) {
                } // local dsn
                else if (dsn.getDsnTypeCode().equals("ODBC")) {
                    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                    String url = "jdbc:odbc:" + dsn.getConnectionUrl();
                    conn = DriverManager.getConnection(url, dsn.getRmtUser(),
                            dsn.getRmtPassword());
                    rmtCols = getRmtTableColumns(session, conn, table, bsession);
                } else if (dsn.getDsnTypeCode().equals("Repository")) {
                }

                // ***********************************
                // Now Fill up local Table
                // ***********************************
                boolean itemSyncRequired = false;
                // Item sync runs only when the indicator is exactly 1; null or any other value
                // means no sync.
                if (bView.getItemSyncRequiredInd() != null
                        && bView.getItemSyncRequiredInd().intValue() == 1) {
                    itemSyncRequired = true;
                }
                // fillTable gets its own copy of the column list.
                fillTable(bsession, conn, session, dsn, table, new ArrayList<BpltRmtTableColumn>(
                        localCols), jobId, itemSyncRequired, versionNum, numberOfItems,
                        logFileWriter, importFileName, importOptions, bView, sivi);
                if (conn != customConnection.getConnection()) {
                    conn.close();
                    conn = customConnection.getConnection();
                }
            } // projections
            getLogger().log(Level.FINE, "Exit");
        } catch (Exception e) {
            // Any failure stops the remaining projections and is rethrown wrapped as a
            // CatalogException. No Hibernate transaction is opened in this method.
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData",
                    new Object[] {}, e, bsession);
        } finally {
            try {
                if (conn != null && conn != customConnection.getConnection()) {
                    conn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

    }

    public String syncViewDataForSavedSetImport(Bview bView, Bsession bsession, Long jobId,
            int numberOfItems, PrintWriter logFileWriter, String importFileName,
            ImportOptionsObj importOptions, SyncInViewInfo sivi) throws CatalogException {

        CustomDbConnection customConnection = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        List<BpltRmtTableColumn> localCols = new ArrayList<BpltRmtTableColumn>();
        // Stays empty when the view has no projection sources; otherwise it ends as the physical
        // name of the last one iterated.
        String retTableName = "";

        try {
            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // get all the projection sources for the passed in view.
            // Each projection
            // source points to a BpltRmtTable.

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());
            searchCriteria.add(mySearchCriteria);
            List<BprojectionSource> projSourceList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BprojectionSource(), searchCriteria, sortCriteria);
            Iterator<BprojectionSource> psIter = projSourceList.iterator();
            while (psIter.hasNext()) {
                BprojectionSource proj = psIter.next();

                BpltRmtTable table = proj.getBpltRmtTable();
                retTableName = table.getPhysicalName();

                // *********************************
                // Local columns
                // *********************************

                Query query1 =
                        session.createQuery(SQL_FOR_LOCAL_COLS_QUOTED + table.getFqname()
                                + "' order by SEQUENCE_NUM");
                localCols = query1.list();

                BrmtDsn dsn = table.getBrmtDsn();
                // Mutates the caller's importOptions, so the setting stays false after this method
                // returns.
                importOptions.setShouldScanHtmlControlChars(false);

                // ***********************************
                // Now Fill up local Table
                // ***********************************
                fillTableForSavedSetImport(bsession, conn, session, dsn, table,
                        new ArrayList<BpltRmtTableColumn>(localCols), jobId, numberOfItems,
                        logFileWriter, importFileName, importOptions, bView, sivi);

            }

            // The Hibernate transaction is committed once, after every projection source has been
            // filled.
            DataAccessHelper.commitHibernateTrx(trx);
            getLogger().log(Level.FINE, "Exit");

        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                // Rolls back via the session handling before rethrowing, unlike cleanPltTableData,
                // which swallows the error.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData",
                    new Object[] {}, e, bsession);

        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        return retTableName;
    }

    /**
     * Only colName is upper-cased; keys are compared as stored, so they must already be upper case
     * to match. A null map yields false, while a null colName throws.
     */
    private static boolean isColPresent(String colName,
            HashMap<String, Long> colNamePositionMap) throws Exception {
        boolean found = false;

        if (colNamePositionMap != null) {
            Iterator<String> iter = colNamePositionMap.keySet().iterator();

            while (iter.hasNext() && !found) {
                String thisColName = iter.next();
                // Linear scan that stops at the first match.
                if (colName.toUpperCase().equals(thisColName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Builds the insert for the per-job config table. With importConfigId 7, jobId 42 and
     * attrNamesMap {A->"x", B->"y"}, where only "X" is a key of colNamePositionMap, the result is
     * "INSERT INTO PLT_CONFIG_7_42 (ID, A) VALUES (?,?)". ID is always the first placeholder.
     */
    private static String composeImportConfigInsertStmt(BimportConfig importConfig, Long jobId,
            OrderedHashMap<String, String> attrNamesMap,
            HashMap<String, Long> colNamePositionMap) throws Exception {

        String insertSQL =
                "INSERT INTO PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId
                        + " (ID";
        String valuesParam = ") VALUES (?";

        // Columns are added in the order attrNamesMap iterates its keys. Names are appended
        // unquoted.
        Iterator<String> iter = attrNamesMap.keySet().iterator();
        while (iter.hasNext()) {
            String col = iter.next();
            String colName = attrNamesMap.get(col);
            boolean colIsPresent = isColPresent(colName, colNamePositionMap);
            if (colIsPresent) {
                insertSQL += ", " + col;
                valuesParam += ",?";
            }
        }
        insertSQL += valuesParam + ")";

        return insertSQL;
    }

    /**
     * This method gets view data and updates data batches for Merge synch In Jobs New Method.
     *
     * @param importConfig The import configuration value object
     * @return The map of attribute names
     * @throws CatalogException Thrown if failure occurs
     */
    public OrderedHashMap<String, String> syncViewDataNew(BimportConfig importConfig, Bsession bsession, Long jobId, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, BjobHistory syncInHistoryVO) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();
        String FILE_TYPE_EXCEL = "xls";
        String FILE_TYPE_EXCEL2007 = "xlsx";

        try
        {
            getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            String importFileType = "Delimited";
            // The suffix test is case-sensitive, so a name ending in "XLS" or "XLSX" stays
            // "Delimited". A ".xlsx" name does not end with "xls", so it reaches the second
            // branch.
            if (importFileName != null && importFileName.endsWith(FILE_TYPE_EXCEL))
            {
                importFileType = "EXCEL";
            }
            else if (importFileName != null && importFileName.endsWith(FILE_TYPE_EXCEL2007))
            {
                importFileType = "EXCEL2007";
            }

            // The attribute name map is built with the detected file type before any batch table
            // exists.
            attrNamesMap = syncInConstructAttrNamesMap(importConfig, importFileName, logFileWriter, bsession, importOptions, importFileType);

            // Creates optimized ICDNodeObj Map, such that if a node has a relationship and
            // is also used as source in another relationship, the latter will be put before
            // the former in the map.
            //
            ImportUtil iUtil = new ImportUtil();

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);
            // The key of the importConfigUpdatesTableMap is the import config detail id
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();
            // The key of the linkRelTableMap is the link rel name
            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
            ArrayList<BimportConfigLink> iclList = new ArrayList<BimportConfigLink>();
            HashMap<Long, Long> repoIdIcdIdMap = new HashMap<Long, Long>();

            if (importConfig != null && importConfig.getBimportConfigDetails() != null)
            {
                for (Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator(); iter.hasNext();)
                {
                    BimportConfigDetail icd = iter.next();

                    // Check if there is a parent-child relationship and get it if so...
                    //
                    String lrName = iUtil.getLinkRelName(icd, session, bsession);
                    // Create a table for the import config detail
                    TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, jobId, importOptions, importConfig, icdOrderMap, conn, bsession, session);
                    // Only the first link of a detail is kept; the parent links are resolved after
                    // the loop, once every detail has its table and repository id.
                    if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0)
                    {
                        BimportConfigLink icl = (BimportConfigLink) icd.getBimportConfigLinks().toArray()[0];
                        iclList.add(icl);
                    }
                    // Only details whose table has a non-empty name enter the two table maps.
                    // Details sharing a link rel name overwrite each other in linkRelTableMap, the
                    // last one winning.
                    if (tabColInfo.getTableName() != null && tabColInfo.getTableName().length() > 0)
                    {
                        importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);
                        linkRelTableMap.put(lrName, tabColInfo);
                    }
                    // If two details use the same repository, the later detail's id replaces the
                    // earlier one.
                    repoIdIcdIdMap.put(icd.getBmasterRepository().getMasterRepositoryId(), icd.getImportConfigDetailId());
                }
                // This second pass needs the completed repoIdIcdIdMap and
                // importConfigUpdatesTableMap, so it cannot be merged into the first loop.
                for (Iterator<BimportConfigLink> iter2 = iclList.iterator(); iter2.hasNext();)
                {
                    BimportConfigLink icl = iter2.next();
                    Long parentRepoId = icl.getBlinkRelationship().getBmasterRepository().getMasterRepositoryId();
                    BlinkRelationship lr = rlf_.getLinkRelationship(icl.getBlinkRelationship()
                            .getLinkRelationshipId(), bsession);
                    // Only the first child repository of the relationship is used; an empty set
                    // makes next() throw NoSuchElementException.
                    BlinkChildRepository linkChildRepository = lr.getBlinkChildRepositories()
                            .iterator().next();
                    BmasterRepository childRep = linkChildRepository.getBmasterRepository();
                    Long childRepoId = childRep.getMasterRepositoryId();
                    Long parentIcdId = repoIdIcdIdMap.get(parentRepoId);
                    Long childIcdId = repoIdIcdIdMap.get(childRepoId);
                    TableColumnInfo tci = importConfigUpdatesTableMap.get(childIcdId);
                    // Marks the child detail's table with its parent detail id, so child rows can
                    // be tied to the parent detail.
                    tci.setParentIcd(parentIcdId);
                }
            } // end if

            // now fill in the data
            BfileDefinition fileDef = importConfig.getBfileDefinition();
            // A missing or zero start row defaults to 2. This changes the file definition object
            // itself, not a copy.
            if (fileDef.getStartRow() == null || fileDef.getStartRow().intValue() == 0)
            {
                fileDef.setStartRow(new Long(2));
            }
            // Type codes 99 and 199 always take the category path, whatever the file type; only
            // that path records insert and update counts in the history.
            if (importConfig.getTypeCode() != null && (importConfig.getTypeCode().intValue() == 99 || importConfig.getTypeCode().intValue() == 199))
            {

                HashMap<String, Long> insertsUpdatesCount = new HashMap<String, Long>();
                insertsUpdatesCount = fillDataTableCategory(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);
                // A key missing from the returned map makes get() return null, and that null is
                // what gets stored.
                syncInHistoryVO.setNumInserts(insertsUpdatesCount.get("INSERTS"));
                syncInHistoryVO.setNumUpdates(insertsUpdatesCount.get("UPDATES"));
            }
            else
            {
                if (importFileType.equalsIgnoreCase("EXCEL"))
                {
                    fillDataTablesFromImportConfigExcel(importFileName, fileDef, importConfig, attrNamesMap, logFileWriter, jobId, st, conn, importOptions, importConfigUpdatesTableMap, icdOrderMap, bsession, session);
                }
                else
                    if (importFileType.equalsIgnoreCase("EXCEL2007"))
                    {
                        fillDataTablesFromImportConfigExcel2007(importFileName, fileDef, importConfig, attrNamesMap, logFileWriter, jobId, st, conn, importOptions, importConfigUpdatesTableMap, icdOrderMap, bsession, session);
                    }
                    else
                    {
                        fillDataTables(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);
                    }
            }
            // The job settings are registered only after all data is filled, so a failure above
            // leaves nothing registered for this job id.
            SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, syncInHistoryVO, logFileWriter, null, null, importOptions);
            SyncInJobSetting.getInstance().setIcdOrderMap(jobId, icdOrderMap);
            SyncInJobSetting.getInstance().setImportConfigUpdatesTableMap(jobId, importConfigUpdatesTableMap);
            SyncInJobSetting.getInstance().setAutoGenColNameMap(jobId, autoGenColNameMap);

            // Only the prepared statements are closed; the table map stays registered for the job.
            iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);

            getLogger().log(Level.FINE, "Exit");
            return attrNamesMap;
        }
        catch (Exception e)
        {
            // The failure is written to the job log with the current time before being wrapped;
            // every cause is rethrown as the same syncViewData CatalogException.
            writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(e.getMessage(), Calendar.getInstance().getTime()));
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
        }
        finally
        {
            // Each close has its own try so that a failure in one still lets the others run.
            try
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
                }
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
                    if (customConnection != null)
                    {
                        customConnection.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
                // An exception thrown from finally replaces any exception already propagating from
                // the try block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
            }
        }
    }

    /**
     * This method gets view data and fills the category data tables for synch In Jobs.
     *
     * @param importConfig The import configuration value object
     * @return The map of attribute names
     * @throws CatalogException Thrown if failure occurs
     */
    public OrderedHashMap<String, String> syncViewDataNewCategory(BimportConfig importConfig, Bsession bsession, Long jobId, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, BjobHistory syncInHistoryVO) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();

        try
        {
            getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The type is always "Delimited" here, whatever the file name.
            String importFileType = "Delimited";

            attrNamesMap = syncInConstructAttrNamesMap(importConfig, importFileName, logFileWriter, bsession, importOptions, importFileType);

            // Creates optimized ICDNodeObj Map, such that if a node has a relationship and
            // is also used as source in another relationship, the latter will be put before
            // the former in the map.
            //
            ImportUtil iUtil = new ImportUtil();

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);

            // The key of the importConfigUpdatesTableMap is the import config detail id
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();

            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();

            // now fill in the data
            BfileDefinition fileDef = importConfig.getBfileDefinition();
            // The same start row default as in syncViewDataNew: null or zero becomes 2, set on the
            // shared file definition.
            if (fileDef.getStartRow() == null || fileDef.getStartRow().intValue() == 0)
            {
                fileDef.setStartRow(new Long(2));
            }
            // The insert and update counts this call returns are not recorded in the history here.
            fillDataTableCategory(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);

            SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, syncInHistoryVO, logFileWriter, null, null, importOptions);
            SyncInJobSetting.getInstance().setIcdOrderMap(jobId, icdOrderMap);
            SyncInJobSetting.getInstance().setImportConfigUpdatesTableMap(jobId, importConfigUpdatesTableMap);
            SyncInJobSetting.getInstance().setAutoGenColNameMap(jobId, autoGenColNameMap);

            getLogger().log(Level.FINE, "Exit");
            return attrNamesMap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
        }
        finally
        {
            try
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
                }
                // Each resource is closed on its own so that one failure does not skip the rest.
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
                    if (customConnection != null)
                    {
                        customConnection.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
                // Thrown from finally, this replaces any exception raised in the try block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
            }
        }
    }

    /**
     * Fills the given arrays and lists with the node, table column info, column data map
     * and primary key source column map of each import config detail, in order.
     */
    public void fillDataSetup(HashMap<Long, ICDNodeObj> icdOrderMap, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, HashMap<String, Long> colNamePositionMap, ICDNodeObj[] icdNodeObjArray, TableColumnInfo[] tciArray, ArrayList<HashMap<Long, Long>> priKeySourceColMapList, ArrayList<HashMap<String, ColumnData>> columnDataMapList, HashMap<String, BformatAttr> columnMap) throws Exception
    {
        // Precondition: the keys of icdOrderMap are exactly 1..n. A missing order gives a null
        // node and fails at getIcd(). Both arrays must hold at least n slots.
        int numIcds = icdOrderMap.size();
        // Order k goes to array index k-1 and is appended to the lists. For 3 details, orders 1,
        // 2, 3 fill indexes 0, 1, 2, so the lists stay aligned with the arrays only if they start
        // empty.
        for (int order = 1; order <= numIcds; ++order)
        {
            ICDNodeObj thisicdNodeObj = icdOrderMap.get(new Long(order));
            icdNodeObjArray[order - 1] = thisicdNodeObj;
            Long icdId = thisicdNodeObj.getIcd().getImportConfigDetailId();
            TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
            // No import options or column position map are passed in this overload, unlike the
            // single-table overload.
            HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, null, null, colNamePositionMap, columnMap);
            HashMap<Long, Long> priKeySourceColMap = composePriKeySourceColMap(tci, columnDataMap);
            columnDataMapList.add(columnDataMap);
            priKeySourceColMapList.add(priKeySourceColMap);
            tciArray[order - 1] = tci;
        }
    }

    /**
     * Fills the given array and lists with the column data map and primary key source
     * column map of a single table column info.
     */
    public void fillDataSetup(TableColumnInfo tci, HashMap<String, Long> colNamePositionMap, TableColumnInfo[] tciArray, ArrayList<HashMap<Long, Long>> priKeySourceColMapList, ArrayList<HashMap<String, ColumnData>> columnDataMapList, HashMap<String, BformatAttr> columnMap, ImportOptionsObj options) throws Exception
    {

        // options must not be null, since its column position map is read before anything else.
        HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, options, options.getColPositionToFNameMap(), colNamePositionMap, columnMap);
        HashMap<Long, Long> priKeySourceColMap = composePriKeySourceColMap(tci, columnDataMap);
        columnDataMapList.add(columnDataMap);
        priKeySourceColMapList.add(priKeySourceColMap);
        // Only slot 0 is written, so callers pass arrays for a single table; the lists are
        // appended to, and index 0 matches only if they start empty.
        tciArray[0] = tci;
    }

	/**
	 * Loads a delimited file into the tables of every ICD in icdOrderMap. Rows are validated,
	 * inserted by batches and committed in steps, and progress is recorded on the job.
	 */
	private void fillDataTables(
			final Bsession bsession, final Connection conn, final Session session,
			final BimportConfig importConfig, PreparedStatement st,
			final Long jobId, final PrintWriter logFileWriter, String importFileName,
			final OrderedHashMap<String, String> attrNamesMap, final ImportOptionsObj options,
			final HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, final HashMap<Long, ICDNodeObj> icdOrderMap)
			throws Exception {
		getLogger().log(Level.FINE, "Enter");
		String fullFileName = envMgr.getConfig("dsn.file.base.directory.copy") + "/" + importFileName;
		long totalRowsInserted = 0;
		BufferedReader bufferedReader = null;
		PreparedStatement stmt = null;
		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;
		PreparedStatement stSparseCols = null;
		try {
			File f = null;
			// The name is first opened as given. On any failure it is opened under the configured
			// copy directory instead, and f follows whichever path is tried last.
			try {
				f = new File(importFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(importFileName)), options.getEncodingOption()));
			}
			catch (Exception e) {
				f = new File(fullFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(fullFileName)), options.getEncodingOption()));
			}
			String msg = envMgr.getMessageByLocale("catalog.batch.read", bsession);
			writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
			final String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");
			final String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
			final String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
			long fileLength = 0;
			if (f != null) {
				fileLength = f.length();
			}
			// TOTAL_ITEMS is set to the file size in bytes, not a row count. It is committed at
			// once, so the new status is visible before any row is read.
			stmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
			stmt.execute();
			conn.commit();
			stmt.close();
			// prepare  for siro statement.
			final String siroSql  = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (" + DataAccessHelper.getDateSQL() + ",?," + jobId + ",'" + syncInResultAction + "','" + syncInResultOkStatus + "',?,?)";
			siroStmt = conn.prepareStatement(siroSql);
			final HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
			final HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
			// The key maps stay empty unless one of these checks is on.
			if (options.getShouldCheckForNonPriKeyErrorValues() || options.getShouldCheckColumnDataType()) {
				syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
			}
			HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
			columnMap = constructColumnMap(importConfig, columnMap);
			final CsvReader csvReader = new CsvReader(bufferedReader);
			final char fieldDelimeter = getFieldDelimeter(importConfig.getBfileDefinition());
			final char textQualifier = getTextQualifier(importConfig.getBfileDefinition());
			csvReader.setTextQualifier(textQualifier);
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();
			// create siro entry for headers row
			boolean doInit = true;
			// The header is recorded as line 1 and is the only call made with doInit true.
			EPIMUtility.addSyncInResultEntry(conn, jobId, 1l, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, csvReader.getRawRecord(), null, null, null, doInit); 
			doInit = false;
			int numColumnsInHeader;
			final HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			final HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
			//populate the header columns to position maps
			setHeaderMaps(csvReader, colPositionNameMap, colNamePositionMap);
			numColumnsInHeader = colPositionNameMap.size();
			options.setColPositionToFNameMap(colPositionNameMap);
			// Below shouldScan... flags are used in setStatementParameters to scan rows for invalid data
			boolean shouldScan = false;
			final boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			final boolean shouldScanXmlInvalidChars  = options.getShouldScanXmlInvalidChars();
			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}
	        HashMap<Long, String> previousRowValues = null;
	        Cache<String, String> pkCache = null;
	        // One bounded cache is shared by every row and every ICD of this file. Beyond 5000000
	        // entries, Caffeine evicts older ones.
	        pkCache = Caffeine.newBuilder().maximumSize(PK_CACHE_SIZE).initialCapacity(1000).build();

	        int numIcds = icdOrderMap.size();
	        ICDNodeObj[] icdNodeObjArray = new ICDNodeObj[numIcds];
	        TableColumnInfo[] tciArray = new TableColumnInfo[numIcds];
	        ArrayList<HashMap<Long, Long>> priKeySourceColMapList = new ArrayList<HashMap<Long, Long>> ();
	        ArrayList<HashMap<String, ColumnData>> columnDataMapList = new ArrayList<HashMap<String, ColumnData>> ();
	        fillDataSetup(icdOrderMap, importConfigUpdatesTableMap, 
	        		colNamePositionMap, icdNodeObjArray, tciArray, priKeySourceColMapList, columnDataMapList, columnMap);
	        HashMap<String, String> autoSequenceMap = constructAutoSeqMap(icdNodeObjArray, bsession);

			int numRowsPerCommit;
			long accumulatedProcessedSize = 0;
			// read first record before we even iterate.
			boolean recordExists = csvReader.readRecord();
			if (recordExists) { 
				boolean doAnyDataChecking = false;
				if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				long rowsInserted = 0;
				long rowsProcessed = 0;
				long siroRowsInserted = 0;
				accumulatedProcessedSize += csvReader.getRawRecord().length();
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// Read only when a data row exists. A missing or non-numeric setting throws
				// NumberFormatException.
				numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				while (recordExists) {
					rowsInserted++;
					// Progress is counted in bytes of the raw record text so it can be compared
					// with TOTAL_ITEMS, which holds the file length in bytes.
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;
		   			// Every numRowsPerCommit rows the progress is written and committed.
		   			// rowsProcessed grows only in these steps, so with 100 rows per commit it is
		   			// still 200 while row 250 is checked.
		   			if (rowsInserted == numRowsPerCommit) {
		   				rowsProcessed += rowsInserted;
		   				rowsInserted = 0;
		   				done = JobsFacade.getInstance().checkAbortStatus(jobId);
		   				st3.setLong(1, accumulatedProcessedSize);
		   				st3.setLong(2, jobId);
		   				st3.execute();
		   				conn.commit();
		   			}
		   			HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);
		   			boolean insertRow = true;
		   			if (insertRow) {
							if (doAnyDataChecking) {
								// A rejected row skips every ICD insert. It still becomes
								// previousRowValues for the next row.
								insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, previousRowValues,
							          colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap, conn, jobId, totalRowsInserted, rowsProcessed,logFileWriter,
							          csvReader.getRawRecord(),
							          doInit, columnMap , importConfig, bsession, session, autoSequenceMap);
							}
		   			}
		   			if (insertRow) {
		   				// The arrays filled by fillDataSetup are indexed by order - 1.
		   				for (int order = 1; order <= numIcds; order++) {
					   	    	ICDNodeObj icdNodeObj = icdNodeObjArray[order-1];
					   	    	Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
					   	    	TableColumnInfo tci = tciArray[order-1];
					   			st = tci.getInsertStatement();
					   			stSparseCols = tci.getInsertStatementSparseCols();
					   			HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, importConfigUpdatesTableMap);
					   			HashMap<String, ColumnData> columnDataMap = columnDataMapList.get(order - 1);
					   			HashMap<Long, Long> priKeySourceColMap = priKeySourceColMapList.get(order - 1);
						        try {
						        	insertRow = setStatementParameters(totalRowsInserted, pMap, icdId, tci, rowValues, shouldScan, shouldScanHtmlControlChars , shouldScanXmlInvalidChars, autoSequenceMap, colNamePositionMap, order - 1, pkCache, columnDataMap, priKeySourceColMap, options, columnMap);
									if (insertRow) {
										st.addBatch();
										tci.incrementRowsInserted();
										// totalRowsInserted grows once per table row batched, not
										// once per file line. It is read before the increment by
										// setStatementParameters, and after it as the sparse row
										// number and as the LINE_NUM of the B_SYNC_IN_RESULT
										// entry. With several ICDs it therefore runs ahead of the
										// file line count.
										totalRowsInserted++;
										// Each overflow statement gets one batch entry for every
										// entry on the main statement, and they are always
										// executed together, so their batches stay the same
										// length.
										addBatchOverflowStatements(tci);
										if (options.getIsSparseImport()) {
											stSparseCols.setLong(1, totalRowsInserted);
											stSparseCols.setString(2, options.getSparseColNameList());
											stSparseCols.addBatch();
										}
										// Each table flushes its own batch once its count reaches
										// 150 times the commit interval, e.g. 15000 rows for an
										// interval of 100. Its counter is then reset to zero.
										if (tci.getRowsInserted() >= numRowsPerCommit * 150) {
											st.executeBatch();
											executeBatchOverflowStatements(tci);
											if (options.getIsSparseImport()) {
												stSparseCols.executeBatch();
											}
											conn.commit();
											tci.setRowsInserted(0L);
										}
									}
						        } catch (SQLException sqle) {
						       		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1" , bsession) + totalRowsInserted);
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2" , bsession) + sqle.getMessage());
						      	} // try catch
					        	msg = "";
					        	// insert a siro row when business keys are validated or there is more than one repository
					        	if (importConfig != null) {
									// One result entry is batched per ICD, not per row, and this
									// happens whether or not that ICD's insert was accepted. It is
									// flushed at 200 times the commit interval, e.g. 20000 for
									// 100.
									if ((options.getShouldValidateBusinessKeysData()) || (getNumImportConfigRepos(importConfig) > 1)) {
										siroStmt.setLong(1, totalRowsInserted);
										siroStmt.setString(2, msg);
										siroStmt.setString(3, csvReader.getRawRecord());
										siroStmt.addBatch();
										siroRowsInserted++;
										if (siroRowsInserted >= numRowsPerCommit * 200) {
											siroStmt.executeBatch();
											conn.commit();
											siroRowsInserted = 0;
										}										
									}
								}
					        	doInit = false;
				   			} // for each icd node
		   			} 
					recordExists = csvReader.readRecord();
					previousRowValues = rowValues;
				} // while recordExists
			} // if recordExists
			// send the batches for the remaining rows in all tables
		    for (int order = 1; order <= numIcds; order++) {
		    	TableColumnInfo tci = tciArray[order - 1];
		    	st = tci.getInsertStatement();
		    	st.executeBatch();
		    	executeBatchOverflowStatements(tci);
				if (options.getIsSparseImport()) {
					stSparseCols = tci.getInsertStatementSparseCols();
					stSparseCols.executeBatch();
				}
		 	}
	    	// A single commit covers the remaining table batches and the result entries.
	    	siroStmt.executeBatch();
	    	conn.commit();		
		    bufferedReader.close();
		} catch (Exception e) {
				throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (siroStmt != null) {
				try {
					siroStmt.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
					/* ignore */
				}
			}
		}
		writeLog(logFileWriter, MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.batch.read.done" , bsession), Calendar.getInstance().getTime()) + "\n");
		getLogger().log(Level.FINE, "Exit"); 
	}

	/**
	 * A null or empty overflow list does nothing.
	 */
	private void addBatchOverflowStatements(final TableColumnInfo tci) throws Exception {
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// iterate over each overflow statement and add batch parameters
			Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
			while (iter2.hasNext()) {
				TableColumnInfo aTci = iter2.next();
				PreparedStatement st2 = aTci.getInsertStatement();
				st2.addBatch();
			}
		} 	
	}

	private void executeBatchOverflowStatements(final TableColumnInfo tci) throws Exception {
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// iterate over each overflow statement and execute its batch
			Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
			while (iter2.hasNext()) {
				TableColumnInfo aTci = iter2.next();
				PreparedStatement st2 = aTci.getInsertStatement();
				st2.executeBatch();
			}
		} 		
	}

	/**
	 * Returns true only when B_SNAPSHOT_<repositoryId> has no rows, e.g. B_SNAPSHOT_42 for id 42.
	 * A null id throws NullPointerException.
	 */
	private boolean determineIfEmpty(final Long repositoryId, final Connection conn) throws Exception {
		boolean retVal=false;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			getLogger().log(Level.FINE, "Enter"); 
			final String sql = "select count(*) from B_SNAPSHOT_" + repositoryId.longValue();
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next()) {
				long count = rs.getLong(1);
				if (count == 0) {
					retVal = true;
				}
			}
			getLogger().log(Level.FINE, "Exit"); 
			return retVal;
		} catch (Exception e) {
			throw e;
		} finally {
			try {if (rs != null) { rs.close(); }	} catch (Exception e) { /*ignore*/ }
			try {if (st != null) { st.close(); }	} catch (Exception e) { /*ignore*/ }
		}
	}

	private HashMap<String, Long> fillDataTableCategory(Bsession bsession, Connection conn, 
			Session session, BimportConfig importConfig, PreparedStatement st, 
			Long jobId, PrintWriter logFileWriter, String importFileName, 
			OrderedHashMap<String, String> attrNamesMap, ImportOptionsObj options, 
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long,ICDNodeObj> icdOrderMap) throws Exception {

		getLogger().log(Level.FINE, "Enter");
		
		String fullFileName = envMgr.getConfig("dsn.file.base.directory.copy")  + "/"+ importFileName;
		String generatedItemIdTableName = "B_SYNCIN_BATCH_"+jobId+"_1";
		String generatedItemHistoryIdTableName = "B_SYNCIN_BATCH_HISTORY_"+jobId+"_1";
		long totalRowsInserted = 0;

		BufferedReader bufferedReader = null;
		PreparedStatement stmt = null;
		PreparedStatement st3 = null;
		PreparedStatement snapInsertSt = null;
		PreparedStatement snapUpdateSt = null;
		PreparedStatement existsSt = null;
		PreparedStatement savedSetSt = null;
		HashMap<String,Long> snapInsertFnameParamIndexMap = new HashMap<String,Long>();
		HashMap<String,Long> snapUpdateFnameParamIndexMap = new HashMap<String,Long>();
		HashMap<Long, HashMap<String,String>> snapshotValuesMap = new HashMap<Long, HashMap<String,String>>(5000);
		String msg = "";
		HashMap<String, Long> insertsUpdatesCount = new HashMap<String, Long>();
		MasterDetailObject mdo = null;
		try {					
			
			if (importFileName.endsWith("xls") 
					|| importFileName.endsWith("xlsx")) {
				msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidFileType", bsession) + importFileName;
				writeLog(logFileWriter, msg);
				Object[] vargs = new Object[] {};
				throw new CatalogException("dsn.facade", "jobs.facade.error.syncIn.invalidFileType", vargs, new Exception(), bsession);
			}

			File f = null;
			try {
				f = new File(importFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(importFileName)), options.getEncodingOption()));
			} catch (Exception e) {
				f = new File(fullFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(fullFileName)), options.getEncodingOption()));
			}

			msg = envMgr.getMessageByLocale("catalog.syncIn.categoryImportTemplate", bsession);
			Date jobStartTime = Calendar.getInstance().getTime();
			msg = "\n" + MessageHelper.formatMessage(msg, jobStartTime);
			writeLog(logFileWriter, msg);
			
			msg = envMgr.getMessageByLocale("catalog.batch.read", bsession);
			msg = "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime());
			writeLog(logFileWriter, msg);
	
			long fileLength = 0;
			if (f != null) {
				fileLength = f.length();
			}
			
			stmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA 
					+ " where job_id=" + jobId.intValue());
			stmt.execute();
			conn.commit();
			stmt.close();
	
			// get starting autoSequence values
			HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);
			CsvReader csvReader = new CsvReader(bufferedReader);

			char fieldDelimeter = getFieldDelimeter(importConfig.getBfileDefinition());
			char textQualifier = getTextQualifier(importConfig.getBfileDefinition());
			if (textQualifier == '\u0000') {
				csvReader.setUseTextQualifier(false);
			} else {
				csvReader.setTextQualifier(textQualifier);
			}
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();
			HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
			setHeaderMaps(csvReader, colPositionNameMap, colNamePositionMap);
			int numColumnsInHeader = colPositionNameMap.size();
			options.setColPositionToFNameMap(colPositionNameMap);
						
			// Setup table column configurations
			Iterator<Long> tciIter = importConfigUpdatesTableMap.keySet().iterator();
			Long id = tciIter.next(); // there should only be one id
			TableColumnInfo tci = importConfigUpdatesTableMap.get(id);
			HashMap<Long, Long> pltUpdatedItemIdMap = new HashMap<Long, Long>(5000);
			int numInserts = 0;
			int numUpdates = 0;
			long accumulatedProcessedSize = 0;
			boolean recordExists = false;

			recordExists = csvReader.readRecord();
			if (recordExists) {
				// Get the root node's info
				Iterator<BimportConfigDetail> detailIter = importConfig.getBimportConfigDetails().iterator();
				BimportConfigDetail icd = detailIter.next(); // There should only be one, the root node
				Long repositoryId = icd.getBmasterRepository().getMasterRepositoryId();
				tci.setRepositoryId(repositoryId);	
				RepositoryItemFacade rif = null;
				boolean isRepoEmpty = false;
				
				isRepoEmpty = determineIfEmpty(repositoryId, conn);
				mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
				RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
				rif = RepositoryItemFacade.getNewInstance();	
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				long numRows = 0;
				long rowsProcessed = 0;
				accumulatedProcessedSize += csvReader.getRawRecord().length();
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				
				createSyncInBatchTables(generatedItemIdTableName, generatedItemHistoryIdTableName, conn);

				DataAccessHelper.getBmriSQL(generatedItemIdTableName, generatedItemHistoryIdTableName);
				
				RepositoryFacade rf_ = RepositoryFacade.getInstance();
				List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = rf_.getMasterRepoRelationalColumns(repositoryId, bsession);
				HashMap<String, PreparedStatement> snapStMap = new HashMap<String, PreparedStatement>();
				setupSnapshotStatements(snapshotFmtAttrMappingList, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, snapStMap, conn, rf_, repositoryId, tci);
				
				snapInsertSt = snapStMap.get("INSERT");
				snapUpdateSt = snapStMap.get("UPDATE");
				savedSetSt = setupSavedSetStatement(options, conn);
				
				Double mapSizeDbl = new Double(numColumnsInHeader * 1.5);
				int mapSize = mapSizeDbl.intValue();
				TreeMap<String, BformatAttr> columnMap = new TreeMap<String, BformatAttr>(String.CASE_INSENSITIVE_ORDER);
				HashMap<String, ColumnData> columnDataMap = new HashMap<String, ColumnData>(mapSize);
				TreeMap<String, String> columnNameFnameMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				TreeMap<String, String> columnSourceNameNameMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				HashMap<Long, String> colPositionFnameMap = new HashMap<Long, String>(mapSize);
				HashMap<String, Long> autoSequencePositionMap = new HashMap<String, Long>(mapSize);
				HashMap<Long, Long> priKeySourceColMap = new HashMap<Long, Long>();
				HashMap<Long, String> priKeyPosDataTypeMap = new HashMap<Long, String>();
				
				columnMap = constructColumnTreeMap(importConfig, columnMap);
				setupColumnMappings(columnMap, columnDataMap, columnNameFnameMap, columnSourceNameNameMap, colPositionFnameMap, 
						tci, colPositionNameMap, colNamePositionMap, autoSequencePositionMap, autoSequenceMap, priKeySourceColMap, 
						priKeyPosDataTypeMap);

				existsSt = setupExistsStatement(tci, repositoryId, conn);
				 
				
				while (recordExists) {
					numRows++;
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;
					if (numRows == numRowsPerCommit) {
						rowsProcessed += numRows;
						numRows=0;
						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize); // track accumulated bytes
						st3.setLong(2, jobId);
						st3.execute();

						conn.commit();
					}
					HashMap<Long, String> rowValues = getCsvRowValuesCategory(csvReader, numColumnsInHeader, options.getShouldIgnoreWhiteSpace());
					boolean isInsert = false;
				
					try {
						Long itemId = null;
						
						// Only do determineIfInsert if the repo isn't empty and the row doesn't
						// carry an empty auto sequence that is also the primary key.
						if (isRepoEmpty == false && (!isNullSequencePriKey(rowValues, autoSequencePositionMap) 
							|| !sequenceIsPriKey(autoSequencePositionMap, priKeySourceColMap, colPositionFnameMap))) {
							itemId = determineIfInsert(rowValues, priKeySourceColMap, existsSt, priKeyPosDataTypeMap);
						} else {
							isInsert = true;
						}

						if (isInsert == true || itemId == null) {
							// Create the item.  
							createItem(jobId, totalRowsInserted, mdo, tci, rowValues, rif, 
									colPositionFnameMap, bsession, autoSequenceMap, colNamePositionMap,
									0, columnDataMap, priKeySourceColMap, snapshotValuesMap, 
									snapInsertFnameParamIndexMap);
							tci.incrementRowsInserted();
							totalRowsInserted++;
							numInserts++;
						} else {
							// Update the item. Add to list for snapshot saving, also.
							updateItem(itemId, jobId, totalRowsInserted, mdo, tci, rowValues, rif, 
									rdf, colPositionFnameMap, bsession, autoSequenceMap, colNamePositionMap, 0, 
									columnDataMap, priKeySourceColMap, snapshotValuesMap, snapUpdateFnameParamIndexMap);
							pltUpdatedItemIdMap.put(new Long(totalRowsInserted), itemId);
							tci.incrementRowsInserted();
							totalRowsInserted++;
							numUpdates++;
							
						}
						if (tci.getRowsInserted() >= numRowsPerCommit*150) {
							callExecuteBatchForBmriSQL(conn);
							conn.commit();
							tci.setRowsInserted(0L);
							doSnapshotData(mdo, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, 
									generatedItemIdTableName, snapshotValuesMap, snapInsertSt, 
									snapUpdateSt, savedSetSt, pltUpdatedItemIdMap, conn, logFileWriter, bsession);
							snapshotValuesMap.clear();
						}

					} catch (SQLException sqle) {
						msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted;
						writeLog(logFileWriter, msg);
						msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + sqle.getMessage();
						writeLog(logFileWriter, msg);
					} 
					msg = "";
					recordExists = csvReader.readRecord();
				}
			}
			callExecuteBatchForBmriSQL(conn);
			conn.commit();
			if (numInserts > 0 || numUpdates > 0) {
				doSnapshotData(mdo, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, 
						generatedItemIdTableName, snapshotValuesMap, snapInsertSt, 
						snapUpdateSt, savedSetSt, pltUpdatedItemIdMap, conn, logFileWriter, bsession);
			}
			insertsUpdatesCount.put("INSERTS", new Long(numInserts));
			insertsUpdatesCount.put("UPDATES", new Long(numUpdates));

			if(st3 != null) st3.close();
			st3 = conn.prepareStatement("update B_JOB_HISTORY set num_inserts=?, num_updates=? WHERE JOB_ID=? ");
			st3.setLong(1, numInserts);
			st3.setLong(2, numUpdates);
			st3.setLong(3, jobId);
			st3.execute();
			conn.commit();
			
			bufferedReader.close();
				
		} catch (Exception e) {
			throw e;
		} finally {
			dropSyncInBatchTables(generatedItemIdTableName, conn);
			if (existsSt != null) {
				try{existsSt.close();}catch(Exception ex){}
			}
			if (snapInsertSt != null) {
				try{snapInsertSt.close();}catch(Exception ex){}
			}
			if (snapUpdateSt != null) {
				try{snapUpdateSt.close();}catch(Exception ex){}
			}
			if (savedSetSt != null) {
				try{savedSetSt.close();}catch(Exception ex){}
			}
			if (st != null) {
				try{st.close();}catch(Exception ex){}
			}
			if (st3 != null) {
				try{st3.close();}catch(Exception ex){}
			}
			if (stmt != null) {
				try{stmt.close();}catch(Exception ex){}
			}
			if (bufferedReader != null) {
				try{bufferedReader.close();}catch(Exception ex){}
			}
		}
		
		msg = envMgr.getMessageByLocale("catalog.batch.read.done", bsession);
		msg = MessageHelper.formatMessage(msg, Calendar.getInstance().getTime());
		msg += "\n";
		writeLog(logFileWriter, msg);
		getLogger().log(Level.FINE, "Exit");
		
		return insertsUpdatesCount;
	}

	private Long determineIfInsert(HashMap<Long, String> rowValues, HashMap<Long, Long> priKeySourceColMap, 
			PreparedStatement existsSt, HashMap<Long, String> priKeyPosDataTypeMap) throws Exception {
		Long itemId = null;
		ResultSet rs = null;
		try {
			Iterator<Long> pkIter = priKeySourceColMap.keySet().iterator();
			while (pkIter.hasNext()) {
				Long key = pkIter.next(); // Primary key number
				Long pos = priKeySourceColMap.get(key); // Position of primary index
				String data = rowValues.get(pos);
				
				String dataType = priKeyPosDataTypeMap.get(key);
				if (dataType.equals("BIGINT") || dataType.equals("INTEGER")) {
					setLongOrNull(existsSt, key, data);
				} else {
					setStringOrNull(existsSt, key, data);
				}				
			}
			
			rs = existsSt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				itemId = new Long(id);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try{rs.close();}catch(Exception e){}
			}
		}
		return itemId;
	}

	private void setLongOrNull(PreparedStatement st, Long position, String value) throws Exception {
		if (value != null && value.trim().length() != 0) {
			Long val = new Long(value);
			st.setLong(position.intValue(), val);
		} else {
			st.setLong(position.intValue(), -5L);
		}		
	}

	private void setStringOrNull(PreparedStatement st, Long position, String value) throws Exception {
		if (value != null && value.trim().length() != 0) {
			st.setString(position.intValue(), value);
		} else {
			st.setNull(position.intValue(), Types.VARCHAR);
		}		
	}

	private boolean isNullSequencePriKey(HashMap<Long, String> rowValues, HashMap<String, Long> autoSequencePositionMap) throws Exception {
		boolean retVal = false;
		
		if (autoSequencePositionMap != null && autoSequencePositionMap.size() > 0) {
			Iterator<String> autoIter = autoSequencePositionMap.keySet().iterator();
			String faToFind = autoIter.next();
			Long dataPosition = autoSequencePositionMap.get(faToFind);
			String data = rowValues.get(dataPosition);
			if (data == null || data.trim().length() == 0) {
				retVal = true;
			}
		}
		return retVal;
	}

	private boolean sequenceIsPriKey(HashMap<String, Long> autoSequencePositionMap, HashMap<Long, Long> priKeySourceColMap, HashMap<Long, String> colPositionFnameMap) {
		boolean retVal = false;
		
		Iterator<String> autoIter = autoSequencePositionMap.keySet().iterator();
		String autoSeqFName = autoIter.next();
		Long priKeySourcePosition = priKeySourceColMap.get(new Long(1));
		String priKeyFName = colPositionFnameMap.get(priKeySourcePosition);
		
		if (priKeyFName.equals(autoSeqFName)) {
			retVal = true;
		}
		
		return retVal;
	}

	private void setupColumnMappings(TreeMap<String, BformatAttr> columnMap, HashMap<String, ColumnData> columnDataMap, 
			TreeMap<String, String> columnNameFnameMap, TreeMap<String, String> columnSourceNameNameMap, 
			HashMap<Long, String> colPositionFnameMap, TableColumnInfo tci, 
			HashMap<Long,String> colPositionNameMap, HashMap<String,Long> colNamePositionMap,
			HashMap<String,Long> autoSequencePositionMap, HashMap<String,String> autoSequenceMap, 
			HashMap<Long,Long> priKeySourceColMap, HashMap<Long, String> priKeyPosDataTypeMap) throws Exception {

		columnDataMap = composeColumnDataFromTreeMap(tci, null, null, colNamePositionMap, columnMap);
		HashMap<String, Long> priKeyFnameMap = new HashMap<String, Long>();
		Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
		while (pkIter.hasNext()) {
			Long pkNum = pkIter.next();
			String fName = tci.getPriKeyNames().get(pkNum);
			priKeyFnameMap.put(fName, pkNum);
			ColumnData cd = columnDataMap.get(fName);
			String dataType = cd.getDataType();
			priKeyPosDataTypeMap.put(pkNum, dataType);
		}
		
		// Extract the autoSequence fieldName
		Iterator<String> asIter = autoSequenceMap.keySet().iterator();
		String asKey = asIter.next();
		String autoSeqFname = autoSequenceMap.get(asKey);
		
		Iterator<String> it = tci.getColumnFnameNameMap().keySet().iterator();
		while (it.hasNext()) {
			String fname = it.next();
			String name = tci.getColumnFnameNameMap().get(fname);
			columnNameFnameMap.put(name, fname);
		}
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// more than one table for this master config
			Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
			while (tciIter.hasNext()) {
				TableColumnInfo thisTci = tciIter.next();
				
				Iterator<String> strIter = thisTci.getColumnFnameNameMap().keySet().iterator();
				while (strIter.hasNext()) {
					String fname = strIter.next();
					String name = thisTci.getColumnFnameNameMap().get(fname);
					columnNameFnameMap.put(name, fname);			
				}
			}
		}
		
		it = columnDataMap.keySet().iterator();
		while (it.hasNext()) {
			String fname = it.next();
			ColumnData colData = columnDataMap.get(fname);
			String name = colData.getName();
			String sourceName = colData.getSourceName();
			columnSourceNameNameMap.put(sourceName, name);
		}
		
		Iterator<Long> posIter = colPositionNameMap.keySet().iterator();
		while (posIter.hasNext()) {
			Long pos = posIter.next();
			String sourceName = colPositionNameMap.get(pos);
			String name = columnSourceNameNameMap.get(sourceName);
			if (name != null) {
				String fName = columnNameFnameMap.get(name);
				colPositionFnameMap.put(pos, fName);
				
				if (fName.equals(autoSeqFname)) {
					autoSequencePositionMap.put(fName, pos);
				}
				
				Long pkPosition = priKeyFnameMap.get(fName);
				if (pkPosition != null) {
					priKeySourceColMap.put(pkPosition, pos);
				}
				
			}
		}
		
	}

	/**
	 * Creates the statement used to see if there is a row
	 * for this item in a Snapshot table.
	 *
	 * @param tci
	 * @param repositoryId
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	private PreparedStatement setupExistsStatement(TableColumnInfo tci, Long repositoryId, Connection conn) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");

		String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repositoryId+" WHERE ";
		Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
		int i = 0;
		// Placeholders follow the iteration order of getPriKeyNames(), so the caller must bind the
		// key values in that same order.
		while(pkIter.hasNext()){
			i++;
			Long pkNum = pkIter.next();
			String fName = tci.getPriKeyNames().get(pkNum);
			if(i > 1) {
				sql += " AND ";
			}
			sql += fName+" =? ";
		}

		PreparedStatement existsSt = conn.prepareStatement(sql);
		getLogger().log(Level.FINE, "Exit");
		return existsSt;
	}

	/**
	 * Creates the statement used to fill the Saved Set table if needed.
	 *
	 * @param options
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	private PreparedStatement setupSavedSetStatement(ImportOptionsObj options, Connection conn) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");
		PreparedStatement savedSetSt = null;

		// Returns null when the import has no saved set, and callers test for null before using
		// it. The saved set id is written into the SQL, so ITEM_ID is the only parameter.
		if(options.getSavedSetId() != null) {
			String sql = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) values ("
						+ options.getSavedSetId().longValue()+", ?)";
			savedSetSt = conn.prepareStatement(sql);
		}
		getLogger().log(Level.FINE, "Exit");
		return savedSetSt;
	}

	/**
	 * The field must be a column of the item table or of one of its
	 * overflow tables to be included in the snapshot.
	 *
	 * @param fName  the column name
	 * @param tci
	 * @return  true if the field can go in snapshot table.
	 * @throws Exception
	 */
	private boolean isColumnMapped(String fName, TableColumnInfo tci) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		boolean found = false;

		// The item table is checked first, then each overflow table until the first match. A null
		// or empty overflow list means only the item table counts.
		if(tci.getColumnNameList().contains(fName)){
			found = true;
		}
		else {
			if(tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0){
				Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
				while(!found && tciIter.hasNext()){
					TableColumnInfo thisTci = tciIter.next();
					if(thisTci.getColumnNameList().contains(fName)){
						found = true;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Prepare the snapshot INSERT and UPDATE statements.
	 *
	 * @param snapshotFmtAttrMappingList
	 * @param snapInsertFnameParamIndexMap
	 * @param snapUpdateFnameParamIndexMap
	 * @param snapStMap
	 * @param conn
	 * @param repositoryFacade
	 * @param repositoryId
	 * @param tci
	 * @throws Exception
	 */
	private void setupSnapshotStatements(List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, HashMap<String, Long> snapInsertFnameParamIndexMap, HashMap<String, Long> snapUpdateFnameParamIndexMap, HashMap<String, PreparedStatement> snapStMap, Connection conn, RepositoryFacade repositoryFacade, Long repositoryId, TableColumnInfo tci) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");

		PreparedStatement snapInsertSt = null;
		PreparedStatement snapUpdateSt = null;
		String insertSql = "";
		String updateSql = "";

		// With no mappings, nothing is prepared and snapStMap is left untouched.
		if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0){

			// 1. Make sure the snapshot key value column exists.
			repositoryFacade.ensureSnapshotKeyValueColumnExists(repositoryId, conn);

			// 2. Setup the SQL.
			insertSql = "INSERT into B_SNAPSHOT_"+repositoryId.longValue()+"(";
			updateSql = "UPDATE B_SNAPSHOT_"+repositoryId.longValue()+" SET ";

			String colStr = "ITEM_ID";
			String valStr = "?";
			int paramIndex = 1;
			for (Iterator<BrepositoryFmtAttrMapping> it = snapshotFmtAttrMappingList.iterator(); it.hasNext();) {
				BrepositoryFmtAttrMapping rfam = it.next();
				String fName = "F_"+rfam.getBformatAttr().getFormatAttrId().longValue();

				if(isColumnMapped(fName, tci)){
					// The update statement has no ITEM_ID in front, so its SET placeholders start
					// at 1, while the insert's start at 2 behind ITEM_ID. With mapped fields F_10
					// and F_20, the update indexes are 1 and 2 and the insert indexes are 2 and 3.
					snapUpdateFnameParamIndexMap.put(fName, new Long(paramIndex));
					paramIndex++;
					snapInsertFnameParamIndexMap.put(fName, new Long(paramIndex));
					colStr += ","+fName;
					valStr += ",?";
					// A comma goes in only once the first mapped column has been written
					// (paramIndex is 2 at that point).
					if (paramIndex > 2) updateSql += ",";
					updateSql += fName+"=?";
				}
			}
			colStr += ","+"KEY_VALUE_JSON";
			valStr += ",?";
			insertSql += colStr+") values (";
			insertSql += valStr;
			insertSql += ")";
			snapInsertSt = conn.prepareStatement(insertSql);

			// KEY_VALUE_JSON and ITEM_ID always come after the mapped fields. With two mapped
			// fields they are update parameters 3 and 4, and KEY_VALUE_JSON is insert parameter 4.
			updateSql += ","+"KEY_VALUE_JSON"+"=? WHERE ITEM_ID=?";
			snapUpdateSt = conn.prepareStatement(updateSql);

			// 3. Set these statements into the map.
			snapStMap.put("INSERT", snapInsertSt);
			snapStMap.put("UPDATE", snapUpdateSt);
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Do inserts and updates into the Snapshot tables.
	 *
	 * @param mdo
	 * @param snapshotInsFnameParamIndexMap
	 * @param snapshotUpdFnameParamIndexMap
	 * @param generatedItemIdTableName
	 * @param snapshotValuesMap
	 * @param snapInsertSt
	 * @param snapUpdateSt
	 * @param savedSetSt
	 * @param pltUpdatedItemIdMap
	 * @param conn
	 * @param logFileWriter
	 * @param bsession
	 * @throws Exception
	 */
	private void doSnapshotData(MasterDetailObject mdo, HashMap<String, Long> snapshotInsFnameParamIndexMap, HashMap<String, Long> snapshotUpdFnameParamIndexMap, String generatedItemIdTableName, HashMap<Long, HashMap<String, String>> snapshotValuesMap, PreparedStatement snapInsertSt, PreparedStatement snapUpdateSt, PreparedStatement savedSetSt, HashMap<Long, Long> pltUpdatedItemIdMap, Connection conn, java.io.PrintWriter logFileWriter, Bsession bsession) throws Exception {
		boolean isAmpqItemTopicMsgEnabled = false;
		boolean isAmpqItemStoreTopicMsgIncludeDataInd = false;
		// Messages go out only when they are enabled and either "allrepositories" or this master
		// repository's name is configured. A null mdo turns them off.
		if(mdo != null && envMgr.isAmpqItemTopicMsgEnabled() && (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(mdo.getMasterRepository().getName()) != null)) {
			isAmpqItemTopicMsgEnabled = true;
			isAmpqItemStoreTopicMsgIncludeDataInd = envMgr.isAmpqItemStoreTopicMsgIncludeDataInd();
		}
		
		try {
			// Both parameter maps are filled together, so updates are only done when inserts are
			// set up too.
			if(snapshotInsFnameParamIndexMap.size() > 0){
				ArrayList<Long> insertedItemIdList = new ArrayList<>();
				HashMap<Long, Long> pltItemIdMap = getGeneratedItemIdMap(conn, generatedItemIdTableName);
				// Iteration follows HashMap order. The statement parameters do not depend on it,
				// because each row binds its own indexes.
				Iterator<Long> idIter = pltItemIdMap.keySet().iterator();
				while(idIter.hasNext()){
					int idx = 1;
					Long pltId = idIter.next();
					Long itemId = pltItemIdMap.get(pltId);
					if(isAmpqItemTopicMsgEnabled && itemId != null) {
						insertedItemIdList.add(itemId);
					}
					// Every PLT_ID in the temp table needs an entry here. A missing entry throws,
					// the outer catch takes it, and the rest of this batch is not written.
					HashMap<String, String> snapValuesMap = snapshotValuesMap.get(pltId);
					snapInsertSt.setLong(idx, itemId.longValue());
					Iterator<String> snapIter = snapshotInsFnameParamIndexMap.keySet().iterator();
					while(snapIter.hasNext()){
						idx++;
						String fn = snapIter.next();
						Long paramIndex = snapshotInsFnameParamIndexMap.get(fn);
						String value = snapValuesMap.get(fn);
						if(value != null){
							snapInsertSt.setString(paramIndex.intValue(), value);
						} else {
							snapInsertSt.setNull(paramIndex.intValue(), Types.VARCHAR);
						}
					}
					// After the loop idx is 1 plus the number of mapped fields, so this lands on
					// the KEY_VALUE_JSON placeholder that follows the last field. Field values
					// themselves are bound by the index stored in the map, not by idx.
					idx++;
					String jsonValue = snapValuesMap.get("KEY_VALUE_JSON");
					snapInsertSt.setString(idx, jsonValue);
					snapInsertSt.addBatch();
					// Does this need a save set entry?
					if(savedSetSt != null){
						savedSetSt.setLong(1, itemId.longValue());
						savedSetSt.addBatch();
					}
				}
				snapInsertSt.executeBatch();
				if(savedSetSt != null){
					savedSetSt.executeBatch();
				}
				// publish msg for items that are inserted to snapshot table if 1) amqp topic msg is enabled, 2) repository is set up for published
				if(isAmpqItemTopicMsgEnabled && insertedItemIdList.size() > 0) {					
					try {
						ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();
						getBatchAttrDataWithTopicData(insertedItemIdList, recordMsgDetailObjList, isAmpqItemStoreTopicMsgIncludeDataInd, conn); 
						if(recordMsgDetailObjList.size() > 0) {
							int msgBatchSize = envMgr.getAmpqItemPromoteTopicMsgBatchSize();
							// Each message batch is capped at the number of records, so one short
							// list goes out as a single batch.
							if(msgBatchSize > recordMsgDetailObjList.size()) {
								msgBatchSize = recordMsgDetailObjList.size();
							}
							// action = 0 for insert
							publishSnapshotItemTopicMsg(0, mdo.getMasterRepository(), msgBatchSize, recordMsgDetailObjList);
						}
					} catch(Exception ex) {
						getLogger().severe(ex);					
					}
				}

				if(pltUpdatedItemIdMap.size() > 0){
					ArrayList<Long> updatedItemIdList = new ArrayList<>();
					Iterator<Long> updIter = pltUpdatedItemIdMap.keySet().iterator();
					while(updIter.hasNext()){
						int idx = 1;
						Long pltId = updIter.next();
						Long itemId = pltUpdatedItemIdMap.get(pltId);
						if(isAmpqItemTopicMsgEnabled && itemId != null) {
							updatedItemIdList.add(itemId);
						}
						HashMap<String, String> snapValuesMap = snapshotValuesMap.get(pltId);
						Iterator<String> snapIter = snapshotUpdFnameParamIndexMap.keySet().iterator();
						while(snapIter.hasNext()){
							String fn = snapIter.next();
							Long paramIndex = snapshotUpdFnameParamIndexMap.get(fn);
							String value = snapValuesMap.get(fn);
							if(value != null){
								snapUpdateSt.setString(paramIndex.intValue(), value);
							} else {
								snapUpdateSt.setNull(paramIndex.intValue(), Types.VARCHAR);
							}
							idx++;
						}
						String jsonValue = snapValuesMap.get("KEY_VALUE_JSON");
						// idx has been counted up once per field, so KEY_VALUE_JSON takes position
						// n+1 and ITEM_ID takes n+2, matching the WHERE clause built in
						// setupSnapshotStatements.
						snapUpdateSt.setString(idx, jsonValue);
						idx++;
						snapUpdateSt.setLong(idx, itemId.longValue());
						snapUpdateSt.addBatch();
						// Does this need a save set entry?
						if(savedSetSt != null){
							savedSetSt.setLong(1, itemId.longValue());
							savedSetSt.addBatch();
						}
					}
					snapUpdateSt.executeBatch();
					if(savedSetSt != null){
						savedSetSt.executeBatch();
					}
					// publish msg for items that are updated in snapshot table if 1) amqp topic msg is enabled, 2) repository is set up for published
					if(isAmpqItemTopicMsgEnabled && updatedItemIdList.size() > 0) {					
						try {
							ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();
							getBatchAttrDataWithTopicData(updatedItemIdList, recordMsgDetailObjList, isAmpqItemStoreTopicMsgIncludeDataInd, conn); 
							if(recordMsgDetailObjList.size() > 0) {
								int msgBatchSize = envMgr.getAmpqItemPromoteTopicMsgBatchSize();
								if(msgBatchSize > recordMsgDetailObjList.size()) {
									msgBatchSize = recordMsgDetailObjList.size();
								}
								// action = 1 for update
								publishSnapshotItemTopicMsg(1, mdo.getMasterRepository(), msgBatchSize, recordMsgDetailObjList);
							}
						} catch(Exception ex) {
							getLogger().severe(ex);					
						}
					}					
				}
			}
		} catch (Exception ex) {
			writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadErrorCategorySnapshot", bsession)+ex.getMessage());
			getLogger().severe(ex);
		}

		// Reset the Maps and clean the table.
		cleanGeneratedItemIdMap(conn, generatedItemIdTableName);
		pltUpdatedItemIdMap.clear();
	}

	/**
	 * This method creates temp tables needed by the sync in logic.
	 * They can be removed with dropSyncInBatchTables().
	 *
	 * @param generatedItemIdTableName
	 * @param generatedItemHistoryIdTableName
	 * @param conn
	 * @throws Exception
	 */
	private void createSyncInBatchTables(String generatedItemIdTableName, String generatedItemHistoryIdTableName, Connection conn) throws Exception {
		PreparedStatement st = null;

		// All errors are swallowed, such as a table that already exists. If the first CREATE
		// fails, the second table is not attempted.
		try {
			String sql = "CREATE TABLE "+generatedItemIdTableName+"( ID BIGINT "
					+DataAccessHelper.getTableIdentitySQL()
					+" NOT NULL, PLT_ID BIGINT, ITEM_ID BIGINT, PRIMARY KEY (ID))";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

			sql = "CREATE TABLE "+generatedItemHistoryIdTableName+"( ID BIGINT "
					+DataAccessHelper.getTableIdentitySQL()
					+" NOT NULL, ITEM_ID BIGINT, ITEM_HISTORY_ID BIGINT, PRIMARY KEY (ID))";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
		} catch (Exception e) {
			// Ignore this error.
		} finally {
			try { if(st != null) st.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Drops the given temp table.
	 *
	 * @param generatedItemIdTableName
	 * @param conn
	 * @throws Exception
	 */
	private void dropSyncInBatchTables(String generatedItemIdTableName, Connection conn) throws Exception {
		PreparedStatement st = null;

		try {
			String ifExistsStr = "";
			// Only PostgreSQL gets IF EXISTS. On other databases a missing table raises an error,
			// which is ignored below.
			if(DataAccessHelper.isPostgreSQL) ifExistsStr = " IF EXISTS ";
			String sql = "DROP TABLE "+ifExistsStr+generatedItemIdTableName;
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

		} catch (Exception e) {
			// Ignore this error.
		} finally {
			try { if(st != null) st.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Returns a map of the temp table contents. This is the caller's
	 * responsibility to call method cleanGeneratedItemIdMap() for
	 * this table after it is used.
	 *
	 * @param conn
	 * @param generatedItemIdTableName
	 * @return
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		HashMap<Long, Long> pltItemIdMap = new HashMap<>(5000);

		PreparedStatement genSt = null;
		ResultSet genRs = null;
		try {
			String sql = "SELECT PLT_ID, ITEM_ID from "+generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while(genRs.next()){
				// JDBC getLong returns 0 for SQL NULL, so an empty ITEM_ID shows up as 0 and not
				// as null.
				long aPltId = genRs.getLong(1);
				long anItemId = genRs.getLong(2);
				// The map is keyed by PLT_ID, so for a duplicate PLT_ID the last row read wins.
				pltItemIdMap.put(new Long(aPltId), new Long(anItemId));
			}
			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try { if(genRs != null) genRs.close(); } catch (Exception e1) {}
			try { if(genSt != null) genSt.close(); } catch (Exception e1) {}
		}

		return pltItemIdMap;
	}

	private void cleanGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		PreparedStatement genSt = null;

		try {
			String sql = "TRUNCATE TABLE "+generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genSt.execute();
			// The commit covers all pending work on this connection, including the snapshot and
			// saved set batches.
			conn.commit();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try { if(genSt != null) genSt.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Support the retry logic for deadlock and other short
	 * period conditions.
	 *
	 * @param st
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		DBRetryInfo retry = new DBRetryInfo(getLogger());

		do {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if(!retry.isLastRetry()){
				getLogger().log(Level.INFO, "Database deadlocked, retry executeBatch");
				Thread.sleep(retry.getInterval());
			}
		} while(!retry.isLastRetry());
	}

	/**
	 * Handle retry for deadlock and other short period conditions.
	 *
	 * @param st
	 * @param retry
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		} catch (Exception e) {
			// The exception is handed to retry to classify before it is rethrown.
			retry.isRetryNeeded(e, "executeBatchWithRetry");
			getLogger().log(Level.FINE, "ERROR: executeBatchWithRetry: exception: "+e.getMessage());
			throw e;
		}
	}

	/**
	 * Executes the pending batches of the BmriSQL statements,
	 * committing after each one.
	 *
	 * @param conn
	 * @throws Exception
	 */
	private void callExecuteBatchForBmriSQL(Connection conn) throws Exception {
		BmriSQL bmriSQL = DataAccessHelper.getBmriSQL();
		if(bmriSQL != null){

			// Each batch has its own try, so one failing batch does not stop the rest. They run in
			// the order update without PK, update, insert, history, with a commit after each, and
			// errors are logged at INFO only.
			try { executeBatchWithRetry(bmriSQL.getUpdateNoPKSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getUpdateSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getInsertSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getHistorySt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
		}

	}

	private  void createItem(Long jobId,
									   long rowNum,
									   MasterDetailObject mdo,
									   TableColumnInfo tci,
									   HashMap<Long,String> rowValues,
									   RepositoryItemFacade repositoryItemFacade,
									   HashMap<Long,String> colPositionFnameMap,
									   Bsession bsession,
									   HashMap<String,String> autoSequenceMap,
									   HashMap<String,Long> fileColNamePositionMap,
									   int orderLevel,
									   HashMap<String,ColumnData> columnDataMap,
									   HashMap<Long,Long> priKeySourceColMap,
									   HashMap<Long,HashMap<String,String>> snapshotValuesMap,
									   HashMap<String,Long> snapshotFnameParamIndexMap) throws Exception {
		getLogger().log(Level.FINE,"...insert new Item");
		CustomRepositoryItem item = new CustomRepositoryItem();
		item.setPerformDuplicateItemCheck(false);
		item.setIsMasterRepItem(true);
		item.setJobId(jobId);
		// The platform item id carries the source row number.
		item.setPltItemId(new Long(rowNum));
		item.setHasErrorInd(new Long(0));
		item.setIsDuplicate(new Long(0));
		// Record state 1 is used for inserts; updateItem sets 2.
		item.setRecordState(new Long(1L));
		item.setMessageId("");
		item.setProductionState(new Long(0));
		item.setRepositoryId(tci.getRepositoryId());
		item.setStateUpdateMsg("");
		item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
		item.setWorkflowState(new Long(0));
		item.setSyncAction(new Long(0));
		item.setTransactionId("");
		item.setFromSyncInAction(true);
		item.setMasterDetailObject(mdo);
		item.setRecordState(new Long(1L));
		HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
		HashMap<String,String> snapValuesMap = new HashMap<String,String>();
		HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
		HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
		Iterator<Long> dataIter = rowValues.keySet().iterator();
		while(dataIter.hasNext()) {
			Long colPosition = dataIter.next();
			String fName = colPositionFnameMap.get(colPosition);
			if(fName != null) {
				String value = rowValues.get(colPosition);
				
				// Null must become "" before isClearText, which calls equalsIgnoreCase on the
				// value.
				if(null == value) {
	            	value = "";
	            }
	            // A cell equal to either clear-text marker, in any case, is stored as an empty
	            // value.
	            if(isClearText(value)) {
	            	value = "";
	            }
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(fName,value);
				itemMap.put(fName,cfav);
				
				// Fields with a snapshot parameter index are kept as separate snapshot values. All
				// other fields are folded into the single KEY_VALUE_JSON entry.
				Long paramIndex = snapshotFnameParamIndexMap.get(fName);
				if (null != paramIndex) {
					snapValuesMap.put(fName, value);
				} else {
					keyValueColumnDataMap.put(fName, value);
				}
				
			}
		}
		
		String jsonStr = repositoryItemFacade.composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
		// This is put after the loop, so it overrides any field with the same name.
		snapValuesMap.put("KEY_VALUE_JSON", jsonStr);
		// The snapshot map is stored before the item is saved. The auto-sequence value added to
		// snapValuesMap afterwards still shows up under this row number, because the same map
		// object is kept. A second call with the same rowNum replaces the entry.
		snapshotValuesMap.put(new Long(rowNum), snapValuesMap);
		
		// Need to insure autogen pkeys are in the ItemMap
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			// Only the first entry the iterator returns is used. With several entries, HashMap
			// gives no fixed order.
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = itemMap.get(faToFind);
			if (foundFormatAttrValue == null) {
				// The attribute is added with a null value only when the row did not supply it, so
				// a value from the row is never replaced.
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(faToFind, null);
                itemMap.put(faToFind, formatAttrValue);
			}
		}
		
		item.setItemMap(itemMap);
		item.setCreatedBy(1);
		item.setCreatedByLogin("system");
		item.setSecurityContextValue(new Long(0));
		
		// Insert
		boolean allowEventHandler = false;
		String mediaZipFileName = null;
		java.util.List<BitemSecurity> itemSecurityList = null;
		boolean needToRetrieveItemSecurityList = false;
		// The returned item replaces the local one, so values generated during the store can be
		// read from it below.
		item = repositoryItemFacade.storeItemForImport(item, false
						, allowEventHandler, mediaZipFileName
						, itemSecurityList
						, needToRetrieveItemSecurityList
						, bsession, true);
		
		// Save new auto seq value
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = item.getItemMap().get(faToFind);
			if (foundFormatAttrValue != null) {
				snapValuesMap.put(faToFind, foundFormatAttrValue.getValue());
			}
		}
	}

	private  void updateItem(Long itemId,
									   Long jobId,
									   long rowNum,
									   MasterDetailObject mdo,
									   TableColumnInfo tci,
									   HashMap<Long,String> rowValues,
									   RepositoryItemFacade rif,
									   RepositoryDataFacade rdf,
									   HashMap<Long,String> colPositionFnameMap,
									   Bsession bsession,
									   HashMap<String,String> autoSequenceMap,
									   HashMap<String,Long> fileColNamePositionMap,
									   int orderLevel,
									   HashMap<String,ColumnData> columnDataMap,
									   HashMap<Long,Long> priKeySourceColMap,
									   HashMap<Long,HashMap<String,String>> snapshotValuesMap,
									   HashMap<String,Long> snapshotFnameParamIndexMap) throws Exception {
		getLogger().log(Level.FINE,"...update Item");
		BmasterRepositoryItem bmi = rdf.getItem(itemId, bsession);
		CustomRepositoryItem item = new CustomRepositoryItem(bmi);
		HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
		// Start from the attribute values currently stored in the item's XML
		ItemData itemData = new ItemData(bmi);
		Document doc = itemData.getDoc();
		List<Content> itemChildren = doc.getContent();
		for (Content itemElement : itemChildren) {
			if (itemElement instanceof Element) {
				Element elem =  (Element)itemElement;
				List<Element> itemAttrs = elem.getChildren();
				Iterator<Element> attrIter = itemAttrs.iterator();
				while (attrIter.hasNext()) {
					Element itemAttr = attrIter.next();
					String attrName = itemAttr.getName();
					String value = itemAttr.getValue();
					CustomFormatAttrValue cfav = new CustomFormatAttrValue(attrName,value);
					itemMap.put(attrName,cfav);
				}
			}
		}
		item.setPerformDuplicateItemCheck(false);
		item.setIsMasterRepItem(true);
		item.setJobId(jobId);
		item.setPltItemId(new Long(rowNum));
		item.setHasErrorInd(new Long(0));
		item.setIsDuplicate(new Long(0));
		// Record state 2 is used for updates; createItem sets 1.
		item.setRecordState(new Long(2L));
		item.setMessageId("");
		item.setProductionState(new Long(0));
		item.setRepositoryId(tci.getRepositoryId());
		item.setStateUpdateMsg("");
		item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
		item.setWorkflowState(new Long(0));
		item.setSyncAction(new Long(0));
		item.setTransactionId("");
		item.setFromSyncInAction(true);
		item.setMasterDetailObject(mdo);
		HashMap<String,String> snapValuesMap = new HashMap<String,String>();
		HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
		HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
		Iterator<Long> dataIter = rowValues.keySet().iterator();
		while(dataIter.hasNext()) {
			Long colPosition = dataIter.next();
			String fName = colPositionFnameMap.get(colPosition);
			if(fName != null) {		
				String value = rowValues.get(colPosition);
				
				if(null == value) {
	            	value = "";
	            }
	            if(isClearText(value)) {
	            	value = "";
	            }
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(fName,value);
				itemMap.put(fName,cfav);
				
				Long paramIndex = snapshotFnameParamIndexMap.get(fName);
				if (null != paramIndex) {
					snapValuesMap.put(fName, value);
				} else {
					keyValueColumnDataMap.put(fName, value);
				}
			}
		}
		
		String jsonStr = rif.composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
		snapValuesMap.put("KEY_VALUE_JSON", jsonStr);
		snapshotValuesMap.put(new Long(rowNum), snapValuesMap);
		
		// Need to insure autogen pkeys are in the ItemMap
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = itemMap.get(faToFind);
			if (foundFormatAttrValue == null) {
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(faToFind, null);
                itemMap.put(faToFind, formatAttrValue);
			}
		}
		
		item.setItemMap(itemMap);
		item.setCreatedBy(1);
		item.setCreatedByLogin("system");
		item.setSecurityContextValue(new Long(0));
		
		// Update
		boolean allowEventHandler = false;
		String mediaZipFileName = null;
		java.util.List<BitemSecurity> itemSecurityList = null;
		boolean needToRetrieveItemSecurityList = false;
		item = rif.storeItemForImport(item, false
						, allowEventHandler, mediaZipFileName
						, itemSecurityList
						, needToRetrieveItemSecurityList
						, bsession, true);
		
		// Save new auto seq value
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = item.getItemMap().get(faToFind);
			if (foundFormatAttrValue != null) {
				snapValuesMap.put(faToFind, foundFormatAttrValue.getValue());
			}
		}
	}

	/**
	 * Braces and brackets are swapped only when the text starts with one of them, and replaceAll
	 * swaps every occurrence. Any other text comes back unchanged, so both markers are then equal.
	 */
	static private String constructAltClearText(String value) {
		String altClearText = CLEAR_TEXT;
		if (altClearText.startsWith("{")) {
			altClearText = altClearText.replaceAll("\\{", "\\[");
			altClearText = altClearText.replaceAll("\\}", "\\]");
		} else if (altClearText.startsWith("[")) {
			altClearText = altClearText.replaceAll("\\[", "\\{");
			altClearText = altClearText.replaceAll("\\]", "\\}");
		}
		return altClearText;
	}

	/**
	 * The value must not be null; callers replace null with "" first.
	 */
	static private boolean isClearText(String value) {
		boolean retValue = false;
		
		if (value.equalsIgnoreCase(CLEAR_TEXT) || value.equalsIgnoreCase(ALT_CLEAR_TEXT)) {
			retValue = true;
		}
      return retValue;
  }

	/*
	 *  Maps each primary key number of TableColumnInfo.priKeyNames to the
	 *  source column position of that key's attribute so it can be used quickly later
	 */
	private HashMap<Long,Long> composePriKeySourceColMap(TableColumnInfo tci,HashMap<String,ColumnData> columnDataMap) throws Exception {
		HashMap<Long,Long> priKeySourceColMap = new HashMap<Long,Long>();
		
		if (tci != null) {
			// Primary key names are numbered from 1 to n. Every name must have an entry in
			// columnDataMap, since its ColumnData is dereferenced. A null tci gives an empty map.
			int numPkeys = tci.getPriKeyNames().size();
			for (int i=1; i<= numPkeys; i++) {
				Long key = new Long(i);
				String pkName = tci.getPriKeyNames().get(key);
				ColumnData cData = columnDataMap.get(pkName);
				// This may be null when the key column is not in the file. isNewRowCache then
				// skips that key's lookup.
				Long colPosition= cData.getSourceColumnPosition();
				priKeySourceColMap.put(key,colPosition);
			}
			return priKeySourceColMap;
		} else {
			return priKeySourceColMap;
		}
	}

	/*
	 * Most of the data to compose the ColumnData objects is in TableColumnInfo.
	 * The columns 'src1' and 'src2' are skipped.
	 */
	private void constructColumnDataMap(TableColumnInfo tci,
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			HashMap<String,BformatAttr> columnMap,
			HashMap<String,ColumnData> columnDataMap) throws Exception {
		
		// A map created here stays local. Results reach the caller only through a map it passes
		// in.
		if (null == columnDataMap) {
			columnDataMap = new HashMap<String,ColumnData>();
		}
		
		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while(colIter.hasNext()) {
			String fName = colIter.next();
			if(fName.equals("src1") || fName.equals("src2")) {
				continue;
			}	
			ColumnData colData = new ColumnData();

			colData.setFname(fName);
			colData.setName(tci.getColumnFnameNameMap().get(fName));

			// Only whether this map is present decides the path. With it, positions come from
			// importOptions keyed by fName. Without it, they come from the source name in tci,
			// with the table position found by display name.
			if (fileColPositionNameMap != null) {
				Long tablePosition = tci.getColumnNamePositionMap().get(fName);
				Long filePosition = importOptions.getColFNameToPositionMap().get(fName);
				colData.setSourceName(importOptions.getColPositionToFNameMap().get(filePosition));
				colData.setSourceColumnPosition(filePosition);
				colData.setTableColumnPosition(tablePosition);
			} else {
				// The source name must be in the cache here, because the upper-case retry below
				// dereferences it.
				colData.setSourceName(tci.getColFnameSourceNameMap().getIfPresent(fName));
				Long sourceColPosition = fileColNamePositionMap.get(colData.getSourceName());
				if (null == sourceColPosition) {
					// Retrying in upper case lets headers stored in upper case still match.
					sourceColPosition = fileColNamePositionMap.get(colData.getSourceName().toUpperCase());
				}
				colData.setSourceColumnPosition(sourceColPosition);
				colData.setTableColumnPosition(tci.getColumnNamePositionMap()
						.get(colData.getName()));
			}

			// Now get datatype
			if (columnMap != null && columnMap.size() > 0) {
				// The datatype is matched by source name, exact first and then upper case. It is
				// left unset when neither matches.
				BformatAttr fa = columnMap.get(colData.getSourceName());
				if (fa == null) {
					fa = columnMap.get(colData.getSourceName().toUpperCase());
				}
				
				if (fa != null) {
					colData.setDataType(fa.getDataType());
				}
			}

			// Overflow tables are processed after the main table, so a repeated fName keeps the
			// last table's column data.
			columnDataMap.put(fName,colData);
		}
	}

	private HashMap<String,ColumnData> composeColumnDataMap(TableColumnInfo tci, 
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			HashMap<String,BformatAttr> columnMap) throws Exception {

		HashMap<String,ColumnData> columnDataMap = new HashMap<String,ColumnData>();
		
		if (tci != null) {
			constructColumnDataMap(tci,importOptions,fileColPositionNameMap,
					fileColNamePositionMap,columnMap,columnDataMap);
			// Overflow tables add their columns into the same map as the main table.
			if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
				Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
				while (iter.hasNext()) {
					TableColumnInfo aTci = iter.next();
					constructColumnDataMap(aTci,importOptions,
							fileColPositionNameMap,
							fileColNamePositionMap,columnMap,columnDataMap);
				}
			} else {
				return columnDataMap;
			}
		} 

		return columnDataMap;
	}

	/**
	 * This repeats the steps of constructColumnDataMap, but takes a sorted attribute map and
	 * requires a non-null columnDataMap.
	 */
	private void setupColumnDataMap(TableColumnInfo tci,
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			TreeMap<String,BformatAttr> columnMap,
			HashMap<String,ColumnData> columnDataMap) {
		
		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while(colIter.hasNext()) {
			String fName = colIter.next();
			if(fName.equals("src1") || fName.equals("src2")) {
				continue;
			}	
			ColumnData colData = new ColumnData();

			colData.setFname(fName);
			colData.setName(tci.getColumnFnameNameMap().get(fName));

			if (fileColPositionNameMap != null) {
				Long tablePosition = tci.getColumnNamePositionMap().get(fName);
				Long filePosition = importOptions.getColFNameToPositionMap().get(fName);
				colData.setSourceName(importOptions.getColPositionToFNameMap().get(filePosition));
				colData.setSourceColumnPosition(filePosition);
				colData.setTableColumnPosition(tablePosition);
			} else {
				colData.setSourceName(tci.getColFnameSourceNameMap().getIfPresent(fName));
				Long sourceColPosition = fileColNamePositionMap.get(colData.getSourceName());
				if (null == sourceColPosition) {
					sourceColPosition = fileColNamePositionMap.get(colData.getSourceName().toUpperCase());
				}
				colData.setSourceColumnPosition(sourceColPosition);
				colData.setTableColumnPosition(tci.getColumnNamePositionMap()
						.get(colData.getName()));
			}

			// Now get datatype
			if (columnMap != null && columnMap.size() > 0) {
				BformatAttr fa = columnMap.get(colData.getSourceName());
				if (fa == null) {
					fa = columnMap.get(colData.getSourceName().toUpperCase());
				}
				
				if (fa != null) {
					colData.setDataType(fa.getDataType());
				}
			}

			columnDataMap.put(fName,colData);
		}
	}

	private HashMap<String,ColumnData> composeColumnDataFromTreeMap(TableColumnInfo tci, 
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			TreeMap<String,BformatAttr> columnMap) throws Exception {

		HashMap<String,ColumnData> columnDataMap = new HashMap<String,ColumnData>();
		
		if (tci != null) {
			this.setupColumnDataMap(tci,importOptions,fileColPositionNameMap,
					fileColNamePositionMap,columnMap,columnDataMap);
			if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
				Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
				while (iter.hasNext()) {
					TableColumnInfo thisTci = iter.next();
					this.setupColumnDataMap(thisTci,importOptions,
							fileColPositionNameMap,
							fileColNamePositionMap,columnMap,columnDataMap);
				}
			} else {
				return columnDataMap;
			}
		} 

		return columnDataMap;
	}

	/**
	 * For each link relation in which this node is a child, this maps "ParentId" + lrId (for
	 * example "ParentId7") to the parent's last new record line number. Every parent ICD must be
	 * present in the map.
	 */
	private HashMap<String,Long> getParentRecordNums(ICDNodeObj icdNodeObj,
			HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap) {
		HashMap<String,Long> retMap = new HashMap<String,Long>();
		ArrayList<Long> lrList = icdNodeObj.getIAmChildinLRList();
		if (null != lrList && lrList.size() > 0) {
			Iterator<Long> iter = lrList.iterator();
			while (iter.hasNext()) {
				Long lrId = iter.next();
				HashMap<Long,Long> linkRelParentIcdMap = icdNodeObj.getLinkRelParentIcdMap();
				Long parentIcdId = linkRelParentIcdMap.get(lrId);
				TableColumnInfo parentTci = importConfigUpdatesTableMap.get(parentIcdId);
				retMap.put(new StringBuilder("ParentId").append(lrId).toString()
						,new Long(parentTci.getLastNewRecordLineNum()));
			}
			return retMap;
		} else {
			return retMap;
		}
	}

	/**
	 * Returns 0 when there is no parent, meaning parentIcd is null or not positive.
	 */
	private long getParentRecordNum(HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap
			,TableColumnInfo tci) {
		long retValue = 0L;
		
		Long parentIcdId = tci.getParentIcd();
		if (null != parentIcdId && parentIcdId > 0) {
			TableColumnInfo parentTci = importConfigUpdatesTableMap.get(parentIcdId);
			retValue = parentTci.getLastNewRecordLineNum();
		}
		return retValue;
	}

	/* isNewRowCache - if it is a new row set up the key to check for sourceFile rows that might come later that are the same
	 * returns boolean
	 * pkCache -  key = everything prepended to value.
	 *             value = the line num so it is possible to derive the rowNum for the existing value for update.
	 */
	private boolean isNewRowCache(Long icdId,TableColumnInfo tci, HashMap<Long,String> rowValues,
			 long rowNum,HashMap<String, String> autoSequenceMap,HashMap<String, Long> fileColNamePositionMap,
			String levelStr,Cache<String, String> pkCache,HashMap<String,ColumnData> columnDataMap
			,HashMap<Long,Long> priKeySourceColMap,StringBuffer keyRowNum) throws Exception {
		boolean isNew = true;
		String value = null;
		String thisPkeyValue = new StringBuilder().append(icdId.longValue()).toString();
		int numPkeys = tci.getPriKeyNames().size();	
		
		for (int i=1; i<=numPkeys; i++) {
			Long key = new Long(i);
			String pkName = tci.getPriKeyNames().get(key);
			Long colPosition = priKeySourceColMap.get(key);
			if (colPosition != null) {
				value = rowValues.get(colPosition);
				value = adjustAutoSequence(value,(levelStr + pkName),(rowNum + 1),autoSequenceMap
					,tci.getPriKeyJoinToAutoGenList());
			}
			
			thisPkeyValue = new StringBuilder(thisPkeyValue).append(getPKToken(key)).append(value).toString();
		}
		
		// A key absent from the cache, whether never seen or no longer held, counts as new and is
		// recorded. A key already present marks the row as a repeat, and the earlier line number
		// is handed back through keyRowNum.
		String existingValue = pkCache.getIfPresent(thisPkeyValue);
		
		if (null != existingValue) {
			isNew = false;
			// This appends rather than replaces, so the caller should pass an empty buffer to read
			// back just the line number.
			keyRowNum.append(existingValue);
		} else {
			pkCache.put(thisPkeyValue, new StringBuilder().append((rowNum + 1)).toString());
		}

		return isNew;
	}

	private String getPKToken(Long pkNum) {
		String retVal = "";
		if ( pkNum.intValue() == 1 ) {
			retVal = PK_1_TOKEN;
		} else if ( pkNum.intValue() == 2 ) {
			retVal = PK_2_TOKEN;
		} else if ( pkNum.intValue() == 3 ) {
			retVal = PK_3_TOKEN;
		} else if ( pkNum.intValue() == 4 ) {
			retVal = PK_4_TOKEN;
		} else if ( pkNum.intValue() == 5 ) {
			retVal = PK_5_TOKEN;
		}
		return retVal;
	}

	private boolean isKeyAttr(BformatAttr fa, HashMap<Long, String> priKeyNames) throws Exception {
		boolean found = false;
		if ( fa != null ) {
			String fName = "F_" + fa.getFormatAttrId().longValue();
			Iterator<Long> iter = priKeyNames.keySet().iterator();
			while ( iter.hasNext() && !found ) {
				Long key = iter.next();
				String pKey = priKeyNames.get(key);
				if ( pKey.equalsIgnoreCase(fName) ) {
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Binds one row to the table's insert statement and returns true only when the row is new. A
	 * row whose key was already seen is not bound; instead it records the earlier row's line
	 * number as the last new record line.
	 */
	private boolean setStatementParameters(long rowNum, HashMap<String, Long> parentRecordIdMap,
			Long icdId, TableColumnInfo tci, HashMap<Long, String> rowValues,
			boolean shouldScan, boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			HashMap<String, String> autoSequenceMap, HashMap<String, Long> fileColNamePositionMap, int orderLevel,
	        Cache<String, String> pkCache, HashMap<String, ColumnData> columnDataMap,
	        HashMap<Long, Long> priKeySourceColMap, ImportOptionsObj options, HashMap<String, BformatAttr> columnMap)
		throws Exception
	{
		String levelStr = "R" + orderLevel + "_";
		boolean doInsert = false;
		int sparseColMax = 100;

		//Determine if this record is new or if it is a duplicate of one that has been seen already.
		StringBuffer keyRowNumStrBuf = new StringBuffer();
		// isNewRowCache decides the duplicate check and, for a repeated key, fills keyRowNumStrBuf
		// with the line number of the first row carrying that key.
		if ( isNewRowCache(icdId, tci, rowValues, rowNum, autoSequenceMap, fileColNamePositionMap, levelStr, pkCache, columnDataMap, priKeySourceColMap, keyRowNumStrBuf) ) {
			doInsert = true;
			PreparedStatement st = tci.getInsertStatement();
			int pos = 1;
			// Parameter 1 is always the 1-based file line number, so rowNum 0 is stored as line 1.
			st.setLong(pos++, rowNum + 1);
			st.setLong(1, rowNum + 1);
			tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

			// Sparse import packs non-key columns into the slots Col1..Col99 in the order the
			// row's values are iterated. Key columns bind to their own F_<id> column. This path
			// returns early, so no character scan, auto-sequence or overflow inserts happen for
			// sparse rows.
			if ( options.getIsSparseImport() ) {
				int colNum = 1;
				String colNameList = "";
				HashMap<Long, String> colPositionToFNameMap = options.getColPositionToFNameMap();
				Iterator<Long> colIter = rowValues.keySet().iterator();
				while ( colIter.hasNext() ) {
					Long colPosition = colIter.next();
					//Get the fName for this column.
					String name = colPositionToFNameMap.get(colPosition);
					//Get the BformatAttr for this column.
					BformatAttr fa = columnMap.get(name);
					String fName = "F_" + fa.getFormatAttrId().longValue();
					//Get the value out of rowValues for this attribute.
					String value = "";
					long parentIdVal = 0;
					if ( fName.startsWith("ParentId")) {
						//Get the id for this parent using the parentRecordIdMap.
						Long parentId = parentRecordIdMap.get(fName);
						parentIdVal = parentId.longValue();
					} else {
						value = rowValues.get(colPosition);
					}
					//Set what name to use in the name list.  If this attribute is on the primary key, just use
					//the name of the table column i.e. F_<faId> otherwise use the sparse name i.e. Col<n>.
					boolean isKey = isKeyAttr(fa, tci.getPriKeyNames());
					if ( isKey ) {
						name = fName;
					} else {
						//Keep track of the name that this ends up to be in the name list.
						if ( colNum > 1 ) {
							colNameList += ",";
						}
						name = "Col" + colNum++;
						// The list builds up as, for example, "Col1=F_12,Col2=F_40", recording
						// which attribute each slot holds.
						colNameList += name + "=" + fName;
					}
					//Get the ColumnData that will describe this attribute so that we can set it in the
					//statement.
					ColumnData colData = columnDataMap.get(name);
					Long tablePosition = colData.getTableColumnPosition();
					if ( fName.startsWith("ParentId")) {
						st.setLong(tablePosition.intValue(), parentIdVal);
					} else {
						st.setString(tablePosition.intValue(), value);
					}
				}
				//If we had less than 100 columns, set the remaining Col<n> columns to NULL.
				if ( colNum < sparseColMax ) {
					for ( int i = colNum; i < sparseColMax; i++ ) {
						ColumnData colData = columnDataMap.get("Col" + i);
						Long tablePosition = colData.getTableColumnPosition();
						st.setNull(tablePosition.intValue(), Types.VARCHAR);
					}
				}
				// This is overwritten on every sparse row, so it holds the mapping of the last row
				// bound.
				options.setSparseColNameList(colNameList);
				return doInsert;
			}

			Iterator<String> colIter = tci.getColumnNameList().iterator();
			while ( colIter.hasNext() ) {
				String fName = colIter.next();
				// src1 and src2 are not bound in this loop.
				if ( fName.equals("src1") || fName.equals("src2") ) {
					continue;
				}
				ColumnData colData = columnDataMap.get(fName);
				String colName = colData.getName();
				Long colPosition = colData.getSourceColumnPosition();
				Long tablePosition = colData.getTableColumnPosition();

				String value = "";
				long parentIdVal = 0;
				if ( fName.startsWith("ParentId")) {
					//Get the id for this parent using the parentRecordIdMap.
					Long parentId = parentRecordIdMap.get(fName);
					parentIdVal = parentId.longValue();
				} else {
					value = rowValues.get(colPosition);
				}
				// A column missing from the row is bound as an empty string, not as SQL NULL.
				if ( value == null ) {
					value = "";
				}
				String strippedVal = value;
				// The stripped value, not the original, is what gets bound; each change is logged
				// with both old and new values.
				if ( shouldScan ) {
					HashMap<Long, String> invalidChars = new HashMap<Long, String>();
					strippedVal = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
							invalidChars);
					if ( invalidChars != null && invalidChars.size() > 0 ) {
						getLogger().log(Level.SEVERE, "Column " + colName
								+ " has invalid characters - they have been stripped."
								+ "  oldValue[ " + value + "]  newValue[" + strippedVal + "]");
					}
				}
				value = strippedVal;
				// Auto-sequence entries are keyed per order level, so the same column at different
				// levels keeps separate entries. For example, level 2 and F_17 give the key
				// "R2_F_17".
				value = adjustAutoSequence(value, levelStr + fName, rowNum + 1, autoSequenceMap);
				if ( fName.startsWith("ParentId")) {
					st.setLong(tablePosition.intValue(), parentIdVal);
				} else {
					st.setString(tablePosition.intValue(), value);
				}
			}
			//If there is an overflow table and it has data, do the inserts to it now.
			if ( tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0 ) {
				Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
				while ( iter2.hasNext() ) {
					TableColumnInfo aTci = iter2.next();
					//Do the inserts for the overflow table here.  Note that the row # inserted is the same as for this parent.
					setOverflowStatementParameters(rowNum + 1, aTci, rowValues, shouldScan, shouldScanHtmlControlChars,
							shouldScanXmlInvalidChars, autoSequenceMap, fileColNamePositionMap, orderLevel, columnDataMap,
							priKeySourceColMap, options, columnMap);
				}
			}
		} else {
			// This relies on isNewRowCache having written a numeric line number into the buffer;
			// an empty or non-numeric buffer throws NumberFormatException.
			Long keyRowNum = new Long(keyRowNumStrBuf.toString());
			tci.setLastNewRecordLineNum(keyRowNum);
		}
		return doInsert;
	}

	/**
	 * id is already 1-based here. Unlike the parent path, src1 and src2 are not skipped, and every
	 * column is bound as a string.
	 */
	private void setOverflowStatementParameters(long id,
			TableColumnInfo tci, HashMap<Long, String> rowValues, boolean shouldScan,
			boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			HashMap<String, String> autoSequenceMap, HashMap<String, Long> fileColNamePositionMap, int orderLevel,
			HashMap<String, ColumnData> columnDataMap, HashMap<Long, Long> priKeySourceColMap,
			ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {
		String levelStr = "R" + orderLevel + "_";
		PreparedStatement st = tci.getInsertStatement();
		//Set the row number of the parent.
		st.setLong(1, id);

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}
			String strippedVal = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				strippedVal = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + strippedVal + "]");
				}
			}
			value = strippedVal;
			value = adjustAutoSequence(value, levelStr + fName, id, autoSequenceMap);
			st.setString(tablePosition.intValue(), value);
		}
	}

	/**
	 * This overload has no duplicate check, so it always reports an insert. Auto-sequence uses a
	 * single column name with no level prefix.
	 */
	private boolean setStatementParameters(long rowNum, TableColumnInfo tci,
			HashMap<Long, String> rowValues, boolean shouldScan,
			boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			String autoSequenceFname, HashMap<String, Long> fileColNamePositionMap,
			HashMap<String, ColumnData> columnDataMap, ImportOptionsObj options)
		throws Exception
	{
		boolean doInsert = true;
		PreparedStatement st = tci.getInsertStatement();
		st.setLong(1, rowNum + 1);
		tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			if ( fName.equals("src1") || fName.equals("src2") ) {
				continue;
			}
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}
			String strippedVal = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				strippedVal = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + strippedVal + "]");
				}
			}
			value = strippedVal;
			value = adjustAutoSequence(value, fName, rowNum + 1, autoSequenceFname);
			st.setString(tablePosition.intValue(), value);
		}
		return doInsert;
	}

	/**
	 * Same binding as the plain overload, but each value is validated against its attribute's data
	 * type, and the converted object is bound through rif. Every column must have an entry in the
	 * format attribute map.
	 */
	private boolean setStatementParametersUsingDataTypes(long rowNum, TableColumnInfo tci,
	        HashMap<Long, String> rowValues, boolean shouldScan,
	        boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
	        String autoSequenceFname, HashMap<String, Long> fileColNamePositionMap,
	        HashMap<String, ColumnData> columnDataMap, ImportOptionsObj options,
	        EPIMInternalCatalogValidator validator,
	        PrintWriter logFileWriter,
	        Session session, Connection conn, RepositoryItemFacade rif)
	    throws Exception
	{
		boolean doInsert = true;
		// Passed through to the validator on every column.
		boolean checkTypeOnly = true; //this variable is used when calling validator.validate...
		PreparedStatement st = tci.getInsertStatement();
		st.setLong(1, rowNum + 1);
		tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			if ( fName.equals("src1") || fName.equals("src2") ) {
				continue;
			}
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			String dataType = colData.getDataType();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			BformatAttr faObj = tci.getFormatAttrMap().get(fName);

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}

			String strippedVal = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				strippedVal = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + strippedVal + "]");
				}
			}
			value = strippedVal;

			value = adjustAutoSequence(value, fName, rowNum + 1, autoSequenceFname);

			//Adjust the format of the date if needed
			if ( dataType.equals("DATE") || dataType.equals("DATETIME") || dataType.equals("TIMESTAMP") ) {
				// A date that cannot be formatted is reported to the job log with its line,
				// column, value and error. The unformatted value then continues on to validation
				// instead of stopping the row.
				try {
					value = formatDateValue(value, dataType, conn);
				} catch (Exception ex) {
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1",null) + (rowNum + 1));
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2",null) + colName);
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3",null) + value);
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4",null) + ex.getMessage());
				}
			}

			//Validate the value against the attribute's data type and bind it to the statement.
			CustomFormatAttrValue cfa = new CustomFormatAttrValue(fName, value);
			Object obj = validator.validateAttrData(rowNum + 1, value, faObj, cfa, checkTypeOnly, session);
			rif.setStatementParam(st, obj, faObj.getDataType(), tablePosition.intValue(), faObj.getRepeatSeparator());
		}
		return doInsert;
	}

	/**
	 * The steps run in order: create the work table, fill it, match it against existing code set
	 * entries, and then optionally handle deletions. Each later step reads what the earlier ones
	 * wrote. Any failure is wrapped in a CatalogException.
	 */
	public void loadCodeSetData(Connection conn, BcodeSet codeSet, Bsession bsession,
			Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj importOptions)
		throws CatalogException
	{
    	PreparedStatement   st      = null;

        try {
            getLogger().log(Level.FINE,"Enter - codeSet: " + codeSet.getName());

            long sTime = System.currentTimeMillis();
            importCodeSetCreateTable(conn, importOptions, jobId);

            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData importCodeSetCreateTable pTime = " + (System.currentTimeMillis() - sTime));
  			sTime = System.currentTimeMillis();
  			fillCodeSetTable(bsession, conn, jobId, logFileWriter, importOptions);

            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData fillCodeSetTable pTime = " + (System.currentTimeMillis() - sTime));
  			sTime = System.currentTimeMillis();
  			updateCodeSetTableWithExistingCSDs(bsession, conn, jobId, logFileWriter, importOptions);
            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData updateCodeSetTableWithExistingCSDs pTime = " +
            		(System.currentTimeMillis() - sTime));

  			//If add, update and delete are all selected for this CodeSet import, handle the deleted CSDs as well.
  			if ( importOptions.getIsAdd() && importOptions.getIsUpdate() && importOptions.getIsDelete() ) {
  				updateCodeSetTableWithDeletedCSDs(bsession, conn, jobId, logFileWriter, importOptions);
  			}
  			getLogger().log(Level.FINE,"Exit");
        } catch (Exception e) {
        	e.printStackTrace();
            getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade","dsn.facade.error.syncViewData", vargs, e, bsession);
        } finally {
        	try {
	            // Close statement
	            if (st != null) {
	                try { st.close(); } catch (Exception e) {}
	                st = null;
	            }
        	} catch (Exception e) {
                getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade","dsn.facade.error.syncViewData", vargs, e, bsession);
        	}
        }
    }

	/**
	 * Recreates the per-job work table PLT_CONFIG_<configId>_<jobId>; for example, config 7 and
	 * job 42 give PLT_CONFIG_7_42.
	 */
	private void syncInConfigCreateTable(Connection conn, BimportConfig importConfig,
			HashMap<String, String> attrNamesMap, Long jobId) throws Exception {
		getLogger().log(Level.FINE,"Enter - importConfig: " + importConfig.getName());

		PreparedStatement st2 = null;
		try {
			String ifExistsStr = "";
			// Only PostgreSQL gets IF EXISTS. On other databases, dropping a table that does not
			// exist throws, and the empty catch below lets the create go ahead anyway.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
			}
			String sql = "DROP TABLE " + ifExistsStr + "PLT_CONFIG_" + importConfig.getImportConfigId() + "_"
			+ jobId.intValue();
			st2 = conn.prepareStatement(sql);
			st2.execute();
			st2.close();
			// Each DDL step is committed on its own, so the drop, create and index take effect one
			// at a time rather than as a single unit.
			conn.commit();
		} catch (Exception e) {
		} finally {
			try { if (st2 != null) st2.close(); } catch (Exception e) {}
		}

        try {
        	String createSQL = constructCreateTableSQL(importConfig, attrNamesMap, conn, jobId);
        	st2 = conn.prepareStatement(createSQL);
			st2.execute();
			st2.close();
			conn.commit();

			String indexSQL = constructCreateTableIndexSQL(importConfig, jobId);
        	st2 = conn.prepareStatement(indexSQL);
			st2.execute();
			st2.close();
			conn.commit();

			getLogger().log(Level.FINE,"Exit");
        } catch ( SQLException se) {
            getLogger().log(Level.SEVERE,"EXCEPTION: " + se.getMessage());
            // Only the message is kept; the original exception type and stack trace are not passed
            // to the caller.
            throw new Exception(se.getMessage());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Close statement
            try { if (st2 != null) st2.close(); } catch (Exception e) {}
        }
    }

    /**
     * The table is named PLT_CODESET_<codeSetId>_<jobId>. Any table of that name is dropped first
     * so the create cannot collide, and each DDL step is committed separately.
     */
    private void importCodeSetCreateTable(Connection conn, ImportCodeSetOptionsObj importOptions, Long jobId)
        throws Exception {
        getLogger().log(Level.FINE, "Enter - codeSet: " + importOptions.getCodeSetId());
       
        PreparedStatement st2 = null;
       
        importOptions.setDbTableName("PLT_CODESET_" + importOptions.getCodeSetId() + "_" + jobId.intValue());
       
        try {
            try {
                // drop table if it exists
                String ifExistsStr = "";
                // On PostgreSQL a failed statement aborts the open transaction, so IF EXISTS keeps
                // the drop from failing. On other databases the drop error is swallowed below.
                if (DataAccessHelper.isPostgreSQL) 
                    ifExistsStr = " IF EXISTS ";
                String sql = "DROP TABLE " + ifExistsStr + importOptions.getDbTableName();
                st2 = conn.prepareStatement(sql);
                st2.execute();
                // The finally block closes the statement again; closing an already closed JDBC
                // statement has no effect.
                st2.close();
                conn.commit();
            }
            catch (Exception e) {
                // the table may not exist, so ignore any exceptions from this
            }
            finally {
                try {
                    if (st2 != null) {
                        st2.close();
                    }
                }
                catch (Exception e) {  
                }
            }
           
            String createSQL = constructCreateCodeSetTableSQL(importOptions, conn, jobId);
            
            st2 = conn.prepareStatement(createSQL);
            st2.execute();
            
            st2.close();
            conn.commit();
            
            // The index on the code column is named <table>_IF1.
            String indexSQL = "create index " + importOptions.getDbTableName() + "_IF1 on " + importOptions.getDbTableName() + "( code )";
            
            st2 = conn.prepareStatement(indexSQL);
            st2.execute();
            
            st2.close();
            conn.commit();
            
            getLogger().log(Level.FINE, "Exit");
        }
        catch (SQLException e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Callers receive only the message text, not the original exception.
            throw new Exception(e.getMessage());
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        finally {
            try {
                if (st2 != null) {
                    st2.close();
                }
            }
            catch (Exception e) {  
            }
        }
    }

    /**
     * Returns "F_<formatAttrId>" for the repository's sequence attribute. Returns null when repoId
     * is null or the repository has none.
     */
    private String getAutoGenColName(Long repoId, Bsession bsession)throws Exception {
        String colName = null;
        getLogger().log(Level.INFO, "Enter - repoId " + repoId);
        
        if (repoId != null) {
            MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(),
                repoId, bsession);
            BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
            if (autoGenBfa != null) {
                colName = "F_" +  autoGenBfa.getFormatAttrId().longValue();
            }
        }
        
        getLogger().log(Level.INFO, "Exit - repoId " + repoId);

        return colName;
    }

    /**
     * Returns prefixed keys such as "R0_F_123" for attributes with a primary key sequence number
     * above 0. The order follows the map's key order, not the key sequence. The list is empty when
     * icd is null or no mapping is cached.
     */
    private ArrayList<String> getPriKeyList(BimportConfigDetail icd, String colPrefix, Bsession bsession) throws Exception {
        ArrayList<String> retList = new ArrayList<String>();
         
        getLogger().log(Level.FINE, "Enter");

        if (icd != null) {
            BmasterRepository mr = icd.getBmasterRepository();
            HashMap<Long, BrepositoryFmtAttrMapping> rfamMap = DataCacheManager.getRepoFAMMap(mr.getMasterRepositoryId());
            if (rfamMap != null) {
                Iterator<Long> colIter = rfamMap.keySet().iterator();
                while (colIter.hasNext()) {
                    Long key = colIter.next();
                    BrepositoryFmtAttrMapping rfam = rfamMap.get(key);
                    if (rfam.getBformatAttr().getPkeySeqNum() != null && rfam.getBformatAttr().getPkeySeqNum().intValue() > 0) {
                        retList.add(colPrefix + "F_" + rfam.getBformatAttr().getFormatAttrId());
                    }
                }
            }
        }
        
        return retList;
    }

    /**
     * Builds an ordered map from target column keys to source header names. Keys are
     * "R<order>_F_<formatAttrId>" for mapped columns and "R<order>_EXT_<n>" for extended columns.
     * The map is empty when importConfig is null or no header values are parsed. A
     * CatalogException is thrown when the config has no details or no file definition.
     */
    private OrderedHashMap<String,String> syncInConstructAttrNamesMap(BimportConfig importConfig, String importFileName,
                                                                      PrintWriter logFileWriter, Bsession bsession,
                                                                      ImportOptionsObj importOptions, String importFileType)
        throws Exception {
        
        getLogger().log(Level.FINE, "Enter");
        ArrayList<String> priKeyList = new ArrayList<String>();
        OrderedHashMap<String,String> attrNamesMap = new OrderedHashMap<String,String>();
        
        if (importConfig != null) {
            if (importConfig.getBimportConfigDetails() == null || importConfig.getBimportConfigDetails().size() == 0) {
                getLogger().log(Level.SEVERE, "importConfigDetails for BimportConfig is null");
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "importConfigDetails for BimportConfig is null", vargs, bsession);
            }
            
            if (importConfig.getBfileDefinition() == null) {
                getLogger().log(Level.SEVERE, "fileDefinition for BimportConfig is null");
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "fileDefinition for BimportConfig is null", vargs, bsession);
            }
            
            String sInputLine = "";
            if (importFileType.equalsIgnoreCase("Delimited")) {

                // Only the first line is read, as the header row.
                BufferedReader bufferedReader = new BufferedReader(FileUtility.fileToReader(new File(importFileName), importOptions.getEncodingOption()));
                sInputLine = bufferedReader.readLine();
                bufferedReader.close();
            }
            else if (importFileType.equalsIgnoreCase("EXCEL")) {
                Workbook w = Workbook.getWorkbook(new File(importFileName));
                Sheet s = w.getSheet(importOptions.getWorksheet());
                // Row 0 of the chosen worksheet is taken as the header.
                sInputLine = constructString(s.getRow(0));
                w.close();
            } else if (importFileType.equalsIgnoreCase("EXCEL2007")) {
				
				long headerRowNum = 1;
    			ArrayList<String> headerRowNameList = new ArrayList<String>();
    			HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>();
    			CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
    			customReadXlsxFileHeaderRow.getHeaderRowList(importFileName, headerRowNum, headerRowNameList, 
    					columnNameToPosMap);
				sInputLine = constructExcel2007StringFromRowList(headerRowNameList);
			}
			
            HashMap<Long, String> rowValues = getFileRowValues(sInputLine, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace(), -1);
            
            if (rowValues != null) {
                Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
                int orderNum = -1;
                while (iter.hasNext()) {
                    BimportConfigDetail icd = iter.next();
                    String sequenceAttrFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(),bsession); 
                    boolean sequenceAttrFound = false;
                    // A repository without a sequence attribute counts as found, so no placeholder
                    // column is added for it.
                    if (sequenceAttrFname == null || sequenceAttrFname.length() == 0) {
                        sequenceAttrFound = true;
                    }
                    
                    // Uses the detail's import order number when it differs from the previous
                    // value; otherwise it is the previous value plus one. Starting from -1,
                    // details with order numbers null, null, 5 get 0, 1, 5, and a detail repeating
                    // the previous number 2 gets 3.
                    orderNum = DsnFacade.syncInConfigOrderNum(orderNum, icd);
                    String colPrefix = "R" + orderNum + "_";
                    // Without the disallow-null-PK option, priKeyList stays empty and no key check
                    // runs.
                    if (importOptions.getShouldDisallowNullPK()) {
                        priKeyList = getPriKeyList(icd, colPrefix,bsession);
                    }
                    if (icd.getBimportConfigColumns() != null) {  
                        Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
                        while (colIter.hasNext()) {
                            BimportConfigColumn icc = colIter.next();
                            // Columns lacking a format attribute or a source column name are left
                            // out of the map.
                            if (icc.getBformatAttr() == null || 
                                icc.getSourceColumnName() == null ||
                                icc.getSourceColumnName().length() == 0) {
                            }
                            else {  
                                String colFname = "F_" + icc.getBformatAttr().getFormatAttrId();
                                String name = colPrefix + colFname;
                                attrNamesMap.put(name, icc.getSourceColumnName());
                                if (colFname.equals(sequenceAttrFname)) {
                                    sequenceAttrFound = true;  
                                }
                            }
                        }
                       
                        if (sequenceAttrFound == false) {
                            attrNamesMap.put(colPrefix + sequenceAttrFname, DUMMY_COLUMN);
                        }
                    }
                    
                    // Extended columns are numbered from 1: EXT_1, EXT_2, and so on.
                    int extAttrColNum = 1;
                    String extAttrColName = icd.getExtendedAttrStartColName();
                    if (extAttrColName != null) {
                        boolean inclusiveCols = DsnFacade.getExtendedInclusiveCols(icd);
                        boolean done = false;
                        // Returns 0 when the start column header is not found, so scanning then
                        // begins from position 0.
                        int colPosition = DsnFacade.syncInConfigGetAttrColPosReversed(rowValues, extAttrColName);
                        // Exclusive mode (type codes 3 or 4) begins with the column after the
                        // start column, so the start column itself is never mapped.
                        if (inclusiveCols == false) {
                            colPosition++;
                            extAttrColName = rowValues.get((long)colPosition);
                        }
                        attrNamesMap.put(colPrefix + "EXT_" + extAttrColNum, extAttrColName);
                        
                        // Walks the following header positions until one has no header or the end
                        // column is reached. Inclusive mode maps the end column too; exclusive
                        // mode stops before it. With headers A,B,C,D at positions 1 to 4, start B
                        // and end D give EXT_1=B, EXT_2=C, EXT_3=D inclusive, and only EXT_1=C
                        // exclusive. With no end column name, the scan runs to the last header.
                        while (!done) {
                            extAttrColNum++;
                            colPosition++;
                            extAttrColName = rowValues.get((long)colPosition);
                            if (extAttrColName != null &&
                                (inclusiveCols || (inclusiveCols == false && 
                                                   !DsnFacade.reachedEndColumn(icd.getExtendedAttrEndColName(), extAttrColName)))) {
                                
                                attrNamesMap.put(colPrefix + "EXT_" + extAttrColNum, extAttrColName);
                            }
                            
                            if (extAttrColName == null || 
                                DsnFacade.reachedEndColumn(icd.getExtendedAttrEndColName(), extAttrColName)) {
                                
                                done = true;
                            }
                        }
                    }
                    
                    // Every primary key column of this detail must already be mapped, or the whole
                    // import is rejected with the attribute's name.
                    Iterator<String> pkeyIter = priKeyList.iterator();
                    while (pkeyIter.hasNext()) {
                        String key = pkeyIter.next();
                        
                        if (!attrNamesMap.containsKey(key)) {
                            // Recovers the format attribute id from the key, e.g. "R0_F_123" gives
                            // "123". This relies on the key having been built with the same
                            // colPrefix in getPriKeyList.
                            String faIdStr = key.substring(colPrefix.length() +"F_".length());
                            BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(new Long(faIdStr));
                            String faName = faIdStr;
                            if (fa != null) {
                                faName = fa.getName();
                            }
                            writeLog(logFileWriter, "ERROR: missing primary key in source file: " + faName);
                            getLogger().log(Level.SEVERE,"ERROR: missing primary key in source file: " + faName);
                            Object[] vargs = new Object[]{faName};
                            throw new CatalogException("dsn.facade", "dsn.facade.error.getAttrNames.missingPriKey", vargs, null, bsession);
                        }
                    }
                }
            }
        }
        
       
       
        getLogger().log(Level.FINE,"Exit");
        
        return attrNamesMap;
    
    }

    /**
     * A null end name never matches. thisColName must be non-null; both callers check it first.
     */
    private static boolean reachedEndColumn(String endColName, String thisColName) throws Exception {
        boolean retVal = false;
        
        if (endColName != null && thisColName.equals(endColName)) {
            retVal = true;
        }
        
        return retVal;
    }

    /**
     * Codes 3 and 4 mean exclusive columns. A null or non-numeric code leaves the columns
     * inclusive, because the parse failure is ignored.
     */
    private static boolean getExtendedInclusiveCols(BimportConfigDetail icd) throws Exception {
        boolean inclusiveCols = true;
        String extendedTypeCode = icd.getExtendedImportTypeCode();
        if (extendedTypeCode != null) {
            try {
                Long etc = new Long(extendedTypeCode);
                if (etc.intValue() == 3 || etc.intValue() == 4) {
                    inclusiveCols = false;
                }
            }
            catch (Exception e) {
            }     
        }
        return inclusiveCols;
    }

    /**
     * The name is upper-cased before lookup, so map keys must be upper case. A missing name gives
     * position 0.
     */
    private static Long syncInConfigGetAttrColPos(HashMap<String, Long> colNamePositionMap, String colName) throws Exception {
        Long colPos = new Long(0);
        if (colNamePositionMap != null) {
            Long position = colNamePositionMap.get(colName.toUpperCase());
            if (position != null) {
                colPos = position;
            }
        }
        
        return colPos;
    }

    /**
     * Reverse lookup by linear scan; returns 0 when the name is absent or the map is null. If
     * header names repeat, which position is returned follows HashMap iteration order.
     */
    private static int syncInConfigGetAttrColPosReversed(HashMap<Long, String> colNamePositionMap, String colName) throws Exception {
        int colPos = 0;
        boolean done = false;
        if (colNamePositionMap != null) {
            Iterator<Long> iter = colNamePositionMap.keySet().iterator();
            while (iter.hasNext() && !done) {
                Long key = iter.next();
                String val = colNamePositionMap.get(key);
                if (val != null && val.equals(colName)) {
                    colPos = key.intValue();
                    done = true;
                }
            }
            
        }
        
        return colPos;
    }

    /**
     * Worked numbers are given at the call site in syncInConstructAttrNamesMap.
     */
    private static int syncInConfigOrderNum(int orderNum, BimportConfigDetail icd) throws Exception {
        int returnVal = orderNum;
        if (icd.getImportOrderNum() != null && (icd.getImportOrderNum().intValue() != orderNum)) {
            returnVal = icd.getImportOrderNum().intValue();
        } else {
            returnVal = returnVal + 1;
        }
        
        return returnVal;
    }

    /**
     * Lists names of data sources and import templates that reference the file definition. Each
     * name carries a localized type label, e.g. "Orders (Data Source)".
     */
    public ArrayList<String> getFileDefinitionDependencyList(Long fileDefinitionId, Bsession bsession)
        throws CatalogException {

        ArrayList<String> dependencyList = new ArrayList<String>();
           
        CustomHibernateSession chSession = null;

        try {
               
            getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
                  
            
            BfileDefinition f = getFileDefinition(fileDefinitionId, bsession);
            
            //  data sources that depend on this file definition
            
            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId","=",fileDefinitionId);
            searchList.add(searchCriteria);
            
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
                bsession, 
                session,
                new BrmtDsn(), 
                searchList, 
                sortList);
                
            Iterator<BrmtDsn> iter = dsnList.iterator();
            String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.dsn",bsession,"Data Source");
            while (iter.hasNext()) {
                BrmtDsn obj = iter.next();
                dependencyList.add(obj.getName()+" ("+objType+")");
            }
            
            //  import configs that depend on this file definition
            
            ArrayList<SearchCriteria> searchList2 = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria2 = new SearchCriteria("bfileDefinition.fileDefinitionId","=",fileDefinitionId);
            searchList2.add(searchCriteria2);
            
            ArrayList<SortCriteria> sortList2 = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria2 = new SortCriteria("name");
            sortCriteria2.setAscending();
            sortList2.add(sortCriteria);

            List<BimportConfig> icList = DataAccessHelper.executeQuery(
                bsession, 
                session,
                new BimportConfig(), 
                searchList, 
                sortList);
                
            Iterator<BimportConfig> iter2 = icList.iterator();
            objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.importConfig",bsession,"Import Template");
            while (iter2.hasNext()) {
                BimportConfig obj = iter2.next();
                
                // Import templates are listed only when the file definition exists and its
                // delete-after-sync indicator is not 1.
                if (f != null && 
                    (f.getDeleteAfterSyncInd() == null || f.getDeleteAfterSyncInd().longValue() != 1)) {
                    
                    dependencyList.add(obj.getName()+" ("+objType+")");
                }
            }
            
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{fileDefinitionId};
            throw new CatalogException("dsn.facade", "dsn.facade.error.getFileDefinitionDepedency", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {  
            }
        }
            
            
        getLogger().log(Level.FINE, "Exit");

        return dependencyList;
    }

    public ArrayList<String> getDsnDependencyList(Long dsnId, Bsession bsession)
        throws CatalogException {

        ArrayList<String> dependencyList = new ArrayList<String>();
           
        CustomHibernateSession chSession = null;

        try {
               
            getLogger().log(Level.FINE, "Enter - dsnId: " + dsnId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession(); 
            
            StringBuffer sql = new StringBuffer();

            sql.append("from ");
            sql.append("BmasterRepository as m ");
            sql.append("WHERE m.masterRepositoryId IN ");
            // Selects master repositories that have a view whose projection source reads a remote
            // table belonging to this DSN.
            sql.append("((select v.bmasterRepository");
            sql.append(".masterRepositoryId FROM ");
            sql.append("Bview v,BprojectionSource p,");
            sql.append("BpltRmtTable rt WHERE v.");
            sql.append("viewId=p.");
            sql.append("bview.");
            sql.append("viewId and p.");
            sql.append("bpltRmtTable.");
            sql.append("pltRmtTableId=rt.");
            sql.append("pltRmtTableId and rt.");
            sql.append("brmtDsn.");
            sql.append("rmtDsnId");
            sql.append(" = :dsn_Id))");
            getLogger().log(Level.FINE,"Sql = "+sql.toString());
            Query query = session.createQuery(sql.toString());
            
            // The DSN id is bound as a named parameter rather than concatenated into the query.
            query.setParameter("dsn_Id",dsnId);

            Iterator<BmasterRepository> iter = query.list().iterator();
            String objType = getEnvironmentMgr().getMessageByLocale(
                "obj.dependency.master.repos", 
                bsession, 
                "Master Repository");
            while (iter.hasNext()) {
                BmasterRepository obj = iter.next();
                dependencyList.add(obj.getName() + " (" + objType + ")");
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{dsnId};
            throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnDepedency", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {  
            }
        }
            
            
        getLogger().log(Level.FINE, "Exit");

        return dependencyList;
    }

    /**
     * A null writer means no log file, and the message is dropped.
     */
    protected void writeLog(PrintWriter logFileWriter, String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    /**
     * The definition is invalid when the start row is not before the stop row (start 5, stop 5
     * fails) or the begin and end markers are equal. The marker check runs whenever the row check
     * does not already flag it. fileDef must not be null.
     */
    public boolean fileDefHasInvalidStartRowStopRow(BfileDefinition fileDef) throws Exception {
        boolean returnVal = false;
        
        if (fileDef.getStartRow() != null &&
            fileDef.getStopRow() != null &&
            fileDef.getStartRow().intValue() >= fileDef.getStopRow().intValue()) {
            
            returnVal = true;
        }
        else if (fileDef.getBeginRowMarker() != null &&
                 fileDef.getEndRowMarker() != null &&
                 fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker())) {
            
            returnVal = true;
        }
        
        return returnVal;
    }

	/**
	 * Lists one page of DSNs in three steps: count the matching rows, fetch the ids on the
	 * requested page by row number, then load those records by id. A null currentPage counts as
	 * page 1 and a null rowsPerPage as 0. When nothing matches, the returned list is empty.
	 */
	public PagedArrayList<BrmtDsn> getPagedDSNList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception{
		PagedArrayList<BrmtDsn> dsnList = new PagedArrayList<BrmtDsn>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			getLogger().log(Level.INFO, "Enter");
			// Count query
			long count = 0l;
			String countQuery = "SELECT COUNT(*) AS cnt  FROM  B_RMT_DSN obj";
			int parameterIndex = 1;
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new BrmtDsn(), "obj", "RMT_DSN_ID", true, bsession);
			String nameWhereClause = null;
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				// Only one trailing wildcard is removed before "%" is added, so "abc" and "abc*"
				// both become "abc%", while "abc**" becomes "abc*%".
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")){
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
				}
				nameFilter += "%";
				// The name clause must hold exactly one placeholder, because only nameFilter is
				// bound for it, and it is bound before any other parameter.
				nameWhereClause=DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery += " WHERE "+nameWhereClause;
			}
			
			// The permission clause gets no bound parameters, so it must contain no placeholders.
			// It joins with AND after a name clause, or it opens the WHERE itself.
			if (permissionClause != null && permissionClause.length() > 0) {
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					countQuery += " AND " + permissionClause;				
				} else {
					countQuery += " WHERE " + permissionClause;
				}
			}
			getLogger().log(Level.INFO, "countQuery=" + countQuery);
			// Statement
			st = conn.prepareStatement(countQuery);
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				st.setString(parameterIndex++, nameFilter);
			}
			
			// Apply query
			rs = st.executeQuery();
			// If several rows come back, the last one wins. A NULL count is read as 0.
			if (rs != null){	
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()){
						count = 0l;
					}
				}
				rs.close();
			}
			// Clean up
			st.close();
			conn.commit();
			// setPages must run before getStartRow and getEndRow are read below, since the bounds
			// of the row-number window come from it.
			dsnList.setPages(count, (currentPage==null ? 1l : currentPage), (rowsPerPage==null ? 0l : rowsPerPage));
			
			if (count > 0l){
				// Get the ids of the DSNs on the requested page
				String query = "with PagedDSN as ( SELECT obj.RMT_DSN_ID, row_number() over (order by ";
				// sortBy goes into the SQL text, so only a plain column name is accepted
				if (sortBy != null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")){
					query += "obj."+sortBy;
					if (sortAsc){
						query += " ASC";
					} else {
						query += " DESC";
					}
				}else{
					// Without a usable sortBy the order is NAME ascending, and sortAsc has no
					// effect.
					query += "obj.NAME ASC";
				}
				query += " ) as RowNumber FROM B_RMT_DSN obj";
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					query += " WHERE "+nameWhereClause;
				}
				
				if (permissionClause != null && permissionClause.length() > 0) {
					if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
						query += " AND " + permissionClause;				
					} else {
						query += " WHERE " + permissionClause;
					}
				}
				query += ") select * from PagedDSN where ";
				// row_number starts at 1 and BETWEEN includes both ends, so startRow and endRow
				// are both on the page.
				query += "RowNumber between ? and ? ";
				getLogger().log(Level.INFO, "query=" + query);
				// Statement
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				// Parameters are bound in the order they appear in the text: the name filter
				// first, then the start row, then the end row.
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, dsnList.getStartRow());
				st.setLong(parameterIndex++, dsnList.getEndRow());
				
				// Apply query
				ArrayList<Long> dsnIdList = null;
				rs = st.executeQuery();
				if (rs != null){	
					dsnIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if (!rs.wasNull()){
							dsnIdList.add(new Long(longVal));	
						}
					}
					rs.close();
				}
				// Clean up
				st.close();
				conn.commit();
				
				// Load the DSNs and resolve creator and updater logins
				if (dsnIdList != null && dsnIdList.size()>0){
					// The map loses the page order, so the loop walks dsnIdList to keep the
					// row_number sort. Ids with no loaded record are skipped. That includes every
					// id when getDsnList swallowed an error and returned an empty map.
					HashMap<Long,BrmtDsn> dsnMap = this.getDsnList(bsession, dsnIdList);
					
					for(Long dsnid : dsnIdList){
						BrmtDsn dsn = dsnMap.get(dsnid);
						if (dsn != null){
							// A login is looked up only when it is unset and a user id exists. The
							// lookup uses this method's connection, which is still open here.
							if (dsn.getCreatedByLogin() == null && dsn.getCreatedBy() != null){
								dsn.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(dsn.getCreatedBy(), conn));
							}
							if (dsn.getLastUpdateByLogin() == null && dsn.getLastUpdateBy() != null){
								dsn.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(dsn.getLastUpdateBy(), conn));
							}
							dsnList.add(dsnMap.get(dsnid));
						}
					}
				}
			}
		} catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("dsn.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
		}finally{
			// Whatever is still open gets closed, and close errors are ignored so they cannot
			// replace an exception thrown from the try block.
			if (rs != null){
				try{rs.close();}catch(Exception ex){};
			}
			if (st != null){
				try{st.close();}catch(Exception ex){};
			}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}
		}
		getLogger().log(Level.INFO, "Exit");
		return dsnList;
	}

	/**
	 * Loads DSNs whose rmtDsnId is in listOfIds and keys them by that id. A failed query is only
	 * logged and yields an empty or partial map. Only a failure to close the session is thrown as
	 * CatalogException.
	 */
	public HashMap<Long,BrmtDsn> getDsnList(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException{
		HashMap<Long,BrmtDsn> returnMap = new HashMap<Long,BrmtDsn>();
		List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		CustomHibernateSession chSession = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("rmtDsnId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Query the database
			dsnList = DataAccessHelper.executeQuery(bsession,session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList != null && dsnList.size()>0){
				Iterator<BrmtDsn> iterator = dsnList.iterator();
				BrmtDsn dsn;
				while (iterator.hasNext()){
					dsn = iterator.next();
					returnMap.put(dsn.getRmtDsnId(), dsn);
				}
			}
		}catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null) chSession.closeIfLocal();
			} catch (Exception e) {				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("dsn.facade","dsn.facade.error.getDsnList", vargs, e, bsession);
			}			
		}	
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}	

	/**
	 * Lists one page of file definitions. It follows the same count, row-number page and
	 * load-by-id steps as getPagedDSNList, and the same null and empty rules apply.
	 */
	public PagedArrayList<BfileDefinition> getPagedFileDefList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception{
		PagedArrayList<BfileDefinition> fileDefList = new PagedArrayList<BfileDefinition>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Count query
			long count = 0l;
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_FILE_DEFINITION obj";
			int parameterIndex = 1;
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new BfileDefinition(), "obj", "FILE_DEFINITION_ID", true, bsession);
			String nameWhereClause = null;
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				// Only one trailing "%" or "*" is removed before "%" is appended, so "abc*"
				// becomes "abc%".
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")){
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
				}
				nameFilter += "%";
				nameWhereClause=DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery += " WHERE "+nameWhereClause;
			}
			
			if (permissionClause != null && permissionClause.length() > 0) {
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					countQuery += " AND " + permissionClause;				
				} else {
					countQuery += " WHERE " + permissionClause;
				}
			}
			getLogger().log(Level.INFO, "countQuery=" + countQuery);
			// Statement
			st = conn.prepareStatement(countQuery);
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				st.setString(parameterIndex++, nameFilter);
			}
			
			// Apply query
			rs = st.executeQuery();
			if (rs != null){	
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()){
						count = 0l;
					}
				}
				rs.close();
			}
			// Clean up
			st.close();
			conn.commit();
			// setPages must run before getStartRow and getEndRow are read for the row-number
			// bounds.
			fileDefList.setPages(count, (currentPage==null ? 1l : currentPage), (rowsPerPage==null ? 0l : rowsPerPage));
			
			if (count > 0l){
				// Get the ids of the file definitions on the requested page
				String query = "with PagedResult as ( SELECT obj.FILE_DEFINITION_ID, row_number() over (order by ";
				// sortBy goes into the SQL text, so only a plain column name is accepted
				if (sortBy != null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")){
					query += "obj."+sortBy;
					if (sortAsc){
						query += " ASC";
					} else {
						query += " DESC";
					}
				}else{
					query += "obj.NAME ASC";
				}
				query += " ) as RowNumber FROM B_FILE_DEFINITION obj";
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					query += " WHERE "+nameWhereClause;
				}
				
				if (permissionClause != null && permissionClause.length() > 0) {
					if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
						query += " AND " + permissionClause;				
					} else {
						query += " WHERE " + permissionClause;
					}
				}
				query += ") select * from PagedResult where ";
				query += "RowNumber between ? and ? ";
				getLogger().log(Level.INFO, "query=" + query);
				// Statement
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				// Binding order follows the text: the name filter, then the start row, then the
				// end row.
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, fileDefList.getStartRow());
				st.setLong(parameterIndex++, fileDefList.getEndRow());
				
				// Apply query
				ArrayList<Long> dsnIdList = null;
				rs = st.executeQuery();
				if (rs != null){	
					dsnIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if (!rs.wasNull()){
							dsnIdList.add(new Long(longVal));	
						}
					}
					rs.close();
				}
				// Clean up
				st.close();
				conn.commit();
				
				// Load the file definitions and resolve creator and updater logins
				if (dsnIdList != null && dsnIdList.size()>0){
					// Walking the id list rather than the map keeps the sort order of the page.
					// Ids missing from the map are dropped.
					HashMap<Long,BfileDefinition> dsnMap = this.getFileDefListLite(bsession, dsnIdList);
					
					for(Long dsnid : dsnIdList){
						BfileDefinition dsn = dsnMap.get(dsnid);
						if (dsn != null){
							if (dsn.getCreatedByLogin() == null && dsn.getCreatedBy() != null){
								dsn.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(dsn.getCreatedBy(), conn));
							}
							if (dsn.getLastUpdateByLogin() == null && dsn.getLastUpdateBy() != null){
								dsn.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(dsn.getLastUpdateBy(), conn));
							}
							fileDefList.add(dsnMap.get(dsnid));
						}
					}
				}
			}
		} catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("dsn.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
		}finally{
			if (rs != null){
				try{rs.close();}catch(Exception ex){};
			}
			if (st != null){
				try{st.close();}catch(Exception ex){};
			}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}
		}
		getLogger().log(Level.INFO, "Exit");
		return fileDefList;
	}

	/**
	 * Loads file definitions whose fileDefinitionId is in listOfIds and keys them by that id.
	 * Query errors are logged and give an empty or partial map. Only a failure to close the
	 * session is thrown as CatalogException.
	 */
	public HashMap<Long,BfileDefinition> getFileDefListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException{
		HashMap<Long,BfileDefinition> returnMap = new HashMap<Long,BfileDefinition>();
		List<BfileDefinition> fileDefList = new ArrayList<BfileDefinition>();
		CustomHibernateSession chSession = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Query the database
			fileDefList = DataAccessHelper.executeQuery(bsession,session, new BfileDefinition(), searchCriteria, sortCriteria);
			if (fileDefList != null && fileDefList.size()>0){
				Iterator<BfileDefinition> iterator = fileDefList.iterator();
				BfileDefinition fileDef;
				while (iterator.hasNext()){
					fileDef = iterator.next();
					returnMap.put(fileDef.getFileDefinitionId(), fileDef);
				}
			}
		}catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null) chSession.closeIfLocal();
			} catch (Exception e) {				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("dsn.facade","dsn.facade.error.getFileDefinitionList", vargs, e, bsession);
			}			
		}	
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}

    public void processXls2007DataRow(List<String> record, long curRowNum, StringBuffer recordVal,
            CustomReadXlsxFileDataRowParamObj paramObj)
            throws Exception {
        if (paramObj.tciArray != null) {
            // A non-null tciArray sends every row down the batched path, and the return keeps the
            // single-statement logic below from also running for that row.
            processXls2007DataRowNEW(record, curRowNum, recordVal, paramObj);
            return;
        }
        String syncInResultAction = envMgr.getConfig(
                "sync.in.result.validateInput.status.error.without.import",
                "ERROR WITHOUT DATA IMPORT");
        String errorStatus = envMgr.getConfig(
                "sync.in.result.savedSetImport.status.error",
                "MATCHING DATA NOT FOUND");

        String delimitedRowString = "";
        if (recordVal != null) {
            delimitedRowString = recordVal.toString();
        }

        // Every row is counted here, including empty rows, rows past the stop row and the end
        // marker row. The count is taken before any of them is skipped.
        paramObj.rowsProcessed++;
        paramObj.accumulatedProcessedSize += delimitedRowString.length();
        // Parameter 1 of the reused insert statement is rebound on each row with the running
        // processed count, so the first row gets 1.
        paramObj.st.setLong(1, paramObj.rowsProcessed);

        // With numRowsPerCommit 100, the abort check and progress update run at rows 100, 200, 300
        // and so on. A zero interval throws ArithmeticException.
        if (paramObj.rowsProcessed % paramObj.numRowsPerCommit == 0L) { // consult job table every commit interval to see if this job is aborted
            // cancel the job if it is so
            paramObj.done = JobsFacade.getInstance().checkAbortStatus(
                    paramObj.jobId);
            paramObj.st3.setLong(1, paramObj.accumulatedProcessedSize);
            paramObj.st3.setLong(2, paramObj.jobId.longValue());
            paramObj.st3.execute();
            // This commit covers everything pending on paramObj.conn, not only the progress
            // update.
            paramObj.conn.commit();
        }
        // Check stop row, end-rec-marker
        if (paramObj.fileDef.getStopRow() != null
                && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
            paramObj.done = true;
        }
        String curCell = null;
        // Only the first cell is compared, and the marker row itself is not imported. An empty
        // record list throws IndexOutOfBoundsException here.
        if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
            curCell = record.get(0);
            if (curCell != null
                    && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                paramObj.done = true;
            }
        }

        // done may also have been set by the abort check above, so an aborted job skips the
        // current row as well.
        if (!paramObj.done) {
            // Collect the columns filled on the row
            HashMap<Long, String> rowValues = new HashMap<Long, String>();
            // Keys are 1-based column positions. For example, ["A","B"] becomes {1:"A", 2:"B"},
            // and null cells are stored as null values.
            int col = 0;
            if (record != null) {
                Iterator<String> iterator = record.iterator();
                while (iterator.hasNext()) {
                    curCell = iterator.next();
                    col++;
                    rowValues.put((long) col, curCell);
                }
            }

            boolean insertRow = true;
            // The empty-row check always runs, and the heavier data checks run only when it lets
            // the row through.
            insertRow = dataCheckForEmptyRow(paramObj.options, delimitedRowString,
                    paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                    paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession,
                    paramObj.session);

            // Data checking starts only if empty row check doesn't say false
            if (insertRow && paramObj.doAnyDataChecking) {
                insertRow = dataCheckResult(paramObj.options, rowValues,
                        paramObj.numColumnsInHeader, paramObj.colPositionNameMap,
                        paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                        paramObj.rowsProcessed, paramObj.logFileWriter, delimitedRowString,
                        paramObj.doInit, paramObj.formatAttrMap,
                        paramObj.fileLayoutMappingMap, paramObj.fileLayoutMappingDataTypeMap, paramObj.bsession, paramObj.session);
            }
            boolean ok = true;
            if (insertRow) {
                String insertSql = "";
                try {
                    // rowValues : key: column position (1 based), value :
                    // column value
                    boolean truncated = false;

                    if (paramObj.useDataTypeInsert) {
                        try {
                            truncated = setStatementParametersUsingDataTypes(
                                    false, rowValues, paramObj.cols,
                                    paramObj.fileLayoutMappingMap,
                                    paramObj.fileLayoutMappingDataTypeMap,
                                    paramObj.formatAttrMap, paramObj.st,
                                    paramObj.totalRowsInserted,
                                    paramObj.logFileWriter, paramObj.jobId, paramObj.conn,
                                    paramObj.validator, paramObj.session);
                        } catch (Exception e) {
                            // Invalid data type: write a log and add a failure entry
                            writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", paramObj.bsession,
                                "Invalid Data Type, Row #:") + paramObj.totalRowsInserted);
                            // ok false skips both the insert and the per-row sync-in result entry
                            // below.
                            ok = false;
                            // The counter is incremented before the message is built. The log line
                            // above shows the old value, while LINE_NUM and the message show the
                            // new one. For example, with 0 rows handled, the log line shows 0 and
                            // the entry reads "Row 1".
                            paramObj.totalRowsInserted++; // counts from 1 through
                                                // # of records handled

                            // add a sync in result for the failure
                            insertSql = "INSERT INTO B_SYNC_IN_RESULT "
                                    + "(ENTRY_TIMESTAMP, " + "LINE_NUM, "
                                    + "JOB_ID, " + "ACTION, "
                                    + "STATUS, " + "MESSAGE, "
                                    + "SOURCE_DATA) VALUES (";
                            String sqlPart1 = "?,";
                            String sqlPart2 = ",'" + syncInResultAction + "','";
                            String sqlPart3 = "',?,?)";

                            // The timestamp and job id are spliced into the SQL text. Only
                            // LINE_NUM, MESSAGE and SOURCE_DATA are bound.
                            insertSql += DataAccessHelper.getCurrentDateString() + ",";
                            insertSql += sqlPart1 + paramObj.jobId.longValue()
                                    + sqlPart2 + errorStatus + sqlPart3;
                            String msg = "Row " + paramObj.totalRowsInserted
                                    + ": Invalid data type.";
                            // A new statement is prepared for each failing row and closed right
                            // after it executes.
                            paramObj.errorSiroStmt = paramObj.conn.prepareStatement(insertSql);

                            // Statement defined: LINE_NUM // MESSAGE //
                            // SOURCE_DATA
                            paramObj.errorSiroStmt.setLong(1,paramObj.totalRowsInserted);
                            paramObj.errorSiroStmt.setString(2, msg);
                            paramObj.errorSiroStmt.setString(3, delimitedRowString);
                            paramObj.errorSiroStmt.execute();
                            paramObj.errorSiroStmt.close();

                        }
                    } else {// not using data type
                        truncated = setStatementParameters(false, rowValues,
                                paramObj.cols, paramObj.fileLayoutMappingMap,
                                paramObj.fileLayoutMappingDataTypeMap, paramObj.st,
                                paramObj.totalRowsInserted, paramObj.logFileWriter,
                                paramObj.jobId, paramObj.conn, paramObj.options,
                                paramObj.formatAttrMap);
                    }
                     if (ok) {
                         // In this path each row is executed immediately. rowsInserted counts only
                         // inserted rows, so this commit and the one at the processed-row interval
                         // fire independently.
                         paramObj.st.execute(); //parameters were set at beginning
                         paramObj.rowsInserted++;
                         paramObj.totalRowsInserted++;
                         if (paramObj.rowsInserted >= paramObj.numRowsPerCommit) {
                             paramObj.conn.commit();
                             paramObj.rowsInserted = 0;
                         }
                     }
                } catch (SQLException e) {
                    // Try to insert the row again with truncated data; commit
                    // according to the commit interval

                    boolean truncatedData = this.fixDataTruncation(rowValues,
                            paramObj.cols, paramObj.fileLayoutMappingMap,
                            paramObj.fileLayoutMappingDataTypeMap, paramObj.st,
                            paramObj.totalRowsInserted, paramObj.logFileWriter,
                            paramObj.jobId, paramObj.conn, paramObj.options,
                            paramObj.formatAttrMap);

                    // After a failed insert, the row counts as inserted only when
                    // fixDataTruncation returns true. Either way ok stays true, so the sync-in
                    // result entry below is still written.
                    if (truncatedData) {
                        paramObj.rowsInserted++;
                        paramObj.totalRowsInserted++;
                        if (paramObj.rowsInserted >= paramObj.numRowsPerCommit) {
                            paramObj.conn.commit();
                            paramObj.rowsInserted = 0;
                        }
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", paramObj.bsession) + paramObj.totalRowsInserted);
                    } else {
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
                    }
                }
            }

            // if doing save on import, add a B_SYNC_IN_RESULT entry for this row
            if (paramObj.siroStmt != null && ok == true) {
                // totalRowsInserted has already been incremented for this row, so the entry
                // carries its 1-based line number.
                addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, paramObj.totalRowsInserted, "", delimitedRowString);
            }
         }
    }

        /*
         * NEW XLS API 2007
         */
        public void processXls2007DataRowNEW(List<String> record, long curRowNum, StringBuffer recordVal,
                CustomReadXlsxFileDataRowParamObj paramObj)
                        throws Exception {
        	// The configured action and status text are spliced into the failure SQL as quoted
        	// literals.
        	String syncInResultAction = envMgr.getConfig(
                    "sync.in.result.validateInput.status.error.without.import",
                    "ERROR WITHOUT DATA IMPORT");
            String errorStatus = envMgr.getConfig(
                    "sync.in.result.savedSetImport.status.error",
                    "MATCHING DATA NOT FOUND");
            
                //Bit scan flag, derived from option values
                boolean shouldScan = false; //Should scan at all
                boolean shouldScanHtmlControlChars = paramObj.options.getShouldScanHtmlControlChars();
                boolean shouldScanXmlInvalidChars = paramObj.options.getShouldScanXmlInvalidChars();
                // shouldScan is true when either scan option is on, and is passed along with the
                // two separate flags.
                if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
                	shouldScan = true;
                }

            String delimitedRowString = "";
            if (recordVal != null) {
                delimitedRowString = recordVal.toString();
            }

            paramObj.rowsProcessed++;
            paramObj.accumulatedProcessedSize += delimitedRowString.length();
            paramObj.st.setLong(1, paramObj.rowsProcessed);
            // Progress is written on a separate connection, so paramObj.conn is not committed here
            // and queued batch rows stay unsent until the batch threshold below is reached.
            if (paramObj.rowsProcessed % paramObj.numRowsPerCommit == 0L) { // consult job table every commit interval to see if this job is aborted
                // cancel the job if it is so
                paramObj.done = JobsFacade.getInstance().checkAbortStatus(
                        paramObj.jobId);
                // update the job history processing count on its own connection
                CustomDbConnection customConnection = null;
                Connection conn = null;
                try {
					// A failure here is only printed, and row processing continues with the
					// progress count not updated.
					customConnection = new CustomDbConnection();
					conn = customConnection.getConnection();
					String historySQL ="update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
	                PreparedStatement hSt = conn.prepareStatement(historySQL);
	                hSt.setLong(1, paramObj.accumulatedProcessedSize);
	                hSt.setLong(2, paramObj.jobId.longValue());
	                hSt.execute();
	                conn.commit();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally{
					  // The connection is released in finally, and any error while closing it is
					  // ignored.
					  try{  
						  if (customConnection != null) 
							  customConnection.closeIfLocal();
					  }catch(Exception e){
						  
					  }
				}
            }
            if (paramObj.fileDef.getStopRow() != null
                    && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
                paramObj.done = true;
            }
            String curCell = null;
            if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
                curCell = record.get(0);
                if (curCell != null
                        && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                    paramObj.done = true;
                }
            }

            // Only the first TableColumnInfo is used. This runs even when done is set, and an
            // empty tciArray throws ArrayIndexOutOfBoundsException.
            TableColumnInfo tci = paramObj.tciArray[0]; //For the time being

            String sInputLine = "";
            if (!paramObj.done) {
                // Collect the columns filled on the row
                HashMap<Long, String> rowValues = new HashMap<Long, String>();
                int col = 0;
                if (record != null) {
                    Iterator<String> iterator = record.iterator();
                    while (iterator.hasNext()) {
                        curCell = iterator.next();
                        col++;
                        rowValues.put((long) col, curCell);
                        //Comma-joined row values passed to the data checks
                        if (col > 0) {
                            sInputLine += ",";
                        }
                        sInputLine += curCell;
                    }
                }

                boolean insertRow = true;
                insertRow = dataCheckForEmptyRow(paramObj.options, delimitedRowString,
                        paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                        paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession,
                        paramObj.session);

                // Data checking starts only if empty row check doesn't say false
                if (insertRow && paramObj.doAnyDataChecking) {
                    // The data checks get the comma-joined cell values built above rather than the
                    // delimited row text.
                    insertRow = dataCheckResult(paramObj.options, rowValues,
                            paramObj.numColumnsInHeader, tci.getColumnPositionNameMap(),
                            paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                            paramObj.rowsProcessed, paramObj.logFileWriter, sInputLine,
                            paramObj.doInit, tci.getFormatAttrMap(),
                            tci.getColumnNamePositionMap(), tci.getDataTypeMap(), paramObj.bsession, paramObj.session);
                }
                boolean ok = true;
                String insertSql = "";

	                //Set file identifier if exists
	                String autoSequenceFname = "";
	
	                
	                // Use the binding and batch updates for 2007 API
	                if (insertRow) {
	                    try {
	                        if (paramObj.useDataTypeInsert) {
	                            try {
	                                // The setter's return value replaces the check result, so a
	                                // false return keeps the row out of the batch.
	                                insertRow = setStatementParametersUsingDataTypes(
	                                		paramObj.totalRowsInserted, 
	                                		tci, //For now, just 0th one only
	                                		rowValues, 
	                                		shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
	                                		autoSequenceFname,
	                                        tci.getColumnNamePositionMap(),
	                                        paramObj.columnDataMapList.get(0), paramObj.options,  //For now, just 0th one 
	                                        paramObj.validator,
	                                        paramObj.logFileWriter, paramObj.session,
	                                        paramObj.conn,
	                                        RepositoryItemFacade.getInstance());                                   
	                            } catch (Exception e) {
	                                // Invalid data type: write a log and add a failure entry
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", paramObj.bsession,
	                                    "Invalid Data Type, Row #:") + paramObj.totalRowsInserted);
	                                ok = false;
	                                paramObj.totalRowsInserted++; // counts from 1 through
	                                                    // # of records handled
		
	                                // add a sync in result for the failure
	                                insertSql = "INSERT INTO B_SYNC_IN_RESULT "
	                                        + "(ENTRY_TIMESTAMP, " + "LINE_NUM, "
	                                        + "JOB_ID, " + "ACTION, "
	                                        + "STATUS, " + "MESSAGE, "
	                                        + "SOURCE_DATA) VALUES (";
	                                String sqlPart1 = "?,";
	                                String sqlPart2 = ",'" + syncInResultAction + "','";
	                                String sqlPart3 = "',?,?)";
		
	                                insertSql += DataAccessHelper.getCurrentDateString() + ",";
	                                insertSql += sqlPart1 + paramObj.jobId.longValue()
	                                        + sqlPart2 + errorStatus + sqlPart3;
	                                String msg = "Row " + paramObj.totalRowsInserted
	                                        + ": Invalid data type.";
	                                paramObj.errorSiroStmt = paramObj.conn.prepareStatement(insertSql);
		
	                                // Statement defined: LINE_NUM // MESSAGE //
	                                // SOURCE_DATA
	                                paramObj.errorSiroStmt.setLong(1,paramObj.totalRowsInserted);
	                                paramObj.errorSiroStmt.setString(2, msg);
	                                // In this path SOURCE_DATA is bound as an empty string, not
	                                // the row text.
	                                paramObj.errorSiroStmt.setString(3, "");
	                                paramObj.errorSiroStmt.execute();
	                                paramObj.errorSiroStmt.close();
	                            }
	                        } else {// not using data type
	                            try {
	                                // An SQLException from binding is logged and not rethrown.
	                                insertRow = setStatementParameters(
	                                		paramObj.totalRowsInserted, 
	                                		tci, //For now, just 0th one only
	                                		rowValues,
	                                		shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
	                                		autoSequenceFname,
	                                        tci.getColumnNamePositionMap(),
	                                        paramObj.columnDataMapList.get(0),
	                                        paramObj.options);                        
	                            } catch (SQLException e) {
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
	                            }
	                        }
	                        if (insertRow) {
	                            // Rows are only queued here and reach the database when the batch
	                            // is executed.
	                            tci.getInsertStatement().addBatch(); //parameters were set at beginning
	                            tci.incrementRowsInserted();
	                            paramObj.totalRowsInserted++;
	                            // The batch flush threshold is 150 commit intervals. For example,
	                            // numRowsPerCommit 100 sends and commits every 15000 queued rows.
	                            // Rows below the threshold are still queued on the insert
	                            // statement when this method returns.
	                            if (tci.getRowsInserted() >= paramObj.numRowsPerCommit * 150) { //bigger commit batches
	                                tci.getInsertStatement().executeBatch();
	                                paramObj.conn.commit();
	                                tci.setRowsInserted(0L);
	                            }
	                        }
	                     } catch (SQLException e) {
	                         // A failure from binding, queueing or executing the batch is logged
	                         // and not rethrown, so the next row is still processed.
	                         writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
	                         writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
	                     }
	                 }
	                    
                // if doing save on import, add a B_SYNC_IN_RESULT entry for this row
                if (paramObj.siroStmt != null && ok == true) {
                    // This entry is written on the shared connection for each row, while the data
                    // rows themselves may still be queued in the batch.
                    addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, paramObj.totalRowsInserted, "", delimitedRowString);
                }
            }
        }

    // Sets paramObj.done on stop row or end row marker; the returned flag stays false
    private boolean fillDataCheckForDone(CustomReadXlsxFileDataRowParamObj paramObj, long curRowNum,
            List<String> record) throws Exception {
        boolean done = false;
        if (paramObj.fileDef.getStopRow() != null
                && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
            paramObj.done = true;
        }
        String curCell = "";
        if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
            curCell = record.get(0);
            if (curCell != null
                    && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                paramObj.done = true;
            }
        }
        return done;
    }

	/**
	 * Handles one parsed sheet row: it updates progress, checks for the end of the import,
	 * validates the row and inserts it.
	 */
	public void processXls2007DataRowForImportConfig(List<String> record, long curRowNum, StringBuffer recordValDelimitedBuf, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception
	{
		// A non-null pkCache routes the row to the batched multi-table path; the code below does
		// one insert per row.
		if (paramObj.pkCache != null)
		{
			processXls2007DataRowForImportConfigNEW(record, curRowNum, recordValDelimitedBuf, paramObj);
			return;
		}
		String delimitedRowString = "";
		if (recordValDelimitedBuf != null)
			delimitedRowString = recordValDelimitedBuf.toString();

		paramObj.rowsProcessed++;
		// Progress is counted in characters of the delimited row text, not in bytes of the file.
		paramObj.accumulatedProcessedSize += delimitedRowString.length();
		paramObj.st.setLong(1, paramObj.rowsProcessed); 
		
		// Every numRowsPerCommit processed rows, the abort status is read, the processed size is
		// saved for the job and the connection is committed. numRowsPerCommit must not be zero, or
		// the modulo throws ArithmeticException.
		if(paramObj.rowsProcessed%paramObj.numRowsPerCommit==0)
		{
			paramObj.done = JobsFacade.getInstance().checkAbortStatus(paramObj.jobId);
			paramObj.st3.setLong(1,paramObj.accumulatedProcessedSize);
			paramObj.st3.setLong(2,paramObj.jobId);
			paramObj.st3.execute();
			paramObj.conn.commit();		
		}
		fillDataCheckForDone(paramObj, curRowNum, record);
		String curCell = "";
		if (! paramObj.done) {
			HashMap<Long, String> rowValues = new HashMap<Long, String>();
			
			int col = 0;
			if (record != null) {
				for (Iterator<String> iterator = record.iterator(); iterator.hasNext();) {
					// col is raised before the put, so cell keys start at 1, e.g. ["A","B"]
					// becomes {1:"A", 2:"B"}. Null cells are kept as null values.
					col++;
					curCell = iterator.next();
					rowValues.put(Long.valueOf(col), curCell);
				}			
			}
			boolean insertRow = true;
			// The empty-row check always runs; the fuller data check runs only when
			// doAnyDataChecking is set.
			insertRow = dataCheckForEmptyRow(paramObj.importOptions, delimitedRowString, paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted, 
					paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession, paramObj.session);

			if (insertRow && paramObj.doAnyDataChecking) {
				insertRow = dataCheckResult(paramObj.importOptions, rowValues, paramObj.numColumnsInHeader, 
						paramObj.previousRowValues, paramObj.colPositionNameMap, paramObj.attrNamesMap, 
						paramObj.priKeyMap, paramObj.nonPriKeyMap, paramObj.conn, paramObj.jobId, 
						paramObj.totalRowsInserted, paramObj.rowsProcessed, paramObj.logFileWriter, 
						delimitedRowString, paramObj.doInit, paramObj.columnMap, 
						paramObj.importConfig, paramObj.bsession, paramObj.session,paramObj.autoSequenceMap);
			}

			if (insertRow) {
				
				try {				
					setStatementParameters(false,paramObj.colNamePositionMap, rowValues,paramObj.autoSequenceMap,paramObj.attrNamesMap,
							paramObj.st,paramObj.totalRowsInserted,paramObj.logFileWriter,paramObj.jobId,paramObj.conn,paramObj.importOptions,paramObj.columnMap);
					paramObj.st.execute();
					paramObj.rowsInserted++;
					paramObj.totalRowsInserted++;
					// rowsInserted counts rows since the last commit and is reset;
					// totalRowsInserted is never reset.
					if(paramObj.rowsInserted>=paramObj.numRowsPerCommit)
					{
						paramObj.conn.commit();
						paramObj.rowsInserted = 0;
					}
				} catch (SQLException e) {
					//try again
					boolean truncatedData = fixDataTruncation(rowValues, paramObj.autoSequenceMap, paramObj.colNamePositionMap, paramObj.attrNamesMap,
							paramObj.st,  paramObj.totalRowsInserted, paramObj.logFileWriter, paramObj.jobId,  paramObj.conn, paramObj.importOptions,
							paramObj.columnMap);
					// True means the row was stored after trimming, so the counters advance as on
					// a normal insert. Otherwise the row is skipped and only logged.
					if (truncatedData) {
						paramObj.rowsInserted++;
						paramObj.totalRowsInserted++;
						if(paramObj.rowsInserted>=paramObj.numRowsPerCommit)
						{
							paramObj.conn.commit();
							paramObj.rowsInserted = 0;
						}
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", paramObj.bsession)+paramObj.totalRowsInserted);				
					}else{
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession)+paramObj.totalRowsInserted);
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession)+e.getMessage());
					}
				}	
				//Create SYNC_IN_RESULT_OBJ record for this row.
				if(paramObj.siroStmt != null)
					addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, (paramObj.totalRowsInserted), "", delimitedRowString);
			}
		}//if (! paramObj.done) {
	}

	public void processXls2007DataRowForImportConfigNEW(List<String> record, long curRowNum, StringBuffer recordValDelimitedBuf, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception
	{
		String delimitedRowString = "";
		if (recordValDelimitedBuf != null)
			delimitedRowString = recordValDelimitedBuf.toString();

		paramObj.rowsProcessed++;
		paramObj.accumulatedProcessedSize += delimitedRowString.length();
		paramObj.st.setLong(1, paramObj.rowsProcessed); 
		
		if(paramObj.rowsProcessed%paramObj.numRowsPerCommit==0)
		{
			paramObj.done = JobsFacade.getInstance().checkAbortStatus(paramObj.jobId);
			paramObj.st3.setLong(1,paramObj.accumulatedProcessedSize);
			paramObj.st3.setLong(2,paramObj.jobId);
			paramObj.st3.execute();
			paramObj.conn.commit();		
		}
		// The stop row itself is still imported; only rows after it set done.
		if (paramObj.fileDef.getStopRow() != null) {
			//*** if we are beyond the stop row then stop
			if (curRowNum > paramObj.fileDef.getStopRow().intValue()) {
				paramObj.done = true;
			}			
		}
		boolean shouldScan = false;
		boolean shouldScanHtmlControlChars = paramObj.importOptions.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = paramObj.importOptions.getShouldScanXmlInvalidChars();

		if (shouldScanHtmlControlChars == true || shouldScanXmlInvalidChars == true) {
			shouldScan = true;
		}
		String curCell = "";
		//*** test first cell for an EndRowMarker value
		if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
			// Only the first cell is tested. A row that starts with the marker ends the import and
			// is not inserted itself.
			curCell = record.get(0);
			if (curCell != null && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
				paramObj.done = true;
			}
		}
		if (! paramObj.done) {
			HashMap<Long, String> rowValues = new HashMap<Long, String>();
			
			int col = 0;
			if (record != null) {
				for (Iterator<String> iterator = record.iterator(); iterator.hasNext();) {
					col++;
					curCell = iterator.next();
					rowValues.put(Long.valueOf(col), curCell);
				}			
			}
			boolean insertRow = true;
			insertRow = dataCheckForEmptyRow(paramObj.importOptions, delimitedRowString, paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted, 
					paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession, paramObj.session);

			if (insertRow && paramObj.doAnyDataChecking) {
				insertRow = dataCheckResult(paramObj.importOptions, rowValues, paramObj.numColumnsInHeader, 
						paramObj.previousRowValues, paramObj.colPositionNameMap, paramObj.attrNamesMap, 
						paramObj.priKeyMap, paramObj.nonPriKeyMap, paramObj.conn, paramObj.jobId, 
						paramObj.totalRowsInserted, paramObj.rowsProcessed, paramObj.logFileWriter, 
						delimitedRowString, paramObj.doInit, paramObj.columnMap, 
						paramObj.importConfig, paramObj.bsession, paramObj.session,paramObj.autoSequenceMap);
			}

			if (insertRow) {
				
			// Every ICD gets the same rowValues and its own insert statement; the arrays and lists
			// are indexed order-1. totalRowsInserted grows once per ICD, so one sheet row can add
			// several.
			for (int order = 1; order <= paramObj.numIcds; order++) {
				ICDNodeObj icdNodeObj = paramObj.icdNodeObjArray[order-1];
				Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
				TableColumnInfo tci = paramObj.tciArray[order-1];
				PreparedStatement st = tci.getInsertStatement();
				HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, paramObj.importConfigUpdatesTableMap);
				HashMap<String, ColumnData> columnDataMap =  paramObj.columnDataMapList.get(order-1);
				HashMap<Long, Long>priKeySourceColMap =  paramObj.priKeySourceColMapList.get(order-1);
				try {
					insertRow = setStatementParameters(paramObj.totalRowsInserted, pMap,icdId, tci, 
							rowValues, shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
							paramObj.autoSequenceMap, paramObj.colNamePositionMap, order-1, paramObj.pkCache, columnDataMap, priKeySourceColMap, paramObj.importOptions, paramObj.columnMap);
					if(insertRow)
					{
						st.addBatch();
						tci.incrementRowsInserted();
						paramObj.totalRowsInserted++;
						// Each ICD table flushes its own batch once it holds numRowsPerCommit*150
						// rows, e.g. 100 per commit gives 15000 rows. Partial batches stay pending
						// until processXls2007RowList flushes them after the sheet is parsed.
						if(tci.getRowsInserted()>=(paramObj.numRowsPerCommit*150))
						{
							st.executeBatch();
							paramObj.conn.commit();
							tci.setRowsInserted(0L);
						}
					}
				} 
				catch (SQLException e) {
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession)+paramObj.totalRowsInserted);
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession)+e.getMessage());			
				}	
			}
				//Create SYNC_IN_RESULT_OBJ record for this row.
				if(paramObj.siroStmt != null) {
					String msg = "";
					paramObj.siroStmt.setLong(1, paramObj.totalRowsInserted);
					paramObj.siroStmt.setString(2, msg);
					// This path stores the line rebuilt from rowValues, not delimitedRowString.
					paramObj.siroStmt.setString(3, reConstructInputLineFromRowValues(rowValues));
					paramObj.siroStmt.addBatch();
					paramObj.siroRowsInserted++;
					// Result rows are batched at numRowsPerCommit*200, e.g. 100 gives 20000, and
					// committed with the connection.
					if (paramObj.siroRowsInserted>=(paramObj.numRowsPerCommit*200)) {
						paramObj.siroStmt.executeBatch();
						paramObj.conn.commit();
						paramObj.siroRowsInserted=0;
					}
				}
			}
		}//if (! paramObj.done) {
	}

	/**
	 * Only the column letters count, e.g. "B3" to "E7" gives 4 - 1 = 3. The result is negative
	 * when the second column comes before the first.
	 */
	public static int getDistance(String fromColRefString, String toColRefString) {
		String fromColRef = getExcelCellRef(fromColRefString);
		String toColRef = getExcelCellRef(toColRefString);

		return (CellReference.convertColStringToIndex(toColRef) - CellReference.convertColStringToIndex(fromColRef));
	}

	// Returns the column letters of a cell reference (the part before the first digit).
	public static String getExcelCellRef(String fromColRef) {
		if (fromColRef != null) {
			int i;
			for (i = 0; i < fromColRef.length()	&& !Character.isDigit(fromColRef.charAt(i)); i++) {}

			// A reference with no leading letters, such as "12" or "", comes back unchanged; null
			// returns null.
			if (i == 0) {
				return fromColRef;
			} 
			return fromColRef.substring(0, i);
		}
		
		return null;
	}

	public void processXls2007RowList(String filename, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception {
	    OPCPackage pkg = OPCPackage.open(filename);
	    XSSFReader r = new XSSFReader( pkg );
	    ReadOnlySharedStringsTable sst = new ReadOnlySharedStringsTable(pkg);
	    
	      XSSFReader xssfReader = new XSSFReader(pkg);
	      StylesTable styles = xssfReader.getStylesTable();
	      XMLReader parser =
	            fetchSheetParser(styles, sst, startRowNum, paramObj);

	    Iterator<InputStream> sheets = r.getSheetsData();
	    // only the first sheet is read
	    if(sheets.hasNext()) 
	    {
	    		InputStream sheet = sheets.next();
		    	// iterate over all the rows
			      InputSource sheetSource = new InputSource(sheet);
			      parser.parse(sheetSource);
		    	
				// tciArray is set only for the batched path, whose remaining table and result
				// batches must be executed here after the parse.
				if(paramObj.tciArray != null)
				{
					for (int order = 1; order <= paramObj.numIcds; order++) {
						TableColumnInfo tci = paramObj.tciArray[order-1];
						PreparedStatement st = tci.getInsertStatement();
						st.executeBatch();
					}
					if(paramObj.siroStmt != null)
						paramObj.siroStmt.executeBatch();
				}
			    sheet.close();
	    }
	    
	}

	public XMLReader fetchSheetParser(StylesTable styles, ReadOnlySharedStringsTable sst, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj)
		      throws SAXException {
		    XMLReader parser = XMLReaderFactory.createXMLReader(
		        "org.apache.xerces.parsers.SAXParser"
		    );
		    // sheet data needs no DOCTYPE or external entities
		    parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    ContentHandler handler = new SheetHandler(styles, sst, startRowNum, paramObj);
		    parser.setContentHandler(handler);
		    return parser;
		  }

	/**
	 * SAX handler for one sheet's XML. It collects each row's cell values in column order, filling
	 * gaps with blanks. Rows from the start row through the stop row go to processXls2007DataRow,
	 * or for import config to processXls2007DataRowForImportConfig.
	 */
	private static class SheetHandler extends DefaultHandler {
		private ReadOnlySharedStringsTable sst;
		private StylesTable stylesTable;
		private String lastContents;
		private boolean nextIsString;
		private List<String> rowData = null;
		private StringBuffer rowDataDilimitedStrBuf = null;
		private CustomReadXlsxFileDataRowParamObj paramObj = null;
		private long startRowNum = 0;

		private xssfDataType nextDataType;

		private short formatIndex;
		private String formatString;
		private final DataFormatter formatter;
		private SimpleDateFormat simpleDateFormatter = null;
		private SimpleDateFormat simpleDateTimeFormatter = null;
		private long curRowNum = 0;
		private String curColRef = "A";
		
		public SheetHandler(StylesTable styles,
				ReadOnlySharedStringsTable sst, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj) {
			this.sst = sst;
			this.stylesTable = styles;
			this.startRowNum = startRowNum;
			this.paramObj = paramObj;
			this.nextDataType = xssfDataType.NUMBER;
			this.formatter = new DataFormatter();
			simpleDateFormatter = new SimpleDateFormat(EnvironmentManager.getInstance().getConfig("epim.external.date.format"));
			simpleDateTimeFormatter = new SimpleDateFormat(EnvironmentManager.getInstance().getConfig("epim.external.timestamp.format"));
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if (name.equals("row")) {
				curRowNum++;
				rowData = new ArrayList<String>();
				rowDataDilimitedStrBuf = null;
				curColRef = "A";
			} else if (name.equals("c")) {
				String cellType = attributes.getValue("t");
				if (cellType != null && cellType.equals("s")) {
					nextIsString = true;
				} else {
					nextIsString = false;
				}

				// Set up defaults.
				this.nextDataType = xssfDataType.NUMBER;
				// With no style, formatIndex stays -1 and formatString null, so a number passes
				// through as its raw text.
				this.formatIndex = -1;
				this.formatString = null;
				String cellStyleStr = attributes.getValue("s");

				if ("b".equals(cellType)) {
					nextDataType = xssfDataType.BOOL;
				} else if ("e".equals(cellType)) {
					nextDataType = xssfDataType.ERROR;
				}

				else if ("inlineStr".equals(cellType)) {
					nextDataType = xssfDataType.INLINESTR;
				} else if ("s".equals(cellType)) {
					nextDataType = xssfDataType.SSTINDEX;
				} else if ("str".equals(cellType)) {
					nextDataType = xssfDataType.FORMULA;
				} else if (cellStyleStr != null) {
					// It's a number, but almost certainly one
					// with a special style or format
					int styleIndex = Integer.parseInt(cellStyleStr);
					XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
					this.formatIndex = style.getDataFormat();
					this.formatString = style.getDataFormatString();
					if (this.formatString == null) {
						this.formatString = BuiltinFormats
								.getBuiltinFormat(formatIndex);
					}
				}

				String newColRef = attributes.getValue("r"); // "A3"
				int colRefDistance = getDistance(curColRef, newColRef);
					
				// Cell refs carry the row number (for example "C3"), so after the first cell
				// curColRef holds a full ref, while each row starts from the bare "A". From that
				// start one extra blank is added here: a first cell at distance d from "A" gets d
				// blanks before it, while a later gap of distance d gets d-1.
				if (colRefDistance >= 1 && curColRef.equalsIgnoreCase("A")) {
					rowData.add("");
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append("");
				}

				// Fill in empty values for the cells skipped before this one
				while (colRefDistance > 1) {
					rowData.add("");
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append("");
					colRefDistance--;
				}
				curColRef = newColRef;
			}

			// Clear contents cache
			lastContents = "";
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if ("v".equals(name)) {
				// Process the value contents as required.
				// Do now, as characters() may be called more than once

				if (lastContents == null)
					lastContents = "";

				String thisCellStr = "";
				Date date = null;
				switch (nextDataType) {
				case BOOL:
					thisCellStr = "FALSE";
					// Empty contents count as FALSE, and any first character other than '0' counts
					// as TRUE.
					if (lastContents.length() > 0) {
						char first = lastContents.charAt(0);
						thisCellStr = (first == '0') ? "FALSE" : "TRUE";
					}
					break;

				case ERROR:
					thisCellStr = "ERROR:" + lastContents;
					break;

				case FORMULA:
					// A formula result is taken as it is.
					thisCellStr = lastContents;
					break;

				case INLINESTR:
					XSSFRichTextString rtsi = new XSSFRichTextString(
							lastContents);
					thisCellStr = rtsi.toString();
					break;

				case SSTINDEX:
					String sstIndex = lastContents;
					try {
						// A non-numeric index is logged and leaves the cell empty.
						int idx = Integer.parseInt(sstIndex);
						XSSFRichTextString rtss = new XSSFRichTextString(
								sst.getEntryAt(idx));
						thisCellStr = rtss.toString();
					} catch (NumberFormatException ex) {
						System.err.println("Failed to parse SST index '"
								+ sstIndex + "': " + ex.toString());
					}
					break;

				case NUMBER:
					String n = lastContents;
					if (this.formatString != null) {
						// Formats 14 and 22 are the built-in date and date-time formats. They are
						// written with the configured external date and timestamp patterns instead
						// of the Excel format. If parsing fails, the cell stays empty.
						if (this.formatIndex == 14) {
							try {
								date = DateUtil.getJavaDate(Double
										.parseDouble(n));
								thisCellStr = simpleDateFormatter.format(date);
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								break;
							}
						}

						if (this.formatIndex == 22) {
							try {
								date = DateUtil.getJavaDate(Double
										.parseDouble(n));
								thisCellStr = simpleDateTimeFormatter
										.format(date);
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								break;
							}
						}

						// Any other styled number goes through DataFormatter. A value here that is
						// not a number throws out of the handler.
						thisCellStr = this.formatter.formatRawCellContents(
								Double.parseDouble(n), this.formatIndex,
								this.formatString);
					} else {
						thisCellStr = n;
					}
					break;

				default:
					thisCellStr = "(TODO: Unexpected type: " + nextDataType
							+ ")";
					break;
				}

				if (startRowNum != -1 && curRowNum >= startRowNum) {
					lastContents = thisCellStr;
					// Only rows in range swap in the converted text. Clearing nextIsString stops
					// the "c" end from reading that text as a shared-string index again.
					nextIsString = false;
				}
			} else if (name.equals("row")) {
				// A start row of -1 means data begins at the row whose first cell starts with the
				// begin row marker. That row and every later one are then in range.
				if (startRowNum == -1) {
					// Start processing rows only once the begin row marker is found.
					String cellVal = rowData.get(0);
					if (cellVal != null
							&& cellVal.startsWith(paramObj.fileDef
									.getBeginRowMarker())) {
						startRowNum = curRowNum;
					}
				}

				// The stop row is inclusive. curRowNum counts the row elements seen, not the
				// sheet's own row numbers, so rows absent from the XML are not counted.
				if (startRowNum != -1
						&& curRowNum >= startRowNum
						&& (paramObj.fileDef.getStopRow() == null || curRowNum <= paramObj.fileDef
								.getStopRow().intValue())) {
					try {

						boolean isEmptyDataRow = true;
						Iterator<String> rowDataIter = rowData.iterator();
						String cellStr = "";
						while (rowDataIter.hasNext()) {
							cellStr = rowDataIter.next();
							if (cellStr != null && !cellStr.equals("")) {
								isEmptyDataRow = false;
								break;
							}
						}

						// Rows whose cells are all empty are skipped entirely, so
						// previousRowValues keeps the last non-empty row.
						if (isEmptyDataRow)
							return;

						if (!paramObj.isImportConfig) {
							getInstance().processXls2007DataRow(rowData, curRowNum, this.rowDataDilimitedStrBuf,
									paramObj);
						} else {
							getInstance().processXls2007DataRowForImportConfig(rowData,
									curRowNum, this.rowDataDilimitedStrBuf,
									paramObj);

							// keep track of previous row values
							HashMap<Long, String> prevRowValues = new HashMap<Long, String>();
							// Keys are 1-based column positions, so the first cell is key 1.
							int col = 0;
							String curCell = "";
							for (Iterator<String> iterator = rowData.iterator(); iterator
									.hasNext();) {
								col++;
								curCell = iterator.next();
								prevRowValues.put((long) col, curCell);
							}

							// reset previous row values
							paramObj.previousRowValues = prevRowValues;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (name.equals("c")) {
				if (startRowNum != -1 && curRowNum >= startRowNum) {
					if (this.nextIsString) {
						int idx = Integer.parseInt(lastContents);
						lastContents = new XSSFRichTextString(sst.getEntryAt(idx))
								.toString();
						nextIsString = false;
					}
					
					// Trim the value when white space is to be ignored
					if (lastContents != null && paramObj.options.getShouldIgnoreWhiteSpace())
						lastContents = lastContents.trim();
					
					rowData.add(lastContents);

					// Values are joined with commas as they are, and a comma inside a value is not
					// escaped.
					if (rowDataDilimitedStrBuf == null)
						rowDataDilimitedStrBuf = new StringBuffer();
					else
						rowDataDilimitedStrBuf.append(",");
					rowDataDilimitedStrBuf.append(lastContents);
				}
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// One value may arrive in several pieces. startElement resets lastContents so each
			// element starts empty.
			lastContents += new String(ch, start, length);
		}
	}

	/**
	 * Sends item snapshot messages only when item topic messages are enabled and the repository is
	 * configured. Errors while publishing are logged and not thrown.
	 */
	private void publishSnapshotItemTopicMsg (int action, BmasterRepository repo, int msgBatchSize, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList) throws Exception
	{
		if (!envMgr.isAmpqItemTopicMsgEnabled()) {
		    return;
		}
		
		if ( recordMsgDetailObjList == null || recordMsgDetailObjList.size() <= 0 ) {
			return;
		}

		String repoName = repo.getName();
		// The key "allrepositories" turns publishing on for every repository; otherwise the
		// repository name must be in the map.
		if (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(repoName) != null) {
			getLogger().info("Before DSN-Snapshot AMQP Item Topic Message for" + repoName + " recordMsgDetailObjList size = " + recordMsgDetailObjList.size());
		    try {
		    	// Only lists longer than msgBatchSize are split; a list of exactly msgBatchSize
		    	// goes as one message. With 25 items and a batch size of 10 the chunks are 0-9,
		    	// 10-19 and 20-24. msgBatchSize must be at least 1, otherwise start never moves
		    	// forward.
		    	if ( recordMsgDetailObjList.size() > msgBatchSize ) {
		    		//send messages in smaller chunks
		    		int start = 0;
		    		int end = msgBatchSize - 1;
		    		int totalItems = recordMsgDetailObjList.size();
		    		if ( end > totalItems-1 )end = totalItems-1;
		    		while ( start < totalItems ) {
				    	try {
							// The routing key is the prefix, the repository id, a dot, and the
							// action.
							String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
							//Composing the message
							RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
							
							for ( int i = start; i <= end; i++) { 
								messageObj.getItemList().add(recordMsgDetailObjList.get(i));	
							}
							Gson gson = new Gson();
							String jsonStrMsg = gson.toJson(messageObj);
							getLogger().info("DSN-Snapshot -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);
							AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);	
				    	}
		    			catch (Exception e) { }	 		            
		    			
			    		// A failed chunk is dropped without logging, and the later chunks are
			    		// still sent.
			    		start = end+1;
			    		end = end + msgBatchSize;
			    		if ( end > totalItems-1 )end = totalItems-1;
		    		}
		    	} else {
					String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
					//Composing the message
					RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
					messageObj.setItemList(recordMsgDetailObjList);
					Gson gson = new Gson();
					String jsonStrMsg = gson.toJson(messageObj);
					
					getLogger().info("DSN-Snapshot -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);
					AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
		    	}
			} catch (Exception amqpException) {
				getLogger().severe(amqpException);
			}
		}
	}

	/*get the item snapshot data list*/
	private void getBatchAttrDataWithTopicData(List<Long> itemIdList, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, boolean msgIncludeDataInd, Connection conn)	throws Exception {
		if (itemIdList == null || itemIdList.size() == 0)
			return;

		try {
			String sqlStr  = "";
			if (msgIncludeDataInd) {
				// Rows come back in the database's order, not the order of itemIdList, and ids
				// with no row are left out.
				sqlStr = "select item_id, attr_data, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, GLOBAL_IND from b_master_repository_item where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			} else {
				sqlStr = "select item_id, attr_data from b_master_repository_item where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			}
			PreparedStatement st = conn.prepareStatement(sqlStr);
			
			ResultSet rs = st.executeQuery();

			String attrData = "";
			long itemId = 0;
			RecordMsgDetailObj recordMsgDetailObj = null;
			while (rs.next()) {
				itemId = rs.getLong(1);
				attrData = rs.getString(2);
				
				try {
					if (msgIncludeDataInd) {
						recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), attrData);
						// The entry is added before its fields are set. If a later read fails, for
						// example on a null timestamp, the entry stays in the list partly filled
						// and the error is dropped.
						recordMsgDetailObjList.add(recordMsgDetailObj);
						recordMsgDetailObj.setRecordState(getLongFromResultSet (rs, "RECORD_STATE"));
						recordMsgDetailObj.setProductionState(getLongFromResultSet (rs, "PRODUCTION_STATE"));
						recordMsgDetailObj.setWorkflowState(getLongFromResultSet (rs, "WORKFLOW_STATE"));
						recordMsgDetailObj.setGlobalInd(getLongFromResultSet (rs, "GLOBAL_IND"));
						
						recordMsgDetailObj.setCreatedBy(getLongFromResultSet (rs, "CREATED_BY"));
						recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(rs.getTimestamp("CREATION_DATETIME").getTime()));
						recordMsgDetailObj.setLastUpdateBy(getLongFromResultSet (rs, "LAST_UPDATE_BY"));
						recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("LAST_UPDATE_DATETIME").getTime()));
						recordMsgDetailObj.setAttrLastUpdateBy(getLongFromResultSet (rs, "ATTR_LAST_UPDATE_BY"));
						recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME").getTime()));
					} else{
						recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
						recordMsgDetailObjList.add(recordMsgDetailObj);
					}
				} catch (Exception ex) {
				}
			}
			rs.close();
			st.close();
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw ex;
		}
	}

	/**
	 * Reads the column as an int and returns it as text. SQL NULL gives an empty string, not "0".
	 */
	private static String getLongFromResultSet (ResultSet rs, String colName) throws Exception {
		String retVal = "";
		int intVal = rs.getInt(colName);
		if (rs.wasNull()) {
			retVal = "";
		} else {
			retVal = String.valueOf(intVal);
		}
		return retVal;
	}
}
