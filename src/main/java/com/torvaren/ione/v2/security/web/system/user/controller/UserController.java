/*
 * Handles user management over user CIs: listing and paging (optionally narrowed by a per-user
 * department preference), create, update, batch update and delete, password reset and change
 * flows, role assignment, and Excel export and import. Writes mostly go through IUserService,
 * while duplicate checks, lookups and the first-login update go straight to ICiService. Create,
 * update, batch update and password reset first call checkEngineer or checkBatchUpdate, which ask
 * IEngineerLimitService for room for added engineers (user_type "1") and throw when it is refused.
 * Update, the password methods and import clear the session authentication cache afterwards, so
 * later authentication sees the stored changes.
 */
package com.torvaren.ione.v2.security.web.system.user.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.ICiTypeService2;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.api.IAssetGroupService;
import com.torvaren.ione.v2.security.api.IEngineerLimitService;
import com.torvaren.ione.v2.security.api.IUserPluginService;
import com.torvaren.ione.v2.security.api.IUserService;
import com.torvaren.ione.v2.security.api.constant.UserConstant;
import com.torvaren.ione.v2.security.api.pojo.SecurityAttributes;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.permission.services.ldap.LdapUtils;
import com.torvaren.ione.v2.security.web.system.user.constant.PreferenceTypes;
import com.torvaren.ione.v2.security.web.system.user.util.CiUtils;
import com.torvaren.ione.v2.security.web.system.user.util.ImportUtil;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.excel.ExpConfig;
import com.torvaren.ione.v2.web.excel.ExpData;
import com.torvaren.ione.v2.web.excel.ExpUtil;
import com.torvaren.ione.v2.web.excel.ImpBook;
import com.torvaren.ione.v2.web.excel.ImpResult;
import com.torvaren.ione.v2.web.excel.ImpUtil;
import com.torvaren.ione.v2.web.util.Booleans;
import com.torvaren.ione.v2.web.util.CiAttrUtil;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.ione.v2.web.util.UploadUtil;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.annotations.Secure;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.service.ServicesFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc: 用户管理Controller
 */
