/*
 * Base controller for CMDB CI records: each method gets ICiService or IRelationService through
 * Mappers and forwards the call. The CRUD and query methods wrap any service exception via handle,
 * which logs at warn and returns an AppException for the caller to throw. Create and update first
 * stamp modify_user with the session user's id. The relation helpers replace or extend the
 * relations of one type for a source or destination, and they let service exceptions through
 * unwrapped.
 */
package com.torvaren.ione.v2.security.web.system.base;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.core.jsonrpc.engine.AppException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础CI基类
 */
public class BaseCiController {

    //数据返回码
    public static final int HAS_DATA_CODE = 1;

    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseCiController.class);

    /**
     * 创建
     *
     * @param ci
     * @return
     */
    public String create(Ci ci) {
        Preconditions.checkNotNull(ci, "{ci} can't be null !");
        Preconditions.checkNotNull(ci.getType(), "{ci.type} can't be null !");

        // This runs outside the try, so a failure to get the current user surfaces as the
        // AppException built in getCurrentUser, not as a create failure.
        ci.put("modify_user", getCurrentUserId());

        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //创建请求
            return ciService.create(ci);
        } catch (Exception e) {
            throw handle(LOGGER, "创建失败！", e);
        }
    }

    /**
     * 更新
     *
     * @param ci
     * @return
     */
    public String update(Ci ci) {
        Preconditions.checkNotNull(ci, "{ci} can't be null !");
        Preconditions.checkNotNull(ci.getType(), "{ci.type} can't be null !");

        ci.put("modify_user", getCurrentUserId());
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //更新请求
            ciService.update(ci);
            // Returns the id carried by the input, not anything the service returns.
            return ci.getId();
        } catch (Exception e) {
            throw handle(LOGGER, "更新失败！", e);
        }
    }

    /**
     * 批量创建
     *
     * @param cis
     * @return
     */
    public Integer batchCreate(List<Ci> cis) {
        // Unlike create and update, the batch methods set no modify_user; the result here is the
        // size of the list the service returns.
        Preconditions.checkNotNull(cis, "{cis} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //创建请求
            return ciService.batchCreate(cis).size();
        } catch (Exception e) {
            throw handle(LOGGER, "批量创建失败！", e);
        }
    }

    /**
     * 批量更新
     *
     * @param cis
     * @return
     */
    public Integer batchUpdate(List<Ci> cis) {
        Preconditions.checkNotNull(cis, "{cis} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //更新请求
            return ciService.batchUpdate(cis);
        } catch (Exception e) {
            throw handle(LOGGER, "批量更新失败！", e);
        }
    }

    /**
     * 删除
     *
     * @param id
     * @return
     */
    public Integer deleteById(String id) {
        Preconditions.checkNotNull(id, "{id} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //删除请求
            return ciService.deleteById(id);
        } catch (Exception e) {
            throw handle(LOGGER, "删除失败！", e);
        }
    }

    /**
     * 删除
     *
     * @param ids
     * @return
     */
    public Integer deleteByIds(List<String> ids) {
        Preconditions.checkNotNull(ids, "{ids} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //删除请求
            return ciService.deleteByIds(ids);
        } catch (Exception e) {
            throw handle(LOGGER, "批量删除失败！", e);
        }
    }

    /**
     * 根据ID查询数据
     *
     * @param ciType
     * @param id
     * @return
     */
    public Ci getById(String ciType, String id) {
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(id, "{id} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //查询请求
            return ciService.getById(ciType, id);
        } catch (Exception e) {
            throw handle(LOGGER, "查询失败！", e);
        }
    }

    /**
     * 根据ID查询数据
     *
     * @param ciType
     * @param ids
     * @return
     */
    public List<Ci> getByIds(String ciType, List<String> ids) {
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(ids, "{ids} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //查询请求
            return ciService.getByIds(ciType, ids);
        } catch (Exception e) {
            throw handle(LOGGER, "批量查询失败！", e);
        }
    }

    /**
     * 查询
     *
     * @param ciType
     * @param criteria
     * @return
     */
    public List<Ci> list(String ciType, CiComplexCriteria criteria) {
        // No domain restriction is added here; the criteria go to the service as given.
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

        try {
            ICiService ciService = Mappers.getService(ICiService.class);
            return ciService.list(ciType, criteria);
        } catch (Exception e) {
            throw handle(LOGGER, "复杂查询失败！", e);
        }
    }

    /**
     * 分页查询
     *
     * @param ciType
     * @param criteria
     * @return
     */
    public Page<Ci> page(String ciType, PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        try {
            //获取服务
            ICiService ciService = Mappers.getService(ICiService.class);
            //分页查询
            return ciService.page(ciType, criteria);
        } catch (Exception e) {
            throw handle(LOGGER, "分页复杂查询失败！", e);
        }
    }

    /**==========================================通用处理=======================================*/

    /**
     * appException构造
     *
     * @param log       日志对象
     * @param msg       提示信息
     * @param throwable 异常
     * @return 异常
     */
    protected AppException handle(final Logger log, final String msg, final Throwable throwable) {
        // Passes null data, so the four-argument form builds the plain AppException.
        return handle(log, msg, null, throwable);
    }

    /**
     * appException构造
     *
     * @param log       日志对象
     * @param msg       提示信息
     * @param data      错误附带data
     * @param throwable 异常
     * @return 异常
     */
    protected AppException handle(final Logger log, final String msg, final Object data, final Throwable throwable) {
        // Logged here together with the cause, so callers only throw the returned exception and
        // don't log it again.
        log.warn(msg, throwable);
        // With data, the exception carries HAS_DATA_CODE (1) plus the data; without it, only the
        // message and cause.
        if (data == null) {
            return new AppException(msg, throwable);
        } else {
            return new AppException(HAS_DATA_CODE, msg, data, throwable);
        }
    }

    /**
     * 获取当前用户id
     *
     * @return
     */
    protected String getCurrentUserId() {
        return getCurrentUser().getId();
    }

    /**
     * 获取当前用户
     *
     * @return
     */
    protected Ci getCurrentUser() {
        try {
            return Sessions.getCurrentUser();
        } catch (Exception e) {
            throw handle(LOGGER, "获取当前用户失败！", e);
        }
    }

    /**===================================关系操作，在已有的关系基础上增加新的关系=============*/
    protected Integer addRelationsIfNotExist(String type, String source, List<String> destinations) {
        //查询已有的关系
        Relation query = Relations.build(type, source, null);
        // The query uses this type and source with a null destination; the relations it returns
        // decide which destinations are skipped.
        IRelationService service = Mappers.getService(IRelationService.class);
        List<Relation> exist = service.queryList(query);
        // Lists.transform is a lazy view that re-runs the lambda on each access, so it is copied
        // into an ImmutableList before removeAll scans it.
        List<String> existDest = Lists.transform(exist, relation -> relation.getDestination());
        //去除已有的
        destinations.removeAll(ImmutableList.copyOf(existDest));
        //如果为空，表示两者数据一样，不再做数据库操作
        if (destinations.isEmpty()){
            // removeAll changes the caller's list and drops every occurrence: with b and c already
            // present and a, b, b requested, the list becomes just a and one relation is created;
            // when every requested destination already exists, nothing is written and 0 is
            // returned.
            return 0;
        }
        //创建关系
        List<Relation> need = Relations.builds(type, source, destinations, getCurrentUserId());
        // The remaining destinations are built into relations by Relations.builds with the current
        // user id; the result is the count that batchCreate returns.
        return service.batchCreate(need);
    }

    //指定类型下，修改该对象与其他对象的关系
    protected Integer resetRelations(String type, String source, List<Relation> relations) {
        //删除类型下的关系
        Relation query = Relations.build(type, source, null);
        IRelationService service = Mappers.getService(IRelationService.class);
        // Old relations are deleted before the new ones are created, so the list passed in becomes
        // the full set for this type and source.
        service.delete(query);
        // The type and source of each given relation are overwritten, so callers need only fill in
        // the destination and the other fields.
        for (Relation relation : relations) {
            relation.setType(type);
            relation.setSource(source);
        }
        //写入新的关系
        return service.batchCreate(relations);
    }

    //指定类型下，修改与该对象关联的其他对象
    protected Integer resetRelations(String type, List<Relation> relations, String destination) {
        //删除类型下的关系
        Relation query = Relations.build(type, null, destination);
        IRelationService service = Mappers.getService(IRelationService.class);
        // Deletion happens before the null or empty check, so passing null or an empty list
        // removes every matched relation and returns 0.
        service.delete(query);
        if (relations != null && !relations.isEmpty()) {
            for (Relation relation : relations) {
                relation.setType(type);
                // Mirror of the other overload: the destination is forced and each relation keeps
                // the source it was given.
                relation.setDestination(destination);
            }
            //写入新的关系
            return service.batchCreate(relations);
        } else {
            return 0;
        }
    }

}
