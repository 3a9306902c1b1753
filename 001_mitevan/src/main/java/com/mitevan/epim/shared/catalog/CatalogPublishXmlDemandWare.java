package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Publishes a catalog as DemandWare XML. State built during a run (published ids, image sets,
 * variant maps, resolved "F_" column names) lives in instance fields, so each instance holds the
 * state of one run.
 */
public class CatalogPublishXmlDemandWare {
 
	private ArrayList<Blanguage> languageList = new ArrayList<Blanguage>();

	protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";

	// defined to support international XML file format
	protected Locale locale = Locale.US; // defaults to US

	protected static EnvironmentManager env = EnvironmentManager
			.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getInstance();
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade
			.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
	protected static PropertyFacade propf_ = PropertyFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();

	private Bsession bsession;

	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String,PubRepLinkrelInfoObj> ();
	
	private HashSet<String> outputImageSet = new HashSet<String>();
	private HashSet<String> outputImagePathSet = new HashSet<String>();
	
	private HashMap<String,LinkedHashMap<String,BformatAttr>> dynamicAttrFNameHash = null;
	private HashSet<String> nodeNameFordynamicAttrFNameHash = new HashSet<String>();
	private HashMap<String,LinkedHashMap<String,String>> hierachyNodeProductIdSetHash = new HashMap<String,LinkedHashMap<String,String>>();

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
	
	private final String DEFAULT_STR = "default";
	private final String CAT_Tag = "category";
	private final String CAT_DISP_TAG = "display-name";
	private final String CAT_PARENT_TAG = "parent";
	private final String CAT_POSITION_TAG = "position";
	private final String PRICE_TABLE_TAG = "price-table";
	private final String OUTPUT_VALUE_NULL = "";
	
	private final String includeBrandList = env.getConfig("publish.demandware.xml.brand.list", "Acme,Zenith,Nova Audio");
	private final String SKU_ProductNoAttributeName = env.getConfig("publish.demandware.xml.sku.productNo", "ProductNo");
	private final String SKU_SequenceNumberAttributeName = env.getConfig("publish.demandware.xml.sku.sequenceNumber", "Sequence Number");
	/**
	 * These "F_" column names stay null until setupPubRepLinkrelNodeInXml finds the matching
	 * attribute, and stay null if it is not found.
	 */
	private String skuNumAttrFNameInSKU = null;
	private String prodNumAttrFNameInSKU = null;
	private String sequenceNumberAttrFNameInSKU = null;

	private MasterRepositoryObject PRODUCT_LINK_MASTER_REPO_OBJ = null;
	private final String PRODUCT_LINK_SHORT_NAME = "Product";
	private final String Product_ProductNoAttributeName = env.getConfig("publish.demandware.xml.product.productNo", "productNo");
	private final String Product_BrandAttributeName = env.getConfig("publish.demandware.xml.product.brand", "Brand");
	private String productSnapShotTableName = null;
	private String brandAttrFNameInProduct = null;
	private String prodNumAttrFNameInProduct = null;

	private final String PRICE_LINK_SHORT_NAME = "Price";
	private final String AREA_LINK_SHORT_NAME = "Area";
	private final String AREA_AreaAttributeName = env.getConfig("publish.demandware.xml.area.area", "Area");
	private String areaAttrFNameInArea = null;
		
	private final String UOM_LINK_SHORT_NAME = "UOM";
	
	private final String RELATONSHIP_LINK_SHORT_NAME = "Relationships";
	private String relationshipSnapShotTableName = null;
	private String Relationships_parentProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.parentProductId", "Parent ProductID");
	private String Relationships_relatedProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.relatedProductId", "Related ProductID");
	private String parentProdIDAttrFNameInRelationships = null;
	private String relatedProdIDAttrFNameInRelationships = null;

	private String VARIANT_PROPERTY_NAME = "isVariant";
	private String VARIANT_SEQUENCE_PROPERTY_NAME = "variantSeqeunce";
	private final String DAM_LINK_VARIANT_ATTR_NAME = "VariationAttribute";
	private String variantAttrFNameInDamLink = null;
	HashMap<String,String> variantItemDoNotincludeInAssignment = new HashMap<String,String>();
	LinkedHashMap<Long,BformatAttr> variantFmtAttrIdHash = null;

