package com.mitevan.stubs.enable;

import com.mitevan.enable.webservice.ArrayOfSession;
import com.mitevan.enable.webservice.ArrayOfstring;
import com.mitevan.enable.webservice.IEnableSecurityService;
import com.mitevan.enable.webservice.ObjectFactory;
import com.mitevan.enable.webservice.Session;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;

/**
 * Stand-in for the outside Enable security-session service (see pom.xml of this module). Sessions are
 * numbered from 1 and kept with their user and GID until removed; AddItemIds keeps a list of item ids
 * under a new key (a GID) that GetItemIds returns them for.
 */
@WebService(serviceName = "EnableSecurityService",
            portName = "BasicHttpBinding_IEnableSecurityService",
            targetNamespace = "http://www.mitevan.com/enable/services",
            endpointInterface = "com.mitevan.enable.webservice.IEnableSecurityService")
public class EnableSecurityServiceImpl implements IEnableSecurityService {

    private final ObjectFactory of = new ObjectFactory();
    private final AtomicLong nextSessionId = new AtomicLong(1);
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, List<String>> itemIds = new LinkedHashMap<String, List<String>>();

    @Override
    public synchronized Long createSession(String userName, String gid) {
        long id = nextSessionId.getAndIncrement();
        Session s = new Session();
        s.setSessionId(of.createSessionSessionId(String.valueOf(id)));
        s.setUserId(of.createSessionUserId(userName));
        s.setGID(of.createSessionGID(gid));
        s.setTokenId(of.createSessionTokenId(UUID.randomUUID().toString()));
        try {
            s.setTimeCreated(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (Exception e) {
            // no creation time then
        }
        sessions.put(String.valueOf(id), s);
        return id;
    }

    @Override
    public synchronized Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    @Override
    public synchronized void removeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public synchronized ArrayOfSession getAllSessions() {
        ArrayOfSession all = new ArrayOfSession();
        all.getSession().addAll(sessions.values());
        return all;
    }

    @Override
    public synchronized String addItemIds(ArrayOfstring ids) {
        String key = UUID.randomUUID().toString();
        itemIds.put(key, new ArrayList<String>(ids == null ? new ArrayList<String>() : ids.getString()));
        return key;
    }

    @Override
    public synchronized ArrayOfstring getItemIds(String gId) {
        ArrayOfstring a = new ArrayOfstring();
        List<String> l = itemIds.get(gId);
        if (l != null) {
            a.getString().addAll(l);
        }
        return a;
    }
}
