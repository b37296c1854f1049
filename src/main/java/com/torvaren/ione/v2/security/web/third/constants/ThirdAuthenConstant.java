/*
 * Shared literals for the third-party login flow: the error codes and messages thrown through
 * checkApp, the attribute and association paths used in CMDB criteria, the type ids of the three
 * config record kinds, and the HTTP timeouts for the reverse token check.
 */
package com.torvaren.ione.v2.security.web.third.constants;

public class ThirdAuthenConstant {
    /**
     * ERROR MESSAGE
     */
    public final static int ERROR_CODE_SUCCESS = 0;
    /**
     * Besides 401 and 404, callers derive -1 as ERROR_CODE_SUCCESS - 1. They use it for invalid
     * parameters, unsupported methods or operators, and duplicate mappings, while 0 is the code
     * the external reply must carry for success.
     */
    public final static int ERROR_CODE_401 = 401;
    public final static int ERROR_CODE_404 = 404;
    public final static String ERROR_MSG_APP_TOKEN_EMPTY = "This app or token is empty.";
    public final static String ERROR_MSG_APP_NOT_SUPPORT = "This app is not support.";
    public final static String ERROR_MSG_TOKEN_ILLEGAL = "This token is illegal.";
    public final static String ERROR_MSG_NO_USER_MAPPING = "Can't get user mapping by your params.";
    public final static String ERROR_MSG_NO_SUPPORT_METHOD = "only support get or post method.";
    public final static String ERROR_MSG_PARAM_ILLEGAL = "param illegal.";
    public final static String ERROR_MSG_OPERATOR_TYPE = "operator type is not support.";
    public final static String ERROR_MSG_MAPPING_REPETITION = "mapping relax user repetition.";
    public final static String ERROR_MSG_LOGIN_FAILED = "login failed.";


    /**
     * common
     */
    public static final String APP = "app";
    public static final String PROTOCOL_TYPE = "protocol_type";
    public static final String METHOD = "method";
    public static final String P_APP = "P:app(thirdApp)";
    /**
     * Association names in P:attr(type) form. P_APP_ID is used when loading app config, and P_APP
     * is used in every user-mapping query.
     */
    public static final String P_APP_ID = "P:app_id(thirdApp)";
    public static final String THIRDAPP = "thirdApp";
    /**
     * Dotted paths address attributes of the associated thirdApp record, both in criteria and in
     * the maps that results come back in.
     */
    public static final String THIRDAPP_PROTOCOL = "thirdApp.protocol_type";
    public static final String THIRDAPP_IP = "thirdApp.ip";
    public static final String THIRDAPP_PORT = "thirdApp.port";
    public static final String THIRDAPP_APP = "thirdApp.app";
    public static final String COLON = ":";
    public static final String PORT = "port";

    /**
     * third app
     */
    public static final String REST = "rest";
    public static final String PARAM_NAME = "param_name";
    public static final String PARAM_VALUE = "param_value";
    /**
     * user
     */
    public static final String USER_ID = "user_id";
    /**
     * config
     */
    public static final String SYS_CONFIG_3RD_APP = "883392f9-7e34-40b0-ae94-4a46851f24c4";
    /**
     * Type ids passed to ICiService for app definitions, per-app REST settings and user mappings
     * respectively.
     */
    public static final String SYS_CONFIG_3RD_REST = "3c939cb9-d607-4f47-be69-32fa13cb1bca";
    public static final String SYS_CONFIG_3RD_USER = "38f8d713-b628-42f4-a509-e7806f805ab3";
    /**
     * default config
     */
    public static final String TOKEN_PLACE_HOLDER = "\\$\\{token\\}";
    /**
     * Timeouts in milliseconds for the reverse check: 1000 to connect and 5000 to read.
     */
    public static final int CONNECT_TIME_OUT = 1000;
    public static final int READ_TIME_OUT = 5 * 1000;
}
