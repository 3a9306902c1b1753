/*
 * Wraps a text search configuration and its attribute list, and hands the attributes back sorted
 * by display name. Sorting is lazy: building from a list, adding an attribute or copying sets a
 * flag, and the next call to getOrderedTextSearchConfigAttrs sorts in place with the inner
 * comparator and clears the flag. The comparator takes a name from the attribute's format
 * attribute or, failing that, looks up its item state column in a cache kept in a field of this
 * object. copyToNew rebuilds this object's config and attributes from another one under new
 * negative ids.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomTextSearchConfigObject 
{
	/**
	 * Orders attributes by name without regard to case, so "brand" comes before "Color". A null
	 * first name sorts first, a null second name sorts last, and descending order negates the
	 * result.
	 */
	private class FmtAttrNameComparator implements Comparator<BtextSearchConfigAttr>
	{
		private boolean isSortOrderAscending = true;
		
		public FmtAttrNameComparator(boolean isAscending)
		{
			isSortOrderAscending = isAscending;
		}
		
		public int compare(BtextSearchConfigAttr textSearchConfigAttr1, BtextSearchConfigAttr textSearchConfigAttr2)
		{
			int retValue = 1;
			
			String value1 = null;
			String value2 = null;
			try
			{				
				if (textSearchConfigAttr1.getBformatAttr() != null) 
					value1 = textSearchConfigAttr1.getBformatAttr().getName();
				else if (textSearchConfigAttr1.getItemStateColumn() != null)
					value1 = getStateFormatAttrName(textSearchConfigAttr1.getItemStateColumn());

				if (textSearchConfigAttr2.getBformatAttr() != null) {
					value2 = textSearchConfigAttr2.getBformatAttr().getName();
					retValue = 1;
				}
				else if (textSearchConfigAttr2.getItemStateColumn() != null)
					value2 = getStateFormatAttrName(textSearchConfigAttr2.getItemStateColumn());

				if (value1 == null) 
					retValue = -1;
				else if (value2 == null) 
					retValue = 1;
				else
					retValue = value1.compareToIgnoreCase(value2);
			}
			catch (Exception e)
			{
			}
			
			if (!isSortOrderAscending)
				return -retValue;
			else
				return retValue;
		}
		
		/**
		 * Fills stateFormatAttrHash from the repository's item state format attributes on the
		 * first call, then answers later calls from that map. An unknown id gives null.
		 */
		private String getStateFormatAttrName(Long itemStateColumnId) {
			if (stateFormatAttrHash == null) {
				stateFormatAttrHash = new HashMap<Long, BformatAttr>();
				
				Collection<BformatAttr> stateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList();
				Iterator<BformatAttr> iter = stateFormatAttrList.iterator();
				
				while (iter.hasNext()) {
					BformatAttr formatAttr = iter.next();
					stateFormatAttrHash.put(formatAttr.getFormatAttrId(), formatAttr);
				}
			}
			
			BformatAttr fAttr = stateFormatAttrHash.get(itemStateColumnId);
			if (fAttr == null)
				return null;
			else
				return fAttr.getName();
		}
	}

	private BtextSearchConfig textSearchConfig = null;
	private List<BtextSearchConfigAttr> textSearchConfigAttrList = new ArrayList<BtextSearchConfigAttr>();
	private FmtAttrNameComparator fmtAttrNameComparator = null;
	HashMap<Long, BformatAttr> stateFormatAttrHash = null;
	
	private boolean needSort = false;

	public CustomTextSearchConfigObject()
	{
		fmtAttrNameComparator = new FmtAttrNameComparator(true);
	}

	public CustomTextSearchConfigObject(BtextSearchConfig textSearchConfig, List<BtextSearchConfigAttr> textSearchConfigAttrList)
	{
		this.textSearchConfig = textSearchConfig;
		this.textSearchConfigAttrList = textSearchConfigAttrList;
		// A null list becomes an empty one with nothing to sort. A given list is kept by
		// reference, so a later sort reorders the caller's list too.
		if (textSearchConfigAttrList == null) {
			needSort = false;
			this.textSearchConfigAttrList = new ArrayList<BtextSearchConfigAttr>();
		}
		else
			needSort = true;
		
		fmtAttrNameComparator = new FmtAttrNameComparator(true);
	}

	public BtextSearchConfig getTextSearchConfig()
	{
		return textSearchConfig;
	}

	/**
	 * Returns the internal list itself, sorted only when something changed since the last sort.
	 */
	public Collection<BtextSearchConfigAttr> getOrderedTextSearchConfigAttrs()
	{
		if (needSort) {
			Collections.sort(textSearchConfigAttrList, fmtAttrNameComparator);
			needSort = false;
		}
		return textSearchConfigAttrList;
	}

	public long getTextSearchConfigAttrsSize()
	{
		return textSearchConfigAttrList.size();
	}

	public void addTextSearchConfigAttr(BtextSearchConfigAttr textSearchConfigAttr)
	{
		needSort = true;
		textSearchConfigAttrList.add(textSearchConfigAttr);
	}

	/**
	 * Matches on the string form of each attribute id and removes only the first match. The break
	 * ends the loop right after the list changes, so the iterator is not advanced over a modified
	 * list. Removal keeps the remaining order, so no new sort is flagged.
	 */
	public void removeTextSearchConfigAttr(String textSearchConfigAttrIdStr)
	{
		if (textSearchConfigAttrList.size() <= 0) 
			return;

		Iterator<BtextSearchConfigAttr> iterator = textSearchConfigAttrList.iterator();
		BtextSearchConfigAttr textSearchConfigAttr = null;
		while (iterator.hasNext()) {
			textSearchConfigAttr = iterator.next();
			if (textSearchConfigAttr.getTextSearchConfigAttrId().toString().equals(textSearchConfigAttrIdStr)) {
				textSearchConfigAttrList.remove(textSearchConfigAttr);
				break;
			}
		}
	}
	
	/**
	 * Replaces this object's config and attributes with copies of obj's and returns the new config
	 * id. When obj or its config is null it returns null and leaves this object unchanged.
	 * Repository and profile become new objects carrying only id and name, and name and
	 * description are blanked.
	 */
	public Long copyToNew(CustomTextSearchConfigObject obj)
	{
		if ((obj == null) || (obj.getTextSearchConfig() == null))
			return null;
		
		// Ids are the negated current time, and each copied attribute takes the next lower value:
		// at time 5000 the config gets -5000 and two attributes get -5001 and -5002.
		long uniqId = -System.currentTimeMillis();
		Long newTextSearchConfigId = new Long(uniqId);
		
		BtextSearchConfig oldTextSearchConfig = obj.getTextSearchConfig();
		
		textSearchConfig = new BtextSearchConfig();
		textSearchConfig.setTextSearchConfigId(newTextSearchConfigId);
	
		BmasterRepository masterRepository = oldTextSearchConfig.getBmasterRepository();
		if (masterRepository != null){
			textSearchConfig.setBmasterRepository(new BmasterRepository());
			textSearchConfig.getBmasterRepository().setMasterRepositoryId(masterRepository.getMasterRepositoryId());
			textSearchConfig.getBmasterRepository().setName(masterRepository.getName());
		}
		
		Bprofile profile = oldTextSearchConfig.getBprofile();
		if (profile != null){
			textSearchConfig.setBprofile(new Bprofile());
			textSearchConfig.getBprofile().setProfileId(profile.getProfileId());
			textSearchConfig.getBprofile().setName(profile.getName());
		}
		
		textSearchConfig.setName("");
		
		textSearchConfig.setDescription("");
		
		textSearchConfig.setAndOrInd(oldTextSearchConfig.getAndOrInd());
		
		textSearchConfigAttrList = new ArrayList<BtextSearchConfigAttr>();
		
		BtextSearchConfigAttr textSearchConfigAttr = null;
		BtextSearchConfigAttr oldTextSearchConfigAttr = null;
		BformatAttr formatAttr = null;
		// Reading obj's attributes through the ordered getter also sorts obj's own list.
		Collection<BtextSearchConfigAttr> oldAttrList = obj.getOrderedTextSearchConfigAttrs();
		if ((oldAttrList != null) && (oldAttrList.size() > 0))
		{
			Iterator<BtextSearchConfigAttr> iterator = oldAttrList.iterator();
			while (iterator.hasNext())
			{
				oldTextSearchConfigAttr = iterator.next();
				
				textSearchConfigAttr = new BtextSearchConfigAttr();
				textSearchConfigAttr.setTextSearchConfigAttrId(new Long(--uniqId));
				formatAttr = oldTextSearchConfigAttr.getBformatAttr();
				if (formatAttr != null) {
					textSearchConfigAttr.setBformatAttr(new BformatAttr());
					textSearchConfigAttr.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
					textSearchConfigAttr.getBformatAttr().setName(formatAttr.getName());
				}
				textSearchConfigAttr.setSearchTypeCode(oldTextSearchConfigAttr.getSearchTypeCode());
				textSearchConfigAttr.setSynonymInd(oldTextSearchConfigAttr.getSynonymInd());
				textSearchConfigAttr.setDefaultValue(oldTextSearchConfigAttr.getDefaultValue());
				textSearchConfigAttrList.add(textSearchConfigAttr);
			}
			
			// Flags a sort so the next ordered read runs the comparator over the copied
			// attributes.
			needSort = true;
			return newTextSearchConfigId;
		}
		else
			return newTextSearchConfigId;
	}
}
