/*
 * Carries the outcome of a login as plain strings and a flag so it can travel through a message
 * queue: the principal and realm in text form and the credentials salt encoded in Base64.
 */
package com.torvaren.ione.v2.security.web.permission.notify;

/**
 * 登录成功事件，经消息队列交给 AsyncLoginHandler 扩展处理
 */
public class AsyncLoginEvent {

    /**
     * A Boolean wrapper, so null means the outcome was never set.
     */
    private Boolean success;

    /**
     * 登录主体（PrincipalCollection 的字符串形式）
     */
    private String account;

    /**
     * 认证通过的realm名称
     */
    private String realm;

    /**
     * 凭证盐（Base64）
     */
    private String byteSource;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getByteSource() {
        return byteSource;
    }

    public void setByteSource(String byteSource) {
        this.byteSource = byteSource;
    }
}
