/*
 * Reacts to an item being added to a repository that has DAM links configured. It derives a search
 * value from the new item's filename, finds matching records in each linked repository and records
 * one entry per match in the repository named DAMLink. doWork logs its arguments and hands control
 * to doDAMTrigger. That method returns early unless the action code is 0, the item is present, a
 * link map exists for its repository and the filename attribute is non-blank. For each linked
 * repository, parseFilename builds the search value and findRepoItems searches the repository's
 * join attribute. createDamLinkEntry then stores a DAMLink record only when a search on primary
 * keys, filename, repository name and id finds none. Exceptions raised inside doDAMTrigger are
 * logged and not rethrown.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

public class DamLinkEventHandler extends BaseExternalFunction {

	/**
	 * Shared static logger; the trigger reports progress at fine and finer levels and failures at
	 * severe.
	 */
	private static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 * Singleton used only for the special-function fallbacks when a DAMLink attribute is not found
	 * by name.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Scans the mapping list in order and returns the first attribute whose name equals attrName
	 * ignoring case, stopping at the first hit. Returns null when nothing matches, which callers
	 * take as the cue to fall back to a special-function lookup.
	 */
	private static BformatAttr findAttr(String attrName, List<BrepositoryFmtAttrMapping> fmtAttrMappingList) throws Exception {
		BformatAttr bfa = null;
		boolean found = false; Iterator<BrepositoryFmtAttrMapping> fmtAttrIter = fmtAttrMappingList.iterator();

		while (fmtAttrIter.hasNext() && !found) {
			BrepositoryFmtAttrMapping rfam = fmtAttrIter.next();

			if (rfam.getBformatAttr().getName().equalsIgnoreCase(attrName)) {
				found = true;
				bfa = rfam.getBformatAttr();
			}
		}
		return bfa;
	}

	/**
	 * Entry point from the external-function framework. repositoryName and itemId are only logged,
	 * and the real work, with its own exception handling, happens in doDAMTrigger. An empty
	 * diffList is logged with the same message as a null one.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem,
			List<RepositoryItemDiff> diffList, Session session,
			Connection conn) throws Exception {

		appLogger.finer(new StringBuilder().append("Repository Name:").append(repositoryName).toString());
		appLogger.finer(new StringBuilder().append("item id:").append(itemId).toString());
		appLogger.finer(new StringBuilder().append("action:").append(action).toString());

		if (currentItem != null) {
			appLogger.finer(new StringBuilder().append("ItemObject:")
					.append(currentItem.toString()).toString());
		} else {
			appLogger.finer("ItemObject is null");
		}

		if ((diffList != null) && (!diffList.isEmpty())) {
			appLogger.finer(new StringBuilder().append("diffList size:")
					.append(diffList.size()).toString());
		} else {
			appLogger.finer("diffList is null");
		}

		doDAMTrigger(action, currentItem, diffList, session, conn);
	}

	/**
	 * Exceptions from any step below that lies outside the per-repository search land in the outer
	 * catch. Once one is thrown, no links are created for the remaining linked repositories.
	 */
	private static void doDAMTrigger(int action, ItemObject currentItem, List<RepositoryItemDiff> diffList,
			Session session, Connection conn) {
		try {
			RepositoryFacade rf = RepositoryFacade.getNewInstance();
			RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
			RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
			if (currentItem == null) {return;}
			// only check on addition
			if (action != 0) {return;}
			// The cast expects the framework to pass a CustomRepositoryItem; any other type raises
			// ClassCastException, which the outer catch logs.
			CustomRepositoryItem itemData = (CustomRepositoryItem)currentItem;
			Long repoId = itemData.getRepositoryId();

			// check DAMMaster/DAMLink Map
			HashMap<String, ArrayList<BmasterRepository>> damMasterDamLinkMap= DataCacheManager.getDamMasterDamLinkMap(repoId, itemData.getCurSession());
			// With no links configured for this repository there is nothing to do.
			if ((damMasterDamLinkMap == null) || (damMasterDamLinkMap.size() <= 0)) {return;}

			// Only the first diff is used; its new value selects which linked repositories apply.
			RepositoryItemDiff itemDiff = ((diffList != null) && (!diffList.isEmpty())) ? diffList.get(0) : null;
			String nodeValue = null;
			if (itemDiff != null) {
				nodeValue = itemDiff.getNewValue();
			}

			//	IF record is add, THEN
			//		IF filename value does not exist, THEN
			//			Exit Trigger
			//		if there are linked records, THEN
			//			loop through each linked repository
			//				parse the filename
			//				find matching record in repository
			//				IF record exists, THEN
			//					Create DAM Link repository record
			MasterRepositoryObject damMasterMro = rf.getMasterRepository(repoId, itemData.getCurSession());
			// The master's filename attribute is found through its special-function code rather
			// than by name. The item's value for that attribute drives all later matching.
			BformatAttr filenameFA = rdf.findSpecialFunctionFmtAttr(damMasterMro, 51L);

			String fileNameValue = itemData.getDataByFormatAttrName(filenameFA.getName());
			if ((fileNameValue == null) || (fileNameValue.trim().length() == 0)) {
				appLogger.fine("filename value doesn't exist - no action is taken.");
				return;
			}


			// The DAMLink repository is looked up by this fixed name; without it the trigger
			// stops.
			BmasterRepository damLinkRepo = rf.getMasterRepository("DAMLink", (itemData.getCurSession()));
			if (damLinkRepo != null) {
				MasterRepositoryObject damLinkMro = rf.getMasterDetail(damLinkRepo.getMasterRepositoryId(), (itemData.getCurSession()));
				// Each DAMLink attribute is first looked up by name and, if absent, replaced by
				// the profile's special-function attribute. This lets the repository use its own
				// names for these columns.
				BformatAttr repoNameBfa = findAttr("RepositoryName", damLinkMro.getRepositoryFmtAttrMappingList());
				if (repoNameBfa == null){
					repoNameBfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(42L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}

				BformatAttr repoIdBfa = findAttr("RepositoryId", damLinkMro.getRepositoryFmtAttrMappingList());
				if (repoIdBfa == null){
					repoIdBfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(53L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				
				
				BformatAttr pk1Bfa = findAttr("PK1", damLinkMro.getRepositoryFmtAttrMappingList());
				if (pk1Bfa == null){
					pk1Bfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(43L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}

				BformatAttr pk2Bfa = findAttr("PK2", damLinkMro.getRepositoryFmtAttrMappingList());
				if (pk2Bfa == null){
					pk2Bfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(44L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				BformatAttr pk3Bfa = findAttr("PK3", damLinkMro.getRepositoryFmtAttrMappingList());
				if (pk3Bfa == null){
					pk3Bfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(45L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				BformatAttr pk4Bfa = findAttr("PK4", damLinkMro.getRepositoryFmtAttrMappingList());
				if (pk4Bfa == null){
					pk4Bfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(46L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				BformatAttr pk5Bfa = findAttr("PK5", damLinkMro.getRepositoryFmtAttrMappingList());
				if (pk5Bfa == null){
					pk5Bfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(47L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				// FileName, DAMStatus and Id are found by name only. createDamLinkEntry
				// dereferences them when building its search or the new record, so a missing one
				// ends in a logged exception.
				BformatAttr fileNameBfa = findAttr("FileName", damLinkMro.getRepositoryFmtAttrMappingList());
				BformatAttr damStatusBfa = findAttr("DAMStatus", damLinkMro.getRepositoryFmtAttrMappingList());
				BformatAttr imageCtxtBfa = findAttr("Image Context", damLinkMro.getRepositoryFmtAttrMappingList());
				if (imageCtxtBfa == null){
					imageCtxtBfa = fmtAttrManager.getFormatAttrObjForSpecialFunction(48L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				BformatAttr imagePriBfa = findAttr("Image Priority", damLinkMro.getRepositoryFmtAttrMappingList());
				if (imagePriBfa == null){
					imagePriBfa= fmtAttrManager.getFormatAttrObjForSpecialFunction(49L, damLinkMro.getMasterRepository().getBprofile().getProfileId());
				}
				BformatAttr idBfa = findAttr("Id", damLinkMro.getRepositoryFmtAttrMappingList());


				// A null nodeValue is looked up under the empty-string key; a key with no entry
				// means there are no linked repositories to visit.
				ArrayList<BmasterRepository> repoList = damMasterDamLinkMap.get(nodeValue == null ? "" : nodeValue);
				// loop through the linked repositories.
				if (repoList != null) {
					Iterator<BmasterRepository> iter = repoList.iterator();
					while (iter.hasNext()) {
						BmasterRepository aRepo = iter.next();
						// Each linked repository can parse the filename its own way, so the search
						// value is recomputed for every repository.
						String parsedFileName = parseFilename(fileNameValue, aRepo);

						// findRepoItems
						CustomRepositoryItemList crItemList = null;
						// A failed search is logged and leaves crItemList null, so only this
						// repository is skipped and the loop goes on.
						try {
							crItemList = findRepoItems(aRepo, parsedFileName, itemData.getCurSession(), rf, rdf, session, conn);
						} catch (Exception e) {
							appLogger.severe(new StringBuilder().append("Error getting record for ").append(parsedFileName)
											.append(" in repo ").append(aRepo.getName()).toString());

							appLogger.severe(e.getMessage());
						}

						// A total of -1 falls back to the size of the returned item list; any
						// other total must be positive.
						if ((crItemList != null) && ((crItemList.getTotalRows().intValue() > 0) || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() > 0)))) {
							// loop through items, could be multiple item versions etc. ...
							Iterator<CustomRepositoryItem> crIter = crItemList.getItemsCustomRepostoryItemList().iterator();
							while (crIter.hasNext()) {
								CustomRepositoryItem crItem = crIter.next();

								// Every matching item, for example each of several versions, gets
								// its own link. The unparsed filename, not parsedFileName, is what
								// gets searched and stored in DAMLink.
								createDamLinkEntry(rf, rdf, rif, aRepo, crItem, damLinkRepo, damLinkMro, repoNameBfa, repoIdBfa, pk1Bfa, pk2Bfa, pk3Bfa, pk4Bfa, pk5Bfa, fileNameBfa, damStatusBfa, imageCtxtBfa, imagePriBfa, idBfa, fileNameValue, (itemData.getCurSession()), session, conn);
							}
						}
					}
				}
			} else {
				appLogger.fine("DAMLink repository doesn't exist - no action is taken.");
				return;
			}
		} catch (Exception e) {
			// The caller sees a normal return whatever failed above.
			appLogger.severe(e.getMessage());
		}
	}

	/**
	 * Returns the search value for one linked repository from its DamLinkCustomClass setting. The
	 * setting takes three forms: a class name starting with com. or org., a token rule, or a
	 * regular expression. With no setting, only the text from the last dot on is dropped. Example:
	 * "ABC_123.jpg" gives "ABC_123", "a.b.jpg" gives "a.b", and "noext" stays as it is.
	 */
	private static String parseFilename(String value, BmasterRepository aRepo)
			throws Exception {
		String retVal = value;
		if ((aRepo.getDamLinkCustomClass() != null) && (aRepo.getDamLinkCustomClass().trim().length() > 0)) {
			// check to see if it is another custom function
			if ((aRepo.getDamLinkCustomClass().startsWith("com.")) || (aRepo.getDamLinkCustomClass().startsWith("org."))) {
				// execute the customized function
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				// The class is loaded through the thread's context class loader and needs a public
				// no-argument constructor. The cast below throws unless the instance is a
				// BaseCustomStringParsingAction.
				Class externalClassObj = cl.loadClass(aRepo.getDamLinkCustomClass());
				Object externalClass = externalClassObj.newInstance();

				StringBuffer errMsg = new StringBuffer();
				// The custom parser receives the full value, extension included, and reports
				// problems through errMsg, which is only logged.
				retVal = ((BaseCustomStringParsingAction)externalClass).parse(value, errMsg);

				if (errMsg.length() > 0) {
					appLogger.severe(errMsg.toString());
				}

			} else { // first check to see if it uses tokens
				// Both the token and the regex forms work on the name with its extension removed.
				int lastDotPosition = value.lastIndexOf(".");
				if (lastDotPosition != -1) {
					retVal = value.substring(0, lastDotPosition);
				}
				boolean usesToken = false;
				if (aRepo.getDamLinkCustomClass().startsWith("token=")) {
					// parse file name
					// FORMAT: token=<token>;position=<pos>
					int start = aRepo.getDamLinkCustomClass().indexOf("token=");
					// end is the first ';' anywhere in the setting, so the token runs from just
					// after token= up to it.
					int end = aRepo.getDamLinkCustomClass().indexOf(";");

					if ((start != -1) && (end != -1)) {
						// start is 0 here because of the startsWith check, so start + 6 skips
						// exactly the text token=.
						String token = aRepo.getDamLinkCustomClass().substring(start + 6, end);
						if ((token != null) && (token.length() > 0)) {
							// assume by default the position is 1
							int pos = 1;

							int start2 = aRepo.getDamLinkCustomClass().indexOf(";position=");
							if (start2 != -1) {
								// Everything after ;position= is parsed as the position; text that
								// is not a number keeps the default of 1.
								String num = aRepo.getDamLinkCustomClass().substring(start2 + 10);
								try {
									pos = Integer.parseInt(num);
								} catch (Exception e) {} // do nothing, stick with 1
							}

							// StringTokenizer treats each character of token as a separate
							// delimiter, and runs of delimiters yield no empty tokens. Example:
							// "ABC_123" with token=_;position=2 splits into ABC and 123 and
							// returns 123.
							StringTokenizer st = new StringTokenizer(
							retVal, token);
							int curPos = 0;

							// With fewer tokens than pos, or with pos zero or negative, no token
							// is returned and the extensionless name is kept.
							if ((st != null) && (st.countTokens() >= pos)) {
								while (st.hasMoreTokens()) {
									String str = st.nextToken();
									++curPos;
									if (curPos == pos) {
										// This early return skips the log line at the end of the
										// method.
										return str;
									}
								}
							}
							// use the original file name. (drop extension)
							usesToken = true;

						}

					}

				}
				// usesToken stays false when the setting is not a token rule, or when it starts
				// with token= but has no ';' or an empty token. In those cases the whole setting
				// is compiled as a regular expression.
				if (!usesToken)
				{
					// apply the regular expression specified in the DAMLinkCustomClass
					Pattern ptn = Pattern.compile(aRepo.getDamLinkCustomClass());

					Matcher matcher = ptn.matcher(retVal);

					// find takes the first match anywhere in the name; with no match the
					// extensionless name is returned. Example: pattern [0-9]+ on "ABC_123" gives
					// 123.
					if (matcher.find()) {
						retVal = matcher.group();
						return retVal;
					}
				}
			}
		}
		else {
			// just drop the dot
			int lastDotPosition = value.lastIndexOf(".");
			if (lastDotPosition != -1) {
				retVal = value.substring(0, lastDotPosition);
			}
		}
		appLogger.fine(new StringBuilder().append("parsedFileName value is: ").append(retVal).toString());
		return retVal;
	}

	/**
	 * Searches the linked repository for items whose join attribute equals parsedFileName exactly
	 * and case-sensitively. Returns null when aRepo has no join attribute, which the caller treats
	 * as no matches.
	 */
	private static CustomRepositoryItemList findRepoItems(BmasterRepository aRepo, String parsedFileName,
			Bsession bsession, RepositoryFacade rf, RepositoryDataFacade rdf,
			Session session, Connection conn) throws Exception {
		CustomRepositoryItemList returnList = null;

		appLogger.fine("findRepoItems: enter.");
		// will include one search condition to search repository for which the attribute that is mapped to this repository is equal to parsedFileName
		BformatAttr damLinkJoinColFA = aRepo.getBformatAttr();

		if (damLinkJoinColFA != null) {
			SearchCondition[] scArray = new SearchCondition[1];
			SearchCondition sc = new SearchCondition();

			// Search attributes are addressed as F_ followed by the format attribute id, e.g.
			// F_1234 for id 1234; createDamLinkEntry uses the same form.
			sc.setAttributeName(new StringBuilder().append("F_").append(damLinkJoinColFA.getFormatAttrId().intValue()).toString());
			sc.setOperator("=");
			sc.setValue(parsedFileName);
			sc.setDataType("VARCHAR");
			sc.setCaseInsensitiveSearch(Boolean.valueOf(false));
			scArray[0] = sc;

			boolean isANDIndicator = true;
			HashMap<Long, BmasterRepository> linkedRepoHash = null;
			MasterRepositoryObject mro = rf.getMasterRepository(aRepo.getMasterRepositoryId(), bsession);
			BtextSearchConfig textSearchConfig = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, bsession);

			BuserPreference userPref = null;

			appLogger.fine("before getItemList.");
			// The trailing 1 and 10000 fill the same parameters that createDamLinkEntry sets to 1
			// and 10.
			returnList = rdf.getItemList(mro, userPref, null, textSearchConfig, null, false, null, null, true, 1, 10000, bsession);
		}
		appLogger.fine("findRepoItems: exit.");

		return returnList;
	}

	/**
	 * Builds a map from primary-key sequence number to the item's value for that attribute, using
	 * the linked repository's attribute mappings. Attributes with a null or non-positive sequence
	 * number are skipped, and a repository with no mappings yields an empty map. Example:
	 * attribute A with sequence 1 and B with sequence 2 give {1: value of A, 2: value of B}.
	 */
	private static HashMap<Long, String> getPKValuesMap(BmasterRepository aRepo, CustomRepositoryItem crItem, RepositoryFacade rf, Bsession bsession)
			throws Exception {
		HashMap<Long, String> pkMap = new HashMap<Long, String>();
		MasterDetailObject mdo = rf.getMasterDetail(aRepo.getMasterRepositoryId(), bsession);

		// The item's attribute map is replaced with this repository's before any lookup by name,
		// and the change stays on crItem after return.
		crItem.setFormatAttrHash(mdo.getFormatAttrMap());

		if ((mdo.getRepositoryFmtAttrMappingList() != null) && (mdo.getRepositoryFmtAttrMappingList().size() > 0)) {
			Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();

				Long pkeySeqNum = fmtAttrMapping.getBformatAttr().getPkeySeqNum();
				if ((pkeySeqNum != null) && (pkeySeqNum.intValue() > 0)) {
					String value = crItem.getDataByFormatAttrName(fmtAttrMapping.getBformatAttr().getName());
					// A repeated sequence number keeps the value of the last mapping seen.
					pkMap.put(pkeySeqNum, value);
				}
			}
			return pkMap;
		}
		return pkMap;
	}

	/**
	 * Turns key position 1 to 5 into the F_ search name of the matching DAMLink PK attribute; for
	 * example, 2 with pk2Bfa id 1234 gives F_1234. Any other position gives an empty string.
	 */
	private static String getPkFname(int num, BformatAttr pk1Bfa, BformatAttr pk2Bfa, BformatAttr pk3Bfa, BformatAttr pk4Bfa, BformatAttr pk5Bfa) throws Exception {
		String retValue = "";
		if (num == 1){
			retValue =   new StringBuilder().append("F_").append(pk1Bfa.getFormatAttrId().intValue()).toString();
		}
		else if (num == 2){
			retValue =   new StringBuilder().append("F_").append(pk2Bfa.getFormatAttrId().intValue()).toString();
		}
		else if (num == 3){
			retValue =   new StringBuilder().append("F_").append(pk3Bfa.getFormatAttrId().intValue()).toString();
		}
		else if (num == 4){
			retValue =   new StringBuilder().append("F_").append(pk4Bfa.getFormatAttrId().intValue()).toString();
		}
		else if (num == 5){
			retValue =   new StringBuilder().append("F_").append(pk5Bfa.getFormatAttrId().intValue()).toString();
		}
		return retValue;
	}

	// create a record for the linked repository in the DAMLink repository
	// set the RepositoryName, RepositoryId, PK1, PK2, PK3, PK4, PK5, FileName (the damMaster FileName attribute), DAMStatus ("Active"), ImageContext ("Main"), ImagePriority (attribute default or 99)

	// note the values for PK1 to PK5 would be from the linked record
	private static void createDamLinkEntry(RepositoryFacade rf, RepositoryDataFacade rdf, RepositoryItemFacade rif, BmasterRepository aRepo, CustomRepositoryItem crItem, BmasterRepository damLinkRepo, MasterRepositoryObject damLinkMro, BformatAttr repoNameBfa, BformatAttr repoIdBfa, BformatAttr pk1Bfa, BformatAttr pk2Bfa, BformatAttr pk3Bfa, BformatAttr pk4Bfa, BformatAttr pk5Bfa, BformatAttr fileNameBfa, BformatAttr damStatusBfa, BformatAttr imageCtxtBfa, BformatAttr imagePriBfa, BformatAttr idBfa, String damMasterFilename, Bsession bsession, Session session, Connection conn) throws Exception {
		// Collects the new record's values keyed by F_ name; it is filled only when no existing
		// link is found.
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

		appLogger.fine("createDamLinkEntry: enter.");

		// get the pk from the crItem
		HashMap<Long, String> crItemPKValuesMap = getPKValuesMap(aRepo, crItem, rf, bsession);

		// do a search in the DAMLink object with the PK, FileName, RepositoryName, RepositoryId
		// get the primary key values for this objects master repository
		int numPriKeys = crItemPKValuesMap.size();
		// The three slots after the keys hold the filename, repository name and repository id
		// conditions, all joined with AND.
		SearchCondition[] scArray = new SearchCondition[numPriKeys+3];
		SearchCondition sc;

		for (int i = 0; i < numPriKeys; ++i) {
			// Keys are read by sequence number 1 up to the map size, so they line up with PK1 to
			// PK5 only when sequence numbers run from 1 without gaps. A gap gives a null value for
			// that condition, and a sixth key maps to an empty attribute name.
			String fvalue = crItemPKValuesMap.get(new Long(i+1));
			sc = new SearchCondition();
			String pkFname = getPkFname(i+1, pk1Bfa, pk2Bfa, pk3Bfa, pk4Bfa, pk5Bfa);
			sc.setAttributeName(pkFname);
			sc.setOperator("=");
			sc.setValue(fvalue);
			sc.setDataType("VARCHAR");
			sc.setCaseInsensitiveSearch(Boolean.valueOf(false));
			scArray[i] = sc;
		}

		// include an and condition for repository name equal to this repository name
		// and then include one for the damMaster FileName
		sc = new SearchCondition();
		sc.setAttributeName(new StringBuilder().append("F_").append(fileNameBfa.getFormatAttrId().intValue()).toString());
		sc.setOperator("=");
		sc.setValue(damMasterFilename);
		sc.setDataType("VARCHAR");
		sc.setCaseInsensitiveSearch(Boolean.valueOf(false));
		scArray[numPriKeys] = sc;

		sc = new SearchCondition();
		sc.setAttributeName(new StringBuilder().append("F_").append(repoNameBfa.getFormatAttrId().intValue()).toString());
		sc.setOperator("=");
		sc.setValue(aRepo.getName());
		sc.setDataType("VARCHAR");
		sc.setCaseInsensitiveSearch(Boolean.valueOf(false));
		scArray[(numPriKeys+1)] = sc;

		sc = new SearchCondition();
		sc.setAttributeName(new StringBuilder().append("F_").append(repoIdBfa.getFormatAttrId().intValue()).toString());
		sc.setOperator("=");
		// The repository id is searched as its decimal text.
		sc.setValue(aRepo.getMasterRepositoryId().toString());
		sc.setDataType("VARCHAR");
		sc.setCaseInsensitiveSearch(Boolean.valueOf(false));
		scArray[(numPriKeys+2)] = sc;

		boolean isANDIndicator = true;
		HashMap<Long, BmasterRepository> linkedRepoHash = null;
		BuserPreference userPref = null;
		BtextSearchConfig textSearchConfig = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, damLinkMro, linkedRepoHash, bsession);
		appLogger.fine("before getItemList.");
		// This search only decides whether a link with these values already exists; its items are
		// not used otherwise.
		CustomRepositoryItemList crItemList = rdf.getItemList(damLinkMro, userPref, null, textSearchConfig, null, false, null, null, true, 1, 10, bsession);
		appLogger.fine(new StringBuilder().append("after getItemList; list size = ").append(crItemList.getTotalRows().intValue()).append(".").toString());
		// if no records found then
		//		create record in Dam Link mapping the values
		String prefix = "F_";
		// Same count rule as in doDAMTrigger: zero rows, or -1 with an empty item list, means no
		// link exists yet.
		if ((crItemList.getTotalRows().intValue() == 0) || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() == 0)))
		{
			String repoNameKey = new StringBuilder().append(prefix).append(repoNameBfa.getFormatAttrId().intValue()).toString();
			CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, aRepo.getName());
			itemMap.put(repoNameKey, cfav);

			String repoIdKey = new StringBuilder().append(prefix).append(repoIdBfa.getFormatAttrId().intValue()).toString();
			CustomFormatAttrValue cfav2 = new CustomFormatAttrValue(repoIdKey, new StringBuilder().append(aRepo.getMasterRepositoryId().intValue()).toString());
			itemMap.put(repoIdKey, cfav2);

			String pkKey = new StringBuilder().append(prefix).append(pk1Bfa.getFormatAttrId().intValue()).toString();
			// All five PK keys are put in the map; positions the linked repository does not define
			// get a null value.
			String fvalue = crItemPKValuesMap.get(new Long(1L));
			CustomFormatAttrValue cfav3 = new CustomFormatAttrValue(pkKey, fvalue);
			itemMap.put(pkKey, cfav3);

			pkKey = new StringBuilder().append(prefix).append(pk2Bfa.getFormatAttrId().intValue()).toString();
			fvalue = crItemPKValuesMap.get(new Long(2L));
			CustomFormatAttrValue cfav4 = new CustomFormatAttrValue(pkKey, fvalue);
			itemMap.put(pkKey, cfav4);

			pkKey = new StringBuilder().append(prefix).append(pk3Bfa.getFormatAttrId().intValue()).toString();
			fvalue = crItemPKValuesMap.get(new Long(3L));
			CustomFormatAttrValue cfav5 = new CustomFormatAttrValue(pkKey, fvalue);
			itemMap.put(pkKey, cfav5);

			pkKey = new StringBuilder().append(prefix).append(pk4Bfa.getFormatAttrId().intValue()).toString();
			fvalue = crItemPKValuesMap.get(new Long(4L));
			CustomFormatAttrValue cfav6 = new CustomFormatAttrValue(pkKey, fvalue);
			itemMap.put(pkKey, cfav6);

			pkKey = new StringBuilder().append(prefix).append(pk5Bfa.getFormatAttrId().intValue()).toString();
			fvalue = crItemPKValuesMap.get(new Long(5L));
			CustomFormatAttrValue cfav7 = new CustomFormatAttrValue(pkKey, fvalue);
			itemMap.put(pkKey, cfav7);

			String fileNameKey = new StringBuilder().append(prefix).append(fileNameBfa.getFormatAttrId().intValue()).toString();
			// The stored filename is the DAM master's full value, the one searched above. Adding
			// the same file again for an item with unchanged keys therefore finds this record and
			// creates nothing.
			CustomFormatAttrValue cfav8 = new CustomFormatAttrValue(fileNameKey, damMasterFilename);
			itemMap.put(fileNameKey, cfav8);

			String damStatusKey = new StringBuilder().append(prefix).append(damStatusBfa.getFormatAttrId().intValue()).toString();
			CustomFormatAttrValue cfav9 = new CustomFormatAttrValue(damStatusKey, "Active");
			itemMap.put(damStatusKey, cfav9);

			String imageCtxtKey = new StringBuilder().append(prefix).append(imageCtxtBfa.getFormatAttrId().intValue()).toString();
			CustomFormatAttrValue cfav10 = new CustomFormatAttrValue(imageCtxtKey, "Main");
			itemMap.put(imageCtxtKey, cfav10);

			String imagePriKey = new StringBuilder().append(prefix).append(imagePriBfa.getFormatAttrId().intValue()).toString();
			// 99 is used unless the DAMLink mapping for Image Priority has a non-empty attribute
			// default.
			String imagePriVal = "99";
			// check to see if there is a default value defined
			if (damLinkMro.getBrepositoryFmtAttrMappingHash() != null) {
				BrepositoryFmtAttrMapping mapping = damLinkMro.getBrepositoryFmtAttrMappingHash().get(imagePriBfa.getFormatAttrId());

				if ((mapping != null) && (mapping.getAttrDefault() != null) && (!mapping.getAttrDefault().equals("")))
					imagePriVal = mapping.getAttrDefault();
			}

			CustomFormatAttrValue cfav11 = new CustomFormatAttrValue(imagePriKey, imagePriVal);
			itemMap.put(imagePriKey, cfav11);

			String idKey = new StringBuilder().append(prefix).append(idBfa.getFormatAttrId().intValue()).toString();
			// Id is put with a null value rather than left out of the map.
			itemMap.put(idKey, null);

			BmasterRepositoryItem bmri = new BmasterRepositoryItem();

			// The new record belongs to the DAMLink repository and starts as new, in staging and
			// unlocked, with sync action 0.
			bmri.setRepositoryId(Long.valueOf(damLinkRepo.getRepositoryId().longValue()));
			bmri.setSyncAction(Long.valueOf(0L));
			bmri.setRecordState(Long.valueOf(EPIMConstants.RECORD_STATE_NEW));
			bmri.setProductionState(Long.valueOf(EPIMConstants.PRODUCTION_STATE_STAGING));
			bmri.setWorkflowState(Long.valueOf(EPIMConstants.WORKFLOW_STATE_UNLOCKED));
			CustomRepositoryItem item = new CustomRepositoryItem(bmri);

			item.setProfileId(damLinkMro.getMasterRepository().getBprofile().getProfileId());

			item.setItemMap(itemMap);

			// The built-in duplicate check is turned off; the search above already guards against
			// a second link with the same values.
			item.setPerformDuplicateItemCheck(false);

			String mediaZipFileName = null;
			List<BitemSecurity> itemSecurityList = null;
			boolean needToRetrieveItemSecurityList = true;

			CustomRepositoryItem newItem = rif.storeItem(item, false, false, mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession);

			// A null result is only logged; no exception follows.
			if (newItem != null) {
				appLogger.fine(new StringBuilder().append("after storeItem; new ItemID = ").append(newItem.getItemId().intValue()).append(" imagePriVal = ").append(imagePriVal).toString());
			}
			else
				appLogger.fine("after storeItem; newItem is null.");
		}
		appLogger.fine("createDamLinkEntry: exit.");
	}
}
