/*
 * Builds a set of catalog-import XML files from repository items. The outputs are a category file,
 * a product file, a category-assignment file, a recommendation file and up to three price-book
 * files; each file is gzipped after it is closed. publishData drives one run: it opens the writers
 * and headers through initXmlFile, then selects and brand-filters the root (SKU) items with SQL on
 * snapshot tables. For each item it loads the linked data into repLinkRelInfoHash and walks the
 * link-node tree in outputItemData, collecting values into ProductElement objects before writing
 * them. Products are grouped by product number in variantObjHash, and products with several SKUs
 * are written afterwards as master products with variations, followed by the category tree and the
 * category assignments. Column names, snapshot table names and the shared hashes are instance
 * fields set while the link tree is built and while items are processed; only variantObjHash is
 * cleared at the start of publishData.
 */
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
import com.mitevan.epim.shared.util.EPIMConstants;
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
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.model.Bpublication;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.util.TreeMap;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import java.util.Calendar;
import java.util.LinkedHashSet;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import org.json.JSONObject;
import org.json.XML;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.util.DateUtility;
import com.google.gson.Gson;
import java.util.Date;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import java.util.Vector;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.File;
import java.util.LinkedList;

/**
 * Holds the state of a publish run: the seven PubOutput targets, the F_ column names and snapshot
 * table names that are spliced into SQL, and the per-product VariantObj map that links SKUs to
 * their master product. The private inner classes ProductElement, VariantObj, VaraintValueObj and
 * VaraintValImg hold the values collected between reading items and writing XML.
 */
public class CatalogPublishXmlDemandWare {
 
	/**
	 * Languages whose extension passes the supported-languages filter. The constructor fills this
	 * list, and it is used to look up per-language values stored under keys such as F_<id>_<ext>
	 * and to skip the default language when translations are mapped.
	 */
	private ArrayList<Blanguage> languageList = new ArrayList<Blanguage>();

	protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";

	// defined to support international XML file format
	protected Locale locale = Locale.US; // defaults to US

	/**
	 * Shared singleton facades and helpers. They are static, so every instance of this class uses
	 * the same objects.
	 */
	protected static EnvironmentManager env = EnvironmentManager
			.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = CatalogPublishXmlDemandWare.logManager.getLogger("com.mitevan.epim.io");
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getInstance();
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade
			.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	/** Facade for accessing persistence methods */
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
	protected static PropertyFacade propf_ = PropertyFacade.getInstance();
	/**
	 * A single PubUtil shared statically by all instances. In this class it does the logging,
	 * link-node creation, saved-set and link-info setup, image copying, publication-detail storage
	 * and output closing.
	 */
	protected static PubUtil pubUtil = new PubUtil();
	/**
	 * Per-job settings keyed by job id. publishData takes the root node, the converted user
	 * preference and the link-id to short-name map from here.
	 */
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();

	private Bsession bsession;

	//collect each repository item id that is accessed during XML generation
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	/**
	 * Keyed by link short name. Each entry holds the item and image info loaded for that link.
	 * pubUtil.setRepLinkrelInfoObj fills it during tree building; outputItemData,
	 * filteredNodeHasItem and the image methods read it for each item.
	 */
	private HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String,PubRepLinkrelInfoObj>();
	
	/**
	 * Passed with every call to pubUtil.copyImageFile. Together with outputImagePathSet, it
	 * accumulates the image names and paths already handled during the whole run.
	 */
	private HashSet<String> outputImageSet = new HashSet<String>();
	private HashSet<String> outputImagePathSet = new HashSet<String>();
	
	/**
	 * Built lazily. It maps the value of a dynamic control attribute to the ordered format
	 * attributes that apply for that value. outputXmlItemData merges new node definitions into it,
	 * once per node short name.
	 */
	private HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
	/**
	 * Short names of nodes whose dynamic attribute definitions have already been merged into
	 * dynamicAttrFNameHash, so that each node's definitions are fetched only once per instance.
	 */
	private HashSet<String> nodeNameFordynamicAttrFNameHash = new HashSet<String>();
	/**
	 * Category code -> (product id -> product number). It is filled for main SKUs and for
	 * multi-SKU master products, and outputHierachyAndSkuNum writes one category-assignment
	 * element per inner entry.
	 */
	private HashMap<String,LinkedHashMap<String,String>> hierachyNodeProductIdSetHash = new HashMap<String,LinkedHashMap<String,String>>();

	/**
	 * Set by the use.pricebook.N config values in initXmlFile. Each flag also gates every write,
	 * flush and close of the matching price output, so a disabled book never touches its null
	 * PubOutput.
	 */
	private boolean usePriceBook1 = false;
	private boolean usePriceBook2 = false;
	private boolean usePriceBook3 = false;
	
	/**
	 * One target per output file. Each target holds either a file writer (job runs) or an
	 * in-memory buffer; in non-job runs only prodOutput gets a buffer.
	 */
	private PubOutput catOutput = null;
	private PubOutput prodOutput = null;
	private PubOutput relOutput = null;
	private PubOutput recommendationOutput = null;
	private PubOutput priceOutput = null;
	private PubOutput mapPriceOutput = null;
	private PubOutput consumerPriceOutput = null;
	
	/**
	 * Job log that pubUtil.writeLog writes to. The caller supplies it and this class never closes
	 * it.
	 */
	private PrintWriter logFileWriter = null;

	/**
	 * Base URL for image and document paths. It is set by outputHeaderSection only when no Loader
	 * item exists, and printDocList prefixes it to document paths.
	 */
	private String damAssetUrlPath = null;
	
	private final String DEFAULT_STR = "default";
	private final String CAT_Tag = "category";
	private final String CAT_DISP_TAG = "display-name";
	private final String CAT_PARENT_TAG = "parent";
	private final String CAT_POSITION_TAG = "position";
	private final String PRICE_TABLE_TAG = "price-table";
	private final String OUTPUT_VALUE_NULL = "";
	
	// comma separated brand list used to filter products; "ALL" disables the filter
	private final String includeBrandList = env.getConfig("publish.demandware.xml.brand.list",
			"Fender,Squier,Groove Tubes");
	/**
	 * Names of SKU attributes in the root profile. Their F_ columns are resolved by name in
	 * setupPubRepLinkrelNodeInXml.
	 */
	private final String SKU_ProductNoAttributeName = env.getConfig("publish.demandware.xml.sku.productNo", "ProductNo");
	private final String SKU_SequenceNumberAttributeName = env.getConfig("publish.demandware.xml.sku.sequenceNumber", "Sequence Number");
	/**
	 * F_<formatAttrId> column names in the root (SKU) repository. They are spliced directly into
	 * the SQL of addRelatedItemsAndFilterBrand, getItemCountForEachProd and the hierarchy queries,
	 * and are also used as keys into item maps.
	 */
	private String skuNumAttrFNameInSKU = null;
	private String prodNumAttrFNameInSKU = null;
	private String sequenceNumberAttrFNameInSKU = null;

	/**
	 * Repository reached through the link whose short name is Product. addNodeToTreeUsingUuid sets
	 * it, and both hierarchy methods use it for the view check and for the taxonomy table names.
	 */
	private MasterRepositoryObject PRODUCT_LINK_MASTER_REPO_OBJ = null;
	private final String PRODUCT_LINK_SHORT_NAME = "Product";
	private final String Product_ProductNoAttributeName = env.getConfig("publish.demandware.xml.product.productNo","productNo");
	private final String Product_BrandAttributeName = env.getConfig("publish.demandware.xml.product.brand", "Brand");
	/**
	 * Snapshot table and columns of the Product repository, resolved when the Product link node is
	 * created and joined on in the SQL queries.
	 */
	private String productSnapShotTableName=null;
	private String brandAttrFNameInProduct = null;
	private String prodNumAttrFNameInProduct = null;

	private final String PRICE_LINK_SHORT_NAME = "Price";
	private final String AREA_LINK_SHORT_NAME = "Area";
	private final String AREA_AreaAttributeName = env.getConfig("publish.demandware.xml.area.area", "Area");
	/**
	 * Column of the Area attribute in the Area repository. outputXmlItemData compares its value
	 * with US_CONSUMER.
	 */
	private String areaAttrFNameInArea=null;
		
	private final String UOM_LINK_SHORT_NAME = "UOM";
	
	private final String RELATONSHIP_LINK_SHORT_NAME = "Relationships";
	/**
	 * Snapshot table of the Relationships repository and its parent and related product-number
	 * columns. They are resolved when the Relationships node is created and used to find related
	 * products in SQL.
	 */
	private String relationshipSnapShotTableName = null;
	private String Relationships_parentProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.parentProductId", "Parent ProductID");
	private String Relationships_relatedProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.relatedProductId", "Related ProductID");
	private String parentProdIDAttrFNameInRelationships=null;
	private String relatedProdIDAttrFNameInRelationships = null;

	/**
	 * Property names read on the root profile. A format attribute whose first property value is
	 * '1' is a variant attribute, and the second property gives its sort order.
	 */
	private String VARIANT_PROPERTY_NAME = "isVariant";
	private String VARIANT_SEQUENCE_PROPERTY_NAME = "variantSeqeunce";
	private final String DAM_LINK_VARIANT_ATTR_NAME = "VariationAttribute";
	/**
	 * F_ column of the DAM link attribute VariationAttribute. When it is set, an image's value for
	 * this attribute can become the image's variant key.
	 */
	private String variantAttrFNameInDamLink = null;
	/**
	 * SKU id -> 'product-<productNo>' for each SKU written as a variant of a master product.
	 * outputVariantProducts fills it.
	 */
	HashMap<String,String> variantItemDoNotincludeInAssignment = new HashMap<String,String>();
	/**
	 * Variant format attributes in sort order, keyed by format attribute id. It stays null when
	 * the profile flags none.
	 */
	LinkedHashMap<Long, BformatAttr> variantFmtAttrIdHash = null;

	/**
	 * Product number -> VariantObj. getItemCountForEachProd creates the entries with the SKU count
	 * of each product, and item processing then fills them with variant ids, values and
	 * product-level data.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();
	/**
	 * Related product number -> its only SKU number, kept for related products that have exactly
	 * one SKU. outputSkuData uses it as the recommendation target.
	 */
	HashMap<String, String> relationshipProdToSingleItemMap = new HashMap<String, String>();
	
	private final String BRAND_LINK_SHORT_NAME = "Brand";
	private final String SERIES_LINK_SHORT_NAME = "Series";
	
	/**
	 * Node types stored with setCustomeNodeType according to the link short name, and compared
	 * with getCustomeNodeType() to pick the special handling of a node.
	 */
	private int LINK_REPO_AREA=1;
	private int LINK_REPO_PRICE = 2;
	private int LINK_REPO_UOM = 3;
	private int LINK_REPO_RELATIONSHIP = 4;
	private int LINK_REPO_PRODUCT = 5;
	private int LINK_REPO_BRAND = 6;
	private int LINK_REPO_SERIES = 7;

	private boolean jobAborted = false;

