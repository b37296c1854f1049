/*
 * Rejects a user who has no linked role. It counts the records of one fixed CI type that are
 * related to the given user id through one fixed relation. When the count is below one, it throws
 * NoRoleException, which LoginUtils maps to the NO_ROLE error.
 */
package com.torvaren.ione.v2.security.web.util;

import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.exception.NoRoleException;
import com.torvaren.itone.core.service.ServicesFactory;

public class RoleCheckUtils {

    public static void check(String userId) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.relationOneof("62278b70-4b7d-4d30-88c1-ff818bea6919", Lists.newArrayList(userId));
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        Long count = ciService.count("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
        if(count < 1l){
            throw new NoRoleException("此账号无关联角色");
        }
    }
}
