/*
 * Performs the work behind the third-party controller. checkApp turns each failed condition into
 * an AppException carrying a code and message. The reverse token check builds a URL from cached
 * app config, calls the external service over HTTP and parses its JSON reply. The local user
 * mapped to the returned identity is then looked up, and on first sight a mapping is created when
 * an account matches or can be synced. Mapping rows are bound and unbound through ICiService, and
 * login and logout act on the current Shiro subject.
 */
package com.torvaren.ione.v2.security.web.third.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.OrWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;
import com.torvaren.ione.v2.security.web.permission.LoginToken;
import com.torvaren.ione.v2.security.web.third.cache.ThirdConfigCache;
import com.torvaren.ione.v2.security.web.third.constants.OperatorEnum;
import com.torvaren.ione.v2.security.web.third.vo.OperatorUserVo;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.core.jsonrpc.engine.AppException;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

import wslite.http.HTTPClient;
import wslite.rest.RESTClient;
import wslite.rest.Response;

import static com.torvaren.ione.v2.security.web.third.constants.ThirdAuthenConstant.*;

/**
 * @description
 *
 *      1.关联用户 自定义关联字段(paramName和paramValue)
 *      2.通过第三方url解析第三方用户
 *      3.用户关联字段进行登录
 *      4.多对一与ione用户进行绑定, 可解除绑定
 *
 * 			两层约束<userId,paramName>和<paramName,paramValue>
 *
 * 			用户登录流程:1.第三方交换用户信息(第三方标示) 2.查询用户关联表信息 3.返回关联表数据并且关联登录
 */
