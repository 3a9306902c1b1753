/*
 * Collects a status code and an ordered list of key/value messages, and toString renders them as
 * one Status element with each message nested inside StatusMessage.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.webservice.KeyValuePair;

import java.util.ArrayList;
import java.util.Iterator;

public class WSReplyMessage {
	int statusCode_;

	ArrayList<KeyValuePair> messageList_ = new ArrayList<KeyValuePair>();

	private static final String statusOpenTag = "<" + "Status" + ">";
	private static final String statusEndTag = "</" + "Status" + ">";

	private static final String statusCodeOpenTag = "<" + "StatusCode" + ">";
	private static final String statusCodeEndTag = "</" + "StatusCode" + ">";

	private static final String statusMsgOpenTag = "<" + "StatusMessage" + ">";
	private static final String statusMsgEndTag = "</" + "StatusMessage" + ">";
	
	/**
	 * Holds only the StatusCode element for status 0, "<StatusCode>0</StatusCode>", not a full
	 * Status element.
	 */
	public static final String successMsg = statusCodeOpenTag + 0 + statusCodeEndTag;

	/**
	 * Returns the live list, so pairs a caller adds here also appear in toString.
	 */
	public ArrayList<KeyValuePair> getMessageMap() {
		return messageList_;
	}

	public long getStatusCode_() {
		return statusCode_;
	}

	public void setStatusCode_(int statusCode_) {
		this.statusCode_ = statusCode_;
	}

	public void addMessage(String key, String value) {
		KeyValuePair kvp = new KeyValuePair(key, value);
		messageList_.add(kvp);
	}
	
	@Override
	public String toString() {
		// With no messages, StatusMessage is written empty.
		String msg = "";
		for (Iterator<KeyValuePair> it = messageList_.iterator(); it.hasNext();) {
			KeyValuePair kvp = it.next();
			// Keys are written as given and values are XML-escaped. With status 1 and the pair ("Error","x"), the
			// output is
			// <Status><StatusCode>1</StatusCode><StatusMessage><Error>x</Error></StatusMessage></Status>.
			msg += "<" + kvp.getKey() + ">";
			msg += escapeXml(kvp.getValue());
			msg += "</" + kvp.getKey() + ">" ;
		}
		return statusOpenTag + statusCodeOpenTag + statusCode_
				+ statusCodeEndTag + statusMsgOpenTag + msg
				+ statusMsgEndTag + statusEndTag;
	}

	private static String escapeXml(String s) {
		if (s == null) {
			// A null value passes through, and the string concatenation in toString then writes
			// the text "null".
			return s;
		}
		// The ampersand is replaced first, so entities made by the later replacements are not
		// escaped again: "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
