package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ProfileUtil extends BaseUtil {
    private SecurityFacade sf_ = SecurityFacade.getInstance();
    private ProfileFacade pf_ = ProfileFacade.getInstance();

    /**
     * Creates a new filter; the name is required and the profile must exist before anything is
     * stored.
     */
    public void createItemSecurityFilter(Long profileId, ItemSecurityFilterDTO newObj, Bsession bs) throws Exception {
        if ((newObj == null) || (newObj.getName() == null) || (newObj.getName().length() == 0)) {
            throw new ObjRequiredException("Item Security filter name");
        }

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        // copy the attributes to a base object
        BitemSecurityFilter bFilter = new BitemSecurityFilter();
        DtoCopyUtil.copyObj(newObj, bFilter, bs);

        // forcefully set the ID to null, to make sure it's a new create
        bFilter.setItemSecurityFilterId(null);

        // store the item security filter
        BitemSecurityFilter storedObj = sf_.storeItemSecurityFilter(bFilter,
                new ArrayList<>(bFilter.getBitemSecFilterAttrs()), bs);
        if (storedObj == null) {
            throw new InvalidParamException("could not store item security Filter");
        }
    }

    /**
     * Updates the filter identified by the path id, which overrides any id in the DTO.
     */
    public void updateItemSecurityFilter(Long profileId, Long itemSecurityFilterId,
            ItemSecurityFilterDTO newObj, Bsession bs) throws Exception {
        if ((newObj == null) || (newObj.getName() == null) || (newObj.getName().length() == 0)) {
            throw new ObjRequiredException("Item Security filter name");
        }

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        // copy the attributes to a base object
        BitemSecurityFilter bFilter = new BitemSecurityFilter();
        DtoCopyUtil.copyObj(newObj, bFilter, bs);

        // forcefully set the ID from the input parameter
        bFilter.setItemSecurityFilterId(itemSecurityFilterId);

        // store the item security filter
        BitemSecurityFilter storedObj = sf_.storeItemSecurityFilter(bFilter,
                new ArrayList<>(bFilter.getBitemSecFilterAttrs()), bs);
        if (storedObj == null) {
            throw new InvalidParamException("could not store item security Filter");
        }
    }

    /**
     * The profile is checked before the filter id.
     */
    public void deleteItemSecurityFilter(Long profileId, Long itemSecurityFilterId, Bsession bs) throws Exception {
        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        if (itemSecurityFilterId == null) {
            throw new ObjNotFoundException("itemSecurityFilterId", itemSecurityFilterId);
        }

        // delete the item security filter
        try {
            sf_.deleteItemSecurityFilter(itemSecurityFilterId, bs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * метод добавляет или удаляет связку profile <-> codeset
     *
     * @param profileId - id of profile
     * @param codeSetId - id of codeSet
     * @param addFlag - direction
     * @param bs - session
     * @return true if the profile was changed and stored
     * @throws Exception if the profile or code set is not found
     */
    public Boolean updateSimpleProfile(Long profileId, Long codeSetId, final boolean addFlag, Bsession bs)
            throws Exception {
        String tmpCodeSetId = "";
        StringTokenizer st = null;
        StringBuffer idBuf = null;
        boolean updateFlag = false;

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = ProfileFacade.getInstance().getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("profile ID", profileId);
        }

        // The code set must exist even when unlinking it.
        BcodeSet bObj = pf_.getCodeSet(codeSetId, bs, true, false);
        if (bObj == null) {
            throw new ObjNotFoundException("CodeSet", codeSetId);
        }

        String repoTaxonomyIdListStr = profile.getRepositoryTaxonomyIdList();
        String codeSetIdStr = codeSetId.toString();

        if (addFlag) {
            // With no list yet, the new list is just this id, with no leading comma.
            if (repoTaxonomyIdListStr == null) {
                updateFlag = true;
                profile.setRepositoryTaxonomyIdList(codeSetIdStr);
            }
            else {
                // match whole ids only, so that e.g. "1" is not found inside "12"
                if (("," + repoTaxonomyIdListStr + ",").indexOf("," + codeSetIdStr + ",") == -1) {
                    updateFlag = true;
                    // Appending keeps the existing order, e.g. "3,7" plus 9 gives "3,7,9".
                    profile.setRepositoryTaxonomyIdList(repoTaxonomyIdListStr + "," + codeSetId);
                }
            }
        }
        else {
            // Removal is only attempted when the id appears somewhere in the list; the loop below
            // then drops only tokens equal to the whole id.
            if (repoTaxonomyIdListStr == null || (repoTaxonomyIdListStr.indexOf(codeSetIdStr) == -1)) {
                // do nothing
            }
            else {
                // remove code from this profile
                updateFlag = true;

                st = new StringTokenizer(repoTaxonomyIdListStr, ",");
                while (st.hasMoreTokens()) {
                    tmpCodeSetId = st.nextToken();

                    if (!tmpCodeSetId.equals(codeSetIdStr)) {
                        // The buffer is created lazily so commas go only between kept ids, e.g.
                        // removing 7 from "3,7,9" gives "3,9".
                        if (idBuf == null) {
                            idBuf = new StringBuffer();
                        }
                        else {
                            idBuf.append(",");
                        }

                        idBuf.append(tmpCodeSetId);
                    }
                }

                // A null buffer means every token was the removed id, so the list becomes null
                // rather than an empty string, matching the null that the add branch treats as "no
                // ids".
                if (idBuf == null) {
                    profile.setRepositoryTaxonomyIdList(null);
                }
                else {
                    profile.setRepositoryTaxonomyIdList(idBuf.toString());
                }
            }
        }

        // Storing happens only when the list changed, so repeated adds or removals of the same id
        // do not store again.
        if (updateFlag) {
            try {
                ProfileFacade.getInstance().storeSimpleProfile(profile, Boolean.valueOf(false), bs);
                return true;
            }
            catch (Exception ex) {
                // A failed store is logged and reported as false instead of being thrown.
                getLogger().severe(ex);
            }
        }

        return false;
    }

}
