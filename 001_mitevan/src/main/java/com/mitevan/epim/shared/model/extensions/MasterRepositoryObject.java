/*
 * Holds one master repository record together with its lookup data, and answers attribute, rule,
 * view and event-handler queries for that repository. The constructor picks the event-handler
 * settings, either from trigger entries in the repository's JSON properties or from the
 * environment manager. The attribute list is held as given, and setRepositoryFmtAttrMappingList
 * also builds the lookups that the plain getters return, so they are empty until that setter runs.
 * A small Caffeine cache keeps one item-security string per session. getSize adds up a rough byte
 * estimate of the record and the related objects it has loaded.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.EventhandlerProfileAMQP;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.collection.internal.PersistentSet;

public class MasterRepositoryObject {
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance(); 
	/**
	 * All instances share this one logger; the constructor uses it to trace the trigger JSON and
	 * how the handler profile was chosen.
	 */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	private BmasterRepository       bmasterRepository         = null;
	private Bview                   bview                     = null;
	/**
	 * These lists start empty, not null, so callers can iterate them before any setter runs; a
	 * setter can still replace them with null.
	 */
	private List<BpltRmtTable>      bpltRmtTableList          = new ArrayList<BpltRmtTable>();
	private List<BviewColumn>       bviewColumnList           = new ArrayList<BviewColumn>();
	private List<BsyncOptionAttr>   bsyncOptionAttrList       = new ArrayList<BsyncOptionAttr>();
	private List<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
	private List<BruleMapping>      bruleMappingList          = new ArrayList<BruleMapping>();
	private List<Bview>             bviewList                 = new ArrayList<Bview>();
	private BformatAttr             sequenceFmtAttr           = null;
	private BformatAttr             ownerFmtAttr              = null;
	/**
	 * Filled by setRepositoryFmtAttrMappingList with every attribute whose dynamic association has
	 * an id; it is added to and never cleared there.
	 */
	private Set<BformatAttr>        dynCtrlFmtAttrSet         = new HashSet<BformatAttr>();
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean                 useSnapshotKeyValueColumn = false;

	/**
	 * Both primary-key maps stay null until their setters run, and each setter copies the argument
	 * into a new OrderedHashMap instead of keeping the caller's map.
	 */
	private OrderedHashMap<Long,String>   pkNameMap = null;
	private OrderedHashMap<Long,BformatAttr>   pkFormatAttrMap = null;
	/**
	 * Keyed by format attribute id; setRepositoryFmtAttrMappingList adds to it for a non-null list
	 * and replaces it with an empty map only for a null list.
	 */
	private HashMap<Long,BrepositoryFmtAttrMapping> brepositoryFmtAttrMappingHash = new HashMap<Long,BrepositoryFmtAttrMapping>();
	private HashMap<Long,BrepositoryFmtAttrMapping> snapshotFmtAttrMappingMap = null; //For generic Snapshot Table
	/**
	 * Holds "F_" followed by each mapped format attribute id, for example "F_1042" for id 1042.
	 */
	private HashSet<String>         FmtAttrFnameSet = new HashSet<String>();
	/**
	 * Both maps are rebuilt empty each time setRepositoryFmtAttrMappingList runs, so they reflect
	 * only the latest list. Keys are format attribute ids as strings.
	 */
	private HashMap<String, String> multiLangSupportAttrIdToNameMap = new HashMap<String, String>();
	private HashMap<String, Brule>  customRuleAttrIdToRuleExtMap    = new HashMap<String, Brule>(); //custom rules that are non-formula (e.g. VTLs)
	private HashMap<String,String>       attrDefaultMap             = new HashMap<String,String>(); // <fmtAttrId ,default> 
	private List<Long>                   postgresCaseInsensitiveIndexAttrList = new ArrayList<Long>();
	/**
	 * Stays null until setDefaultOverrideMap runs; unlike the other maps it has no empty default.
	 */
	private HashMap<String,CustomFormatAttrValue> defaultOverrideMap              =null;
	// CUSTOM HANDLER PROFILE 
	private EventHandlerProfile          eventHandlerProfile        = null; 
	
	
	/**
	 * Set by the constructor only when the environment manager returns a profile named "amqp",
	 * compared without regard to case.
	 */
	private EventhandlerProfileAMQP      eventhandlerProfileAMQP    = null;
	private EnvironmentManager           envMgr                     = EnvironmentManager.getInstance();
	/**
	 * These three fields have package access and are also reachable through getters and setters;
	 * the two maps start empty.
	 */
	boolean needToCheckOwnerEdit;
	HashMap<String, Long> userGroupNameToIdMap;
	OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap;
	//cache of the item security string per session id
	Cache<Long, String> itemSecurityRepoStr;
	
	/**
	 * The cache allows at most 50 sessions. The AMQP profile is looked up first, then the trigger
	 * profile comes from the JSON properties or from the environment manager.
	 */
	public MasterRepositoryObject(BmasterRepository bmasterRepository) {
		this.needToCheckOwnerEdit = false;
		this.userGroupNameToIdMap = new HashMap<String, Long>();
		this.ownerFmtAttrCodeSetMap = new OrderedHashMap<String, BcodeSetDetail>();
		// With maximumSize(50), Caffeine evicts entries once more than 50 sessions are cached, so
		// a later getItemSecurityRepoStr can return null for a value that was put earlier.
		this.itemSecurityRepoStr = Caffeine.newBuilder().maximumSize(50).initialCapacity(10).build();
		
		this.bmasterRepository = bmasterRepository;
		
		EventhandlerProfileAMQP eventhandleAMQP = envMgr.getEventhandlerAMQPValues(bmasterRepository.getName());  			
		if(eventhandleAMQP!=null && eventhandleAMQP.getName()!=null && eventhandleAMQP.getName().equalsIgnoreCase("amqp") ){
			setEventhandlerProfileAMQP(eventhandleAMQP);
			logger.info("eventhandlerProfileAMQP From SharedConfig : "+eventhandleAMQP.toString());
		}
	
		// A null JSON property goes to the outer else and takes the environment profile. A
		// property that is non-null but blank passes this test, fails the isNotBlank test below,
		// and leaves eventHandlerProfile null.
		if(bmasterRepository!=null && bmasterRepository.getJsonProperties() != null) {
			//there might be the case where the Properties may contain Trigger json property as null.
			JsonPropertiesReader jpr = new JsonPropertiesReader();
			String triggerJSON = bmasterRepository.getJsonProperties();   //raw json string
			logger.info("The value of triggerJSON in MasterRepositoryObject() is - " + triggerJSON);
			
			if(StringUtils.isNotBlank(triggerJSON)){
				try {
					 List<TriggerSettingsConfigObj> triggerConfigObj = new ArrayList<TriggerSettingsConfigObj>();
					 // The reader fills triggerConfigObj in place; the repository id is passed
					 // along with the raw JSON.
					 jpr.readTriggerJsonProperty(triggerJSON,triggerConfigObj,bmasterRepository.getRepositoryId());
					 logger.info("The value of triggerConfigObj in MasterRepositoryObject() is - " + triggerConfigObj);
					if (triggerConfigObj != null && triggerConfigObj.size() != 0) {					
						
						// One profile object is reused for every trigger entry, so when there are
						// several entries the values of the last one win.
						EventHandlerProfile eventHandlerProfile = new EventHandlerProfile();
						for(TriggerSettingsConfigObj tco : triggerConfigObj) {
						
						eventHandlerProfile.setTriggerEnabled(tco.isTriggerEnabled());
						eventHandlerProfile.setPassInDBSessionInd(tco.isExternalDBSessionIndicator());
		    			// The handler type must be a numeric string. A value that is not numeric
		    			// throws NumberFormatException, which the catch below prints, leaving the
		    			// profile as set by earlier entries or null.
		    			eventHandlerProfile.setEventTypeCode(Long.parseLong(tco.getExternalHandlerType()));
		    			eventHandlerProfile.setEventSyncInd(String.valueOf(tco.isExternalHandlerSync()));
		    			eventHandlerProfile.setHandlerClassName(tco.getExternalHandlerClassName());
		    			eventHandlerProfile.setAllowExternalEventHandler(tco.getAllowExternalEventHandler());
		    			eventHandlerProfile.setAllowExternalEventLink(tco.getAllowExternalEventLink());
		    			eventHandlerProfile.setTargetRepository(bmasterRepository.getName());
		    			eventHandlerProfile.setName(bmasterRepository.getName());
						
		    			
		    			setEventHandlerProfile(eventHandlerProfile);
						}
					}
					else {
						//This else block means properties is present but trigger details in that properties is null
						logger.config("Else block where Promotion properties are present but Trigger properties is null");
						// When the JSON has no trigger entries, the environment profile is used
						// and its trigger is switched on, just as when there are no JSON
						// properties at all.
						setEventHandlerProfile(envMgr.getEventhandlerValues(bmasterRepository.getName()));
						if (getEventHandlerProfile() != null) getEventHandlerProfile().setTriggerEnabled(true); 
					}
				} 
				catch (Exception e) {
						// Parse failures are only printed, so construction always finishes and the
						// object is still usable without a trigger profile.
						e.printStackTrace();
					}	
			}		
		 }
			else {
				logger.config("Inside else block to get the value of Event Handler profile Values in MasterRepositoryObject()");
				setEventHandlerProfile(envMgr.getEventhandlerValues(bmasterRepository.getName()));
				if (getEventHandlerProfile() != null) getEventHandlerProfile().setTriggerEnabled(true);				
			}
	}

	public HashMap<String, CustomFormatAttrValue> getDefaultOverrideMap() {
		return defaultOverrideMap;
	}

	public void setDefaultOverrideMap(
			HashMap<String, CustomFormatAttrValue> defaultOverrideMap) {
		this.defaultOverrideMap = defaultOverrideMap;
	}

	public boolean getNeedToCheckOwnerEdit() {
		return needToCheckOwnerEdit;
	}
	
	public void setNeedToCheckOwnerEdit(boolean value) {
		this.needToCheckOwnerEdit = value;
	}
	
	public HashMap<String, Long> getUserGroupNameToIdMap() {
		return userGroupNameToIdMap;
	}
	
	public void setUserGroupNameToIdMap(HashMap<String, Long> map) {
		this.userGroupNameToIdMap = map;
	}	
	
	public OrderedHashMap<String, BcodeSetDetail> getOwnerFmtAttrCodeSetMap() {
		return ownerFmtAttrCodeSetMap;
	}

	public void setOwnerFmtAttrCodeSetMap(OrderedHashMap<String, BcodeSetDetail> map) {
		this.ownerFmtAttrCodeSetMap = map;
	}		
	
	public boolean getUseSnapshotKeyValueColumn() {
		return useSnapshotKeyValueColumn;
	}
	
	public void setUseSnapshotKeyValueColumn(boolean value) {
		this.useSnapshotKeyValueColumn = value;
	}	
	
	public String getItemSecurityRepoStr(Bsession bsession) {
		// A session without an id shares key 1 with every other id-less session, both here and in
		// setItemSecurityRepoStr.
		Long sessionId = new Long(1);
		if(bsession.getSessionId() != null){
			sessionId = bsession.getSessionId();
		}
		
		// getIfPresent never loads a value; it returns null when nothing was stored for the key or
		// the entry was evicted.
		return this.itemSecurityRepoStr.getIfPresent(sessionId);
	}
	
	public void setItemSecurityRepoStr(Bsession bsession, String value) {
		Long sessionId = new Long(1);
		if(bsession.getSessionId() != null){
			sessionId = bsession.getSessionId();
		}
		
		this.itemSecurityRepoStr.put(sessionId, value);
	}		
	
	/**
	 * Returns 0 when there is no master record. Otherwise it adds fixed overhead guesses to the
	 * measured string sizes of the record and of each related object that is non-null.
	 */
	public long getSize() {
		long retValue = 0;
		// Each timestamp field is counted as 12 bytes, so two timestamps add 24 and five add 60.
		long TIMESTAMP_SIZE = 12;
		if (bmasterRepository != null) {
			// BtransmissionOption fields and overhead. 256 bytes is rough
			// estimate
			long transOptionSize = 0;
			if (bmasterRepository.getBtransmissionOption() != null) {
				BtransmissionOption to = bmasterRepository.getBtransmissionOption();
				// The fixed part is 256 + 2*12 + 128 = 408 bytes, and each string field's size
				// comes from getStringAllocatedMemory.
				transOptionSize = 256
						+ EPIMUtility.getStringAllocatedMemory(to.getTransTypeCode())
						+ EPIMUtility.getStringAllocatedMemory(to.getName())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpServerName())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpPort())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpUsername())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpPassword())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpDirectory())
						+ EPIMUtility.getStringAllocatedMemory(to.getFtpMode())
						+ EPIMUtility.getStringAllocatedMemory(to.getLocalDirectory())
						+ EPIMUtility.getStringAllocatedMemory(to.getPropData())
						+ TIMESTAMP_SIZE * 2 + 128;
			}

			// BrepositoryGroup fields and overhead.
			long repoGroupSize = 0;
			if (bmasterRepository.getBrepositoryGroup() != null) {
				BrepositoryGroup rg = bmasterRepository.getBrepositoryGroup();
				repoGroupSize = 256
						+ EPIMUtility.getStringAllocatedMemory(rg.getName())
						+ EPIMUtility.getStringAllocatedMemory(rg.getDescription())
						+ EPIMUtility.getStringAllocatedMemory(rg.getUuid())
						+ EPIMUtility.getStringAllocatedMemory(rg.getAllLanguages())
						+ TIMESTAMP_SIZE * 2 + 128;
			}

			// BtradingPartner fields and overhead.
			long tradingPartner1Size = 0;
			if (bmasterRepository.getBtradingPartnerByOwnerTradingPartnerId() != null) {
				BtradingPartner tp = bmasterRepository.getBtradingPartnerByOwnerTradingPartnerId();
				// Each trading partner has a fixed part of 192 + 24 + 128 = 344 bytes plus its
				// strings; the owner and target partners are counted separately, even when both
				// are the same object.
				tradingPartner1Size = 192
						+ EPIMUtility.getStringAllocatedMemory(tp.getName())
						+ EPIMUtility.getStringAllocatedMemory(tp.getIdentification())
						+ EPIMUtility.getStringAllocatedMemory(tp.getAddress1())
						+ EPIMUtility.getStringAllocatedMemory(tp.getAddress2())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCity())
						+ EPIMUtility.getStringAllocatedMemory(tp.getState())
						+ EPIMUtility.getStringAllocatedMemory(tp.getPostalCode())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCountry())
						+ EPIMUtility.getStringAllocatedMemory(tp.getWorkPhone())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCellPhone())
						+ EPIMUtility.getStringAllocatedMemory(tp.getFax())
						+ EPIMUtility.getStringAllocatedMemory(tp.getEmail())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCustomerPoc())
						+ EPIMUtility.getStringAllocatedMemory(tp.getGtinPrefix())
						+ TIMESTAMP_SIZE * 2 + 128;
			}

			// BtradingPartner fields and overhead.
			long tradingPartner2Size = 0;
			if (bmasterRepository.getBtradingPartnerByTargetTradingPartnerId() != null) {
				BtradingPartner tp = bmasterRepository.getBtradingPartnerByTargetTradingPartnerId();
				tradingPartner2Size = 192
						+ EPIMUtility.getStringAllocatedMemory(tp.getName())
						+ EPIMUtility.getStringAllocatedMemory(tp.getIdentification())
						+ EPIMUtility.getStringAllocatedMemory(tp.getAddress1())
						+ EPIMUtility.getStringAllocatedMemory(tp.getAddress2())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCity())
						+ EPIMUtility.getStringAllocatedMemory(tp.getState())
						+ EPIMUtility.getStringAllocatedMemory(tp.getPostalCode())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCountry())
						+ EPIMUtility.getStringAllocatedMemory(tp.getWorkPhone())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCellPhone())
						+ EPIMUtility.getStringAllocatedMemory(tp.getFax())
						+ EPIMUtility.getStringAllocatedMemory(tp.getEmail())
						+ EPIMUtility.getStringAllocatedMemory(tp.getCustomerPoc())
						+ EPIMUtility.getStringAllocatedMemory(tp.getGtinPrefix())
						+ TIMESTAMP_SIZE * 2 + 128;
			}

			// BformatAttr fields and overhead.
			long fmtAttrSize = 0;
			if (bmasterRepository.getBformatAttr() != null) {
				BformatAttr fa = bmasterRepository.getBformatAttr();
				// Sizing of format attributes and profiles is left to EPIMUtility, and the result
				// is added unchanged.
				fmtAttrSize = EPIMUtility.getFormatAttrAllocatedMemory(fa);
			}

			// Bprofile
			long profileSize = 0;
			if (bmasterRepository.getBprofile() != null) {
				profileSize = EPIMUtility.getProfileAllocatedMemory(bmasterRepository.getBprofile());						
			}

			// BrepositoryFmtAttrMapping fields and overhead. 192 byte is rough estimate.
			// Only counted when the lazy collection is already loaded.
			long rfamSize = 0;
			if (bmasterRepository.getBrepositoryFmtAttrMappings() != null) {
				// Only a Hibernate PersistentSet that is already initialized is walked. Iterating
				// an unloaded lazy set would make Hibernate fetch it, and collection types other
				// than PersistentSet add nothing here.
				if (bmasterRepository.getBrepositoryFmtAttrMappings() instanceof PersistentSet) {
					PersistentSet set = (PersistentSet) bmasterRepository.getBrepositoryFmtAttrMappings();
					if (set.wasInitialized()) {
						for (Iterator<BrepositoryFmtAttrMapping> iter = bmasterRepository.getBrepositoryFmtAttrMappings().iterator(); iter.hasNext();) {
							BrepositoryFmtAttrMapping p = iter.next();
							// Each mapping adds a fixed 256 + 24 + 192 = 472 bytes, plus three
							// strings and the size of its format attribute. Ten mappings therefore
							// add at least 4720 bytes.
							rfamSize = rfamSize
									+ 256
									+ EPIMUtility.getStringAllocatedMemory(p.getAttrDefault())
									+ EPIMUtility.getStringAllocatedMemory(p.getCalculationJsp())
									+ EPIMUtility.getStringAllocatedMemory(p.getCalculationButtonLabel())
									+ EPIMUtility.getFormatAttrAllocatedMemory(p.getBformatAttr())									
									+ TIMESTAMP_SIZE * 2 + 192;
						}
					}
				}
			}

			// BmasterRepository fields and overhead. Fixed sizes are rough estimates.
			retValue = retValue
					+ 128
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository.getName())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository.getDescription())
					+ TIMESTAMP_SIZE * 5 + 320
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository.getPublicationUser())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository.getSystemViewName())
					+ 384 + 384
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getUuid()) + 384
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getTabName())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getDamHierarchyNodeValue())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getDamLinkCustomClass())
					+ 384 + 384
					+ EPIMUtility
							.getStringAllocatedMemory(bmasterRepository.getValidationLevelLabels())
					+ EPIMUtility
							.getStringAllocatedMemory(bmasterRepository
									.getAllLanguages())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getWorkflowSettings())
					+ EPIMUtility.getStringAllocatedMemory(bmasterRepository
							.getJsonProperties()) + transOptionSize + repoGroupSize
					+ tradingPartner1Size + tradingPartner2Size + fmtAttrSize + profileSize
					+ rfamSize;
		}
		// The master record itself adds 128 + 60 + 320 + 5*384 = 2428 fixed bytes, plus its
		// strings and the parts summed above, which stay 0 when their object is null.
		return retValue;
	}
	public BmasterRepository getMasterRepository() {
		return bmasterRepository;
	}

	public Bview getView() {
		return bview;
	}

	public void setView(Bview view) {
		this.bview = view;
	}

	public Set<BformatAttr> getDynCtrlFmtAttrSet() {
		return dynCtrlFmtAttrSet;
	}

	public void setDynCtrlFmtAttrSet(Set<BformatAttr> dynCtrlFmtAttrSet) {
		this.dynCtrlFmtAttrSet = dynCtrlFmtAttrSet;
	}


	public void setSequenceFmtAttr(BformatAttr value) {
		this.sequenceFmtAttr = value;
	}
	public BformatAttr getSequenceFmtAttr() {
		return this.sequenceFmtAttr;
	}
	
	public List<BpltRmtTable> getPltRmtTableList() {
		return bpltRmtTableList;
	}
	public void setPltRmtTableList(List<BpltRmtTable> pltRmtTableList) {
		this.bpltRmtTableList = pltRmtTableList;
	}
	public List<BviewColumn> getViewColumnList() {
		return bviewColumnList;
	}
	public void setViewColumnList(List<BviewColumn> viewColumnList) {
		this.bviewColumnList = viewColumnList;
	}

	public List<BsyncOptionAttr> getSyncOptionAttrList() {
		return bsyncOptionAttrList;
	}
	public void setSyncOptionAttrList(List<BsyncOptionAttr> syncOptionAttrList) {
		this.bsyncOptionAttrList = syncOptionAttrList;
	}
	
	public List<BrepositoryFmtAttrMapping> getRepositoryFmtAttrMappingList() {
		return brepositoryFmtAttrMappingList;
	}
	
	/**
	 * Keeps the list as given and derives the lookups from it in one pass. Every mapping must have
	 * a non-null format attribute with an id, or the loop throws NullPointerException.
	 */
	public void setRepositoryFmtAttrMappingList(
			List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList) {
		
		// These two maps are rebuilt on every call, while the id hash, the name set, the dynamic
		// set and the sequence and owner attributes keep values left by earlier calls.
		multiLangSupportAttrIdToNameMap = new HashMap<String, String>();
		customRuleAttrIdToRuleExtMap    = new HashMap<String, Brule>();
		this.brepositoryFmtAttrMappingList = repositoryFmtAttrMappingList;
		// A null list resets only the id hash and the name set, so the getters return empty
		// collections rather than null.
		if (repositoryFmtAttrMappingList == null) {
			this.brepositoryFmtAttrMappingHash = new HashMap<Long,BrepositoryFmtAttrMapping>();
			this.FmtAttrFnameSet = new HashSet<String>();
		} else {
			Iterator<BrepositoryFmtAttrMapping> iter = repositoryFmtAttrMappingList.iterator();			
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping mapping = iter.next();
				// A later mapping with the same format attribute id replaces the earlier one in
				// the hash, while the name set holds each "F_" name only once.
				this.brepositoryFmtAttrMappingHash.put(mapping.getBformatAttr().getFormatAttrId(), mapping);
				FmtAttrFnameSet.add("F_"+mapping.getBformatAttr().getFormatAttrId());
				// get Sequence Generated attribute			
				if (EPIMUtility.isSeqGenFormatAttr(mapping.getBformatAttr())) {					
					// When several attributes pass isSeqGenFormatAttr, the last one in list order
					// is kept.
					this.sequenceFmtAttr = mapping.getBformatAttr();
				}
				// An attribute with security-owner indicator 1 always becomes the owner attribute,
				// even over one chosen earlier. The code-set branch only applies while no owner
				// has been found. For the list [A (code-set match), B (indicator 1)], A is chosen
				// first and then replaced by B.
				if (mapping.getBformatAttr().getAttrSecurityOwnerInd() != null
						&& mapping.getBformatAttr().getAttrSecurityOwnerInd().intValue() == 1){
					this.ownerFmtAttr = mapping.getBformatAttr();
				} else if (mapping.getBformatAttr().getBcodeSet() != null 
									&& mapping.getBformatAttr().getBcodeSet().getOwnerUseInd() != null 
									&& mapping.getBformatAttr().getBcodeSet().getOwnerUseInd().longValue() == 1L
									&& mapping.getBformatAttr().getSpecialFunctionInd() != null 
									&& mapping.getBformatAttr().getSpecialFunctionInd().longValue() == 25L
									&& ownerFmtAttr == null) {
					this.ownerFmtAttr = mapping.getBformatAttr();
				}
				if (mapping.getBformatAttr().getBdynAssoc() != null 
						&& mapping.getBformatAttr().getBdynAssoc().getDynAssocId() != null) {
					this.dynCtrlFmtAttrSet.add(mapping.getBformatAttr());
				}
				// Only an indicator of exactly 1 counts; a null or any other value leaves the
				// attribute out of the multi-language map.
				if ((mapping.getBformatAttr().getMultiLangSupportInd() != null) && (mapping.getBformatAttr().getMultiLangSupportInd().longValue() == 1L)) {
					multiLangSupportAttrIdToNameMap.put(mapping.getBformatAttr().getFormatAttrId().toString(), mapping.getBformatAttr().getName());
				}
				Long customWidgetInd = mapping.getBformatAttr().getCustomWidgetInd();		
				// Only attributes with custom widget indicator 351 get a rule lookup. Each one
				// costs a call to findVtlRule, so a list with many of them makes many facade
				// calls.
				if (customWidgetInd != null && customWidgetInd.intValue() == 351) {
					Long faId = mapping.getBformatAttr().getFormatAttrId();
					// When no matching rule is found or the lookup fails, nothing is added, so the
					// map can hold fewer entries than there are widget attributes.
					Brule rule = findVtlRule(faId);				
					if (rule != null) {
						customRuleAttrIdToRuleExtMap.put(faId.toString(), rule);
						}
					}
				}
			}
	}
	
	/**
	 * Returns the first rule of type code "12" (compared without regard to case) listed under
	 * faId, or null when faId is null, nothing matches, or the lookup throws.
	 */
	private Brule findVtlRule(Long faId) {
		Brule retValue = null;
		ArrayList<Long> faIdList = new ArrayList<Long>();
		if (faId != null) {		
			faIdList.add(faId);
			try{
				// The rules are fetched with the system user session, not the caller's session, so
				// the result does not depend on who builds the object.
				HashMap<Long, ArrayList<Brule>> ruleMap = ProfileFacade.getNewInstance().getProfileRuleListForFormatAttr(faIdList, 
						DataAccessHelper.getSystemUserSession());
				if (ruleMap != null && ruleMap.size() > 0) {
					Iterator<Long> iter = null;
					boolean found = false;
					iter = ruleMap.keySet().iterator();
					// The returned map can hold other keys, so each key is compared by long value
					// with faId, and the loop stops at the first matching rule.
					while (!found && iter.hasNext()) {
						Long thisFaId = iter.next();
						ArrayList<Brule> thisRuleList = ruleMap.get(thisFaId);
						if (thisFaId.longValue() == faId.longValue()
								&& thisRuleList != null
								&& thisRuleList.size() > 0) {
							Iterator<Brule> ruleIter = thisRuleList.iterator();
							while (ruleIter.hasNext() && !found) {
								Brule thisRule = ruleIter.next();					
								// A rule with a null type code throws here; the catch below turns
								// that into a null result.
								if(thisRule.getRuleTypeCode().equalsIgnoreCase("12")) {
									found = true;
									retValue = thisRule;
								}					
							}
						}
					}
				}
			}catch (Exception e){
				//DO NOTHING
			}				
		}
		// Any exception, whether from the facade or from the loop, is swallowed, so a failed
		// lookup looks the same as having no rule.
		return retValue;
	}			

	/**
	 * Returns the map given to setSnapshotFmtAttrMappingMap when there is one. Otherwise it builds
	 * a new map from the mappings whose searchable indicator is 1, and returns null when the list
	 * is null or empty.
	 */
	public HashMap<Long, BrepositoryFmtAttrMapping> getSnapshotFmtAttrMappingMap() {
		
		// The map built below is returned but not stored, so until the setter is called each call
		// rebuilds it from the current list.
		if(this.snapshotFmtAttrMappingMap != null){
			return this.snapshotFmtAttrMappingMap;
		}
		
		if (getRepositoryFmtAttrMappingList() == null || 
		getRepositoryFmtAttrMappingList().size() == 0) {
		return null;
	} else {
		HashMap<Long, BrepositoryFmtAttrMapping> snapshotMap = new HashMap<Long,BrepositoryFmtAttrMapping> ();
		Iterator<BrepositoryFmtAttrMapping> iter = this.getRepositoryFmtAttrMappingList().iterator();
		while (iter.hasNext()) {
			BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
			// Only an indicator of exactly 1 qualifies. For the mappings [id 5 searchable 1, id 6
			// searchable 0, id 7 null], the map holds only id 5.
			if (fmtAttrMapping.getSearchableInd() !=null && 
				fmtAttrMapping.getSearchableInd().longValue() == 1L) {
					snapshotMap.put(fmtAttrMapping.getBformatAttr().getFormatAttrId(), fmtAttrMapping);
			}
		}
		return snapshotMap;
	}
} 

