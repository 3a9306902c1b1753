package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.StatusCodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Session;

/*
 * Module Name: BaseCatalog.java
 * 
 * Description: Interface class which defines the contract for a catalog class. A 
 * catalog class is the implementation of a specific XML format. 
 */
public interface BaseCatalog {
    /**
     * The default encoding for the catalog (for example, UTF-8).
     *
     * @param encoding
     */
    public void setEncoding(String encoding);

    /**
     * Catalog uses this encoding for the log file writer and falls back to UTF-8 if Java does not
     * support it.
     */
    public String getEncoding();

    /**
     * Determines the locale for a catalog.
     * 
     * @param locale
     */
    public void setLocale(Locale locale);

    public Locale getLocale();

    /**
     * Set the output path for a catalog.
     * 
     * @param outputPath
     */
    public void setOutputPath(String outputPath);

    /**
     * Catalog builds the log file path as this value plus the file name, which is why its setter
     * adds a trailing "/".
     */
    public String getOutputPath();

    /**
     * Sets the log file to be used (defaults to null - log messages not written
     * to file).
     * 
     * @param newValue
     * @throws CatalogException
     */
    public void setLogFile(String newValue, Bsession bsession)
            throws CatalogException;

    /**
     * Sets the log file to be used (defaults to null - log messages not written
     * to file).
     * 
     * @param newValue
     * @param append
     *            if true, then bytes will be written to the end of the file
     *            rather than the beginning
     * @throws CatalogException
     */
    public void setLogFile(String newValue, boolean append, Bsession bsession)
            throws CatalogException;

    /**
     * Returns the name as passed to setLogFile, not the full path. Catalog returns null when no
     * file is set.
     */
    public String getLogFile();

    /**
     * Synchronizes out the master items. Returns true if successful.
     */
    public boolean syncOutMaster(BjobHistory jobHistoryVO, boolean useJobPeriod,
            MasterDetailObject masterDetailObj, ArrayList<Long> productIdList,
            Long contentModelDefId, Bsession bsession) throws CatalogException;

    /**
     * Customer counterpart of syncOutMaster; it takes no product id list.
     */
    public boolean syncOutCustomer(BjobHistory jobHistoryVO,
            boolean useJobPeriod, MasterDetailObject masterDetailObj,
            Long contentModelDefId, Bsession bsession) throws CatalogException;

    /**
     * Validate the master and detail data.
     * 
     * @param jobHistoryVO
     */
    public boolean validateMaster(BjobHistory jobHistoryVO, MasterDetailObject masterDetailObj, Bsession bsession)
            throws CatalogException;

    /**
     * Customer counterpart of validateMaster.
     */
    public boolean validateCustomer(BjobHistory jobHistoryVO, MasterDetailObject masterDetailObj, Bsession bsession)
            throws CatalogException;

    /**
     * BaseCatalogValidator has a method of the same name without the Bsession; this catalog
     * variant is the one that receives the session.
     */
    public boolean validateMultiThreadJob(BjobHistory jobHistoryVO, int maxNumberOfThreads,
            int threadNumber, MasterDetailObject masterDetailObj, String customCode,
            Bsession bsession, boolean useJobPeriod, boolean checkDataChanged,
            boolean checkDuplicates) throws CatalogException;

    /**
     * Catalog does not declare this overload, validateExchangeTemplateJob, the flag-taking
     * validateItem overloads, the two data-type methods or the four-argument
     * determineNewItemState. Every concrete catalog must therefore implement these itself.
     */
    public boolean validateMultiThreadJob(BjobHistory jobHistoryVO, CustomValidationOptions validationOptions,
            MasterDetailObject masterDetailObj, Bsession bsession) throws CatalogException;

    public boolean validateExchangeTemplateJob(BjobHistory jobHistoryVO, BsavedSet bsavedSetObj,
            BimportConfig bimportConfigObj, Bsession bsession) throws CatalogException;

    /**
     * Batch and finalize steps are keyed by job history id. Finalize takes no batch number or item
     * list.
     */
    public boolean validateMultiThreadBatch(Long jobHistoryId, Long batchNumber, ArrayList<Long> itemIdList, Bsession bsession)
            throws CatalogException;

    public boolean validateFinalizeMultiThread(Long jobHistoryId, Bsession bsession)
            throws CatalogException;

    public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObj, Bsession bsession)
            throws CatalogException;

    /**
     * Each validateItem overload adds flags to the one before it, and the last form adds
     * handleAsNew.
     */
    public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObj,
            boolean useJobPeriod, Bsession bsession) throws CatalogException;

    public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObj,
            boolean useJobPeriod, boolean checkDataChanged, boolean checkDuplicates, Bsession bsession)
            throws CatalogException;

    public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObj,
            boolean useJobPeriod, boolean checkDataChanged, boolean checkDuplicates, boolean handleAsNew,
            Bsession bsession) throws CatalogException;

    /**
     * Takes the caller's Hibernate Session along with the Bsession.
     */
    public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObj,
            Bsession bsession, Session session) throws CatalogException;

    /**
     * Returns an ItemSnapshotObj instead of a boolean result.
     */
    public ItemSnapshotObj validateItemDataType(CustomRepositoryItem item, List<BrepositoryFmtAttrMapping> repoFmtAttrMapping,
            Bsession bsession, Session session) throws CatalogException;

    /*
     * Validate the data type of the custom format attr values of an item when
     * format attrs are changed.
     */
    public CustomRepositoryItem validateFormatItemDataType(CustomRepositoryItem item, MasterDetailObject masterDetailObj,
            Bsession bsession) throws CatalogException;

    public BaseCatalogValidator getValidator(MasterDetailObject masterDetailObj, Bsession bsession)
            throws CatalogException;

    /**
     * The four-argument overload adds isStateUserDriven.
     */
    public Long determineNewItemState(Long currentState, ArrayList<ChangedFormatAttrObject> changedFmtAttrObjs, boolean handleAsNew)
            throws CatalogException;

    public Long determineNewItemState(Long currentState, ArrayList<ChangedFormatAttrObject> changedFmtAttrObjs,
            boolean handleAsNew, boolean isStateUserDriven) throws CatalogException;

    public int determineOverallState(CustomRepositoryItem currentItem, BmasterRepository bmasterRepositoryObj);

    public boolean setItemResponse(ArrayList<StatusCodeUtil> serverMessageList, BmasterRepository bmasterRepositoryObj,
            String targetAddress, Bsession bsession) throws CatalogException;

    /**
     * hashFmtAttr is keyed by format attribute id. Catalog's helper looks each one up as "F_" plus
     * the id in the item's value map.
     */
    public void setItemEditableState(CustomRepositoryItem item, BmasterRepository bmasterRepositoryObj,
            Map<Long, BformatAttr> hashFmtAttr);

    public void setStatusStrings(CustomRepositoryItem item, Bsession bsession);

    public ArrayList<String[]> getStateManagementList(boolean treatItemAsNew, Bsession bsession);
}
