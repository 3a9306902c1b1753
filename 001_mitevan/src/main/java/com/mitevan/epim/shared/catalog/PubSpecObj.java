package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BtextSearchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Carries the options of one export or syndication run to PDM. It holds no logic. Every setter
 * stores its argument as given, with no check or copy, so a collection passed in or returned is
 * shared with the caller.
 */
public class PubSpecObj {

	/**
	* This contains various other parameters which needs to be set for Export which are not present in PubSpecObj.java or PDM object.
	**/	
	private ExportSpecObj expSpecObj = new ExportSpecObj();
	 /**
	 * 
	 * This publicationContextId is a context based on which one needs to do publication which is chosen one
	 * taxonomy id from EWSEARCH (select * from pdbmgr.ewsearch WHERE att_id = repo_att_id AND item_id = <xyz> ). 
	 * 
	 * present in EPM as a publication form and publicationForm object in .NET
	 * 
	 * for export it can be passed anything and for product syndication it is mandatory
	 */
	private Long publicationContextId = null;
	
	/**
	 * To run publication (both export and syndication) for items which are in pending, this is where one needs to a choose 
	 * as of (date & time). Format of should be yyyy-mm-dd hh:mm:ss . But should be done only from Export UI, publication UI is meant for already approved items only.
	 * 
	 * If this field comes null then publication try to take all the items which are in ewsearch (with the corresponding contextId) 
	 * irrespective of whether it is approved or pending but this should happen only on case of export UI.
	 * 
	 * present in PDM as a combination of Taxonomy (context Id) and date&time --> dateTimeObj
	 * 
	 */	
	private String pendingAsOfDate = null;
	/**
	 * Boxed and with no initializer, so it stays null until set. Unboxing it without a null check
	 * throws NullPointerException.
	 */
	private Long       userRepoTypeInd;
	/**
	 * Each pub entry (publication detail) will have an id. It is not EnablePubId , its the id of the field pub_id in publications table
	 */
	private Long enablePubId = null;
	
	/**
	 * This is the id of the repository (based on the user chosen) for which publication is going to be run, 
	 * if for export and for syndication it should be item repository 
	 * 
	 * 
	 * present in PDM as a combination of repository --> repoObj
	 * 
	 */
	private Long itemRepoId = null;
	
	/**
	 * This is the output encoding needs to be chosen for export by the user, may be default can be UTF-8 . 
	 * For syndication the default value should be UTF-8.
	 * 
	 * 
	 * present in PDM as an option --> OptionObject(String)
	 */
	private String outputEncoding = null;
	
	/**
	 * 
	 * 
	 * This is the list of all the unique image file types that we get as selected images in the tree (tree is either banner tree for export or 
	 * product syndication tree). It will be used by .net to assign image based on the 'present checkbox' of the list by listing out the entire extensions to the 
	 * components
	 * 
	 * present in PDM as a HashSet<String> where each value of the hash set is identified as images, used for show values if exists in that object type as image
	 * by verifying it using functions to get all file extension and compare it its equality.
	 * 
	 * 
	 * 
	 */
	private HashSet<String> imageTypeSet = new HashSet<String>();
	
	/**
	 * This hashhmap contains ImageContext (dependent attribute) present in catalog and it value (key and value from catalog table)
	 * One needs to extract the value and split it with comma and verify with each element of the hash set which is present above
	 * 
	 * present in PDM as a LinkedHashMap<String, String> where Key is the Image Context and Value will  be the comma separated list of value
	 */
	private LinkedHashMap<String, String>imageContextHash = new LinkedHashMap<String, String>();
	
	/**
	 * Based on the user  check box needs to be selected by UI and the appropriate value needs to be set
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean zipImage = false;
	
	/**
	 * If output images flag is true and If this checkbox is true, then image needs to be copied at the same level of the output
	 * If false then image needs to be copied at a kinda level such that we don't have any necessary directories at the output folder.
	 * 
	 * Based on what needs to be copied in image directory based on the banner repository chosen.
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean imageInLowerLevel = false;
	
	/**
	 * If the flag is true then output file should be generated into image directory 
	 * If false then it should be inside output folder.
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean outputToFile = false;
	
	/**
	 * If output table flag is true and If this checkbox is true, then output file need to be placed as a table
	 * if false then output file is placed as a directory and corresponding table format needs to be created of which should we taken care by .NET.
	 */
	private boolean outputToTable = false;
	