/**
 * Once a non-null map is set, the getter returns it unchanged and no longer looks at the attribute
 * list; setting null brings back building the map on each call.
 */
public void setSnapshotFmtAttrMappingMap(
	HashMap<Long, BrepositoryFmtAttrMapping> snapshotFmtAttrMappingMap) {
	this.snapshotFmtAttrMappingMap = snapshotFmtAttrMappingMap;
}
	
	public List<BruleMapping> getRuleMappingList() {
		return bruleMappingList;
	}
	public void setRuleMappingList(List<BruleMapping> ruleMappingList) {
		this.bruleMappingList = ruleMappingList;
	}
	public List<Bview> getViewList() {
		return bviewList;
	}
	public void setViewList(List<Bview> viewList) {
		this.bviewList = viewList;
	}

	public HashMap<Long, String> getPkNameMap() {
		return pkNameMap;
	}
	public void setPkNameMap(HashMap<Long, String> pkNameMap) {
		// The given map is copied into a new OrderedHashMap, so changes the caller makes to its
		// own map later do not reach this object.
		this.pkNameMap = new OrderedHashMap<Long, String>();
		this.pkNameMap.putAll(pkNameMap);
	}
	public HashMap<Long, BrepositoryFmtAttrMapping> getBrepositoryFmtAttrMappingHash() {
		return brepositoryFmtAttrMappingHash;
	}
	public HashSet<String> getFmtAttrFnameSet() {
		return FmtAttrFnameSet;
	}
	public HashMap<Long, BformatAttr> getPkFormatAttrMap() {
		return pkFormatAttrMap;
	}
	public void setPkFormatAttrMap(HashMap<Long, BformatAttr> pkFormatAttrMap) {
		// The same copying rule applies as for the primary-key name map: the entries go into a
		// fresh OrderedHashMap.
		this.pkFormatAttrMap =  new OrderedHashMap<Long, BformatAttr>();
		this.pkFormatAttrMap.putAll(pkFormatAttrMap);
	}

	public HashMap<String, String> getAttrDefaultMap() {
		return attrDefaultMap;
	}

	public void setAttrDefaultMap(HashMap<String, String> map) {
		this.attrDefaultMap = map;
	}

	public BformatAttr getOwnerFmtAttr() {
		return ownerFmtAttr;
	}

	public void setOwnerFmtAttr(BformatAttr ownerFmtAttr) {
		this.ownerFmtAttr = ownerFmtAttr;
	}

	public HashMap<String, String> getMultiLangSupportAttrIdToNameMap() {
		return multiLangSupportAttrIdToNameMap;
	}

	public HashMap<String, Brule> getCustomRuleAttrIdToRuleExtMap() {
		return customRuleAttrIdToRuleExtMap;
	}
	
	/**
	 * @return the eventHandlerProfile
	 */
	public EventHandlerProfile getEventHandlerProfile() {
		return eventHandlerProfile;
	}

	/**
	 * @param eventHandlerProfile the eventHandlerProfile to set
	 */
	public void setEventHandlerProfile(EventHandlerProfile eventHandlerProfile) {
		this.eventHandlerProfile = eventHandlerProfile;
	}

	public List<Long> getPostgresCaseInsensitiveIndexAttrList() {
		return postgresCaseInsensitiveIndexAttrList;
	}

	public void setPostgresCaseInsensitiveIndexAttrList(
			ArrayList<Long> aList) {
		// The given list is stored as is, so a caller that still holds it and changes it also
		// changes what the getter returns.
		this.postgresCaseInsensitiveIndexAttrList = aList;
	}


	/**
	 * @return the eventhandlerProfileAMQP
	 */
	public EventhandlerProfileAMQP getEventhandlerProfileAMQP() {
		return eventhandlerProfileAMQP;
	}

	/**
	 * @param eventhandlerProfileAMQP the eventhandlerProfileAMQP to set
	 */
	public void setEventhandlerProfileAMQP(EventhandlerProfileAMQP eventhandlerProfileAMQP) {
		// The constructor calls this only for a profile named "amqp"; a direct call stores any
		// profile, or null, without that check.
		this.eventhandlerProfileAMQP = eventhandlerProfileAMQP;
	}
}
