/*
 * View object for one role summary: id, display name, memo, role types, and two counts for linked
 * users and granted functions. The counts start at 0 rather than null, so a role with no users or
 * functions reports zero even if the caller never sets them.
 */
package com.torvaren.ione.v2.security.web.system.role.vo;

import java.util.List;

/**
 * 角色概览：角色信息及其关联的用户数、功能数
 */
public class RoleVo {

    private String id;

    private String displayName;

    private String memo;

    /**
     * List of role type values, which stays null until set, unlike the counts.
     */
    private List<String> roleType;

    private Integer associatedUserAmount = 0;

    private Integer funPermissionAmount = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public List<String> getRoleType() {
        return roleType;
    }

    public void setRoleType(List<String> roleType) {
        this.roleType = roleType;
    }

    public Integer getAssociatedUserAmount() {
        return associatedUserAmount;
    }

    /**
     * Passing null here overrides the zero default.
     */
    public void setAssociatedUserAmount(Integer associatedUserAmount) {
        this.associatedUserAmount = associatedUserAmount;
    }

    public Integer getFunPermissionAmount() {
        return funPermissionAmount;
    }

    public void setFunPermissionAmount(Integer funPermissionAmount) {
        this.funPermissionAmount = funPermissionAmount;
    }
}
