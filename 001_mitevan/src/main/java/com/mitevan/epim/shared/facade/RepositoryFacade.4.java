package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Provides repository and master repository functionality.
 */
public class RepositoryFacade extends BaseFacade {

	private SessionFactory factory;

	private static RepositoryLinkFacade repositoryLinkFacade = null;
	
	/**
	 * A shared FmtAttrManager singleton, used for format attribute lookups in every method.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	static {
		// Created once when the class loads and shared by all RepositoryFacade instances.
		repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	}
	
	/**
	 * Returns the attribute mappings the session's user may read, each marked with its permitted operations.
	 * System users get all mappings unchanged.
	 */
	private static ArrayList<BrepositoryFmtAttrMapping> getRepFmtAttrMappingListByAccess(Long masterRepositoryId, int repositoryType,
			Bsession bsession, List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList) throws Exception {
		try {
			ArrayList<BrepositoryFmtAttrMapping> culledRepFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
			// Non-system users keep only mappings that have a security entry granting read.
			// Mappings with no entry in the map are dropped.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser())) {
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(masterRepositoryId,
						repositoryType, bsession);

				Iterator<BrepositoryFmtAttrMapping> iter = repositoryFmtAttrMappingList.iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					// Every mapping must have a BformatAttr; a null one throws here.
					Long formatAttrId = rfam.getBformatAttr().getFormatAttrId();
					AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
					if (attrSecurityObj != null && attrSecurityObj.getCanRead()) {
						// This sets the mask on the caller's own mapping object, not on a copy, so
						// the input list's elements change too.
						rfam.setPermittedOperation(new Integer(attrSecurityObj.getBitMask()));
						culledRepFmtAttrMappingList.add(rfam);
					}
				}
				return culledRepFmtAttrMappingList;
			}
			// System users get every mapping. It goes into a new list, so changes to the returned
			// list do not alter the input list, although the elements are shared.
			culledRepFmtAttrMappingList.addAll(repositoryFmtAttrMappingList);
			return culledRepFmtAttrMappingList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * This method checks if the profile has any dynamic and non taxonomy control attr. If the control attribute exist for a profile it is loaded into masterDetailObject.
	 * 
	 * @param mdo - The masterDetailObject that has information about Taxonomy and Profile.
	 * @param bsession - Information about user session and user object.
	 * @param session - The hibernate session.
	 * @exception Exception - Cause of the exception.
	 **/
	public void checkForDynamicAttrControl(MasterDetailObject mdo, Bsession bsession, Session session) throws Exception {

		getLogger().log(Level.INFO, "Enter - ");
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {

		    customConnection = new CustomDbConnection();
	        Connection conn = customConnection.getConnection();
	        
	        // Runs at most once per MasterDetailObject. Both retrieved flags are set before their
	        // data is loaded, so if a query fails after that the flags stay true and later calls
	        // do not retry.
	        if (!mdo.getDynamicControlAttrRetrieved()){
	        	ProfileFacade profileFacade =  ProfileFacade.getInstance();
	        	BformatAttr dynAssocAttr = profileFacade.getDynAssocAssignedToProfile(mdo.getBProfile().getProfileId(),bsession);
	        	mdo.setDynamicControlAttrRetrieved(true);
	        	
	        	if(dynAssocAttr!=null){
	        		mdo.setDynamicControlAttr(dynAssocAttr);
	    	        
	    	        HashSet<BdynAssocAttrMap> dynAssocAttrMapSet = new HashSet<BdynAssocAttrMap>();
	    	        List<BdynAssocAttrMap> dynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
	    	        BdynAssoc dynAssoc = dynAssocAttr.getBdynAssoc();
	    	        Long dynAssocId = dynAssoc.getDynAssocId();
	    	        
	    	        String sql = "select dyn_assoc_attr_map_id, format_attr_id, code_set_detail_code from b_dyn_assoc_attr_map where dyn_assoc_id=?";
	    			st = conn.prepareStatement(sql);
	    			st.setLong(1, dynAssocId);
	    			rs = st.executeQuery();						
	    			while (rs.next()) {
	    				// The column index follows the select list order (map id, format attr id,
	    				// code). Reorder the select and these reads together.
	    				int colNum = 1;
	    				BdynAssocAttrMap daam= new BdynAssocAttrMap();
	    				
	    				daam.setDynAssocAttrMapId(rs.getLong(colNum++));
	    				daam.setBdynAssoc(dynAssoc);
	    				
	    				long fmtAttrId = rs.getLong(colNum++);
						// Each row's format attribute is resolved through FmtAttrManager from its
						// id.
						BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(new Long(fmtAttrId));
						daam.setBformatAttr(fmtAttr);				
	    				
	    				daam.setCodeSetDetailCode(rs.getString(colNum++));
	    				
	    				dynAssocAttrMapList.add(daam);
	                }

	    			// These must be closed here because st and rs are reassigned for each control
	    			// attribute below. The finally block closes only the last pair.
	    			rs.close();
	    			st.close();
	    			
	    			// The rows pass through a HashSet, so rows that are equal under
	    			// BdynAssocAttrMap's equals collapse into one entry.
	    			dynAssocAttrMapSet.addAll(dynAssocAttrMapList);
	    			dynAssocAttr.getBdynAssoc().setBdynAssocAttrMaps(dynAssocAttrMapSet);
	        	}
	        	
	        	// Loaded even when the profile has no dynamic control attribute.
	        	List<BformatAttr> dynAssocAttrList = profileFacade.getNonTaxonomyDynAssocListAssignedToProfile(mdo.getBProfile().getProfileId(), bsession);
	
	        	mdo.setNonTaxonomyDynamicControlAttrListRetrieved(true);
	        	
	        	// A null or empty result leaves the list on mdo unset, but it is already marked as
	        	// retrieved.
	        	if(dynAssocAttrList!=null && dynAssocAttrList.size()>0){
	        		mdo.setNonTaxonomyDynamicControlAttrList(dynAssocAttrList);
	        		
	        		Iterator<BformatAttr> iter = dynAssocAttrList.iterator();
	        		while(iter.hasNext()){
	        			BformatAttr thisControlAttr = iter.next();
	        			
		    	        HashSet<BdynAssocAttrMap> dynAssocAttrMapSet = new HashSet<BdynAssocAttrMap>();
		    	        List<BdynAssocAttrMap> dynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
		    	        BdynAssoc dynAssoc = thisControlAttr.getBdynAssoc();
		    	        Long dynAssocId = dynAssoc.getDynAssocId();
		    	        
		    	        String sql = "select dyn_assoc_attr_map_id, format_attr_id, code_set_detail_code from b_dyn_assoc_attr_map where dyn_assoc_id=?";
		    			st = conn.prepareStatement(sql);
		    			st.setLong(1, dynAssocId);
		    			rs = st.executeQuery();						
		    			while (rs.next()) {
		    				int colNum = 1;
		    				BdynAssocAttrMap daam= new BdynAssocAttrMap();
		    				
		    				daam.setDynAssocAttrMapId(rs.getLong(colNum++));
		    				daam.setBdynAssoc(dynAssoc);
		    				
		    				long fmtAttrId = rs.getLong(colNum++);
							BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(new Long(fmtAttrId));
							daam.setBformatAttr(fmtAttr);				
		    				
		    				daam.setCodeSetDetailCode(rs.getString(colNum++));
		    				
		    				dynAssocAttrMapList.add(daam);
		                }

		    			// Closes this iteration's statement before the next iteration reassigns st
		    			// and rs.
		    			rs.close();
		    			st.close();
		    			
		    			dynAssocAttrMapSet.addAll(dynAssocAttrMapList);
		    			thisControlAttr.getBdynAssoc().setBdynAssocAttrMaps(dynAssocAttrMapSet);
	        			
	        		}
	        		
	        	}
	        	
	        }
	        	        
		} catch (Exception ex) {
			// Every failure is only logged and never rethrown, so the caller cannot tell success
			// from failure and mdo may be left partly filled.
			getLogger().severe(ex.getMessage());
		} finally {
		    // Each close has its own try, so one failing close does not skip the others.
		    try {
		        if(rs != null)
		            rs.close();
		    } catch(Exception ex){}

		    try {
		        if(st != null)
		            st.close();
		    } catch(Exception ex){}
		    
            try {
                if(customConnection != null)
                	customConnection.closeIfLocal();
            } catch (Exception e) {}
            
		}

		getLogger().log(Level.INFO, "Exit - ");

	}
	
	
	/**
	 * Check that the repositories, profile, and link relationships are properly
	 * configured for a split or clone of a Product to a WebProduct.
	 *
	 * @param productRepo BmasterRepository of a Product.
	 * @param webProductRepo BmasterRepository of a WebProduct.
	 * @param strBuf This will be set to the concatenated list of Strings that
	 * describe the determination made by this method.
	 * @param onlyErrors If set to true, only methods failures or errors will be
	 * put into the passed in strBuf.
	 * @param bsession Information about user session and user object.
	 * @return boolean true if none of the checks reported an error.
	 * @throws java.lang.Exception
	 *   Wraps exceptions in a CatalogException.
	 */
	public boolean checkWebProductSplitCloneConfiguration(BmasterRepository productRepo, BmasterRepository webProductRepo, StringBuffer strBuf, boolean onlyErrors, Bsession bsession) throws Exception {
		boolean setupOK = true;
		Session session = null;

		try {
			getLogger().log(Level.INFO, "Enter - ");

			// This session is used only by the parent link lookups below and is closed in finally.
			session = DataAccessHelper.getDBSession(factory);
			ArrayList<String> setupCheckList = new ArrayList<String>();

			HashMap<String,String> specialAttrCodeToLabelMap = new HashMap<String,String>();
			// Builds a code-to-label map from the two-column constant table. The keys are Strings,
			// so the lookups below convert the long first, for example 71L becomes "71". A code
			// missing from the table yields a null label, which the message prints as "null".
			for (int i = 0; i < EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST.length; i++) {
				specialAttrCodeToLabelMap.put (EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][0], EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][1]);
			}

