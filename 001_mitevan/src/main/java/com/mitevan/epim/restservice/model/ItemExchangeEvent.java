/*
 * Spring application event carrying a list of item ids to listeners registered for this event
 * type, with an optional PubSpecObj and Bsession attached through setters. The source passed to
 * either constructor goes to ApplicationEvent, which rejects null. The one-argument constructor
 * leaves itemIdList null until setItemIdList is called.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.model.Bsession;

import java.util.ArrayList;

import org.springframework.context.ApplicationEvent;

public class ItemExchangeEvent extends ApplicationEvent{
	private ArrayList<Long> itemIdList;
	private PubSpecObj pubSpecObj;
	private Bsession bsession;

	public ItemExchangeEvent(Object source) {
		super(source);
	}
	public ItemExchangeEvent(Object source, ArrayList<Long>  itemIdList ) {
		super(source);
		this.itemIdList = itemIdList;
	}
	public ArrayList<Long> getItemIdList() {
		return itemIdList;
	}
	public void setItemIdList(ArrayList<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}
	public PubSpecObj getPubSpecObj() {
		return pubSpecObj;
	}
	public void setPubSpecObj(PubSpecObj pubSpecObj) {
		this.pubSpecObj = pubSpecObj;
	}
	public Bsession getBsession() {
		return bsession;
	}
	public void setBsession(Bsession bsession) {
		this.bsession = bsession;
	}
}
