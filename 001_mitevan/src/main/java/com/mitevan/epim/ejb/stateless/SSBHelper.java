package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Session;

/**
 * What the four stateless beans share: the web services session checked against the login session
 * it names, the reverse conversion, and the repository a web services Repository names.
 */
final class SSBHelper {

    private SSBHelper() {
    }

    /** The login session of a web services session; throws when it is unknown or of another user. */
    static Bsession bsession(Session session) throws Exception {
        return RemoteFacade.validateSession(session, SecurityFacade.getInstance());
    }

    /** The web services session of a login session. */
    static Session toSession(Bsession bs) {
        return new Session(bs.getSessionId().longValue(), bs.getBuser().getUserId().longValue(),
                bs.getLanguage(), bs.getExternalSessionInfo(), bs.getSecurityContextValue());
    }

    /** The repository named by id (when set) or else by name. */
    static MasterRepositoryObject repository(Repository rep, Bsession bs) throws Exception {
        MasterRepositoryObject mro = null;
        if (rep != null && rep.getRepositoryId() > 0) {
            mro = RepositoryFacade.getInstance().getMasterRepository(new Long(rep.getRepositoryId()), bs);
        } else if (rep != null && rep.getName() != null) {
            mro = RepositoryFacade.getInstance().getMasterRepositoryObjectByName(rep.getName(), bs);
        }
        if (mro == null) {
            throw new Exception("Repository not found: "
                    + (rep == null ? null : (rep.getRepositoryId() > 0 ? String.valueOf(rep.getRepositoryId()) : rep.getName())));
        }
        return mro;
    }

    /** The fault of an operation this server does not carry out. */
    static Exception notAvailable(String operation) {
        return new Exception("Operation " + operation + " is not available on this server.");
    }
}
