package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Builds snapshot join clauses for linked repositories and turns export template node trees into
 * user preference levels.
 */
public class PubUtil {
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();

	protected static EPIMLogger logger = PubUtil.logManager.getLogger("com.mitevan.epim.io");

	/**
	 * @param lr
	 * @param bsession
	 * @return the snaplib join statement to be used for linked parent and child
	 *         repositories
	 * @throws Exception
	 */
	private String composeLinkJoinClause(BlinkRelationship lr, Bsession bsession) throws Exception {

		// Sample result for two conditions: "(snap10.F_5=snap20.F_7 AND snap10.F_9='O''Brien')". A
		// null relationship or a null condition list gives "".
		String retVal = "";

		logger.log(Level.FINE, "Enter");

		if (lr != null) {
			// Only the id of the argument is used. The relationship, its parent and its children
			// are read from the reloaded object.
			lr = rlf_.getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
			Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
			// Only the first child repository is joined. An empty child set throws
			// NoSuchElementException.
			BlinkChildRepository linkChildRepository = lr.getBlinkChildRepositories().iterator().next();
			BmasterRepository childRep = linkChildRepository.getBmasterRepository();
			Long childRepoId = childRep.getMasterRepositoryId();

			String parentSnap = new StringBuilder("snap").append(parentRepoId.intValue()).toString();
			String childSnap = new StringBuilder("snap").append(childRepoId.intValue()).toString();

			List<BlinkJoinCondition> jcList = RepositoryLinkFacade.getNewInstance()
					.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);

			if (jcList != null) {
				// Parentheses are added only when there are two or more conditions. They are
				// closed at the end to match.
				if (jcList.size() > 1) {
					retVal = new StringBuilder(retVal).append("(").toString();
				}

				Iterator<BlinkJoinCondition> iter = jcList.iterator();
				while (iter.hasNext()) {
					// Every clause starts with "snapN.F_", at least eight characters, so a length
					// over 5 means a clause is already present. An empty string or the lone "("
					// never gets " AND " before it, and a skipped condition adds no separator.
					if (retVal.length() > 5) {
						retVal = new StringBuilder(retVal).append(" AND ").toString();
					}
					BlinkJoinCondition ljc = iter.next();
					String joinClause = null;
					if (ljc.getBformatAttrByParentFormatAttrId() != null) {
						joinClause = new StringBuilder(parentSnap).append(".")
								.append("F_")
								.append(ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue())
								.toString();

						if (ljc.getBformatAttrByChildFormatAttrId() != null) {
							joinClause = new StringBuilder(joinClause).append("=").append(childSnap).append(".")
									.append("F_")
									.append(ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue())
									.toString();
						} else if (ljc.getJoinValue() != null && ljc.getJoinValue().length() != 0) {
							// quotes in the value are doubled so it stays a single SQL literal
							joinClause = new StringBuilder(joinClause).append("=").append("'")
									.append(ljc.getJoinValue().replace("'", "''")).append("'").toString();
						} else {
							// A condition with no child attribute and an empty join value compares
							// the parent column with null.
							joinClause = new StringBuilder(joinClause).append(" is null").toString();
						}
					} else if (ljc.getBformatAttrByChildFormatAttrId() != null) {
						joinClause = new StringBuilder(childSnap).append(".").append("F_")
								.append(ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue()).toString();

						if (ljc.getBformatAttrByParentFormatAttrId() != null) {
							// In this branch the second operand is built from childSnap together
							// with the parent format attribute id.
							joinClause = new StringBuilder(joinClause).append("=").append(childSnap).append(".")
									.append("F_")
									.append(ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue())
									.toString();
						} else if (ljc.getJoinValue() != null && ljc.getJoinValue().length() != 0) {
							// quotes in the value are doubled so it stays a single SQL literal
							joinClause = new StringBuilder(joinClause).append("=").append("'")
									.append(ljc.getJoinValue().replace("'", "''")).append("'").toString();
						} else {
							joinClause = new StringBuilder(joinClause).append(" is null").toString();
						}
					} else {
						// A condition naming neither a parent nor a child attribute adds nothing
						// to the clause.
						continue;
					}

					retVal = new StringBuilder(retVal).append(joinClause).toString();
				}

				if (jcList.size() > 1) {
					retVal = new StringBuilder(retVal).append(")").toString();
				}
			}
		}

