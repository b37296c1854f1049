/*
 * Two audited entry points for signing in through an external app. exchange needs no prior login:
 * it rejects empty input, loads the app's cached config, asks the external service to validate the
 * token, maps the returned identity to a local user, and logs out any current subject before
 * logging that user in. modify requires a session and binds or unbinds the current user to one
 * external identifier. All checks and side effects live in ThirdAuthenUtil, and failures reach the
 * caller as AppException.
 */
package com.torvaren.ione.v2.security.web.third.controller;

import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.third.utils.ThirdAuthenUtil;
import com.torvaren.ione.v2.security.web.third.vo.OperatorUserVo;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torvaren.ione.v2.security.web.third.constants.ThirdAuthenConstant.*;

@Audit(module = "security")
public class ThirdAuthenController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThirdAuthenController.class);

    /**
     * 第三方登录认证
     *
     * @:app is not null
     * @:token is not null
     *
     * @param:app   系统app
     * @param:token 令牌
     */
    @Audit(name = "第三方登录交换token", type = AuditType.OTHER, noLogin = BoolType.TRUE)
    public Ci exchange(String app, String token) {
        // Only the app is logged, not the token. The emptiness check that follows throws code -1
        // before any cache or network access.
        LOGGER.debug("ThirdAuthenController-exchange,{}", app);
        /* FUN:This app or token is empty. */
        ThirdAuthenUtil.checkApp(!Strings.isNullOrEmpty(app) && !Strings.isNullOrEmpty(token), ERROR_CODE_SUCCESS - 1, ERROR_MSG_APP_TOKEN_EMPTY);

        /* 初始化第三方配置 */
        Ci config = ThirdAuthenUtil.loadThirdConfig(app);
        /* 第三方反向校验token */
        Map<String, String> thirdUser = ThirdAuthenUtil.reverseAuthenToken(config, app, token);
        /* 使用第三方用户映射登录 */
        return loginWithThirdUser(thirdUser);
    }


    /**
     * 关联用户操作: 绑定或解绑当前登录用户与第三方用户
     *
     * @: OperatorUserVo{ operator=OperatorEnum, app=weishao, data=Map<String,String> }
     * @: 每次调用只能传一条数据
     * @: {
     * "operator": "create",
     * "app": "weishao",
     * "data": {
     * "openid": "abcdefg"
     * }
     * }
     * @:返回值
     * <note>:创建用户,返回id
     * <note>:删除用户,返回影响行数
     */
    @Audit(name = "第三方绑定用户操作", type = AuditType.OTHER, noLogin = BoolType.FALSE)
    public String modify(OperatorUserVo vo) {
        // Requires a non-null operator, a non-empty app and exactly one data entry, otherwise
        // fails with -1. This runs before the login check, so malformed input is reported even
        // without a session.
        ThirdAuthenUtil.checkOperatorUserVo(vo);
        /* FUN:未登录无法调用该方法 */
        String currentUserId = ThirdAuthenUtil.checkLoginStatus();
        /* FUN:按操作类型绑定或解绑 */
        return ThirdAuthenUtil.doModify(vo, currentUserId);
    }

    /**
     * 系统登录流程
     */
    public Ci loginWithThirdUser(Map<String, String> thirdUser) {
        /* 构造用户需要登录的信息 */
        Ci user = ThirdAuthenUtil.loadThirdUser(thirdUser);
        /* 退出可能与当前用户信息不一致 */
        ThirdAuthenUtil.logout();
        /* 调用登录 */
        return ThirdAuthenUtil.login(user);
    }
}