	HashMap<String,VariantObj> variantObjHash = new HashMap<String,VariantObj>();
	HashMap<String,String> relationshipProdToSingleItemMap = new HashMap<String,String>();
	
	private final String BRAND_LINK_SHORT_NAME = "Brand";
	private final String SERIES_LINK_SHORT_NAME = "Series";
	
	private int LINK_REPO_AREA = 1;
	private int LINK_REPO_PRICE = 2;
	private int LINK_REPO_UOM = 3;
	private int LINK_REPO_RELATIONSHIP = 4;
	private int LINK_REPO_PRODUCT = 5;
	private int LINK_REPO_BRAND = 6;
	private int LINK_REPO_SERIES = 7;

	private boolean jobAborted = false;

	/**
	 * The trailing Z is a literal character, not a zone offset, so the formatter's own time zone
	 * is never converted or marked in the output.
	 */
	private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/**
	 * Never throws. If the language list cannot be loaded, the error is logged and languageList
	 * stays the empty list from its initializer.
	 */
	public CatalogPublishXmlDemandWare(PrintWriter logFileWriter, Bsession bsession) {
		this.bsession = bsession;
		this.logFileWriter = logFileWriter;
		
		// Need to only get languages we support in the xml export
		try {
			String supportedLangList = env.getConfig("publish.demandware.xml.supported.languages", "ALL");
			HashSet<String> supportedLang = null;
			// StringTokenizer splits only on whitespace, so languages must be listed as space
			// separated extensions such as "en fr". A comma separated value would be one token. An
			// empty value or "ALL", in any case, keeps every language.
			if (supportedLangList != null && supportedLangList.length() > 0 && !supportedLangList.equalsIgnoreCase("ALL")) {
				supportedLang = new HashSet<String>();
				StringTokenizer st = new StringTokenizer(supportedLangList);
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					supportedLang.add(str);
				}
			}
			List<Blanguage> langList = AdminFacade.getInstance().getLanguageList(bsession);
			languageList = new ArrayList<Blanguage>();
			for (Blanguage langObj:langList) {
				// Languages with a null extension are always dropped, even when every language is
				// allowed.
				if (langObj != null && langObj.getExtension() != null && (supportedLang == null || supportedLang.contains(langObj.getExtension()))) {
					languageList.add(langObj);
				}
			}
		} catch (CatalogException e) {
			logger.severe("error loading CatalogPublishXmlDemandWare", e);		
		}
	}
	
	/**
	 * Only the category output is returned. It is null until assigned.
	 */
	public PubOutput getPubOutput() {
		return catOutput;
	}

	/**
	 * Returns the format attribute ids flagged as variants in the profile's isVariant property,
	 * mapped to a sort value and ordered through OrderedHashMap.sortByValue. Returns an empty map
	 * when nothing is flagged.
	 */
	private LinkedHashMap<Long,Integer> getVariantFmtAttrIdList(Bprofile profile) throws Exception {

		HashMap<Long,Integer> fmtAttrIdList = new HashMap<Long,Integer>();
		Bproperty prop = propf_.getProperty(VARIANT_PROPERTY_NAME, "Bprofile", profile.getProfileId(), bsession);
		if (prop != null) {
			List<BpropertyValue> valueList = propf_.getPropertyValueList(prop.getPropertyId(), bsession);
			if (valueList != null) {
				Iterator<BpropertyValue> iter = valueList.iterator();
				while(iter.hasNext()) {
					BpropertyValue propValue = iter.next();
					// Only the exact value "1" on a BformatAttr entry marks a variant. Flagged
					// attributes start with the default sort 9999.
					if ("1".equals(propValue.getPropertyValue())) {
						if ("BformatAttr".equals(propValue.getObjectType())) {
							fmtAttrIdList.put(propValue.getObjectId(), new Integer(9999));
						}
					}
				}
				
			}
		}

		// now try to get sort info
		propSort : {
			Bproperty propSort = propf_.getProperty(VARIANT_SEQUENCE_PROPERTY_NAME, "Bprofile", profile.getProfileId(), bsession);
			if (propSort == null) {
				// A missing sequence property or value list skips only the sort step. The flagged
				// attributes are still returned with sort 9999.
				break propSort;
			}
			List<BpropertyValue> valueList = propf_.getPropertyValueList(propSort.getPropertyId(), bsession);
			if (valueList == null) {
				break propSort;
			}
			Iterator<BpropertyValue> iter = valueList.iterator();
			while(iter.hasNext()) {
				BpropertyValue propValue = iter.next();
				if ("BformatAttr".equals(propValue.getObjectType())) {
					Long formatAttrId = propValue.getObjectId();
					// Sequence entries for attributes not flagged as variants are ignored, so they
					// never add an attribute.
					if (fmtAttrIdList.containsKey(formatAttrId)) {
						Integer sort = new Integer(99999);
						// A null or non-numeric sequence value makes new Integer throw. The catch
						// gives 99999, which keeps it apart from flagged attributes with no
						// sequence at all (9999). Sequence "2" gives 2.
						try {
							sort = new Integer(propValue.getPropertyValue());
						} catch (Exception e) {
							sort = new Integer(99999);
						}
						fmtAttrIdList.put(formatAttrId, sort);
					}
				}
			}
		}
		
		LinkedHashMap<Long,Integer> returnMap = OrderedHashMap.<Long,Integer>sortByValue(fmtAttrIdList);
		return returnMap;
	}

	/**
	 * Builds the root node of the publish tree for the root repository, then the linked nodes
	 * below it. Throws when the publication context is not mapped to that repository.
	 */
	private PubRepLinkrelNode setupPubRepLinkrelNodeInXml(BpubContext pubContext,
			MasterDetailObject rootRepositoryObj, PubSpecObj pubSpecObj, Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {

		BmasterRepository mainMasterRepository = rootRepositoryObj.getMasterRepository();
						
		HashMap<Long,ArrayList<BsavedSet>> savedSetHash = new HashMap<Long,ArrayList<BsavedSet>>();
		pubUtil.setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
		// find the pubContextRepo
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		BpubContextMapRep pubContextMapRep = null;
		boolean found = false;
		while (iter.hasNext()) {
			pubContextMapRep = iter.next();
			// Ids are compared as int values rather than as Long references, which could differ
			// for equal ids.
			if (pubContextMapRep.getBmasterRepository().getRepositoryId().intValue()==mainMasterRepository.getRepositoryId().intValue()) {
				found=true;
				break;
			}
		}
		if (!found) { // did not find the repository in pubContext
			throw new Exception("Publication context " + pubContext.getName() + " is not mapped to repository " + mainMasterRepository.getName());
		}
		else {
			if (pubContextMapRep != null) {

				logger.log(Level.INFO, "get child repo of the relationships ");
				Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
				// Each link relationship is fetched again and set back on its link, so the tree
				// built below uses the fetched objects.
				while (linkIter.hasNext()) {
					BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
					BlinkRelationship linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
					pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
				}
				
				// This synthetic link, short name "this", stands for the root repository itself.
				// It copies the format attribute, uuid and dynamic attribute settings of the map
				// rep.
				BpubCmRepLinkrel mainCmRepLinkrel = new BpubCmRepLinkrel();
				mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
				mainCmRepLinkrel.setShortName("this");
				mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
				mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
				
				mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep.getDynControlAttrList());
				mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());
				
				// given contextMapRepo, create the root node in the pubLinkRepoNode tree
				HashMap<Long,Long> linkTokenHash = new HashMap<Long,Long>();
				PubRepLinkrelNode rootNode = pubUtil.createNewPubRepLinkrelNode(mainCmRepLinkrel,
						rootRepositoryObj, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo,
						linkTokenHash, bsession, logFileWriter);

				// find sku number, product number and sequence number attribute facades in the Item repository
				BformatAttr bfa = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 6L);
				if (bfa != null) {
					// The column name is "F_" plus the format attribute id, so id 123 gives
					// "F_123".
					skuNumAttrFNameInSKU = new StringBuilder("F_").append(bfa.getFormatAttrId()).toString(); 
				} 
				bfa = fmtAttrManager.getFormatAttrObjByName(rootRepositoryObj.getMasterRepository().getBprofile().getProfileId(),SKU_ProductNoAttributeName);
				if (bfa != null) {
					prodNumAttrFNameInSKU = new StringBuilder("F_").append(bfa.getFormatAttrId()).toString(); 
				}
				bfa = fmtAttrManager.getFormatAttrObjByName(rootRepositoryObj.getMasterRepository().getBprofile().getProfileId(), SKU_SequenceNumberAttributeName);
				if (bfa != null) {
					sequenceNumberAttrFNameInSKU = new StringBuilder("F_").append(bfa.getFormatAttrId()).toString(); 
				}
	
				// format attrs used to map skus into demandware variations
				LinkedHashMap<Long,Integer> variantFmtAttrIdList = getVariantFmtAttrIdList(rootRepositoryObj.getMasterRepository().getBprofile());
				// With no variant attributes, variantFmtAttrIdHash stays null. Otherwise it keeps
				// the sort order of the list, even when an attribute lookup returns null.
				if (!(variantFmtAttrIdList == null || variantFmtAttrIdList.size() == 0)) {
					variantFmtAttrIdHash = new LinkedHashMap<Long,BformatAttr>();
					for (Map.Entry<Long,Integer> entry : variantFmtAttrIdList.entrySet()) {
						Long fmtAttrId = entry.getKey();
						bfa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
						variantFmtAttrIdHash.put(fmtAttrId, bfa);				
					}					
				}
				
				// add the pkey format attrs to the published attr hash
				MasterRepositoryObject repoObj = rootNode.getLinkedRepoInMap();
				if (repoObj != null) {
					HashMap<Long,BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
					if (pkFmtAttrMap != null) {
						Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
						while (fmtIter.hasNext()) {
							BformatAttr fmtAttr =  fmtIter.next();
							HashMap<Long,BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();
							if (xmlFmtAttrSet == null) {
								xmlFmtAttrSet = new HashMap<Long,BformatAttr>();
								rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
							}
							xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
						} 
					}
				}
				
				
				// iterate through savedSet hash and collect the temporary saved set ids
				Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
				while (iter2.hasNext()) {
					ArrayList<BsavedSet> savedSetList = iter2.next();
					if (savedSetList != null) {
						Iterator<BsavedSet> sIter = savedSetList.iterator();
						while (sIter.hasNext()) {
							BsavedSet savedSet = sIter.next();
							// handle temp set
							if ((savedSet.getTemporaryInd() != null) &&
									savedSet.getTemporaryInd().intValue()==1) {
								rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
							}
						}
					}
				}
				
				// setup rep_link info hash
				pubUtil.setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);

				// Done after the primary key step, because it replaces the repository the node was
				// created with.
				rootNode.setLinkedRepoInMap(rootRepositoryObj);

				// recursively construct the rest of the nodes in the tree
				Set<BpubCmRepLinkrel> linkRelLeft = buildLinkRelTree(rootNode, pubContextMapRep.getBpubCmRepLinkrels(),
						pubContext, rootRepositoryObj, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, linkTokenHash, session);
				// Links the tree did not use are only logged as a comma separated list. They do
				// not fail the publish.
				if (linkRelLeft != null && linkRelLeft.size()!= 0){
					String links = null;
					Iterator<BpubCmRepLinkrel> linkLeftIter = linkRelLeft.iterator();
					while (linkLeftIter.hasNext()) {
						BpubCmRepLinkrel pubCmRepLinkrel = linkLeftIter.next();
						if (links == null){
							links = pubCmRepLinkrel.getShortName();									
						}else {
							links = links + "," + pubCmRepLinkrel.getShortName();
						}
					}
					pubUtil.writeLog(logFileWriter, "Wanning: Links not used in mapping: " + links);
					logger.log(Level.INFO, "Wanning: Links not used in mapping: " + links);							
				}
				
			logger.log(Level.INFO, "set RepLinkrelInfoObj in the hash");

				return rootNode;
			}
		}
		return null;
	}

}