		logger.log(Level.FINE, "Exit");

		return retVal;
	}

	/**
	 * Adds a user preference level built from the given node to the list, then
	 * does the same for the node's parent link nodes and its child node.
	 * 
	 * @param userPref          the user preference
	 * @param userPrefLevelList the list the levels are added to
	 * @param includeAllAttr    the flag to indicate if all attributes to be
	 *                          included
	 * @param node              the node to be used as template to create the
	 *                          attributes to be saved in the level
	 * @param parentNode        the parent of the node above
	 * @param isParentRoot      the flag to indicate if the parent is root
	 * @param validationLevel   the validation level
	 * @param langSet           the language set
	 * @throws Exception
	 */
	private void addUserPrefLevel(BuserPreference userPref, ArrayList<BuserPrefLevel> userPrefLevelList,
			boolean includeAllAttr, PubRepLinkrelNode node, PubRepLinkrelNode parentNode, boolean isParentRoot,
			Long validationLevel, HashSet<Blanguage> langSet, Bsession bsession) throws Exception {

		logger.log(Level.FINE, "Enter");

		TextSearchFacade tsFacade = TextSearchFacade.getNewInstance();

		if (node != null) {

			BuserPrefLevel thisLevel = new BuserPrefLevel();
			thisLevel.setBlinkRelationship(node.getLinkToUse());

			int prevId = 0;
			// When isParentRoot is false, parentNode and its link relation must be non-null. Every
			// recursive call passes the current node with false.
			if (!isParentRoot) {
				prevId = parentNode.getPubCmRepLinkrel().getPubCmRepLinkrelId().intValue() * (-1);
			}

			// Level ids are the negated link relation ids, so link relation 17 gives level -17. A
			// child of it gets prevUserPrefLevelId -17, and a level under the root gets 0.
			thisLevel.setUserPrefLevelId(new Long((node.getPubCmRepLinkrel().getPubCmRepLinkrelId().longValue() * -1)));
			thisLevel.setPrevUserPrefLevelId(new Long(prevId));
			thisLevel.setLinkedRepoId((node.getLinkedRepo() == null) ? null
					: node.getLinkedRepo().getMasterRepository().getRepositoryId());
			thisLevel.setToken(node.getLinkToken());
			thisLevel.setBuserPreference(userPref);

			List<BtextSearchConfig> textSearchConfigList = node.getTextSearchConfigList();
			BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel,
					node.getLinkedRepo());
			// The validation-level config is appended to the list returned by the node. That list
			// is then listed with the node's own configs.
			if (textSearchConfig != null) {
				if (textSearchConfigList == null) {
					textSearchConfigList = new ArrayList<BtextSearchConfig>();
				}
				textSearchConfigList.add(textSearchConfig);
			}
			if (textSearchConfigList != null && textSearchConfigList.size() != 0) {
				Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
				while (iter.hasNext()) {
					textSearchConfig = iter.next();
					int tscId = 0;
					if (textSearchConfig.getTextSearchConfigId() != null) {
						tscId = textSearchConfig.getTextSearchConfigId().intValue();
					}

					// A config with no id, or an id of zero or less, is first stored as a
					// temporary config named "temp" plus the current time. Its new id is then
					// listed.
					if (tscId <= 0) {
						textSearchConfig.setName("temp" + System.currentTimeMillis());
						textSearchConfig.setTemporaryInd(new Long(1));
						BtextSearchConfig tsc = tsFacade.storeTextSearchConfig(textSearchConfig, bsession);
						tscId = tsc.getTextSearchConfigId().intValue();
					}
					// Ids are joined with commas in iteration order, for example "12,15".
					String idList = thisLevel.getTextSearchConfigIdList();
					if (thisLevel.getTextSearchConfigIdList() == null) {
						idList = new String();
					} else {
						idList = new StringBuilder(idList).append(",").toString();
					}
					idList = new StringBuilder(idList).append(tscId).toString();
					thisLevel.setTextSearchConfigIdList(idList);
				}
			}
			// Saved set ids are joined with commas, for example "3,8". The size check uses
			// getSavedSetList, but the ids are read from getSavedSetListAsSavedSet.
			if (node.getSavedSetList() != null && node.getSavedSetList().size() > 0) {
				boolean first = true;
				String ssIdListStr = "";

				Iterator<BsavedSet> ssIter = node.getSavedSetListAsSavedSet().iterator();
				while (ssIter.hasNext()) {
					if (first) {
						first = false;
					} else {
						ssIdListStr = new StringBuilder(ssIdListStr).append(",").toString();
					}

					BsavedSet ss = ssIter.next();
					ssIdListStr = new StringBuilder(ssIdListStr).append(ss.getSavedSetId().intValue()).toString();
				}

				thisLevel.setSavedSetIdList(ssIdListStr);
			}
			if (node.getSavedSetList2() != null && node.getSavedSetList2().size() > 0) {
				boolean first = true;
				String ssIdListStr = "";

				Iterator<BsavedSet> ssIter = node.getSavedSetList2().iterator();
				while (ssIter.hasNext()) {
					if (first) {
						first = false;
					} else {
						ssIdListStr = new StringBuilder(ssIdListStr).append(",").toString();
					}

					BsavedSet ss = ssIter.next();
					ssIdListStr = new StringBuilder(ssIdListStr).append(ss.getSavedSetId().intValue()).toString();
				}

				thisLevel.setSavedSetIdList2(ssIdListStr);
			}

			HashSet<Long> frmAttrIdSet = new HashSet<Long>();
			// Display attribute ids count down from -1 and are unique within this level. An
			// attribute with multi-language support and two languages uses three ids: one for the
			// base attribute and one for each language.
			int fId = -1;
			ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();

			if (includeAllAttr) {
				MasterRepositoryObject repoObj = node.getLinkedRepo();
				// includeAllAttr needs a non-null linked repository. Every format attribute mapped
				// to it is listed.
				Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping fmtMapping = iter.next();
					BformatAttr fAttr = fmtMapping.getBformatAttr();

					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setUserPrefDisplayAttrId(new Long(fId--));
					upda.setBformatAttr(fAttr);
					userPrefDisplayAttrList.add(upda);

					if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
						if (langSet != null) {
							Iterator<Blanguage> langIter = langSet.iterator();
							while (langIter.hasNext()) {
								Blanguage lang = langIter.next();
								upda = new BuserPrefDisplayAttr();
								upda.setUserPrefDisplayAttrId(new Long(fId--));
								upda.setBformatAttr(fAttr);
								upda.setBlanguage(lang);
								userPrefDisplayAttrList.add(upda);
							}
						}
					}
					// frmAttrIdSet holds every format attribute id already listed. The dynamic,
					// join, DAM and DAM-link sections below add only ids that are not yet in it.
					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}
			} else {
				if (node.getPubXmlAttrFormatAttrHash() != null) {
					for (BformatAttr fAttr : node.getPubXmlAttrFormatAttrHash().values()) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);

						if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
							if (langSet != null) {
								Iterator<Blanguage> langIter = langSet.iterator();
								while (langIter.hasNext()) {
									Blanguage lang = langIter.next();
									upda = new BuserPrefDisplayAttr();
									upda.setBformatAttr(fAttr);
									upda.setUserPrefDisplayAttrId(new Long(fId--));
									upda.setBlanguage(lang);
									userPrefDisplayAttrList.add(upda);
								}
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
				if (node.getKeyAttrHash() != null) {
					for (BformatAttr fAttr : node.getKeyAttrHash().values()) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);

						if (fAttr.getMultiLangSupportInd() != null && fAttr.getMultiLangSupportInd().intValue() == 1) {
							if (langSet != null) {
								Iterator<Blanguage> langIter = langSet.iterator();
								while (langIter.hasNext()) {
									Blanguage lang = langIter.next();
									upda = new BuserPrefDisplayAttr();
									upda.setBformatAttr(fAttr);
									upda.setUserPrefDisplayAttrId(new Long(fId--));
									upda.setBlanguage(lang);
									userPrefDisplayAttrList.add(upda);
								}
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			if (node.getPubXmlAttrItemStateSet() != null && node.getPubXmlAttrItemStateSet().size() > 0) {
				Iterator<Long> iter = node.getPubXmlAttrItemStateSet().iterator();
				while (iter.hasNext()) {
					Long stateId = iter.next();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(null);
					upda.setItemStateColumn(stateId);
					upda.setUserPrefDisplayAttrId(new Long(fId--));
					userPrefDisplayAttrList.add(upda);
				}
			}

			// grab dynamic attributes if applicable
			Long typeCode = node.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getTypeCode();
			// Dynamic attributes are gathered for context type codes 1, 22 and 23. They are also
			// gathered whenever the map rep has a non-empty dynamic control attribute list.
			boolean getDyn = ((typeCode != null)
					&& (typeCode.intValue() == 1
							|| typeCode.intValue() == 23
							|| typeCode.intValue() == 22))
					|| ((node.getPubCmRepLinkrel().getBpubContextMapRep()
							.getDynControlAttrList() != null) && (node.getPubCmRepLinkrel()
									.getBpubContextMapRep().getDynControlAttrList().length() != 0));

			if (getDyn && node.getDynAssoc() != null) {
				HashSet<String> ctrlAttrIdSet = new HashSet<String>();

				// A single dynamic control attribute takes precedence over the comma list. List
				// entries are compared as text with each id's toString, so they must be bare ids.
				if (node.getDynControlAttr() != null) {
					ctrlAttrIdSet.add(node.getDynControlAttr().getFormatAttrId().toString());
				} else if (node.getPubCmRepLinkrel().getBpubContextMapRep()
						.getDynControlAttrList() != null) {
					String[] ids = node.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList()
							.split(",");
					ctrlAttrIdSet.addAll(Arrays.asList(ids));
				}

				HashMap<Long, BrepositoryFmtAttrMapping> fmtMappingHash = node.getLinkedRepo()
						.getBrepositoryFmtAttrMappingHash();
				if (fmtMappingHash != null) {
					Iterator<BrepositoryFmtAttrMapping> iter = fmtMappingHash.values().iterator();
					while (iter.hasNext()) {
						BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
						BformatAttr fAttr = fmtAttrMapping.getBformatAttr();
						// An attribute is added when it is not yet listed and is either a control
						// attribute or has staticInd 0.
						if (!frmAttrIdSet.contains(fAttr.getFormatAttrId())
								&& (ctrlAttrIdSet.contains(fAttr.getFormatAttrId().toString())
										|| (fAttr.getStaticInd() != null && fAttr.getStaticInd().intValue() == 0))) {

							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setUserPrefDisplayAttrId(new Long(fId--));
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(fAttr.getFormatAttrId());
						}
					}
				}
			}

			// Add the parent join attributes of the extended link nodes that this
			// repository's snapshot holds
			Iterator<PubRepLinkrelNode> extIer = node.getExtenedLinkNodeList().iterator();
			while (extIer.hasNext()) {
				PubRepLinkrelNode linkNode = extIer.next();
				if (linkNode.getLinkToUse() != null && linkNode.getLinkToUse().getBlinkJoinConditions() != null) {
					Iterator<BlinkJoinCondition> joinIter = linkNode.getLinkToUse().getBlinkJoinConditions()
							.iterator();
					while (joinIter.hasNext()) {
						BlinkJoinCondition linkJoinCondition = joinIter.next();
						BformatAttr curFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
						// Only the parent-side join attributes that appear in this repository's
						// snapshot mapping are added.
						if (curFmtAttr != null && !frmAttrIdSet.contains(curFmtAttr.getFormatAttrId())
								&& node.getLinkedRepo().getSnapshotFmtAttrMappingMap().keySet()
										.contains(curFmtAttr.getFormatAttrId())) {
							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(curFmtAttr);
							upda.setUserPrefDisplayAttrId(new Long(fId--));
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(curFmtAttr.getFormatAttrId());
						}
					}
				}
			}

			// Levels over a DAM_MASTER repository always carry the DAM file path and media type
			// attributes, unless those are already listed.
			if ("DAM_MASTER"
					.equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode())) {
				PubDamInfo damInfo = damInfoFacade.getDamInfo(false);
				if (!frmAttrIdSet.contains(damInfo.getDamMasterFilePath().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterFilePath());
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterFilePath().getFormatAttrId());
				}
				if (!frmAttrIdSet.contains(damInfo.getDamMasterMediaType().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterMediaType());
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterMediaType().getFormatAttrId());
				}
			}

			if (node.getFmtAttrSetJoinToDamLink() != null && node.getFmtAttrSetJoinToDamLink().size() != 0) {
				Iterator<BformatAttr> iter = node.getFmtAttrSetJoinToDamLink().values().iterator();
				while (iter.hasNext()) {
					BformatAttr fmtAttr = iter.next();
					if (!frmAttrIdSet.contains(fmtAttr.getFormatAttrId())) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fmtAttr);
						upda.setUserPrefDisplayAttrId(new Long(fId--));
						userPrefDisplayAttrList.add(upda);
						frmAttrIdSet.add(fmtAttr.getFormatAttrId());
					}
				}
			}

			// The level keeps a set, so the order built in the list is not kept.
			HashSet<BuserPrefDisplayAttr> aSet = new HashSet<BuserPrefDisplayAttr>();
			aSet.addAll(userPrefDisplayAttrList);
			thisLevel.setBuserPrefDisplayAttrs(aSet);
			// The level is added before recursing. This gives the order: this node, then its
			// parent-link subtrees, then its child chain.
			userPrefLevelList.add(thisLevel);

			// add previous levels if applicable
			if (node.getParentLinkNodeList() != null && node.getParentLinkNodeList().size() > 0) {
				Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode childNode = iter.next();
					// Each parent link node recurses with this node as its parent, so its
					// prevUserPrefLevelId points back at this level.
					addUserPrefLevel(userPref, userPrefLevelList, includeAllAttr, childNode, node, false,
							validationLevel, langSet, bsession);
				}
			}

			// add next level if applicable
			if (node.getChildNode() != null) {
				PubRepLinkrelNode childNode = node.getChildNode();
				addUserPrefLevel(userPref, userPrefLevelList, includeAllAttr, childNode, node, false, validationLevel,
						langSet, bsession);
			}
		}
		logger.log(Level.FINE, "Exit");

	}

	/**
	 * Converts the export template tree rooted at the given node into a user
	 * preference, delegating to the full overload.
	 * 
	 * @param rootNode        the root node
	 * @param includeAllAttr  the flag to indicate all attributes to be included
	 * @param validationLevel the validation level
	 * @param langSet         the language set
	 * @return the user preference
	 * @throws Exception
	 */
	public BuserPreference convertExportTemplateToUserPref(PubRepLinkrelNode rootNode, boolean includeAllAttr,
			Long validationLevel, HashSet<Blanguage> langSet, boolean rootOnly, Bsession bsession) throws Exception {
		// The two extra arguments passed to the full overload are fixed at false and true.
		return convertExportTemplateToUserPref(rootNode, includeAllAttr, validationLevel, langSet, rootOnly, false,
				true, bsession);
	}

}
