package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The repository data facade incorporates the master repository and item tables(if present). 
 */
public class RepositoryDataFacade extends BaseFacade {

    private SessionFactory factory;
    /**
     * Shared by all instances. getAttrDataType fetches it again if it is null.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Turns a filter date value into a SQL Server expression. The keywords today, yesterday and
     * tomorrow, optionally followed by +n or -n days, become a date relative to GETDATE(). Any
     * other text becomes a convert call using the configured input timestamp format code.
     */
    private String getDateDataString(String datetimeStr) {
    	String dateStr = null;
    	// Lowercasing happens before the keyword test, so "Today+1" matches. An explicit date is
    	// also passed to convert in lowercase. datetimeStr must not be null.
    	datetimeStr = datetimeStr.toLowerCase();
    	int dateOffset = 0; 
    	boolean getOffset = false;
    	// OFFSET is a placeholder that is replaced once the day offset has been summed. For
    	// keywords it is always replaced, possibly with nothing.
    	if(datetimeStr.startsWith("today")) {
    		dateStr = "CAST((GETDATE()OFFSET) AS DATE)";
    		dateOffset = 0;
    		getOffset = true;
    	} else if(datetimeStr.startsWith("yesterday")) {
    		dateStr = "CAST((GETDATE()OFFSET) AS DATE)";
    		dateOffset = -1;
    		getOffset = true;
    	} else if(datetimeStr.startsWith("tomorrow")) {
    		dateStr = "CAST((GETDATE()OFFSET) AS DATE)";
    		dateOffset = 1;
    		getOffset = true;
    	} else {
    		// quotes are doubled so the value stays inside the SQL string literal
    		dateStr = new StringBuilder("convert(datetime,'").append(datetimeStr.replace("'", "''")).append("',").append(DateUtility.getInputTimestampFormatCode()).append(")").toString();
    	}
    	if(getOffset) {
			int offsetInd = datetimeStr.indexOf('+');
			int offset = 0;
			// A '+' suffix takes precedence over '-'. A suffix that is not an integer, such as
			// "today+x" or "today+", leaves the keyword's base offset unchanged.
			if(offsetInd > 0) {
				String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
				try {
					offset = Integer.valueOf(offsetStr).intValue();
					dateOffset += offset;
				} catch (Exception e) {}
			} else {
				offsetInd = datetimeStr.indexOf('-');
				if(offsetInd > 0) {
					String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
					try {
						offset = Integer.valueOf(offsetStr).intValue();
						dateOffset -= offset;
					} catch (Exception e) {
					}
				}
			}
			
			String dateOffsetStr = "";
			// A sign is written only for positive sums, because negative numbers carry their own
			// and zero removes the placeholder. For example, "yesterday+3" gives -1+3=2 and
			// "CAST((GETDATE()+2) AS DATE)", while "today-0" gives "CAST((GETDATE()) AS DATE)".
			if(dateOffset > 0) {
				dateOffsetStr = new StringBuilder("+").append(dateOffset).toString();
			} else if (dateOffset < 0) {
				dateOffsetStr = new StringBuilder().append(dateOffset).toString();
			}
			dateStr = StringUtils.replace(dateStr, "OFFSET", dateOffsetStr);
    	}
		return dateStr;
    }
    
    /**
     * Postgres counterpart of getDateDataString. Keywords become CURRENT_DATE plus or minus an
     * interval, and other text becomes to_timestamp with the configured input date format followed
     * by HH24:MI:SS.
     */
    private String getDateDataStringPostgres(String datetimeStr) {
    	String dateStr = null;
    	datetimeStr = datetimeStr.toLowerCase();
    	int dateOffset = 0; 
    	boolean getOffset = false;
    	if(datetimeStr.startsWith("today")) {
    		dateStr = "(" + "CURRENT_DATEOFFSET" + ")";
    		dateOffset = 0;
    		getOffset = true;
    	} else if(datetimeStr.startsWith("yesterday")) {
    		dateStr = "(" + "CURRENT_DATEOFFSET" + ")";
    		dateOffset = -1;
    		getOffset = true;
    	} else if(datetimeStr.startsWith("tomorrow")) {
    		dateStr = "(" + "CURRENT_DATEOFFSET" + ")";
    		dateOffset = 1;
    		getOffset = true;
    	} else {
    		// quotes are doubled so the value stays inside the SQL string literal
    		dateStr = new StringBuilder("to_timestamp('").append(datetimeStr.replace("'", "''")).append("','").append(DateUtility.getInputDateFormat()).append(" HH24:MI:SS')").toString();
    	}
    	if(getOffset) {
			int offsetInd = datetimeStr.indexOf('+');
			int offset = 0;
			if(offsetInd > 0) {
				String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
				try {
					offset = Integer.valueOf(offsetStr).intValue();
					dateOffset += offset;
				} catch (Exception e) {}
			} else {
				offsetInd = datetimeStr.indexOf('-');
				if(offsetInd > 0) {
					String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
					try {
						offset = Integer.valueOf(offsetStr).intValue();
						dateOffset -= offset;
					} catch (Exception e) {
					}
				}
			}
			
			String dateOffsetStr = "";
			// Postgres adds an interval rather than a bare number, so the sign is spelled out and
			// the magnitude is used. For example, "tomorrow-4" gives 1-4=-3 and "(CURRENT_DATE -
			// interval '3 days')".
			if(dateOffset > 0) {
				dateOffsetStr = new StringBuilder(" + interval '").append(dateOffset).append(" days'").toString();
			} else if (dateOffset < 0) {
				dateOffsetStr = new StringBuilder(" - interval '").append(Math.abs(dateOffset)).append(" days'").toString();
			}
			dateStr = StringUtils.replace(dateStr, "OFFSET", dateOffsetStr);
    	}
		return dateStr;
    }
    
