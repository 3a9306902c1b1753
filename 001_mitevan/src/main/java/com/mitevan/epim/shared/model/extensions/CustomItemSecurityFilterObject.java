/*
 * Holds one item security filter together with its filter attributes, and hands the attributes out
 * sorted by format attribute name. Sorting is lazy: the constructor, addItemSecurityFilterAttr and
 * copyToNew set needSort, and getOrderedItemSecurityFilterAttrs sorts only when it is set. For a
 * filter with a repository id, the two-argument constructor splits the attributes: those with a
 * link relationship id are held apart as the repository link attribute. copyToNew rebuilds this
 * object from another one, using new negative ids taken from the current time.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bprofile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the custom item security filter class object
 */
public class CustomItemSecurityFilterObject {
	/**
	 * Orders attributes by format attribute name, ignoring case. An attribute whose format
	 * attribute is null sorts first. If the first attribute has none, the result is -1 even when
	 * the second has none too. If any call throws, for example on a null name, the exception is
	 * swallowed and the result stays 1, before any reversal.
	 */
	private class FmtAttrNameComparator implements Comparator<BitemSecFilterAttr>{
		private boolean isSortOrderAscending = true;
		public FmtAttrNameComparator(boolean isAscending){
			isSortOrderAscending = isAscending;
		}
		public int compare(BitemSecFilterAttr obj1, BitemSecFilterAttr obj2){
			int retValue = 1;
			try{
				BitemSecFilterAttr itemSecurityFilterAttr1 = obj1;
				BitemSecFilterAttr itemSecurityFilterAttr2 = obj2;
				if(itemSecurityFilterAttr1.getBformatAttr() == null)
					retValue = -1;
				else if(itemSecurityFilterAttr2.getBformatAttr() == null)
					retValue = 1;
				else
					retValue = itemSecurityFilterAttr1.getBformatAttr().getName().compareToIgnoreCase(itemSecurityFilterAttr2.getBformatAttr().getName());
				
			}
			catch(Exception oe){}
			
			// Descending order just negates the result: "Alpha" against "beta" gives a negative
			// value ascending and a positive one descending.
			if(!isSortOrderAscending)	
				return -retValue;
			return retValue;
		}
	}

	
	private BitemSecurityFilter itemSecurityFilter = null;
	private List<BitemSecFilterAttr> itemSecurityFilterAttrList = new ArrayList<BitemSecFilterAttr>();
	private BitemSecFilterAttr itemRepoSecurityLinkFilterAttrObj = null;
	private FmtAttrNameComparator fmtAttrNameComparator = null; 
	/**
	 * Set whenever the list may be out of order; cleared only after a sort.
	 */
	private boolean needSort = false;
	
	public CustomItemSecurityFilterObject() {
		fmtAttrNameComparator = new FmtAttrNameComparator(true);
	}
	
	/**
	 * For a repository filter, attributes with a link relationship are kept apart
	 * as the repository security link filter attribute.
	 * 
	 * @param itemSecurityFilter
	 * @param curItemSecurityFilterAttrList
	 */
	public CustomItemSecurityFilterObject(BitemSecurityFilter itemSecurityFilter, List<BitemSecFilterAttr> curItemSecurityFilterAttrList) {
		this.itemSecurityFilter = itemSecurityFilter;
		this.itemSecurityFilterAttrList = new ArrayList<BitemSecFilterAttr>();
		itemRepoSecurityLinkFilterAttrObj = null;
		// A null list leaves an empty list with nothing to sort. Otherwise the filter must be
		// non-null, because its repository id is read next.
		if(curItemSecurityFilterAttrList==null){
			needSort = false;
		}
		else{
			needSort = true;
			if(itemSecurityFilter.getRepositoryId() != null){
				if(curItemSecurityFilterAttrList!=null && curItemSecurityFilterAttrList.size() > 0){
					BitemSecFilterAttr itemSecFilterAttr = null;
					Iterator<BitemSecFilterAttr> iterator = curItemSecurityFilterAttrList.iterator(); 
					while (iterator.hasNext()){
						itemSecFilterAttr = iterator.next();
						if(itemSecFilterAttr.getLinkRelationshipId() == null)
							itemSecurityFilterAttrList.add(itemSecFilterAttr);
						else{
							// Only one link attribute is kept: a later one with a link
							// relationship id replaces an earlier one, and neither goes into the
							// sorted list.
							itemRepoSecurityLinkFilterAttrObj = itemSecFilterAttr;
						}
					}
				}
			}
			else{
				// With no repository id the caller's list is kept as is, not copied, so later
				// sorts and adds change the caller's list.
				itemSecurityFilterAttrList = curItemSecurityFilterAttrList;
			}
		}
		fmtAttrNameComparator = new FmtAttrNameComparator(true);
	}

	public BitemSecurityFilter getItemSecurityFilter() {
		return itemSecurityFilter;
	}

	/**
	 * Sorts in place and returns the live list, not a copy.
	 */
	public Collection<BitemSecFilterAttr> getOrderedItemSecurityFilterAttrs(){
		if(needSort){
			Collections.sort(this.itemSecurityFilterAttrList, this.fmtAttrNameComparator);			
			needSort = false;    				
		}
		return itemSecurityFilterAttrList;
	}
	
	public long getItemSecurityFilterAttrsSize(){
		return itemSecurityFilterAttrList.size();
	}
	
	/**
	 * 
	 * @param itemSecurityFilterAttr
	 */
	public void addItemSecurityFilterAttr(BitemSecFilterAttr itemSecurityFilterAttr){
		needSort = true;
		itemSecurityFilterAttrList.add(itemSecurityFilterAttr);
	}
	