			// Check the Product BmasterRepository
			if (productRepo == null) {
				setupCheckList.add("Error: Product Repository is null.");
			} else {
				// Check that the repository type is properly set
				long repoType = 10L;
				setupCheckList.add(checkRepositoryType(productRepo, repoType, "Master Product"));

				// Get the Profile Id for the Product (this will be used to get
				// the special function attributes)
				Long profileId = productRepo.getBprofile().getProfileId();

				// Check for the required special function attribute
				long specialFunctionInd = 71L;
				setupCheckList.add(checkSpecialFunctionInd(productRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				// Check for a link from Product to WebProduct
				BlinkRelationship webProductLR = getLinkRel(productRepo.getMasterRepositoryId(), "5", true, bsession, session);
				setupCheckList.add(checkLinkRelationship(webProductLR, "Product->WebProduct", "Web Product"));
			}

			// Check the WebProduct BmasterRepository
			if (webProductRepo == null) {
				setupCheckList.add("Error: WebProduct Repository is null.");
			} else {
				// Check that the BmasterRepository type is properly set
				long repoType = 11L;
				setupCheckList.add(checkRepositoryType(webProductRepo, repoType, "Web Product"));

				// Get the Profile Id for the WebProduct (this will be used to get the special function attributes)
				Long profileId = webProductRepo.getBprofile().getProfileId();

				// Check for the required special function attributes
				long specialFunctionInd = 68L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				specialFunctionInd = 69L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				specialFunctionInd = 72L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				// Check for a link from WebProduct to WebProductSKU
				BlinkRelationship webProductSKULR = getLinkRel(webProductRepo.getMasterRepositoryId(), "6", true, bsession, session);
				setupCheckList.add(checkLinkRelationship(webProductSKULR, "WebProduct->WebProductSKU", "Web Product SKU"));
			}

			// setupOK is false if any collected check starts with "Error". It is true if strBuf is
			// null.
			setupOK = constructConfigStrBuf(strBuf, setupCheckList, onlyErrors);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// The error message gets an empty-string argument rather than a repository name.
			Object[] vargs = {""};
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
		} finally {
			try {
				if (session != null)
					session.close(); // return connection back to the pool.
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return setupOK;
	}

	/**
	 * Returns the first link whose sub type code matches subTypeCode ignoring case, or null if
	 * none matches or the list is null or empty. The child branch does not use the passed session.
	 */
	private BlinkRelationship getLinkRel(Long repoId, String subTypeCode, boolean getParent, Bsession bsession, Session session) throws Exception {
		BlinkRelationship retVal = null;

		boolean getDetails = true;
		boolean found = false;

		List<BlinkRelationship> linkRelList = null;
		if (getParent) {
			linkRelList = repositoryLinkFacade.getParentLinkRelationshipList(repoId, 0, getDetails, false, bsession, session);
		} else {
			linkRelList = repositoryLinkFacade.getChildLinkRelationshipList(repoId, false, bsession);
		}

		if (linkRelList != null && linkRelList.size() > 0) {
			Iterator<BlinkRelationship> iter = linkRelList.iterator();
			while (iter.hasNext() && !found) {
				BlinkRelationship linkRel = iter.next();
				if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equalsIgnoreCase(subTypeCode)) {
					found = true;
					retVal = linkRel;
				}
			}
		}

		return retVal;
	}

	private boolean constructConfigStrBuf(StringBuffer strBuf, ArrayList<String> setupCheckList, boolean onlyErrors) throws Exception {
		boolean result = true;

		// With a null strBuf or list, this reports success without looking at any check. The
		// caller then returns true even if checks failed.
		if (strBuf == null || setupCheckList == null) return result;

		Iterator<String> iter = setupCheckList.iterator();
		while (iter.hasNext()) {
			String value = iter.next();
			// An entry is an error only if it starts with "Error", so the check helpers must keep
			// that prefix. Each kept entry is appended as a newline, the text and a trailing
			// period, for example "\nOK: link between Product->WebProduct exists with SubType =
			// Web Product."
			if (value.startsWith("Error"))
				result = false;

			boolean addString = true;
			if (onlyErrors && !value.startsWith("Error"))
				addString = false;

			if (addString)
				strBuf.append("\n" + value + ".");
		}

		return result;
	}

	private String checkLinkRelationship(BlinkRelationship lr, String linkRelLabel, String linkRelSubType) throws Exception {
		String retValue = "";

		if (lr == null) {
			retValue = "Error: Missing link between " + linkRelLabel;
			// The sub type suffix is omitted when linkRelSubType is null.
			if (linkRelSubType != null)
				retValue += " with SubType = " + linkRelSubType;
		} else {
			retValue = "OK: link between " + linkRelLabel + " exists";
			if (linkRelSubType != null)
				retValue += " with SubType = " + linkRelSubType;
		}

		return retValue;
	}

	private String checkSpecialFunctionInd(String repoName, long specialFunction, String specialFunctionLabel, Long profileId) throws Exception {
		String retValue = "";

		// This is an error if the profile has no attribute carrying this special function.
		BformatAttr aFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(specialFunction, profileId);
		if (aFA == null) {
			retValue = "Error: Missing " + repoName + " attribute with SpecialFunctionInd = " + specialFunctionLabel;
		} else {
			retValue = "OK: " + repoName + " attribute with SpecialFunctionInd = " + specialFunctionLabel;
		}

		return retValue;
	}

	private String checkRepositoryType(BmasterRepository repo, long repoType, String repoTypeLabel) throws Exception {
		String retValue = "";

		// A null repository type counts as a mismatch and is reported as an error.
		if (repo.getRepositoryType() == null || repo.getRepositoryType().longValue() != repoType) {
			retValue = "Error: " + repo.getName() + " repository type MUST be set to " + repoTypeLabel;
		} else {
			retValue = "OK: " + repo.getName() + " repository type is set to " + repoTypeLabel;
		}

		return retValue;
	}

	/**
	 * Gets a MasterDetailObject from the EPIM Cache. This contains all the metadata for a repository (list of attributes, links, security, serial template, format set, taxonomy, profile, etc).
	 * @param masterRepositoryId long - The id of the required repository metadata.
	 * @param bsession
	 * @return MasterDetailObject
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public MasterDetailObject getMasterDetail(Long masterRepositoryId,Bsession bsession) throws CatalogException {
		MasterDetailObject masterDetailObject = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			// The session is opened before the cache lookup and released by closeIfLocal in
			// finally; the returned Session is not used here.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId);
			// The cache lookup uses the session user's id together with the repository id.
			masterDetailObject = DataCacheManager.getMasterDetail(bsession.getBuser().getUserId(), masterRepositoryId, bsession);
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {masterRepositoryId};
			throw new CatalogException("repository.facade","repository.facade.error.getMasterDetail",vargs,e,bsession);
                } finally {
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {masterRepositoryId};
                        throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
                    }
                }
		getLogger().log(Level.INFO, "Exit");
		return masterDetailObject;
	}

	/**
	 * Gets a limited form of the BmasterRepository object.
	 * @param masterRepositoryId long - The id the required lite repository object.
	 * @param bsession
	 * @return BmasterRepository
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BmasterRepository getMasterRepositoryLite(Long masterRepositoryId, Bsession bsession) throws CatalogException {
		// This returns null when no MasterRepositoryObject is returned for the id.
		MasterRepositoryObject masterRepositoryObject = getMasterRepository(masterRepositoryId, bsession);
		BmasterRepository masterRepo = null;
		if (masterRepositoryObject != null)
			masterRepo = masterRepositoryObject.getMasterRepository();
		return masterRepo;
	}

	/**
	 * Gets the MasterRepositoryObject of the repository with the given name.
	 * @param repoName String - The name of the repository.
	 * @param curSession
	 * @return MasterRepositoryObject - Null if the repository is not found or the lookup fails.
	 */
	public MasterRepositoryObject getMasterRepositoryObjectByName(String repoName, Bsession curSession) {
		MasterRepositoryObject masterRepositoryObj = null;
		try {
			// This is a name lookup followed by an id lookup. Any exception from either is logged
			// and null is returned instead of being thrown.
			BmasterRepository masterRepo = getMasterRepository(repoName, curSession);
			if (masterRepo != null)
				masterRepositoryObj = getMasterRepository(masterRepo.getMasterRepositoryId(), curSession);
		} catch (Exception ex) {
			getLogger().severe(" Fail to get MasterRepositoryObject object for the given name " + repoName);
			getLogger().severe(ex);
		}
		return masterRepositoryObj;
	}

	/**
	 * Gets a FormatAttr fname based on the label or attribute name.
	 *
	 * @param mro
	 *   The repository object where the attribute is located.
	 *
	 * @param name
	 *   A label or attribute name
	 *
	 * @return String
	 *   the fname for the matching attribute.
	 *
	 * @throws Exception
	 */
	public String getFmtAttrFNameByName(MasterRepositoryObject mro, String name) throws Exception {

		// A null repository or a null or empty name returns null without searching.
		if (mro == null || name == null || name.length() == 0)
			return null;

		if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				// Only the attribute name is compared, exactly and case-sensitively; the first
				// match wins. For example, id 1234 gives "F_1234". intValue wraps ids above
				// Integer.MAX_VALUE.
				if (bfa.getName() != null && bfa.getName().equals(name)) {
					return "F_" + bfa.getFormatAttrId().intValue();
				}
			}
		}