public class ThirdAuthenUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThirdAuthenUtil.class);
    /**
     * Single-attribute projections: mapping lookups fetch only user_id, and deletes fetch only id.
     */
    private static List<String> attUserId = Collections.singletonList(USER_ID);
    private static List<String> attId = Collections.singletonList("id");

    /**
     * 第三方反向校验的结果
     */
    static class TransferVo {
        /**
         * Filled by fastjson from the external reply. An errorCode of 0 means the token was
         * accepted, and data then holds the identity fields used as mapping lookup keys.
         */
        int errorCode;
        String errorMessage;
        Map<String, String> data;

        int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        Map<String, String> getData() {
            return data;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setData(Map<String, String> data) {
            this.data = data;
        }
    }

    /**
     * 检验传入的参数是否有问题
     */
    public static void checkApp(boolean expression, int code, String message) {
        // A false expression throws with the given code and message, so code after any call can
        // assume the condition held.
        if (!expression) {
            throw new AppException(code, message);
        }
    }

    /**
     * 检查OperatorUserVo数据是否有问题
     */
    public static void checkOperatorUserVo(OperatorUserVo vo) {
        // doSave and doDelete read only the first data entry, so exactly one is required here.
        // Anything else fails with -1.
        checkApp(null != vo
                && null != vo.getOperator()
                && !Strings.isNullOrEmpty(vo.getApp())
                && null != vo.getData()
                && 1 == vo.getData().size(), ERROR_CODE_SUCCESS - 1, ERROR_MSG_PARAM_ILLEGAL);
    }

    /**
     * 判断是否登录
     *
     * @return 当前登录用户id
     */
    public static String checkLoginStatus() {
        // A missing or empty session user id means nobody is logged in, which yields 401.
        String currentUserId = Sessions.getCurrentUserId();
        checkApp(!Strings.isNullOrEmpty(currentUserId), ERROR_CODE_401, ERROR_MSG_TOKEN_ILLEGAL);
        return currentUserId;
    }

    /**
     * 根据创建或者销毁绑定用户
     */
    public static String doModify(OperatorUserVo vo, String currentUserId) {
        OperatorEnum operator = vo.getOperator();
        String result;
        // create returns the mapping row id. delete returns the count of removed rows as text, for
        // example "1". Any other operator fails with -1.
        switch (operator) {
            case create:
                result = doSave(currentUserId, vo);
                break;
            case delete:
                int row = doDelete(currentUserId, vo);
                result = String.valueOf(row);
                break;
            default:
                throw new AppException(ERROR_CODE_SUCCESS - 1, ERROR_MSG_OPERATOR_TYPE);
        }
        return result;
    }

    /**
     * 加载第三方配置信息
     */
    public static Ci loadThirdConfig(String app) {
        try {
            // Any loader failure, including the 404 raised for an unknown app, comes out of get
            // wrapped by Guava, so it is rethrown here as a plain 404.
            return ThirdConfigCache.INSTANCE.cache.get(app);
        } catch (Exception e) {
            throw new AppException(ERROR_CODE_404, ERROR_MSG_APP_NOT_SUPPORT);
        }
    }

    /**
     * 加载(自定义关联的)用户
     */
    public static Ci loadThirdUser(Map<String, String> params) {
        ICiService ciService = Mappers.getService(ICiService.class);
        /* 拼接条件 */
        CiComplexCriteria criteria = getCiComplexCriteria(params);
        List<Ci> cis = ciService.list(SYS_CONFIG_3RD_USER, criteria);
        // With no mapping row and a non-empty openid, falls back to an account lookup. For source
        // weishao it syncs a new user from the reply's name, sex, identity and JSON labels. The
        // user found is then bound to this openid through doModify, so the next login takes the
        // mapping path.
        if (0 == cis.size()) {
            String account = params.get("openid");
            String source = params.get("source");
            Ci user = null;
            if (StringUtils.isNotEmpty(account)) {
                user = ThirdUserSyncUtil.getUserInfoByAccount(account);
                if (null == user) {
                    if (null != source && source.equals("weishao")) {
                        String labels = params.get("labels");
                        JSONArray labelsArray = JSONArray.parseArray(labels);
                        user = ThirdUserSyncUtil.syncUser(account, params.get("name"), params.get("sex"), params.get("identity"), labelsArray);
                    }
                }
                // Neither the lookup nor the sync produced a user, which yields 401.
                checkApp(null != user, ERROR_CODE_401, ERROR_MSG_NO_USER_MAPPING);
                Map<String, String> data = new HashedMap();
                data.put("openid", account);
                OperatorUserVo operatorUserVo = new OperatorUserVo(OperatorEnum.create, params.get("app"), data);
                doModify(operatorUserVo, user.getId());
                return user;
            }
        }
        // Reached with at least one mapping row, or with none when openid was empty, in which case
        // this throws 401.
        checkApp(!cis.isEmpty(), ERROR_CODE_401, ERROR_MSG_NO_USER_MAPPING);
        String userId = cis.get(0).getString(USER_ID);
        // Loads the mapped user by id from a fixed type. A missing or empty record yields 401.
        Ci user = ciService.getById("fa09796e-762d-4240-be51-a7e1ba3d23b7", userId);
        checkApp(null != user && !user.isEmpty(), ERROR_CODE_401, ERROR_MSG_NO_USER_MAPPING);
        return user;
    }

    @NotNull
    private static CiComplexCriteria getCiComplexCriteria(Map<String, String> params) {
        // Takes the app value and one name/value pair from params. Once an openid key is taken, no
        // later entry replaces it; otherwise the last non-app entry in iteration order wins.
        // Example: {app=a, openid=o} gives app=a, param_name=openid, param_value=o.
        String app = null, paramName = null, paramValue = null;
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            if (APP.equals(key)) {
                app = value;
            } else if (!"openid".equals(paramName)) {
                paramName = key;
                paramValue = value;
            }
        }
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.setAttributes(attUserId);
        criteria.setAssociation(P_APP);
        criteria.andEq(THIRDAPP_APP, app).andEq(PARAM_NAME, paramName).andEq(PARAM_VALUE, paramValue);
        return criteria;
    }

    /**
     * 反向校验token
     */
    public static Map<String, String> reverseAuthenToken(Ci config, String app, String token) {
        // The URL is built first, so a missing thirdApp link fails before any network call.
        String url = fetchReverseUrl(config, token);
        HttpMethod method = HttpMethod.valueOf(config.getMapDisplayName(METHOD));
        HTTPClient httpClient = initHttpClient();
        RESTClient restClient = new RESTClient(url, httpClient);
        Response response;
        try {
            // Only GET and POST are sent; any other configured method fails with -1.
            switch (method) {
                case GET:
                    response = restClient.get();
                    break;
                case POST:
                    response = restClient.post();
                    break;
                default:
                    throw new AppException(ERROR_CODE_SUCCESS - 1, ERROR_MSG_NO_SUPPORT_METHOD);
            }
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException(ERROR_CODE_401, ERROR_MSG_TOKEN_ILLEGAL);
        }
        String text = response.getResponse().getContentAsString();
        LOGGER.debug("weishaoUserInfo,{}", text);
        // Expects a body like {"errorCode":0,"data":{...}}. A non-zero code yields 401 illegal
        // token, and null or empty data yields 401 no mapping.
        TransferVo vo = JSON.parseObject(text, TransferVo.class);
        checkApp(ERROR_CODE_SUCCESS == vo.getErrorCode(), ERROR_CODE_401, ERROR_MSG_TOKEN_ILLEGAL);
        Map<String, String> data = vo.getData();
        checkApp(null != data && !data.isEmpty(), ERROR_CODE_401, ERROR_MSG_NO_USER_MAPPING);
        // Adds the app name so getCiComplexCriteria can filter mappings by app. This changes the
        // parsed map, which is also the returned value.
        data.put(APP, app);
        return data;
    }

    /**
     * Logs in with the account and password stored on the user record, through a LoginToken
     * without remember-me. A rejected login throws from subject.login. Success is confirmed by
     * reading the session user back, and an empty one yields 401.
     */
    public static Ci login(Ci user) {
        String account = user.getString("account");
        String password = user.getString("password");
        LoginToken token = new LoginToken(account, password, new Date());
        token.setRememberMe(false);
        Subject subject = SecurityUtils.getSubject();
        subject.login(token);
        Ci currentUser = Sessions.getCurrentUser();
        checkApp(null != currentUser && !currentUser.isEmpty(), ERROR_CODE_401, ERROR_MSG_LOGIN_FAILED);
        return currentUser;
    }

    public static void logout() {
        Subject subject = SecurityUtils.getSubject();
        // Only an authenticated or remembered subject is logged out, so that the following login
        // replaces any different prior user.
        if (subject.isAuthenticated() || subject.isRemembered()) {
            subject.logout();
        }
    }

    @NotNull
    private static HTTPClient initHttpClient() {
        HTTPClient httpClient = new HTTPClient();
        httpClient.setSslTrustAllCerts(false);
        // These timeouts bound how long exchange waits on the external service: 1 s to connect and
        // 5 s to read.
        httpClient.setConnectTimeout(CONNECT_TIME_OUT);
        httpClient.setReadTimeout(READ_TIME_OUT);
        return httpClient;
    }

    /**
     * Upserts one mapping row. The row found by selectThirdUser is reused only if it has no user
     * or belongs to userId, otherwise -1. Example: if openid o is bound to user B, user A binding
     * o fails. If A binds a new o2, A's existing openid row is updated to o2.
     */
    private static String doSave(String userId, OperatorUserVo vo) {
        /* 获得用户唯一性key-value数据*/
        Pair<String, String> data = transferMap2Pair(vo.getData());
        String paramName = data.getFirst();
        String paramValue = data.getSecond();
        String app = vo.getApp();
        ICiService ciService = Mappers.getService(ICiService.class);
        /* 查询用户是否存在第三方用户(可能和用户已存在绑定关系) */
        Ci dto = selectThirdUser(app, userId, paramName, paramValue, ciService);
        /* 已绑定其他用户的第三方标识不可改绑 */
        checkApp(Strings.isNullOrEmpty(dto.getString(USER_ID)) || userId.equals(dto.getString(USER_ID)), ERROR_CODE_SUCCESS - 1, ERROR_MSG_MAPPING_REPETITION);
        /* 封装为第三方用户 */
        dto = buildThirdUser(dto, app, userId, paramName, paramValue, ciService);
        /* 新增or更新, 返回id */
        if (Strings.isNullOrEmpty(dto.getId())) {
            // An empty id means no existing row matched, so a row is created and its new id
            // returned.
            return ciService.create(dto);
        } else {
            ciService.update(dto);
            return dto.getId();
        }
    }

    /**
     * 根据绑定关系查询用户的第三方关系
     */
    private static Ci selectThirdUser(String app, String userId, String name, String value, ICiService ciService) {
        // Matches either this user's row for the parameter name or any row holding this name and
        // value. More than one hit means the user and the pair point at different rows, which is
        // rejected with -1.
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.setAssociation(P_APP);
        AndWhereClause userAnd = new AndWhereClause();
        userAnd.andEq(THIRDAPP_APP, app).andEq(USER_ID, userId).andEq(PARAM_NAME, name);
        AndWhereClause thirdAnd = new AndWhereClause();
        thirdAnd.andEq(THIRDAPP_APP, app).andEq(PARAM_NAME, name).andEq(PARAM_VALUE, value);
        OrWhereClause or = new OrWhereClause();
        or.add(new WhereClause[]{userAnd}).add(new WhereClause[]{thirdAnd});

        criteria.addWhereClauseForAnd(new WhereClause[]{or});
        List<Ci> list = ciService.list(SYS_CONFIG_3RD_USER, criteria);
        /* mapping relax user repetition. */
        int size = list.size();
        checkApp(size <= 1, ERROR_CODE_SUCCESS - 1, ERROR_MSG_MAPPING_REPETITION);
        return 0 == size ? new Ci() : list.get(0);
    }

    /**
     * 封装第三方用户映射数据
     */
    private static Ci buildThirdUser(Ci thirdUser, String app, String user, String paramName, String paramValue, ICiService ciService) {
        // Stores the app's record id, not its name, and tags the row with the mapping type id.
        thirdUser.put(APP, fetchAppId(app, ciService));
        thirdUser.put(USER_ID, user);
        thirdUser.put("type", SYS_CONFIG_3RD_USER);
        thirdUser.put(PARAM_NAME, paramName);
        thirdUser.put(PARAM_VALUE, paramValue);
        return thirdUser;
    }

    private static int doDelete(String userId, OperatorUserVo vo) {
        String app = vo.getApp();
        Pair<String, String> pair = transferMap2Pair(vo.getData());
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.setAttributes(attId);
        criteria.setAssociation(P_APP);
        // Only rows where app, name, value and the current user all match are removed, so just the
        // caller's own bindings go. No match returns 0 without calling delete.
        criteria.andEq(THIRDAPP_APP, app).andEq(PARAM_NAME, pair.getFirst()).andEq(PARAM_VALUE, pair.getSecond()).andEq(USER_ID, userId);
        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> cis = ciService.list(SYS_CONFIG_3RD_USER, criteria);
        if (cis.isEmpty()) {
            return 0;
        }
        List<String> idList = cis.stream().map(Ci::getId).collect(Collectors.toList());
        return ciService.deleteByIds(idList);
    }


    private static Pair<String, String> transferMap2Pair(Map<String, String> map) {
        // Takes the first entry, which relies on the earlier check that data has exactly one. An
        // empty map would throw NoSuchElementException here.
        Map.Entry<String, String> next = map.entrySet().iterator().next();
        String key = next.getKey();
        String value = next.getValue();
        return new Pair<>(key, value);
    }

    /**
     * 获取第三方应用的id
     */
    private static String fetchAppId(String app, ICiService ciService) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq(APP, app);
        List<Ci> cis = ciService.list(SYS_CONFIG_3RD_APP, criteria);
        // The app name must match exactly one app definition, otherwise 401.
        checkApp(1 == cis.size(), ERROR_CODE_401, ERROR_MSG_APP_NOT_SUPPORT);
        return cis.get(0).getId();
    }

    private static String fetchReverseUrl(Ci config, String token) {
        Ci thirdApp = (Ci) config.getMap(THIRDAPP);
        /* FUN:This app is not support. */
        checkApp(null != thirdApp && !thirdApp.isEmpty(), ERROR_CODE_401, ERROR_MSG_APP_NOT_SUPPORT);
        String protocol = thirdApp.getMapDisplayName(PROTOCOL_TYPE);
        String ip = thirdApp.getString("ip");
        String port = thirdApp.getString(PORT);
        String uri = config.getString(REST);
        // The token is form-escaped before it replaces every ${token} in the path.
        // quoteReplacement stops a $ or backslash in it from being read as a group reference.
        String encodedToken = UrlEscapers.urlFormParameterEscaper().escape(token);
        uri = uri.replaceAll(TOKEN_PLACE_HOLDER, Matcher.quoteReplacement(encodedToken));
        return Strings.isNullOrEmpty(port) ? protocol + ip + uri : protocol + ip + COLON + port + uri;
    }

}
