/*
 * Defines the string keys display_user_range, department_id and user_id as shared constants.
 */
package com.torvaren.ione.v2.security.web.system.user.pojo;

public class UserPreferenceAttrs {

    public static final String DISPLAY_USER_RANGE = "display_user_range";

    public static final String DEPARTMENT_ID = "department_id";

    public static final String USER_ID = "user_id";
}