		return null;

	}

	/**
	 * Retrieve an existing master repository by searching for an exact match of name.
	 * @param attrName String - The name of the required master repository.
	 * @param uuid
	 * @param bsession
	 * @return BmasterRepository  - Null if the object is not found.
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BmasterRepository getMasterRepository(String attrName, String uuid,
			Bsession bsession) throws Exception {
		BmasterRepository bmr = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			// This is an exact match on the "name" property, scoped by uuid. It returns null when
			// nothing matches.
			bmr = (BmasterRepository) DataAccessHelper.locateObject(new BmasterRepository(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {attrName};
			throw new CatalogException("repository.facade","repository.facade.error.getMasterRepository",vargs,e,bsession);
                } finally {
                    // Throwing here replaces any exception already raised in the try block, so the
                    // caller sees only the close failure.
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {attrName};
                        throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
                    }
                }

		getLogger().log(Level.INFO, "Exit");
		return bmr;
	}

	/**
	 * Retrieve an existing link relationship by searching for an exact match of name.
	 * @param attrName String - The name of the required link relationship.
	 * @param uuid
	 * @param bsession
	 * @return BlinkRelationship  - Null if the object is not found.
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BlinkRelationship getLinkRelationship(String attrName, String uuid,
			Bsession bsession) throws Exception {
		BlinkRelationship blr = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			blr = (BlinkRelationship) DataAccessHelper.locateObject(new BlinkRelationship(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {attrName};
			throw new CatalogException("repository.facade","repository.facade.error.getLinkRelationship",vargs,e,bsession);
                } finally {
                    // As above, a close failure thrown here replaces any pending lookup exception.
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {attrName};
                        throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
                    }
                }
		getLogger().log(Level.INFO, "Exit");
		return blr;
	}

}
