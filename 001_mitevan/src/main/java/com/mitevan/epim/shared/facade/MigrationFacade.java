/*
 * Builds and reads the lists of configuration objects that a migration job can carry between
 * servers, grouped by object type for a selection screen. For export, getMigrationOutHashMap asks
 * the other facades for every live object of each type and wraps each in a BmigrationObj. It
 * reuses the entry from a saved migration detail list when one matches "type:name", so earlier
 * include choices carry over. For import, getMigrationInHashMap creates an empty list for each
 * known type and files the detail entries read from the server bean into them. The remaining
 * methods fetch file names and detail lists through the remote ServerSSB bean, or query job-scoped
 * migration rows and job history through a Hibernate session that is opened first and released
 * with closeIfLocal in a finally block; every failure is logged and rethrown as CatalogException.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.ServerSSBRemote;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.CatalogException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Migration facade manages all Migration operations
 */
public class MigrationFacade extends BaseFacade
{
    /**
     * Hibernate factory taken once from DataAccessManager in the private constructor and shared by
     * the single instance; each method builds its own CustomHibernateSession from it per call, so
     * nothing session-related is kept between calls.
     */
    private SessionFactory factory;
    /**
     * Passed as the first argument of every CatalogException thrown in this class, together with a
     * per-method message key and the caller's Bsession, including the two keys under the
     * "jobs.facade" prefix.
     */
    private static final String AUDIT_COMPONENT = "migration.facade";
    /**
     * Eagerly created singleton: the instance, and with it the factory lookup, is made when the
     * class is first loaded, and the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static MigrationFacade instance_ = new MigrationFacade();
	
    /**
     * Private so that instance_ stays the only object; it only fetches the session factory, and
     * any exception from DataAccessManager.getFactory is caught here without being logged or
     * rethrown.
     */
    private MigrationFacade() {
    	try
    	{
    		factory = DataAccessManager.getFactory();
    	}
    	catch(Exception e)
    	{ 
    	}
    }

    /**
     * Returns the shared instance created at class load; no lazy creation or synchronisation is
     * needed because the static initialiser already ran.
     */
    public static MigrationFacade getInstance()
    {
        return instance_;
    }

