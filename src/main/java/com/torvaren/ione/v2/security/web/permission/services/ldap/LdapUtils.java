/*
 * Connects to an LDAP directory described by a CMDB configuration record. Through that connection
 * it searches entries, pages through results, turns an entry's attributes into a user Ci, checks a
 * password by binding as the user, and adds, deletes or re-passwords user entries. The static
 * initializer calls update(), which reads the record, sets ldapEnabled and, when enabled, stores
 * the "config" object and opens the shared manager context. Every search and write goes through
 * that shared context and baseDN, so they need update() to have enabled LDAP first, while
 * authorize opens a fresh context per call. User DNs take the form cn=<escaped
 * account>,<userBaseDN>,<rootDN>.
 */
package com.torvaren.ione.v2.security.web.permission.services.ldap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.itone.core.exception.BusinessException;
import com.torvaren.itone.core.service.ServicesFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.authc.UnknownAccountException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LdapUtils {
    //LDAP
    public static final String LDAP_UNKNOWN_ERROR = "LDAP 初始化链接发生异常";
    /**
     * Map key that toUser stores as the user's password, whatever the configured attribute names
     * are.
     */
    public static final String PASSWORD = "password";
    public static final String LDAP = "ldap";
    private static final String LDAP_AUTHENTION_FAILED = "Ldap authorize failed";

    private static final String ERROR_MESSAGE = "查询失败,可能服务断开连接，请重试！如果重试无法解决请联系厂家";
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapUtils.class);
    /**
     * 执行查询的相关操作的对象
     */
    private static InitialDirContext managerContext;

    /**
     * Set only by update(): false when no config record exists or its "enable" flag is false.
     */
    private static boolean ldapEnabled = false;

    static {
        // Runs on class load, so an exception from the CMDB lookup or the LDAP connect surfaces as
        // an ExceptionInInitializerError on first use of the class.
        update();
    }

    private LdapUtils() {
    }

    public static boolean isLdapEnabled() {
        return ldapEnabled;
    }

    /**
     * The record's "config" object, whose keys are the LdapEnv constants; it stays null until an
     * enabled record has been read.
     */
    private static JSONObject globalConfig;
    /**
     * 查询的范围
     */
    private static String baseDN;

    /**
     * Searches the whole subtree under baseDN with a count limit of 1 and returns the first
     * entry's attribute map, or null when nothing matches. A null or empty filter throws
     * IllegalArgumentException, and a NamingException is logged and rethrown as BusinessException.
     */
    public static Map selectOne(String filter, String[] returnedAtts) {
        String dn = baseDN;
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraints.setCountLimit(1);
        if (returnedAtts != null) {
            constraints.setReturningAttributes(returnedAtts);
        }
        if (Strings.isNullOrEmpty(filter)) {
            throw new IllegalArgumentException("查询参数无效");
        }
        try {
            // The cast holds because getContext always creates an InitialLdapContext.
            LdapContext ctx = (LdapContext) managerContext;
            NamingEnumeration<SearchResult> results = ctx.search(dn, filter, constraints);
            boolean notExistData = results == null || !results.hasMore();
            return notExistData ? null : toMapList(results, 1).get(0);
        } catch (NamingException ex) {
            LOGGER.warn(ERROR_MESSAGE, ex);
            throw new BusinessException(ERROR_MESSAGE, ex);
        }
    }


    /**
     * start is the 1-based number of the page to return and limit is the page size; the search
     * covers the subtree under baseDN using the manager context.
     */
    public static Page<Map> page(String filter, String[] returnedAtts, int start, int limit) {
        return page(baseDN, filter, returnedAtts, start, limit, SearchControls.SUBTREE_SCOPE, (LdapContext) managerContext);
    }

    /**
     * Returns null without a context. Otherwise it walks every server page in order until the
     * server stops sending a cookie, adding each page's entry count to total but keeping only the
     * entries of page start. Example: 23 matches, limit 10, start 2 gives pages of 10, 10 and 3,
     * so total is 23 and the second page's 10 entries are returned. A start outside 1..pages
     * returns an empty list with the full total.
     */
    private static Page<java.util.Map> page(String dn, String filter, String[] returnedAtts, int start, int limit, int scope, LdapContext context) {
        if (context == null) {
            return null;
        }
        int total = 0;
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(scope);
        if (returnedAtts != null) {
            constraints.setReturningAttributes(returnedAtts);
        }
        if (Strings.isNullOrEmpty(filter)) {
            throw new IllegalArgumentException("查询参数无效！参数为空值");
        }
        LdapContext pageContext = null;
        try {
            // The control given to newInstance only sets up the context; doPage replaces it on
            // each round with a critical control that carries the cookie.
            PagedResultsControl control = new PagedResultsControl(limit, false);
            // an instance of its own: paging controls set on the shared context would reach other searches
            pageContext = context.newInstance(new Control[]{control});
            List<Map> rt = Lists.newArrayList();
            int pageIndex = 0;
            // A null cookie asks for the first page. Each server cookie drives the next request,
            // and the loop ends when none comes back.
            byte[] currentCookie = null;
            do {
                pageIndex++;
                Object[] result = doPage(dn, filter, start, limit, pageIndex, pageContext, currentCookie, constraints, rt);
                currentCookie = (byte[]) result[0];
                total += (int) result[1];
            } while (currentCookie != null);
            // Page count is total divided by limit, rounded up: 23 entries with limit 10 give 3
            // pages.
            return new Page(total, (int) Math.ceil((double) total / limit), limit, start, rt);
        } catch (NamingException ex) {
            LOGGER.warn(ERROR_MESSAGE, ex);
            throw new BusinessException(ERROR_MESSAGE, ex);
        }catch(IOException e){
            LOGGER.warn(ERROR_MESSAGE, e);
            throw new BusinessException(ERROR_MESSAGE, e);
        } finally {
            if (pageContext != null) {
                try {
                    pageContext.close();
                } catch (NamingException ex) {
                    // only this instance's share of the connection is released; nothing is lost
                }
            }
        }
    }

    /**
     * Sends one paged search. If pageIndex equals start, it reads up to limit entries into rt;
     * otherwise it steps over them. It returns {cookie, count}, where a null cookie ends the
     * caller's loop.
     */
    private static Object[] doPage(String dn, String filter, int start, int limit, int pageIndex, LdapContext context, byte[] cookie, SearchControls constraints, List<Map> rt) throws NamingException, IOException {
        // Critical means the server must apply paging or fail the search, as the LDAP standard
        // defines for critical controls.
        PagedResultsControl pagedResultsControl = new PagedResultsControl(limit, cookie, true);
        context.setRequestControls(new Control[]{pagedResultsControl});
        NamingEnumeration<SearchResult> results = context.search(dn, filter, constraints);
        if (results == null) {
            return new Object[]{null, 0};
        }
        int count = 0;
        // Since pageIndex starts at 1, a start of 0 or less never matches, and no entries are
        // collected.
        if (start != pageIndex) {
            // skip the entries of pages other than the requested one
            do {
                if (!results.hasMore()) {
                    break;
                }
                results.next();
            } while (count++ < limit);
        } else {
            rt.addAll(toMapList(results, limit));
            // rt gains entries only on the requested page, so its size is this page's count.
            // Entries that have no attributes are dropped by toMapList and so are left out of
            // both.
            count = rt.size();
            LOGGER.debug("start:{}, count:{}", start, count);
        }
        results.close();
        // Response controls, which carry the next cookie, are read after this page's results have
        // been consumed and closed.
        Control[] controls = context.getResponseControls();
        // A server that sends no response controls ends paging after this page.
        if (controls == null) {
            return new Object[]{null, count};
        }
        for (Control control : controls) {
            if (!(control instanceof PagedResultsResponseControl)) {
                continue;
            }
            PagedResultsResponseControl pagedResultsResponseControl = (PagedResultsResponseControl) control;
            return new Object[]{pagedResultsResponseControl.getCookie(), count};
        }
        return new Object[]{null, count};
    }


    /**
     * Copies a search-result map into a new user Ci. Attributes whose names equal the configured
     * displayName, account, email or phone attributes are stored as name and displayName, account,
     * email and mobile. The "password" key is stored as a string, and any other attribute keeps
     * its own name. The display-name check comes first, so an attribute also configured as account
     * only sets the name. Returns null when source is null or no config is loaded.
     */
    public static Ci toUser(Map<String, Object> source) {
        if (source == null || globalConfig == null) {
            return null;
        }
        Ci user = new Ci();
        user.setType("fa09796e-762d-4240-be51-a7e1ba3d23b7");
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String field = entry.getKey();
            if (field.equals(globalConfig.getString(LdapEnv.DISPLAY_NAME))) {
                user.setName((String) entry.getValue());
                user.setDisplayName((String) entry.getValue());
            } else if (field.equals(PASSWORD)) {
                user.put("password", String.valueOf(entry.getValue()));
            } else if (field.equals(globalConfig.getString(LdapEnv.ACCOUNT))) {
                user.put("account", entry.getValue());
            } else if (field.equals(globalConfig.getString(LdapEnv.EMAIL))) {
                user.put("email", entry.getValue());
            } else if (field.equals(globalConfig.getString(LdapEnv.PHONE))) {
                user.put("mobile", entry.getValue());
            } else {
                user.put(field, entry.getValue());
            }
        }
        user.put("source", "ldap");
        // The expiry is five years from the moment of mapping, not taken from the directory.
        user.put("expriation", DateUtils.addYears(new Date(), 5));
        return user;
    }

    /**
     * Reads at most limit entries, each into a map from attribute id to value. A single value is
     * stored directly, several values as an ArrayList, and attributes with no values are left out.
     * row++ sits in the loop condition, so an entry with null attributes is skipped but still uses
     * up one of the limit. A null enumeration gives an empty list.
     */
    private static List<Map<String, Object>> toMapList(NamingEnumeration<SearchResult> namingEnumeration, int limit) throws NamingException {
        List<Map<String, Object>> resultList = new ArrayList<>();
        int row = 0;
        while (namingEnumeration != null && hasMore(namingEnumeration) && row++ < limit) {
            SearchResult si = namingEnumeration.next();
            Attributes attrs = si.getAttributes();
            if (attrs == null) {
                continue;
            }
            Map<String, Object> objectMap = new HashMap<>();
            NamingEnumeration ae = attrs.getAll();

            while (ae.hasMoreElements()) {
                Attribute attribute = (Attribute) ae.next();
                String attrId = attribute.getID();

                int size = attribute.size();
                if (size == 1) {
                    objectMap.put(attrId,attribute.get(0));
                } else if (size != 0) {
                    Enumeration values = attribute.getAll();
                    ArrayList<Object> valueList = new ArrayList<>();
                    while (values.hasMoreElements()) {
                        valueList.add(values.nextElement());
                    }
                    objectMap.put(attrId, valueList);
                }
            }
            resultList.add(objectMap);
        }
        return resultList;
    }

    /**
     * Only a size-limit error is turned into end of results; any other NamingException propagates
     * to the caller.
     */
    private static boolean hasMore(NamingEnumeration<SearchResult> namingEnumeration) throws NamingException {
        try {
            return namingEnumeration.hasMore();
        } catch (SizeLimitExceededException ex) {
            // the search's count limit is reached: the entries read so far are the result
            return false;
        }
    }

    /**
     * Finds the config record by group web.config, type security and id ldap, and parses the first
     * match's item_value as JSON. globalConfig must be set before getRootEnv, which rejects a null
     * config, and baseDN is read from it after the manager context has opened.
     */
    public static void update() {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("item_group","web.config");
        criteria.andEq("item_type","security");
        criteria.andEq("item_id","ldap");

        ICiService service =  ServicesFactory.getService(ICiService.class);
        List<Ci> cis = service.list("c9016f33-8456-4070-9f36-d1644e9efa51", criteria);
        if (cis == null || cis.isEmpty()) {
            ldapEnabled = false;
            return;
        }
        // When several records match, only the first is used.
        JSONObject ldapConfig = JSON.parseObject(cis.get(0).getString("item_value"));
        ldapEnabled = ldapConfig.getBoolean("enable");
        if (!ldapEnabled) {
            return;
        }

        //ldap 启动
        globalConfig = ldapConfig.getJSONObject("config");
        managerContext = getContext(getRootEnv());
        baseDN = globalConfig.getString(LdapEnv.ROOT_DN);
    }

    /**
     * Null until update() has opened a connection.
     */
    public static InitialDirContext getManagerContext() {
        return managerContext;
    }

    /**
     * Opens a new context from env with no request controls. Rejected credentials become
     * IllegalArgumentException and any other failure becomes IllegalStateException, both logged;
     * authorize relies on this throw to detect a wrong password.
     */
    public static InitialDirContext getContext(Hashtable env) {
        try {
            return new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            LOGGER.warn(LDAP_AUTHENTION_FAILED, e);
            throw new IllegalArgumentException(LDAP_AUTHENTION_FAILED, e);
        } catch (Exception e) {
            LOGGER.warn(LDAP_UNKNOWN_ERROR, e);
            e.printStackTrace();
            throw new IllegalStateException(LDAP_UNKNOWN_ERROR, e);
        }
    }

    /**
     * Config keys are the JNDI property names themselves, for example java.naming.provider.url, so
     * the stored JSON must use those names. Missing settings are left out so JNDI defaults apply.
     */
    private static Hashtable getCommonEnv(JSONObject config) {
        Hashtable env = new Hashtable();
        //环境封装
        putIfNotNull(env, Context.INITIAL_CONTEXT_FACTORY, config.getString(Context.INITIAL_CONTEXT_FACTORY));
        putIfNotNull(env, Context.PROVIDER_URL, config.getString(Context.PROVIDER_URL));
        putIfNotNull(env, Context.SECURITY_AUTHENTICATION, config.getString(Context.SECURITY_AUTHENTICATION));
        return env;
    }

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so absent settings are
     * skipped instead of stored.
     */
    private static void putIfNotNull(Hashtable env, String key, String value) {
        if (null == key || null == value) {
            return;
        }
        env.put(key, value);
    }

    /**
     * Binds with the user's DN and password in a fresh context and closes it at once. Any failure,
     * including an empty password, wrong credentials or an unreachable server, becomes
     * UnknownAccountException, so the method never returns false.
     */
    public static boolean authorize(String user, String pwd) {
        try {
            // an empty password would make an unauthenticated bind, which many servers accept
            Preconditions.checkArgument(!Strings.isNullOrEmpty(pwd), LDAP_AUTHENTION_FAILED);
            String principal = getUserDn(user);
            Hashtable env = getCommonEnv(globalConfig);
            putIfNotNull(env,Context.SECURITY_PRINCIPAL, principal);
            putIfNotNull(env,Context.SECURITY_CREDENTIALS, pwd);
            Context context = getContext(env);
            context.close();
            return true;
        } catch (Exception e) {
            LOGGER.debug("用户在LDAP服务认证时失败", e);
            throw new UnknownAccountException();
        }
    }

    /**
     * Example: account "a,b", userBaseDN "ou=users" and root DN "dc=ex,dc=com" give
     * "cn=a\,b,ou=users,dc=ex,dc=com". Escaping keeps commas or other special characters in an
     * account from changing the DN's structure, and a null account yields "cn=null".
     */
    private static String getUserDn(String account) {
        StringBuilder userDn = new StringBuilder();
        userDn.append("cn=").append(account == null ? null : Rdn.escapeValue(account)).append(",").append(globalConfig.getString(LdapEnv.USER_BASEDN)).append(",").append(baseDN);
        return userDn.toString();
    }

    /**
     * Same connection settings as any bind, authenticated as the configured manager DN and
     * password.
     */
    private static Hashtable getRootEnv() {
        Preconditions.checkNotNull(globalConfig, "LDAP全局配置错误.配置对象不存在.");
        Hashtable ht = getCommonEnv(globalConfig);
        putIfNotNull(ht,Context.SECURITY_PRINCIPAL, globalConfig.getString(LdapEnv.MANAGER_DN));
        putIfNotNull(ht,Context.SECURITY_CREDENTIALS, globalConfig.getString(LdapEnv.MANAGER_PWD));
        return ht;
    }

    /**
     * Creates a user entry at the same DN shape getUserDn builds, so authorize, delete and modify
     * find it later. The object classes come from the comma-separated userObjectClass setting,
     * split without trimming and sorted. cn and sn both hold the account, and the password is
     * stored as a salted SHA hash. A null map, config or manager context throws
     * NullPointerException from the precondition checks.
     */
    public static void add(Map values) throws Exception {
        Preconditions.checkNotNull(values, "用户信息为空，无法添加");
        Preconditions.checkNotNull(globalConfig, "LDAP服务配置信息不存在，不允许添加");
        Preconditions.checkNotNull(managerContext, "LDAP服务配置管理员信息不存在");
        // true makes attribute ids case-insensitive, as LDAP attribute names are.
        Attributes attrs = new BasicAttributes(true);
        Attribute objectClass = new BasicAttribute("objectclass");

        String[] attrObjectClassPerson = globalConfig.getString(LdapEnv.USER_OBJECT_CLASS).split(",");
        Arrays.sort(attrObjectClassPerson);
        for (String ocp : attrObjectClassPerson) {
            objectClass.add(ocp);
        }
        attrs.put(objectClass);
        String uid = (String) values.get("account");
        String userDN = String.format("cn=%s,%s,%s", uid == null ? null : Rdn.escapeValue(uid), globalConfig.getString(LdapEnv.USER_BASEDN), baseDN);
        attrs.put("cn", uid);
        attrs.put("sn", uid);
        attrs.put(globalConfig.getString(LdapEnv.DISPLAY_NAME), values.get("name"));
        attrs.put(globalConfig.getString(LdapEnv.EMAIL), values.get("email"));
        attrs.put("userPassword", toPassWord((String) values.get("password")));
        managerContext.createSubcontext(userDN, attrs);
    }

    /**
     * Builds an SSHA value: SHA-1 over the password's bytes in the platform charset followed by 8
     * random salt bytes, then the 20-byte digest plus the salt. Those 28 bytes Base64-encode to 40
     * characters after the {SSHA} prefix. A new salt is drawn on each call, so the same password
     * gives a different string every time.
     */
    private static String toPassWord(String password) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            md.update(password.getBytes());
            md.update(salt);
            byte[] bs = Bytes.concat(md.digest(), salt);
            byte[] base64SshaPassword = Base64.getEncoder().encode(bs);
            return "{SSHA}" + new String(base64SshaPassword);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("加密用户密码时失败，不允许添加");
        }
    }

    /**
     * Removes the entry at the account's DN with the manager context; a NamingException propagates
     * to the caller.
     */
    public static void delete(String account) throws Exception {
        String userDN = getUserDn(account);
        managerContext.destroySubcontext(userDN);
    }

    /**
     * Replaces userPassword with a freshly salted hash through the manager context. Returns true
     * on success, and false after logging any NamingException.
     */
    public static boolean modify(String account, String pwd){
        try {
            LOGGER.trace("LDAP modify user:{}-{}", account);
            String dn = getUserDn(account);
            ModificationItem[] mods = new ModificationItem[1];
            Attribute passwordAttribute = new BasicAttribute("userPassword", LdapUtils.toPassWord(pwd));
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordAttribute);
            managerContext.modifyAttributes(dn, mods);
            return true;
        } catch (NamingException e) {
            //找不到，说明用户不存在于LDAP，不需要更新
            LOGGER.warn("LDAP 修改密码失败，找不到忽略这个错误", e);
            return false;
        }
    }
}