	/**
	 * Writes the date in the JVM default time zone; the trailing Z is a quoted literal in the
	 * pattern. Example: a Date at noon local time becomes yyyy-MM-ddT12:00:00.000Z.
	 */
	private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/**
	 * Keeps the session and the log writer, then loads the language list filtered by
	 * configuration. If loading throws a CatalogException, the error is logged and languageList
	 * keeps its empty initial list.
	 */
	public CatalogPublishXmlDemandWare(PrintWriter logFileWriter, Bsession bsession) {
		this.bsession = bsession;
		this.logFileWriter = logFileWriter;
		
		// Need to only get languages we support in the xml export
		try {
			// The default ALL, or an empty value, leaves supportedLang null, which keeps every
			// language that has an extension.
			String supportedLangList = env.getConfig("publish.demandware.xml.supported.languages", "ALL");
			HashSet<String> supportedLang = null;
			if (supportedLangList != null && supportedLangList.length() > 0 && !supportedLangList.equalsIgnoreCase("ALL")) {
				supportedLang = new HashSet<String>();
				// A StringTokenizer built without delimiters splits on whitespace only, so 'en fr'
				// gives two entries while 'en,fr' stays one entry 'en,fr' that matches no
				// extension.
				StringTokenizer st = new StringTokenizer(supportedLangList);
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					supportedLang.add(str);
				}
			}
			List<Blanguage> langList = AdminFacade.getInstance().getLanguageList(bsession);
			languageList = new ArrayList<Blanguage>();
			for (Blanguage langObj:langList) {
				// A language is kept only if it has an extension and, when a filter exists, that
				// extension is in the filter.
				if (langObj != null && langObj.getExtension() != null && (supportedLang == null || supportedLang.contains(langObj.getExtension()))) {
					languageList.add(langObj);
				}
			}
		} catch (CatalogException e) {
			logger.severe("error loading CatalogPublishXmlDemandWare", e);		
		}
	}
	
	/**
	 * Returns only the category output. The product, assignment, recommendation and price outputs
	 * are not exposed.
	 */
	public PubOutput getPubOutput() {
		return catOutput;
	}

	/**
	 * Builds the ordered variant attributes from two profile properties. Each format attribute
	 * whose isVariant value is '1' starts with sort 9999, and the sequence property then sets the
	 * sort of attributes already flagged. Example: flagged attributes 11 (sequence '2') and 12
	 * (sequence 'x') give 11->2 and 12->99999, and the map is returned ordered by
	 * OrderedHashMap.sortByValue.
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
					if ("1".equals(propValue.getPropertyValue())) {
						if ("BformatAttr".equals(propValue.getObjectType())) {
							// Only entries whose object type is BformatAttr count. Values other
							// than '1' leave the attribute out, so it gets no variant handling.
							fmtAttrIdList.put(propValue.getObjectId(), new Integer(9999));
						}
					}
				}
				
			}
		}

		// now try to get sort info
		propSort : {
			// The labeled block lets a missing property or value list break out early and still
			// reach the return below with the flagged attributes.
			Bproperty propSort = propf_.getProperty(VARIANT_SEQUENCE_PROPERTY_NAME, "Bprofile", profile.getProfileId(), bsession);
			if (propSort == null) {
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
					// Sequence values are applied only to attributes already flagged as variants;
					// sequence entries for other attributes are ignored.
					if (fmtAttrIdList.containsKey(formatAttrId)) {
						Integer sort = new Integer(99999);
						try {
							// A value that is not an integer, e.g. 'A', falls back to 99999, which
							// is larger than the 9999 given to flagged attributes that have no
							// sequence entry.
							sort = new Integer(propValue.getPropertyValue());
						} catch (Exception e) {
							sort = new Integer(99999);
						}
						fmtAttrIdList.put(formatAttrId, sort);
					}
				}
			}
		}
		
		return OrderedHashMap.<Long,Integer>sortByValue(fmtAttrIdList);
	}

	/**
	 * Builds the link-node tree for the root repository of a publication context and resolves the
	 * SKU-side column names. It finds the mapping for the root repository (and throws if there is
	 * none), reloads each link relationship, and creates a synthetic 'this' link for the root. It
	 * then resolves the SKU and variant attributes, adds primary-key attributes to the root's
	 * output attributes, records temporary saved sets, and attaches the remaining links with
	 * buildLinkRelTree. Links that cannot be placed are logged as a warning.
	 */
	private PubRepLinkrelNode setupPubRepLinkrelNodeInXml(BpubContext pubContext,
			MasterDetailObject rootRepositoryObj, PubSpecObj pubSpecObj, Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {

		BmasterRepository mainMasterRepository = rootRepositoryObj.getMasterRepository();
						
		HashMap<Long,ArrayList<BsavedSet>> savedSetHash = new HashMap<Long,ArrayList<BsavedSet>>();
		// pubUtil fills savedSetHash from the publish spec for this repository type. The
		// temporary-set loop below and every link-info setup in this tree read it.
		pubUtil.setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
		// find the pubContextRepo
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		BpubContextMapRep pubContextMapRep = null;
		boolean found = false;
		while (iter.hasNext()) {
			pubContextMapRep = iter.next();
			// Repository ids are compared through intValue(), so they are matched as ints.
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
				while (linkIter.hasNext()) {
					BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
					// Each link relationship of the mapping is replaced by the one loaded by id
					// with the flag true, so the tree building below works on the loaded
					// relationship objects.
					BlinkRelationship linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
					pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
				}
				
				// A synthetic link with short name 'this' stands for the root repository itself.
				// It carries the mapping's format attribute, uuid and dynamic control attributes,
				// so the root node is built like any linked node.
				BpubCmRepLinkrel mainCmRepLinkrel = new BpubCmRepLinkrel();
				mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
				mainCmRepLinkrel.setShortName("this");
				mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
				// Copying the mapping's uuid matters: buildLinkRelTree uses addNodeToTreeUsingUuid
				// only when the root link has a uuid, and there each link's prevUuid is matched
				// against the uuids already in the tree.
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
					// Example: format attribute id 123 becomes 'F_123'. That name is the key into
					// item maps and the column name in the snapshot tables used by the SQL
					// queries.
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
				// Only a non-empty list creates variantFmtAttrIdHash. Otherwise the field keeps
				// its previous value (null on a fresh instance), and no variant attribute values
				// are collected.
				if (!(variantFmtAttrIdList == null || variantFmtAttrIdList.size() == 0)) {
					variantFmtAttrIdHash = new LinkedHashMap<Long,BformatAttr>();
					for (Map.Entry<Long,Integer> entry : variantFmtAttrIdList.entrySet()) {
						Long fmtAttrId = entry.getKey();
						bfa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
						// Insertion follows the sorted order of the list, so variantFmtAttrIdHash
						// iterates the attributes in sequence order. outputItemData and
						// outputVariantProducts rely on that order.
						variantFmtAttrIdHash.put(fmtAttrId, bfa);				
					}					
				}
				
				// add the pkey format attrs to the published attr hash
				MasterRepositoryObject repoObj = rootNode.getLinkedRepoInMap();
				// The primary-key attributes of the root's mapped repository are always added to
				// the node's output attributes; the map is created on first use.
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
							// Saved sets whose temporaryInd is 1 are remembered in the root node's
							// temporary saved-set id set.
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

				// The root node's linked repository is replaced by rootRepositoryObj.
				// addNodeToTree resolves child repositories from curNode.getLinkedRepoInMap(), so
				// this step must come before buildLinkRelTree.
				rootNode.setLinkedRepoInMap(rootRepositoryObj);

				// recursively construct the rest of the nodes in the tree
				Set<BpubCmRepLinkrel> linkRelLeft = buildLinkRelTree(rootNode, pubContextMapRep.getBpubCmRepLinkrels(),
						pubContext, rootRepositoryObj, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, linkTokenHash, session);
				// Links that could not be attached anywhere are joined with commas, e.g.
				// 'Price,UOM', for the warning written to the job log and the logger.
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


	/**
	 * Attaches linkrelToAdd under the first node, found depth-first, whose repository the link
	 * connects to. At curNode it asks rdf_ for the repository linked from curNode's repository. If
	 * there is one, a new child node is created (on the parent side if that repository is the
	 * parent of the link), registered in repLinkRelInfoHash and given the primary-key attributes,
	 * and true is returned. Otherwise the children are searched in order.
	 */
	private boolean addNodeToTree(PubRepLinkrelNode curNode,
			BpubCmRepLinkrel linkrelToAdd,
			List<BlinkRelationship> relationshipList,
			BpubContext pubContext,PubSpecObj pubSpecObj,
			HashMap<Long,ArrayList<BsavedSet>> savedSetHash,Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		boolean found=false;
		if(curNode==null || linkrelToAdd==null){
			return false;
		}
		BlinkRelationship linkRelationship=linkrelToAdd.getBlinkRelationship();
		
		//see the repository is linked down to current node
		MasterRepositoryObject repo=rdf_.getLinkedRepositoryObj(linkRelationship,curNode.getLinkedRepoInMap(),bsession);
		if(repo!=null){
			ArrayList<PubRepLinkrelNode> nodeList=curNode.getParentLinkNodeList();
			if(nodeList==null){
				nodeList=new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			boolean isParent=false;
			//check whether the linked repo is the parent side of the link
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent=true;
			}
			PubRepLinkrelNode newNode=pubUtil.createNewPubRepLinkrelNode(linkrelToAdd,null,isParent,pubContext,pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
					repLinkRelInfoHash, false,bsession,logFileWriter);
			
			MasterRepositoryObject repoObj=newNode.getLinkedRepoInMap();
			if(repoObj!=null){
				HashMap<Long,BformatAttr> pkFmtAttrMap=repoObj.getPkFormatAttrMap();
				if(pkFmtAttrMap!=null){
					Iterator<BformatAttr> fmtIter=pkFmtAttrMap.values().iterator();
					while(fmtIter.hasNext()) {
						BformatAttr fmtAttr=fmtIter.next();
						HashMap<Long,BformatAttr> xmlFmtAttrSet=newNode.getPubXmlAttrFormatAttrHash();
						if(xmlFmtAttrSet==null){
							xmlFmtAttrSet=new HashMap<Long,BformatAttr>();
							newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
						}
						xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
				}
			}
			// The new node is appended only after its info and primary-key attributes are set, so
			// it is complete when it joins the tree.
			nodeList.add(newNode);
		
			//create sub link node
			
			if(String.valueOf("2").equals(linkRelationship.getSubTypeCode()) && 
				linkRelationship.getBmasterRepository().getRepositoryId().intValue()==curNode.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue()){
				//it is accessory link
				BlinkRelationship accReverseLink=pubUtil.getReverseAccessoryLink(linkRelationship,relationshipList,bsession);
				if(accReverseLink==null){
					BmasterRepository gChildRepo=pubUtil.getChildRepo(linkrelToAdd.getBlinkRelationship());
					//throw error if link is not defined
					throw new Exception(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.accessory.reverse.link",bsession),
							gChildRepo.getName(),
							linkrelToAdd.getBlinkRelationship().getBmasterRepository().getName()));
				}
				BpubCmRepLinkrel accPubCmRepLinkrel=new BpubCmRepLinkrel();
				// Example: the accessory link 'Acc' gets a child node 'Acc_item' that follows the
				// reverse link.
				accPubCmRepLinkrel.setShortName(linkrelToAdd.getShortName()+"_item");
				accPubCmRepLinkrel.setBlinkRelationship(accReverseLink);
				
				PubRepLinkrelNode accItemNode=pubUtil.createNewPubRepLinkrelNode(accPubCmRepLinkrel,null,false,pubContext,pubSpecObj,userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
				ArrayList<PubRepLinkrelNode>accNodeList=new ArrayList<PubRepLinkrelNode>();
				accNodeList.add(accItemNode);
				// This replaces any child list newNode had, so the accessory item node becomes its
				// only child. The item node shares curNode's output attribute maps and outputs the
				// same attributes.
				newNode.setParentLinkNodeList(accNodeList);
				accItemNode.setPubXmlAttrHash(curNode.getPubXmlAttrHash());
				accItemNode.setPubXmlAttrFNameHash(curNode.getPubXmlAttrFNameHash());
				// Info for newNode is set up a second time, now that its accessory child exists.
				pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
						repLinkRelInfoHash, false,bsession,logFileWriter);
				logger.log(Level.INFO, "Link '"+linkrelToAdd.getShortName()+"' is a accessory link of main repo. Reverse link is "+accReverseLink.getName());
				
			}
			
			
			return true;
		}else{
			// The link does not connect here, so the children are searched depth-first, stopping
			// at the first node that accepts the link.
			List<PubRepLinkrelNode> children=curNode.getParentLinkNodeList();
			if(children.size()==0){
				return false;
			}else{
				Iterator<PubRepLinkrelNode> it=children.iterator();
				while(it.hasNext()){
					PubRepLinkrelNode child=it.next();
					found=addNodeToTree(child, linkrelToAdd, relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,damInfo,linkTokenHash,session);
					if(found){
						return found;
					}
				}
			}
		}
	
		return false;
		
	}

	/*
	 * 
	 * build one tree node using uuid
	 * 
	 */
	private boolean addNodeToTreeUsingUuid(PubRepLinkrelNode curNode,
			BpubCmRepLinkrel linkrelToAdd,
			List<BlinkRelationship> relationshipList,
			BpubContext pubContext,PubSpecObj pubSpecObj,
			HashMap<Long,ArrayList<BsavedSet>> savedSetHash,Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		// Places the link under the node whose link uuid equals the link's prevUuid, searched
		// depth-first. It also classifies the new node by its short name, ignoring case, into the
		// LINK_REPO_* types. For Area, Relationships and Product it resolves the column and table
		// names that the SQL queries and filters use later. Returns false when no node in the
		// subtree matches.
		boolean found=false;
		if(curNode==null || linkrelToAdd==null){
			return false;
		}
		//attach under the node whose uuid is the link's previous uuid
		if(curNode.getPubCmRepLinkrel().getUuid().equals(linkrelToAdd.getPrevUuid())){
									
			ArrayList<PubRepLinkrelNode> nodeList=curNode.getParentLinkNodeList();
			if(nodeList==null){
				nodeList=new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			boolean isParent=false;
		
			BlinkRelationship linkRelationship=linkrelToAdd.getBlinkRelationship();
			// Only the parent or child side is taken from the linked repository here; whether the
			// link attaches is decided by uuid alone, not by a repository check.
			MasterRepositoryObject repo=rdf_.getLinkedRepositoryObj(linkRelationship,curNode.getLinkedRepoInMap(),bsession);
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent=true;
			}
			PubRepLinkrelNode newNode=pubUtil.createNewPubRepLinkrelNode(linkrelToAdd,null,isParent,pubContext,pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
			
			// Short names are compared ignoring case, so 'price' and 'PRICE' both make a price
			// node; 'Brand_to_Product' is also a brand node.
			if("Price".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				newNode.setCustomeNodeType(this.LINK_REPO_PRICE);
			}else if("Brand".equalsIgnoreCase(linkrelToAdd.getShortName()) || "Brand_to_Product".equalsIgnoreCase(linkrelToAdd.getShortName())){
				newNode.setCustomeNodeType(this.LINK_REPO_BRAND);
			}else if("Series".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_SERIES);
			}else if("Area".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_AREA);
				   // Area: resolves the Area attribute column, so that outputXmlItemData can keep
				   // only items whose area value is US_CONSUMER.
				   BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.AREA_AreaAttributeName);
					if( bfa!=null){
						this.areaAttrFNameInArea="F_"+bfa.getFormatAttrId();							
					}
					
					
			}else if("UOM".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_UOM);
			}else if("Relationships".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_RELATIONSHIP);
				  
				   // Relationships: keeps the snapshot table and the parent and related
				   // product-number columns, which addRelatedItemsAndFilterBrand and
				   // getItemCountForEachProd join on.
				   relationshipSnapShotTableName=rdf_.getSnapShotTableName(newNode.getLinkedRepo());
				   BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Relationships_parentProdIDAttributeName);
					if( bfa!=null){
						this.parentProdIDAttrFNameInRelationships="F_"+bfa.getFormatAttrId();							
					}
					
				   bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Relationships_relatedProdIDAttributeName);
					if( bfa!=null){
						this.relatedProdIDAttrFNameInRelationships="F_"+bfa.getFormatAttrId();							
					}
					
			}else if("Product".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				 newNode.setCustomeNodeType(this.LINK_REPO_PRODUCT);
				 // Product: keeps the snapshot table, the product-number and brand columns, and
				 // the repository object used by the hierarchy view checks and taxonomy table
				 // names.
				 productSnapShotTableName=rdf_.getSnapShotTableName(newNode.getLinkedRepo());
				 BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Product_ProductNoAttributeName);
				if( bfa!=null){
					this.prodNumAttrFNameInProduct="F_"+bfa.getFormatAttrId();							
				}
				bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Product_BrandAttributeName);
				if( bfa!=null){
					this.brandAttrFNameInProduct="F_"+bfa.getFormatAttrId();							
				}
				this.PRODUCT_LINK_MASTER_REPO_OBJ=newNode.getLinkedRepo(); 
				
				
				
			}
			
			
			// Info registration and attaching happen only for the matched node, so a link is
			// placed at most once per call.
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
					repLinkRelInfoHash, false,bsession,logFileWriter);
			
			
			nodeList.add(newNode);
			return true;
		}else{
			// No uuid match here: each child subtree is searched in order until one accepts the
			// link.
			List<PubRepLinkrelNode> children=curNode.getParentLinkNodeList();
			if(children.size()==0){
				return false;
			}else{
				Iterator<PubRepLinkrelNode> it=children.iterator();
				while(it.hasNext()){
					PubRepLinkrelNode child=it.next();
					found=addNodeToTreeUsingUuid(child, linkrelToAdd, relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,damInfo,linkTokenHash,session);
					if(found){
						return found;
					}
				}
			}
		}
	
		return false;
		
	}

	/**
	 * Places every link in the tree rooted at rootNode, matching by uuid when the root link has
	 * one and by repository otherwise. It repeats passes over the links that failed, because a
	 * link can attach only under a node added earlier. Example: A (under the root) and B (under A)
	 * iterated as B, A: the first pass places A and leaves {B}; the second pass places B and
	 * returns null.
	 */
	private Set<BpubCmRepLinkrel> buildLinkRelTree(PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> linkRelList, 
			BpubContext pubContext,MasterRepositoryObject masterRepositoryObj, PubSpecObj pubSpecObj,HashMap<Long,ArrayList<BsavedSet>> savedSetHash,
			Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		// The relationship list is loaded up front for the accessory reverse-link lookups in
		// addNodeToTree.
		List<BlinkRelationship> relationshipList=rlf_.getLinkRelationshipList(false,bsession);
		// A null or empty list is returned unchanged, and the caller treats that as nothing left
		// over.
		if(rootNode==null || linkRelList==null || linkRelList.size()==0){
			return linkRelList;
		}
		
		Set<BpubCmRepLinkrel> linkRelLeft=new HashSet<BpubCmRepLinkrel>();
		Set<BpubCmRepLinkrel> ListToProcess=linkRelList;
		while(true){
			// build tree under rootNode
			Iterator<BpubCmRepLinkrel> iter=ListToProcess.iterator();
			while(iter.hasNext()){
				BpubCmRepLinkrel pubCmRepLinkrel=iter.next();
				boolean found=true;
				if(rootNode.getPubCmRepLinkrel().getUuid()==null){
					found=addNodeToTree(rootNode,pubCmRepLinkrel,relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,
							damInfo,linkTokenHash,session);					
				}else{
					found=addNodeToTreeUsingUuid(rootNode,pubCmRepLinkrel,relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,
							damInfo,linkTokenHash,session);					
				}
				
				if(!found){
					linkRelLeft.add(pubCmRepLinkrel);
				}
			}
			if(linkRelLeft.size()==0){
				// every link was placed in the tree
				return null;
			}else if(linkRelLeft.size()==ListToProcess.size()){
				break;
			}else{
				ListToProcess=linkRelLeft;
				linkRelLeft=new HashSet<BpubCmRepLinkrel>();
			}
			
		}
		return linkRelLeft;
	}

	// Sets up the output files and price books and writes their XML headers.
	private void initXmlFile(
	PubSpecObj pubSpecObj, 
	String publishFileName, 
	String fullPathDirToZip, 
	Bpublication publication, 
	StringBuffer outputBuf, PubDamInfo damInfo) 
							
	throws Exception 
	{
		// Opens the output targets and writes each XML prolog and root element. Job runs get one
		// file per output under fullPathDirToZip named <Kind>_<jobId>.xml; other runs only route
		// the product output to outputBuf. It then writes the product header through
		// outputHeaderSection and stores the publication if it has no id yet. Any failure is
		// rethrown as a plain Exception that carries only the original message.
		logger.log(Level.INFO, "Enter");

		// Catalog ids for the root catalog elements. The relationship and recommendation files
		// default to the category catalog id.
		String categoryCatalogId = env.getConfig("demandware.category.catalog.id", "example-storefront");
		String productCatalogId = env.getConfig("demandware.product.catalog.id", "example-catalog");
		String relationshipCatalogId = env.getConfig("demandware.relationship.catalog.id", categoryCatalogId);
		String recommendationCatalogId = env.getConfig("demandware.recommendation.catalog.id", categoryCatalogId);
		
		// Is pricebook1 built?
		String usePriceBook1Str = env.getConfig("demandware.use.pricebook.1", "1");
		// A price book is enabled by 1, true, yes, t or y in any case, and the default '1' enables
		// all three. These flags are only ever switched on, never back off, on an instance.
		if (usePriceBook1Str.equalsIgnoreCase("1") || usePriceBook1Str.equalsIgnoreCase("true") || usePriceBook1Str.equalsIgnoreCase("yes")
		|| usePriceBook1Str.equalsIgnoreCase("t") || usePriceBook1Str.equalsIgnoreCase("y"))
			usePriceBook1 = true;
		String priceBook1Id = env.getConfig("demandware.pricebook.1.id", "usd-msrp-prices");
		String priceBook1Currency = env.getConfig("demandware.pricebook.1.currency", "USD");
		String priceBook1DisplayName = env.getConfig("demandware.pricebook.1.display.name", "MSRP Prices");
		
		// Is pricebook2 built?
		String usePriceBook2Str = env.getConfig("demandware.use.pricebook.2", "1");
		if (usePriceBook2Str.equalsIgnoreCase("1") || usePriceBook2Str.equalsIgnoreCase("true") || usePriceBook2Str.equalsIgnoreCase("yes")
		|| usePriceBook2Str.equalsIgnoreCase("t") || usePriceBook2Str.equalsIgnoreCase("y"))
			usePriceBook2 = true;
		String priceBook2Id = env.getConfig("demandware.pricebook.2.id", "usd-map-prices");
		String priceBook2Currency = env.getConfig("demandware.pricebook.2.currency", "USD");
		String priceBook2DisplayName = env.getConfig("demandware.pricebook.2.display.name", "MAP Prices");
		
		// Is pricebook3 built?
		String usePriceBook3Str = env.getConfig("demandware.use.pricebook.3", "1");
		if (usePriceBook3Str.equalsIgnoreCase("1") || usePriceBook3Str.equalsIgnoreCase("true") || usePriceBook3Str.equalsIgnoreCase("yes")
		|| usePriceBook3Str.equalsIgnoreCase("t") || usePriceBook3Str.equalsIgnoreCase("y"))
			usePriceBook3 = true;
		String priceBook3Id = env.getConfig("demandware.pricebook.3.id", "usd-consumer-prices");
		String priceBook3Currency = env.getConfig("demandware.pricebook.3.currency", "USD");
		String priceBook3DisplayName = env.getConfig("demandware.pricebook.3.display.name", "Consumer Prices");
		
		// New PubOutput objects replace those of any earlier call. Price outputs are created only
		// for enabled books, so disabled ones stay null.
		catOutput = new PubOutput();
		prodOutput = new PubOutput();
		relOutput  = new PubOutput();
		recommendationOutput = new PubOutput();
		
		if (usePriceBook1)
			priceOutput = new PubOutput();
		if (usePriceBook2)
			mapPriceOutput = new PubOutput();
		if (usePriceBook3)
			consumerPriceOutput = new PubOutput();
		
		

		try 
		{
			// Example: with job id 42 and directory /tmp/pub/, the category file is
			// /tmp/pub/Category_42.xml. The directory is concatenated directly, so it must end
			// with a separator.
			String catFileFullPath   = fullPathDirToZip + "Category_"   + publication.getJobId() + ".xml";
			String prodFileFullPath  = fullPathDirToZip + "Product_"    + publication.getJobId() + ".xml";
			String relFileFullPath   = fullPathDirToZip + "CategoryAssignment_"     + publication.getJobId() + ".xml";
			String recommendationFileFullPath = fullPathDirToZip + "Recommendation_" + publication.getJobId() + ".xml";
			String priceFileFullPath = fullPathDirToZip + "MSRPPrice_" + publication.getJobId() + ".xml";
			String mapPriceFileFullPath = fullPathDirToZip + "MAPPrice_" + publication.getJobId() + ".xml";
			String consumerPriceFileFullPath = fullPathDirToZip + "ConsumerPrice_" + publication.getJobId() + ".xml";

			logger.log(Level.FINE, "Creating output file " + prodFileFullPath);

			// Get output file encoding
			String outputEncoding = pubSpecObj.getOutputEncoding();							
			// The spec's encoding wins; otherwise the publish.output.encoding config is used.
			if (outputEncoding == null || outputEncoding.length() ==0)
				outputEncoding = env.getConfig("publish.output.encoding");

			// Fall back to UTF-8 for encodings outside the supported list
			if (outputEncoding != null && !outputEncoding.equals("UTF-8") && !outputEncoding.equals("UTF-16") && !outputEncoding.equals("UTF-16LE") 
			&& !outputEncoding.equals("UTF-16BE") && !outputEncoding.equals("ISO-8859-1") && !outputEncoding.equals("US-ASCII"))
				outputEncoding = "UTF-8";
			
			// A null encoding skips the Charset lookup and falls to PubUtil.defaultOutputEncoding
			// below. An unknown charset name is logged and falls back the same way.
			Charset charset = null;
			
			if (outputEncoding != null && outputEncoding.trim().length() != 0)
			{
				try
				{
					charset = Charset.forName(outputEncoding);
					pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
				}
				catch (Exception e)
				{
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));
				}
			}
			
			// Make sure we have valid charset here before proceeding...
			if (charset == null)
			{
				if (outputEncoding != null && outputEncoding.trim().length() != 0)
					pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");
				
				outputEncoding = PubUtil.defaultOutputEncoding;
				charset = Charset.forName(outputEncoding);
				pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
			}
	
			// Each writer is an OutputStreamWriter over a FileOutputStream, and flushAllXml
			// flushes all of them after every item.
			if (pubSpecObj.isJob())
			{
				OutputStream outs = new FileOutputStream(catFileFullPath);
				
				Writer xmlWriterCat = new OutputStreamWriter(outs, charset);
				catOutput.setDataWriter(xmlWriterCat);
				catOutput.setFileNameFullPath(catFileFullPath);
				
				outs = new FileOutputStream(prodFileFullPath);
				Writer xmlWriterProd = new OutputStreamWriter(outs, charset);
				prodOutput.setDataWriter(xmlWriterProd);
				prodOutput.setFileNameFullPath(prodFileFullPath);
				
				outs = new FileOutputStream(relFileFullPath);
				Writer xmlWriterRel  = new OutputStreamWriter(outs, charset);
				relOutput.setDataWriter(xmlWriterRel);
				relOutput.setFileNameFullPath(relFileFullPath);
				
				outs = new FileOutputStream(recommendationFileFullPath);
				Writer xmlWriterRecommendation  = new OutputStreamWriter(outs, charset);
				recommendationOutput.setDataWriter(xmlWriterRecommendation);
				recommendationOutput.setFileNameFullPath(recommendationFileFullPath);
				
				if (usePriceBook1)
				{
					outs = new FileOutputStream(priceFileFullPath);
					Writer xmlWriterPrice  = new OutputStreamWriter(outs, charset);
					priceOutput.setDataWriter(xmlWriterPrice);
					priceOutput.setFileNameFullPath(priceFileFullPath);
				}
				
				if (usePriceBook2)
				{
					outs = new FileOutputStream(mapPriceFileFullPath);
					Writer xmlWriterMapPrice  = new OutputStreamWriter(outs, charset);
					mapPriceOutput.setDataWriter(xmlWriterMapPrice);
					mapPriceOutput.setFileNameFullPath(mapPriceFileFullPath);
				}
				
				if (usePriceBook3)
				{
					outs = new FileOutputStream(consumerPriceFileFullPath);
					Writer xmlWriterConsumerPrice  = new OutputStreamWriter(outs, charset);
					consumerPriceOutput.setDataWriter(xmlWriterConsumerPrice);
					consumerPriceOutput.setFileNameFullPath(consumerPriceFileFullPath);
				}
			}
			else
			{					
				// Non-job runs attach only the product output to outputBuf. The other outputs have
				// neither a writer nor a buffer, so their write methods discard the category,
				// assignment, recommendation and price text.
				prodOutput.setOutputBuf(outputBuf);
			}
			
			// Header section
			writeXmlCat("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlCat("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + categoryCatalogId + "\">");
			
			writeXmlProd("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlProd("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + productCatalogId + "\">");
			
			writeXmlRel("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlRel("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + relationshipCatalogId + "\">");
			
			writeXmlRecommendation("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlRecommendation("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + recommendationCatalogId + "\">");

			if (usePriceBook1)
			{
				writeXmlPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				// A price book opens pricebooks, pricebook, a header with id, currency, display
				// name and online flag, then price-tables; publishData closes these in its finally
				// block.
				writeXmlPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlPrice("\r");
				else
					writeXmlPrice("\r\n");
				writeXmlPrice("<pricebook>");
				writeXmlPrice("<header pricebook-id=\"" + priceBook1Id + "\">");
				writeXmlPrice("<currency>" + priceBook1Currency + "</currency>");
				writeXmlPrice("<display-name xml:lang=\"x-default\">" + priceBook1DisplayName + "</display-name>");
				writeXmlPrice("<online-flag>true</online-flag>");
				writeXmlPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlPrice("\r");
				else						
					writeXmlPrice("\r\n");
				writeXmlPrice("<price-tables>");
			}

			if (usePriceBook2)
			{
				writeXmlMapPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				writeXmlMapPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlMapPrice("\r");
				else
					writeXmlMapPrice("\r\n");
				writeXmlMapPrice("<pricebook>");
				writeXmlMapPrice("<header pricebook-id=\"" + priceBook2Id + "\">");
				writeXmlMapPrice("<currency>" + priceBook2Currency + "</currency>");
				writeXmlMapPrice("<display-name xml:lang=\"x-default\">" + priceBook2DisplayName +  "</display-name>");
				writeXmlMapPrice("<online-flag>true</online-flag>");
				writeXmlMapPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlMapPrice("\r");
				else						
					writeXmlMapPrice("\r\n");
				writeXmlMapPrice("<price-tables>");
			}
			
			if (usePriceBook3)
			{
				writeXmlConsumerPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				writeXmlConsumerPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlConsumerPrice("\r");
				else
					writeXmlConsumerPrice("\r\n");
				writeXmlConsumerPrice("<pricebook>");
				writeXmlConsumerPrice("<header pricebook-id=\"" + priceBook3Id + "\">");
				writeXmlConsumerPrice("<currency>" + priceBook3Currency + "</currency>");
				writeXmlConsumerPrice("<display-name xml:lang=\"x-default\">" + priceBook3DisplayName + "</display-name>");
				writeXmlConsumerPrice("<online-flag>true</online-flag>");
				writeXmlConsumerPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlConsumerPrice("\r");
				else						
					writeXmlConsumerPrice("\r\n");
				writeXmlConsumerPrice("<price-tables>");
			}
			
			// MacRoman specs get bare \r line ends and all others get \r\n. The check reads the
			// spec's encoding, not the resolved outputEncoding, so a MacRoman spec writes UTF-8
			// bytes with \r line ends.
			if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			{
				writeXmlCat("\r");
				writeXmlProd("\r");
				writeXmlRel("\r");
				writeXmlRecommendation("\r");
				if (usePriceBook1)
					writeXmlPrice("\r");
				if (usePriceBook2)
					writeXmlMapPrice("\r");
				if (usePriceBook3)
					writeXmlConsumerPrice("\r");
			}
			else
			{						
				writeXmlCat("\r\n");
				writeXmlProd("\r\n");
				writeXmlRel("\r\n");
				writeXmlRecommendation("\r\n");
				if (usePriceBook1)
					writeXmlPrice("\r\n");
				if (usePriceBook2)
					writeXmlMapPrice("\r\n");
				if (usePriceBook3)
					writeXmlConsumerPrice("\r\n");
			}
			

			// End of header section
			
			
			outputHeaderSection(pubSpecObj, damInfo);
			
			// Creates the publication record if it has not been stored yet
			if (publication != null && publication.getPublicationId() == null)
			{
				// A publication without an id is persisted before any item is written.
				pubf_.storePublication(publication, bsession);
			}

				
		} 
		catch (Exception ex) 
		{
			// Only the message of the original exception is carried; its type and stack trace are
			// not chained.
			throw new Exception("Error creating output file:" + ex.getMessage());		
		}
	}

	/**
	 * Output the header element and the image-settings elements
	 */
	private void outputHeaderSection(PubSpecObj pubSpecObj, PubDamInfo damInfo) throws Exception {
		// get the Loader for the user preference if set up
		BmasterRepository loaderRepo = rf_.getMasterRepository("Loader", bsession);
		// Writes the product file's header with image settings when no item exists in a repository
		// named Loader. The http URL comes from DamAssetURL (default /images). The https URL comes
		// from HTTPSDamAssetURL, or else the http one. The view types listed are the distinct
		// image types used by the publication context. When a Loader item exists, no header is
		// written.
		CustomRepositoryItem item = null;
		if (loaderRepo != null) {
			MasterRepositoryObject loaderRepooObj = rf_.getMasterRepository(loaderRepo.getRepositoryId(), bsession);
			CustomRepositoryItemList itemList = rdf_.getItemList(loaderRepooObj, null, null, null, false, null, null, false, 0, 1, bsession);
			if (itemList != null && itemList.getItems() != null && itemList.getItems().size() != 0) {
				// Only the first returned Loader item is used.
				item = (CustomRepositoryItem)itemList.getItems().get(0);
			}
		}
		if (item == null || loaderRepo == null) {
			HashMap<String,String> damConfigHash = damInfo.getConfigHash();
			if (damConfigHash != null) {
				damAssetUrlPath = damConfigHash.get("DamAssetURL");
			}
			if (damAssetUrlPath == null || damAssetUrlPath.trim().length() == 0) {
				damAssetUrlPath = "/images";
			}
			// Only one trailing slash or backslash is removed: '/media/' becomes '/media', and
			// '/media//' becomes '/media/'.
			if (damAssetUrlPath.endsWith("/") || damAssetUrlPath.endsWith("\\")) {
				damAssetUrlPath = damAssetUrlPath.substring(0, damAssetUrlPath.length()-1);
			}
			String damAssetUrlPathHttps = damAssetUrlPath;
			if (damConfigHash != null) {
				damAssetUrlPathHttps = damConfigHash.get("HTTPSDamAssetURL");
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
			// URLs are XML-escaped for element text; the view types below are written as they are.
			writeXmlProd("<http-url>" + StringUtils.forXMLElementVal(damAssetUrlPath) + "</http-url>");
			writeXmlProd("<https-url>" + StringUtils.forXMLElementVal(damAssetUrlPathHttps) + "</https-url>");
			writeXmlProd("</external-location>");
			writeXmlProd("<view-types>");
	
			// Get only the image contexts used on the publisher's selected products
			HashSet<String> usedImageContext = getDistinctImageContextListUsed(pubSpecObj.getPublicationContextId());
			Iterator<String> iter = usedImageContext.iterator();
			while (iter.hasNext()) {
				String viewType = iter.next();
				// Each distinct view type becomes one view-type element, in HashSet iteration
				// order.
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
				userPref = userPrefList.get(0);
			}
			if (userPref != null && userPref.getUserPreferenceId() != null) {
				userPref = upf_.getUserPreference(userPref.getUserPreferenceId(), bsession);
			}
			TreeMap<Long,BuserPrefDisplayAttr> orderedAttr = new TreeMap<Long, BuserPrefDisplayAttr>();
			ArrayList<BaseValueObject> noOrderAttr = new ArrayList<BaseValueObject>();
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
		// Runs one publish. It marks the job as processing, fills in a default print hierarchy,
		// resolves the DAM variation column, takes the prepared root node and converted user
		// preference from jobSetting, opens the outputs and writes all items. The finally block
		// always closes the XML roots and closes and gzips the files, even when processing threw
		// or the job was aborted. Returns the root node, or null when pubContext is null.
		logger.log(Level.INFO, "Enter");
		long numProcessed = 0L;
		// Only variantObjHash is reset per call. The other per-run hashes keep entries from
		// earlier calls on the same instance.
		if (variantObjHash != null) {
			variantObjHash.clear();
		}
		Bjob job = publishHistoryVO.getBjob();
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));   // initialize the status to 99, trouble
		job.setBatchInd(new Long(0));  // 0 means not batch job
		jobsFacade.storeJob(job,bsession);   // initialize to trouble status so that if something happens at the beginning, ie no configuration is set ...
		
		if (pubContext == null) {
			return(null);
		}
		if (pubSpecObj.getPrintHierarchyId() == null) {
			// set up default taxonomy if it is not set
			try {
				// The default hierarchy is looked up by code-set name from config. If it is
				// absent, or on any error, code set id 10114 is used.
				String defaultHierarchyName = env.getConfig("publish.demandware.xml.default.hierarchy", "Fender 2");
				if (defaultHierarchyName == null || defaultHierarchyName.trim().length() == 0 || defaultHierarchyName.trim().equals(" ")) {
					defaultHierarchyName = "Fender 2";
				}
				BcodeSet defaultHierarchyCS = profilef_.getCodeSet(defaultHierarchyName, bsession);
				if (defaultHierarchyCS != null) {
					pubSpecObj.setPrintHierarchyId(defaultHierarchyCS.getCodeSetId());
				} else {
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
		if (damlinkVariationbfa != null) {
			variantAttrFNameInDamLink = "F_" + damlinkVariationbfa.getFormatAttrId();
		}
		
		Long jobId = publishHistoryVO.getBjob().getJobId();
		// The root node built earlier for this job. It is used without a null check, so it must be
		// registered in jobSetting before this call.
		PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
		BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);

		// The print-hierarchy attribute is added to the root node's output attributes, so its
		// value is loaded with each item and outputItemData can read it.
		if (pubSpecObj.getPrintHierarchyFmtAttr() != null) {
			HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();
			if (xmlFmtAttrSet == null) {
				xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
				rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
			}
			xmlFmtAttrSet.put(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId(), pubSpecObj.getPrintHierarchyFmtAttr());
		}
		// Special-function attribute 2 of the root repository, else 25. outputXmlItemData turns
		// its value into the product's classification category instead of a mapping.
		BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 2L);
		if (taxonomyNodeAttr == null) { // fall back to the other special function attr
			taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 25L);
		}
		try {
			initXmlFile(pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf, damInfo);

			logger.log(Level.INFO, "Start processing file.");

			numProcessed = publishOutputDataFromSavedSet(pubContext, conn, publication, pubSpecObj, damInfo, pendingDateTextSearchConfig, rootNode, taxonomyNodeAttr, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, session);
			
			// The abort check runs once more after all items, so a cancel during the last stretch
			// still suppresses the callout.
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
			// The closing tags are written even after a failure or an abort, so each written file
			// ends with its root element closed.
			writeXmlCat("</catalog>");
			writeXmlProd("</catalog>");
			writeXmlRel("</catalog>");
			writeXmlRecommendation("</catalog>");
			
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
				// numProcessed 0 (no items, or an aborted run, which returns 0) closes and deletes
				// each file without gzipping it.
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
				// Close or zip failures are logged and rethrown as a CatalogException. Thrown from
				// finally, it replaces any exception already propagating from the try block.
				throw new CatalogException("catalog.publish", "catalog.error.publish", vargs, e1, bsession);
			}
		}
		return(rootNode);
	}

	/**
	 * Get Root Repository Item Id List.  
	 * 
	 * @param rootNode
	 * @param pubSpecObj
	 * @param validationLevel
	 * @param repLinkRelInfoHash
	 * @param bsession
	 * @return An ArrayList of Item Ids
	 * @throws Exception
	 */
	private static ArrayList<Long> getRootRepoItemIdList(PubRepLinkrelNode rootNode,
		PubSpecObj pubSpecObj, Long validationLevel, HashMap <String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
		Bsession bsession)	throws Exception {
		
		// Collects the root repository's item ids, sorted descending on its special-function-1
		// attribute. The filters come from the root's saved sets and text searches; allItems uses
		// neither. If the root has neither, the child node's saved sets are used through a search
		// on the child's link, or else a temporary saved set is created and registered on the
		// root. A validation-level search is appended when pubUtil returns one.
		BsavedSet savedSet = null;
		CustomRepositoryItemList itemList = null; 
		ArrayList<BsavedSet> savedSetList = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList =  rootNode.getTextSearchConfigList();
		if (pubSpecObj.isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size() == 0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) {
			// Child saved sets are read only when the root has no saved set and no text search.
			if (rootNode.getChildNode() != null)
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			if ((savedSetList != null) && (savedSetList.size() != 0)) {
				//child node has saved set/srch config
				BtextSearchConfig textSearchConfig = new BtextSearchConfig();
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
				Set<BtextSearchConfigAttr> attrSet =  new HashSet();
				attrSet.add(searchConfigAttr);
				textSearchConfig.setBtextSearchConfigAttrs(attrSet);
				textSearchConfigList = new ArrayList();
				textSearchConfigList.add(textSearchConfig);
			}	
			else {
				//child node has nothing too, create a temp saved set here
				savedSet = pubUtil.createSavedSetForPubRoot(rootNode, null);
				if (savedSet == null) {
					throw new Exception(env.getMessageByLocale("catalog.error.publish.input.root.savedset.null", bsession));
				}
				savedSetList = new ArrayList();
				savedSetList.add(savedSet);
				rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
			}
		}
		// The validation search is added on top of any other filter, so it narrows every selection
		// mode, allItems included.
		BtextSearchConfig textSearchConfig = pubUtil.createValidationLevelSearchConfig(validationLevel,rootNode.getLinkedRepo());
		if (textSearchConfig != null) {
			if (textSearchConfigList == null) {
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			}
			textSearchConfigList.add(textSearchConfig);
		}
		
		BuserPreference userPref = new BuserPreference();
		BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
		// A throwaway user preference, named by the current time in milliseconds, that displays
		// and sorts only the special-function-1 attribute.
		userPref.setName(System.currentTimeMillis() + ""); 
		userPref.setBuser(bsession.getBuser());
		userPref.setBmasterRepository(masterRep);
		userPref.setUsageInd(1);
		MasterRepositoryObject rootRepoObj = rf_.getMasterRepository(masterRep.getRepositoryId(), bsession);
		// seqAttr is used without a null check, so the root repository must have special-function
		// attribute 1.
		BformatAttr seqAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 1L);
		Set userPrefDisplayAttrSet = new HashSet<>();
		BuserPrefDisplayAttr upda =  new BuserPrefDisplayAttr();
		upda.setBformatAttr(seqAttr);
		userPrefDisplayAttrSet.add(upda);
		Set userPrefSortAttrSet = new HashSet<>();
		BuserPrefSortAttr sortAttr =  new BuserPrefSortAttr();
		sortAttr.setBformatAttr(seqAttr);
		userPrefSortAttrSet.add(sortAttr);
		userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
		userPref.setBuserPrefSortAttrs(userPrefSortAttrSet);
		SortCriteria singleSort = new com.mitevan.epim.shared.da.SortCriteria();
		singleSort.setAscendingOrder(false); // sort by sequence attribute, descending
		singleSort.setSortKey("F_" + seqAttr.getFormatAttrId());

		// Retrieve all the item Ids
		itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), userPref, textSearchConfigList, singleSort, savedSetList, null, bsession);
		
		if (itemList != null) {
			// The caller removes duplicates and keeps first-seen order.
			return (itemList.getItemsIdList());		
		}
		return null;
	
	}

	/**
	 * Get Root Repository Item List, apply brand filtering and process each Catalog title found.<BR>
	 * 
	 * @param pubContext
	 * @param conn
	 * @param publication
	 * @param pubSpecObj
	 * @param damInfo
	 * @param pendingDateTextSearchConfig
	 * @param rootNode
	 * @param taxonomyNodeAttr
	 * @param convertedUserPref
	 * @param publicationDeatilItemIdSet
	 * @param fullPathDirToZip
	 * @param publishHistoryVO
	 * @param pubTotal
	 * @param session
	 * @return number of records processed
	 * @throws Exception
	 */
	private long publishOutputDataFromSavedSet(BpubContext pubContext, 
		 	Connection conn, Bpublication publication, PubSpecObj pubSpecObj, PubDamInfo damInfo, 
		 	BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, BuserPreference convertedUserPref,
		 	HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal,  Session session) throws Exception {
		// Selects the items, prepares product and hierarchy data, then writes each item and the
		// aggregate sections. Root ids go into a working saved set; addRelatedItemsAndFilterBrand
		// expands and brand-filters them into a second set, and the first set is deleted. Next it
		// counts SKUs per product, loads the hierarchy, writes each item, and writes the variant
		// masters, category tree and assignments. Returns the item count, or 0 when nothing
		// qualifies or the job is aborted.
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		long retLong = 0; // count for record processed
 
		try {
			BsavedSet rootNodeWorkingSavedSet = null;
			// Retrieve all item Ids for Root Repository
			ArrayList<Long> itemIdSet = getRootRepoItemIdList(rootNode, pubSpecObj, pubContext.getValidationLevelInd(),
					repLinkRelInfoHash, bsession);
			// LinkedHashSet keeps first-occurrence order: [5,3,5,7] becomes [5,3,7].
			LinkedHashSet<Long> ls = new LinkedHashSet<>(itemIdSet); //remove dups
			ArrayList<Long> noDupsItemIdSet = new ArrayList(ls);
			if (itemIdSet != null && itemIdSet.size() > 0) {
				rootNodeWorkingSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(
				rootNode.getLinkedRepo().getMasterRepository(), noDupsItemIdSet, true, bsession);
			}
			// A null saved set, whether there were no ids or creation returned null, ends the run
			// with 0.
			if (rootNodeWorkingSavedSet == null) {
				pubUtil.writeLog(logFileWriter, "No records found to process");
				return(0);
			}
			
			// Create Temporary Secondary Filtered Saved Set
			Long tempSavedSetId = rootNodeWorkingSavedSet.getSavedSetId();
			// This list drives everything that follows; the UNION in its query returns distinct
			// ids.
			ArrayList<Long> finalItemIdList = addRelatedItemsAndFilterBrand(rootNode, rootNodeWorkingSavedSet);
			
			// Create Final Saved Set for Root Navigation Path Related Items
			rootNodeWorkingSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(
			rootNode.getLinkedRepo().getMasterRepository(), finalItemIdList, true, bsession);
			if (rootNodeWorkingSavedSet == null) {
				pubUtil.writeLog(logFileWriter, "No records found to process");
				return(0);
			}
			
			// Delete Temporary Secondary Filtered Saved Set
			try {
				SavedSetFacade.getInstance().deleteSavedSet(tempSavedSetId, bsession);
			}
			catch (Exception e) {};
			
			itemIdSet = finalItemIdList;

			// Must run after the final saved set exists: it counts SKUs per product and creates
			// the VariantObj entries that every later step looks up.
			getItemCountForEachProd(rootNode, rootNodeWorkingSavedSet); //get count
			
			if ((itemIdSet != null) && (itemIdSet.size() != 0)) {			
				//set toal number of record processed for summary
				retLong = itemIdSet.size();

				// Reports the total to the job history before output starts; progress updates
				// follow during the loop.
				pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
				
				HashMap<String,ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;  //list of codesetdetail in each code set detail level
				BcodeSet printHierarchy = null;
				int maxCodeLevel = 0;
				if (pubSpecObj.getPrintHierarchyId() != null) {
					printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, true);
					pubUtil.writeLog(logFileWriter, "Publication print hierarchy is " + (printHierarchy  == null ? "" : printHierarchy.getName()));
					// Maps each distinct taxonomy node of the selected products to its parent
					// chain; maxCodeLevel is the length of the longest chain.
					CustomTaxonomyTreeObj taxonomyTreeObj = getHiearchyFromProductForItemTree(rootNode.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), rootNodeWorkingSavedSet, bsession);
					if (taxonomyTreeObj != null) {
						maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
						attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
						// Gives each VariantObj's product element its hierarchy nodes, primary
						// node and category node. It runs only when the tree was built.
						setHierarchyValueForProduct(rootNode.getLinkedRepo(),printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), rootNodeWorkingSavedSet, bsession);
					}
				}
			
				Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
				// Maps link keys such as 'L_<linkId>' to link short names.
				// setupItemDataFromMultiRepoInXml uses it to route the joined item keys to their
				// links.
				HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId); // get link id and short name mapping
 								
				int checkCount = 0;
				pubUtil.writeLog(logFileWriter, "Start output item: " + Calendar.getInstance().getTime());						
			
				Iterator<Long> iter = itemIdSet.iterator();
				while (iter.hasNext()) {
					//periodically check for cancel of job
					checkCount++;
					// Every getCheckAbortCount() items the job's cancel state is checked again and
					// progress is reported. An abort returns 0, which makes publishData delete the
					// files unzipped.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						if (jobAborted) return (0);
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
					}
							
					try {
						clearOutputRecordHash();
						MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
						Bprofile profile = rootRepo.getMasterRepository().getBprofile();
						// The catalog implementation for the root profile's format type, passed to
						// the item fetch.
						BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
						
						Long mainItemId = iter.next();
						ArrayList<Long> itemIdList = new ArrayList<>();
						itemIdList.add(mainItemId);
						// Fetches this single item with its linked data. The result comes back
						// either as item objects or, when getResultsInTable() is true, as a
						// temporary table.
						CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
									null, null, profile, convertedUserPref, true, baseCatalog,
									null, true, true, bsession);
												
						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
						// An item that is not found is logged and skipped without counting an
						// error.
						if (((mainItemListObj.getResultsInTable() == false) && ((mainItemList == null) || (mainItemList.size() == 0)))) {				
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
						}
						else {
							HashMap <Long, CustomRepositoryItem> itemCache = new HashMap<>();
							CustomRepositoryItem mainItem = null;
							if (mainItemListObj.getResultsInTable()) {
								// Table results: each row's linked item ids are loaded into
								// repLinkRelInfoHash, then the table is dropped. mainItem stays
								// null here and is taken from itemCache below.
								setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, 
										publication, publicationDeatilItemIdSet, 
						 				linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession, session);
								DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
							}
							else {
								if (mainItemList != null) {
									Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
									while (itemIter.hasNext()) {
										mainItem = itemIter.next();
										// Link info from the previous item is cleared before this
										// item's linked data is loaded.
										pubUtil.clearItemInfo(repLinkRelInfoHash);
										setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, false, 
												publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession, session);			
									}
								}	
							}
							//need to filter out the additional item id exists in the master/sub repository which is not in the root repository
							if (filteredNodeHasItem(rootNode, mainItemId) == false) {
								// Such an item is not written and not counted as processed.
								continue;
							}

							// When attribute data was not part of the fetch, the full item that
							// the setup step put into itemCache is used.
							if (mainItemListObj.getAttrDataIncluded() == false)
								mainItem = itemCache.get(mainItemId);
						
							// An empty map is passed in; outputItemData maps entries only from a
							// non-empty map.
							LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String,String>();
							processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig,
									pubContext, pubSpecObj, damInfo,
										publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, session, printHierarchy);
						}
					}  //end of try

					catch (CatalogException ce){
						// Per-item failures are counted and logged, and the loop goes on with the
						// next item. The Throwable catch also covers Errors.
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					}
					catch(Throwable ex) {
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}  //end of while for all records

				// These run after all items because they need data gathered from every item:
				// variant masters, then the category tree, then the assignments.
				// outputVariantProducts also adds the master products to
				// hierachyNodeProductIdSetHash before the assignments are written.
				outputVariantProducts(pubSpecObj);
				
				pubUtil.writeLog(logFileWriter, "Print hierachy: " + Calendar.getInstance().getTime());
				outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj);
				
				pubUtil.writeLog(logFileWriter, "Print hierachy and SKU: " + Calendar.getInstance().getTime());		
				outputHierachyAndSkuNum(pubSpecObj);
						
			}//end if there are recs to process
			else {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return(0);
			}
      
		} //end try
		catch (Exception e) {
			throw e; 
		}
		return (retLong);
	}

	/**
	 * Output the collected variant products with their variation attributes and variation products,
	 * and record the product id for each of their hierarchy nodes.<BR>
	 * @throws Exception
	 */
	private void outputVariantProducts(PubSpecObj pubSpecObj) throws Exception {
		// For each product number that has more than one item in the product and more than one
		// collected SKU id, writes a master product. The master gets variation attributes from the
		// values gathered per SKU, ordered by code-set sequence where available, and the SKU ids
		// sorted by sequence as its variants. Each SKU id is noted in
		// variantItemDoNotincludeInAssignment, and the master id is recorded under each of its
		// hierarchy nodes.
		if (variantObjHash != null && variantObjHash.size() > 0) {
			Iterator iterator = variantObjHash.keySet().iterator();
			while (iterator.hasNext()) {
				String productNo = (String) iterator.next();
				VariantObj varObj = variantObjHash.get(productNo);
				if (varObj != null) {
					ProductElement prodElem = varObj.getProdElm();
					// Example: product 'P1' with numOfItemInProd 3 and SKU ids {A, B} gets a
					// master. With a single collected SKU id, no master is written.
					if (varObj.getNumOfItemInProd() > 1 && varObj.getVariantIdSet().size() > 1) {//only need to process variant product when there are more than one variant items for that product
						//use the possible variant value data collected to create the variation attributes
						LinkedHashMap<String,ArrayList<HashMap<String,String>>> variantAttrValueHash = varObj.getVariantAttrValueHash();
						if (variantFmtAttrIdHash != null && variantAttrValueHash != null) {
							Iterator entryIter = variantFmtAttrIdHash.entrySet().iterator();
							while (entryIter.hasNext()) {
								Map.Entry<Long, BformatAttr> entry = (Map.Entry<Long, BformatAttr>) entryIter.next();
								BformatAttr bfa = entry.getValue();
								ArrayList<HashMap<String,String>> valueList = variantAttrValueHash.get(bfa.getName());
								if (valueList != null) {
									Iterator<HashMap<String,String>> iter = valueList.iterator();
									while (iter.hasNext()) {
										HashMap <String, String> valMap = iter.next();
										// Only entries with a default value are used. seq is the
										// sequence of the code-set detail whose code equals that
										// value.
										String defaultVal = valMap == null ? null : valMap.get("default");
										Long seq = null;
										if (defaultVal != null) {
											if (bfa.getBcodeSet() != null) {
												OrderedHashMap<String, BcodeSetDetail> cMap = profilef_.getCodeSetDetailMap(bfa.getBcodeSet().getCodeSetId(), false, bsession);
												BcodeSetDetail csd = cMap.get(defaultVal);
												if (csd != null) {
													seq = csd.getSequenceNum();	
												}
											}
											// setVariationAttribute keys values by code, so the
											// same value coming from several SKUs collapses to one
											// entry, and the last language map wins.
											prodElem.setVariationAttribute(bfa.getName(), defaultVal, valMap, seq);										}
										}
								}
							}
						}
						//set variation product
						varObj.sortVariantIdSet();
						// After sorting, SKU ids come in ascending sequence number; missing or
						// unparsable sequences were stored as 999999999 and come last.
						LinkedHashMap<String,Long> idSet = varObj.getVariantIdSet();
						if (idSet != null) {
							Iterator<Map.Entry<String, Long>> iter2 = idSet.entrySet().iterator();
							while (iter2.hasNext()) {
								Map.Entry<String, Long> entry = iter2.next();
								String id = entry.getKey();
								prodElem.setVariationProduct(id);
								//record the item id which is under product node 
								variantItemDoNotincludeInAssignment.put(id, "product-" + productNo);
							}
						}
						
						//output product with prod xml attr and variants
						outputSkuData(prodElem, pubSpecObj, true);
						//use the hierarchy node as key to collect product id for output later
						if (prodElem.getHiearchyNodes() != null && prodElem.getHiearchyNodes().size() > 0) {
							Iterator <Map.Entry <String,Integer>> hnode = prodElem.getHiearchyNodes().entrySet().iterator();
							while (hnode.hasNext()) {
								Map.Entry <String,Integer> htgEntry = hnode.next();
								LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(htgEntry.getKey());
								if (prodIdSet == null) {
									prodIdSet = new LinkedHashMap();
									hierachyNodeProductIdSetHash.put(htgEntry.getKey(), prodIdSet);
								}
								prodIdSet.put(prodElem.getProductId(), productNo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Process each Catalog title found<BR>
	 * 
	 * @param mainItem
	 * @param rootNode
	 * @param taxonomyNodeAttr
	 * @param publication
	 * @param pendingDateTextSearchConfig
	 * @param pubContext
	 * @param pubSpecObj
	 * @param damInfo
	 * @param publeDetailId
	 * @param codeSetDetailId
	 * @param nodeValue
	 * @param fullPathDirToZip
	 * @param pubTotal
	 * @param printHierTagHash
	 * @param linkIdToShortNameHash
	 * @param session
	 * @param printHierarchy
	 * @throws CatalogException
	 * @throws Exception
	 */
	private void processMainItem(CustomRepositoryItem mainItem, 
    PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, 
    Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig,
    BpubContext pubContext, PubSpecObj pubSpecObj, PubDamInfo damInfo, HashSet<Long> publeDetailId, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, PubTotal pubTotal, LinkedHashMap<String,String> printHierTagHash, HashMap<String, String> linkIdToShortNameHash, Session session, BcodeSet printHierarchy) throws CatalogException, Exception {
		// write the xml record for this catalog title
		outputItemData(rootNode, mainItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, 
				pendingDateTextSearchConfig, damInfo, publeDetailId, codeSetDetailId, nodeValue, fullPathDirToZip, printHierTagHash, session, null, printHierarchy);
		// The item is counted only after outputItemData returns normally; a throw is counted as an
		// error by the caller instead.
		pubTotal.incrementProcesCount();
	}

	/**
	 * Writes one item and, recursively, its linked child items, collecting values into a
	 * ProductElement that is passed down the tree. At the root a new element is built from the SKU
	 * id, product number, variant values and print-hierarchy value, and the product's VariantObj
	 * is updated. outputXmlItemData maps the attributes; if it allows, images are gathered and
	 * child items are visited. Back at the root the SKU is written, and a main SKU is assigned to
	 * its hierarchy nodes.
	 */
	private void outputItemData(PubRepLinkrelNode node, CustomRepositoryItem item, BformatAttr taxonomyNodeAttr, BpubContext pubContext, PubSpecObj pubSpecObj, Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig, PubDamInfo damInfo, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, LinkedHashMap<String, String> printHierTagHash, Session session, ProductElement prodElem, BcodeSet printHierarchy) throws Exception{
		if (node == null || item == null){
			return;
		}
		
		// Publication detail is stored for every node except those reached through a link with
		// subtype code '0'.
		if (publicationDeatilItemIdSet != null && (node.getLinkToUse() == null || !String.valueOf("0").equals(node.getLinkToUse().getSubTypeCode()) )){
			pubUtil.storePublicationDetail(publication, node.getLinkedRepo().getMasterRepository().getRepositoryId(), node.getLinkedRepo().getMasterRepository().getName(), item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
		}
		
		
		
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getShortName());
		if ("this".equals(eleTag)){
			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0){
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName());
			}
			if (eleTag == null || eleTag.trim().length() == 0){
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getName());
			}
		}
		if (eleTag == null || eleTag.trim().length() == 0){
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo().getMasterRepository().getName());
		}
		
		
		// try to get the variant assignment info out for SKU output below 
		CustomFormatAttrValue prodNumCfav = null;
		CustomFormatAttrValue skuNumCfav = null;
		CustomFormatAttrValue sequenceNumSkuCfav = null;
		LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU = null;
		// Only the root node builds a new ProductElement; child calls receive the root's element
		// through prodElem.
		if (node.isRootNodeInd()){
			variantValueHashForSKU = new LinkedHashMap<String, HashMap<String, String>>();
			if (item != null && item.getItemMap() != null){
					
				if (skuNumAttrFNameInSKU != null){
					skuNumCfav  = item.getItemMap().get(skuNumAttrFNameInSKU);
				}
				
				if (sequenceNumberAttrFNameInSKU != null){
					sequenceNumSkuCfav  = item.getItemMap().get(sequenceNumberAttrFNameInSKU);
				}
				
				if (prodNumAttrFNameInSKU != null){
					prodNumCfav  = item.getItemMap().get(prodNumAttrFNameInSKU);
				}
					
				
				// Collects each variant attribute's value with its translations: per-language item
				// keys (F_<id>_<ext>) for multilingual attributes, else the code-set detail's
				// language XML. XML.toJSONObject makes each top-level element a key, so
				// <fr>Rouge</fr> gives fr -> Rouge; values that are not strings fail the cast and
				// are skipped. Attributes without a value still get a null entry.
				if (variantFmtAttrIdHash != null){
					for (Map.Entry<Long, BformatAttr> entry : variantFmtAttrIdHash.entrySet()){
						Long fmtAttrId = entry.getKey();
						BformatAttr variantBFa = entry.getValue();
						CustomFormatAttrValue cfav = item.getItemMap().get(new StringBuilder("F_").append(fmtAttrId).toString());
						String val = null;
						if (cfav != null){
							val = cfav.getValue();
						}
						HashMap<String, String> langMapVal = null;
						if (val != null && val.length() > 0){
							
							langMapVal = new HashMap<String, String>();
							langMapVal.put("default", val);
							
							if (EPIMUtility.needToProcessLanguages(languageList,variantBFa)){
								for (Blanguage langObj : languageList){
									
									String langAttrNAme = new StringBuilder("F_").append(fmtAttrId).append("_").append(langObj.getExtension()).toString();
									CustomFormatAttrValue cfavLang = item.getItemMap().get(langAttrNAme);
									if (cfavLang != null && cfavLang.getValue() != null){
										langMapVal.put(langObj.getExtension(), cfavLang.getValue());
									}
								}
							}
							else if(variantBFa.getBcodeSet() != null && variantBFa.getBcodeSet().getCodeSetId() != null){
								
								OrderedHashMap<String, BcodeSetDetail>  csValMap = profilef_.getCodeSetDetailMap(variantBFa.getBcodeSet().getCodeSetId(), false, bsession);
								BcodeSetDetail csd  = csValMap.get(val);
								if (csd != null && csd.getAllLanguages() != null && csd.getAllLanguages().length() > 0){
									
									try
							        {
										JSONObject descObj = XML.toJSONObject(csd.getAllLanguages());
										Iterator<String> iter = descObj.keys(); 
										while(iter.hasNext()){
											String lang = iter.next();
											String value = null;
											try{
												value = (String)descObj.get(lang);
											}
											catch(Exception e){
												
											}
											
											if (value != null && value.length() > 0){
												langMapVal.put(lang, value);
											}
										}										
									}
									catch(Exception e){
										
									}
								}
							}
						}
						
						variantValueHashForSKU.put(variantBFa.getName(), langMapVal);
					}
				}
			}
			prodElem = new ProductElement();
			// SKU id from the special-function-6 column. It is null when that column or value is
			// missing, and then the item is neither tracked as a variant nor written as a SKU.
			prodElem.setProductId(skuNumCfav == null ? null : skuNumCfav.getValue());
			prodElem.setMainItem(true);			// default value, we will override it if found out its associated with other variants
			prodElem.setHasVariants(false);		// default value, we will override it if found out its associated with other variants
			if (prodNumCfav != null){
				prodElem.setProductNo(prodNumCfav.getValue());
			}
			
			if (printHierarchy != null && pubSpecObj.getPrintHierarchyFmtAttr() != null){
				String hierarchyValue = null;
				if (item != null && item.getItemMap() != null){
					String fName = new StringBuilder("F_").append(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId()).toString();
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);
					if (cfav != null){
						hierarchyValue = cfav.getValue();
					}
				}
				
				if (hierarchyValue != null){
					// The print-hierarchy value becomes a hierarchy node with sequence 1 on the
					// SKU element.
					prodElem.setHiearchyNode(hierarchyValue, new Integer(1));
				}
			}
			
			
			// Variant tracking needs a SKU id, a product number and a VariantObj for that product
			// number, created earlier by getItemCountForEachProd.
			if (prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0 && prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0){
				VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
				if (varObj != null){
					if (variantFmtAttrIdHash != null){
						LinkedHashMap<String, ArrayList<HashMap<String, String>>> variantAttrValueHash = varObj.getVariantAttrValueHash();
						for (Map.Entry<Long, BformatAttr> entry : variantFmtAttrIdHash.entrySet()){
							BformatAttr bfa  = entry.getValue();
							ArrayList<HashMap<String, String>> valueList = variantAttrValueHash.get(bfa.getName());
							if (valueList == null){
								// Each SKU's translation map is appended per attribute, so a
								// product with 3 SKUs ends with up to 3 maps per variant
								// attribute.
								valueList = new ArrayList<HashMap<String, String>>();
								variantAttrValueHash.put(bfa.getName(), valueList);
							}
							if (variantValueHashForSKU != null){
								HashMap<String, String> langMapVal =  variantValueHashForSKU.get(bfa.getName());
								if (langMapVal != null && langMapVal.size() > 0){
									valueList.add(langMapVal);
								}
							}
						}
					}
					if (skuNumCfav != null && skuNumCfav.getValue() != null){
						// Example: sequence '12' gives 12; a missing or non-numeric sequence gives
						// 999999999, so that SKU sorts last among the variants.
						long seqVal = 999999999l;
						if (sequenceNumSkuCfav != null && sequenceNumSkuCfav.getValue() != null){
							try{
								seqVal = Long.parseLong(sequenceNumSkuCfav.getValue()); 
							}
							catch(Exception e){
								seqVal = 999999999l;
							}
						}
						LinkedHashMap<String, Long> skuNumSet = varObj.getVariantIdSet();
						skuNumSet.put(skuNumCfav.getValue(), new Long(seqVal));
					}
					
					// numOfItemInProd is the product's SKU count in the saved set. With more than
					// one, this SKU is a variant and the product element becomes the master with
					// variants. With one, the SKU is itself the main item and no master is
					// produced.
					if (varObj.getNumOfItemInProd() > 1){		// if there is only one then it would be the main node
						prodElem.setMainItem(false);
						prodElem.setHasVariants(false);
						varObj.getProdElm().setMainItem(true);
						varObj.getProdElm().setHasVariants(true);
					}
					else{
						prodElem.setMainItem(true);
						prodElem.setHasVariants(false);
						varObj.getProdElm().setMainItem(false);
						varObj.getProdElm().setHasVariants(false);
					}
				}
			}
			
			
			
		}
		
		
		// Extra mappings are applied with a null short name. processMainItem passes an empty map
		// and child calls pass null, so this runs only when a caller provides entries.
		if (printHierTagHash != null && printHierTagHash.size() > 0){
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				String value = printHierTagHash.get(key);
				if (value == null || value.length() == 0){
					value = "";
				}
				
				prodElem.setMapping(null,key,value,"default",null);
			}
		}
			
			
			
		// a linked product is output only once
		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT){
			// Without a SKU id and product number a Product-link node is ignored entirely,
			// children included.
			if (prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0){
				return;		// if no mandatory attr specified for export assignment then nothing
			}
			
			VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
			if (varObj != null && varObj.isProductBeenProcessed()){
				return;			// product already output
			}
		}
		
		// outputXmlItemData returns false for an Area item other than US_CONSUMER and for a second
		// UOM item, which prunes that node's images and children.
		boolean continueProcessingChildren = outputXmlItemData(node, pubSpecObj, item, taxonomyNodeAttr, session, prodElem);
		if (continueProcessingChildren == true){
			outputImageData(node, pubSpecObj, pubContext, item, damInfo, fullPathDirToZip, publication, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
			// Children are visited in list order. Their items come from the link info keyed by
			// this item's id, and the same prodElem is passed down so that linked values collect
			// on the SKU.
			List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
			if (children.size() != 0){
				Iterator<PubRepLinkrelNode> it = children.iterator();
				while(it.hasNext()) {
					PubRepLinkrelNode childNode = it.next();
					BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
					
					if (repLinkRelInfoHash != null && linkrel != null){
						PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
						if (repLinkrelInfoObj == null){
							continue;				// next one please
						}
						
						PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
						if (itemInfo == null){
							continue;				// no item info loaded
						}
						
						HashMap<Long,LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash(); 
						if (childItemHash == null || item == null){
							continue;				// next one please
						}
						
						
						LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
						if (childItemList == null){
							continue;				// next one please
						}
						
						
						String groupTag = childNode.getPubCmRepLinkrel().getShortName();
						if (groupTag == null){
							groupTag = "";
						}
						groupTag = new StringBuilder(groupTag).append("s").toString();
						
						Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
						
						while (childIter.hasNext()){
							CustomRepositoryItem childItem = childIter.next();
								
							// Child calls pass null for printHierTagHash and reuse codeSetDetailId
							// and nodeValue from the root call.
							outputItemData(childNode, childItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, null, session, prodElem, printHierarchy);
						}
					}
				}
			}		
		
		
			// After all children, the root copies availability and the online window into the
			// VariantObj. Flags only turn on, and online-from keeps the earliest date. It also
			// keeps the images of non-main SKUs for the master, then writes the SKU.
			if (node.isRootNodeInd() && prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0){
				if (prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0){
					VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
					if (varObj != null){
						varObj.setAvailableFlag(prodElem.getAvailableFlag());
						varObj.setOnlineFlag(prodElem.getOnlineFlag());
						varObj.setOnlineFrom(prodElem.getOnlineFrom());
						varObj.setOnlineTo(prodElem.getOnlineTo());
						
						if (prodElem.isMainItem() == false){					// keep the images of a non-main SKU on the variant
							varObj.setImages(prodElem.getImages());
						}
					}
				}
				
				outputSkuData(prodElem, pubSpecObj, false);		// output Sku
				
				// A main SKU is assigned to every hierarchy node of its product element, keyed by
				// the SKU id with the product number as value.
				if (prodElem.isMainItem() && prodElem.getProductNo() != null){		// its a main sku
					VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
					if (varObj != null && varObj.getProdElm().getHiearchyNodes() != null){
						Iterator<Map.Entry<String,Integer>> iter = varObj.getProdElm().getHiearchyNodes().entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry<String,Integer> hnode = iter.next();
							LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(hnode.getKey());
							if (prodIdSet == null){
								prodIdSet = new LinkedHashMap<String, String>();
								hierachyNodeProductIdSetHash.put(hnode.getKey(), prodIdSet);
							}
							
							prodIdSet.put(prodElem.getProductId(), prodElem.getProductNo());
						}
					}
				}
			}
			
			// Marks the product as output once its Product-link subtree is done, so later SKUs of
			// the same product skip the product-level data.
			if (node.getCustomeNodeType() == LINK_REPO_PRODUCT){		// a linked product, note it and done
				if (prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0){
					return;		// if no mandatory attr specified for export assignment then nothing
				}
				
				VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
				if (varObj != null){
					varObj.setProductBeenProcessed(true);
				}		
			}
		}		// if continu to process child below current level
		
		// All writers are flushed after every call, for root and child nodes alike.
		flushAllXml();
		
		return;
	}

	/**
	 * True for 1, active, true, yes, a, t or y in any case; anything else, including null or
	 * blank, is false. Only the emptiness check trims, so ' yes' is false.
	 */
	protected static boolean parseBooleanObject(String str){
		boolean result = false;
		if (str != null && str.trim().length() > 0){
			if (str.equalsIgnoreCase("1") || str.equalsIgnoreCase("active") || str.equalsIgnoreCase("true")
		            ||str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("a") || str.equalsIgnoreCase("t")
		            ||str.equalsIgnoreCase("y") ) {
				
				result = true;
			}
		}
		return result;
	}

	/**
	 * One value of a variation attribute: its code, its translations keyed by language ('default'
	 * for the base text) and an optional sequence used by sortVariantValues.
	 */
	private class VaraintValueObj {

		// ---- Private Fields ----
		private String code = null;
		private HashMap<String, String> langMap = null;
		private Long seqeunce = null;

		public VaraintValueObj(String code, HashMap<String, String> langMap, Long seqeunce) {
			this.code = code;
			this.langMap = langMap;
			this.seqeunce = seqeunce;

		}

		public String getCode() {
			return code;
		}

		public HashMap<String, String> getLangMap() {
			return langMap;
		}

		public Long getSeqeunce() {
			return seqeunce;
		}

	}

	/**
	 * The images of one variant key within a view type: the variant attribute values they apply to
	 * (null for GLOBAL) and image path -> priority, in insertion order.
	 */
	private class VaraintValImg {

        // variant attribute name/value pairs
        private LinkedHashMap<String, String> variantValue = null;
        // image attributes
        private LinkedHashMap<String, Integer> imageList = new LinkedHashMap<String, Integer>();

		public VaraintValImg(){
			this.variantValue=null;
			this.imageList= new LinkedHashMap<String, Integer>();
		}

		public LinkedHashMap<String, String> getVariantValue() {
			return variantValue;
		}

		public void setVariantValue(LinkedHashMap<String, String> variantValue) {
			this.variantValue = variantValue;
		}

		public LinkedHashMap<String, Integer> getImageList() {
			return imageList;
		}

	}

	/**
	 * Writes one product element to the product file. For masters and standalone SKUs it also
	 * writes recommendations to the recommendation file. isProd true writes a master (own texts,
	 * variations block); false writes a SKU (ean, upc, unit, manufacturer-sku). Missing SKU values
	 * fall back to the product-level element of the same product number.
	 */
	private void outputSkuData(ProductElement prodElem, PubSpecObj pubSpecObj, boolean isProd) throws Exception {
		ProductElement productElem = null;
		VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
		if (varObj != null) {
			productElem = varObj.getProdElm();
		}
		// makeId lowercases and replaces separators with dashes: 'AB 12/X' becomes 'ab-12-x'. The
		// same id is used for the product element and as the recommendation source.
		String product_id = makeId(prodElem.getProductId());

		writeXmlProd("<product product-id=\"" + makeId(prodElem.getProductId()) + "\">");

		if (!isProd) {
			writeXmlProd("<ean/>");
			writeXmlProd("<upc>" + StringUtils.forXMLElementVal(prodElem.getUpc()) + "</upc>");
			writeXmlProd("<unit>" + StringUtils.forXMLElementVal(prodElem.getUnit()) + "</unit>");
		}
		writeXmlProd("<min-order-quantity>1</min-order-quantity>");
		writeXmlProd("<step-quantity>1</step-quantity>");

		if (isProd) {
			// Masters write only their own texts, with an empty x-default element when a text is
			// missing.
			writeMultiLangElem("display-name", prodElem.getDisplayName(), true);
			writeMultiLangElem("short-description", prodElem.getShortDescription(), true);
			writeMultiLangElem("long-description", prodElem.getLongDescription(), true);
		} else {
			if (prodElem.isMainItem() && (!prodElem.isHasVariants())) {
				HashMap<String, String> val = prodElem.getDisplayName();

				// A SKU with an empty default text borrows the product element's whole map,
				// translations included.
				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getDisplayName();
				}
				writeMultiLangElem("display-name", val, true);

				val = prodElem.getShortDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getShortDescription();
				}
				writeMultiLangElem("short-description", val, true);

				val = prodElem.getLongDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getLongDescription();
				}
				writeMultiLangElem("long-description", val, true);
			} else {
				HashMap<String, String> val = prodElem.getDisplayName();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getDisplayName();
				}
				writeMultiLangElem("display-name", val, true);

				val = prodElem.getShortDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getShortDescription();
				}
				writeMultiLangElem("short-description", val, true);

				val = prodElem.getLongDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getLongDescription();
				}
				writeMultiLangElem("long-description", val, true);
			}
		}

		// The online flag also drives the searchable, searchable-if-unavailable and sitemap flags
		// below.
		writeXmlProd("<online-flag>" + prodElem.getOnlineFlag() + "</online-flag>");

		if (prodElem.getOnlineFrom() != null) {
			writeXmlProd("<online-from>" + outputDateFormat.format(prodElem.getOnlineFrom()) + "</online-from>");
		}

		if (prodElem.getOnlineTo() != null) {
			writeXmlProd("<online-to>" + outputDateFormat.format(prodElem.getOnlineTo()) + "</online-to>");
		}

		writeXmlProd("<searchable-flag>" + prodElem.getOnlineFlag() + "</searchable-flag>");
		writeXmlProd("<searchable-if-unavailable-flag>" + prodElem.getOnlineFlag() + "</searchable-if-unavailable-flag>");

		// Standalone SKUs (main item without variants) write only their GLOBAL image groups; the
		// other variant keys are skipped here.
		if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && prodElem.getImages() != null && prodElem.getImages().size() > 0) {
			writeXmlProd("<images>");

			for (String viewType : prodElem.getImages().getKeyList()) {
				OrderedHashMap<String, VaraintValImg> imageListByVariant = prodElem.getImages().get(viewType);

				if (imageListByVariant != null) {

					for (String variantAttr : imageListByVariant.getKeyList()) {

						if (variantAttr != null && variantAttr.equals("GLOBAL")) {

							VaraintValImg imageList = imageListByVariant.get(variantAttr);

							if (imageList != null && imageList.getImageList() != null && imageList.getImageList().size() > 0) {
								writeXmlProd("<image-group view-type=\"" + StringUtils.forXMLElementVal(viewType) + "\">");

								// Images within a group are ordered by ascending priority.
								ArrayList<String> imagesList = getSortedImages(imageList.getImageList());
								for (String img : imagesList) {
									try {
										// Backslashes from the output paths become forward slashes
										// in the image path.
										img = img.replace('\\', '/');
									} catch (Exception e) {
									}

									writeXmlProd("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");
								}

								writeXmlProd("</image-group>");
							}

						}

					}
				}
			}

			writeXmlProd("</images>");
		}

		// Masters with variants write groups from the image maps of their non-main SKUs. Each
		// group has one variation element per non-empty variant value.
		if (prodElem.isMainItem() && (prodElem.isHasVariants()) && prodElem.getProductImageList() != null && prodElem.getProductImageList().size() > 0) {

			writeXmlProd("<images>");

			for (OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> imgagesList : prodElem.getProductImageList()) {

				for (String context : imgagesList.getKeyList()) {
					OrderedHashMap<String, VaraintValImg> imageListByVariant = imgagesList.get(context);

					if (imageListByVariant != null) {

						for (String variantAttr : imageListByVariant.getKeyList()) {

							VaraintValImg imageList = imageListByVariant.get(variantAttr);

							if (imageList != null && imageList.getImageList() != null && imageList.getImageList().size() > 0) {

								StringBuffer multiImage = new StringBuffer();
								int multiImageCount = 0;

								multiImage.append("<image-group view-type=\"" + StringUtils.forXMLElementVal(context) + "\">");

								if (imageList.getVariantValue() != null && imageList.getVariantValue().size() > 0) {

									for (Map.Entry<String, String> entryVariantValue : imageList.getVariantValue().entrySet()) {
										String variantAttrName = entryVariantValue.getKey();

										if (variantAttrName != null && variantAttrName.length() > 0) {
											String variantAttrVal = entryVariantValue.getValue();

											if (variantAttrVal != null && variantAttrVal.length() > 0) {

												multiImageCount++;
												// Example: attribute 'Color' with value 'Red' writes
												// attribute-id 'var-color' and value 'Red'.
												multiImage.append("<variation attribute-id=\"" + makeId("var-" + variantAttrName) + "\" value=\""
														+ StringUtils.forXMLAttributeVal(variantAttrVal) + "\"/>");
											}

										}

									}

								}

								ArrayList<String> imagesList = getSortedImages(imageList.getImageList());

								for (String img : imagesList) {

									try {
										img = img.replace('\\', '/');
									} catch (Exception e) {
									}

									multiImage.append("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");

								}

								multiImage.append("</image-group>");

								// with several variation values, a group keyed by the first value is written before the full group
								if (multiImageCount > 1) {
									writeXmlProd("<image-group view-type=\"" + StringUtils.forXMLElementVal(context) + "\">");

									if (imageList.getVariantValue() != null && imageList.getVariantValue().size() > 0) {

										for (Map.Entry<String, String> entryVariantValue : imageList.getVariantValue().entrySet()) {
											String variantAttrName = entryVariantValue.getKey();

											if (variantAttrName != null && variantAttrName.length() > 0) {
												String variantAttrVal = entryVariantValue.getValue();

												if (variantAttrVal != null && variantAttrVal.length() > 0) {

													writeXmlProd("<variation attribute-id=\"" + makeId("var-" + variantAttrName) + "\" value=\""
															+ StringUtils.forXMLAttributeVal(variantAttrVal) + "\"/>");

													// Only the first non-empty variant value goes into
													// this extra group; the full group with all values
													// follows it.
													break; // one variant
												}

											}

										}

									}

									ArrayList<String> imagesList1 = getSortedImages(imageList.getImageList());
									for (String img : imagesList1) {
										try {
											img = img.replace('\\', '/');
										} catch (Exception e) {
										}

										writeXmlProd("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");
									}

									writeXmlProd("</image-group>");
								}

								writeXmlProd(multiImage.toString());

								multiImage = new StringBuffer();
							}

						}
					}
				}

			}

			writeXmlProd("</images>");
		}
		// Every product gets the fixed tax class 'standard'.
		writeXmlProd("<tax-class-id>standard</tax-class-id>");

		// Brand is written for masters and standalone SKUs and falls back to the product element's
		// brand when the element's own brand is null.
		if (isProd || (prodElem.isMainItem() && (!prodElem.isHasVariants()))) {
			String val = prodElem.getBrand();

			if (val == null && productElem != null) {
				val = productElem.getBrand();
			}
			writeXmlProd("<brand>" + StringUtils.forXMLElementVal(val) + "</brand>");
		}

		if (!isProd) {
			writeXmlProd("<manufacturer-sku>" + StringUtils.forXMLElementVal(prodElem.getProductId()) + "</manufacturer-sku>");
		}
		String searchRank = prodElem.getSearchRank();

		if (searchRank == null && productElem != null) {
			searchRank = productElem.getSearchRank();
		}

		if (searchRank != null && searchRank.length() > 0) {
			writeXmlProd("<search-rank>" + StringUtils.forXMLElementVal(searchRank) + "</search-rank>");
		}

		// Concatenating a boolean with "" always gives 'true' or 'false', so sitemap-included-flag
		// is always written.
		String siteMapFlag = prodElem.getOnlineFlag() + "";

		if (siteMapFlag != null && siteMapFlag.length() > 0) {
			writeXmlProd("<sitemap-included-flag>" +  siteMapFlag + "</sitemap-included-flag>");
		}

		// Page attribute fallbacks: a standalone SKU with a product element takes product values
		// first, then its own, then '<brand> <display name>' and its long description. Without a
		// product element the title is '<brand> <short description>'. A variant SKU takes the
		// product brand plus ' <short description>'. A master uses '<brand> <display name>'.
		// Example: brand 'Acme' and name 'Bass' give 'Acme Bass'.
		String pageTitle = prodElem.getPageAttributeTitle();
		String pageDesc = prodElem.getPageAttributeDescription();

		String pageUrl = prodElem.getPageAttributeURL();

		String brandName = prodElem.getBrand();

		if (!isProd) {

			if (prodElem.isMainItem() && (!prodElem.isHasVariants())) {

				if (productElem != null) {
					pageTitle = productElem.getPageAttributeTitle();
					pageDesc = productElem.getPageAttributeDescription();

					pageUrl = productElem.getPageAttributeURL();
					brandName = productElem.getBrand();

					if (pageTitle == null || pageTitle.length() == 0) {
						pageTitle = prodElem.getPageAttributeTitle();

						if (pageTitle == null || pageTitle.length() == 0) {
							pageTitle = brandName;

							if (pageTitle != null && pageTitle.length() > 0) {
								pageTitle += " ";
							}
							pageTitle += (productElem.getDisplayName() != null ? (productElem.getDisplayName("default") == null ? "" : productElem
									.getDisplayName("default")) : "");
						}

					}

					if (pageDesc == null || pageDesc.length() == 0) {
						pageDesc = productElem.getPageAttributeDescription();

						if (pageDesc == null || pageDesc.length() == 0) {
							pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : null;
						}

					}

					if (pageUrl == null || pageUrl.length() == 0) {
						pageUrl = prodElem.getPageAttributeURL();
					}

				} else {

					if (pageTitle == null || pageTitle.length() == 0) {
						pageTitle = brandName;

						if (pageTitle != null && pageTitle.length() > 0) {
							pageTitle += " ";
						}
						pageTitle += (prodElem.getShortDescription() != null ? (prodElem.getShortDescription("default") == null ? "" : prodElem
								.getShortDescription("default")) : "");
					}

				}
			} else {

				if (pageTitle == null || pageTitle.length() == 0) {

					if (productElem != null) {
						pageTitle = productElem.getBrand();
					} else {
						pageTitle = brandName;
					}
					pageTitle += (prodElem.getShortDescription() != null ? (prodElem.getShortDescription("default") == null ? "" : (" " + prodElem
							.getShortDescription("default"))) : "");
				}

				if (pageDesc == null || pageDesc.length() == 0) {

					if (productElem != null && productElem.getLongDescription() != null) {
						pageDesc = productElem.getLongDescription("default");
					} else {
						pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : "";
					}
				}

			}

		} else {

			if (pageTitle == null || pageTitle.length() == 0) {
				pageTitle = brandName;

				if (pageTitle != null && pageTitle.length() > 0) {
					pageTitle += " ";
				}
				pageTitle += (prodElem.getDisplayName() != null ? (prodElem.getDisplayName("default") == null ? "" : prodElem.getDisplayName("default"))
						: "");
			}

			if (pageDesc == null || pageDesc.length() == 0) {
				pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : "";
			}

		}

		// The block appears if any of title, description or URL is non-empty; title and
		// description are then always written, possibly empty.
		if ((pageTitle != null && pageTitle.length() > 0) || (pageDesc != null && pageDesc.length() > 0)
				|| (pageUrl != null && pageUrl.length() > 0)) {
			writeXmlProd("<page-attributes>");
			writeXmlProd("<page-title>" + StringUtils.forXMLElementVal(pageTitle) + "</page-title>");
			writeXmlProd("<page-description>" + StringUtils.forXMLElementVal(pageDesc) + "</page-description>");

			if (pageUrl != null && pageUrl.length() > 0) {
				writeXmlProd("<page-url>" + StringUtils.forXMLElementVal(pageUrl) + "</page-url>");
			}
			writeXmlProd("</page-attributes>");

		}

		boolean doCustom = true;

		if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {
			doCustom = true;
		}

		if (prodElem.getVideoList() != null && prodElem.getVideoList().size() > 0) {
			doCustom = true;
		}

		if (prodElem.getProductDocList() != null && prodElem.getProductDocList().size() > 0) {
			doCustom = true;
		}

		if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null) {

			if (productElem.getCustom() != null && productElem.getCustom().size() > 0) {
				doCustom = true;
			}

			if (productElem.getVideoList() != null && productElem.getVideoList().size() > 0) {
				doCustom = true;
			}

			if (productElem.getProductDocList() != null && productElem.getProductDocList().size() > 0) {
				doCustom = true;
			}

		}

		if (doCustom) {
			// The custom-attributes element is written for every product, even when nothing ends
			// up inside it.
			writeXmlProd("<custom-attributes>");
			HashSet<String> customAttrWrote = new HashSet<String>();

			if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {

				for (String attr : prodElem.getCustom().getKeyList()) {
					String attrId = makeId(attr);

					HashMap<String, String> lm = prodElem.getCustom().get(attr);
					// A repeat separator recorded for the attribute splits its default value into
					// value items; otherwise the default value and each translation are written
					// with xml:lang.
					String isRepeatable = prodElem.getCustomRepeatable().get(attr);

					if (lm != null && lm.size() > 0) {

						String defaultVal = lm.get("default");

						// 'NA' in any case is treated as no value.
						if (defaultVal != null && defaultVal.length() > 0 && (!defaultVal.equalsIgnoreCase("NA"))) {

							if (isRepeatable != null) {

								try {
									String docCustomOutput = "";
									// StringTokenizer treats each character of the separator as a
									// delimiter and drops empty tokens: 'a;b;;c' with ';' gives
									// the three values a, b and c.
									StringTokenizer st = new StringTokenizer(defaultVal, isRepeatable);

									while (st.hasMoreElements()) {
										String token = (String) st.nextElement();

										docCustomOutput += "<value>";
										docCustomOutput += StringUtils.forXMLElementVal(token);
										docCustomOutput += "</value>";
									}

									if (docCustomOutput != null && docCustomOutput.length() > 0) {
										writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\">" + docCustomOutput
												+ "</custom-attribute>");

										// Written ids are tracked so that the product-level pass
										// below does not repeat an attribute the SKU already
										// wrote.
										customAttrWrote.add(attrId);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {

								writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"x-default\">"
										+ StringUtils.forXMLElementVal(defaultVal) + "</custom-attribute>");

								customAttrWrote.add(attrId);

								for (Map.Entry<String, String> e : lm.entrySet()) {

									if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0
											&& !e.getValue().equalsIgnoreCase("NA")) {

										writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"" + e.getKey() + "\">"
												+ StringUtils.forXMLElementVal(e.getValue()) + "</custom-attribute>");
									}
								}
							}
						}

					}

				}
			}

			// Standalone SKUs also write the product element's custom attributes that the SKU
			// neither wrote nor filled with a non-empty default.
			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && prodElem.getCustom() != null && productElem != null
					&& productElem.getCustom() != null && productElem.getCustom().size() > 0) {

				for (String attr : productElem.getCustom().getKeyList()) {
					String attrId = makeId(attr);
					
					if (customAttrWrote.contains(attrId)) {
						continue;
					}

					HashMap<String, String> lm = productElem.getCustom().get(attr);
					String isRepeatable = productElem.getCustomRepeatable().get(attr);

					if (lm != null && lm.size() > 0) {

						String defaultVal = lm.get("default");

						if (defaultVal != null && defaultVal.length() > 0) {
							boolean writeProductsCustom = true;

							if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {
								HashMap<String, String> lm1 = prodElem.getCustom().get(attr);

								String c1val = (lm1 == null ? null : (lm1.get("default")));

								if (c1val != null && c1val.length() > 0) {

									writeProductsCustom = false;
								}
							}

							if (defaultVal.equalsIgnoreCase("NA")) {
								writeProductsCustom = false;
							}

							if (writeProductsCustom) {

								if (isRepeatable != null) {

									try {
										String docCustomOutput = "";
										StringTokenizer st = new StringTokenizer(defaultVal, isRepeatable);

										while (st.hasMoreElements()) {
											String token = (String) st.nextElement();

											docCustomOutput += "<value>";
											docCustomOutput += StringUtils.forXMLElementVal(token);
											docCustomOutput += "</value>";
										}

										if (docCustomOutput != null && docCustomOutput.length() > 0) {
											writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\">" + docCustomOutput
													+ "</custom-attribute>");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {

									writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"x-default\">"
											+ StringUtils.forXMLElementVal(defaultVal) + "</custom-attribute>");

									for (Map.Entry<String, String> e : lm.entrySet()) {

										if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0
												&& !e.getValue().equalsIgnoreCase("NA")) {

											writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"" + e.getKey() + "\">"
													+ StringUtils.forXMLElementVal(e.getValue()) + "</custom-attribute>");
										}
									}
								}

							}

						}

					}

				}

			}

			if (prodElem.getVideoList() != null && prodElem.getVideoList().size() > 0) {
				printVideo(prodElem);
			}

			// Product-level videos and documents are added for standalone SKUs as well.
			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null && productElem.getVideoList() != null) {
				printVideo(productElem);
			}

			if (prodElem.getProductDocList() != null && prodElem.getProductDocList().size() > 0) {
				printDocList(prodElem);
			}

			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null && productElem.getProductDocList() != null) {
				printDocList(productElem);
			}

			writeXmlProd("</custom-attributes>");
		}

		// Variations are written only for masters, and only when they have attributes or variant
		// ids.
		if (isProd
				&& ((prodElem.getVariationAttribute() != null && prodElem.getVariationAttribute().size() > 0) || (prodElem.getVariationProductList() != null && prodElem
						.getVariationProductList().size() > 0))) {
			writeXmlProd("<variations>");

			if (prodElem.getVariationAttribute() != null && prodElem.getVariationAttribute().size() > 0) {
				writeXmlProd("<attributes>");

				for (String attr : prodElem.getVariationAttribute().getKeyList()) {

					// attribute-id is makeId(name) and variation-attribute-id adds the prefix
					// 'var-', which matches the variation elements of the image groups.
					writeXmlProd("<variation-attribute attribute-id=\"" + makeId(attr) + "\" variation-attribute-id=\"var-" + makeId(attr) + "\">");
					writeXmlProd("<display-name>" + StringUtils.forXMLElementVal(attr) + "</display-name>");
					OrderedHashMap<String, VaraintValueObj> attrList = prodElem.getVariationAttribute().get(attr);

					if (attrList != null) {
						// Values are ordered by sequence, with unsequenced values last.
						ArrayList<VaraintValueObj> sortedVVOList = sortVariantValues(attrList);

						writeXmlProd("<variation-attribute-values>");

						for (VaraintValueObj vvo : sortedVVOList) {
							String val = vvo.getCode();
							HashMap<String, String> langMap = vvo.getLangMap();

							writeXmlProd("<variation-attribute-value value=\"" + StringUtils.forXMLElementVal(val) + "\">");
							writeMultiLangElem("display-value", langMap, true);
							writeXmlProd("</variation-attribute-value>");
						}

						writeXmlProd("</variation-attribute-values>");
					}
					writeXmlProd("</variation-attribute>");
				}

				writeXmlProd("</attributes>");
			}

			if (prodElem.getVariationProductList() != null && prodElem.getVariationProductList().size() > 0) {
				writeXmlProd("<variants>");

				for (String variantProductId : prodElem.getVariationProductList()) {
					writeXmlProd("<variant product-id=\"" + makeId(variantProductId) + "\"/>");
				}

				writeXmlProd("</variants>");
			}

			writeXmlProd("</variations>");
		}

		// Recommendations and classification are written for masters and standalone SKUs. The
		// element's own relationships win over those of the product element.
		if (isProd || (prodElem.isMainItem() && (!prodElem.isHasVariants()))) {

			OrderedHashMap<String, String[]> relationshipMap = null;

			if (prodElem.getRelationships() != null && prodElem.getRelationships().size() > 0) {
				relationshipMap = prodElem.getRelationships();
			} else if (productElem != null && productElem.getRelationships() != null && productElem.getRelationships().size() > 0) {
				relationshipMap = productElem.getRelationships();
			}

			if (relationshipMap != null && relationshipMap.size() > 0) {

				for (String key : relationshipMap.getKeyList()) {
					String[] relationshipData = relationshipMap.get(key);

					if (relationshipData != null && relationshipData[0] != null) {
						// Relation types map to numbered types, cross-sell 1 through other 9;
						// unknown or missing types become 1. makeId lowercases first, so 'Up Sell'
						// becomes 'up-sell' and maps to 2.
						String rt = makeId((relationshipData[1] == null) ? "" : relationshipData[1]);

						if (rt.equals("cross-sell")) {
							rt = "1";
						} else if (rt.equals("up-sell")) {
							rt = "2";
						} else if (rt.equals("down-sell")) {
							rt = "3";
						} else if (rt.equals("replacement")) {
							rt = "4";
						} else if (rt.equals("accessory")) {
							rt = "5";
						} else if (rt.equals("spare-part")) {
							rt = "6";
						} else if (rt.equals("newer-version")) {
							rt = "7";
						} else if (rt.equals("alt-orderunit")) {
							rt = "8";
						} else if (rt.equals("other")) {
							rt = "9";
						} else {
							rt = "1";
						}

						// A target is resolved through the related product's VariantObj. A
						// multi-SKU product is referenced by its master id, and a single-SKU
						// product by its only SKU. Related products with neither are skipped.
						VariantObj relVarObj = variantObjHash.get(relationshipData[0]);

						if (relVarObj != null) {

							if (relVarObj.getNumOfItemInProd() > 1) {
								String realtedProductId = makeId("product-" + relationshipData[0]);

								writeXmlRecommendation("<recommendation source-id=\"" + product_id + "\" source-type=\"product\" target-id=\""
										+ realtedProductId + "\" type=\"" + rt + "\"/>");
								
								if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
									writeXmlRecommendation("\r");
								}else{
									writeXmlRecommendation("\r\n");
								}
							} else {
								String realtedProductId = relationshipProdToSingleItemMap.get(relationshipData[0]);

								if (realtedProductId != null) {

									writeXmlRecommendation("<recommendation source-id=\"" + product_id + "\" source-type=\"product\" target-id=\""
											+ makeId(realtedProductId) + "\" type=" + "\"" + rt + "\"" + "/>");
									
									
									if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
										writeXmlRecommendation("\r");
									}else{
										writeXmlRecommendation("\r\n");
									}
								}
							}
						}
					}
				}
			}

			String catgeoryNode = null;

			if (prodElem.getCategoryNode() != null && prodElem.getCategoryNode().length() > 0) {
				catgeoryNode = prodElem.getCategoryNode();
			} else if (productElem != null && productElem.getCategoryNode() != null && productElem.getCategoryNode().length() > 0) {
				catgeoryNode = productElem.getCategoryNode();
			}

			if (catgeoryNode != null && catgeoryNode.length() > 0) {

				// The catalog id of the classification element is a fixed literal, independent of
				// the configured category catalog id.
				writeXmlProd("<classification-category catalog-id=\"example-storefront\">" + makeId(catgeoryNode) + "</classification-category>");
			}

		}
		writeXmlProd("</product>");
		
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
			writeXmlProd("\r");
		}else{
			writeXmlProd("\r\n");
		}
	}

	/**
	 * Writes one productVideo custom attribute. Each value entry is a JSON object built by Gson
	 * from the four video lists at the same index. Lists shorter than maxVideoListSize give empty
	 * strings, 'NA' counts as empty, and an index where all four are empty is skipped. Exceptions
	 * are printed and swallowed.
	 */
	private void printVideo(ProductElement prodElem) {
		try {
			int maxList = prodElem.getMaxVideoListSize();
			List<String> videoIdList = prodElem.getVideoList().get("productVideo.videoID");
			List<String> videoTaglineList = prodElem.getVideoList().get("productVideo.videoTagline");
			List<String> videoHeadlineList = prodElem.getVideoList().get("productVideo.videoHeadline");
			List<String> videoThumbnailList = prodElem.getVideoList().get("productVideo.videoThumbnail");
			String videoCustomOutput = "";
			// Example: ids [v1, v2] and taglines [t1] give two values, the second with an empty
			// tagline.
			for (int i=0; i < maxList; i++){
				String videoId = "";
				if (videoIdList != null && i < videoIdList.size()){
					videoId = videoIdList.get(i);
					if (videoId == null || videoId.equalsIgnoreCase("NA"))
						videoId = "";
				}
				String videoTagline = "";
				if (videoTaglineList != null && i < videoTaglineList.size()){
					videoTagline = videoTaglineList.get(i);
					if (videoTagline == null || videoTagline.equalsIgnoreCase("NA"))
						videoTagline = "";
				}
				String videoHeadline = "";
				if (videoHeadlineList != null && i < videoHeadlineList.size()){
					videoHeadline = videoHeadlineList.get(i);
					if (videoHeadline == null || videoHeadline.equalsIgnoreCase("NA"))
						videoHeadline = "";
				}
				String videoThumbnail = "";
				if (videoThumbnailList != null && i < videoThumbnailList.size()){
					videoThumbnail = videoThumbnailList.get(i);
					if (videoThumbnail == null || videoThumbnail.equalsIgnoreCase("NA"))
						videoThumbnail = "";
				}
				if (videoId.length() > 0 || videoTagline.length() > 0 || videoHeadline.length() > 0 || videoThumbnail.length() > 0){
					videoCustomOutput += "<value>";
					Map<String, String> data = new LinkedHashMap<>();
					data.put("videoID",videoId);
					data.put("videoTagline",videoTagline);
					data.put("videoHeadline", videoHeadline);
					data.put("videoThumbnail", videoThumbnail);
					Gson gson = new Gson();
					String json = gson.toJson(data);
					videoCustomOutput += json.toString();
					videoCustomOutput += "</value>";
				}
			}
			if (videoCustomOutput != null && videoCustomOutput.length() > 0){
				writeXmlProd("<custom-attribute attribute-id=\"productVideo\">" + videoCustomOutput + "</custom-attribute>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one product-support custom attribute with the documents in ascending priority order,
	 * each as JSON holding its caption as download_title and its full path.
	 */
	private void printDocList(ProductElement prodElem) {
		if (prodElem.getProductDocList() != null &&
		prodElem.getProductDocList().size() > 0){
			try {
				List<String[]> docList = getSortedDocuments(prodElem.getProductDocList());
				String docCustomOutput = "";
				for (String[] doc : docList){
					docCustomOutput += "<value>";
					Map<String, String> data = new LinkedHashMap<>();
					data.put("download_title", doc[1]);
					// Example: base '/images' and file 'docs\\a.pdf' give path
					// '/images/docs/a.pdf'.
					String docPath = damAssetUrlPath + "/" + doc[0].replace('\\', '/');
					data.put("path",docPath);
					Gson gson = new Gson();
					String json = gson.toJson(data);
					docCustomOutput += json.toString();
					docCustomOutput += "</value>";
				}
				if (docCustomOutput != null && docCustomOutput.length() > 0){
					writeXmlProd("<custom-attribute attribute-id=\"product-support\">" + docCustomOutput + "</custom-attribute>");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the prices of a Price-link item by column alias and writes price tables for the SKU.
	 * MSRP, MAP and consumer each have slots 1 and 2, and a slot is written only when its amount
	 * parses to a float above 0 and it has an online-from value. Only USD prices are written, and
	 * only when the price's product id, which defaults to the SKU id, equals the SKU id.
	 */
	private void outputPriceData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item,
			ProductElement prodElem) throws Exception {

		String priceAmountMSRP1  = null;
		float priceAmountMSRP1f = 0.0f;
		String priceOnlineFromMSRP1  = null;
		String priceAmountMSRP2   = null;
		float priceAmountMSRP2f = 0.0f;
		String priceOnlineFromMSRP2  = null;

		String priceAmountMAP1  = null;
		float priceAmountMAP1f = 0.0f;
		String priceOnlineFromMAP1  = null;
		String priceAmountMAP2   = null;
		float priceAmountMAP2f = 0.0f;
		String priceOnlineFromMAP2  = null;

		String priceAmountConsumer1  = null;
		float priceAmountConsumer1f = 0.0f;
		String priceOnlineFromConsumer1  = null;
		String priceAmountConsumer2  = null;
		float priceAmountConsumer2f = 0.0f;
		String priceOnlineFromConsumer2  = null;

		String priceProductId = null;
		String priceCurrency = null;

		// Iterate through pub xml attributes to determine which attrs
		// identifiers have been fetched.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			// Get attrFName
			Long xmlAttrId = iter.next();
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);

			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
			String alias = xmlAttr.getColumnAlias();
			// ColumnAlias
			if (alias != null) {
				if (alias.equals("price.amount.MSRP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					// The original string, not the parsed float, is written as the amount, so
					// '19.990' stays as typed. An unparsable amount leaves the float at 0, and the
					// slot is not written.
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMSRP1 = cfav.getValue();
						try {
							priceAmountMSRP1f = Float.parseFloat(priceAmountMSRP1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MSRP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMSRP1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MSRP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMSRP2 = cfav.getValue();
						try {
							priceAmountMSRP2f = Float.parseFloat(priceAmountMSRP2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MSRP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMSRP2 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MAP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMAP1 = cfav.getValue();
						try {
							priceAmountMAP1f = Float.parseFloat(priceAmountMAP1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MAP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMAP1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MAP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMAP2 = cfav.getValue();
						try {
							priceAmountMAP2f = Float.parseFloat(priceAmountMAP2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MAP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMAP2 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.consumer") || alias.equals("price.amount.consumer.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						// The aliases 'consumer' and 'consumer.1' fill the same slot; the
						// attribute visited later in the iteration wins.
						priceAmountConsumer1 = cfav.getValue();
						try {
							priceAmountConsumer1f = Float.parseFloat(priceAmountConsumer1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.consumer") || alias.equals("price.online-from.consumer.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromConsumer1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.consumer.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountConsumer2 = cfav.getValue();
						try {
							priceAmountConsumer2f = Float.parseFloat(priceAmountConsumer2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.consumer.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromConsumer2 = cfav.getValue();
					}
				} else if (alias.equals("price.product-id")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceProductId = cfav.getValue();
					}
				} else if (alias.equals("price.currency")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceCurrency = cfav.getValue();
					}
				}
			}
		}

		// Without a price.product-id value, the price always belongs to the SKU.
		if (priceProductId == null) {
			priceProductId = prodElem.getProductId();
		}

		if (priceProductId != null && priceProductId.equals(prodElem.getProductId())) {
			if (priceCurrency == null || priceCurrency.length() == 0) {
				// A missing currency is taken as USD; any other currency writes nothing.
				priceCurrency = "USD";
			}

			if (priceCurrency.equals("USD")) {
				boolean wrote = false;
				if (priceAmountMSRP1f > 0 && priceOnlineFromMSRP1 != null) {
					this.writeXmlPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					// An unparsable date drops only the online-from element; the price table is
					// still written.
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMSRP1);
					if (dateVal != null) {
						this.writeXmlPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlPrice("<amount quantity=\"1\">" + priceAmountMSRP1 + "</amount>");
					this.writeXmlPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountMSRP2f > 0 && priceOnlineFromMSRP2 != null) {
					this.writeXmlPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMSRP2);
					if (dateVal != null) {
						this.writeXmlPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlPrice("<amount quantity=\"1\">" + priceAmountMSRP2 + "</amount>");
					this.writeXmlPrice("</price-table>");
					wrote = true;
				}
				// A line break follows a book's tables only when one was written for this item.
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlPrice("\r");
					} else {
						this.writeXmlPrice("\r\n");
					}
				}

				wrote = false;
				if (priceAmountMAP1f > 0 && priceOnlineFromMAP1 != null) {
					this.writeXmlMapPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMAP1);
					if (dateVal != null) {
						this.writeXmlMapPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlMapPrice("<amount quantity=\"1\">" + priceAmountMAP1 + "</amount>");
					this.writeXmlMapPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountMAP2f > 0 && priceOnlineFromMAP2 != null) {
					this.writeXmlMapPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMAP2);
					if (dateVal != null) {
						this.writeXmlMapPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlMapPrice("<amount quantity=\"1\">" + priceAmountMAP2 + "</amount>");
					this.writeXmlMapPrice("</price-table>");
					wrote = true;
				}
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlMapPrice("\r");
					} else {
						this.writeXmlMapPrice("\r\n");
					}
				}

				wrote = false;
				if (priceAmountConsumer1f > 0 && priceOnlineFromConsumer1 != null) {
					this.writeXmlConsumerPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromConsumer1);
					if (dateVal != null) {
						this.writeXmlConsumerPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlConsumerPrice("<amount quantity=\"1\">" + priceAmountConsumer1 + "</amount>");
					this.writeXmlConsumerPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountConsumer2f > 0 && priceOnlineFromConsumer2 != null) {
					this.writeXmlConsumerPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromConsumer2);
					if (dateVal != null) {
						this.writeXmlConsumerPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlConsumerPrice("<amount quantity=\"1\">" + priceAmountConsumer2 + "</amount>");
					this.writeXmlConsumerPrice("</price-table>");
					wrote = true;
				}
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlConsumerPrice("\r");
					} else {
						this.writeXmlConsumerPrice("\r\n");
					}
				}

			}

		} else {
			// A price row for another product id is logged and not written.
			logger.severe("mismacth of product ids");

		}
	}

	/**
	 * Reads the related product number and relation type of a Relationships-link item by alias and
	 * adds them to the element. Without a related product nothing is recorded.
	 */
	private static void outputRelationshipData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item,
			ProductElement prodElem) throws Exception {
		String relatedProductId = null;
		String relatedType = null;
		// Iterate through pub xml attributes to determine which attrs
		// identifiers have been fetched.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			// Get attrFName
			Long xmlAttrId = iter.next();
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);

			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
			// ColumnAlias
			String alias = xmlAttr.getColumnAlias();
			if (alias != null) {
				if (alias.equalsIgnoreCase("Relationships_RelatedProductNo") || alias.equalsIgnoreCase("recommendation.product-id")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null) {
						if (cfav.getValue() != null && cfav.getValue().length() != 0) {
							relatedProductId = cfav.getValue();
						}
					}

				} else if (alias.equalsIgnoreCase("Relationships_RelationType") || alias.equalsIgnoreCase("recommendation.type")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = item.getItemMap().get(attrFName);
					}
					if (cfav != null) {
						if (cfav.getValue() != null && cfav.getValue().length() != 0) {
							relatedType = cfav.getValue();
						}
					}
				}
			}
		}

		if (relatedProductId != null && relatedProductId.length() > 0) {
			// The key is product number plus type, so one product with two types gives two
			// entries, and a repeated pair overwrites its entry.
			prodElem.setRelationships(relatedProductId, relatedType);
		}
	}

	/**
	 * Maps one item's values into the product element and reports whether the node's images and
	 * children should be processed. Price and Relationships nodes go to their own readers, Area
	 * nodes pass only for US_CONSUMER, and UOM nodes pass only for the first UOM item. For
	 * Product, Brand and Series nodes, values go to the product-level element until that product
	 * is output. Then attributes, video groups and dynamic attributes are mapped.
	 */
	private boolean outputXmlItemData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr taxonomyNodeAttr, Session session,ProductElement prodElem) throws Exception{
		boolean continueProcessingChildren = true;		
		// A node without attribute names maps nothing but still lets its images and children be
		// processed.
		if (node.getPubXmlAttrFNameHash() == null) {
			return continueProcessingChildren;
			
		}
		
		// Price nodes map nothing into the element; outputPriceData writes their values straight
		// to the price files.
		if (node.getCustomeNodeType() == LINK_REPO_PRICE) {
			outputPriceData(node, pubSpecObj, item, prodElem);
			return continueProcessingChildren;
		}
		
		if (node.getCustomeNodeType() == LINK_REPO_AREA) {
			
			boolean validArea = false;
			continueProcessingChildren = false;
			
			if(item != null && item.getItemMap() != null && areaAttrFNameInArea != null) {
				CustomFormatAttrValue areaCfav = item.getItemMap().get(areaAttrFNameInArea);				
				// US_CONSUMER is compared ignoring case. Any other area, or a missing value or
				// column, returns false.
				if(areaCfav != null && "US_CONSUMER".equalsIgnoreCase(areaCfav.getValue())) {
					validArea = true;
					continueProcessingChildren = true;
				}
			}
			
			if(!validArea) {
				return continueProcessingChildren;
			}
		}
		
		if (node.getCustomeNodeType() == LINK_REPO_UOM) {
			// Only the first UOM item counts per SKU: the counter on the SKU element blocks later
			// ones and their children.
			if(prodElem == null || prodElem.getNumOfUOM() > 0) return false;
			
			prodElem.incrementUOM();
		}

		if (node.getCustomeNodeType() == LINK_REPO_RELATIONSHIP) {
			
			// Relationship values are collected on the product-level element, so all SKUs of a
			// product share them.
			VariantObj  varObj = this.variantObjHash.get(prodElem.getProductNo());
			if(varObj != null && varObj.getProdElm() != null) {
				outputRelationshipData(node, pubSpecObj, item, varObj.getProdElm());
			}
			
			
			return continueProcessingChildren;
		}		
		
		boolean isProductRepo = false;
		ProductElement productRepoElm = null;
		
		// For these links, values go to the product-level element when a VariantObj exists;
		// without one they go to the SKU element.
		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT || node.getCustomeNodeType() == LINK_REPO_BRAND || node.getCustomeNodeType() == LINK_REPO_SERIES) {
			
			if(prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0) {
				return continueProcessingChildren;
			} 
			
			VariantObj varObj = this.variantObjHash.get(prodElem.getProductNo());
			if(varObj != null) {
				productRepoElm = varObj.getProdElm();
				isProductRepo  = true;
				
				if(varObj.isProductBeenProcessed()) {
					return continueProcessingChildren;
					
				} 
				
			} 
			
			
		}
			
		
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			Long xmlAttrId = iter.next();
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);
			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);			
			
			String colAlias = xmlAttr.getColumnAlias();
			
			// Attributes without a column alias are not output, because the alias is the key that
			// setMapping dispatches on.
			if ((colAlias == null) || (colAlias.length() == 0)) {
				continue;
			}
			
			String shortName = xmlAttr.getBpubContextMapRep().getShortName();
			
    		String value = null; 
    		HashMap<String, String> langValueMap  = new HashMap<String, String>();                		
    		boolean isVariantAttrValue  = false;
    		String repeatSep = null;
    		
    		// A repeat separator is kept only for repeatable regular attributes; the branches
    		// below clear it for translated and code-set values.
    		if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getRepeatableInd() != null && xmlAttr.getBformatAttr().getRepeatableInd() > 0L && xmlAttr.getBformatAttr().getRepeatSeparator() != null)  {
    			repeatSep = xmlAttr.getBformatAttr().getRepeatSeparator();
    		}                		
    		
			// Variant attributes skip the translation lookup here, since outputItemData collects
			// their translations separately.
			if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getFormatAttrId() != null && this.variantFmtAttrIdHash != null && this.variantFmtAttrIdHash.containsKey(xmlAttr.getBformatAttr().getFormatAttrId())) {
				isVariantAttrValue = true;
			}
			
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null) {
				cfav = item.getItemMap().get(attrFName);
				
			}
			
			
			// Empty values are skipped unless the spec outputs null values, and publishData sets
			// that option to false.
			if ((cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
				if (cfav == null) {
					value = "";
				} else if ((xmlAttr != null) && ((xmlAttr.getAttrTypeInd() == null) || (xmlAttr.getAttrTypeInd().intValue() == 0))) {
					// Regular attribute ( not Controlled value or Owner of Controlled
					// value)
					value = cfav.getValue();
					
					if(!isVariantAttrValue) {
						// Multilingual attributes take their per-language values from the
						// F_<id>_<ext> item keys.
						if (xmlAttr.getBformatAttr() != null && EPIMUtility.needToProcessLanguages(languageList, xmlAttr.getBformatAttr())) {
							
							repeatSep = null; //Language value doesn't carry repeat separator
							
							for (Blanguage langObj : languageList) {
								
								String langAttrNAme = attrFName + "_" + langObj.getExtension();
								if(item != null) {
									CustomFormatAttrValue cfavLang = item.getItemMap().get(langAttrNAme);
									if(cfavLang != null && cfavLang.getValue() != null) {
										langValueMap.put(langObj.getExtension(), cfavLang.getValue());
									} 
									
								}
							}
							
						} else if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getBcodeSet() != null && xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() != null) {
							
							repeatSep = null; //Owner value doesn't carry repeat separator;                    			
							
	                    	// Code-set attributes take their translations from the detail whose
	                    	// code equals the raw value.
	                    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, this.bsession); 
	                    	BcodeSetDetail csd = csValMap.get(value);
	                    	
	                    	if(csd != null && csd.getAllLanguages() != null && csd.getAllLanguages().length() > 0) {
	                    		try {
									JSONObject descObj = XML.toJSONObject(csd.getAllLanguages());
									if(descObj != null) {			
										Iterator<String> langIter = descObj.keys();
										while (langIter.hasNext()) {
											String lang = langIter.next();
											String csdLvalue = null;
											try {
												csdLvalue = (String)descObj.get(lang);
											} catch (Exception ex) {
												//Ignore error
											}
											if(csdLvalue != null && csdLvalue.length() > 0) {
												langValueMap.put(lang, csdLvalue);
											}
											
										}
									}
								} catch (Exception e) {
									//ignore error
								}
	                    																
	                    	}
						}
					}
					
					// Controlled value or Owner of Controlled values attribute
				} else {
					// attrTypeInd 1 writes the code's description and 2 writes the code's owner;
					// an unknown code gives an empty value.
					BcodeSetDetail codeDetail = null;                    		
					
					if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getBcodeSet() != null && xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() != null) {
						
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						
                    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, this.bsession); 
                    	codeDetail = csValMap.get(cfav.getValue());
					}
					
					if (xmlAttr != null && xmlAttr.getAttrTypeInd().intValue() == 1) {
						//controlled value
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						
						value = (codeDetail != null && codeDetail.getDescription() != null) ? codeDetail.getDescription() : "";
						
	                    if(!isVariantAttrValue && codeDetail != null && codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) {
	                    	 
	                    	try {
	                    		JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());			
	    						
								Iterator<String> langIter = descObj.keys();
								while (langIter.hasNext()) {
									String lang = langIter.next();
									String langValue = null;
									try {
										langValue = (String)descObj.get(lang);
									} catch (Exception ex) {
										//Ignore error
									}
									if(langValue != null && langValue.length() > 0) {
										langValueMap.put(lang, langValue);
									}
								}
								
							} catch (Exception e) {
								//ignore
							}
	                    }						

					} else if (xmlAttr != null && xmlAttr.getAttrTypeInd().intValue() == 2) {
						
						//owner
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						value = (codeDetail != null && codeDetail.getOwner() != null) ? codeDetail.getOwner() : "";
					}
				}

				if (value == null || value.length() == 0) {
					value = "";
				}			
				
				// The taxonomy attribute's value becomes the classification category instead of a
				// mapping, and the loop moves on to the next attribute.
				if(taxonomyNodeAttr != null && (xmlAttr == null || taxonomyNodeAttr.getFormatAttrId().intValue() == xmlAttr.getBformatAttr().getFormatAttrId().intValue())) {
					if(isProductRepo) {
						if(productRepoElm != null) {
							productRepoElm.setClassificationCategory(value);
						}
					} else {
						prodElem.setClassificationCategory(value);						
					}					
					continue;
				}
				
				//Add Mapping to Product Object
				
				if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
					// The default value is mapped first, then each non-default language's
					// translation. The default language is skipped because its value is the
					// default.
					if(isProductRepo) {
						
						if(productRepoElm != null) {
							
							productRepoElm.setMapping(shortName, colAlias, value, "default", repeatSep);
							if(langValueMap != null && langValueMap.size() > 0) {
								for (Blanguage langObj : languageList) {
									if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
										continue;
									} else if (langValueMap.get(langObj.getExtension()) != null) {
										productRepoElm.setMapping(shortName, colAlias, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
									}
								}
							}							
							
						}
						
					} else {                			                			
		    			prodElem.setMapping(shortName, colAlias, value, "default", repeatSep);
		    			if(langValueMap != null && langValueMap.size() > 0) {
							for (Blanguage langObj : languageList) {
								if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
									continue;
								} else if (langValueMap.get(langObj.getExtension()) != null) {
									prodElem.setMapping(shortName, colAlias, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
								}
							}
						}
	    			}
				}
			}
		}
		// look for assoc attributes
		if ((node.getAssocAttrHash().size() > 0) || (pubSpecObj.isImageInLowerLevel() && node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0)) {
			
			// Association groups: every attribute of a group is split into its repeated values. A
			// group whose attribute alias starts with 'productVideo.' is treated as video and
			// stored with the length of its longest list.
			Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash().values().iterator();
			while (iter2.hasNext()) {
				ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
				
				String assocName = null;
				int maxList = 0;
				
				LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
				
				
				for (BpubXmlAttr xmlAttr : xmlAttrList) {
					String fName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
					String tag = xmlAttr.getColumnAlias();
					if ((tag == null) || (tag.length() == 0)) {
						BformatAttr fmtAttr = xmlAttr.getBformatAttr();
						tag = fmtAttr.getName();
					}
					if (item != null) {
						CustomFormatAttrValue cfav = item.getItemMap().get(fName);
												
						// Null for an empty value, so such an attribute adds a null list to
						// valueHash.
						List<String> attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());						
						
						if(tag != null  && tag.startsWith("productVideo.")) {
							assocName = "video";
						}
						
						if (assocName == null) {
							assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
						}
						
						if(attrValueList != null && maxList < attrValueList.size()) {
							maxList = attrValueList.size();
						}
						
						valueHash.put(tag, attrValueList);
					}
				}
				
				if(maxList != 0 && assocName != null && assocName.equalsIgnoreCase("video")){
					if(isProductRepo) {
						if(productRepoElm != null) {
							productRepoElm.setVideoList(valueHash);
							productRepoElm.setMaxVideoListSize(maxList);
						}
					} else {
						prodElem.setVideoList(valueHash);
						prodElem.setMaxVideoListSize(maxList);						
					}					
				}
			}
			
		}
		
		
		// Check for Dynamic Control Attr
		if (node.getDynControlAttr() != null) {		
			
			
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			
			// Dynamic attribute definitions are fetched once per node short name and merged into
			// dynamicAttrFNameHash by control value; keys that already exist are extended with
			// putAll.
			if(!this.nodeNameFordynamicAttrFNameHash.contains(node.getPubCmRepLinkrel().getShortName())) {
				HashMap<String, LinkedHashMap<String, BformatAttr>> newDynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), this.bsession);        	
	        	
				if(newDynamicAttrFNameHash != null && newDynamicAttrFNameHash.size() != 0) {                        
	                    
					if(this.dynamicAttrFNameHash == null || this.dynamicAttrFNameHash.size() == 0) {
						this.dynamicAttrFNameHash = newDynamicAttrFNameHash;					
					} else {
						
						if(this.dynamicAttrFNameHash == null) { 
							this.dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
						}
						
						Iterator<String> dynIter = newDynamicAttrFNameHash.keySet().iterator();
						while(dynIter.hasNext()) {
							String key = dynIter.next();
							LinkedHashMap<String, BformatAttr> newNameHash = newDynamicAttrFNameHash.get(key);
							LinkedHashMap<String, BformatAttr> nameHash = this.dynamicAttrFNameHash.get(key);
							if(nameHash == null) {
								this.dynamicAttrFNameHash.put(key, newNameHash);;
							} else {
								nameHash.putAll(newNameHash);
								
							}
						}
					}
				}                        
				this.nodeNameFordynamicAttrFNameHash.add(node.getPubCmRepLinkrel().getShortName());
				
			}
			
			if (item != null) {
				CustomFormatAttrValue controlCfav = item
						.getItemMap().get("F_" + node.getDynControlAttr().getFormatAttrId());
				if (controlCfav != null && controlCfav.getValue() != null
						&& controlCfav.getValue().length() != 0) {
					// The control attribute's value selects the set of dynamic attributes, e.g.
					// the value 'Amp' picks dynamicAttrFNameHash.get('Amp').
					dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav
							.getValue());
				}

				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {
					Iterator<String> dynIter = dynFmtAttrHash.keySet()
							.iterator();
					while (dynIter.hasNext()) {
						String fName = dynIter.next();
						
                		BformatAttr bfa = FmtAttrManager.getInstance().getFormatAttrObj(
                				fName);
                		String repeatSep = null;
                		if (bfa != null && bfa.getRepeatableInd() != null
                				&& bfa.getRepeatableInd() > 0L
                				&& bfa.getRepeatSeparator() != null) {
                			repeatSep = bfa.getRepeatSeparator();
                		}                		
                		
                		boolean isVariantAttrValue  = false;                		                		
            			if (bfa != null && bfa.getFormatAttrId() != null && this.variantFmtAttrIdHash != null && this.variantFmtAttrIdHash.containsKey(bfa.getFormatAttrId())) {
            				isVariantAttrValue = true;
            			}						
                		
                		String value = null;
                		HashMap<String, String> langValueMap  = new HashMap<String, String>();                		
                		
                		CustomFormatAttrValue dynCfav = item
								.getItemMap().get(fName);
                		// A missing value is skipped unless null values are output.
                		if (dynCfav == null) { // Skip this value unless null values are output
							if (!pubSpecObj.isOutputNullAttrValue()) {
								continue;
							}
                		} else if(bfa != null && bfa.getBcodeSet() != null && bfa.getBcodeSet().getCodeSetId() != null) {
                			repeatSep = null; //Control & Owner value doesn't carry repeat separator;
                			
                	    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(bfa.getBcodeSet().getCodeSetId(), false, this.bsession);                                             		
                	    	BcodeSetDetail codeDetail = csValMap.get(dynCfav.getValue());
                	    	value = (codeDetail != null && codeDetail.getDescription() != null) ? codeDetail.getDescription() : "";
                	    	
		                    if(!isVariantAttrValue && codeDetail != null && codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) {
		                    	 
		                    	try {
		                    		JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());			
		    						
									Iterator<String> langIter = descObj.keys();
									while (langIter.hasNext()) {
										String lang = langIter.next();
										String langValue = null;
										try {
											langValue = (String)descObj.get(lang);
										} catch (Exception ex) {
											//Ignore error
										}
										if(langValue != null && langValue.length() > 0) {
											langValueMap.put(lang, langValue);
										}
									}
									
								} catch (Exception e) {
									//ignore
								}
		                    }

						} else {
                	    	value = dynCfav.getValue();
							if (!isVariantAttrValue && bfa != null && EPIMUtility.needToProcessLanguages(languageList, bfa)) {
								
								repeatSep = null;
								
								for (Blanguage langObj : languageList) {
									
									String langAttrNAme = fName + "_" + langObj.getExtension();
									CustomFormatAttrValue cfavLang = item.getItemMap().get(langAttrNAme);
									if(cfavLang != null && cfavLang.getValue() != null) {
										langValueMap.put(langObj.getExtension(), cfavLang.getValue());
									} 									
								}
							}
                		}
                		                		                		
                		// The output name is the dynamic attribute's name made into an id, and the
                		// value is stored as a custom attribute of the element.
                		BformatAttr dynAttr = dynFmtAttrHash.get(fName);
                		String name = dynAttr.getName();
                		
                	
                		if (value == null || value.length() == 0) {
                			value = "";
                		}
                		
                		if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
                			String nameId = makeId(name);                			
                			if(isProductRepo) {
								if(productRepoElm != null) {
									productRepoElm.setDynamicAttrVal(nameId,value, "default", repeatSep);
									if(langValueMap != null && langValueMap.size() > 0) {
										for (Blanguage langObj : languageList) {
											if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
												continue;
											} else if (langValueMap.get(langObj.getExtension()) != null) {
												productRepoElm.setDynamicAttrVal(nameId, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
											}
										}
									}																		
																	
								}                    				
                    		} else {                    			                    			
                    			prodElem.setDynamicAttrVal(nameId,value, "default", repeatSep);
                				if(langValueMap != null && langValueMap.size() > 0) {
        							for (Blanguage langObj : languageList) {
        								if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
        									continue;
        								} else if (langValueMap.get(langObj.getExtension()) != null) {
        									prodElem.setDynamicAttrVal(nameId, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
        								}
        							}
        						}					                			                			                			
                    		}
                		}
					}
				}
			}
		}
		
		return continueProcessingChildren;
	}

	private void clearOutputRecordHash() {
	
	}

	/**
	 * isAccessory is fixed at false, so this returns the link's main-item info, or null for a null
	 * argument.
	 */
	private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;

		if (repLinkrelInfoObj == null) {
			return null;
		}

		if (isAccessory)
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		else
			itemInfo = repLinkrelInfoObj.getMainItem();
		return itemInfo;
	}

	/**
	 * Filters image output: it skips Product-link nodes without a complete SKU or whose product
	 * was already output, and nodes without image contexts.
	 */
	private void outputImageData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			PubDamInfo damInfo , String fullPathDirToZip, Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		BlinkRelationship linkRelationship = node.getLinkToUse();

		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT) { // product
			if (prodElem == null 
					|| prodElem.getProductId() == null || prodElem.getProductId().length() == 0
					|| prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0) {
				return;
			}
						
			VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
			
			if (varObj != null && 
					varObj.isProductBeenProcessed()) { // allow to process once
				return;
			}					
		}

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}

		// skip the images of links with subtype code 0 or 2
		if ((linkRelationship != null)
				&& ((String.valueOf("0").equals(linkRelationship.getSubTypeCode())) || (String.valueOf("2")
						.equals(linkRelationship.getSubTypeCode())))) {
			return;
		}

		outputImage(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
	}

	/**
	 * The spec's image-in-lower-level flag chooses which of the two image walkers runs; both add
	 * images to the element and copy the files.
	 */
	private void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			Bpublication publication, PubDamInfo damInfo , String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
		} else {
			outputImageInSameLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
		}
	}

	/**
	 * For each image context and each image, adds the image to the SKU element once per requested
	 * image type and matching destination. It also records the DAM link and master items as
	 * publication details and copies the file into the zip directory. The image list is loaded for
	 * this single item through pubUtil.getImageInfoForLink.
	 */
	private void outputImageInLowerLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			Bpublication publication, PubDamInfo damInfo , String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		List<PubImageObj> imageList = null;
		String shortName = node.getPubCmRepLinkrel().getShortName();

		logger.log(Level.INFO, "get image for " + shortName);

		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);

		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		} else {
			// ===============================================================
			// save this item in the list of items so that when image info is
			// obtained it can be linked to more than one item for a link
			// ===============================================================
			ArrayList<CustomRepositoryItem> itemList = new ArrayList();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// ===========================================================================
			// get info for image
			// ===========================================================================
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);
		}

		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}

		boolean doneRoot = false;

		// ===========================================================================
		// for each imageContext
		// ===========================================================================
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();

		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(
					imageContext);

			// ===============================================================
			// get the list of the images that were available for this
			// imageContext
			// ===============================================================
			imageList = null;

			if (itemInfo != null) {
				if (itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo().get(imageContext);
				}
			}

			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
				continue;
			}

			logger.log(Level.INFO, "imageContext '" + imageContext + "' has " + imageList.size() + " images");
			logger.log(Level.INFO, "imageList size = " + imageList.size());

			// ===========================================================
			// for each image in the list
			// ===========================================================
			Iterator<PubImageObj> iter = imageList.iterator();
			while (iter.hasNext()) {
				PubImageObj pubImageObj = iter.next();
				if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
					continue;
				}

				if (!doneRoot) {
					doneRoot = true;
				}

				// ===========================================================
				// for each type of image that we are looking for
				// ===========================================================
				Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
				while (imageTypeIter.hasNext()) {
					String imageType = imageTypeIter.next();
					ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);

					// ===========================================================
					// for each destination we are doing this link to an
					// image (note: imageType may be output many times in
					// a metadata
					// file name if the style definition has many the same
					// imageType
					// specified for this imageContext)
					// ===========================================================
					Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
					while (xmlAttrIter.hasNext()) {
						BpubXmlAttr xmlAttr = xmlAttrIter.next();

						// A destination with a priority takes only the image whose priority string
						// equals it.
						if (xmlAttr.getImageContextPriority() != null
								&& !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
							continue;
						}

						int imagePriority = 999999;

						if (pubImageObj.getPriority() != null) {
							try {
								// A missing or unparsable priority becomes 999999, so such images
								// sort last.
								imagePriority = Integer.parseInt(pubImageObj.getPriority());
							} catch (Exception e) {
							}
						}

						String imageCaption = null;
						if (pubImageObj.getCaption() != null) {
							imageCaption = pubImageObj.getCaption();
						}

						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						String imageTypeExt = null;

						// get file paths and file extension for image
						if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
							HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);

							imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
							imageOutputFilePath = pathHash.get("outputRelativeFilePath");
							imageTypeExt = pathHash.get("type");

						}

						// change the file extension on the image.
						String fileName = pubImageObj.getFileName();

						// Example: file 'guitar.tif' with type 'jpg' becomes 'guitar.jpg'; a name
						// without a dot gets '.jpg' appended.
						if (imageTypeExt != null && imageTypeExt.length() != 0) {
							int dotPos = fileName.lastIndexOf(".");
							String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
							fileName = baseName + "." + imageTypeExt;
						}

						String filePathName = fileName;


						// generate relative path to image.
						if (fileName != null && imageOutputFilePath != null) {
							// A missing trailing separator is added as a backslash; outputSkuData
							// later turns backslashes into slashes.
							if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
								imageOutputFilePath = imageOutputFilePath + "\\";
							}

							filePathName = imageOutputFilePath + fileName;
						}

						String variantAttr = "GLOBAL";

						// Root SKUs start from GLOBAL, or VARIANT_ALL for a master with variants.
						// A VariationAttribute value on the DAM link replaces that key, and
						// setImages turns a missing value into GLOBAL.
						if (node.isRootNodeInd()) {
							if (prodElem.isMainItem() && !prodElem.isHasVariants()) {
								variantAttr = "GLOBAL"; // none variant product
							} 
							else if (prodElem.isMainItem()) {
								variantAttr = "VARIANT_ALL"; // variant product
							} 
							else {
								variantAttr = "GLOBAL"; // children
							}
							if (variantAttrFNameInDamLink != null && variantAttrFNameInDamLink.length() > 0 && pubImageObj.getAddtionalDamLinkAttr() != null) {
								variantAttr = pubImageObj.getAddtionalDamLinkAttr().get(variantAttrFNameInDamLink);
							}
						}
				

						// add the image to the xml stream
						if (filePathName != null && filePathName.length() > 0) {
							prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);		
						}

						// Store the information for the publication
						pubUtil.storePublicationDetail(publication, 
								(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
								(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
								pubImageObj.getDamLinkItemId(),
								publicationDeatilItemIdSet, null, null, bsession);

						pubUtil.storePublicationDetail(publication, 
								(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
								(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
								pubImageObj.getDamMasterItemId(),
								publicationDeatilItemIdSet, null, null, bsession);
						
						// copy the image from the input directory to the
						// zip directory
						try {
							// Copy failures are logged, and the loop continues.
							pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip,
									outputImageSet, outputImagePathSet);
						} catch (Exception ex) {
							pubUtil.writeLog(logFileWriter, ex.getMessage());
						}
					}
				}
			}
		}
	}

	// =========================================================================
	private void outputImageInSameLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
			CustomRepositoryItem item, Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		// Same walk as the lower-level version, but with image types outside and images inside.
		// For root SKUs the variant key becomes VARIANT_ALL for non-main SKUs and GLOBAL
		// otherwise. Document-context images on a Product link go to the product-level element
		// until the product is output; all other images go to the SKU element.
		List<PubImageObj> imageList = null;
		String shortName = node.getPubCmRepLinkrel().getShortName();
		PubItemInfoObj itemInfo = null;

		// ===========================================================================
		// grab the published info for this link from the hashtable
		// ===========================================================================
		logger.log(Level.INFO, "get image for " + shortName);

		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		itemInfo = getItemInfo(repLinkrelInfoObj);

		if (repLinkrelInfoObj == null) {
			return;
		}

		// ===========================================================================
		// get the list of images for the specified link
		// ===========================================================================
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		} else {
			// ===============================================================
			// save this item in the list of items so that when image info is
			// obtained it can be linked to more than one item for a link
			// ===============================================================
			ArrayList<CustomRepositoryItem> itemList = new ArrayList();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// ===========================================================================
			// get info for image
			// ===========================================================================
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);
		}

		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}

		// ===========================================================================
		// for each imageContext
		// ===========================================================================
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();

		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(
					imageContext);

			// ===============================================================
			// get the list of the images that were available for this
			// imageContext
			// ===============================================================
			imageList = null;

			if (itemInfo != null) {
				if (itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo().get(imageContext);
				}
			}

			// Contexts without images are logged but still walked; the destination loop then skips
			// each destination.
			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
			}

			logger.log(Level.INFO, "imageContext '" + imageContext + " imageList size = "
					+ ((imageList == null ? 0 : imageList.size())));

			// ===========================================================
			// for each type of image that we are looking for
			// ===========================================================
			Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
			while (imageTypeIter.hasNext()) { // imageType
				String imageType = imageTypeIter.next();
				int imagePriority = 999999;
				String fileName = "";

				ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);

				// ===========================================================
				// for each destination we are doing this link to an
				// image (note: imageType may be output many times in
				// a metadata
				// file name if the style definition has many the same
				// imageType
				// specified for this imageContext)
				// ===========================================================
				Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
				while (xmlAttrIter.hasNext()) { // PubXmlAttrImageContextType
					BpubXmlAttr xmlAttr = xmlAttrIter.next();

					if (imageList == null || imageList.size() == 0) {
						continue;
					}

					PubImageObj pubImageObj = null;
					Iterator<PubImageObj> iter = imageList.iterator();

					while (iter.hasNext()) {
						pubImageObj = iter.next();
						boolean hasImage = true;

						// Null or nameless entries are skipped for output and for publication
						// details.
						if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
							hasImage = false;
						}

						String filePathName = "";
						String imageInputFilePath = null;
						String imageOutputFilePath = null;

						if (hasImage) {
							if (xmlAttr.getImageContextPriority() != null
									&& !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
								continue;
							}

							imagePriority = 999999;

							if (pubImageObj.getPriority() != null) {
								try {
									imagePriority = Integer.parseInt(pubImageObj.getPriority());
								} catch (Exception e) {
								}
							}

							String imageCaption = null;
							if (pubImageObj.getCaption() != null) {
								imageCaption = pubImageObj.getCaption();
							}

							String imageTypeExt = null;

							// get file paths and file extension for image
							if (damInfo != null && damInfo.getImageTypeHash() != null
									&& damInfo.getImageTypeHash().get(imageType) != null) {
								HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);

								imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}

							// change the file extension on the image.
							fileName = pubImageObj.getFileName();

							if (imageTypeExt != null && imageTypeExt.length() != 0) {
								int dotPos = fileName.lastIndexOf(".");
								String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
								fileName = baseName + "." + imageTypeExt;
							}

							filePathName = fileName;

							// generate relative path to image.
							if (fileName != null && imageOutputFilePath != null) {
								if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
									imageOutputFilePath = imageOutputFilePath + "\\";
								}

								filePathName = imageOutputFilePath + fileName;
							}

							String variantAttr = "GLOBAL";

							if (node.isRootNodeInd()) {
								if (variantAttrFNameInDamLink != null && variantAttrFNameInDamLink.length() > 0 && pubImageObj.getAddtionalDamLinkAttr() != null) {
									variantAttr = pubImageObj.getAddtionalDamLinkAttr().get(variantAttrFNameInDamLink);
								}


								variantAttr = null;
								if (variantAttr == null) {
									if (prodElem != null && !prodElem.isMainItem()) {
										variantAttr = "VARIANT_ALL"; // children
									} 
									else {
										variantAttr = "GLOBAL"; // variant product and none variant product
									}
								}
							}

							// add the image to the xml stream
							if (filePathName != null && filePathName.length() > 0) {
								// document images of a product go to its variant object
								if (imageContext != null && imageContext.equals("Document")) {
									if (node.getCustomeNodeType() == LINK_REPO_PRODUCT) { // product
										if (prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0 &&
												prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0) {
											
											VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
											if (varObj != null && varObj.getProdElm() != null && 
													!varObj.isProductBeenProcessed()) { // only for not yet processed product
												varObj.getProdElm().setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
											}
										}
									} else if (prodElem != null) {
										prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
									}
								} else if (prodElem != null) {
									prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
								}
							}
						}

						if (hasImage) {
							// Store the information for the publication
							pubUtil.storePublicationDetail(publication, 
									(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
											(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
													pubImageObj.getDamLinkItemId(),
													publicationDeatilItemIdSet, null, null, bsession);

							pubUtil.storePublicationDetail(publication, 
									(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
											(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
													pubImageObj.getDamMasterItemId(),
													publicationDeatilItemIdSet, null, null, bsession);

							// copy the image from the input directory to the
							// zip directory
							try {
								pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName,
										fullPathDirToZip, outputImageSet, outputImagePathSet);
							} catch (Exception ex) {
								pubUtil.writeLog(logFileWriter, ex.getMessage());
							}
						}
					}
				}
			}
		}
	}		

	/**
	 * Runs the context's custom callout class, when one is configured and an instance is returned,
	 * on the product output's writer only. Failures are rethrown with their message prefixed.
	 */
	private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext) throws Exception {
		
		if (pubContext.getCustomCalloutClass() != null) {
			
			pubUtil.writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass());
			
			CustomPublishAction customAction = PubUtil.getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);
			if (customAction != null) {
				try {
					customAction.processPublishedData(prodOutput.getDataWriter());
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
		}
		
	}

	/**
	 * Reflects the last abort check done during publishData.
	 */
	public boolean isJobAborted() {
		return jobAborted;
	}

	/**
	 * Writes to the file writer when there is one, else appends to the buffer when there is one,
	 * else drops the text.
	 */
	private void writeXmlCat(String xml) throws Exception {

		if (catOutput != null && catOutput.getDataWriter() != null) {
			catOutput.getDataWriter().write(xml);
		} else if (catOutput.getOutputBuf() != null) {
			catOutput.getOutputBuf().append(xml);
		}
	}

	/**
	 * Writes an x-default element from the map's 'default' entry, empty when required and missing,
	 * then one element for each other non-empty language. Example: {default: Bass, fr: Basse}
	 * writes two display-name elements, x-default and fr.
	 */
	private void writeMultiLangElem(String elemName, HashMap<String,String> langMap, boolean required) throws Exception {
		
		String defaultVal = (langMap == null)?null:langMap.get("default");
		if (defaultVal != null && defaultVal.length() > 0) {
			writeXmlProd("<" + elemName + " xml:lang=\"x-default\">" + StringUtils.forXMLElementVal(defaultVal) + "</" + elemName  + ">");
		}
		else if (required) {
			writeXmlProd("<" +elemName + " xml:lang=\"x-default\"></" + elemName + ">");
		}
		
		if (langMap != null) {
			Iterator<Map.Entry<String, String>> iter = langMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,String> e = iter.next();
				if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0)
					writeXmlProd("<" + elemName + " xml:lang=\"" + e.getKey() + "\">" + StringUtils.forXMLElementVal(e.getValue()) + "</" + elemName  + ">");
			}
		}
	}

	private void writeXmlProd(String xml) throws Exception {

		if (prodOutput != null && prodOutput.getDataWriter() != null) {
			prodOutput.getDataWriter().write(xml);
		} else if (prodOutput.getOutputBuf() != null) {
			prodOutput.getOutputBuf().append(xml);
		}
	}

	private void writeXmlRel(String xml) throws Exception {

		if (relOutput != null && relOutput.getDataWriter() != null) {
			relOutput.getDataWriter().write(xml);
		} else if (relOutput.getOutputBuf() != null) {
			relOutput.getOutputBuf().append(xml);
		}
	}

	private void writeXmlRecommendation(String xml) throws Exception {

		if (recommendationOutput != null && recommendationOutput.getDataWriter() != null) {
			recommendationOutput.getDataWriter().write(xml);
		} else if (recommendationOutput.getOutputBuf() != null) {
			recommendationOutput.getOutputBuf().append(xml);
		}
	}

	/**
	 * Price writes do nothing when the book is disabled, so price-writing code can call them
	 * without checks.
	 */
	private void writeXmlPrice(String xml) throws Exception {
		
		if (usePriceBook1) {
			if (priceOutput != null && priceOutput.getDataWriter() != null) {
				priceOutput.getDataWriter().write(xml);
			} else if (priceOutput.getOutputBuf() != null) {
				priceOutput.getOutputBuf().append(xml);
			}
		}
	}

	private void writeXmlMapPrice(String xml) throws Exception {
		
		if (usePriceBook2) {
			if (mapPriceOutput != null && mapPriceOutput.getDataWriter() != null) {
				mapPriceOutput.getDataWriter().write(xml);
			} else if (mapPriceOutput.getOutputBuf() != null) {
				mapPriceOutput.getOutputBuf().append(xml);
			}
		}
	}

	private void writeXmlConsumerPrice(String xml) throws Exception {
		
		if (usePriceBook3) {
			if (consumerPriceOutput != null && consumerPriceOutput.getDataWriter() != null) {
				consumerPriceOutput.getDataWriter().write(xml);
			} else if (consumerPriceOutput.getOutputBuf() != null) {
				consumerPriceOutput.getOutputBuf().append(xml);
			}
		}
	}

	// Flush all the xml content
	private synchronized void flushAllXml() {
		// Flushes every open writer; buffers need no flush. This method is synchronized on the
		// instance and flushXml on the class.
		flushXml(catOutput);
		flushXml(prodOutput);
		flushXml(relOutput);
		flushXml(recommendationOutput);
		if (usePriceBook1)
			flushXml(priceOutput);
		if (usePriceBook2)
			flushXml(mapPriceOutput);
		if (usePriceBook3)
			flushXml(consumerPriceOutput);
	}

	// Flush the xml output
	private static synchronized void flushXml(PubOutput pubOutput) {
		
		// Flush errors are ignored.
		if (pubOutput != null && pubOutput.getDataWriter() != null) {
			try {
				pubOutput.getDataWriter().flush();
			} catch (Exception ex) {
		
			}
		}
	}

	// get multi-value values of the cfa
	private static List<String> getRepeatableAttrData (CustomFormatAttrValue cfa, BformatAttr fmtAttr) {
		
		// Splits a value into its repeated parts with the attribute's separator, a double-quote
		// text qualifier and the attribute's hierarchy flag. When no separator is set, a comma is
		// used and stored back on the attribute. Returns null for an empty value or a missing
		// attribute.
		Vector<String> valList = null;
		
		if (cfa == null || cfa.getValue() == null || cfa.getValue().trim().length() == 0 || fmtAttr == null)
			return valList;
		
		if (fmtAttr.getRepeatSeparator() == null || fmtAttr.getRepeatSeparator().length() == 0) {
			fmtAttr.setRepeatSeparator(",");
		}
		String textQualifier = "\"";
		boolean isHierarchy = false;
		if (fmtAttr.getHierarchyInd() != null && fmtAttr.getHierarchyInd().intValue() == 1)
			isHierarchy = true;
		valList = StringUtils.parseString(cfa.getValue(), fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, true);
		return valList;
		
	}

	/**
	 * Writes the category tree. The parent chains of all taxonomy nodes are merged into a nested
	 * map keyed by code-set detail, so shared ancestors appear once. A fixed root category is
	 * written and the tree is printed depth-first. cmap maps detail ids to the print hierarchy's
	 * own details, so category ids use that code set's codes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void outputPrintHierarchyFromSavedSet (final HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, 
				int maxCodeLevel, PubSpecObj pubSpecObj) throws Exception {
		
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) return;
		HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> codeSetHash = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>();
		OrderedHashMap<String,BcodeSetDetail> fullCodelistMap = null;
		if (pubSpecObj.getPrintHierarchyId() != null) 
			fullCodelistMap = profilef_.getCodeSetDetailMap(pubSpecObj.getPrintHierarchyId(),false, bsession);
		
		HashMap<Long,BcodeSetDetail> cmap = new HashMap<Long,BcodeSetDetail>();
		if (fullCodelistMap != null) {
			Iterator iter = fullCodelistMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, BcodeSetDetail> entry = (Map.Entry)iter.next();
				BcodeSetDetail detail = entry.getValue();
				if (detail != null)
					cmap.put(detail.getCodeSetDetailId(), detail);
			}
		}
		
		//build the hierarchy tree from each saved code path
		Iterator iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = (ArrayList<BcodeSetDetail>)iter.next();
			HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> treeHash = codeSetHash;
			// Example: chains [A,B,C] and [A,B,D] give A -> B -> {C, D}. Merging relies on equal
			// details being the same object, which getHiearchyFromProductForItemTree ensures by
			// sharing one instance per detail id.
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> child = (HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>)treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>();
					treeHash.put(codeDetail,child);
				}
				treeHash = child;
			} 
		}
		
		// output the root element
		writeXmlCat("<category category-id=\"root\">");
		// The root category's display name is a fixed literal.
		writeXmlCat("<display-name xml:lang=\"x-default\">Northwind Storefront Category</display-name>");
		writeXmlCat("<online-flag>true</online-flag>");
		writeXmlCat("</category>");	
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			writeXmlCat("\r");
		else
			writeXmlCat("\r\n");
		
		printCodeSetTree(codeSetHash,null,pubSpecObj, cmap);
	}

	/**
	 * Writes one category-assignment per (category code, product id) pair, with a primary flag
	 * when the product's primary node equals the code.
	 */
	private void outputHierachyAndSkuNum (PubSpecObj pubSpecObj) throws Exception {
		
		if (hierachyNodeProductIdSetHash == null || hierachyNodeProductIdSetHash.size() == 0) return;
		
		Iterator<String> iter = hierachyNodeProductIdSetHash.keySet().iterator();
		while (iter.hasNext()) {
			String code = iter.next();
			if (code != null) {
				LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(code);
				if (prodIdSet != null) {
					for (Map.Entry<String, String> entry : prodIdSet.entrySet()) 
					{
						boolean isPrimary = false;
						String prodId = entry.getKey();
						if (prodId != null) {
							String prodNo = entry.getValue();
							if (prodNo == null) {
								// Example: 'product-P1' gives product number 'P1'; an id without
								// the prefix is used as the number unchanged.
								if (prodId.startsWith("product-"))
									prodNo = prodId.substring("product-".length());
								else
									prodNo = prodId;
							}
							
							VariantObj varObj = variantObjHash.get(prodNo);
							if (varObj != null && varObj.getProdElm() != null && varObj.getProdElm().getPrimaryNode() != null && varObj.getProdElm().getPrimaryNode().equals(code))
								isPrimary = true;
							
							writeXmlRel("<category-assignment category-id=\"" + makeId(code) + "\" product-id=\"" + makeId(prodId) + "\">");
							if (isPrimary)
								writeXmlRel("<primary-flag>true</primary-flag>");
							writeXmlRel("</category-assignment>");
							if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
								writeXmlRel("\r");
							else
								writeXmlRel("\r\n");
						}
					}
				}
			}
		}
	}

	/**
	 * Prints each node and then its subtree, so a parent category is always written before its
	 * children. Sibling order follows HashMap iteration; the position element carries the
	 * sequence.
	 */
	private void printCodeSetTree(HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> codeSetHash,String parentCodeName, PubSpecObj pubSpecObj, HashMap<Long,BcodeSetDetail> cmap) throws Exception {
		
		//iterate tree and get code set detail into category xml
		String code = null;
		HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> nextLevelCode = null;
		String origCode = null;
		Iterator iter = codeSetHash.keySet().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail)obj;
				code = codeDetail.getCode();
				
				origCode = null;
				if (cmap != null) {
					BcodeSetDetail origCodeDetail = cmap.get(codeDetail.getCodeSetDetailId());
					if (origCodeDetail != null)
						origCode = origCodeDetail.getCode();
				}
				nextLevelCode = (HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>)codeSetHash.get(codeDetail);
			}
			outputCodeSetDetail((BcodeSetDetail)obj,pubSpecObj, origCode);
			printCodeSetTree(nextLevelCode,code,pubSpecObj,cmap);
		}
	}

	/**
	 * Writes one category. Its id is the print hierarchy's code for the same detail id when known,
	 * else the detail's code. Its names are x-default plus each language of the detail's language
	 * XML, its parent is the parent code or 'root', and its position is the sequence or -1.0.
	 */
	@SuppressWarnings("unchecked")
	private void outputCodeSetDetail (BcodeSetDetail codeDetail,PubSpecObj pubSpecObj, String origCode) throws Exception {
	
		// Both the id and the parent go through makeId, so a child's parent element matches the id
		// written for its parent category.
		writeXmlCat("<category category-id=\"" + makeId(origCode==null?codeDetail.getCode():origCode) + "\">");
		writeXmlCat("<display-name xml:lang=\"x-default\">" + StringUtils.forXMLElementVal(codeDetail.getDescription()) +
				"</" + "display-name" + ">");
		
		if (codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) { 
			try {
				JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());
				Iterator<String> iter = descObj.keys();
				while (iter.hasNext()) {
					String lang = iter.next();
					String value = null;
					try {
						value = (String) descObj.get(lang);
					} catch (Exception ex) {
					}
					if (value != null && value.length() > 0)
						writeXmlCat("<display-name xml:lang=\"" + lang + "\">" + StringUtils.forXMLElementVal(value) +
								"</" + "display-name" + ">");
				}
			} catch (Exception ex) {
				
			}
		}
		writeXmlCat("<online-flag>true</online-flag>");
		String parent = codeDetail.getParentCode();
		if (parent == null || parent.length() == 0) 
			parent = "root";
		writeXmlCat("<parent>" + makeId(parent) + "</" + "parent" + ">");
		
		// Categories without a sequence get position -1.0.
		String position = "-1.0";
		if (codeDetail.getSequenceNum() != null)
			position = codeDetail.getSequenceNum().toString();
		writeXmlCat("<position>" + StringUtils.forXMLElementVal(position) + "</" + "position" + ">");
		writeXmlCat("</category>");	
		
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			writeXmlCat("\r");
		else
			writeXmlCat("\r\n");
	}

	//setup related item infor (CustomRepositoryItem) for Demandware feed
	private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item, boolean attrDataIncluded, HashMap<Long,CustomRepositoryItem> itemCache, 
			PubRepLinkrelNode rootNode, Bpublication publication,
			boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet,
			Long codeSetDetailId,String nodeValue, HashMap<String,String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, Bsession bsession,Session session) throws CatalogException, Exception {
		
		// Splits one fetched root item into per-link items and loads them into repLinkRelInfoHash.
		// Without attribute data, the full items are fetched by id and cached. Children of the
		// root are then set up recursively and re-sorted by relationship name.
		if (rootNode == null) return;
		
		if (item != null && item.getItemMap() != null && item.getItemMap().size() != 0) {
			//we have the data already for each linked item
			String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
			HashMap<String,CustomRepositoryItem> itemHash = new HashMap<String,CustomRepositoryItem>();
			Iterator<String> iter = item.getItemMap().keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// Keys starting with 'F_' belong to the root link; the other keys are routed
				// through linkIdToShortNameHash.
				if (key.startsWith("F_"))	{//staight from root item
					pubUtil.addAttrDataToHash(itemHash,rootShortName,key,item.getItemMap().get(key));
				}
				else {
					// A key like "L_170668:F_123456" gives link key "L_170668" (up to the
					// colon) and attribute name "F_123456".
					int sepInd = key.indexOf(':');	//L_170668:F_123456
					if (sepInd > 0) {
						String linkIdStr = key.substring(0,sepInd);	//"L_170668:F_123456"
						if (linkIdStr != null) {
							String shortName = linkIdToShortNameHash.get(linkIdStr);
							String attrFName = key.substring(sepInd+1);
							pubUtil.addAttrDataToHash(itemHash,shortName,attrFName,item.getItemMap().get(key));
						}
					}
				}
			}
			
			CustomRepositoryItem rootItem = itemHash.get(rootShortName);
			//Get the whole item before processing it
			if (!attrDataIncluded) {
				Long itemId = item.getItemId();
				rootItem = itemCache.get(itemId);
				if (rootItem == null) {
					
					rootItem = rdf_.getItem(itemId,rootNode.getLinkedRepo(),bsession);
					itemCache.put(itemId, rootItem);
				}
				
				itemHash.put(rootShortName,rootItem);
				
			} 
			// rootItem is used without a null check, so the root short name must have data or be
			// fetched.
			rootItem.setItemId(item.getItemId());	//stamp item id and repositoy for later use
			rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(rootItem.getItemId());
				
			if (rootNode.getParentLinkNodeList() != null) {
				TreeMap<String, PubRepLinkrelNode> orderedNode = new TreeMap<String, PubRepLinkrelNode>();
				Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
				while (nodeIter.hasNext()) {
					PubRepLinkrelNode node = nodeIter.next();
					//get value of the node 
					setupItemDataFromRepoInXml(node,rootItem.getItemId(),itemHash,attrDataIncluded,itemCache);
					
					// Children are re-sorted through a TreeMap keyed by relationship name, so
					// names must be unique among the root's children.
					orderedNode.put(node.getPubCmRepLinkrel().getBlinkRelationship().getName(), node);
				}
				
				rootNode.setParentLinkNodeList(new ArrayList<PubRepLinkrelNode>(orderedNode.values()));
			}
		}
		else {
			// An item without data clears the root's link info.
			pubUtil.clearItemInfo(rootNode,repLinkRelInfoHash,isAccessory);
		}
	}

	//setup related item infor (CustomRepositoryItem) for Demandware feed
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setupItemDataFromRepoInXml(PubRepLinkrelNode node, Long rootItemId, HashMap<String,CustomRepositoryItem> itemHash, boolean attrDataIncluded,
			HashMap<Long,CustomRepositoryItem> itemCache) throws Exception {
		
		// Adds the item found for this node's short name to the link's item set, keyed by the
		// parent item id, then recurses with that item as the parent. A null or zero id ends the
		// branch.
		if (node == null) return;
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem curItem = itemHash.get(shortName);
		
		if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) 
			return;
		else {
			//Get the whole item before processing it
			if (!attrDataIncluded) {
				Long itemId = curItem.getItemId();
				curItem = itemCache.get(itemId);
				if (curItem == null) {
					
					curItem = rdf_.getItem(itemId,node.getLinkedRepo(),bsession);
					itemCache.put(itemId, curItem);
				}
				
			} 
			
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) return;
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,false);
			if (itemInfo == null) return;
			if (itemInfo.getLinkedItemListHash() == null) itemInfo.setLinkedItemListHash(new HashMap<>());
			// A LinkedHashSet keeps each item once per parent, in insertion order.
			LinkedHashSet<CustomRepositoryItem> itemList = (LinkedHashSet) itemInfo.getLinkedItemListHash().get(rootItemId);
			if (itemList == null) {
				itemList = new LinkedHashSet<CustomRepositoryItem>();
				itemInfo.getLinkedItemListHash().put(rootItemId,itemList);
			}
			
			if (!itemList.contains(curItem)) {
				itemList.add(curItem);
				curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
				publishedItemIdSet.add(curItem.getItemId());
			}
				
			if (node.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator();
				while (nodeIter.hasNext()) {
					PubRepLinkrelNode parentNode = nodeIter.next();
					//get value of the node 
					setupItemDataFromRepoInXml(parentNode,curItem.getItemId(),itemHash,attrDataIncluded,itemCache);
				}
			}
		}
	}

	/**
	 * Returns whether parentItemId survives the filters of parentNode's children. A leaf node
	 * always passes. Children are checked in order; a later child is reached only when every
	 * linked item of the earlier ones fails the check recursively.
	 */
	private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {

		if ((parentNode.getParentLinkNodeList()==null || parentNode.getParentLinkNodeList().size()==0)) {
			return true;
		}
		
		//for this parent node, check whether it has any filtered items:
		// the specific parentItemId filtered list, AND -
		// whether there exists a filter condition for the filter nodes (a filter node without filter condition doesn't filter anything)
		//the filteredNodeHasItem calls itself recursively to check each filter node's filter nodes (grandchildren)
		for (Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext();) {
			PubRepLinkrelNode node=iter.next();
			String shortName = node.getPubCmRepLinkrel().getShortName();

			PubRepLinkrelInfoObj  repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj==null) {
				return true;
			}

			PubItemInfoObj itemInfo=pubUtil.getItemInfo(repLinkrelInfoObj,false); //just get the in memory node info.
			if (itemInfo==null) {
				return true;
			}

			if (itemInfo.getLinkedItemListHash()==null || itemInfo.getLinkedItemListHash().size()==0) {
				//filter node has no items. Whether we filter out the parent Node depends on having a filter condition.
				if (pubUtil.nodeHasFilterCondition(node) ){  
					return false; //this filter node has a filter condition, so it's returning no items.......filter out parent
				}
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash()!=null) {
				itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
			}
			if (itemList == null || itemList.size()==0) {
				//parent item has no items under this filter node
				if (pubUtil.nodeHasFilterCondition(node) ){ //filter condition that didn't return any items under filter node filters out the parent node
					return false; //this filter node has a filter condition, so it's returning no items.......filter out parent
				}
				return true; //this filter node has no filter condition, so it can't filter out the parent node
			}
			//we have items, let's check whether each of the item has some filtered node
			for (Iterator<CustomRepositoryItem> itemIter = itemList.iterator(); itemIter.hasNext();) {
				CustomRepositoryItem item =  itemIter.next();

				if (filteredNodeHasItem(node,item.getItemId())) {
					return true;
				} //keep looking until true is returned.
			} //end of item iterator
		}//end of filter node iter

		//no filter node returned an item
		return false;
	}

	/**
	 * 
	 * @param tableName
	 * @param itemCache
	 * @param rootNode
	 * @param publication
	 * @param publicationDeatilItemIdSet
	 * @param linkIdToShortNameHash
	 * @param publishedItemIdSet
	 * @param convertedUserPref
	 * @param bsession
	 * @param session
	 * @throws CatalogException
	 * @throws Exception
	 */
	private void setupItemDataFromMultiRepoInTable(String tableName, HashMap<Long,CustomRepositoryItem> itemCache,PubRepLinkrelNode rootNode,
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet,HashMap<String,String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet,BuserPreference convertedUserPref, Bsession bsession, Session session)
					throws CatalogException, Exception {
		// Reads the temporary result table row by row. Each row becomes an item whose map holds
		// 'L_<linkId>:ITEM_ID' values from the 'link<id>_item_id' columns, empty when NULL. Rows
		// are loaded through setupItemDataFromMultiRepoInXml with attribute data off, so linked
		// items are fetched by id.
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection=null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String colNameStr="item_id";
			HashMap<Long,String> colNameHash = new HashMap<Long,String>(); //colName is the field name of the linked item in the table
			if (convertedUserPref!= null && convertedUserPref.getBuserPrefLevels()!=null && convertedUserPref.getBuserPrefLevels().size()!=0) {
				for (Iterator<BuserPrefLevel> iter =  convertedUserPref.getBuserPrefLevels().iterator(); iter.hasNext();) {
					BuserPrefLevel level = iter.next();
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId()+ "_item_id";
					colNameStr  = colNameStr + "," + col;

					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			} 

			// The table name is concatenated into the SQL; it comes from the item fetch result.
			String query = "SELECT * from "+tableName;

			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			String textValue = null;

			while (rs.next()) {

				CustomRepositoryItem customItem = new CustomRepositoryItem();

				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();

				//ALWAYS construct the L_X:ITEM_ID field
				for (Iterator<Long> iter = colNameHash.keySet().iterator(); iter.hasNext();) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);

					// getInt followed by wasNull tells NULL apart from 0; e.g. 170 becomes '170'.
					int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}

					String value = textValue;
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";

					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value); //attr name/full path, attr value
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				customItem.setItemMap(itemMap); 
				// Link info is cleared per row, so each row's links replace those of the previous
				// row.
				pubUtil.clearItemInfo(repLinkRelInfoHash);

				setupItemDataFromMultiRepoInXml(customItem,false,itemCache,rootNode,publication,
						false,publicationDeatilItemIdSet,null,null,linkIdToShortNameHash,publishedItemIdSet,bsession,
						session);
			} //end of while rs

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pst!=null) {
				pst.close();
			}

			//don't commit, just close the connection
			try {
				if (customConnection!=null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	} 

	/**
	 * Null or empty gives 's'. Otherwise the value is lowercased, every character outside letters,
	 * digits, '-' and '_' becomes '-', and runs of dashes collapse. Example: 'Red / Blue' gives
	 * 'red-blue'.
	 */
	private static String makeId( String source ) {
		String str = source;
		if( source == null || source.equals( "" ) ) {
			str = "s";
		} else {
			//convert to lowercase
			str = source.toLowerCase();

			//replace all characters to a dash - except [a-z0-9-_]
			str = str.replaceAll("[^A-Za-z0-9-_]","-");
			str = str.replaceAll("-+","-");
		}
		return str;
	}

	/**
	 * data need for publishing on DW file
	 *
	 */
	private class ProductElement{
        /**
         * Values collected for one SKU or one product. An element starts as a main item without
         * variants until outputItemData decides otherwise.
         */
        private boolean isMainItem = true;
		private boolean hasVariants = false;
		/**
		 * UOM items mapped so far; outputXmlItemData allows only one.
		 */
		private int numOfUOM= 0;
		private String productId= null;
        // unit
        private String unit = null;
        // upc
        private String upc = null;
        // displayName
        private HashMap<String, String> displayName = new HashMap<String, String>();
        // shortDescription
        private HashMap<String, String> shortDescription = new HashMap<String, String>();
        // longDescription
        private HashMap<String, String> longDescription = new HashMap<String, String>();
        //onlineFlag
        private boolean onlineFlag = false;
        //onlineFrom
        private Date onlineFrom = null;
        //onlineTo
        private Date onlineTo = null;
        private boolean onlineToHasBeenSet = false;
 //never use the onlineTo to tell if it is set; user could set to null; use this flag instead
		private boolean availableFlag = false;
        // brand
        private String brand = null;
        // searchRank
        private String searchRank = null;
        // pageAttributes
        private String pageAttributeTitle = null;
		private String pageAttributeDescription=null;
		private String pageAttributeURL= null;
        //category-assignment
        private String classificationCategory = null;
		/**
		 * Attribute name -> value code -> value object, in insertion order.
		 */
		private OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>> variationAttribute= new OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>>();
		private ArrayList<String> variationProductList=new ArrayList<String>();
		/**
		 * Key is the related product number plus the relation type; the value is [productNo,
		 * type].
		 */
		private OrderedHashMap<String,String[]> relationships=new OrderedHashMap<String,String[]>();
		private OrderedHashMap<String,HashMap<String,String>> custom=new OrderedHashMap<String,HashMap<String,String>>();
        // custom
        private HashMap<String, String> customRepeatable = new HashMap<String, String>();
 //list the name of the custome if it's repeatable
		private String productType=null;
		/**
		 * View type -> variant key -> images; new view types are seeded with GLOBAL and
		 * VARIANT_ALL.
		 */
		private OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>> images=new OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>>();
        // documents
        private HashMap<String [], Integer> productDocList = new HashMap<String [], Integer>();
        // variants
        private ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>> productImageList = null;

        // product number
        private String productNo = null;
        /**
         * Hierarchy node code -> sequence, filled from the print-hierarchy value and by
         * setHierarchyValueForProduct.
         */
        LinkedHashMap<String, Integer> hiearchyNodes = new LinkedHashMap<String, Integer>();
		private String primaryNode = null;
        private String categoryNode = null;
        // [videos.video-link, videos.video-file]
        LinkedHashMap<String, List<String>> videoList = null;
		int  maxVideoListSize=0;


		public ProductElement() {}

		public String getProductId() {
			return productId;
		}
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public String getUnit() {
			return unit;
		}
		public String getUpc() {
			return upc;
		}

		public HashMap<String,String> getDisplayName() {
			return displayName;
		}
		public String getDisplayName(String lang) {
			// a null lang means the "default" language key
			if (lang==null) lang="default";
			return displayName.get(lang);
		}
		public HashMap<String,String> getShortDescription() {
			return shortDescription;
		}
		public String getShortDescription(String lang) {
			if (lang==null) lang="default";
			return shortDescription.get(lang);
		}
		public HashMap<String,String> getLongDescription() {
			return longDescription;
		}
		public String getLongDescription(String lang){
			if (lang==null) lang="default";
			return longDescription.get(lang);
		}
		public boolean getOnlineFlag() {
			return onlineFlag;
		}
		public void setOnlineFlag(boolean onlineFlag) {
			this.onlineFlag = onlineFlag;
		}
		public Date getOnlineFrom() {
			return onlineFrom;
		}
		public void setOnlineFrom(Date onlineFrom) {
			this.onlineFrom = onlineFrom;
		}
		public Date getOnlineTo() {
			return onlineTo;
		}
		public void setOnlineTo(Date onlineTo) {
			this.onlineTo = onlineTo;
			onlineToHasBeenSet = true;
		}
		public boolean getAvailableFlag() {
			return availableFlag;
		}
		public void setAvailableFlag(boolean availableFlag) {
			this.availableFlag = availableFlag;
		}

		public String getBrand() {
			return brand;
		}
		public String getSearchRank() {
			return searchRank;
		}
		public String getPageAttributeTitle() {
			return pageAttributeTitle;
		}
		public String getPageAttributeDescription() {
			return pageAttributeDescription;
		}
		public OrderedHashMap<String,OrderedHashMap<String,VaraintValueObj>> getVariationAttribute() {
			return variationAttribute;
		}
		/**
		 * Values are keyed by code under the attribute, so adding the same code again replaces its
		 * languages and sequence.
		 */
		public void setVariationAttribute(String attr,String val,HashMap<String,String> langVal,Long Seqeunce) {
			OrderedHashMap<String,VaraintValueObj> attrList=variationAttribute.get(attr);
			if (attrList==null){
				attrList= new OrderedHashMap<String,VaraintValueObj>();
				variationAttribute.put(attr, attrList);
			}
			VaraintValueObj vvo = new  VaraintValueObj(val,langVal,Seqeunce);
			attrList.put(val,  vvo);
		}
		public ArrayList<String> getVariationProductList() {
			return variationProductList;
		}
		public void setVariationProduct(String variationProductid) {
			variationProductList.add(variationProductid);
		}
		public OrderedHashMap<String,String[]> getRelationships() {
			return relationships;
		}
		public void setRelationships(String relatedProductId, String relationType) {
			String[] hm = new String[2];
			hm[0] = relatedProductId;
			hm[1] = relationType;
			this.relationships.put(relatedProductId+relationType, hm);
		}
		public OrderedHashMap<String,HashMap<String,String>> getCustom() {
			return custom;
		}
		/**
		 * Returns the attribute's language map, creating and storing an empty one on first use.
		 */
		public HashMap<String,String> getCustomLangMap(String name) {
			HashMap<String,String> hm= custom.get(name);
			if (hm==null){
				hm= new HashMap<String,String>();
				custom.put(name,hm);
			}
			return hm;
		}

		/**
		 * Stores the value under the custom attribute and language. A separator marks the
		 * attribute as repeatable, so outputSkuData splits it.
		 */
		public void setDynamicAttrVal(String name, String val, String lang, String repeatSep) {
			if (lang==null) lang="default";
			HashMap<String,String> hm= getCustomLangMap(name);
			hm.put( lang,val);
			if (repeatSep!=null) {
				customRepeatable.put(name,repeatSep);
			}
		}
		public String getProductType() {
			return productType;
		}
		public void setProductType(String productType) {
			this.productType = productType;
		}

		public String getPageAttributeURL() {
			return pageAttributeURL;
		}

		public String getClassificationCategory() {
			return classificationCategory;
		}

		public void setClassificationCategory(String catgeory) {
			this.classificationCategory =catgeory;
		}

		public int getNumOfUOM() {
			return numOfUOM;
		}
		public void incrementUOM() {
			this.numOfUOM++;
		}
		//images: key is the view type (e.g. swatch), the value maps the variant attribute to its image list (in the order added)
		public OrderedHashMap<String,OrderedHashMap<String,VaraintValImg>> getImages() {
			return images;
		}
		/**
		 * Files an image under its view type and variant key. Swatch contexts map to view type
		 * 'swatch'. Document contexts add [path, caption] with its priority to the document list,
		 * only when both are non-empty, and stop there. All other images use the image type as
		 * view type.
		 */
		public void setImages(
			
				String type,
				String contextStr, 
				String caption, 
				int priority,
				String image,
				String variantAttr,
				LinkedHashMap<String,HashMap<String,String>> variantValueHashForSKU
				) {
			String viewType="";
			if(contextStr.equalsIgnoreCase("swatches")||contextStr.equalsIgnoreCase("swatch")){
				viewType="swatch";
			}else if (contextStr.equalsIgnoreCase("document")||contextStr.equalsIgnoreCase("document")){
				viewType="document";
				if (image !=null && image.length()>0 && caption!=null && caption.length()>0){
					String[] doc={image,caption};
					productDocList.put(doc, new Integer(priority));
				}
				
				return;
			}else{
				viewType=type;
			}
			OrderedHashMap<String,VaraintValImg> imageListMapByVariant=images.get(viewType);
			if (imageListMapByVariant==null){
				imageListMapByVariant= new OrderedHashMap<String,VaraintValImg>();
				// Both reserved keys are put in first, ahead of any attribute-specific key, and
				// start with no image list.
				imageListMapByVariant.put("GLOBAL",null);
				imageListMapByVariant.put("VARIANT_ALL",null);
				images.put(viewType,imageListMapByVariant);
			}
			LinkedHashMap<String,String> variantVal=null;
			// The key becomes GLOBAL when it is empty or when no SKU variant values are given.
			// VARIANT_ALL stores every variant attribute's default value, and any other key stores
			// that attribute's value.
			if (variantAttr ==null || variantAttr.length()==0){
				variantAttr="GLOBAL";
			}
			if (variantValueHashForSKU==null) {
				variantAttr="GLOBAL";
			}
			if(variantAttr.equals("GLOBAL")){
				variantAttr="GLOBAL";
				variantVal=null;
			}else if (variantAttr.equals("VARIANT_ALL")){
				if (variantValueHashForSKU!=null){
					variantVal=new LinkedHashMap<String,String>();
					for (Iterator<Map.Entry<String,HashMap<String,String>>> variantIt=variantValueHashForSKU.entrySet().iterator();variantIt.hasNext();){
						Map.Entry<String,HashMap<String,String>> ventry = variantIt.next();
						String val=null;
						if (ventry.getValue()!=null){
							val=ventry.getValue().get("default");
						}
						variantVal.put (ventry.getKey(),val);						
					}
				}
			}else{
				if (variantValueHashForSKU!=null){
					variantVal= new LinkedHashMap<String,String>();
					String val=null;
					HashMap<String,String> vval =variantValueHashForSKU.get(variantAttr);
					if (vval!=null){
						val=vval.get("default");
					}
					if (val!=null){
						variantVal.put(variantAttr, val);	
					}					
				}
			}
			VaraintValImg imageList =imageListMapByVariant.get(variantAttr); 
			if (imageList==null){
				imageList= new VaraintValImg();
				imageListMapByVariant.put(variantAttr, imageList);			
			}
			// The variant values are overwritten by the latest image for this key. The image map
			// keeps path -> priority, and a repeated path updates its priority.
			imageList.setVariantValue(variantVal);
			imageList.getImageList().put(image,new Integer(priority) );
		}


        /**
         * Dispatches a value by column alias into a field or a custom attribute. Single-valued
         * fields accept only the 'default' language. Display name, descriptions and custom
         * attributes keep one value per language. Any unlisted alias starting with
         * 'product.custom.' becomes a custom attribute named by the remainder. Example:
         * 'product.custom.neck-shape' in 'fr' stores custom['neck-shape']['fr'].
         */
        public void setMapping(String repoShortName, String attribute, String value, String lang, String repeatSep)
        {
        	if( lang == null )
        		{
        			lang = "default";
        		}
        	if( attribute != null)
        	{
	            if( attribute.equals("product.product-id") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                productId = value;
	            }
	            if( attribute.equals("product.display-name") || attribute.equals("product.master.display-name") ) 
	            {
	            	displayName.put(lang, value);
	            }
	            else if( attribute.equals("product.unit") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                unit = value;
	            }
	            else if( attribute.equals("product.upc") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                upc = value;
	            }
	            else if( attribute.equals("product.available-flag") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                // Flags go through parseBooleanObject, so 'Y' or 'active' give true.
	                availableFlag = parseBooleanObject(value);
	            }
	            else if( attribute.equals("product.online-to") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineTo = DateUtility.stringToDateFromValidFormatsInConfig(value);
	            }
	            else if( attribute.equals("product.online-from") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineFrom = DateUtility.stringToDateFromValidFormatsInConfig(value);
	            }
	            else if( attribute.equals("product.online-flag") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                onlineFlag = parseBooleanObject(value);
	            }
	            else if( attribute.equals("product.brand") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                brand = value;
	            }
	            else if( attribute.equals("product.custom.included-hardware") )
	            {
	            	String name = "included-hardware";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.material") )
	            {
	            	String name = "material";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.miscellaneous") )
	            {
	            	String name = "miscellaneous";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.orientation") )
	            {
	            	String name = "orientation";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.other-features") )
	            {
	            	String name = "other-features";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.search-rank") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                searchRank = value;
	            }
	            else if( attribute.equals("product.custom.series") )
	            {
	            	String name = "series";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.productLinks.productType") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                productType = value;
	            }
	            else if( attribute.equals("product.custom.style") )
	            {
	            	String name = "style";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.productType") )
	            {
	            	String name = "productType";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.subtype") )
	            {
	            	String name = "subtype";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.taxonomy") )
	            {
	            	String name = "taxonomy";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.type") )
	            {
	            	String name = "type";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.included-acc") )
	            {
	            	String name = "included-acc";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.hardware-finish") )
	            {
	            	String name = "hardware-finish";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.long-description") || attribute.equals("product.master.long-description") )
	            {
	            	longDescription.put(lang, value);
	            }
	            else if( attribute.equals("product.short-description") || attribute.equals("product.master.short-description") )
	            {
	            	shortDescription.put(lang, value);
	            }
	            else if( attribute.equals("product.page-attributes.page-title") || attribute.equals("product.master.page-attributes.page-title") || attribute.equals("product.sku.page-attributes.page-title") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeTitle = value;
	            }
	            else if( attribute.equals("product.page-attributes.page-description") || attribute.equals("product.master.page-attributes.page-description") || attribute.equals("product.sku.page-attributes.page-description") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeDescription = value;
	            }
	            else if( attribute.equals("product.page-attributes.page-url") || attribute.equals("product.master.page-attributes.page-url") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                pageAttributeURL = value;
	            }
	            else if( attribute.equals("Product_Taxonomy") )
	            {
	            	if( lang.equalsIgnoreCase("default") == false)
	    			{
	    				return;
	    			}
	                classificationCategory = value;
	            }
	            /* Start custom elements */
	            else if( attribute.equals("product.custom.dimensional-unit") )
	            {
	            	String name = "dimensional-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-height") )
	            {
	            	String name = "metric-height";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-length") )
	            {
	            	String name = "metric-length";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-volume") )
	            {
	            	String name = "metric-volume";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-weight") )
	            {
	            	String name = "metric-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals("product.custom.metric-width") )
	            {
	            	String name = "metric-width";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-height") )
	            {
	            	String name = "sku-height";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-width") )
	            {
	            	String name = "sku-width";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-length") )
	            {
	            	String name = "sku-length";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.sku-weight") )
	            {
	            	String name = "sku-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.shipping-sku-weight") )
	            {
	            	String name = "shipping-sku-weight";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.shipping-volume") )
	            {
	            	String name = "shipping-volume";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.volume-unit") )
	            {
	            	String name = "volume-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equals( "product.custom.weight-unit") )
	            {
	            	String name = "weight-unit";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.equalsIgnoreCase( "Color") )
	            {
	            	String name = "color";
		            HashMap<String, String> hm = getCustomLangMap(name);
		            hm.put(lang, value);
	            }
	            else if( attribute.startsWith("product.custom.") )
	            {
	            	// Only this catch-all branch records a repeat separator; the explicitly listed
	            	// custom aliases above never do.
	            	String attrName = attribute.substring("product.custom.".length());
		            HashMap<String, String> hm = getCustomLangMap(attrName);
		            hm.put(lang, value);
		            if( repeatSep != null )
		            {
		            	customRepeatable.put(attrName, repeatSep);
		            }
            	}
            	/* End custom elements */
        	}
        }

        public String getProductNo()
        {
        	return productNo;
        }

        public void setProductNo( String productNo )
        {
        	this.productNo = productNo;
        }

        public boolean isMainItem()
        {
        	return isMainItem;
        }

        public void setMainItem( boolean isMainItem )
        {
        	this.isMainItem = isMainItem;
        }

        public ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>> getProductImageList()
        {
        	return productImageList;
        }

        /**
         * Creates the list on first use; each added map holds one non-main SKU's images.
         */
        public void addProductImageList(OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> itemImageList )
        {
        	if( productImageList == null )
            {
            	productImageList = new ArrayList<OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>>>();
            }
        	productImageList.add(itemImageList);
        }

        public boolean isHasVariants()
        {
        	return hasVariants;
        }

        public void setHasVariants( boolean hasVariants )
        {
        	this.hasVariants = hasVariants;
        }

        public LinkedHashMap<String, Integer> getHiearchyNodes()
        {
        	return hiearchyNodes;
        }

        public void setHiearchyNode( String hiearchyNode, Integer sequence )
        {
        	hiearchyNodes.put(hiearchyNode, sequence);
        }

        public LinkedHashMap<String, List<String>> getVideoList()
        {
        	return videoList;
        }

        public void setVideoList(LinkedHashMap<String, List<String>> videoList)
        {
        	this.videoList = videoList;
        }

        public int getMaxVideoListSize()
        {
        	return maxVideoListSize;
        }

        public void setMaxVideoListSize(int maxVideoListSize)
        {
        	this.maxVideoListSize = maxVideoListSize;
        }

        // documents
        public HashMap<String [], Integer> getProductDocList()
        {
        	return productDocList;
        }

        public boolean isOnlineToHasBeenSet() {
			return onlineToHasBeenSet;
		}

        public String getPrimaryNode() {
			return primaryNode;
		}

        public void setPrimaryNode(String primaryNode) {
			this.primaryNode = primaryNode;
		}

      public String getCategoryNode() {
			return categoryNode;
		}

        public void setCategoryNode(String categoryNode) {
			this.categoryNode = categoryNode;
		}

        public HashMap<String, String> getCustomRepeatable()
        {
        	return customRepeatable;
        }
	}

    /**
     * Represents the variations tag set.  Mostly it houses the ProductElement
     * class which houses the Product elements tag set and all of the
     * corresponding value set.  As a product is processed from the DB into
     * memory it will build up certain objects in this class.  In the end this
     * will be what we will use to build up the String of our import XML
     * document.
     * 
     */
    private class VariantObj
    {
        // number of items in the product
    	private long numOfItemInProd = 0;
        // variant ids, ordered by their value in sortVariantIdSet
    	private LinkedHashMap<String, Long> variantIdSet = new LinkedHashMap<String, Long>();
    	/* key is the 0 based ordinal number from '0' for the first variant attribute and so on
    	 * the value is a set attribute name as the key and attribute value as the value. There are numOfItemInProd of HashMaps<> in the
    	 * ArrayList<> for each one of these keys (e.g. 2 ArrayLIst(s) with 10 HashMap's each */
    	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> variantAttrValueHash = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
    	/**
    	 * The product-level element shared by all SKUs of one product number; it becomes the
    	 * master product when the product has several SKUs.
    	 */
    	private ProductElement prodElm;
    	/**
    	 * Set once the product's Product-link subtree has been output; it blocks repeat output of
    	 * product-level data.
    	 */
    	private boolean productBeenProcessed;
    	
        public VariantObj()
        {
        	 prodElm = new ProductElement();
        	 productBeenProcessed = false; // set once the product has been defined
        	 
        }
        public long getNumOfItemInProd()
        {
        	return numOfItemInProd;
        }
        public void setNumOfItemInProd(long numOfItemInProd)
        {
        	this.numOfItemInProd = numOfItemInProd;
        }
        public LinkedHashMap<String, Long> getVariantIdSet()
        {
        	return variantIdSet;
        }
        /**
         * Rebuilds variantIdSet in ascending sequence order. Equal sequences keep their insertion
         * order because Collections.sort is stable. Example: {B:2, A:1, C:2} becomes {A:1, B:2,
         * C:2}.
         */
        public void sortVariantIdSet()
        {
        	ArrayList<Map.Entry<String,Long>> entries = new ArrayList<Map.Entry<String,Long>>(variantIdSet.entrySet());

    		Collections.sort(entries, new Comparator<Map.Entry<String,Long>>() 
    		{
    			public int compare(Map.Entry<String,Long> a, Map.Entry<String,Long> b) 
    			{
    				return a.getValue().compareTo(b.getValue());
    			}
    		});

    		LinkedHashMap<String, Long> sortedMap = new LinkedHashMap<String,Long>();

    		for(Map.Entry<String,Long> entry: entries) 
    		{
    			sortedMap.put(entry.getKey(), entry.getValue());
    		}

    		variantIdSet = sortedMap;
        }
        public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getVariantAttrValueHash()
        {
        	return variantAttrValueHash;
        }
        
        public ProductElement getProdElm()
        {
        	return prodElm;
        }
        
        /**
         * Flags combine by OR across SKUs: once any SKU is available or online, the product stays
         * so.
         */
        public void setAvailableFlag(boolean availableFlag)
        {
        	if(availableFlag)
        	{
        		prodElm.setAvailableFlag(true);
        	}
        }
        
        public void setOnlineFlag(boolean onlineFlag) {
        	if(onlineFlag)
        	{
        		prodElm.setOnlineFlag(true);
        	}
        }
        
        /**
         * Keeps the earliest online-from: an earlier date replaces the stored one, and a later
         * date is ignored.
         */
        public void setOnlineFrom(Date onlineFrom) {
        	if(onlineFrom != null){
        		boolean update = true;
        		if(prodElm.getOnlineFrom() != null) {
        			if(onlineFrom.after(prodElm.getOnlineFrom())) {
        				update = false;
        			}
        		}
        		if(update) {
        			prodElm.setOnlineFrom(onlineFrom);
        		}
        	}
        }
        
        /**
         * The first SKU sets online-to as given, even null. After that, a null clears it, and a
         * date replaces it only when the current value is non-null and the new date is not
         * earlier. A stored null is kept against later dates.
         */
        public void setOnlineTo(Date onlineTo) {
        	boolean isOnlineToHasBeenSet = prodElm.isOnlineToHasBeenSet();
        	if (isOnlineToHasBeenSet) {
	        	if (onlineTo != null) {
	        		boolean update = true;
	        		if (prodElm.getOnlineTo() != null) {
						if (onlineTo.before(prodElm.getOnlineTo())) {
							update = false;
						}
					}else {
						update = false;
					}
	        		if (update) {
	        			prodElm.setOnlineTo(onlineTo);
	        		}
	        	}else{
	        		prodElm.setOnlineTo(onlineTo);
	        	}
        	}else {
				prodElm.setOnlineTo(onlineTo);
			}
        }
        
        /**
         * Only non-empty maps are added, one per non-main SKU.
         */
        public void setImages(OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> imageMap )
        {
        	if(imageMap != null )
        	{
        		if( imageMap.size() > 0 )
        		{
        			prodElm.addProductImageList(imageMap);
        		}
        	}        	
        }
        
        /**
         * Check to see if all of the required information has been fetched
         * 
         * @return boolean
         */
        public boolean isProductBeenProcessed() 
        { 
        	return productBeenProcessed;
        }
        public void setProductBeenProcessed( boolean isProductBeenProcessed )
        {
        	productBeenProcessed = isProductBeenProcessed;
        }
    }

	/**
	 * Returns the item ids to publish: every SKU of each product that has a SKU in the saved set,
	 * united with every SKU of the products related to them through the relationship repository.
	 * When a brand list is configured, both halves keep only products of those brands. It relies
	 * on the column and table names resolved during tree building.
	 */
	private ArrayList<Long> addRelatedItemsAndFilterBrand(PubRepLinkrelNode rootNode,BsavedSet workingSavedSet)throws Exception{

		ArrayList<Long> itemIdList = new ArrayList<Long>();
		ArrayList<String> filterBrands = new ArrayList<String>();
		String brandParamList = "";
		// Brands are split on commas and not trimmed, so 'A, B' gives 'A' and ' B'. The IN list
		// gets one placeholder per brand, e.g. '?,?,?' for three.
		String includeBrandList_ = includeBrandList;
		if(includeBrandList_!=null && includeBrandList_.trim().length()>0 && !includeBrandList_.equalsIgnoreCase("ALL")){

			StringTokenizer st = new StringTokenizer(includeBrandList_,",");

			while(st.hasMoreTokens()){

				String brand = st.nextToken();

				if(brand!=null && brand.trim().length()>0 && !(brand.trim().equals(" ")) ){
																								
					filterBrands.add(brand);
					
					if(brandParamList.length()>0){
						brandParamList+=",";
					}

					brandParamList+="?";
								
				}// end if

			}// end while

		}// end if

		MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
		String snapShotTableName = rdf_.getSnapShotTableName(rootRepoObj);

		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			if(workingSavedSet == null){
				throw new Exception("addRelatedItems: no savedSet selected on the root.");
			}

			// items of the products related to the saved-set items, united with
			// all items of the products that have an item in the saved set
			String query = "SELECT DISTINCT ci.ITEM_ID  FROM "+snapShotTableName+" AS pi INNER JOIN ";

			query+=" B_SAVED_SET_ITEM AS ssi ON pi.ITEM_ID = ssi.ITEM_ID INNER JOIN ";
				
			query+=" "+relationshipSnapShotTableName+" AS r ON pi."+prodNumAttrFNameInSKU+" = r."+parentProdIDAttrFNameInRelationships+" INNER JOIN ";

			query+=" "+productSnapShotTableName+" as p ON r."+relatedProdIDAttrFNameInRelationships+" = p."+prodNumAttrFNameInProduct+" INNER JOIN ";

			query+= " " +snapShotTableName+" AS ci ON p."+prodNumAttrFNameInProduct+" = ci."+prodNumAttrFNameInSKU+" "+
			" WHERE (ssi.SAVED_SET_ID = ?) ";
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				query+=" AND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+"))";
			}
			
			// UNION removes duplicate ids both between and within the two halves.
			query+=" UNION " +
						"SELECT s2.ITEM_ID FROM " +
						"(" +
						" SELECT DISTINCT s."+prodNumAttrFNameInSKU+" FROM B_SAVED_SET_ITEM as ssi INNER JOIN "+snapShotTableName+
						" AS s ON ";

			query+=" ssi.ITEM_ID=s.ITEM_ID ";

			query+=" INNER JOIN  "+productSnapShotTableName+" as p ON s."+prodNumAttrFNameInSKU+" = p."+prodNumAttrFNameInProduct+" ";

			query+=" WHERE (ssi.SAVED_SET_ID=?) ";
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				query+=" AND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+")) ";
				
			} 
		
			query+= " ) as x INNER JOIN "+snapShotTableName+" AS s2 ON x."+prodNumAttrFNameInSKU+" = s2."+prodNumAttrFNameInSKU+"";
			
			st = conn.prepareStatement(query);

			// Parameters follow their order in the text: saved set id, brands of the first half,
			// saved set id, brands of the second half.
			int paramIndex=1;
			
			st.setLong(paramIndex++, workingSavedSet.getSavedSetId());
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				Iterator<String> iter = filterBrands.iterator();
				
				while(iter.hasNext()){
					
					String filterBrand = iter.next();
					
					st.setString(paramIndex++, filterBrand);
					
				}
				
			} // end if
			
			st.setLong(paramIndex++, workingSavedSet.getSavedSetId());
			
			if(filterBrands!=null && filterBrands.size()>0){
				
				Iterator<String> iter = filterBrands.iterator();
				
				while(iter.hasNext()){
					
					String filterBrand = iter.next();
					
					st.setString(paramIndex++, filterBrand);
					
				}
				
			} // end if
			
			rs = st.executeQuery();

			if(rs!=null){

				while(rs.next()){
					Long itemId = new Long(rs.getLong(1));

					itemIdList.add(itemId);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally

		return itemIdList;
	}

	/**
	 * Counts the saved-set items of each product into variantObjHash and records,
	 * for every related product (brand filtered) that has exactly one SKU,
	 * that SKU in relationshipProdToSingleItemMap.
	 * @param rootNode
	 * @param rootNodeWorkingSavedSet
	 * @throws Exception
	 */
	private void getItemCountForEachProd(PubRepLinkrelNode rootNode, BsavedSet rootNodeWorkingSavedSet)throws Exception{

		// Example: SKUs S1 and S2 of P1 and S3 of P2 in the set give P1 a count of 2 and P2 a
		// count of 1. Only non-null SKU ids are counted.
		MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
		
		String snapShotTableName = rdf_.getSnapShotTableName(rootRepoObj);

		String includeBrandList_ = includeBrandList;
		
		ArrayList<String> filterBrands = new ArrayList<String>();
		
		String brandParamList = "";
				
		if(includeBrandList_!=null && includeBrandList_.trim().length()>0 && !includeBrandList_.equalsIgnoreCase("ALL")){

			StringTokenizer st = new StringTokenizer(includeBrandList_,",");

			while(st.hasMoreTokens()){

				String brand = st.nextToken();

				if(brand!=null && brand.trim().length()>0 && !(brand.trim().equals(" ")) ){
																								
					filterBrands.add(brand);
					
					if(brandParamList.length()>0){
						brandParamList+=",";
					}

					brandParamList+="?";
								
				}// end if

			}// end while

		}// end if
		
		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
				
		try{
			
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			
		    String query = "select s."+prodNumAttrFNameInSKU+", count("+skuNumAttrFNameInSKU+") from "+snapShotTableName+
		    " as s INNER JOIN B_SAVED_SET_ITEM as ssi ON s.ITEM_ID=ssi.ITEM_ID where ssi.SAVED_SET_ID = ? "+
		    " group by s."+prodNumAttrFNameInSKU;
		    
			st = conn.prepareStatement(query);

			st.setLong(1, rootNodeWorkingSavedSet.getSavedSetId());

			rs = st.executeQuery();

			if(rs!=null){
				while(rs.next()){

					String prodNum = rs.getString(1);
					long count = rs.getLong(2);
					
					VariantObj varObj = variantObjHash.get(prodNum);
					
					if(varObj==null){
						
						varObj = new VariantObj();
						
						// set this to be false
						varObj.setProductBeenProcessed(false);
						
						variantObjHash.put(prodNum,varObj);
					}
					
					// The count replaces any earlier count stored for the same product number.
					varObj.setNumOfItemInProd(count);		
					
					// This is an assumption of parent-product ID
					varObj.getProdElm().setProductId("product-"+prodNum);
				}
			}
			
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}

			// The inner query lists distinct (related product, SKU) pairs. HAVING COUNT = 1 keeps
			// related products with exactly one SKU, and the outer join fetches that SKU's number.
			query = "SELECT y."+relatedProdIDAttrFNameInRelationships+",s1."+skuNumAttrFNameInSKU+" FROM "+snapShotTableName+" as s1 INNER JOIN "+
				" ("+
				" \tSELECT     "+relatedProdIDAttrFNameInRelationships+
				" \tFROM"+
				" \t("+
				"\t\tSELECT DISTINCT r."+relatedProdIDAttrFNameInRelationships+", cs."+skuNumAttrFNameInSKU+
				"\t\tFROM          B_SAVED_SET_ITEM AS ssi INNER JOIN"+
				"\t\t"+snapShotTableName+" AS ps ON ssi.ITEM_ID = ps.ITEM_ID INNER JOIN"+
				"\t\t"+relationshipSnapShotTableName+" AS r ON ps."+prodNumAttrFNameInSKU+" = r."+parentProdIDAttrFNameInRelationships+" INNER JOIN"+
				"\t\t"+productSnapShotTableName+" as p ON r."+relatedProdIDAttrFNameInRelationships+" = p."+prodNumAttrFNameInProduct+" INNER JOIN "+
				"\t\t"+snapShotTableName+" AS cs ON p."+prodNumAttrFNameInProduct+" = cs."+prodNumAttrFNameInSKU+
				"\t\tWHERE      (ssi.SAVED_SET_ID = ?)";
				
				if(filterBrands!=null && filterBrands.size()>0){
					
					query+="\t\t\tAND (p."+brandAttrFNameInProduct+" IN ("+brandParamList+"))";
					
				}
				
				query+="\t) AS x"+
				"\tGROUP BY "+relatedProdIDAttrFNameInRelationships+
				"\tHAVING      (COUNT("+skuNumAttrFNameInSKU+") = 1)"+
				") as y ON s1."+prodNumAttrFNameInSKU+"=y."+relatedProdIDAttrFNameInRelationships;
	
		// The first statement and result set were closed above, so the variables can be reused;
		// finally closes this second pair.
		st = conn.prepareStatement(query);
		
		int paramIndex=1;
		
		st.setLong(paramIndex++, rootNodeWorkingSavedSet.getSavedSetId());
		
		if(filterBrands!=null && filterBrands.size()>0){
			
			Iterator<String> iter = filterBrands.iterator();
			
			while(iter.hasNext()){
				
				String filterBrand = iter.next();
				
				st.setString(paramIndex++, filterBrand);
				
			}
			
		} // end if

		rs = st.executeQuery();

			if(rs!=null){
				
				while(rs.next()){

					String prodNum = rs.getString(1);
					String skuNum = rs.getString(2);
									
					relationshipProdToSingleItemMap.put(prodNum,skuNum);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally
	}

	/**
	 * Returns the view types used by the publication context's XML attributes: the image type for
	 * most contexts, and 'swatch' for swatch contexts. Rows with a null, empty or literal 'NULL'
	 * context or type are ignored.
	 */
	private static HashSet<String> getDistinctImageContextListUsed(Long pubContextId)throws Exception{

		HashSet<String> imageVarList = new HashSet<String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		
		CustomDbConnection customConnection = null;
		
		try{
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			String query = "SELECT DISTINCT px.IMAGE_CONTEXT_NAME, px.IMAGE_TYPE_NAME" +
				" FROM B_PUB_XML_ATTR px"+
				" INNER JOIN B_PUB_CONTEXT_MAP_REP pcmr ON px.PUB_CONTEXT_MAP_REP_ID=pcmr.PUB_CONTEXT_MAP_REP_ID"+
				" WHERE pcmr.PUB_CONTEXT_ID=?";

			st = conn.prepareStatement(query);
			st.setLong(1,pubContextId);

			rs = st.executeQuery();

			while(rs.next()){
				String imageContext = rs.getString(1);
				if(rs.wasNull()) { imageContext = null; }
				String imageType = rs.getString(2);
				if(rs.wasNull()) { imageType = null; }
				
				if(imageContext!=null && imageContext.length()>0 && !imageContext.equalsIgnoreCase("NULL") &&
						imageType!=null && imageType.length()>0 && !imageType.equalsIgnoreCase("NULL")){
					// swatch contexts are collected under one name
					if(imageContext.equalsIgnoreCase("Swatches") ||
							imageContext.equalsIgnoreCase("swatch")){
						
						imageVarList.add("swatch");
						
					}else{					
						imageVarList.add(imageType);
					}
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(rs!=null)
			{
				rs.close();
			}
			if(st!=null)
			{
				st.close();
			}
			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}	
		}// end finally

		return imageVarList;
	}

	/**
	 * Builds the print-hierarchy tree for the saved set: the distinct classification nodes of the
	 * set's products in the named taxonomy, each mapped to its parent chain from the code set,
	 * plus the longest chain length. Returns null when the set is missing or the hierarchy view
	 * check fails.
	 */
	private CustomTaxonomyTreeObj getHiearchyFromProductForItemTree(MasterRepositoryObject masterRepositoryObj,
			BcodeSet taxonomy,
			BformatAttr taxonomyFormatAttr,
			BsavedSet rootNodeWorkingSavedSet,
			Bsession bsession)throws Exception, CatalogException{

		// taxonomy node value -> list of its parent code set details
		HashMap<String,ArrayList<BcodeSetDetail>> retMap = new HashMap<String,ArrayList<BcodeSetDetail>>();
		CustomTaxonomyTreeObj retObj = null;
		int maxLevels = 0;
		
		// get distinct taxonomy node
		PreparedStatement st = null;
		ResultSet rs = null;
				
		CustomDbConnection customConnection = null;
		
		try{
			
			customConnection = new CustomDbConnection();
								
			Connection conn = customConnection.getConnection();
						
			if(rootNodeWorkingSavedSet == null){
				return null;
			}
			
			boolean isValidView = rdf_.verifyHiearchyView(PRODUCT_LINK_MASTER_REPO_OBJ,taxonomy, bsession);
			
			if(isValidView){
			
				String skuRepoViewName = "B_SNAPSHOT_"+masterRepositoryObj.getMasterRepository().getRepositoryId();
				
				String productRepoViewName = "B_SNAPSHOT_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getRepositoryId();
				
				ArrayList<String> distinctNodeValueList = new ArrayList<String>();
				
				// Table names are built from repository ids; the taxonomy name and saved set id
				// are bound as parameters.
				String sqlDistinct = "SELECT distinct([Catalog Classification]) FROM EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+ " INNER JOIN "+
				" "+productRepoViewName+" as p ON EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+".PK1 = p."+prodNumAttrFNameInProduct+" INNER JOIN "+
				" "+skuRepoViewName+" as s ON p."+prodNumAttrFNameInProduct+" = s."+prodNumAttrFNameInSKU+" INNER JOIN "+
				" B_SAVED_SET_ITEM ON s.ITEM_ID = B_SAVED_SET_ITEM.ITEM_ID " 
				+" WHERE "
				+" (EPIM_TAXONOMY_PRODUCTS_"+PRODUCT_LINK_MASTER_REPO_OBJ.getMasterRepository().getMasterRepositoryId()+".[Taxonomy Name] = ?) "
				+" AND (B_SAVED_SET_ITEM.SAVED_SET_ID = ? )";

				try{

					st = conn.prepareStatement(sqlDistinct);

					st.setString(1, taxonomy.getName());
					st.setLong(2,rootNodeWorkingSavedSet.getSavedSetId());

					rs = st.executeQuery();

					while(rs.next()){

						String node = rs.getString(1);

						distinctNodeValueList.add(node);

					}// end while

				}catch(Exception e){
					throw e;
				}finally{

					if(rs!=null) {try{ rs.close();}catch(Exception ex){}}
					if(st!=null) {try{ st.close();}catch(Exception ex){}}

				}

				// one shared BcodeSetDetail instance per code set detail id
				HashMap<Long,BcodeSetDetail> codeDetailHash = new HashMap<Long,BcodeSetDetail>();

				Iterator<String> iter = distinctNodeValueList.iterator();

				while(iter.hasNext()){

					String node = iter.next();

					ArrayList<BcodeSetDetail> csdList = profilef_.getCodeSetParentList(taxonomy.getCodeSetId(), node, conn, bsession);

					int size = csdList.size();

					// maxLevels ends as the longest parent chain, e.g. chains of 2 and 4 give 4.
					if(size>maxLevels){
						maxLevels = size;
					}

					// use codeDetailHash and csdList to generate newList
					ArrayList<BcodeSetDetail> newList = new ArrayList<BcodeSetDetail>();

					for(int i=0;i<csdList.size();i++){

						BcodeSetDetail codeDetail = csdList.get(i);

						// Example: two nodes that share parent detail 7 get the same
						// BcodeSetDetail object for it, which lets the tree merge them.
						BcodeSetDetail csd = codeDetailHash.get(codeDetail.getCodeSetDetailId());

						if(csd==null){
							csd = codeDetail;
							codeDetailHash.put(csd.getCodeSetDetailId(),csd);
						}

						newList.add(csd);

					}

					retMap.put(node, newList);

				}// end while

			}else{
				return null;
			}// end if
		}catch(Exception e){
			// on error the tree is built from what was collected so far
		}finally{

			try{
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}		

		}// end finally

		retObj = new CustomTaxonomyTreeObj(maxLevels, retMap);

		return retObj;
	}

	/**
	 * Assigns hierarchy nodes to the product elements from the hierarchy repository linked to the
	 * Product repository. For each product of a saved-set SKU in the named taxonomy, it adds the
	 * node with its sequence (NULL becomes 9999 in SQL). The first rows flagged 1, in node order,
	 * set the primary and category nodes. Errors are logged, not thrown.
	 */
	private void setHierarchyValueForProduct(MasterRepositoryObject masterRepositoryObj, BcodeSet taxonomy,
			BformatAttr taxonomyFormatAttr, BsavedSet rootNodeWorkingSavedSet, Bsession bsession)throws CatalogException {

		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (rootNodeWorkingSavedSet != null) {
				// Check to see if the view defined on the link is valid.  If it's not
				// we skip.
				boolean isValidView = rdf_.verifyHiearchyView( 
					PRODUCT_LINK_MASTER_REPO_OBJ, taxonomy, bsession
					);
				
				if ( ! isValidView ){
					return;
				}

				String skuSnapShotTableName = rdf_.getSnapShotTableName(masterRepositoryObj);
				String hcSnapshotTableName = null;
				String taxNameFName = null;
				String taxNodeFName = null;
				String taxSeqFName = null;
				String taxProdIdFName = null;
				String taxPrimaryFName = null;
				String taxCategoryFName = null;
					
				BlinkRelationship lr = rdf_.isLinkedRepSetup(PRODUCT_LINK_MASTER_REPO_OBJ, taxonomy.getName(), bsession);
				if( lr != null){
					MasterRepositoryObject hcMro = rf_.getMasterRepository( rdf_.getChildLinkRepId(lr, bsession), bsession);
					BformatAttr taxNamefa = rdf_.findSpecialFunctionFmtAttr(hcMro,3L);
					BformatAttr taxNodefa = rdf_.findSpecialFunctionFmtAttr(hcMro,2L);
					BformatAttr taxSeqfa = rdf_.findSpecialFunctionFmtAttr(hcMro,1L);
					BformatAttr taxProdIdfa = rdf_.findSpecialFunctionFmtAttr(hcMro,6L);
					hcSnapshotTableName = rdf_.getSnapShotTableName(hcMro);
					// Special-function attributes 3, 2, 1 and 6 of the hierarchy repository supply
					// taxNameFName, taxNodeFName, taxSeqFName and taxProdIdFName respectively.
					taxNameFName = "F_" + taxNamefa.getFormatAttrId();
					taxNodeFName = "F_" + taxNodefa.getFormatAttrId();
					taxSeqFName = "F_" + taxSeqfa.getFormatAttrId();
					taxProdIdFName = "F_" + taxProdIdfa.getFormatAttrId();
					// IsPrimary  IsCategory
					
					String hc_PrimarayAttributeName = env.getConfig("publish.demandware.xml.hiearchy.primary","IsPrimary");
					BformatAttr taxPrimaryfa = fmtAttrManager.getFormatAttrObjByName(hcMro.getMasterRepository().getBprofile().getProfileId(), hc_PrimarayAttributeName);
					taxPrimaryFName = "F_" + taxPrimaryfa.getFormatAttrId();
					
					String hc_CategoryAttributeName = env.getConfig("publish.demandware.xml.hiearchy.productId","IsCategory");
					BformatAttr taxCategoryfa = fmtAttrManager.getFormatAttrObjByName(hcMro.getMasterRepository().getBprofile().getProfileId(),hc_CategoryAttributeName);
					taxCategoryFName = "F_" + taxCategoryfa.getFormatAttrId();
					
				}

				PreparedStatement st = null;
				ResultSet rs = null;
				// Rows are ordered by node and then by sequence, so the primary and category nodes
				// come from the lowest node in that order that carries the flag.
				final String querySql = 
					"SELECT DISTINCT " +
					"\thc." + taxNodeFName + ", " +
					"\ts." + prodNumAttrFNameInSKU + ", " + 
					"\thc." + taxPrimaryFName + ", " + 
					"\thc." + taxCategoryFName + ", " +
					"\tCOALESCE(hc." + taxSeqFName + ", 9999) AS seq " +
					"FROM B_SAVED_SET_ITEM AS ssi INNER JOIN " +
					"\t" + skuSnapShotTableName + " AS s ON ssi.ITEM_ID = s.ITEM_ID INNER JOIN " +
					"\t" + hcSnapshotTableName + " as hc ON s." + prodNumAttrFNameInSKU + " = hc." + taxProdIdFName + " " + 
					"WHERE (ssi.SAVED_SET_ID = ?) AND " +
					"\t(hc." + taxNameFName + " = ?) " +
					"ORDER BY " +
					"\thc." + taxNodeFName + ", " +
					"\tCOALESCE(hc." + taxSeqFName + ", 9999)";
	
				try {
					
					st = conn.prepareStatement(querySql);
					st.setLong(1, (rootNodeWorkingSavedSet.getSavedSetId()).longValue());
					st.setString(2, taxonomy.getName());
					
					rs = st.executeQuery();

					while (rs.next()) {
						String node = rs.getString(1);
						if(rs.wasNull()){
							node = null;
						}
						
						String productNo = rs.getString(2);
						if(rs.wasNull()){
							productNo= null;
						}
						
						int primary =  rs.getInt(3);
						if(rs.wasNull()){
							primary =  0;
						}
						
						int category = rs.getInt(4);
						if(rs.wasNull()){
							category =  0;
						}
						int seq = rs.getInt(5);
						if(rs.wasNull()){
							seq = 99999;
						}
						
						if(productNo != null && node != null){
							VariantObj varObj = variantObjHash.get(productNo);

							if(varObj!= null){
								// setHiearchyNode keeps one sequence per node; a repeated node
								// overwrites its sequence.
								varObj.getProdElm().setHiearchyNode(node, new Integer(seq));
								
								if(primary==1 && varObj.getProdElm().getPrimaryNode() == null){ 
									varObj.getProdElm().setPrimaryNode(node);
								}
								if(category==1 && varObj.getProdElm().getCategoryNode() == null){
									varObj.getProdElm().setCategoryNode(node);
								}
							}
						}
					}
				} catch (Exception sqle) {
					throw sqle;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) { }
					}
					if (st != null) {
						try {
							st.close();
						} catch (Exception e) { }
					}
				}
			}

		} catch (Exception ce) {
			pubUtil.writeLog(logFileWriter, "Error setting hierarchy values for products: " + ce.toString());
			logger.severe("Error setting hierarchy values for products", ce);
		} finally {
			try { 
				if(customConnection!=null){
					customConnection.closeIfLocal();
				}
			}	catch ( Exception interE) { }
		}
	}

	/**
	 * Returns image paths in ascending priority. Ties keep map order because the sort is stable.
	 * Example: {b:2, a:1} gives [a, b].
	 */
	private static ArrayList<String> getSortedImages(Map<String, Integer> imageMap) {
		List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>( imageMap.entrySet() );
		Collections.sort( list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare( Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2 ) {
				return  ( o1.getValue() ).compareTo( o2.getValue() );    
			}    
		});
		ArrayList<String> sortedImageList = new ArrayList<String>();
		for( Map.Entry<String, Integer> entry: list){
			sortedImageList.add(entry.getKey());
		}

		return sortedImageList;
	}

	/**
	 * Orders documents the same way. The keys are [path, caption] arrays, which as HashMap keys
	 * compare by identity, so equal arrays stay separate entries.
	 */
	private static ArrayList<String[]> getSortedDocuments(HashMap<String[], Integer> docMap) {
		List<Map.Entry<String[], Integer>> list = new LinkedList<Map.Entry<String[], Integer>>( docMap.entrySet() );
		Collections.sort( list, new Comparator<Map.Entry<String[], Integer>>() {
			public int compare( Map.Entry<String[], Integer> o1, Map.Entry<String[], Integer> o2 ) {
				return  ( o1.getValue() ).compareTo( o2.getValue() );    
			}    
		});
		
		ArrayList<String[]> sortedImageList = new ArrayList<String[]>();
		for( Map.Entry<String[], Integer> entry: list){
			sortedImageList.add(entry.getKey());
		}

		return sortedImageList;
	}

	/**
	 * Orders variation values by sequence, treating null as 999999999 so those values come last;
	 * ties keep insertion order.
	 */
	private static ArrayList<VaraintValueObj> sortVariantValues(
			OrderedHashMap<String, VaraintValueObj> listMap ) {
		ArrayList<VaraintValueObj> list = new ArrayList<VaraintValueObj>();
		list.addAll(listMap.values());
		Collections.sort(list, new Comparator<VaraintValueObj>() {

			public int compare(VaraintValueObj o1,  VaraintValueObj o2) {
				Long seqeunce1 = o1 != null && o1.getSeqeunce() != null ? o1.getSeqeunce() : new Long(999999999L);
				Long seqeunce2 = o2 != null && o2.getSeqeunce() != null ? o2.getSeqeunce() : new Long(999999999L);
				return seqeunce1.compareTo(seqeunce2);
			}
		});

		return list;
	}

	private void closeAndZipFile(PubOutput pubOutput, long numProcessed) throws Exception{
		String filePath = pubOutput.getFileNameFullPath();
		pubUtil.closeOutputFile( pubOutput);
		if(numProcessed>0) {
			ZipUtility.gZipIt(filePath + ".gz", filePath);
		}
		try {
			File thefile = new File(filePath);
			thefile.delete();
		} catch(Exception e) {
			if(numProcessed>0) {
				pubUtil.writeLog(logFileWriter, "Error deleting file : "+filePath+" after gzip. "+e.toString());
			} else {
				pubUtil.writeLog(logFileWriter, "Error deleting file : "+filePath+" with no data. "+e.toString());
			}
		}
	}
}
