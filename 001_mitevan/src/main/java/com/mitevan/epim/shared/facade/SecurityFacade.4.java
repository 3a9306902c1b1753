package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.RepositoryComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * This class is the entry point to perform actions concerned with security.
 *  
 */
public class SecurityFacade extends BaseFacade
{
    private SessionFactory factory = null;

    
    /**
     * Get security for a user or group
     * @param objName: Buser or Bgroup 
     * @param objId: the user/group id
     * @param bsession
     * @return HashMap key: Buser,Bgroup etc value: ArrayList<ObjectSecurityObject>
     * @throws Exception
     */
    public HashMap<String,ArrayList<ObjectSecurityObject>> getSecurityForUserOrGroup(String objName, Long objId, Bsession bsession) throws Exception {
        // Keys are "Type_TYPE" for each securable type, plus "Buser", "Bgroup", "BrmtDsn",
        // "BtradingPartner", "Bprofile", "BcodeSet", "Taxonomy", "Hierarchy",
        // "BtransmissionOption", "BattrSecurityFilter", "BitemSecurityFilter", "BfileDefinition",
        // "BrepositoryGroup", "BstyleMap", "BpubContext" and "BmasterRepository". The map is empty
        // when objName is neither "Buser" nor "Bgroup".
        HashMap<String,ArrayList<ObjectSecurityObject>> securityMap = new HashMap<String,ArrayList<ObjectSecurityObject>>();
        
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            // Runs before any lookup below. The returned session is not used here, and finally
            // releases it only through closeIfLocal.
            chSession.getSession();
            getLogger().log(Level.INFO, "Enter" + " - objName: " + objName + " objId: " + objId);
            
            // Any other name returns an empty map without writing the "Exit" log line. The session
            // opened above is still closed in finally. A null objName throws here and is rethrown
            // as a CatalogException.
            if(!objName.equals("Buser") && !objName.equals("Bgroup"))
                return securityMap;

            boolean isUser = true;
            if(objName.equals("Bgroup"))
                isUser = false;

            // get the existing object security for this user or group
            List<BobjSecurity> existingSecurityList = new ArrayList<BobjSecurity>();
            
            Buser buser  = null;
            Bgroup bgroup = null;
            boolean isSystem = false;
            
            // This flag depends on the caller's session, not on the target. It only affects
            // whether type rows are editable.
            boolean currentSystem = this.isSystemUser(bsession);
            if(isUser) {
                // the user with id 1 is the system user
                existingSecurityList = getObjectSecurityForUserOrGroup(objId.intValue(), 0, bsession);
                buser = AdminFacade.getInstance().getUser(objId, false, bsession);
                // If getUser returns null, this throws and the caller gets a CatalogException.
                if(buser.getUserId().intValue() == 1)
                    isSystem = true;
            }
            else {
                // the group with id 1 is the system group
                existingSecurityList = getObjectSecurityForUserOrGroup(objId.intValue(), 1, bsession);
                bgroup = AdminFacade.getInstance().getGroup(objId, false, bsession);
                if(bgroup.getGroupId().intValue() == 1)
                    isSystem = true;
            }
            
            //iterator through the list and setup a map for easy access
            
            HashMap<String, BobjSecurity> existingSecurityMap = new HashMap<String, BobjSecurity>();
            HashMap<String, BobjSecurity> globalObjPrivsMap = new HashMap<String, BobjSecurity>();

            // Splits the loaded entries into global ones, which have no user, group or object, and
            // all others. Each list below resolves an object against the target's own entry first
            // and the global one second.
            for(Iterator<BobjSecurity> iter = existingSecurityList.iterator(); iter.hasNext();) {
                BobjSecurity objSecurity = (BobjSecurity) iter.next();
                
                // entries without user, group and object apply globally; their bitmasks are merged
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null 
                        && objSecurity.getObjId() == null)
                {
                    // objId is always null in this branch, so the key is always "Type:null". This
                    // matches the fallback lookups below, such as "Buser:null".
                    String nameToUse = objSecurity.getObjName() + ":" + objSecurity.getObjId();
                    BobjSecurity alreadyOne = globalObjPrivsMap.get(nameToUse);
                    if(alreadyOne != null) {
                        // Both masks go through intValue(), so only the low 32 bits survive the
                        // OR. For example, 5 | 10 gives 15 on the later entry, which then replaces
                        // the earlier one in the map. With three or more global entries for a
                        // type, the last one carries the union of all of them.
                        Long newPermissionBitmask = new Long(alreadyOne.getPermissionBitmask().intValue() | objSecurity.getPermissionBitmask().intValue());
                        objSecurity.setPermissionBitmask(newPermissionBitmask);
                    }
                    globalObjPrivsMap.put(nameToUse, objSecurity);
                        
                }
                else
                    existingSecurityMap.put(new String(objSecurity.getObjName() + ":" + objSecurity.getObjId()), objSecurity);

            }

