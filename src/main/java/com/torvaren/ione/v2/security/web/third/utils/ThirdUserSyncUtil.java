/*
 * Creates a local user record for an account that signs in from outside, then links it to roles
 * and department-role records in the CMDB store. syncUser picks the earliest-created department
 * and passes it to syncToLocal. syncToLocal stores the user Ci with a hashed default password,
 * then assigns roles either from a single identity string or from a list of labels. Both role
 * paths collect department/role pairs and hand them to createDepRoleUserRelation, which makes sure
 * each department-role record exists, replaces the user's department-role-user relations and
 * rebuilds its role-user relations.
 */
package com.torvaren.ione.v2.security.web.third.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdUserSyncUtil {

	private static Logger LOGGER = LoggerFactory.getLogger(ThirdUserSyncUtil.class);
	
	/**
	 * Written as the "domain" attribute of every user created by syncToLocal.
	 */
	private static String DOMAIN="d0ef761d-1391-4b9c-9b96-a1634deda104";

    private static final String USER_ROLE_ID = "6d5068c7-2a86-4276-9e1c-67b5a3d7ea48";

    private static final String TEACHER_ROLE_ID = "091f9cd4-96f4-11e8-9bea-e7377dd8b574";

    private static final String STUDENT_ROLE_ID = "f86c756a-96f3-11e8-9be8-e3f3723038da";

    /**
     * Every user created by syncToLocal starts with the hash of this value as its password.
     */
    private static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";

    /**
     * 用户不存在，新建用户
     */
    public static Ci syncToLocal(String account, String displayName, String department, String sex, String identity,
        JSONArray labelsArray) {
    	LOGGER.debug("单点登录--用户为空，新建用户{}",account);
       
            Ci ci = new Ci();
            ci.setName(account);
            // Only an empty string falls back to the account; a null display name is passed
            // through unchanged. For example, account "u1001" with displayName "" is stored with
            // display name "u1001".
            ci.setDisplayName("".equals(displayName) ? account : displayName);
            ci.put("domain", DOMAIN);
            ci.put("user_type", "0");
            ci.put("account", account);
            ci.put("department", department);
            ci.put("sex", sex);
            ci.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
            
            // 新建用户密码设置
            PasswordHelper passwordHelper = new PasswordHelper();
            // 使用passwordHelper创建新用户密码
            String newPassword = passwordHelper.encryptPassword(DEFAULT_PASSWORD);
            // Only the hashed form produced by PasswordHelper is put on the record.
            ci.put("password", newPassword);

            if (ci == null) {
                return null;
            }
            ICiService service = ServicesFactory.getService(ICiService.class);

            // The returned id is used to reload the user at the end, while the relation helpers
            // below read ci.getId().
            String userId = service.create(ci);

            // The single identity is used only when it is non-blank and there are no labels;
            // otherwise the labels path runs, and it does nothing for an empty array. Example:
            // "teacher" with no labels gives the teacher role; "teacher" with two labels gives the
            // two label roles and ignores the identity. labelsArray must be non-null on both
            // paths, since size() is called on it here or in createLabelsRelation.
            if (StringUtils.isNotBlank(identity) && labelsArray.size() < 1) {
                // 创建用户身份关系
                 createIdentityRelation(ci, identity, department);
            }
            else {
                // 创建多身份关系
                createLabelsRelation(ci, labelsArray, department);
            }
            // Returns the user read back by id, so the result carries what the store holds after
            // creation rather than the local object.
            return service.getById("fa09796e-762d-4240-be51-a7e1ba3d23b7", userId);
       

    }
    
    /**
     * Returns the first record whose account matches, or null when none does; the criteria set no
     * order, so with duplicate accounts the store decides which one comes back.
     */
    public static Ci getUserInfoByAccount(String account) {
    	CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", account);
        ICiService service = ServicesFactory.getService(ICiService.class);

        List<Ci> cis = service.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);

        return cis.isEmpty() ? null : cis.get(0);
    }


    /**
     * 创建用户身份关系，根据用户身份判断，例如：教师，学生等
     */
    private static void createIdentityRelation(Ci ci, String identity, String department) {
        Relation relation = new Relation();
        relation.setType("62278b70-4b7d-4d30-88c1-ff818bea6919");
        // An identity other than teacher, student or other names no role and creates no relations.
        String roleId = null;
        // String comparison is case-sensitive, so "Teacher" falls through to the early return.
        if (identity.equals("teacher")) {
            roleId = TEACHER_ROLE_ID;
        }
        else if (identity.equals("student")) {
            roleId = STUDENT_ROLE_ID;
        }
        else if(identity.equals("other")){
            roleId = USER_ROLE_ID;
        }
        else {
            return;
        }
        // The direction is role as source and user as destination, which is the same relation type
        // that rebuildRoleUsers passes to rebuildForDestination for this user.
        relation.setSource(roleId);
        relation.setDestination(ci.getId());
        IRelationService relationService = ServicesFactory.getService(IRelationService.class);

        relationService.create(relation);
        // Exactly one department/role pair is built, so the user ends up with one
        // department-role-user relation.
        List<Ci> deptRolesList = new ArrayList<Ci>();
        Ci deptRoles = new Ci();
        deptRoles.put("department", department);
        deptRoles.put("role", roleId);
        deptRolesList.add(deptRoles);

        createDepRoleUserRelation(ci.getId(), deptRolesList);

    }

    /**
     * One role per label is resolved or created and linked to the user, and one department/role
     * pair per label is collected. All pairs go to createDepRoleUserRelation in a single call, so
     * the user's earlier department-role-user relations are replaced once with the full set.
     */
    private static void createLabelsRelation(Ci ci, JSONArray labelsArray, String department) {
        // 创建label用户角色关系
        LOGGER.debug("labelsArray,{}", labelsArray);
        if(labelsArray.size()>0) {
	        List<Ci> deptRolesList = new ArrayList<Ci>();
	
	        for(int i = 0; i < labelsArray.size(); i++) {
	            Relation relation = new Relation();
	            relation.setType("62278b70-4b7d-4d30-88c1-ff818bea6919");
	            // Each element must be a JSON object; any other element type makes this cast throw
	            // ClassCastException.
	            JSONObject labelJsonObject = (JSONObject) labelsArray.get(i);
	            // label_name转换为角色
	            String labelName = labelJsonObject.getString("label_name");
	            //判断角色信息是否存在，不存在创建
                String roleId = createRole(labelName);
                if (!StringUtils.isEmpty(roleId)) {
                    relation.setSource(roleId);
                }
	            
	            relation.setDestination(ci.getId());

	            IRelationService relationService = ServicesFactory.getService(IRelationService.class);
	            relationService.create(relation);
	
	            //	生成角色部门用户关系
	            Ci deptRoles = new Ci();
	            deptRoles.put("department", department);
	            deptRoles.put("role", roleId);
	            deptRolesList.add(deptRoles);
	        }
	        createDepRoleUserRelation(ci.getId(), deptRolesList);
	    }
    }
    
    
    /**
     * Roles are matched by display name, which is the label plus "-W"; for example "math" looks up
     * "math-W". The first match is reused, and only when none exists is a new role created and its
     * new id returned. A null roleName becomes "null-W" through string concatenation.
     */
    public static String createRole(String roleName) {
		String displayName = roleName + "-W";
		CiComplexCriteria criteria = new CiComplexCriteria();
		criteria.andEq("display_name", displayName);
		ICiService service = ServicesFactory.getService(ICiService.class);
		List<Ci> roles = service.list("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
		if (roles.size() > 0) {
			return roles.get(0).getId();
		}
		Ci ci = new Ci();
		ci.setDisplayName(displayName);
		ci.setType("af31b929-529f-4d60-a473-9b70e3e54c09");
		// Flags roles created here as custom roles.
		ci.put("is_custom", true);
		return service.create(ci);
	}

    public static Ci syncUser(String account, String name, String sex, String identity, JSONArray labelsArray) {
    	ICiService ciService = Mappers.getService(ICiService.class);
        PageCiComplexCriteria criteria = new PageCiComplexCriteria();
        // Sorting by ascending create_time with a page size of 1 selects the earliest-created
        // department record.
        criteria.asc("create_time");
        criteria.setPageSize(1);
        Page<Ci> dept = ciService.page("a93aae82-a21d-494c-91fe-e7e25de20122", criteria);
        List<Ci> depts = dept.getData();
        // depts.get(0) needs at least one department record to exist.
        String departmentId = depts.get(0).getId();
		return ThirdUserSyncUtil.syncToLocal(account, name, departmentId, sex, identity, labelsArray);
    }

    /**
     * 创建角色部门用户关系：
     *  1. 删除当前用户的所有部门角色用户关系
     *  2. 批量重建部门角色用户关系
     *  3. 重建用户-角色关系
     */
    public static Integer createDepRoleUserRelation(String userId, List<Ci> cis) {

        IRelationService relService = Mappers.getService(IRelationService.class);
        // An empty list removes both relation types for the user, with no source given, and
        // reports 0 created, so the user is left with no department-role or role links.
        if(cis.isEmpty()) {
            relService.delete(Relations.build("70eeb06a-9619-11e8-9c12-630109b78531", null, userId));
            relService.delete(Relations.build("62278b70-4b7d-4d30-88c1-ff818bea6919", null, userId));
            return 0;
        }
        // Stays null on this path and is passed unchanged to both rebuild steps.
        Ci common = null;
        // Must run first, because it fills the id of each pair, and rebuildDeptRoleUsers uses
        // those ids as the relation sources.
        createNotExistDeptRoles(cis);
        // The returned count is the result of the batch creation of department-role-user
        // relations.
        Integer count = rebuildDeptRoleUsers(cis, userId, common, relService);
        // 创建用户-角色关系
        rebuildRoleUsers(cis, userId, common, relService);
        return count;
    }

    private static Integer rebuildDeptRoleUsers(List<Ci> deptRoles, String userId, Ci common, IRelationService relService) {

        // 删除与当前用户相关的所有部门角色用户关系
        relService.delete(Relations.build("70eeb06a-9619-11e8-9c12-630109b78531", null, userId));
        // 准备新的部门角色用户关系
        List<String> deptRoleIds = Lists.transform(deptRoles, deptRole -> deptRole.getId());
        List<Relation> list = Relations.builds(common, "70eeb06a-9619-11e8-9c12-630109b78531", deptRoleIds, userId);
        // 处理排序问题，给创建时间加个递增数字
        addIncrementalCreateTime(list);
        // 批量创建部门角色用户关系
        return relService.batchCreate(list);
    }

    /**
     * 给创建时间加个递增数字，避免批量创建数据时创建时间一致导致的排序问题
     */
    private static void addIncrementalCreateTime(List<Relation> deptRoleUsers) {
        // 加个递增数字，避免创建时间一致导致的排序问题
        long current = System.currentTimeMillis();
        // Consecutive relations are spaced 10 ms apart. For example, three relations built at time
        // T get T, T+10 and T+20, so ordering by create time keeps the list order.
        for(Ci ci : deptRoleUsers) {
            ci.setCreateTime(new Date(current));
            current += 10;
        }
    }

    private static void rebuildRoleUsers(List<Ci> deptRoles, String userId, Ci common, IRelationService relService) {
        // 创建用户-角色关系
        List<String> roleIds = deptRoles.stream().map(ci -> ci.getString("role")).distinct().collect(Collectors.toList());
        relService.rebuildForDestination("62278b70-4b7d-4d30-88c1-ff818bea6919", roleIds, userId, common, true);
    }

    /**
     * 创建不存在的部门-角色关系，并填充id至此次批量创建前传入的参数中
     * 0. 此处主要是为了获取理论的部门-角色关系Id
     * 1. 批量创建不存在的部门-角色关系
     * 2. 填充id至此次批量创建前传入的参数中
     */
    private static void createNotExistDeptRoles(List<Ci> deptRoles) {
        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> notExists = new ArrayList<>(deptRoles.size());
        // Each pair is looked up by department and role together. A pair that already exists only
        // takes the found id; a missing pair is turned into a department-role record to be
        // created.
        for(Ci deptRole : deptRoles) {
            CiComplexCriteria criteria = new CiComplexCriteria();
            criteria.addAttributes("id");
            criteria.andEq("department", deptRole.getString("department"));
            criteria.andEq("role", deptRole.getString("role"));
            Ci old = ciService.getOne("330d802e-9618-11e8-851e-afe553ce3265", criteria);
            if(old != null) { // 如果部门-角色关系已经存在则直接设值，以此来确认后续创建部门-角色用户关系时，部门-角色引用可用
                deptRole.setId(old.getId());
                continue;
            }
            // Removing the id lets the store assign one. Retyping the pair makes the same object
            // both the record to create and the one that receives the id.
            deptRole.remove("id"); // 创建前移除id
            deptRole.setType("330d802e-9618-11e8-851e-afe553ce3265");
            notExists.add(deptRole);
        }
        if(!notExists.isEmpty()) {
            List<String> ids = ciService.batchCreate(notExists);
            // When the first created record still has no id after batchCreate, ids are copied back
            // by position, so the i-th returned id goes to the i-th created pair.
            if(notExists.get(0).getId() == null) { // 没有主动为id设置值时，此处是要统一回填
                int s = ids.size();
                for(int i = 0; i < s; i++) {
                    notExists.get(i).setId(ids.get(i));
                }
            }
        }
    }
}
