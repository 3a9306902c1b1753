package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 *Helper class for Repository related functions outside anything relevent to what is contained in items
 */
public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory;

	/**
	 * Returns the repository links in which the given Repository is the child or the parent,
	 * each mapped to its property values, using the given Hibernate session.
	 */
	public java.util.HashMap<BrepositoryLink, List<BpropertyValue>> getRepositoryLinkMap(Long repositoryId, Bsession bsession, Session session) throws com.mitevan.epim.shared.util.CatalogException {
		java.util.HashMap<BrepositoryLink, List<BpropertyValue>> repositoryLinkMap = new java.util.HashMap<BrepositoryLink, List<BpropertyValue>>();

		try {
			getLogger().log(java.util.logging.Level.INFO, "Enter - repositoryId: " + repositoryId);

			ArrayList<BrepositoryLink> repositoryLinkList = new ArrayList<BrepositoryLink>();
			ArrayList<SearchCriteria> searchCriteria = null;
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = null;
			SortCriteria mySort = null;

			searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			sortCriteria = new ArrayList<SortCriteria>();
			mySort = new SortCriteria("childSequenceNum");
			mySort.setAscending();
			sortCriteria.add(mySort);
			List<BrepositoryLink> repositoryLinkListForChildRep = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteria, sortCriteria);

			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			Iterator<BrepositoryLink> repositoryLinkIterator = repositoryLinkListForChildRep.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLinkForChildRep = repositoryLinkIterator.next();
				BlinkRelationship linkRelationship = repositoryLinkForChildRep.getBlinkRelationship();
				// Link type "2" is resolved through the relationship's code set; every other type
				// goes through its master repository. A link is kept only if that parent can still
				// be loaded.
				if (!linkRelationship.getLinkTypeCode().equals("2")) {
					BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);
					if (parent != null)
						repositoryLinkList.add(repositoryLinkForChildRep);
				} else {
					BcodeSet parent = profileFacade.getCodeSetNoDetails(linkRelationship.getBcodeSet().getCodeSetId(), bsession);
					if (parent != null)
						repositoryLinkList.add(repositoryLinkForChildRep);
				}
			}

			searchCriteria = new ArrayList<SearchCriteria>();
			// The first query matches links whose own repository is repositoryId. This one matches
			// links whose relationship belongs to repositoryId. Child-side links are added first,
			// but the HashMap result does not keep that order or the childSequenceNum sort.
			mySearchCriteria = new SearchCriteria("blinkRelationship.bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			sortCriteria = new ArrayList<SortCriteria>();
			mySort = new SortCriteria("childSequenceNum");
			mySort.setAscending();
			sortCriteria.add(mySort);
			List<BrepositoryLink> repositoryLinkLinkForParentRep = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteria, sortCriteria);

			repositoryLinkIterator = repositoryLinkLinkForParentRep.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLinkForParentRep = repositoryLinkIterator.next();
				BmasterRepository child = repositoryFacade.getMasterRepositoryLite(repositoryLinkForParentRep.getBmasterRepository().getMasterRepositoryId(), bsession);
				if (child != null)
					repositoryLinkList.add(repositoryLinkForParentRep);
			}

			PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
			repositoryLinkIterator = repositoryLinkList.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLink = repositoryLinkIterator.next();
				List<BpropertyValue> propertyValueList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);

				// A link with no property values maps to a new empty list, so every value in the
				// map is non-null.
				if ((propertyValueList != null) && (propertyValueList.size() > 0))
					repositoryLinkMap.put(repositoryLink, propertyValueList);
				else
				repositoryLinkMap.put(repositoryLink, new ArrayList<BpropertyValue>());
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { repositoryId };
			// Any failure, including a failed parent lookup, discards the partial map. It is
			// reported with repositoryId as the only message argument.
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
		}

		getLogger().log(java.util.logging.Level.INFO, "Exit");
		return repositoryLinkMap;
	}

	/**
	 * Returns the repository links in which the given Repository is the child or the parent,
	 * each mapped to its property values, using a local Hibernate session.
	 */
	public java.util.HashMap<BrepositoryLink, List<BpropertyValue>> getRepositoryLinkMap(Long repositoryId, Bsession bsession) throws com.mitevan.epim.shared.util.CatalogException {
		java.util.HashMap<BrepositoryLink, List<BpropertyValue>> repositoryLinkMap = new java.util.HashMap<BrepositoryLink, List<BpropertyValue>>();
		CustomHibernateSession chSession = null;

		try {
			getLogger().log(java.util.logging.Level.INFO, "Enter - repositoryId: " + repositoryId);

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			repositoryLinkMap = getRepositoryLinkMap(repositoryId, bsession, session);
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { repositoryId };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
		} finally {
			try {
				// An exception thrown here replaces the method's outcome. It overrides both a
				// successful result and any exception already thrown from the try block.
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { repositoryId };
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
			}
		}

		getLogger().log(java.util.logging.Level.INFO, "Exit");
		return repositoryLinkMap;
	}
		
    	/**
     * Getter for the root LinkRelationshipList for this Repository.
     * The flattened hierarchy of link relationships is not returned.  
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentRepositoryId Id of the parent Repository.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, Bsession bsession) throws CatalogException {

        // Always treats the parent as a repository (type 0) and applies the child visibility
        // check.
        return getParentLinkRelationshipList(parentRepositoryId, 0, getDetails, true, bsession);

    }

	public BlinkRelationship getExtendedLinkRelationship(Long repositoryId, boolean getDetails, Bsession bsession) throws java.lang.Exception {

     // Returns the first parent relationship whose sub type code is "0", or null when there is
     // none.
     return this.getLinkRelationshipWithSubTypeCode(repositoryId, "0", getDetails, bsession);


    }

   private BlinkRelationship getLinkRelationshipWithSubTypeCode(Long repositoryId, String subTypeCode, boolean getDetails, Bsession bsession) throws java.lang.Exception {

		 CustomHibernateSession chSession = null;

        List<BlinkRelationship> linkRelList = null;

        BlinkRelationship retVal = null;

        boolean extendedExists = false;

		// The session is opened before the try, so a failure here reaches the caller without the
		// close in finally.
		chSession = new CustomHibernateSession(factory);
		Session session = chSession.getSession();
        
        try {
            // Security is not checked here, so relationships with hidden children are still
            // candidates. This session is passed on, so the inner call does not open its own.
            linkRelList = this.getParentLinkRelationshipList(repositoryId, 0, getDetails, false, bsession, session);

    		 if (linkRelList != null && linkRelList.size() > 0) {

    			 Iterator<BlinkRelationship> iter = linkRelList.iterator();

    			 // Stops at the first match in name order, the order of the query and the cache.
    			 // The match ignores case, and entries with a null sub type code are skipped.
    			 while (iter.hasNext() && !extendedExists) {

    				 BlinkRelationship linkRel = iter.next();

    				 if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equalsIgnoreCase(subTypeCode)) {

    					 extendedExists = true;
    					 retVal = linkRel;
    				 }
    			 }
    		 }
        }
        catch (Exception e) {
        	throw e;
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {

            }
        }

		 return retVal;




	}



    /**
     * Getter for the root LinkRelationshipList for this parent.
     * The flattened hierarchy of link relationships is not returned.
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentId Id of the parent.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentId, int parentType, boolean getDetails, boolean checkSecurity, Bsession bsession) throws CatalogException {
        // Passing null lets the callee open and close its own session.
        return getParentLinkRelationshipList(parentId, parentType, getDetails, checkSecurity, bsession, null);
    }

    /**
     * Getter for the root LinkRelationshipList for this parent.
     * The flattened hierarchy of link relationships is not returned.
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentId Id of the parent.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentId, int parentType, boolean getDetails, boolean checkSecurity, Bsession bsession, Session sessionToUse) throws CatalogException {
        List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(java.util.logging.Level.INFO, "Enter - parentRepositoryId: " + parentId);

			// sessionToUse may be null, as the shorter overload passes. All exits, including the
			// early returns, go through closeIfLocal in the finally block.
			chSession = new CustomHibernateSession(factory, sessionToUse);
			Session session = chSession.getSession();

            List<BlinkRelationship> tempLinkRelationshipList = null;
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            boolean addToCache = false;

            SearchCriteria mySearchCriteria = null;
            SortCriteria mySort = null;

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            if (parentType == 0) {
                // The cache is keyed by parentId alone and is only read for repository parents. On
                // a hit, the existence check and the query below are both skipped, and addToCache
                // stays false.
                tempLinkRelationshipList = DataCacheManager.getLinkRelationshiopList(parentId);

                if (tempLinkRelationshipList == null) {
                    addToCache = true;
                    /*
                     * Verify MasterRepository still exists
                     */
                    BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(parentId, bsession);
                    // Returns an empty list, never null, when the parent repository is gone.
                    // Nothing is cached on this path, and the finally block still closes the
                    // session.
                    if (parent == null)
                        return parentLinkRelationshipList;

                    mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentId);
                    searchCriteria.add(mySearchCriteria);

                    // Exclude all security type sub types
                    SearchCriteria excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");
                    searchCriteria.add(excludeSecuritySubTypeSearchCriteria);

                    mySort = new SortCriteria("name");
                    mySort.setAscending();
                    sortCriteria.add(mySort);

                    tempLinkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
                }
            } else if (parentType == 1) {

				ProfileFacade profileFacade = ProfileFacade.getNewInstance();

				BcodeSet parent = null;

				parent = profileFacade.getCodeSet(parentId, bsession);

				if (parent == null)
					return parentLinkRelationshipList;

				mySearchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", parentId);
				searchCriteria.add(mySearchCriteria);
				mySort = new SortCriteria("name");
				mySort.setAscending();
				sortCriteria.add(mySort);
			}

			if (tempLinkRelationshipList != null) {
				Iterator<BlinkRelationship> tempLinkRelationshipIterator = tempLinkRelationshipList.iterator();
				while (tempLinkRelationshipIterator.hasNext()) {
					BlinkRelationship linkRelationship = tempLinkRelationshipIterator.next();
					/*
					 * Get full details of link relationship
					 */
					linkRelationship = getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);
					boolean childrenVisible = true;
					
					/*
					 * Only check security if specified
					 */
					if (checkSecurity) {
						Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
						Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
						while (linkChildIterator.hasNext()) {
							BlinkChildRepository linkChildRepository = linkChildIterator.next();
							/*
							 * Verify Child has visibility
							 */
							BmasterRepository child = null;
							try {
								child = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);
							} catch (Exception e) {

							}
							if (child == null) {
								childrenVisible = false;
							}
						}
					}
					
					if (childrenVisible) {
						parentLinkRelationshipList.add(linkRelationship);

					}
				}
			}

            if (addToCache) {
                // The put runs only after the loop finishes without error. A failure in the loop
                // leaves the cache empty, so the next call queries again.
                DataCacheManager.putLinkRelationshipList(parentId, tempLinkRelationshipList); // Cache the unfiltered list, not the visible one
            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object vargs[] = { parentId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { parentId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");
        return parentLinkRelationshipList;
    }

    /**
     * This returns all the LinkRelationshipList that this BrepositoryLink connects in the repository tree.
     */
    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, Bsession bsession) throws CatalogException {

        return getChildLinkRelationshipList(childRepositoryId, true, bsession);

    }


}
