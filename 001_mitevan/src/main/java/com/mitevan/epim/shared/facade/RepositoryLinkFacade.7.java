package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryLinkFacade extends BaseFacade {
	
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Returns false when the parent item or any child linked to it through this relationship has
	 * its error indicator set to 1. Child items are read in batches of 500, and the scan stops at
	 * the first flagged child.
	 */
	public boolean isValidParentItem(Long parentItemId, Long linkRelationshipId, Bsession bsession) throws CatalogException {
		boolean isValid = true;
		BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, false, bsession);
		BmasterRepository parentRepository = linkRelationship.getBmasterRepository();
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject parentObj = repositoryFacade.getMasterRepository(parentRepository.getMasterRepositoryId(), bsession);
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		CustomRepositoryItem parentItem = repositoryDataFacade.getItem(parentItemId, parentObj, bsession);
		
		if (parentItem.getHasErrorInd().intValue() == 1) {
			isValid = false;
		} else {
			// Asks only for rows 0 to 1. This call is made just to learn getTotalRows, so the
			// batch loop knows how many pages to read.
			CustomRepositoryItemList itemList = getLinkedChildItemList(parentItem, linkRelationshipId, null, null, false, null, null, 0, 1, bsession);
			
			if (itemList != null) {
				Long totalRows = itemList.getTotalRows();
				if (totalRows != null && totalRows.intValue() > 0) {
					//get all child items linked to the parent
					//for each child item, check if it has any error
					int batchSize = 500;
					// Row ranges are 1-based and inclusive. For 1000 rows this gives 3 passes:
					// 1-500, 501-1000 and 1001-1500. The last pass can be empty when the total is
					// an exact multiple of 500.
					int loopTimes = totalRows.intValue()/batchSize + 1;
					for (int x = 0; x < loopTimes; x++) {
						itemList = getLinkedChildItemList(parentItem, linkRelationshipId, null, null, false, null, null, x*batchSize + 1, (x+1)*batchSize, bsession); 
						ArrayList<CustomRepositoryItem> items = itemList.getItemsCustomRepostoryItemList();
						if (items != null) {
							Iterator<CustomRepositoryItem> i = items.iterator();
							
							while (i.hasNext()) {
								CustomRepositoryItem item = i.next();
								
								if (item.getHasErrorInd().intValue() == 1) {
									isValid = false;
									// This break only leaves the item loop. The isValid check
									// below ends the batch loop.
									break;
								}
							}
						}
						
						if (!isValid) break;
					}
				}
			}
		}
		
		return isValid;
	}

	/**
	 * Method to get a list of repository links for a link relationship for manual linking
	 * @param linkRelationship
	 * @param itemId
	 * @param itemIsParent
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BrepositoryLink> getRepositoryLinkList(
			BlinkRelationship linkRelationship, Long itemId, boolean itemIsParent, Bsession bsession)
			throws CatalogException {
		return getRepositoryLinkList(linkRelationship, itemId, itemIsParent, bsession, null);
	}

	/**
	 * Method to get a list of repository links for a link relationship for manual linking
	 * @param linkRelationship
	 * @param itemId
	 * @param itemIsParent
	 * @param bsession
	 * @param sessionToUse
	 * @return
	 * @throws CatalogException
	 */
	public List<BrepositoryLink> getRepositoryLinkList(
			BlinkRelationship linkRelationship, Long itemId, boolean itemIsParent, Bsession bsession, Session sessionToUse)
			throws CatalogException {

		// Only manual relationships (link type code "1", case ignored) are queried. Any other type
		// returns an empty list, never null.
		Long linkRelationshipId = linkRelationship.getLinkRelationshipId();
		List<BrepositoryLink> repositoryLinkList = new ArrayList<BrepositoryLink>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkList: " + linkRelationshipId);
			String manualLinkCode = "1";
			if (linkRelationship.getLinkTypeCode() != null && linkRelationship.getLinkTypeCode().equalsIgnoreCase(manualLinkCode))
			{
				// sessionToUse is handed to the wrapper. closeIfLocal in the finally block runs on
				// every path once the wrapper has been created.
				chSession = new CustomHibernateSession(factory, sessionToUse);
				Session session = chSession.getSession();
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship" + ".linkRelationshipId","=",linkRelationshipId);
				searchCriteriaList.add(searchCriteria);
				if (itemId != null) {
					if (itemIsParent) {
						// With an itemId, the links are narrowed to those where the item is on the
						// requested side. Without one, every link of the relationship is returned.
						searchCriteria = new SearchCriteria("parentItemId","=",itemId);
					}
					else {
						searchCriteria = new SearchCriteria("childItemId","=",itemId);
					}
					searchCriteriaList.add(searchCriteria);
				}
				repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, null);
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
		} 
		finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return repositoryLinkList;
	}
	
	/**
	 * Method to get the repositoryLinkId from the link relationship, the child item and the parent item
	 * @param linkRelationshipId
	 * @param childItemId
	 * @param parentItemId
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public Long getRepositoryLinkIdForChildItem(Long linkRelationshipId, Long childItemId, Long parentItemId, Bsession bsession) throws CatalogException {
		List<BrepositoryLink> repositoryLinkList = null;
		Long repositoryLinkId = null;
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkIdForChildItem: " + linkRelationshipId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship" + ".linkRelationshipId","=",linkRelationshipId);
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("childItemId","=",childItemId);
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("parentItemId","=",parentItemId);
			searchCriteriaList.add(searchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
			// An id is returned only when exactly one link matches. No match, or several matches,
			// both yield null.
			if(repositoryLinkList != null && repositoryLinkList.size()==1) {
				BrepositoryLink repLink = repositoryLinkList.get(0);
				repositoryLinkId = repLink.getRepositoryLinkId();
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
		} 
		finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return repositoryLinkId;
	}
	
	
	
	/**
	 * Method to format a specific link attribute.
	 * The displayAttr is a BlinkDisplayAttr object and passed in before any formatting is done
	 * @param linkDisplayAttr
	 * @param item
	 * @param repositoryLink
	 * @param trimValue
	 * @param loginIdHash
	 * @return
	 * @throws CatalogException 
	 */
	private CustomFormatAttrValue getCustomFormatAttrValue(BlinkDisplayAttr linkDisplayAttr, 
				CustomRepositoryItem item, BrepositoryLink repositoryLink, boolean trimValue, HashMap<Long,String> loginIdHash, Bsession bsession) throws CatalogException {
		CustomFormatAttrValue singleVal = null;	
		Long nestedLinkRepoId = null;
		BlinkRelationship link = null;
		
		//nested link repository (query of a query)
		if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
			if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null && 
					linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
				BlinkChildRepository linkChildRepo = (BlinkChildRepository) linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
				nestedLinkRepoId = linkChildRepo.getBmasterRepository().getMasterRepositoryId();
				link = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
			}			
		}
		else if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null) {
			nestedLinkRepoId = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository().getMasterRepositoryId();
			link = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
		}
		
		if (linkDisplayAttr.getBformatAttr() != null) {
			Long formatAttrId = linkDisplayAttr.getBformatAttr().getFormatAttrId();
			// The item map key for formatAttrId 42 is "F_42". For nested values, the link alias,
			// the relationship id, the repository alias and the repository id are prefixed, and
			// the key keeps "F_42" at its end.
			String tempStr = "F_" + formatAttrId.toString();
			if(nestedLinkRepoId != null && link != null) {
				tempStr = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY +link.getLinkRelationshipId()+
					EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+nestedLinkRepoId+tempStr;
			}
			CustomFormatAttrValue curCustomFormatAttrValue = (CustomFormatAttrValue) item.getItemMap().get(tempStr);
			if (curCustomFormatAttrValue != null) {
				// The formatting below changes this new object rather than the entry held in the
				// item map.
				singleVal = new CustomFormatAttrValue(curCustomFormatAttrValue);
			}
			Long displayWidth = linkDisplayAttr.getDisplayWidth();
			if (displayWidth == null)
				displayWidth = new Long(5);

			if (singleVal != null && singleVal.getValue() != null) {
				if (linkDisplayAttr.getBformatAttr().getBcodeSet() != null) {
					  //get the code table
					  OrderedHashMap<String, BcodeSetDetail> validCodes = null;
					  try {
				          ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				          validCodes = profileFacade.getCodeSetDetailMap(
				        		  linkDisplayAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, bsession);
					  } catch (CatalogException e) {}
					  
					  if (validCodes != null && validCodes.size() > 0) {
						  BcodeSetDetail cd = (BcodeSetDetail)validCodes.get(singleVal.getValue());
						  if (cd != null) {
							  if (cd.getDescription() != null) {
								  // The description is appended only when it differs from the raw
								  // value after trimming. The comparison uses the default
								  // description, but the appended text is the one for the session
								  // language.
								  if (!cd.getDescription().trim().equals(singleVal.getValue().trim())) {
									  singleVal.setValue(singleVal.getValue() + " - " + cd.getDescription(bsession.getLanguage()));
								  }
							  }
						  }
					  }
				  }
				// The lower-cased copy is used only for the URL prefix test. The stored value
				// keeps its case.
				String theVal = singleVal.getValue().trim().toLowerCase();
				
				// Special function 41 and custom widget 12 keep the value as it is, so no URL
				// button and no width trimming apply to them.
				if(linkDisplayAttr.getBformatAttr().getSpecialFunctionInd() != null && 
						linkDisplayAttr.getBformatAttr().getSpecialFunctionInd().intValue() == 41) {
					singleVal.setValue(singleVal.getValue());
				}
				else if (linkDisplayAttr.getBformatAttr().getCustomWidgetInd() != null && linkDisplayAttr.getBformatAttr().getCustomWidgetInd().intValue() == 12) {
					//values of custom widget 12 are kept as they are
					singleVal.setValue(singleVal.getValue());
				}
				//else if URL
				else if (theVal.startsWith("http://") || theVal.startsWith("https://")) {
					// The URL goes into an HTML attribute in the title, and into a JavaScript
					// string inside onclick. For onclick it is JavaScript-escaped first and
					// HTML-escaped second, because the browser decodes the attribute before
					// running the script.
					theVal = "<input type=\"button\" value=\""
						 + envMgr.getMessageByLocale("button.go",
								  bsession) + "\" " + "title=\""
						 + escapeHtmlAttribute(singleVal.getValue())
						 + "\" onclick=\"openNewWindow('','"
						 + escapeHtmlAttribute(escapeJsString(singleVal.getValue())) + "',.85);"
						 + "return false;\"/>";
					singleVal.setValue(theVal);
				}
				else if (trimValue) {
					String aVal = singleVal.getValue();
					// The full text is kept before trimming, so the untrimmed value stays
					// available.
					singleVal.setValueNotTrimmed(aVal);
					String trimmedVal = trimToDisplayWidth(aVal,
							displayWidth);
					if (trimmedVal != null) {
						singleVal.setValue(new String(
								trimmedVal));
					} else {
						singleVal.setValue(null);
					}
				}
				if(nestedLinkRepoId != null) {
					// A nested value is renamed to the plain "F_<id>" key, so callers see the same
					// name as for non-nested attributes.
					singleVal.setName("F_" + formatAttrId.toString());
				}
			} else {
				// if the format attribute value is missing, create an empty one
				String name = "F_" + formatAttrId.intValue();
				// A missing value still yields an entry with an empty string, so the column is
				// always present.
				singleVal = new CustomFormatAttrValue(name, "");
			}
			if (singleVal != null && trimValue) {
				singleVal.setMediaName(trimToDisplayWidth(singleVal
						.getMediaName(), displayWidth));
			}
		} 
		else if (linkDisplayAttr.getItemStateColumn() != null) {
			if(nestedLinkRepoId == null) {
				RepositoryDataFacade dataFacade = RepositoryDataFacade.getNewInstance();
				dataFacade.setStateColLogin(linkDisplayAttr.getItemStateColumn(), item, loginIdHash);
				singleVal = new CustomFormatAttrValue("F_" + linkDisplayAttr.getItemStateColumn(), 
						EPIMUtility.getStateColValueFromItem(linkDisplayAttr.getItemStateColumn(), item, bsession));
			}
			else {
				// The nested state column key carries only the repository alias and id, with no
				// link alias, unlike nested format attributes.
				String tempStr = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + nestedLinkRepoId + "F_" + linkDisplayAttr.getItemStateColumn();
				singleVal = (CustomFormatAttrValue) item.getItemMap().get(tempStr);
			}

			if (singleVal == null) {
				// if the state column value is missing,
				// create an empty one
				String name = "F_" + linkDisplayAttr.getItemStateColumn();
				singleVal = new CustomFormatAttrValue(name, "");
			}
		}
		else if (linkDisplayAttr.getBproperty() != null) {
			Bproperty linkProperty = linkDisplayAttr.getBproperty();
			// The property default stands unless a stored value for this link is found below.
			singleVal = new CustomFormatAttrValue(linkProperty.getPropertyName(), linkProperty.getDefaultValue());
			if(repositoryLink != null) {
				PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
				List<BpropertyValue> propList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);
				if(propList == null) {
					propList = new ArrayList<BpropertyValue>();
				}
				Set<BpropertyValue> propSet = new HashSet<BpropertyValue>();
				propSet.addAll(propList);
				// This replaces the value set on the property object of the display attribute with
				// the values loaded for this link. The HashSet drops entries that compare equal.
				linkProperty.setBpropertyValues(propSet);
				
				Iterator<BpropertyValue> iter = linkProperty.getBpropertyValues().iterator();
				while (iter.hasNext()) {
					BpropertyValue propValue = (BpropertyValue)iter.next();
					
					if (propValue.getObjectId() != null) {
						// The ids are compared as int values. The property must also match, since
						// the loaded list may hold values of other properties.
						if (propValue.getObjectId().intValue() == repositoryLink.getRepositoryLinkId().intValue() &&
								linkProperty.getPropertyId().equals(propValue.getBproperty().getPropertyId())) {
							singleVal.setValue(propValue.getPropertyValue());
							break;
						}
					}
				}
			}
			
			Long displayWidth = linkDisplayAttr.getDisplayWidth();
			if (displayWidth == null) {
				displayWidth = new Long(5);
			}
			if (singleVal != null && singleVal.getValue() != null && trimValue) {
				
				String aVal = singleVal.getValue();
				singleVal.setValueNotTrimmed(aVal);
				String trimmedVal = trimToDisplayWidth(aVal, displayWidth);
				if (trimmedVal != null) {
					singleVal.setValue(new String(trimmedVal));
				} else {
					singleVal.setValue(null);
				}
			}
		}
		return singleVal;
	}
	
	/**
	 * <p><strong>Method Summary:</strong> Takes a String Value and trims the
	 * String to the provided display width, appending "..." when it was longer.
	 * A null or non-positive width leaves the value unchanged.</p>
	 * @param value  String to be trimmed
	 * @param displayWidth width to trim String to
	 * @return <em>String</em> - The truncated String.
	 */
	private static String escapeHtmlAttribute(String value) {
		// Null stays null. Each of & < > " ' becomes an entity reference, character by character,
		// so an ampersand produced by one replacement is never escaped again.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A null width is mapped to -100, so a null or non-positive width leaves the value unchanged.
	 * Null and empty values are also returned unchanged. For "Hello world" with width 5 the result
	 * is "Hello...", which is 8 characters, because the marker is added beyond the width. A value
	 * exactly as long as the width is left as it is.
	 */
	private static String trimToDisplayWidth(final String value, Long displayWidth) {
		String retVal;
		int width;
		if (displayWidth == null) {
			width = -100;
		} else {
			width = displayWidth.intValue();
		}
		int length;
		retVal = value;
		if (width > 0) {
			if ((retVal != null) && (!retVal.equals(""))) {
				length = retVal.length();
				if (length > width) {
					retVal = retVal.substring(0, width);
					retVal += "...";
				}
			}
		}
		return retVal;
	}

}