    /**
     * Returns the format attribute id for the given column name.
     */
    public Long getFormatAttrId(String colName) throws Exception {
        Long fmtAttrId = new Long(0);

        String infoStr;
        infoStr = new StringBuilder("Enter - colName: ").append(colName).toString();
        getLogger().log(Level.FINE, infoStr);
        fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);

        infoStr = "Exit";
        getLogger().log(Level.FINE, infoStr);
        return fmtAttrId;
    }

    /**
     * Returns the data type of the format attribute, repopulating the format attribute
     * cache once when the type is missing for a valid attribute of the repository.
     */
    public String getAttrDataType(Long fmtAttrId, Long repoId) throws Exception {
        String returnValue = "";
        String javaType = null;
        String infoStr;
        infoStr = new StringBuilder("Enter - fmtAttrId: ").append(fmtAttrId).toString();
        getLogger().log(Level.FINE, infoStr);

        if (fmtAttrManager == null) {
            fmtAttrManager = FmtAttrManager.getInstance();
        }
        javaType = fmtAttrManager.getFormatAttrDataType(fmtAttrId);
        // The cache is reloaded only when the attribute belongs to the repository, so an unknown
        // id never triggers a full reload. The result can still be null after that single reload.
        if ((javaType == null) && (isValidFmtAttr(fmtAttrId, repoId))) {
            infoStr = new StringBuilder(" fmtAttrId data type is null - will repopulateFormatAttrIdToFormatAttrMap: ").append(fmtAttrId).toString();
            getLogger().log(Level.FINE, infoStr);
            FmtAttrManager.repopulateFormatAttrIdToFormatAttrMap();
            javaType = fmtAttrManager.getFormatAttrDataType(fmtAttrId);
        }
        returnValue = javaType;

        infoStr = new StringBuilder("Exit: returnValue=").append(returnValue).toString();
        getLogger().log(Level.FINE, infoStr);
        return returnValue;
    }

    /**
     * An attribute is valid when "F_" plus its id appears among the values of the repository's
     * name-to-system-id map; for example, id 42 is looked up as "F_42". A null or empty map yields
     * false.
     */
    private static boolean isValidFmtAttr(Long fmtAttrId, Long repoId) throws Exception {
        boolean retValue = false;
        HashMap<String,String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(repoId);
        if (attrNameToSysIdMap != null && attrNameToSysIdMap.size() > 0) {
            String attrSysId = new StringBuilder("F_").append(fmtAttrId.intValue()).toString();
            if (attrNameToSysIdMap.containsValue(attrSysId)) {
                retValue = true;
            }
        }
        return retValue;
    }

    /**
     * Tells whether the requested attributes can be projected from the repository snapshot.
     *
     * @param repository
     * @param userPreference
     * @param fromRestApi
     * @param searchOption
     */
    public boolean isSnapshotUserPreference(MasterRepositoryObject repository,
        BuserPreference userPreference, boolean fromRestApi, SearchOption searchOption)
        throws Exception {
        boolean isSnapshotProjection = true;
        if (repository == null) // no valid repository - has to be snaphot data
        {
            return isSnapshotProjection;
        }

        // Item-table retrieval is tested before item-id-only, so it wins when both options are
        // set.
        if (searchOption != null && searchOption.isGetFromItemTable()) {
            return false;
        }

        if (searchOption != null && searchOption.isItemIdOnly()) {
            return isSnapshotProjection;
        }

        boolean repoLangSnapshot = true;
        if (searchOption != null && searchOption.isIncludeLangAttr()) {
            // language attributes are only in the snapshot when the repository says so
            if (repository.getMasterRepository().getSnapshotLangInd() == null
                || repository.getMasterRepository().getSnapshotLangInd().intValue() == 0) {
                repoLangSnapshot = false;
            }
        } else {
            repoLangSnapshot = true; // still returning true to make sure nothing
            // excluded
        }

        // When display attributes are given, only they decide the result. Entries without a
        // positive format attribute id are skipped. Any language-specific entry, unmapped
        // attribute or non-searchable mapping means the item table is needed, and the loop stops
        // at the first one.
        if ((userPreference != null) && (userPreference.getBuserPrefDisplayAttrs() != null)) {
            HashMap<Long,MasterRepositoryObject> linkedRepoHash = new HashMap<>();
            Iterator<BuserPrefDisplayAttr> dispAttrIter = userPreference.getBuserPrefDisplayAttrs().iterator();
            while ((dispAttrIter.hasNext()) && (isSnapshotProjection)) {
                BuserPrefDisplayAttr displayAttr = dispAttrIter.next();
                if ((displayAttr.getBformatAttr() == null)
                    || (displayAttr.getBformatAttr().getFormatAttrId() == null)
                    || (displayAttr.getBformatAttr().getFormatAttrId().intValue() <= 0)) {
                    continue;
                }
                if (displayAttr.getBlanguage() != null) {
                    isSnapshotProjection = false;
                    break;
                }
                MasterRepositoryObject repo = null;
                if (displayAttr.getBlinkRelationship() == null) {
                    repo = repository;
                } else {
                    // Each linked repository is loaded once per link relationship id within this
                    // call, using a system login, and reused for later attributes on the same
                    // link.
                    repo = linkedRepoHash.get(displayAttr.getBlinkRelationship()
                        .getLinkRelationshipId());
                    if (repo == null) {
                        repo = getLinkedRepositoryObj(displayAttr.getBlinkRelationship(),
                            repository, EPIMUtility.loginAsSystem());
                        linkedRepoHash.put(displayAttr.getBlinkRelationship()
                            .getLinkRelationshipId(), repo);
                    }
                }
                BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repo.getBrepositoryFmtAttrMappingHash()
                    .get(displayAttr.getBformatAttr().getFormatAttrId());
                if ((fmtAttrMapping == null)
                    || (fmtAttrMapping.getSearchableInd() == null)
                    || (fmtAttrMapping.getSearchableInd().intValue() == 0)) {
                    isSnapshotProjection = false;
                    break;
                }
            }
        } else {
            // Without display preferences, every mapped attribute must be searchable.
            // repoLangSnapshot is consulted only in this branch.
            if (repository.getRepositoryFmtAttrMappingList() != null) {
                Iterator<BrepositoryFmtAttrMapping> iter = repository.getRepositoryFmtAttrMappingList()
                    .iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                    if ((fmtAttrMapping.getSearchableInd() == null)
                        || (fmtAttrMapping.getSearchableInd().intValue() == 0)) {
                        isSnapshotProjection = false;
                        break;
                    }
                    if (fromRestApi) {
                        // multi-language attributes are never taken from the snapshot for REST
                        if ((fmtAttrMapping.getBformatAttr().getMultiLangSupportInd() != null)
                            && (fmtAttrMapping.getBformatAttr().getMultiLangSupportInd()
                                .intValue() == 1)) {
                            isSnapshotProjection = false;
                            break;
                        }
                    } else {
                        // Outside REST, a multi-language attribute rules out the snapshot only
                        // when the repository keeps no language snapshot.
                        if ((fmtAttrMapping.getBformatAttr().getMultiLangSupportInd() != null)
                            && (fmtAttrMapping.getBformatAttr().getMultiLangSupportInd()
                                .intValue() == 1) && !repoLangSnapshot) {
                            isSnapshotProjection = false;
                            break;
                        }
                    }
                }
            }
        }

        return isSnapshotProjection;
    }

    /**
     * @param savedSet
     * @param bsession
     * @throws Exception
     */
    public boolean areAllSavedSetItemsNewlyCreated(final BsavedSet savedSet, Bsession bsession)
        throws Exception {
        // savedSet must not be null.
        return areAllSavedSetItemsNewlyCreated(savedSet.getSavedSetId(), bsession);
    }

    public boolean areAllSavedSetItemsNewlyCreated(Long savedSetId, Bsession bsession)
        throws Exception {

        CustomHibernateSession chSession = null;
        String infoStr;

        boolean returnValue = false;
        Transaction trx = null;
        try {
            infoStr = "Enter areAllSavedSetItemsNewlyCreated";
            getLogger().log(Level.INFO, infoStr);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();

            returnValue = BmasterRepositoryItem.areAllSavedSetItemsNewlyCreated(savedSetId);

            trx.commit();
        } catch (Exception e) {
            getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            getLogger().severe(e);
            try {
                // trx is still null if the failure happened before beginTransaction. The original
                // exception is always rethrown wrapped in a CatalogException.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            Object[] vargs = new Object[0];
            throw new CatalogException("repositoryData.facade",
                "savedSet.facade.error.getSavedSet", vargs, e, bsession);

        } finally {
            try {
                if (chSession != null) {
                    // A failure while closing is also rethrown as a CatalogException, which
                    // replaces any exception already leaving the try block.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = new Object[0];
                throw new CatalogException("repositoryData.facade",
                    "savedSet.facade.error.getSavedSet", vargs, e, bsession);
            }
        }
        // Exit is logged only on the success path.
        infoStr = "Exit";
        getLogger().log(Level.INFO, infoStr);
        return returnValue;
    }

    /**
     *
     * Return object representation of the sequence number attribute format index 
     */
    public BformatAttr getSeqNumberFormatAttr(BmasterRepository rep) throws Exception {
        BformatAttr fmtAttr = null;
        String infoStr;
        infoStr = new StringBuilder("Enter - rep name: ").append(rep.getName()).toString();
        getLogger().log(Level.FINE, infoStr);

        // rep and its profile must not be null. The sequence number attribute is resolved by
        // profile, so repositories sharing a profile get the same attribute.
        int faID = fmtAttrManager.getFormatAttrIdForSeqNumber(rep.getBprofile().getProfileId());
        fmtAttr = fmtAttrManager.getFormatAttrObj(new Long(faID));
        infoStr = "Exit";
        getLogger().log(Level.FINE, infoStr);
        return fmtAttr;
    }

    /**
     * Builds the query with the outer join strings appended to queryStr and returns
     * the value of the full variant.
     */
    public int getQueryStringWithLinkRelationship(List<String> queryStr,
        MasterRepositoryObject masterRepositoryObj, BuserPreference userPreference,
        String startWhereClause, List<BsavedSet> savedSetList,
        List<BpendingRequest> pendingRequestList, BtextSearchConfig textSearchConfig,
        BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig,
        boolean doSearch, SearchCriteria singleFilter, SortCriteria singleSort,
        HashMap<String, String> textMarkupExactSearchHash, StringBuffer markupSearchStrBuf,
        boolean isSnapshotFetch, Set<Long> dispOwnerLinkSet, Bsession bsession)
        throws Exception {

        List<String> outerJoinQueryStr = new ArrayList<>();
        boolean needDisplayAttrLinkSet = true;
        
        // needDisplayAttrLinkSet is always true here and the final optional argument is null.
        int retValue = getQueryStringWithLinkRelationship(queryStr, outerJoinQueryStr,
            masterRepositoryObj, userPreference, startWhereClause, savedSetList,
            pendingRequestList, textSearchConfig, linkSearchConfig, stateSearchConfig,
            doSearch, singleFilter, singleSort, textMarkupExactSearchHash,
            markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkSet, needDisplayAttrLinkSet, null, bsession);
        // Outer joins are appended after the inner joins, so the caller's list reads inner joins
        // first. The outer list is local to this call and is discarded.
        queryStr.addAll(outerJoinQueryStr);
        return retValue;
    }

    /**
     * Fills the inner and outer join query strings, then appends the outer join strings
     * to innerJoinQueryStr and returns the value of the full variant.
     */
    public int getQueryStringWithLinkRelationship(List<String> innerJoinQueryStr,
        List<String> outerJoinQueryStr, MasterRepositoryObject masterRepositoryObj,
        BuserPreference userPreference, String startWhereClause,
        List<BsavedSet> savedSetList, List<BpendingRequest> pendingRequestList,
        BtextSearchConfig textSearchConfig, BtextSearchConfig linkSearchConfig,
        BtextSearchConfig stateSearchConfig, boolean doSearch, SearchCriteria singleFilter,
        SortCriteria singleSort, HashMap<String, String> textMarkupExactSearchHash,
        StringBuffer markupSearchStrBuf, boolean isSnapshotFetch, Set<Long> dispOwnerLinkSet, Bsession bsession)
        throws Exception {

        boolean needDisplayAttrLinkSet = true;
        // Same defaults as the overload above: needDisplayAttrLinkSet is true and the optional
        // argument is null.
        int retValue = getQueryStringWithLinkRelationship(innerJoinQueryStr, outerJoinQueryStr,
            masterRepositoryObj, userPreference, startWhereClause, savedSetList,
            pendingRequestList, textSearchConfig, linkSearchConfig, stateSearchConfig,
            doSearch, singleFilter, singleSort, textMarkupExactSearchHash,
            markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkSet, needDisplayAttrLinkSet, null, bsession);
        // The caller's outerJoinQueryStr keeps its entries, so after this call the outer joins
        // appear in both lists.
        innerJoinQueryStr.addAll(outerJoinQueryStr);
        return retValue;
    }

}