	/**
	 * If this flag is true then output should be a template, this will happen if we publish a repo where No items, 
	 * but still need to output structure of items(columns and field) and structure of extended values (columns and fields of ).
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
 	private boolean outputTemplate = false;
	/**
	 *  This flag will be false only when user does not choose a template and only when there is no extended value part of schema do we create a template
	 * 
	 * false --> PDM to check if dependent attribute of extended exists, one should not be null, 
	 * if not null then add the extended value schema even if no extended values are part of the output
	 */
	private boolean outputNullExtendedValue = true;
	/**
	 * If output template is set to true PDM will default this value also to true to get all attributes data For all items
	 * And if value chosen as true by user then also true.
	 * 
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean outputNullAttrValue = false;
	
	/**
	 * Ids of the saved sets whose items are to be published.
	 */
	private List<Long> savedSetIdList = new ArrayList<Long>();
	
	/**
	 * This field contains temporary saved set id of which needs to be deleted at post processing stage.
	 */
	private HashSet<Long> tempSavedSetIdSet = new HashSet<Long>();
	
	/**
	 * 1 --> Re-Use // 2 --> Run // 3 --> Save  // 4 -->  Use... 
	 */
	private String savedSetType = null;
	/**
	 * <Long,List<BtextSearchConfig>>
	 * 
	 * List<BtextSearchConfig> --> 	List of text Search Configuration set with the contexts of which needs to be returned
	 * 							for especifc search configuration. It is the responsibility of PDM to fetch corresponding attribute search configuration (within the context) and verify that
	 * 							it is part of the context.
	 * 						  --> PDM needs to execute search config on ewsearch table to get item ids while doing OR/AND. // select * from pdbmgr.ewsearch where att_id = <xy> and item_id = <pqr>
	 */
	
	private HashMap<Long,List<BtextSearchConfig>> textSearchConfigListHash =null;
	
	/**
	 *This will contain root item id if the user choosed to export under item based hierarchy or Root Node of hierarchy publication based on select hierarchy....
	 */
	private ArrayList<Long> rootItemIdList =null;
	
	/**
	 * This is the script file to run when export / syndication process is done
	 */
	private String scriptFile = null;
	
	/**
	 * Before PDM gets called this value should be 0 i.e if user publication is to be used or if user is creating a new publication
	 * after publication note down the publication-hierarchy id choosed by the user.
	 * 
	 * present in PDM as a option --> Long (null if user does not choose a hierarchy)
	 */
	private Long publicationHierarchyId = null;
	/**
	 * Above publication ID Corresponding START Node, in the beginning it should be added to root item list. 
	 * If selected to add root node as start node, then it should be null.
	 */
	private String publicationHierarchyStartNode = null;	
	
	/**
	 * Before PDM gets called this should contain hierarchy id which has been choosed for print 
	 * if hierarchy Id for print is new hierarchy 
	 * then a new hierarchy must be created and name of hierarchy needs to be noted and format attribute of given hierarchy 
	 * needs to be added.
	 * 
	 * present in PDM as a option --> Long (null if user does not choose a hierarchy)
	 */
	private Long printHierarchyId = null;
	
	
	/**
	 * Before PDM gets called this should contain format attribute of print hierarchy.
	 * 
	 * present in PDM as a option --> BformatAttr
	 * */
	private BformatAttr printHierarchyFmtAttr = null;

	/***
	 * Always for syndication set it to false, if export then the end user must choose either bannerItems or allItems
	 */
	private boolean allItems = false;
	
	/**
	 * 
	 * present in PDM as a option --> HashSet<Blanguage> --> if language x has been chosen from EPM then set it here.
	 * 
	 */
	private HashSet<Blanguage> languageSet = new HashSet<Blanguage>();
	
	
	
	/**
	 * Flag to check if it is a job or not 
	 * By default it is enable to run as job.
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean isJob = true;
	
	
	/**
	 * Set when the user selects an item based banner tree with a large node count,
	 * so that the export runs as a job.
	 */
	private boolean isLargeNodeTree = false;
	
	/***
	 * This is field have list of attributes(columns) whose value needs to be output in particular data type format.
	 */
	private String exchagneFormate =null;
	
	/**
	 * TRUE if the end user choosed the the synchronous export/syndication 
	 * PDM needs to write file directly to the location for which unique process instances is assigned. if not job then
	 * use File Handle in the channel to do file io.
	 * 
	 * present in PDM as a option --> OptionObject(bool)
	 */
	private boolean sync = true;
	
