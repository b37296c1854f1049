package com.torvaren.ione.v2.security.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

/**
 * 资产组服务：资产组与资产、用户的关系同步
 */
public interface IAssetGroupService {

    /**
     * 资产组的授权变化后，按其角色授权重建该组的角色用户授权
     */
    void syncUserForUpdate(Ci assetGroup);

    /**
     * 角色与用户的关系变化后，重建所有资产组的角色用户授权
     */
    void syncUserForTask();

    /**
     * 按动态资产组的过滤条件重建其资产关系：补上缺少的，删除不再满足条件的
     *
     * @param filter CiComplexCriteria 的JSON
     * @param userId 新建关系的修改人
     */
    void syncAssetForUpdate(String assetGroupId, String ciType, String filter, String userId);

    /**
     * @return 新加入的资产数（已在组内的不计）
     */
    Integer addAssets(String assetGroupId, List<String> assetIds);
}
