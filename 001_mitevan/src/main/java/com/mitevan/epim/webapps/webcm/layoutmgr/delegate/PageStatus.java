/*
 * A serializable marker holding no fields, so any two instances carry the same nothing.
 */
package com.mitevan.epim.webapps.webcm.layoutmgr.delegate;

import java.io.Serializable;

/**
 * The paging state of a list shown on a page. The REST layer only keeps a reference to it (code
 * set change objects), so it carries no state of its own here.
 */
public class PageStatus implements Serializable {

	private static final long serialVersionUID = 1L;
}