	/**
	 * Primitive, so it starts at 0 and can never be null, unlike the boxed ids above.
	 */
	private long xlsxWithFormatInd  = 0;
	/**
	 * Defaults to true, so a run is synchronous unless setSync(false) is called.
	 */
	public boolean isSync() {
		return sync;
	}


	public void setSync(boolean sync) {
		this.sync = sync;
	}


	/**
	 * Returns null until setRootItemIdList is called, unlike the sets and lists that start empty.
	 * Check for null before iterating.
	 */
	public ArrayList<Long> getRootItemIdList() {
		return rootItemIdList;
	}


	public void setRootItemIdList(ArrayList<Long> rootItemIdList) {
		this.rootItemIdList = rootItemIdList;
	}


	/**
	 * Not null by default, because each PubSpecObj creates its own ExportSpecObj.
	 */
	public ExportSpecObj getExpSpecObj() {
		return expSpecObj;
	}


	/**
	 * Replaces the default instance. Passing null makes getExpSpecObj return null.
	 */
	public void setExpSpecObj(ExportSpecObj expSpecObj) {
		this.expSpecObj = expSpecObj;
	}
	
	
	/**
	 * May return null, since the field has no default.
	 */
	public Long getUserRepoTypeInd() {
		return userRepoTypeInd;
	}


	public void setUserRepoTypeInd(Long userRepoTypeInd) {
		this.userRepoTypeInd = userRepoTypeInd;
	}


	public String getExchagneFormate() {
		return exchagneFormate;
	}


	public void setExchagneFormate(String exchagneFormate) {
		this.exchagneFormate = exchagneFormate;
	}


	public boolean isLargeNodeTree() {
		return isLargeNodeTree;
	}


	public void setLargeNodeTree(boolean isLargeNodeTree) {
		this.isLargeNodeTree = isLargeNodeTree;
	}


	public Long getEnablePubId() {
		return enablePubId;
	}


	public void setEnablePubId(Long enablePubId) {
		this.enablePubId = enablePubId;
	}


	public boolean isOutputTemplate() {
		return outputTemplate;
	}


	public void setOutputTemplate(boolean outputTemplate) {
		this.outputTemplate = outputTemplate;
	}


	/**
	 * Defaults to true, so a run is a job unless setJob(false) is called.
	 */
	public boolean isJob() {
		return isJob;
	}


	public void setJob(boolean isJob) {
		this.isJob = isJob;
	}


	public String getScriptFile() {
		return scriptFile;
	}


