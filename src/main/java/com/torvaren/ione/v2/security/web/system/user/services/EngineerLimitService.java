/*
 * Checks the engineer count against the license. quota reads the cap from the license
 * restrictions, remain subtracts the current count of user CIs whose user_type is "1", and apply
 * compares the result with the number to add. Every call counts again, so results reflect the CMDB
 * at the time of the call.
 */
package com.torvaren.ione.v2.security.web.system.user.services;

import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.api.IEngineerLimitService;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.license.ILicenseService;
import com.torvaren.itone.license.pojo.Restriction;

/**
 * 工程师数量的许可限制：许可的工程师数来自许可的限制项，工程师为 user_type 是 "1" 的用户。
 */
public class EngineerLimitService implements IEngineerLimitService {

    private static final String USER_TYPE = "fa09796e-762d-4240-be51-a7e1ba3d23b7";

    /**
     * 许可中限制工程师数的限制项名称
     */
    static final String ENGINEER_RESTRICTION = "system.engineer.num";

    @Override
    public int remain() {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("user_type", "1");
        ICiService ciService = Mappers.getService(ICiService.class);
        int engineers = ciService.count(USER_TYPE, criteria).intValue();
        return quota() - engineers;
    }

    @Override
    public boolean apply(int num) {
        // For example, a quota of 10 with 8 engineers gives a remain of 2, so apply(2) is true and
        // apply(3) is false. A num of 0 or less skips both the count and the license lookup.
        return num <= 0 || remain() >= num;
    }

    /**
     * @return 许可中启用的工程师限制项的上限；没有该项（没有许可）时为0
     */
    private int quota() {
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        for (Restriction restriction : licenseService.getRestrictions()) {
            if (ENGINEER_RESTRICTION.equals(restriction.getName()) && restriction.isEnable()) {
                return restriction.getMax();
            }
        }
        return 0;
    }
}
