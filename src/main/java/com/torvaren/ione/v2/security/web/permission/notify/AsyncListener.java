/*
 * Shiro login listener that runs plugin-supplied handlers after each successful authentication, in
 * two stages. On success it looks up the user record by account, calls every SyncLoginHandler
 * inline, then posts a login event to "login_event_queue". processEvent hands such an event to
 * every AsyncLoginHandler. The handler lists are filled at construction and rebuilt whenever a
 * plugin watch event arrives on the global event bus. Each handler call is wrapped, so one failing
 * handler is logged and the rest still run.
 */
package com.torvaren.ione.v2.security.web.permission.notify;

import com.google.common.eventbus.Subscribe;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.itone.core.msg.IPublisher;
import com.torvaren.itone.core.msg.MsgPubSubUtils;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.plugin.pojo.PluginWatchEvent;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.event.AbstractProcessor;
import com.torvaren.itone.utils.GlobalEventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationListener;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncListener extends AbstractProcessor<AsyncLoginEvent> implements AuthenticationListener, IPublisher {
    private static final String LOGIN_EVENT_QUEUE = "login_event_queue";
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncListener.class);
    /**
     * Copy-on-write lists let logins iterate a stable snapshot while a plugin reload clears and
     * refills them.
     */
    private CopyOnWriteArrayList<AsyncLoginHandler> asyncLoginHandlers = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<SyncLoginHandler> syncLoginHandlers = new CopyOnWriteArrayList();


    @Override
    protected void startUp() throws Exception {
        super.startUp();
    }

    public AsyncListener() {
        super(LOGIN_EVENT_QUEUE);
        // Registers this instance as publisher of the queue it also processes, and subscribes it
        // to the global bus so processPluginWatchEvent receives plugin changes.
        MsgPubSubUtils.regPublisher(LOGIN_EVENT_QUEUE, this);

        GlobalEventBus.INSTANCE.register(this);

        this.readHandlers();
    }

    @Override
    public void onSuccess(AuthenticationToken token, AuthenticationInfo info) {
        Ci user = this.getCiByToken(token);
        // A missing record is only logged; sync handlers still run and receive a null user.
        if (user == null) {
            LOGGER.info("登录时尚未入库的用户帐号：{}", token);
        }

        for (SyncLoginHandler syncLoginHandler : this.syncLoginHandlers) {
            try {
                syncLoginHandler.execute(token, info, user);
            } catch (Throwable e) {
                LOGGER.warn("syncLoginHandler 执行错误：token:{}, info:{}, ", token, info, e);
            }
        }
        // The cast requires info to be a SimpleAuthenticationInfo; its principals, realm names and
        // salt are copied into the event as strings.
        SimpleAuthenticationInfo simpleAuthenticationInfo = (SimpleAuthenticationInfo) info;
        buildAndPostLoginEvent(simpleAuthenticationInfo);

    }

    private Ci getCiByToken(AuthenticationToken token) {
        String account = token.getPrincipal().toString();
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", account);
        ICiService userService = ServicesFactory.getService(ICiService.class);
        List<Ci> users = userService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        if (users.isEmpty()) {
            return null;
        }

        // When several records share the account, only the first one returned is used.
        return users.get(0);
    }

    private void buildAndPostLoginEvent(SimpleAuthenticationInfo simpleAuthenticationInfo) {
        AsyncLoginEvent event = new AsyncLoginEvent();
        event.setSuccess(Boolean.TRUE);
        event.setAccount(simpleAuthenticationInfo.getPrincipals().toString());
        event.setRealm(simpleAuthenticationInfo.getPrincipals().getRealmNames().toString());
        event.setByteSource(simpleAuthenticationInfo.getCredentialsSalt().toString());
        MsgPubSubUtils.post(LOGIN_EVENT_QUEUE, event);
    }

    /**
     * Failures and logouts post no event and call no handler.
     */
    @Override
    public void onFailure(AuthenticationToken token, AuthenticationException ae) {
    }

    @Override
    public void onLogout(PrincipalCollection principals) {

    }

    @Subscribe
    public void processPluginWatchEvent(PluginWatchEvent event) {
        LOGGER.info("AsyncListener 处理插件热插拔事件 : {}", event);
        // Clearing first avoids duplicates, since readHandlers appends to the existing lists.
        this.asyncLoginHandlers.clear();
        this.syncLoginHandlers.clear();
        this.readHandlers();
    }

    private void readHandlers() {
        IPluginService pluginService = ServicesFactory.getService(IPluginService.class);
        this.syncLoginHandlers.addAll(pluginService.getExtensions(SyncLoginHandler.class));
        this.asyncLoginHandlers.addAll(pluginService.getExtensions(AsyncLoginHandler.class));
    }

    @Override
    public void processEvent(AsyncLoginEvent loginEvent) {
        for (AsyncLoginHandler asyncLoginHandler : this.asyncLoginHandlers) {
            try {
                asyncLoginHandler.execute(loginEvent);
            } catch (Throwable e) {
                LOGGER.warn("AsyncLoginHandler 执行错误：loginEvent:{}, ", loginEvent, e);
            }
        }
    }


}
