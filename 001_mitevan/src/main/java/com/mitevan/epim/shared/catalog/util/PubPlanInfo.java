/*
 * Mutable holder for a publication plan: field names and format attributes for name, script,
 * default indicator and context, the plan's repository object and snapshot table name, and a
 * validity flag with an error message. Callers fill it through setters; the class runs no checks
 * of its own.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

public class PubPlanInfo {
	/**
	 * These field-name strings and the attribute objects below are set independently, and nothing
	 * here ties each name to its matching attribute.
	 */
	private String nameFName = null;
	private String scriptFName = null;
	private String defaultIndFName = null;
	private String contextFName = null;
	
	private BformatAttr nameAttr = null;
	private BformatAttr contextAttr = null;
	private BformatAttr scriptAttr = null;
	private BformatAttr defaultIndAttr = null;
	
	private MasterRepositoryObject pubPlanRepo = null;
	private String pubPlanSnapShotTableName = null;
	
	/**
	 * Starts true, so a plan counts as valid until some caller calls setValid(false); errMsg stays
	 * null unless set, and the class does not link the two.
	 */
	private boolean valid  = true;
	private String errMsg = null;
	
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public MasterRepositoryObject getPubPlanRepo() {
		return pubPlanRepo;
	}

	public void setPubPlanRepo(MasterRepositoryObject pubPlanRepo) {
		this.pubPlanRepo = pubPlanRepo;
	}

	public String getPubPlanSnapShotTableName() {
		return pubPlanSnapShotTableName;
	}

	public void setPubPlanSnapShotTableName(String pubPlanSnapShotTableName) {
		this.pubPlanSnapShotTableName = pubPlanSnapShotTableName;
	}

	public String getNameFName() {
		return nameFName;
	}

	public void setNameFName(String nameFName) {
		this.nameFName = nameFName;
	}

	public String getScriptFName() {
		return scriptFName;
	}

	public void setScriptFName(String scriptFName) {
		this.scriptFName = scriptFName;
	}

	public String getDefaultIndFName() {
		return defaultIndFName;
	}

	public void setDefaultIndFName(String defaultIndFName) {
		this.defaultIndFName = defaultIndFName;
	}

	public String getContextFName() {
		return contextFName;
	}

	public void setContextFName(String contextFName) {
		this.contextFName = contextFName;
	}

	public BformatAttr getNameAttr() {
		return nameAttr;
	}

	public void setNameAttr(BformatAttr nameAttr) {
		this.nameAttr = nameAttr;
	}

	public BformatAttr getContextAttr() {
		return contextAttr;
	}

	public void setContextAttr(BformatAttr contextAttr) {
		this.contextAttr = contextAttr;
	}

	public BformatAttr getScriptAttr() {
		return scriptAttr;
	}

	public void setScriptAttr(BformatAttr scriptAttr) {
		this.scriptAttr = scriptAttr;
	}

	public BformatAttr getDefaultIndAttr() {
		return defaultIndAttr;
	}

	public void setDefaultIndAttr(BformatAttr defaultIndAttr) {
		this.defaultIndAttr = defaultIndAttr;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}


}