	/**
	 * 
	 * @param itemSecurityFilterAttrIdStr
	 */
	public void removeItemSecurityFilterAttr(String itemSecurityFilterAttrIdStr){
		if(itemSecurityFilterAttrList.size() <= 0)
			return;
		
		Iterator<BitemSecFilterAttr> iterator = itemSecurityFilterAttrList.iterator();
		BitemSecFilterAttr itemSecurityFilterAttr = null;
		while (iterator.hasNext()){
			itemSecurityFilterAttr = iterator.next();
			// Matches on the string form of each id, so every attribute must have a non-null id.
			// Only the first match is removed. The return right after the removal stops the
			// iterator from being used on the changed list.
			if(itemSecurityFilterAttr.getItemSecFilterAttrId().toString().equals(itemSecurityFilterAttrIdStr)){
				itemSecurityFilterAttrList.remove(itemSecurityFilterAttr);
				return;
			}
		}
	}
	
	/**
	 * copy to new custom itemSecurity object
	 * 
	 * @param customItemSecurityFilterObj
	 * @return
	 */
	public Long copyToNew(CustomItemSecurityFilterObject customItemSecurityFilterObj) {
		if(customItemSecurityFilterObj==null || customItemSecurityFilterObj.getItemSecurityFilter() == null)
			return null;
		
		// The ids are negative and count down from the current time. At time 1000 the filter gets
		// -1000 and its attributes get -1001, -1002 and so on.
		long uniqId = - System.currentTimeMillis();
		Long newItemSecurityFilterId = new Long(uniqId);
		BitemSecurityFilter oldItemSecurityFilter = customItemSecurityFilterObj.getItemSecurityFilter();
		this.itemSecurityFilter = new BitemSecurityFilter();
		this.itemSecurityFilter.setItemSecurityFilterId(newItemSecurityFilterId);
				
		Bprofile profile = oldItemSecurityFilter.getBprofile();
		if (profile != null){
			this.itemSecurityFilter.setBprofile(new Bprofile());
			this.itemSecurityFilter.getBprofile().setProfileId(profile.getProfileId());
			this.itemSecurityFilter.getBprofile().setName(profile.getName());
		}
		
		if(oldItemSecurityFilter.getRepositoryId() != null)
			this.itemSecurityFilter.setRepositoryId(oldItemSecurityFilter.getRepositoryId());
		
		// The copy starts with a blank name and description. The link attribute held apart is not
		// copied.
		this.itemSecurityFilter.setName("");
		this.itemSecurityFilter.setDescription("");
		this.itemSecurityFilter.setAndOrInd(oldItemSecurityFilter.getAndOrInd());
		
		this.itemSecurityFilterAttrList = new ArrayList<BitemSecFilterAttr>();
		// Reading the source's attributes through this method also sorts the source's list, so the
		// copies are made in name order.
		Collection<BitemSecFilterAttr> oldAttrList = customItemSecurityFilterObj.getOrderedItemSecurityFilterAttrs();
		if(oldAttrList != null && oldAttrList.size() > 0){
			BitemSecFilterAttr itemSecurityFilterAttr = null, oldItemSecurityFilterAttr= null;;
			BformatAttr formatAttr=null;
			Iterator<BitemSecFilterAttr> iterator  = oldAttrList.iterator();
			while (iterator.hasNext()){
				oldItemSecurityFilterAttr = iterator.next();
				itemSecurityFilterAttr = new BitemSecFilterAttr();
				uniqId --;
				itemSecurityFilterAttr.setItemSecFilterAttrId(new Long(uniqId));
				
				formatAttr = oldItemSecurityFilterAttr.getBformatAttr();
				if(formatAttr!=null){
					itemSecurityFilterAttr.setBformatAttr(new BformatAttr());
					itemSecurityFilterAttr.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
					itemSecurityFilterAttr.getBformatAttr().setName(formatAttr.getName());
				}
				
				itemSecurityFilterAttr.setSearchTypeCode(oldItemSecurityFilterAttr.getSearchTypeCode());
				itemSecurityFilterAttr.setSynonymInd(oldItemSecurityFilterAttr.getSynonymInd());
				itemSecurityFilterAttr.setValue(oldItemSecurityFilterAttr.getValue());
				itemSecurityFilterAttr.setDynamicInd(oldItemSecurityFilterAttr.getDynamicInd());
				// The link relationship id is copied as a plain field, so copied link attributes
				// stay in the main list.
				itemSecurityFilterAttr.setLinkRelationshipId(oldItemSecurityFilterAttr.getLinkRelationshipId());
				this.itemSecurityFilterAttrList.add(itemSecurityFilterAttr);
			}
			this.needSort = true;
		}
		
		return newItemSecurityFilterId;
	}
	/**
	 * @return the itemRepoSecurityLinkFilterAttrObj
	 */
	public BitemSecFilterAttr getItemRepoSecurityLinkFilterAttrObj() {
		return itemRepoSecurityLinkFilterAttrObj;
	}
	/**
	 * @param itemRepoSecurityLinkFilterAttrObj the itemRepoSecurityLinkFilterAttrObj to set
	 */
	public void setItemRepoSecurityLinkFilterAttrObj(
			BitemSecFilterAttr itemRepoSecurityLinkFilterAttrObj) {
		this.itemRepoSecurityLinkFilterAttrObj = itemRepoSecurityLinkFilterAttrObj;
	}
	
	
}
