/*
 * Stores one department preference per user and department as a CMDB CI. setByPreferenceType
 * checks the type and the parsed content and looks up an existing CI by department and user. It
 * then either updates that CI's display range or creates a new active CI with department, user and
 * range.
 */
package com.torvaren.ione.v2.security.web.system.user.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.api.IUserPreferenceService;
import com.torvaren.ione.v2.security.web.system.user.constant.PreferenceConstant;
import com.torvaren.ione.v2.security.web.system.user.constant.PreferenceTypes;
import com.torvaren.ione.v2.security.web.system.user.pojo.UserPreferenceAttrs;
import com.torvaren.ione.v2.utils.Mappers;

/**
 * 用户个性化设置：每个用户每个部门一条个性化设置CI，UserController.preferencePage 按它过滤用户。
 */
public class UserPreferenceService implements IUserPreferenceService {

    private static final String TYPE = "172407c2-600a-11e9-843e-5b2241ea0a54";

    @Override
    public Integer setByPreferenceType(String userId, String type, String content) {
        Preconditions.checkNotNull(userId, "{userId} can't be null !");
        // Only the department type is accepted; any other type throws IllegalArgumentException
        // with the type in the message.
        Preconditions.checkArgument(PreferenceConstant.DEPARTMENT.equals(type), "不支持的个性化类型：%s", type);

        // Missing keys come back as null, which the checks below reject.
        JSONObject values = JSON.parseObject(content);
        String departmentId = values.getString(UserPreferenceAttrs.DEPARTMENT_ID);
        String range = values.getString(UserPreferenceAttrs.DISPLAY_USER_RANGE);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(departmentId), "{department_id} can't be empty !");
        Preconditions.checkArgument(PreferenceTypes.DIRECTLY_UNDER.equals(range) || PreferenceTypes.ALL_SUBORDINATE.equals(range),
                "{display_user_range} must be '0' or '1' !");

        ICiService ciService = Mappers.getService(ICiService.class);
        CiComplexCriteria criteria = new CiComplexCriteria();
        // Only the id of an existing CI is fetched, because the update below writes just the range
        // and the modifier.
        criteria.addAttributes("id");
        criteria.andEq(UserPreferenceAttrs.DEPARTMENT_ID, departmentId)
                .andEq(UserPreferenceAttrs.USER_ID, userId);
        Ci old = ciService.getOne(TYPE, criteria);

        Ci preference = new Ci();
        preference.setType(TYPE);
        preference.put(UserPreferenceAttrs.DISPLAY_USER_RANGE, range);
        preference.setModifyUser(userId);
        // An update sends only range and modifier under the old id, so the stored department and
        // user stay as they are. The count comes from the CI service, while a create always
        // reports 1.
        if (old != null) {
            preference.setId(old.getId());
            return ciService.update(preference);
        }
        preference.put(UserPreferenceAttrs.DEPARTMENT_ID, departmentId);
        preference.put(UserPreferenceAttrs.USER_ID, userId);
        preference.setStatus("A");
        ciService.create(preference);
        return 1;
    }
}
