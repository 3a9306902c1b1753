package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Writes the publication as several XML outputs (catalog, product, relation, recommendation and up
 * to three price books). Instance fields hold per-run state, so one instance serves one publish at
 * a time.
 */
public class CatalogPublishXmlDemandWare {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogPublishXmlDemandWare.logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
	private Bsession bsession;
	private boolean usePriceBook1 = false;
	private boolean usePriceBook2 = false;
	private boolean usePriceBook3 = false;
	private PubOutput catOutput = null;
	private PubOutput prodOutput = null;
	private PubOutput relOutput = null;
	private PubOutput recommendationOutput = null;
	private PubOutput priceOutput = null;
	private PubOutput mapPriceOutput = null;
	private PubOutput consumerPriceOutput = null;
	private PrintWriter logFileWriter = null;
	private String damAssetUrlPath = null;
	private String variantAttrFNameInDamLink = null;
	HashMap<String, VariantObj> variantObjHash = new HashMap<>();
	private boolean jobAborted = false;

	/**
	 * Output the header element and the image-settings elements
	 */
	private void outputHeaderSection(PubSpecObj pubSpecObj, PubDamInfo damInfo) throws Exception {
		// get the Loader for the user preference if set up
		BmasterRepository loaderRepo = rf_.getMasterRepository("Loader", bsession);
		CustomRepositoryItem item = null;
		if (loaderRepo != null) {
			MasterRepositoryObject loaderRepooObj = rf_.getMasterRepository(loaderRepo.getRepositoryId(), bsession);
			// Only the first item is taken. Whether one exists decides which branch below runs.
			CustomRepositoryItemList itemList = rdf_.getItemList(loaderRepooObj, null, null, null, false, null, null, false, 0, 1, bsession);
			if (itemList != null && itemList.getItems() != null && itemList.getItems().size() != 0) {
				item = (CustomRepositoryItem)itemList.getItems().get(0);
			}
		}
		// The header with image settings is written only when there is no Loader repository or it
		// has no items. When the Loader has an item, the other branch writes nothing to the
		// product file.
		if (item == null || loaderRepo == null) {
			HashMap<String,String> damConfigHash = damInfo.getConfigHash();
			if (damConfigHash != null) {
				damAssetUrlPath = (String)damConfigHash.get("DamAssetURL");
			}
			if (damAssetUrlPath == null || damAssetUrlPath.trim().length() == 0) {
				damAssetUrlPath = "/images";
			}
			if (damAssetUrlPath.endsWith("/") || damAssetUrlPath.endsWith("\\")) {
				damAssetUrlPath = damAssetUrlPath.substring(0, damAssetUrlPath.length()-1);
			}
			// The HTTPS URL defaults to the HTTP URL when no separate value is configured.
			String damAssetUrlPathHttps = damAssetUrlPath;
			if (damConfigHash != null) {
				damAssetUrlPathHttps = (String)damConfigHash.get("HTTPSDamAssetURL");
			}
			if (damAssetUrlPathHttps == null || damAssetUrlPathHttps.trim().length() == 0) {
				damAssetUrlPathHttps = damAssetUrlPath;
			}
			if (damAssetUrlPathHttps.endsWith("/") || damAssetUrlPathHttps.endsWith("\\")) {
				damAssetUrlPathHttps = damAssetUrlPathHttps.substring(0, damAssetUrlPathHttps.length()-1);
			}
			if (damAssetUrlPathHttps.equals(damAssetUrlPath) && damAssetUrlPathHttps.startsWith("http://")) {
				damAssetUrlPathHttps = "https://" + damAssetUrlPathHttps.substring(7);
			}
			writeXmlProd("<header>");
			writeXmlProd("<image-settings>");
			writeXmlProd("<external-location>");
			writeXmlProd("<http-url>" + StringUtils.forXMLElementVal(damAssetUrlPath) + "</http-url>");
			writeXmlProd("<https-url>" + StringUtils.forXMLElementVal(damAssetUrlPathHttps) + "</https-url>");
			writeXmlProd("</external-location>");
			writeXmlProd("<view-types>");
	
			// Get only the image contexts used on the publisher's selected products
			HashSet<String> usedImageContext = getDistinctImageContextListUsed(pubSpecObj.getPublicationContextId());
			Iterator<String> iter = usedImageContext.iterator();
			// HashSet order is unspecified, so view-type order can differ between runs.
			while (iter.hasNext()) {
				String viewType = iter.next();
				writeXmlProd("<view-type>" + viewType + "</view-type>");
			}
	
			writeXmlProd("</view-types>");
			writeXmlProd("</image-settings>");
			writeXmlProd("</header>");
			// Output the line separator for MAC OS format.
			if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
				writeXmlProd("\r");
			} else {
				writeXmlProd("\r\n");
			}
		} else {
			BuserPreference userPref = null;
			List<BuserPreference> userPrefList = upf_.getRepoUserPrefList(loaderRepo.getMasterRepositoryId(), null, bsession);
			if (userPrefList != null && userPrefList.size() != 0) {
				userPref = (BuserPreference)userPrefList.get(0);
			}
			if (userPref != null && userPref.getUserPreferenceId() != null) {
				userPref = upf_.getUserPreference(userPref.getUserPreferenceId(), bsession);
			}
			TreeMap<Long,BuserPrefDisplayAttr> orderedAttr = new TreeMap<Long, BuserPrefDisplayAttr>();
			ArrayList<BaseValueObject> noOrderAttr = new ArrayList<BaseValueObject>();
			// With no user preference the method returns here, and no header is written in this
			// branch.
			if (userPref == null) {
				// the user preference is not set, so we want to get all the format attributes
				HashMap<Long,BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(loaderRepo.getBprofile().getProfileId(), bsession);
				Iterator<BformatAttr> iter = formatAttrHash.values().iterator();
				while (iter.hasNext()) {
					BformatAttr formatAttr = iter.next();
					noOrderAttr.add(formatAttr);
				}
				return;
			}
			Set<BuserPrefDisplayAttr> dispAttrSet = userPref.getBuserPrefDisplayAttrs();
			if (dispAttrSet == null) {
				return;
			}
			Iterator<BuserPrefDisplayAttr> iter = dispAttrSet.iterator();
			while (iter.hasNext()) {
				BuserPrefDisplayAttr dispAttr = iter.next();
				if (dispAttr.getSeqNum() != null) {
					orderedAttr.put(dispAttr.getSeqNum(), dispAttr);
				} else {
					noOrderAttr.add(dispAttr);
				}
			}
		}
	}
	
	/**
	 * Get XML meta data and data, and output them as text
	 */
	public PubRepLinkrelNode publishData(BpubContext pubContext, MasterRepositoryObject rootRepositoryObj, BtextSearchConfig pendingDateTextSearchConfig, Connection conn, Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf, Session session) throws Exception {
		logger.log(Level.INFO, "Enter");
		// Stays 0 if processing throws, which is the value the finally block passes to
		// closeAndZipFile.
		long numProcessed = 0L;
		// The variant map is an instance field, so it is emptied here to keep entries from an
		// earlier run on the same instance out of this one.
		if (variantObjHash != null) {
			variantObjHash.clear();
		}
		Bjob job = publishHistoryVO.getBjob();
		// The job is stored with status 99 before any check, so the early return below for a null
		// context leaves the job recorded in that status.
		job.setStatus(new Long(99));   // initialize the status to 99, trouble
		job.setBatchInd(new Long(0));  // 0 means not batch job
		jobsFacade.storeJob(job,bsession);   // initialize to trouble status so that if something happens at the beginning, ie no configuration is set ...
		
		// Returns before any file is opened or the finally block is entered, so no closing tags
		// are written for this case.
		if (pubContext == null) {
			return(null);
		}
		if (pubSpecObj.getPrintHierarchyId() == null) {
			// set up default taxonomy if it is not set
			try {
				String defaultHierarchyName = env.getConfig("publish.demandware.xml.default.hierarchy", "Fender 2");
				// A blank configured name falls back to the same default as an unset one.
				if (defaultHierarchyName == null || defaultHierarchyName.trim().length() == 0 || defaultHierarchyName.trim().equals(" ")) {
					defaultHierarchyName = "Fender 2";
				}
				BcodeSet defaultHierarchyCS = profilef_.getCodeSet(defaultHierarchyName, bsession);
				if (defaultHierarchyCS != null) {
					pubSpecObj.setPrintHierarchyId(defaultHierarchyCS.getCodeSetId());
				} else {
					// A fixed code set id is used when the named code set is not found or the
					// lookup throws.
					pubSpecObj.setPrintHierarchyId(new Long(10114));   // default taxonomy
				}
			} catch (Exception e) {
				pubSpecObj.setPrintHierarchyId(new Long(10114));   // default taxonomy
			}
		}
		// Attributes with a null value are not exported.
		pubSpecObj.setOutputNullAttrValue(false);
		
		// set up the format attribute for the variation field
		BformatAttr damlinkVariationbfa = fmtAttrManager.getFormatAttrObjByName(damInfo.getLinkRepo().getMasterRepository().getBprofile().getProfileId(), "VariationAttribute");
		// Without a VariationAttribute this field is not assigned and keeps any value from an
		// earlier call. The name is "F_" plus the id, e.g. id 512 gives "F_512".
		if (damlinkVariationbfa != null) {
			variantAttrFNameInDamLink = "F_" + damlinkVariationbfa.getFormatAttrId();
		}
		
		Long jobId = publishHistoryVO.getBjob().getJobId();
		PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
		BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);

		if (pubSpecObj.getPrintHierarchyFmtAttr() != null) {
			HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();
			if (xmlFmtAttrSet == null) {
				xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
				rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
			}
			// Keyed by format attribute id, so adding the same hierarchy attribute again replaces
			// the earlier entry.
			xmlFmtAttrSet.put(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId(), pubSpecObj.getPrintHierarchyFmtAttr());
		}
		BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 2L);
		// taxonomyNodeAttr can still be null after both lookups.
		if (taxonomyNodeAttr == null) { // fall back to the other special function attr
			taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 25L);
		}
		try {
			initXmlFile(pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf, damInfo);

			logger.log(Level.INFO, "Start processing file.");

			numProcessed = publishOutputDataFromSavedSet(pubContext, conn, publication, pubSpecObj, damInfo, pendingDateTextSearchConfig, rootNode, taxonomyNodeAttr, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, session);
			
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
			
			if (jobAborted) {
				// do nothing but follow through for the finally section down below so that the results are written out
			} else if (numProcessed > 0L) {   // execute the custom callout only when items were processed
				doCustomCallout(pubSpecObj, pubContext);				
			}
			// the files are closed in the finally section of this method
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing tags are written on success, abort and exception alike, so partially written
			// outputs still get their end elements.
			writeXmlCat("</catalog>");
			writeXmlProd("</catalog>");
			writeXmlRel("</catalog>");
			writeXmlRecommendation("</catalog>");
			
			// Each price book's closing elements and file close depend on the same flag, so the
			// two stay paired.
			if (usePriceBook1) {
				writeXmlPrice("</price-tables>");
				// Output the line separator for MAC OS format.
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
					writeXmlPrice("\r");
				} else {
					writeXmlPrice("\r\n");
				}
				writeXmlPrice("</pricebook>");
				writeXmlPrice("</pricebooks>");
			}
			if (usePriceBook2) {
				writeXmlMapPrice("</price-tables>");
				// Output the line separator for MAC OS format.
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
					writeXmlMapPrice("\r");
				} else {
					writeXmlMapPrice("\r\n");
				}
				writeXmlMapPrice("</pricebook>");
				writeXmlMapPrice("</pricebooks>");
			}
			if (usePriceBook3) {
				writeXmlConsumerPrice("</price-tables>");
				// Output the line separator for MAC OS format.
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
					writeXmlConsumerPrice("\r");
				} else {
					writeXmlConsumerPrice("\r\n");
				}
				writeXmlConsumerPrice("</pricebook>");
				writeXmlConsumerPrice("</pricebooks>");
			}

			// close and zip catalog file
			try {
				closeAndZipFile(catOutput, numProcessed);
				closeAndZipFile(prodOutput, numProcessed);
				closeAndZipFile(relOutput, numProcessed);
				closeAndZipFile(recommendationOutput, numProcessed);
				if (usePriceBook1) {
					closeAndZipFile(priceOutput, numProcessed);
				}
				if (usePriceBook2) {
					closeAndZipFile(mapPriceOutput, numProcessed);
				}
				if (usePriceBook3) {
					closeAndZipFile(consumerPriceOutput, numProcessed);
				}
			} catch (Exception e1) {
				pubUtil.writeLog(logFileWriter, "Error closing and zipping files" + e1.toString());
				Object [] vargs = new Object[0];
				throw new CatalogException("catalog.publish", "catalog.error.publish", vargs, e1, bsession);
			}
		}
		return(rootNode);
	}

}
