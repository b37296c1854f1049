/*
 * Stores Shiro sessions in a SessionCache, keyed by the string form of each session id. Shiro's
 * AbstractSessionDAO calls doCreate for new sessions and doReadSession for lookups, while update,
 * delete and getActiveSessions work on the same cache directly. The cache builds its backing store
 * only on the first write, so reads and key listings made before any session is saved find
 * nothing.
 */
package com.torvaren.ione.v2.security.web.permission.session;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.security.web.permission.session.cache.SessionCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveSessionDAO extends AbstractSessionDAO {

    Logger logger = LoggerFactory.getLogger(AdaptiveSessionDAO.class);
    
    private final String SESSION_CACHE_NAME = "Shiro.Session.Cache";
    
    /**
     * The DAO builds its own cache instance under this name instead of getting one from a
     * CacheManager; the field is raw-typed, so reads are cast back to Session.
     */
    private SessionCache sessionCache = new SessionCache<>(SESSION_CACHE_NAME);
    
    @Override
    public void update(Session session) throws UnknownSessionException {
        Preconditions.checkNotNull(session, "{session} can't be null");
        // Nothing here checks that the id is already stored, so an update for an unknown id simply
        // writes it rather than throwing UnknownSessionException.
        saveSession(session);
    }

    private void saveSession(Session session) throws UnknownSessionException {
        Preconditions.checkNotNull(session.getId(), "{sessionId} can't be null");
        sessionCache.put(getStringKey(session.getId()), session);
    }

    @Override
    public void delete(Session session) {
        Preconditions.checkNotNull(session, "{session} can't be null");
        Preconditions.checkNotNull(session.getId(), "{sessionId} can't be null");
        sessionCache.remove(getStringKey(session.getId()));

    }

    @Override
    public Collection<Session> getActiveSessions() {
        Set<Session> sessions = new HashSet();
        
        Set<String> keys = sessionCache.keys();
        // keys() returns null until the first session has been stored, which is why null is
        // checked before iterating.
        if(keys != null && keys.size() > 0){
            Iterator it = keys.iterator();
            
            while(it.hasNext()){
                String key = (String)it.next();
                
                Session s = (Session)sessionCache.get(key);
                
                // a session that expired or was deleted after the keys were listed is left out
                if (s != null) {
                    sessions.add(s);
                }
            }
        }
        
        return sessions;
        
    }

    @Override
    protected Serializable doCreate(Session session) {
        Preconditions.checkNotNull(session, "{session} can't be null");
        Serializable sessionId = generateSessionId(session);
        // The id must be assigned before saving, because saveSession rejects a session whose
        // getId() is null.
        assignSessionId(session, sessionId);
        saveSession(session);
        return sessionId;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        Preconditions.checkNotNull(sessionId, "{sessionId} can't be null");
        return (Session) sessionCache.get(getStringKey(sessionId));
    }

    private String getStringKey(Serializable sessionId) {
        return sessionId.toString();
    }

}
