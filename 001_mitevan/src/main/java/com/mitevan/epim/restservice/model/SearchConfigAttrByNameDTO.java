/*
 * Describes one search condition by attribute name: attr, a link string, an operator op, a state,
 * a langExt, and two values, all held as strings.
 */
package com.mitevan.epim.restservice.model;

public class SearchConfigAttrByNameDTO {

	private String attr;
	private String link;
	private String op;
	private String state;
	private String langExt;
	/**
	 * value and value2 are independent string operands. This class never parses or relates them,
	 * leaving that to whatever code reads op.
	 */
	private String value;
	private String value2;

	public String getAttr() {
		return attr;
	}
	public void setAttr(String attr) {
		this.attr = attr;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getOp() {
		return op;
	}
	public void setOp(String op) {
		this.op = op;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getLangExt() {
		return langExt;
	}
	public void setLangExt(String langExt) {
		this.langExt = langExt;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue2() {
		return value2;
	}
	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
