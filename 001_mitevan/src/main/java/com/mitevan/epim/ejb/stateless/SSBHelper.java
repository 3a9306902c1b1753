/*
 * Gathers static conversions and lookups for bean methods. bsession turns an incoming web services
 * Session into a checked login session, and the lookups then take that Bsession to reach the
 * repository, saved set and profile facades. toSession goes the other way for replies. The helpers
 * that copy arrays and lists treat null as empty, and the lookups that find nothing throw a plain
 * Exception carrying the requested key.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Session;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * What the four stateless beans share: the web services session checked against the login session
 * it names, the reverse conversion, and the repository a web services Repository names.
 */
final class SSBHelper {

    /**
     * Private so that no instance is made; every member is static and no state is held.
     */
    private SSBHelper() {
    }

    /** The login session of a web services session; throws when it is unknown or of another user. */
    static Bsession bsession(Session session) throws Exception {
        // repository, temporarySavedSet and nodeCode all need the Bsession this returns, so it has
        // to be called before them.
        return RemoteFacade.validateSession(session, SecurityFacade.getInstance());
    }

    /** The web services session of a login session. */
    static Session toSession(Bsession bs) {
        // Unboxes the session and user ids with longValue. A login session lacking either id, or
        // lacking its user, fails with NullPointerException.
        return new Session(bs.getSessionId().longValue(), bs.getBuser().getUserId().longValue(),
                bs.getLanguage(), bs.getExternalSessionInfo(), bs.getSecurityContextValue());
    }

    /** The repository named by id (when set) or else by name. */
    static MasterRepositoryObject repository(Repository rep, Bsession bs) throws Exception {
        MasterRepositoryObject mro = null;
        // A positive id wins and the name is ignored. For example, id 7 with name X looks up id 7,
        // while id 0 with name X looks up X.
        if (rep != null && rep.getRepositoryId() > 0) {
            mro = RepositoryFacade.getInstance().getMasterRepository(new Long(rep.getRepositoryId()), bs);
        } else if (rep != null && rep.getName() != null) {
            mro = RepositoryFacade.getInstance().getMasterRepositoryObjectByName(rep.getName(), bs);
        }
        // Reached when rep is null, when it has neither a positive id nor a name, or when the
        // facade finds nothing. The message shows the id if positive, else the name, so a null rep
        // gives "Repository not found: null".
        if (mro == null) {
            throw new Exception("Repository not found: "
                    + (rep == null ? null : (rep.getRepositoryId() > 0 ? String.valueOf(rep.getRepositoryId()) : rep.getName())));
        }
        return mro;
    }

    /** The web services publication contexts of publication contexts. */
    static PubContext[] pubContexts(List<BpubContext> list) {
        // A null list gives an empty array, and the loop then does nothing.
        PubContext[] contexts = new PubContext[list == null ? 0 : list.size()];
        for (int i = 0; i < contexts.length; i++) {
            BpubContext pc = list.get(i);
            // A missing group or taxonomy code set becomes 0, and a missing type code becomes
            // null. A null context id throws NullPointerException.
            contexts[i] = new PubContext(pc.getPubContextId().longValue(), pc.getName(), pc.getDescription(),
                    pc.getTypeCode() == null ? null : String.valueOf(pc.getTypeCode()),
                    pc.getBpubContextGroup() == null ? 0 : pc.getBpubContextGroup().getPubContextGroupId().longValue(),
                    pc.getBcodeSetByTaxonomyCodeSetId() == null ? 0 : pc.getBcodeSetByTaxonomyCodeSetId().getCodeSetId().longValue());
        }
        return contexts;
    }

    /** A temporary saved set of the repository, stored with the name prefix and the time (as ItemUtil makes one for promotions). */
    static BsavedSet temporarySavedSet(BmasterRepository repo, String namePrefix, Bsession bs) throws Exception {
        BsavedSet bss = new BsavedSet();
        bss.setBuser(bs.getBuser());
        bss.setSharedInd(new Long(0L));
        // The name is the prefix followed by the current time in milliseconds.
        bss.setName(namePrefix + System.currentTimeMillis());
        bss.setTemporaryInd(new Long(1L));
        bss.setBmasterRepository(repo);
        // Returns whatever storeSavedSet returns, not bss. The list passed with it holds only this
        // repository's own id.
        return SavedSetFacade.getInstance().storeSavedSet(bss, new ArrayList<Long>(Collections.singletonList(repo.getMasterRepositoryId())), bs);
    }

    /** The ids of an array as a list. */
    static ArrayList<Long> ids(long[] itemIds) {
        ArrayList<Long> list = new ArrayList<Long>();
        // The null check in the loop condition makes a null array yield an empty list.
        for (int i = 0; itemIds != null && i < itemIds.length; i++) {
            list.add(new Long(itemIds[i]));
        }
        return list;
    }

    /** The ids of a list (none for null) as an array. */
    static long[] idArray(List<Long> ids) {
        long[] result = new long[ids == null ? 0 : ids.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element in the list throws NullPointerException on unboxing.
            result[i] = ids.get(i).longValue();
        }
        return result;
    }

    /** The pairs (none for null) as a map. */
    static HashMap<String, String> map(KeyValuePair[] pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            // On duplicate keys the later pair wins: a=1 followed by a=2 maps a to 2. A null
            // element in the array throws NullPointerException.
            map.put(pairs[i].getKey(), pairs[i].getValue());
        }
        return map;
    }

    /** The code of a taxonomy node given by its code-set detail id (0: none); throws when there is none with this id. */
    static String nodeCode(long nodeId, Bsession bs) throws Exception {
        // Zero or a negative id means no node, so null is returned without any lookup.
        if (nodeId <= 0) {
            return null;
        }
        BcodeSetDetail node = ProfileFacade.getInstance().getCodeSetDetail(new Long(nodeId), bs);
        if (node == null) {
            throw new Exception("Code set detail not found: " + nodeId);
        }
        return node.getCode();
    }

    /** The fault of an operation this server does not carry out. */
    static Exception notAvailable(String operation) {
        // Returns the exception rather than throwing it, so the caller must write throw
        // notAvailable(...) itself.
        return new Exception("Operation " + operation + " is not available on this server.");
    }
}
