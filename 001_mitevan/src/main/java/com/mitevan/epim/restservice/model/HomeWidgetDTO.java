/*
 * Describes a home-page widget as a mutable bean on top of BaseDTO. A widget has an id, a name, a
 * title and a color, an order number, a column, a URL string, a size and a position, a type, a
 * list of widget properties, and a map of titles. Every field is plain storage. The title-map
 * accessors replace methods declared in a supertype, so code that holds the base type reaches this
 * map.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeWidgetDTO extends BaseDTO {

	private Long homeWidgetId;
	private String name;
	private String title;
	private String color;
	private Long sequenceNum;
	private Long colPos;
	private String urlStr;
	/**
	 * Width and height are free strings, not numbers, so this class neither parses nor checks
	 * their content.
	 */
	private String width;
	private String height;
	/**
	 * The positions and colPos are boxed Long and null when unset. This class applies no bounds to
	 * them.
	 */
	private Long topPosition;
	private Long leftPosition;
	private String type;
	/**
	 * The field is typed as the concrete ArrayList, so its setter accepts no other List kind. The
	 * setter keeps the caller's list itself, not a copy.
	 */
	private ArrayList<HomeWidgetPropertyDTO> homeWidgetProperties;
	/**
	 * titleMlang is a raw HashMap with no key or value types, so its entries are not checked when
	 * the code compiles.
	 */
	private HashMap titleMlang;

	public Long getHomeWidgetId() {
		return homeWidgetId;
	}
	public void setHomeWidgetId(Long homeWidgetId) {
		this.homeWidgetId = homeWidgetId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public Long getColPos() {
		return colPos;
	}
	public void setColPos(Long colPos) {
		this.colPos = colPos;
	}
	public String getUrlStr() {
		return urlStr;
	}
	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public Long getTopPosition() {
		return topPosition;
	}
	public void setTopPosition(Long topPosition) {
		this.topPosition = topPosition;
	}
	public Long getLeftPosition() {
		return leftPosition;
	}
	public void setLeftPosition(Long leftPosition) {
		this.leftPosition = leftPosition;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArrayList<HomeWidgetPropertyDTO> getHomeWidgetProperties() {
		return homeWidgetProperties;
	}
	public void setHomeWidgetProperties(ArrayList<HomeWidgetPropertyDTO> homeWidgetProperties) {
		this.homeWidgetProperties = homeWidgetProperties;
	}
	@Override
	public HashMap getTitleMlang() {
		return titleMlang;
	}
	@Override
	public void setTitleMlang(HashMap titleMlang) {
		this.titleMlang = titleMlang;
	}
}