            for(int i=0; i<EPIMConstants.SECURABLE_ENTITY_LIST.length; i++){
                // type security for which user can be assigned privileges
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                                        
                String typeName = EPIMConstants.SECURABLE_ENTITY_LIST[i];
                String key = typeName + ":" + "null";
                ArrayList<ObjectSecurityObject> securityList = new ArrayList<ObjectSecurityObject>();
                // Only the target's own type-level entry is consulted here. The global map is not
                // used as a fallback for type rows, so a missing entry starts at 0.
                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) {
                    // type level security, not tied to a specific object
                    objSecurity = new BobjSecurity();
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjName(typeName);
                    objSecurity.setPermissionBitmask(new Long(0));
                }
                // Type rows can be edited only when the session belongs to the system user, and
                // never when the target itself is the system user or group. Per-object rows below
                // use each object's canEdit() instead.
                if(currentSystem && !isSystem)
                    securityObject.setEnabled(true);
                if(isSystem) {
                    // can't change the security of system and above objects
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                securityList.add(securityObject);
                // Each type gets a list with exactly one element, under the key "Type_TYPE", so it
                // cannot collide with the per-type list keys added below.
                securityMap.put(typeName + "_TYPE", securityList);
            }

            // generate an obj security object for each obj if doesn't exist in table
            ArrayList<ObjectSecurityObject> userSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Buser> userList = AdminFacade.getInstance().getUserList(bsession);
            for(Iterator<Buser> iter = userList.iterator(); iter.hasNext();) {
                Buser user = (Buser) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                // Per-object rows are editable when the object allows editing, unless the target
                // is the system user or group.
                if(user.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                // Must use the same "Type:id" format as the keys built from the loaded entries,
                // for example "Buser:42".
                String key = new String("Buser:" + user.getUserId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    // Fallback order is the target's own entry for this object, then the merged
                    // global mask for the type, then 0.
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("Buser:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    // Built only for the returned map; nothing in this method saves it.
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    // Exactly one of buser and bgroup is non-null, so the new entry belongs to the
                    // target user or group.
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(user.getUserId());
                    objSecurity.setObjDisplayName(user.getLogin());
                    objSecurity.setObjName("Buser");
                }
                // A new entry always has the target user or group set, so this only disables
                // entries loaded with neither a user nor a group. Those are global entries for one
                // object, which cannot be edited from the target's view.
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null) {
                    securityObject.setEnabled(false);
                }
                // This runs after the lookup, so for the system target the fixed mask also
                // overwrites entries that were loaded from storage.
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // The entry is built for every user, but only users with an id above 1 are listed.
                // This keeps the system user, id 1, out of the list.
                if(user.getUserId().intValue() > 1)
                    userSecurityList.add(securityObject);
            }
            securityMap.put("Buser", userSecurityList);

            ArrayList<ObjectSecurityObject> bgroupSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Bgroup> groupList = AdminFacade.getInstance().getGroupList(bsession);
            for(Iterator<Bgroup> iter = groupList.iterator(); iter.hasNext();) {
                Bgroup group = (Bgroup) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(group.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("Bgroup:" + group.getGroupId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("Bgroup:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(group.getGroupId());
                    objSecurity.setObjDisplayName(group.getName());
                    objSecurity.setObjName("Bgroup");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // As with users, the system group with id 1, and any lower id, is built but not
                // listed.
                if(group.getGroupId().intValue() > 1)
                    bgroupSecurityList.add(securityObject);
            }
            securityMap.put("Bgroup", bgroupSecurityList);

            
            ArrayList<ObjectSecurityObject> dsnSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BrmtDsn> dsnList = DsnFacade.getInstance().getDsnList(bsession);
            for(Iterator<BrmtDsn> iter = dsnList.iterator(); iter.hasNext();) {
                BrmtDsn dsn = (BrmtDsn) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(dsn.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BrmtDsn:" + dsn.getRmtDsnId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BrmtDsn:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(dsn.getRmtDsnId());
                    objSecurity.setObjDisplayName(dsn.getName());
                    objSecurity.setObjName("BrmtDsn");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // Unlike users and groups, every data source is listed, with no id filter. The
                // same holds for all the lists below.
                dsnSecurityList.add(securityObject);
            }
            securityMap.put("BrmtDsn", dsnSecurityList);

            
            ArrayList<ObjectSecurityObject> tpSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BtradingPartner> tpList = TradingPartnerFacade.getInstance().getTradingPartnerList(bsession);
            for(Iterator<BtradingPartner> iter = tpList.iterator(); iter.hasNext();) {
                BtradingPartner tradingPartner = (BtradingPartner) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(tradingPartner.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BtradingPartner:" + tradingPartner.getTradingPartnerId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BtradingPartner:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(tradingPartner.getTradingPartnerId());
                    objSecurity.setObjDisplayName(tradingPartner.getName());
                    objSecurity.setObjName("BtradingPartner");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                tpSecurityList.add(securityObject);
            }
            securityMap.put("BtradingPartner", tpSecurityList);

            
            ArrayList<ObjectSecurityObject> profileSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Bprofile> profileList = ProfileFacade.getInstance().getProfileList(bsession);
            for(Iterator<Bprofile> iter = profileList.iterator(); iter.hasNext();) {
                Bprofile profile = (Bprofile) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(profile.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("Bprofile:" + profile.getProfileId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("Bprofile:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(profile.getProfileId());
                    objSecurity.setObjDisplayName(profile.getName());
                    objSecurity.setObjName("Bprofile");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                profileSecurityList.add(securityObject);
            }
            securityMap.put("Bprofile", profileSecurityList);

            
            ArrayList<ObjectSecurityObject> codeSetSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BcodeSet> codeSetList = ProfileFacade.getInstance().getCodeSetList(0, bsession);
            for(Iterator<BcodeSet> iter = codeSetList.iterator(); iter.hasNext();) {
                BcodeSet codeSet = (BcodeSet) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(codeSet.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + codeSet.getCodeSetId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(codeSet.getCodeSetId());
                    objSecurity.setObjDisplayName(codeSet.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                codeSetSecurityList.add(securityObject);
            }
            securityMap.put("BcodeSet", codeSetSecurityList);

            ArrayList<ObjectSecurityObject> taxonomySecurityList = new ArrayList<ObjectSecurityObject>();

            // Taxonomies use the same "BcodeSet:" keys and the same "BcodeSet:null" fallback as
            // plain code sets. A code set returned by more than one of these lists shows the same
            // stored entry in each list.
            List<BcodeSet> taxonomyList = ProfileFacade.getInstance().getCodeSetList(3, bsession);
            for(Iterator<BcodeSet> iter = taxonomyList.iterator(); iter.hasNext();) {
                BcodeSet taxonomy = (BcodeSet) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(taxonomy.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + taxonomy.getCodeSetId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(taxonomy.getCodeSetId());
                    objSecurity.setObjDisplayName(taxonomy.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                taxonomySecurityList.add(securityObject);
            }
            // Stored under "Taxonomy" rather than a class name. The same applies to "Hierarchy"
            // below.
            securityMap.put("Taxonomy", taxonomySecurityList);

            ArrayList<ObjectSecurityObject> hierarchySecurityList = new ArrayList<ObjectSecurityObject>();

            List<BcodeSet> hierarchyList = ProfileFacade.getInstance().getCodeSetList(1, bsession);
            for(Iterator<BcodeSet> iter = hierarchyList.iterator(); iter.hasNext();) {
                BcodeSet hierarchy = (BcodeSet) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(hierarchy.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + hierarchy.getCodeSetId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(hierarchy.getCodeSetId());
                    objSecurity.setObjDisplayName(hierarchy.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                hierarchySecurityList.add(securityObject);
            }
            securityMap.put("Hierarchy", hierarchySecurityList);

            ArrayList<ObjectSecurityObject> transmissionOptionSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BtransmissionOption> transmissionOptionList = TransmissionOptionFacade.getInstance().getTransmissionOptionList(bsession);
            for(Iterator<BtransmissionOption> iter = transmissionOptionList.iterator(); iter.hasNext();) {
                BtransmissionOption transmissionOption = (BtransmissionOption) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(transmissionOption.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BtransmissionOption:" + transmissionOption.getTransmissionOptionId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BtransmissionOption:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(transmissionOption.getTransmissionOptionId());
                    objSecurity.setObjDisplayName(transmissionOption.getName());
                    objSecurity.setObjName("BtransmissionOption");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                transmissionOptionSecurityList.add(securityObject);
            }
            securityMap.put("BtransmissionOption", transmissionOptionSecurityList);

            ArrayList<ObjectSecurityObject> attrSecurityFilterSecurityList = new ArrayList<ObjectSecurityObject>();
            
            // Unlike the per-master call below, this list is fetched with a fixed first argument.
            List<BattrSecurityFilter> attrSecurityFilterList = getAttrSecurityFilterList(1, bsession);
            for(Iterator<BattrSecurityFilter> iter = attrSecurityFilterList.iterator(); iter.hasNext();) {
                BattrSecurityFilter attrSecurityFilter = (BattrSecurityFilter) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(attrSecurityFilter.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BattrSecurityFilter:" + attrSecurityFilter.getAttrSecurityFilterId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BattrSecurityFilter:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(attrSecurityFilter.getAttrSecurityFilterId());
                    objSecurity.setObjDisplayName(attrSecurityFilter.getName());
                    objSecurity.setObjName("BattrSecurityFilter");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                attrSecurityFilterSecurityList.add(securityObject);
            }
            securityMap.put("BattrSecurityFilter", attrSecurityFilterSecurityList);

            ArrayList<ObjectSecurityObject> itemSecurityFilterSecurityList = new ArrayList<ObjectSecurityObject>();
            
            List<BitemSecurityFilter> itemSecurityFilterList = getItemSecurityFilterList(bsession);
            for(Iterator<BitemSecurityFilter> iter = itemSecurityFilterList.iterator(); iter.hasNext();) {
                BitemSecurityFilter itemSecurityFilter = (BitemSecurityFilter) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(itemSecurityFilter.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BitemSecurityFilter:" + itemSecurityFilter.getItemSecurityFilterId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BitemSecurityFilter:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(itemSecurityFilter.getItemSecurityFilterId());
                    objSecurity.setObjDisplayName(itemSecurityFilter.getName());
                    objSecurity.setObjName("BitemSecurityFilter");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                itemSecurityFilterSecurityList.add(securityObject);
            }
            securityMap.put("BitemSecurityFilter", itemSecurityFilterSecurityList);

            ArrayList<ObjectSecurityObject> fileDefSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BfileDefinition> fileDefList = DsnFacade.getInstance().getFileDefinitionList(bsession);
            for(Iterator<BfileDefinition> iter = fileDefList.iterator(); iter.hasNext();) {
                BfileDefinition fileDef = (BfileDefinition) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(fileDef.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BfileDefinition:" + fileDef.getFileDefinitionId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BfileDefinition:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(fileDef.getFileDefinitionId());
                    objSecurity.setObjDisplayName(fileDef.getName());
                    objSecurity.setObjName("BfileDefinition");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                fileDefSecurityList.add(securityObject);
            }
            securityMap.put("BfileDefinition", fileDefSecurityList);

            ArrayList<ObjectSecurityObject> repoGroupSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BrepositoryGroup> repoGroupList = RepositoryFacade.getInstance().getRepositoryGroupList(bsession);
            for(Iterator<BrepositoryGroup> iter = repoGroupList.iterator(); iter.hasNext();) {
                BrepositoryGroup repoGroup = (BrepositoryGroup) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(repoGroup.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BrepositoryGroup:" + repoGroup.getRepositoryGroupId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BrepositoryGroup:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(repoGroup.getRepositoryGroupId());
                    objSecurity.setObjDisplayName(repoGroup.getName());
                    objSecurity.setObjName("BrepositoryGroup");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                repoGroupSecurityList.add(securityObject);
            }
            securityMap.put("BrepositoryGroup", repoGroupSecurityList);

            ArrayList<ObjectSecurityObject> styleMapSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BstyleMap> styleMapList = PubFacade.getInstance().getStyleMapList(true, bsession);
            for(Iterator<BstyleMap> iter = styleMapList.iterator(); iter.hasNext();) {
                BstyleMap styleMap = (BstyleMap) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(styleMap.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BstyleMap:" + styleMap.getStyleMapId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BstyleMap:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(styleMap.getStyleMapId());
                    objSecurity.setObjDisplayName(styleMap.getName());
                    objSecurity.setObjName("BstyleMap");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                styleMapSecurityList.add(securityObject);
            }
            securityMap.put("BstyleMap", styleMapSecurityList);

            ArrayList<ObjectSecurityObject> pubContextSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BpubContext> pubContextList = PubFacade.getInstance().getPubContextList(true, bsession);
            for(Iterator<BpubContext> iter = pubContextList.iterator(); iter.hasNext();) {
                BpubContext pubContext = (BpubContext) iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(pubContext.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BpubContext:" + pubContext.getPubContextId());

                BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BpubContext:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(pubContext.getPubContextId());
                    objSecurity.setObjDisplayName(pubContext.getName());
                    objSecurity.setObjName("BpubContext");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                pubContextSecurityList.add(securityObject);
            }
            securityMap.put("BpubContext", pubContextSecurityList);

            // BmasterRepositoryList
            ArrayList<ObjectSecurityObject> masterSecurityList = new ArrayList<ObjectSecurityObject>();

            // Only this list is checked for null. A null result leaves "BmasterRepository" mapped
            // to an empty list.
            List<BmasterRepository> masterList = RepositoryFacade.getInstance().getMasterRepositoryList(bsession);
            if(masterList != null) {
                // Sorts the list returned by the facade in place.
                Collections.sort(masterList, new RepositoryComparator(1));
                
                for(Iterator<BmasterRepository> iter = masterList.iterator(); iter.hasNext();) {
                    BmasterRepository master = (BmasterRepository) iter.next();
                    ObjectSecurityObject securityObject = new ObjectSecurityObject();
                    if(master.canEdit() && !isSystem)
                        securityObject.setEnabled(true);
                    String key = new String("BmasterRepository:" + master.getMasterRepositoryId());

                    BobjSecurity objSecurity = (BobjSecurity) existingSecurityMap.get(key);
                    // Filter selections are read for every master, whether or not an object
                    // security entry exists. When a security record is found, its filter is
                    // assumed to be non-null.
                    if(isUser) {
                        BattrSecurity attrSecurity = this.getAttrSecurity(objId, 0, master.getMasterRepositoryId(), 0, bsession);
                        if(attrSecurity != null)
                            securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());

                        BitemSecurity itemSecurity = this.getItemSecurity(objId, 0, master.getMasterRepositoryId(), 0, bsession);
                        if(itemSecurity != null)
                            securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
                    }
                    else {
                        BattrSecurity attrSecurity = this.getAttrSecurity(objId, 1, master.getMasterRepositoryId(), 0, bsession);
                        if(attrSecurity != null)
                            securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());

                        BitemSecurity itemSecurity = this.getItemSecurity(objId, 1, master.getMasterRepositoryId(), 0, bsession);
                        if(itemSecurity != null)
                            securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
                    }

                    if(objSecurity == null) { 
                        Long privs = new Long(0);
                        objSecurity = (BobjSecurity) globalObjPrivsMap.get(new String("BmasterRepository:null"));
                        if(objSecurity != null)
                            privs = objSecurity.getPermissionBitmask();
                        objSecurity = new BobjSecurity();
                        objSecurity.setPermissionBitmask(privs);
                        objSecurity.setBuser(buser);
                        objSecurity.setBgroup(bgroup);
                        objSecurity.setObjId(master.getMasterRepositoryId());
                        objSecurity.setObjDisplayName(master.getName());
                        objSecurity.setObjName("BmasterRepository");
                    }
                    if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                        securityObject.setEnabled(false);
                    if(isSystem) {
                        objSecurity.setPermissionBitmask(new Long(31743L));
                    }
                    securityObject.setObjSecurity(objSecurity);
                    // The candidate filters come from the master's profile. Item filters are also
                    // narrowed by the master's repository id, so getBprofile() must not be null
                    // for any master.
                    List<BattrSecurityFilter> attrFilterForMasterList = this.getAttrSecurityFilterList(master.getBprofile().getProfileId(), null, bsession) ;
                    securityObject.setAttrSecurityFilterList(attrFilterForMasterList);
                    
                    List<BitemSecurityFilter> itemFilterForMasterList = this.getItemSecurityFilterList(master.getBprofile().getProfileId(), master.getRepositoryId(), bsession) ;
                    securityObject.setItemSecurityFilterList(itemFilterForMasterList);
                    
                    masterSecurityList.add(securityObject);
                }
            }
            securityMap.put("BmasterRepository", masterSecurityList);
        }
        catch(Exception e)
        {
            // Only the message is logged. The full cause travels inside the CatalogException, with
            // objName and objId as arguments.
            getLogger().log(Level.SEVERE,
                    "EXCEPTION: " + e.getMessage());
            Object[] arguments = { objName, objId };

            throw new CatalogException("security.facade",
                    "security.facade.error.getSecurityForUserOrGroup", arguments,
                    e, bsession);
        }
        finally
        {
            // If closing fails, the CatalogException thrown here replaces any exception already
            // leaving the try block, so the original cause is lost.
            try
            {
                if(chSession != null)
                    chSession.closeIfLocal();
            }
            catch(Exception e)
            {
                getLogger().log(Level.SEVERE,
                        "EXCEPTION: " + e.getMessage());
                Object[] arguments = { objName, objId };

                throw new CatalogException("security.facade",
                        "security.facade.error.getSecurityForUserOrGroup", arguments,
                        e, bsession);
            }
        }
        // Reached only on the normal path, not after the early return for an unsupported objName.
        getLogger().log(Level.INFO, "Exit");
        return securityMap;
    }

}
