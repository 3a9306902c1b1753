package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.StringMaxLengthComparator;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.collection.internal.PersistentSet;

/**
 * Repository Facade
 * 
 */
public class RepositoryFacade extends BaseFacade {
    private SessionFactory factory;

    DsnFacade dsnFacade = DsnFacade.getInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    // Expression Map
    //
    private Hashtable<String, String> expressionMap = null;

    private ArrayList<String> extendedAttrList = new ArrayList<String>();

    /**
     * Maps a viewColId to the sequence parsed from its extended value.
     */
    private Hashtable<Long, Long> extendedViewColSequenceMap = new Hashtable<Long, Long>();

    /**
     * The last logical key that appeared more than once while the map was built.
     */
    private String extendedValueKey = null;

    /**
     * update attr default and other values for RepoFmtAttrMappings
     * 
     * @param masterRepositoryId
     *            id of the repository whose RepositoryFmtAttrMappings are to be updated
     * @param repoFmtAttrMappingAttrDefaultHashMap
     *            list of BrepositoryFmtAttrMapping objects with attr default set
     * @return jobId
     * @throws CatalogException
     */
    public Long updateRepositoryFmtAttrMappingAttrDefault(Long masterRepositoryId, HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingAttrDefaultHashMap, boolean doSnapshotJob, Bsession bsession) throws CatalogException {
        // The map is keyed by formatAttrId, not by mapping id. Mappings of this repository with no
        // entry in it are left untouched. Returns null unless a snapshot job is submitted.
        getLogger().finest("Enter - masterRepository: id = " + masterRepositoryId);
        Long jobId = null;
        // An empty or null map returns null before the repository id is even checked.
        if (repoFmtAttrMappingAttrDefaultHashMap == null || repoFmtAttrMappingAttrDefaultHashMap.size() <= 0) {
            getLogger().finest("No update due to repoFmtAttrMappingAttrDefaultHashMap is empty ");
            return jobId;
        }
        // Zero is accepted. Only null and negative ids are rejected here.
        if (masterRepositoryId == null || masterRepositoryId < 0) {
            throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.invalidRepoId", new Object[] {}, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            // connection
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            st = conn.prepareStatement("select attr_id from b_format_attr where format_attr_id=?");
            // Begin transaction
            //
            trx = session.beginTransaction();

            // Get BmasterRepository w/ with only masterRepositoryId set
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
            searchCriteriaList.add(mySearchCriteria);
            // Only the id is selected. The query serves just to confirm that exactly one
            // repository matches.
            List<BmasterRepository> repoList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BmasterRepository(), new StringBuffer("select obj.masterRepositoryId "), searchCriteriaList, new ArrayList<>());

            // Verify that we only have one result
            //
            if (repoList == null || repoList.size() <= 0) {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.foundNoRepo", new Object[] { masterRepositoryId }, bsession);
            }
            if (repoList.size() > 1) {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.foundMoreThanOneRepo", new Object[] { masterRepositoryId.toString() }, bsession);
            }

            // Put back masterRepositoryId and includeSnapshotKvInd
            //
            BmasterRepository masterRepository = new BmasterRepository();
            // This detached instance carries only the id and the two snapshot indicators. It is
            // used for the permission check, as the parent of every updated mapping, and by the
            // snapshot job.
            masterRepository.setMasterRepositoryId(masterRepositoryId);
            Long includeSnapshotKvInd = null;
            MasterRepositoryObject mro = getMasterRepository(masterRepositoryId, bsession);
            includeSnapshotKvInd = mro.getMasterRepository().getIncludeSnapshotKvInd();
            Long snapshotLangInd = null;
            snapshotLangInd = mro.getMasterRepository().getSnapshotLangInd();
            masterRepository.setIncludeSnapshotKvInd(includeSnapshotKvInd);
            masterRepository.setSnapshotLangInd(snapshotLangInd);

            // The permission check runs before any mapping is touched. Without edit rights a
            // CatalogException is thrown and the transaction is rolled back.
            Integer permission = DataAccessHelper.operationForUser(session, bsession.getBuser(), masterRepository);
            masterRepository.setPermittedOperation(permission);
            if (masterRepository.canEdit() == false) {
                throw new CatalogException("repository.facade", "facade.privilege.error", new Object[] { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession) }, bsession);
            }