    /**
     * Returns a map from object type name (for example "Buser", "Bprofile", "TaxonomyType") to the
     * export candidates of that type, in the order each facade returns them. When msfName names a
     * saved specification, entries found there under the same "type:name" key are reused with
     * their stored include flag; all others start with include flag 0. Example: the saved list
     * holds Bgroup "Sales" with flag 1, and the live groups are "Sales" (id 42) and "Ops" (id 7);
     * the result gets the saved Sales object with id set to 42, and a new Ops object with flag 0
     * and id 7.
     */
    @SuppressWarnings({ "null" })
	public HashMap<String, ArrayList<BmigrationObj>> getMigrationOutHashMap(String msfName, Bsession bsession)throws Exception 
    {
   		// Result map, one entry per object type; it is only returned when every step below
   		// succeeds, otherwise a CatalogException is thrown and no partial map reaches the caller.
   		HashMap<String, ArrayList<BmigrationObj>> migrationObjectMap = new HashMap<String, ArrayList<BmigrationObj>>();
    	
		// Declared outside the try so the finally block can tell whether the session was ever
		// created before closing it.
		CustomHibernateSession chSession = null;
   		try {
   			// Get the session
   			chSession = new CustomHibernateSession(
					factory);
   			// The returned Session is not kept here; the call obtains the session held by
   			// chSession before any facade calls run, and the finally block releases it through
   			// closeIfLocal.
   			chSession.getSession();
   			
			// Stays empty when no specification name is given, which makes every entry built below
			// a fresh one with include flag 0.
			List<BmigrationObj> currentBmigrationObjList = new ArrayList<BmigrationObj>(); 
	   		// A null, empty or whitespace-only msfName skips the remote lookup; a zip name of null
	   		// is passed, so only the specification itself is read.
	   		if (msfName != null && !msfName.trim().equals("")) {
		   		currentBmigrationObjList = getMigrationDetailList(msfName, null, bsession);
			}

	   		// Convert list into a hash map keyed on "objectType:objectName"
	   		HashMap<String, BmigrationObj> currentBmigrationObjMap = new HashMap<String, BmigrationObj>();
	   		// getMigrationDetailList as written here returns a list, possibly empty, rather than
	   		// null; the check keeps this loop tolerant of either.
	   		if (currentBmigrationObjList != null) {
	   			for (Iterator<BmigrationObj> currentBmigrationObjIterator = currentBmigrationObjList.iterator(); currentBmigrationObjIterator.hasNext(); ) {
	   				BmigrationObj currentBmigrationObj = currentBmigrationObjIterator.next();
	   				// Lookup key is objectType, a colon, then objectName, e.g. "Bprofile:Retail";
	   				// if the saved list holds two entries with the same type and name, the later
	   				// one overwrites the earlier and only it can be reused.
	   				currentBmigrationObjMap.put(new String(currentBmigrationObj.getObjectType() + ":" + currentBmigrationObj.getObjectName()), currentBmigrationObj);
	   			}
	   		}
	   		
	   		// Get the users
	   		ArrayList<BmigrationObj> userObjectList = new ArrayList<BmigrationObj>();
	   		// Same pattern for each type below: fetch the live objects through the owning facade,
	   		// look each one up by "type:name" in the saved map, create a fresh entry if none is
	   		// found, then refresh its id.
	   		List<Buser> userList = AdminFacade.getInstance().getUserList(bsession);
	   		for (Iterator<Buser> userIterator = userList.iterator(); userIterator.hasNext(); ) {
	   			Buser user = userIterator.next();	  
	   			// The user whose id is 1 is left out of the export candidates; intValue compares
	   			// the unboxed value, so a Long of 1 is matched regardless of boxing identity.
	   			if(user.getUserId().intValue()!=1)
	   			{
	   				// The key prefix must match the objectType string written by the same branch,
	   				// otherwise saved entries for users would never be found and their include
	   				// flags would be lost.
	   				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("Buser:" + user.getLogin()));
	   				if (migrationObject == null) {
	   					migrationObject = new BmigrationObj();
	   					migrationObject.setObjectType("Buser");
	   					migrationObject.setObjectName(user.getLogin());
	   					// New candidates start with include flag 0; only flags carried over from a
	   					// saved specification can start at another value.
	   					migrationObject.setIncludeFlag(new Long(0));
	   				}
	   				// The id is set on reused entries too, so a saved object always carries the id
	   				// of the matching object on this server, not the id it had when the
	   				// specification was saved.
	   				migrationObject.setObjectId(user.getUserId());
	   				userObjectList.add(migrationObject);
	   			}
	   		}
	   		// Each list is stored under the same type string used as the key prefix, which is also
	   		// what getMigrationInHashMap uses to sort imported entries.
	   		migrationObjectMap.put("Buser", userObjectList);
		
	   		// Get the groups
	   		ArrayList<BmigrationObj> groupObjectList = new ArrayList<BmigrationObj>();
			// Groups are matched by group name; two groups with the same name would both resolve
			// to one saved entry, and that single object would be added twice with the id of the
			// later group.
			List<Bgroup> groupList = AdminFacade.getInstance().getGroupList(bsession);
			for (Iterator<Bgroup> groupIterator = groupList.iterator(); groupIterator.hasNext(); ) {
				Bgroup group = groupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("Bgroup:" + group.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("Bgroup");
					migrationObject.setObjectName(group.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(group.getGroupId());
				groupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("Bgroup", groupObjectList);
					
	   		// Get the Dsns
	   		ArrayList<BmigrationObj> dsnObjectList = new ArrayList<BmigrationObj>();
			// Remote DSNs come from DsnFacade and are matched by name under the "BrmtDsn" prefix.
			List<BrmtDsn> dsnList = DsnFacade.getInstance().getDsnList(bsession);
			for (Iterator<BrmtDsn> dsnIterator = dsnList.iterator(); dsnIterator.hasNext(); ) {
				BrmtDsn dsn = dsnIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BrmtDsn:" + dsn.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BrmtDsn");
					migrationObject.setObjectName(dsn.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(dsn.getRmtDsnId());
				dsnObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BrmtDsn", dsnObjectList);		

	   		// Get the Trading Partners
	   		ArrayList<BmigrationObj> tradingPartnerObjectList = new ArrayList<BmigrationObj>();
			// Trading partners are listed by TradingPartnerFacade and keyed by their name.
			List<BtradingPartner> tradingPartnerList = TradingPartnerFacade.getInstance().getTradingPartnerList(bsession);
			for (Iterator<BtradingPartner> tradingPartnerIterator = tradingPartnerList.iterator(); tradingPartnerIterator.hasNext(); ) {
				BtradingPartner tradingPartner = tradingPartnerIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BtradingPartner:" + tradingPartner.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BtradingPartner");
					migrationObject.setObjectName(tradingPartner.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}		
				migrationObject.setObjectId(tradingPartner.getTradingPartnerId());
				tradingPartnerObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BtradingPartner", tradingPartnerObjectList);					

	   		// Get the Profiles
	   		ArrayList<BmigrationObj> profileObjectList = new ArrayList<BmigrationObj>();
			// Profiles, assoc groups, attribute tabs, attribute groups, industries, code sets and
			// their types all come from ProfileFacade and follow the same name-keyed reuse.
			List<Bprofile> profileList = ProfileFacade.getInstance().getProfileList(bsession);
			for (Iterator<Bprofile> profileIterator = profileList.iterator(); profileIterator.hasNext(); ) {
				Bprofile profile = profileIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("Bprofile:" + profile.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("Bprofile");
					migrationObject.setObjectName(profile.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}	
				migrationObject.setObjectId(profile.getProfileId());
				profileObjectList.add(migrationObject);
			}
			migrationObjectMap.put("Bprofile", profileObjectList);						

	   		// Get the Assoc Groups
	   		ArrayList<BmigrationObj> assocGroupObjectList = new ArrayList<BmigrationObj>();
			// Assoc groups use the "BassocGroup" prefix and their own id getter; the loop body is
			// otherwise identical to the profile loop.
			List<BassocGroup> assocGroupList = ProfileFacade.getInstance().getAssocGroupList(bsession);
			for (Iterator<BassocGroup> assocGroupIterator = assocGroupList.iterator(); assocGroupIterator.hasNext(); ) {
				BassocGroup assocGroup = assocGroupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BassocGroup:" + assocGroup.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BassocGroup");
					migrationObject.setObjectName(assocGroup.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(assocGroup.getAssocGroupId());
				assocGroupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BassocGroup", assocGroupObjectList);		

	   		// Get the tabs
	   		ArrayList<BmigrationObj> attrTabObjectList = new ArrayList<BmigrationObj>();
			// Attribute tabs are keyed "BattrTab:" plus the tab name.
			List<BattrTab> attrTabList = ProfileFacade.getInstance().getAttrTabList(bsession);
			for (Iterator<BattrTab> attrTabIterator = attrTabList.iterator(); attrTabIterator.hasNext(); ) {
				BattrTab attrTab = attrTabIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BattrTab:" + attrTab.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BattrTab");
					migrationObject.setObjectName(attrTab.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(attrTab.getAttrTabId());
				attrTabObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BattrTab", attrTabObjectList);	
			
	   		// Get the pub contexts
	   		ArrayList<BmigrationObj> pubContextObjectList = new ArrayList<BmigrationObj>();
			// The boolean argument passed to getPubContextList is true here, and the same value is
			// passed to getStyleMapList below.
			List<BpubContext> pubContextList = PubFacade.getInstance().getPubContextList(true, bsession);
			for (Iterator<BpubContext> pubContextIterator = pubContextList.iterator(); pubContextIterator.hasNext(); ) {
				BpubContext pubContext = pubContextIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BpubContext:" + pubContext.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BpubContext");
					migrationObject.setObjectName(pubContext.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(pubContext.getPubContextId());
				pubContextObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BpubContext", pubContextObjectList);	

	   		// Get the pub context groups
	   		ArrayList<BmigrationObj> pubContextGroupObjectList = new ArrayList<BmigrationObj>();
			// Pub context groups come from PubFacade without the boolean argument used for pub
			// contexts.
			List<BpubContextGroup> pubContextGroupList = PubFacade.getInstance().getPubContextGroupList(bsession);
			for (Iterator<BpubContextGroup> pubContextGroupIterator = pubContextGroupList.iterator(); pubContextGroupIterator.hasNext(); ) {
				BpubContextGroup pubContextGroup = pubContextGroupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BpubContextGroup:" + pubContextGroup.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BpubContextGroup");
					migrationObject.setObjectName(pubContextGroup.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(pubContextGroup.getPubContextGroupId());
				pubContextGroupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BpubContextGroup", pubContextGroupObjectList);		
		
	   		// Get the style maps
	   		ArrayList<BmigrationObj> styleMapObjectList = new ArrayList<BmigrationObj>();
			// Style maps are listed with the same true argument as pub contexts and keyed by style
			// map name.
			List<BstyleMap> styleMapList = PubFacade.getInstance().getStyleMapList(true, bsession);
			for (Iterator<BstyleMap> styleMapIterator = styleMapList.iterator(); styleMapIterator.hasNext(); ) {
				BstyleMap styleMap = styleMapIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BstyleMap:" + styleMap.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BstyleMap");
					migrationObject.setObjectName(styleMap.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(styleMap.getStyleMapId());
				styleMapObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BstyleMap", styleMapObjectList);		
		
	   		// Get the style map groups
	   		ArrayList<BmigrationObj> styleMapGroupObjectList = new ArrayList<BmigrationObj>();
			// Style map groups are keyed "BstyleMapGroup:" plus the group name.
			List<BstyleMapGroup> styleMapGroupList = PubFacade.getInstance().getStyleMapGroupList(bsession);
			for (Iterator<BstyleMapGroup> styleMapGroupIterator = styleMapGroupList.iterator(); styleMapGroupIterator.hasNext(); ) {
				BstyleMapGroup styleMapGroup = styleMapGroupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BstyleMapGroup:" + styleMapGroup.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BstyleMapGroup");
					migrationObject.setObjectName(styleMapGroup.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(styleMapGroup.getStyleMapGroupId());
				styleMapGroupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BstyleMapGroup", styleMapGroupObjectList);	
		
	   		// Get the home configs
	   		ArrayList<BmigrationObj> homeConfigObjectList = new ArrayList<BmigrationObj>();
			// Home configs carry no name of their own, so a display name is composed below and
			// used both as the object name and in the lookup key.
			List<BhomeConfig> homeConfigList = AdminFacade.getInstance().getHomeConfigList(bsession);
			for (Iterator<BhomeConfig> homeConfigIterator = homeConfigList.iterator(); homeConfigIterator.hasNext(); ) {
				BhomeConfig homeConfig = homeConfigIterator.next();	    		     		
				// A home config without a UI version is named as if its version were "classic", so
				// saved entries created for such configs still match.
				String uiVersion = "classic";
				if(homeConfig.getUiVersion()!=null)
				{
					uiVersion=homeConfig.getUiVersion();
				}
				// Name is "HomeConfig for " plus the user login, else the group name, then "-" and
				// the UI version. Example: user "admin" with no UI version gives "HomeConfig for
				// admin-classic"; group "Editors" with version "modern" gives "HomeConfig for
				// Editors-modern". When both user and group are null the name is "HomeConfig for
				// -classic" (or the version given), so several such configs share one key.
				String hcName = "HomeConfig for ";
				// The user is checked first, so a home config that has both a user and a group is
				// named after the user.
				if (homeConfig.getBuser() != null) {
					hcName += homeConfig.getBuser().getLogin();
				}
				else if (homeConfig.getBgroup() != null) {
					hcName += homeConfig.getBgroup().getName();
				}
				hcName+= "-"+uiVersion;
				// Lookup uses the composed name, so renaming a user or group changes the key and a
				// saved selection for the old name is not reused.
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BhomeConfig:" + hcName));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BhomeConfig");
					migrationObject.setObjectName(hcName);
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(homeConfig.getHomeConfigId());
				homeConfigObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BhomeConfig", homeConfigObjectList);	
								
	   		// Get the attr groups
	   		ArrayList<BmigrationObj> attrGroupObjectList = new ArrayList<BmigrationObj>();
			// Attribute groups are keyed by group name under "BattrGroup".
			List<BattrGroup> attrGroupList = ProfileFacade.getInstance().getAttrGroupList(bsession);
			for (Iterator<BattrGroup> attrGroupIterator = attrGroupList.iterator(); attrGroupIterator.hasNext(); ) {
				BattrGroup attrGroup = attrGroupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BattrGroup:" + attrGroup.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BattrGroup");
					migrationObject.setObjectName(attrGroup.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(attrGroup.getAttrGroupId());
				attrGroupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BattrGroup", attrGroupObjectList);	

	   		// Get the industries
	   		ArrayList<BmigrationObj> industryObjectList = new ArrayList<BmigrationObj>();
			// Industries are BformatAttrIndustry records keyed by their name.
			List<BformatAttrIndustry> industryList = ProfileFacade.getInstance().getFormatAttrIndustryList(bsession);
			for (Iterator<BformatAttrIndustry> industryIterator = industryList.iterator(); industryIterator.hasNext(); ) {
				BformatAttrIndustry industry = industryIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BformatAttrIndustry:" + industry.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BformatAttrIndustry");
					migrationObject.setObjectName(industry.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(industry.getFormatAttrIndustryId());
				industryObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BformatAttrIndustry", industryObjectList);	

			// Get the code set types
	   		ArrayList<BmigrationObj> codeSetTypeObjectList = new ArrayList<BmigrationObj>();
			// getCodeSetTypeList is called here with 0, below with 3 for "TaxonomyType" and with 1
			// for "HierarchyType"; each result goes under its own type string, so saved keys for
			// these three groups never collide even though they share the BcodeSetType class.
			List<BcodeSetType> codeSetTypeList = ProfileFacade.getInstance().getCodeSetTypeList(0, bsession);
			for (Iterator<BcodeSetType> codeSetTypeIterator = codeSetTypeList.iterator(); codeSetTypeIterator.hasNext(); ) {
				BcodeSetType codeSetType = codeSetTypeIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BcodeSetType:" + codeSetType.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BcodeSetType");
					migrationObject.setObjectName(codeSetType.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(codeSetType.getCodeSetTypeId());
				codeSetTypeObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BcodeSetType", codeSetTypeObjectList);
			
			// Get the code sets
	   		ArrayList<BmigrationObj> codeSetObjectList = new ArrayList<BmigrationObj>();
			// getCodeSetList follows the same numeric argument as the matching type call (0, then
			// 3 for "Taxonomy", then 1 for "Hierarchy"), and each list keeps its own key prefix.
			List<BcodeSet> codeSetList = ProfileFacade.getInstance().getCodeSetList(0, bsession);
			for (Iterator<BcodeSet> codeSetIterator = codeSetList.iterator(); codeSetIterator.hasNext(); ) {
				BcodeSet codeSet = codeSetIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BcodeSet:" + codeSet.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BcodeSet");
					migrationObject.setObjectName(codeSet.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(codeSet.getCodeSetId());
				codeSetObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BcodeSet", codeSetObjectList);
			
			// Get the taxonomy types
	   		ArrayList<BmigrationObj> taxonomyTypeObjectList = new ArrayList<BmigrationObj>();
			// Entries here are typed "TaxonomyType", not "BcodeSetType", so a saved entry must
			// have been stored under that type string to be reused.
			List<BcodeSetType> taxonomyTypeList = ProfileFacade.getInstance().getCodeSetTypeList(3, bsession);
			for (Iterator<BcodeSetType> taxonomyTypeIterator = taxonomyTypeList.iterator(); taxonomyTypeIterator.hasNext(); ) {
				BcodeSetType taxonomyType = taxonomyTypeIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("TaxonomyType:" + taxonomyType.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("TaxonomyType");
					migrationObject.setObjectName(taxonomyType.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(taxonomyType.getCodeSetTypeId());
				taxonomyTypeObjectList.add(migrationObject);
			}
			migrationObjectMap.put("TaxonomyType", taxonomyTypeObjectList);
			
			// Get the taxonomies
	   		ArrayList<BmigrationObj> taxonomyObjectList = new ArrayList<BmigrationObj>();
			// Taxonomies are BcodeSet records but are stored and looked up under "Taxonomy".
			List<BcodeSet> taxonomyList = ProfileFacade.getInstance().getCodeSetList(3, bsession);
			for (Iterator<BcodeSet> taxonomyIterator = taxonomyList.iterator(); taxonomyIterator.hasNext(); ) {
				BcodeSet taxonomy = taxonomyIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("Taxonomy:" + taxonomy.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("Taxonomy");
					migrationObject.setObjectName(taxonomy.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(taxonomy.getCodeSetId());
				taxonomyObjectList.add(migrationObject);
			}
			migrationObjectMap.put("Taxonomy", taxonomyObjectList);
			
			// Get the hierarchy types
	   		ArrayList<BmigrationObj> hierarchyTypeObjectList = new ArrayList<BmigrationObj>();
			// Hierarchy types use the same BcodeSetType id getter as code set types; only the type
			// string and the argument differ.
			List<BcodeSetType> hierarchyTypeList = ProfileFacade.getInstance().getCodeSetTypeList(1, bsession);
			for (Iterator<BcodeSetType> hierarchyTypeIterator = hierarchyTypeList.iterator(); hierarchyTypeIterator.hasNext(); ) {
				BcodeSetType hierarchyType = hierarchyTypeIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("HierarchyType:" + hierarchyType.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("HierarchyType");
					migrationObject.setObjectName(hierarchyType.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(hierarchyType.getCodeSetTypeId());
				hierarchyTypeObjectList.add(migrationObject);
			}
			migrationObjectMap.put("HierarchyType", hierarchyTypeObjectList);
			
			// Get the hierarchies
	   		ArrayList<BmigrationObj> hierarchyObjectList = new ArrayList<BmigrationObj>();
			// Hierarchies use the "Hierarchy" prefix and the BcodeSet id getter.
			List<BcodeSet> hierarchyList = ProfileFacade.getInstance().getCodeSetList(1, bsession);
			for (Iterator<BcodeSet> hierarchyIterator = hierarchyList.iterator(); hierarchyIterator.hasNext(); ) {
				BcodeSet hierarchy = hierarchyIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("Hierarchy:" + hierarchy.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("Hierarchy");
					migrationObject.setObjectName(hierarchy.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(hierarchy.getCodeSetId());
				hierarchyObjectList.add(migrationObject);
			}
			migrationObjectMap.put("Hierarchy", hierarchyObjectList);
			

			// Transmission options
	   		ArrayList<BmigrationObj> transmissionOptionObjectList = new ArrayList<BmigrationObj>();
			// Transmission options come from TransmissionOptionFacade and are keyed by name.
			List<BtransmissionOption> transmissionOptionList = TransmissionOptionFacade.getInstance().getTransmissionOptionList(bsession);
			for (Iterator<BtransmissionOption> transmissionOptionIterator = transmissionOptionList.iterator(); transmissionOptionIterator.hasNext(); ) {
				BtransmissionOption transmissionOption = transmissionOptionIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BtransmissionOption:" + transmissionOption.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BtransmissionOption");
					migrationObject.setObjectName(transmissionOption.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(transmissionOption.getTransmissionOptionId());
				transmissionOptionObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BtransmissionOption", transmissionOptionObjectList);
		
			// Get Attribute Security Filters
			ArrayList<BmigrationObj> attrSecurityFilterObjectList = new ArrayList<BmigrationObj>();
			// The attribute security filter list is requested with the argument 1; the filters are
			// keyed by their name.
			List<BattrSecurityFilter> attrSecurityFilterList = SecurityFacade.getInstance().getAttrSecurityFilterList(1, bsession);
			for (Iterator<BattrSecurityFilter> attrSecurityFilterIterator = attrSecurityFilterList.iterator(); attrSecurityFilterIterator.hasNext(); ) {
				BattrSecurityFilter attrSecurityFilter = attrSecurityFilterIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BattrSecurityFilter:" + attrSecurityFilter.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BattrSecurityFilter");
					migrationObject.setObjectName(attrSecurityFilter.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(attrSecurityFilter.getAttrSecurityFilterId());
				attrSecurityFilterObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BattrSecurityFilter", attrSecurityFilterObjectList);
			
			// Get Item Security Filters
			ArrayList<BmigrationObj> itemSecurityFilterObjectList = new ArrayList<BmigrationObj>();
			// Item security filters are requested without an extra argument and keyed
			// "BitemSecurityFilter:" plus the filter name.
			List<BitemSecurityFilter> itemSecurityFilterList = SecurityFacade.getInstance().getItemSecurityFilterList(bsession);
			for (Iterator<BitemSecurityFilter> itemSecurityFilterIterator = itemSecurityFilterList.iterator(); itemSecurityFilterIterator.hasNext(); ) {
				BitemSecurityFilter itemSecurityFilter = itemSecurityFilterIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BitemSecurityFilter:" + itemSecurityFilter.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BitemSecurityFilter");
					migrationObject.setObjectName(itemSecurityFilter.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(itemSecurityFilter.getItemSecurityFilterId());
				itemSecurityFilterObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BitemSecurityFilter", itemSecurityFilterObjectList);
					
			// Get File Definitions
			ArrayList<BmigrationObj> fileDefObjectList = new ArrayList<BmigrationObj>();
			// File definitions are read through DsnFacade, the same facade as the DSNs.
			List<BfileDefinition> fileDefList = DsnFacade.getInstance().getFileDefinitionList(bsession);
			for (Iterator<BfileDefinition> fileDefIterator = fileDefList.iterator(); fileDefIterator.hasNext(); ) {
				BfileDefinition fileDef = fileDefIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BfileDefinition:" + fileDef.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BfileDefinition");
					migrationObject.setObjectName(fileDef.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(fileDef.getFileDefinitionId());
				fileDefObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BfileDefinition", fileDefObjectList);
			
			// Get Repository Groups
			ArrayList<BmigrationObj> repGroupObjectList = new ArrayList<BmigrationObj>();
			// Repository groups come from RepositoryFacade and are keyed by group name.
			List<BrepositoryGroup> repGroupList = RepositoryFacade.getInstance().getRepositoryGroupList(bsession);
			for (Iterator<BrepositoryGroup> repGroupIterator = repGroupList.iterator(); repGroupIterator.hasNext(); ) {
				BrepositoryGroup repGroup = repGroupIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BrepositoryGroup:" + repGroup.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BrepositoryGroup");
					migrationObject.setObjectName(repGroup.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(repGroup.getRepositoryGroupId());
				repGroupObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BrepositoryGroup", repGroupObjectList);
			
			// Get Master Repositories
			ArrayList<BmigrationObj> masterObjectList = new ArrayList<BmigrationObj>();
			// Master repositories are also read through RepositoryFacade, under the
			// "BmasterRepository" prefix.
			List<BmasterRepository> masterList = RepositoryFacade.getInstance().getMasterRepositoryList(bsession);
			for (Iterator<BmasterRepository> masterIterator = masterList.iterator(); masterIterator.hasNext(); ) {
				BmasterRepository master = masterIterator.next();	    		     		
				BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BmasterRepository:" + master.getName()));
				if (migrationObject == null) {
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BmasterRepository");
					migrationObject.setObjectName(master.getName());
					migrationObject.setIncludeFlag(new Long(0));
				}
				migrationObject.setObjectId(master.getMasterRepositoryId());
				masterObjectList.add(migrationObject);
			}
			migrationObjectMap.put("BmasterRepository", masterObjectList);
			
			// Get Import Configs
			ArrayList<BmigrationObj> importConfigObjectList = new ArrayList<BmigrationObj>();
			// Unlike the earlier lists, this one is null-checked; when it is null, the
			// "BimportConfig" key is left out of the result instead of mapping to an empty list.
			List<BimportConfig> icList = ImportConfigFacade.getInstance().getImportConfigList(bsession);
			if (icList !=null){
				for(Iterator<BimportConfig> icIterator = icList.iterator(); icIterator.hasNext(); ){
					BimportConfig ic = icIterator.next();
					BmigrationObj migrationObject = currentBmigrationObjMap.get(new String("BimportConfig:" + ic.getName()));
					if (migrationObject == null) {
						migrationObject = new BmigrationObj();
						migrationObject.setObjectType("BimportConfig");
						migrationObject.setObjectName(ic.getName());
						migrationObject.setIncludeFlag(new Long(0));
					}
					migrationObject.setObjectId(ic.getImportConfigId());
					importConfigObjectList.add(migrationObject) ;
				}
				migrationObjectMap.put("BimportConfig",importConfigObjectList);
			}
			
			//Add the Server properties 
			List<String> propTypeList =new ArrayList<String>();
			propTypeList.add("ServerProperties");
			propTypeList.add("SharedConfiguration");
			propTypeList.add("JobTypeProperties");

			List<BserverProperty> serverPropertyList = AdminFacade.getInstance().getServerPropertyListByTypes(propTypeList,bsession);
			if (serverPropertyList !=null){
				// Starts empty so the first property always differs from it and opens a header
				// entry, unless its type is also the empty string.
				String propertyType="";
				ArrayList<BmigrationObj> migrationObjList =  new ArrayList<BmigrationObj>();
				BmigrationObj migrationObject = null;
				// Header ids count down from 0 (0, -1, -2, ...), giving each header its own id
				// separate from the ids of the property rows.
				Long typeIndex = 0L;
				// Emits a header entry whenever the property type changes, then one entry per
				// property. Example: [ServerProperties/a id 10, ServerProperties/b id 11,
				// SharedConfiguration/c id 20] gives header "ServerProperties" id 0, a 10, b 11,
				// header "SharedConfiguration" id -1, c 20. If the types arrive interleaved, a new
				// header is emitted at each change.
				for(BserverProperty serverPropObj : serverPropertyList){
					if (!propertyType.equals(serverPropObj.getPropertyType())){
						propertyType = serverPropObj.getPropertyType();
						migrationObject = new BmigrationObj();
						migrationObject.setObjectType("BserverProperty");
						migrationObject.setObjectName(propertyType);
						migrationObject.setIncludeFlag(0L);
						// Headers are marked with disabled flag 1 and property rows with 0, which
						// is how the two kinds of entry can be told apart in the single
						// "BserverProperty" list.
						migrationObject.setDisabledFlag(1L);
						migrationObject.setObjectId(typeIndex);
						migrationObjList.add(migrationObject);
						typeIndex--;
					}
					migrationObject = new BmigrationObj();
					migrationObject.setObjectType("BserverProperty");
					// Property rows are named by their key, not by their type, so the same key
					// under two types appears twice with different ids.
					migrationObject.setObjectName(serverPropObj.getPropertyKey());
					migrationObject.setIncludeFlag(0L);
					migrationObject.setDisabledFlag(0L);
					migrationObject.setObjectId(serverPropObj.getServerPropertyId());
					migrationObjList.add(migrationObject);
				}
				migrationObjectMap.put("BserverProperty",migrationObjList);
			}
   		} 
    	catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.getMigrationOutHashMap", vargs, e,
					bsession);							
    	}
		finally 
		{
			// Closing runs on success and on failure; if closeIfLocal throws, a new
			// CatalogException is thrown from finally, and under Java rules it replaces any
			// exception already leaving the try or catch.
			try 
			{
				if (chSession != null) 
				{
					chSession.closeIfLocal();
				}
			} 
			catch (Exception e) 
			{
		    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException(AUDIT_COMPONENT,
						"migration.facade.error.getMigrationOutHashMap", vargs, e,
						bsession);							
			}
		}
   		
    	// Reached only on the success path, after the session has been released.
    	getLogger().log(Level.INFO, "Exit");
 		return migrationObjectMap;
    }

	/**
	 * Builds the import selection map for a migration file: every known type key first gets an
	 * empty list, then each detail entry read for msfName and zipName is added to the list of its
	 * type, unchanged and in the order returned. Compared with export, it also has "BformatAttr",
	 * "Brule" and "BlinkRelationship" keys, does not consult any live objects, and keeps keys with
	 * empty lists for types the file does not contain.
	 */
	@SuppressWarnings({ "null" })
	public HashMap<String, ArrayList<BmigrationObj>> getMigrationInHashMap(String zipName, String msfName, Bsession bsession)throws Exception 
    {
   		// Unlike the export map, this one always holds all type keys, each mapping to a list that
   		// may stay empty.
   		HashMap<String, ArrayList<BmigrationObj>> migrationObjectMap = new HashMap<String, ArrayList<BmigrationObj>>();
    	
		// Declared outside the try so the finally block can release it; nothing in this method
		// queries through the session itself.
		CustomHibernateSession chSession = null;
   		try 
   		{
   			// Get the session
   			chSession = new CustomHibernateSession(
					factory);
   			chSession.getSession();
   			
	   		// Get the users
	   		ArrayList<BmigrationObj> userObjectList = new ArrayList<BmigrationObj>();
			// The list is put into the map before it is filled; the map holds the same reference,
			// so entries added in the sorting loop below appear in the returned map without
			// another put.
			migrationObjectMap.put("Buser", userObjectList);
		
	   		// Get the groups
	   		ArrayList<BmigrationObj> groupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("Bgroup", groupObjectList);
					
	   		// Get the Dsns
	   		ArrayList<BmigrationObj> dsnObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BrmtDsn", dsnObjectList);		

	   		// Get the Trading Partners
	   		ArrayList<BmigrationObj> tradingPartnerObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BtradingPartner", tradingPartnerObjectList);					

	   		// Get the Profiles
        	ArrayList<BmigrationObj> profileObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("Bprofile", profileObjectList);											

        	// Profile attributes and rules get lists only in the import map; the export side never
        	// produces entries of these two types.
        	ArrayList<BmigrationObj> profileAttrList = new ArrayList<BmigrationObj>();
	    	migrationObjectMap.put("BformatAttr", profileAttrList);		

	    	// Rules are stored under the "Brule" key and filled by the matching branch of the
	    	// sorting loop.
	    	ArrayList<BmigrationObj> profileRuleList = new ArrayList<BmigrationObj>();
	    	migrationObjectMap.put("Brule", profileRuleList);		
			
	   		// Get the Assoc Groups
	   		ArrayList<BmigrationObj> assocGroupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BassocGroup", assocGroupObjectList);		

	   		// Get the tabs
	   		ArrayList<BmigrationObj> attrTabObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BattrTab", attrTabObjectList);	
			
	   		// Get the pub contexts
	   		ArrayList<BmigrationObj> pubContextObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BpubContext", pubContextObjectList);	

	   		// Get the pub context groups
	   		ArrayList<BmigrationObj> pubContextGroupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BpubContextGroup", pubContextGroupObjectList);		
		
	   		// Get the style maps
	   		ArrayList<BmigrationObj> styleMapObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BstyleMap", styleMapObjectList);		
		
	   		// Get the style map groups
	   		ArrayList<BmigrationObj> styleMapGroupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BstyleMapGroup", styleMapGroupObjectList);	
		
	   		// Get the attr groups
	   		ArrayList<BmigrationObj> attrGroupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BattrGroup", attrGroupObjectList);	

	   		// Get the industries
	   		ArrayList<BmigrationObj> industryObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BformatAttrIndustry", industryObjectList);	

			// Get the code set types
	   		ArrayList<BmigrationObj> codeSetTypeObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BcodeSetType", codeSetTypeObjectList);
			
			// Get the code sets
	   		ArrayList<BmigrationObj> codeSetObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BcodeSet", codeSetObjectList);
			
			// Get the taxonomy types
	   		ArrayList<BmigrationObj> taxonomyTypeObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("TaxonomyType", taxonomyTypeObjectList);
			
			// Get the taxonomies
	   		ArrayList<BmigrationObj> taxonomyObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("Taxonomy", taxonomyObjectList);
			
			// Get the hierarchy types
	   		ArrayList<BmigrationObj> hierarchyTypeObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("HierarchyType", hierarchyTypeObjectList);
			
			// Get the hierarchies
	   		ArrayList<BmigrationObj> hierarchyObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("Hierarchy", hierarchyObjectList);
			

			// Transmission options
	   		ArrayList<BmigrationObj> transmissionOptionObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BtransmissionOption", transmissionOptionObjectList);
		
			// Get Attribute Security Filters
			ArrayList<BmigrationObj> attrSecurityFilterObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BattrSecurityFilter", attrSecurityFilterObjectList);
			
			// Get Item Security Filters
			ArrayList<BmigrationObj> itemSecurityFilterObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BitemSecurityFilter", itemSecurityFilterObjectList);
					
			// Get File Definitions
			ArrayList<BmigrationObj> fileDefObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BfileDefinition", fileDefObjectList);
			
			// Get Repository Groups
			ArrayList<BmigrationObj> repGroupObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BrepositoryGroup", repGroupObjectList);
			
			// Get Master Repositories
			ArrayList<BmigrationObj> masterObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BmasterRepository", masterObjectList);

			// Get Link Relationships
			ArrayList<BmigrationObj> linkRelationshipList = new ArrayList<BmigrationObj>();
			// Link relationships also appear only on the import side.
			migrationObjectMap.put("BlinkRelationship", linkRelationshipList);
			
			// Get Home Configs
			ArrayList<BmigrationObj> homeConfigObjectList = new ArrayList<BmigrationObj>();
			// Home configs, import configs and server properties are placed after the link
			// relationships here, though the map order does not follow insertion order because the
			// result is a HashMap.
			migrationObjectMap.put("BhomeConfig", homeConfigObjectList);


			// Get Import Configs
			ArrayList<BmigrationObj> importConfigObjectList = new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BimportConfig", importConfigObjectList);	
			
			//Add the Server properties 
			ArrayList<BmigrationObj> importServerPropertyList =  new ArrayList<BmigrationObj>();
			migrationObjectMap.put("BserverProperty", importServerPropertyList);
			
			// Sort the migration details of the file into the lists by object type
			List<BmigrationObj> currentBmigrationObjList = new ArrayList<BmigrationObj>(); 
	   		// Both names are passed to the server bean; getMigrationDetailList returns an empty
	   		// list rather than null when the server has nothing, so the null check below is
	   		// defensive.
	   		currentBmigrationObjList = getMigrationDetailList(msfName, zipName, bsession);
			if (currentBmigrationObjList !=null){
				for (Iterator<BmigrationObj> currentBmigrationObjIterator = currentBmigrationObjList.iterator(); currentBmigrationObjIterator.hasNext(); ) 
				{
	   				BmigrationObj currentBmigrationObj = currentBmigrationObjIterator.next();
	   				// Compares the type string exactly and case-sensitively; an entry with a null
	   				// type throws here and the whole call fails as a CatalogException, while an
	   				// entry whose type matches no branch is dropped from the result.
	   				if(currentBmigrationObj.getObjectType().equals("Buser")){
	   					userObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("Bgroup")){
	   					groupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BrmtDsn")){
	   					dsnObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BtradingPartner")){
	   					tradingPartnerObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("Bprofile")){
	   					profileObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BformatAttr")){
	   					profileAttrList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("Brule")){
	   					profileRuleList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BassocGroup")){
	   					assocGroupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BattrTab")){
	   					attrTabObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BpubContext")){
	    	    		pubContextObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BpubContextGroup")){
		    	    	pubContextGroupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BstyleMap")){
		    	    	styleMapObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BstyleMapGroup")){
		    	    	styleMapGroupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BhomeConfig")){
		    	    		homeConfigObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BimportConfig")){
		    	    		importConfigObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BattrGroup")){
	   					attrGroupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BformatAttrIndustry")){
	   					industryObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BcodeSetType")){
	   					codeSetTypeObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BcodeSet")){
	   					codeSetObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("TaxonomyType")){
		    	    	taxonomyTypeObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("Taxonomy")){
		    	    	taxonomyObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("HierarchyType")){
		    	    	hierarchyTypeObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("Hierarchy")){
	   					hierarchyObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BtransmissionOption")){
		    	    	transmissionOptionObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BattrSecurityFilter")){
		    	    	attrSecurityFilterObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BitemSecurityFilter")){
		    	    	itemSecurityFilterObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BfileDefinition")){
		    	    	fileDefObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BmasterRepository")){
		    	    	masterObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BlinkRelationship")){
		    	    	linkRelationshipList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BrepositoryGroup")){
		    	    	repGroupObjectList.add(currentBmigrationObj);
	   				}
	   				else if(currentBmigrationObj.getObjectType().equals("BserverProperty")){
	   					// Server property entries, headers and rows alike, are added as read;
	   					// their disabled and include flags come from the file and are not
	   					// recomputed here.
	   					importServerPropertyList.add(currentBmigrationObj);
	   				}
	   			}
			}
   		} 
  
    	catch(Exception e) {
			// Any failure, including one from the remote detail lookup, is logged and rethrown
			// under the key "migration.facade.error.getMigrationInHashMap" with no message
			// arguments.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.getMigrationInHashMap", vargs, e,
					bsession);							
    	}
		finally 
		{
			// Releases the session on every path; an exception while closing becomes a new
			// CatalogException that replaces any one already in flight.
			try 
			{
				if (chSession != null) 
				{
					chSession.closeIfLocal();
				}
			} 
			catch (Exception e) 
			{
		    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException(AUDIT_COMPONENT,
						"migration.facade.error.getMigrationInHashMap", vargs, e,bsession);
			}
		}
   		
    	// Logged only after a successful build and session release.
    	getLogger().log(Level.INFO, "Exit");
 		return migrationObjectMap;
    }
	
	/**
	 * Fetches the saved migration details from the remote ServerSSB bean; export calls it with a
	 * zipName of null, import with both names. It copies the result into a new ArrayList, which is
	 * empty when the bean returns null or nothing, so callers never receive null from this method.
	 * No Hibernate session is used.
	 */
	public ArrayList<BmigrationObj> getMigrationDetailList(String msfName, String zipName, Bsession bsession)throws CatalogException {
		
		ArrayList<BmigrationObj> list = new ArrayList<BmigrationObj>(); 
		try {
			// The bean is looked up by this EJB name on every call; the same name is used by both
			// file listing methods below.
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote"); 
			List<BmigrationObj> resultList = remote.getMigrationDetailList(msfName, zipName);
			// Copying into a fresh list means the caller's list is not the one returned by the
			// remote call.
			if (resultList != null && resultList.size() > 0) {
				list.addAll(resultList);
			}
			return list; 
		} catch (Exception e) {
			// A lookup or remote failure is logged and wrapped with the key
			// "migration.facade.error.getMigrationDetailList".
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.getMigrationDetailList", vargs, e,
					bsession);
		}  	  
    }
	/**
	 * Migration import - get list of files on the server
	 */
	public ArrayList<String> listMigrationFilesOnServer(Bsession bsession)throws CatalogException {
		
		// Unlike getMigrationDetailList, this stays null when the server reports no files, so
		// callers must treat null as an empty listing.
		ArrayList<String> list = null;
		try {
			// Each call resolves the remote bean again through ServiceLocator; nothing is cached
			// in this facade.
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote"); 
			List<String> resultList = remote.listMigrationFiles();
			// A list is allocated only for a non-empty result; an empty or null result leaves the
			// return value null.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
			return list;
		} catch (Exception e) {
			// Errors from the lookup or from listMigrationFiles are wrapped with the key
			// "migration.facade.error.listMigrationFilesOnServer".
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.listMigrationFilesOnServer", vargs, e,
					bsession);
		}  	  

	}
	
	public ArrayList<String> listMigrationSpecificationFilesOnServer(Bsession bsession)throws CatalogException {
		
		// Same contract as listMigrationFilesOnServer: null when the server reports no
		// specification files, otherwise a new list holding the names in the server's order.
		ArrayList<String> list = null;
		try {
			// Resolved through the same EJB name as the other remote calls in this class.
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote"); 
			List<String> resultList = remote.listMigrationSpecificationFiles();
			// An empty list from the server is turned into null here, not into an empty list.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
			return list;
		} catch (Exception e) {
			// The message key for this method is "migration.facade.error.listMsfOnServer", which
			// is shorter than the method name.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.listMsfOnServer", vargs, e,
					bsession);
		}  	  
	}
	
	/**
	 * Get the migration objects for the given job
	 */
	public List<BmigrationObj> getMigrationObjListForJob(Long jobId, Bsession bsession)throws CatalogException 
	{
		// Returns every BmigrationObj whose job id equals jobId, with no sorting; the initial
		// empty list is replaced by whatever executeQuery returns, so an empty result depends on
		// that helper.
		List<BmigrationObj> migrationObjList = new ArrayList<BmigrationObj>();
		
		// Kept outside the try so the finally block can release the session even when the query
		// fails.
		CustomHibernateSession chSession = null;
		try 
		{
			// Get session
			chSession = new CustomHibernateSession(factory);
			// This Session, unlike in the two map builders, is passed to DataAccessHelper and used
			// for the query.
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			
			// Formulate a query
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			// Filters on the property path "bjob.jobId", i.e. the id of the associated job,
			// compared for equality with the given Long.
			SearchCriteria mySearchCriteria = new SearchCriteria("bjob.jobId", "=", jobId);	
			searchCriteria.add(mySearchCriteria);
			// An empty sort list leaves the row order to the query helper and the database.
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			migrationObjList = DataAccessHelper.executeQuery(bsession, session, new BmigrationObj(), searchCriteria, sortCriteria);
		} 
		catch (Exception e) 
		{
			// The job id is passed as the message argument, so the error text can name the job
			// that failed.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { jobId };
			throw new CatalogException(AUDIT_COMPONENT,
					"migration.facade.error.getMigrationObjListForJob", vargs, e,
					bsession);
		} 
		finally 
		{
			// Any error while closing the session is wrapped like the query error and replaces it
			// if both happen.
			try 
			{
				if (chSession != null) 
				{
					chSession.closeIfLocal();
				}
			} 
			catch (Exception e) 
			{
		    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { jobId };
				throw new CatalogException(AUDIT_COMPONENT,
						"migration.facade.error.getMigrationObjListForJob", vargs, e,
						bsession);
			}
		}		
		getLogger().log(Level.INFO, "Exit");
		return migrationObjList;
	}
	
	/**
	 * Get the migration History
	 */
	public BjobHistory getMigrationHistory(Long jobId, Bsession bsession)throws CatalogException 
	{
		// Stays null unless exactly one history row is found for the job.
		BjobHistory mh = null;
		
		CustomHibernateSession chSession = null;
		try 
		{
			// Get session
			chSession = new CustomHibernateSession(factory);
			// The session is obtained before the entry log so that a failure to get it is reported
			// through the catch block, not logged as entered.
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			
			// Formulate a query
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			// Same job filter as getMigrationObjListForJob, applied to BjobHistory rows instead.
			SearchCriteria searchCriteria = new SearchCriteria("bjob.jobId", "=", jobId);	
			searchCriteriaList.add(searchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			List<BjobHistory> mhList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(), searchCriteriaList, sortCriteriaList);
			// Only a single match is accepted: 0 rows or 2 rows for the same job both leave mh
			// null, so callers cannot tell "no history" from "several histories" by the return
			// value.
			if (mhList.size() == 1) {
				mh = mhList.get(0);
			}
		} 
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { jobId };
			// This method reports under the "jobs.facade" message key while still using this
			// class's audit component.
			throw new CatalogException(AUDIT_COMPONENT,
					"jobs.facade.error.getMigrationHistory", vargs, e,
					bsession);
		} 
		finally 
		{
			// Session release mirrors the other methods: close only if created, and wrap a close
			// failure with the same key and job id.
			try 
			{
				if (chSession != null) 
				{
					chSession.closeIfLocal();
				}
			} 
			catch (Exception e) 
			{
		    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { jobId };
				throw new CatalogException(AUDIT_COMPONENT,
						"jobs.facade.error.getMigrationHistory", vargs, e,
						bsession);
			}
		}		
		// The history, or null, is returned only after the session has been released.
		getLogger().log(Level.INFO, "Exit");
		return mh;
	}

}