@Audit(module = "用户")
public class UserController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

    /**
     * {@link IUserService#list(CiComplexCriteria)}
     */
    public List<Ci> list(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

        return getUserService().list(criteria);
    }

    /**
     * {@link IUserService#page(PageCiComplexCriteria)}
     */
    public Page<Ci> page(PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

        return getUserService().page(criteria);
    }

    /**
     * {@link IUserService#page(PageCiComplexCriteria)}
     * @param departmentId 个性化设置所需的 部门id
     */
    public Page<Ci> preferencePage(PageCiComplexCriteria criteria, String departmentId) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

        // getPreference returns null when no department id is given or no row is stored.
        // rebuildPreferenceCriteria then changes criteria in place before paging, so the caller's
        // object carries the added department filter.
        String preference = getPreference(departmentId);
        rebuildPreferenceCriteria(criteria, departmentId, preference);

        return getUserService().page(criteria);
    }

    /**
     * 根据个性化设置，重构用户查询条件
     */
    private void rebuildPreferenceCriteria(PageCiComplexCriteria criteria, String departmentId, String preference) {

        //个性化设置内容为空，且部门id存在，则按部门id过滤
        if (Strings.isNullOrEmpty(preference) && !Strings.isNullOrEmpty(departmentId)) {
            // With no stored preference, a non-empty department id still narrows paging to that
            // exact department. A null or empty id adds no department filter at all.
            criteria.andIn("department", ImmutableList.of(departmentId));
        }

        // Preference "0" gives the same exact-department match and "1" uses andInherit on the
        // department instead. Any other stored value adds no department condition. Example: a
        // department d with a stored "1" pages with andInherit("department", d) rather than
        // andIn(d).
        if (PreferenceTypes.DIRECTLY_UNDER.equals(preference)) {
            criteria.andIn("department", ImmutableList.of(departmentId));
        }

        if (PreferenceTypes.ALL_SUBORDINATE.equals(preference)) {
            criteria.andInherit("department", departmentId);
        }
    }

    /**
     * 根据部门id，获取用户个性化设置
     */
    private String getPreference(String departmentId) {

        if (departmentId == null) {
            return null;
        }

        String userId = Sessions.getCurrentUserId();

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("display_user_range");
        // A preference row is keyed by the department id and the current session user. Only
        // display_user_range is requested, and if several rows match, the first one listed
        // decides.
        criteria.andEq("department_id", departmentId)
                .andEq("user_id", userId);
        List<Ci> preferences = getCiService().list("172407c2-600a-11e9-843e-5b2241ea0a54", criteria);
        if (preferences.isEmpty()) {
            return null;
        } else {
            return preferences.get(0).getString("display_user_range");
        }
    }

    /**
     * {@link IUserService#getById(String)}
     */
    public Ci getById(String id) {
        Preconditions.checkNotNull(id, "{ids} can't be null !");
        return getUserService().getById(id);
    }

    /**
     * {@link IUserService#list(CiComplexCriteria)}
     */
    public List<Ci> getByIds(String ciTypeId, List<String> ids) {
        Preconditions.checkNotNull(ids, "{ids} can't be null !");

        // The filter is on id only and the query runs through IUserService.list.
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andIn("id", ids);

        return getUserService().list(criteria);
    }

    /**
     * {@link IUserService#create(Ci)}
     */
    @Audit(name = "创建", type = AuditType.CREATE)
    public String create(Ci user) {
        Preconditions.checkNotNull(user, "{user} can't be null !");

        // The domain is filled first and duplicate accounts are rejected next. The license check
        // comes last, so engineer room is only requested once both earlier checks have passed.
        checkDomain(user);
        checkUser(user);
        checkEngineer(user);

        // This is the type id that checkUser, isexist and the other user lookups in this class
        // query, so created users are found by them.
        user.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");

        String password = user.getString("password");
        // The stored password is the PasswordHelper encryption of the submitted value, and the
        // plain value on the Ci is replaced by it.
        String newPassword = new PasswordHelper().encryptPassword(password);

        user.put("password", newPassword);
        user.setModifyUser(Sessions.getCurrentUserId());

        // 添加默认账号开启的属性
        user.put("account_status", SecurityAttributes.ACCOUNT_STATUS_UNLOCKED);

        // 判断用户ci 是否存在 如果存在且已被删除 先将数据恢复在 覆盖新数据
        String finger = user.getFinger();
        if (finger != null) {
            // When a CI with the same finger exists, its id is reused and its status set to "A".
            // Create then writes over that record instead of adding a second one with the same
            // finger.
            List<String> fingers = Lists.newArrayList(finger);
            Map<String, Ci> ciMap = getCiService().getBaseCiByFingers(fingers);
            Ci ori = ciMap.get(finger);
            if (ori != null) {
                user.setId(ori.getId());
                user.setStatus("A");
            }
        }

        String id = getUserService().create(user);

        //创建之后自动执行的的额外操作插件
        try {
            // The plugin runs with "userAdd" only after the user is stored. Any exception is
            // merely logged, so the create still counts and its id is returned.
            IUserPluginService service = ServicesFactory.getService(IUserPluginService.class);
            service.execute("userAdd", Lists.newArrayList(user));
        } catch (Exception e) {
            LOGGER.warn("用户特殊处理执行器插件执行错误！{}", e);
        }

        return id;
    }

    private void checkUser(Ci user) {
        // A missing or empty account is removed from the Ci and skips the uniqueness check.
        // Otherwise any user CI already holding the same account makes create fail with
        // IllegalStateException.
        String account = user.getString("account");
        if (Strings.isNullOrEmpty(account)) {
            user.remove("account");
            return;
        }
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", account);
        List<Ci> list = getCiService().list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        if (!list.isEmpty()) {
            throw new IllegalStateException("用户账号已存在，请修改！");
        }
    }

    /**
     * {@link IUserService#update(Ci)}
     */
    @Audit(name = "更新", type = AuditType.UPDATE)
    public String update(Ci user) {
        Preconditions.checkNotNull(user, "{user} can't be null !");

        checkEngineer(user);

        user.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
        // The password is dropped so a general update never overwrites the stored hash. Passwords
        // change only through restPassword, updatePassword or the first-login methods.
        user.remove("password");
        user.setModifyUser(Sessions.getCurrentUserId());

        String id = getUserService().update(user);
        // Cleared after the write, so authentication for this user no longer uses cached
        // attributes from before the update.
        Sessions.clearAuthenticationCache();
        return id;
    }

    /**
     * {@link IUserService#batchUpdate(List)}
     */
    @Audit(name = "批量更新", type = AuditType.UPDATE)
    public int batchUpdate(List<Ci> users) {
        Preconditions.checkNotNull(users, "{users} can't be null !");

        // The license check runs before modify users are set and before anything is written, so a
        // refused request leaves all users unchanged.
        checkBatchUpdate(users);

        String currentUser = Sessions.getCurrentUserId();
        users.forEach(user -> user.setModifyUser(currentUser));

        return getUserService().batchUpdate(users);
    }

    /**
     * 对比旧状态的用户，校验新增的工程师数量是否超出许可
     *
     * @param users 待更新的用户
     */
    private void checkBatchUpdate(List<Ci> users) {
        // Engineers (user_type "1") are counted among the stored versions of the same ids and
        // among the submitted ones, and the difference is applied for. Example: 2 of 4 stored
        // users are engineers and the batch marks 3, so checkApplyEngineer(1) runs. A batch that
        // removes engineers passes zero or a negative number. A submitted user without user_type
        // counts as a non-engineer.
        List<String> userIds = users.stream().map(Ci::getId).collect(Collectors.toList());
        List<Ci> oldUsers = getCiService().getByIds("fa09796e-762d-4240-be51-a7e1ba3d23b7", userIds);

        int oldEngineer = oldUsers.stream().filter(it -> "1".equals(it.get("user_type"))).collect(Collectors.toList()).size();
        int newEngineer = users.stream().filter(it -> "1".equals(it.get("user_type"))).collect(Collectors.toList()).size();
        checkApplyEngineer(newEngineer - oldEngineer);
    }

    @Audit(name = "删除", type = AuditType.DELETE)
    public int deleteByIds(List<String> ids) {
        Preconditions.checkNotNull(ids, "{ids} can't be null !");

        return getUserService().deleteByIds(ids);
    }

    /**
     * 判断用户是否已经存在
     */
    public Boolean isexist(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{ids} can't be null !");

        // Returns true as soon as any user CI matches the caller's criteria, which are passed on
        // unchanged.
        List<Ci> cis = getCiService().list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        return !cis.isEmpty();
    }

    /**
     * {@link IUserService#update(Ci)}
     */
    @Audit(name = "重置密码", type = AuditType.OTHER)
    public String restPassword(Ci user) {
        Preconditions.checkNotNull(user, "{user} can't be null !");

        // Unlike update, the submitted password is kept. It is validated against PASSWORD_PATTERN
        // in plain form and only then encrypted.
        checkEngineer(user);

        user.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");

        String password = user.getString("password");
        Preconditions.checkArgument(checkPassword(password),
                UserConstant.PASSWORD_MESSAGE);
        String newPassword = new PasswordHelper().encryptPassword(password);
        user.put("password", newPassword);
        user.setModifyUser(Sessions.getCurrentUserId());

        String id = getUserService().update(user);
        Sessions.clearAuthenticationCache();

        //修改成功判断是否为AD用户，若为AD形式，则需要把密码同步到域中
        if(LdapUtils.isLdapEnabled()) {
            // The directory receives the plain password, and only after the local update has
            // succeeded. A directory failure therefore leaves the new local password in place.
            LdapUtils.modify(user.getString("account"), password);
        }
        return id;
    }
    @Audit(name = "修改密码", type = AuditType.OTHER)
    public String updatePassword(String id , String oldPwd  , String newPwd){
        Preconditions.checkNotNull(id, "{id} can't be null !");
        Preconditions.checkNotNull(oldPwd, "{oldPwd} can't be null !");
        Preconditions.checkNotNull(newPwd, "{newPwd} can't be null !");
        ICiService ciService = Mappers.getService(ICiService.class);
        Ci ci =  ciService.getById("fa09796e-762d-4240-be51-a7e1ba3d23b7",id);
        // A missing user yields a null stored password, so the check below fails with 旧密码错误 rather
        // than with a NullPointerException.
        String pwd = ci == null ? null : ci.getString("password");
        PasswordHelper helper = new PasswordHelper();
        oldPwd = helper.encryptPassword(oldPwd);
        // Old and stored passwords are compared in encrypted form. This matches only when
        // encryptPassword gives the same output for the same input.
        Preconditions.checkArgument(oldPwd.equals(pwd), "旧密码错误");
        Preconditions.checkArgument(checkPassword(newPwd), UserConstant.PASSWORD_MESSAGE);
        // A fresh Ci carries only id, type, password and modifier, so the update touches only the
        // password field of the record.
        ci = new Ci();
        ci.setId(id);
        ci.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
        ci.put("password",helper.encryptPassword(newPwd ));
        ci.setModifyUser(Sessions.getCurrentUserId());
        String userId = getUserService().update(ci);
        Sessions.clearAuthenticationCache();
        return userId;
    }

    private boolean checkPassword(String password) {
        IUserService userService = Mappers.getService(IUserService.class);
        userService.getPasswrodRule();
        // matches() requires the whole password to fit PASSWORD_PATTERN. A null password makes
        // matcher throw NullPointerException.
        Pattern pattern = Pattern.compile(UserConstant.PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    @Deprecated
    @Audit(name = "对首次登录的内置用户进行密码强制修改", type = AuditType.OTHER)
    public String updateLoginStatus(String id, Boolean flag, String oldPwd, String newPwd) {
        Preconditions.checkNotNull(id, "{id} can not be null");
        Preconditions.checkNotNull(flag, "{firstTimeLogin} can not be null");
        Preconditions.checkNotNull(oldPwd, "{oldPwd} can not be null");
        Preconditions.checkNotNull(newPwd, "{newPwd} can not be null");

        PasswordHelper helper = new PasswordHelper();

        // The user must exist and the old password must match the stored one. The new password and
        // the given flag for is_first_time_login are then written together.
        Ci existing = getCiService().getById("fa09796e-762d-4240-be51-a7e1ba3d23b7", id);
        Preconditions.checkNotNull(existing, "{%s}用户找不到！", id);
        String pwd = existing.getString("password");
        Preconditions.checkArgument(pwd != null && pwd.equals(helper.encryptPassword(oldPwd)), "旧密码错误");

        Ci updatedUser = new Ci();
        updatedUser.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
        updatedUser.setId(id);
        updatedUser.put("password",helper.encryptPassword(newPwd ));
        updatedUser.put("is_first_time_login", flag);
        updatedUser.setModifyUser(Sessions.getCurrentUserId());

        String userId = getUserService().update(updatedUser);
        Sessions.clearAuthenticationCache();
        return userId;
    }



    @Secure(checkCSRFToken = true)
    @Audit(name = "首次登录修改密码", type = AuditType.OTHER, noLogin = BoolType.TRUE)
    public String firstLoginUpdate(String username, String oldPwd, String newPwd) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "{username} can not be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(oldPwd), "{oldPwd} can not be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(newPwd), "{newPwd} can not be empty !");

        // removeAttribute both reads and removes the encrypted password stored in the session
        // under this username, so it can be used once. A repeated call, or a username with nothing
        // stored, fails checkState with 无效的操作请求.
        String encPwd = (String) Sessions.removeAttribute(username);
        Preconditions.checkState(!Strings.isNullOrEmpty(encPwd), "无效的操作请求！");

        PasswordHelper helper = new PasswordHelper();
        // The old password is checked against that session value, not against the password stored
        // on the user record.
        Preconditions.checkArgument(encPwd.equals(helper.encryptPassword(oldPwd)), "旧密码错误");

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("id");
        criteria.andEq("account", username);
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        // The user is looked up by account with only the id attribute requested. A missing account
        // fails with the username in the message.
        Ci user = ciService.getOne("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        Preconditions.checkNotNull(user, "{%s}用户找不到！", username);
        String userId = user.getId();

        Ci updatedUser = new Ci();
        updatedUser.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
        updatedUser.setId(userId);
        updatedUser.put("password", helper.encryptPassword(newPwd ));
        updatedUser.put("is_first_time_login", false);
        // The user's own id is written as modifier rather than a session user id. The write goes
        // to ICiService directly, and then both the user service cache and the authentication
        // cache are cleared.
        updatedUser.setModifyUser(userId);
        ciService.update(updatedUser);

        getUserService().clearCache();
        Sessions.clearAuthenticationCache();
        return userId;
    }

    /**
     * 按条件查询用户
     */
    public List<Ci> listNotPermisssion(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        // Queries the user type directly through ICiService instead of IUserService.list.
        return getCiService().list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    }

    /**
     * 设置角色
     */
    @Audit(name = "设置角色", type = AuditType.OTHER)
    public Integer setRoles(String userId, List<String> roleIds) {
        Preconditions.checkNotNull(userId, "{userId} can't be null !");
        Preconditions.checkArgument(roleIds != null && !roleIds.isEmpty(), "{roleIds} can't be empty !");

        // First deletes every relation of this type that has the user as second endpoint. The call
        // therefore replaces the user's role set instead of adding to it.
        Relation param = Relations.build("62278b70-4b7d-4d30-88c1-ff818bea6919", null, userId);
        IRelationService service = Mappers.getService(IRelationService.class);
        Integer deleteCount = service.delete(param);

        // A list holding a single empty string means removing all roles. Only the delete count is
        // returned, with no relations created and no asset group sync.
        if (roleIds.size() == 1 && roleIds.get(0).isEmpty()) {
            return deleteCount;
        }

        // Builds one relation per role id towards the user. After syncUserForTask runs, the count
        // of created relations is returned.
        List<Relation> relations = Relations.builds("62278b70-4b7d-4d30-88c1-ff818bea6919", roleIds, userId, null);
        Integer size = service.batchCreate(relations);

        IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
        assetGroupService.syncUserForTask();

        return size;
    }

    /**
     * 查询密码规则
     *
     * @return map
     */
    @Audit(name = "查询密码规则", type = AuditType.OTHER, noLogin = BoolType.TRUE)
    public Map getPasswordRule() {
        IUserService userService = Mappers.getService(IUserService.class);
        return userService.getPasswrodRule();
    }

    /**
     * 导出
     * @param criteria 查询条件
     */
    public String exports(LinkedHashMap<String, List<String>> attrsMap, PageCiComplexCriteria criteria, ExpConfig config) {

        // 类型检查
        Preconditions.checkArgument(attrsMap != null && !attrsMap.isEmpty(), "{attrsMap} can't be empty !");
        List<String> userTypes = null;
        // Keys other than the base user type must be among its children. The child list is fetched
        // once, on the first such key. A foreign type fails with IllegalArgumentException naming
        // it.
        for (String type : attrsMap.keySet()) {
            if ("fa09796e-762d-4240-be51-a7e1ba3d23b7".equals(type)) {
                continue;
            }
            if (userTypes == null) {
                ICiTypeService2 ciTypeService = ServicesFactory.getService(ICiTypeService2.class);
                userTypes = ciTypeService.getChildren("fa09796e-762d-4240-be51-a7e1ba3d23b7", false);
            }
            Preconditions.checkArgument(userTypes.contains(type),  "不能导出非用户类型：%s", type);
        }

        List<ExpData> dataList = new ArrayList<ExpData>(attrsMap.size());
        // A null containsData counts as true. When containsData is false, each type becomes a
        // header-only sheet with null data.
        boolean contains = Booleans.defaultTrue(config.getContainsData());
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        // LinkedHashMap keeps insertion order, so the sheets follow the order in which the caller
        // put the types.
        for (Map.Entry<String, List<String>> entry : attrsMap.entrySet()) {
            String ciType = entry.getKey();
            List<String> names = entry.getValue();
            List<Ci> attrs = CiAttrUtil.getAttributes(ciType, names, true);
            // CiUtils.addSpecial extends the attribute list before it is used for both the sheet
            // header and the queried columns.
            CiUtils.addSpecial(attrs);
            if (!contains) {
                dataList.add(new ExpData(ciType, attrs, null));
                continue;
            }
            // One criteria object serves every type. It is created when null; otherwise its
            // attribute list is cleared, so each sheet queries only its own columns while the
            // caller's filter conditions stay.
            if (criteria == null) {
                criteria = new PageCiComplexCriteria();
            } else {
                criteria.getAttributes().clear();
            }
            criteria.addAttributes(Lists.transform(attrs, Ci::getName));
            criteria.setPageSize(1000000);
            List<Ci> users = ciService.list(ciType, criteria);
            // The rows pass through ImportUtil.convertPasswords before they go into the sheet.
            ImportUtil.convertPasswords(users);
            dataList.add(new ExpData(ciType, attrs, users));
        }

        // 多Sheet页写入数据
        return ExpUtil.exportForWrite(dataList, config);
    }

    @Audit(name = "导入", type = AuditType.OTHER, request = "用户导入")
    public ImpResult imports(HttpServletRequest req, HttpServletResponse resp) {
        Preconditions.checkNotNull(req);
        // The stopwatch starts before the upload is stored, so the reported time covers upload,
        // reading, processing and the error report.
        Stopwatch stopwatch = Stopwatch.createStarted();

        // 存储导入的数据
        File file = UploadUtil.uploadFile(req);

        // 读取数据
        ImpBook book = ImpUtil.readExcel(file);
        // An empty workbook is rejected before any data is processed.
        Preconditions.checkArgument(!book.isEmpty(), "Excel内无数据!");

        // 处理数据
        ImpResult ret = ImportUtil.dealCisFromData(book);

        // 生成错误报告
        String newFile = ImpUtil.exportForError(book);

        // elapsed(TimeUnit.SECONDS) truncates the duration, so an import under one second reports
        // 0.
        ret.setTime(stopwatch.elapsed(TimeUnit.SECONDS));
        ret.setFileName(newFile);

        // clear caches for new users
        Sessions.clearAuthenticationCache();
        // Both caches are cleared after processing, so users created by the import are seen by
        // later authentication and IUserService calls.
        getUserService().clearCache();

        // 返回结果
        return ret;
    }

    //*********************************************************************************************

    private void addDomainFilter(CiComplexCriteria criteria) {
        // base指定domain过滤
        List<String> domains = Sessions.getCurrentUserDomains();
        // Restricts the query to the domains of the session user.
        criteria.andIn("domain", domains);
    }

    private void addDomainFilter(String ciType, CiComplexCriteria criteria) {
        // For this one type the session domains are matched against id; every other type filters
        // on domain.
        String name = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5".equals(ciType)
                ? "id"
                : "domain";

        List<String> domains = Sessions.getCurrentUserDomains();
        criteria.andIn(name, domains);
    }

    private void checkDomain(Ci ci) {
        String domain = ci.getDomain();
        // A missing domain is filled only when the session user has exactly one domain. With zero
        // or several domains, a NullPointerException is thrown.
        if (domain == null) {
            List<String> domains = Sessions.getCurrentUserDomains();
            if (domains.size() == 1) {
                ci.setDomain(domains.get(0));
            } else {
                throw new NullPointerException("domain is null error");
            }
        }
    }

    private void checkEngineer(Ci user) {
        String id = user.getId();

        // 修改原本已是工程师的用户，无需再次申请授权
        if (!Strings.isNullOrEmpty(id)) {
            Ci oldUser = getById(id);
            if ("1".equals(oldUser.getString("user_type"))) {
                return;
            }
        }

        // 新增或修改工程师的情况
        String userType = user.getString("user_type");
        // Otherwise a submitted user_type of "1" requests room for one engineer. Example:
        // promoting a user stored as "0" to "1" calls apply(1).
        if ("1".equals(userType)) {
            checkApplyEngineer(1);
        }
    }

    private void checkApplyEngineer(int num) {

        //查看工程师的授权数和剩余授权数
        IEngineerLimitService service = Mappers.getService(IEngineerLimitService.class);

        // When apply refuses, AppException aborts the calling operation before anything is
        // written.
        if (!service.apply(num)) {
            throw new AppException("操作失败，工程师总数已达到许可上限。");
        }
    }

    private IUserService getUserService() {
        // The service is fetched from ServicesFactory on every call, and no field keeps it.
        return ServicesFactory.getService(IUserService.class);
    }

    private ICiService getCiService() {
        return ServicesFactory.getService(ICiService.class);
    }

}