            // Get RepositoryFmtAttrMapping
            searchCriteriaList = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
            searchCriteriaList.add(mySearchCriteria);
            StringBuffer selectSqlBuf = new StringBuffer("select ");
            selectSqlBuf.append("obj.").append("repositoryFmtAttrMapping");
            selectSqlBuf.append(", ");
            selectSqlBuf.append("obj.").append("bformatAttr").append(".").append("formatAttrId");
            selectSqlBuf.append(", ");
            selectSqlBuf.append("obj.").append("searchableInd").append(" ");
            List<?> repoFmtAttrMappingInfoList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BrepositoryFmtAttrMapping(), selectSqlBuf, searchCriteriaList, new ArrayList<>());

            if (repoFmtAttrMappingInfoList == null || repoFmtAttrMappingInfoList.size() < 0) {
                return jobId; // there's no need to process if there's no
                // mappings from the search results
            }
            // Use clear() to reduce caching to memory
            
            session.clear();
            
            Object[] objs = null;
            Iterator<?> iterator = repoFmtAttrMappingInfoList.iterator();
            BrepositoryFmtAttrMapping repositoryFmtAttrMapping = null;
            BrepositoryFmtAttrMapping mapping = null;
            Long mappingId = null;
            Long fmtAttrId = null;

            ArrayList<BformatAttr> relationColumnFormatAttrList = new ArrayList<BformatAttr>();

            // Re-Map the RepositoryFmtAttrMapping based on the searchable
            // indicator
            //
            while (iterator.hasNext()) {
                // Each row holds mapping id, formatAttrId and searchableInd, in the order of the
                // select built above.
                objs = (Object[]) iterator.next();
                mappingId = (Long) objs[0];
                fmtAttrId = (Long) objs[1];

                // Get the updated mapping from the passed-in map
                mapping = repoFmtAttrMappingAttrDefaultHashMap.get(fmtAttrId);
                if (mapping == null) {
                    // this mapping is not in the passed-in map, skip the current
                    // loop
                    continue;
                }

                // Fresh instances are updated by id. The earlier session.clear() keeps them from
                // clashing with an instance of the same id already held by the session, which
                // Hibernate rejects.
                repositoryFmtAttrMapping = new BrepositoryFmtAttrMapping();
                repositoryFmtAttrMapping.setRepositoryFmtAttrMapping(mappingId);
                repositoryFmtAttrMapping.setBmasterRepository(masterRepository);

                repositoryFmtAttrMapping.setBformatAttr(new BformatAttr());
                repositoryFmtAttrMapping.getBformatAttr().setFormatAttrId(fmtAttrId);
                // The attr id is looked up per mapping through JDBC. When no row is found, the
                // BformatAttr is left without a Battr.
                st.setLong(1, fmtAttrId);

                rs = st.executeQuery();
                if (rs.next()) {
                    long attrIdValue = rs.getLong(1);
                    Battr ba = new Battr();
                    ba.setAttrId(new Long(attrIdValue));
                    repositoryFmtAttrMapping.getBformatAttr().setBattr(ba);
                    rs.close();
                }

                // The caller's BformatAttr objects for searchable mappings become the relation
                // columns of the snapshot.
                if (mapping.getSearchableInd() != null && mapping.getSearchableInd() == 1) {
                    relationColumnFormatAttrList.add(mapping.getBformatAttr());
                }

                // Every field below is overwritten from the caller's mapping, nulls included.
                repositoryFmtAttrMapping.setSearchableInd(mapping.getSearchableInd());
                repositoryFmtAttrMapping.setCreateIndexInd(mapping.getCreateIndexInd());
                repositoryFmtAttrMapping.setDrillDownInd(mapping.getDrillDownInd());
                repositoryFmtAttrMapping.setAttrDefault(mapping.getAttrDefault());
                repositoryFmtAttrMapping.setDefaultOverrideInd(mapping.getDefaultOverrideInd());
                repositoryFmtAttrMapping.setSummaryInfoInd(mapping.getSummaryInfoInd());
                repositoryFmtAttrMapping.setCalculationInd(mapping.getCalculationInd());
                repositoryFmtAttrMapping.setCalculationJsp(mapping.getCalculationJsp());
                repositoryFmtAttrMapping.setCalculationButtonLabel(mapping.getCalculationButtonLabel());
                session.update(repositoryFmtAttrMapping);
            }
            if (doSnapshotJob) {
                // submit storeSnapshotTable job
                //
                DataAccessHelper.commitHibernateTrx(trx);
                relationColumnFormatAttrList = ensureAllSnapshotCols(masterRepositoryId, relationColumnFormatAttrList, bsession);
                jobId = storeSnapshotTable(bsession, masterRepository, relationColumnFormatAttrList);
            }
            // Commit Transaction
            //
            DataAccessHelper.commitHibernateTrx(trx);

            // Remove object from cache
            //
            DataCacheManager.removeMasterRepositoryObject(masterRepositoryId, bsession);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                // A rollback failure is only logged, so the original exception is the one that
                // reaches the caller.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // A CatalogException passes through unchanged. Any other exception is wrapped as
            // updateError.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        } finally {
            // Each close is guarded on its own, so one failure does not skip the rest.
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ee) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ee) {
                    }
                }
                if (customConnection != null) {
                    try {
                        customConnection.closeIfLocal();
                    } catch (Exception ee) {
                    }
                }
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return jobId;
    }

    /**
     * ensures that all attributes marked as searchable are in the
     * relationColumnFormatAttrList passed in or else we have
     * an incorrect snapshot
     * 
     * @param repoId
     *            repoId
     * @param relationColumnFormatAttrList
     *            List<BformatAttr>
     * @param bsession
     *            bsession
     * @return relationColumnFormatAttrList
     *         List<BformatAttr>
     * @throws Exception
     *             exception
     */
    private ArrayList<BformatAttr> ensureAllSnapshotCols(Long repoId, ArrayList<BformatAttr> relationColumnFormatAttrList, Bsession bsession) throws Exception {
        // The caller's list is extended in place and returned, not copied. Searchable mappings of
        // the repository whose formatAttrId is not already in it are appended through
        // fmtAttrManager.
        ArrayList<BformatAttr> retList = relationColumnFormatAttrList;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            HashMap<Long, BformatAttr> faMap = new HashMap<Long, BformatAttr>();
            Iterator<BformatAttr> iter = relationColumnFormatAttrList.iterator();
            while (iter.hasNext()) {
                BformatAttr fa = iter.next();
                faMap.put(fa.getFormatAttrId(), fa);
            }
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            st = conn.prepareStatement("select format_attr_id from b_repository_fmt_attr_mapping where master_repository_id=? and searchable_ind=1");
            st.setLong(1, repoId);
            rs = st.executeQuery();
            while (rs.next()) {
                Long fmtAttrId = rs.getLong(1);
                // Ids already present keep the caller's BformatAttr objects.
                if (!faMap.containsKey(fmtAttrId)) {
                    BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
                    retList.add(fa);
                }
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        } finally {
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ee) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ee) {
                    }
                }
                if (customConnection != null) {
                    try {
                        customConnection.closeIfLocal();
                    } catch (Exception ee) {
                    }
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return retList;
    }

    /**
     * Translates expressions with physical table and column names
     * 
     * @param bpltRmtTableList
     *            list of bpltRmtTable objects
     * @param expressionString
     *            expression string to be replaced
     * @return translated expression string
     * @throws Exception
     *             the exception
     */
    private String translateExpression(List<BpltRmtTable> bpltRmtTableList, String expressionString, boolean isExtendedRepoAttrValue, Long viewColId, Bsession bsession) throws Exception {
        getLogger().log(Level.INFO, "Enter - expressionString: " + expressionString);

        // The map is built only on the first call and then kept on this instance. Later calls
        // reuse it and ignore the table list they are given.
        if (expressionMap == null) {
            expressionMap = new Hashtable<String, String>();
            String firstValue = null;
            Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
            while (pltRmtTableIterator.hasNext()) {
                BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
                Iterator<BpltRmtTableColumn> pltRmtTableColummIterator = null;
                // An uninitialized Hibernate collection is not iterated. The columns are loaded
                // through dsnFacade instead, so no lazy load is triggered.
                if (pltRmtTable.getBpltRmtTableColumns() instanceof PersistentSet && !((PersistentSet) pltRmtTable.getBpltRmtTableColumns()).wasInitialized()) {

                    List<BpltRmtTableColumn> pltRmtTableColumnList = dsnFacade.getDsnSourceColumnList(pltRmtTable.getPltRmtTableId(), bsession);
                    if (pltRmtTableColumnList != null) {
                        pltRmtTableColummIterator = pltRmtTableColumnList.iterator();
                    }
                } else {
                    Set<BpltRmtTableColumn> pltRmtTableColumnSet = pltRmtTable.getBpltRmtTableColumns();
                    if (pltRmtTableColumnSet != null) {
                        pltRmtTableColummIterator = pltRmtTableColumnSet.iterator();
                    }
                }

                // A table without columns contributes no keys.
                if (pltRmtTableColummIterator == null) {
                    continue;
                }
                while (pltRmtTableColummIterator.hasNext()) {
                    BpltRmtTableColumn pltRmtTableColumn = pltRmtTableColummIterator.next();

                    // Keys are logical names (fqname.column) and values are the physical
                    // table.column.
                    String key = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getName();
                    String value = pltRmtTable.getPhysicalName() + "." + pltRmtTableColumn.getPhysicalName();
                    String existingValue = expressionMap.get(key);
                    if (existingValue == null) {
                        expressionMap.put(key, value);
                    } else {
                        // A logical name seen again keeps its first physical value in the map, and
                        // each later value is queued in extendedAttrList. Only the last repeated
                        // key is remembered. Example: "T.C" with physical values A, B and C gives
                        // the map entry T.C to A and the list [B, C]. After the first value is
                        // appended below, the list is [B, C, A].
                        this.extendedValueKey = key;
                        firstValue = expressionMap.get(key);
                        extendedAttrList.add(value);
                    }
                }
            }

            // Add NO_MAPPING default
            expressionMap.put("NO_MAPPING", "NULL");

            // On the first call with isExtendedRepoAttrValue set, the repeated key is removed from
            // the map, so the general pass cannot replace it with the first value.
            if (extendedAttrList != null && extendedAttrList.size() > 0) {
                if (isExtendedRepoAttrValue) {
                    expressionMap.remove(this.extendedValueKey);
                }
                extendedAttrList.add(firstValue);
            }
        }

        // Translate expression
        if (expressionString != null) {
            // if this expression is for the extended value and there is a value
            // in
            // the extention key, just replace the value
            boolean done = false;
            // Each extended call consumes the head of the queue, so successive calls get B, then
            // C, then A. Once the queue is empty, the general map translation is used.
            if (isExtendedRepoAttrValue && extendedAttrList != null && extendedAttrList.size() > 0) {
                done = true;
                String extendedAttrValue = extendedAttrList.get(0);
                expressionString = StringUtils.replace(expressionString, this.extendedValueKey, extendedAttrValue);
                extendedAttrList.remove(0);
                // The sequence is recorded per view column. Nothing is stored when none can be
                // parsed.
                Long extendedAttrSeq = getSequenceFromExtendedAttr(extendedAttrValue);
                if (extendedAttrSeq != null) {
                    extendedViewColSequenceMap.put(viewColId, extendedAttrSeq);
                }
            }
            if (!done) {
                // Order Key Map by Key value length and replace backwards
                // This is mostly for expressions with FormatAttrs, so we don't
                // accidently let KEY1 get replaced before KEY11 or KEYN
                //
                Set<String> orderedKeySet = new TreeSet<String>(new StringMaxLengthComparator());
                Set<String> keySet = expressionMap.keySet();
                orderedKeySet.addAll(keySet);
                Iterator<String> keyIterator = orderedKeySet.iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    expressionString = StringUtils.replace(expressionString, key, expressionMap.get(key));
                }
            }

        } else {
            // A null expression becomes "NULL", the same text NO_MAPPING maps to.
            expressionString = "NULL";
        }
        getLogger().log(Level.INFO, "Exit");
        return expressionString;
    }

    /**
     * Example: "t.c_a_b_12)" has three underscores and yields 12, while "t.c_a_12)" has only two
     * and yields null. A null value or a non-numeric slice also yields null, because parse errors
     * are swallowed.
     */
    private static Long getSequenceFromExtendedAttr(String value) {
        Long returnValue = null;
        try {
            // the sequence lies between the last underscore and the final character
            int count = countUnderscores(value);
            if (count > 2) {
                int lastUnderscorePos = value.lastIndexOf("_");
                int valueEnd = value.length() - 1;
                String num = value.substring(lastUnderscorePos + 1, valueEnd);
                returnValue = new Long(num);
            }
        } catch (Exception e) {

        }
        return returnValue;
    }

    /**
     * A null or empty value counts as zero underscores.
     */
    private static int countUnderscores(String value) {
        int num = 0;
        if (value == null || value.length() == 0) {
            return num;
        }
        for (int index = 0; index < value.length(); index++) {
            char chr = value.charAt(index);
            Character c = new Character(chr);
            if (c.toString().equals("_")) {
                num++;
            }
        }
        return num;
    }
}
