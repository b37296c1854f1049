/*
 * Pairs a user id with a permission code for an asset group grant; both are plain strings and
 * nothing validates them.
 */
package com.torvaren.ione.v2.security.web.system.assetgroup.pojo;

/**
 * 资产组授权给用户的权限
 */
public class UserPermission {

    /**
     * 用户id
     */
    private String user;

    /**
     * 权限，例如 W（读写）
     */
    private String permission;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
