package com.mitevan.epim.webservice;

import java.io.StringReader;
import java.util.ArrayList;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/** 
 * Class representing a search result list.
 */
public class ItemList implements IUnmarshallable, IMarshallable {
	
	/**
	 * Until set or unmarshalled, both totals are 0, the snapshot flag is false and both lists are
	 * null.
	 */
	private ArrayList<Item> itemList;
	private long searchTotal = 0;
	private long returnTotal = 0;
	private boolean snapshotQueryResults = false;
	private ArrayList<LinkRelationship> linkRelationshipList;	
	
	//JiBX binding factory list. Used by JiBX to bind the POJO (ItemList) to an XML document.
	public static final String JiBX_bindingList ="|com.mitevan.epim.webservice.JiBX_xmlbindingFactory|";

	/**
	 * Default constructor.
	 * 
	 */
	public ItemList() {
	}
	
	/**
	 * Constructor - uses an XML doc to pre-populate member variables. 
	 * @param itemListXML
	 * @throws Exception
	 */
	public ItemList(String itemListXML) throws Exception  {
		// The factory is looked up by class and throws JiBXException if no binding is registered
		// for ItemList.
		IBindingFactory bfact = BindingDirectory.getFactory(ItemList.class);
		IUnmarshallingContext uctx = bfact.createUnmarshallingContext();
		// The document is unmarshalled into a second instance whose fields are then copied into
		// this one. A root element bound to another class gives ClassCastException here.
		ItemList il = (ItemList) uctx.unmarshalDocument(new StringReader(itemListXML));
		this.itemList = il.getItemList();
		this.searchTotal = il.getSearchTotal();
		this.returnTotal = il.getReturnTotal();
		this.snapshotQueryResults = il.getSnapshotQueryResults();
		this.linkRelationshipList = il.getLinkRelationshipList();
	}
	
	/**
	 * @return Returns the itemList.
	 */
	public ArrayList<Item> getItemList() {
		return itemList;
	}
	/**
	 * @param list The itemList to set.
	 */
	public void setItemList(ArrayList<Item> list) {
		this.itemList = list;
	}
	
	/**
	 * @return Returns the linkRelationshipList.
	 */
	public ArrayList<LinkRelationship> getLinkRelationshipList() {
		return linkRelationshipList;
	}
	/**
	 * @param list The linkRelationshipList to set.
	 */
	public void setLinkRelationshipList(ArrayList<LinkRelationship> list) {
		this.linkRelationshipList = list;
	}
	
	/**
	 * @return Returns the returnTotal.
	 */
	public long getReturnTotal() {
		return returnTotal;
	}
	/**
	 * @param returnTotal The returnTotal to set.
	 */
	public void setReturnTotal(long returnTotal) {
		this.returnTotal = returnTotal;
	}
	/**
	 * @return Returns the searchTotal.
	 */
	public long getSearchTotal() {
		return searchTotal;
	}
	/**
	 * @param searchTotal The searchTotal to set.
	 */
	public void setSearchTotal(long searchTotal) {
		this.searchTotal = searchTotal;
	}
	/**
	 * @see com.mitevan.epim.webservice.ItemList#setSnapshotQueryResults(boolean)
	 * @return Returns the snapshotQueryResults.
	 */
	public boolean getSnapshotQueryResults() {
		return snapshotQueryResults;
	}
	/**
	 * @see com.mitevan.epim.webservice.ItemList#getSnapshotQueryResults()
	 * @param snapshotQueryResults The snapshotQueryResults to set.
	 */
	public void setSnapshotQueryResults(boolean snapshotQueryResults) {
		this.snapshotQueryResults = snapshotQueryResults;
	}

	// JiBX field accessors

	public void JiBX_access_store_searchTotal_1_0(long value) {
		searchTotal = value;
	}

	public void JiBX_access_store_returnTotal_1_0(long value) {
		returnTotal = value;
	}

	public void JiBX_access_store_snapshotQueryResults_1_0(boolean value) {
		snapshotQueryResults = value;
	}

	/**
	 * Raw ArrayList types on these accessors mean element types are not checked when JiBX stores
	 * the lists.
	 */
	public ArrayList JiBX_access_load_itemList_1_0() {
		return itemList;
	}

	public void JiBX_access_store_itemList_1_0(ArrayList value) {
		itemList = value;
	}

	public ArrayList JiBX_access_load_linkRelationshipList_1_0() {
		return linkRelationshipList;
	}

	public void JiBX_access_store_linkRelationshipList_1_0(ArrayList value) {
		linkRelationshipList = value;
	}
	
	/**
	 * Delegates to the unmarshaller registered under the full class name; this string and
	 * JiBX_getName must stay equal to the name used in the binding.
	 */
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
	      ctx.getUnmarshaller("com.mitevan.epim.webservice.ItemList").unmarshal(this, ctx);	
	}
	public String JiBX_getName() {
		return "com.mitevan.epim.webservice.ItemList";
	}
	public String JiBX_className() {
		return "com.mitevan.epim.webservice.ItemList";
	}

	public long JiBX_access_load_searchTotal_1_0() {
		return searchTotal;
	}

	public long JiBX_access_load_returnTotal_1_0() {
		return returnTotal;
	}

	public boolean JiBX_access_load_snapshotQueryResults_1_0() {
		return snapshotQueryResults;
	}

	/**
	 * Delegates to the marshaller registered under the same class name as unmarshal.
	 */
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.mitevan.epim.webservice.ItemList").marshal(this, ctx);
	}


}
