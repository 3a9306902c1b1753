package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This facade builds the lists of item state attributes offered for search, export and import.
 * Each list is built once per instance and then reused.
 */
public class RepositoryDataFacade extends BaseFacade {
	/**
	 * Shared by all instances; it supplies every label below, each with an English default for
	 * when a key has no message.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();


	// Cached state format attribute lists, built on first request
	private ArrayList<BformatAttr> stateFormatAttrListNoSuffix = null;
	/**
	 * This field stays null until the export-template list is first requested.
	 */
	private ArrayList<BformatAttr> stateFormatAttrListNoSuffixForExportTemplate = null;
	/**
	 * This field stays null until the import-template list is first requested.
	 */
	private ArrayList<BformatAttr> stateFormatAttrListNoSuffixForImportTemplate = null;

	// state format attributes, like has error, overall error, duplication etc., sorted by name
	public synchronized ArrayList<BformatAttr> getItemStateFormatAttrListWithoutSuffix(
			Bsession bsession) {
		// The cache ignores bsession after the first build, so every later caller gets labels in
		// the first caller's locale, and they all share this one list object.
		if (this.stateFormatAttrListNoSuffix != null)
			return this.stateFormatAttrListNoSuffix;

		// The field is assigned before it is filled. Because the method is synchronized, other
		// callers of this method wait for the lock and never see the list half built.
		this.stateFormatAttrListNoSuffix = new ArrayList<BformatAttr>();
		// Keyed by the display name, so order follows the localized label, not the id. If two
		// entries end up with the same label, the later put replaces the earlier one and the list
		// shrinks by one.
		TreeMap<String,BformatAttr> fmtAttrHash = new TreeMap<String,BformatAttr>();

		BformatAttr stateFormatAttr = null;

		stateFormatAttr = new BformatAttr();
		// Each entry gets a fixed negative id that does not change with locale; only the name is
		// localized.
		stateFormatAttr.setFormatAttrId(new Long(-100));
		String attrHasErrorLabel = envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.has.error",
				bsession, "Has Error");
		stateFormatAttr.setName(attrHasErrorLabel);
		// The data type strings are BIGINT, DATETIME, VARCHAR or INTEGER, set per entry here.
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);
		
		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-117));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.overall.error",
				bsession, "Overall Error"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		// one "has error" attribute per validation rule level
		for (Integer validationLevel : EPIMConstants.getValidationRuleLevels()) {
			// Skipping null matters because the switch unboxes the Integer, and a null level would
			// throw a NullPointerException there.
			if(validationLevel == null) {
				continue;	
			}
			
			stateFormatAttr = new BformatAttr();
			
			// Levels 1 to 5 map to ids -141 to -145; for example, level 3 gets -143. Any other
			// level falls back to -141, the same id as level 1. For example, level 7 gets -141 and
			// is told apart from level 1 only by its name.
			switch(validationLevel) {
				case 1: stateFormatAttr.setFormatAttrId(new Long(-141)); break;
				case 2: stateFormatAttr.setFormatAttrId(new Long(-142)); break;
				case 3: stateFormatAttr.setFormatAttrId(new Long(-143)); break;
				case 4: stateFormatAttr.setFormatAttrId(new Long(-144)); break;
				case 5: stateFormatAttr.setFormatAttrId(new Long(-145)); break;
				default: stateFormatAttr.setFormatAttrId(new Long(-141)); break;
			}
			
			// The name is the localized "Has Error" label, a space, then the level text. The level
			// text is looked up with a null session, so it does not depend on bsession.
			String attrHasError1Label = attrHasErrorLabel + " "
				+ EPIMConstants.getValidationRuleLevelStr(validationLevel, null);
			stateFormatAttr.setName(attrHasError1Label);
			stateFormatAttr.setDataType("BIGINT");
			fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);
		}

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-101));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.is.duplicate",
				bsession, "Is Duplicate"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-119));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.is.global", bsession,
				"Is Global"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-111));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.record.state", bsession, "Record State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);


		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-113));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.workflow.state", bsession, "Workflow State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-104));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.creation.date", bsession, "Creation Date"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-105));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.last.update.date", bsession, "Last Update"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-115));
		// This label is looked up with null instead of bsession, unlike its neighbours.
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.attr.last.update.date", null,
				"Data Last Update"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-102));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.message.id", bsession, "Message ID"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-103));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.transaction.id", bsession, "Transaction ID"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-109));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.external.session.info", bsession,
				"External Session Info"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-106));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.id",
				bsession, "Internal Record Id"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-107));
		// getMessage takes no session, so this label and the two "by" labels after it cannot vary
		// with bsession.
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.creation.by", "Created By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-108));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.last.update.by", "Last Update By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-116));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.attr.last.update.by",
				"Data Last Update By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-118));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.validation.level.ind.state", bsession,
				"Validation Level Ind"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		// TreeMap values come out in ascending String order, which is case-sensitive, so
		// capitalized labels sort before lowercase ones.
		for (BformatAttr fmtAttr : fmtAttrHash.values()) {
			this.stateFormatAttrListNoSuffix.add(fmtAttr);
		}

		return this.stateFormatAttrListNoSuffix;
	}

	// state format attributes for export templates, like has error, overall error,
	// duplication etc., sorted by name
	public synchronized ArrayList<BformatAttr> getItemStateFormatAttrListWithoutSuffixForExportTemplate(
			Bsession bsession) {
		// The export list has its own cache field, so building it does not depend on whether the
		// general list was built first, and the reverse also holds.
		if (this.stateFormatAttrListNoSuffixForExportTemplate != null)
			return this.stateFormatAttrListNoSuffixForExportTemplate;

		this.stateFormatAttrListNoSuffixForExportTemplate = new ArrayList<BformatAttr>();
		TreeMap<String,BformatAttr> fmtAttrHash = new TreeMap<String,BformatAttr>();

		BformatAttr stateFormatAttr = null;

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-100));
		String attrHasErrorLabel = envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.has.error",
				bsession, "Has Error");
		stateFormatAttr.setName(attrHasErrorLabel);
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-117));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.overall.error",
				bsession, "Overall Error"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-101));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.is.duplicate",
				bsession, "Is Duplicate"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-111));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.record.state", bsession, "Record State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);


		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-113));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.workflow.state", bsession, "Workflow State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-104));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.creation.date", bsession, "Creation Date"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-105));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.last.update.date", bsession, "Last Update"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-115));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.attr.last.update.date", null,
				"Data Last Update"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-102));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.message.id", bsession, "Message ID"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-103));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.transaction.id", bsession, "Transaction ID"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-109));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.external.session.info", bsession,
				"External Session Info"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-106));
		stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.id",
				bsession, "Internal Record Id"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-107));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.creation.by", "Created By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-108));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.last.update.by", "Last Update By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-116));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.attr.last.update.by",
				"Data Last Update By"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		// The default label "modify action" is lowercase, so with the defaults it sorts after
		// every capitalized label.
		stateFormatAttr.setFormatAttrId(new Long(-120));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.attr.modify.action", "modify action"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-121));
		// The defaults here are the literal texts STATE_UPDATE_MSG and STATE_UPDATE_TIME, so they
		// sort among the other names in upper case.
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.state.last.update.message", "STATE_UPDATE_MSG"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-122));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.state.last.update.date", "STATE_UPDATE_TIME"));
		stateFormatAttr.setDataType("DATETIME");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-118));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.validation.level.ind.state", bsession,
				"Validation Level Ind"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		for (BformatAttr fmtAttr : fmtAttrHash.values()) {
			this.stateFormatAttrListNoSuffixForExportTemplate.add(fmtAttr);
		}

		return this.stateFormatAttrListNoSuffixForExportTemplate;
	}

	// state format attributes for import templates: record state, workflow state,
	// external session info and production state, sorted by name
	public synchronized ArrayList<BformatAttr> getItemStateFormatAttrListWithoutSuffixForImportTemplate(
			Bsession bsession) {
		// The import list is also cached on its own field, so it is built from the first caller's
		// session, just like the other two lists.
		if (this.stateFormatAttrListNoSuffixForImportTemplate != null)
			return this.stateFormatAttrListNoSuffixForImportTemplate;

		this.stateFormatAttrListNoSuffixForImportTemplate = new ArrayList<BformatAttr>();
		TreeMap<String,BformatAttr> fmtAttrHash = new TreeMap<String,BformatAttr>();

		BformatAttr stateFormatAttr = null;

		stateFormatAttr = new BformatAttr();
		
		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-111));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.record.state", bsession, "Record State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);	

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-113));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.workflow.state", bsession, "Workflow State"));
		stateFormatAttr.setDataType("BIGINT");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-109));
		stateFormatAttr.setName(envMgr.getMessageByLocale(
				"textSearchConfigAttrSelect.item.external.session.info", bsession,
				"External Session Info"));
		stateFormatAttr.setDataType("VARCHAR");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);
		
		stateFormatAttr = new BformatAttr();
		stateFormatAttr.setFormatAttrId(new Long(-112));
		stateFormatAttr.setName(envMgr.getMessage(
				"textSearchConfigAttrSelect.item.production.state", "Production State"));
		// INTEGER is used here, while every other numeric state attribute in this class is BIGINT.
		stateFormatAttr.setDataType("INTEGER");
		fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

		// The list is copied from the map, so it is in name order, the same as the other two
		// lists.
		for (BformatAttr fmtAttr : fmtAttrHash.values()) 
			this.stateFormatAttrListNoSuffixForImportTemplate.add(fmtAttr);

		return this.stateFormatAttrListNoSuffixForImportTemplate;
	}
}