	public void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}


	/**
	 * Returns the live set, so ids added through the returned reference are kept in this object.
	 */
	public HashSet<Long> getTempSavedSetIdSet() {
		return tempSavedSetIdSet;
	}


	/**
	 * Replaces the set, and ids already held in the old one are no longer reachable from here.
	 * Null is accepted.
	 */
	public void setTempSavedSetIdSet(HashSet<Long> tempSavedSetIdSet) {
		this.tempSavedSetIdSet = tempSavedSetIdSet;
	}


	public Long getItemRepoId() {
		return itemRepoId;
	}


	public void setItemRepoId(Long itemRepoId) {
		this.itemRepoId = itemRepoId;
	}


	/**
	 * Returns null until set, because the field starts null, not as an empty map.
	 */
	public HashMap<Long, List<BtextSearchConfig>> getTextSearchConfigListHash() {
		return textSearchConfigListHash;
	}


	public void setTextSearchConfigListHash(
			HashMap<Long, List<BtextSearchConfig>> textSearchConfigListHash) {
		this.textSearchConfigListHash = textSearchConfigListHash;
	}


	/**
	 * Defaults to true. Only this flag, isJob and sync start enabled.
	 */
	public boolean isOutputNullExtendedValue() {
		return outputNullExtendedValue;
	}


	public void setOutputNullExtendedValue(boolean outputNullExtendedValue) {
		this.outputNullExtendedValue = outputNullExtendedValue;
	}


	/**
	 * Stored as given. The yyyy-mm-dd hh:mm:ss format is not checked here, and null is accepted
	 * and is the default.
	 */
	public void setPendingAsOfDate(String pendingAsOfDate) {
		this.pendingAsOfDate = pendingAsOfDate;
	}


	public List<Long> getSavedSetIdList() {
		return savedSetIdList;
	}


	/**
	 * Replaces the default empty list. A null argument makes getSavedSetIdList return null.
	 */
	public void setSavedSetIdList(List<Long> savedSetIdList) {
		this.savedSetIdList = savedSetIdList;
	}


	public Long getPublicationContextId() {
		return publicationContextId;
	}


	public void setPublicationContextId(Long publicationContextId) {
		this.publicationContextId = publicationContextId;
	}


	/**
	 * Returns the live set. As a HashSet of String it drops duplicates but keeps case, so adding
	 * "jpg", "jpg" and "JPG" leaves two entries.
	 */
	public HashSet<String> getImageTypeSet() {
		return imageTypeSet;
	}


	public void setImageTypeSet(HashSet<String> imageTypeSet) {
		this.imageTypeSet = imageTypeSet;
	}


	/**
	 * Returns the live map. As a LinkedHashMap it iterates in insertion order. A value such as
	 * "jpg,png" splits on the comma into two extensions to match against getImageTypeSet.
	 */
	public LinkedHashMap<String, String> getImageContextHash() {
		return imageContextHash;
	}


	public void setImageContextHash(LinkedHashMap<String, String> imageContextHash) {
		this.imageContextHash = imageContextHash;
	}


	public boolean isZipImage() {
		return zipImage;
	}


	public void setZipImage(boolean zipImage) {
		this.zipImage = zipImage;
	}


	public boolean isOutputToFile() {
		return outputToFile;
	}


	public void setOutputToFile(boolean outputToFile) {
		this.outputToFile = outputToFile;
	}


	public boolean isOutputToTable() {
		return outputToTable;
	}


	public void setOutputToTable(boolean outputToTable) {
		this.outputToTable = outputToTable;
	}


	public String getPendingAsOfDate() {
		return pendingAsOfDate;
	}
	
	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}


	/**
	 * May return null, which the field comment treats as no hierarchy chosen.
	 */
	public Long getPublicationHierarchyId() {
		return publicationHierarchyId;
	}



	public void setPublicationHierarchyId(Long publicationHierarchyId) {
		this.publicationHierarchyId = publicationHierarchyId;
	}



	/**
	 * May return null, which the field comment treats as no print hierarchy chosen.
	 */
	public Long getPrintHierarchyId() {
		return printHierarchyId;
	}



	public void setPrintHierarchyId(Long printHierarchyId) {
		this.printHierarchyId = printHierarchyId;
	}



	public BformatAttr getPrintHierarchyFmtAttr() {
		return printHierarchyFmtAttr;
	}



	public void setPrintHierarchyFmtAttr(BformatAttr printHierarchyFmtAttr) {
		this.printHierarchyFmtAttr = printHierarchyFmtAttr;
	}

	public boolean isOutputNullAttrValue() {
		return outputNullAttrValue;
	}


	public void setOutputNullAttrValue(boolean outputNullAttrValue) {
		this.outputNullAttrValue = outputNullAttrValue;
	}


	public boolean isImageInLowerLevel() {
		return imageInLowerLevel;
	}


	public void setImageInLowerLevel(boolean imageInLowerLevel) {
		this.imageInLowerLevel = imageInLowerLevel;
	}


	/**
	 * The type is kept as a String, so it must be compared as text, for example "1" rather than
	 * the number 1.
	 */
	public String getSavedSetType() {
		return savedSetType;
	}


	public void setSavedSetType(String savedSetType) {
		this.savedSetType = savedSetType;
	}


	public boolean isAllItems() {
		return allItems;
	}

	public void setAllItems(boolean allItems) {
		this.allItems = allItems;
	}

	/**
	 * Returns the live set. Whether two Blanguage values count as duplicates depends on how
	 * Blanguage defines equals and hashCode.
	 */
	public HashSet<Blanguage> getLanguageSet() {
		return languageSet;
	}

	public void setLanguageSet(HashSet<Blanguage> languageSet) {
		this.languageSet = languageSet;
	}


	public String getPublicationHierarchyStartNode() {
		return publicationHierarchyStartNode;
	}


	public void setPublicationHierarchyStartNode(
			String publicationHierarchyStartNode) {
		this.publicationHierarchyStartNode = publicationHierarchyStartNode;
	}
	public long getXlsxWithFormatInd() {
		return xlsxWithFormatInd;
	}


	public void setXlsxWithFormatInd(long xlsxWithFormatInd) {
		this.xlsxWithFormatInd = xlsxWithFormatInd;
	}
}
